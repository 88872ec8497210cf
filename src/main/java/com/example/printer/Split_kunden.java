/*
 * Shows a two-step picker: a customer list parsed from the stored OFFLINECUSTOMERNEU string, then,
 * after a customer is tapped, that customer's types parsed from OFFLINECUSTOMERTYPE into a second
 * list. Choices are passed on through preference entries (splitcustomer, splittempkunde,
 * splittempproz, splitpickedtype) and through a broadcast on the com.example.printer.split action,
 * sent only to this app's package. buildcustomertable has to run first, because its tap handler
 * sets kundenname and mwst, which buildtypes, speichern and the type taps then put into the
 * GETSPLITDATA string. Picking a type, finding no types, speichern and close each send a broadcast
 * and then finish the activity.
 */
package com.example.printer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import vcab.cash.R;

public class Split_kunden extends Activity {
SimpleAdapter kundenadapter,kundenartadapter;
ListView kundenlistView,kundenartlistView;
/**
 * Position of the highlighted customer row. It starts at a value no list position is expected to
 * reach, so no row is highlighted before the first tap.
 */
int clicked = 999999;
/**
 * Same role for the type list. It is reset to its start value on every customer tap, so a freshly
 * built type list shows no highlight.
 */
int clicked2 = 99999;
/**
 * Display texts of the tapped customer row. mwst still carries its % sign, and the broadcasts
 * strip it. Both stay null until a customer row is tapped.
 */
String kundenname,mwst;
TextView uebernehmen;
/**
 * Counts the type records that match the tapped customer's id during one buildtypes pass. It is
 * reset to zero at the end of each pass.
 */
int gottypes = 0;

@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	
	setContentView(R.layout.kunden);
	
	uebernehmen = (TextView) findViewById(R.id.textView3);
	
	// The confirm text stays disabled and grey until a customer row is tapped; the tap enables it
	// and sets kundenname and mwst.
	uebernehmen.setEnabled(false);
	uebernehmen.setTextColor(Color.LTGRAY);
	
	functions funk = new functions();
	
	String alltypes = funk.getprefs("OFFLINECUSTOMERNEU", Split_kunden.this);
	
	// An empty stored string leaves the customer list without an adapter, so nothing is shown.
	if(!alltypes.equals("")){
	buildcustomertable(alltypes);	
	}

	//bildschirm immer angeschalten lassen wenn diese activity offen ist
	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
}
/**
 * Parses alltypes as pipe-separated fields, eight per customer, and fills listView1. It then wires
 * the tap handler that saves the choice and loads that customer's types.
 */
