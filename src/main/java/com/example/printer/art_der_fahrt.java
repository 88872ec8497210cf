/*
 * Shows the trip types stored in the GETTYPE preference as a list, optionally narrowed to those
 * whose amount matches the Filterbetrag preference. buildlistview parses the stored string into
 * item maps for a SimpleAdapter. The click handler saves the chosen id and name and broadcasts a
 * CHANGETYPE line before closing the screen. showall clears the filter and rebuilds the list.
 */
package com.example.printer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import vcab.cash.R;

public class art_der_fahrt extends Activity{
	ListView listView;
	TextView alle;
	SimpleAdapter adapter;
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.art_der_fahrt);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        alle = (TextView) findViewById(R.id.textView2);
        buildlistview();
	}
	
	public void close(View womit){
		finish();
	}
	
	/**
	 * Saving 0 turns the filter off for later openings too, since buildlistview reads it back from
	 * the preference.
	 */
	public void showall(View womit){
		functions funk= new functions();
		funk.saveprefint("Filterbetrag", 0,art_der_fahrt.this);
		alle.setVisibility(View.GONE);
		buildlistview();
	}
	
	public void buildlistview(){
		String alltypes = functions.getprefs("GETTYPE",art_der_fahrt.this);
		System.out.println("Alle typen auselsen: "+alltypes);
		// The -1 limit keeps trailing empty fields, so the count stays right when the last field
		// is empty. Index 0 is skipped, records of five fields start at index 1, and the fourth
		// field of each is never read. For example, "H|7|Stadt|8.1|x|0|9|Fix|8.1|y|25,50" has 11
		// parts, giving (11-1)/5 = 2 records.
		String [] splitrequest = alltypes.split("\\|",-1);
		int anzahl = (splitrequest.length-1)/5;
		int weiter = 1;
		listView = (ListView) findViewById(R.id.listView1);
		ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String,Object>>();
		
		System.out.println((anzahl)+" -- daten vorhanden");
		
		functions funkt= new functions();
		int filtertext=funkt.getprefint("Filterbetrag",art_der_fahrt.this);

		// A nonzero filter makes the alle view visible; its showall handler removes the filter.
		if(filtertext!=0){
			System.out.println("visible asdlkfjasdlkflasdjlkfjasdkljfaksljdfl\u00f6kadjskl\u00f6");
			alle.setVisibility(View.VISIBLE);	
		}
		
		for (int i=0; i<anzahl; i++){
			HashMap<String,Object> map = new HashMap<String, Object>();

			
			if(filtertext==0){
				map.put("id",splitrequest[weiter]);
				map.put("bezeichnung",splitrequest[weiter+1]);
		
				double betragtoint=0;
				try{
					betragtoint =Double.parseDouble(splitrequest[weiter+4].replace(",", "."));
				}catch(Exception gggg){}
				
				// A zero, negative or unreadable amount shows the tax rate, such as "8.1%", with
				// Kosten "0". Otherwise the amount is shown as typed, such as "25,50.-", with
				// Kosten "25.50" for parsing later.
				if(betragtoint<=0){
					map.put("Anzeige",splitrequest[weiter+2]+"%");
					map.put("MWST",splitrequest[weiter+2]);
					map.put("Kosten","0");
					
				}else{
					map.put("Anzeige",splitrequest[weiter+4]+".-");
					map.put("MWST",splitrequest[weiter+2]);
					map.put("Kosten", splitrequest[weiter+4].replace(",", "."));
					
				}

				listItem.add(map);
			}else{
				// As in the unfiltered path, an unreadable amount counts as 0, so the entry is skipped.
				Double bfd = 0.0;
				try{
					bfd = new Double(splitrequest[weiter+4].replace(",", "."));
				}catch(Exception gggg){}
				// intValue truncates, so an amount of 25,50 matches a filter of 25.
				int betrag=bfd.intValue();
				
						if(betrag==filtertext){
							map.put("id",splitrequest[weiter]);
							map.put("bezeichnung",splitrequest[weiter+1]);
					
							double betragtoint=0;
							try{
								betragtoint =Double.parseDouble(splitrequest[weiter+4].replace(",", "."));
							}catch(Exception gggg){}
							
							if(betragtoint<=0){
								map.put("Anzeige",splitrequest[weiter+2]+"%");
								map.put("MWST",splitrequest[weiter+2]);
								map.put("Kosten","0");
								
							}else{
								map.put("Anzeige",splitrequest[weiter+4]+".-");
								map.put("MWST",splitrequest[weiter+2]);
								map.put("Kosten", splitrequest[weiter+4].replace(",", "."));
								
							}

							listItem.add(map);
							
						}
				
				
			}
			
				
			weiter=weiter+5;
		}
		
		
		
		
		
		
        // The two view ids receive bezeichnung and Anzeige; MWST and Kosten stay in the map for
        // the click handler to read back.
        adapter = new SimpleAdapter(this,listItem,R.layout.art_der_fahrt_layout,new String[] {"bezeichnung","Anzeige","MWST","Kosten"},
                        new int[ ] {R.id.textView1, R.id.textView2});
                                                                                       
         listView.setAdapter(adapter);
         
         listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
         {
         	@Override  
         	public void onItemClick(AdapterView<?> a, View v, int arg2, long arg3){
     			String bezeichnung = ((TextView) v.findViewById(R.id.textView1)).getText().toString();  
     			String prozent = ((TextView) v.findViewById(R.id.textView2)).getText().toString();  
                 System.out.println(bezeichnung+" - "+prozent);
                 
                 @SuppressWarnings("unchecked")
                 HashMap<String, Object> obj = (HashMap<String, Object>) adapter.getItem(arg2);
                 String id = (String) obj.get("id");
                 String kosten = (String)obj.get("Kosten");
                 String MWST = (String)obj.get("MWST");
                 double Preis=0;
                 try{
                	 Preis = Double.parseDouble(kosten);
                 }catch(Exception ee){
                	 System.out.println(kosten+" "+ee.toString()+" ##################");
                 }
                	 functions funk = new functions();
                	 funk.savetoprefs("typid", id, art_der_fahrt.this);
                	 funk.savetoprefs("typbezeichnung", bezeichnung, art_der_fahrt.this);
				        System.out.println("TYPE: "+id);
				        Intent fahrttyp = new Intent();
				        fahrttyp.setAction("com.example.printer.databroadcast");
				        fahrttyp.putExtra("viewdata","CHANGETYPE|"+bezeichnung+"|"+MWST+"|"+Preis);
				        fahrttyp.setPackage(getPackageName());
				        sendBroadcast(fahrttyp);
				        finish();
          	}  
         });    
	}
}
