/*
 * Shows a fixed menu of cash-register tasks and turns taps on it into pipe-delimited commands sent
 * through a bound TCPService. Replies come back as broadcasts with the action
 * mBroadcastStringAction. mReceiver parses them, offers to print fixed-width summaries over the
 * printer connection held by funk, and switches the list rows between online and offline click
 * behaviour. onCreateView binds the service, registers the receiver and builds the list. Once the
 * connection exists, kassastandbackground asks for the current cash total. Session state lives in
 * preferences read through functions and written through funk, and each Abmelden path clears it
 * before relaunching the app.
 */
package com.example.printer;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zj.btsdk.BluetoothService;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import vcab.cash.R;

public class Tab4 extends Fragment{
	/**
	 * Built once per onCreateView over values; each row binds the map key "extras" to
	 * R.id.bezeichnung.
	 */
	SimpleAdapter adapter;
	ListView listView;
	/**
	 * Backing rows for the adapter: one single-entry map per row, in the order toarray was called,
	 * which fixes the row positions the online and offline handlers address by index.
	 */
	ArrayList<HashMap<String, Object>> values = new ArrayList<HashMap<String, Object>>();
	BluetoothService mService= null; 
	BluetoothAdapter mBluetoothAdapter;
	BluetoothDevice con_dev = null;
	/**
	 * Instance helper used for preference writes, integer preference reads, the printer
	 * connection, printing and info dialogs; plain string reads go through the static functions
	 * methods instead.
	 */
	functions funk=new functions();
	/**
	 * Assigned only in mConnection: null until the service connects and again after it
	 * disconnects, so any send before that throws inside the surrounding try blocks.
	 */
	public TCPService TCPclient;
	/**
	 * Set when a bind is requested and cleared on unbind, so doUnbindService never unbinds twice.
	 */
	boolean mIsBound;
	/**
	 * Reassigned by every getView call, so it refers to the kassastand view of whichever row was
	 * rendered last.
	 */
	TextView kassastand;
	View rootView;
	ProgressBar progres;
	/**
	 * Overlay with the progress bar; shown while a request is outstanding and hidden again when a
	 * KASSASTANDBAR reply arrives.
	 */
	RelativeLayout loadingview;
 
