/*
 * Opens each listed screen with a single intent, then switches Tabbaractivity through its four
 * tabs and adds a Splitdrive fragment. The test checks only that every screen builds its window,
 * each tab can be selected, and the fragment's views appear.
 */
package com.example.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import vcab.cash.R;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	private final Host host = new Host();

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void everyScreenOpensWithItsViews() {
		Class<?>[] screens = {Login.class, art_der_fahrt.class, Beleg_Kunden.class, Kunden.class, Split_kunden.class,
				Splitdrive_Customer.class, Storno_kunden.class, Extras_Belege.class, Extras_Lieferscheine.class, storno.class};
		Intent intent = new Intent();
		// One intent serves every screen, so all these extras are set on it, each as the string
		// 0.0.
		for (String extra : new String[] {"split_Mwst_1", "split_Mwst_2", "split_kmAnteil1", "split_kmAnteil2", "id",
				"verstecktkosten", "Typ", "kundenname", "versteckt"}) {
			intent.putExtra(extra, "0.0");
		}
		for (Class<?> screen : screens) {
			@SuppressWarnings("unchecked")
			Activity activity = Robolectric.buildActivity((Class<? extends Activity>) screen, intent).setup().get();
			host.step();
			assertNotNull(screen.getSimpleName(), activity.getWindow().getDecorView());
		}
		Tabbaractivity tabs = Robolectric.buildActivity(Tabbaractivity.class).setup().get();
		host.step();
		for (int tab = 0; tab < 4; tab++) {
			Tabbaractivity.mTabHost.setCurrentTab(tab);
			host.step();
			assertEquals(tab, Tabbaractivity.mTabHost.getCurrentTab());
		}
		// commitNow adds the fragment at once, so imageButton1 can be found immediately
		// afterwards.
		tabs.getSupportFragmentManager().beginTransaction().add(R.id.realtabcontent, new Splitdrive()).commitNow();
		assertNotNull(tabs.findViewById(R.id.imageButton1));
	}
}
