/*
 * Shows a PIN login screen that talks to a TCP service and stores the server's login reply in
 * preferences before opening Tabbaractivity. If the "Wagennummer" preference is already set,
 * onCreate goes straight to Tabbaractivity. Otherwise it registers mReceiver, starts and binds
 * TCPService, and mConnection's onServiceConnected keeps the service in TCPclient and sends
 * GETLOGINTYPE and GETVERSION. login() sends the PIN, and mReceiver handles every reply: it parses
 * a pipe-separated LOGIN answer into many keys, resends commands cached in "cachedaddbeleg" once
 * "Connected" arrives, and removes each cached entry when its OK acknowledgement comes back. A
 * GETVERSION reply can start updateapk, whose DownloadTask fetches an APK and opens the installer.
 */
package com.example.printer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

import vcab.cash.R;

public class Login extends  Activity{

	/**
	 * Set by doBindService and cleared by doUnbindService, so unbindService runs at most once per
	 * bind even though both onDestroy and the LOGIN reply handler call doUnbindService.
	 */
	boolean mIsBound;
	/**
	 * Built by updateapk before DownloadTask runs, because the task's callbacks show it, update
	 * its progress and dismiss it.
	 */
	ProgressDialog mProgressDialog;
	/**
	 * Disabled with "Bitte warten" while cached commands are resent, and set back to "Anmelden"
	 * once an acknowledgement leaves the cache empty.
	 */
	Button anmeldebutton;
	TextView versiontf;
	ImageView Logo;
	/**
	 * Only assigned in onRequestPermissionsResult; onCreate declares a local variable of the same
	 * name that shadows this field.
	 */
	TelephonyManager telephonyManager;
	int countcached = 0;


	/**
	 * Null until onServiceConnected runs and again after onServiceDisconnected; login() and
	 * senddatabackground send through it.
	 */
	public TCPService TCPclient;
	/**
	 * mReceiver only acts on intents with this action, and reads the server text from their
	 * "tcpmessage" extra.
	 */
	public static final String mBroadcastStringAction = "com.example.printer.TCPbroadcast";
	/**
	 * Only built on the first-run path in onCreate, just before mReceiver is registered with it.
	 */
	private IntentFilter mIntentFilter;

