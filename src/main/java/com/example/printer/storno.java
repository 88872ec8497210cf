/*
 * Shows a list of recent records fetched over a bound TCPService and sends one chosen record back
 * as an ADDBELEG message. onCreate registers mReceiver and binds the service; once
 * onServiceConnected runs, it sends a GETLASTDRIVES request, and the reply comes back as a
 * broadcast whose "tcpmessage" extra the receiver parses into list rows. Tapping a row saves that
 * record's fields to preferences through functions. sendstorno then reads those preferences, so a
 * row must be tapped first, and TCPclient must already be set by the connection.
 */
package com.example.printer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import vcab.cash.R;

public class storno extends Activity{
	
	/**
	 * Chooses what to do by message content: a GETLASTDRIVES reply rebuilds the list,
	 * GETLASTOFFLINE relabels button2, and "noconnect" or "Connected" do nothing.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	        if (intent.getAction().equals(mBroadcastStringAction))
	        {
	            String message = intent.getStringExtra("tcpmessage");
	               System.out.println(message); 
	               System.out.println("Hier sind wir unterwegs");
	               if(message.contains("GETLASTDRIVES"))
	               {
	            	   // The pipe is escaped because split takes a regex, where a bare | means
	            	   // alternation.
	            	   String[] splitrequest=message.split("\\|");
	            	   
	            	   // Token 0 is the reply header and each record takes 12 tokens after it,
	            	   // which is why akt starts at 1. For 25 tokens, (25-1)/12 gives 2 records,
	            	   // and any trailing partial record is dropped by the integer division.
	            	   int anzahl = (splitrequest.length-1)/12;  //mal wieviel anzeigen
	            	   int multi=0;
	            	   int akt=1;
	            	   listView = (ListView) findViewById(R.id.listView1);
	     	    		ArrayList<HashMap<String,Object>> values=new ArrayList<HashMap<String,Object>>();
	            	   	System.out.println(anzahl+" -- daten vorhanden");
	            	   	System.out.println(message+" -- daten vorhanden");
	     	    		while (multi<anzahl)
	     	    		{
	     	    			
	     	    			HashMap<String,Object> types = new HashMap<String, Object>();     	    			
	     	    			// The two fields are joined with " / " so the click handler can split
	     	    			// the row text on "/" and take index 1, which keeps a leading space.
	     	    			types.put("belegnrtext", splitrequest[akt]+" / "+splitrequest[akt+1]);
	     	    			// When field 11 of the record is "True", the row shows "ausgeblendet"
	     	    			// instead of the amount, but the real amount is still stored under
	     	    			// "brutto".
	     	    			if (splitrequest[akt+11].equals("True"))
	     	    			{
	     	    				types.put("Anzeige", "ausgeblendet");
	     	    			}
	     	    			else
	     	    			{
	     	    				types.put("Anzeige", splitrequest[akt+2]);
	     	    			}
	     	    			types.put("brutto",splitrequest[akt+2]);
	     	    			types.put("belegnr",splitrequest[akt+1]);
	     	    			// Fields 7 to 10 of each record are never read.
	     	    			types.put("isstorno",splitrequest[akt+3]);
	     	    			types.put("BetragNetto",splitrequest[akt+4]);
	     	    			types.put("BetragMwst",splitrequest[akt+5]);
	     	    			types.put("Mwst",splitrequest[akt+6]);
	     	    	
	     	    			values.add(types);
	     	    			
	     	    			
	     	    			multi++;
	     	    			akt = akt + 12;
	     	    			
	     	    		}
	     	    		
	     	    		// SimpleAdapter pairs from[i] with to[i] over the three view ids only, so
	     	    		// just belegnrtext, Anzeige and isstorno are shown. The amount keys stay
	     	    		// in each map for the click handler.
	     	    		adapter = new SimpleAdapter(storno.this, values,
	     	    				R.layout.art_der_fahrt_layout,
	     	    				new String[] { "belegnrtext","Anzeige","isstorno","BetragNetto","BetragMwst","Mwst","brutto" }, new int[] { R.id.textView1, R.id.textView2,R.id.textView3 }) {
	     	    			@Override
	     	    			public View getView(int position, View convertView,
	     	    					ViewGroup parent) {
	     	    				// super.getView has already bound isstorno into textView3. Both
	     	    				// colour branches are needed because a recycled row would
	     	    				// otherwise keep its old colour.
	     	    				View view = super.getView(position, convertView, parent);
	     	    				TextView isstorno = (TextView) view
	     	    						.findViewById(R.id.textView3);					
	     	    				System.out.println(isstorno.getText().toString() +" ----- Storno");
	     	    				
	     	    				if (isstorno.getText().toString().equals("1")) {
	     	    					view.setBackgroundColor(Color.RED);
	     	    				} else {
	     	    					view.setBackgroundColor(Color.WHITE);
	     	    				}
	     	    				return view;
	     	    			}
	     	    		};
	     	    		// Assign adapter to ListView
	     	    		listView.setAdapter(adapter);
	     	    		
	     	    		
	     	    		// The listener is replaced each time a GETLASTDRIVES reply arrives.
	     	    		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	     	    			@Override
	     	    			public void onItemClick(AdapterView<?> parent, View view,
	     	    					int position, long id) {
	     	    				TextView Jahrtext = (TextView) view
	     	    						.findViewById(R.id.textView3);					
	     	    				
	     	    				if (Jahrtext.getText().toString().equals("1")) {
	     	    					// already cancelled: clear the input fields
	     	    					TextView betrag = (TextView) findViewById(R.id.editText1);
	     	    					EditText Grund = (EditText) findViewById(R.id.editText2);
	     	    					betrag.setText("");
	     	    					Grund.setText("");

	     	    					
	     	    				} else {	     	    					

	 	    						TextView Jahrtext2 = (TextView) view
	 	    								.findViewById(R.id.textView1);
	 	    						String Art = Jahrtext2.getText().toString();
	 	    						
	 	    						TextView Jahrtext3 = (TextView) view
	 	    								.findViewById(R.id.textView2);
	 	    						String Anzeigebetrag = Jahrtext3.getText().toString();
	 	    						
	 	    						TextView betrag = (TextView) findViewById(R.id.editText1);
	 	    						EditText Grund = (EditText) findViewById(R.id.editText2);
	 	    						// For a row with field 11 set to "True", this copies the text
	 	    						// "ausgeblendet", not a number.
	 	    						betrag.setText(Anzeigebetrag);
	 	    						Grund.requestFocus();
	 	    						InputMethodManager imm= (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	 	    						imm.showSoftInput(Grund,InputMethodManager.SHOW_IMPLICIT);

	 	    						String[] belegnummer = Art.split("/");
	 	    						// getItem returns the same map built in the loop above for
	 	    						// this position.
	 	    						HashMap<String,Object> obj = (HashMap<String,Object>) adapter.getItem(position);
	 	    						String BetragBrutto=(String)obj.get("brutto");
	 	    						String BetragNetto=(String)obj.get("BetragNetto");
	 	    						String BetragMwst=(String)obj.get("BetragMwst");
	 	    						String Mwst=(String)obj.get("Mwst");
	 	    						functions funk = new functions();
	 	    						// The row text always contains " / ", so index 1 exists. These
	 	    						// five preferences are read back by sendstorno.
	 	    						funk.savetoprefs("Stornoid", belegnummer[1], storno.this);
	 	    						funk.savetoprefs("StornoBetragNetto", BetragNetto, storno.this);
	 	    						funk.savetoprefs("StornoBetragBrutto", BetragBrutto, storno.this);
	 	    						funk.savetoprefs("StornoBetragMwst", BetragMwst, storno.this);
	 	    						funk.savetoprefs("StornoMwst", Mwst, storno.this);
	 	    						
	 	    						System.out.println(belegnummer[1]);
	     	    				}
	     	    						  			
	     	            		    
	     	    			}
	     	    		});
	            	   
	            	   
	               }
	               else
	                   if(message.contains("GETLASTOFFLINE"))
	                   {
	                    	Button summeonline = (Button) findViewById(R.id.button2);
	                    	 summeonline.setText("Nur Online verfügbar");
	                   }
	                    else
	               if (message.equals("noconnect"))
	               {
	               }
	               else
	            	   if (message.contains("Connected"))
	            	   {
	            	   }
	        }
	    }

	};
	
	/**
	 * Built in onCreate and used only to register mReceiver.
	 */
	private IntentFilter mIntentFilter;
	ListView listView;
	SimpleAdapter adapter;
	/**
	 * The receiver only sees broadcasts whose action equals this string.
	 */
	public static final String mBroadcastStringAction = "com.example.printer.TCPbroadcast";
	/**
	 * Null until onServiceConnected and set back to null on disconnect.
	 */
	public TCPService TCPclient;

