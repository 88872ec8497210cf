/*
 * Starts the Login activity under Robolectric with a Host created first, then waits until
 * textView1 turns invisible and the host's service has a non-null out. It then prints every
 * visible TextView in the window's view tree, followed by the server link state.
 */
package com.example.printer;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import vcab.cash.R;

/**
 * The start (README): the host plays the phone, Login starts and connects to the company server
 * stand-in, and what the screen shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() {
		Host host = new Host();
		Login login = Robolectric.setupActivity(Login.class);
		// waitFor gets the condition and 20000. The assertion fails with this message when waitFor
		// returns false.
		assertTrue("no Connected from the server", host.waitFor(
				() -> login.findViewById(R.id.textView1).getVisibility() == View.INVISIBLE && host.service().out != null, 20000));
		StringBuilder screen = new StringBuilder("\n==== Login screen ====\n");
		show(login.getWindow().getDecorView(), screen);
		// After a successful wait, textView1 is invisible, so this prints Connected unless the
		// view became visible again in between.
		screen.append("Server link: ").append(login.findViewById(R.id.textView1).getVisibility() == View.VISIBLE ? "offline" : "Connected")
				.append("\n======================\n");
		System.out.println(screen);
		host.close();
	}

	/**
	 * Walks the view tree depth first. A view that is not VISIBLE is skipped together with all its
	 * children. Each TextView, including buttons and edit fields since they extend TextView, adds
	 * one line with its class name and its text, or its hint in brackets when the text is empty.
	 */
	private static void show(View view, StringBuilder screen) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			screen.append(view.getClass().getSimpleName()).append(": ")
					.append(text.getText().length() > 0 ? text.getText() : "(" + text.getHint() + ")").append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				show(((ViewGroup) view).getChildAt(i), screen);
			}
		}
	}
}
