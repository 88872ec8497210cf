/*
 * Robolectric tests exercise Login against a Host that delivers link states and server replies
 * through host.receive and records what the app hears. The tests run both the normal PIN flow and
 * device-specific flows chosen by the TelephonyManager device id or the IMEI preference.
 * Assertions read views, dialogs, toasts and the preferences stored through functions.
 * Asynchronous results are polled with waitFor for up to 20000 ms.
 */
package com.example.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import vcab.cash.R;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private final Host host = new Host();

	@After
	public void tearDown() {
		host.close();
	}

	/**
	 * Returns the resource id the drawable was created from, so a test can tell which logo is
	 * shown.
	 */
	private static int shown(ImageView image) {
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void loginOpensWithItsVersionAndFollowsTheLink() {
		Login login = Robolectric.setupActivity(Login.class);
		host.step();
		assertEquals("Version: 4.3", ((TextView) login.findViewById(R.id.versiontf)).getText().toString());
		TextView offline = login.findViewById(R.id.textView1);
		ImageView logo = login.findViewById(R.id.imageView1);
		// The offline text is checked only after Connected has arrived, since the link state
		// decides both it and the logo.
		assertTrue(host.waitFor(() -> host.heard("Connected"), 20000));
		assertEquals(View.INVISIBLE, offline.getVisibility());
		assertEquals(R.drawable.logo, shown(logo));

		// A noconnect message shows the offline text and swaps in logooffline.
		host.receive("noconnect");
		assertEquals(View.VISIBLE, offline.getVisibility());
		assertEquals(R.drawable.logooffline, shown(logo));
	}

	@Test
	public void theTestDevicesGetTheirPickers() {
		// With this device id Login opens a car picker at once. Choosing row 1 stores a different
		// device id under IMEI.
		shadowOf(host.app.getSystemService(TelephonyManager.class)).setDeviceId("000000000000001");
		Robolectric.setupActivity(Login.class);
		AlertDialog cars = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Wg 21/XX-101", cars.getListView().getAdapter().getItem(0).toString());
		shadowOf(cars).clickOnItem(1);
		assertEquals("000000000000004", functions.getprefs("IMEI", host.app));
	}

	@Test
	public void rightPinLogsInAndOpensTheMainScreen() {
		// A correct PIN stores the details from the reply, among them Fahrer_id 11, Wagenid 21 and
		// kmeingegeben 1.
		Tabbaractivity main = host.login("1234");
		assertEquals(11, new functions().getprefint("Fahrer_id", host.app));
		assertEquals("21", functions.getprefs("Wagenid", host.app));
		assertEquals("W-101", functions.getprefs("Wagennummer", host.app));
		assertEquals("u123456789", functions.getprefs("atrust_user", host.app));
		assertEquals("1", functions.getprefs("kmeingegeben", host.app));
		assertTrue(main.findViewById(android.R.id.tabhost) != null);
	}

	@Test
	public void loginReplyWithoutTheNewerFieldsStillOpensTheMainScreen() {
		Robolectric.setupActivity(Login.class);
		// The reply has 28 fields, all "x" except the command, driver 11, car 21, receipt number 5
		// and field 23. Login still starts Tabbaractivity and takes Belegnr 5 from field 3.
		String[] reply = new String[28];
		java.util.Arrays.fill(reply, "x");
		reply[0] = "LOGIN";
		reply[1] = "11";
		reply[2] = "21";
		reply[3] = "5";
		reply[23] = "False";
		host.receive(String.join("|", reply));
		assertEquals(Tabbaractivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
		assertEquals(5, new functions().getprefint("Belegnr", host.app));
	}

	@Test
	public void startKmDialogWhenTheServerAsksForIt() {
		// With this device id a kilometre dialog appears. Entering 123456 and pressing the
		// positive button stores it under kmbemerkung and sets kmeingegeben to 1.
		shadowOf(host.app.getSystemService(TelephonyManager.class)).setDeviceId("350000000000013");
		host.loginWith("1234");
		assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing(), 20000));
		AlertDialog km = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(km).getView()).setText("123456");
		km.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.launch(Tabbaractivity.class);
		assertEquals("123456", functions.getprefs("kmbemerkung", host.app));
		assertEquals("1", functions.getprefs("kmeingegeben", host.app));
	}

	@Test
	public void loginFailuresAreShown() {
		// A wrong PIN shows a toast and clears the PIN field.
		Login login = host.loginWith("9999");
		assertTrue(host.waitFor(() -> "Falscher PIN".equals(ShadowToast.getTextOfLatestToast()), 20000));
		assertEquals("", ((EditText) login.findViewById(R.id.editText1)).getText().toString());

		// Changing IMEI between attempts makes the next login use that id. This one is refused as
		// not authorised; the next, with another id, gets a list of cars to choose from.
		new functions().savetoprefs("IMEI", "350000000000099", host.app);
		((EditText) login.findViewById(R.id.editText1)).setText("1234");
		login.findViewById(R.id.button1).performClick();
		assertTrue(host.waitFor(() -> "Gerät nicht authorisiert".equals(ShadowToast.getTextOfLatestToast()), 20000));

		new functions().savetoprefs("IMEI", "350000000000014", host.app);
		login.findViewById(R.id.button1).performClick();
		assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null, 20000));
		AlertDialog cars = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Wagen 103", cars.getListView().getAdapter().getItem(0));
		assertEquals("Wagen 104", cars.getListView().getAdapter().getItem(1));
	}
}
