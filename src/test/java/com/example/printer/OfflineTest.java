package com.example.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import vcab.cash.R;

@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

	private Host host = new Host();

	@After
	public void tearDown() {
		host.close();
	}

	private String cache() {
		return functions.getprefs("cachedaddbeleg", host.app);
	}

	/** Logs in while the server is there, then restarts the app with TCPService held back. */
	private Tabbaractivity offlineMainScreen() {
		host.login("1234");
		assertTrue(host.waitFor(() -> !functions.getprefs("OFFLINECUSTOMERTYPE", host.app).isEmpty() && cache().isEmpty(), 20000));
		host.close();
		host = new Host();
		host.holdService = true;
		Robolectric.setupActivity(Login.class);
		Tabbaractivity main = host.launch(Tabbaractivity.class);
		host.dismissDialogs();
		return main;
	}

	@Test
	public void offlineReceiptsAreCachedAndSentWhenTheLinkComesBack() {
		Tabbaractivity main = offlineMainScreen();
		((EditText) main.findViewById(R.id.editText1)).setText("9.90");
		main.findViewById(R.id.button7).performClick();
		assertTrue(cache(), host.waitFor(() -> cache().contains("|09.90|"), 20000));

		Tabbaractivity.mTabHost.setCurrentTab(3);
		host.step();
		host.tap(main.findViewById(R.id.listView1), 5);
		Host.dialog("Abmelden").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.step();
		assertTrue(host.waitFor(() -> cache().contains("JOURNALLOGOUT|7|11|21|"), 20000));
		Login login = host.launch(Login.class);

		host.holdService = false;
		assertTrue(host.waitFor(() -> "Daten werden im Hintergrund abgeglichen".equals(ShadowToast.getTextOfLatestToast()), 20000));
		String[] receipt = host.acknowledged("ADDBELEGNEU|7|21|11|", "|09.90|");
		assertEquals("10", receipt[7]);
		host.acknowledged("JOURNALLOGOUT|7|11|21|", "");
		Button button = login.findViewById(R.id.button1);
		assertTrue(host.waitFor(() -> cache().isEmpty() && button.isEnabled(), 20000));
		assertEquals("Anmelden", button.getText().toString());
	}

	@Test
	public void serviceCachesOnlyReceiptsAndJournalWhileOffline() {
		host.holdService = true;
		TCPService service = host.service();
		service.sendMessage("ADDBELEGNEU|7|21|11|it's;fine");
		// Each send caches from its own thread; two at once may each keep only their own line.
		assertTrue(host.waitFor(() -> !cache().isEmpty(), 20000));
		service.sendMessage("JOURNALLOGOUT|7|11|21|1.1.2026 8:0:0");
		service.sendMessage("GETTYPE|7");
		service.sendMessage("GETLASTDRIVESNEU|7|21|11");
		assertTrue(host.waitFor(() -> host.heard("GETLASTDRIVESoffline") && host.heard("CLIENTOFFLINE")
				&& cache().split(";").length == 2, 20000));
		assertTrue(cache().contains("ADDBELEGNEU|7|21|11|its fine;".replace(" ", "")));
		assertTrue(cache().contains("JOURNALLOGOUT|7|11|21|1.1.2026 8:0:0;"));
		assertFalse(cache().contains("GET"));
	}

	@Test
	public void acknowledgementsRemoveEveryCopyAndErrorsCacheAgain() {
		Tabbaractivity main = offlineMainScreen();
		new functions().savetoprefs("cachedaddbeleg", "ADDBELEGNEU|a;ADDKUNDENBELEG|b;ADDBELEGNEU|a;", host.app);
		host.receive("ADDBELEG|OK|ADDBELEGNEU|a");
		assertEquals("ADDKUNDENBELEG|b;", cache());
		host.receive("ADDBELEG|ERR|ADDBELEGNEU|c");
		assertEquals("ADDKUNDENBELEG|b;ADDBELEGNEU|c;", cache());
		host.receive("ADDKUNDENBELEG|OK|ADDKUNDENBELEG|b");
		host.receive("ADDBELEG|OK|ADDBELEGNEU|c");
		assertEquals("", cache());
		assertTrue(host.waitFor(() -> host.sent.stream().anyMatch(line -> line.startsWith("GETKASSASTANDBARNEU|7|11|")), 20000));
		assertTrue(main != null);
	}
}