	/**
	 * Inflates the layout, starts the service binding and receiver, fills the seven menu rows and
	 * wires a single item-click listener that dispatches on the tapped row's label text.
	 */
	@Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.extras, container, false);
		loadingview=(RelativeLayout)rootView.findViewById(R.id.loading);
		progres=(ProgressBar)rootView.findViewById(R.id.progres);
		// Tints the indeterminate spinner with the accent colour #336633, which the code also uses
		// for fresh totals and the version label.
		progres.getIndeterminateDrawable().setColorFilter(Color.parseColor("#336633"), PorterDuff.Mode.SRC_ATOP);
		System.out.println("********************** KM: "+functions.getprefs("end_km_anzeigen", getActivity()));
		try {
			// bindService returns before the connection exists, so on a first creation TCPclient
			// is still null here and the initial cash request is sent from onServiceConnected
			// instead.
			doBindService();
			mIntentFilter = new IntentFilter();
			mIntentFilter.addAction(mBroadcastStringAction);
			// From here every broadcast carrying mBroadcastStringAction reaches mReceiver until it
			// is unregistered on Abmelden or in onDestroy; a failure here is only printed.
			getActivity().registerReceiver(mReceiver, mIntentFilter);
		} catch (Exception ex) {
			System.out.println("Fehler bei BARKassastand: " + ex.toString());
		}
		// onCreateView can run again for the same fragment instance when its view is recreated,
		// and without clearing, the seven rows would be appended a second time.
		values.clear();
		listView = (ListView)rootView. findViewById(R.id.listView1);
		String versionName = "";
		try {
			// Falls back to the empty string if the package lookup fails, in which case the last
			// row reads just "Version: ".
			versionName = getActivity().
							getPackageManager().
							getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Row positions 0 to 6 follow this call order; the CLIENTOFFLINE and CLIENTONLINE branches
		// of mReceiver address rows by these positions through getChildAt.
		toarray("extras", "Kassastand");
		toarray("extras", "Tagesabschluss");
		toarray("extras", "Belegkopien");
		toarray("extras", "Lieferscheinkopien");
		// The label contains a combining diaeresis escape; the click handler compares against the
		// identical literal, so the two strings must be changed together.
		toarray("extras", "Einstellungen vom Server laden & auf Updates pru\u0308fen");
		toarray("extras", "Abmelden");
		toarray("extras", "Version: " + versionName);
		adapter = new SimpleAdapter(getActivity() ,values, R.layout.extras_layout,new String[] {"extras"}, new int[] {R.id.bezeichnung}) {
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) { 
				// The parent adapter inflates or reuses the row and binds the label; the overrides
				// below only adjust colours and visibility.
				View view = super.getView(position, convertView, parent);                                           
				TextView bezeichnung= (TextView) view.findViewById(R.id.bezeichnung); 
						kassastand = (TextView)  view.findViewById(R.id.kassastand);
							bezeichnung.setTextColor(Color.BLACK);

				// Styling is applied only to freshly inflated rows; a recycled convertView keeps
				// whatever colours and visibility it had from its earlier row.
				if (convertView==null) {                                                          
					
						// The cash row shows the cached total from the kassastandtemp preference,
						// or "EUR 00.00" when nothing is cached, in red until a KASSASTANDBAR
						// reply repaints it in the accent colour.
						if (bezeichnung.getText().toString().equals("Kassastand")) {
							kassastand.setVisibility(View.VISIBLE);
							if (functions.getprefs("kassastandtemp", getActivity()).equals("")) {	
								kassastand.setText("EUR 00.00");
								kassastand.setTextColor(Color.RED);
							} else {
								kassastand.setText("EUR " + functions.getprefs("kassastandtemp", getActivity()));
								kassastand.setTextColor(Color.RED);
							}
						} else {
							// The version row keeps its label in the accent colour and leaves its
							// kassastand view as inflated; every other row hides that view.
							if (bezeichnung.getText().toString().contains("Version")) {
								bezeichnung.setTextColor(Color.parseColor("#336633"));
							} else {
								kassastand.setTextColor(Color.BLACK);
								kassastand.setVisibility(View.INVISIBLE);
							}
						}
					}
				return view; 
			}
		};
		listView.setAdapter(adapter);
		// Dispatch goes by the row's visible text, not by position, so renaming a label in toarray
		// requires the matching comparison here to change too.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int arg2,
					long arg3) {
				System.out.println("klwernqm,nwer,mqwenr,qmwnr,m.e: "+arg2+" "+arg3);
				String item = ((TextView) view.findViewById(R.id.bezeichnung))
						.getText().toString();
				// Abmelden asks for confirmation, then either signs off at once or first collects
				// a value through showdialog, depending on the end_km_anzeigen preference.
				if(item.equals("Abmelden")){
					System.out.println("********************** KM: in Item equals "+functions.getprefs("end_km_anzeigen", getActivity()));

					new AlertDialog.Builder(getActivity())
							.setTitle("Abmelden")
							.setMessage("Wollen Sie sich abmelden?")
							.setPositiveButton("JA",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											System.out.println("********************** KM: "+functions.getprefs("end_km_anzeigen", getActivity()));

											// Any value other than exactly "True" (including an
											// empty preference) takes the direct path; "True"
											// routes through showdialog, which sends
											// JOURNALLOGOUTNEU instead.
											if(!functions.getprefs("end_km_anzeigen", getActivity()).equals("True")){
												System.out.println("*'*'*'*'*'*' Sind wir trotzdem hier???");
												// Builds the timestamp without zero padding: day 5,
												// month 3, hour 9, minute 7, second 3 become
												// "5.3.<year> 9:7:3".
												Calendar c = Calendar.getInstance();
												int year = c.get(Calendar.YEAR);
												int month = c.get(Calendar.MONTH) + 1;
												int day = c.get(Calendar.DAY_OF_MONTH);
												int hour = c
														.get(Calendar.HOUR_OF_DAY);
												int minute = c
														.get(Calendar.MINUTE);
												int sek = c
														.get(Calendar.SECOND);
												String belegdatetime = day
														+ "."
														+ month
														+ "."
														+ year
														+ " "
														+ hour
														+ ":"
														+ minute
														+ ":"
														+ sek;									
												// Sends
												// JOURNALLOGOUT|Referenz_id|Fahrer_id|Wagenid|timestamp;
												// it must go out before the resets below because it
												// reads those same preferences.
												TCPclient
														.sendMessage("JOURNALLOGOUT|"
																+ functions
																		.getprefs(
																				"Referenz_id",
																				getActivity())
																+ "|"
																+ funk.getprefint(
																		"Fahrer_id",
																		getActivity())
																+ "|"
																+ functions
																		.getprefs(
																				"Wagenid",
																				getActivity())
																+ "|"
																+ belegdatetime);
												// Reseten der Prefs
												funk.saveprefint("Fahrer_id", 0,
														getActivity());
												;
												funk.savetoprefs("Wagenid", "",
														getActivity());
												;
												funk.savetoprefs("Fullname",
														"", getActivity());
												;
												funk.savetoprefs(
														"Unternehmername", "",
														getActivity());
												;
												funk.savetoprefs(
														"Unternehmeradresse",
														"", getActivity());
												;
												funk.savetoprefs("ATUnummer",
														"", getActivity());
												;
												funk.savetoprefs(
														"Referenz_id", "",
														getActivity());
												;
												funk.savetoprefs("Fahrtyp_id",
														"", getActivity());
												;
												funk.savetoprefs(
														"Fahrtyp_bezeichnung",
														"", getActivity());
												;
												funk.savetoprefs(
														"Fahrtyp_mwst", "",
														getActivity());
												;
												funk.savetoprefs("Wagennummer",
														"", getActivity());
												;
												funk.savetoprefs("Verband_id",
														"", getActivity());
												;
												funk.savetoprefs("tempkunde",
														"", getActivity());
												;
												funk.savetoprefs("tempbetrag",
														"", getActivity());
												;
												funk.savetoprefs("temptext",
														"", getActivity());
												;
												funk.savetoprefs("tempproz",
														"", getActivity());
												;
												funk.savetoprefs(
														"splitcustomer", "",
														getActivity());
												;
												funk.savetoprefs(
														"splittemptext", "",
														getActivity());
												;
												funk.savetoprefs(
														"splittempgesamt", "",
														getActivity());
												;
												funk.savetoprefs(
														"splittemperhalten",
														"", getActivity());
												;
												funk.savetoprefs(
														"splittempkunde", "",
														getActivity());
												;
												funk.savetoprefs(
														"splittempproz", "",
														getActivity());
												;

												funk.savetoprefs("kmbemerkung",
														"", getActivity());
												;
												// First Login zuruecksetzen
												funk.savetoprefs("firstlogin",
														"False", getActivity());
												;
												funk.savetoprefs(
														"Logindatetime", "",
														getActivity());
												;
												// Journal auf nicht gedruckt setzen
												funk.savetoprefs(
														"journalprinted", "0",
														getActivity());
												;
												// The "unregister" text travels on the same action
												// as the service's replies; mReceiver has no branch
												// for it and is unregistered on the next statement.
												Intent intent = new Intent();
												intent.setAction(mBroadcastStringAction);
												intent.putExtra("tcpmessage",
														"unregister");
												getActivity().sendBroadcast(
														intent);
												getActivity()
														.unregisterReceiver(
																mReceiver);
												// Kurz warten, dann App neu starten
												try {
													Thread.sleep(100);
												} catch (InterruptedException e) {
													System.out.println("Fehler bei Thread: "+ e.toString());
												}
												// Restarts the app from its own launch intent,
												// looked up through the base context's package
												// manager, after the preferences above have been
												// emptied.
												Intent i = getActivity()
														.getBaseContext()
														.getPackageManager()
														.getLaunchIntentForPackage(
																getActivity()
																		.getBaseContext()
																		.getPackageName());
												i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
												startActivity(i);
											} else {
												// end_km_zahl decides the keyboard type ("True"
												// gives a decimal number pad) and end_km_text
												// becomes the prompt shown above the input field.
												showdialog(functions.getprefs("end_km_zahl", getActivity()), functions.getprefs("end_km_text", getActivity()));
											}
										}
									})
							.setNegativeButton("NEIN",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// kkeine Aktion
										}
									})
							.setIcon(android.R.drawable.ic_dialog_alert).show();
				} else if (item.equals("Kassastand")) {
					// Asks for the detailed cash report with Belegnr minus one as the last field,
					// e.g. a stored 42 sends 41; any exception, such as TCPclient still being
					// null, is only printed.
					try {
						int belegnummer = funk.getprefint("Belegnr",
								getActivity());
						TCPclient.sendMessage("GETKASSASTANDNEU|"
								+ functions.getprefs("Referenz_id",
										getActivity()) + "|"
								+ funk.getprefint("Fahrer_id", getActivity())
								+ "|"
								+ functions.getprefs("Logindatetime",
										getActivity()) + "|" + (belegnummer - 1));
					} catch (Exception ex) {
						System.out.println("Fehler bei BARKassastand: "
								+ ex.toString());
					}
				} else if (item.equals("Belegkopien")) {
					// Receipt copies and delivery-note copies are handled by their own activities;
					// this fragment only starts them.
					Intent belegeintent = new Intent(getActivity(), Extras_Belege.class);
					getActivity()
							.startActivity(belegeintent);
				} else if (item.equals("Lieferscheinkopien")) {
					Intent lieferscheineintent = new Intent(getActivity(),
							Extras_Lieferscheine.class);
					getActivity()
							.startActivity(lieferscheineintent);
				} else if (item.equals("Tagesabschluss")) {
					// Tagesabschluss is confirmed first; only the JA button stamps journalbis and
					// sends the request, and NEIN leaves everything unchanged.
					try {
						new AlertDialog.Builder(getActivity())
								.setTitle("Tagesabschluss")
								.setMessage(
										"Sind Sie sicher dass Sie den Tagesabschluss machen wollen?\n"
												+ "Haben Sie Ihren Kassastand gedruckt?\n"
												+ "Danach haben Sie keinen Zugriff auf den Umsatz mehr!")
								.setPositiveButton("JA",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												int belegnummer = funk
														.getprefint(
																"Belegnr",
																getActivity());
												// journalbis is stored as "dd.MM.yyyy HH:mm:ss", so
												// the TAGESJOURNAL branch can cut it to its first
												// ten characters and get just the date.
												funk.savetoprefs("journalbis", new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date()), getActivity());
												// Sends SENDTAGESABSCHLUSSNEU with the cached
												// kassastandtemp total and Belegnr minus one; an
												// SENDTAGESABSCHLUSSOK broadcast later triggers a
												// fresh total request.
												TCPclient.sendMessage("SENDTAGESABSCHLUSSNEU|"
														+ functions
																.getprefs(
																		"Referenz_id",
																		getActivity())
														+ "|"
														+ funk.getprefint(
																"Fahrer_id",
																getActivity())
														+ "|"
														+ functions
																.getprefs(
																		"kassastandtemp",
																		getActivity())
														+ "|"
														+ (belegnummer - 1));
											}
										})
								.setNegativeButton("NEIN",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												// kkeine Aktion
											}
										})
								.setIcon(android.R.drawable.ic_dialog_alert)
								.show();
					} catch (Exception ex) {
						System.out.println("Tagesabschluss FEhler: "
								+ ex.toString());
					}
				} else if (item.equals("Einstellungen vom Server laden & auf Updates pru\u0308fen")) {
					// The loading overlay is shown before the check, and the six requests below go
					// out only when Referenz_id, Verband_id and COMPANY_ID are all non-empty.
					loadingview.setVisibility(View.VISIBLE);
					String refid = functions.getprefs("Referenz_id",
							getActivity());
					String wagenid = functions.getprefs("Wagenid",
							getActivity());
					String verband_id = functions.getprefs("Verband_id",
							getActivity());
					int Fahrer_id = funk.getprefint("Fahrer_id", getActivity());
					functions.getprefs("kmbemerkung",
							getActivity());
					String company_id = functions.getprefs("COMPANY_ID",
							getActivity());
					if (!refid.equals("") && !verband_id.equals("")
							&& !company_id.equals("")) {
						// Requests are sent in this order: preferences and printer by IMEI,
						// percent text by reference, version, active customers by Verband_id and
						// COMPANY_ID, then recent drives by reference, car and driver.
						TCPclient.sendMessage("GETPREFS|"
								+ functions.getprefs("IMEI", getActivity()));
						System.out.println("Get Printer wird gesendet " + refid);
						TCPclient.sendMessage("GETPRINTERNEW|"
								+ functions.getprefs("IMEI", getActivity()));
						TCPclient.sendMessage("SHOWPERCENTTEXT|" + refid);
						TCPclient.sendMessage("GETVERSION|");
						// Customer
						TCPclient.sendMessage("GETCUSTOMERISAKTIV|" + verband_id
								+ "|" + company_id);
						// Fahrten
						TCPclient.sendMessage("GETLASTDRIVESNEU|" + refid + "|"
								+ wagenid + "|" + Fahrer_id);
					}
				} else if (item.contains("Version")) {
					// Shows a fixed change note titled with the row's own text, then recolours the
					// dialog's title and divider in the accent colour.
					try {
						AlertDialog.Builder b = new AlertDialog.Builder(
								getActivity());
						b.setTitle(item);
						b.setMessage("Monats/Jahresbelege werden automatisch generiert\n"
								+ "Stabilitätsverbesserungen");
						b.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								});
						b.setIcon(R.drawable.logo);
						AlertDialog dialog = b.create();
						// show it
						dialog.show();
								// Looks the platform's title divider and title ids up by name; if
								// a theme lacks them getIdentifier yields 0, findViewById returns
								// null, and the resulting exception is caught below after the
								// dialog is already showing.
								int dividerId = dialog.getContext().getResources()
								.getIdentifier("android:id/titleDivider", null, null);                          				
						View divider = dialog.findViewById(dividerId);                               				
						divider.setBackgroundColor(Color.parseColor("#336633"));                     				
						int textViewId = dialog.getContext().getResources()
								.getIdentifier("android:id/alertTitle", null, null);                             				
						TextView tv = (TextView) dialog.findViewById(textViewId);                    				
						tv.setTextColor(Color.parseColor("#336633"));
					} catch (Exception ex) {
						System.out.println("Tagesabschluss FEhler: "
								+ ex.toString());
					}
				}
			}

		});

		return rootView;
	}

	 // Aus Array wird Hashmap + Liste
			private void toarray(String key, String name){
				HashMap<String, Object> planet = new HashMap<String, Object>();
					planet.put(key, name);
				values.add(planet);  
			}

	/**
	 * Dispatches on the text of the tcpmessage extra; branches test with contains or equals in
	 * this order, so the first matching branch wins and later ones are skipped.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(mBroadcastStringAction)) {
				String message = intent.getStringExtra("tcpmessage");
				// The reply must hold at least six pipe-separated fields: 1 total, 2 drive count,
				// 3 cash, 4 invoice drives, 5 card; fewer fields throw inside onReceive.
				if (message.contains("TAGESJOURNAL|")) {
					String[] split = message.split("\\|");
					final String Tagesumsatz = split[1];
					final String drives = split[2];
					final String Rechnungsfahrt = split[4];
					final String Kreditkarte = split[5];
					final String Bar = split[3];
					final String bis = functions.getprefs("journalbis", getActivity());
					final String von = functions.getprefs("Logindatetime", getActivity());
					final String Beleg_Uhrzeit = functions.getprefs("Beleg_Uhrzeit", getActivity());
					String dtvon;
					String dtbis;
					// With Beleg_Uhrzeit set to "True" the full stored timestamps are shown;
					// otherwise only their first ten characters, e.g. "dd.MM.yyyy HH:mm:ss" is cut
					// to "dd.MM.yyyy".
					if(Beleg_Uhrzeit.equals("True")){
						dtvon = von;
						dtbis = bis;
					} else {
						dtvon = von.substring(0, 10);
						dtbis = bis.substring(0, 10);
					}
					
					// Only a short summary is shown; the full report is built and printed only if
					// the user presses JA.
					new AlertDialog.Builder(getActivity())
							.setTitle("Tagesumsatz drucken?")
							.setMessage(
									"Von: " + dtvon + "\nBis: " + dtbis
											+ "\nFahrten: " + drives
											+ "\nBruttoeinnahme(Bar): " + Bar)
							.setPositiveButton("JA",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {

												try {
													String msg = "";
													// Opens the printer connection for the configured
													// PRINTERTYPE; funk.getstream and funk.getsocket
													// below then refer to that connection.
													funk.connectprinter(
															functions
																	.getprefs(
																			"PRINTERTYPE",
																			getActivity()),
															getActivity());
													// Belegpreferenzen einlesen
													String name = functions
															.getprefs(
																	"Fullname",
																	getActivity());
													String hr;
													// The SPP-R200II printer type gets a shorter rule
													// line, and the amount columns below use one less
													// padding for it to match.
													if (functions
															.getprefs(
																	"PRINTERTYPE",
																	getActivity())
															.equals("SPP-R200II"))
														hr = "------------------------------------------";
													else
														hr = "----------------------------------------------";
													String newline = "\n";
													String feed = "\n\n\n\n";
													String leerzeichen = "                    ";
													String Wagennummer = functions
															.getprefs(
																	"Wagennummer",
																	getActivity());
													functions.getprefs("journalbis", getActivity());
													functions.getprefs("Logindatetime", getActivity());
													String dtvon;
													String dtbis;
													if(functions.getprefs("Beleg_Uhrzeit", getActivity()).equals("True")){
														// Reuses the von and bis values captured when the
														// broadcast arrived, so a journalbis change between
														// then and the tap does not affect the printout.
														dtvon = von;
														dtbis = bis;
													} else {
														dtvon = von.substring(0, 10);
														dtbis = bis.substring(0, 10);
													}													
													msg += newline + newline;
													msg += "Tagesumsatz"
															+ newline
															+ newline;
													msg += "Fahrername: "
															+ name + newline;
													msg += "Wagennummer: "
															+ Wagennummer
															+ newline + newline;
													msg += hr + newline;
													msg += "Zeitraum" + newline;
													msg += "Von: " + dtvon
															+ newline;
													msg += "Bis: " + dtbis
															+ newline;
													msg += "Anzahl der Fahrten: "
															+ drives
															+ newline
															+ hr + newline;
													// Right-aligns each amount: a value of length L gets
													// 19 − L spaces (20 − L on other printers), so
													// "123.45" gets 13 spaces and ends at the same
													// column as the others.
													if (functions
															.getprefs(
																	"PRINTERTYPE",
																	getActivity())
															.equals("SPP-R200II")) {
														msg += "Gesamteinnahme:        "
																+ leerzeichen
																		.substring(
																				0,
																				19 - Tagesumsatz
																						.length()) + Tagesumsatz + newline;
														// The deducted rows use one space less because a "-"
														// is printed before the value; a value longer than
														// the available padding makes substring throw, which
														// the outer catch reports as a print error.
														msg += "Rechnungsfahrt:        "
																+ leerzeichen
																		.substring(
																				0,
																				18 - Rechnungsfahrt
																						.length())
																+ "-"
																+ Rechnungsfahrt + newline;
														msg += "Kreditkarte:           "
																+ leerzeichen
																		.substring(
																				0,
																				18 - Kreditkarte
																						.length())
																+ "-"
																+ Kreditkarte + newline;
														msg += "Bar erhalten(Brutto):  "
																+ leerzeichen
																		.substring(
																				0,
																				19 - Bar
																						.length())
																+ Bar + newline;
													} else {
														msg += "Gesamteinnahme:        "
																+ leerzeichen
																		.substring(
																				0,
																				20 - Tagesumsatz
																						.length()) + Tagesumsatz + newline;
														msg += "Rechnungsfahrt:        "
																+ leerzeichen
																		.substring(
																				0,
																				19 - Rechnungsfahrt
																						.length())
																+ "-"
																+ Rechnungsfahrt + newline;
														msg += "Kreditkarte:           "
																+ leerzeichen
																		.substring(
																				0,
																				19 - Kreditkarte
																						.length())
																+ "-"
																+ Kreditkarte + newline;
														msg += "Bar erhalten(Brutto):  "
																+ leerzeichen
																		.substring(
																				0,
																				20 - Bar
																						.length())
																+ Bar + newline;
													}
													msg += hr + newline;
													msg += newline + newline;
													msg += feed;
													// Drucken
													funk.printtext(
															funk.getstream(), msg,
															getActivity());
													// jetzt beleg gedruckt
													// setzen
													funk.savetoprefs(
															"journalprinted",
															"1", getActivity());
													// Waits half a second before closing stream and
													// socket; a NullPointerException here, such as when
													// no stream was opened, is printed and ignored.
													try {
														Thread.sleep(500);
														funk.getstream().close();
														funk.getsocket().close();
													} catch (NullPointerException e) {
														System.out
																.println("sicher ist sicher");
													}
												} catch (Exception ex) {
													// Any failure from connecting, formatting or
													// printing ends here and shows the same print-error
													// dialog.
													funk.showinfo(
															"Druckfehler",
															"Der Tagesumsatz konnte nicht gedruckt werden, bitte überprüfen Sie Ihren Drucker und versuchen Sie es erneut.",
															getActivity());
													System.out.println(ex
															.toString());
												}
										}
									})
							.setNegativeButton("NEIN",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// kkeine Aktion
										}
									})
							.setIcon(android.R.drawable.ic_dialog_alert).show();
					// Dialogs do not block, so this line runs right after the dialog appears,
					// before the user answers.
					System.out.println(message + " erhalten -- jetzt muss gedruckt werden");
				} else if (message.contains("KASSASTAND|")) {
					// Needs at least seven fields; an empty total at index 1 becomes "00.00", and
					// the remaining amounts keep the same positions as in TAGESJOURNAL.
					String[] split = message.split("\\|");
					String umsatz;
					if (split[1].equals(""))
						umsatz = "00.00";
					else
						umsatz = split[1];
					final String Tagesumsatz = umsatz;
					final String drives = split[2];
					final String Bar = split[3];
					final String Rechnungsfahrt = split[4];
					final String Kreditkarte = split[5];
					String datum = split[6].substring(0, 10);
					Calendar c = Calendar.getInstance();
					int year = c.get(Calendar.YEAR);
					int month = c.get(Calendar.MONTH) + 1;
					int day = c.get(Calendar.DAY_OF_MONTH);
					int hour = c.get(Calendar.HOUR_OF_DAY);
					int minute = c.get(Calendar.MINUTE);
					int sek = c.get(Calendar.SECOND);
					String datumzeit;
					final String Beleg_Uhrzeit = functions.getprefs("Beleg_Uhrzeit", getActivity());
					// Uses the device's current time, zero-padded: day 5, month 3 become "05.03.";
					// "%02d" leaves a four-digit year unchanged, and the time is appended only
					// when Beleg_Uhrzeit is "True".
					if(Beleg_Uhrzeit.equals("True")){
						datumzeit = "" + String.format("%02d", day) + "."
								+ String.format("%02d", month) + "."
								+ String.format("%02d", year) + " "
								+ String.format("%02d", hour) + ":"
								+ String.format("%02d", minute) + ":"
								+ String.format("%02d", sek);
					} else {
						datumzeit = "" + String.format("%02d", day) + "."
								+ String.format("%02d", month) + "."
								+ String.format("%02d", year);	
					}
					
					// Final copy so the JA listener below can read the stamp built at receipt
					// time.
					final String dtime = datumzeit;
					
					new AlertDialog.Builder(getActivity())
							.setTitle("Kassastand drucken?")
							.setMessage(
									"Von: " + dtime
											+ "\nFahrten: " + drives
											+ "\nBruttoeinnahme(Bar): " + Bar)
							.setPositiveButton("JA",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
												try {
													String msg = "";
													funk.connectprinter(
															functions
																	.getprefs(
																			"PRINTERTYPE",
																			getActivity()),
															getActivity());

													// Re-read at print time to choose between the
													// "Datum/Zeit" and "Datum" labels, while dtime
													// itself was already formatted when the broadcast
													// arrived.
													String Beleg_Uhrzeit = functions
															.getprefs(
																	"Beleg_Uhrzeit",
																	getActivity());
													// Belegpreferenzen
													// einlesen
													String name = functions
															.getprefs(
																	"Fullname",
																	getActivity());
													String hr;
													if (functions
															.getprefs(
																	"PRINTERTYPE",
																	getActivity())
															.equals("SPP-R200II"))
														hr = "------------------------------------------";
													else
														hr = "----------------------------------------------";
													String newline = "\n";
													String feed = "\n\n\n\n";
													String leerzeichen = "                    ";
													String Wagennummer = functions
															.getprefs(
																	"Wagennummer",
																	getActivity());

													msg += newline + newline;
													msg += "Kassastand"
															+ newline
															+ newline;
													msg += "Fahrername: "
															+ name + newline;
													msg += "Wagennummer: "
															+ Wagennummer
															+ newline + newline;
													msg += hr + newline;

													if (Beleg_Uhrzeit
															.equals("True"))
														msg += "Datum/Zeit: "
																+ dtime
																+ newline;
													else
														msg += "Datum: "
																+ dtime
																+ newline;

													msg += "Anzahl der Fahrten: "
															+ drives
															+ newline
															+ hr + newline;
													// Same right-alignment widths as the Tagesumsatz
													// printout above: 19 or 18 spaces minus the value
													// length for SPP-R200II, 20 or 19 otherwise.
													if (functions
															.getprefs(
																	"PRINTERTYPE",
																	getActivity())
															.equals("SPP-R200II")) {
														msg += "Gesamteinnahme:        "
																+ leerzeichen
																		.substring(
																				0,
																				19 - Tagesumsatz
																						.length())
																+ Tagesumsatz
																+ newline;
														msg += "Rechnungsfahrt:        "
																+ leerzeichen
																		.substring(
																				0,
																				18 - Rechnungsfahrt
																						.length())
																+ "-"
																+ Rechnungsfahrt
																+ newline;
														msg += "Kreditkarte:           "
																+ leerzeichen
																		.substring(
																				0,
																				18 - Kreditkarte
																						.length())
																+ "-"
																+ Kreditkarte
																+ newline;
														msg += "Bar erhalten(Brutto):  "
																+ leerzeichen
																		.substring(
																				0,
																				19 - Bar
																						.length())
																+ Bar
																+ newline;
													} else {
														msg += "Gesamteinnahme:        "
																+ leerzeichen
																		.substring(
																				0,
																				20 - Tagesumsatz
																						.length())
																+ Tagesumsatz
																+ newline;
														msg += "Rechnungsfahrt:        "
																+ leerzeichen
																		.substring(
																				0,
																				19 - Rechnungsfahrt
																						.length())
																+ "-"
																+ Rechnungsfahrt
																+ newline;
														msg += "Kreditkarte:           "
																+ leerzeichen
																		.substring(
																				0,
																				19 - Kreditkarte
																						.length())
																+ "-"
																+ Kreditkarte
																+ newline;
														msg += "Bar erhalten(Brutto):  "
																+ leerzeichen
																		.substring(
																				0,
																				20 - Bar
																						.length())
																+ Bar
																+ newline;
													}
													msg += hr + newline;
													
													msg += newline + newline;
													msg += feed;
													// Drucken
													funk.printtext(
															funk.getstream(),
															msg,
															getActivity());
													// jetzt beleg gedruckt
													// setzen
													funk.savetoprefs(
															"journalprinted",
															"1",
															getActivity());
													try {
														Thread.sleep(500);
														funk.getstream()
																.close();
														funk.getsocket()
																.close();
													} catch (NullPointerException e) {
														System.out
																.println("sicher ist sicher");
													}
												} catch (Exception ex) {
													funk.showinfo(
															"Druckfehler",
															"Der Kassastand konnte nicht gedruckt werden, bitte überprüfen Sie Ihren Drucker und versuchen Sie es erneut.",
															getActivity());
													System.out.println(ex
															.toString());
												}
										}
									})
							.setNegativeButton("NEIN",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// kkeine Aktion
										}
									})
							.setIcon(android.R.drawable.ic_dialog_alert).show();
				} else if (message.contains("KASSASTANDBAR|")) {
					// Carries the bare cash total in field 1; commas become dots, so "123,45" is
					// stored and shown as "123.45".
					try {
						// Posted to the UI thread to hide the loading overlay.
						getActivity().runOnUiThread(new Runnable() {
							public void run() {	
								loadingview.setVisibility(View.INVISIBLE);
							}
						});	
						String[] split=message.split("\\|");
						// Caches the total for getView and for the SENDTAGESABSCHLUSSNEU message,
						// then updates the visible cash view in the accent colour.
						funk.savetoprefs("kassastandtemp", split[1].replace(",", "."), getActivity());
						TextView bareinnahme= (TextView) getActivity().findViewById(R.id.kassastand);
						bareinnahme.setText("EUR " + split[1].replace(",", "."));
						bareinnahme.setTextColor(Color.parseColor("#336633"));
					} catch (Exception ex) {
						System.out.println("Fehler bei BARKassastand: "
								+ ex.toString());
					}

				} else if (message.equals("SENDTAGESABSCHLUSSOK")) {
					try {
						Toast.makeText(getActivity(),
								"Tagesabschluss erfolgreich", Toast.LENGTH_LONG)
								.show();
						kassastandbackground downloadTask = new kassastandbackground(
								getActivity());
						downloadTask.execute("");
					} catch (Exception ex) {
						System.out.println("Fehler bei BARKassastand: "
								+ ex.toString());
					}
				} else if (message.equals("BELEGNR|WRONG")) {
					// wird hier ignoriert
				} else if (message.equals("CLIENTOFFLINE")) {
					try {
					System.out
						.println("CLIENTOFFLINE * ****************************");
					TextView kassatext= (TextView) getActivity().findViewById(R.id.kassastand);
					kassatext.setTextColor(Color.RED);
					// getChildAt counts visible child views rather than adapter positions, and it
					// relies on the rows appearing in the toarray order from the top.
					ListView lv=(ListView) getActivity().findViewById(R.id.listView1);		
					lv.getChildAt(0).setBackgroundColor(Color.LTGRAY);
					lv.getChildAt(1).setBackgroundColor(Color.LTGRAY);
					lv.getChildAt(2).setBackgroundColor(Color.LTGRAY);
					lv.getChildAt(3).setBackgroundColor(Color.LTGRAY);
					lv.getChildAt(4).setBackgroundColor(Color.LTGRAY);
					lv.getChildAt(0).setOnClickListener(new OnClickListener() {
						 
							@Override							
							public void onClick(View arg0) {
								showofflinealert("Kassastand","Bitte verbinden Sie Ihr Gerät mit dem Internet um den Kassastand abfragen zu können");
							} 
						});
					lv.getChildAt(1).setOnClickListener(new OnClickListener() {
						 
							@Override							
							public void onClick(View arg0) {
									System.out.println("Offline und geclicked");
									showofflinealert("Tagesabschluss","Bitte verbinden Sie Ihr Gerät mit dem Internet um einen Tagesabschluss zu machen");
							} 
					});
					lv.getChildAt(2).setOnClickListener(new OnClickListener() {
						 
							@Override							
							public void onClick(View arg0) {
									System.out.println("Offline und geclicked");
									showofflinealert("Belegkopien","Bitte verbinden Sie Ihr Gerät mit dem Internet um eine Belegkopie zu drucken");	
							} 
					});
					lv.getChildAt(3).setOnClickListener(new OnClickListener() {
						 
							@Override							
							public void onClick(View arg0) {
									System.out.println("Offline und geclicked");
									showofflinealert("Lieferscheinkopie","Bitte verbinden Sie Ihr Gerät mit dem Internet um eine Lieferscheinkopie zu drucken");
							} 
						});
					lv.getChildAt(4).setOnClickListener(new OnClickListener() {
						 
							@Override							
							public void onClick(View arg0) {
									System.out.println("Offline und geclicked");
									showofflinealert("Einstellungen laden","Bitte verbinden Sie Ihr Gerät mit dem Internet um die neuen Einstellungen laden zu können");
									} 
								});
					}catch (Exception rr){
						System.out.println("Fehler bei Listview: " + rr.toString());	
					}


				} else if (message.contains("CLIENTONLINE")) {
					try {
						ListView lv=(ListView) getActivity().findViewById(R.id.listView1);		
						lv.getChildAt(0).setBackgroundColor(Color.TRANSPARENT);
						lv.getChildAt(1).setBackgroundColor(Color.TRANSPARENT);
						lv.getChildAt(2).setBackgroundColor(Color.TRANSPARENT);
						lv.getChildAt(3).setBackgroundColor(Color.TRANSPARENT);
						lv.getChildAt(4).setBackgroundColor(Color.TRANSPARENT);
						System.out.println(funk.getprefint("Belegnr", getActivity()) + " <-- Belegnummer");
						int belegnummer = funk.getprefint("Belegnr", getActivity());
						// Built from the receiver's context; the Belegnr minus one value follows
						// the same rule as the other cash requests.
						TCPclient.sendMessage("GETKASSASTANDBARNEU|"
								+ functions.getprefs("Referenz_id", context) + "|"
								+ funk.getprefint("Fahrer_id", context) + "|"
								+ functions.getprefs("Logindatetime", context) + "|"
								+ (belegnummer - 1));

								// Row 0 listener mirrors the Kassastand branch of onItemClick.
								lv.getChildAt(0).setOnClickListener(new OnClickListener() {
									 
									@Override							
									public void onClick(View arg0) {
										try {
											int belegnummer = funk.getprefint("Belegnr",
													getActivity());
											TCPclient.sendMessage("GETKASSASTANDNEU|"
													+ functions.getprefs("Referenz_id",
															getActivity()) + "|"
													+ funk.getprefint("Fahrer_id",
															getActivity()) + "|"
													+ functions.getprefs("Logindatetime",
															getActivity()) + "|"
													+ (belegnummer - 1));
										} catch (Exception ex) {
											System.out
													.println("Fehler bei BARKassastand: "
															+ ex.toString());
										}
									} 
								});
								// Row 1 listener mirrors the Tagesabschluss confirmation and
								// request.
								lv.getChildAt(1).setOnClickListener(new OnClickListener() {
									 
									@Override							
									public void onClick(View arg0) {
											new AlertDialog.Builder(getActivity())
													.setTitle("Tagesabschluss")
													.setMessage(
															"Sind Sie sicher dass Sie den Tagesabschluss machen wollen?\n"
																	+ "Haben Sie Ihren Kassastand gedruckt?\n"
																	+ "Danach haben Sie keinen Zugriff auf den Umsatz mehr!")
													.setPositiveButton("JA",
															new DialogInterface.OnClickListener() {
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																	int belegnummer = funk
																			.getprefint(
																					"Belegnr",
																					getActivity());
																	funk.savetoprefs("journalbis", new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date()), getActivity());
																	TCPclient.sendMessage("SENDTAGESABSCHLUSSNEU|"
																			+ functions
																					.getprefs(
																							"Referenz_id",
																							getActivity())
																			+ "|"
																			+ funk.getprefint(
																					"Fahrer_id",
																					getActivity())
																			+ "|"
																			+ functions
																					.getprefs(
																							"kassastandtemp",
																							getActivity())
																			+ "|"
																			+ (belegnummer - 1));
																}
															})
													.setNegativeButton("NEIN",
															new DialogInterface.OnClickListener() {
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																	// kkeine Aktion
																}
															})
													.setIcon(
															android.R.drawable.ic_dialog_alert)
													.show();
									} 
									});
									// Rows 2 and 3 again open the copy activities.
									lv.getChildAt(2).setOnClickListener(new OnClickListener() {
										 
										@Override							
										public void onClick(View arg0) {
												Intent belegeintent = new Intent(getActivity(),
												Extras_Belege.class);
										getActivity().startActivity(belegeintent);
										} 
									});
									lv.getChildAt(3).setOnClickListener(new OnClickListener() {
									 
										@Override							
										public void onClick(View arg0) {
											Intent lieferscheineintent = new Intent(getActivity(),
											Extras_Lieferscheine.class);
									getActivity().startActivity(lieferscheineintent);
									} 
								});
								// Row 4 listener sends only the first four of the requests the
								// item-click version sends, under the same non-empty check.
								lv.getChildAt(4).setOnClickListener(new OnClickListener() {
								 
									@Override							
									public void onClick(View arg0) {
										loadingview.setVisibility(View.VISIBLE);
								String refid = functions.getprefs("Referenz_id",
										getActivity());
								functions.getprefs("Wagenid",
										getActivity());
								String verband_id = functions.getprefs("Verband_id",
										getActivity());
								funk.getprefint("Fahrer_id", getActivity());
								functions.getprefs("kmbemerkung",
										getActivity());
								String company_id = functions.getprefs("COMPANY_ID",
										getActivity());
								if (!refid.equals("") && !verband_id.equals("")
										&& !company_id.equals("")) {
									TCPclient.sendMessage("GETPREFS|"
											+ functions.getprefs("IMEI", getActivity()));
									System.out.println("Get Printer wird gesendet "
											+ refid);
									TCPclient.sendMessage("GETPRINTERNEW|"
											+ functions.getprefs("IMEI", getActivity()));
									TCPclient.sendMessage("SHOWPERCENTTEXT|" + refid);
									TCPclient.sendMessage("GETVERSION|");
								}
							} 
							});
							// Row 5 listener repeats the Abmelden flow from onItemClick, including
							// the end_km_anzeigen switch and the relaunch.
							lv.getChildAt(5).setOnClickListener(new OnClickListener() {
							 
								@Override							
								public void onClick(View arg0) {
										new AlertDialog.Builder(getActivity())
												.setTitle("Abmelden")
												.setMessage(
														"Wollen Sie sich abmelden?")
												.setPositiveButton("JA",
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																System.out.println("********************** KM: "+functions.getprefs("end_km_anzeigen", getActivity()));

																if(!functions.getprefs("end_km_anzeigen", getActivity()).equals("True")){
																	System.out.println("*'*'*'*'*'*' Sind wir trotzdem hier???");
																	Calendar c = Calendar.getInstance();
																	int year = c.get(Calendar.YEAR);
																	int month = c.get(Calendar.MONTH) + 1;
																	int day = c.get(Calendar.DAY_OF_MONTH);
																	int hour = c
																			.get(Calendar.HOUR_OF_DAY);
																	int minute = c
																			.get(Calendar.MINUTE);
																	int sek = c
																			.get(Calendar.SECOND);
																	String belegdatetime = day
																			+ "."
																			+ month
																			+ "."
																			+ year
																			+ " "
																			+ hour
																			+ ":"
																			+ minute
																			+ ":"
																			+ sek;								
																	TCPclient
																			.sendMessage("JOURNALLOGOUT|"
																					+ functions
																							.getprefs(
																									"Referenz_id",
																									getActivity())
																					+ "|"
																					+ funk.getprefint(
																							"Fahrer_id",
																							getActivity())
																					+ "|"
																					+ functions.getprefs("Wagenid", 
																					getActivity()) + "|" + belegdatetime);
																	// Reseten der Prefs
																	funk.saveprefint("Fahrer_id", 0,
																			getActivity());
																	;
																	funk.savetoprefs("Wagenid", "",
																			getActivity());
																	;
																	funk.savetoprefs("Fullname",
																			"", getActivity());
																	;
																	funk.savetoprefs(
																			"Unternehmername", "",
																			getActivity());
																	;
																	funk.savetoprefs(
																			"Unternehmeradresse",
																			"", getActivity());
																	;
																	funk.savetoprefs("ATUnummer",
																			"", getActivity());
																	;
																	funk.savetoprefs(
																			"Referenz_id", "",
																			getActivity());
																	;
																	funk.savetoprefs("Fahrtyp_id",
																			"", getActivity());
																	;
																	funk.savetoprefs(
																			"Fahrtyp_bezeichnung",
																			"", getActivity());
																	;
																	funk.savetoprefs(
																			"Fahrtyp_mwst", "",
																			getActivity());
																	;
																	funk.savetoprefs("Wagennummer",
																			"", getActivity());
																	;
																	funk.savetoprefs("Verband_id",
																			"", getActivity());
																	;
																	funk.savetoprefs("tempkunde",
																			"", getActivity());
																	;
																	funk.savetoprefs("tempbetrag",
																			"", getActivity());
																	;
																	funk.savetoprefs("temptext",
																			"", getActivity());
																	;
																	funk.savetoprefs("tempproz",
																			"", getActivity());
																	;
																	funk.savetoprefs(
																			"splitcustomer", "",
																			getActivity());
																	;
																	funk.savetoprefs(
																			"splittemptext", "",
																			getActivity());
																	;
																	funk.savetoprefs(
																			"splittempgesamt", "",
																			getActivity());
																	;
																	funk.savetoprefs(
																			"splittemperhalten",
																			"", getActivity());
																	;
																	funk.savetoprefs(
																			"splittempkunde", "",
																			getActivity());
																	;
																	funk.savetoprefs(
																			"splittempproz", "",
																			getActivity());
																	;

																	funk.savetoprefs("kmbemerkung",
																			"", getActivity());
																	;
																	// First Login zuruecksetzen
																	funk.savetoprefs("firstlogin",
																			"False", getActivity());
																	;
																	funk.savetoprefs(
																			"Logindatetime", "",
																			getActivity());
																	;
																	// Journal auf nicht gedruckt setzen
																	funk.savetoprefs(
																			"journalprinted", "0",
																			getActivity());
																	;
																	Intent intent = new Intent();
																	intent.setAction(mBroadcastStringAction);
																	intent.putExtra("tcpmessage",
																			"unregister");
																	getActivity().sendBroadcast(
																			intent);
																	getActivity()
																			.unregisterReceiver(
																					mReceiver);
																	// Kurz warten, dann App neu starten
																	try {
																		Thread.sleep(100);
																	} catch (InterruptedException e) {
																		System.out.println("Fehler bei Thread: "
																				+ e.toString());
																	}
																	Intent i = getActivity()
																			.getBaseContext()
																			.getPackageManager()
																			.getLaunchIntentForPackage(
																					getActivity()
																							.getBaseContext()
																							.getPackageName());
																	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
																	startActivity(i);
																} else {
																	showdialog(functions.getprefs("end_km_zahl", getActivity()), functions.getprefs("end_km_text", getActivity()));
																}
															}
														})
												.setNegativeButton("NEIN",
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																// kkeine Aktion
															}
														})
												.setIcon(android.R.drawable.ic_dialog_alert).show();
							} 
							});
							// Row 6 listener re-reads the version name itself and shows the same
							// recoloured change-note dialog.
							lv.getChildAt(6).setOnClickListener(new OnClickListener() {
							 
								@Override							
								public void onClick(View arg0) {
									try {
										AlertDialog.Builder b = new AlertDialog.Builder(
												getActivity());
										String versionName = "";
										try {
											versionName = getActivity().
															getPackageManager().
															getPackageInfo(getActivity().getPackageName(), 0).versionName;
										} catch (PackageManager.NameNotFoundException e) {
											e.printStackTrace();
										}
										b.setTitle("Version: " + versionName);
										b.setMessage("Monats/Jahresbelege werden automatisch generiert\n"
												+ "Stabilitätsverbesserungen");
										b.setPositiveButton("OK",
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog,
															int which) {
													}
												});
										b.setIcon(R.drawable.logo);
										AlertDialog dialog = b.create();
										// show it
										dialog.show();
										 int dividerId = dialog.getContext().getResources()         
										.getIdentifier("android:id/titleDivider", null, null);                          				
										View divider = dialog.findViewById(dividerId);                               				
										divider.setBackgroundColor(Color.parseColor("#336633"));                     				
										int textViewId = dialog.getContext().getResources()
												.getIdentifier("android:id/alertTitle", null, null);                             				
										TextView tv = (TextView) dialog.findViewById(textViewId);                    				
										tv.setTextColor(Color.parseColor("#336633"));
									} catch (Exception ex) {
										System.out.println("Tagesabschluss FEhler: "
												+ ex.toString());
									}
								}
									});
					} catch (Exception dd){
						System.out.println("Fehler bei Listview: " + dd.toString());	
					}
				} 
			}

		}

	};
	/**
	 * Unbinds the service and unregisters the receiver; after an Abmelden path has already
	 * unregistered it, the second call throws and is caught here.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		doUnbindService();
		System.out.println("ONDESlJKLJLKÖJÖLJKL");
		try {
		getActivity().unregisterReceiver(mReceiver);
		} catch (Exception e) {
			System.out.println("Receiver schon deregistriert");
		}
	}	
	
	/**
	 * Receives the binder from TCPService, which is cast to TCPService.LocalBinder, so the service
	 * has to run in this app's process.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder iservice) {
			System.out.println("Zum Service wird nun connected im LOGIN");
			TCPclient = ((TCPService.LocalBinder) iservice).getService();
			System.out.println("erfolgreich connected in LOGIN");
			try {
				// First moment TCPclient is usable, so the initial cash-total request starts here.
				kassastandbackground downloadTask = new kassastandbackground(
						getActivity());
				downloadTask.execute("");
			} catch (Exception ex) {
				System.out.println("Fehler bei BARKassastand: " + ex.toString());
			}
		}
 
		@Override
		public void onServiceDisconnected(ComponentName arg0) {                                                                              
			// Clearing the reference makes later sends throw, and those throws are caught by the
			// callers' try blocks.
			TCPclient = null;
		}

	};
 
	private IntentFilter mIntentFilter;
	/**
	 * Action shared by the service's reply broadcasts and the "unregister" broadcast sent on
	 * Abmelden.
	 */
	public final static String mBroadcastStringAction = "com.example.printer.TCPbroadcast";
 
 
	
	/**
	 * Requests a binding with BIND_AUTO_CREATE, which also starts the service if needed; the
	 * branch below runs only when this instance already holds a connected TCPclient, for instance
	 * when the view is recreated.
	 */
	private void doBindService() {
		getActivity().bindService(new Intent(getActivity(), TCPService.class),
				mConnection, Context.BIND_AUTO_CREATE);
		mIsBound = true;
		System.out.println("Vor bindservice - Tab 4");
		if (TCPclient != null) {
			System.out.println("In bindservice");
			TCPclient.IsBoundable();
			try {
				kassastandbackground downloadTask = new kassastandbackground(
						getActivity());
				downloadTask.execute("");
			} catch (Exception ex) {
				System.out.println("Fehler bei BARKassastand: " + ex.toString());
			}

		}
	}
 
	/**
	 * Unbinds only if a bind was requested, then clears the flag so a second call does nothing.
	 */
	private void doUnbindService() {
		if (mIsBound) {
			System.out.println("Service wird geschlossen");
			// Detach our existing connection.
			getActivity().unbindService(mConnection);
			mIsBound = false;
		}
	}
	
	
	/**
	 * Sends the bare cash-total request from a background thread; its string arguments and result
	 * are unused, and the outer context is kept only for preference reads.
	 */
	public class kassastandbackground extends AsyncTask<String, Integer, String> {
 
		private Context context;
 
		public kassastandbackground(Context context) {
			this.context = context;
		}
 
		@Override
		protected String doInBackground(String... sUrl) {
			try {
				// View changes must run on the UI thread, so showing the overlay is posted to
				// rootView.
				rootView.post(new Runnable() {
					public void run() {
						loadingview.setVisibility(View.VISIBLE);
					}
				});
				System.out.println(funk.getprefint("Belegnr", getActivity()) + " <-- Belegnummer");
				int belegnummer = funk.getprefint("Belegnr", getActivity());
				System.out.println("GETKASSASTANDBARNEU|"
						+ functions.getprefs("Referenz_id", context) + "|"
						+ funk.getprefint("Fahrer_id", context) + "|"
						+ functions.getprefs("Logindatetime", context) + "|"
						+ (belegnummer - 1));
				// Format: GETKASSASTANDBARNEU|Referenz_id|Fahrer_id|Logindatetime|Belegnr minus
				// one; a null TCPclient throws into the catch below.
				TCPclient.sendMessage("GETKASSASTANDBARNEU|"
						+ functions.getprefs("Referenz_id", context) + "|"
						+ funk.getprefint("Fahrer_id", context) + "|"
						+ functions.getprefs("Logindatetime", context) + "|"
						+ (belegnummer - 1));
			} catch (Exception e) {
				System.out.println("Fehler beim lesen des files "+e.toString());
			}
			return "";
		}
	}

	/**
	 * Closes the printer stream and socket held by funk; any exception, including one from a
	 * missing connection, is caught and only produces an empty log line.
	 */
	void closeBT() throws IOException {
		try {
			funk.getstream().close();
			funk.getsocket().close();
		} catch(NullPointerException e) {
			System.out.println();
		} catch (Exception e) {
			System.out.println();
		}

	}
	/**
	 * Hides the soft keyboard when the fragment comes back, if some view in the activity still has
	 * focus.
	 */
	@Override
	public void onResume(){ 
		super.onResume();
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (getActivity().getCurrentFocus() != null) {
					imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
				}
				// Hide if not visible, not force hiding the soft keyboard
			}
			
			@Override
			public void onPause(){
				super.onPause();
				// Keeps the keyboard hidden for the activity's window while this fragment is
				// paused.
				getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				// Hide the keyboard
			}

 
	/**
	 * Scans every running service reported by ActivityManager and returns true on the first whose
	 * class name equals the TCPService name, false otherwise.
	 */
	private boolean isMyServiceRunning() {
		ActivityManager manager = (ActivityManager) getActivity()
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if ("com.example.printer.TCPService".equals(service.service
					.getClassName())) {
 
				return true;
			}
		}
		return false;
	}
 
	
	/**
	 * Shows a one-button alert with the given title and text.
	 */
	public void showofflinealert(String Title, String Text) {
	new AlertDialog.Builder(getActivity()).setTitle(Title)
	.setMessage(Text)
	.setPositiveButton("OK",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					// kkeine Aktion
				}
			})
	.setIcon(android.R.drawable.ic_dialog_alert)
	.show();
}	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	/**
	 * Collects a required value before sign-off; keyboard "True" selects a decimal number pad,
	 * anything else plain text, and text is the prompt.
	 */
	public void showdialog(String keyboard, String text) {
		final EditText input = new EditText(getActivity());
		input.setHint("");	
		System.out.println("Keyboardwert: "+keyboard);
		if(keyboard.equals("True")) {
			System.out.println("Jep hier");
			input.setInputType(InputType.TYPE_CLASS_NUMBER| InputType.TYPE_NUMBER_FLAG_DECIMAL);
		} else {
			System.out.println("nein hier");
			input.setInputType(InputType.TYPE_CLASS_TEXT);
		}		
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		b.setTitle("Dateneingabe");
		b.setView(input);
		b.setMessage(text);
		b.setPositiveButton("Speichern",
				new DialogInterface.OnClickListener() {
			@Override
			public
			void onClick(DialogInterface dialog, int which) {
				String meingrund=input.getText().toString();
				// An empty entry reopens a new dialog with freshly read preferences, so the user
				// cannot leave without entering something.
				if(meingrund.equals("")){
					showdialog(functions.getprefs("end_km_zahl", getActivity()), functions.getprefs("end_km_text", getActivity()));
				} else {
					Calendar c = Calendar.getInstance();
					int year = c.get(Calendar.YEAR);
					int month = c.get(Calendar.MONTH) + 1;
					int day = c.get(Calendar.DAY_OF_MONTH);
					int hour = c
							.get(Calendar.HOUR_OF_DAY);
					int minute = c
							.get(Calendar.MINUTE);
					int sek = c
							.get(Calendar.SECOND);
					// Same unpadded timestamp as the direct path, e.g. "5.3.<year> 9:7:3".
					String belegdatetime = day
							+ "."
							+ month
							+ "."
							+ year
							+ " "
							+ hour
							+ ":"
							+ minute
							+ ":"
							+ sek;							
					// Like JOURNALLOGOUT but with the entered value appended as a fifth field,
					// sent before the preferences it reads are cleared.
					TCPclient
							.sendMessage("JOURNALLOGOUTNEU|"
									+ functions
											.getprefs(
													"Referenz_id",
													getActivity())
									+ "|"
									+ funk.getprefint(
											"Fahrer_id",
											getActivity())
									+ "|"
									+ functions
											.getprefs(
													"Wagenid",
													getActivity())
									+ "|"
									+ belegdatetime
									+ "|"
									+ meingrund);
					// Reseten der Prefs
					funk.saveprefint("Fahrer_id", 0,
							getActivity());
					;
					funk.savetoprefs("Wagenid", "",
							getActivity());
					;
					funk.savetoprefs("Fullname",
							"", getActivity());
					;
					funk.savetoprefs(
							"Unternehmername", "",
							getActivity());
					;
					funk.savetoprefs(
							"Unternehmeradresse",
							"", getActivity());
					;
					funk.savetoprefs("ATUnummer",
							"", getActivity());
					;
					funk.savetoprefs(
							"Referenz_id", "",
							getActivity());
					;
					funk.savetoprefs("Fahrtyp_id",
							"", getActivity());
					;
					funk.savetoprefs(
							"Fahrtyp_bezeichnung",
							"", getActivity());
					;
					funk.savetoprefs(
							"Fahrtyp_mwst", "",
							getActivity());
					;
					funk.savetoprefs("Wagennummer",
							"", getActivity());
					;
					funk.savetoprefs("Verband_id",
							"", getActivity());
					;
					funk.savetoprefs("tempkunde",
							"", getActivity());
					;
					funk.savetoprefs("tempbetrag",
							"", getActivity());
					;
					funk.savetoprefs("temptext",
							"", getActivity());
					;
					funk.savetoprefs("tempproz",
							"", getActivity());
					;
					funk.savetoprefs(
							"splitcustomer", "",
							getActivity());
					;
					funk.savetoprefs(
							"splittemptext", "",
							getActivity());
					;
					funk.savetoprefs(
							"splittempgesamt", "",
							getActivity());
					;
					funk.savetoprefs(
							"splittemperhalten",
							"", getActivity());
					;
					funk.savetoprefs(
							"splittempkunde", "",
							getActivity());
					;
					funk.savetoprefs(
							"splittempproz", "",
							getActivity());
					;

					funk.savetoprefs("kmbemerkung",
							"", getActivity());
					// Also clears the end_km preferences, so the next Abmelden takes the direct
					// path until they are set again.
					funk.savetoprefs("end_km_anzeigen", "", getActivity());
					funk.savetoprefs("end_km_zahl", "", getActivity());
					funk.savetoprefs("end_km_text", "", getActivity());		
					;
					// First Login zuruecksetzen
					funk.savetoprefs("firstlogin",
							"False", getActivity());
					;
					funk.savetoprefs(
							"Logindatetime", "",
							getActivity());
					;
					// Journal auf nicht gedruckt setzen
					funk.savetoprefs(
							"journalprinted", "0",
							getActivity());
					;
					// Same shutdown as the direct path: the "unregister" broadcast, removal of
					// mReceiver, a short pause and a relaunch from the launch intent.
					Intent intent = new Intent();
					intent.setAction(mBroadcastStringAction);
					intent.putExtra("tcpmessage",
							"unregister");
					getActivity().sendBroadcast(
							intent);
					getActivity()
							.unregisterReceiver(
									mReceiver);
					// Kurz warten, dann App neu starten
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						System.out.println("Fehler bei Thread: "
								+ e.toString());
					}
					Intent i = getActivity()
							.getBaseContext()
							.getPackageManager()
							.getLaunchIntentForPackage(
									getActivity()
											.getBaseContext()
											.getPackageName());
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(i);
				}
			}
		});
		// Not cancelable, so back or an outside tap cannot close it; only Speichern dismisses it.
		b.setCancelable(false);
		b.setIcon(android.R.drawable.ic_dialog_info);
		final AlertDialog	dialog = b.create();
		// Opens the soft keyboard together with the dialog so the input field can be typed into at
		// once.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
	}


}
