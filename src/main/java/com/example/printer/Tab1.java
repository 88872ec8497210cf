/*
 * Runs the receipt-entry screen of a cash register: the user fills in an amount, tax rate,
 * customer text and card flag, and sendData turns them into printable receipt text, a
 * pipe-delimited server record and an underscore-joined QR payload. sendData posts that payload as
 * JSON to a remote signing endpoint through the getrkonline task. getrkonline appends a signature
 * (or a fallback marker) to qrstring and then calls printdata. printdata prints, logs and sends
 * the record over the bound TCPService, advances the receipt counter and resets the form. The
 * fields fullstring, printmsg, qrstring, BelegsSignatur, signaturstatus, betragaes and belegnummer
 * carry one receipt from sendData to printdata, so only one receipt may be in flight; saveprint
 * stays unclickable until it finishes. datareceiver fills the form from broadcasts sent by other
 * screens.
 */
package com.example.printer;

import android.app.AlarmManager;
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
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zj.btsdk.BluetoothService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.text.DecimalFormat;
import java.util.Calendar;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.net.ssl.HttpsURLConnection;

import jpos.profile.JposDevCats;

import org.json.JSONException;
import org.json.JSONObject;

import vcab.cash.R;

/**
 * Fragment that owns the form widgets, the per-receipt state shared between sendData, getrkonline
 * and printdata, the clock Handler, the TCPService binding and the broadcast receiver.
 */
public class Tab1 extends Fragment implements View.OnClickListener {

	private EditText betrag;
	private EditText kundentext;
	private EditText text;
	private Button art;
	private Button kk;
	private Button saveprint;

	/**
	 * Pipe-delimited record for the server. sendData builds it, printdata appends the signature,
	 * QR, status and betragaes fields, and it is reset to "" once sent. The print-error dialog
	 * tests it for emptiness before resending.
	 */
	private String fullstring;

	private Button prozent;
	private Button storno;
	/**
	 * Static, so every Tab1 instance shares the same helper object, including the printer stream
	 * and socket that printdata and closeBT close.
	 */
	static final functions funk = new functions();
	/**
	 * Set in mConnection.onServiceConnected and cleared in onServiceDisconnected; printdata calls
	 * sendMessage on it, so it must be connected before a receipt is printed.
	 */
	public TCPService TCPclient;
	boolean mIsBound;
	private String cacheforservice = "";

	private int brightness = 50;
	private int compress = 1;
	ESCPos btprint = new ESCPos();
	String atrust = "_R1-AT1";
	String kassenid = "";
	String dtime = "";
	/**
	 * Exactly one of the five B_Satz strings receives the gross amount of the current receipt,
	 * comma-decimal, and the other four become "0,00". Any rate other than 20, 13, 10 or 0,
	 * including "SP", lands in B_Satz_Besonders.
	 */
	String B_Satz_20 = "";
	String B_Satz_10 = "";
	String B_Satz_13 = "";
	String B_Satz_0 = "";
	String B_Satz_Besonders = "";
	String Stand_umsatzzaehler = "";
	String Zertifikatsseriennummer = "";
	String Sig_vorheriger_Beleg = "";
	String Belegnummer_gesamt = "";
	/**
	 * Filled by getrkonline, from the signing response or from the encoded fallback text, and
	 * appended to fullstring in printdata.
	 */
	String BelegsSignatur = "";
	/**
	 * Value handed to encryptCTR in sendData; it stays 0 until the start receipt has been printed,
	 * and printdata appends it as the last record field.
	 */
	long betragaes = 0;
	/**
	 * Reset to 0 at the start of sendData and set to 1 when the signing request fails or its
	 * response carries no signature; printdata writes it into the record.
	 */
	int signaturstatus = 0;
	
	//TextViews für Tageszeit und Datum
	private TextView time;
	private TextView date;

	TextView pickcustomer;

	// BroadcastReceiver Starten
	private IntentFilter mIntentFilter;
	/**
	 * Set only by a SPLITDRIVE broadcast. Splitwert1/Splitwert2 act as weights that divide the
	 * gross amount, and Splitproz1/Splitproz2 are the percent rates applied to each share.
	 */
	double Splitproz1 = 0;
	double Splitwert1 = 0;
	double Splitproz2 = 0;
	double Splitwert2 = 0;
	/**
	 * Read from the "Belegnr" preference at the start of sendData; printdata (or the print-error
	 * dialog) stores the next value after the receipt is sent.
	 */
	int belegnummer = 0;
	/**
	 * Action string registered in onCreateView; only broadcasts with exactly this action reach
	 * datareceiver.
	 */
	public static final String mBroadcastStringAction = "com.example.printer.databroadcast";

	private JposDevCats.POSPrinter posPrinter;
	BluetoothAdapter mBluetoothAdapter;
	BluetoothService mService = null;
	BluetoothDevice con_dev = null;
	String printmsg = "";
	// Wird gesetzt wenn der Startbon gedruckt wird
	boolean printstartbeleg = false;
	// Startbon-Hinweise werden nur einmal angezeigt
	boolean showstartpopup = true;
	/**
	 * Both popup flags are instance fields, so "only once" holds per fragment instance; a new Tab1
	 * shows the dialogs again while the preference is still not "True".
	 */
	boolean showstartbonpopup = true;
	/**
	 * Starts as the atrust prefix; sendData rebuilds it for each receipt and getrkonline appends
	 * the signature part.
	 */
	String qrstring = atrust;

	// Handler für Uhr
	private Handler mHandler;
	private int mInterval = 1000; // 1000 Milliseconds = 1Sekunde

