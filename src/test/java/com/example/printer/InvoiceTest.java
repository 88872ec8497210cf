/*
 * Robolectric tests drive the invoice tab of Tabbaractivity through a Host. Each test logs in with
 * PIN 1234, switches to tab 1 and picks a customer and trip type in Kunden. It then presses
 * button7 and answers the delivery-note dialog. Assertions read the fields of the line
 * host.acknowledged matches, the printout, the Belegnr preference and the tab shown afterwards.
 * The helpers must run in order: pick expects the picker the tab has opened, and save expects a
 * customer already picked.
 */
package com.example.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Button;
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
public class InvoiceTest {

	/**
	 * JUnit builds a new instance for each test, so each test gets its own Host, which tearDown
	 * closes.
	 */
	private final Host host = new Host();

	@After
	public void tearDown() {
		host.close();
	}

	/** Logs in and opens the invoice tab, which opens the customer picker at once. */
	private Tabbaractivity invoiceTab() {
		Tabbaractivity main = host.loggedIn("1234");
		// mTabHost is static and is reached through the class, not through main; the step after
		// the switch lets the tab's own work run before the caller goes on.
		Tabbaractivity.mTabHost.setCurrentTab(1);
		host.step();
		return main;
	}

	/** Picks customer and type in the picker the app has opened. */
	private void pick(int customer, int type) {
		// Both lists are tapped by row index: the first chooses the customer, the second the trip
		// type.
		Kunden picker = host.launch(Kunden.class);
		host.tap(picker.findViewById(R.id.listView1), customer);
		host.tap(picker.findViewById(R.id.listView2), type);
	}

	/**
	 * Presses save, then answers the Lieferschein dialog. BUTTON_POSITIVE adds the delivery note
	 * to the printout; BUTTON_NEGATIVE prints nothing, as the first test checks.
	 */
	private void save(Tabbaractivity main, int answer) {
		main.findViewById(R.id.button7).performClick();
		Host.dialog("Lieferschein").getButton(answer).performClick();
		host.step();
	}

	@Test
	public void invoiceIsSavedWithOrWithoutDeliveryNote() {
		Tabbaractivity main = invoiceTab();
		// Saving before a customer is picked must be refused with a toast.
		main.findViewById(R.id.button7).performClick();
		assertEquals("Bitte einen Kunden auswählen", ShadowToast.getTextOfLatestToast());
		// Customer row 0 is Hotel Sacher, and type row 0 fills in 36.00 as the amount.
		pick(0, 0);
		assertEquals("Hotel Sacher", ((Button) main.findViewById(R.id.button1)).getText().toString());
		assertEquals("36.00", ((EditText) main.findViewById(R.id.editText1)).getText().toString());
		// Belegnr is read before saving because this receipt must carry that number and the next
		// save number + 1.
		int number = new functions().getprefint("Belegnr", host.app);
		save(main, AlertDialog.BUTTON_POSITIVE);
		// Index 12 of the matched fields is customer 101 and 13 the type 501. Index 18 is False
		// here, and True for the hidden-price customer in the next test.
		String[] line = host.acknowledged("ADDKUNDENBELEG|7|21|11|", "|" + number + "|10|36.00|");
		assertEquals("101", line[12]);
		assertEquals("501", line[13]);
		assertEquals("False", line[18]);
		// The printout appears asynchronously, so it is polled for up to 20000 ms.
		assertTrue(host.waitFor(() -> host.printout().contains("Brutto 36.00"), 20000));
		assertTrue(host.printout().contains("Lieferschein"));
		assertTrue(host.printout().contains("Hotel Sacher"));
		// After a save the app is back on tab 0.
		assertEquals(0, Tabbaractivity.mTabHost.getCurrentTab());

		Tabbaractivity.mTabHost.setCurrentTab(1);
		host.step();
		pick(0, 1);
		((EditText) main.findViewById(R.id.editText1)).setText("20.00");
		// Emptying the captured printout lets the final check see only what this second save
		// prints.
		host.printed.reset();
		save(main, AlertDialog.BUTTON_NEGATIVE);
		// The second receipt takes number + 1, so after two saves Belegnr stands at number + 2.
		line = host.acknowledged("ADDKUNDENBELEG|7|21|11|", "|" + (number + 1) + "|10|20.00|");
		assertEquals("502", line[13]);
		assertEquals(number + 2, new functions().getprefint("Belegnr", host.app));
		assertEquals("", host.printout());
	}

