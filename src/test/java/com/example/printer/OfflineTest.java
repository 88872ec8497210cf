/*
 * Robolectric tests check how receipts and journal lines are kept in the cachedaddbeleg preference
 * as ';'-terminated entries while TCPService has no link. Cached lines are sent again once the
 * link returns. offlineMainScreen logs in online, then replaces host with a new Host whose
 * holdService is set, so the restarted screens run offline; clearing holdService brings the link
 * back. Acknowledgements remove every matching entry, error replies add one, and Login enables its
 * Anmelden button only once the cache is empty.
 */
package com.example.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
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

	/**
	 * Not final, because offlineMainScreen swaps in a new Host.
	 */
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
		// Waiting for an empty cache means no line is left pending when this Host is closed.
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
		// The amount 9.90 is cached as 09.90; the cache text is the failure message.
		assertTrue(cache(), host.waitFor(() -> cache().contains("|09.90|"), 20000));

		Tabbaractivity.mTabHost.setCurrentTab(3);
		host.step();
		// Row 5 of the tab 3 list leads to logout; confirming Abmelden while offline caches a
		// JOURNALLOGOUT line.
		host.tap(main.findViewById(R.id.listView1), 5);
		Host.dialog("Abmelden").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.step();
		assertTrue(host.waitFor(() -> cache().contains("JOURNALLOGOUT|7|11|21|"), 20000));
		Login login = host.launch(Login.class);

		// Releasing the service restores the link. Login announces the background sync, the cached
		// lines are sent and acknowledged, and then the button is enabled again.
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
		// The receipt is cached as itsfine, with the apostrophe and semicolon dropped, so the ';'
		// separators still split the cache into exactly two entries.
		service.sendMessage("ADDBELEGNEU|7|21|11|it's;fine");
		service.sendMessage("JOURNALLOGOUT|7|11|21|1.1.2026 8:0:0");
		// GET requests are not cached. GETLASTDRIVESNEU is answered with GETLASTDRIVESoffline, and
		// CLIENTOFFLINE is heard.
		service.sendMessage("GETTYPE|7");
		service.sendMessage("GETLASTDRIVESNEU|7|21|11");
		assertTrue(host.waitFor(() -> host.heard("GETLASTDRIVESoffline") && host.heard("CLIENTOFFLINE")
				&& cache().split(";").length == 2, 20000));
		assertTrue(cache().contains("ADDBELEGNEU|7|21|11|its fine;".replace(" ", "")));
		assertTrue(cache().contains("JOURNALLOGOUT|7|11|21|1.1.2026 8:0:0;"));
		assertFalse(cache().contains("GET"));
	}

	/**
	 * Counts the recorded broadcasts whose tcpmessage extra equals the line, reading a copy of the
	 * list.
	 */
	private long count(String line) {
		return new java.util.ArrayList<>(shadowOf(host.app).getBroadcastIntents()).stream().filter(intent -> line.equals(intent.getStringExtra("tcpmessage"))).count();
	}

	@Test
	public void serviceReconnectsWhenTheServerEndsTheStreamButNotOnceDestroyed() throws Exception {
		TCPService service = host.service();
		service.onStartCommand(new Intent(), 0, 0);
		assertTrue(host.waitFor(() -> count("Connected") == 1, 20000));
		// Ending the socket's input stream makes the service report noconnect once and then
		// connect again.
		service.socket.shutdownInput();
		assertTrue(host.waitFor(() -> count("noconnect") == 1 && count("Connected") == 2, 20000));

		// The four-second pause must bring no second noconnect, so a destroyed service does not
		// reconnect.
		service.onDestroy();
		host.waitFor(() -> false, 4000);
		assertEquals(1, count("noconnect"));
	}

	@Test
	public void loginWaitsUntilEveryCachedLineIsAcknowledged() {
		new functions().savetoprefs("cachedaddbeleg", "ADDKUNDENBELEGNEU|7|it's;ADDSPLITSTEUERNEU|7|a;", host.app);
		host.holdService = true;
		Login login = Robolectric.setupActivity(Login.class);
		host.receive("Connected");
		Button button = login.findViewById(R.id.button1);
		// While cached lines are unacknowledged, the login button reads Bitte warten.
		assertEquals("Bitte warten", button.getText().toString());
		assertTrue(host.waitFor(() -> cache().split(";").length == 4, 20000));
		// The acknowledgement matches the entry with the apostrophe dropped, "its". The reply
		// command may differ from the one sent, as ADDSPLITSTEUER acknowledges ADDSPLITSTEUERNEU.
		host.receive("ADDKUNDENBELEGNEU|OK|ADDKUNDENBELEGNEU|7|its");
		assertFalse(cache(), cache().contains("ADDKUNDENBELEG"));
		host.receive("ADDSPLITSTEUER|OK|ADDSPLITSTEUERNEU|7|a");
		assertEquals("", cache());
		// Only an empty cache re-enables the button with the text Anmelden.
		assertTrue(button.isEnabled());
		assertEquals("Anmelden", button.getText().toString());
	}

	@Test
	public void acknowledgementsRemoveEveryCopyAndErrorsCacheAgain() {
		Tabbaractivity main = offlineMainScreen();
		// One OK removes both copies of ADDBELEGNEU|a, while an ERR reply appends its own line to
		// the cache.
		new functions().savetoprefs("cachedaddbeleg", "ADDBELEGNEU|a;ADDKUNDENBELEG|b;ADDBELEGNEU|a;", host.app);
		host.receive("ADDBELEG|OK|ADDBELEGNEU|a");
		assertEquals("ADDKUNDENBELEG|b;", cache());
		host.receive("ADDBELEG|ERR|ADDBELEGNEU|c");
		assertEquals("ADDKUNDENBELEG|b;ADDBELEGNEU|c;", cache());
		host.receive("ADDKUNDENBELEG|OK|ADDKUNDENBELEG|b");
		host.receive("ADDBELEG|OK|ADDBELEGNEU|c");
		assertEquals("", cache());
		// Once the cache is empty, a GETKASSASTANDBARNEU line is sent.
		assertTrue(host.waitFor(() -> host.sent.stream().anyMatch(line -> line.startsWith("GETKASSASTANDBARNEU|7|11|")), 20000));
		assertTrue(main != null);
	}
}