	public void onCreate(Bundle savedInstanceState) {
		
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.storno);
		
		// The receiver is registered before binding, so the GETLASTDRIVES reply requested in
		// onServiceConnected already has a receiver.
		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(mBroadcastStringAction);
		// The overload that takes RECEIVER_NOT_EXPORTED exists from API 33, and the flag limits
		// delivery to broadcasts from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			registerReceiver(mReceiver, mIntentFilter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(mReceiver, mIntentFilter);
		}
		
		doBindService();

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	  @Override
	    protected void onDestroy() {
		  super.onDestroy();
		  try
		  {
	       System.out.println("Destroy");
	       doUnbindService();
	       stopService(new Intent(this,TCPService.class));
	       this.unregisterReceiver(this.mReceiver);
	        System.out.println("Service stopped");
	    }
	    catch (NullPointerException npe)
	    {
	    	System.out.println();
	    }
	    catch (Exception e)
	    {
	    	System.out.println();
	    }
	  }
	
	private ServiceConnection mConnection = new ServiceConnection() {
	    public void onServiceConnected(ComponentName className, IBinder service) {
	    	System.out.println("Zum Service wird nun connected im LOGIN");
	        // The binder is cast to TCPService.LocalBinder to reach the service object directly.
	        TCPclient = ((TCPService.LocalBinder)service).getService();
	        System.out.println("erfolgreich connected in LOGIN");
    		functions funk= new functions();
    		String wagennummer = funk.getprefs("Wagenid",storno.this);
    		String refid = funk.getprefs("Referenz_id",storno.this);
    		// The reply arrives asynchronously through mReceiver, not as a return value.
    		TCPclient.sendMessage("GETLASTDRIVES|"+refid+"|"+wagennummer);
	    }

	    public void onServiceDisconnected(ComponentName className) {
	        TCPclient = null;
	    }
	};
	
	 /**
	  * Set by doBindService and checked by doUnbindService.
	  */
	 boolean mIsBound;
	
