package com.example.printer;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import vcab.cash.R;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private final Host host = new Host();

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void loginOpensWithItsVersion() {
		Login login = Robolectric.setupActivity(Login.class);
		host.step();
		assertEquals("Version: 4.3", ((TextView) login.findViewById(R.id.versiontf)).getText().toString());
	}
}
