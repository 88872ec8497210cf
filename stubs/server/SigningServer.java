// Stand-in for the RKSV signing service, run by StandIns.
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the signing service: HTTPS on port 443, POST /asignrkonline/v2/<user>/Sign/JWS with
 * {"password":…,"jws_payload":…}. A right password for the user in the data file gets
 * {"result":"<header>.<payload>.<signature>"}, an ES256 compact JWS made with that user's key
 * (raw 64-byte R‖S, Base64url); a wrong one gets 401. The update download shares its port.
 */
public class SigningServer {

	private static final Pattern FIELD = Pattern.compile("\"(password|jws_payload)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
	private final Map<String, String[]> accounts = new HashMap<>();

	SigningServer(Path dataFile) throws Exception {
		for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
			String[] f = line.split("\\|", -1);
			if (f[0].equals("signing")) {
				accounts.put(f[1], f);
			}
		}
	}

	HttpsServer start(Path keyStore) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore.toFile())) {
			store.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, "changeit".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress(443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/asignrkonline/v2/", exchange -> {
			String[] path = exchange.getRequestURI().getPath().split("/");
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Map<String, String> request = new HashMap<>();
			Matcher m = FIELD.matcher(body);
			while (m.find()) {
				request.put(m.group(1), m.group(2).replaceAll("\\\\(.)", "$1"));
			}
			String[] account = path.length == 6 && path[4].equals("Sign") && path[5].equals("JWS") ? accounts.get(path[3]) : null;
			if (!"POST".equals(exchange.getRequestMethod()) || account == null || !account[2].equals(request.get("password"))
					|| request.get("jws_payload") == null) {
				exchange.sendResponseHeaders(401, -1);
				exchange.close();
				return;
			}
			byte[] answer;
			try {
				answer = ("{\"result\":\"" + sign(account[3], request.get("jws_payload")) + "\"}").getBytes(StandardCharsets.UTF_8);
			} catch (Exception e) {
				exchange.sendResponseHeaders(500, -1);
				exchange.close();
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		return server;
	}

	static String sign(String privateKey, String payload) throws Exception {
		Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
		String input = url.encodeToString("{\"alg\":\"ES256\"}".getBytes(StandardCharsets.UTF_8)) + "."
				+ url.encodeToString(payload.getBytes(StandardCharsets.UTF_8));
		PrivateKey key = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey)));
		Signature es256 = Signature.getInstance("SHA256withECDSAinP1363Format");
		es256.initSign(key);
		es256.update(input.getBytes(StandardCharsets.US_ASCII));
		return input + "." + url.encodeToString(es256.sign());
	}
}
