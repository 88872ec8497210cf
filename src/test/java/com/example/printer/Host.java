package com.example.printer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import vcab.cash.R;

/**
 * Does the phone's part for the app under Robolectric: grants the manifest's permissions, sets
 * the phone id, runs TCPService when the app starts it and hands its binder to bindService, pairs
 * one printer whose output is collected in {@link #printed}, makes the storage paths and idles the
 * main looper while a test waits.
 */
public class Host {

	/** A device the server stand-in knows, with one car and the 80 mm printer. */
	public static final String IMEI = "350000000000011";

	public final Application app = RuntimeEnvironment.getApplication();
	public final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	/** While true, the app's start requests for TCPService wait, so the app stays offline. */
	public boolean holdService;
	private int bindsSeen;
	private final List<ActivityController<?>> launched = new java.util.ArrayList<>();
	private int startsDue;
	/** Every line the app hands TCPService to send, in order. */
	public final List<String> sent = new CopyOnWriteArrayList<>();
	private final ServiceController<? extends TCPService> service;

	/** The app's own TCPService, with each line it is asked to send noted in {@link #sent}. */
	public class RecordingService extends TCPService {
		@Override
		public void sendMessage(String tosend) {
			sent.add(tosend);
			super.sendMessage(tosend);
		}
	}

	public Host() {
		this(IMEI, "BlueTooth Printer");
	}

