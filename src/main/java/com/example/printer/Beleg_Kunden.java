/*
 * Lets the user pick a customer, and then one of that customer's types, for a receipt, and hands
 * the choice back to the app as a pipe-delimited string in a broadcast limited to this package.
 * Customers come from the OFFLINECUSTOMERNEU preference and types from OFFLINECUSTOMERTYPE, each a
 * flat '|' list cut into records of fixed width. Clicking a customer row stores kundenname and
 * mwst from its text views and then calls buildtypes, so both fields are set before any type click
 * reads them. A split type opens Splitdrive_Customer instead of broadcasting. A customer without
 * types is sent at once as 'notypes'. The searchcustomer preference filters the customer list, and
 * close and speichern clear it.
 */
package com.example.printer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import vcab.cash.R;

public class Beleg_Kunden extends Activity {
	ListView kundenlistView,kundenartlistView;
	SimpleAdapter kundenadapter,kundenartadapter;
	/**
	 * clicked and clicked2 hold the selected row positions in the customer and type lists, and the
	 * large start values match no row, so nothing is highlighted at first. gottypes counts the
	 * types found for the current customer inside buildtypes.
	 */
	int clicked=999999,clicked2=99999,gottypes=0;
	functions funk=new functions();
	String kundenname,mwst;
	TextView uebernehmen;
	 private FragmentTabHost mTabHost;
	
