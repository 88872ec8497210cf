/*
 * Lets the user pick one of a vehicle's recent receipts and send a cancellation for it to a server
 * over a bound TCPService. onCreate registers mReceiver for TCP broadcasts and then binds the
 * service; once connected, mConnection sends a GETLASTDRIVESNEU request with the stored reference,
 * vehicle and driver ids. mReceiver turns a GETLASTDRIVES reply into list rows of twelve fields
 * each. Tapping a row that is not already cancelled copies its amount into the form and writes its
 * fields to preferences. sendstorno reads those preference keys back, sends an ADDKUNDENBELEG
 * message, clears the selection keys and closes the activity. onDestroy unbinds, stops the service
 * and unregisters the receiver.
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
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import vcab.cash.R;

public class Storno_kunden extends Activity
{
	/**
	 * Looked up again on every GETLASTDRIVES reply rather than in onCreate, so it stays null until
	 * the first reply arrives.
	 */
	ListView listView;
	private IntentFilter mIntentFilter;
	functions funk = new functions();
	/**
	 * Rebuilt on each reply; the item click handler reads the full row map for the clicked
	 * position from it, including keys that are never shown on screen.
	 */
	SimpleAdapter adapter;
	/**
	 * Only intents with this action reach mReceiver, since it is the sole action in mIntentFilter.
	 */
	public static final String mBroadcastStringAction = "com.example.printer.TCPbroadcast";


	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    // The receiver is registered before doBindService, so it is already listening when
	    // onServiceConnected sends its request.
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.storno_kunden);

		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(mBroadcastStringAction);
		// The overload that takes flags exists from API 33; RECEIVER_NOT_EXPORTED stops other apps
		// from delivering broadcasts to this receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			registerReceiver(this.mReceiver, this.mIntentFilter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(this.mReceiver, this.mIntentFilter);
		}
		doBindService();
		
		Window window = this.getWindow();
		// Keeps the display awake while this activity's window is shown.
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	
	    

		
	}
	
	/**
	 * Click handler that requires both form fields to be non-empty. The amount typed into
	 * editText1 is only checked, never sent; the amounts, ids and tax values in the message come
	 * from preferences written by the list's click handler. If no row was picked since the last
	 * send, those keys hold whatever was left there, with customer id and receipt number cleared.
	 */
	public void sendstorno(View w)
	{   TextView betrag = (TextView)findViewById(R.id.editText1);
	    EditText Grund =  (EditText)findViewById(R.id.editText2);
	    
	    	if(!betrag.getText().toString().equals(""))
	    	{
	    		if(!Grund.getText().toString().equals(""))
	    		{
	    	functions funk = new functions();	
	    	// Keys written in onItemClick when a non-cancelled row is tapped.
	    	String Belegnummerntext = functions.getprefs("Belegnummerntext",Storno_kunden.this);
	    	String wagenid = functions.getprefs("Wagenid",Storno_kunden.this);
	    	int fahrer_id = funk.getprefint("Fahrer_id",Storno_kunden.this);
	    	String refid = functions.getprefs("Referenz_id",Storno_kunden.this);
	    	String kundenid =functions.getprefs("Stornokundenid",Storno_kunden.this);
	    	String stornozubelegnr =functions.getprefs("Stornobelegnummer",Storno_kunden.this);
	    
	    	String StornoBetragNetto =functions.getprefs("StornoBetragNetto",Storno_kunden.this);
	    	String StornoBetragBrutto =functions.getprefs("StornoBetragBrutto",Storno_kunden.this);
	    	String StornoBetragMwst =functions.getprefs("StornoBetragMwst",Storno_kunden.this);
	    	String StornoMwst =functions.getprefs("StornoMwst",Storno_kunden.this);
		    
	    	Calendar c = Calendar.getInstance();
	    	   int year = c.get(Calendar.YEAR);
	    	   // Calendar.MONTH is zero-based, so one is added to get the calendar month.
	    	   int month = (c.get(Calendar.MONTH))+1;
	    	   int day = c.get(Calendar.DAY_OF_MONTH);
	    	   int hour = c.get(Calendar.HOUR_OF_DAY);
	    	   int minute = c.get(Calendar.MINUTE);
	    	   int sek =c.get(Calendar.SECOND);
	    	   
	    	// Fields are not zero-padded: day 5, month index 2, hour 9, minute 7, second 3 give
	    	// "5.3.<year> 9:7:3".
	    	String belegdatetime = day+"."+month+"."+year+" "+hour+":"+minute+":"+sek;
	    	
	    	// An empty customer id is sent as the literal NULL. In the message that follows,
	    	// commas in the amounts become dots, newlines and pipes in the reason become spaces so
	    	// the text cannot add fields to the pipe-delimited line, and the cancelled receipt
	    	// number appears twice.
	    	if (kundenid.equals(""))
	    	{
	    		kundenid = "NULL";
	    	}
	    	
	    	//ADDKUNDENBELEG|2|4 Buchstaben des kennzeichens oder nur nummer 09 oder vollständig 51|43|16.02.2012 15:29:20|BZ12345678|BZ12345678|8|3,01|0,45|2,57|0|80||Dies war eine Storno|1|gerechnet aus belegnummberntext|B = bar reservierungsnummer
	    				TCPclient.sendMessage("ADDKUNDENBELEG|"+refid+"|"+wagenid+"|"	
	    					    			+fahrer_id+"|"	
	    					    			+belegdatetime+"|"	
	    					    			+Belegnummerntext+"|"	
	    					    			+stornozubelegnr+"|"	
	    					    			+StornoMwst+"|"	
	    					    			+StornoBetragBrutto.replace(",",".")+"|"	
	    					    			+StornoBetragMwst.replace(",",".")+"|"	
	    					    			+StornoBetragNetto.replace(",",".")+"|"	
	    					    			+"0|"+kundenid+"|NULL|"
	    					    			
	    					    			+Grund.getText().toString().replace("\n", " ").replace("|", " ")+"|"
	    					    			+"1|"	
	    					    			+stornozubelegnr+"|"
	    					    			+"NULL"
	    					    			);
	    				// Clears the selected customer, receipt number and receipt text, so a
	    				// later send without a new selection finds them empty. The amount and tax
	    				// keys are left unchanged.
	    				funk.savetoprefs("Stornokundenid", "", Storno_kunden.this);
		    			funk.savetoprefs("Stornobelegnummer", "", Storno_kunden.this);
		    			funk.savetoprefs("Belegnummerntext", "", Storno_kunden.this);
	    				//fertig und schließen
	    				Storno_kunden.this.finish();	
	    				
	    		}
	    		else
	    		{	
	    			// Nothing is sent and the activity stays open when the reason is empty.
	    			System.out.println("Grund leer");
	    				
	    		}

	    	}
	    	else
	    	{	
	    		System.out.println("Betrag leer");
	    	}
		
	}
	
	/**
	 * Set in onServiceConnected and reset to null in onServiceDisconnected; it is null from
	 * onCreate until the binding completes.
	 */
	public TCPService TCPclient;
			private BroadcastReceiver mReceiver = new BroadcastReceiver() 
				{
				@Override
						public void onReceive(Context context, Intent intent)
						{				String broadcaststring;
						    			// Everything that follows only runs for the TCP broadcast
						    			// action; the text is read from the "tcpmessage" extra.
						    			if(intent.getAction().equals(mBroadcastStringAction))
						    			{
											broadcaststring = intent.getStringExtra("tcpmessage");
											System.out.println(broadcaststring);
						    			
						    			// Antwort: GETLASTDRIVES| gefolgt von Bloecken zu je 12 Feldern
						    			
						    			System.out.println("Hier sind wir unterwegs");
						    			// Uses contains, so the marker can appear anywhere in the
						    			// text. The limit of -1 keeps trailing empty fields, so
						    			// the field count and the offsets stay exact.
						    			if(broadcaststring.contains("GETLASTDRIVES|"))
						    			{ 
						    				String[] splitrequest = broadcaststring.split("\\|",-1);
						    					// Element 0 is the header, and each row spans twelve
						    					// fields. For example, 25 elements give (25-1)/12 =
						    					// 2 rows, and any leftover fields that do not fill a
						    					// row are dropped by the integer division.
						    					int anzahl = (splitrequest.length-1)/12;
						    					int count=1;
						    					int i=0;
						    					 listView = (ListView)findViewById(R.id.listView1);  

						    					  ArrayList<HashMap<String,Object>> values = new ArrayList<HashMap<String,Object>>();
						    					  
						    					System.out.println(anzahl +" -- daten vorhanden");
						    					  System.out.println("Sind wir hier???");
						    					  
						    					// count starts at 1 and advances by 12, so count+k
						    					// addresses field k of the current row in the layout
						    					// listed below.
						    					for(i=0;i<anzahl;i++)
						    					{
						    						
						    						
						    						HashMap<String,Object> types = new HashMap<String,Object>();
//Kundenid|Name|BelegDatum|Belegnummer|Betrag|isstorno|Netto|Mwst-Betrag|Mwst|Splitfahrt|Belegnummerntext|ausgeblendet
						    						if(splitrequest[count].equals("NULL"))
						    						{types.put("Kundenid", "");}							    						
						    						else {types.put("Kundenid", splitrequest[count]);}//kundenid
						    		            	
						    						// A NULL customer id or name is shown as empty text.
						    						if(splitrequest[count+1].equals("NULL"))
						    						{types.put("Name", "");}							    						
						    						else {types.put("Name", splitrequest[count+1]);}//kundenname
						    						
						    					   // When field 11 is "True", the amount column shows
						    					   // "ausgeblendet" instead of the gross amount from
						    					   // field 4.
						    					   if(splitrequest[count+11].equals("True")){	types.put("Anzeige","ausgeblendet");}
						    		            else
						    		            {
						    		            		types.put("Anzeige",splitrequest[count+4]);//anzeige
						    		            	
						    		            }
				
						    		            	// When the Beleg_Uhrzeit preference is "False", only
						    		            	// the first ten characters of the date field are
						    		            	// kept, which needs a date string of at least that
						    		            	// length.
						    		            	if(functions.getprefs("Beleg_Uhrzeit",Storno_kunden.this).equals("False")) 
						    		            	{  //nur Datum ohne Uhrzeit
						    		            	types.put("BelegDatumZeit",splitrequest[count+2].substring(0, 10)+" / ");
						    		            	}
						    		            	else
						    		            	{
						    		            			//anzeige mit uhrzeit
						    		            		types.put("BelegDatumZeit",splitrequest[count+2]+" / ");//beleg datum./uhrzeit
						    		            	}
						    		            	
						    		            	// The remaining fields are stored in the row map
						    		            	// whether shown or not; onItemClick later copies
						    		            	// them into preferences.
						    		            	types.put("BelegNummer",splitrequest[count+3]);//belegnr
						    		            	types.put("BetragBrutto",splitrequest[count+4]);//betrag
						    		            	types.put("isstorno",splitrequest[count+5]);
						    		            	types.put("BetragNetto",splitrequest[count+6]);
						    		            	types.put("BetragMwst",splitrequest[count+7]);
						    		            	types.put("Mwst",splitrequest[count+8]);
						    		            	types.put("splitfahrt",splitrequest[count+9]);
						    		            	types.put("Belegnummerntext",splitrequest[count+10]);
												
						    		            	values.add(types);
						    					count =count+12;	  
						    					}
						    					  // SimpleAdapter pairs keys and view ids by position
						    					  // up to the length of the id array. Name,
						    					  // BelegDatumZeit, Anzeige, BelegNummer, isstorno and
						    					  // splitfahrt map to kunde, datum, betrag, beleg,
						    					  // textView5 and split. The other six keys are not
						    					  // displayed.
						    					  Storno_kunden.this.adapter = new SimpleAdapter(
						        			          Storno_kunden.this,                                         
						        			          values,                                          
						        			          R.layout.storno_kunden_layout,                          
						        			          new String[] {"Name","BelegDatumZeit","Anzeige","BelegNummer","isstorno","splitfahrt","Kundenid","BetragNetto","BetragMwst","Mwst","Belegnummerntext","BetragBrutto"},     
						        			          new int[] {R.id.kunde,R.id.datum,R.id.betrag,R.id.beleg,R.id.textView5,R.id.split})
						        					  {
						        					  
						                                   // Styles each row from the text super.getView just
						                                   // bound: "1" in textView5 gives dark red with white
						                                   // text, a split value other than empty or NULL gives
						                                   // gray, and anything else gives white. Each branch
						                                   // sets the background, the split visibility and all
						                                   // four text colors, because recycled views would
						                                   // otherwise keep a previous row's style.
						                                   @Override
						                                   public View getView(int position, View convertView, ViewGroup parent)
						                                   {
						                                           View view = super.getView(position, convertView, parent);
						                                           TextView isstorno = (TextView) view.findViewById(R.id.textView5);
						                                           TextView split = (TextView) view.findViewById(R.id.split);
						                                           if(isstorno.getText().toString().equals("1"))
						                                           {					
						                                        	   view.setBackgroundColor(Color.parseColor("#880000"));
						                                        	   split.setVisibility(View.INVISIBLE);
						                                        	   
						                                        	   //Beleg
						                                        	   TextView beleg = (TextView) view.findViewById(R.id.beleg);
						                                        	   beleg.setTextColor(Color.WHITE);
						                                        		//kunde
						                                        	   TextView kunde = (TextView) view.findViewById(R.id.kunde);
						                                        	   kunde.setTextColor(Color.WHITE);
						                                        		//datum
						                                        	   TextView datum = (TextView) view.findViewById(R.id.datum);
						                                        	   datum.setTextColor(Color.WHITE);
						                                        	   //betrag
						                                           	TextView betrag = (TextView) view.findViewById(R.id.betrag);
						                                           	betrag.setTextColor(Color.WHITE);
						                                           }
						                                           else if (!split.getText().toString().equals("") && !split.getText().toString().equals("NULL"))
						                                           {
						                                        	   view.setBackgroundColor(Color.GRAY);
						                                        	   // super.getView rebinds the raw value on every call,
						                                        	   // so the parentheses are added once per bind: "3"
						                                        	   // becomes " (3)".
						                                        	   split.setText(" ("+split.getText().toString()+")");
						                                        	   split.setVisibility(View.VISIBLE);
						                                        	   //Beleg
						                                        	   TextView beleg = (TextView) view.findViewById(R.id.beleg);
						                                        	   beleg.setTextColor(Color.BLACK);
						                                        		//kunde
						                                        	   TextView kunde = (TextView) view.findViewById(R.id.kunde);
						                                        	   kunde.setTextColor(Color.BLACK);
						                                        		//datum
						                                        	   TextView datum = (TextView) view.findViewById(R.id.datum);
						                                        	   datum.setTextColor(Color.BLACK);
						                                        	   //betrag
						                                           	TextView betrag = (TextView) view.findViewById(R.id.betrag);
						                                           	betrag.setTextColor(Color.BLACK);
						                                           }
						                                           else
						                                           {
                                        	   view.setBackgroundColor(Color.WHITE);
                                        	   split.setVisibility(View.INVISIBLE);
                                        	   //Beleg
                                        	   TextView beleg = (TextView) view.findViewById(R.id.beleg);
                                        	   beleg.setTextColor(Color.BLACK);
                                        		//kunde
                                        	   TextView kunde = (TextView) view.findViewById(R.id.kunde);
                                        	   kunde.setTextColor(Color.BLACK);
                                        		//datum
                                        	   TextView datum = (TextView) view.findViewById(R.id.datum);
                                        	   datum.setTextColor(Color.BLACK);
                                        	   //betrag
                                           	TextView betrag = (TextView) view.findViewById(R.id.betrag);
                                           	betrag.setTextColor(Color.BLACK);
						                                           }
						                                           return view;
						                                   }
						                           };
						    			  // Each reply replaces both the adapter and the click
						    			  // listener.
						    			  listView.setAdapter(Storno_kunden.this.adapter);
						    			  listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
						    	            {
						                            @Override
						                            public void onItemClick(AdapterView<?> parent, View view, int arg2, long arg3)
						                            { TextView isstorno = (TextView) view.findViewById(R.id.textView5);
				                                       String storno = isstorno.getText().toString();
				                                       TextView beleg = (TextView) view.findViewById(R.id.beleg);
				                                       
				                                       // Already-cancelled rows empty both form fields, so
				                                       // sendstorno's empty checks block a send until
				                                       // another row is chosen.
				                                       if(storno.equals("1"))
				                                       {
				                                    	   TextView editbetrag = (TextView)findViewById(R.id.editText1);
				                	            			EditText Grund =  (EditText)findViewById(R.id.editText2);
				                	            			
				                	            			editbetrag.setText("");
				                	            			Grund.setText("");
				                	            			//toast
				                	            			Toast toast =  Toast.makeText(Storno_kunden.this, "wurde bereits storniert", Toast.LENGTH_SHORT);	
																toast. setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 200);
																toast.show();
				                                       }
				                                       else
				                                       {
				                                        	   // This is the displayed Anzeige text, so a hidden
				                                        	   // row copies "ausgeblendet" into the amount field
				                                        	   // rather than a number.
				                                        	   TextView betrag = (TextView) view.findViewById(R.id.betrag);
				                                           String betragtemp = betrag.getText().toString();
				                                        	    			String Belegnummer = beleg.getText().toString();
				                                        	    			
				                                        	    			TextView editbetrag = (TextView)findViewById(R.id.editText1);
				                        	    			
				                                        			            EditText Grund =  (EditText)findViewById(R.id.editText2);
				                                        		    			editbetrag.setText(betragtemp);
				                                        		    			Grund.requestFocus();
				                                        		    			// Moves focus to the reason field and asks for the
				                                        		    			// soft keyboard so the user can type a reason right
				                                        		    			// away.
				                                        		    			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				                                        		    			imm.showSoftInput(Grund, InputMethodManager.SHOW_IMPLICIT);
				                                        		    			
				                                        	    			//get kundenid
				                                        		    			HashMap<String,Object> obj = (HashMap<String,Object>) adapter.getItem(arg2);
				                                        		    			// The row map for the clicked position supplies the
				                                        		    			// customer id, the amounts, the tax rate and the
				                                        		    			// receipt text. These are saved under the keys that
				                                        		    			// sendstorno reads, together with the receipt number
				                                        		    			// taken from the row view.
				                                        		    			String id = (String)obj.get("Kundenid");
				                                        		    			String BetragNetto = (String)obj.get("BetragNetto");
				                                 	    					String BetragBrutto =(String)obj.get("BetragBrutto");
				                                								String BetragMwst =(String)obj.get("BetragMwst");
				                                								String Mwst =(String)obj.get("Mwst");
				                                								String Belegnummerntext =(String)obj.get("Belegnummerntext");
				                                								
				                                						    	
				                                								functions funk = new functions();
			                                						    	funk.savetoprefs("Stornokundenid", id, Storno_kunden.this);
				                                						    funk.savetoprefs("Stornobelegnummer", Belegnummer, Storno_kunden.this);
				                                						    funk.savetoprefs("StornoBetragNetto", BetragNetto, Storno_kunden.this);
				                                						    funk.savetoprefs("StornoBetragBrutto", BetragBrutto, Storno_kunden.this);
				                                						    funk.savetoprefs("StornoBetragMwst", BetragMwst, Storno_kunden.this);
				                                						    funk.savetoprefs("StornoMwst", Mwst, Storno_kunden.this);
				                                						    funk.savetoprefs("Belegnummerntext", Belegnummerntext, Storno_kunden.this);
				                                								System.out.println(Belegnummer);
				                                				

				                                       }
								                                           
						                                   } });
						    			}
						    			else
						    			{
						    		        		// An offline reply only relabels button2; the list
						    		        		// stays as it was.
						    		        		if(broadcaststring.equals("GETLASTDRIVESoffline")) {Button referenz = (Button)findViewById(R.id.button2);referenz.setText("Nur Online verfügbar");}	
								    			}
							}
						
						}};		
		
