/*
 * Runs a receipt-entry tab in which the driver picks a customer, enters a gross amount, a note and
 * a VAT rate, then saves. Customer and split-ride data arrive as pipe-delimited broadcasts handled
 * by datareceiver, which fills the fields and the split state. Save builds an ADDKUNDENBELEG or
 * ADDKUNDENBELEGNEU message, sends it through the bound TCPService, and advances the Belegnr
 * counter. On JA it also prints a delivery note, and both branches then reset the form and the
 * pref keys it shares with other screens. onCreateView binds the service, starts the one-second
 * clock and registers the receiver; onDestroyView undoes all three in turn.
 */
package com.example.printer;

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
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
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

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Calendar;

import vcab.cash.R;

/**
 * One onClick handles every button, dispatching on the view id, because the fragment registers
 * itself as the listener for all of them.
 */
public class Tab2 extends Fragment implements View.OnClickListener 
{
	/**
	 * kunde shows the chosen customer name, and its text "noch nicht gewählt" is the no-customer
	 * value tested by save and onResume. kk is disabled in onCreateView and has no case in
	 * onClick.
	 */
	private Button kunde,storno, kk;
	private Button save,prozentbtn;
	/**
	 * betrag holds the gross amount as text; the literal "ausgeblendet" means the amount is hidden
	 * and its real value lives in the hiddenvalue pref or in splitkundekosten.
	 */
	private EditText betrag, text;
    private TextView date, time;
    private FragmentTabHost mTabHost;
    /**
     * The only broadcast action datareceiver accepts; the filter built in onCreateView contains
     * just this action.
     */
    public static final String mBroadcastStringAction = "com.example.printer.rechnung";
    //BT Druck
    BluetoothAdapter mBluetoothAdapter;
    BluetoothService mService = null;
    BluetoothDevice con_dev = null;
    
  	/**
  	 * Split-ride inputs: two shares (splitwert) and two VAT rates (splitproz), plus type, id and
  	 * cost. They are filled by a SPLITCUSTOMERDRIVE broadcast, read by the SP calculation and the
  	 * split dialog, and reset to zero or empty after each receipt.
  	 */
  	double splitwert1 = 0, splitproz1 = 0, splitwert2 = 0, splitproz2 = 0;
  	String splitkundeTyp = "", splitkundeId = "", splitkundekosten = "";
  	
  	/**
  	 * Outputs of the SP calculation, kept as fields so the message builder can read them. Only the
  	 * SP branch writes them, so in other modes they keep their last values.
  	 */
  	double Brutto1 = 0, Brutto2 = 0, Netto1 = 0, Netto2 = 0, Steuerbetrag1 = 0, Steuerbetrag2 = 0, Steuerbetraggesamt = 0, Nettogesamt = 0;
    /**
     * This shared instance owns the printer connection; connectprinter, getstream and getsocket
     * are all called on it, so the same stream is printed to and then closed.
     */
    functions funk = new functions();
    
    /**
     * Delay in milliseconds between clock refreshes.
     */
    private int mInterval = 1000; // 1 Sekunde
    private Handler mHandler;
    
    /**
     * Set by doBindService and cleared by doUnbindService, so unbindService runs only after a bind
     * call.
     */
    boolean mIsBound;
    /**
     * Stays null until mConnection.onServiceConnected runs and becomes null again on disconnect. A
     * send while it is null throws inside the save try blocks, which shows the "Beleg wurde nicht
     * übertragen" toast.
     */
    public TCPService TCPclient;
    
    
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The later findViewById calls all search this inflated view, so they must come after
		// inflation.
		View V = inflater.inflate(R.layout.tab2, container, false);
		
		// Binding completes asynchronously, so TCPclient is not yet usable when onCreateView
		// returns.
		doBindService();
		
		date = (TextView)V.findViewById(R.id.textView6);
		time = (TextView)V.findViewById(R.id.textView7);
		mHandler = new Handler();
	    // The first run happens right here on the main thread and then posts itself, so the clock
	    // shows at once instead of after one interval.
	    startRepeatingTask();
	    
	    //Reset all data
		splitwert1 = 0;splitproz1 = 0;splitwert2 = 0;splitproz2 = 0;
		splitkundeTyp = ""; splitkundeId = ""; splitkundekosten = "";
		
		// Clears both the split inputs and the computed totals so a newly created view starts
		// without values from an earlier receipt.
		Brutto1 = 0; Brutto2 = 0; Netto1 = 0; Netto2 =0; Steuerbetrag1 = 0; Steuerbetrag2 = 0; Steuerbetraggesamt = 0; Nettogesamt = 0;
		
		
		  //SetupIntentFilter
		  mIntentFilter = new IntentFilter();
	   	  mIntentFilter.addAction(mBroadcastStringAction);
	   	  // Must stay paired with unregisterReceiver in onDestroyView; registering again without
	   	  // unregistering would leave the old receiver active.
	   	  getActivity().registerReceiver(datareceiver,mIntentFilter);
	   	  
	   	  
		functions.getprefs("tempbetrag",getActivity());
		functions.getprefs("temptext",getActivity());
		functions.getprefs("tempproz",getActivity());
		
		betrag = (EditText)V.findViewById(R.id.editText1);
		text = (EditText)V.findViewById(R.id.editText2);
		
		
		
		
		
		kunde = (Button)V.findViewById(R.id.button1);
		kunde.setBackgroundColor(Color.parseColor("#336633"));
		kunde.setTextColor(Color.parseColor("#ffffff"));
		
		prozentbtn = (Button)V.findViewById(R.id.prozent);
		
		save = (Button)V.findViewById(R.id.button7);
		save.setBackgroundColor(Color.parseColor("#336633"));
		save.setTextColor(Color.parseColor("#ffffff"));
		
		kk = (Button)V.findViewById(R.id.button2);
		// The button is both disabled and not clickable; in onClick its id would fall through to
		// the default case.
		kk.setClickable(false); 
		kk.setEnabled(false);
		
		storno = (Button)V.findViewById(R.id.button6);
		
		
		
		save.setOnClickListener(this);
		kunde.setOnClickListener(this);
		kk.setOnClickListener(this);
		storno.setOnClickListener(this);
		prozentbtn.setOnClickListener(this);
		
		
		TextView wagennr = (TextView)V.findViewById(R.id.wagennr);
		TextView fahrername = (TextView)V.findViewById(R.id.fahrername);
		
		// This getprefs returns null for a missing key, which setText shows as an empty label.
		String wnr = getprefs("Wagennummer");
		String fahrname = getprefs("Fullname");
		wagennr.setText(wnr);
		fahrername.setText(fahrname);
		
