// Stand-in for the update download, run by StandIns.
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the update download: on the signing service's HTTPS port 443, serving the file the
 * data file names as /reco/vcab.cash.apk, for every host name that points here.
 */
public class DownloadServer {

	static void start(Path dataFile, HttpServer server) throws Exception {
		Path file = null;
		for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
			String[] f = line.split("\\|", -1);
			if (f[0].equals("download")) {
				file = Path.of(f[1]);
			}
		}
		Path served = file;
		server.createContext("/reco/vcab.cash.apk", exchange -> {
			byte[] content = Files.readAllBytes(served);
			exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
			exchange.sendResponseHeaders(200, content.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(content);
			}
		});
	}
}
