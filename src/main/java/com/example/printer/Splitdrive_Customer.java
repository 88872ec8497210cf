/*
 * Activity version of the same split form for one customer entry. It takes the shares,
 * percentages, id, hidden cost, type, customer name and a visibility flag from the launching
 * intent's extras rather than from preferences. Saving requires all four fields, broadcasts a
 * SPLITCUSTOMERDRIVE string on com.example.printer.rechnung to this app's package, and then
 * finishes. The string ends in hidden or unhidden, depending on the flag. Delete and cancel
 * neither store nor send anything, and delete only empties the fields.
 */
package com.example.printer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import vcab.cash.R;

public class Splitdrive_Customer extends Activity {	
	double wert1 = 0,wert2 = 0,prozent1 = 0,prozent2 = 0;
	Button abbrechen,speichern;
	ImageButton delete;
	functions funk = new functions();
	EditText wert1et,wert2et,proz1et,proz2et;
	/**
	 * Values from the intent that go unchanged into the broadcast, except that commas in kosten
	 * become dots; visible chooses the last field.
	 */
	String Typ,id,kosten,kunde,visible;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.splitdrive);
		
		abbrechen = (Button) findViewById(R.id.button1);
		speichern = (Button) findViewById(R.id.button2);
		delete = (ImageButton) findViewById(R.id.imageButton1);
		
		wert1et = (EditText) findViewById(R.id.editText1);
		wert2et = (EditText) findViewById(R.id.editText3);
		proz1et = (EditText) findViewById(R.id.editText2);
		proz2et = (EditText) findViewById(R.id.editText4);

		 
		wert1et.requestFocus();
		
		//genick wenn speicher wird auch alter wert eingetragen
		
		Bundle b = getIntent().getExtras();

		String split_Mwst_1 = b.getString("split_Mwst_1");
		String split_Mwst_2 = b.getString("split_Mwst_2");		
		String split_kmAnteil1 = b.getString("split_kmAnteil1");
		String split_kmAnteil2 = b.getString("split_kmAnteil2");
		id = b.getString("id");
		kosten = b.getString("verstecktkosten");
		Typ = b.getString("Typ");
		kunde = b.getString("kundenname");
		visible = b.getString("versteckt");
		
		// A zero arriving as "0.0" shows as an empty field. A zero share or percentage then has to
		// be typed in again before the empty checks let saving through.
		if(split_Mwst_1.equals("0.0"))
			split_Mwst_1 = "";
		
		if(split_Mwst_2.equals("0.0"))
			split_Mwst_2 = "";
		
		if(split_kmAnteil1.equals("0.0"))
			split_kmAnteil1 = "";
		
		if(split_kmAnteil2.equals("0.0"))
			split_kmAnteil2 = "";
		
		wert1et.setText(split_kmAnteil1);
		wert2et.setText(split_kmAnteil2);
		proz1et.setText(split_Mwst_1);
		proz2et.setText(split_Mwst_2);
		
		speichern.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				
				if(wert1et.getText().toString().equals("")){
					Toast.makeText(Splitdrive_Customer.this, "km/Anteil 1 darf nicht leer sein", Toast.LENGTH_LONG).show();	
				}
				else if(wert2et.getText().toString().equals("")){
					Toast.makeText(Splitdrive_Customer.this, "km/Anteil 2 darf nicht leer sein", Toast.LENGTH_LONG).show();					
				}
				else if(proz1et.getText().toString().equals("")){
					Toast.makeText(Splitdrive_Customer.this, "Prozentsatz 1 darf nicht leer sein", Toast.LENGTH_LONG).show();					
				}
				else if(proz2et.getText().toString().equals("")){
					Toast.makeText(Splitdrive_Customer.this, "Prozentsatz 2 darf nicht leer sein", Toast.LENGTH_LONG).show();				
				}
				else{
					
					// Only the exact text "True" gives hidden; any other value gives unhidden. The
					// rest of the string is the same in both branches.
					if(visible.equals("True")){
						
					Intent datasend = new Intent();
					datasend.setAction("com.example.printer.rechnung");
	    	   		
	    	   		// The value and percent fields come in the same order as in the fragment,
	    	   		// followed by Typ, id, cost, customer name and the flag. For example, 12,5 /
	    	   		// 60 / 7,5 / 40 with cost 9,80 gives
	    	   		// SPLITCUSTOMERDRIVE|12.5|60|7.5|40|Typ|id|9.80|name|hidden.
	    	   		String splitdrive = "SPLITCUSTOMERDRIVE|"+wert1et.getText().toString().replace(",", ".")+"|"+proz1et.getText().toString().replace(",", ".")+"|"+wert2et.getText().toString().replace(",", ".")+"|"+proz2et.getText().toString().replace(",", ".")+"|"+Typ+"|"+id+"|"+kosten.replace(",", ".")+"|"+kunde+"|hidden";
	    	   	
	    	   		datasend.putExtra("viewdata", splitdrive);      	
	    		  
	    	   		datasend.setPackage(getPackageName());
	    	   		Splitdrive_Customer.this.sendBroadcast(datasend);
	    	   		
					Splitdrive_Customer.this.finish();
					
					}
					else{
											
						Intent datasend = new Intent();
						datasend.setAction("com.example.printer.rechnung");
		    	   		
		    	   		String splitdrive = "SPLITCUSTOMERDRIVE|"+wert1et.getText().toString().replace(",", ".")+"|"+proz1et.getText().toString().replace(",", ".")+"|"+wert2et.getText().toString().replace(",", ".")+"|"+proz2et.getText().toString().replace(",", ".")+"|"+Typ+"|"+id+"|"+kosten.replace(",", ".")+"|"+kunde+"|unhidden";
		    	   	
		    	   		datasend.putExtra("viewdata", splitdrive);      	
		    		  
		    	   		datasend.setPackage(getPackageName());
		    	   		Splitdrive_Customer.this.sendBroadcast(datasend);
		    	   		
						Splitdrive_Customer.this.finish();
						
					}
					
				}

			}});
		
		abbrechen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {	
				// Cancel finishes without any broadcast.
				Splitdrive_Customer.this.finish();
				
			}
		});
				
				delete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						
						// Only the fields are cleared; nothing is stored or sent.
						wert1et.setText("");
						wert2et.setText("");
						proz1et.setText("");
						proz2et.setText("");
						
					}
		          });		

	}

}