		Intent myIntent = new Intent(getActivity(), Kunden.class);
		// Opens the customer picker right away; the fields are then filled when a RECHNUNGKUNDE
		// broadcast reaches datareceiver.
		getActivity().startActivity(myIntent);
		
		 
		return V;
	}

	/**
	 * Calls run directly instead of posting it, so the first tick happens on the calling thread
	 * before any delay.
	 */
	void startRepeatingTask() 
	  {
	      mStatusChecker.run();
	  }
	
	void stopRepeatingTask() 
	{
		// Removes the pending self-posted run; without it the handler would keep updating date and
		// time after the view is gone.
		mHandler.removeCallbacks(mStatusChecker);
	}
	
	/**
	 * Refreshes the two labels with zero-padded values and then reschedules itself every mInterval
	 * milliseconds.
	 */
	Runnable mStatusChecker = new Runnable() 
    {
        @Override 
        public void run() 
        {
        	// Append current time and date in an string builder	
			// Calendar befüllen
			Calendar c = Calendar.getInstance();
			// Variablen befüllen
			int year = c.get(Calendar.YEAR);
			// Calendar.MONTH is zero-based, so January arrives as 0.
			int month = c.get(Calendar.MONTH) + 1; // Monat muss +1 sein
			int day = c.get(Calendar.DAY_OF_MONTH);
			int hour = c.get(Calendar.HOUR_OF_DAY);
			int minute = c.get(Calendar.MINUTE);
			int sek = c.get(Calendar.SECOND);
			
			// Fields are zero-padded to two digits: day 5 and month 3 show as "05.03." followed by
			// the year, and hour 9, minute 7, second 4 show as "09:07:04".
			date.setText(new StringBuilder().append(String.format("%02d", day))
				 .append(".").append(String.format("%02d", month)).append(".").append(year).toString()); 
			 time.setText(new StringBuilder().append(String.format("%02d", hour)).append(":")
				.append(String.format("%02d", minute)).append(":").append(String.format("%02d", sek)).toString());

            // The self-repost is what makes this a loop; it ends only when stopRepeatingTask
            // removes the pending callback.
            mHandler.postDelayed(mStatusChecker, mInterval);
	        }
    };
       
	/**
	 * Declared after its first use but assigned in onCreateView before registerReceiver reads it.
	 */
	private IntentFilter mIntentFilter;
   
   /* This code will receive all the data and show it on the screen */
      private BroadcastReceiver datareceiver = new BroadcastReceiver() 
      {
    	    // Parses three kinds of message: RECHNUNGKUNDE (customer and amount),
    	    // SPLITCUSTOMERDRIVE (split ride), and the exact string "abgebrochen|". Any other text
    	    // under this action is only printed.
    	    @Override
    	    public void onReceive(Context context, Intent intent) 
    	    {
    	      if( intent.getAction().equals(mBroadcastStringAction))
    	      {
    	    	 String message = intent.getStringExtra("viewdata");
    	    	 System.out.println(message);
    	    	 // Re-enabled on every message because the hidden-amount branches disable the
    	    	 // field, and a new customer may not be hidden.
    	    	 betrag.setEnabled(true);
    	    	 betrag.setClickable(true);
    	    	 
    	    	 // Field 1 is the customer name and field 3 is the mode (Betrag, Prozent or NULL);
    	    	 // the remaining fields depend on the mode. Example:
    	    	 // "RECHNUNGKUNDE|Name|x|Betrag|12,50|Note|20" sets kunde to Name, betrag to
    	    	 // "12.50", text to Note and the rate to 20.
    	    	 if (message.contains("RECHNUNGKUNDE|"))
  	             {  
  	            	 // The pipe is escaped because split takes a regex. String.split also drops
  	            	 // trailing empty fields, so a message with too few fields throws
  	            	 // ArrayIndexOutOfBoundsException at the index access.
  	            	 String [] split = message.split("\\|");
  	            	 	String prozent = "";
  	             		kunde.setText(split[1]);
  	            	 	if (split[3].equals("Betrag"))
  	            	 	{
  	            	 		functions funk = new functions();
	  	                	// Comma is turned into a dot so Double.parseDouble on save accepts the
	  	                	// amount; the same value is also kept in tempbetrag.
	  	                	funk.savetoprefs("tempbetrag", split[4].replace(",", "."), getActivity());
	  	                	funk.savetoprefs("temptext", split[5], getActivity());
  	            	 		betrag.setText(split[4].replace(",", "."));
  	            	 		
  	            	 		prozent = split[6];
		            		
		            		//Text ist hier
		            		text.setText(split[5]);
  	            	 	}
  	            	 	
  	            	 	else if(split[3].equals("Prozent")) //nur prozentsatz 
  	            	 	{
  	            	 		functions funk = new functions();
  	            	 		funk.getprefs("tempbetrag", getActivity());
  	            	 		
  	            	 		// In hidden mode the real amount goes to the hiddenvalue pref while
  	            	 		// the field shows "ausgeblendet" and is locked; save reads the amount
  	            	 		// back from that pref.
  	            	 		if (split[6].equals("hidden"))
  	            	 		{
  	            	 			funk.savetoprefs("hiddenvalue", split[7], getActivity());
  	            	 			betrag.setText("ausgeblendet");
  	            	 			betrag.setEnabled(false);
  	            	 			betrag.setClickable(false);
  	            	 		}
  	            	 		else
  	            	 		{
  	            	 			betrag.setText("");
  	            	 		}
  	            	 		
  	            	 		// The rate's position depends on the mode: index 4 for Prozent, index
  	            	 		// 6 for Betrag, index 2 for NULL.
  	            	 		prozent = split[4];
  	            	 		
  	            	 		//Text ist hier
  	            	 		text.setText(split[5]);
		            	}
  	            	 	
  	            	 	else if(split[3].equals("NULL"))
  	            	 	{
  	            	 		functions funk = new functions();
  	            	 		funk.getprefs("tempbetrag", getActivity());
  	            	 		funk.getprefs("temptext", getActivity());
  	            	 		
  	            	 		prozent = split[2];
		            		
		            		text.setText("");
		            		betrag.setText("");
  	            	 	}	
  	            	 	
  	            	 	
  	            	 	System.out.println(prozent + " <-- sind die Prozent");
  	            	 	//Prozentsatz anpassen
  	            	 	savetoprefs("kProzent", prozent);
  	            	 	prozentbtn.setText(prozent + "%");
  	            	 
  	            	 	// Puts the cursor after the current text so typing appends.
  	            	 	betrag.setSelection(betrag.getText().toString().length());
  	            	 	
  	            	 	betrag.requestFocus();
  	            	   	InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
  	            	  		      Context.INPUT_METHOD_SERVICE);
  	            	  	// Forces the soft keyboard up so the driver can type the amount straight
  	            	  	// away.
  	            	  	imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);
  	            	   	
  	             }
  	             
  	             else if (message.contains("SPLITCUSTOMERDRIVE|")) 
  	             {
  	            	 // Fields 1 to 4 are share 1, VAT 1, share 2 and VAT 2 as doubles, followed by
  	            	 // type, id, cost, customer name and visibility. parseDouble throws
  	            	 // NumberFormatException on a value like "12,5".
  	            	 String [] split = message.split("\\|");
  	                 
  	                 splitkundeTyp = split[5];
  	                 splitkundeId = split[6];
  	                 splitkundekosten = split[7];
  	                 String kundenname = split[8];
  	                 String visible = split[9];
  	                 
  	                 splitwert1 = Double.parseDouble(split[1]);
  	                 splitproz1 = Double.parseDouble(split[2]);
  	                 splitwert2 = Double.parseDouble(split[3]);
  	                 splitproz2 = Double.parseDouble(split[4]);
  	                 
  	                 System.out.println("erhalten: " + kundenname + " -- " + splitkundekosten + " -- " + splitkundeTyp);
  	                 
  	                 // "SP%" switches save into split mode, because stripping "%" leaves "SP".
  	                 prozentbtn.setText("SP%");
  	                 kunde.setText(kundenname);
  	              
  	                 if (visible.equals("hidden"))
		            	 		{
		            	 			betrag.setText("ausgeblendet");
		            	 			betrag.setEnabled(false);
		            	 			betrag.setClickable(false);
		            	 		}
		            	 		else
		            	 		{
  	                 // In split mode the split cost is used as the gross amount.
  	                 betrag.setText(splitkundekosten); //KOSTEN 
		            	 		}
  	                 
  	                 
  	                 text.setText(splitkundeTyp);
  	            	 	
  	                 	betrag.requestFocus();
  	            	   	InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
  	            	  		      Context.INPUT_METHOD_SERVICE);
  	            	  	imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);
  	            	  	
  	            	  	// The selection is set only when visible. When hidden, the field holds
  	            	  	// "ausgeblendet" (12 characters), and a longer cost would put the
  	            	  	// selection past the end and throw.
  	            	  	if (!visible.equals("hidden"))
  	            	  	{
  	            	  	 betrag.setSelection(splitkundekosten.length());
  	            	  	}
  	             }
		            	 	
						else if (message.equals("abgebrochen|")) 
						{
							// Exact match only; clears the form and returns to the first tab after
							// a short background wait.
							new LongOperation().execute("");
					 	}	
    	      }
    	    }
    	  };
    	  
    	  /**
    	   * Sleeps in the background, then clears amount and note on the UI thread and switches to
    	   * tab 0. Any exception there is swallowed, for example when getActivity returns null
    	   * after detach.
    	   */
    	  private class LongOperation extends AsyncTask<String, Void, String> 
    	  {	        
    	  	@Override
    	      protected String doInBackground(String... params) 
    	      {
    	  	    // Five sleeps of 10 ms, about 50 ms in total.
    	  	    for(int i=0;i<5;i++)
    	  	    {
    	  	    	try
    	  	    	{
    	  	    		Thread.sleep(10);	
    	  	    	}
    	  	    	catch (InterruptedException e) 
    	  	    	{
    	  	    		// Thread.interrupted clears the interrupt flag, and the loop simply
    	  	    		// continues with the next sleep.
    	  	    		Thread.interrupted();
    	  	    	}
    	  	    }
    	  		return "Executed";
    	      }
    	  	@Override
    	  	    protected void onPostExecute(String result)
    	  	{
    	  	    // onPostExecute runs on the UI thread, which is why it may touch the views and the
    	  	    // tab host.
    	  	    try
    	  	    {
    	  	    betrag.setText("");
    	  	    text.setText(""); 
    	  	    changetab();
    	  	    }
    	  	    catch(Exception e)
    	  	    {
    	  	    }
    	     }

    	  	@Override
    	  	protected void onPreExecute() 
    	  	{    	  		
    	  	}

    	  	@Override
    	  	protected void onProgressUpdate(Void... values){}
    	  }
    	  
    	  
    	  
    	  
