package com.example.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import vcab.cash.R;

@RunWith(RobolectricTestRunner.class)
public class ExtrasTest {

	/**
	 * Default device and printer; the test that needs another device closes this one and replaces
	 * it.
	 */
	private Host host = new Host();

	@After
	public void tearDown() {
		host.close();
	}

	/** Makes a cash receipt on the Beleg tab and waits for the server's acknowledgement. */
	private String[] cashReceipt(Tabbaractivity main, String amount) {
		// mTabHost is static, so the tab can be switched without a reference to the activity; step
		// lets the switch take effect before the view lookups.
		Tabbaractivity.mTabHost.setCurrentTab(0);
		host.step();
		((EditText) main.findViewById(R.id.editText1)).setText(amount);
		main.findViewById(R.id.button7).performClick();
		// The amount is matched verbatim as a field, so callers pass it in the form the app sends,
		// with two integer digits such as "07.30".
		String[] line = host.acknowledged("ADDBELEGNEU|7|21|11|", "|" + amount + "|");
		// An empty cachedaddbeleg means the receipt is no longer waiting to be sent, so the next
		// receipt or list query sees it on the server.
		assertTrue(host.waitFor(() -> functions.getprefs("cachedaddbeleg", host.app).isEmpty(), 20000));
		// Closes whatever the receipt left showing, so a later Host.dialog lookup by title can
		// only find new dialogs.
		host.dismissDialogs();
		return line;
	}

	private ListView extras(Tabbaractivity main) {
		Tabbaractivity.mTabHost.setCurrentTab(3);
		host.step();
		// populateItems builds the row views, which tap and getChildAt rely on.
		ListView rows = main.findViewById(R.id.listView1);
		shadowOf(rows).populateItems();
		return rows;
	}

	private boolean kassastand(Tabbaractivity main, String text) {
		TextView kassastand = main.findViewById(R.id.kassastand);
		// The null check keeps waitFor polling while the balance view is not inflated yet, instead
		// of throwing.
		return kassastand != null && kassastand.getText().toString().equals(text);
	}

	private void answer(String title, int button) {
		assertTrue("no dialog " + title, host.waitFor(() -> Host.showing(title), 20000));
		Host.dialog(title).getButton(button).performClick();
		host.step();
	}

	@Test
	public void cashBalanceIsShownAndPrinted() {
		Tabbaractivity main = host.loggedIn("1234");
		cashReceipt(main, "12.50");
		ListView rows = extras(main);
		// One cash receipt of 12.50 after login makes the balance read "EUR 12.50".
		assertTrue(host.waitFor(() -> kassastand(main, "EUR 12.50"), 20000));
		host.tap(rows, 0);
		assertTrue(host.waitFor(() -> Host.showing("Kassastand drucken?"), 20000));
		assertTrue(shadowOf(Host.dialog("Kassastand drucken?")).getMessage().toString().contains("Bruttoeinnahme(Bar): 12.50"));
		// Clearing the printer buffer here means the following contains check only sees this
		// printout.
		host.printed.reset();
		answer("Kassastand drucken?", AlertDialog.BUTTON_POSITIVE);
		assertTrue(host.waitFor(() -> host.printout().contains("12.50"), 20000));
	}

	@Test
	public void dayClosingPrintsTheJournalAndEmptiesTheCash() {
		Tabbaractivity main = host.loggedIn("1234");
		cashReceipt(main, "07.30");
		ListView rows = extras(main);
		host.tap(rows, 1);
		answer("Tagesabschluss", AlertDialog.BUTTON_POSITIVE);
		assertTrue(host.waitFor(() -> Host.showing("Tagesumsatz drucken?"), 20000));
		String journal = shadowOf(Host.dialog("Tagesumsatz drucken?")).getMessage().toString();
		assertTrue(journal.contains("Bis: " + functions.getprefs("journalbis", host.app)));
		// The journal shows "7.30" for the receipt typed as "07.30".
		assertTrue(journal.contains("Bruttoeinnahme(Bar): 7.30"));
		assertTrue(host.waitFor(() -> "Tagesabschluss erfolgreich".equals(ShadowToast.getTextOfLatestToast()), 20000));
		host.printed.reset();
		answer("Tagesumsatz drucken?", AlertDialog.BUTTON_POSITIVE);
		assertTrue(host.waitFor(() -> host.printout().contains("Tagesumsatz"), 20000));
		// After the closing the balance is back at "EUR 0.00".
		assertTrue(host.waitFor(() -> kassastand(main, "EUR 0.00"), 20000));
	}

