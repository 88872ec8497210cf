package com.example.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;

@RunWith(RobolectricTestRunner.class)
public class SigningTest {

	private static HttpsURLConnection post(String user, String password, String payload) throws Exception {
		HttpsURLConnection.setDefaultSSLSocketFactory(new TLSSocketFactory());
		HttpsURLConnection conn = (HttpsURLConnection) new URL("https://www.a-trust.at/asignrkonline/v2/" + user + "/Sign/JWS").openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		try (OutputStream out = conn.getOutputStream()) {
			out.write(("{\"password\":\"" + password + "\",\"jws_payload\":\"" + payload + "\"}").getBytes(StandardCharsets.UTF_8));
		}
		return conn;
	}

	@Test
	public void signingStandInAnswersAJwsThatVerifiesWithItsKey() throws Exception {
		String payload = "_R1-AT1_vcabcash.21_7_2026-12-12T10:00:00_0,00_11,00_0,00_0,00_0,00_abc=_1a2b3c4d_xyz=";
		HttpsURLConnection conn = post("u123456789", "geheim123", payload);
		assertEquals(200, conn.getResponseCode());
		String[] jws = new JSONObject(new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("result").split("\\.");
		assertArrayEquals(payload.getBytes(StandardCharsets.UTF_8), Base64.getUrlDecoder().decode(jws[1]));

		String publicKey = null;
		for (String line : Files.readAllLines(Paths.get("stubs/data.txt"))) {
			if (line.startsWith("signing|u123456789|")) {
				publicKey = line.split("\\|")[4];
			}
		}
		PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
		Signature es256 = Signature.getInstance("SHA256withECDSAinP1363Format");
		es256.initVerify(key);
		es256.update((jws[0] + "." + jws[1]).getBytes(StandardCharsets.US_ASCII));
		assertTrue(es256.verify(Base64.getUrlDecoder().decode(jws[2])));

		assertEquals(401, post("u123456789", "falsch", payload).getResponseCode());
		try (SSLSocket socket = (SSLSocket) new TLSSocketFactory().createSocket("www.a-trust.at", 443)) {
			assertArrayEquals(new String[] {"TLSv1.2"}, socket.getEnabledProtocols());
		}
	}
}
