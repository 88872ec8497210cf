/*
 * Robolectric tests check Tabbaractivity after login, judged by the lines Host records as sent and
 * heard and by the preferences written. The main screen loads customers, trip types and settings
 * on connect, turns its tabs red when the link drops, and lets tab receivers go with their views.
 * It also answers server commands and keeps the link alive. The sent and distinct helpers count
 * outgoing lines by prefix, with and without repeats.
 */
package com.example.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private final Host host = new Host();

	@After
	public void tearDown() {
		host.close();
	}

	private long sent(String command) {
		// Counts every sent line starting with the command, repeats included.
		return host.sent.stream().filter(line -> line.startsWith(command)).count();
	}

	/** Different lines sent with the command; the cache's re-sends repeat a line. */
	private long distinct(String command) {
		return host.sent.stream().filter(line -> line.startsWith(command)).distinct().count();
	}

	@Test
	public void connectedMainScreenLoadsItsDataAndJournalsTheLoginOnce() {
		host.login("1234");
		// The test waits until the customer, type and setting answers are stored and a
		// GETMONATSBELEG for car 21 has gone out.
		assertTrue(host.waitFor(() -> !functions.getprefs("OFFLINECUSTOMERTYPE", host.app).isEmpty()
				&& !functions.getprefs("GETTYPE", host.app).isEmpty() && !functions.getprefs("SHOWPERCENTTEXT", host.app).isEmpty()
				&& functions.getprefs("GETLASTDRIVESoffline", host.app).startsWith("GETLASTDRIVES|")
				&& sent("GETMONATSBELEG|21") > 0, 20000));
		assertTrue(functions.getprefs("GETTYPE", host.app).contains("|2|Flughafen Pauschale|10|0|36.00|"));
		assertTrue(functions.getprefs("OFFLINECUSTOMERNEU", host.app).contains("|101|Hotel Sacher|"));
		assertTrue(functions.getprefs("OFFLINECUSTOMERTYPE", host.app).contains("|504|102|Dialyse geteilt|"));
		assertEquals("True", functions.getprefs("SHOWPERCENTTEXT", host.app));
		assertEquals("BlueTooth Printer", functions.getprefs("PRINTERTYPE", host.app));
		assertEquals("False", functions.getprefs("firstlogin", host.app));
		assertTrue(host.waitFor(() -> host.heard("JOURNALLOGIN|OK|JOURNALLOGIN|7|11|21|"), 20000));

		// A second Connected sends GETMONATSBELEG again. The waitFor result only serves as a
		// pause, and the journal login must still be a single distinct line.
		host.receive("Connected");
		host.waitFor(() -> sent("GETMONATSBELEG|21") > 1, 20000);
		assertEquals(1, distinct("JOURNALLOGIN|"));
	}

	@Test
	public void tabsTurnRedWhenTheLinkDrops() {
		host.login("1234");
		assertTrue(host.waitFor(() -> host.heard("GETPRINTER|"), 20000));
		host.receive("noconnect");
		// All four tab indicators must have a ColorDrawable background of #660000.
		for (int tab = 0; tab < 4; tab++) {
			ColorDrawable background = (ColorDrawable) Tabbaractivity.mTabHost.getTabWidget().getChildAt(tab).getBackground();
			assertEquals(Color.parseColor("#660000"), background.getColor());
		}
	}

	@Test
	public void tabsLetGoOfTheirReceiverWhenTheirViewGoes() {
		host.loggedIn("1234");
		// Two rounds through every tab create and drop each tab's view twice. Ending on tab 0,
		// exactly one receiver from an inner class of Tab1, Tab2 or Tab3 may still be registered.
		for (int round = 0; round < 2; round++) {
			for (int tab : new int[] {1, 2, 3, 0}) {
				Tabbaractivity.mTabHost.setCurrentTab(tab);
				host.step();
			}
		}
		assertEquals(1, shadowOf(host.app).getRegisteredReceivers().stream()
				.filter(receiver -> receiver.getBroadcastReceiver().getClass().getName().matches("com\\.example\\.printer\\.Tab[123]\\$.*")).count());
	}

	@Test
	public void serverCommandsAndKeepAliveAreAnswered() {
		host.login("1234");
		assertTrue(host.waitFor(() -> host.heard("GETPRINTER|"), 20000));
		host.receive("GETPREFSFROMSERVER|");
		host.receive("MYCLIENTVERSION|21|7");
		host.receive("MYCLIENTVERSION|22|7");
		host.receive("ALLCLIENTVERSIONS");
		// Each command gets one answer: GETPREFS for the device, and ALLCLIENTVERSIONS with
		// version 4.3 for car 21. Of the two MYCLIENTVERSION requests only the one for car 21 is
		// answered.
		assertTrue(host.waitFor(() -> sent("GETPREFS|" + Host.IMEI) == 1 && sent("ALLCLIENTVERSIONS|4.3|21|7") == 1, 20000));
		assertEquals(1, sent("MYCLIENTVERSION|"));
		assertEquals(1, sent("MYCLIENTVERSION|4.3|21|7"));

		long keepAlives = sent("KEEPALIVE|");
		// Advancing the main looper by 180 seconds must send at least one more KEEPALIVE, which is
		// answered with KEEPALIVE|OK.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(180));
		assertTrue(host.waitFor(() -> sent("KEEPALIVE|") > keepAlives && host.heard("KEEPALIVE|OK"), 20000));
	}
}