	/**
	 * Binds the service, starts the clock, registers the receiver, wires the buttons, loads the
	 * defaults and, while no start receipt has been printed, offers to print one.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View V = inflater.inflate(R.layout.tab1, container, false);

		// Binding is asynchronous, so TCPclient is still null when this returns and is set later
		// in mConnection.
		doBindService();

		funk.savetoprefs("ispressed", "0", getActivity());

		
		try {
			Calendar c = Calendar.getInstance();
		    c.set(2013,8,15,12,34,56);
		    AlarmManager am = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
		    am.setTime(c.getTimeInMillis());
		} catch(Exception e1) {
			Log.d("ERROR Systemzeit",e1.toString());
		}
		
		date = (TextView) V.findViewById(R.id.textView6);
		time = (TextView) V.findViewById(R.id.textView7);

		pickcustomer = (TextView) V.findViewById(R.id.textView3);
		pickcustomer.setBackgroundColor(Color.parseColor("#336633"));
		pickcustomer.setTextColor(Color.parseColor("#ffffff"));
		
		pickcustomer.setOnClickListener(this);

		// The Handler must exist before startRepeatingTask, because the first run re-posts through
		// it and writes into date/time, which are looked up above.
		mHandler = new Handler();
		startRepeatingTask();
	

		

		// IntentFilter und BroadcastFilter für EinstellungsData Starten
		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(mBroadcastStringAction);
		// Matched by unregisterReceiver in onDestroyView; the two calls must stay paired.
		getActivity().registerReceiver(datareceiver, mIntentFilter);

		betrag = (EditText) V.findViewById(R.id.editText1);
		kundentext = (EditText) V.findViewById(R.id.editText2);
		text = (EditText) V.findViewById(R.id.editText3);

		art = (Button) V.findViewById(R.id.button1);
		art.setBackgroundColor(Color.parseColor("#336633"));
		art.setTextColor(Color.parseColor("#ffffff"));

		saveprint = (Button) V.findViewById(R.id.button7);
		saveprint.setBackgroundColor(Color.parseColor("#336633"));
		saveprint.setTextColor(Color.parseColor("#ffffff"));

		prozent = (Button) V.findViewById(R.id.prozent);
		kk = (Button) V.findViewById(R.id.button2);
		storno = (Button) V.findViewById(R.id.button6);

		saveprint.setOnClickListener(this);
		art.setOnClickListener(this);
		kk.setOnClickListener(this);
		storno.setOnClickListener(this);
		prozent.setOnClickListener(this);

		TextView wagennr = (TextView) V.findViewById(R.id.wagennr);
		TextView fahrername = (TextView) V.findViewById(R.id.fahrername);

		String wnr = functions.getprefs("Wagennummer", getActivity());
		String fahrname = functions.getprefs("Fullname", getActivity());

		wagennr.setText(wnr);
		fahrername.setText(fahrname);

		// Runs after every widget lookup because it writes into art, prozent, kk and the three
		// EditTexts.
		setdeflayout();

		// Compared with the exact string "False": if the preference holds anything else, such as
		// "", this dialog is skipped but the hint below still appears because the value is not
		// "True".
		if (functions.getprefs("startbon_gedruckt", getActivity()).equals("False")) {
			if (showstartbonpopup == true) {
				showstartbonpopup = false;
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("STARTBON")
						.setMessage(
								"Wollen Sie jetzt Ihren Startbon drucken?\r\n"
										+ "-Vergewissern Sie sich das der Drucker eingeschaltet ist\r\n"
										+ "-Überprüfen Sie Ihre Internetverbindung")
						.setPositiveButton("JA", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// Start receipt: rate "10" and amount "0" give brutto 0.
										// printstartbeleg is set before sendData so the text omits
										// the type and gross lines and printdata records the start
										// receipt.
										String typ = "";
										String adresse = "STARTBON";
										int kreditkarte = 0;
										String ref_id = functions.getprefs("Referenz_id", getActivity());
										String signatur = "";
										boolean splitsteuer = false;
										try {
											printstartbeleg = true;
											typ = functions.getprefs("typid", getActivity());
											sendData(typ, "10", "0",
													adresse, kreditkarte, ref_id, splitsteuer,
													signatur);
										} catch (IOException e) {
											e.printStackTrace();
										}
									}
								})
						.setNegativeButton("NEIN",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										printstartbeleg = false;
									}
								}).setCancelable(false)
						.setIcon(android.R.drawable.ic_dialog_alert).show();
			}
		}

		// Built whenever the preference is not "True", so with "False" both dialogs are created in
		// the same onCreateView.
		if (showstartpopup == true) {
			if (!functions.getprefs("startbon_gedruckt", getActivity()).equals("True")) {
				showstartpopup = false;
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setTitle("STARTBON")
						.setMessage(
								"Sollten Sie nach diesem Hinweis noch nicht gefragt werden ob Sie den Startbon drucken wollen dann melden Sie sich bitte einmal von der Kasse ab und wieder an")
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).setCancelable(false)
						.setIcon(android.R.drawable.ic_dialog_alert).show();
			}
		}

		return V;
	}

	// On Create Ende
	
	Runnable mStatusChecker = new Runnable() {
		@Override 
		public void run() {
			Calendar c = Calendar.getInstance(); 
			int jahr = c.get(Calendar.YEAR);
			int monat = c.get(Calendar.MONTH);
			int tag = c.get(Calendar.DAY_OF_MONTH);
			int stunde = c.get(Calendar.HOUR_OF_DAY);
			int minute = c.get(Calendar.MINUTE);
			int sek = c.get(Calendar.SECOND);
			monat +=1;
			date.setText(String.format("%02d", tag)+"."+String.format("%02d", monat)+"."+jahr);
			time.setText(String.format("%02d", stunde)+":"+String.format("%02d", minute)+":"+String.format("%02d", sek));
			mHandler.postDelayed(mStatusChecker, mInterval);
		}     
	};  

	/**
	 * Calls run directly so the labels fill immediately; every later tick comes from the
	 * postDelayed inside run.
	 */
	void startRepeatingTask() {
		mStatusChecker.run();    
	}

	void stopRepeatingTask() {
		mHandler.removeCallbacks(mStatusChecker);
	}

	
	/**
	 * Resets the form for the next receipt from the stored defaults: type id and name, default
	 * rate label, card flag off ("kkvalue" 0), empty fields, focus on betrag and the soft keyboard
	 * toggled. printdata calls it after each sent receipt.
	 */
	public void setdeflayout() {
		String defid = functions.getprefs("Fahrtyp_id", getActivity());
		String defprozent = functions.getprefs("Fahrtyp_mwst", getActivity());
		String defart = functions.getprefs("Fahrtyp_bezeichnung", getActivity());
		funk.savetoprefs("typid", defid, getActivity());
		art.setText(defart);
		funk.savetoprefs("Auswahl", defart, getActivity());
		funk.savetoprefs("typbezeichnung", defart, getActivity());
		prozent.setText(defprozent + "%");
		kk.setBackgroundResource(R.drawable.borderred);
		kk.setTextColor(Color.parseColor("#880000"));
		funk.saveprefint("kkvalue", 0, getActivity());
		betrag.setText("");
		kundentext.setText("");
		text.setText("");
		betrag.requestFocus();

		InputMethodManager imgr = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imgr.toggleSoftInput(
		InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		

	}

	/**
	 * Dispatches on the clicked view id; each case either opens another activity, toggles the card
	 * flag, starts a receipt or picks a tax rate.
	 */
	public void onClick(View w) {
		switch (w.getId()) {
		case R.id.button1:
			InputMethodManager mgr1 = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr1.hideSoftInputFromWindow(betrag.getWindowToken(), 0);

			// Stores the entered amount truncated to an int as a filter for the type list,
			// accepting a comma: "12,90" becomes 12.9 and then 12; an empty field stores 0.
			if (!betrag.getText().toString().equals("")) {

				int betragint = new Double(betrag.getText().toString().replace(
						",", ".")).intValue();
				funk.saveprefint("Filterbetrag", betragint, getActivity());
			} else {
				funk.saveprefint("Filterbetrag", 0, getActivity());
			}

			Intent myIntent = new Intent(getActivity(), art_der_fahrt.class);
			getActivity().startActivity(myIntent);

			break;
		case R.id.textView3:
			System.out.println("pressed!!!!!!");
			funk.savetoprefs("searchcustomer", kundentext.getText().toString(),
					getActivity());

			Intent bkunden = new Intent(getActivity(), Beleg_Kunden.class);
			getActivity().startActivity(bkunden);

			break;
		/** Kreditkartenzahlung (Button 2) **/
		case R.id.button2:
			// With the card flag on, a tap clears it at once; with it off, a confirmation dialog
			// is needed before it is set to 1.
			if (funk.getprefint("kkvalue", getActivity()) == 1) {
				funk.saveprefint("kkvalue", 0, getActivity());
				kk.setBackgroundResource(R.drawable.borderred);
				kk.setTextColor(Color.parseColor("#880000"));
				
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setTitle("Kreditkartenzahlung")
						.setMessage("Wird mit einer Kreditkarte bezahlt?")
						.setPositiveButton("JA",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										funk.saveprefint("kkvalue", 1, getActivity());
										kk.setBackgroundColor(Color
												.parseColor("#880000"));
										kk.setTextColor(Color
												.parseColor("#ffffff"));
									}
								})
						.setNegativeButton("NEIN",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}).setCancelable(false)
						.setIcon(android.R.drawable.ic_dialog_info).show();
			}