	 @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.kunden);
	        // The soft keyboard stays hidden when the screen opens.
	        this.getWindow().setSoftInputMode(
	                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	       uebernehmen=(TextView) findViewById(R.id.textView3);
	       // The confirm button starts greyed out and inactive until a customer row is clicked or
	       // a search filter is active.
	       uebernehmen.setEnabled(false);
	       uebernehmen.setTextColor(Color.LTGRAY);
	       // The list is only built when cached customer data exists; with an empty preference
	       // both lists stay empty.
	       String alltypes = functions.getprefs("OFFLINECUSTOMERNEU", this);
	       if(!alltypes.equals("")) {
	       buildcustomertable(alltypes);
	       }
	       this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	 
	 public void buildcustomertable(String alltypes){
		 
		 // The -1 limit keeps trailing empty fields, so the record count still matches the
		 // separator count.
		 String[] splitrequest = alltypes.split("\\|", -1);
		    // Element 0 is skipped and each record has 8 fields: id, Name1, Name2, mwst, Adresse1,
		    // Adresse2, aktiv_rechnung, aktiv_bar. For example, 17 elements give (17-1)/8 = 2
		    // records, starting at indexes 1 and 9.
		    int anzahl = (splitrequest.length-1)/8;
		    int i=0,count=1;
		    kundenlistView = (ListView)findViewById(R.id.listView1);
			ArrayList<HashMap<String, Object>> values = new ArrayList<HashMap<String, Object>>();
		    System.out.println(anzahl+" -- daten vorhanden");
		    while(i<anzahl){
		    	System.out.println(splitrequest[count+1]+" ------ "+splitrequest[count+2]+" --"+splitrequest[count+6]+" -- "+splitrequest[count+7]);
		    	HashMap<String, Object> types = new HashMap<String, Object>();
		    	// With no search text, every record is listed. Otherwise only records whose Name1
		    	// contains the search text, ignoring case, are listed, and the button turns into
		    	// an active 'Alle' that resets the filter.
		    	if(functions.getprefs("searchcustomer", this).equals("")){
		    		uebernehmen.setText("übernehmen");
		    		types.put("id",splitrequest[count]);
		    		types.put("Name1",splitrequest[count+1]);
		    		types.put("Name2", splitrequest[count+2]);
			    	types.put("mwst", splitrequest[count+3]+"%");
			    	types.put("Adresse1", splitrequest[count+4]);
			    	types.put("Adresse2", splitrequest[count+5]);
			    	types.put("aktiv_rechnung", splitrequest[count+6]);
			    	types.put("aktiv_bar", splitrequest[count+7]);
			    	
			    	values.add(types);
			    	count=count+8;
			    	i++;
		    	}else{
		    		//Suchfilter ist gesetzt
		    		uebernehmen.setText("Alle");
		    		uebernehmen.setEnabled(true);
		    		uebernehmen.setTextColor(Color.parseColor("#336600"));
		    		if(splitrequest[count+1].toUpperCase().contains(functions.getprefs("searchcustomer", this).toUpperCase())){
		    			//gesuchte passt
		    		types.put("id",splitrequest[count]);
		    		types.put("Name1",splitrequest[count+1]);
		    		types.put("Name2", splitrequest[count+2]);
		    		types.put("mwst", splitrequest[count+3]+"%");
		    		types.put("Adresse1", splitrequest[count+4]);
		    		types.put("Adresse2", splitrequest[count+5]);
		    		types.put("aktiv_rechnung", splitrequest[count+6]);
		    		types.put("aktiv_bar", splitrequest[count+7]);
			    	
			    	values.add(types);
			    	count=count+8;
			    	i++;
		    		}else{
		    			// A record that does not match still moves count on by 8 fields, so the
		    			// next record starts at the right index.
		    			count=count+8;
		    			i++;
		    		}
		    	}
		    	
		    }
		    
		    // SimpleAdapter binds only as many keys as there are target views, so only Name1 and
		    // mwst are shown. The other keys stay in each row map so the click handler can read
		    // them through getItem.
		    kundenadapter = new SimpleAdapter(
	    		    this, values, R.layout.art_der_fahrt_layout,
	    		    new String[] { "Name1","mwst","id","Name2","Adresse1","Adresse2","aktiv_rechnung","aktiv_bar" }, new int[] {R.id.textView1,R.id.textView2}
	    		){
			@Override
		    public View getView(final int position, View convertView, final ViewGroup parent){
		     View view=super.getView(position, convertView, parent);
		     // Only customers whose aktiv_bar is exactly "True" can be chosen. The selected one
		     // gets green with white text, the others white with black text, and the rest are
		     // greyed out.
		     final String is_split = (String) ((HashMap<String,Object>) kundenadapter.getItem(position)).get("aktiv_bar");
		     if(is_split.equals("True")){
			     if(position == clicked)
			      {
			    	 view.setBackgroundColor(Color.parseColor("#336600"));
				      TextView text1 = (TextView) view.findViewById(R.id.textView1);
				      TextView text2 = (TextView) view.findViewById(R.id.textView2);
				      text1.setTextColor(Color.WHITE);
				      text2.setTextColor(Color.WHITE);
			      }
			      else
			      {
			    	TextView text1 = (TextView) view.findViewById(R.id.textView1);
				    TextView text2 = (TextView) view.findViewById(R.id.textView2);
				    text1.setTextColor(Color.BLACK);
				    text2.setTextColor(Color.BLACK);
				      view.setBackgroundColor(Color.WHITE);
			      }
		     }else{
		    	 final TextView text1 = (TextView) view.findViewById(R.id.textView1);
				    final TextView text2 = (TextView) view.findViewById(R.id.textView2);
				    text1.setTextColor(Color.LTGRAY);
				    text2.setTextColor(Color.LTGRAY);
					view.setBackgroundColor(Color.GRAY);  
		     }
		     
		    
		     
     System.out.println("Wieder in View");
		     return view;
		   }
		    };
		    kundenlistView.setAdapter(kundenadapter);
		    kundenlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				 @Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long rowId) {
					 // Clicks on a customer that is not enabled only show a toast and leave the
					 // current selection and the type list unchanged.
					 HashMap<String, Object> obj = (HashMap<String, Object>)kundenadapter.getItem(position);
					 String is_split = (String) obj.get("aktiv_bar");
					 if(is_split.equals("True")){
						 uebernehmen.setEnabled(true);
						 uebernehmen.setTextColor(Color.parseColor("#336600"));
						 uebernehmen.setText("übernehmen");
						clicked=position; 
						TextView tv = (TextView)view.findViewById(R.id.textView1);
						// kundenname and mwst are read from the displayed text, so mwst keeps its
						// '%' suffix. Every later message strips it again.
						kundenname=tv.getText().toString();
						tv = (TextView)view.findViewById(R.id.textView2);
						mwst=tv.getText().toString();
						System.out.println(kundenname+" - "+mwst);
						String id = (String) obj.get("id");
						// Redraws the list so the new clicked position gets its highlight.
						kundenadapter.notifyDataSetChanged();
						// Clears the type selection, because the type list is rebuilt for the new
						// customer.
						clicked2=99999;
						buildtypes(id);
					 }else{
						 Toast.makeText(Beleg_Kunden.this,"Kunde kann für Barbelege nicht gewählt werden!",Toast.LENGTH_SHORT).show();
					 }
					
					
					
			    } }); 
	 }
	 public void buildtypes(String id){
			  String alltypes = functions.getprefs("OFFLINECUSTOMERTYPE", this);
			    System.out.println("Alle typen auselsen: "+alltypes);
			    String[] splitrequest = alltypes.split("\\|", -1);
			    // Type records have 11 fields: type id, customer id, Bezeichnung, VAT rate,
			    // amount, hidden flag, is_split, two split VAT values and two split km shares.
			    int anzahl = (splitrequest.length-1)/11;
			    int i=0,count=1;
			    kundenartlistView = (ListView)findViewById(R.id.listView2);
				ArrayList<HashMap<String, Object>> values = new ArrayList<HashMap<String, Object>>();
			    System.out.println(anzahl+" -- daten vorhanden");
			    while(i<anzahl){
			    	
			    	HashMap<String, Object> types = new HashMap<String, Object>();
			    	// Only types whose customer-id field equals the clicked customer's id are kept
			    	// and counted in gottypes.
			    	if(id.equals(splitrequest[count+1])){
			    		gottypes++;
			    	
			    	types.put("id",splitrequest[count]);
			    	types.put("Bezeichnung",splitrequest[count+2]);
			    	
			    	// For a hidden type, the amount is stored with a decimal point in hiddenkosten
			    	// and the row shows the rate as a percentage.
			    	if(splitrequest[count+5].equals("True")){
			    		types.put("hidden", "True");
			    		types.put("hiddenkosten", splitrequest[count+4].replace(",","."));
			    		types.put("MWST_Betrag", splitrequest[count+3]+"%");	
			    	}else{
			    	double betragtoint = 0.00;
			    	    
			    		try{
			    			types.put("hiddenkosten", "");
			    			types.put("hidden", "False");
			    		// If the amount does not parse, betragtoint stays 0.00 and the type is
			    		// treated as a percentage type.
			    		betragtoint =Double.parseDouble(splitrequest[count+4].replace(",","."));
			    		}catch(Exception ex){
			    		System.out.println(ex.toString()+" ++++++++++++");	
			    		}
			    		// An amount of zero or less shows the rate with '%' and leaves MWST empty.
			    		// A positive amount shows the raw field with '.-' and keeps the rate in
			    		// MWST. For example, "12,50" parses to 12.5 and is shown as "12,50.-".
			    		if(betragtoint<=0.00){
			    			types.put("MWST", "");
					    	types.put("MWST_Betrag", splitrequest[count+3]+"%");	
			    		}else{
					    	types.put("MWST", splitrequest[count+3]);	
					    	types.put("MWST_Betrag", splitrequest[count+4]+".-"); 
			    		}
			    	}
			    	//CHECKEN ob Split oder nicht
			    	types.put("is_split",splitrequest[count+6]);
			    	types.put("split_Mwst_1",splitrequest[count+7]);
			    	types.put("split_Mwst_2",splitrequest[count+8]);
			    	types.put("split_kmAnteil1",splitrequest[count+9]);
			    	types.put("split_kmAnteil2",splitrequest[count+10]);
			    
			    	values.add(types);
			    	}
			    	count=count+11;
			    	i++;
			    }
			    // With no matching types, the customer is sent as 'notypes' with NULL placeholders
			    // and the screen closes, so no type choice is offered.
			    if(gottypes==0){
			    	Intent intent = new Intent();
				    intent.setAction("com.example.printer.databroadcast");
				    intent.putExtra("viewdata", "Belegkunde|notypes|"+kundenname+"|"+mwst.replace("%","")+"|NULL|NULL|NULL");
				    intent.setPackage(getPackageName());
				    sendBroadcast(intent);
				    finish();
				   
			    }
			    // gottypes is reset so the next customer click counts from zero.
			    gottypes=0;
			    kundenartadapter = new SimpleAdapter(
		    		    this, values, R.layout.art_der_fahrt_layout,
		    		    new String[] { "Bezeichnung","MWST_Betrag","id","MWST","hidden","hiddenkosten","is_split","split_Mwst_1","split_Mwst_2","split_kmAnteil1","split_kmAnteil2"}, new int[] {R.id.textView1,R.id.textView2}
		    		){
				       
			@Override
		    public View getView(int position, View convertView, ViewGroup parent){
		     View view=super.getView(position, convertView, parent);
		     // The is_split check runs after this one and sets the final background: split types
		     // are light green and the rest are white. The selected row only keeps its white text.
		     if(position == clicked2)
		     {view.setBackgroundColor(Color.parseColor("#336600"));
		      TextView text1 = (TextView) view.findViewById(R.id.textView1);
		      TextView text2 = (TextView) view.findViewById(R.id.textView2);
		      text1.setTextColor(Color.WHITE);
		      text2.setTextColor(Color.WHITE);}
		     else
		     {view.setBackgroundColor(Color.WHITE);}
		     final String is_split = (String) ((HashMap<String,Object>) kundenartadapter.getItem(position)).get("is_split");
		     System.out.println("is split === "+is_split);
		     if(is_split.equals("True")){
		    	 view.setBackgroundColor(Color.parseColor("#72BA72")); 
		     }else{
		    	 view.setBackgroundColor(Color.WHITE);
		     }
		     System.out.println("Wieder in View in typ");
		     return view;
		   }
		    };
		    kundenartlistView.setAdapter(kundenartadapter);
		    kundenartlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    	
				 @Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long rowId) {
					clicked2=position;
					TextView tv = (TextView)view.findViewById(R.id.textView1);
					String Typ = tv.getText().toString();
					tv = (TextView)view.findViewById(R.id.textView2);
					String MWST_BETRAG = tv.getText().toString();
					HashMap<String, Object> obj = (HashMap<String, Object>)kundenartadapter.getItem(position);
					final String id = (String) obj.get("id");
					final String MWST = (String) obj.get("MWST");
					final String versteckt = (String) obj.get("hidden");
					final String verstecktkosten = (String) obj.get("hiddenkosten");
					final String is_split = (String) obj.get("is_split");
					final String split_Mwst_1 = (String) obj.get("split_Mwst_1");
					final String split_Mwst_2 = (String) obj.get("split_Mwst_2");
					final String split_kmAnteil1 = (String) obj.get("split_kmAnteil1");
					final String split_kmAnteil2 = (String) obj.get("split_kmAnteil2");
					// Split types hand the split VAT values, km shares and a cost to
					// Splitdrive_Customer and close this screen instead of broadcasting.
					if(is_split.equals("True")){
						if(versteckt.equals("True")){
						Intent intent=new Intent(Beleg_Kunden.this,Splitdrive_Customer.class);
						Bundle b = new Bundle();
						b.putString("split_Mwst_1",split_Mwst_1);
						b.putString("split_Mwst_2",split_Mwst_2);
						b.putString("split_kmAnteil1",split_kmAnteil1);
						b.putString("split_kmAnteil2",split_kmAnteil2);
						b.putString("id",id);
						// For hidden types the cost comes from hiddenkosten. For the others it
						// comes from the displayed amount with the '.-' suffix removed.
						b.putString("verstecktkosten",verstecktkosten.replace(".-", ""));
						b.putString("kundenname",kundenname);
						b.putString("Typ",Typ);
						b.putString("versteckt","True");
						intent.putExtras(b);
						startActivity(intent);
						Beleg_Kunden.this.finish();
						}else{
							Intent intent=new Intent(Beleg_Kunden.this,Splitdrive_Customer.class);
							Bundle b = new Bundle();
							b.putString("split_Mwst_1",split_Mwst_1);
							b.putString("split_Mwst_2",split_Mwst_2);
							b.putString("split_kmAnteil1",split_kmAnteil1);
							b.putString("split_kmAnteil2",split_kmAnteil2);
							b.putString("id",id);
							b.putString("verstecktkosten",MWST_BETRAG.replace(".-", ""));
							b.putString("kundenname",kundenname);
							b.putString("Typ",Typ);
							b.putString("versteckt","False");
							intent.putExtras(b);
							startActivity(intent);
							Beleg_Kunden.this.finish();
						}
					}else{
					
					kundenartadapter.notifyDataSetChanged();
					
					Intent intent = new Intent();
				    intent.setAction("com.example.printer.databroadcast");
				    // wird geschaut ob prozent oder betrag durchgegeben wird und wird hier entsprechend gesendet
				    if(MWST_BETRAG.contains("%")){
				    	if(versteckt.equals("True")){
				    		intent.putExtra("viewdata", "Belegkunde|prozent|"+kundenname+"|"+mwst.replace("%","")+"|Prozent|"+MWST_BETRAG.replace("%","")+"|"+Typ+"|hidden|"+verstecktkosten);
				    	}else{
				    		intent.putExtra("viewdata", "Belegkunde|prozent|"+kundenname+"|"+mwst.replace("%","")+"|Prozent|"+MWST_BETRAG.replace("%","")+"|"+Typ+"|unhidden|");
				    	}
				    	
				    }else{
				    	// For example, with amount text "12,50.-", MWST "8" and customer mwst
				    	// "7.7%", the message is Belegkunde|preis|name|7.7|Betrag|12,50|Typ|8.
				    	intent.putExtra("viewdata", "Belegkunde|preis|"+kundenname+"|"+mwst.replace("%","")+"|Betrag|"+MWST_BETRAG.replace(".-","")+"|"+Typ+"|"+MWST);
				    }
				    intent.setPackage(getPackageName());
				    sendBroadcast(intent);
				 
				   finish();
					}
			    } }); 
	
	 
}
	 
	 public void close(View view){
		 
		 // Clears the search filter so the next opening of this screen lists every customer.
		 funk.savetoprefs("searchcustomer", "",this);
		 
		 finish();
	 }
	 
	 public void speichern(View view){
		 
	 // The filter is cleared before the check, so the 'Alle' branch rebuilds the unfiltered list.
	 funk.savetoprefs("searchcustomer", "",this);
	 // The button text picks the action: 'Alle' resets the filter, and any other text sends the
	 // chosen customer without a type.
	 if(uebernehmen.getText().toString().equals("Alle")){
		 funk.savetoprefs("searchcustomer", "",this);
		 buildcustomertable(functions.getprefs("OFFLINECUSTOMERNEU", this));
	 }else if(mwst != null){
	 	
		 Intent intent = new Intent();
		    intent.setAction("com.example.printer.databroadcast");
		    // Sends the customer without a type; kundenname and mwst are set only after a customer
		    // row was clicked; until then the button sends nothing.
		    intent.putExtra("viewdata", "Belegkunde|notypes|"+kundenname+"|"+mwst.replace("%","")+"|NULL|NULL|NULL");
		    intent.setPackage(getPackageName());
		    sendBroadcast(intent);
		
		   finish();
	 }
	 
	 }
}
