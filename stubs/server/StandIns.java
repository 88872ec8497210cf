// Starts the stand-ins of the company server, the signing service and the update download.
import java.nio.file.Path;

/**
 * Starts the stand-ins of what this machine lacks, in one JVM of their own: the company server
 * (PosServer, port 2221), the signing service (SigningServer, port 443) and the update download
 * (DownloadServer, on the same port 443). Arguments: the data file and the TLS key store for port 443.
 */
public class StandIns {

	public static void main(String[] args) throws Exception {
		Path data = Path.of(args[0]);
		new PosServer(data).start();
		DownloadServer.start(data, new SigningServer(data).start(Path.of(args[1])));
		System.out.println("Stand-ins ready: 2221, 443");
	}
}