public void buildcustomertable(String alltypes){
	// The -1 limit keeps trailing empty fields, so a record whose last values are empty still
	// counts toward the length.
	String[] splitrequest = alltypes.split("\\|",-1);

	// Index 0 is skipped and each customer takes eight fields from index 1 on. For example, 17
	// fields give (17-1)/8 = 2 customers, at indices 1-8 and 9-16. Integer division drops leftover
	// fields that don't fill a block of eight.
	int anzahl = (splitrequest.length -1) / 8;
	int start = 0;
	int durchl = 1;

	kundenlistView = (ListView) findViewById(R.id.listView1);
	
	// Daten die angezeigt werden sollen in ein item(HashMap) schreiben und dann in ein arraylist kopieren
	ArrayList <HashMap <String,Object>> values=new ArrayList <HashMap <String,Object>>();	
		 System.out.println(anzahl+" -- daten vorhanden");	 
		 
		 for(int i = start;i<anzahl;i++){	 
		 HashMap <String ,Object> types = new HashMap <String,Object>();
		 types.put("id",splitrequest[durchl]);
		 types.put("Name1",splitrequest[durchl+1]);	
		 types.put("Name2",splitrequest[durchl+2]);
		 // The % sign is added here, so everything that later reads mwst has to strip it again.
		 types.put("mwst",splitrequest[durchl+3]+"%");
		 types.put("Adresse1",splitrequest[durchl+4]);
		 types.put("Adresse2",splitrequest[durchl+5]);
		 types.put("aktiv_rechnung",splitrequest[durchl+6]);
		 types.put("aktiv_bar",splitrequest[durchl+7]);
		 values.add(types);
		 durchl +=8;
		 }
		 
		 // Only Name1 and mwst reach the screen, because SimpleAdapter binds only as many keys as
		 // there are view ids. The other keys stay in the row map for the tap handler.
		 kundenadapter=new SimpleAdapter(this,values,R.layout.art_der_fahrt_layout,new String[]{
					"Name1","mwst","id","Name2","Adresse1","Adresse2","aktiv_rechnung","aktiv_bar"},
					new int[]{R.id.textView1,R.id.textView2}){
					public View getView (int position, View convertView, ViewGroup parent) {
					    View view = super.getView(position, convertView, parent);
					    
					    // Row views are recycled, so both branches set the background and text
					    // colours. Otherwise a reused view could keep another position's
					    // highlight.
					    if(position == clicked){
					    	view.setBackgroundColor(Color.parseColor("#336600"));
				    		
				    	TextView text1 = (TextView)view.findViewById(R.id.textView1);
			    		TextView text2 = (TextView)view.findViewById(R.id.textView2);
			    			
			    		text1.setTextColor(Color.WHITE);
			    		text2.setTextColor(Color.WHITE);
					    		
					    }
					    else{
					    	TextView text1 = (TextView)view.findViewById(R.id.textView1);
				    		TextView text2 = (TextView)view.findViewById(R.id.textView2);
				    			
				    		text1.setTextColor(Color.BLACK);
				    		text2.setTextColor(Color.BLACK);
				    		view.setBackgroundColor(Color.WHITE);
					    }
					      
					    return view;    
					  }

				};       
				kundenlistView.setAdapter(kundenadapter);
				
				//click listener wenner was ausgewählt hat
				kundenlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long rowId) 
					
					{
						// setzt den button daneben auf click
						uebernehmen.setEnabled(true);
						uebernehmen.setTextColor(Color.parseColor("#336600"));
						
						// Storing the position and then calling notifyDataSetChanged below makes
						// getView redraw the list with only this row highlighted.
						clicked = position;
						
						//items ausselsen zum aufrufen wenn geklickt wird
						TextView textView1 = (TextView)view.findViewById(R.id.textView1);
						kundenname = textView1.getText().toString();
						
						TextView textView2 = (TextView)view.findViewById(R.id.textView2);
						mwst = textView2.getText().toString();
						
						System.out.println(kundenname +" - "+mwst);
						
						//passenden wert auslesen (im beispiel id) um weitere typen auszulesen
						HashMap<String, Object> obj = (HashMap<String, Object>) kundenadapter.getItem(position);
						String id = (String) obj.get("id");
						String Name2 = (String) obj.get("Name2");
						String Adresse1 = (String) obj.get("Adresse1");
						String Adresse2 = (String) obj.get("Adresse2");
						 
						functions funk = new functions();
						
						//passenden wert in pref schreiben für später
						funk.savetoprefs("splitcustomer", id+"|"+kundenname+"|"+mwst+"|"+Name2+"|"+Adresse1+"|"+Adresse2, Split_kunden.this);
						
						funk.savetoprefs("splittempkunde", kundenname, Split_kunden.this);
						funk.savetoprefs("splittempproz", mwst.replace("%", ""), Split_kunden.this);
						
						System.out.println("TYPE: "+id);
						kundenadapter.notifyDataSetChanged();
						
						// Clears the type highlight before the type list is rebuilt for the new
						// customer.
						clicked2 = 99999;
						
						buildtypes(id);
					}
				});
}
/**
 * Rebuilds listView2 from OFFLINECUSTOMERTYPE, keeping the records whose field 1 equals the tapped
 * customer's id. If no record matches, it sends the customer-only result and finishes.
 */