	@Test
	public void receiptCopiesListTheServersReceiptsAndReprintOne() {
		Tabbaractivity main = host.loggedIn("1234");
		String[] first = cashReceipt(main, "03.10");
		cashReceipt(main, "04.20");
		ListView rows = extras(main);
		host.tap(rows, 2);
		Extras_Belege copies = host.launch(Extras_Belege.class);
		ListView list = copies.findViewById(R.id.listView1);
		// The copies list fills from the server's reply, so the test waits until the adapter
		// exists and holds at least the two receipts made above.
		assertTrue(host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 2, 20000));
		@SuppressWarnings("unchecked")
		java.util.Map<String, Object> second = (java.util.Map<String, Object>) list.getAdapter().getItem(1);
		// Item 1 is expected to be the first receipt. Field 6 of the acknowledgement is its
		// number, and field 19 is the QR text; the list shows the amount with a decimal comma.
		assertEquals(first[6], second.get("BelegNummer"));
		assertEquals("3,10", second.get("BetragBrutto"));
		assertEquals(first[19], second.get("qr_code"));
		host.printed.reset();
		host.tap(list, 1);
		answer("Belegdruck", AlertDialog.BUTTON_POSITIVE);
		assertTrue(host.waitFor(() -> host.printout().contains("Kassenid: vcabcash.21"), 20000));
		assertTrue(host.printout().contains("Belegkopie"));
		// After close, no broadcast receiver whose class name begins with Extras_Belege, including
		// its inner classes, may still be registered.
		host.close();
		assertTrue(shadowOf(host.app).getRegisteredReceivers().stream()
				.noneMatch(receiver -> receiver.getBroadcastReceiver().getClass().getName().startsWith("com.example.printer.Extras_Belege")));
	}

	@Test
	public void deliveryNoteCopiesListTheServersInvoicesAndReprintOne() {
		Tabbaractivity main = host.loggedIn("1234");
		Tabbaractivity.mTabHost.setCurrentTab(1);
		host.step();
		// Picks the first row in both customer lists. Answering "Lieferschein" with the negative
		// button, the tap on button7 then yields an ADDKUNDENBELEG acknowledgement for 36.00.
		Kunden picker = host.launch(Kunden.class);
		host.tap(picker.findViewById(R.id.listView1), 0);
		host.tap(picker.findViewById(R.id.listView2), 0);
		main.findViewById(R.id.button7).performClick();
		answer("Lieferschein", AlertDialog.BUTTON_NEGATIVE);
		String[] invoice = host.acknowledged("ADDKUNDENBELEG|7|21|11|", "|36.00|");

		ListView rows = extras(main);
		host.tap(rows, 3);
		Extras_Lieferscheine copies = host.launch(Extras_Lieferscheine.class);
		ListView list = copies.findViewById(R.id.listView1);
		assertTrue(host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 1, 20000));
		host.tap(list, 0);
		answer("Lieferscheindruck", AlertDialog.BUTTON_POSITIVE);
		// Field 5 of the invoice's acknowledgement must appear in the reprint, together with the
		// picked customer.
		assertTrue(host.waitFor(() -> host.printout().contains(invoice[5]), 20000));
		assertTrue(host.printout().contains("Hotel Sacher"));
	}

	@Test
	public void settingsReloadHidesTheOverlayWhenThePrefsArriveAndOfflineRowsExplain() {
		Tabbaractivity main = host.loggedIn("1234");
		ListView rows = extras(main);
		host.tap(rows, 4);
		View loading = main.findViewById(R.id.loading);
		// The reload request is sent at once with the device id; the loading overlay is hidden
		// only once the GETPREFS reply has been broadcast.
		assertTrue(host.sent.contains("GETPREFS|" + Host.IMEI));
		assertTrue(host.waitFor(() -> loading.getVisibility() == View.INVISIBLE && host.heard("GETPREFS|"), 20000));
		host.tap(rows, 6);
		assertTrue(Host.showing("Version: 4.3"));

		// Simulates the service's offline broadcast; the day-closing row is then clicked through
		// its view and must ask the driver to connect rather than close the day.
		host.receive("CLIENTOFFLINE");
		rows.getChildAt(1).performClick();
		host.step();
		assertTrue(shadowOf(Host.dialog("Tagesabschluss")).getMessage().toString().startsWith("Bitte verbinden"));
	}

	@Test
	public void logoutJournalsAndReturnsToLogin() {
		Tabbaractivity main = host.loggedIn("1234");
		host.tap(extras(main), 5);
		answer("Abmelden", AlertDialog.BUTTON_POSITIVE);
		host.acknowledged("JOURNALLOGOUT|7|11|21|", "");
		host.launch(Login.class);
		// Logging out clears the stored car number.
		assertEquals("", functions.getprefs("Wagennummer", host.app));
	}

	/** Types into the input dialog with the given title and saves. */
	private void enter(String title, String text) {
		assertTrue("no dialog " + title, host.waitFor(() -> Host.showing(title), 20000));
		AlertDialog dialog = Host.dialog(title);
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.step();
	}

	@Test
	public void logoutAsksForTheEndKmWhenTheServerWantsThem() {
		host.close();
		// Uses a device whose server data asks for kilometre readings: one at login (123400) and
		// one at logout (123500).
		host = new Host("350000000000013", "BlueTooth Printer");
		host.loginWith("1234");
		enter("Dateneingabe", "123400");
		Tabbaractivity main = host.launch(Tabbaractivity.class);
		host.dismissDialogs();
		host.tap(extras(main), 5);
		answer("Abmelden", AlertDialog.BUTTON_POSITIVE);
		enter("Dateneingabe", "123500");
		// The logout line ends with the end reading and splits into six fields.
		String[] line = host.acknowledged("JOURNALLOGOUTNEU|8|13|31|", "|123500");
		assertEquals(6, line.length);
		host.launch(Login.class);
	}
}