@Override
public void onClick(View w) {
	// Each case is a button id; kk's id and any other view fall through to the default case.
	switch (w.getId())
   {
   case R.id.button1: //Kunde auswählen
	   InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
   	      Context.INPUT_METHOD_SERVICE);
	   // Hides the keyboard before another activity covers the tab.
	   imm.hideSoftInputFromWindow(betrag.getWindowToken(), 0);
	   
	   
	   
	   functions prefs = new functions();
   		//Temp Preferenz speichern und nach rückkehr wieder in die Felder schreiben
	   prefs.savetoprefs("tempbetrag", betrag.getText().toString(), getActivity());
	   prefs.savetoprefs("temptext", text.getText().toString(), getActivity());
	   
       Intent myIntent = new Intent(getActivity(), Kunden.class);
       getActivity().startActivity(myIntent);
       break;
   // Save needs a chosen customer and a non-empty amount, then asks whether to print. JA sends and
   // prints; NEIN only sends. "ausgeblendet" counts as non-empty here.
   case R.id.button7: //SAVE
	   
	   if (!kunde.getText().toString().equals("noch nicht gewählt")) 
	   {
		   if (betrag.getText().toString().equals(""))
		   {
			   Toast toast = Toast.makeText(getActivity(), "Bitte einen Betrag eingeben", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 200); 
				toast.show(); 
		   }
		   else
		   {
		   
		   
		   //Dialog
		    AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		    b.setTitle("Lieferschein");
		    b.setMessage("Wollen Sie einen Lieferschein drucken?");
		    
		    // JA path: collects the data, computes VAT, sends the message, and only if the send
		    // succeeds advances the counter, prints, resets and switches tab.
		    b.setPositiveButton("JA", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				functions prefs = new functions();
//-----------------------------------------------------------------------------------------------------------
//Daten sammeln
//----------------------------------------------------------------------------------------------------------- 
        		String refid = getprefs("Referenz_id");
        		String Betrag = "";
        		String prozent = "";
        		
        		// Turns the button text into the branch key: "20%" gives "20" and "SP%" gives
        		// "SP".
        		prozent = prozentbtn.getText().toString().replace("%", "");
        		
        		
        		// A hidden amount is taken from splitkundekosten in split mode, otherwise from the
        		// hiddenvalue pref written by the broadcast handler.
        		if (betrag.getText().toString().equals("ausgeblendet"))
        		{
        			if (prozent.equals("SP"))
        			{
        				Betrag = splitkundekosten;
        			}
        			else
        			{
        				Betrag = functions.getprefs("hiddenvalue", getActivity());
        			}
        			System.out.println("Btrag ist jetzt: " + Betrag);
        		}
        		else
        		{
        			Betrag = betrag.getText().toString();
        			System.out.println("Hier sind wir falsch");
        		}
        		String Anmerkung = text.getText().toString();
        		String wagenid = getprefs("Wagenid");
        		String Unternehmername = getprefs("Unternehmername");
        		String Unternehmeradresse = getprefs("Unternehmeradresse");
        		String ATUnummer = getprefs("ATUnummer");
        		
        		int fahrer_id = prefs.getprefint("Fahrer_id", getActivity());
        		String typ = getprefs("typbezeichnung");
        		
        		int belegnummer = prefs.getprefint("Belegnr", getActivity());
        		
        		String wagennummer = functions.getprefs("Wagennummer", getActivity());
        		        		
        		// "00.00" pads to at least two integer digits and rounds to two decimals, so 5.5
        		// becomes "05.50". The separator follows the locale, which is why each use
        		// replaces "," with ".".
        		DecimalFormat df = new DecimalFormat("00.00");
        		
        		// Übergabe des Brutto Werts (betragdouble)
        		// Prozentsatz (prozentdouble)
        		// Steuerbetrag, Netto
        		
        		
        		//Berechnung der MwSt und des Nettobetrages
        		double brutto = Double.parseDouble(Betrag);
        		// The parse just above throws NumberFormatException when Betrag is not a number,
        		// and that happens before any try block in this handler.
        		double netto = 0;
        		double mwstbetrag = 0;
        		
        		// Gross includes VAT: brutto 12.00 at "20" gives netto 10.00 and mwst 2.00; brutto
        		// 11.00 at "10" gives netto 10.00 and mwst 1.00.
        		if (prozent.equals("20"))
        		{
        			netto = brutto / 1.20;
        			mwstbetrag = brutto - netto;
        		}
        		else if (prozent.equals("10"))
        		{
        			netto = brutto / 1.10;
        			mwstbetrag = brutto - netto;
        		}
        		else if (prozent.equals("0"))
        		{
        			// At 0% the net equals the gross and mwstbetrag stays 0.
        			netto = brutto;
        		}
        		else if (prozent.equals("SP"))
        		{
        			// Brutto nach Anteilen aufteilen
        			Brutto1 = (brutto / (splitwert1 + splitwert2)) * splitwert1;
        			// Brutto2 is the remainder, so the two parts always add up to brutto. Example:
        			// brutto 100 with shares 30 and 70 at rates 20 and 10 gives Brutto1 30, Netto1
        			// 25, tax 5, and Brutto2 70, Netto2 about 63.64, tax about 6.36. If both
        			// shares are 0, the division yields NaN.
        			Brutto2 = brutto - Brutto1;
        			
        			
        			//Netto = Brutto / (100 + Prozentsatz) x 100
        			Netto1 = (Brutto1 / (100 + splitproz1) ) * 100;
        			Steuerbetrag1 = Brutto1 - Netto1;
        			
        			Netto2 = (Brutto2 / (100 + splitproz2) ) * 100;
        			Steuerbetrag2 = Brutto2 - Netto2;
        			
        			Steuerbetraggesamt = Steuerbetrag1 + Steuerbetrag2; 
        			Nettogesamt = Netto1 + Netto2;
        			// The local netto stays 0 in split mode; the SP message uses Nettogesamt
        			// instead.
        			mwstbetrag = Steuerbetraggesamt;
        			
        		}
        		else
        		{
        			// Any other integer rate, for example a rate of 13 from a broadcast: brutto
        			// 113.00 gives mwst 13.00 and netto 100.00. A non-integer text makes
        			// Integer.parseInt throw.
        			int percenttoint = Integer.parseInt(prozent);
        			mwstbetrag = (brutto * percenttoint) / (percenttoint + 100);
        			netto = brutto - mwstbetrag;
        		}
        		
				// Calendar befüllen
				Calendar c = Calendar.getInstance();
				// Variablen befüllen
				int year = c.get(Calendar.YEAR);
				int month = c.get(Calendar.MONTH) + 1; // Monat muss +1 sein
				int day = c.get(Calendar.DAY_OF_MONTH);
				int hour = c.get(Calendar.HOUR_OF_DAY);
				int minute = c.get(Calendar.MINUTE);
				int sek = c.get(Calendar.SECOND);
				
				
				// Unlike the printed date, these parts are not padded: hour 9 and minute 5 appear
				// as "9:5".
				String belegdatetime  =   (day + "." + month +  "." + year + " " + hour + ":" + minute + ":"+ sek); 
		
				
				// pickedcustomer is read as pipe-separated with the id first. An empty pref yields
				// an empty id; a missing one yields null and a NullPointerException.
				String kundenid = functions.getprefs("pickedcustomer", getActivity()).split("\\|")[0];
				
				// Replaces the typbezeichnung value read earlier, so only pickedtype reaches the
				// message.
				typ = getprefs("pickedtype");
				
        		if (typ.equals(""))
        		{
        			// An empty type is sent as the literal text NULL.
        			typ = "NULL";
        		}
        		
        		//Belegnummernformat <Art>/<Stellen>, z.B. WN/6 ergibt <Wagennummer>/000001
        		String Beleg_Nummernformat = functions.getprefs("Beleg_Nummernformat", getActivity()); // WN/6
        		// The part after "/" sets the pad width: "WN/6" with belegnummer 42 builds "%06d"
        		// and gives "000042". A format without "/" makes belegnrsplit[1] throw.
        		String[] belegnrsplit = Beleg_Nummernformat.split("/");
        		String belegnummeranzahl = "%0" + belegnrsplit[1] + "d";
        		String formatedbelegnummer = String.format(belegnummeranzahl, belegnummer);
        		String belegnummerText = "";
        		
        		String Beleg_Beleg = functions.getprefs("Beleg_Beleg", getActivity());
        		String Beleg_Beleg_Praefix = functions.getprefs("Beleg_Beleg_Praefix", getActivity());
        		
        		// "WN" puts the vehicle number in front. Beleg_Beleg "True" adds the prefix and a
        		// space, so prefix "LS", vehicle "12" and number 000042 give "LS 12/000042".
        		if (belegnrsplit[0].equals("WN"))
        		{
        			if (Beleg_Beleg.equals("True"))
            		{
        				belegnummerText = Beleg_Beleg_Praefix + " " + wagennummer + "/" + formatedbelegnummer;
            		}
            		else
            		{
            			belegnummerText = wagennummer + "/" + formatedbelegnummer;
            		}
        		}
        		else
        		{
        			if (Beleg_Beleg.equals("True"))
            		{
        				belegnummerText = Beleg_Beleg_Praefix + " " + formatedbelegnummer;
            		}
            		else
            		{
            			belegnummerText = formatedbelegnummer;
            		}
        		}
        		
				String fullstring = "";
				
        		// There are four variants. The last base field is True when the amount is hidden
        		// and False otherwise. SP uses ADDKUNDENBELEGNEU with rate 0 and Nettogesamt, and
        		// appends 1 followed by the split rates, shares, taxes, gross parts and net parts.
        		if (betrag.getText().toString().equals("ausgeblendet")) //Wenn Brutto versteckt
        		{
        			if (prozent.equals("SP"))
            		{
        				// Field order: refid, wagenid, fahrer_id, timestamp, receipt text, raw
        				// counter, rate, gross, VAT, net, 0, customer id, type, note with line
        				// breaks turned into spaces, 0, NULL, NULL, hidden flag, then the split
        				// block.
        				fullstring = "ADDKUNDENBELEGNEU|" + refid +"|"+ wagenid +"|"+ fahrer_id +"|"+ belegdatetime +"|"+ belegnummerText +"|"+ belegnummer +"|0|"+ df.format(brutto).replace(",", ".")+"|"+ df.format(mwstbetrag).replace(",", ".")+"|"+ df.format(Nettogesamt).replace(",", ".")+"|"+"0"+"|"+ kundenid +"|"+ typ +"|"+ Anmerkung.replace("\n", " ") +"|"+ "0|NULL|NULL|True|1|"+ df.format(splitproz1).replace(",", ".") +"|"+ df.format(splitproz2).replace(",", ".") +"|"+ df.format(splitwert1).replace(",", ".") +"|"+ df.format(splitwert2).replace(",", ".") +"|"+ df.format(Steuerbetrag1).replace(",", ".") +"|"+ df.format(Steuerbetrag2).replace(",", ".") +"|"+ df.format(Brutto1).replace(",", ".") +"|"+  df.format(Brutto2).replace(",", ".") +"|"+ df.format(Netto1).replace(",", ".") +"|"+ df.format(Netto2).replace(",", ".");
            		}
        			else
        			{
        				fullstring = "ADDKUNDENBELEG|" + refid +"|"+ wagenid +"|"+ fahrer_id +"|"+ belegdatetime +"|"+ belegnummerText +"|"+ belegnummer +"|"+ prozent+"|"+ df.format(brutto).replace(",", ".")+"|"+ df.format(mwstbetrag).replace(",", ".")+"|"+ df.format(netto).replace(",", ".")+"|"+"0"+"|"+ kundenid +"|"+ typ +"|"+ Anmerkung.replace("\n", " ") +"|"+ "0|NULL|NULL|True";
        			}
        		}
        		else
        		{
        			if (prozent.equals("SP"))
            		{
        				fullstring = "ADDKUNDENBELEGNEU|" + refid +"|"+ wagenid +"|"+ fahrer_id +"|"+ belegdatetime +"|"+ belegnummerText +"|"+ belegnummer +"|0|"+ df.format(brutto).replace(",", ".")+"|"+ df.format(mwstbetrag).replace(",", ".")+"|"+ df.format(Nettogesamt).replace(",", ".")+"|"+"0"+"|"+ kundenid +"|"+ typ +"|"+ Anmerkung.replace("\n", " ") +"|"+ "0|NULL|NULL|False|1|"+ df.format(splitproz1).replace(",", ".") +"|"+ df.format(splitproz2).replace(",", ".") +"|"+ df.format(splitwert1).replace(",", ".") +"|"+ df.format(splitwert2).replace(",", ".") +"|"+ df.format(Steuerbetrag1).replace(",", ".") +"|"+ df.format(Steuerbetrag2).replace(",", ".") +"|"+ df.format(Brutto1).replace(",", ".") +"|"+  df.format(Brutto2).replace(",", ".") +"|"+ df.format(Netto1).replace(",", ".") +"|"+ df.format(Netto2).replace(",", "."); 
            		}
        			else
        			{
        				fullstring = "ADDKUNDENBELEG|" + refid +"|"+ wagenid +"|"+ fahrer_id +"|"+ belegdatetime +"|"+ belegnummerText +"|"+ belegnummer +"|"+ prozent+"|"+ df.format(brutto).replace(",", ".")+"|"+ df.format(mwstbetrag).replace(",", ".")+"|"+ df.format(netto).replace(",", ".")+"|"+"0"+"|"+ kundenid +"|"+ typ +"|"+ Anmerkung.replace("\n", " ") +"|"+ "0|NULL|NULL|False";
        			}
        		}
        		
        		// Every semicolon in the whole message, including any in the note, becomes a
        		// colon.
        		fullstring = fullstring.replace(";", ":");
        		
        		try
        		{
        			// If TCPclient is null or sendMessage throws, control jumps to the outer
        			// catch: the toast shows, the counter stays unchanged, and nothing is printed
        			// or reset.
        			TCPclient.sendMessage(fullstring);
        			// The Belegnr increment that follows runs only after sendMessage has returned,
        			// so a failed send reuses the same number next time.
        			System.out.println(fullstring);
				
				
	//-----------------------------------------------------------------------------------------------------------
	//Brief drucken
	//-----------------------------------------------------------------------------------------------------------
				prefs.saveprefint("Belegnr", belegnummer + 1, getActivity());
            
	            // Opens the printer named by the PRINTERTYPE pref on the shared funk instance,
	            // whose stream is used for printing below.
	            funk.connectprinter(functions.getprefs("PRINTERTYPE", getActivity()), getActivity());
	            
	          	String hr = "";
	          	String fullsite = "";
	          	int fulllenght = 0;
	          	
	          	
	          	// Line width is 42 columns for this one printer type and 46 for all others.
	          	// fullsite has the same number of spaces and is cut down to right-align text.
	          	if (functions.getprefs("PRINTERTYPE", getActivity()).equals("SPP-R200II"))
	          	{
	          		hr =   "------------------------------------------";
	          		fulllenght = 42;
	          		fullsite = "                                          ";
	          	}
	          	else
	          	{
	          		hr =   "----------------------------------------------";
	          		fulllenght = 46;
	          		fullsite = "                                              ";
	          	}
			
			
				String feed = "\n\n\n\n";
				String datumzeitformated = (new StringBuilder().append(String.format("%02d", day))
				 .append(".").append(String.format("%02d", month)).append(".").append(year) + "/" + String.format("%02d", hour) + ":" + String.format("%02d", minute) + ":" + String.format("%02d", sek)); 
				String datumformated =  (new StringBuilder().append(String.format("%02d", day))
				 .append(".").append(String.format("%02d", month)).append(".").append(year)).toString(); 
	            
				 
	            // Druckvorgang mit LIeferschein
	            String msg = "";
	            
	            String Lieferscheintext = "Lieferschein";
	            // Right-aligns by padding with width minus text length: "Lieferschein" has 12
	            // characters, so 30 spaces at width 42. Text longer than the width makes substring
	            // throw, which lands in the outer catch.
	            msg = msg + fullsite.substring(0, fulllenght - Lieferscheintext.length()) + Lieferscheintext+"\n";
	            msg = msg + prefs.replaceuml(Unternehmername)+"\n";
	            // The stored address marks line breaks with the token "newline".
	            msg = msg + (prefs.replaceuml(Unternehmeradresse)).replace("newline", "\n")+"\n";
	            msg = msg + "UID NR.: " + ATUnummer + "\n" + "\n";
	            
	            // Datum + Uhrzeit
	            String Beleg_Uhrzeit = functions.getprefs("Beleg_Uhrzeit", getActivity());
	            String fahreranzeigen = "";
	            String fahrerpraefix = "";
	            // With Beleg_Uhrzeit "True" the 19-character "dd.MM.yyyy/HH:mm:ss" form is
	            // printed; otherwise only the 10-character date.
	            if (Beleg_Uhrzeit.equals("True"))
        		{
	            	msg = msg + fullsite.substring(0, fulllenght - datumzeitformated.length()) + datumzeitformated + "\n";
        		}
        		else
        		{
        			msg = msg + fullsite.substring(0, fulllenght - datumformated.length()) + datumformated + "\n";
        		}
	            
	            msg = msg + fullsite.substring(0, fulllenght - belegnummerText.length()) + belegnummerText + "\n";
	            
	            
	            //Fahrer und Fahrzeugnummer anzeigen
	            
	            
	            String belegfahrzeugnummer = functions.getprefs("Beleg_FahrzeugNr", getActivity());
	            String fahrzeugnrprefix = functions.getprefs("Beleg_FahrzeugNr_Praefix", getActivity());
	            if (belegfahrzeugnummer.equals("True"))
        		{
        			// Prefix and vehicle number pass through replaceuml before being aligned, so
        			// the length used for padding is that of the converted text.
        			String fahrzeugnr = prefs.replaceuml(fahrzeugnrprefix) + " " + prefs.replaceuml(wagennummer);
        			msg = msg + fullsite.substring(0, fulllenght - fahrzeugnr.length()) + fahrzeugnr + "\n";
        		}
	            
	          
	            
	            fahreranzeigen = functions.getprefs("Beleg_Fahrer", getActivity());
	            fahrerpraefix = functions.getprefs("Beleg_Fahrer_Praefix", getActivity());
	            if (fahreranzeigen.equals("True"))
        		{
	            	// The driver name comes from the label in the activity's view tree, not from
	            	// the Fullname pref.
	            	TextView drivername = (TextView)getActivity().findViewById(R.id.fahrername);
	     			
        			String fahrerzeigen = prefs.replaceuml(fahrerpraefix) + " " + prefs.replaceuml(drivername.getText().toString());
        			
        				msg = msg + fullsite.substring(0, fulllenght - fahrerzeigen.length()) + fahrerzeigen + "\n" + "\n";
        		}
	            
	            
	            String kundenadresse = prefs.replaceuml(functions.getprefs("tempkundenadresse", getActivity()));
	            
	            
	            
	            msg = msg + prefs.replaceuml(kunde.getText().toString())+"\n";
	            
	            
	            // The customer address is skipped when empty or the literal NULL.
	            if (!kundenadresse.equals("") && !kundenadresse.equals("NULL")){
	            msg = msg + kundenadresse.replace("newline", "\n") +"\n";
	            }
	            
	            msg = msg + hr +"\n";
	            
	            //betrag ein oder ausblenden
	           	if (betrag.getText().toString().equals("ausgeblendet"))
        		{
	           		msg = msg + "Brutto ausgeblendet"+"\n";
        		}
        		else
        		{
        			msg = msg + "Brutto " + df.format(brutto)+"\n";
        		}
	            
	            
	            
	            
	            if (!Anmerkung.equals(""))
	            {
	            	 msg = msg + Anmerkung+"\n";
	            }
	            msg = msg + hr;
	            
	            
	            msg = msg +"\n" +"\n" + "\n";
	            msg = msg + "(Unterschrift)__________________________"+"\n";
	            
	            //Fusszeile
	            if (functions.getprefs("Belegfusszeile", getActivity()).equals("True"))
	            	{
	            		msg = msg +"\n"+ functions.getprefs("Belegfusszeiletext", getActivity()) +"\n";
	            	}
	            
	            
	            msg = msg + feed;
	           // Printing failures are handled here, apart from the send. Both the success path
	           // and the catch clear the form, prefs and split state, so a failed print never
	           // blocks the next receipt.
	           try
		        	    {
	            			//module header abchecken
	            			
	            			String Kopfzeile = functions.getprefs("Beleg_Kopfzeile", getActivity());
	            			
	            			// The optional header is printed before the body on the same stream.
	            			if (!Kopfzeile.equals("") && !Kopfzeile.equals("NULL"))
	            			{
	            				prefs.printheader(funk.getstream(), Kopfzeile, getActivity());
	            			}
	           			
	           			funk.printtext(funk.getstream(), msg, getActivity());

	           			
	           			// On this path the printed text is appended to the log, not the protocol
	           			// message.
	           			prefs.appendLog(msg);
	           			
	           			
	           			
	 					betrag.setText("");
	 					text.setText("");
	 					kunde.setText("noch nicht gewählt");
	 					prozentbtn.setText("0%");
	 					
	 					savetoprefs("pickedcustomer", "");
	 					savetoprefs("pickedtype", "");
	 					savetoprefs("tempkunde", "");
	 					savetoprefs("tempbetrag", "");
	 					savetoprefs("temptext", "");
	 					savetoprefs("tempkundenadresse", "");
	 					
	 					//Splitdaten zurücksetzen
	 					splitwert1 = 0;splitproz1 = 0;splitwert2 = 0;splitproz2 = 0;
	 					splitkundeTyp = ""; splitkundeId = ""; splitkundekosten = "";
	 					
	 					
		        		// Closes the stream and socket after a 500 ms pause. A
		        		// NullPointerException from a missing stream or socket is ignored; an
		        		// InterruptedException from the sleep falls to the catch below and shows
		        		// the print error.
		        		try 
		        		{
		        			Thread.sleep(500);                 
		        			funk.getstream().close();
		        			funk.getsocket().close();
		        		} 
		        		catch(NullPointerException ex)
		        		{
		        			System.out.println("sicher ist sicher");
		        		}
		        	    }
		        	    catch(Exception e)
		        	    {
		        	    	functions funk = new functions();
							// The form is still reset after a print error, because the receipt was
							// already sent and counted.
							funk.showinfo("Druckfehler", "Es konnte nicht gedruckt werden! Sie können eine Lieferscheinkopie jederzeit unter Extras nachdrucken!", getActivity());
							
							betrag.setText("");
		 					text.setText("");
		 					kunde.setText("noch nicht gewählt");
		 					prozentbtn.setText("0%");
		 					
		 					savetoprefs("pickedcustomer", "");
		 					savetoprefs("pickedtype", "");
		 					savetoprefs("tempkunde", "");
		 					savetoprefs("tempbetrag", "");
		 					savetoprefs("temptext", "");
		 					savetoprefs("tempkundenadresse", "");
		 					
		 					//Splitdaten zurücksetzen
		 					splitwert1 = 0;splitproz1 = 0;splitwert2 = 0;splitproz2 = 0;
		 					splitkundeTyp = ""; splitkundeId = ""; splitkundekosten = "";
							
		        		   
						try 
						{                
							funk.getstream().close();
							funk.getsocket().close();
						} 
						catch(NullPointerException ex)
						{
							System.out.println("sicher ist sicher");
						}
						
		        	    	
		        	    }
	            
	            // Returns to the first tab after a successful send, whether printing succeeded or
	            // not.
	            mTabHost = (FragmentTabHost)getActivity().findViewById(android.R.id.tabhost);
	            //zurück zum ersten Tab
	            mTabHost.setCurrentTab(0);      
					
				}
	            catch(Exception ex)
	        	{
					// Reached when the send, or message building before the inner try, throws; no
					// state is reset here.
					System.out.println("Fehler bei ADDKUNDENBELEG: " + ex.toString());
					Toast.makeText(getActivity(), "Beleg wurde nicht übertragen", Toast.LENGTH_SHORT).show();
	        	}
				
				
				//------------------------------------------------------------------------------------------------	
		    }
	    });

	    
	            	    
	            	    
	    // NEIN path: the same data and VAT calculation as JA, but it only sends. It logs the
	    // protocol message and leaves prozentbtn's text unchanged.
	    b.setNegativeButton("NEIN", new DialogInterface.OnClickListener() {
		    

			

			@Override
			public void onClick(DialogInterface dialog, int which) {
				functions prefs = new functions();
				
				System.out.println("+##+##+#+#+#+### " + betrag.getText().toString() + "----");
				String refid = getprefs("Referenz_id");
        		String Betrag = "";
        		
        		String prozent = "";
        		
        		prozent = prozentbtn.getText().toString().replace("%", "");
        		
        		
        		// Uses the same hidden-amount sources as the JA path: split cost in split mode,
        		// otherwise the hiddenvalue pref.
        		if (betrag.getText().toString().equals("ausgeblendet"))
        		{
        			System.out.println("AUSGEBLENDET");
        			if (prozent.equals("SP"))
        			{
        				Betrag = splitkundekosten;
        			}
        			else
        			{
        				Betrag = functions.getprefs("hiddenvalue", getActivity());
        			}
        			System.out.println("Btrag ist jetzt: " + Betrag);
        		}
        		else
        		{
        			Betrag = betrag.getText().toString();
        			System.out.println("Hier sind wir falsch");
        		}
        		
        		
        		
        		String Anmerkung = text.getText().toString();
        		String wagenid = getprefs("Wagenid");
        		getprefs("Unternehmername");
        		getprefs("Unternehmeradresse");
        		getprefs("ATUnummer");
        		
        		int fahrer_id = prefs.getprefint("Fahrer_id", getActivity());
        		String typ = getprefs("typbezeichnung");
        		
        		int belegnummer = prefs.getprefint("Belegnr", getActivity());
        		String wagennummer = functions.getprefs("Wagennummer", getActivity());
        		
        		
        		
        			DecimalFormat df = new DecimalFormat("00.00");
        		
        		// Übergabe des Brutto Werts (betragdouble)
        		// Prozentsatz (prozentdouble)
        		// Steuerbetrag, Netto
        		
        		
        		//Berechnung der MwSt und des Nettobetrages
        		double brutto = Double.parseDouble(Betrag);
        		double netto = 0;
        		double mwstbetrag = 0;
        		// Gives the same results as the JA branch: brutto 12.00 at "20" gives netto 10.00
        		// and mwst 2.00.
        		if (prozent.equals("20"))
        		{
        			netto = brutto / 1.20;
        			mwstbetrag = brutto - netto;
        		}
        		else if (prozent.equals("10"))
        		{
        			netto = brutto / 1.10;
        			mwstbetrag = brutto - netto;
        		}
        		else if (prozent.equals("0"))
        		{
        			netto = brutto;
        		}
        		else if (prozent.equals("SP"))
        		{
        			// Brutto nach Anteilen aufteilen
        			Brutto1 = (brutto / (splitwert1 + splitwert2)) * splitwert1;
        			// Same split as JA: shares 30 and 70 on 100 give gross parts 30 and 70.
        			Brutto2 = brutto - Brutto1;
        			
        			
        			//Netto = Brutto / (100 + Prozentsatz) x 100
        			Netto1 = (Brutto1 / (100 + splitproz1) ) * 100;
        			Steuerbetrag1 = Brutto1 - Netto1;
        			
        			Netto2 = (Brutto2 / (100 + splitproz2) ) * 100;
        			Steuerbetrag2 = Brutto2 - Netto2;
        			
        			Steuerbetraggesamt = Steuerbetrag1 + Steuerbetrag2; 
        			Nettogesamt = Netto1 + Netto2;
        			mwstbetrag = Steuerbetraggesamt;
        			
        		}
        		else
        		{
        			int percenttoint = Integer.parseInt(prozent);
        			mwstbetrag = (brutto * percenttoint) / (percenttoint + 100);
        			netto = brutto - mwstbetrag;
        		}
        		
        		
        		
//-----------------------------------------------------------------------------------------------------------
//Daten an Server schicken
//-----------------------------------------------------------------------------------------------------------
				// Calendar befüllen
				Calendar c = Calendar.getInstance();
				// Variablen befüllen
				int year = c.get(Calendar.YEAR);
				int month = c.get(Calendar.MONTH) + 1; // Monat muss +1 sein
				int day = c.get(Calendar.DAY_OF_MONTH);
				int hour = c.get(Calendar.HOUR_OF_DAY);
				int minute = c.get(Calendar.MINUTE);
				int sek = c.get(Calendar.SECOND);
				
				String belegdatetime  =   (day + "." + month +  "." + year + " " + hour + ":" + minute + ":"+ sek); 
		
				
				String kundenid = functions.getprefs("pickedcustomer", getActivity()).split("\\|")[0];
    			
				typ = getprefs("pickedtype");
				
        		if (typ.equals(""))
        		{
        			typ = "NULL";
        		}
        		
        		//Belegnummernformat <Art>/<Stellen>, z.B. WN/6 ergibt <Wagennummer>/000001
        		String Beleg_Nummernformat = functions.getprefs("Beleg_Nummernformat", getActivity()); // WN/6
        		String[] belegnrsplit = Beleg_Nummernformat.split("/");
        		String belegnummeranzahl = "%0" + belegnrsplit[1] + "d";
        		String formatedbelegnummer = String.format(belegnummeranzahl, belegnummer);
        		String belegnummerText = "";
        		
        		String Beleg_Beleg = functions.getprefs("Beleg_Beleg", getActivity());
        		String Beleg_Beleg_Praefix = functions.getprefs("Beleg_Beleg_Praefix", getActivity());
        		
        		if (belegnrsplit[0].equals("WN"))
        		{
        			if (Beleg_Beleg.equals("True"))
            		{
        				belegnummerText = Beleg_Beleg_Praefix + " " + wagennummer + "/" + formatedbelegnummer;
            		}
            		else
            		{
            			belegnummerText = wagennummer + "/" + formatedbelegnummer;
            		}
        		}
        		else
        		{
        			if (Beleg_Beleg.equals("True"))
            		{
        				belegnummerText = Beleg_Beleg_Praefix + " " + formatedbelegnummer;
            		}
            		else
            		{
            			belegnummerText = formatedbelegnummer;
            		}
        		}
        		
				String fullstring = "";
        		if (betrag.getText().toString().equals("ausgeblendet")) //Wenn Brutto versteckt
        		{
        			if (prozent.equals("SP"))
            		{
        				fullstring = "ADDKUNDENBELEGNEU|" + refid +"|"+ wagenid +"|"+ fahrer_id +"|"+ belegdatetime +"|"+ belegnummerText +"|"+ belegnummer +"|0|"+ df.format(brutto).replace(",", ".")+"|"+ df.format(mwstbetrag).replace(",", ".")+"|"+ df.format(Nettogesamt).replace(",", ".")+"|"+"0"+"|"+ kundenid +"|"+ typ +"|"+ Anmerkung.replace("\n", " ") +"|"+ "0|NULL|NULL|True|1|"+ df.format(splitproz1).replace(",", ".") +"|"+ df.format(splitproz2).replace(",", ".") +"|"+ df.format(splitwert1).replace(",", ".") +"|"+ df.format(splitwert2).replace(",", ".") +"|"+ df.format(Steuerbetrag1).replace(",", ".") +"|"+ df.format(Steuerbetrag2).replace(",", ".") +"|"+ df.format(Brutto1).replace(",", ".") +"|"+  df.format(Brutto2).replace(",", ".") +"|"+ df.format(Netto1).replace(",", ".") +"|"+ df.format(Netto2).replace(",", ".");
            		}
        			else
        			{
        				fullstring = "ADDKUNDENBELEG|" + refid +"|"+ wagenid +"|"+ fahrer_id +"|"+ belegdatetime +"|"+ belegnummerText +"|"+ belegnummer +"|"+ prozent+"|"+ df.format(brutto).replace(",", ".")+"|"+ df.format(mwstbetrag).replace(",", ".")+"|"+ df.format(netto).replace(",", ".")+"|"+"0"+"|"+ kundenid +"|"+ typ +"|"+ Anmerkung.replace("\n", " ") +"|"+ "0|NULL|NULL|True";
        			}
        		}
        		else
        		{
        			if (prozent.equals("SP"))
            		{
        				fullstring = "ADDKUNDENBELEGNEU|" + refid +"|"+ wagenid +"|"+ fahrer_id +"|"+ belegdatetime +"|"+ belegnummerText +"|"+ belegnummer +"|0|"+ df.format(brutto).replace(",", ".")+"|"+ df.format(mwstbetrag).replace(",", ".")+"|"+ df.format(Nettogesamt).replace(",", ".")+"|"+"0"+"|"+ kundenid +"|"+ typ +"|"+ Anmerkung.replace("\n", " ") +"|"+ "0|NULL|NULL|False|1|"+ df.format(splitproz1).replace(",", ".") +"|"+ df.format(splitproz2).replace(",", ".") +"|"+ df.format(splitwert1).replace(",", ".") +"|"+ df.format(splitwert2).replace(",", ".") +"|"+ df.format(Steuerbetrag1).replace(",", ".") +"|"+ df.format(Steuerbetrag2).replace(",", ".") +"|"+ df.format(Brutto1).replace(",", ".") +"|"+  df.format(Brutto2).replace(",", ".") +"|"+ df.format(Netto1).replace(",", ".") +"|"+ df.format(Netto2).replace(",", ".");
            		}
        			else
        			{
        				fullstring = "ADDKUNDENBELEG|" + refid +"|"+ wagenid +"|"+ fahrer_id +"|"+ belegdatetime +"|"+ belegnummerText +"|"+ belegnummer +"|"+ prozent+"|"+ df.format(brutto).replace(",", ".")+"|"+ df.format(mwstbetrag).replace(",", ".")+"|"+ df.format(netto).replace(",", ".")+"|"+"0"+"|"+ kundenid +"|"+ typ +"|"+ Anmerkung.replace("\n", " ") +"|"+ "0|NULL|NULL|False";
        			}
        		}
        		fullstring = fullstring.replace(";", ":");
        		
        		try
        		{
        			// A null TCPclient or a failed send skips the log, the counter and the reset,
        			// and shows the toast instead.
        			TCPclient.sendMessage(fullstring);
        			System.out.println(fullstring);
        			prefs.appendLog(fullstring);
        			
        			// The counter is advanced only after a send that did not throw.
        			prefs.saveprefint("Belegnr", belegnummer + 1, getActivity());
        			
        			betrag.setText("");
					text.setText("");
					kunde.setText("noch nicht gewählt");
					savetoprefs("pickedcustomer", "");
					savetoprefs("pickedtype", "");
					savetoprefs("tempkunde", "");
					savetoprefs("tempbetrag", "");
					savetoprefs("temptext", "");
					savetoprefs("tempkundenadresse", "");
					
					//Splitdaten zurücksetzen
					splitwert1 = 0;splitproz1 = 0;splitwert2 = 0;splitproz2 = 0;
					splitkundeTyp = ""; splitkundeId = ""; splitkundekosten = "";
					
			        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
		         	      Context.INPUT_METHOD_SERVICE);
		         	  // Brings the keyboard back for the next entry.
		         	  imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);
					
				}
	            catch(Exception ex)
	        	{
					System.out.println("Fehler bei ADDKUNDENBELEG: " + ex.toString());
					Toast.makeText(getActivity(), "Beleg wurde nicht übertragen", Toast.LENGTH_SHORT).show();
	        	}
        		
        		// Unlike the JA path, the switch to the first tab happens whether or not the send
        		// succeeded.
        		mTabHost = (FragmentTabHost)getActivity().findViewById(android.R.id.tabhost);
	            //zurück zum ersten Tab
	            mTabHost.setCurrentTab(0);  
        			
        			
        			
				
			}
			
		});
	    b.setIcon(android.R.drawable.ic_dialog_info);
	    // The dialog's buttons do all the work asynchronously; onClick returns right after show.
	    AlertDialog dialog = b.create();
	    dialog.show();
		   
		   }
	   }
	   else
	   {
		   // Shown when kunde still holds the no-customer text.
		   Toast toast = Toast.makeText(getActivity(), "Bitte einen Kunden auswählen", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 200); 
			toast.show();
		}
	   
	   break;
   case R.id.button6: //STORNO
	   InputMethodManager imm1 = (InputMethodManager)getActivity().getSystemService(
	      	      Context.INPUT_METHOD_SERVICE);
	   // Hides the keyboard before the cancellation screen opens.
	   imm1.hideSoftInputFromWindow(betrag.getWindowToken(), 0);
       Intent stornointent = new Intent(getActivity(), Storno_kunden.class);
	   getActivity().startActivity(stornointent);
       break;
   // With a standard rate shown, the list has five entries. Otherwise (SP% or a rate such as 13%
   // from a broadcast) the current value is put first, which shifts every index by one.
   case R.id.prozent:
	   //Prozent sollen gewählt werden können
	   	if (prozentbtn.getText().toString().equals("0%") || prozentbtn.getText().toString().equals("10%") || prozentbtn.getText().toString().equals("20%"))
	   	{
					//Hier kann dann nur gewählt werden
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle("Prozentauswahl");
					// Not cancelable, so the dialog closes only through a list choice; "Abbrechen"
					// has no case and does nothing.
					builder.setCancelable(false);
					
					builder.setItems(new CharSequence[]
					{
			     		"0%", "10%", "20%", "SP%" ,"Abbrechen"
			     	}, new DialogInterface.OnClickListener() {
				     	public void onClick(DialogInterface dialog, int which) {
							// The 'which' argument contains the index position
							// of the selected item
				     		switch (which) {
				     		case 0:
								prozentbtn.setText("0%");
								// In this list kProzent is saved together with the button text.
								savetoprefs("kProzent", "0");
								break;
				     		case 1:
								prozentbtn.setText("10%");
								savetoprefs("kProzent", "10");
								break;
				     		case 2:
								prozentbtn.setText("20%");
								savetoprefs("kProzent", "20");
								break;
				     		case 3:
				     			
				     			// Passes the current split state as strings (splitproz1 20.0
				     			// becomes "20.0"), and passes the hidden flag as "True" when
				     			// betrag shows "ausgeblendet".
				     			Intent intent = new Intent(getActivity(), Splitdrive_Customer.class);	
				     	          Bundle b = new Bundle();
				     	          b.putString("split_Mwst_1", String.valueOf(splitproz1));
				     	          b.putString("split_Mwst_2", String.valueOf(splitproz2));
				     	          b.putString("split_kmAnteil1", String.valueOf(splitwert1));
				     	          b.putString("split_kmAnteil2", String.valueOf(splitwert2));
				     	          
				     	          b.putString("id", splitkundeId);
				     	          b.putString("verstecktkosten", splitkundekosten);
				     	          b.putString("kundenname", kunde.getText().toString());
				     	          b.putString("Typ",splitkundeTyp);
				     	          
				     	        if (betrag.getText().toString().equals("ausgeblendet"))
				         	 		{
				     	        	b.putString("versteckt", "True");
				         	 		}
				         	 		else
				         	 		{
				         	 			b.putString("versteckt", "False");
				         	 		}
				     	        
				     	          
				     	         	
				     	          intent.putExtras(b);
				     	          startActivity(intent);
				     			
				     			break;
				     		}
				     	}
					});
					
					builder.show();
		}
		else
		{
			//Aktueller Wert steht zusätzlich an erster Stelle
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Prozentauswahl");
			builder.setCancelable(false);
			
			builder.setItems(new CharSequence[]
			{
	     		prozentbtn.getText().toString(), "0%", "10%", "20%", "SP%" ,"Abbrechen"
	     	}, new DialogInterface.OnClickListener() {
		     	public void onClick(DialogInterface dialog, int which) {
					// The 'which' argument contains the index position
					// of the selected item
		     		switch (which) {
		     		case 0:
		     			// Re-choosing the current value keeps it; only a current "SP%" reopens the
		     			// split screen with the present values.
		     			prozentbtn.setText(prozentbtn.getText().toString());
		     			if (prozentbtn.getText().toString().equals("SP%"))
		     			{
		     				Intent intent = new Intent(getActivity(), Splitdrive_Customer.class);	
		     				Bundle b = new Bundle();
		     				b.putString("split_Mwst_1", String.valueOf(splitproz1));
		     				b.putString("split_Mwst_2", String.valueOf(splitproz2));
		     				b.putString("split_kmAnteil1", String.valueOf(splitwert1));
		     				b.putString("split_kmAnteil2", String.valueOf(splitwert2));
		     				
		     				b.putString("id", splitkundeId);
		     				b.putString("verstecktkosten", splitkundekosten);
		     				b.putString("kundenname", kunde.getText().toString());
		     				b.putString("Typ",splitkundeTyp);
		     				
		     				if (betrag.getText().toString().equals("ausgeblendet"))
		     				{
		     					b.putString("versteckt", "True");
		     				}
		     				else
		     				{
		     					b.putString("versteckt", "False");
		     				}
		     				
		     				intent.putExtras(b);
		     				startActivity(intent);
		     			}
		     			break;
		     		case 1:
						// In this list the button text changes but kProzent is not saved.
						prozentbtn.setText("0%");
						break;
		     		case 2:
		     			prozentbtn.setText("10%");
		     			break;
		     		case 3:
		     			prozentbtn.setText("20%");
						break;
		     		case 4:
		     			
		     			Intent intent = new Intent(getActivity(), Splitdrive_Customer.class);	
		     	          Bundle b = new Bundle();
		     	          b.putString("split_Mwst_1", String.valueOf(splitproz1));
		     	          b.putString("split_Mwst_2", String.valueOf(splitproz2));
		     	          b.putString("split_kmAnteil1", String.valueOf(splitwert1));
		     	          b.putString("split_kmAnteil2", String.valueOf(splitwert2));
		     	          
		     	          b.putString("id", splitkundeId);
		     	          b.putString("verstecktkosten", splitkundekosten);
		     	          b.putString("kundenname", kunde.getText().toString());
		     	          b.putString("Typ",splitkundeTyp);
		     	          
		     	         if (betrag.getText().toString().equals("ausgeblendet"))
		         	 		{
		     	        	b.putString("versteckt", "True");
		         	 		}
		         	 		else
		         	 		{
		         	 			b.putString("versteckt", "False");
		         	 		}
		     	          
		     	         	
		     	          intent.putExtras(b);
		     	          startActivity(intent);
		     			
		     			break;
		     		// Index 5, "Abbrechen", and any other index leave everything as it was.
		     		default:
						//Cancel
						break;
		     		}
		     	}
			});
			
			builder.show();
		}
	   	    	
       break;
   default:
       break;
   }
	
	
}

