/*
 * Shows a list of receipt copies sent by a TCP service and prints a chosen receipt again on a
 * Bluetooth printer. onCreate registers a broadcast receiver and binds TCPService. Once the
 * service connects, a DRUCKBELEGENEU request goes out with ids from the preferences. A reply
 * broadcast that carries the DRUCKBELEGE marker is stored in the preferences under that key, and
 * buildlistview parses the stored text into list rows. Tapping a row asks for confirmation,
 * rebuilds the receipt text from the row's fields and the preferences, and sends it through the
 * printer stream held by funk.
 */
package com.example.printer;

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
import android.util.Log;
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

public class Extras_Belege extends Activity {


    ListView listView;
    /**
     * Action string that datareceiver checks and that onCreate registers in the intent filter; the
     * two must stay identical or no reply reaches the list.
     */
    public static final String mBroadcastStringAction = "com.example.printer.TCPbroadcast";
    /**
     * Stays null until onServiceConnected runs and becomes null again on an unexpected disconnect,
     * so any use outside those callbacks has to allow for null.
     */
    public TCPService TCPclient;
    /**
     * Loading overlay: made visible in onCreate and hidden only at the end of buildlistview, so it
     * stays up until the first reply has been parsed.
     */
    public RelativeLayout loadingbtn;
    BluetoothAdapter mBluetoothAdapter;
    BluetoothService mService = null;
    BluetoothDevice con_dev = null;
    /**
     * Helper that owns the printer connection: connectprinter opens it, getstream and getsocket
     * hand out the open stream and socket, and closeBT and the print handler close them.
     */
    functions funk = new functions ();

    /**
     * Held in a field because the adapter's own getView and the click handler read the row maps
     * back through adapter.getItem(position).
     */
    SimpleAdapter  adapter;
    private IntentFilter mIntentFilter;


