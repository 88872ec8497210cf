/*
 * Logging in must create last month's receipt when the server has none: an ADDBELEGNEU for car 28
 * with zero amounts, then ADDMONATSBELEG naming the period and that receipt's number. After a
 * reconnect the app asks GETMONATSBELEG, and the count at the end proves only one ADDMONATSBELEG
 * was sent.
 */
package com.example.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.YearMonth;
import java.time.format.DateTimeFormatter;

@RunWith(RobolectricTestRunner.class)
public class MonthReceiptTest {

	private final Host host = new Host("350000000000019", "BlueTooth Printer");

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void lastMonthsReceiptIsMadeOnceWhenTheServerHasNone() {
		YearMonth last = YearMonth.now().minusMonths(1);
		String period = last.format(DateTimeFormatter.ofPattern("yyyyMM"));
		host.login("1234");
		String[] line = host.acknowledged("ADDBELEGNEU|7|28|11|", "|" + period + "|Monatsbeleg ");
		// The title depends on the month: when last month is December, Jahresbeleg is added to it.
		assertEquals((last.getMonthValue() == 12 ? "Monatsbeleg = Jahresbeleg " : "Monatsbeleg ")
				+ last.format(DateTimeFormatter.ofPattern("MM/yyyy")), line[13]);
		assertEquals("0", line[8]);
		assertEquals("0", line[20]);
		assertTrue(host.waitFor(() -> host.sent.contains("ADDMONATSBELEG|" + period + "|28|" + line[6]), 20000));
		assertTrue(Host.dialog("Monats/Jahres Beleg").isShowing());

		host.receive("Connected");
		assertTrue(host.waitFor(() -> host.heard("GETMONATSBELEG|" + line[6]), 20000));
		// A one-second pause gives any repeated send time to appear before counting.
		host.waitFor(() -> false, 1000);
		assertEquals(1, host.sent.stream().filter(sent -> sent.startsWith("ADDMONATSBELEG|")).count());
	}
}
