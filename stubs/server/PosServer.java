// Stand-in for the company server, run by StandIns.
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Stand-in for the company server: plain TCP on port 2221, one line a
 * message, fields joined by '|'. Its configuration comes from the data file; what the app sends is
 * kept in memory, and every answer is computed from those two. Lines typed on standard input go to
 * every connected app.
 */
public class PosServer {

	static final int PORT = 2221;
	private static final Pattern LOG_PREFIX = Pattern.compile("^\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d - ");
	private static final DateTimeFormatter APP_TIME = DateTimeFormatter.ofPattern("d.M.yyyy H:m:s");
	private static final DateTimeFormatter LIST_TIME = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");

	/** One stored line with its fields, when it came, and whether a day closing has closed it. */
	static class Stored {
		final String line;
		final String[] f;
		final long received = System.nanoTime();
		boolean closed;

		Stored(String line) {
			this.line = line;
			this.f = line.split("\\|", -1);
		}

		String f(int i) {
			return i < f.length ? f[i] : "";
		}
	}

	private final List<String[]> data = new ArrayList<>();
	private final List<Stored> stored = new CopyOnWriteArrayList<>();
	private final List<PrintWriter> clients = new CopyOnWriteArrayList<>();

	PosServer(Path dataFile) throws IOException {
		for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
			if (!line.isBlank() && !line.startsWith("#")) {
				data.add(line.split("\\|", -1));
			}
		}
	}

	void start() throws IOException {
		ServerSocket server = new ServerSocket(PORT);
		Thread accept = new Thread(() -> {
			while (true) {
				try {
					Socket socket = server.accept();
					new Thread(() -> serve(socket)).start();
				} catch (IOException e) {
					return;
				}
			}
		});
		accept.start();
		Thread console = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
				for (String line; (line = in.readLine()) != null; ) {
					for (PrintWriter client : clients) {
						client.println(line);
					}
				}
			} catch (IOException ignored) {
			}
		});
		console.setDaemon(true);
		console.start();
	}

	private void serve(Socket socket) {
		try (socket;
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8)) {
			clients.add(out);
			out.println("Connected");
			for (String line; (line = in.readLine()) != null; ) {
				try {
					for (String answer : answer(line)) {
						out.println(answer);
					}
				} catch (RuntimeException e) {
					System.out.println("Not answered: " + line + " (" + e + ")");
				}
			}
		} catch (IOException ignored) {
		} finally {
			clients.removeIf(PrintWriter::checkError);
		}
	}

	/** The configuration records of one kind whose leading fields equal the keys given. */
	private List<String[]> records(String kind, String... keys) {
		List<String[]> found = new ArrayList<>();
		for (String[] record : data) {
			boolean match = record[0].equals(kind);
			for (int i = 0; match && i < keys.length; i++) {
				match = record[i + 1].equals(keys[i]);
			}
			if (match) {
				found.add(record);
			}
		}
		return found;
	}

	private String[] record(String kind, String... keys) {
		List<String[]> found = records(kind, keys);
		return found.isEmpty() ? null : found.get(0);
	}

	private static String join(String[] record, int from, int to) {
		return String.join("|", java.util.Arrays.copyOfRange(record, from, to));
	}

	/** The stored lines of the given command words that pass the test, newest first. */
	private List<Stored> lines(Predicate<Stored> test, String... commands) {
		List<Stored> found = new ArrayList<>();
		for (Stored s : stored) {
			if (List.of(commands).contains(s.f(0)) && test.test(s)) {
				found.add(s);
			}
		}
		Collections.reverse(found);
		return found;
	}

	private void store(String line) {
		for (Stored s : stored) {
			if (s.line.equals(line)) {
				return;
			}
		}
		stored.add(new Stored(line));
	}

	synchronized List<String> answer(String received) {
		String line = LOG_PREFIX.matcher(received).replaceFirst("");
		if (line.endsWith(":")) {
			line = line.substring(0, line.length() - 1);
		}
		String[] f = line.split("\\|", -1);
		switch (f[0]) {
			case "LOGIN":
				return List.of(login(f[1], f[2]));
			case "GETVERSION":
				return List.of("GETVERSION|" + record("version")[1]);
			case "KEEPALIVE":
				return List.of("KEEPALIVE|OK");
			case "GETPRINTERNEW": {
				String[] device = record("device", f[1]);
				return List.of("GETPRINTER|" + (device != null && device[6].equals("true")));
			}
			case "SHOWPERCENTTEXT":
				return List.of("SHOWPERCENTTEXT|" + record("company", f[1])[10]);
			case "GETPREFS": {
				String[] device = record("device", f[1]);
				return List.of("GETPREFS|" + join(record("prefs", device[2]), 2, 19));
			}
			case "GETTYPE": {
				List<String> types = new ArrayList<>();
				for (String[] type : records("triptype", f[1])) {
					types.add(join(type, 2, 7));
				}
				return List.of("GETTYPE|" + String.join("|", types));
			}
			case "GETCUSTOMERISAKTIV": {
				List<String> customers = new ArrayList<>();
				for (String[] customer : records("customer", f[1], f[2])) {
					customers.add(join(customer, 3, 11));
				}
				List<String> types = new ArrayList<>();
				for (String[] type : records("customertype", f[1], f[2])) {
					types.add(join(type, 3, 14));
				}
				return List.of("GETCUSTOMERISAKTIV|" + String.join("|", customers), "GETCUSTOMERTYPE|" + String.join("|", types));
			}
			case "JOURNALLOGIN":
			case "JOURNALLOGOUT":
			case "JOURNALLOGOUTNEU":
				store(line);
				return List.of(f[0] + "|OK|" + received);
			case "ADDBELEG":
			case "ADDBELEGNEU":
				store(line);
				return List.of("ADDBELEG|OK|" + received);
			case "ADDSPLITSTEUERNEU":
				store(line);
				return List.of("ADDSPLITSTEUER|OK|" + received);
			case "ADDKUNDENBELEG":
			case "ADDKUNDENBELEGNEU":
				store(line);
				return List.of(f[0] + "|OK|" + received);
			case "STARTBON":
			case "ADDMONATSBELEG":
			case "MYCLIENTVERSION":
			case "ALLCLIENTVERSIONS":
				store(line);
				return List.of();
			case "GETMONATSBELEG": {
				String month = YearMonth.now().minusMonths(1).format(DateTimeFormatter.ofPattern("yyyyMM"));
				List<Stored> monthly = lines(s -> s.f(1).equals(month) && s.f(2).equals(f[1]), "ADDMONATSBELEG");
				return List.of("GETMONATSBELEG|" + (monthly.isEmpty() ? "" : monthly.get(0).f(3)));
			}
			case "GETLASTDRIVESNEU":
				return List.of(lastDrives(f[1], f[2], f[3]));
			case "DRUCKBELEGENEU":
				return List.of(receiptCopies(f[1], f[2], f[3]));
			case "LIEFERSCHEINENEU":
				return List.of(deliveryNotes(f[1], f[2], f[3]));
			case "GETKASSASTANDBARNEU":
				return List.of("KASSASTANDBAR|" + money(totals(f[1], f[2], false)[2]));
			case "GETKASSASTANDNEU":
				return List.of("KASSASTAND|" + figures(totals(f[1], f[2], false)) + "|" + f[3]);
			case "SENDTAGESABSCHLUSSNEU":
				store(line + "|" + System.nanoTime());
				return List.of("TAGESJOURNAL|" + figures(totals(f[1], f[2], true)), "SENDTAGESABSCHLUSSOK");
			default:
				return List.of();
		}
	}

	private String login(String pin, String imei) {
		List<String[]> devices = records("device", imei);
		if (devices.isEmpty()) {
			return "INVALIDIMEI";
		}
		String[] device = devices.get(0);
		String[] driver = null;
		for (String[] d : records("driver")) {
			if (d[3].equals(pin) && d[4].equals(device[2])) {
				driver = d;
			}
		}
		if (driver == null) {
			return "AUTHFAILED";
		}
		if (devices.size() > 1) {
			StringBuilder cars = new StringBuilder("MORECARS");
			for (String[] car : devices) {
				cars.append('|').append(car[3]).append('|').append(car[4]).append('|').append(car[5]);
			}
			return cars.toString();
		}
		if (device[3].isEmpty()) {
			return "INVALIDWAGENNUMMER";
		}
		String[] company = record("company", device[2]);
		String[] prefs = record("prefs", device[2]);
		String car = device[3];
		int number = 0;
		for (Stored s : lines(s -> s.f(2).equals(car), "ADDBELEG", "ADDBELEGNEU", "ADDSPLITSTEUERNEU", "ADDKUNDENBELEG", "ADDKUNDENBELEGNEU")) {
			number = Math.max(number, Integer.parseInt(s.f(6)));
		}
		List<Stored> cash = lines(s -> s.f(2).equals(car), "ADDBELEGNEU", "ADDSPLITSTEUERNEU");
		String counter = cash.isEmpty() ? "0" : cash.get(0).f(cash.get(0).f(0).equals("ADDBELEGNEU") ? 21 : 32);
		String signature = "";
		for (Stored s : cash) {
			boolean split = s.f(0).equals("ADDSPLITSTEUERNEU");
			if (s.f(split ? 31 : 20).equals("0")) {
				signature = s.f(split ? 29 : 18);
				break;
			}
		}
		boolean startReceipt = !lines(s -> s.f(1).equals(car), "STARTBON").isEmpty();
		store("LOGIN|" + driver[1] + "|" + device[2] + "|" + System.nanoTime());
		return "LOGIN|" + driver[1] + "|" + car + "|" + (number + 1) + "|" + driver[2] + "|" + join(company, 4, 7) + "|"
				+ company[1] + "|" + join(company, 7, 10) + "|" + device[5] + "|" + company[2] + "|" + join(prefs, 2, 16)
				+ "|" + company[3] + "|" + join(prefs, 16, 19) + "|" + join(company, 11, 16) + "|" + counter + "|"
				+ (startReceipt ? "True" : "False") + "|" + signature;
	}

	private static String listTime(String appTime) {
		try {
			return LocalDateTime.parse(appTime, APP_TIME).format(LIST_TIME);
		} catch (RuntimeException e) {
			return appTime;
		}
	}

	private static String comma(String amount) {
		return String.format(Locale.GERMAN, "%.2f", Double.parseDouble(amount));
	}

	private static String money(double amount) {
		return String.format(Locale.ROOT, "%.2f", amount);
	}

	/** Total, trips, cash, invoice and card, as KASSASTAND and TAGESJOURNAL carry them. */
	private static String figures(double[] t) {
		return money(t[0]) + "|" + (long) t[1] + "|" + money(t[2]) + "|" + money(t[3]) + "|" + money(t[4]);
	}

	private static String orNull(String value) {
		return value.isEmpty() ? "NULL" : value;
	}

	/** A field of the customer with the given id, or NULL when there is none. */
	private String customer(String id, int field) {
		for (String[] customer : records("customer")) {
			if (customer[3].equals(id)) {
				return customer[field];
			}
		}
		return "NULL";
	}

	private Predicate<Stored> of(String company, String car, String driver) {
		return s -> s.f(1).equals(company) && s.f(2).equals(car) && s.f(3).equals(driver);
	}

	private String lastDrives(String company, String car, String driver) {
		List<String> reply = new ArrayList<>();
		for (Stored s : lines(of(company, car, driver).and(s -> s.f(15).equals("0")), "ADDKUNDENBELEG", "ADDKUNDENBELEGNEU")) {
			boolean cancelled = !lines(x -> x.f(15).equals("1") && x.f(16).equals(s.f(6)), "ADDKUNDENBELEG").isEmpty();
			reply.add(String.join("|", s.f(12), customer(s.f(12), 4), listTime(s.f(4)), s.f(6), comma(s.f(8)), cancelled ? "1" : "0",
					comma(s.f(10)), comma(s.f(9)), s.f(7), s.f(17), s.f(5), s.f(18).isEmpty() ? "False" : s.f(18)));
		}
		return "GETLASTDRIVES|" + String.join("|", reply);
	}

	private String receiptCopies(String company, String car, String driver) {
		List<String> reply = new ArrayList<>();
		for (Stored s : lines(of(company, car, driver).and(s -> s.f(14).equals("0")), "ADDBELEGNEU", "ADDSPLITSTEUERNEU", "ADDBELEG")) {
			String[] type = record("triptype", company, s.f(12));
			reply.add(String.join("|", "NULL", "NULL", listTime(s.f(4)), s.f(6), comma(s.f(8)), comma(s.f(10)), comma(s.f(9)), s.f(7),
					orNull(s.f(16)), s.f(5), s.f(11).equals("1") ? "True" : "False", orNull(s.f(13)), orNull(s.f(17)),
					type == null ? "" : type[3], s.f(0).equals("ADDSPLITSTEUERNEU") ? s.f(30) : s.f(19)));
		}
		return "DRUCKBELEGE|" + String.join("|", reply);
	}

	private String deliveryNotes(String company, String car, String driver) {
		List<String> reply = new ArrayList<>();
		for (Stored s : lines(of(company, car, driver).and(s -> s.f(15).equals("0")), "ADDKUNDENBELEG", "ADDKUNDENBELEGNEU")) {
			reply.add(String.join("|", customer(s.f(12), 4), s.f(12), listTime(s.f(4)), s.f(6), comma(s.f(8)), comma(s.f(10)),
					comma(s.f(9)), s.f(7), s.f(17), s.f(5), s.f(11).equals("1") ? "True" : "False", orNull(s.f(14)),
					customer(s.f(12), 7), s.f(18).isEmpty() ? "False" : s.f(18)));
		}
		return "LIEFERSCHEINE|" + String.join("|", reply);
	}

	/**
	 * The driver's open receipts since the last login: total, trips, cash, invoice, card. Closing
	 * marks them closed.
	 */
	private double[] totals(String company, String driver, boolean close) {
		long since = 0;
		for (Stored login : lines(s -> s.f(1).equals(driver) && s.f(2).equals(company), "LOGIN")) {
			since = Long.parseLong(login.f(3));
			break;
		}
		long from = since;
		Predicate<Stored> open = s -> s.f(1).equals(company) && s.f(3).equals(driver) && !s.closed && s.received - from >= 0;
		double cash = 0, card = 0, invoice = 0, trips = 0;
		for (Stored s : lines(open.and(s -> s.f(14).equals("0")), "ADDBELEGNEU", "ADDSPLITSTEUERNEU", "ADDBELEG")) {
			double gross = Double.parseDouble(s.f(8));
			if (s.f(11).equals("1")) {
				card += gross;
			} else {
				cash += gross;
			}
			trips += gross != 0 ? 1 : 0;
			s.closed = close;
		}
		for (Stored s : lines(open, "ADDKUNDENBELEG", "ADDKUNDENBELEGNEU")) {
			double gross = Double.parseDouble(s.f(8));
			boolean storno = s.f(15).equals("1");
			invoice += storno ? -gross : gross;
			trips += !storno && gross != 0 ? 1 : 0;
			s.closed = close;
		}
		return new double[] {cash + card + invoice, trips, cash, invoice, card};
	}
}
