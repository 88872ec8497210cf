/*
 * Builds a monthly closing receipt, or a yearly one when the period contains "12", has it signed
 * remotely, and sends the result over the app's TCP client. A Handler-driven runnable polls the
 * clock and, at 23:59 on the last day of the month, calls monthyearbon. monthyearbon reads stored
 * preferences to build the receipt number text, an encrypted total, a chain value and an
 * underscore-separated receipt string, then starts rkonlinerequest. The getrkonline AsyncTask
 * posts that string for signing and, in onPostExecute, appends the signature and sends the
 * finished record. The fields qrstring, tosend, signaturstatus, BelegsSignatur, myPeriode and
 * aktuelleBelegnummer carry state from monthyearbon into the task, so monthyearbon must fill them
 * before the task finishes.
 */
package com.example.printer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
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
import java.util.Calendar;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import vcab.cash.R;

public class Monatsbeleg {
	Context context;
	functions funk = new functions();
	/**
	 * Stays 0 unless signing fails, which sets it to 1; the value becomes a field of the sent
	 * record.
	 */
	int signaturstatus = 0;
	/**
	 * Built in monthyearbon and later extended by "_" plus either the signature or a failure
	 * marker.
	 */
	String qrstring = "";
	String BelegsSignatur = "";
	/**
	 * Pipe-separated record started in monthyearbon; onPostExecute appends the signature fields
	 * and a closing ";".
	 */
	String tosend = "";
	/**
	 * Total passed to encryptCTR; it is also the last field of the sent record.
	 */
	long betragaes = 0;
	String wagenid;
	/**
	 * Receipt number before the stored counter is incremented, used in the ADDMONATSBELEG message.
	 */
	int aktuelleBelegnummer;

	
	/**
	 * Delay in milliseconds between clock checks by mStatusChecker.
	 */
	private int mInterval = 5000; // 5 seconds
	private Handler mHandler = new Handler();
	/**
	 * Only set, never cleared, in this class. The minute 23:59 spans about twelve 5-second checks,
	 * but one instance triggers at most one receipt.
	 */
	private boolean generated = false;
	/**
	 * Keeps the period so the asynchronous result handler can report it.
	 */
	String myPeriode = "";
	
	
	public Monatsbeleg(Context context) {
		this.context = context;
	}
	
	
	/**
	 * Each run reads the current time, triggers the receipt when due, logs the comparison and
	 * reposts itself.
	 */
	Runnable mStatusChecker = new Runnable() {
	    @Override 
	    public void run() {
	    	  final Calendar c = Calendar.getInstance();
			  int year = c.get(Calendar.YEAR);
			  int month = c.get(Calendar.MONTH) + 1;
			  int day = c.get(Calendar.DAY_OF_MONTH);
			  final int hour = c.get(Calendar.HOUR_OF_DAY);
			  final int minute = c.get(Calendar.MINUTE);
			  
			  // Number of days in the current month, e.g. 28 in a non-leap February or 31 in
			  // January.
			  int ldom = Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH);
			  
			  if(ldom == day && hour == 23 && minute == 59 && generated == false){
				  	generated = true;
					// Month 3 becomes "03", so the period is the four-digit year followed by "03",
					// six characters that monthyearbon slices at 0–4 and 4–6.
					monthyearbon(year + String.format("%02d", month));
				  }
			  
				 Log.d("TODAY", ldom + " -> " + day);
				 Log.d("TODAY", hour + ":" + minute + " -> " + "23:59");
			  
	      // Reposting keeps the check alive until stopRepeatingTask removes the pending callback.
	      mHandler.postDelayed(mStatusChecker, mInterval);
	    }
	  };
		  
	public void startRepeatingTask() {
	    // The first run happens directly on the caller's thread; later runs come from mHandler.
	    mStatusChecker.run(); 
	  }

	  public void stopRepeatingTask() {
	    mHandler.removeCallbacks(mStatusChecker);
	  }
	
	
	/**
	 * Periode must be at least six characters (year, then a two-digit month), because substring(4,
	 * 6) and substring(0, 4) are taken from it; shorter input throws
	 * StringIndexOutOfBoundsException.
	 */
	public void monthyearbon(String Periode){
		myPeriode = Periode; 
		final Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		 int month = c.get(Calendar.MONTH) + 1;
		 int day = c.get(Calendar.DAY_OF_MONTH);
		 int hour = c.get(Calendar.HOUR_OF_DAY);
		 int minute = c.get(Calendar.MINUTE);
		 int sek = c.get(Calendar.SECOND);
		 
		 // Unpadded for the record, e.g. hour 9, minute 7, second 2 gives "9:7:2"; dtime below
		 // holds the zero-padded form.
		 String belegdatetime = String.valueOf(day) + "." + month + "." + year + " " + hour + ":" + minute + ":" + sek; 
		 
		 String typ = Periode;
		 wagenid = functions.getprefs("Wagenid", context);
		 int fahrer_id = funk.getprefint("Fahrer_id", context);
		 String refid = functions.getprefs("Referenz_id", context);
		 int belegnummer = funk.getprefint("Belegnr", context); //getting Belegnummer from saved prefs
		 aktuelleBelegnummer = belegnummer;
		 String Beleg_Nummernformat = functions.getprefs("Beleg_Nummernformat", context);
		 // The format must contain "/" followed by a digit count, e.g. "WN/5" gives "%05d" and
		 // number 42 becomes "00042". Without a slash, belegnrsplit[1] throws.
		 String[] belegnrsplit = Beleg_Nummernformat.split("/");
		 String belegnummeranzahl = "%0"+ belegnrsplit[1] + "d";
		 String formatedbelegnummer = String.format(belegnummeranzahl, belegnummer);
		 String Beleg_Beleg = functions.getprefs("Beleg_Beleg", context);
		 String Beleg_Beleg_Praefix = functions.getprefs("Beleg_Beleg_Praefix", context);
		
		 String belegnummerText = "";
		 String wagennummer = functions.getprefs("Wagennummer", context);
		 
	    // A "WN" prefix adds the car number, e.g. prefix enabled gives "<prefix>
	    // <Wagennummer>/00042".
	    if (belegnrsplit[0].equals("WN")) {
	   
		    if (Beleg_Beleg.equals("True")) {
		    	belegnummerText = funk.replaceuml(Beleg_Beleg_Praefix) + " " + wagennummer + "/" + formatedbelegnummer;
		    } else {
		    	belegnummerText = wagennummer + "/" + formatedbelegnummer;
		    }
		
	    } else {
	
		    if (Beleg_Beleg.equals("True")) {
		    	belegnummerText = funk.replaceuml(Beleg_Beleg_Praefix) + " " + formatedbelegnummer;
		  } else {
		    	belegnummerText = formatedbelegnummer;
		    }
	    }
	    String atrust = "_R1-AT1";
	    
    	String kassenid = "vcabcash." + functions.getprefs("Wagenid", context);
    	
    	// Zero-padded date-time for the receipt string, year-month-day, "T", then hours, minutes
    	// and seconds.
    	String dtime = (String.valueOf(year) + "-" + 	String.format("%02d", month)	+"-"+
		 		 		String.format("%02d", day)+"T"+
		 		 		String.format("%02d", hour)+":"+
		 		 		String.format("%02d", minute)+":"+ 
		 		 		String.format("%02d", sek));
    		
	    // All tax-rate sums are fixed at "0,00", since this receipt carries no sales.
	    String B_Satz_20 = "0,00";
	    String B_Satz_10 = "0,00";
	    	    	    
	    String B_Satz_13 = "0,00";
	    String B_Satz_0 = "0,00";
	    String B_Satz_Besonders = "0,00";
    	 
	    String gesamtaes = "";
	    // The unformatted number is appended directly, e.g. kassenid ending "W1" and number 42
	    // give an id ending "W142".
	    String iv = kassenid + belegnummer;
 	
    	try {
    		
    		// The total is taken from calccent only after the start receipt is printed; otherwise
    		// Gesamtumsatz is reset to 0 and the total is 0.
    		if(functions.getprefs("startbon_gedruckt", context).equals("True")){
        		betragaes = funk.calccent(0.0,context);
        	}else{
        		funk.savepos("Gesamtumsatz", 0.0, context);
        		betragaes = 0;
        	}
    		
		     // Every exception is caught and printed, so on failure gesamtaes stays "" and the
		     // receipt string gets an empty field.
		     gesamtaes = functions.encryptCTR(iv.getBytes(), betragaes,context);
		     Log.d("CRYPT",gesamtaes);
		     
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
    	String verkettung ="";
    	
    	// Before a start receipt, the chain value comes from the register id; afterwards it comes
    	// from the last saved signature, which onPostExecute stores.
    	if(functions.getprefs("startbon_gedruckt", context).equals("False")){
    		verkettung = funk.calculateChainValue(kassenid);
    	}else{
    		verkettung = funk.calculateChainValue(functions.getprefs("lastsignature", context));
    	}
			    	
    	// The field order here is the order in the signed string; the signature is appended later
    	// as the final field.
    	qrstring = atrust + "_" + kassenid + "_" + belegnummer + "_" + dtime + "_" + B_Satz_20 + "_" 
    			+ B_Satz_10 + "_" + B_Satz_13 + "_" + B_Satz_0 + "_" + B_Satz_Besonders + "_" + gesamtaes + "_" +
    			functions.getprefs("atrust_zertifikatsnr", context) + "_" + verkettung;
    	
    	 String monatsbelegtext = "Monatsbeleg";
     	if(Periode.contains("12")){
     		monatsbelegtext = "Monatsbeleg = Jahresbeleg";
     	}
		 // The five zeros after the number are amount fields, which are all zero for this receipt.
		 tosend = "ADDBELEGNEU" + "|" + refid + "|" + wagenid + "|" +  fahrer_id 
     		 +"|" + belegdatetime +"|" + belegnummerText + "|" +
     		 belegnummer + "|0|0|0|0|0|" + typ + "|" +
     		 monatsbelegtext + " " + Periode.substring(4, 6) + "/" + Periode.substring(0, 4) + "|0|NULL|NULL|";
     		
    	 // The counter is advanced before the signing result arrives, so the number is used up
    	 // even if signing fails.
    	 funk.saveprefint("Belegnr", belegnummer + 1, context);
    	 rkonlinerequest(functions.getprefs("atrust_user", context), functions.getprefs("atrust_psw", context), qrstring);
    	   
    	 Log.d("Monats BOn" , tosend);
    	 Log.d("QRtosend", qrstring);
}


	public void rkonlinerequest(String User, String Password, String tosign){
		    	    	
	    	// The user name is URL-encoded into the path; JSONObject.quote escapes the password
	    	// and payload for the JSON body.
	    	String urlStr = "https://www.a-trust.at/asignrkonline/v2/" + Uri.encode(User) + "/Sign/JWS";
	    	String request = "{\"password\":"+JSONObject.quote(Password)+",\"jws_payload\":"+JSONObject.quote(tosign)+"}";
	    	getrkonline asyncT = new getrkonline();
	    	// the request body carries the password, so only the payload is logged
	    	Log.d("RKREQUEST", tosign);
	    	// Only the first two arguments, the URL and the body, are read by doInBackground.
	    	asyncT.execute(urlStr,request, " ", " ");
	}

	/**
	 * Posts the signing request off the main thread and finishes the receipt in onPostExecute on
	 * the main thread.
	 */
	public  class getrkonline extends AsyncTask<String, String, String> {
		
		@Override
		protected String doInBackground(String... url) {
			String responseStr = "";
			try {
			    TLSSocketFactory tlss = new TLSSocketFactory();
			    // Replaces the process-wide default factory, so every HttpsURLConnection opened
			    // afterwards uses it.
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
				if (conn.getResponseCode() != 200) {
					// A non-200 reply goes to the catch below. It sets status 1, appends the
					// failure marker to qrstring and returns "".
					throw new IOException(conn.getResponseMessage());
				}
				// Buffer the result into a string
				BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = rd.readLine()) != null) {
					sb.append(line);
				}
				rd.close();
				conn.disconnect();
				responseStr = sb.toString();
				System.out.println(responseStr);
			} catch (Exception e) {
				System.out.println("Hier fehler bei getrkonline: " + e.toString());
				signaturstatus = 1;
				BelegsSignatur = functions.base64Encoderksv("Sicherheitseinrichtung ausgefallen".getBytes(), false);
				qrstring = qrstring + "_" + functions.base64Encoderksv("Sicherheitseinrichtung ausgefallen".getBytes(), false);
			}
			
			return responseStr;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				System.out.println("WAS kommt hier: " + result);
				JSONObject jsonObject = new JSONObject(result);
				// Signatur:
				String Signatur = jsonObject.getString("result");
				//Ab hier Auseinandernehmen des kompletten Results
				String[] parts = Signatur.split("\\.");
				// The result must have at least three dot-separated parts; the third is the
				// signature segment. Fewer parts throw and fall into the generic catch.
				String part3 = parts[2]; //Dritter Teil!

	    		// The segment is decoded with flag true and re-encoded with flag false. That same
	    		// value is saved as lastsignature and used in the next chain value.
	    		BelegsSignatur = functions.base64Encoderksv(functions.base64Decoderksv(part3, true), false);
	    		funk.savetoprefs("lastsignature", functions.base64Encoderksv(functions.base64Decoderksv(part3, true), false), context);
	    		String Signature = functions.base64Encoderksv(functions.base64Decoderksv(part3, true), false);
	    		qrstring = qrstring + "_" + Signature;
	    		
	    		tosend = tosend + "|" + BelegsSignatur + "|" + qrstring + "|" 
			    				+ signaturstatus  + "|" + betragaes + ";";
	    		
	    		showdialog("Monats/Jahres Beleg", "Der Monats/Jahres Beleg wurde erfolgreich generiert.");
	    		Log.d("##gefunzt##", tosend);
			    // The full record is sent first, then a short message naming the period, car and
			    // receipt number.
			    Tabbaractivity.TCPclient.sendMessage(tosend);
			    Tabbaractivity.TCPclient.sendMessage("ADDMONATSBELEG" + "|" + myPeriode + "|" + wagenid + "|" + aktuelleBelegnummer);
			   	    		
			} catch (JSONException jex) {
				System.out.println(jex.toString());
				// A body without a signature marks the receipt like a failed request.
				if (signaturstatus == 0) {
					signaturstatus = 1;
					BelegsSignatur = functions.base64Encoderksv("Sicherheitseinrichtung ausgefallen".getBytes(), false);
					qrstring = qrstring + "_" + BelegsSignatur;
				}
				tosend = tosend + "|" + BelegsSignatur + "|" + qrstring + "|" 
	    				+ signaturstatus  + "|" + betragaes + ";";
				
				showdialog("Monats/Jahres Beleg", "Der Monats/Jahres Beleg wurde erfolgreich generiert.");
				Log.d("##JSON##", tosend);
		   	    Tabbaractivity.TCPclient.sendMessage(tosend);
		   	    Tabbaractivity.TCPclient.sendMessage("ADDMONATSBELEG" + "|" + myPeriode+ "|" + wagenid + "|" + aktuelleBelegnummer);
				
			} catch (Exception e) {
				// This path sets the status but appends nothing further to qrstring.
				signaturstatus = 1;
				tosend = tosend + "|" + BelegsSignatur + "|" + qrstring + "|" 
	    				+ signaturstatus  + "|" + betragaes + ";";
				showdialog("Monats/Jahres Beleg", "Der Monats/Jahres Beleg wurde erfolgreich generiert.");
				Log.d("##EXception##", tosend);
		   	    Tabbaractivity.TCPclient.sendMessage(tosend);
		   	    Tabbaractivity.TCPclient.sendMessage("ADDMONATSBELEG" + "|" + myPeriode + "|" + wagenid + "|" + aktuelleBelegnummer);
			} 
		}
	}
	
	public void showdialog(String Title, String Text){
    	// Runs from onPostExecute, so the dialog is built on the main thread; the OK button only
    	// dismisses it.
    	final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
	 	alertDialog.setTitle(Title);
	    alertDialog.setMessage(Text);
	    
	    alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog,int which) {
        }
    }); 
		alertDialog.setIcon(R.drawable.logo);
		alertDialog.show();
    }

	
	
	public static class InputStreamToString {

		/**
		 * 
		 * @param is: InputStream
		 * @return String of the Content of the InputStream
		 * 
		 */
		public static String getStringFromInputStream(InputStream is) {

			// Reads line by line and drops line breaks. On an IOException it returns whatever was
			// read before the error.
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
