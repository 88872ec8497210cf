/*
 * Records a split payment for a chosen customer: the amount paid now is printed and signed, and
 * the remainder is billed to the customer. A Split_kunden screen sends the customer and split
 * rules back through a broadcast, and datareceiver fills the form. The save button runs onClick,
 * then sendData, then rkonlinerequest, which starts the getrkonline task. When the signature
 * response arrives, that task calls printdata, which prints, sends both records over the bound
 * TCPService and resets the form. The shared fields carry state between these steps, so they must
 * run in that order.
 */
package com.example.printer;

import android.app.AlertDialog;
import android.app.Service;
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
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.text.Editable;
import android.text.TextWatcher;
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

import com.zj.btsdk.BluetoothService;

import java.io.BufferedReader;
import java.io.IOException;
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
import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import vcab.cash.R;

/**
 * Acts as the single click listener for its five buttons; onClick tells them apart by view id.
 */
public class Tab3 extends Fragment implements View.OnClickListener {
	
	private Button saveprint;
    private Button prozentbtn;
    private Button art;
    private Button kk;
    private Button storno;
    private EditText betrag;
    private EditText erhalten;
    private EditText text;
    private TextView date;
    private TextView time;
    private FragmentTabHost mTabHost;
    private IntentFilter mIntentFilter;
    /**
     * The same action string is registered as the receiver's filter in onCreateView and checked
     * again in datareceiver; the payload travels in the "splitdata" extra.
     */
    public static final String mBroadcastStringAction = "com.example.printer.split";
    BluetoothService mService = null;
    BluetoothAdapter mBluetoothAdapter;
    BluetoothDevice con_dev = null;
    private int belegnummer;
    /**
     * Holds the received amount in cents, set in sendData and appended to the receipt record in
     * printdata.
     */
    long betragaes = 0;
    public TextWatcher watcher;
    /**
     * Stays null until onServiceConnected runs, because binding is asynchronous; printdata calls
     * sendMessage on it.
     */
    public TCPService TCPclient;
    boolean mIsBound;
    String kassenid = "";
    String dtime = "";
    /**
     * Set only in getrkonline.onPostExecute: either the decoded signature or an encoded failure
     * text.
     */
    String BelegsSignatur = "";
    String atrust = "_R1-AT1";
    /**
     * Starts as the prefix, is rebuilt by sendData, and gets the signature appended after the sign
     * request.
     */
    String qrstring = atrust;
    /**
     * For each receipt, exactly one of these five buckets gets the comma-formatted amount, chosen
     * by the percent; the rest are "0,00".
     */
    String B_Satz_20 = "";
    String B_Satz_10 = "";
    String B_Satz_13 = "";
    String B_Satz_0 = "";
    String B_Satz_Besonders = "";
    /**
     * Both records are built in sendData; printdata appends signature data to the first one only.
     */
    private String fullstringbeleg;
    private String fullstringrechnung;   
    String printmsg = "";
    /**
     * Reset to 0 at the start of sendData and set to 1 when the sign request or its parsing fails;
     * the value goes into the receipt record.
     */
    int signaturstatus = 0;
    /**
     * Holds the printer connection used by sendData, printdata and closeBT through getstream and
     * getsocket.
     */
    functions funk = new functions();
    
    private Handler mHandler;
    private int mInterval = 1000; // 1 second
    /**
     * Runs the checker once on the calling thread; the checker then keeps posting itself every
     * mInterval milliseconds.
     */
    void startRepeatingTask()
    {
        mStatusChecker.run(); 
    }
    /**
     * Removes the pending self-posts; onDestroyView calls this so the runnable stops writing to
     * views that are gone.
     */
    void stopRepeatingTask()
    {
        mHandler.removeCallbacks(mStatusChecker);
    }
    
    /**
     * Refreshes the date and time labels with zero-padded fields, for example 9:05:07 shows as
     * "09:05:07". Calendar months count from zero, hence the +1.
     */
    Runnable mStatusChecker = new Runnable() 
    {
        @Override 
        public void run() {
        	Calendar c = Calendar.getInstance();
        	int year = c.get(Calendar.YEAR);
        	int month = c.get(Calendar.MONTH)+1;
        	int day = c.get(Calendar.DAY_OF_MONTH);
        	int hour= c.get(Calendar.HOUR_OF_DAY);
    		int minute = c.get(Calendar.MINUTE);
    		int sek = c.get(Calendar.SECOND);
        	date.setText(String.format("%02d", day)+"."+String.format("%02d", month)+"."+year);
        	time.setText(String.format("%02d", hour)+":"+String.format("%02d",minute)+":"+String.format("%02d",sek));
        	// Rescheduling itself keeps the clock ticking until stopRepeatingTask removes the
        	// callback.
        	mHandler.postDelayed(mStatusChecker, mInterval);
        }
    };
    	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View V= inflater.inflate(R.layout.tab3, container, false);    
		// Binding starts before the views are looked up, but TCPclient is only assigned later in
		// mConnection's callback.
		doBindService();
	    date=(TextView)V.findViewById(R.id.textView6);	
	    time=(TextView)V.findViewById(R.id.textView7);
	    // The handler must exist before startRepeatingTask, because the first run posts to it.
	    mHandler = new Handler();
        startRepeatingTask();
	    kk = (Button)V.findViewById(R.id.button2);
	    TextView wagennr = (TextView)V.findViewById(R.id.wagennr);
	    TextView fahrername = (TextView)V.findViewById(R.id.fahrername);
		String wnr = functions.getprefs("Wagennummer", getActivity());
	    String fahrname = functions.getprefs("Fullname", getActivity());
	    wagennr.setText(wnr);
	    fahrername.setText(fahrname);
	    
	    functions.getprefs("splittempkunde", getActivity());
	    functions.getprefs("splittempgesamt", getActivity());
	    functions.getprefs("splittemptext", getActivity());
	    functions.getprefs("splittempproz", getActivity());	    
	    functions.getprefs("splittemperhalten", getActivity());
	    