//Service
boolean mIsBound;

	/**
	 * All teardown steps share one try block, and exceptions are caught and printed as blank
	 * lines. If one step throws, the steps after it, including unregisterReceiver, are skipped.
	 */
	@Override
		protected void onDestroy() 
			{super.onDestroy();
				    
					try{
						System.out.println("Destroy");
					    doUnbindService();
					    stopService(new Intent(Storno_kunden.this, TCPService.class));
					    unregisterReceiver(this.mReceiver);
					    System.out.println("Service stopped");
					    
								}
					catch(NullPointerException npe)
						{System.out.println();
						
						}
					catch (Exception e) {System.out.println();}
					   
						}
	
		private ServiceConnection mConnection = new ServiceConnection() 
			{
				@Override
				public void onServiceConnected(ComponentName className, IBinder service) 
				{
			    		System.out.println("Zum Service wird nun connected im LOGIN");
					    // The binder is cast to TCPService.LocalBinder to get the service instance
					    // that sendstorno and this request use.
					    TCPclient = ((TCPService.LocalBinder)service).getService();
				
				    System.out.println("erfolgreich connected in LOGIN");
				    
						functions funk = new functions();
						String wagenid = functions.getprefs("Wagenid",Storno_kunden.this);
						String refid = functions.getprefs("Referenz_id",Storno_kunden.this);
						// The request carries the reference id, vehicle id and driver id read from
						// preferences.
						TCPclient.sendMessage("GETLASTDRIVESNEU|"+refid+"|"+wagenid+"|"+funk.getprefint("Fahrer_id", Storno_kunden.this));
				}

				@Override
				public void onServiceDisconnected(ComponentName className) 
					{
					 	
						// After this, TCPclient is null until the service reconnects.
						TCPclient = null;
				}
			};
			
			
		/**
		 * bindService connects asynchronously, so TCPclient is normally still null here, and
		 * IsBoundable runs only if an earlier connection already set it. mIsBound is set true
		 * without checking bindService's return value.
		 */
		private void doBindService() 
		{
		    // Establish a connection with the service.
		    bindService(new Intent(Storno_kunden.this, TCPService.class), mConnection, Context.BIND_AUTO_CREATE);
		    mIsBound = true;
		    System.out.println("Vor bindservice");
		    if(TCPclient != null){
		    	System.out.println("In binservice");
			    	TCPclient.IsBoundable();
			        }
		}

			
		private void doUnbindService() 
		{
			    // The guard ensures unbindService is called at most once, since unbinding a
			    // connection that is not bound throws IllegalArgumentException.
			    if (mIsBound) 
			    {
						    // Detach our existing connection.
						    System.out.println("Service wird geschlossen");
						    unbindService(mConnection);
						    mIsBound = false;
			    }
		}
	
	
		/**
		 * Click handler that closes the activity without sending anything; onDestroy then does the
		 * teardown.
		 */
		public void close(View w){finish();}
		
}
