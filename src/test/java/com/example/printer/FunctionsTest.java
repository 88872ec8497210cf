/*
 * Checks the RKSV values the receipts are built from: the chain value, the encrypted turnover
 * counter, the receipt number text, the cent turnover total and the length bytes of a long QR
 * code. Each expected value is recomputed with JDK digests and ciphers, or given as a worked
 * number, and compared with what functions returns. State such as keys, totals and formats goes
 * through the application's prefs before each call.
 */
package com.example.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The RKSV values the receipts rest on. */
@RunWith(RobolectricTestRunner.class)
public class FunctionsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final functions funk = new functions();

	private static byte[] sha256(byte[] data) throws Exception {
		return MessageDigest.getInstance("SHA-256").digest(data);
	}

	@Test
	public void chainValueIsTheFirstEightBytesOfThePreviousReceiptsHash() throws Exception {
		// The previous value is hashed as its UTF-8 text and is not Base64-decoded first.
		String previous = "g49rcuL83tuKzhs2I9RooiblwGYD6noD2EHQA1oun/r0lApVdh+t0rgkOIRHBlFD";
		String chain = funk.calculateChainValue(previous);
		assertEquals(Base64.getEncoder().encodeToString(Arrays.copyOf(sha256(previous.getBytes(StandardCharsets.UTF_8)), 8)), chain);
		// Eight bytes in Base64 take three four-character groups, the last padded, so 12
		// characters.
		assertEquals(12, chain.length());
	}

	@Test
	public void turnoverCounterIsEncryptedWithTheRegistersKeyAndReceiptIv() throws Exception {
		// A fixed key pattern stored Base64-encoded under rksv_key, where encryptCTR reads it.
		byte[] key = new byte[32];
		for (int i = 0; i < key.length; i++) {
			key[i] = (byte) (i * 7);
		}
		funk.savetoprefs("rksv_key", Base64.getEncoder().encodeToString(key), app);
		byte[] iv = "vcabcash.217".getBytes(StandardCharsets.UTF_8);
		Cipher aes = Cipher.getInstance("AES/CTR/NoPadding");
		// The counter IV is the first 16 bytes of SHA-256 over the IV bytes.
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOf(sha256(iv), 16)));
		// The amount is written as a big-endian long at the start of a zeroed 16-byte block, and
		// only the first 8 bytes of the ciphertext are compared.
		byte[] counter = aes.doFinal(ByteBuffer.allocate(16).putLong(123456L).array());
		assertEquals(Base64.getEncoder().encodeToString(Arrays.copyOf(counter, 8)), functions.encryptCTR(iv, 123456L, app));
	}

	@Test
	public void receiptNumberTextFollowsTheNumberFormat() {
		funk.savetoprefs("Wagennummer", "W-101", app);
		funk.savetoprefs("Beleg_Nummernformat", "WN/5", app);
		// "WN/5" gives the car number, a slash and the number padded to five digits (42 becomes
		// "W-101/00042"); "B/6" gives six digits with no prefix.
		assertEquals("W-101/00042", funk.belegnummerntext(app, 42));
		funk.savetoprefs("Beleg_Nummernformat", "B/6", app);
		assertEquals("000042", funk.belegnummerntext(app, 42));
	}

	@Test
	public void turnoverCounterAddsEachAmountInCents() {
		funk.savepos("Gesamtumsatz", 1000.0, app);
		// The stored total is in cents: 1000 plus 1234 for 12.34 gives 2234, which is returned and
		// saved. The 0.29 case checks that 29 cents come out from a fractional euro amount.
		assertEquals(2234, funk.calccent(12.34, app));
		assertEquals(2234.0, funk.getpos("Gesamtumsatz", app), 0.001);
		funk.savepos("Gesamtumsatz", 0.0, app);
		assertEquals(29, funk.calccent(0.29, app));
	}

	@Test
	public void longQrCodesSendTheirLengthInTwoBytes() {
		funk.savetoprefs("PRINTERTYPE", "SPP-R200II", app);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		// The text is 20 plus 280, so 300 characters. With 3 command bytes the length is 303, sent
		// low byte first as 47 then 1.
		String text = "_R1-AT1_vcabcash.21_" + "x".repeat(280);
		funk.printImage(out, text, app);
		assertTrue(new String(out.toByteArray(), StandardCharsets.ISO_8859_1).contains("\u001d(k" + (char) (303 % 256) + (char) (303 / 256) + "\u0031\u0050\u0030" + text));
	}
}