public void sendstorno(View view)
{
	TextView betrag = (TextView) findViewById(R.id.editText1);
	EditText Grund = (EditText) findViewById(R.id.editText2);
	// Both the amount and the reason must be non-empty; otherwise the screen stays open and only a
	// log line is printed.
	if (!betrag.getText().toString().equals(""))
	{
		if (!Grund.getText().toString().equals(""))
		{
			
			functions funk = new functions();
			int belegnummer = funk.getprefint("Belegnr", storno.this);
			String wagenid = funk.getprefs("Wagenid", storno.this);
			int fahrer_id = funk.getprefint("Fahrer_id", storno.this);
			String refid = funk.getprefs("Referenz_id", storno.this);
			String stornozubelegnr = funk.getprefs("Stornoid", storno.this);
			final Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			// Calendar.MONTH counts from 0, so 1 is added.
			int month = c.get(Calendar.MONTH)+1;
			int day = c.get(Calendar.DAY_OF_MONTH);
			int hour = c.get(Calendar.HOUR_OF_DAY);
			int minute = c.get(Calendar.MINUTE);
			int sek = c.get(Calendar.SECOND);
			
			// Parts are not zero-padded: day 5, month 3, hour 9, minute 7, second 3 give
			// "5.3.<year> 9:7:3".
			String belegdatetime=day+"."+month+"."+year+" "+hour+":"+minute+":"+sek;
			String StornoBetragNetto = funk.getprefs("StornoBetragNetto", storno.this);
			String StornoBetragBrutto = funk.getprefs("StornoBetragBrutto", storno.this);
			String StornoBetragMwst = funk.getprefs("StornoBetragMwst", storno.this);
			String StornoMwst = funk.getprefs("StornoMwst", storno.this);
			
			
			// Commas in the amounts become dots before sending. The reason text is inserted as is,
			// and the record number saved under Stornoid goes last. TCPclient must be non-null
			// here.
			TCPclient.sendMessage("ADDBELEG|"+refid+"|"+wagenid+"|"+fahrer_id+"|"+belegdatetime+"|belegnrtext|"+belegnummer+"|"+StornoMwst+"|"+(StornoBetragBrutto).replace(",", ".")+"|"+(StornoBetragMwst).replace(",", ".")+"|"+(StornoBetragNetto).replace(",", ".")+"|0|NULL|"+Grund.getText().toString()+"|1|"+stornozubelegnr);
			// Belegnr is only advanced after a send, and Stornoid is then cleared so a stale
			// selection is not reused.
			funk.saveprefint("Belegnr", belegnummer+1, storno.this);
			funk.savetoprefs("Stornoid", "", storno.this);
			finish();
		}
		else
		{
			System.out.println("Grund leer");
		}
	}
	else
	{
		System.out.println("Betrag leer");
	}
		
}

public void close(View view)
{
	finish();
}

private void doBindService() {
    // bindService connects asynchronously, so TCPclient is normally still null right after this
    // call, and IsBoundable only runs if a connection was already made.
    bindService(new Intent(this, TCPService.class), mConnection, Context.BIND_AUTO_CREATE);
    mIsBound = true;
    System.out.println("Vor bindservice");
    if (TCPclient != null)
    {
    	System.out.println("In binservice");
    	TCPclient.IsBoundable();
    }
    
}

private void doUnbindService() {
    // The flag prevents unbinding a connection that was never bound or was already unbound.
    if (mIsBound) {
    	System.out.println("Service wird geschlossen");
        // Detach our existing connection.
        unbindService(mConnection);
        mIsBound = false;
    }
}

}