	public Host(String imei, String printerName) {
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.INTERNET,
				Manifest.permission.WAKE_LOCK);
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(imei);
		// The absolute and the relative spellings of the storage path both exist, so writes under
		// any of them find their directory.
		for (String path : new String[] {"/sdcard", "/mnt/sdcard", "sdcard"}) {
			new File(path).mkdirs();
		}
		ShadowEnvironment.setExternalStorageDirectory(Paths.get("/sdcard"));
		// As on a phone, unbinding does not call onServiceDisconnected.
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		// Robolectric keeps bind records across Hosts in one test, so only binds after this point
		// are counted.
		bindsSeen = shadowOf(app).getBoundServiceConnections().size() + shadowOf(app).getUnboundServiceConnections().size();
		// One service instance serves the whole Host; every bindService for TCPService gets its
		// binder.
		service = ServiceController.of(new RecordingService(), new Intent(app, TCPService.class)).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TCPService.class),
				service.get().onBind(null));
		pairPrinter(printerName);
		// The static client is cleared so the app does not reuse one left by an earlier Host.
		Tabbaractivity.TCPclient = null;
	}

	/**
	 * Pairs one printer, or none when the name is null. Robolectric hands out one socket at a time, so when the app has closed
	 * its connection the printer takes the next one, as a real one would.
	 */
	private void pairPrinter(String name) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(printer).setName(name);
		// A null name leaves no bonded device, so every print fails.
		shadowOf(adapter).setBondedDevices(name == null ? Collections.emptySet() : Collections.singleton(printer));
		// Resetting here and after each closed connection makes the next socket request hand out a
		// fresh socket.
		ShadowBluetoothDevice.reset();
		Thread drain = new Thread(() -> {
			byte[] buffer = new byte[4096];
			try {
				while (true) {
					InputStream sink = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
					// read returns -1 once the app closes its side; the loop then waits for the
					// next connection.
					for (int n; (n = sink.read(buffer)) != -1; ) {
						// Shared with printout() and the tests, which lock the same stream.
						synchronized (printed) {
							printed.write(buffer, 0, n);
						}
					}
					ShadowBluetoothDevice.reset();
				}
			} catch (Exception ignored) {
			}
		});
		// Daemon, so the thread blocked on a read never keeps the JVM alive. Any exception ends it
		// without a trace.
		drain.setDaemon(true);
		drain.start();
	}

	/** Starts Login, waits for the server's "Connected", types the PIN and logs in. */
	public Login loginWith(String pin) {
		Login login = Robolectric.setupActivity(Login.class);
		if (!waitFor(() -> heard("Connected"), 20000)) {
			throw new AssertionError("Login did not connect to the server stand-in");
		}
		((EditText) login.findViewById(R.id.editText1)).setText(pin);
		login.findViewById(R.id.button1).performClick();
		return login;
	}

	/** Logs in with the PIN and opens the main screen the login starts. */
	public Tabbaractivity login(String pin) {
		loginWith(pin);
		return launch(Tabbaractivity.class);
	}

	/**
	 * Logs in, waits until the main screen holds the server's customer types and has asked for
	 * last month's receipt (made at once, with the next receipt number, when the server has none)
	 * and closes the questions it asks at the start.
	 */
	public Tabbaractivity loggedIn(String pin) {
		Tabbaractivity main = login(pin);
		assertTrue(waitFor(() -> !functions.getprefs("OFFLINECUSTOMERTYPE", app).isEmpty() && heard("GETMONATSBELEG|"), 20000));
		dismissDialogs();
		return main;
	}

	/** Waits until the app starts the given activity, then runs it as the system would. */
	public <T extends Activity> T launch(Class<T> type) {
		Intent[] started = new Intent[1];
		boolean found = waitFor(() -> {
			Intent next = shadowOf(app).getNextStartedActivity();
			// Each poll consumes one started intent, so started activities of other types are
			// dropped.
			if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
				started[0] = next;
			}
			return started[0] != null;
		}, 20000);
		if (!found) {
			throw new AssertionError(type.getSimpleName() + " was not started");
		}
		ActivityController<T> controller = Robolectric.buildActivity(type, started[0]).setup();
		launched.add(controller);
		T activity = controller.get();
		step();
		return activity;
	}

	/** What the printer has received so far, as text. */
	public String printout() {
		synchronized (printed) {
			// ISO-8859-1 maps each byte to one character, so string indices equal byte offsets
			// into printed.
			return new String(printed.toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1);
		}
	}

	/**
	 * One round of the system's work: the main looper, then the service starts asked for in the
	 * round before (so that their binds have been delivered first, as on a phone). Robolectric
	 * lists each bindService among the started services too, so binds are counted off.
	 */
	public void step() {
		shadowOf(Looper.getMainLooper()).idle();
		if (!holdService) {
			// These starts were counted in the previous round, so their binds have already been
			// delivered.
			for (; startsDue > 0; startsDue--) {
				service.startCommand(0, 0);
			}
			int requests = 0;
			// Drains the started-service queue; binds are in it as well.
			while (shadowOf(app).getNextStartedService() != null) {
				requests++;
			}
			int binds = shadowOf(app).getBoundServiceConnections().size() + shadowOf(app).getUnboundServiceConnections().size();
			// For example, three queued intents and one new bind give two starts next round.
			startsDue = Math.max(0, requests - (binds - bindsSeen));
			bindsSeen = binds;
		}
	}

	/** Steps until the condition holds; false when it still doesn't after the given time. */
	public boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			step();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				// The pause lets the drain thread and the service's network thread run.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Whether TCPService has broadcast a line that contains the given text. */
	public boolean heard(String text) {
		// Copied, because the service thread may broadcast while this loops.
		for (Intent intent : new java.util.ArrayList<>(shadowOf(app).getBroadcastIntents())) {
			String line = intent.getStringExtra("tcpmessage");
			if (line != null && line.contains(text)) {
				return true;
			}
		}
		return false;
	}

	/** The line the server acknowledged that begins and goes on as given, split into its fields. */
	public String[] acknowledged(String start, String containing) {
		String[] ack = new String[1];
		assertTrue("no ack for " + start, waitFor(() -> {
			for (Intent intent : new java.util.ArrayList<>(shadowOf(app).getBroadcastIntents())) {
				String line = intent.getStringExtra("tcpmessage");
				// Every match is scanned and the last one wins. Fields start at the command after
				// "|OK|".
				if (line != null && line.contains("|OK|" + start) && line.contains(containing)) {
					ack[0] = line.substring(line.indexOf("|OK|") + 4);
				}
			}
			return ack[0] != null;
		}, 30000));
		// A limit of -1 keeps trailing empty fields, so fixed indexes and lengths stay valid.
		return ack[0].split("\\|", -1);
	}

	/** Whether a dialog with the given title is showing. */
	static boolean showing(String title) {
		try {
			// dialog throws when nothing matches; here that means "not showing yet".
			return dialog(title) != null;
		} catch (AssertionError notYet) {
			return false;
		}
	}

	/** The showing dialog with the given title. */
	static AlertDialog dialog(String title) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && dialog instanceof AlertDialog && title.equals(shadowOf((AlertDialog) dialog).getTitle().toString())) {
				return (AlertDialog) dialog;
			}
		}
		throw new AssertionError("no dialog " + title);
	}

	/** Closes the dialogs that are showing, as a driver who answers none of them. */
	public void dismissDialogs() {
		for (Dialog dialog : new java.util.ArrayList<>(ShadowDialog.getShownDialogs())) {
			dialog.dismiss();
		}
		step();
	}

	/** Taps the row of a list the app shows. */
	public void tap(android.widget.ListView list, int position) {
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(position);
		step();
	}

	/** Hands the app a line as TCPService broadcasts it. */
	public void receive(String line) {
		Intent intent = new Intent("com.example.printer.TCPbroadcast");
		intent.putExtra("tcpmessage", line);
		intent.setPackage(app.getPackageName());
		// The package limits the broadcast to this app's receivers.
		app.sendBroadcast(intent);
		step();
	}

	public TCPService service() {
		return service.get();
	}

	/**
	 * Ends the activities it started and the service, and lets the app's pending work finish, so
	 * that neither the connection nor a reconnect timer outlives the test.
	 */
	public void close() {
		for (ActivityController<?> activity : launched) {
			// Only activities still alive are taken down.
			if (!activity.get().isDestroyed()) {
				activity.pause().stop().destroy();
			}
		}
		// Stops step() from starting TCPService while the app winds down.
		holdService = true;
		service.destroy();
		// For 1.5 s the timer is cancelled on every pass, because pending work may set it again.
		// Each waitFor runs about 50 ms of steps.
		long end = System.currentTimeMillis() + 1500;
		while (System.currentTimeMillis() < end) {
			if (service().timer != null) {
				service().timer.cancel();
			}
			waitFor(() -> false, 50);
		}
	}
}