	    // Registered on every view creation and unregistered in onDestroyView, so the two calls
	    // stay paired.
	    mIntentFilter = new IntentFilter();
	    mIntentFilter.addAction(mBroadcastStringAction);
	    getActivity().registerReceiver(datareceiver, mIntentFilter);
	    
	    // The stored flag decides how the card button starts: 1 shows it filled, anything else
	    // shows it outlined.
	    if(funk.getprefint("splitkkvalue", getActivity())==1){
	    	kk.setBackgroundColor(Color.parseColor("#880000"));
	    	kk.setTextColor(Color.parseColor("#ffffff"));
	    }else{
	    	kk.setBackgroundResource(R.drawable.borderred);
	    	kk.setTextColor(Color.parseColor("#880000"));
	    }    
	    
	    betrag = (EditText)V.findViewById(R.id.editText1);
	    erhalten = (EditText)V.findViewById(R.id.editText2);
	    text = (EditText)V.findViewById(R.id.editText3);
	    art = (Button)V.findViewById(R.id.button1);
	    art.setBackgroundColor(Color.parseColor("#336633"));
	    art.setTextColor(Color.parseColor("#ffffff"));
	    saveprint = (Button)V.findViewById(R.id.button7);
	    saveprint.setBackgroundColor(Color.parseColor("#336633"));
	    saveprint.setTextColor(Color.parseColor("#ffffff"));
	    prozentbtn = (Button)V.findViewById(R.id.prozent);
	    storno = (Button)V.findViewById(R.id.button6);
	    
		saveprint.setOnClickListener(this);
		art.setOnClickListener(this);
		kk.setOnClickListener(this);
		storno.setOnClickListener(this);
		prozentbtn.setOnClickListener(this);
		
		// Moves the cursor to the end and forces the keyboard open, then opens the customer picker
		// at once; its choice comes back through datareceiver.
		betrag.setSelection(betrag.getText().toString().length());
		((InputMethodManager) getActivity().getSystemService(Service.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);	
		Intent myIntent = new Intent(getActivity(), Split_kunden.class);
 	  	getActivity().startActivity(myIntent);
		
		return V;
	  }

