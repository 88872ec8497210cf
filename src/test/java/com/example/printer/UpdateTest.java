/*
 * Tests the app's update path under Robolectric, where the host pushes GETVERSION|4.4 to the app.
 * A successful download must start an ACTION_VIEW package-archive intent for vcab.cash_update.apk,
 * with the same bytes as stubs/update.apk, and finish Login. A failed download must toast and
 * leave Login running. On the main screen, the apk is downloaded but a toast appears and the
 * screen stays open. Cancelling the later dialog must release the wake lock. The host is closed
 * after every test.
 */
package com.example.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	private final Host host = new Host();
	/**
	 * JUnit builds a new instance for each test method, so each test gets its own Host and this
	 * file path in the app's private files directory.
	 */
	private final File apk = host.app.getFileStreamPath("vcab.cash_update.apk");

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void newerServerVersionDownloadsTheUpdateAndOpensTheInstaller() throws Exception {
		// Deleting first stops a file left by an earlier test from satisfying the byte comparison
		// on its own.
		apk.delete();
		Login login = Robolectric.setupActivity(Login.class);
		host.receive("GETVERSION|4.4");
		Intent[] install = new Intent[1];
		// The one-element array lets the lambda hand back the intent it found.
		// getNextStartedActivity removes the intent it returns, so polling continues until an
		// ACTION_VIEW intent turns up.
		assertTrue(host.waitFor(() -> (install[0] = shadowOf(host.app).getNextStartedActivity()) != null
				&& Intent.ACTION_VIEW.equals(install[0].getAction()), 20000));
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		assertEquals(apk.getPath(), install[0].getData().getPath());
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/update.apk")), Files.readAllBytes(apk.toPath()));
		assertTrue(login.isFinishing());
	}

	@Test
	public void failedDownloadOpensNoInstaller() {
		apk.delete();
		// A directory now occupies the apk's path, so the app cannot write the download there.
		apk.mkdirs();
		Login login = Robolectric.setupActivity(Login.class);
		host.receive("GETVERSION|4.4");
		// String.valueOf turns a missing toast (null) into "null", so startsWith never throws
		// while the wait polls.
		assertTrue(host.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Fehler beim downloaden"), 20000));
		// A null here means no activity was started at all, so no installer was opened.
		assertEquals(null, shadowOf(host.app).getNextStartedActivity());
		assertFalse(login.isFinishing());
	}

	@Test
	public void mainScreenRefusesAnUpdateNotSignedLikeTheAppAndSleepsAfterACancel() {
		apk.delete();
		Tabbaractivity main = host.login("1234");
		host.receive("GETVERSION|4.4");
		assertTrue(host.waitFor(() -> "Update konnte nicht geprüft werden".equals(ShadowToast.getTextOfLatestToast()), 20000));
		assertTrue(apk.exists());
		assertTrue(!main.isFinishing());

		// The latest dialog is cast to ProgressDialog and cancelled. The wait then requires the
		// latest wake lock to be no longer held.
		host.receive("GETVERSION|4.4");
		((ProgressDialog) ShadowDialog.getLatestDialog()).cancel();
		assertTrue(host.waitFor(() -> !ShadowPowerManager.getLatestWakeLock().isHeld(), 20000));
	}
}
