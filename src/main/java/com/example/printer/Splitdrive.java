/*
 * Fragment form that splits a drive between two shares, each given as a km/share value and a
 * percentage, prefilled from the splitwert1/2 and splitproz1/2 preferences. Saving requires all
 * four fields and stores their raw texts back into those preferences. It then broadcasts a
 * SPLITDRIVE string on com.example.printer.databroadcast to this app's package and leaves through
 * onBackPressed. Delete clears both the fields and the stored preferences; cancel leaves both
 * untouched.
 */
package com.example.printer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import vcab.cash.R;

public class Splitdrive extends Fragment {
	
	double wert1 = 0,wert2 = 0,prozent1 = 0,prozent2 = 0;
	Button abbrechen,speichern;
	ImageButton delete;
	
	functions funk = new functions();
	EditText wert1et,wert2et,proz1et,proz2et;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		View rootView = inflater.inflate(R.layout.splitdrive, container, false);
		
		abbrechen = (Button) rootView.findViewById(R.id.button1);
		speichern = (Button) rootView.findViewById(R.id.button2);
		delete = (ImageButton) rootView.findViewById(R.id.imageButton1);
		
		wert1et = (EditText) rootView.findViewById(R.id.editText1);
		wert2et = (EditText) rootView.findViewById(R.id.editText3);
		proz1et = (EditText) rootView.findViewById(R.id.editText2);
		proz2et = (EditText) rootView.findViewById(R.id.editText4);
		 
		wert1et.requestFocus();
		
		//genick wenn speicher wird auch alter wert eingetragen
		
		if(!funk.getprefs("splitwert1", getActivity()).equals("")){
			wert1et.setText(funk.getprefs("splitwert1", getActivity()));
		}
		if(!funk.getprefs("splitwert2", getActivity()).equals("")){
			wert2et.setText(funk.getprefs("splitwert2", getActivity()));
		}
		if(!funk.getprefs("splitproz1", getActivity()).equals("")){
			proz1et.setText(funk.getprefs("splitproz1", getActivity()));
		}
		if(!funk.getprefs("splitproz2", getActivity()).equals("")){
			proz2et.setText(funk.getprefs("splitproz2", getActivity()));
		}
		
		speichern.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				
				// The checks run in field order and stop at the first empty field, so one tap
				// shows at most one toast and nothing is saved or sent.
				if(wert1et.getText().toString().equals("")){
					Toast.makeText(getActivity(), "km/Anteil 1 darf nicht leer sein", Toast.LENGTH_LONG).show();	
				}
				else if(wert2et.getText().toString().equals("")){
					Toast.makeText(getActivity(), "km/Anteil 2 darf nicht leer sein", Toast.LENGTH_LONG).show();					
				}
				else if(proz1et.getText().toString().equals("")){
					Toast.makeText(getActivity(), "Prozentsatz 1 darf nicht leer sein", Toast.LENGTH_LONG).show();					
				}
				else if(proz2et.getText().toString().equals("")){
					Toast.makeText(getActivity(), "Prozentsatz 2 darf nicht leer sein", Toast.LENGTH_LONG).show();				
				}
				else{
					
					// A comma decimal is read as a dot, as Splitdrive_Customer sends it; the parsed
					// value is not used afterwards.
					wert1 = Double.parseDouble(wert1et.getText().toString().replace(",", "."));

					//temporäre Schreiben als pref falls man nochmal den speichern anbietet und es soll ausgewählt sein
					funk.savetoprefs("splitwert1", wert1et.getText().toString(), getActivity());
					funk.savetoprefs("splitwert2", wert2et.getText().toString(), getActivity());
					funk.savetoprefs("splitproz1", proz1et.getText().toString(), getActivity());
					funk.savetoprefs("splitproz2", proz2et.getText().toString(), getActivity());
					
					Intent datasend = new Intent();
					datasend.setAction("com.example.printer.databroadcast");
	    	   		
	    	   		// The order is wert1, proz1, wert2, proz2, which is not the field-by-field
	    	   		// order, and commas become dots. For example, 12,5 / 60 / 7,5 / 40 gives
	    	   		// SPLITDRIVE|12.5|60|7.5|40.
	    	   		String splitdrive = "SPLITDRIVE|"+wert1et.getText().toString().replace(",", ".")+"|"+proz1et.getText().toString().replace(",", ".")+"|"+wert2et.getText().toString().replace(",", ".")+"|"+proz2et.getText().toString().replace(",", ".");
	    	   	
	    	   		datasend.putExtra("viewdata", splitdrive);      	
	    		  
	    	   		datasend.setPackage(getActivity().getPackageName());
	    	   		getActivity().sendBroadcast(datasend);
	    	   		
					// Leaves through the host activity's back handling instead of finishing the
					// activity directly.
					getActivity().onBackPressed();
				
				}

			}});
		
		abbrechen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {	
				// Cancel sends nothing and keeps the stored values for the next open.
				getActivity().onBackPressed();
			}
		});
		
		
		
				delete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Clearing the preferences as well means the next open starts with empty
						// fields, unlike cancel.
						funk.savetoprefs("splitwert1", "", getActivity());
						funk.savetoprefs("splitwert2", "", getActivity());
						funk.savetoprefs("splitproz1", "", getActivity());
						funk.savetoprefs("splitproz2", "", getActivity());
						
						wert1et.setText("");
						wert2et.setText("");
						proz1et.setText("");
						proz2et.setText("");
						
					}
		          });		

  
		 return rootView;
	}

}
