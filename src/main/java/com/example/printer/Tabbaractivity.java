/*
 * Runs the app's main four-tab screen and keeps it connected to a background TCPService. onCreate
 * starts and binds the service, registers mReceiver for the service's broadcasts, and starts a
 * keepalive loop on a Handler. Server replies arrive as broadcasts whose "tcpmessage" extra
 * mReceiver matches by prefix; they update shared preferences, the tab colours, and a cache of
 * unsent records. That cache lives in the "cachedaddbeleg" preference as ';'-terminated entries:
 * the AsyncTask inner classes fill and flush it, and each OK reply that echoes an entry back
 * removes it. Every outgoing message in the class goes through the static TCPclient, which only
 * onServiceConnected assigns, and a version reply can trigger a download, signature check and
 * install of a new APK.
 */
package com.example.printer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.text.InputType;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;

import vcab.cash.R;

/**
 * Activity hosting the FragmentTabHost. Besides the UI, it owns the lifetime of the TCP service
 * binding, the keepalive Runnable and the Monatsbeleg task, and stops all of them on destroy, on
 * logout or on an "unregister" message.
 */
public class Tabbaractivity extends FragmentActivity{
	/**
	 * Colour strings read by the tab listener and the receiver. The "Connected" and "noconnect"
	 * messages rewrite all three, so later tab switches keep the last connection colour: green
	 * after a connect, dark red after a failure.
	 */
	String textcolor,backgroundcoloractive,activetextcolor;
	 private TextView t1,t2,t3;
	 public int tab;
	 View myview;
	 /**
	  * Helper instance for the preference writes and reads below. The static functions.getprefs
	  * reads need no instance, but savetoprefs, getprefint and saveprefint are called through this
	  * object.
	  */
	 functions funk=new functions();
	 /**
	  * Created at the end of onCreate and started there. The receiver passes it a year/month
	  * string when a GETMONATSBELEG reply arrives, and it is stopped in onDestroy and on
	  * "unregister".
	  */
	 Monatsbeleg mb;
	 /**
	  * Must be assigned before DownloadTask.execute runs, because onPreExecute shows it and
	  * onProgressUpdate and onPostExecute use it; updateapk is the only place that creates it.
	  */
	 ProgressDialog mProgressDialog;
	 /**
	  * Set once the kilometre dialog has been shown from the "Connected" branch, so later
	  * reconnects while firstlogin is still "True" don't stack further dialogs.
	  */
	 boolean popup=false;
	 /**
	  * Keepalive period in milliseconds: 180000 ms is three minutes between TCPStatusChecker runs.
	  */
	 private int TCPInterval=180000;
	 /**
	  * Liveness flag shared by the keepalive loop and the receiver. TCPStatusChecker clears it
	  * before each KEEPALIVE, and any broadcast other than "noconnect" or "CLIENTOFFLINE" sets it
	  * again. If it is still false at the next run, no usable reply came in during the whole
	  * interval, and the service is restarted.
	  */
	 private boolean TCPstatus=true;
	 /**
	  * Action the receiver is registered for; onReceive ignores any intent whose action differs.
	  */
	 public static final String mBroadcastStringAction = "com.example.printer.TCPbroadcast";
	 /**
	  * True from the moment bindService is called until doUnbindService runs. It guards against
	  * unbinding twice, since unbindService throws for a connection that is not bound.
	  */
	 boolean mIsBound;
	/**
	 * Service instance handed over in onServiceConnected and cleared in onServiceDisconnected.
	 * Being static, it can outlive this activity instance, and every send in this class goes
	 * through it, so each caller wraps sends in try/catch or relies on the receiver's outer catch
	 * when it is null.
	 */
	public static TCPService TCPclient;
	/**
	 * Static so the same host is reachable from the receiver and listener callbacks; the tab
	 * indices 0 to 3 used throughout follow the addTab order in onCreate.
	 */
	public static FragmentTabHost mTabHost;
	/**
	 * Main-thread Handler created in onCreate that re-posts TCPStatusChecker; TCPstopRepeatingTask
	 * removes any pending run from it.
	 */
	private Handler TCPHandler;
	/**
	 * Sets up the tabs, service binding, broadcast receiver, keepalive loop and monthly task. The
	 * receiver must be registered and TCPHandler created before TCPstartRepeatingTask runs,
	 * because the first keepalive run happens at once and reschedules itself on TCPHandler.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tabbar);
       
        // Starting and binding run in an AsyncTask. onServiceConnected still fires later on the
        // main thread, so TCPclient is usually still null for the rest of onCreate.
        startservice dt = new startservice(Tabbaractivity.this);
    	dt.execute("");
        
        // Keeps the display on for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      
        myview = findViewById(android.R.id.tabhost);
       
    	// Clears any earlier registration of this receiver. On a fresh instance nothing is
    	// registered yet, so unregisterReceiver throws IllegalArgumentException, which is caught
    	// and only printed.
    	try {
			unregisterReceiver(mReceiver);  
		} 
		catch (Exception ex) {
			System.out.println("Hier auch fehler Receiver: "+ex.toString());
		}
    	
    	// Registers mReceiver for the service's broadcast action only; onReceive still rechecks
    	// the action.
    	try {
        	mIntentFilter = new IntentFilter();
    		mIntentFilter.addAction(mBroadcastStringAction);
    		registerReceiver(mReceiver, mIntentFilter);
        } catch (Exception ex) {
            System.out.println("Intentfilter: "+ex.toString());
        }
        
        // Starting colours: green for the active tab background and for inactive titles, white for
        // the active title and for inactive backgrounds.
        textcolor = "#336633";
        backgroundcoloractive= "#336633";
        activetextcolor = "#ffffff";
        
        // setup must run before addTab; realtabcontent is the container the tab fragments are
        // placed in.
        mTabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
    	
        // Tab order fixes the indices 0 to 3 used by the tab listener, the width settings and t1
        // to t3.
        mTabHost.addTab(mTabHost.newTabSpec("tab1").setIndicator("Beleg"),Tab1.class, null);
        mTabHost.addTab(mTabHost.newTabSpec("tab2").setIndicator("Rechnung"),Tab2.class, null);
        mTabHost.addTab(mTabHost.newTabSpec("tab3").setIndicator("Split"),Tab3.class, null);
        // The fourth tab shows only the logo drawable and has no text title, so no TextView field
        // is kept for it.
        mTabHost.addTab(mTabHost.newTabSpec("tab4").setIndicator(null,getResources().getDrawable(R.drawable.logo) ),Tab4.class, null);
        // Tab 0 is the one selected at start, so it alone gets the active background here.
        mTabHost.getTabWidget().getChildAt(0).setBackgroundColor(Color.parseColor(backgroundcoloractive));    
        
        // Title views of the first three tabs, looked up by the platform's title id inside each
        // tab indicator.
        t1 = (TextView)mTabHost.getTabWidget().getChildAt(0).findViewById(android.R.id.title);
        t2 = (TextView)mTabHost.getTabWidget().getChildAt(1).findViewById(android.R.id.title);
        t3 = (TextView)mTabHost.getTabWidget().getChildAt(2).findViewById(android.R.id.title);
        t1.setTextColor(Color.parseColor(activetextcolor));
        t2.setTextColor(Color.parseColor(textcolor));
        t3.setTextColor(Color.parseColor(textcolor));
        
        // Masks the size bits out of screenLayout. Any size other than normal (small, large or
        // xlarge) gets 25 sp titles, since setTextSize(float) takes scaled pixels.
        int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if(screenSize != Configuration.SCREENLAYOUT_SIZE_NORMAL){
        	t1.setTextSize(25);
        	t2.setTextSize(25);
        	t3.setTextSize(25);
        }
        
        // Splits the screen width over the four tabs, with the second tab 40 px wider than the
        // others. For width 720 each quarter is 180, giving 170, 210, 170 and 170, which add back
        // up to 720; every tab is 80 px high. onConfigurationChanged repeats this after rotation.
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        mTabHost.getTabWidget().getChildAt(0).setLayoutParams(new LinearLayout.LayoutParams(width/4-10,80));
        mTabHost.getTabWidget().getChildAt(1).setLayoutParams(new LinearLayout.LayoutParams(width/4+30,80));
        mTabHost.getTabWidget().getChildAt(2).setLayoutParams(new LinearLayout.LayoutParams(width/4-10,80));
        mTabHost.getTabWidget().getChildAt(3).setLayoutParams(new LinearLayout.LayoutParams(width/4-10,80));
        
        // Shows the strip line under the tab row.
        mTabHost.getTabWidget().setStripEnabled(true);
        
        // Recolours the tabs on every switch: the selected tab gets backgroundcoloractive with a
        // white title, the others get white backgrounds with textcolor titles. Because the colour
        // fields are read here at switch time, a red scheme set by "noconnect" carries over to
        // later switches.
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
            @Override
            public void onTabChanged(String tabId) {
                // Switches on the index from getCurrentTab rather than on tabId, so the cases
                // follow the addTab order "tab1" to "tab4".
                switch (mTabHost.getCurrentTab()) {
				case 0:
					mTabHost.getTabWidget().getChildAt(0).setBackgroundColor(Color.parseColor(backgroundcoloractive));
    				t1.setTextColor(Color.parseColor(activetextcolor));
    				
    				mTabHost.getTabWidget().getChildAt(1).setBackgroundColor(Color.parseColor(activetextcolor));
					mTabHost.getTabWidget().getChildAt(2).setBackgroundColor(Color.parseColor(activetextcolor));
					mTabHost.getTabWidget().getChildAt(3).setBackgroundColor(Color.parseColor(activetextcolor));
					t2.setTextColor(Color.parseColor(textcolor));
					t3.setTextColor(Color.parseColor(textcolor));
					
					// toggleSoftInput flips the keyboard's current state, so on tabs 0 to 2 it is
					// shown if it was hidden and hidden if it was shown; tab 3 does not touch it.
					InputMethodManager imm1 = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm1.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);
					break;
				case 1:
					mTabHost.getTabWidget().getChildAt(1).setBackgroundColor(Color.parseColor(backgroundcoloractive));
    				t2.setTextColor(Color.parseColor(activetextcolor));
					mTabHost.getTabWidget().getChildAt(0).setBackgroundColor(Color.parseColor(activetextcolor));
					mTabHost.getTabWidget().getChildAt(2).setBackgroundColor(Color.parseColor(activetextcolor));
					mTabHost.getTabWidget().getChildAt(3).setBackgroundColor(Color.parseColor(activetextcolor));
					t1.setTextColor(Color.parseColor(textcolor));
					t3.setTextColor(Color.parseColor(textcolor));
					
					InputMethodManager imm2 = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm2.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);
					break;
				case 2:
					mTabHost.getTabWidget().getChildAt(2).setBackgroundColor(Color.parseColor(backgroundcoloractive));
    				t3.setTextColor(Color.parseColor(activetextcolor));
					mTabHost.getTabWidget().getChildAt(1).setBackgroundColor(Color.parseColor(activetextcolor));
					mTabHost.getTabWidget().getChildAt(0).setBackgroundColor(Color.parseColor(activetextcolor));
					mTabHost.getTabWidget().getChildAt(3).setBackgroundColor(Color.parseColor(activetextcolor));
					t1.setTextColor(Color.parseColor(textcolor));
					t2.setTextColor(Color.parseColor(textcolor));
					
					InputMethodManager imm3 = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm3.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);
					break;
				// Logo tab: it has no title field of its own, so all three text titles are set to
				// the inactive colour.
				case 3:
					mTabHost.getTabWidget().getChildAt(3).setBackgroundColor(Color.parseColor(backgroundcoloractive));
    				t3.setTextColor(Color.parseColor(activetextcolor));
					mTabHost.getTabWidget().getChildAt(0).setBackgroundColor(Color.parseColor(activetextcolor));
					mTabHost.getTabWidget().getChildAt(1).setBackgroundColor(Color.parseColor(activetextcolor));
					mTabHost.getTabWidget().getChildAt(2).setBackgroundColor(Color.parseColor(activetextcolor));
					t1.setTextColor(Color.parseColor(textcolor));
					t2.setTextColor(Color.parseColor(textcolor));
					t3.setTextColor(Color.parseColor(textcolor));
					break;

				default:
					break;
				}
            }
       });
       
        // Starts the keepalive loop; its first run happens inside this call. Any failure is only
        // printed, leaving the loop not running.
        try {
            TCPHandler = new Handler();
            TCPstartRepeatingTask();
        } catch (Exception ex) {
            System.out.println("KEEPALIVE Timer is not running: " + ex.toString());
        }
        
        // Monatsbeleg gets this activity as its context and starts its own repeating task;
        // stopRepeatingTask in onDestroy and on "unregister" ends it.
        mb = new Monatsbeleg(this);
        mb.startRepeatingTask();
    }
    
    /**
     * Filter created in onCreate; it holds only mBroadcastStringAction.
     */
    private IntentFilter mIntentFilter;
    