    /**
     * Set to true right after bindService is called, whatever that call returns, and checked by
     * doUnbindService so unbindService runs at most once.
     */
    boolean mIsBound;
    private BroadcastReceiver datareceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals(mBroadcastStringAction)) {

                String message;
                message = intent.getStringExtra("tcpmessage");
                // Only messages that contain the marker are kept. Each one replaces the earlier
                // stored list, and buildlistview then reads it back from the preferences and not
                // from the intent.
                if (message.contains("DRUCKBELEGE|")){
                    funk.savetoprefs("DRUCKBELEGE",message,Extras_Belege.this);
                    System.out.println("Das ist richtig hier!!!!!!!");


                    // A receiver registered on a Context runs on the main thread by default, so
                    // rebuilding the ListView here touches the views from the UI thread.
                    buildlistview();
                }

            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.extras_belege);
        loadingbtn = (RelativeLayout)findViewById(R.id.loading);


        loadingbtn.setVisibility(View.VISIBLE);


        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(mBroadcastStringAction);
        // From API 33 on, the receiver is registered as not exported, so only broadcasts from
        // inside this app reach it; older versions use the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(datareceiver, mIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(datareceiver, mIntentFilter);
        }
        // The list is filled only after the service connects, sends the request and the reply
        // comes back, so the screen starts with just the loading overlay.
        doBindService();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        TextView title = (TextView)findViewById(R.id.textView1);
        title.setText("Belegkopien");



    }
    /**
     * Takes a View so it can serve as a layout click callback. It only finishes the activity;
     * onDestroy then releases the receiver and the binding.
     */
    public void close(View view){

        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // However the screen is left, its receiver and binding end with it.
        unregisterReceiver(datareceiver);
        doUnbindService();
    }

    /**
     * Rebuilds the whole list from the stored DRUCKBELEGE text, sets up row styling and
     * click-to-print, and finally hides the loading overlay.
     */
    public void buildlistview(){
        String request = functions.getprefs("DRUCKBELEGE",Extras_Belege.this);
        // The -1 limit keeps trailing empty tokens. For example, "A||" gives 3 tokens with it but
        // only 1 without it, so empty last fields still count toward the 15-field records.
        String splitrequest[] = request.split("\\|",-1);
        // The first token is the "DRUCKBELEGE" marker and each receipt has 15 fields. For example,
        // a marker followed by 30 fields splits into 31 tokens, which gives 2 rows. Leftover
        // tokens that do not fill a whole record are ignored.
        int anzahl = (splitrequest.length-1)/15;
        int count = 1;
        listView = (ListView) findViewById(R.id.listView1);

        ArrayList<HashMap<String, Object>> values = new ArrayList<HashMap<String, Object>>();
        System.out.println(anzahl + " -- daten vorhanden");
        // Record i starts at token count. Its fields are read at offsets 0 to 14, and count then
        // moves on by 15.
        for (int i = 0; i < anzahl; i++) {


            HashMap<String, Object> types = new HashMap<String, Object>();

            // Only customer id and name turn the literal "NULL" into empty text; the other fields
            // are stored exactly as received, and "NULL" is filtered later where needed.
            if(splitrequest[count].equals("NULL")) {
                types.put("Kundenid", "");
            }
            else {
                types.put("Kundenid", splitrequest[count]);
            }
            if(splitrequest[count+1].equals("NULL")) {
                types.put("Name", "");
            }
            else {
                types.put("Name", splitrequest[count+1]);
            }
            // When Beleg_Uhrzeit is "False", only the first 10 characters of the timestamp are
            // kept, which needs at least 10 characters. The " / " suffix is stripped again when
            // printing.
            if (functions.getprefs("Beleg_Uhrzeit",Extras_Belege.this).equals("False")) {
                types.put("BelegDatumZeit", splitrequest[count + 2].substring(0, 10) + " / ");
            }
            else {
                types.put("BelegDatumZeit", splitrequest[count + 2] + " / ");
            }
            types.put("BelegNummer", splitrequest[count + 3]);
            types.put("BetragBrutto", splitrequest[count + 4]);
            types.put("BetragNetto", splitrequest[count + 5]);
            types.put("BetragMwst", splitrequest[count + 6]);
            types.put("Mwst", splitrequest[count + 7]);
            types.put("splitfahrt", splitrequest[count + 8]);
            types.put("Belegnummerntext", splitrequest[count + 9]);
            types.put("Kreditkarte", splitrequest[count + 10]);
            types.put("Belegtext", splitrequest[count + 11]);
            types.put("Belegtext_optional", splitrequest[count + 12]);
            types.put("Typebezeichnung", splitrequest[count + 13]);
            types.put("qr_code", splitrequest[count + 14]);
            values.add(types);
            count+=15;

        }

        // SimpleAdapter binds only as many keys as there are target ids, so just the first four
        // (date, amount, receipt number, split) are shown. The other keys stay in each row map for
        // printing.
        adapter = new SimpleAdapter(this, values, R.layout.extras_belege_layout,
                new String[] {"BelegDatumZeit", "BetragBrutto","BelegNummer", "splitfahrt","Kundenid","BetragNetto","BetragMwst","Mwst","Belegnummerntext","Kreditkarte","Belegtext","Belegtext_optional","Typebezeichnung","qr_code"}, new int[]{
                R.id.date, R.id.betrag, R.id.belegnr, R.id.split}) {



            @Override
            public View getView(int position, View convertView, ViewGroup parent) {


                // super.getView has already put this row's text into the four views, so the
                // styling below decides on the freshly bound values.
                View view = super.getView(position, convertView, parent);
                TextView split = (TextView)view.findViewById(R.id.split);
                String Belegtext = (String) ((HashMap) adapter.getItem(position)).get("Belegtext");
                TextView tv = (TextView)view.findViewById(R.id.belegnr);
                TextView date = (TextView)view.findViewById(R.id.date);
                TextView betrag = (TextView)view.findViewById(R.id.betrag);

                System.out.println(Belegtext+" - "+betrag.getText());



                // Rows with a split value turn gray and show it in parentheses. Because
                // super.getView rebinds the raw text each time, the parentheses are never doubled
                // on a recycled view.
                if(!split.getText().toString().equals("") && !split.getText().toString().equals("NULL")){
                    view.setBackgroundColor(Color.GRAY);
                    split.setText(" ("+split.getText().toString()+")");
                    split.setVisibility(View.VISIBLE);
                    tv.setTextColor(Color.BLACK);
                    date.setTextColor(Color.BLACK);
                    betrag.setTextColor(Color.BLACK);

                }
                else if(Belegtext.equals("STARTBON") && betrag.getText().equals("0,00")){
                    view.setBackgroundColor(Color.GREEN);
                    split.setVisibility(View.INVISIBLE);
                    tv.setTextColor(Color.BLACK);
                    date.setTextColor(Color.BLACK);
                    betrag.setTextColor(Color.BLACK);

                }
                else{
                    view.setBackgroundColor(Color.WHITE);
                    split.setVisibility(View.INVISIBLE);
                    tv.setTextColor(Color.BLACK);
                    date.setTextColor(Color.BLACK);
                    betrag.setTextColor(Color.BLACK);
                }

                return view;
            }


        };
        System.out.println("Belege offline hergestellt");
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    final int position, long id) {

                // Nothing prints unless the user confirms; "NEIN" just closes the dialog.
                AlertDialog.Builder b = new AlertDialog.Builder(Extras_Belege.this);
                b.setTitle("Belegdruck");
                b.setMessage("Belegkopie drucken?");
                b.setPositiveButton("JA", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Opens the printer connection for the stored PRINTERTYPE. If it or
                            // any later step throws, the outer catch shows the print error dialog.
                            Extras_Belege.this.funk.connectprinter(functions.getprefs("PRINTERTYPE",Extras_Belege.this),Extras_Belege.this);

                            // Takes the date from the displayed text, not from the row map, and
                            // removes the " / " suffix. If the time was cut off for display, the
                            // printed copy also shows only the date.
                            String DatumZeit = ((TextView) view.findViewById(R.id.date)).getText().toString().replace(" / ", "");
                            String Betrag = ((TextView) view.findViewById(R.id.betrag)).getText().toString();
                            String BetragNetto = "";
                            String BetragMwst = "";
                            String Mwst = "";
                            String Belegnummerntext = "";
                            String Kreditkarte = "";
                            String barcredit;
                            String Unternehmername= "";
                            String Unternehmeradresse= "";
                            String ATUnummer= "";
                            String Lieferscheintext= "Belegkopie";
                            String prozenttext= "";
                            String newline ="\n";
                            String Beleg_textdruck = "";
                            String Beleg_text_optional = "";
                            String Typebezeichnung = "";
                            String qr_string = "";
                            String hr = "";
                            String fullsite = "";

                            // All other printed fields come from the row map at the clicked
                            // position, the same map that getView styled.
                            HashMap<String, Object> obj = (HashMap) adapter.getItem(position);

                            BetragNetto = (String) obj.get("BetragNetto");
                            BetragMwst = (String) obj.get("BetragMwst");
                            Mwst = (String) obj.get("Mwst");
                            Belegnummerntext = (String) obj.get("Belegnummerntext");
                            Kreditkarte = (String) obj.get("Kreditkarte");
                            Beleg_textdruck = (String) obj.get("Belegtext");
                            Beleg_text_optional = (String) obj.get("Belegtext_optional");
                            Typebezeichnung = (String) obj.get("Typebezeichnung");
                            // Pattern "00.00" forces at least two integer digits and exactly two
                            // decimals. For example, "5,5" becomes 5.5 and then "05.50". The
                            // decimal separator follows the device's default locale.
                            DecimalFormat df = new DecimalFormat("00.00");
                            qr_string = (String) obj.get("qr_code");

                            // Double.parseDouble accepts only a dot as decimal separator, so the
                            // commas from the list text are replaced first; a value that is not a
                            // number throws and aborts the print.
                            Betrag = Betrag.replace(",", ".");
                            BetragNetto = BetragNetto.replace(",", ".");
                            BetragMwst = BetragMwst.replace(",", ".");
                            Betrag = df.format(Double.parseDouble(Betrag));
                            BetragNetto = df.format(Double.parseDouble(BetragNetto));
                            BetragMwst = df.format(Double.parseDouble(BetragMwst));


                            // Line width depends on the printer model
                            if(functions.getprefs("PRINTERTYPE",Extras_Belege.this).equals("SPP-R200II")) {
                                fullsite = "                                          ";
                                hr = "------------------------------------------";
                                Unternehmername= functions.getprefs("Unternehmername",Extras_Belege.this);
                                Unternehmeradresse= functions.getprefs("Unternehmeradresse",Extras_Belege.this);
                                ATUnummer= functions.getprefs("ATUnummer",Extras_Belege.this);
                            }else{
                                fullsite = "                                              ";
                                hr = "----------------------------------------------";
                                Unternehmername= functions.getprefs("Unternehmername",Extras_Belege.this);
                                Unternehmeradresse= functions.getprefs("Unternehmeradresse",Extras_Belege.this);
                                ATUnummer= functions.getprefs("ATUnummer",Extras_Belege.this);
                            }
                            // Right alignment works as fullsite.substring(0, width - text length)
                            // + text. For example, "Belegkopie" (10 characters) gets width minus
                            // 10 spaces. A text longer than the width gives a negative index and
                            // throws, so the print is aborted.
                            int fulllenght = fullsite.length();


                            String msg = "";
                            msg = msg + fullsite.substring(0, fulllenght - Lieferscheintext.length())  + Lieferscheintext + "\n";
                            msg = msg + funk.replaceuml(Unternehmername)+newline;

                            // A literal "newline" inside the stored company address becomes a real
                            // line break on the receipt.
                            msg = msg + funk.replaceuml(Unternehmeradresse).replace("newline","\n")+newline;
                            msg = msg + "UID NR.: "+ ATUnummer+newline;

                            // The length is measured before the spaces are replaced with '/',
                            // which keeps the length unchanged, so the alignment still holds.
                            msg=msg +fullsite.substring(0, fulllenght - DatumZeit.length()) + DatumZeit.replace(" ","/") + newline;
                            msg=msg +fullsite.substring(0,fulllenght-Belegnummerntext.length())+Belegnummerntext+newline;
                            String belegfahrzeugnummer = functions.getprefs("Beleg_FahrzeugNr",Extras_Belege.this);
                            String fahrzeugnrprefix = functions.getprefs("Beleg_FahrzeugNr_Praefix", Extras_Belege.this);
                            // The vehicle line, prefix then vehicle number, is printed only when
                            // Beleg_FahrzeugNr is exactly "True"; the driver block below follows
                            // the same rule with Beleg_Fahrer.
                            if (belegfahrzeugnummer.equals("True")) {
                                String wagennummer = functions.getprefs("Wagennummer",Extras_Belege.this);
                                wagennummer= funk.replaceuml(wagennummer);
                                String fznummer = funk.replaceuml(fahrzeugnrprefix) + " " + wagennummer;
                                msg=msg +fullsite.substring(0,fulllenght-fznummer.length())+fznummer+newline;
                            }
                            String fahreranzeigen= functions.getprefs("Beleg_Fahrer",Extras_Belege.this);
                            String fahrerpraefix = functions.getprefs("Beleg_Fahrer_Praefix", Extras_Belege.this);
                            if (fahreranzeigen.equals("True")) {
                                String fahrername = functions.getprefs("Fullname",Extras_Belege.this);

                                String fahrerstring = funk.replaceuml(fahrerpraefix) + " " + funk.replaceuml(fahrername);
                                msg=msg +fullsite.substring(0,fulllenght-fahrerstring.length())+fahrerstring+newline;
                            }
                            // Payment text is based only on the Kreditkarte field being exactly
                            // "True"; any other value, including "NULL", prints as cash.
                            if (Kreditkarte.equals("True")) {
                                barcredit = "Mit Kreditkarte bezahlt";

                            }
                            else {
                                barcredit = "Bar erhalten";
                            }
                            // Optional texts are printed only when they are neither empty nor the
                            // literal "NULL" sent for missing values.
                            if(!Beleg_textdruck.equals("NULL") && !Beleg_textdruck.equals("")){
                                msg=msg + newline+Beleg_textdruck + newline;
                            }

                            msg=msg +hr+newline;
                            msg=msg +funk.replaceuml(Typebezeichnung)+newline;
                            msg=msg+"Brutto "+Betrag+newline;
                            if(!Beleg_text_optional.equals("NULL") && !Beleg_text_optional.equals("")){
                                msg=msg+Beleg_text_optional+newline;
                            }
                            msg=msg +hr+newline;
                            msg=msg +barcredit+newline+newline;
                            // A tax rate of exactly "0" prints only a gross line, plus the
                            // exemption text when SHOWPERCENTTEXT is "True". Any other rate prints
                            // net, tax amount with its rate, and gross.
                            if (Mwst.equals("0")) {
                                prozenttext ="("+Mwst+"%) ";
                                if(functions.getprefs("SHOWPERCENTTEXT",Extras_Belege.this).equals("True")){
                                    msg=msg+"Vi 274AG Steuerbefreit"+newline+"Kleinunternehmer gem. Par.6(1) 27 UStG"+newline+newline;

                                }
                                msg=msg+"             Brutto       eur " + Betrag+newline+newline;
                            } else {
                                prozenttext ="("+Mwst+"%)";
                                msg=msg +"             Netto        eur " + BetragNetto+newline;
                                msg=msg +"             "+prozenttext+"        eur " + BetragMwst+newline;
                                msg=msg +"             Brutto       eur " + Betrag+newline+newline;

                            }
                            // The footer text is added only when Belegfusszeile is "True"; it is
                            // not passed through replaceuml, unlike the header lines.
                            if(functions.getprefs("Belegfusszeile",Extras_Belege.this).equals("True")){
                                msg=msg+functions.getprefs("Belegfusszeiletext",Extras_Belege.this);

                            }
                            msg=msg+"\n";

                            System.out.println("jep sind vorm print");
                            // Print order is the optional header, then the receipt body, then the
                            // QR image when qr_code is not empty, all on the same stream.
                            String Kopfzeile= functions.getprefs("Beleg_Kopfzeile",Extras_Belege.this);
                            if (!Kopfzeile.equals("")&& !Kopfzeile.equals("NULL")) {
                                funk.printheader(funk.getstream(), Kopfzeile, Extras_Belege.this);
                            }
                            funk.printtext(funk.getstream(), msg, Extras_Belege.this);
                            Log.d("PRINTQR", qr_string);
                            if (qr_string.equals("")) {
                            } else {
                                funk.printImage(funk.getstream(), qr_string, Extras_Belege.this);
                            }
                            // Sleeps 500 ms on the UI thread, then closes funk's stream and
                            // socket. A NullPointerException here, raised when either one is
                            // missing, is ignored so the print still counts as done.
                            try{
                                Thread.sleep(500);
                                funk.getstream().close();
                                funk.getsocket().close();
                            }catch(NullPointerException a){
                                System.out.println("sicher ist sicher");
                            }
                        } catch (Exception ex) {
                            funk.showinfo("Druckfehler", "Es konnte nicht gedruckt werden, bitte überprüfen Sie Ihren Drucker und versuchen es erneut.", Extras_Belege.this);
                            System.out.println(ex.toString());
                        }
                    }
                });
                b.setNegativeButton("NEIN", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                });
                b.setIcon(android.R.drawable.ic_dialog_info);

                AlertDialog dialog = b.create();
                dialog.show();
            }


        });
        loadingbtn.setVisibility(View.GONE);
    }
    /**
     * Binding is asynchronous, so TCPclient is normally still null right after bindService.
     * IsBoundable runs only if a service reference is left over from an earlier connection.
     */
    private void doBindService() {
        bindService(new Intent(this,TCPService.class), mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        System.out.println("Vor bindservice");
        if (TCPclient != null) {
            System.out.println("In binservice");
            TCPclient.IsBoundable();
        }
    }
    private void doUnbindService() {
        if (mIsBound) {
            System.out.println("Service wird geschlossen");

            // Detach our existing connection.
            unbindService(mConnection);
            mIsBound = false;

        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.
            System.out.println("Zum Service wird nun connected im LOGIN");
            // The cast assumes TCPService runs in this process and returns its LocalBinder; a
            // different binder type would throw ClassCastException here.
            TCPclient = ((TCPService.LocalBinder)service).getService();
            System.out.println("erfolgreich connected in LOGIN");
            String refid = functions.getprefs("Referenz_id",Extras_Belege.this);
            String wagenid = functions.getprefs("Wagenid",Extras_Belege.this);
            int Fahrer_id = funk.getprefint("Fahrer_id",Extras_Belege.this);
            // Request format is DRUCKBELEGENEU|refid|wagenid|Fahrer_id. The answer arrives as a
            // broadcast that datareceiver handles.
            TCPclient.sendMessage("DRUCKBELEGENEU|"+refid+"|"+wagenid+"|"+Fahrer_id);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected.
            TCPclient = null;

        }
    };

    /**
     * Closes funk's stream and socket and swallows every exception, including NullPointerException
     * when no connection exists, so the declared IOException never comes out of this method.
     */
    void closeBT() throws IOException {
        try {
            funk.getstream().close();
            funk.getsocket().close();
        }
        catch (NullPointerException a){
            System.out.println();
        }
        catch (Exception a){
            System.out.println();
        }
    }
}
