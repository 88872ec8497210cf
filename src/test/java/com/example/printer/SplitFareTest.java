/*
 * Robolectric tests check tab 2 of Tabbaractivity, the split fare. A customer is tapped in
 * Split_kunden, which stores it in the splitcustomer preference, and textView3 confirms it to the
 * main screen. amounts then enters a total and a received sum and presses button7. A valid save
 * sends a cash receipt for the received part and a customer receipt for the rest, each referring
 * to the other's number. Invalid input only raises a toast.
 */
package com.example.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import vcab.cash.R;

@RunWith(RobolectricTestRunner.class)
public class SplitFareTest {

	private final Host host = new Host();

	@After
	public void tearDown() {
		host.close();
	}

	/** Logs in and opens the split tab, which opens the customer picker at once. */
	private Tabbaractivity splitTab() {
		Tabbaractivity main = host.loggedIn("1234");
		Tabbaractivity.mTabHost.setCurrentTab(2);
		host.step();
		return main;
	}

	private void amounts(Tabbaractivity main, String total, String received) {
		((EditText) main.findViewById(R.id.editText1)).setText(total);
		((EditText) main.findViewById(R.id.editText2)).setText(received);
		main.findViewById(R.id.button7).performClick();
	}

	@Test
	public void splitFareSendsItsCashAndCustomerParts() {
		Tabbaractivity main = splitTab();
		// Tapping row 0 stores the customer, and textView3 puts its name on the main screen's
		// button1.
		Split_kunden picker = host.launch(Split_kunden.class);
		host.tap(picker.findViewById(R.id.listView1), 0);
		picker.findViewById(R.id.textView3).performClick();
		host.step();
		assertEquals("Hotel Sacher", ((Button) main.findViewById(R.id.button1)).getText().toString());
		int number = new functions().getprefint("Belegnr", host.app);
		// For a total of 50.00 with 20.00 received, the cash receipt for 20.00 takes number and
		// the customer receipt for the remaining 30.00 takes number + 1.
		amounts(main, "50.00", "20.00");

		String[] cash = host.acknowledged("ADDBELEGNEU|7|21|11|", "|" + number + "|10|20.00|");
		String[] customer = host.acknowledged("ADDKUNDENBELEG|7|21|11|", "|" + (number + 1) + "|10|30.00|");
		// The cash receipt has NULL as customer and names the customer receipt in field 16. The
		// customer receipt names the cash receipt in field 17.
		assertEquals("NULL", cash[12]);
		assertEquals(String.valueOf(number + 1), cash[16]);
		assertEquals("101", customer[12]);
		assertEquals(String.valueOf(number), customer[17]);
		assertEquals(number + 2, new functions().getprefint("Belegnr", host.app));
		// The printout includes the cash receipt's field 5, and splitcustomer is cleared after the
		// save.
		assertTrue(host.waitFor(() -> host.printout().contains(cash[5]), 20000));
		assertEquals("", functions.getprefs("splitcustomer", host.app));
	}

	@Test
	public void splitFareChecksItsInputs() {
		Tabbaractivity main = splitTab();
		Split_kunden picker = host.launch(Split_kunden.class);
		host.tap(picker.findViewById(R.id.listView1), 0);
		assertTrue(functions.getprefs("splitcustomer", host.app).startsWith("101|"));
		// Closing without confirming returns to tab 0 and clears splitcustomer, so the next save
		// has no customer.
		picker.close(null);
		assertTrue(host.waitFor(() -> Tabbaractivity.mTabHost.getCurrentTab() == 0, 20000));
		assertEquals("", functions.getprefs("splitcustomer", host.app));

		Tabbaractivity.mTabHost.setCurrentTab(2);
		host.step();
		amounts(main, "50.00", "20.00");
		assertEquals("Bitte einen Kunden auswählen", ShadowToast.getTextOfLatestToast());
		picker = host.launch(Split_kunden.class);
		host.tap(picker.findViewById(R.id.listView1), 0);
		picker.findViewById(R.id.textView3).performClick();
		host.step();
		amounts(main, "", "20.00");
		assertEquals("Gesamtbetrag ist leer!", ShadowToast.getTextOfLatestToast());
		amounts(main, "50.00", "");
		assertEquals("Betrag bei erhalten ist leer!", ShadowToast.getTextOfLatestToast());
		// A received sum of 60.00 above the total of 50.00 is refused.
		amounts(main, "50.00", "60.00");
		assertEquals("Gesamtbetrag ist weniger als erhalten!", ShadowToast.getTextOfLatestToast());

		// Split data is broadcast in three forms, two amounts and one percentage. Setting the
		// total afterwards must leave the received field empty.
		for (String customer : new String[] {"Betrag|20.00", "Betrag|25.00", "Prozent|10"}) {
			Intent picked = new Intent("com.example.printer.split").putExtra("splitdata", "GETSPLITDATA|Hotel Sacher|10|" + customer + "|Stadtfahrt");
			host.app.sendBroadcast(picked.setPackage(host.app.getPackageName()));
			host.step();
		}
		((EditText) main.findViewById(R.id.editText1)).setText("50.00");
		assertEquals("", ((EditText) main.findViewById(R.id.editText2)).getText().toString());
	}
}