/**
 * Throws if the fragment is detached, because getActivity then returns null; LongOperation catches
 * this.
 */
public void changetab()
{
	// initialise Tab host	 
	  mTabHost = (FragmentTabHost)getActivity().findViewById(android.R.id.tabhost);
    //zurück zum ersten Tab
    mTabHost.setCurrentTab(0);
}

public void savetoprefs(String Key,String Value)
{
	// Writes to the "settings" file; commit writes synchronously, so the value is stored before
	// the method returns.
	SharedPreferences settings =  getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
	SharedPreferences.Editor editor = settings.edit();
	editor.putString(Key,Value);
	editor.commit();
}

public String getprefs(String Key)
{
	SharedPreferences settings =  getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
	// Returns null for a missing key, so callers that call equals on the result need the key to
	// exist.
	return settings.getString(Key, null);
}

private ServiceConnection mConnection = new ServiceConnection() {
	// Called when the connection with the service is established
	@Override
	public void onServiceConnected(ComponentName className,
	IBinder service) {
		// Because we have bound to an explicit
		// service that is running in our own process, we can
		// cast its IBinder to a concrete class and directly access it.
		System.out.println("Zum Service wird nun connected im LOGIN");
		// Stores the service so both save paths can call sendMessage on it.
		TCPclient = ((TCPService.LocalBinder) service).getService();
		System.out.println("erfolgreich connected in LOGIN");
	}
	
	// Called when the connection with the service disconnects unexpectedly
	@Override
	public void onServiceDisconnected(ComponentName className) {
	// After a disconnect, sends fail into the save catch blocks until a new connection arrives.
	TCPclient = null;
	}
	};
	
	/**
	 * Binds with BIND_AUTO_CREATE so the service starts if it is not running.
	 */
	private void doBindService() {
		// Establish a connection with the service. We use an explicit
		// class name because we want a specific service implementation that
		// we know will be running in our own process (and thus won't be
		// supporting component replacement by other applications).
		getActivity().bindService(new Intent(getActivity(), TCPService.class), mConnection,
		Context.BIND_AUTO_CREATE);
		mIsBound = true;
		System.out.println("Vor bindservice");
		// Right after bindService the connection callback normally has not run yet, so this branch
		// only fires when TCPclient is still set from an earlier connection.
		if (TCPclient != null) {
		System.out.println("In binservice");
		TCPclient.IsBoundable();
		}
	}
	
	private void doUnbindService() {
		// The guard prevents unbinding twice, which would throw IllegalArgumentException.
		if (mIsBound) {
		// Detach our existing connection.
			System.out.println("Service wird geschlossen");
			getActivity().unbindService(mConnection);
			mIsBound = false;
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Undoes onCreateView in reverse: the clock stops, the service is unbound, and the
		// receiver is unregistered.
		stopRepeatingTask();
		doUnbindService();
		getActivity().unregisterReceiver(datareceiver);
	}
	
	@Override
	public void onResume() {
	    super.onResume();  // Always call the superclass method first
	    
	    // Coming back without a chosen customer, for example after the picker was left, clears any
	    // leftover amount and note.
	    if(kunde.getText().toString().equals("noch nicht gewählt"))
	    {
	    	betrag.setText("");
			text.setText("");
	    }
	}
	
	@Override
	public void onPause() {
	    super.onPause();  // Always call the superclass method first
	    // Sets the window's soft input mode so the keyboard is shown whenever the window gets
	    // focus.
	    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
	
	/**
	 * Closes the shared printer stream and socket and ignores any exception, so callers never
	 * actually get an IOException from it.
	 */
	void closeBT() throws IOException
	{
	    try
	    {
	    	
	    	funk.getstream().close();
			funk.getsocket().close();
	    }
	    catch(NullPointerException ex)
		{
			System.out.println();
		}
	    catch(Exception ex)
		{
			System.out.println();
		}
	    
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
	    // Only the superclass runs here, so no fragment state changes on a configuration change.
	    super.onConfigurationChanged(newConfig);
	    
	}
}