	@Test
	public void hiddenPriceAndSplitSharesGoToTheServer() {
		Tabbaractivity main = invoiceTab();
		// Customer row 1 has a hidden price. The amount field shows ausgeblendet and is disabled,
		// yet the line sent carries 25.00 and field 18 True.
		pick(1, 0);
		EditText amount = main.findViewById(R.id.editText1);
		assertEquals("ausgeblendet", amount.getText().toString());
		assertFalse(amount.isEnabled());
		save(main, AlertDialog.BUTTON_NEGATIVE);
		String[] line = host.acknowledged("ADDKUNDENBELEG|7|21|11|", "|25.00|");
		assertEquals("102", line[12]);
		assertEquals("True", line[18]);

		Tabbaractivity.mTabHost.setCurrentTab(1);
		host.step();
		// Type row 1 for this customer opens Splitdrive_Customer with a share of 60.0. Its button2
		// confirms the share, after which the prozent button reads SP%.
		pick(1, 1);
		Splitdrive_Customer shares = host.launch(Splitdrive_Customer.class);
		assertEquals("60.0", ((EditText) shares.findViewById(R.id.editText1)).getText().toString());
		shares.findViewById(R.id.button2).performClick();
		host.step();
		assertEquals("SP%", ((Button) main.findViewById(R.id.prozent)).getText().toString());
		((EditText) main.findViewById(R.id.editText1)).setText("50.00");
		save(main, AlertDialog.BUTTON_NEGATIVE);
		// A split drive goes out as ADDKUNDENBELEGNEU with type 504. For 50.00 with shares 60/40,
		// fields 22 and 23 hold 60.00 and 40.00, and 26 and 27 hold the parts 30.00 and 20.00.
		line = host.acknowledged("ADDKUNDENBELEGNEU|7|21|11|", "|50.00|");
		assertEquals("504", line[13]);
		assertEquals("60.00", line[22]);
		assertEquals("40.00", line[23]);
		assertEquals("30.00", line[26]);
		assertEquals("20.00", line[27]);
		// Fields 24 and 25 must add up to field 9 within 0.011, allowing a cent of rounding
		// between the two parts.
		assertEquals(Double.parseDouble(line[24]) + Double.parseDouble(line[25]), Double.parseDouble(line[9]), 0.011);
		// A copy of the recorded broadcasts is iterated. Each one with SPLITCUSTOMERDRIVE viewdata
		// must be addressed to the app's own package.
		for (android.content.Intent intent : new java.util.ArrayList<>(shadowOf(host.app).getBroadcastIntents())) {
			if (String.valueOf(intent.getStringExtra("viewdata")).startsWith("SPLITCUSTOMERDRIVE|")) {
				assertEquals(host.app.getPackageName(), intent.getPackage());
			}
		}
	}

	@Test
	public void stornoCancelsACustomerReceiptOnce() {
		Tabbaractivity main = invoiceTab();
		pick(0, 0);
		int number = new functions().getprefint("Belegnr", host.app);
		save(main, AlertDialog.BUTTON_NEGATIVE);
		host.acknowledged("ADDKUNDENBELEG|7|21|11|", "|" + number + "|10|36.00|");
		// Saving returns to tab 0, where button6 opens the storno screen.
		assertTrue(host.waitFor(() -> Tabbaractivity.mTabHost.getCurrentTab() == 0, 20000));

		main.findViewById(R.id.button6).performClick();
		Storno_kunden storno = host.launch(Storno_kunden.class);
		// The receipt list fills asynchronously, so it is polled before row 0 is tapped.
		assertTrue(host.waitFor(() -> ((ListView) storno.findViewById(R.id.listView1)).getCount() > 0, 20000));
		host.tap(storno.findViewById(R.id.listView1), 0);
		// The storno screen shows the amount with a comma, 36,00, though it was sent as 36.00.
		assertEquals("36,00", ((TextView) storno.findViewById(R.id.editText1)).getText().toString());
		((EditText) storno.findViewById(R.id.editText2)).setText("Fahrt|storniert");
		storno.findViewById(R.id.button2).performClick();
		// The storno is sent as another ADDKUNDENBELEG. The reason's pipe arrives as a space in
		// "Fahrt storniert", field 6 repeats the original number and field 8 its amount.
		String[] line = host.acknowledged("ADDKUNDENBELEG|7|21|11|", "|Fahrt storniert|1|" + number + "|NULL");
		assertEquals(String.valueOf(number), line[6]);
		assertEquals("36.00", line[8]);
		assertEquals("101", line[12]);
		// Sending the storno finishes the screen.
		assertTrue(storno.isFinishing());

		main.findViewById(R.id.button6).performClick();
		Storno_kunden again = host.launch(Storno_kunden.class);
		assertTrue(host.waitFor(() -> ((ListView) again.findViewById(R.id.listView1)).getCount() > 0, 20000));
		host.tap(again.findViewById(R.id.listView1), 0);
		// Tapping the same receipt again is refused with a toast and leaves the amount empty, so a
		// receipt can be cancelled only once.
		assertEquals("wurde bereits storniert", ShadowToast.getTextOfLatestToast());
		assertEquals("", ((TextView) again.findViewById(R.id.editText1)).getText().toString());
	}
}