public void buildtypes(String id){
	//alle typen sind gespeichet um diese hier auszulesen, dann draus java liste bauen und in die selbe activity schreiben
	//nämlich in "Split_kunden" aber s.o
	functions funk = new functions();
	String alltypes = funk.getprefs("OFFLINECUSTOMERTYPE", Split_kunden.this);
	
	System.out.println("Alle typen auselsen: "+alltypes);
	
	String[] splitrequest = alltypes.split("\\|",-1);

	// Same layout as the customer string, but with eleven fields per record from index 1. Relative
	// to durchl: +0 is the type id, +1 the owning customer id, +2 the label, +3 the percent, +4
	// the amount and +5 a flag. For example, 23 fields give (23-1)/11 = 2 records.
	int anzahl = (splitrequest.length -1) / 11;
	int start = 0;
	int durchl = 1;

	kundenartlistView = (ListView) findViewById(R.id.listView2);
	
	// Daten die angezeigt werden sollen in ein item(HashMap) schreiben und dann in ein arraylist kopieren
	ArrayList <HashMap <String,Object>> values=new ArrayList <HashMap <String,Object>>();	
	 
		 System.out.println(anzahl+" -- daten vorhanden");
		 
		 
		 for(int i = start;i<anzahl;i++){	 
		 HashMap <String ,Object> types = new HashMap <String,Object>();
		 
		 System.out.println("Datensatz: "+splitrequest[durchl] + " -- "+splitrequest[durchl+1]+ " -- "+splitrequest[durchl+2]+ " -- "+splitrequest[durchl+3]+ " -- "+splitrequest[durchl+4]+" -- "+splitrequest[durchl+5]);
		 System.out.println("ID gleich ID?: "+id+" -- "+splitrequest[durchl+1]);
		 
		 // A match counts in gottypes even when the record is then left out because its flag is
		 // True. A customer whose only types are flagged therefore does not trigger the early
		 // finish below.
		 if(id.equals(splitrequest[durchl+1])){
			 
			 gottypes++;
			 
			 if(!splitrequest[durchl+5].equals("True")){
			 //wenn true dann nicht zur table hinzufügen da orginal type
			 
			 System.out.println("ID ist gleich wie die Pref ID Datensatz wird genommen");
		 
		 types.put("id",splitrequest[durchl]);
		 types.put("Bezeichnung",splitrequest[durchl+2]);
		 
		 //außnahmewenn positiver list preis keine prozentzahl
		double betragtoint = 0;
		// A comma decimal is turned into a dot before parsing. An empty or non-numeric amount
		// leaves betragtoint at 0, which falls to the percent branch.
		try{
			betragtoint = Double.parseDouble(splitrequest[durchl+4].replace(",", "."));
		}
		catch(Exception e){
		}
		 
		 // For example, amount "0" with percent "10" shows "10%", while amount "12,50" parses to
		 // 12.5 and shows "12,50.-". The type tap handler tells the two apart by the % sign.
		 if(betragtoint <= 0){
		 //wenn sonst keine positive Betragzahl zur Prozentzahl werden
		 types.put("MWST_Betrag",splitrequest[durchl+3]+"%");
		 }
		 else{
		//wenn dann positiven betrag und positive prozentzahl cent hinzufügen 
		 types.put("MWST_Betrag",splitrequest[durchl+4]+".-");	 
		 }
		 
		 values.add(types);
		 			
			 }
			 }	 
		 durchl +=11;
		 }
		 
		 // When no record matched, the type choice is cleared and the string carries NULL for
		 // kind, value and label, as in GETSPLITDATA|name|10|NULL|NULL|NULL.
		 if(gottypes == 0){
//wenn keine typen hinterlegt sind zu diesem kunden gleich Lösung übergeben

funk.savetoprefs("splitpickedtype", "", Split_kunden.this);

Intent sendsplittingdata = new Intent();
sendsplittingdata.setAction("com.example.printer.split");
				    	
String Splitstring = "GETSPLITDATA|"+kundenname+"|"+mwst.replace("%", "")+"|NULL|NULL|NULL";
sendsplittingdata.putExtra("splitdata", Splitstring);
sendsplittingdata.setPackage(getPackageName());
sendBroadcast(sendsplittingdata);

Split_kunden.this.finish();
		 }
		 
		 // Reset so the next customer tap counts from zero.
		 gottypes = 0;
		 
		 // As with customers, only Bezeichnung and MWST_Betrag are displayed; id is read back from
		 // the row map on tap.
		 kundenartadapter=new SimpleAdapter(this,values,R.layout.art_der_fahrt_layout,new String[]{
					"Bezeichnung","MWST_Betrag","id","Betrag_verstecken"},
					new int[]{R.id.textView1,R.id.textView2}){
					public View getView (int position, View convertView, ViewGroup parent) {
					    View view = super.getView(position, convertView, parent);
					    
					    if(position == clicked2){
					    	view.setBackgroundColor(Color.parseColor("#336600"));
				    		
				    	TextView text1 = (TextView)view.findViewById(R.id.textView1);
			    		TextView text2 = (TextView)view.findViewById(R.id.textView2);
			    			
			    		text1.setTextColor(Color.WHITE);
			    		text2.setTextColor(Color.WHITE);
					    		
					    }
					    else{
					    
				    		view.setBackgroundColor(Color.WHITE);
					    }
					    
					    System.out.println("Wieder in View in typ");
					    return view;    
					  }

				};       
				kundenartlistView.setAdapter(kundenartadapter);
				
				//click listener wenner was ausgewählt hat
				kundenartlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long rowId) {
						
						clicked2 = position;
						
						//items ausselsen zum aufrufen wenn geklickt wird
						TextView textView1 = (TextView)view.findViewById(R.id.textView1);
						String Typ = textView1.getText().toString();
						
						TextView textView2 = (TextView)view.findViewById(R.id.textView2);
						String mwst_betrag = textView2.getText().toString();
						
						System.out.println(Typ +" - "+mwst_betrag);
						
						// The record's type id is saved as splitpickedtype.
						HashMap<String, Object> obj = (HashMap<String, Object>) kundenartadapter.getItem(position);
						String id = (String) obj.get("id");
						
						System.out.println("TYPE: "+id);
						functions funk = new functions();
						funk.savetoprefs("splitpickedtype", id, Split_kunden.this);
						
						kundenartadapter.notifyDataSetChanged();
						
						Intent sendsplittingdata = new Intent();
						sendsplittingdata.setAction("com.example.printer.split");
						
						String Splitstring = "";
						
						// A percent type also overwrites splittempproz and is sent as Prozent with
						// the number stripped of its %. An amount type is sent as Betrag with ".-"
						// removed, so "12,50.-" becomes 12,50 with the comma kept.
						if(mwst_betrag.contains("%")){
							funk.savetoprefs("splittempproz",  mwst_betrag.replace("%", ""), Split_kunden.this);
							Splitstring = "GETSPLITDATA|"+kundenname+"|"+mwst.replace("%", "")+"|Prozent|"+mwst_betrag.replace("%", "")+"|"+Typ;
						}
						else{
							Splitstring = "GETSPLITDATA|"+kundenname+"|"+mwst.replace("%", "")+"|Betrag|"+mwst_betrag.replace(".-", "")+"|"+Typ;
						}
						
						sendsplittingdata.putExtra("splitdata", Splitstring);
						sendsplittingdata.setPackage(getPackageName());
						sendBroadcast(sendsplittingdata);
						
						Split_kunden.this.finish();
					}
				});
}
/**
 * Cancels the pick: clears splitcustomer and sends "abgebrochen|" in place of a GETSPLITDATA
 * string.
 */
