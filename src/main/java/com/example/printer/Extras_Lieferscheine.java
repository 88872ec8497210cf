/*
 * Fetches delivery notes from a bound TCP service, shows them in a list and prints a copy of a
 * chosen note on a receipt printer. onCreate shows a loading overlay, registers a broadcast
 * receiver and binds the service. When the bind completes, a request carrying the reference id,
 * wagon id and driver id is sent. The reply arrives as a broadcast, is stored in preferences under
 * "LIEFERSCHEINE", and buildlistview parses it into list rows. Tapping a row asks for
 * confirmation, then connects the printer through the shared functions helper and writes a
 * formatted receipt to its stream.
 */
package com.example.printer;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zj.btsdk.BluetoothService;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import vcab.cash.R;

public class Extras_Lieferscheine extends Activity{
	/**
	 * Set only in onServiceConnected and cleared in onServiceDisconnected, so it stays null until
	 * the asynchronous bind completes.
	 */
	public TCPService TCPclient;
	
	 /**
	  * Kept as a field so the item click handler can look up the full row map by position.
	  */
	 SimpleAdapter adapter;
	    public RelativeLayout loadingbtn;
	    
	/**
	 * The receiver filters on this action, and onReceive checks it again before reading the
	 * "tcpmessage" extra.
	 */
	public static final String mBroadcastStringAction = "com.example.printer.TCPbroadcast";
	private IntentFilter mIntentFilter;
	
