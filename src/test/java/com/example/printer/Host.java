package com.example.printer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;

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
	private final ServiceController<TCPService> service;

	public Host() {
		this(IMEI, "BlueTooth Printer");
	}

	public Host(String imei, String printerName) {
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.INTERNET,
				Manifest.permission.WAKE_LOCK);
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(imei);
		for (String path : new String[] {"/sdcard", "/mnt/sdcard", "sdcard"}) {
			new File(path).mkdirs();
		}
		service = Robolectric.buildService(TCPService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TCPService.class),
				service.get().onBind(null));
		pairPrinter(printerName);
	}

	private void pairPrinter(String name) {
		try {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			shadowOf(adapter).setEnabled(true);
			BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
			shadowOf(printer).setName(name);
			shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
			BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(UUID.randomUUID());
			final InputStream sink = shadowOf(socket).getOutputStreamSink();
			Thread drain = new Thread(() -> {
				byte[] buffer = new byte[4096];
				try {
					for (int n; (n = sink.read(buffer)) != -1; ) {
						synchronized (printed) {
							printed.write(buffer, 0, n);
						}
					}
				} catch (Exception ignored) {
				}
			});
			drain.setDaemon(true);
			drain.start();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** What the printer has received so far, as text. */
	public String printout() {
		synchronized (printed) {
			return new String(printed.toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1);
		}
	}

	/**
	 * One round of the system's work: pending service starts, then the main looper. Robolectric
	 * lists each bindService among the started services too, so binds are counted off.
	 */
	public void step() {
		if (!holdService) {
			int requests = 0;
			while (shadowOf(app).getNextStartedService() != null) {
				requests++;
			}
			int binds = shadowOf(app).getBoundServiceConnections().size() + shadowOf(app).getUnboundServiceConnections().size();
			for (int i = binds - bindsSeen; i < requests; i++) {
				service.startCommand(0, 0);
			}
			bindsSeen = binds;
		}
		shadowOf(Looper.getMainLooper()).idle();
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
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Hands the app a line as TCPService broadcasts it. */
	public void receive(String line) {
		Intent intent = new Intent("com.example.printer.TCPbroadcast");
		intent.putExtra("tcpmessage", line);
		intent.setPackage(app.getPackageName());
		app.sendBroadcast(intent);
		step();
	}

	public TCPService service() {
		return service.get();
	}

	/** Ends the service, so its connection does not outlive the test. */
	public void close() {
		service.destroy();
	}
}