    /**
     * Runs the checker once right away on the calling thread; each run then schedules the next one
     * itself.
     */
    void TCPstartRepeatingTask() {
		TCPStatusChecker.run(); 
	}
	/**
	 * Removes the pending run from TCPHandler; a run that is executing still finishes.
	 */
	void TCPstopRepeatingTask() {
		TCPHandler.removeCallbacks(TCPStatusChecker);
	}
	
	/**
	 * Keepalive and restart loop. Trace of one round: the flag starts true, so the first run only
	 * clears it and sends "KEEPALIVE|". Any non-failure broadcast within the next 180000 ms sets
	 * it true again. If none arrives, the next run finds it false, unbinds and stops TCPService,
	 * then starts and rebinds it, and sends a fresh KEEPALIVE. A run always ends by posting itself
	 * again.
	 */
	Runnable TCPStatusChecker = new Runnable() {
		public void run() {
			    System.out.println("*** Status TCP: "+TCPstatus);
			    // True means at least one reply other than "noconnect" or "CLIENTOFFLINE" reached
			    // the receiver since the previous run.
			    if (TCPstatus==true)
			    {
			    	System.out.println("TCP ist online");
			    }
			    else
			    {
			    	System.out.println("*** TCP war false: "+TCPstatus);
			    	//Server offline
			    	//Versuche Service wieder zu starten
			    	try {
			    		// Stop and restart sit in separate try blocks, so a failed unbind or stop
			    		// still lets the new start and bind go ahead.
			    		doUnbindService();
			            stopService(new Intent(Tabbaractivity.this, TCPService.class));
			    	}catch (Exception dd)
			        {
			            System.out.println("KEEP Alive Servicerestart failed: " + dd.toString());
			        }
			    	
			    	// A rebind assigns a new TCPclient only later, in onServiceConnected, so the
			    	// KEEPALIVE below may still go to the old instance or hit null.
			    	try {
			    		startService(new Intent(Tabbaractivity.this, TCPService.class));
			    		doBindService();
			        } 
			    	catch (Exception rr) {
			            System.out.println("Bind Fehler in KEEPALIVE: " + rr.toString());
			        }
			    }
			    
			    // Cleared before sending, so only a reply arriving after this point can prove the
			    // connection is alive for the next run.
			    TCPstatus=false;
			    try
			    {
			    	// If TCPclient is null, for example on the very first run from onCreate, the
			    	// exception is caught and only printed; the loop still reschedules.
			    	TCPclient.sendMessage("KEEPALIVE|");
			    }
			    catch (Exception ex)
			    {
			    	System.out.println("Fehler beim KEEPALIVE: "+ex.toString());
			    }
			    // Rescheduled unconditionally, so the loop keeps running until
			    // TCPstopRepeatingTask removes it.
			    TCPHandler.postDelayed(TCPStatusChecker, TCPInterval);
		}
	};
    