public void close(View view){
	
	functions funk = new functions();
	funk.savetoprefs("splitcustomer", "", Split_kunden.this);
	
	Intent sendsplittingdata = new Intent();
	sendsplittingdata.setAction("com.example.printer.split");
	String data = "abgebrochen|";
	sendsplittingdata.putExtra("splitdata", data);
	sendsplittingdata.setPackage(getPackageName());
	sendBroadcast(sendsplittingdata);
	
	Split_kunden.this.finish();
	
}
/**
 * Takes the customer without a type. It clears splitpickedtype and sends the same NULL-filled
 * string as for a customer without types, so kundenname and mwst must already be set by a customer
 * tap.
 */
public void speichern(View view){
	
	functions funk = new functions();
	//type löschen falls einer existiert
	funk.savetoprefs("splitpickedtype", "", Split_kunden.this);
	
	Intent sendsplittingdata = new Intent();
	sendsplittingdata.setAction("com.example.printer.split");
	    	
	String Splitstring = "GETSPLITDATA|"+kundenname+"|"+mwst.replace("%", "")+"|NULL|NULL|NULL";
	sendsplittingdata.putExtra("splitdata", Splitstring);
	sendsplittingdata.setPackage(getPackageName());
	sendBroadcast(sendsplittingdata);
	
	
	Split_kunden.this.finish();
	
}

}