	//Bluetooth-------------------------
	BluetoothService mService = null;
	BluetoothDevice con_dev = null;
	BluetoothAdapter mBluetoothAdapter;
	/**
	 * Helper that owns the printer stream and socket; the print handler and closeBT both reach
	 * them through getstream and getsocket.
	 */
	functions funk = new functions();
	ListView listView;
	
	 
		public void onCreate(Bundle savedInstanceState) 	{
	        super.onCreate(savedInstanceState);
		    setContentView(R.layout.extras_lieferscheine);
		    loadingbtn = (RelativeLayout)findViewById(R.id.loading);
		    // The loading overlay stays visible until buildlistview finishes, which happens only
		    // after the service answers.
		    loadingbtn.setVisibility(View.VISIBLE);
		    
		    mIntentFilter = new IntentFilter();
		    mIntentFilter.addAction(mBroadcastStringAction);
		   
		    // From API 33 a runtime receiver must declare whether it is exported;
		    // RECEIVER_NOT_EXPORTED accepts only broadcasts from this app.
		    if (Build.VERSION.SDK_INT >= 33) {
		        registerReceiver(datareceiver, mIntentFilter, Context.RECEIVER_NOT_EXPORTED);
		    } else {
		        registerReceiver(datareceiver, mIntentFilter);
		    }
		    
		    
			// Binding is asynchronous, so the delivery note request is sent from
			// onServiceConnected rather than here.
			doBindService();
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		
		public void close(View v)
		{  
			finish();
			
		}

		@Override
		protected void onDestroy()
		{
			super.onDestroy();
			// Pairs with the registration in onCreate; unbinding is skipped inside doUnbindService
			// when no bind was requested.
			unregisterReceiver(datareceiver);
			doUnbindService();
		}
	
	private BroadcastReceiver datareceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context arg0, Intent arg1) {
	        // Only messages containing "LIEFERSCHEINE|" are handled; other TCP replies broadcast
	        // on the same action are ignored.
	        if (arg1.getAction().equals(mBroadcastStringAction)) {
	            String message = arg1.getStringExtra("tcpmessage");
	            
	            //Falls die Lieferscheine herein kommen...
	            if(message.contains("LIEFERSCHEINE|"))
	            {
	            	// The full message is saved first because buildlistview reads it back from
	            	// preferences instead of taking it as a parameter.
	            	funk.savetoprefs("LIEFERSCHEINE", message, Extras_Lieferscheine.this);
	            	System.out.println("Das ist richtig hier!!!!!!!");
	          	   	buildlistview();
	            }
	        	}   
	   	 }
		};
	
	// Konfiguration des TCP-Services und Anmeldung/Aufnahme auf dem Socket
	private ServiceConnection mConnection = new ServiceConnection() {
	    public void onServiceConnected(ComponentName className, IBinder service) {
	 
	        System.out.println("Zum Service wird nun connected im LOGIN");
	    	TCPclient = ((TCPService.LocalBinder)service).getService();
	        System.out.println("erfolgreich connected in LOGIN");
	        
	        //Anfrage der Lieferscheine...
	        String refid = functions.getprefs("Referenz_id", Extras_Lieferscheine.this);
	        String wagenid = functions.getprefs("Wagenid", Extras_Lieferscheine.this);
	        int Fahrer_id = funk.getprefint("Fahrer_id", Extras_Lieferscheine.this);
	        
	    	// Fields are joined with "|", e.g. reference "R1", wagon "7" and driver 3 give
	    	// "LIEFERSCHEINENEU|R1|7|3".
	    	TCPclient.sendMessage("LIEFERSCHEINENEU|" + refid + "|" + wagenid + "|" + Fahrer_id);
	    }

	    public void onServiceDisconnected(ComponentName className) {
	        // This is called when the connection with the service has been
	        // unexpectedly disconnected.
	    	TCPclient = null;
	    }
	};
	
	//UnBinding
	boolean mIsBound;
	 
	private void doUnbindService() {
	    if (mIsBound) {
	        // Detach our existing connection.
	        System.out.println("Service wird geschlossen");
	        // Unbinding triggers no onServiceDisconnected call, so TCPclient keeps its last value
	        // after this.
	        unbindService(mConnection);
	        mIsBound = false;
	    }
	}
	
	//Binding
	private void doBindService() {
	    // Establish a connection with the service.  We use an explicit
	    // class name because we want a specific service implementation that
	    // we know will be running in our own process (and thus won't be
	    // supporting component replacement by other applications).
	    bindService(new Intent(this, 
	            TCPService.class), mConnection, Context.BIND_AUTO_CREATE);
	    // Records that a bind was requested so doUnbindService unbinds only after this call.
	    mIsBound = true;
		System.out.println("Vor bindservice");
		// Right after bindService the connection callback has not yet run on a first bind, so this
		// branch runs only if TCPclient was already set.
		if(TCPclient!=null)
		{
			System.out.println("In binservice");
		    TCPclient.IsBoundable();
		}
	}
	
	//Bluetooth...
	
	void closeBT() throws IOException
	{
		try 
		{
		    // The stream is closed before the socket; a missing printer connection surfaces as a
		    // NullPointerException and is swallowed.
		    funk.getstream().close();
		    funk.getsocket().close();
		}
		catch ( NullPointerException expct) 
		{
			System.out.println();
		}
		catch (Exception exc)
		{
			System.out.println();
		}
	}
	
	//Bauen der Listview aus dem Array...

	@SuppressLint("DefaultLocale")
	public void buildlistview()
	{
		
		listView = (ListView) findViewById(R.id.listView1);

		// Reads the raw reply stored by the receiver; the first pipe field is the "LIEFERSCHEINE"
		// marker, not data.
		String request = functions.getprefs("LIEFERSCHEINE", Extras_Lieferscheine.this);
		
		//Das erste Feld ist kein Datensatz, danach je 14 Felder pro Lieferschein
		String[] split = request.split("\\|",-1);
		
		// The -1 limit in split keeps trailing empty fields so positions stay aligned; e.g. the
		// marker plus 28 fields gives length 29 and (29-1)/14 = 2 records, and any incomplete
		// trailing record is dropped by integer division.
		int datensaetze = (split.length-1) / 14;
		
		ArrayList<HashMap<String, Object>> values = new ArrayList<HashMap<String, Object>>();
        System.out.println(datensaetze + " -- daten vorhanden");
        
		// a is the index of the current record's first field and advances by 14 per record,
		// starting after the marker.
		int a = 1;
		for (int i = 0; i < datensaetze; i++)
		{
	    	  
			HashMap<String, Object> types = new HashMap<String, Object>();
			
	    	  types.put("kundenname", split[a+0]);
	    	  // A literal "NULL" customer id is shown as an empty string.
	    	  if(split[a+1].equals("NULL"))
	    	  {
	    		  types.put("Kundenid", "");
	    	  }
	    	  else
	    	  {
	    		  types.put("Kundenid", split[a+1]);
	    	  }
			
			  // Unless the "Beleg_Uhrzeit" preference is "False", the whole timestamp is shown;
			  // otherwise only its first 10 characters are kept. The " / " suffix is stripped
			  // again when printing.
			  if(functions.getprefs("Beleg_Uhrzeit", Extras_Lieferscheine.this).equals("False"))
			  {
				  types.put("BelegDatumZeit",split[a+2].substring(0,10) + " / ");
			  }
			  else
			  {
				  types.put("BelegDatumZeit",split[a+2] + " / ");
			  }
	    	   
	    	  types.put("BelegNummer", split[a+3]);
	    	  
	    	  // Field 13 set to "True" hides the gross amount in the list as "XX.XX"; BetragBrutto
	    	  // still holds the real value, and the print handler checks the displayed text to
	    	  // decide whether to print it.
	    	  if(split[a+13].equals("True"))
	    	  {
	    		  types.put("Anzeige", "XX.XX");
	    	  }
	    	  else
	    	  {
	    		  types.put("Anzeige",split[a+4]);
	    	  }
	    	  types.put("BetragBrutto", split[a+4]);
	    	  types.put("BetragNetto", split[a+5]);
	    	  types.put("BetragMwst", split[a+6]);
	    	  types.put("Mwst", split[a+7]);
	    	  types.put("splitfahrt", split[a+8]);
	    	  types.put("Belegnummerntext", split[a+9]);
	    	  types.put("Kreditkarte", split[a+10]);
	    	  types.put("Belegtext", split[a+11]);
	    	  types.put("Adresse", split[a+12]);
	    	  values.add(types);
	    	  a+=14;
	      }
			
		   // All 14 keys go into each row map, but only the first five are bound, pairing
		   // kundenname, BelegDatumZeit, Anzeige, BelegNummer and splitfahrt with kdnname, date,
		   // betrag, belegnr and split; the rest are read by the click handler.
		   adapter = new SimpleAdapter(
		    	this,values,
		        R.layout.extras_lieferscheine_layout,
		        //Schlüssel der Listeneinträge...
		        new String[] { "kundenname", "BelegDatumZeit", "Anzeige", "BelegNummer", "splitfahrt", "Kundenid", "BetragNetto", "BetragMwst", "Mwst", "Belegnummerntext", "Kreditkarte", "Belegtext", "Adresse", "BetragBrutto"},
		        new int[] { R.id.kdnname, R.id.date, R.id.betrag, R.id.belegnr, R.id.split}){

			//Farbliche aufschlüsselung der Trennrechnung...
	          public View getView(int position, View convertView, ViewGroup parent) {
	              // Get the Item from ListView
	              View view = super.getView(position, convertView, parent);

	              // Initialize a TextView for ListView each Item
	              TextView split = (TextView) view.findViewById(R.id.split);
	               
	              // Set the text color of TextView (ListView Item)
	              if(split.getText().toString().equals("") || split.getText().toString().equals("NULL"))
	              {
	            	  // Both branches set the background, visibility and text colors explicitly
	            	  // because recycled row views keep whatever the previous row set.
	            	  view.setBackgroundColor(Color.WHITE);
	            	  split.setVisibility(View.INVISIBLE);
	            	  TextView belegnr = (TextView) view.findViewById(R.id.belegnr);
		              TextView date = (TextView) view.findViewById(R.id.date);
		              TextView betrag = (TextView) view.findViewById(R.id.betrag);
		              
		              belegnr.setTextColor(Color.BLACK);
		              date.setTextColor(Color.BLACK);
		              betrag.setTextColor(Color.BLACK);

	              }
	              else
	              {
	            	  view.setBackgroundColor(Color.GRAY);
	            	  // Wraps the split value in parentheses on the bound text, e.g. "2" shows as
	            	  // " (2)".
	            	  split.setText(" (" + split.getText().toString() + ")");
	            	  split.setVisibility(View.VISIBLE);
	            	  
	            	  TextView belegnr = (TextView) view.findViewById(R.id.belegnr);
		              TextView date = (TextView) view.findViewById(R.id.date);
		              TextView betrag = (TextView) view.findViewById(R.id.betrag);
		              
		              belegnr.setTextColor(Color.BLACK);
		              date.setTextColor(Color.BLACK);
		              betrag.setTextColor(Color.BLACK);
	              }

	              // Return the view
	              return view;
	          }	          
	      };
		        
		   		/**
		         * Updating listview
		         * */
    	  listView.setAdapter(adapter);
		
    	  System.out.println("Belege offline hergestellt");

          // Each tap asks for confirmation before a copy of that row's delivery note is printed.
          listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	   	           
	  		//Druckt beim klange auf einen Bon erneut die Kopie...
	           @SuppressLint("DefaultLocale")
	       	public void onItemClick(AdapterView<?> parent, final View view2,
	  	               final int position, long id) 
	  		{

	   		       AlertDialog.Builder b = new AlertDialog.Builder(Extras_Lieferscheine.this);
	   		       b.setTitle("Lieferscheindruck");
	   		       b.setMessage("Lieferscheinkopie drucken?");
	   		       
	          	   b.setPositiveButton("JA", new DialogInterface.OnClickListener() 
	          	   {
	          		 @Override
	          		 public void onClick(DialogInterface dialog, int which) 
	          		 {
	          			 
	          			try 
	          			{
	          				

	          				// Opens the printer connection for the configured type;
	          				// funk.getstream() later returns the stream it opened.
	          				funk.connectprinter(functions.getprefs("PRINTERTYPE", Extras_Lieferscheine.this), Extras_Lieferscheine.this);
	          																				
	        					// Returns the same HashMap built in buildlistview, giving access
	        					// to the unbound fields such as BetragNetto and Adresse.
	        					HashMap<String, Object> obj = (HashMap<String, Object>) adapter.getItem(position);
	        					
	        					// Removes the " / " suffix that buildlistview appended to the date
	        					// text.
	        					String DatumZeit = ((TextView)view2.findViewById(R.id.date)).getText().toString().replace(" / ", "");
	        					String Betrag = (String) obj.get("BetragBrutto");
	        					// Taken from the displayed view, so it is "XX.XX" when the gross
	        					// amount is hidden.
	        					String Betragtf = ((TextView)view2.findViewById(R.id.betrag)).getText().toString();
	        					String BetragNetto = (String) obj.get("BetragNetto");
	        					String BetragMwst = (String) obj.get("BetragMwst");
	        					String Belegnummerntext = (String) obj.get("Belegnummerntext");
	        					String Beleg_textdruck = (String) obj.get("Belegtext");
	        					DecimalFormat df = new DecimalFormat("00.00");
	        					String Kundenname = (String) obj.get("kundenname");
	        					String kdnadresse = (String) obj.get("Adresse");

	        					// Commas become dots so parseDouble accepts them; with pattern
	        					// "00.00", 5,5 becomes 5.5 and is formatted as 05.50, using the
	        					// default locale's decimal separator.
	        					Betrag = df.format(Double.parseDouble(Betrag.replace(",", ".")));
	        					//Aufbau der String-Beträge für das Netto, MwSt und Brutto
	        					BetragNetto = df.format(Double.parseDouble(BetragNetto.replace(",", ".")));
	        					BetragMwst = df.format(Double.parseDouble(BetragMwst.replace(",", ".")));

	        					//Bauen der Zeilenumbrüche für den Bon
	        					String hr="";
	        					String fullsite = "";
	        					int fulllenght = 0;
	        					// The printer type sets the line width: SPP-R200II uses 42 columns
	        					// and a 60-space pad (15 spaces doubled twice); any other type
	        					// uses 46 columns and a 72-space pad (18 spaces doubled twice).
	        					if(functions.getprefs("PRINTERTYPE", Extras_Lieferscheine.this).equals("SPP-R200II"))
	        					{
	        						hr = "------------------------------------------";
	        						fullsite = "               ";
	        						fullsite+=fullsite;
	        						fullsite+=fullsite;
	        						fulllenght = 42;
	        					}
	        					else
	        					{
	        						hr = "----------------------------------------------";
	        						fullsite="                  ";
	        						fullsite+=fullsite;
	        						fullsite+=fullsite;
	        						fulllenght = 46;
	        					}

	        					String newline = "\n";
	        					String feed = "\n\n\n" + "\n";

	        					//Bauen der Kopfzeile
	        					String msg = "";
	        					
	        					//Daten aus dem Belegs
	        					
	        					String Unternehmername = functions.getprefs("Unternehmername", Extras_Lieferscheine.this);
	        					String Unternehmeradresse = functions.getprefs("Unternehmeradresse", Extras_Lieferscheine.this);
	        					String ATUnummer = functions.getprefs("ATUnummer", Extras_Lieferscheine.this);
	            				
	            				/////////////////////
	            				//Aufbau der Belegstru
	            				////////////////////
	            				
	            				String Lieferscheintext = "Lieferscheinkopie";
	            				// Right-aligns text by prefixing width minus length spaces; e.g.
	            				// "Lieferscheinkopie" (17 characters) on 42 columns gets 25
	            				// spaces. Text longer than the width gives a negative index, and
	            				// the resulting exception lands in the print error dialog below.
	            				msg += fullsite.substring(0,fulllenght - Lieferscheintext.length()) + Lieferscheintext +  "\n";
	            				
	            				msg += funk.replaceuml(Unternehmername) + newline;
	                			// The stored address uses the literal token "newline" for line
	                			// breaks, and it is expanded here.
	                			msg += funk.replaceuml(Unternehmeradresse).replace("newline", "\n") + newline;
	                			//Kopfzeilen und Datum/Uhrzeit
	                			msg += "UID NR.: " + ATUnummer + newline;
	                			
	                			// Length is measured before spaces are replaced by "/", which
	                			// keeps the length unchanged, so the right alignment still holds.
	                			msg += fullsite.substring(0, fulllenght - DatumZeit.length()) + DatumZeit.replace(" ", "/") + newline;
	                			msg += fullsite.substring(0, fulllenght - Belegnummerntext.length()) + Belegnummerntext + newline;
	                			
	                			String belegfahrzeugnummer = functions.getprefs("Beleg_FahrzeugNr", Extras_Lieferscheine.this);
	                    		String fahrzeugnrprefix = functions.getprefs("Beleg_FahrzeugNr_Praefix", Extras_Lieferscheine.this);
	                    		String fznummer ="";
	                    		
	                    		// The vehicle line is printed only when the preference is exactly
	                    		// "True" and is right-aligned like the header lines.
	                    		if(belegfahrzeugnummer.equals("True"))
	                    		{
	                    			String wagennummer = functions.getprefs("Wagennummer", Extras_Lieferscheine.this);
	                    			
	                    			//Anzeigen der Fahrzeugnummer
	                    			fznummer = funk.replaceuml(fahrzeugnrprefix) + " " + funk.replaceuml(wagennummer);
	                    			msg += fullsite.substring(0, fulllenght - fznummer.length()) + fznummer + newline;
	                    		}
		
	                    		//Anzeigen des Fahrers
	                    		String fahreranzeigen = functions.getprefs("Beleg_Fahrer", Extras_Lieferscheine.this);
	                    		String fahrerpraefix = functions.getprefs("Beleg_Fahrer_Praefix", Extras_Lieferscheine.this);
	                    		String fahrerstring ="";
	                    		
	                    		// The driver line follows the same rule, combining the prefix
	                    		// preference with the stored full name.
	                    		if(fahreranzeigen.equals("True"))
	                    		{
	                    			String fahrername = functions.getprefs("Fullname", Extras_Lieferscheine.this);
	                    			fahrerstring = funk.replaceuml(fahrerpraefix) + " " + funk.replaceuml(fahrername);
	                    			msg += fullsite.substring(0, fulllenght - fahrerstring.length()) + fahrerstring + newline;
	                    		}
	                    		
	                    		msg += newline;
		                		msg += Kundenname + newline;
		                		
		                		// The customer address is printed only when it is non-empty and
		                		// not "NULL", with its "newline" tokens expanded.
		                		if (!kdnadresse.equals("") && !kdnadresse.equals("NULL")) 
		                		{
		                			msg += funk.replaceuml(kdnadresse).replace("newline", "\n") + newline;
								}
		                		
		                		msg +=hr + newline;

		                		// Mirrors the list display: a hidden gross amount prints as a
		                		// notice instead of the value.
		                		if(Betragtf.equals("XX.XX"))
		                		{
		                			msg += "Brutto ausgeblendet" + newline;
		                		}
		                		else
		                		{
		                			msg += "Brutto " + Betrag + newline;
		                		}
		                		

		                		// Free receipt text is printed only when present and not the
		                		// literal "NULL".
		                		if ((!Beleg_textdruck.equals("NULL")) && (!Beleg_textdruck.equals(""))) 
		                		{
		                			msg += Beleg_textdruck + newline;							
		                		}
		                		
		                		msg += hr;
	                			
	                			msg += "\n\n\n";
	                			msg +="(Unterschrift)__________________________\n";
	                			
		                		//////////////////////////////////////
	        					///////Aufbau Fusszeile///////
	        					//////////////////////////////////////
		      					
			                	if (functions.getprefs("Belegfusszeile", Extras_Lieferscheine.this).equals("True")) {
				                	// The footer text is appended only when the "Belegfusszeile"
				                	// preference is "True".
				                	msg += "\n"
			                	  		+ functions.getprefs("Belegfusszeiletext", Extras_Lieferscheine.this) + "\n";
								}
			                	
			                	//Seitenumbruch und Druckfunktion
				                msg += feed;
				                
			                	System.out.println("jep sind vorm print");

			                	//////////////////////////////////////
	        					///////Aufbau HEADER///////
	        					//////////////////////////////////////
			                	
			                	String Kopfzeile = functions.getprefs("Beleg_Kopfzeile",  Extras_Lieferscheine.this);
	        					// The optional header is sent as a separate print call before the
	        					// body, so it always comes out first.
	        					if (!Kopfzeile.equals("") && !Kopfzeile.equals("NULL")) {
	        						funk.printheader(funk.getstream(), Kopfzeile, Extras_Lieferscheine.this);
		        				}
	        					
			                	funk.printtext(funk.getstream(),msg, Extras_Lieferscheine.this);
								
								///Streamschließen///
								try {
									// Waits half a second on the UI thread before the stream and
									// socket are closed.
									Thread.sleep(500);
									funk.getstream().close();
									funk.getsocket().close();
								} catch (NullPointerException exxspace) {
									System.out.println("sicher ist sicher");
								}
								
							} catch (Exception e) 
							{
								// Any failure in connecting, parsing amounts, aligning text or
								// printing ends here and shows the print error dialog.
								funk.showinfo("Druckfehler", "Es konnte nicht gedruckt werden, bitte überprüfen Sie Ihren Drucker und versuchen es erneut.", Extras_Lieferscheine.this);
								System.out.println(e.toString());
							}
	          		}
	          	});	
	          	 
	          	 //Sofern "Nein"...
	          	b.setNegativeButton("NEIN", new DialogInterface.OnClickListener() 
	          	{
	          		// Declining does nothing beyond the dialog's own dismissal.
	          		@Override
	          		public void onClick(DialogInterface dialog, int which) {
	          		}
	          	});		
	          	 
	          	b.setIcon(android.R.drawable.ic_dialog_info);
	          	AlertDialog dialog = b.create();
	          	dialog.show();
	          	
	   	 
	   	    		 
	         }
	         }); 
    	  
		//Loading war erfolgreich// Entfernt das button...
		loadingbtn.setVisibility(View.GONE);
	}

}