	    @Override
		public void onClick(View w) {
		    switch (w.getId()) {
		        case R.id.button1:
		        	
		        	((InputMethodManager) getActivity().getSystemService(Service.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(betrag.getWindowToken(), 0);   
		        	// Stores the current field contents under the split temp keys before reopening
		        	// the picker.
		        	functions save = new functions();
		        	save.savetoprefs("splittempgesamt", betrag.getText().toString(), getActivity());
		        	save.savetoprefs("splittemperhalten", erhalten.getText().toString(), getActivity());
		        	save.savetoprefs("splittemptext", text.getText().toString(), getActivity());
		        	Intent myIntent = new Intent(getActivity(), Split_kunden.class);
		     	  	getActivity().startActivity(myIntent);
		     	  	break;
		        case R.id.button2:
		        	
		        	// Switching card payment off is immediate. Switching it on needs the
		        	// confirmation dialog, and only "JA" stores 1.
		        	int kkvalue=funk.getprefint("splitkkvalue", getActivity());
					if(kkvalue==1){	
						funk.saveprefint("splitkkvalue", 0, getActivity());
						kk.setBackgroundResource(R.drawable.borderred);
		    	    	kk.setTextColor (Color.parseColor("#880000"));
					}else{
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle("Kreditkartenzahlung")
							   .setMessage("Wird mit einer Kreditkarte bezahlt?")	 
							   .setPositiveButton("JA", new DialogInterface.OnClickListener() {
								   public void onClick(DialogInterface dialog, int which) {
									   	funk.saveprefint("splitkkvalue", 1, getActivity());
									   	kk.setBackgroundColor(Color.parseColor("#880000"));
						    	    	kk.setTextColor (Color.parseColor("#ffffff"));
								   }
							   })
							   .setNegativeButton("NEIN", new DialogInterface.OnClickListener() {
								   public void onClick(DialogInterface dialog, int which) {
									   dialog.dismiss();
								   }
							   })
							   .setCancelable(false)
							   .setIcon(android.R.drawable.ic_dialog_info)
							   .show();
					}
		        	break;  	 
		        case R.id.button7:
					functions prefs = new functions();	
		        	// Drops the "%" so "20%" becomes "20", which is the form sendData compares
		        	// against.
		        	String Prozent = prozentbtn.getText().toString().replace("%", "");
		        	String Betrag = betrag.getText().toString();
		        	String erhalt = erhalten.getText().toString();
		        	String Text = text.getText().toString();
		        	int creditcard = prefs.getprefint("splitkkvalue", getActivity());
		        	String Refid = functions.getprefs("Referenz_id", getActivity());
		        	functions.getprefs("splitcustomer", getActivity());
		        	
		        	double bruttogesamt = 0;
		        	double bruttoerhalten = 0;
		    		// A parse failure leaves the value at 0; empty fields are caught by the checks
		    		// below before any arithmetic matters.
		    		try{
		    			  bruttogesamt = Double.parseDouble(Betrag);
		    			  bruttoerhalten = Double.parseDouble(erhalt);		    			  
		    		 }catch( Exception e ) {}   
		        	
		        	// Checks run in this order: a customer is chosen, the total is filled, the
		        	// received amount is filled, and received is strictly less than total.
		        	// Example: total 30 and received 12 go on to sendData, while received 30 shows
		        	// the toast.
		        	if(art.getText().toString().equals("noch nicht gewählt")){
						Toast toast = Toast.makeText(getActivity(), "Bitte einen Kunden auswählen", Toast.LENGTH_SHORT);
			   	  		toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 200);
			   	  		toast.show();
		    		}else{
		        		if(Betrag.equals("")){
		        			Toast toast = Toast.makeText(getActivity(), "Gesamtbetrag ist leer!", Toast.LENGTH_SHORT);
		    	   	  		toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 200);
		    	   	  		toast.show();
		        		}else{
		        			if(erhalt.equals("")){
		        				Toast toast = Toast.makeText(getActivity(), "Betrag bei erhalten ist leer!", Toast.LENGTH_SHORT);
			    	   	  		toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 200);
			    	   	  		toast.show();
		        			}else{
		        				if(bruttoerhalten<bruttogesamt){
		        					try{
		        						// Only the stream and socket close calls in sendData's
		        						// catch block can throw the IOException caught here.
		        						sendData(Betrag, erhalt, Text, Prozent, creditcard, Refid);
		        					}catch( IOException ex ) {  	
		    	        				System.out.println(ex.toString()); 
		    	        			} 
		        				}else{
		        					Toast toast = Toast.makeText(getActivity(), "Gesamtbetrag ist weniger als erhalten!", Toast.LENGTH_SHORT);
				    	   	  		toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 200);
				    	   	  		toast.show();
		        				}
		        			}
		        		}
		        	}
		        	break;        
		        case R.id.button6:
		        	((InputMethodManager) getActivity().getSystemService(Service.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(betrag.getWindowToken(), 0);   
		        	// Opens the cancellation screen with the keyboard hidden.
		        	Intent stornointent = new Intent(getActivity(), Storno_kunden.class);
		     	  	getActivity().startActivity(stornointent);
		     	  	break;
		        case R.id.prozent:
		        	// For a standard label the dialog offers three rates. Any other label, such as
		        	// "13%" from a customer broadcast, is listed first so it can be kept, which
		        	// moves every later choice down by one index.
		        	if(prozentbtn.getText().toString().equals("0%") || prozentbtn.getText().toString().equals("10%") || prozentbtn.getText().toString().equals("20%")){
			        	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle("Prozentauswahl");
						builder.setCancelable(false);
						builder.setItems(new CharSequence[]{"0%", "10%", "20%", "Abbrechen"}, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch(which){
								case 0:
									prozentbtn.setText("0%");
									break;
								case 1:
									prozentbtn.setText("10%");
									break;
								case 2:
									prozentbtn.setText("20%");
									break;
								default:
						    	       break;
							}
						}
						});
						builder.show();
		        	}else{
			        	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle("Prozentauswahl");
						builder.setCancelable(false);
						builder.setItems(new CharSequence[]{prozentbtn.getText().toString(), "0%", "10%", "20%", "Abbrechen"}, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch(which){
								case 0:
									// Index 0 re-applies the current label, so a non-standard rate
									// survives the dialog.
									prozentbtn.setText(prozentbtn.getText().toString());
									break;
								case 1:
									prozentbtn.setText("0%");
									break;
								case 2:
									prozentbtn.setText("10%");
									break;
								case 3:
									prozentbtn.setText("20%");
									break;
								default:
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
	 * Closes the printer stream before its socket; every exception is swallowed, so the method
	 * never actually throws.
	 */
	void closeBT() throws IOException {
		try {
			funk.getstream().close();
			funk.getsocket().close();
		}catch( NullPointerException e ) {
			System.out.println( );
		}catch( Exception e ) {
			System.out.println( );
		}
	}
		
	/**
	 * Sends the JSON signing request in the background. url[0] is the endpoint and url[1] is the
	 * request body; the remaining arguments are ignored.
	 */
	public class getrkonline extends AsyncTask<String, String, String> {
		 
		@Override
		protected String doInBackground(String... url) {
			String responseStr = null;
			 try{
			        // Setting the default factory affects every HttpsURLConnection opened
			        // afterwards in the process, not only this request.
			        TLSSocketFactory tlss = new TLSSocketFactory();
			        HttpsURLConnection.setDefaultSSLSocketFactory(tlss);
			      
			        URL request =	new URL(url[0]);
	        		HttpURLConnection conn = (HttpURLConnection) request.openConnection();
		        	conn.setRequestMethod("POST");
		        	conn.setDoOutput(true);
		        	conn.setDoInput(true);
		        	conn.setUseCaches(false);
		        	conn.setAllowUserInteraction(false);
		        	conn.setRequestProperty("Content-Type", "application/json");
		        	OutputStream out=conn.getOutputStream();
		        	Writer writer = new OutputStreamWriter(out, "UTF-8");
		        	writer.write(url[1]);
		        	writer.close();
		        	out.close();
		        	// A status other than 200 jumps to the catch, which sets signaturstatus to 1
		        	// and returns null.
		        	if (conn.getResponseCode() != 200) {
		        	      throw new IOException(conn.getResponseMessage());
		        	    }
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
						
			} catch (Exception ex) {
				 	System.out.println("Hier fehler bei getrkonline: "+ex.toString());
					// Written on the worker thread and read by onPostExecute on the UI thread
					// after the task finishes.
					signaturstatus = 1;
				}			
			return responseStr;
		}	
		@Override
		protected void onPostExecute(String array) {
			super.onPostExecute(array);  
			
			if(signaturstatus == 1){
				// When signing failed, a fixed failure text is encoded and used as both the
				// receipt signature and the qrstring suffix.
				BelegsSignatur = functions.base64Encoderksv("Sicherheitseinrichtung ausgefallen".getBytes(), false);
				qrstring = qrstring + "_"+functions.base64Encoderksv("Sicherheitseinrichtung ausgefallen".getBytes(), false);
			}else{
				try{
					System.out.println("WAS kommt hier: "+array);
					// "result" holds a compact JWS of three dot-separated parts, and nimm[2] is
					// the signature part. It is decoded with the flag set to true and re-encoded
					// with it set to false.
					JSONObject jobject = new JSONObject(array);					
					String returnvalue = jobject.getString("result");
					String[] nimm = returnvalue.split("\\.");
					BelegsSignatur = functions.base64Encoderksv(functions.base64Decoderksv(nimm[2], true), false);	
					// The stored signature becomes the input to calculateChainValue when sendData
					// builds the next receipt.
					funk.savetoprefs("lastsignature", functions.base64Encoderksv(functions.base64Decoderksv(nimm[2], true), false), getActivity());	
					String Signature = (functions.base64Encoderksv(functions.base64Decoderksv(nimm[2], true), false));
				    qrstring = qrstring + "_"+Signature; 
				}catch(Exception ex){				
					// On a parse error the status becomes 1, but no signature is added to
					// qrstring; printing still goes ahead.
					signaturstatus = 1;
					System.out.println(ex.toString());
				}			
			}	 					
			// Without the "startbon_gedruckt" flag, qrstring is emptied, so the record carries an
			// empty code and printdata skips the image.
			if(functions.getprefs("startbon_gedruckt", getActivity()).equals("True")){
				printdata();
			}else{
				qrstring = "";
				printdata();
			}		
		}
		
    }  
	
	/**
	 * Builds the printed text, both server records and the code string, then starts the sign
	 * request. Printing happens later in getrkonline.onPostExecute.
	 */
	public void sendData( String Betrag, String erhalt, String Text, String prozent, int kkvalue, String Refid) throws IOException
	{	
		
	    try {
	    	signaturstatus = 0;
	    	belegnummer = funk.getprefint("Belegnr", getActivity());
	    	kassenid = "vcabcash."+functions.getprefs("Wagenid", getActivity());
	    	// The counter value is concatenated as text, so cash id "vcabcash.7" and number 42
	    	// give "vcabcash.742".
	    	String iv = kassenid+belegnummer;	    	
	    	// The printed gross is the received part ("erhalt"), not the total entered.
	    	double brutto = Double.parseDouble(erhalt);
	    	
	    	String gesamtaes = "";
	    	
    	    try {
    	    	// Crypto exceptions are only logged, which leaves gesamtaes empty in the code
    	    	// string.
    	    	betragaes = funk.calccent(brutto, getActivity());
        		gesamtaes = functions.encryptCTR(iv.getBytes(),betragaes,getActivity());    		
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
            }  	    	
	    	Calendar c = Calendar.getInstance();
        	int year = c.get(Calendar.YEAR);
        	int month = c.get(Calendar.MONTH)+1;
        	int day = c.get(Calendar.DAY_OF_MONTH);
        	int hour= c.get(Calendar.HOUR_OF_DAY);
    		int minute = c.get(Calendar.MINUTE);
    		int sek = c.get(Calendar.SECOND);
    		// Unpadded, so 9:05:07 becomes "9:5:7" here; dtime below is padded as "HH:mm:ss".
    		String belegdatetime = day + "." + month + "." + year + " " + hour + ":" + minute + ":" + sek;
    		
        	DecimalFormat df = new DecimalFormat("00.00");
        	DecimalFormat dfbeleg = new DecimalFormat("0.00");
				    	
	        belegnummer = funk.getprefint("Belegnr", getActivity());
	        String wagennummer = functions.getprefs("Wagennummer", getActivity());
	        String wagenid = functions.getprefs("Wagenid", getActivity());
			String Unternehmername = functions.getprefs("Unternehmername", getActivity());
			String Unternehmeradresse = functions.getprefs("Unternehmeradresse", getActivity());
			String ATUnummer = functions.getprefs("ATUnummer", getActivity());
			int fahrer_id = funk.getprefint("Fahrer_id", getActivity());
			String kundenid = functions.getprefs("splitcustomer", getActivity()).split("\\|")[0];
			
			dtime = String.valueOf(year) +"-"+ String.format("%02d", month)+"-"+ String.format("%02d", day) +"T"+ String.format("%02d", hour) +":"+ String.format("%02d", minute) + ":" + String.format("%02d", sek);
	        double mwstbetrag = 0;
	        // The remainder billed to the customer: total 30 minus received 12 gives 18.
	        double bruttogesamt = Double.parseDouble(Betrag) - brutto;
	        double mwstbetraggesamt = 0;	        
	        
	        if(prozent.equals("20")){
	        	B_Satz_20 = dfbeleg.format(brutto).replace(".", ",");
	        }else{
	        	B_Satz_20 = "0,00";
	        }
	        if(prozent.equals("10")){
	        	B_Satz_10 = dfbeleg.format(brutto).replace(".", ",");
	        }else{
	        	B_Satz_10 = "0,00";
	        }
	        if(prozent.equals("13")){
	        	B_Satz_13 = dfbeleg.format(brutto).replace(".", ",");
	        }else{
	        	B_Satz_13 = "0,00";
	        }
	        if(prozent.equals("0")){
	        	B_Satz_0 = dfbeleg.format(brutto).replace(".", ",");
	        }else{
	        	B_Satz_0 = "0,00";
	        }
	        // Any rate other than 20, 13, 10 or 0 goes into the special bucket.
	        if(!(prozent.equals("20")) && !(prozent.equals("13")) && !(prozent.equals("10")) && !(prozent.equals("0"))){
	        	B_Satz_Besonders = dfbeleg.format(brutto).replace(".", ",");
	        }else{
	        	B_Satz_Besonders = "0,00";
	        }
	        // Splits the received gross into net and tax. At 20%, 12 gives 10 net and 2 tax. Other
	        // rates use p·b/(p+100), so 13% of 12 is 156/113 ≈ 1.38 tax. At 0% the tax stays 0. A
	        // non-numeric percent makes parseInt throw, and the outer catch takes over.
	        double netto;
	        if(prozent.equals("20")){        		
	    		netto = brutto / 1.2;
	    		mwstbetrag = brutto - netto;
	    	}else if(prozent.equals("10")){
	    		netto = brutto / 1.1;  
	    		mwstbetrag = brutto - netto;
	    	}else if(prozent.equals("0")){
	    		netto = brutto;
	    	}else{
	    		int percenttoint = Integer.parseInt(prozent);
	    		mwstbetrag = (percenttoint * brutto) / (percenttoint + 100);
	    		netto = brutto - mwstbetrag;
	    	}
	    	//MWST Gesamtbetrag
	    	double nettogesamt;
	    	// Splits the remainder the same way: 18 at 20% gives 15 net and 3 tax.
	    	if(prozent.equals("20")){        		
	    		nettogesamt = bruttogesamt / 1.2;
	    		mwstbetraggesamt = bruttogesamt - nettogesamt;
	    	}else if(prozent.equals("10")){
	    		nettogesamt = bruttogesamt / 1.1;  
	    		mwstbetraggesamt = bruttogesamt - nettogesamt;
	    	}else if(prozent.equals("0")){
	    		nettogesamt = bruttogesamt;
	    	}else{
	    		int percenttoint = Integer.parseInt(prozent);
	    		mwstbetraggesamt = (percenttoint * bruttogesamt) / (percenttoint + 100);
	    		nettogesamt = bruttogesamt - mwstbetraggesamt;
	    	}	        
			String hr;
			int fulllenght;
			String fullsite;			
			// Line width is 42 for this printer type and 46 otherwise. fullsite holds that many
			// spaces, and each right-aligned line is spaces.substring(0, width − length) + text. A
			// text longer than the width makes substring throw.
			if(functions.getprefs("PRINTERTYPE", getActivity()).equals("SPP-R200II")){
				hr = "------------------------------------------";
				fulllenght = 42;
				fullsite="                                          ";
			}else{
				hr = "----------------------------------------------";
				fulllenght = 46;
				fullsite="                                              ";			
			}
    		String newline = "\n";
    		
    		// BON DRUCKEN
    		String msg = "";		
			// Which of the two date strings is printed depends on the "Beleg_Uhrzeit" setting.
			String datumzeitformated=String.format("%02d", day)+"."+String.format("%02d", month)+"."+year+"/"+String.format("%02d", hour)+":"+String.format("%02d",minute)+":"+String.format("%02d",sek);
    		String datumformated=String.format("%02d", day)+"."+String.format("%02d", month)+"."+year;
    		//Unternehmendaten
    		msg += funk.replaceuml(Unternehmername) + newline;
			// Addresses stored with the literal word "newline" are split into printed lines.
			msg += (funk.replaceuml(Unternehmeradresse ).replace("newline", newline)) + newline;
			msg += "UID Nr.:"+ATUnummer+newline+newline;			
			String Beleg_Uhrzeit = functions.getprefs("Beleg_Uhrzeit", getActivity());
			
			if(Beleg_Uhrzeit.equals("True")){	
				msg += fullsite.substring(0,fulllenght-datumzeitformated.length())+datumzeitformated+newline;
			} else{
				msg += fullsite.substring(0,fulllenght-datumformated.length())+datumformated+newline;
			}			
			//Beleg Nr/Beleg Bezeichnung usw..
			String Beleg_Nummernformat = functions.getprefs("Beleg_Nummernformat", getActivity());
			// The format splits on "/". The second part sets the zero-pad width, so "WN/4" gives
			// "%04d" and 42 becomes "0042"; the first part "WN" adds the vehicle number. A format
			// without "/" throws, and the outer catch handles it.
			String[] belegnrsplit = Beleg_Nummernformat.split("/");
			String belegnummeranzahl = "%0"+belegnrsplit[1]+"d";
			String formatedbelegnummer = String.format(belegnummeranzahl, belegnummer);
			
			String Beleg_Beleg = functions.getprefs("Beleg_Beleg", getActivity());
			String Beleg_Beleg_Praefix = functions.getprefs("Beleg_Beleg_Praefix", getActivity());		
			if(belegnrsplit[0].equals("WN")){
				if(Beleg_Beleg.equals("True")){					
					String formatbelegbezeichnung = Beleg_Beleg_Praefix+" "+wagennummer+"/"+formatedbelegnummer;
					msg += fullsite.substring(0,fulllenght-formatbelegbezeichnung.length())+formatbelegbezeichnung+newline;
				}else{
					String formatbelegbezeichnung = wagennummer+"/"+formatedbelegnummer;
					msg += fullsite.substring(0,fulllenght-formatbelegbezeichnung.length())+formatbelegbezeichnung+newline;			
				}				
			}else{
				if(Beleg_Beleg.equals("True")){
					String formattedbeleg = Beleg_Beleg_Praefix+" "+formatedbelegnummer;
					msg += fullsite.substring(0,fulllenght-formattedbeleg.length())+formattedbeleg+newline;
				}else{
					msg += fullsite.substring(0,fulllenght-formatedbelegnummer.length())+formatedbelegnummer+newline;
				}				
			}	
			//Fahrzeugnummer anzeigen oder nicht...
			String belegfahrzeugnummer = functions.getprefs("Beleg_FahrzeugNr", getActivity());
			String fahrzeugnrprefix = functions.getprefs("Beleg_FahrzeugNr_Praefix", getActivity());
			if(belegfahrzeugnummer.equals("True")){				
				String fzbelegnr = funk.replaceuml(fahrzeugnrprefix)+" "+funk.replaceuml(wagennummer);
				msg += fullsite.substring(0,fulllenght-fzbelegnr.length())+fzbelegnr+newline;
			}
			//Fahrername Anzeigen oder nicht..			
			String fahreranzeigen = functions.getprefs("Beleg_Fahrer", getActivity());
			String fahrerpraefix = functions.getprefs("Beleg_Fahrer_Praefix", getActivity());
			
			if(fahreranzeigen.equals("True")){					
				// The driver name is read from the hosting activity's label, which onCreateView
				// filled from preferences.
				TextView drivername = (TextView)getActivity().findViewById(R.id.fahrername);
				String fahrernamestring = funk.replaceuml(fahrerpraefix)+" "+funk.replaceuml(drivername.getText().toString());
				msg += fullsite.substring(0,fulllenght-fahrernamestring.length())+fahrernamestring+newline;
			}	
			// Inhalt		
			msg += hr+newline;
			// "00.00" pads to two integer digits (5.5 becomes "05.50"); the locale may use a
			// decimal comma, which is why the records replace "," with ".".
			msg += "Brutto "+df.format(brutto)+newline;			
				if(!(text.getText().toString().equals(""))){
					msg += funk.replaceuml(text.getText().toString())+newline;
				}	
			msg += hr+newline;
			if(kkvalue == 1){
				msg += "Mit Kreditkarte bezahlt"+newline+newline;
			}else{
				msg += "Bar Erhalten"+newline+newline;
			}
			// A 0% rate prints the tax-exemption text and only the gross; otherwise net, tax and
			// gross are printed.
			if(prozent.equals("0")){
				msg += "Vi 274AG Steuerbefreit"+newline+"Kleinunternehmer gem. Par.6(1) 27 UStG"+newline+newline;
				msg += "             Brutto       eur "+df.format(brutto)+newline+newline+newline;
			}else{
				String prozenttext = "("+prozent+"%)";
				msg += "             Netto        eur "+df.format(netto)+newline;
				msg += "             "+prozenttext+"        eur "+df.format(mwstbetrag)+newline;
				msg += "             Brutto       eur "+df.format(brutto)+newline+newline+newline;
			}
			String aktiv = functions.getprefs("Belegfusszeile", getActivity());
			
			if(aktiv.equals("True")){
				msg += functions.getprefs("Belegfusszeiletext", getActivity());
			}
			msg += "\n";  			
			System.out.println("***************"+msg+"************");
			String belegnummerText = funk.belegnummerntext(getActivity() ,belegnummer);
			// Line breaks in the free text are flattened so each record stays on one line. The
			// record is left open: printdata adds the signature, code string, status and cents,
			// plus the closing ";".
			fullstringbeleg = "ADDBELEGNEU|"+ Refid + "|" + wagenid+"|"+fahrer_id+"|"+belegdatetime+"|"+belegnummerText+"|"+belegnummer+"|"+prozent+"|"+df.format(brutto).replace(",", ".")+"|"+df.format(mwstbetrag).replace(",", ".")+"|"+df.format(netto).replace(",", ".")+"|"+kkvalue+"|NULL|"+Text.replace("\n        ", " ").replace("\n", " ")+"|0|NULL|"+(belegnummer+1)+"|NULL";
			printmsg = msg;    		
    		String verkettung = funk.calculateChainValue(functions.getprefs("lastsignature", getActivity()));
			// The code string joins its fields with "_": prefix, cash id, receipt number, time,
			// the five buckets, encrypted amount, certificate number and the chain value from the
			// previous signature. It uses the number before the increment below.
			qrstring = atrust+"_"+kassenid + "_" + belegnummer + "_" + dtime + "_" + B_Satz_20 + "_" + B_Satz_10 + "_" + B_Satz_13 + "_" + B_Satz_0 + "_" + B_Satz_Besonders + "_" + gesamtaes +"_"+functions.getprefs("atrust_zertifikatsnr", getActivity())+"_"+verkettung;
			//Rechnungsbeleg an Server///////////////////////////////////////////////////////////////////////////////		
			belegnummer = belegnummer +1;
			belegnummerText = funk.belegnummerntext(getActivity() ,belegnummer);
			fullstringrechnung ="ADDKUNDENBELEG|"+Refid + "|"+wagenid+"|"+fahrer_id+"|"+belegdatetime+"|"+belegnummerText+"|"+belegnummer+"|"+prozent+"|"+df.format(bruttogesamt).replace(",", ".")+"|"+df.format(mwstbetraggesamt).replace(",", ".")+"|"+df.format(nettogesamt).replace(",", ".")+"|0|"+kundenid+"|NULL|"+Text.replace("\n        "," ").replace("\n", " ")+"|0|NULL|"+(belegnummer - 1);
			
			// Any ";" in the customer record, for example from the free text, becomes ":".
			fullstringrechnung = fullstringrechnung.replace(";", ":");
			// The request is asynchronous; nothing is printed until its response reaches
			// onPostExecute.
			rkonlinerequest(functions.getprefs("atrust_user", getActivity()), functions.getprefs("atrust_psw", getActivity()), qrstring);	
			Log.d("RKSV",qrstring);
	    }	    
	    catch (Exception e)
	    {
	    	// After a failure, the printer stream and socket are closed; an IOException from those
	    	// closes propagates to onClick.
	    	System.out.println(e.toString());
	    	funk.getstream().close();
	    	funk.getsocket().close();
	    }
	}

	private void doBindService() {
		// Because the connection callback runs later, TCPclient is usually still null here, so the
		// IsBoundable branch runs only if it was set earlier.
		getActivity().bindService(new Intent(getActivity(), TCPService.class), mConnection,Context.BIND_AUTO_CREATE);	    	
    	mIsBound=true;
    	System.out.println("Vor bindservice");
    	if ( TCPclient != null){	
    		System.out.println("In binservice");
    		TCPclient.IsBoundable();   		
        }
    }
	
	private void doUnbindService() {
        // The flag stops a second unbind when the view is destroyed more than once.
        if (mIsBound) {
        	System.out.println("Service wird geschlossen");
            getActivity().unbindService(mConnection);
            mIsBound = false;
        }
    }
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops the clock, then unbinds, then removes the receiver registered in onCreateView.
		stopRepeatingTask();
		doUnbindService();
		getActivity().unregisterReceiver(datareceiver);
	}
	
	@Override
	public void onPause(){
	   super.onPause();
	   // Asks for the soft keyboard to be visible whenever this window regains focus.
	   getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
	
	public void changetab(){
		// Switches the host activity's tab bar to its first tab.
		mTabHost = (FragmentTabHost) getActivity().findViewById(android.R.id.tabhost);
		mTabHost.setCurrentTab(0);
	}
	
	@Override
	public void onResume() {
	    super.onResume();  // Always call the superclass method first
	    System.out.println("JEP onResume here!");   
	    // With no customer chosen, leftover inputs are cleared whenever the fragment resumes.
	    if(art.getText().toString().equals("noch nicht gewählt")){
	    	betrag.setText("");
		    erhalten.setText("");
		    text.setText("");    	
	    }
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{ 
		super.onConfigurationChanged(newConfig); 
	} 
	
	public void rkonlinerequest(String User, String Password, String tosign){			
	    	// The user name is URL-encoded into the path, and JSONObject.quote escapes the
	    	// password and payload into the JSON body.
	    	String urlStr = "https://www.a-trust.at/asignrkonline/v2/"+Uri.encode(User)+"/Sign/JWS";
	    	String request = "{\"password\":"+JSONObject.quote(Password)+",\"jws_payload\":"+JSONObject.quote(tosign)+"}"; 			
	    	getrkonline asyncT = new getrkonline();
	    	Log.d("RKREQUEST",tosign);
	    	asyncT.execute(urlStr, request," "," ");
	 }
		
	/**
	 * Completes the receipt record, connects and prints (header, text, and the code image if
	 * enabled), logs and sends both records, advances the counter and resets form and preferences.
	 * Any exception opens a dialog: "JA" sends and resets without printing, while "NEIN" keeps the
	 * form and the counter unchanged.
	 */
	public void printdata(){
		try{
			// The trailing ";" ends the record after the signature, code string, status and cent
			// amount.
			fullstringbeleg = fullstringbeleg + "|"+BelegsSignatur+"|"+qrstring+"|"+signaturstatus+"|"+betragaes+";";
			funk.connectprinter(functions.getprefs("PRINTERTYPE", getActivity()), getActivity());	
			String header = funk.getheader(getActivity());
			if(!(header.equals(""))){
				funk.printheader(funk.getstream(), header, getActivity());
			}
			funk.printtext(funk.getstream(), printmsg, getActivity());
			if(functions.getprefs("startbon_gedruckt", getActivity()).equals("True")){
				funk.printImage(funk.getstream(), qrstring, getActivity());
			}
			Log.d("BELEG",fullstringbeleg);
			Log.d("RECHNUNG",fullstringrechnung);
			funk.appendLog(fullstringbeleg);						
			funk.appendLog(fullstringrechnung);
			Log.d("TCP","Jetzt per TCP senden");		
			// A null TCPclient throws a NullPointerException here, which lands in the catch below.
			TCPclient.sendMessage(fullstringbeleg);
			TCPclient.sendMessage(fullstringrechnung);			
			// belegnummer was already incremented once in sendData, so the counter advances by two
			// per split.
			funk.saveprefint("Belegnr", (belegnummer + 1), getActivity());
			
		    art.setText("noch nicht gewählt");
		    betrag.setText("");  
		    erhalten.setText("");  
		    text.setText("");
		    
		    // Clears every split temp key and the card flag, so the next split starts empty.
		    funk.savetoprefs("splitcustomer", "", getActivity());
			funk.savetoprefs("splittemptext", "", getActivity());
			funk.savetoprefs("splittempgesamt", "", getActivity());
			funk.savetoprefs("splittemperhalten", "", getActivity());
			funk.savetoprefs("splittempkunde", "", getActivity());
			funk.savetoprefs("splittempproz", "", getActivity());
			
			funk.saveprefint("splitkkvalue", 0, getActivity());
			kk.setBackgroundResource(R.drawable.borderred);
	    	kk.setTextColor (Color.parseColor("#880000"));
		    
		    betrag.requestFocus();
		    ((InputMethodManager) getActivity().getSystemService(Service.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);		    
		}catch(Exception e1){
        	 new AlertDialog.Builder(getActivity())
     		.setTitle("Druckfehler")
     		.setMessage("Es konnte nicht gedruckt werden, wollen Sie diesen Beleg ohne zu Drucken am Server speichern?\n(Unter Extras können Sie jederzeit eine Belegkopie drucken)")
     		.setPositiveButton("JA", new DialogInterface.OnClickListener() {
     		    public void onClick(DialogInterface dialog, int whichButton) {

					TCPclient.sendMessage(fullstringbeleg);
					TCPclient.sendMessage(fullstringrechnung);
					funk.appendLog(fullstringbeleg);						
					funk.appendLog(fullstringrechnung);
					funk.saveprefint("Belegnr", (belegnummer + 1), getActivity());
				    art.setText("noch nicht gewählt");
				    betrag.setText("");  
				    erhalten.setText("");  
				    text.setText("");
				    
				    funk.savetoprefs("splitcustomer", "", getActivity());
					funk.savetoprefs("splittemptext", "", getActivity());
					funk.savetoprefs("splittempgesamt", "", getActivity());
					funk.savetoprefs("splittemperhalten", "", getActivity());
					funk.savetoprefs("splittempkunde", "", getActivity());
					funk.savetoprefs("splittempproz", "", getActivity());
					
					// This local shadows the field with a new instance, used only for the card
					// flag.
					functions funk = new functions();
					funk.saveprefint("splitkkvalue", 0, getActivity());
					kk.setBackgroundResource(R.drawable.borderred);
			    	kk.setTextColor (Color.parseColor("#880000"));
				    
				    betrag.requestFocus();
				    ((InputMethodManager) getActivity().getSystemService(Service.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);		    
     		    }
     		})
     		.setNegativeButton("NEIN", new DialogInterface.OnClickListener() {
     		    public void onClick(DialogInterface dialog, int whichButton) {
     		    	
     				Toast toast = Toast.makeText(getActivity(), "Beleg wurde nicht übertragen", Toast.LENGTH_SHORT);
     		  		toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 200);
     		  		toast.show();
     		  		// Re-enables the save button so the user can try again.
     		  		saveprint.setClickable(true);
     		    }
     		})	
     		.setCancelable(false)
     		.setIcon(android.R.drawable.ic_dialog_alert)
     		.show();	
		}
		// Runs after either outcome: switches to the first tab, waits 500 ms on the UI thread,
		// then closes stream and socket in separate tries so one failure doesn't skip the other.
		mTabHost = (FragmentTabHost) getActivity().findViewById(android.R.id.tabhost);
		mTabHost.setCurrentTab(0);		
		try {
		    Thread.sleep(500);
		} catch(InterruptedException e1) {
		    e1.printStackTrace();
		}	
		try {		
					try{
						funk.getstream().close();
					}catch(Exception e1){
						e1.printStackTrace();
					}
					try{
						funk.getsocket().close();
					}catch(Exception e1){
						e1.printStackTrace();
					}
		}catch(Exception e1){
			e1.printStackTrace();
		}		
	}	
	
	/**
	 * Waits about 50 ms (five sleeps of 10 ms) in the background, then switches to the first tab
	 * on the UI thread, ignoring any error.
	 */
	private class LongOperation extends AsyncTask<String, Void, String> {
	 
		@Override
		protected void onPreExecute() {
			
		}
	 
		@Override
		protected String doInBackground(String... params) {
			// Short delay before switching the tab
			for (int i = 0; i < 5; i++) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					Thread.interrupted();
				}
			}
			return "Executed";
		}
	 
		@Override
		protected void onPostExecute(String result) {
			try{
				changetab();
			}catch(Exception e){
			
			}	
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			
		}
	}
	
/**
 * Parses pipe-separated messages: [1] customer label, [2] percent, [3] mode ("Betrag", "Prozent"
 * or "NULL"), [4] value, [5] text. "abgebrochen|" means the picker was cancelled.
 */
private BroadcastReceiver datareceiver = new BroadcastReceiver(){
		@Override 
	    public void onReceive(Context context, Intent intent) {
	        if (intent.getAction().equals(mBroadcastStringAction)) {
	        	String message = intent.getStringExtra("splitdata");
	        
			if(message.contains("GETSPLITDATA")){
				String prozent="";
				String[] split = message.split("\\|");
				System.out.println("bekommen: "+message);
				art.setText(split[1]);
				// In fixed-amount mode the customer owes split[4], and a watcher on the total
				// computes received = total − customer share.
				if(split[3].equals("Betrag")){
					funk.savetoprefs("splittempgesamt", split[4].replace(",", "."), getActivity());
					funk.savetoprefs("splittemptext", split[5], getActivity());		
					betrag.setText("");
					erhalten.setText("");		
					final double kundenkosten = Double.parseDouble(split[4].replace(",", "."));	
					// The old watcher is removed first so watchers don't pile up across repeated
					// selections.
					betrag.removeTextChangedListener(watcher);
					watcher = new TextWatcher(){
				        public void afterTextChanged(Editable s) {
				            }
				        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				            }
				        public void onTextChanged(CharSequence s, int start,int before, int count) {	
				        	try{
				        		System.out.println("Was steht im Betragfeld drin: "+betrag.getText().toString());
				        		final double gesamt = Double.parseDouble(betrag.getText().toString());			
					        	try{
					        		functions pref = new functions();
					        		double result = gesamt - kundenkosten;
					        		
					        		// A total below the customer share clears "received". Example:
					        		// share 18 and total 30 give "12.00", which is also stored as
					        		// the temp received value.
					        		if(gesamt < kundenkosten){
					        			erhalten.setText("");
					        		}else{
					        			DecimalFormat df = new DecimalFormat("00.00");
					        			String resulttostring = String.valueOf(df.format(result));					        			
					        			erhalten.setText(resulttostring.replace(",", "."));
					        			pref.savetoprefs("splittemperhalten", resulttostring.replace(",", "."), getActivity());	
					        		}
					        		pref.savetoprefs("splittempgesamt", betrag.getText().toString(), getActivity());
					        	}catch(Exception tt){
					        		System.out.println(tt.toString());
					        	}
			        		
				        	}catch(Exception ex){
				        		System.out.println(ex.toString());
					        }      
		            	}      
    				};
				betrag.addTextChangedListener(watcher);
				prozent = split[2];
				text.setText(split[5]);	
				}else if(split[3].equals("Prozent")){
					betrag.removeTextChangedListener(watcher);
					erhalten.setText("");
					betrag.setText("");
					prozent = split[4];
					text.setText(split[5]);
				}else if(split[3].equals("NULL")){
					try{
						betrag.removeTextChangedListener(watcher);
					}catch(Exception e){
					}				
					prozent = split[2];				
					text.setText("");
					betrag.setText("");
					erhalten.setText("");
				}
				System.out.println(prozent+" <-- sind die Prozent");
				// Shows the chosen rate on the button; onClick strips the "%" before saving.
				prozentbtn.setText(prozent+"%");
				betrag.setSelection(betrag.getText().toString().length());
				betrag.requestFocus();
				((InputMethodManager) getActivity().getSystemService(Service.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);
			
			}else if(message.equals("abgebrochen|")){
				System.out.println("Abgebrochen erhalten");
				// Switches tabs after the short delay in the background task.
				new LongOperation().execute("");	
			}
		}
	} 
}; 

private ServiceConnection mConnection = new ServiceConnection() {
	
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
    	System.out.println("Zum Service wird nun connected im LOGIN");
    	// Casts the binder to TCPService's local binder to get direct access to the service for
    	// sending.
    	TCPclient = ((TCPService.LocalBinder) binder).getService();
        System.out.println("erfolgreich connected in LOGIN");
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
       // Nulls the reference when the service drops, so later sends fall into printdata's error
       // path.
       TCPclient = null;
    }
};
}