	/**
	 * Instance used for preference writes; reads go through the static functions.getprefs.
	 */
	functions funktionen = new functions();


	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Both permissions are requested together under request code 1, which
		// onRequestPermissionsResult handles. The answer arrives later, so the getDeviceId calls
		// below can still fail on this first run, and their try blocks absorb that.
		if (ContextCompat.checkSelfPermission(this,Manifest.permission.READ_PHONE_STATE)  != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)  != PackageManager.PERMISSION_GRANTED)
		{
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE,Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
		}



		// Stays empty if the package lookup fails, so the label then reads just "Version: ".
		String versionName = "";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		Logo = (ImageView)findViewById(R.id.imageView1);
		versiontf = (TextView) findViewById(R.id.versiontf);
		versiontf.setText("Version: " + versionName);

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		try {
			// Wrapped in try because getDeviceId throws when READ_PHONE_STATE has not been granted
			// yet.
			funktionen.savetoprefs("IMEI", telephonyManager.getDeviceId() , Login.this);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		funktionen.savepos("Version",4.3, Login.this);

		EditText pin = (EditText) findViewById(R.id.editText1);
		pin.requestFocus();


		anmeldebutton = (Button) findViewById(R.id.button1);

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Forces the soft keyboard open so the focused PIN field can be typed into at once.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);


		// Prüfe ob der Login schon gemacht wurde. Wenn nicht dann mach den Service
		if ("".equals(functions.getprefs("Wagennummer", Login.this)))
		{
			// First-run defaults; "kmeingegeben" is later set to "1" after the km entry is made,
			// or when the login reply says none is needed.
			funktionen.savetoprefs("PRINTERTYPE", "BlueTooth Printer" , Login.this);
			funktionen.savetoprefs("kmeingegeben", "0" , Login.this);

			try {
				funktionen.savetoprefs("IMEI", telephonyManager.getDeviceId() , Login.this);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}

			System.out.println("Prefs leer also beieben wir beim Login");
			mIntentFilter = new IntentFilter();
			mIntentFilter.addAction(mBroadcastStringAction);
			try{
				// Unregistering first keeps the receiver from being registered twice; when it was
				// not registered, the thrown exception is caught and only printed.
				unregisterReceiver(mReceiver);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			registerReceiver(mReceiver, mIntentFilter);

			funktionen.savetoprefs("SERVICE", "started" , Login.this);
			// The service is started as well as bound, so it keeps running after this screen
			// unbinds in the LOGIN handler or in onDestroy.
			startService(new Intent(this, TCPService.class));

			doBindService();

			try{
				// For these two device IDs a selection dialog opens at once and again on each logo
				// tap. The choice overwrites the "IMEI" preference that login() and
				// onServiceConnected send to the server.
				if (telephonyManager.getDeviceId().equals("000000000000001")) {
					changecustomerkarule();

					Logo.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							changecustomerkarule();
						}
					});

				}
				if (telephonyManager.getDeviceId().equals("000000000000002")) {
					changecustomer();

					Logo.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							changecustomer();
						}
					});

				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}

		}
		else
		{
			// Skips the login screen; finish() removes it from the back stack so Back does not
			// return here.
			funktionen.savetoprefs("SERVICE", "ended" , Login.this);
			Intent myIntent = new Intent(Login.this,  Tabbaractivity.class);
			startActivity(myIntent);
			Login.this.finish();
		}



	}

	/**
	 * Only grantResults[0] is checked, which corresponds to READ_PHONE_STATE, the first entry in
	 * the request. On a grant it stores the device ID and repeats the device-specific dialogs from
	 * onCreate; on a denial it only shows a toast.
	 */
	@SuppressLint("Override")
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
			{
				// Wenn erlaubt.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					System.out.println("Jetzt den telmanager zuweisen");
					telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
					funktionen.savetoprefs("IMEI", telephonyManager.getDeviceId() , Login.this);
					try{
						if (telephonyManager.getDeviceId().equals("000000000000001")) {
							changecustomerkarule();

							Logo.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									changecustomerkarule();
								}
							});

						}
						if (telephonyManager.getDeviceId().equals("000000000000002")) {
							changecustomer();

							Logo.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									changecustomer();
								}
							});

						}
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}

				}
				else
				{
					Toast.makeText(this, "Starten Sie die APP neu um erneut die Anfrage zu bekommen!", Toast.LENGTH_SHORT).show();

				}
			}
		}
	}


	/**
	 * Unbinding comes before unregistering. After a LOGIN reply the receiver is already
	 * unregistered, so unregisterReceiver throws and the generic catch swallows it; the unbind has
	 * already happened by then.
	 */
	protected void onDestroy()
	{
		super.onDestroy();

		try {
			System.out.println("Destroy");
			doUnbindService();
			unregisterReceiver(mReceiver);

			System.out.println("Service stopped");
		}
		catch (NullPointerException e )
		{
			System.out.println();
		}
		catch (Exception e ) {
			System.out.println();
		}
	}



	/**
	 * Takes a View, the signature Android uses for layout onClick handlers. It sends
	 * "LOGIN|<pin>|<imei>"; for example, PIN 1234 with stored IMEI 11111111 gives
	 * "LOGIN|1234|11111111". The answer arrives later through mReceiver.
	 */
	public void login(View w)
	{
		EditText pin = (EditText) findViewById(R.id.editText1);
		String IMEI = functions.getprefs("IMEI", Login.this);
		System.out.println(IMEI + " IMEI HIER");
		// This PIN replaces the stored IMEI with "adminuser" and sends that instead of the device
		// value.
		if (pin.getText().toString().equals("ADMIN_PIN_PLACEHOLDER") )
		{
			funktionen.savetoprefs("IMEI","adminuser", Login.this);
			TCPclient.sendMessage("LOGIN|"+  "ADMIN_PIN_PLACEHOLDER|" + "" + "adminuser");
		}
		else
		{
			TCPclient.sendMessage("LOGIN|"+ pin.getText().toString() + "|" + "" + IMEI);
		}

	}

	/**
	 * Branches are tried in order and the first match wins, so any message containing "LOGIN|" is
	 * treated as a login reply whatever else it contains. The outer catch only prints exceptions,
	 * such as a too-short reply or an unparsable number.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try
			{



				if (intent.getAction().equals(mBroadcastStringAction)) {
					String message = intent.getStringExtra("tcpmessage");
					System.out.println(message);
					// The receiver and the binding are dropped before parsing, so a malformed
					// reply that throws below leaves the screen no longer listening for further
					// replies.
					if (message.contains("LOGIN|")) {
						doUnbindService();
						System.out.println("Service unbinded .....");
						unregisterReceiver(mReceiver);
						System.out.println("Receiver unregistered .....");
						// The limit -1 keeps trailing empty fields, so "LOGIN|1||" splits into
						// four elements rather than two. Index 0 is the command, 1 the driver id
						// and 3 the receipt number, both parsed as int; 2 and 4 to 27 are stored
						// as strings.
						String[] splitrequest = message.split("\\|", -1);
						functions funk = new functions();

						System.out.println(splitrequest[3]+" <-- Beleg nach login");
						funk.saveprefint("Belegnr", Integer.parseInt(splitrequest[3]) , Login.this);
						funk.saveprefint("Fahrer_id", Integer.parseInt(splitrequest[1]) , Login.this);
						funk.savetoprefs("Wagenid", splitrequest[2], Login.this);
						funk.savetoprefs("Fullname", splitrequest[4], Login.this);
						funk.savetoprefs("Unternehmername", splitrequest[5], Login.this);
						funk.savetoprefs("Unternehmeradresse", splitrequest[6], Login.this);
						funk.savetoprefs("ATUnummer", splitrequest[7], Login.this);
						funk.savetoprefs("Referenz_id", splitrequest[8], Login.this);
						funk.savetoprefs("Fahrtyp_id", splitrequest[9], Login.this);
						funk.savetoprefs("Fahrtyp_bezeichnung", splitrequest[10], Login.this);
						funk.savetoprefs("Fahrtyp_mwst", splitrequest[11], Login.this);
						funk.savetoprefs("Wagennummer", splitrequest[12], Login.this);
						funk.savetoprefs("Verband_id", splitrequest[13], Login.this);
						funk.savetoprefs("Beleg_Kopfzeile", splitrequest[14], Login.this);
						funk.savetoprefs("Beleg_Nummernformat", splitrequest[15], Login.this);
						funk.savetoprefs("Beleg_Uhrzeit", splitrequest[16], Login.this);
						funk.savetoprefs("Beleg_FahrzeugNr", splitrequest[17], Login.this);
						funk.savetoprefs("Beleg_Fahrer", splitrequest[18], Login.this);
						funk.savetoprefs("Beleg_FahrzeugNr_Praefix", splitrequest[19], Login.this);
						funk.savetoprefs("Beleg_Fahrer_Praefix", splitrequest[20], Login.this);
						funk.savetoprefs("Beleg_Beleg", splitrequest[21], Login.this);
						funk.savetoprefs("Beleg_Beleg_Praefix", splitrequest[22], Login.this);
						funk.savetoprefs("Beleg_km_anzeigen", splitrequest[23], Login.this);
						funk.savetoprefs("Beleg_km_zahl", splitrequest[24], Login.this);
						funk.savetoprefs("Beleg_km_text", splitrequest[25], Login.this);
						funk.savetoprefs("Belegfusszeile", splitrequest[26], Login.this);
						funk.savetoprefs("Belegfusszeiletext", splitrequest[27], Login.this);
						System.out.println("****** gleich kommt neues array ***********");
						// Fields 28 to 39 have their own try, so a reply with only 28 fields
						// (indices 0 to 27) still logs in. The first missing index throws, keys
						// already written in this block stay saved, and the remaining ones keep
						// their old values. Index 37 is parsed as a long.
						try {
							funk.savetoprefs("COMPANY_ID", splitrequest[28], Login.this);
							System.out.println("kein Fehler array wurde geholt ------ "+ splitrequest[28]);
						funk.savetoprefs("end_km_anzeigen", splitrequest[29], Login.this);
						funk.savetoprefs("end_km_zahl", splitrequest[30], Login.this);
						funk.savetoprefs("end_km_text", splitrequest[31], Login.this);

						//ATRRUST STUFF SPEICHERN
						funk.savetoprefs("atrust_user", splitrequest[32], Login.this);
						funk.savetoprefs("atrust_psw", splitrequest[33], Login.this);
						funk.savetoprefs("atrust_link", splitrequest[34], Login.this);
						funk.savetoprefs("atrust_zertifikatsnr", splitrequest[35], Login.this);
						funk.savetoprefs("rksv_key", splitrequest[36], Login.this);
						funk.savepos("Gesamtumsatz", Long.parseLong(splitrequest[37]), Login.this);
						funk.savetoprefs("startbon_gedruckt", splitrequest[38], Login.this);
						funk.savetoprefs("lastsignature", splitrequest[39], Login.this);
						Log.d("LOGINDATA","Umsatz Gesamt: "+ splitrequest[37] + " -- Startbon_gedruckt: "+splitrequest[38] + " - lSignatur:"+splitrequest[39]);
						}
						catch (Exception ex)
						{
							System.out.println("Dieses Array gibts noch nicht");
						}

						// Calendar.MONTH is zero-based, hence the +1. "%02d" pads single digits,
						// so day 5 becomes "05" and minute 7 becomes "07", giving the form
						// dd.MM.yyyy HH:mm:ss.
						Calendar c = Calendar.getInstance();
						int year = c.get(Calendar.YEAR);
						int month = c.get(Calendar.MONTH) + 1;
						int day = c.get(Calendar.DAY_OF_MONTH);
						int hour = c.get(Calendar.HOUR_OF_DAY);
						int minute = c.get(Calendar.MINUTE);
						int sek = c.get(Calendar.SECOND);
						String datumzeitformated = String.format("%02d", day) + "." + String.format("%02d", month) + "." + year + " " + String.format("%02d", hour) + ":" + String.format("%02d", minute) + ":" + String.format("%02d", sek);

						funk.savetoprefs("Logindatetime", datumzeitformated, Login.this);
						funk.savetoprefs("firstlogin", "True", Login.this);

						funk.savetoprefs("journalprinted" , "0" , Login.this);

						System.out.println(" ### ##### #### " + splitrequest[23]);
						// Field 23 equal to "True" opens the km dialog: field 24 picks the
						// keyboard type and field 25 is the prompt. Only that dialog's save button
						// then opens Tabbaractivity.
						if (splitrequest[23].equals("True"))
						{
							//KM abfrage zeigen um andere Activity zu öffnen
							showdialog(splitrequest[24], splitrequest[25]);
						}
						else
						{
							//KM abfrage nicht zeigen und andere Activity öffnen.
							funk.savetoprefs("kmeingegeben", "1" , Login.this);
							Intent myIntent = new Intent(Login.this,  Tabbaractivity.class);
							startActivity(myIntent);
							Login.this.finish();
						}
					}
					else if (message.contains("AUTHFAILED")) {
						System.out.println("Fehler beim Login");
						Toast toast = Toast.makeText(getApplicationContext(), "Falscher PIN", Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 200);
						toast.show();
						EditText pin = (EditText) findViewById(R.id.editText1);
						pin.setText("");
					}
					else if (message.contains("IMEI")) {
						Toast.makeText(Login.this, "Gerät nicht authorisiert", Toast.LENGTH_LONG).show();
					}
					else if (message.equals("noconnect")) {
						System.out.println("Keine connection Farbe ändern!");

						TextView offline = (TextView) findViewById(R.id.textView1);
						offline.setVisibility(View.VISIBLE);

						ImageView pic = (ImageView)findViewById(R.id.imageView1);
						pic.setImageResource(R.drawable.logooffline);
					}
					else if (message.contains("INVALIDWAGENNUMMER")) {
						Toast.makeText(Login.this, "Wagennummer nicht vorhanden", Toast.LENGTH_LONG).show();
					}
					else if (message.equals("Connected")) {

						ImageView pic = (ImageView)findViewById(R.id.imageView1);
						pic.setImageResource(R.drawable.logo);

						TextView offline = (TextView) findViewById(R.id.textView1);
						offline.setVisibility(View.INVISIBLE);


						String cached = functions.getprefs("cachedaddbeleg", Login.this);
						if (cached.equals(""))
						{
							System.out.println("Keine Daten zum Übertragen vorhanden");
						}
						else
						{
							try
							{
								anmeldebutton.setText("Bitte warten");
								anmeldebutton.setEnabled(false);
								System.out.println("commands müssen nachgesendet werden: "+  cached);
								Toast.makeText(Login.this, "Daten werden im Hintergrund abgeglichen", Toast.LENGTH_LONG).show();
								senddatabackground downloadTask = new senddatabackground(Login.this);
								downloadTask.execute("");

							}
							catch (Exception ex)
							{
								System.out.println("exception: " + ex.toString());
							}
						}



					}
					else if (message.contains("ADDBELEG|OK|")) {

						functions funk = new functions();

						String cached_belege = functions.getprefs("cachedaddbeleg", Login.this);

						cached_belege = cached_belege.replace("'", "");
						String messagewithoutcommand = message.replace("ADDBELEG|OK|", "");

						cached_belege = cached_belege.replace(messagewithoutcommand + ";","");
						System.out.println(messagewithoutcommand + " --without command");
						if (cached_belege.equals(""))
						{
							anmeldebutton.setText("Anmelden");
							anmeldebutton.setEnabled(true);
						}
						funk.savetoprefs("cachedaddbeleg", cached_belege, Login.this);


					}

					else if (message.contains("ADDKUNDENBELEG|OK|")) {

						System.out.println("cached beleg erhalten Kundenbeleg!!!!!!!!!!!!!!!!!! Replacen");
						functions funk = new functions();

						String cached_belege = functions.getprefs("cachedaddbeleg", Login.this);
						System.out.println(cached_belege + " -------- Kundenbelege old");

						cached_belege = cached_belege.replace("'", "");
						String messagewithoutcommand = message.replace("ADDKUNDENBELEG|OK|", "");

						cached_belege = cached_belege.replace(messagewithoutcommand + ";","");
						System.out.println(cached_belege + " --------- Kundenbelege new");
						if (cached_belege.equals(""))
						{
							anmeldebutton.setText("Anmelden");
							anmeldebutton.setEnabled(true);
						}
						funk.savetoprefs("cachedaddbeleg", cached_belege, Login.this);


					}
					else if (message.contains("ADDKUNDENBELEGNEU|OK|")) {

						System.out.println("cached beleg erhalten KundenbelegNEU!!!!!!!!!!!!!!!!!! Replacen");
						functions funk = new functions();

						String cached_belege = functions.getprefs("cachedaddbeleg", Login.this);
						System.out.println(cached_belege + " -------- Kundenbelege old");

						cached_belege = cached_belege.replace("'", "");
						String messagewithoutcommand = message.replace("ADDKUNDENBELEGNEU|OK|", "");

						cached_belege = cached_belege.replace(messagewithoutcommand + ";","");
						System.out.println(cached_belege + " --------- KundenbelegeNEU new");
						if (cached_belege.equals(""))
						{
							anmeldebutton.setText("Anmelden");
							anmeldebutton.setEnabled(true);
						}
						funk.savetoprefs("cachedaddbeleg", cached_belege, Login.this);


					}
					else if (message.contains("ADDSPLITSTEUER|OK|")) {

						System.out.println("cached beleg erhalten ADDSPLITSTEUER!!!!!!!!!!!!!!!!!! Replacen");
						functions funk = new functions();

						String cached_belege = functions.getprefs("cachedaddbeleg", Login.this);
						System.out.println(cached_belege + " -------- ADDSPLITSTEUER old");
						cached_belege = cached_belege.replace("'", "");
						String messagewithoutcommand = message.replace("ADDSPLITSTEUER|OK|", "");
						System.out.println(cached_belege + " wird replaced mit "+ messagewithoutcommand);
						cached_belege = cached_belege.replace(messagewithoutcommand + ";","");
						System.out.println(cached_belege + " --------- ADDSPLITSTEUER new");
						if (cached_belege.equals(""))
						{
							anmeldebutton.setText("Anmelden");
							anmeldebutton.setEnabled(true);
						}
						funk.savetoprefs("cachedaddbeleg", cached_belege, Login.this);


					}
					else if (message.contains("JOURNALLOGOUT|OK|")) {

						System.out.println("cached beleg erhalten JOURNALLOGOUT!!!!!!!!!!!!!!!!!! Replacen");
						functions funk = new functions();

						String cached_belege = functions.getprefs("cachedaddbeleg", Login.this);
						System.out.println(cached_belege + " -------- JOURNALLOGOUT old");
						String messagewithoutcommand = message.replace("JOURNALLOGOUT|OK|", "");
						System.out.println(cached_belege + " wird replaced mit "+ messagewithoutcommand);
						cached_belege = cached_belege.replace(messagewithoutcommand + ";","");
						System.out.println(cached_belege + " --------- JOURNALLOGOUT new");
						if (cached_belege.equals(""))
						{
							anmeldebutton.setText("Anmelden");
							anmeldebutton.setEnabled(true);
						}
						funk.savetoprefs("cachedaddbeleg", cached_belege, Login.this);


					}
					else if (message.contains("JOURNALLOGOUTNEU|OK|")) {

						System.out.println("cached beleg erhalten JOURNALLOGOUTNEU!!!!!!!!!!!!!!!!!! Replacen");
						functions funk = new functions();

						String cached_belege = functions.getprefs("cachedaddbeleg", Login.this);
						System.out.println(cached_belege + " -------- JOURNALLOGOUT old");
						String messagewithoutcommand = message.replace("JOURNALLOGOUTNEU|OK|", "");
						System.out.println(cached_belege + " wird replaced mit "+ messagewithoutcommand);
						cached_belege = cached_belege.replace(messagewithoutcommand + ";","");
						System.out.println(cached_belege + " --------- JOURNALLOGOUTNEU new");
						if (cached_belege.equals(""))
						{
							anmeldebutton.setText("Anmelden");
							anmeldebutton.setEnabled(true);
						}
						funk.savetoprefs("cachedaddbeleg", cached_belege, Login.this);


					}
					else if (message.contains("GETVERSION")) {

						String[] split = message.split("\\|");
						double serverversion = Double.parseDouble(split[1]);

						functions funk = new functions();

						if (funk.checkversion(serverversion, Login.this))
						{
							System.out.println("Auf neue Version Updaten");
							updateapk();
						}
						else
						{
							System.out.println("Kein Update");
						}


					}
					else if (message.contains("MORECARS") ) {
						String[] splitrequest = message.split("\\|", -1);
						int splitlenght = splitrequest.length -1;
						int countwagen = splitlenght / 3;
						AlertDialog.Builder builderSingle = new AlertDialog.Builder(Login.this);
						builderSingle.setIcon(R.drawable.logo);
						builderSingle.setTitle("Select One Name:-");

						final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(Login.this, android.R.layout.select_dialog_singlechoice);
						int counter = 2;
						for(int i=0;i<countwagen;i++)
						{
							arrayAdapter.add(splitrequest[counter]);
							counter = counter + 3;
						}



						builderSingle.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});

						builderSingle.setAdapter(arrayAdapter,  new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								final String strName = arrayAdapter.getItem(which);
								AlertDialog.Builder builderInner = new AlertDialog.Builder(Login.this);
								builderInner.setMessage(strName);
								builderInner.setTitle("Auswahl wirklich übernehmen?");
								builderInner.setPositiveButton("JA", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,int which) {
										dialog.dismiss();

									}
								});

								builderInner.show();


							}
						});

						builderSingle.show();
					}
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}

		}
	};

	private ServiceConnection mConnection = new ServiceConnection() {

		// Runs once the bind from doBindService completes. The two requests sent here are answered
		// through broadcasts handled by mReceiver, not through a return value.
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// The service runs in our own process, so its IBinder can be
			// cast to the concrete binder class.
			System.out.println("Zum Service wird nun connected im LOGIN");
			TCPclient = ((TCPService.LocalBinder) service).getService();


			System.out.println("erfolgreich connected in LOGIN");


			// Uses the stored "IMEI" preference, so a selection made in changecustomer or
			// changecustomerkarule before binding completes is what gets sent.
			TCPclient.sendMessage("GETLOGINTYPE|"+ functions.getprefs("IMEI", Login.this));
			TCPclient.sendMessage("GETVERSION|");
		}

		public void onServiceDisconnected(ComponentName className) {
			TCPclient = null;
		}
	};

	/**
	 * bindService is asynchronous, so TCPclient is normally still null right after it; IsBoundable
	 * only runs when an earlier connection left it set. mIsBound becomes true whether or not the
	 * bind succeeds.
	 */
	private void doBindService() {
		// Establish a connection with the service.
		bindService(new Intent(this,TCPService.class), mConnection, Context.BIND_AUTO_CREATE);

		mIsBound = true;
		System.out.println("Vor bindservice");
		if (TCPclient != null)
		{
			System.out.println("In binservice");
			TCPclient.IsBoundable();
		}
	}

	/**
	 * The guard keeps unbindService from being called on a connection that is not bound, since two
	 * paths call this method.
	 */
	private void doUnbindService() {
		if (mIsBound) {
			// Detach our existing connection.
			System.out.println("Service wird geschlossen");
			unbindService(mConnection);
			mIsBound = false;



		}
	}

	/**
	 * Non-cancelable dialog that forces a non-empty entry: "True" selects a decimal number
	 * keyboard, anything else a text keyboard. The text is saved to "kmbemerkung" before the empty
	 * check, so an empty save stores "" and reopens the dialog.
	 */
	public void showdialog(String keyboard, String text)
	{
		final EditText input = new EditText(this);
		input.setHint("");

		System.out.println("Keyboardwert: " + keyboard);

		// Wenn keyboard der Wert true besitzt
		// dann zahlentastatur setzen

		if (keyboard.equals("True")) {
			System.out.println("Jep hier");
			input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		}

		else {
			System.out.println("Jnein hier");
			input.setInputType(InputType.TYPE_CLASS_TEXT);
		}



		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle("Dateneingabe");
		b.setView(input);
		b.setMessage(text);

		b.setPositiveButton("Speichern", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int which) {
				functions funk = new functions();
				String meingrund = input.getText().toString();
				funk.savetoprefs("kmbemerkung", meingrund, Login.this);

				if (meingrund.equals(""))
				{
					// Nochmal machen bis es auch wirklich gefüllt ist
					showdialog(functions.getprefs("Beleg_km_zahl", Login.this), functions.getprefs("Beleg_km_text", Login.this));

				}
				else
				{
					funk.savetoprefs("kmeingegeben", "1" , Login.this);
					Intent myIntent = new Intent(Login.this,  Tabbaractivity.class);
					startActivity(myIntent);
					Login.this.finish();

					Toast toast = Toast.makeText(getApplicationContext(), "Anmeldung erfolgreich", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 200);
					toast.show();
				}
			}
		});

		b.setCancelable(false);

		b.setIcon(android.R.drawable.ic_dialog_info);

		AlertDialog dialog = b.create();
		// Asks for the keyboard to be shown as soon as the dialog appears.
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);



		dialog.show();


	}

	/**
	 * The dialog must exist before execute, because execute runs DownloadTask.onPreExecute right
	 * away and that shows mProgressDialog. Cancelling the dialog calls cancel(true), which the
	 * download loop detects through isCancelled.
	 */
	public void updateapk() {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("Update");

		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		final DownloadTask downloadTask = new DownloadTask(Login.this);
		downloadTask.execute("https://downloads.example/reco/vcab.cash.apk");


		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				downloadTask.cancel(true);
			}
		});
	}

	/**
	 * The choice only rewrites the "IMEI" preference; it takes effect on the next LOGIN or
	 * GETLOGINTYPE message. setCancelable(false) blocks dismissing it with Back.
	 */
	public void changecustomer()
	{
		final CharSequence[] items = {"Firma A1", "Firma A2", "Firma B1" , "Firma B2" };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Firmenauswahl");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (item == 0) {
					funktionen.savetoprefs("IMEI","11111111", Login.this);
				} else if (item == 1) {
					funktionen.savetoprefs("IMEI","11111112", Login.this);
				}
				else if (item == 2) {
					funktionen.savetoprefs("IMEI","11111113", Login.this);
				}
				else if (item == 3) {
					funktionen.savetoprefs("IMEI","11111114", Login.this);
				}
			}
		});

		builder.setCancelable(false);
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Same mechanism as changecustomer, with three entries mapped to three stored IMEI values.
	 */
	public void changecustomerkarule()
	{
		final CharSequence[] items = {"Wg 21/XX-101", "Wg 22/XX-102", "Wg 23/XX-103" };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Fahrzeugauswahl");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (item == 0) {
					funktionen.savetoprefs("IMEI","000000000000003", Login.this);
				} else if (item == 1) {
					funktionen.savetoprefs("IMEI","000000000000004", Login.this);
				}
				else if (item == 2) {
					funktionen.savetoprefs("IMEI","000000000000001", Login.this);
				}

			}
		});

		builder.setCancelable(false);
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Downloads a file into the app's files directory under a fixed name, which onPostExecute
	 * reads back through getFileStreamPath. doInBackground returns null on success or when
	 * cancelled, and an error text otherwise.
	 */
	private class DownloadTask extends AsyncTask<String, Integer, String> {

		private Context context;
		/**
		 * Acquired in onPreExecute and released in onPostExecute or onCancelled; AsyncTask calls
		 * exactly one of these two.
		 */
		private PowerManager.WakeLock mWakeLock;

		public DownloadTask(Context context) {
			this.context = context;
		}

		@Override
		protected String doInBackground(String... sUrl) {
			InputStream input = null;
			OutputStream output = null;
			HttpURLConnection connection = null;
			try {

				System.out.println("Asynctask läuft.");
				URL url = new URL(sUrl[0]);
				connection = (HttpURLConnection) url.openConnection();
				connection.connect();

				// Any status other than 200 ends the task with a message that onPostExecute shows
				// as a toast.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return "Server returned HTTP " + connection.getResponseCode()
							+ " " + connection.getResponseMessage();
				}

				// Is -1 when the server sends no length; progress is then never published and the
				// dialog stays indeterminate.
				int fileLength = connection.getContentLength();

				input = connection.getInputStream();
				output = context.openFileOutput("vcab.cash_update.apk", Context.MODE_WORLD_READABLE);
				byte data[] = new byte[4096];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
					if (isCancelled()) {
						input.close();
						return null;
					}
					total += count;
					// The guard avoids dividing by zero. With fileLength 200000 and total 50000,
					// the published value is 5000000 / 200000 = 25.
					if (fileLength > 0)
						publishProgress((int) (total * 100 / fileLength));
					output.write(data, 0, count);
				}
			} catch (Exception e) {
				return e.toString();
			} finally {
				try {
					if (output != null)
						output.close();
					if (input != null)
						input.close();
				} catch (IOException ignored) {
				}

				if (connection != null)
					connection.disconnect();
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					getClass().getName());
			mWakeLock.acquire();
			mProgressDialog.show();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setMax(100);
			mProgressDialog.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			mWakeLock.release();
			mProgressDialog.dismiss();
			if (result != null)
			{
				Toast.makeText(context,"Fehler beim downloaden : " + result, Toast.LENGTH_LONG).show();
				return;
			}
			else
			{
				Toast.makeText(context,"Download abgeschlossen", Toast.LENGTH_SHORT).show();
			}


			// Opens the downloaded file with the package-archive MIME type so the system installer
			// handles it, then closes the login screen.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(context.getFileStreamPath("vcab.cash_update.apk")), "application/vnd.android.package-archive");
			startActivity(intent);

			Login.this.finish();
		}

		@Override
		protected void onCancelled() {
			mWakeLock.release();
		}
	}

	/**
	 * Runs in the background and sends each cached command through TCPclient; it never edits the
	 * cache. Entries leave "cachedaddbeleg" only when mReceiver gets their OK replies.
	 */
	public class senddatabackground extends AsyncTask<String, Integer, String> {

		private Context context;

		public senddatabackground(Context context) {
			this.context = context;
		}

		@Override
		protected String doInBackground(String... sUrl) {

			try {
				// Alle zwischengespeicherten Befehle nacheinander senden
				String cached_belege = functions.getprefs("cachedaddbeleg", context);
				// split drops trailing empty strings, so "A;B;" yields two commands. A cache
				// without ";" yields one element, the whole string.
				String[] splitrequest = cached_belege.split(";");
				for(int i=0, length=splitrequest.length;i<length;i++)
				{
					try
					{
						System.out.println("**********" + splitrequest[i] + " wird gesendet *******");
						// Quotes are removed before sending, matching how the acknowledgement
						// branches strip quotes before looking for the payload.
						TCPclient.sendMessage(splitrequest[i].replace("'", ""));
					}
					catch (Exception ex)
					{
						System.out.println("Fehler beim Übermitteln der Daten !!*!*!*!*!**!*!*!*!!*!*!*!*!*");

						// fehler beim senden, also cancel!
						return "";
					}

				}
			} catch (Exception e) {
				System.out.println("Fehler beim lesen des files " + e.toString());
			}


			return "";

		}


	}
}