			break;

		// Gathers the receipt inputs; the rate label loses its "%", so "20%" becomes "20" and
		// "SP%" becomes "SP".
		case R.id.button7:
			String typ = functions.getprefs("typid", getActivity());
			String Prozent = this.prozent.getText().toString().replace("%", "");
			String Betrag = this.betrag.getText().toString();
			String adresse = this.kundentext.getText().toString();
			int kreditkarte = funk.getprefint("kkvalue", getActivity());
			String ref_id = functions.getprefs("Referenz_id", getActivity());
			String signatur = "";
			boolean splitsteuer = false;

			// With an empty amount only a toast appears and saveprint stays clickable.
			if (!Betrag.equals("")) {

				try {

					// Disabled until printdata finishes, the error dialog closes or sendData fails, to
					// stop double submission.
					saveprint.setClickable(false);

					// The split-tax path is chosen purely by the label text "SP%", which the
					// SPLITDRIVE broadcast or the rate dialog sets.
					if (this.prozent.getText().toString().equals("SP%")) {
						splitsteuer = true;
					}

					sendData(typ, Prozent, Betrag, adresse, kreditkarte,
							ref_id, splitsteuer, signatur);

				} catch (Exception ex) {

					System.out.println(ex.toString());
				}
			} else {
				Toast toast = Toast.makeText(getActivity(),"Bitte einen Betrag eingeben", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 200);
				toast.show();
			}
			break;

		// Storno Kunden
		case R.id.button6:
			InputMethodManager mgr3 = (InputMethodManager) getActivity().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			mgr3.hideSoftInputFromWindow(betrag.getWindowToken(), 0);
			Intent stornointent = new Intent(getActivity(), Storno_kunden.class);
			getActivity().startActivity(stornointent);

			break;

		case R.id.prozent:

			// If the label is a rate outside 0/10/20 (for example "13%" or "SP%"), the first list
			// entry repeats it so the user can keep it. This shifts the other indices by one
			// compared with the second dialog, and "Abbrechen" (index 5 here, 4 there) matches no
			// case and just closes.
			if (!prozent.getText().toString().equals("0%")
					&& !prozent.getText().toString().equals("10%")
					&& !prozent.getText().toString().equals("20%")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setTitle("Prozentauswahl");
				builder.setCancelable(false);
				builder.setItems(new CharSequence[] {
						prozent.getText().toString(), "0%", "10%", "20%", "SP%",
						"Abbrechen" },
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The 'which' argument contains the index
								// position
								// of the selected item
								switch (which) {
								case 0:
									prozent.setText(prozent.getText()
											.toString());

									if (prozent.getText().toString()
											.equals("SP%")) {
										// Keeping "SP%" reopens the split screen; the split values
										// themselves reach this fragment only through a SPLITDRIVE
										// broadcast handled in datareceiver.
										Splitdrive newFragment = new Splitdrive();

										FragmentTransaction transaction = getFragmentManager()
												.beginTransaction();
										transaction.hide(Tab1.this);

										// Add newFragment with
										// FragmentManager.
										transaction.add(R.id.realtabcontent,
												newFragment);
										transaction.addToBackStack("SPproz");
										transaction
												.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
										transaction.commit();
									}
									break;
								case 1:
									prozent.setText("0%");
									break;
								case 2:
									prozent.setText("10%");
									break;

								case 3:
									prozent.setText("20%");
									break;

								case 4:
									// Splitdrive is added into realtabcontent over the hidden Tab1
									// and put on the back stack as "SPproz", so Back removes it
									// and shows Tab1 again.
									Splitdrive newFragment = new Splitdrive();

									FragmentTransaction transaction = getFragmentManager()
											.beginTransaction();
									transaction.hide(Tab1.this);

									// Add newFragment with FragmentManager.
									transaction.add(R.id.realtabcontent,
											newFragment);
									transaction.addToBackStack("SPproz");
									transaction
											.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
									transaction.commit();
									break;
								}
							}
						});
				builder.show();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setTitle("Prozentauswahl");
				builder.setCancelable(false);
				builder.setItems(new CharSequence[] { "0%", "10%", "20%",
						"SP%", "Abbrechen" },
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case 0:
									prozent.setText("0%");
									break;
								case 1:
									prozent.setText("10%");
									break;
								case 2:
									prozent.setText("20%");
									break;

								case 3:
									Splitdrive newFragment = new Splitdrive();

									Bundle args = new Bundle();

									newFragment.setArguments(args);
									FragmentTransaction transaction = getFragmentManager()
											.beginTransaction();
									transaction.hide(Tab1.this);

									// Add newFragment with FragmentManager.
									transaction.add(R.id.realtabcontent,
											newFragment);
									transaction.addToBackStack("SPproz");
									transaction
											.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
									transaction.commit();

									break;
								}
							}
						});
				builder.show();
			}

			break;

		}

	}

	/**
	 * Undoes what onCreateView started: the clock callbacks, the service binding and the receiver
	 * registration.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		stopRepeatingTask();
		doUnbindService();
		
		getActivity().unregisterReceiver(datareceiver);
	}

	/**
	 * Closes the helper's printer stream and then its socket; any exception, including a null
	 * stream or socket, is only printed.
	 */
	void closeBT() throws IOException {
		try {
			funk.getstream().close();
			funk.getsocket().close();
		} catch (NullPointerException e1) {
			System.out.println();
		} catch (Exception e1) {
			System.out.println();
		}
	}

	/**
	 * Encodes the text as a QR matrix and copies it into an RGB_565 bitmap one pixel at a time,
	 * black for set modules and white otherwise, so width*height setPixel calls are made.
	 */
	public static Bitmap encodeToQrCode(String toEncode, int width, int height) {
		QRCodeWriter writer = new QRCodeWriter();
		BitMatrix matrix = null;
		try {
			matrix = writer.encode(toEncode, BarcodeFormat.QR_CODE, width,
                    height);
		} catch (WriterException e) {
			System.out.println("Hier ist der Fehler: " + e.toString());
		}

		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				bmp.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
			}
		}
		return bmp;
	}

	
	/**
	 * Builds everything for one receipt and starts the signing request; printing happens later
	 * from getrkonline, so this returns before anything is printed. Any exception ends in the
	 * catches at the bottom, which show a toast and re-enable saveprint.
	 */
	public void sendData(String typ, String prozent, String Betrag,
			String Adresse, int kkvalue, String refid, boolean splitdrive,
			String Signatur) throws IOException {
		try {
			// Cleared here so a failed signature on the previous receipt does not carry over to
			// this one.
			signaturstatus = 0;
			belegnummer = funk.getprefint("Belegnr", getActivity());
			// The IV input is the register id followed by the receipt number: Wagenid "7" and
			// belegnummer 42 give "vcabcash.742".
			kassenid = "vcabcash." + functions.getprefs("Wagenid", getActivity());
			String iv = kassenid + belegnummer;
			// Accepts a comma as the decimal separator ("12,50" becomes 12.5); text that does not
			// parse throws and ends in the outer catch.
			double brutto = Double.parseDouble(Betrag.replace(",", "."));
			String gesamtaes = "";
			System.out.println("Vor Crypt");
			try {
				// Erst wenn der Startbon gedruckt wurde wird der Umsatz tatsächlich gezählt
				if (functions.getprefs("startbon_gedruckt", getActivity()).equals("True")) {
					betragaes = funk.calccent(brutto, getActivity());
				} else {
					funk.savepos("Gesamtumsatz", 0.00, getActivity());
					betragaes = 0;
				}
				// If encryption throws, one of the catches below logs it and gesamtaes stays "",
				// so the QR payload carries an empty field there.
				gesamtaes = functions.encryptCTR(iv.getBytes(), betragaes,
						getActivity());
				Log.d("CRYPT", gesamtaes);

			} catch (InvalidKeyException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (NoSuchProviderException e) {
				e.printStackTrace();
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
			} catch (BadPaddingException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			Calendar c = Calendar.getInstance();
			int jahr = c.get(Calendar.YEAR);
			int monat = c.get(Calendar.MONTH);
			// Siehe Doku von Calendar.MONTH
			monat += 1;
			int tag = c.get(Calendar.DAY_OF_MONTH);
			int stunde = c.get(Calendar.HOUR_OF_DAY);
			int minute = c.get(Calendar.MINUTE);
			int sek = c.get(Calendar.SECOND);

			// Zero-padded local timestamp in the form year-MM-DD'T'HH:MM:SS, used in the QR
			// payload.
			dtime = String.valueOf(jahr)+"-"+String.format("%02d", monat)+"-"+String.format("%02d", tag)+"T"+String.format("%02d", stunde)+":"+String.format("%02d", minute)+":"+String.format("%02d", sek);
					
			System.out.println("Prozent ===== -" + prozent + "-");

			// Unpadded variant for the server record: 9:05:03 appears as "9:5:3".
			String belegdatetime = String.valueOf(tag) + "." + monat + "."
					+ jahr + " " + stunde + ":" + minute + ":" + sek;

			// df pads to two integer digits (5.5 gives "05.50") and uses the locale's decimal
			// separator, which is why record fields later replace "," with ".".
			DecimalFormat df = new DecimalFormat("00.00");
			DecimalFormat dfbeleg = new DecimalFormat("0.00");

			String wagennummer = functions.getprefs("Wagennummer", getActivity());
			String wagenid = functions.getprefs("Wagenid", getActivity());
			String Unternehmername = functions.getprefs("Unternehmername", getActivity());
			String Unternehmeradresse = functions.getprefs("Unternehmeradresse",
					getActivity());
			String ATUnummer = functions.getprefs("ATUnummer", getActivity());
			int fahrer_id = funk.getprefint("Fahrer_id", getActivity());

			String typbezeichnung = functions.getprefs("typbezeichnung", getActivity());
			System.out.println("Adresse: " + Unternehmeradresse);

			double netto = 0;
			double mwstbetrag = 0;

			if (prozent.equals("20")) {
				B_Satz_20 = dfbeleg.format(brutto).replace(".", ",");
			} else {
				B_Satz_20 = "0,00";
			}

			if (prozent.equals("10")) {
				B_Satz_10 = dfbeleg.format(brutto).replace(".", ",");
			} else {
				B_Satz_10 = "0,00";
			}

			if (prozent.equals("13")) {
				B_Satz_13 = dfbeleg.format(brutto).replace(".", ",");
			} else {
				B_Satz_13 = "0,00";
			}

			if (prozent.equals("0")) {
				B_Satz_0 = dfbeleg.format(brutto).replace(".", ",");
			} else {
				B_Satz_0 = "0,00";
			}

			if (!prozent.equals("20") && !prozent.equals("13") && !prozent.equals("10")
					&& !prozent.equals("0")) {
				B_Satz_Besonders = dfbeleg.format(brutto).replace(".", ",");
			} else {
				B_Satz_Besonders = "0,00";
			}

			// Splits gross into net and tax: at 20, 12.00 gives netto 10.00 and mwst 2.00. Any
			// other integer rate uses rate*brutto/(rate+100): at 13, 11.30 gives mwst 1.30 and
			// netto 10.00. For split receipts both stay 0 here.
			if (splitdrive != true) {
				if (prozent.equals("20")) {
					netto = brutto / 1.2;
					mwstbetrag = brutto - netto;
				} else if (prozent.equals("10")) {
					netto = brutto / 1.1;
					mwstbetrag = brutto - netto;
				} else if (prozent.equals("0")) {
					netto = brutto;
				} else {
					int percenttoint = Integer.parseInt(prozent);
					// Formel für Prozenrechnung
					mwstbetrag = (percenttoint * brutto)
							/ (percenttoint + 100);
					netto = brutto - mwstbetrag;
				}
			}
			// Line width is 42 for printer type "SPP-R200II" and 46 otherwise; fullsite is a run
			// of spaces of that width used to right-align text.
			String hr = "------------------------------------------";
			int fulllenght = 42;
			String fullsite = "                                          ";
	
			// Zeilenbreite je nach Druckertyp
			String printversion = functions.getprefs("PRINTERTYPE", getActivity());
			if (printversion.equals("SPP-R200II")) {
				hr = "------------------------------------------";
				fulllenght = 42;
				fullsite = "                                          ";
			} else {
				hr = "----------------------------------------------";
				fulllenght = 46;
				fullsite = "                                              ";
			}

			String newline = "\n";

			String msg = "";

			String datumzeitformated = String.format("%02d", tag)
					+ "."
					+ String.format("%02d", monat)
					+ "."
					+ jahr
					+ "/" + String.format("%02d", stunde) + ":"
					+ String.format("%02d", minute) + ":"
					+ String.format("%02d", sek);

			String datumformated = String.format("%02d", tag) + "."
					+ String.format("%02d", monat) + "." + jahr;

			msg = msg + funk.replaceuml(Unternehmername) + newline;
			
			// A literal "newline" inside the stored address is turned into a real line break.
			msg = msg + funk.replaceuml(Unternehmeradresse).replace("newline", newline)+ newline;

			msg = msg + "UID Nr.:" + ATUnummer + newline + newline;
			
			
			String Beleg_Uhrzeit = functions.getprefs("Beleg_Uhrzeit", getActivity());

			if (Beleg_Uhrzeit.equals("True")) {

				// Right-aligns by prefixing width-minus-length spaces; any text longer than
				// fulllenght makes substring throw, and the receipt is dropped through the outer
				// catch.
				msg = msg
						+ fullsite.substring(0,
								fulllenght - datumzeitformated.length())
						+ datumzeitformated + newline;
			} else {

				msg = msg
						+ fullsite.substring(0,
								fulllenght - datumformated.length())
						+ datumformated + newline;
			}

			String Beleg_Nummernformat = functions.getprefs("Beleg_Nummernformat",
					getActivity());

			// The format preference is "prefix/width": "WN/5" with belegnummer 42 gives "%05d", so
			// "00042", printed right-aligned as wagennummer + "/00042". A value without "/" throws
			// on belegnrsplit[1].
			String[] belegnrsplit = Beleg_Nummernformat.split("/");

			System.out.println("hier unterwegs");

			String belegnummeranzahl = "%0"
					+ String.valueOf(belegnrsplit[1]) + "d";
			String formatedbelegnummer = String
					.format(belegnummeranzahl, belegnummer);

			String Beleg_Beleg = functions.getprefs("Beleg_Beleg", getActivity());
			String Beleg_Beleg_Praefix = functions.getprefs("Beleg_Beleg_Praefix",
					getActivity());

			System.out.println("hier unterwegs 2");
			String belegnummerText = "";
			if (belegnrsplit[0].equals("WN")) {
				if (Beleg_Beleg.equals("True")) {
					belegnummerText = funk.replaceuml(Beleg_Beleg_Praefix) + " "+wagennummer+"/"+formatedbelegnummer;
					msg = msg + fullsite.substring(0,fulllenght - belegnummerText.length()) + belegnummerText + newline;
				} else {
					belegnummerText = wagennummer+"/"+formatedbelegnummer;
					msg = msg + fullsite.substring(0,fulllenght - belegnummerText.length()) + wagennummer+"/"+formatedbelegnummer + newline;
				}
			} else {
				// Without the "WN" prefix the number is printed left-aligned and without the
				// vehicle number.
				if (Beleg_Beleg.equals("True")) {
					belegnummerText = funk.replaceuml(Beleg_Beleg_Praefix) + " "+formatedbelegnummer;
					msg = msg  + belegnummerText + newline;
				} else {
					belegnummerText = formatedbelegnummer;
					msg = msg + formatedbelegnummer+ newline;
				}

			}

			System.out.println("hier unterwegs3");
			String belegfahrzeugnummer = functions.getprefs("Beleg_FahrzeugNr",
					getActivity());
			String fahrzeugnrprefix = functions.getprefs("Beleg_FahrzeugNr_Praefix",
					getActivity());
			System.out.println(fahrzeugnrprefix + "    " + belegfahrzeugnummer);
			if (belegfahrzeugnummer.equals("True")) {
				System.out.println("im True");

				String fznummer = funk.replaceuml(fahrzeugnrprefix) + " " + funk.replaceuml(wagennummer);
				System.out.println(fullsite + " - " + fulllenght + "  "+ fznummer.length());
				msg = msg + 
						fullsite.substring(0, fulllenght - fznummer.length()) + fznummer + newline;
				System.out.println("Nicht hier" + fznummer);
			}

			System.out.println("hier unterwegs 4");
			String fahreranzeigen = functions.getprefs("Beleg_Fahrer", getActivity());
			String fahrerpraefix = functions.getprefs("Beleg_Fahrer_Praefix",
					getActivity());

			if (fahreranzeigen.equals("True")) {
				// The driver name is read back from the fahrername view, which onCreateView filled
				// from the "Fullname" preference.
				TextView drivername = (TextView) getActivity().findViewById(
						R.id.fahrername);
				String fahrerstring = funk.replaceuml(fahrerpraefix) + " "
						+ funk.replaceuml(drivername.getText().toString());
				msg = msg + fullsite.substring(0, fulllenght - fahrerstring.length())+ fahrerstring + newline;

			}

			if (!Adresse.equals("")) {
				msg = msg + newline + funk.replaceuml(Adresse) + newline;
			}

			msg = msg + hr + newline;

			// The start receipt prints no type and no gross line, since its amount is 0.
			if (printstartbeleg == false) {
				msg = msg + funk.replaceuml(typbezeichnung) + newline;
			}

			if (printstartbeleg == false) {
				msg = msg + "Brutto " + df.format(brutto)+ newline;
			}
			if(!text.getText().toString().equals("")){
				msg = msg + funk.replaceuml(text.getText().toString()) + newline;
			}
			
			msg = msg + hr + newline;

			// kkvalue 1 prints the card-payment line; any other value prints the cash line.
			if (kkvalue == 1) {
				msg = msg + "Mit Kreditkarte bezahlt" + newline + newline;
			} else {
				msg = msg + "Bar Erhalten" + newline + newline;
			}

			if (splitdrive != true) {

				// Rate 0 prints only the gross line, preceded by the exemption text when
				// "SHOWPERCENTTEXT" is "True"; the indent is 5 spaces on the narrower printer and
				// 13 otherwise.
				if (prozent.equals("0")) {

					if (functions.getprefs("PRINTERTYPE", getActivity())
							.equals("SPP-R200II")) {
						System.out.println("WSA HIER: "+ functions.getprefs("SHOWPERCENTTEXT", getActivity()));
						if (functions.getprefs("SHOWPERCENTTEXT", getActivity()).equals("True")) {
							msg += "Vi 274AG Steuerbefreit"+newline;
							msg = msg + "Kleinunternehmer gem. Par.6(1) 27 UStG"+newline + newline;
						}
						msg += "     Brutto       eur " + df.format(brutto)+ newline + newline;
					} else {
						if (functions.getprefs("SHOWPERCENTTEXT", getActivity()).equals("True")) {
							msg += "Vi 274AG Steuerbefreit"+newline;
							msg = msg + "Kleinunternehmer gem. Par.6(1) 27 UStG"+newline + newline;
						}
						msg += "             Brutto       eur " + df.format(brutto)+ newline + newline;
					}

				} else {
					String prozenttext = "(" + prozent + "%"+ ")";

					if (functions.getprefs("PRINTERTYPE", getActivity()).equals(
							"SPP-R200II")) {

						msg += "     Netto        eur " + df.format(netto)
								+ newline;
						msg += "     " + prozenttext + "        eur "
								+ df.format(mwstbetrag) + newline;
						msg += "     Brutto       eur " + df.format(brutto)
								+ newline + newline;
					} else {
						msg += "             Netto        eur " + df.format(netto)
								+ newline;
						msg += "             " + prozenttext + "        eur "
								+ df.format(mwstbetrag) + newline;
						msg += "             Brutto       eur " + df.format(brutto)
								+ newline + newline;
					}
				}

			} else {
				// Splits gross by the weights and takes tax out of each share. Example: brutto 30,
				// weights 20 and 10, rates 10 and 20 give Brutto1 20 and Brutto2 10, Netto1 18.18,
				// Steuer1 1.82, Netto2 8.33, Steuer2 1.67. Weights summing to 0 give NaN amounts.
				double Steuerbetraggesamt = 0;
				double Nettogesamt = 0;
				/* 2 Steuersätze zum verarbeiten */
				double Brutto1 = 0;
				double Brutto2 = 0;
				double Steuerbetrag1 = 0;
				double Netto1 = 0;
				double Steuerbetrag2 = 0;
				double Netto2 = 0;

				Brutto1 = brutto / (Splitwert1 + Splitwert2) * Splitwert1;
				Brutto2 = brutto - Brutto1;

				Netto1 = Brutto1 / (100 + Splitproz1) * 100;
				Steuerbetrag1 = Brutto1 - Netto1;

				Netto2 = Brutto2 / (100 + Splitproz2) * 100;
				Steuerbetrag2 = Brutto2 - Netto2;

				Steuerbetraggesamt = Steuerbetrag1 + Steuerbetrag2;
				Nettogesamt = Netto1 + Netto2;

				msg += String.valueOf(df.format(Brutto1)) + " enthaelt "
						+ String.valueOf(Splitproz1) + "% Mwst ihv. "
						+ df.format(Steuerbetrag1) + newline;
				msg += String.valueOf(df.format(Brutto2)) + " enthaelt "
						+ String.valueOf(Splitproz2) + "% Mwst ihv. "
						+ df.format(Steuerbetrag2) + newline + newline;

				// "NULL" marks an empty optional text; newlines are replaced because the record
				// must stay on one line.
				String optionaltext = "NULL";

				if (!text.getText().toString().equals("")) {

					optionaltext = text.getText().toString();
				}

				String Mwst = "0";

				// Split record: header fields as in ADDBELEGNEU with Mwst "0", then the flag 1,
				// the two rates, the two weights, the two tax amounts, the two gross and the two
				// net shares, all dot-decimal.
				fullstring = "ADDSPLITSTEUERNEU" + "|" + refid + "|"
						+ wagenid + "|" + fahrer_id + "|" + belegdatetime
						+ "|" + belegnummerText + "|" + belegnummer + "|"
						+ Mwst + "|" + df.format(brutto).replace(",", ".")
						+ "|" + df.format(Steuerbetraggesamt).replace(",", ".")
						+ "|" + df.format(Nettogesamt).replace(",", ".")
						+ "|" + kkvalue + "|" + typ + "|" 
						+ Adresse.replace("\n        ", " ").replace("\n", " ") + "|0|"
						+ "NULL|" + "NULL|" + optionaltext.replace("\n", " ")
						+ "|1|"
						// SplitsteuerSätze
						+ df.format(Splitproz1).replace(",", ".") + "|"
						+ df.format(Splitproz2).replace(",", ".") + "|"
						+ df.format(Splitwert1).replace(",", ".") + "|"
						+ df.format(Splitwert2).replace(",", ".") + "|"

						+ df.format(Steuerbetrag1).replace(",", ".") + "|"
						+ df.format(Steuerbetrag2).replace(",", ".") + "|"
						+ df.format(Brutto1).replace(",", ".") + "|"
						+ df.format(Brutto2).replace(",", ".") + "|"
						+ df.format(Netto1).replace(",", ".") + "|"
						+ df.format(Netto2).replace(",", ".");

			}

			
			
			
			// The footer text is appended as stored, and the "\n" below ends the receipt text in
			// both cases.
			if(functions.getprefs("Belegfusszeile", getActivity()).equals("True")){
				msg = msg + functions.getprefs("Belegfusszeiletext", getActivity());
			}
			msg = msg + "\n";

			if (splitdrive != true) {
				System.out
						.println("***************" + msg + "************");

				String optionaltext = "NULL";
				if (!text.getText().toString().equals("")) {

					optionaltext = text.getText().toString();
				}

				// Single-rate record: reference, vehicle id, driver id, time, printed number, raw
				// counter, rate, gross, tax, net, card flag, type, address, then fixed "0",
				// "NULL", "NULL" and the optional text.
				fullstring = "ADDBELEGNEU" + "|" + refid + "|"
						+ wagenid + "|" + fahrer_id + "|" + belegdatetime
						+ "|" + belegnummerText + "|" + belegnummer + "|"
						+ prozent + "|" + df.format(brutto).replace(",", ".")
						+ "|" + df.format(mwstbetrag).replace(",", ".") + "|"
						+ df.format(netto).replace(",", ".") + "|" + kkvalue
						+ "|" + typ + "|" + Adresse.replace("\n        ", " ").replace("\n", " ") + "|0|"
						+ "NULL|" + "NULL|" + optionaltext.replace("\n", " ");

			}
			// Kept in the field because printdata runs later, after the signing callback.
			printmsg = msg;
			
			String vcache = "";
			
			// Before the start receipt the chain value is computed from kassenid; afterwards from
			// the "lastsignature" preference, which onPostExecute stores after each signed
			// receipt.
			if (functions.getprefs("startbon_gedruckt", getActivity()).equals("False")) {
				vcache = funk.calculateChainValue(kassenid); 
			} else {
				vcache = funk.calculateChainValue(functions.getprefs("lastsignature", getActivity())); 
			}
			
			// Underscore-joined payload: prefix, register id, counter, timestamp, the five rate
			// amounts, encrypted value, certificate number and chain value. getrkonline appends
			// the signature part as the last field.
			qrstring = atrust + "_" + kassenid + "_" + belegnummer + "_" + dtime
					+ "_" + B_Satz_20 + "_" + B_Satz_10 + "_" + B_Satz_13 + "_" + B_Satz_0
					+ "_" + B_Satz_Besonders + "_" + gesamtaes + "_" + functions.getprefs("atrust_zertifikatsnr", getActivity()) + "_" + vcache;

			// Asynchronous; saveprint stays unclickable until printdata or its error dialog
			// re-enables it.
			rkonlinerequest(functions.getprefs("atrust_user", getActivity()),
					functions.getprefs("atrust_psw", getActivity()), qrstring);
			
			Log.d("RKSV", qrstring);
			
		} catch (NullPointerException e) {
			System.out.println("oder hier? " + e.toString());
			Toast.makeText(getActivity(), "Beleg wurde nicht übertragen", Toast.LENGTH_SHORT).show();
			saveprint.setClickable(true);
		} catch (Exception e) {
			System.out.println("Hier? " + e.toString());
			Toast.makeText(getActivity(), "Beleg wurde nicht übertragen", Toast.LENGTH_SHORT).show();
			saveprint.setClickable(true);
		}
	}

	/**
	 * Needs fullstring, printmsg and qrstring from sendData plus the signature fields from
	 * getrkonline. Prints, logs, sends and advances the counter; any failure opens a dialog
	 * offering to store the receipt on the server without printing.
	 */
	public void printdata() {
		try {

			// Completes the record with signature, QR payload, status and betragaes; the trailing
			// ";" ends the record.
			fullstring = fullstring+"|"+BelegsSignatur+"|"+qrstring+"|"+signaturstatus+"|"+betragaes+";";
			
			funk.connectprinter(functions.getprefs("PRINTERTYPE", getActivity()),getActivity());
			String header = funk.getheader(getActivity());
			if (!header.equals("")) {
				funk.printheader(funk.getstream(), header, getActivity());
			}
			funk.printtext(funk.getstream(), printmsg, getActivity());
			
			// The QR code is printed only once the start receipt is recorded, or while the start
			// receipt itself is printing.
			if (functions.getprefs("startbon_gedruckt", getActivity()).equals("True") || printstartbeleg) {
				funk.printImage(funk.getstream(), qrstring, getActivity());
			}
			funk.appendLog(fullstring);

			System.out.println("Hier wird gedruckt");
			TCPclient.sendMessage(fullstring);

			// The counter advances only after printing and sending have both succeeded, so a
			// failure above leaves the number for reuse.
			funk.saveprefint("Belegnr", belegnummer + 1, getActivity());

			// Recording the start receipt switches on revenue counting in sendData and QR printing
			// here.
			if (printstartbeleg == true) {
				String wagenid = functions
						.getprefs("Wagenid", getActivity());
				TCPclient.sendMessage("STARTBON" + "|" + wagenid);
				printstartbeleg = false;

				funk.savetoprefs("startbon_gedruckt", "True", getActivity());

			}
			setdeflayout();
			
			fullstring = "";
			saveprint.setClickable(true);

		} catch (Exception e1) {

			new AlertDialog.Builder(getActivity())
					.setTitle("Druckfehler")
					.setMessage(
							"Es konnte nicht gedruckt werden, wollen Sie diesen Beleg ohne zu Drucken am Server speichern?\n(Unter Extras können Sie jederzeit eine Belegkopie drucken)")
					.setPositiveButton("JA",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog, int which) {
									// fullstring already carries the suffix appended at the top of
									// the try; JA sends and logs it, re-reads and increments the
									// counter and marks the start receipt as printed.
									if(!fullstring.equals("")){
										
										TCPclient.sendMessage(fullstring);
										funk.appendLog(fullstring);
										belegnummer = funk.getprefint("Belegnr", getActivity());
										funk.saveprefint("Belegnr", belegnummer + 1, getActivity());
										funk.savetoprefs("startbon_gedruckt", "True", getActivity());
										if (printstartbeleg == true) {
											TCPclient.sendMessage("STARTBON" + "|" + functions.getprefs("Wagenid", getActivity()));
											printstartbeleg = false;
										}
										setdeflayout();
									}
									fullstring = "";
									saveprint.setClickable(true);
								}
							})
					.setNegativeButton("NEIN",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog, int which) {
									Toast toast = Toast.makeText(getActivity(),"Beleg wurde nicht übertragen", Toast.LENGTH_SHORT);
									toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 200);
									toast.show();
									saveprint.setClickable(true);
								}
							}).setCancelable(false)
					.setIcon(android.R.drawable.ic_dialog_alert).show();

			
		}

		// Both callers run printdata on the UI thread, so this 500 ms pause holds the UI before
		// the stream and socket are closed, on both the success and the failure path.
		try {
			Thread.sleep(500);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		// The inner catch handles IOException from close; the outer one handles anything else,
		// such as a null stream.
		try {
			try {
				funk.getstream().close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		
		try {
			try {
				funk.getsocket().close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Receives the TCPService binder and stores the service in TCPclient; disconnection clears it.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service.

			System.out.println("Zum Service wird nun connected im LOGIN");
			TCPclient = ((TCPService.LocalBinder) service).getService();
			System.out.println("erfolgreich connected in LOGIN");
		}

		public void onServiceDisconnected(ComponentName name) {
			TCPclient = null;
		}
	};

	/**
	 * onServiceConnected arrives later on the main thread, so TCPclient is only non-null here when
	 * this instance kept a reference from an earlier binding.
	 */
	private void doBindService() {
		getActivity().bindService(new Intent(getActivity(), TCPService.class), mConnection,Context.BIND_AUTO_CREATE);
		mIsBound = true;
		System.out.println("Vor bindservice");
		if (TCPclient != null) {
			System.out.println("In binservice");
			TCPclient.IsBoundable();
		}
	}

	/**
	 * mIsBound guards against unbinding twice, which makes unbindService throw.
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
	 * Messages are pipe-delimited and matched with contains in this order, so a message containing
	 * several keywords takes the first matching branch.
	 */
	private BroadcastReceiver datareceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(mBroadcastStringAction)) {
				String message = intent.getStringExtra("viewdata");
				System.out.println(message);

				if (message.contains("CHANGETYPE")) {

					// CHANGETYPE|name|percent|price: a price above 0 is written as "00.00" with a
					// dot (8.5 gives "08.50"); 0 or less clears the amount.
					String[] splitrequest = message.split("\\|");
					art.setText(splitrequest[1]);
					
					funk.savetoprefs("Auswahl", splitrequest[1], getActivity());
					double preis = Double.parseDouble(splitrequest[3]);

					if (preis > 0) {
						DecimalFormat df = new DecimalFormat("00.00");
						betrag.setText(df.format(preis).replace(",", "."));
					} else {
						betrag.setText("");
					}

					prozent.setText(splitrequest[2] + "%");
					// message übergibt typ, prozent, brutto
					betrag.setSelection(betrag.getText().toString().length());
					betrag.requestFocus();
					
					InputMethodManager imgr = (InputMethodManager) getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imgr.toggleSoftInput(
					InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
				else if (message.contains("SPLITDRIVE")) {
					// SPLITDRIVE|weight1|rate1|weight2|rate2 fills the split fields and sets the
					// label that makes the save button take the split path.
					String[] splitrequest = message.split("\\|");

					prozent.setText("SP%");

					Splitwert1 = Double.parseDouble(splitrequest[1]);
					Splitproz1 = Double.parseDouble(splitrequest[2]);
					Splitwert2 = Double.parseDouble(splitrequest[3]);
					Splitproz2 = Double.parseDouble(splitrequest[4]);
					
					betrag.requestFocus();
					InputMethodManager imgr = (InputMethodManager) getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imgr.toggleSoftInput(
					InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
				// Hier wird der Beleg aus dem vorhandenen Beleg gefüllt
				else if (message.contains("Belegkunde")) {
					
					// Save of Customer Search
					funk.savetoprefs("searchcustomer", kundentext.getText().toString(), getActivity());
					
					// The customer search text is saved before the fields are cleared so the
					// search screen can restore it.
					kundentext.setText("");
					betrag.setText("");
					text.setText("");
					String[] splitrequest = message.split("\\|");
					// Field 1 selects the layout: "notypes" reads address [2] and rate [3];
					// "preis" also reads amount [5] and text [6]; "prozent" reads rate from [5]
					// instead, plus address [2] and text [6]. Field [4] is never read.
					if (splitrequest[1].equals("notypes")) {
						prozent.setText(splitrequest[3] + "%");
						kundentext.setText(splitrequest[2]);
					} else if (splitrequest[1].equals("preis")) {
						kundentext.setText(splitrequest[2]);
						prozent.setText(splitrequest[3] + "%");
						betrag.setText(splitrequest[5]);
						
						text.setText(splitrequest[6]);
					} else if (splitrequest[1].equals("prozent")) {
						prozent.setText(splitrequest[5] + "%");
						kundentext.setText(splitrequest[2]);
						
						text.setText(splitrequest[6]);
					}

					betrag.requestFocus();
					betrag.setSelection(betrag.getText().toString().length());
					
					
				}

			}

		}
	};

	/**
	 * Keeps the soft keyboard visible for the activity window when this fragment pauses.
	 */
	@Override
	public void onPause() {
		super.onPause();
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * The user name is path-encoded with Uri.encode and both strings are escaped with
	 * JSONObject.quote, so quotes in the password or payload cannot break the JSON body. Only the
	 * first two task arguments are read.
	 */
	public void rkonlinerequest(String User, String Password, String tosign) {
		String urlStr = "https://www.a-trust.at/asignrkonline/v2/" + Uri.encode(User) + "/Sign/JWS";
		String request = "{\"password\":" + JSONObject.quote(Password) + ",\"jws_payload\":" + JSONObject.quote(tosign) + "}";
		getrkonline asyncT = new getrkonline();
		// Nur die Nutzdaten protokollieren, nicht das Passwort
		Log.d("RKREQUEST", tosign);
		asyncT.execute(new String[] { urlStr, request, " ", " " });
	}

	/**
	 * Scans the files listed in the ";"-separated "filenames" preference under /sdcard. Each line
	 * containing ADDKUNDENBELEG, ADDBELEG or ADDSPLITSTEUER with non-empty fields 1 to 3 gets its
	 * ";" turned into ":" and a ";" appended. The result is added to "cachedaddbeleg" and
	 * "fileexport" is set to "1".
	 */
	public class cachedata extends AsyncTask<String, Integer, String> {
		

		private Context context;
		public cachedata(Context context) {
			this.context = context;
		}
		
		@Override
		protected String doInBackground(String... sUrl) {
			
			// get All Files
			try {
				funk.readfiles(context);
			} catch (Exception ex) {
				System.out.println(ex.toString());
			}
			// read files

			try {
				System.out.println("Daten werden async übertragen");

				String[] myfiles = functions.getprefs("filenames", context).split("\\;");

				int anzahlfiles = myfiles.length;
				String line = "";
				// Local variable that shadows the field of the same name; the field is not
				// touched.
				String cacheforservice = "";
				String cached = "";
				for (int i = 0; i < anzahlfiles; i++) {
					File file = new File("/sdcard", myfiles[i]);
					BufferedReader br = new BufferedReader(new FileReader(file));

					while ((line = br.readLine()) != null) {

						if (line.contains("ADDKUNDENBELEG")
								|| line.contains("ADDBELEG")
								|| line.contains("ADDSPLITSTEUER")) {
							String[] onlyalldata = line.split("\\|");

							if (!onlyalldata[1].equals("")
									&& !onlyalldata[2].equals("")
									&& !onlyalldata[3].equals("")) {
								cacheforservice = cacheforservice
										+ line.replace(";", ":") + ";";
							}

						}

					}

					br.close();
				}

				cached = functions.getprefs("cachedaddbeleg", context);
				funk.savetoprefs("cachedaddbeleg", cached + cacheforservice,context);

				funk.savetoprefs("fileexport", "1",
						context);

				System.out.println("Daten erfolgreich gecached");

			} catch (IOException e) {
				System.out.println("Fehler beim lesen des files " + e.toString());
			}
			
			return "";
		}

	}


	/**
	 * Posts the JSON body and returns the response text. On any failure it marks the receipt as
	 * unsigned with the encoded fallback text and posts printdata to the UI thread itself;
	 * onPostExecute prints when a response arrives.
	 */
	public class getrkonline extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... url) {

			String result = null;

			try {
				// Sets the process-wide default socket factory for all HttpsURLConnections, not
				// only this request.
				TLSSocketFactory tlss=new TLSSocketFactory();
				HttpsURLConnection.setDefaultSSLSocketFactory(tlss);  

				URL request = new URL(url[0]);
				HttpURLConnection conn = (HttpURLConnection) request.openConnection();
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setDoInput(true);
				conn.setUseCaches(false);
				conn.setAllowUserInteraction(false);
				conn.setRequestProperty("Content-Type", "application/json");

				OutputStream out = conn.getOutputStream();
				Writer writer = new OutputStreamWriter(out, "UTF-8");
				writer.write(url[1]);
				writer.close();
				out.close();

				// Any status other than 200 is turned into an IOException so it takes the same
				// fallback path as a network error.
				if (conn.getResponseCode() != 200) {
					throw new IOException(conn.getResponseMessage());
				}

				// Buffer the result into a string
				BufferedReader rd = new BufferedReader(new InputStreamReader(
						conn.getInputStream()));
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = rd.readLine()) != null) {
					sb.append(line);
				}
				rd.close();

				conn.disconnect();
				result = sb.toString();
				System.out.println(result);
			} catch (Exception e) {
				System.out.println("Hier fehler bei getrkonline: " + e.toString());
				signaturstatus = 1;
				BelegsSignatur = functions.base64Encoderksv("Sicherheitseinrichtung ausgefallen".getBytes(), false);
				qrstring += "_" + functions.base64Encoderksv("Sicherheitseinrichtung ausgefallen".getBytes(), false);
				
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						printdata();
					}
				});

			}

			// After a failure result is null, so onPostExecute's JSONObject(null) throws a
			// NullPointerException, whose branch only shows the error toast.
			return result;
		}

		/**
		 * Takes the JWS from "result", splits it on "." and re-encodes the third part as the
		 * receipt signature ("a.b.c" gives "c"). That signature is also saved as "lastsignature",
		 * the chain input for the next receipt.
		 */
		protected void onPostExecute(String array) {

			super.onPostExecute(array);
			try {
				System.out.println("WAS kommt hier: " + array);
				JSONObject jsonObject = new JSONObject(array);
				String Signatur = jsonObject.getString("result");
				
				String[] nimm = Signatur.split("\\.");
				//Umgerechnete Signatur
				BelegsSignatur = functions.base64Encoderksv(functions.base64Decoderksv(nimm[2],true), false);
				funk.savetoprefs("lastsignature", functions.base64Encoderksv(functions.base64Decoderksv(nimm[2],true), false), getActivity());
				
				Log.d("SIGN", Signatur);
				
				String Signature = functions.base64Encoderksv(functions.base64Decoderksv(nimm[2],true), false);
				
				Log.d("SIGN", Signature);
				
				qrstring += "_" + Signature;
				
				Log.d("'*+#+#+#+#+#++#", qrstring);
				
				
				printdata();

			} catch (JSONException jex) {
				System.out.println(jex.toString());
				// A body without a signature marks the receipt like a failed request. Without a
				// start receipt, such a response prints nothing and leaves saveprint disabled.
				if (signaturstatus == 0) {
					signaturstatus = 1;
					BelegsSignatur = functions.base64Encoderksv("Sicherheitseinrichtung ausgefallen".getBytes(), false);
					qrstring = qrstring + "_" + BelegsSignatur;
				}
				if (functions.getprefs("startbon_gedruckt", getActivity()).equals("True")) {
					printdata();
				}
				
			} catch (Exception ex) {
				signaturstatus = 1;
				Toast.makeText(getActivity(),
						"Fehler beim aufruf der Signierung", 10).show();
				System.out.println(ex.toString());
			}

		}
	}

	/**
	 * Creates a 256-bit AES key, or returns null if the provider has no AES.
	 */
	public static SecretKey createAESKey() {
		SecretKey key = null;
		try {
			KeyGenerator kgen = KeyGenerator.getInstance("AES");
			kgen.init(256);
			key = kgen.generateKey();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return key;
	}
	
    
    
	/**
	 * Reads the stream line by line and joins the lines without separators, so "a\nb" becomes
	 * "ab". On IOException it returns whatever was read so far, and the reader is closed in
	 * finally.
	 */
	public static class InputStreamToString {
	    
		    
		    public static String getStringFromInputStream(InputStream is) {
		 
		        BufferedReader br = null;
		        StringBuilder sb = new StringBuilder();
		 
		        String line;
		        try {
		 
		            br = new BufferedReader(new InputStreamReader(is));
		            while ((line = br.readLine()) != null) {
		                sb.append(line);
		            }
		 
		        } catch (IOException e) {
		            System.out.println("Hier fehler IOExeption: " + e.toString());
		        } finally {
		            if (br != null) {
		                try {
		                    br.close();
		                } catch (IOException e) {
		                    System.out.println("Hier fehler: " + e.toString());
		                }
		            }
		        }
		 
		        return sb.toString();
		 
		    }
		 
	}

	
}