    /**
     * Connection callbacks for bindService. onServiceConnected publishes the service into the
     * static TCPclient, and the first connection ever also pushes the stored log files once.
     */
    private ServiceConnection mConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
        	System.out.println("Zum Service wird nun connected im Activity");
            // The cast holds only because TCPService returns its LocalBinder from onBind and runs
            // in this process.
            TCPclient = ((TCPService.LocalBinder)service).getService();
            System.out.println("erfolgreich connected in Activity");
            // "onlyonce" acts as a one-shot switch. While it holds anything other than "False",
            // including when it is empty on first run, it is set to "False" and a full log
            // transmission starts; every later connection skips it.
            if (functions.getprefs("onlyonce", Tabbaractivity.this).equals("False"))
            {
            	
            }
            else
            {
            	// Written before the task starts, so a reconnect during the transmission does not
            	// start a second run.
            	funk.savetoprefs("onlyonce", "False", Tabbaractivity.this);
            	transmitlogsinbackground dt = new transmitlogsinbackground(Tabbaractivity.this);
            	dt.execute("");
            }
        }
        // Clears the static reference when the service process goes away; sends made afterwards
        // throw and are caught by their callers.
        public void onServiceDisconnected(ComponentName className){TCPclient = null;}
       
    };
    

	/**
	 * Central dispatcher for server replies delivered by broadcast. Branches are tried in a fixed
	 * order, and most use contains rather than equals, so a reply is handled by the first prefix
	 * it includes. OK replies remove their echoed record from the cache, ERR re-adds it,
	 * "Connected" runs the whole login sync, and other prefixes save settings or trigger uploads.
	 * The single outer catch prints any exception, which also ends handling of that broadcast.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() 
	{            
        @Override
        public void onReceive (Context context, Intent intent)
        {
        	try
        	{ 
                // The intent filter already limits the action; this check repeats that rule inside
                // the handler.
                if (!intent.getAction().equals(mBroadcastStringAction))
                	return;
                
                // Runs before the reply is examined, on every broadcast. Until a
                // GETCUSTOMERISAKTIV reply has been stored under "OFFLINECUSTOMERNEU", each
                // incoming broadcast re-requests it with the stored Verband_id and COMPANY_ID.
                String kundenlistoffline=functions.getprefs("OFFLINECUSTOMERNEU",Tabbaractivity.this);
                if (kundenlistoffline.equals(""))
                {
                	String Verband_id = functions.getprefs("Verband_id", Tabbaractivity.this);
    				String company_id = functions.getprefs("COMPANY_ID", Tabbaractivity.this);
    				TCPclient.sendMessage("GETCUSTOMERISAKTIV|"+Verband_id+"|"+company_id);
                }

                // The reply text carried in the "tcpmessage" extra. A missing extra makes the
                // equals call below throw, and the outer catch ends the handling.
                String message = intent.getStringExtra("tcpmessage");
                
                // Any reply that is not one of the two failure markers counts as proof of life for
                // the keepalive loop, including error replies such as ADDBELEG|ERR|.
                if(!message.equals("noconnect")&&!message.equals("CLIENTOFFLINE"))
                {
                	System.out.println("TCP Status auf TRUE");
                	TCPstatus=true;
                }
                
                // Acknowledged record. The prefix is stripped from the reply, and the rest plus
                // ";" is removed from the cache. Example: with cache "A|1;B|2;" and reply
                // "ADDBELEG|OK|A|1", the payload "A|1" removes "A|1;" and leaves "B|2;".
                // String.replace removes every equal entry, so duplicates are cleared together.
                if (message.contains("ADDBELEG|OK|"))
                {
                	// Cacheeintrag in Refcachedaddbeleg löschen. erfogreich übermittelt
        			System.out.println("beleg von den gecacheden Objekten löschen");
        			String cached_belege=functions.getprefs("cachedaddbeleg",Tabbaractivity.this);

        			System.out.println(cached_belege+" -------- old");

        			// Apostrophes are removed from the cache first, so an entry stored with them
        			// still matches the reply text; this rewrites every remaining entry too.
        			cached_belege=cached_belege.replace("'", "");
        			message= message.replace("ADDBELEG|OK|", "");
        			
        			cached_belege=cached_belege.replace(message+";", "");
        			System.out.println(cached_belege +" --------- new" );
        			funk.savetoprefs("cachedaddbeleg",cached_belege,Tabbaractivity.this);
        			// Once the last cached record is confirmed, the till total is requested for
        			// the last receipt number. With a stored Belegnr of 15 the request ends in
        			// "|14", so Belegnr here holds the next number to be issued.
        			if (cached_belege.equals(""))
        			{
						try
						{
							int belegnummer = funk.getprefint("Belegnr", Tabbaractivity.this);
							String refid_offline = functions.getprefs("Referenz_id", context);
							int fahrerid_offline = funk.getprefint("Fahrer_id", context);
							String login_offline = functions.getprefs("Logindatetime", context);

							// Field order is Referenz_id, Fahrer_id, Logindatetime and the receipt
							// number; a failure is only printed, and the cache is already saved.
							TCPclient.sendMessage("GETKASSASTANDBARNEU|"+ refid_offline +"|"+fahrerid_offline+"|"+ login_offline+"|"+String.valueOf(belegnummer-1));
						}
						catch(Exception ex)
						{
							System.out.println("Kassastand schicken failed: "+ex.toString());
						}
					}
                	return;
                }
                // Server rejected the record. Its payload plus ";" is appended back to the cache,
                // so a later "Connected" flush sends it again.
                if (message.contains("ADDBELEG|ERR|"))
                {
                	System.out.println("Fehler beim Beleg hinzufügen");
        			String cached_belege=functions.getprefs("cachedaddbeleg",Tabbaractivity.this);
        			// Appended without a duplicate check, so the same payload can appear more than
        			// once; a later OK for it removes all copies at once.
        			cached_belege+=message.replace("ADDBELEG|ERR|", "")+";";
        			funk.savetoprefs("cachedaddbeleg",cached_belege,Tabbaractivity.this);
                    return;
                }
                else
                {
                	// Same removal and till-total follow-up as ADDBELEG|OK| for customer records.
                	// The check uses contains, so the prefix may appear anywhere in the reply.
                	if (message.contains("ADDKUNDENBELEG|OK|"))
                	{
                    	System.out.println("cached beleg erhalten Kundenbeleg!!!!!!!!!!!!!!!!!! Replacen");
            			String cached_belege=functions.getprefs("cachedaddbeleg",Tabbaractivity.this);
            			System.out.println(cached_belege+" -------- Kundenbelege old");
            			cached_belege=cached_belege.replace("'", "");
            			message= message.replace("ADDKUNDENBELEG|OK|", "");
            			cached_belege=cached_belege.replace(message+";", "");
            			System.out.println(cached_belege +" --------- Kundenbelege new" );
            			funk.savetoprefs("cachedaddbeleg",cached_belege,Tabbaractivity.this);
            			if (cached_belege.equals(""))
            			{
							try
							{
                        		int belegnummer = funk.getprefint("Belegnr", Tabbaractivity.this);
                        		String refid_offline = functions.getprefs("Referenz_id", context);
                    			int fahrerid_offline = funk.getprefint("Fahrer_id", context);
                    			String login_offline = functions.getprefs("Logindatetime", context);

                        		TCPclient.sendMessage("GETKASSASTANDBARNEU|"+ refid_offline +"|"+fahrerid_offline+"|"+ login_offline+"|"+String.valueOf(belegnummer-1));
							}
							catch (Exception ex)
							{
								System.out.println("Kassastand schicken failed: "+ex.toString());
							}
						}
                    	return;
                	}
            		else
            		{
            			// Unlike the older variants, this branch does not strip apostrophes from
            			// the cache before matching, so only an exact payload match is removed.
            			if (message.contains("ADDKUNDENBELEGNEU|OK|"))
            			{
	                		System.out.println("cached beleg erhalten Kundenbeleg!!!!!!!!!!!!!!!!!! Replacen");
	            			String cached_belege=functions.getprefs("cachedaddbeleg",Tabbaractivity.this);
	            			System.out.println(cached_belege+" -------- ADDKUNDENBELEGNEU old");
	            			// Only the first occurrence of the prefix matters in practice; replace
	            			// removes every occurrence of it from the payload.
	            			message= message.replace("ADDKUNDENBELEGNEU|OK|", "");
	            			cached_belege=cached_belege.replace(message+";", "");
	            			System.out.println(cached_belege +" --------- ADDKUNDENBELEGNEU new" );
	            			funk.savetoprefs("cachedaddbeleg",cached_belege,Tabbaractivity.this);         			
	
	            			if (cached_belege.equals(""))
	            			{
	            				try
								{
                            		int belegnummer = funk.getprefint("Belegnr", Tabbaractivity.this);
                            		String refid_offline = functions.getprefs("Referenz_id", context);
                        			int fahrerid_offline = funk.getprefint("Fahrer_id", context);
                        			String login_offline = functions.getprefs("Logindatetime", context);

                            		TCPclient.sendMessage("GETKASSASTANDBARNEU|"+ refid_offline +"|"+fahrerid_offline+"|"+ login_offline+"|"+String.valueOf(belegnummer-1));
								}
	            				catch (Exception ex)
								{
									System.out.println("Kassastand schicken failed: "+ex.toString());
								}
							}
	                    	return;
            			}
                		else
                		{
                			// Journal acknowledgements for logout, login and the newer logout only
                			// remove their echoed entry from the cache; no till total is
                			// requested, and control falls through to the end of the handler.
                			if (message.contains("JOURNALLOGOUT|OK|"))
                			{
                				System.out.println("cached beleg erhalten JOURNALLOGOUT!!!!!!!!!!!!!!!!!! Replacen");
    	            			String cached_belege=functions.getprefs("cachedaddbeleg",Tabbaractivity.this);
    	            			System.out.println(cached_belege+" -------- JOURNALLOGOUT old");
    	            			message= message.replace("JOURNALLOGOUT|OK|", "");
    	            			System.out.println(cached_belege+" wird replaced mit "+message);
    	            			cached_belege=cached_belege.replace(message+";", "");
    	            			System.out.println(cached_belege +" --------- JOURNALLOGOUT new" );
    	            			funk.savetoprefs("cachedaddbeleg",cached_belege,Tabbaractivity.this);         			
                			}
                			else
                			{
                				// Confirms a JOURNALLOGIN sent from the "Connected" branch or from
                				// showdialog when that message went through the cache.
                				if (message.contains("JOURNALLOGIN|OK|"))
                    			{
                    				System.out.println("cached beleg erhalten JOURNALLOGIN!!!!!!!!!!!!!!!!!! Replacen");
        	            			String cached_belege=functions.getprefs("cachedaddbeleg",Tabbaractivity.this);
        	            			System.out.println(cached_belege+" -------- JOURNALLOGIN old");
        	            			message= message.replace("JOURNALLOGIN|OK|", "");
        	            			System.out.println(cached_belege+" wird replaced mit "+message);
        	            			cached_belege=cached_belege.replace(message+";", "");
        	            			System.out.println(cached_belege +" --------- JOURNALLOGIN new" );
        	            			funk.savetoprefs("cachedaddbeleg",cached_belege,Tabbaractivity.this);         			
                    			}
                				else
                				{
                					// Checked after the plain logout prefix;
                					// "JOURNALLOGOUTNEU|OK|" does not contain "JOURNALLOGOUT|OK|",
                					// because "NEU" sits before the bar, so the two never overlap.
                					if (message.contains("JOURNALLOGOUTNEU|OK|"))
                        			{
                        				System.out.println("cached beleg erhalten JOURNALLOGOUTNEU!!!!!!!!!!!!!!!!!! Replacen");
            	            			String cached_belege=functions.getprefs("cachedaddbeleg",Tabbaractivity.this);
            	            			System.out.println(cached_belege+" -------- JOURNALLOGOUT old");
            	            			message= message.replace("JOURNALLOGOUTNEU|OK|", "");
            	            			System.out.println(cached_belege+" wird replaced mit "+message);
            	            			cached_belege=cached_belege.replace(message+";", "");
            	            			System.out.println(cached_belege +" --------- JOURNALLOGOUTNEU new" );
            	            			funk.savetoprefs("cachedaddbeleg",cached_belege,Tabbaractivity.this);         			
                        			}
                					else
                    				{
                    					// Split-tax acknowledgement. Apostrophes are stripped like
                    					// the ADDBELEG variants, but no till-total request follows
                    					// when the cache empties.
                    					if (message.contains("ADDSPLITSTEUER|OK|"))
                            			{
                            				System.out.println("cached beleg erhalten ADDSPLITSTEUER!!!!!!!!!!!!!!!!!! Replacen");
                	            			String cached_belege=functions.getprefs("cachedaddbeleg",Tabbaractivity.this);
                	            			System.out.println(cached_belege+" -------- ADDSPLITSTEUER old");
                	            			cached_belege=cached_belege.replace("'", "");
                	            			message= message.replace("ADDSPLITSTEUER|OK|", "");
                	            			System.out.println(cached_belege+" wird replaced mit "+message);
                	            			cached_belege=cached_belege.replace(message+";", "");
                	            			System.out.println(cached_belege +" --------- ADDSPLITSTEUER new" );
                	            			funk.savetoprefs("cachedaddbeleg",cached_belege,Tabbaractivity.this);         			
                            			}
                    					else
                    					{
                    						// Start-up sync after the service reports a
                    						// connection. It resets the green colour scheme, then,
                    						// if Referenz_id, Verband_id and COMPANY_ID are all
                    						// set, requests type, version, customer list, last
                    						// drives, printer and percent text and handles the
                    						// daily journal login. After that it flushes the
                    						// record cache and asks for the monthly receipt state.
                    						if (message.contains("Connected"))
                    						{
            								    System.out.println("Jetzt im Connected teil");
            						        
            								    // Restores the green scheme after a possible red
            								    // "noconnect" state: inactive titles green, all
            								    // backgrounds white, then only the current tab green
            								    // with a white title.
            								    textcolor = "#336633";
            							        backgroundcoloractive= "#336633";
            							        activetextcolor = "#ffffff";
            							        t1.setTextColor(Color.parseColor(textcolor));
            							        t2.setTextColor(Color.parseColor(textcolor));
            							        t3.setTextColor(Color.parseColor(textcolor));
            							        
            							        mTabHost.getTabWidget().getChildAt(1).setBackgroundColor(Color.parseColor(activetextcolor));
            									mTabHost.getTabWidget().getChildAt(2).setBackgroundColor(Color.parseColor(activetextcolor));
            									mTabHost.getTabWidget().getChildAt(3).setBackgroundColor(Color.parseColor(activetextcolor));
            									mTabHost.getTabWidget().getChildAt(0).setBackgroundColor(Color.parseColor(activetextcolor));
            									
            									// Uses the current tab index, so whichever tab is
            									// open keeps its highlight through the recolour.
            									mTabHost.getTabWidget().getChildAt(mTabHost.getCurrentTab()).setBackgroundColor(Color.parseColor(backgroundcoloractive));
            									TextView temptxt=(TextView)mTabHost.getTabWidget().getChildAt(mTabHost.getCurrentTab()).findViewById(android.R.id.title);
            									temptxt.setTextColor(Color.parseColor(activetextcolor));
            						        
            								 String Companyid = functions.getprefs("Referenz_id", Tabbaractivity.this);
            								 String wagenid = functions.getprefs("Wagenid", Tabbaractivity.this);
            								 String Verband_id = functions.getprefs("Verband_id", Tabbaractivity.this);
            									int fahrer_id=funk.getprefint("Fahrer_id", Tabbaractivity.this);
            									String kmbemerkung=functions.getprefs("kmbemerkung", Tabbaractivity.this);
            									String company_id = functions.getprefs("COMPANY_ID", Tabbaractivity.this);
            								 // The requests are only sent when all three ids are
            								 // non-empty, for example after a completed login;
            								 // without them only the cache flush and
            								 // GETMONATSBELEG below run.
            								 if (!Companyid.equals("") && !Verband_id.equals("") && !company_id.equals(""))
            								 {
            									// Requests go out in sequence without waiting for
            									// answers; each reply comes back later as its own
            									// broadcast and is handled by the matching branch.
            									TCPclient.sendMessage("GETTYPE|"+Companyid);
        										
        									 TCPclient.sendMessage("GETVERSION|");
        									
        									 try {
        										 TCPclient.sendMessage("GETCUSTOMERISAKTIV|"+Verband_id+"|"+company_id);
        									 } catch (Exception ex) {
        										 ex.printStackTrace();
        									 }
        									 
        				    				TCPclient.sendMessage("GETLASTDRIVESNEU|"+Companyid+"|"+wagenid+"|"+funk.getprefint("Fahrer_id", Tabbaractivity.this));
        									
        									System.out.println("Get Printer wird gesendet "+ Companyid);
        									TCPclient.sendMessage("GETPRINTERNEW|"+functions.getprefs("IMEI",Tabbaractivity.this));
        		    		        	
        		    		        	TCPclient.sendMessage("SHOWPERCENTTEXT|"+Companyid);
        		    		        	
        			    			// First connection of a login session. If the kilometre value
        			    			// was already entered ("kmeingegeben" is "1"), the journal
        			    			// login is sent right away; if not ("0"), the input dialog
        			    			// collects it first.
        			    			if (functions.getprefs("firstlogin",Tabbaractivity.this).equals("True") && functions.getprefs("kmeingegeben",Tabbaractivity.this).equals("1"))
        			    			{
										// Seems to be the first login from today
            			    			Calendar c = Calendar.getInstance(); 
            			    			int year = c.get(Calendar.YEAR);
            	                        int month = c.get(Calendar.MONTH)+1;
            	                        int day = c.get(Calendar.DAY_OF_MONTH);
            	                        int hour = c.get(Calendar.HOUR_OF_DAY);
            	                        int minute = c.get(Calendar.MINUTE);
            	                        int sek = c.get(Calendar.SECOND);
            	                        
            	                        // Timestamp as day.month.year hour:minute:second without
            	                        // zero padding; for example 8 hours, 9 minutes and 4
            	                        // seconds give "8:9:4". showdialog builds the same format.
            	                        String belegdatetime=String.valueOf(day)+"."+String.valueOf(month)+"."+String.valueOf(year)+" "+hour+":"+minute+":"+sek;
            			    			TCPclient.sendMessage("JOURNALLOGIN|"+Companyid+"|"+fahrer_id+"|"+wagenid+"|"+kmbemerkung+"|"+belegdatetime);
            			    			funk.savetoprefs("firstlogin","False",Tabbaractivity.this);
        			    			}
        			    			else
        			    			{
        			    				// Value "0" means the kilometre text is still missing. The
        			    				// dialog is opened at most once per activity instance,
        			    				// using the stored keyboard type and prompt text.
        			    				if (functions.getprefs("firstlogin",Tabbaractivity.this).equals("True") && functions.getprefs("kmeingegeben",Tabbaractivity.this).equals("0"))
        				    			{
        			    					// Guards against a second dialog when several
        			    					// "Connected" replies arrive before the first is
        			    					// answered.
        			    					if (popup==false)
        			    					{
        			    						popup=true;
        			    						showdialog(functions.getprefs("Beleg_km_zahl", Tabbaractivity.this),functions.getprefs("Beleg_km_text", Tabbaractivity.this));
        			    					}
        				    			}
        			    			}
            								 }
        			    			
        			    			// Runs even when the ids above are missing. An empty cache is
        			    			// left alone, a cache of only ";" is reset to empty, and
        			    			// anything else is sent entry by entry in a background task.
        			    			String cached=functions.getprefs("cachedaddbeleg",Tabbaractivity.this);
        			        		if (cached.equals(""))
        			        		{
        			        			System.out.print("Keine Daten zum Übertragen vorhanden");
        			        		}
        			        		else
        			        		{
        			        			// A lone separator has no record to send, so it is cleared
        			        			// rather than flushed.
        			        			if (cached.equals(";"))
        			        			{
        			        				funk.savetoprefs("cachedaddbeleg","",Tabbaractivity.this);
        			        			}
        			        			else
        			        			{
        			        				// Entries stay in the cache while being sent; only a
        			        				// later OK reply for each one removes it.
        			        				try
	            			        		{
        			        					senddatabackground dt = new senddatabackground(Tabbaractivity.this);
	            			        			dt.execute("");
	            			        		}
            			        			catch(Exception ex)
            			        			{
            			        				System.out.println("Fehler bei abgleich: "+ex.toString());
            			        			}
        			        			}
        			        		}
        			        		
            			    			// Sent on every connect whatever the ids; if Wagenid is
            			    			// empty the request carries an empty field.
            			    			TCPclient.sendMessage("GETMONATSBELEG|"+wagenid);
                    						}
                    						else
                    						{
                    							// Monthly receipt reply. split with limit -1 keeps
                    							// empty fields, so for "GETMONATSBELEG||x" field 1
                    							// is "" and counts as success. A message without a
                    							// second field throws, and the outer catch ends
                    							// handling.
                    							if (message.contains("GETMONATSBELEG|"))
                            					{	
                            						Log.d("MONATSBELEG RETOUR",message);
                            						String[] zerlegrequest = message.split("\\|",-1);
                            						boolean success = zerlegrequest[1].equals("");
                            						if (success)
                            						{
                            							// Derives the previous month. Month 1 turns into
                            							// month 12 of the year before; any other month just
                            							// decreases by one. The result is formatted as year
                            							// followed by a two-digit month, so month 3 of year
                            							// Y gives "Y03".
                            							Calendar c = Calendar.getInstance(); 
                    				 	    		    int year = c.get(Calendar.YEAR);
                    				 	    		   int month = c.get(Calendar.MONTH)+1;
                    				 	    		   
                    				 	    		   // previous month
                    				 	    		   if (month == 1)
                    				 	    		   {
                    				 	    			   year = year-1;
                    				 	    			   month = 12;
                    				 	    		   }
                    				 	    		   else
                    				 	    		   {
                    				 	    			   month--;
                    				 	    		   }
                    				 	    		   Log.d("MONATSBELEG",String.valueOf(year)+ String.format("%02d", month));
                    				 	    		   // The single hard-coded year/month pair is skipped;
                    				 	    		   // every other derived month is passed to
                    				 	    		   // Monatsbeleg.
                    				 	    		   if (year == 2017 && month == 11)
                    				 	    		   {
                    				 	    			   //Abfangen sollte nur einmal passieren
                    				 	    		   }
                    				 	    		   else
                    				 	    		   {
                    				 	    			   Log.d("MONATSBELEG","### hier richtig");
                    				 	    			   mb.monthyearbon(String.valueOf(year)+ String.format("%02d", month));
                    				 	    		   }
                            						}
                            					}
                    							else
                    							{
	                    							// Printer reply: field 1 is parsed with
	                    							// Boolean.parseBoolean, so only "true" in any letter
	                    							// case picks the first printer type, while any other
	                    							// text, including an empty field, picks the second.
	                    							if (message.contains("GETPRINTER|"))
	                    						    {
	                    						    	String[] zerlegrequest2 = message.split("\\|");
	                    						    	String paper = zerlegrequest2[1];
	                    						    	boolean mm80 = Boolean.parseBoolean(paper);
	                    						    	if (mm80==true)
	                    						    	{
	                    						    		funk.savetoprefs("PRINTERTYPE","BlueTooth Printer",Tabbaractivity.this);
	                    						    		System.out.println("MM: 80");
	                    						    	}
	                    						    	else
	                    						    	{
	                    						    		funk.savetoprefs("PRINTERTYPE","SPP-R200II",Tabbaractivity.this);
	                    						    		System.out.println("MM: 58");
	                    						    	}
	                    						    }
	                    						    else if (message.contains("GETTYPE|"))
	                    							{
	                    								// Stores the whole reply, prefix included, under
	                    								// "GETTYPE"; whoever reads it has to strip the
	                    								// prefix.
	                    								funk.savetoprefs("GETTYPE",message,Tabbaractivity.this);
	                    							}
	                    							else if (message.contains("SHOWPERCENTTEXT|"))
	                    							{
	                    								System.out.println("SHOWPERCENTTEXT erhalten: "+message);
	                    								
	                    								// Only field 1 is kept. A reply without a second
	                    								// field throws at the index, and the outer catch
	                    								// ends handling.
	                    								String[] splitrequest = message.split("\\|");
	                    								
	                    								String showpercenttext = splitrequest[1];
	                    								System.out.println("PROZENT: "+showpercenttext);
	                    								funk.savetoprefs("SHOWPERCENTTEXT",showpercenttext,Tabbaractivity.this);		
	                    							}
	                    							else
	                    							{
							                // Connection failure: every tab background and the
							                // colour fields switch to dark red with white titles.
							                // The tab listener keeps using this red until a
							                // "Connected" reply resets the scheme. The cached
							                // entries are only printed here.
							                if (message.equals("noconnect"))
							                {
			                                	String cached=functions.getprefs("cachedaddbeleg",Tabbaractivity.this);
			        							System.out.println(cached);

			                                	backgroundcoloractive= "#660000";
			                                	textcolor = "#660000";
			                                	activetextcolor = "#ffffff";
			                                	t1.setTextColor(Color.parseColor(activetextcolor));
			                                	t2.setTextColor(Color.parseColor(activetextcolor));
			                                	t3.setTextColor(Color.parseColor(activetextcolor));
			                                	
			                                	mTabHost.getTabWidget().getChildAt(1).setBackgroundColor(Color.parseColor(backgroundcoloractive));
			        							mTabHost.getTabWidget().getChildAt(2).setBackgroundColor(Color.parseColor(backgroundcoloractive));
			        							mTabHost.getTabWidget().getChildAt(3).setBackgroundColor(Color.parseColor(backgroundcoloractive));
			        							mTabHost.getTabWidget().getChildAt(0).setBackgroundColor(Color.parseColor(backgroundcoloractive));
							                }
								            else
								            {
								            	// Stores the full reply. A non-empty
								            	// "OFFLINECUSTOMERNEU" is what stops the re-request
								            	// at the top of this handler.
								            	if (message.contains("GETCUSTOMERISAKTIV|"))
								            	{
								            		System.out.println("Kundendaten erhalten");
								            		System.out.println(message);
								            		
								            		funk.savetoprefs("OFFLINECUSTOMERNEU", message, Tabbaractivity.this);
								            	}
								            	else
								            	{
								            		if (message.contains("GETCUSTOMERTYPE|"))
									            	{
								            			funk.savetoprefs("OFFLINECUSTOMERTYPE", message, Tabbaractivity.this);
									            	}
								            		else
								            		{
								            			// Server version: field 1 is parsed as a double, and
								            			// funk.checkversion decides whether to start the APK
								            			// download. Text that is not a number throws
								            			// NumberFormatException, which the outer catch
								            			// prints.
								            			if (message.contains("GETVERSION"))
								    			    	{
								    						String[] zerlegrequest = message.split("\\|");
								    						double serverversion=Double.parseDouble(zerlegrequest[1]);
								    						if (funk.checkversion(serverversion, Tabbaractivity.this))
								    						{
								    							System.out.println("Auf neue Version Updaten");
								    							updateapk();
								    						}
								    						else
								    						{
								    							System.out.println("Kein Update");
								    						}
								    			    	}
								            			else
								            			{
								            				// Matches the reply to the GETLASTDRIVESNEU request
								            				// made on connect; the full reply is stored for
								            				// offline use.
								            				if (message.contains("GETLASTDRIVES|"))
												    		{
								            					funk.savetoprefs("GETLASTDRIVESoffline", message, Tabbaractivity.this);	
												    			
												    			System.out.println("GETLASTDRIVES saved");
												    		}
										                	else
										                	{
										                		// Server-side shutdown of this client. The monthly
										                		// task, the keepalive loop and the service binding
										                		// with its receiver are each stopped in their own
										                		// try block, so one failure does not skip the rest.
										                		// After this, no further broadcasts reach the
										                		// handler.
										                		if (message.equals("unregister"))
										                		{
										                			try {
										                				mb.stopRepeatingTask();
										                			} catch (Exception e) {
										                			}
										                			try {
										                				TCPstopRepeatingTask();
										                				System.out.println("Timer wird gestoppt");
										                			} catch (Exception e) {
										                			}
										                			try {
										                				System.out.println("Destroy in Tabbar");
										                				doUnbindService();
										                				stopService(new Intent(Tabbaractivity.this, TCPService.class));
										                				System.out.println("Service stopped");
										                				unregisterReceiver(mReceiver);
										                			} catch (Exception e) {
										                			}
										                		}
										                		else if (message.contains("GETPREFS|"))
												            	{
												            		System.out.println("PREFS: "+message);
												            		// Receipt layout settings. Fields 1 to 17 are stored
												            		// under fixed preference keys in order, and limit -1
												            		// keeps empty ones. A reply with fewer than 18
												            		// fields throws at the first missing index: keys
												            		// saved before it stay saved, and the loading
												            		// overlay stays visible.
												            		String[] splitrequest = message.split("\\|",-1);
												            		
												            		funk.savetoprefs("Beleg_Kopfzeile",splitrequest[1],Tabbaractivity.this);
												            		funk.savetoprefs("Beleg_Nummernformat",splitrequest[2],Tabbaractivity.this);
												            		funk.savetoprefs("Beleg_Uhrzeit",splitrequest[3],Tabbaractivity.this);
												            		funk.savetoprefs("Beleg_FahrzeugNr",splitrequest[4],Tabbaractivity.this);
												            		funk.savetoprefs("Beleg_Fahrer",splitrequest[5],Tabbaractivity.this);
												            		funk.savetoprefs("Beleg_FahrzeugNr_Praefix",splitrequest[6],Tabbaractivity.this);
												            		funk.savetoprefs("Beleg_Fahrer_Praefix",splitrequest[7],Tabbaractivity.this);
												            		funk.savetoprefs("Beleg_Beleg",splitrequest[8],Tabbaractivity.this);
												            		funk.savetoprefs("Beleg_Beleg_Praefix",splitrequest[9],Tabbaractivity.this);
												            		funk.savetoprefs("Beleg_km_anzeigen",splitrequest[10],Tabbaractivity.this);
												            		funk.savetoprefs("Beleg_km_zahl",splitrequest[11],Tabbaractivity.this);
												            		funk.savetoprefs("Beleg_km_text",splitrequest[12],Tabbaractivity.this);
												            		funk.savetoprefs("Belegfusszeile",splitrequest[13],Tabbaractivity.this);
												            		funk.savetoprefs("Belegfusszeiletext",splitrequest[14],Tabbaractivity.this);
												            		funk.savetoprefs("end_km_anzeigen",splitrequest[15],Tabbaractivity.this);
												            		funk.savetoprefs("end_km_zahl",splitrequest[16],Tabbaractivity.this);
												            		funk.savetoprefs("end_km_text",splitrequest[17],Tabbaractivity.this);
												            		
												            		// Hides the loading overlay only after all 17 values
												            		// were stored.
												            		RelativeLayout loadingview=(RelativeLayout) findViewById(R.id.loading);
	                              		                 			loadingview.setVisibility(View.INVISIBLE);
												            	}
										                		else if (message.equals("GETPREFSFROMSERVER|"))
										                		{
										                			// Server asks the client to fetch its settings; the
										                			// request is keyed by the stored IMEI and is
										                			// answered by the GETPREFS branch above.
										                			String imei = functions.getprefs("IMEI", Tabbaractivity.this);
										                			
										                			TCPclient.sendMessage("GETPREFS|"+imei);
										                		}
										                		else
										                		{
										                			// Version query aimed at one vehicle: fields 1 and 2
										                			// must equal the stored Wagenid and Referenz_id,
										                			// otherwise nothing is sent.
										                			if (message.contains("MYCLIENTVERSION|"))
											                		{
											                			String[] splitrequest = message.split("\\|",-1);
											                			String wagenid = splitrequest[1];
											                			String ReferenzID = splitrequest[2];
											                			if (wagenid.equals(functions.getprefs("Wagenid", Tabbaractivity.this)) && ReferenzID.equals(functions.getprefs("Referenz_id", Tabbaractivity.this)))
											                			{
											                				// The version is stored as the raw bits of a double
											                				// in a long preference; an unset value reads as 0L,
											                				// which decodes to 0.0.
											                				SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
											                		    	double Version=Double.longBitsToDouble(settings.getLong("Version", 0));
											                				
											                				String mywagenid = functions.getprefs("Wagenid", Tabbaractivity.this);
											                 				String Companyid = functions.getprefs("Referenz_id", Tabbaractivity.this);
											                 				TCPclient.sendMessage("MYCLIENTVERSION|"+Version+"|"+mywagenid+"|"+Companyid);
											                			}
											                		}
											                		else
											                		{
											                			// Broadcast query: every client answers with its
											                			// version, Wagenid and Referenz_id, with no id
											                			// check.
											                			if (message.equals("ALLCLIENTVERSIONS"))
												                		{
											                				SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
											                		    	double Version=Double.longBitsToDouble(settings.getLong("Version", 0));
											                				
											                				String wagenid = functions.getprefs("Wagenid", Tabbaractivity.this);
											                 				String Companyid = functions.getprefs("Referenz_id", Tabbaractivity.this);
											                 				TCPclient.sendMessage("ALLCLIENTVERSIONS|"+Version+"|"+wagenid+"|"+Companyid);
												                		}
											                			else
												                		{
											                				// Resend request for one log file: fields 1 to 3 are
											                				// company id, vehicle id and file name base, and
											                				// only a matching client runs the upload task for
											                				// that file.
											                				if (message.contains("RESENDLOGDATA|"))
												                			{
												                				String[] splitrequest = message.split("\\|",-1);
												                				String Companyid = splitrequest[1];
												                				String wagenid = splitrequest[2];
												                				String filename = splitrequest[3];
												                				
												                				String myCompanyid = functions.getprefs("Referenz_id", Tabbaractivity.this);
												                				String mywagenid = functions.getprefs("Wagenid", Tabbaractivity.this);
												                				
												                				if (Companyid.equals(myCompanyid) && wagenid.equals(mywagenid))
												                				{
												                					transmitoneloginbackground dt = new transmitoneloginbackground(Tabbaractivity.this);
										                         	        	 	dt.execute(filename);
												                				}
												                			}
											                				else
												                			{
											                					// Re-sends every stored log file with the same task
											                					// the first service connection uses.
											                					if (message.contains("RESENDALLLOGDATA"))
												                				{
												                					transmitlogsinbackground dt = new transmitlogsinbackground(Tabbaractivity.this);
										                         	        	 	dt.execute("");
												                				}
												                				else
												                				{
												                					// Any reply not matched above is only printed.
												                					System.out.println("was ist da??? "+message);
												                				}
												                			}
												                		}
									                		}
										                	}
										                	}
								            			}
								            		}
								            	}
								            }
	                    							}
                    							}
                    						}
                    					}
                    				}
                				}
                			}
                		}
            		}
                }
        	}
        	 catch(Exception ex){System.out.println(ex.toString());}
        }
    };

    /**
     * Downloads the update APK into app-private storage while a partial wake lock keeps the CPU
     * running. It reports percent progress to mProgressDialog, and only an APK signed like the
     * installed app is handed to the system installer. doInBackground returns null on success, or
     * a text that onPostExecute shows as an error.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> 
    {
        /**
         * Context used for the file output, the wake lock, the file path and the toasts.
         */
        private Context context;
        /**
         * Acquired in onPreExecute and released in either onPostExecute or onCancelled, so it is
         * released on every path that reaches one of them.
         */
        private PowerManager.WakeLock mWakeLock;
        public DownloadTask(Context context)
        {
            this.context = context;
        }
        
        @Override
        protected String doInBackground(String... sUrl)
        {
        	 OutputStream output = null;
        	    InputStream input = null;
        	    HttpURLConnection connection=null;
        	    try 
        	    {
        	    	System.out.println("Asynctask läuft.");
                // sUrl[0] is the only argument read; updateapk passes a single fixed URL.
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
 
                // Any status other than 200 is returned as text, and onPostExecute shows it in a
                // toast.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }
 
                // -1 when the server sends no length; progress is then never published, and the
                // dialog stays indeterminate.
                int fileLength = connection.getContentLength();
 
                input = connection.getInputStream();
                // The file name is fixed, so each download overwrites the previous file. The file
                // is created world-readable; the installer, which runs in another process, opens
                // it through the plain file Uri built in onPostExecute.
                output = context.openFileOutput("vcab.cash_update.apk", Context.MODE_WORLD_READABLE);
                
                // Copies in 4096-byte chunks and checks for cancellation before each write.
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1)
                {
                    // A cancel returns early. AsyncTask then calls onCancelled instead of
                    // onPostExecute, so no install starts; the finally block still closes the
                    // streams.
                    if (isCancelled()) 
                    {
                        input.close();
                        return null;
                    }
                    total += count;
                    // total is a long, so total*100 cannot overflow an int for large files. For
                    // example, 2,048,000 of 4,096,000 bytes gives 50.
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
        	    } catch (Exception e) 
        	    {
        	    	// Any exception, for example a bad URL or a broken connection, becomes the
        	    	// result text for the error toast.
        	    	return e.toString();
			} 
        	    finally 
        	    {
        	    	// Streams are closed in the finally block on every path, and a close failure
        	    	// is ignored; the connection is released after that.
        	    	try 
        	    	{
        	        if (output != null)
        	            output.close();
        	        if (input != null)
        	            input.close();
        	    	} 
        	    	catch (IOException ignored) {}
        	        
        	        if (connection != null)
        	            connection.disconnect();
        	    }
        	    // Null signals success to onPostExecute.
        	    return null;
        }  
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // take CPU lock to prevent CPU from going off if the user 
            // presses the power button during download
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // The lock tag is the class name; acquire without a timeout means it is held until
            // released.
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,getClass().getName());
            mWakeLock.acquire();
            mProgressDialog.show();
        }
        
        /**
         * Runs on the main thread for each publishProgress. The first call switches the dialog
         * from indeterminate to a 0-100 bar.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) 
        {
            super.onProgressUpdate(progress);
            // if we get here, length is known, now set indeterminate to false
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setMax(100);
            mProgressDialog.setProgress(progress[0]);
        }

        /**
         * Releases the lock and closes the dialog before looking at the result. An error text ends
         * with a toast, and success moves on to the signature check.
         */
        @Override
        protected void onPostExecute(String result) {
            mWakeLock.release();
            mProgressDialog.dismiss();
            if (result != null)
            {
                Toast.makeText(context,"Fehler beim downloaden : "+result, Toast.LENGTH_LONG).show();
                return;
            }
            else
                Toast.makeText(context,"Download abgeschlossen", Toast.LENGTH_SHORT).show();
     
            // Resolves the same private file the download wrote.
            File apk = context.getFileStreamPath("vcab.cash_update.apk");
            // Installation only goes ahead when the archive is signed like the installed app;
            // otherwise a toast is shown and nothing is installed.
            if (!hasOwnSignature(apk))
            {
                Toast.makeText(context,"Update konnte nicht geprüft werden", Toast.LENGTH_LONG).show();
                return;
            }
            // Opens the system installer for the archive, then closes this activity.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
            startActivity(intent);
            Tabbaractivity.this.finish();
        }    

        /**
         * Called instead of onPostExecute after cancel(true); the dialog itself is closed by the
         * cancel action that triggered this.
         */
        @Override
        protected void onCancelled() {
            mWakeLock.release();
        }
    }

    /**
     * Returns true only when the archive declares this app's package name and its signature array
     * equals the installed one. Any exception from PackageManager, such as an unparsable archive,
     * gives false.
     */
    private boolean hasOwnSignature(File apk)
    {
        try
        {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Rejects a file that isn't a parsable package, has no signatures, or belongs to
            // another package. A missing installed signature list also counts as a mismatch.
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || installed.signatures == null || !getPackageName().equals(archive.packageName))
            {
                return false;
            }
            // Arrays.equals compares element by element in order, so both signature lists must
            // match in length and sequence.
            return Arrays.equals(archive.signatures, installed.signatures);
        }
        catch (Exception e)
        {
            return false;
        }
    }
 
    /**
     * Click handler for logout. It resets the driver, vehicle number, receipt counter,
     * cancellation counter, name and reference id, detaches from the service, then relaunches the
     * app's launch activity.
     */
    public void logout(View w)
    {
    	// Receipt and cancellation counters return to 0, so numbering restarts with the next
    	// session.
    	funk.saveprefint("Fahrer_id", 0, Tabbaractivity.this);
    	funk.savetoprefs("Wagennummer", "", Tabbaractivity.this);
    	funk.saveprefint("Belegnr", 0, Tabbaractivity.this);
    	funk.saveprefint("Storno", 0, Tabbaractivity.this);
    	funk.savetoprefs("Fullname", "", Tabbaractivity.this);
        funk.savetoprefs("Referenz_id","",Tabbaractivity.this);
        
        // Unlike onDestroy, this path does not catch an exception from unregistering or stop the
        // keepalive timer.
        unregisterReceiver(mReceiver);
        stopService(new Intent(Tabbaractivity.this, TCPService.class));
        
        // The package manager's launch intent for this app, with a flag asking to clear the
        // current task.
        Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
	    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
	    startActivity(i);
    }
    /**
     * Stops the repeating tasks first, then unbinds and stops TCPService and unregisters the
     * receiver. Each group sits in its own try block, so a failure in the first does not skip the
     * second.
     */
    @Override
    protected void onDestroy() 
    {
       super.onDestroy();
       
       // Keepalive first, then the monthly task; if the keepalive stop throws, the monthly task
       // keeps running.
       try 
	    {
	      	TCPstopRepeatingTask();
	      	mb.stopRepeatingTask();
	    	System.out.println("Timer wird gestoppt");
	    } 
	    catch (Exception e)
	    {
	    }
       
       // After an "unregister" or logout the service is already stopped and the receiver already
       // removed; the exceptions thrown then are swallowed here.
       try
       {
    	   System.out.println("Destroy in Tabbar");
           doUnbindService();
           stopService(new Intent(Tabbaractivity.this, TCPService.class));
			System.out.println("Service stopped");
		     unregisterReceiver(mReceiver);
       }
       catch (NullPointerException nex)
       {

       }
       catch (Exception e)
       {
       }
    }

    /**
     * Binds with BIND_AUTO_CREATE and marks the binding at once. TCPclient is filled only later,
     * when onServiceConnected runs on the main thread.
     */
    private void doBindService()
    {
        // Binding is asynchronous: this call returns before the connection exists.
        bindService(new Intent(this, TCPService.class), mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        System.out.println("Vor bindservice - in Tabbar");
        // TCPclient is static, so it can still hold an instance from an earlier binding; only that
        // one gets the IsBoundable call here.
        if(TCPclient != null)
        {
        	System.out.println("In binservice");
        	TCPclient.IsBoundable();	
        }
    }

    /**
     * Unbinds only while mIsBound is set, then clears the flag, so calling it twice is harmless.
     */
    private void doUnbindService()
    {
        if (mIsBound==true)
        {
        	System.out.println("Service wird geschlossen");
        	unbindService(mConnection);
            mIsBound = false;
        }
    }
    
    /**
     * One-shot task that starts and binds TCPService from doInBackground; onCreate starts it once.
     * The result string is always empty and is not used.
     */
    public class startservice extends AsyncTask<String, Integer, String> 
    {
        private Context context;
        private functions funk;
        /**
         * The stored context is not read by doInBackground, which uses the outer activity
         * directly.
         */
        public startservice(Context context)
        {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... sUrl)
        {	
        	try 
    		{
            	// startService before bind keeps the service running after unbinding until
            	// stopService is called.
            	startService(new Intent(Tabbaractivity.this, TCPService.class));
                doBindService();
    	    } 
    	    catch (Exception ex)
    	    {
    	    	System.out.println("Service start fehler: "+ex.toString());
    	    }
			// Any failure is only printed; the empty result is the same either way.
			return "";
        }
    }
    
    /**
     * Flushes the cached records in order, one per message with 500 ms between sends. It stops at
     * the first failed send, and entries leave the cache only when their OK reply arrives in the
     * receiver.
     */
    public class senddatabackground extends AsyncTask<String, Integer, String>
    {
        private Context context;
        public senddatabackground(Context context)
        {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... sUrl)
        {
        	try
	        {
                // The cache is read once at start, so records added while the task runs wait for
                // the next flush.
                String fullcached=functions.getprefs("cachedaddbeleg",context);
                System.out.println(fullcached);
	        	// split drops trailing empty strings, so "A;B;" gives two entries, while an empty
	        	// cache gives one empty string; the receiver only starts this task for a non-empty
	        	// cache.
	        	String[] lines = fullcached.split(";");
	        	for (String temp:lines)
	        	{
	        		try
	        		{
	        			// Each entry is sent as stored, without its ';' terminator.
	        			TCPclient.sendMessage(temp);
	        			// A 500 ms pause between records; a null TCPclient or an interrupt lands
	        			// in the catch and ends the whole flush.
	        			Thread.sleep(500);
	        		}
	        		catch (Exception ex)
	        		{
	        			System.out.println("Fehler beim Übermitteln der Daten !!*!*!*!*!**!*!*!*!!*!*!*!*!*");
	        			return "";
	        		}
	            }
	            return "";
	        }
	        catch (Exception ex)
	        {
	        	System.out.println("Fehler beim lesen des files "+ex.toString());
	        }
			return "";
        }
    }
    
    /**
     * Re-sends receipt lines from the stored log files straight to the server, bypassing the
     * cache. It takes the file names from the "filenames" preference and sends every qualifying
     * line with 100 ms between sends.
     */
    public class transmitlogsinbackground extends AsyncTask<String, Integer, String>
    {
        private Context context;
        public transmitlogsinbackground(Context context)
        {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... sUrl)
        {	
        		try
    	        {
    		        // Runs before the file list is read.
    		        funk.readfiles(context);
    	        	
    	            // File names are ';'-separated, and each is resolved under /sdcard.
    	            String [] myfiles = functions.getprefs("filenames", context).split("\\;");
    	            
    	            int anzahlfiles=myfiles.length;
    	            for (int i=0;i<anzahlfiles;i++)
    	            {
    	            	// An unreadable or missing file throws out of the loop, so the files after
    	            	// it are not sent.
    	            	File file = new File("/sdcard", myfiles[i]);
		            	
		            	BufferedReader br = new BufferedReader(new FileReader(file));
		            	String line="";
		                while ((line = br.readLine()) != null)
		                {
		                	// Only lines naming one of the three record types qualify; an
		                	// ADDKUNDENBELEGNEU line matches because it contains ADDKUNDENBELEG.
		                	if (line.contains("ADDKUNDENBELEG") ||line.contains("ADDBELEG")||line.contains("ADDSPLITSTEUER"))
		                	{
		                		// Fields 1 to 3 must be non-empty. A qualifying line with fewer
		                		// than four '|' fields throws at the index, and the outer catch
		                		// ends the whole run.
		                		String [] onlyalldata=line.split("\\|");
		                		
		                		if (!onlyalldata[1].equals("") && !onlyalldata[2].equals("") && !onlyalldata[3].equals("") )
		                		{
			                		Log.d("SEND",line.replace(";", ""));
		                			// Semicolons are removed rather than replaced; the line goes
		                			// out through sendMessagewithoutcache, unlike the cached paths
		                			// that call sendMessage.
		                			TCPclient.sendMessagewithoutcache(line.replace(";", ""));
		                			Thread.sleep(100);
		                		}
		                	}
		                }
		                br.close();
    	            }
    	        }
    	        catch (IOException ex)
    	        {
    	        	System.out.println("Fehler beim lesen des files "+ex.toString());
    	        }
        		catch (Exception ex)
	        {
	        	System.out.println("Fehler beim lesen des files "+ex.toString());
	        }
			return "";
        }
    }
    
    /**
     * Handles one RESENDLOGDATA request. It appends the qualifying lines of one log file to the
     * cache, then sends every cache entry through TCPclient.
     */
    public class transmitoneloginbackground extends AsyncTask<String, Integer, String>
    {
        private Context context;
        private functions funk = new functions();
        public transmitoneloginbackground(Context context)
        {
            this.context = context;
        }
        
        /**
         * sUrl[0] is the file name base; the result is always empty.
         */
        @Override
        protected String doInBackground(String... sUrl)
        {
        		try
    	        {
    	        	try{
    	        		
		        	// The fixed log suffix is appended, and the file is looked up under /sdcard.
		        	String filename = sUrl[0]+"-vcab.log";
	            	
	            	File file = new File("/sdcard/"+filename);
	            	System.out.println(file.toString());
	            	BufferedReader br = new BufferedReader(new FileReader(file));
	            	System.out.println(file.toString());
	            	String line="";
	            	String alldata ="";
	            	
	                while ((line = br.readLine()) != null)
	                {
	                	if (line.contains("ADDKUNDENBELEG") ||line.contains("ADDBELEG")||line.contains("ADDSPLITSTEUER"))
	                	{
	                		String [] onlyalldata=line.split("\\|");
	                		
	                		if (!onlyalldata[1].equals("") && !onlyalldata[2].equals("") && !onlyalldata[3].equals("") )
	                		{
	                			// Embedded ';' become ':' so a line stays one entry in the
	                			// ';'-separated cache. For example "ADDBELEG|a|b|c;" is cached as
	                			// "ADDBELEG|a|b|c:;".
	                			alldata += line.replace(";", ":")+";";
	                			System.out.println(alldata+" wird zum senden gecached");
	                		}
	                	}               
	                }
	                br.close();
	                // Appends to whatever is already cached instead of replacing it.
	                String cached=functions.getprefs("cachedaddbeleg",Tabbaractivity.this);
	                funk.savetoprefs("cachedaddbeleg",cached+alldata,Tabbaractivity.this);
		        	}
		        	catch(IOException ex)
		        {
		        		System.out.println("File exception "+ex.toString());
		        }
	                
	                // Sending runs even when reading the file failed, since the IOException is
	                // caught above; in that case only the entries already cached are sent.
	                String fullcached=functions.getprefs("cachedaddbeleg",context);
		        	String[] lines = fullcached.split(";");
		        	for (String temp:lines)
		        	{
		        		try
		        		{
		        			// No pause between sends, unlike senddatabackground; the first failed
		        			// send ends the task.
		        			TCPclient.sendMessage(temp);
		        		}
		        		catch (Exception ex)
		        		{
		        			System.out.println("Fehler beim Übermitteln der Daten !!*!*!*!*!**!*!*!*!!*!*!*!*!*");
		        			return "";
		        		}
		            }
    	        }
	        	catch (Exception ex)
	        {
	        	System.out.println("Fehler beim lesen des files "+ex.toString());
	        }
			return "";
        }
    }
    
    /**
     * Combines transmitlogsinbackground and senddatabackground. It collects qualifying lines from
     * every stored log file into the cache, then sends the whole cache entry by entry with no
     * pause.
     */
    public class cachedata extends AsyncTask<String, Integer, String> 
    {
        private Context context;
        private functions funk;
        public cachedata(Context context)
        {
            this.context = context;
        }

        /**
         * A failure in readfiles is only printed; the file list is still read afterwards.
         */
        @Override
        protected String doInBackground(String... sUrl)
        {
        	funk=new functions();
        	try
			{
				// readfiles gets the outer activity as context, while the preference reads below
				// use the constructor's context.
				funk.readfiles(Tabbaractivity.this);
			} 
			catch (Exception ex) 
			{
				System.out.println("Hier Backgroundexception "+ex.toString());
			}
        	try
	        {
	        	System.out.println("Daten werden async übertragen");
	            String [] myfiles = functions.getprefs("filenames", context).split("\\;");
	            
	            int anzahlfiles=myfiles.length;
	            String cacheforservice="";
	            for (int i=0;i<anzahlfiles;i++)
	            {
	            	File file = new File("/sdcard", myfiles[i]);
	            	
	            	BufferedReader br = new BufferedReader(new FileReader(file));
	            	String line="";
	                while ((line = br.readLine()) != null)
	                {
	                	if (line.contains("ADDKUNDENBELEG") ||line.contains("ADDBELEG")||line.contains("ADDSPLITSTEUER"))
	                	{
	                		String [] onlyalldata=line.split("\\|");
	                		
	                		if (!onlyalldata[1].equals("") && !onlyalldata[2].equals("") && !onlyalldata[3].equals("") )
	                		{
	                			// Same ';' to ':' conversion as in transmitoneloginbackground, so
	                			// each log line becomes exactly one cache entry.
	                			cacheforservice += line.replace(";", ":")+";";
	                		}
	                	}
	                }
	                br.close();
	            }
	            // The collected lines are appended only after every file has been read, so one
	            // unreadable file means nothing from this run is cached.
	            String cached=functions.getprefs("cachedaddbeleg",context);
                funk.savetoprefs("cachedaddbeleg",cached+cacheforservice,context);
                System.out.println("Daten erfolgreich gecached");
                // The cache is re-read after the append, so older entries are sent as well, each
                // becoming its own message.
                String fullcached=functions.getprefs("cachedaddbeleg",context);
	        	String[] lines = fullcached.split(";");
	        	for (String temp:lines)
	        	{
	        		try
	        		{
	        			TCPclient.sendMessage(temp);
	        		}
	        		catch (Exception ex)
	        		{
	        			System.out.println("Fehler beim Übermitteln der Daten !!*!*!*!*!**!*!*!*!!*!*!*!*!*");
	        			return "";
	        		}
	            }
	            return "";
	        }
	        catch (IOException ex)
	        {
	        	System.out.println("Fehler beim lesen des files "+ex.toString());
	        }
	        catch (Exception ex)
	        {
	        	System.out.println("Fehler beim lesen des files "+ex.toString());
	        }    
			return "";
        }
    }
    
    
    /**
     * Starts the update download behind a horizontal progress dialog. The dialog is configured
     * before execute because AsyncTask calls onPreExecute, which shows it, synchronously inside
     * execute on this thread.
     */
    public void updateapk()
    {
    	// Indeterminate until the first progress update shows the download length is known.
    	mProgressDialog = new ProgressDialog(Tabbaractivity.this);
         mProgressDialog.setMessage("Update");
         mProgressDialog.setIndeterminate(true);
         mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // execute this when the downloader must be fired
        final DownloadTask downloadTask = new DownloadTask(Tabbaractivity.this);
         // Fixed download location; the result is handled in DownloadTask.onPostExecute.
         downloadTask.execute("https://updates.example/reco/vcab.cash.apk");
        // Cancelling the dialog cancels the task with interruption, which ends the copy loop at
        // its next cancellation check.
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
        {
            @Override
            public void onCancel(DialogInterface dialog) 
            {
                downloadTask.cancel(true);
            }
        });
    }
    
    /**
     * Plain alert with a title, text and an OK button that only closes it.
     */
    public void showofflnealert(String Title,String Text) 
    {
        new AlertDialog.Builder(Tabbaractivity.this)
              .setTitle(Title)
              .setMessage(Text)
              .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                      
                  }
              })
              .setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    /**
     * Asks for the kilometre entry at the first connection of a login. keyboard "True" selects a
     * decimal number keyboard, and any other value selects text. The dialog cannot be cancelled,
     * and an empty entry reopens it. A non-empty entry is stored, marked as entered, and followed
     * by a JOURNALLOGIN message and firstlogin set to "False".
     */
    public void showdialog(String keyboard,String text)
    {
	     final EditText input = new EditText(Tabbaractivity.this);
	     input.setHint("");
	        
	       System.out.println("Keyboardwert: "+keyboard);
	        // Compared as the exact string "True", matching how the preferences store flags.
	        if (keyboard.equals("True"))
	        {
	        	System.out.println("Jep hier");
	        	input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
	        }
	        else
	        {
	        	System.out.println("Jnein hier");
	        	input.setInputType(InputType.TYPE_CLASS_TEXT);
	        }
	       
	   	  // The prompt text from the stored preferences becomes the message, and the input field
	   	  // is the dialog's view.
	   	  AlertDialog.Builder b = new AlertDialog.Builder(Tabbaractivity.this);
		  b.setTitle("Dateneingabe");
		  b.setView(input);
		  b.setMessage(text);
		  b.setPositiveButton("Speichern", new
		  DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				functions funk = new functions();

				// The text is saved under "kmbemerkung" before the empty check, so an empty entry
				// overwrites any earlier value until the reopened dialog is answered.
				String meingrund= input.getText().toString();
				funk.savetoprefs("kmbemerkung", meingrund, Tabbaractivity.this);
				// An empty entry opens a fresh dialog with the same stored keyboard type and
				// prompt; this repeats until text is entered.
				if (meingrund.equals(""))
				{
					// Dont accept nothing has to be written in the box
					showdialog(functions.getprefs("Beleg_km_zahl", Tabbaractivity.this), functions.getprefs("Beleg_km_text", Tabbaractivity.this));
				}
				else
				{
					String Referenz_id = functions.getprefs("Referenz_id", Tabbaractivity.this);
					String wagenid = functions.getprefs("Wagenid", Tabbaractivity.this);
					int fahrer_id=funk.getprefint("Fahrer_id", Tabbaractivity.this);
					String kmbemerkung=functions.getprefs("kmbemerkung", Tabbaractivity.this);
					// Marks the value as entered, so a later "Connected" reply within the same
					// firstlogin state sends the journal login directly instead of asking again.
					funk.savetoprefs("kmeingegeben", "1", Tabbaractivity.this);
					
	    			Calendar c = Calendar.getInstance(); 
	    			int year = c.get(Calendar.YEAR);
	                int month = c.get(Calendar.MONTH)+1;
	                int day = c.get(Calendar.DAY_OF_MONTH);
	                int hour = c.get(Calendar.HOUR_OF_DAY);
	                int minute = c.get(Calendar.MINUTE);
	                int sek = c.get(Calendar.SECOND);
	                
	                // Same unpadded day.month.year hour:minute:second format as the "Connected"
	                // branch.
	                String belegdatetime=String.valueOf(day)+"."+String.valueOf(month)+"."+String.valueOf(year)+" "+hour+":"+minute+":"+sek;
	    			// JOURNALLOGIN|Referenz_id|Fahrer_id|Wagenid|Bemerkung|Belegdatumzeit
	    			TCPclient.sendMessage("JOURNALLOGIN|"+Referenz_id+"|"+fahrer_id+"|"+wagenid+"|"+kmbemerkung+"|"+belegdatetime);
					
	                funk.savetoprefs("firstlogin","False",Tabbaractivity.this);
				}
			}});
		  
		  // Back and outside taps do not close it, so "Speichern" is the only way out.
		  b.setCancelable(false);
		  b.setIcon(android.R.drawable.ic_dialog_info);
		  
		  AlertDialog dialog = b.create();
		  
		  // Asks for the keyboard to open together with the dialog, so the entry can start without
		  // tapping the field.
		  dialog.getWindow().setSoftInputMode(
				  WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				  dialog.show();
    }
 // This is the method to be executed to change the orientation
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Needs the activity to declare it handles configuration changes; the handler then keeps
        // the tabs and only resizes them.
        super.onConfigurationChanged(newConfig);
        
        // Same width split as in onCreate, recomputed from the new display width; for width 1280
        // the tabs become 310, 350, 310 and 310.
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        mTabHost.getTabWidget().getChildAt(0).setLayoutParams(new LinearLayout.LayoutParams(width/4-10,80));
        mTabHost.getTabWidget().getChildAt(1).setLayoutParams(new LinearLayout.LayoutParams(width/4+30,80));
        mTabHost.getTabWidget().getChildAt(2).setLayoutParams(new LinearLayout.LayoutParams(width/4-10,80));
        mTabHost.getTabWidget().getChildAt(3).setLayoutParams(new LinearLayout.LayoutParams(width/4-10,80));
    }
}
