package com.example.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import vcab.cash.R;

@RunWith(RobolectricTestRunner.class)
public class CashReceiptTest {

	private Host host = new Host();

	@After
	public void tearDown() {
		host.close();
	}

	/**
	 * Waits until the main screen holds the server's lists and has asked for last month's receipt,
	 * then answers the start receipt questions Tab1 asks on a car that has none yet: JA prints it.
	 */
	private void printStartReceiptIfAsked() {
		assertTrue(host.waitFor(() -> !functions.getprefs("OFFLINECUSTOMERNEU", host.app).isEmpty()
				&& !functions.getprefs("GETTYPE", host.app).isEmpty() && host.heard("GETMONATSBELEG|"), 20000));
		for (Dialog dialog : new java.util.ArrayList<>(ShadowDialog.getShownDialogs())) {
			Button ja = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE) : null;
			if (dialog.isShowing() && ja != null && ja.getText().toString().equals("JA")) {
				ja.performClick();
				host.acknowledged("ADDBELEGNEU|", "|STARTBON|");
				assertTrue(host.waitFor(() -> host.sent.contains("STARTBON|" + functions.getprefs("Wagenid", host.app)), 20000));
			}
		}
		host.dismissDialogs();
	}

	/** The text of the first QR code PrintPic rasterised into the printout (GS v 0). */
	static String rasterQr(byte[] out) throws Exception {
		for (int i = 0; i + 8 < out.length; i++) {
			if (out[i] == 0x1D && out[i + 1] == 0x76 && out[i + 2] == 0x30) {
				int rowBytes = (out[i + 4] & 0xff) + 256 * (out[i + 5] & 0xff);
				int height = (out[i + 6] & 0xff) + 256 * (out[i + 7] & 0xff);
				int[] pixels = new int[rowBytes * 8 * height];
				for (int p = 0; p < pixels.length; p++) {
					int y = p / (rowBytes * 8), x = p % (rowBytes * 8);
					boolean dark = (out[i + 8 + y * rowBytes + x / 8] & (0x80 >> (x % 8))) != 0;
					pixels[p] = dark ? 0xff000000 : 0xffffffff;
				}
				return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
						new RGBLuminanceSource(rowBytes * 8, height, pixels)))).getText();
			}
		}
		throw new AssertionError("no raster image printed");
	}

	@Test
	public void cashReceiptIsSignedPrintedSentAndCounted() throws Exception {
		Tabbaractivity main = host.login("1234");
		printStartReceiptIfAsked();
		host.printed.reset();
		int number = new functions().getprefint("Belegnr", host.app);

		main.findViewById(R.id.button1).performClick();
		art_der_fahrt types = host.launch(art_der_fahrt.class);
		host.tap(types.findViewById(R.id.listView1), 2);
		host.step();
		assertEquals("20%", ((Button) main.findViewById(R.id.prozent)).getText().toString());

		main.findViewById(R.id.textView3).performClick();
		Beleg_Kunden customers = host.launch(Beleg_Kunden.class);
		host.tap(customers.findViewById(R.id.listView1), 2);
		host.tap(customers.findViewById(R.id.listView2), 0);
		host.step();
		assertEquals("Messe Wien", ((EditText) main.findViewById(R.id.editText2)).getText().toString());
		assertEquals("15.00", ((EditText) main.findViewById(R.id.editText1)).getText().toString());

		((EditText) main.findViewById(R.id.editText1)).setText("12.50");
		main.findViewById(R.id.button2).performClick();
		Host.dialog("Kreditkartenzahlung").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.step();
		main.findViewById(R.id.button7).performClick();

		String[] line = host.acknowledged("ADDBELEGNEU|7|21|11|", "|" + number + "|20|12.50|");
		assertEquals(String.valueOf(number), line[6]);
		assertEquals("12.50", line[8]);
		assertEquals("1", line[11]);
		assertEquals("Messe Wien", line[13]);
		assertEquals("Messe Shuttle", line[17]);
		assertEquals("0", line[20]);
		assertTrue(host.waitFor(() -> functions.getprefs("cachedaddbeleg", host.app).isEmpty(), 20000));
		assertEquals(number + 1, new functions().getprefint("Belegnr", host.app));

		assertTrue(host.waitFor(() -> host.printout().contains("Kassenid: vcabcash.21"), 20000));
		String printout = host.printout();
		assertTrue(printout.contains("Brutto 12.50"));
		assertTrue(printout.contains("Mit Kreditkarte bezahlt"));
		assertTrue(printout.contains(line[5]));
		assertTrue(host.waitFor(() -> host.printed.size() > printout.indexOf("Kassenid") + 2000, 20000));
		synchronized (host.printed) {
			assertEquals(line[19], rasterQr(host.printed.toByteArray()));
		}

		String payload = line[19].substring(0, line[19].lastIndexOf('_'));
		assertEquals(payload + "_" + line[18], line[19]);
		Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
		Signature es256 = Signature.getInstance("SHA256withECDSAinP1363Format");
		es256.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(accountKey()))));
		es256.update((url.encodeToString("{\"alg\":\"ES256\"}".getBytes(StandardCharsets.UTF_8)) + "."
				+ url.encodeToString(payload.getBytes(StandardCharsets.UTF_8))).getBytes(StandardCharsets.US_ASCII));
		assertTrue(es256.verify(Base64.getDecoder().decode(line[18])));
	}

	/** The public key of the A-Trust account the company server handed the app, from stubs/data.txt. */
	private String accountKey() throws Exception {
		for (String record : Files.readAllLines(Paths.get("stubs/data.txt"))) {
			if (record.startsWith("signing|" + functions.getprefs("atrust_user", host.app) + "|")) {
				return record.split("\\|")[4];
			}
		}
		throw new AssertionError("no A-Trust account");
	}

	@Test
	public void refusedSigningStillSavesPrintsAndMarksTheReceipt() {
		Tabbaractivity main = host.login("1234");
		printStartReceiptIfAsked();
		new functions().savetoprefs("atrust_psw", "falsch", host.app);
		host.printed.reset();
		int number = new functions().getprefint("Belegnr", host.app);

		((EditText) main.findViewById(R.id.editText1)).setText("9.60");
		main.findViewById(R.id.button7).performClick();
		String[] line = host.acknowledged("ADDBELEGNEU|7|21|11|", "|09.60|");
		String failed = Base64.getEncoder().encodeToString("Sicherheitseinrichtung ausgefallen".getBytes(StandardCharsets.UTF_8));
		assertEquals(String.valueOf(number), line[6]);
		assertEquals(failed, line[18]);
		assertTrue(line[19].endsWith("_" + failed));
		assertEquals("1", line[20]);
		assertTrue(host.waitFor(() -> ShadowToast.showedToast("Fehler beim aufruf der Signierung")
				&& host.printout().contains("Brutto 09.60"), 20000));
		assertEquals(number + 1, new functions().getprefint("Belegnr", host.app));
		int acks = 0;
		for (android.content.Intent intent : new java.util.ArrayList<>(shadowOf(host.app).getBroadcastIntents())) {
			String received = intent.getStringExtra("tcpmessage");
			acks += received != null && received.contains("|OK|ADDBELEGNEU|") && received.contains("|09.60|") ? 1 : 0;
		}
		assertEquals(1, acks);
	}

	/**
	 * Logs in on a car that has no start receipt yet and answers the app's question with the given
	 * button, once the main screen has asked for last month's receipt (made at once, with the next
	 * number, when the server has none).
	 */
	private Tabbaractivity loginAnsweringStartReceipt(String phone, String printer, int answer) {
		host.close();
		host = new Host(phone, printer);
		Tabbaractivity main = host.login("1234");
		assertTrue(host.waitFor(() -> !functions.getprefs("GETTYPE", host.app).isEmpty() && host.heard("GETMONATSBELEG|"), 20000));
		Host.dialog("STARTBON").getButton(answer).performClick();
		host.step();
		return main;
	}

	private Tabbaractivity loginWithoutStartReceipt(String phone, String printer) {
		return loginAnsweringStartReceipt(phone, printer, AlertDialog.BUTTON_NEGATIVE);
	}

	@Test
	public void startReceiptIsPrintedWithItsQrCodeOnce() throws Exception {
		host.close();
		host = new Host("350000000000016", "SPP-R200II");
		host.login("1234");
		assertTrue(host.waitFor(() -> "SPP-R200II".equals(functions.getprefs("PRINTERTYPE", host.app)), 20000));
		Host.dialog("STARTBON").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		String[] line = host.acknowledged("ADDBELEGNEU|7|25|11|", "|STARTBON|");
		assertEquals("10", line[7]);
		assertEquals("00.00", line[8]);
		assertEquals("0", line[21]);
		assertTrue(host.waitFor(() -> host.sent.contains("STARTBON|25"), 20000));
		assertEquals("True", functions.getprefs("startbon_gedruckt", host.app));
		assertTrue(host.waitFor(() -> host.printout().contains(line[19]), 20000));
		String qr = "\u001d(k" + (char) (line[19].length() + 3) + "\u0000\u0031\u0050\u0030" + line[19];
		assertTrue(host.printout().contains(qr));
	}

	@Test
	public void splitRateReceiptSharesTheAmountBetweenTwoRates() {
		Tabbaractivity main = loginWithoutStartReceipt("350000000000018", "BlueTooth Printer");
		main.findViewById(R.id.prozent).performClick();
		shadowOf(Host.dialog("Prozentauswahl")).clickOnItem(3);
		host.step();
		android.view.View split = null;
		for (android.support.v4.app.Fragment fragment : main.getSupportFragmentManager().getFragments()) {
			split = fragment instanceof Splitdrive ? fragment.getView() : split;
		}
		((EditText) split.findViewById(R.id.editText1)).setText("1,0");
		split.findViewById(R.id.button2).performClick();
		host.step();
		assertEquals("km/Anteil 2 darf nicht leer sein", ShadowToast.getTextOfLatestToast());
		((EditText) split.findViewById(R.id.editText3)).setText("2");
		((EditText) split.findViewById(R.id.editText2)).setText("10");
		((EditText) split.findViewById(R.id.editText4)).setText("20");
		split.findViewById(R.id.button2).performClick();
		host.step();
		assertEquals("SP%", ((Button) main.findViewById(R.id.prozent)).getText().toString());

		((EditText) main.findViewById(R.id.editText1)).setText("30");
		main.findViewById(R.id.button7).performClick();
		String[] line = host.acknowledged("ADDSPLITSTEUERNEU|7|27|11|", "|30.00|");
		assertEquals("0", line[7]);
		assertEquals("10.00", line[19]);
		assertEquals("20.00", line[20]);
		assertEquals("10.00", line[25]);
		assertEquals("20.00", line[26]);
		assertEquals("09.09", line[27]);
		assertEquals("16.67", line[28]);
		assertTrue(host.waitFor(() -> functions.getprefs("cachedaddbeleg", host.app).isEmpty(), 20000));
	}

	/** Answers the print failure's question with JA: the receipt is saved without its printout. */
	private void saveUnprinted() {
		assertTrue(host.waitFor(() -> Host.showing("Druckfehler"), 20000));
		Host.dialog("Druckfehler").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.step();
	}

	@Test
	public void failedPrintAsksAndStillSendsTheReceipt() {
		Tabbaractivity main = loginAnsweringStartReceipt("350000000000017", null, AlertDialog.BUTTON_POSITIVE);
		saveUnprinted();
		host.acknowledged("ADDBELEGNEU|7|26|11|", "|STARTBON|");
		assertTrue(host.waitFor(() -> host.sent.contains("STARTBON|26"), 20000));
		main.findViewById(R.id.button7).performClick();
		assertEquals("Bitte einen Betrag eingeben", ShadowToast.getTextOfLatestToast());

		int number = new functions().getprefint("Belegnr", host.app);
		((EditText) main.findViewById(R.id.editText1)).setText("8,40");
		main.findViewById(R.id.button7).performClick();
		saveUnprinted();
		String[] line = host.acknowledged("ADDBELEGNEU|7|26|11|", "|08.40|");
		assertEquals(String.valueOf(number), line[6]);
		assertEquals(number + 1, new functions().getprefint("Belegnr", host.app));
		assertEquals("", host.printout());

		new functions().savetoprefs("Beleg_Nummernformat", "WN", host.app);
		((EditText) main.findViewById(R.id.editText1)).setText("5.00");
		main.findViewById(R.id.button7).performClick();
		host.step();
		assertEquals("Beleg wurde nicht übertragen", ShadowToast.getTextOfLatestToast());
		assertTrue(main.findViewById(R.id.button7).isClickable());
	}

	@Test
	public void pickersSkipTypesWithoutAnAmountUnderAFilterAndSendNoCustomerBeforeOneIsPicked() {
		new functions().savetoprefs("GETTYPE", "GETTYPE|1|Stadtfahrt|10|0||2|Flughafen Pauschale|10|0|36,00", host.app);
		new functions().saveprefint("Filterbetrag", 36, host.app);
		art_der_fahrt types = Robolectric.setupActivity(art_der_fahrt.class);
		assertEquals(1, ((ListView) types.findViewById(R.id.listView1)).getAdapter().getCount());

		new functions().savetoprefs("OFFLINECUSTOMERNEU", "GETCUSTOMERISAKTIV|101|Hotel Sacher|Empfang|10|Oper 1|1010 Wien|True|True", host.app);
		new functions().savetoprefs("searchcustomer", "Hotel", host.app);
		Beleg_Kunden customers = Robolectric.setupActivity(Beleg_Kunden.class);
		customers.speichern(null);
		customers.speichern(null);
		assertFalse(customers.isFinishing());
	}
}
