/*
 * A fragment that shows a list of two fixed entries, "Punkt1" and "Punkt2", each put in the
 * bezeichnung view of the extras_layout row.
 */
package com.example.printer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import vcab.cash.R;

public class Extras extends Fragment{
	ListView listView;
	SimpleAdapter adapter;
	
	 /**
	  * Fragments need a public constructor without arguments so the system can recreate them.
	  */
	 public Extras(){

	    }
		@Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {
	        
	        View rootView = inflater.inflate(R.layout.extras, container, false);
	        listView = (ListView)rootView.findViewById(R.id.listView1);
	    	ArrayList<HashMap<String, Object>> values = new ArrayList<HashMap<String, Object>>();
	    
	    	    HashMap<String, Object> types = new HashMap<String, Object>();
	    	    types.put("belegnrtext", "Punkt1");
	    	    values.add(types);
	    	    types = new HashMap<String, Object>();
	    	    types.put("belegnrtext", "Punkt2");
	    	    values.add(types);
	    	    
	    	    
	    	    
	    	    // The belegnrtext key of each map goes into the bezeichnung text view of its row.
	    	    adapter = new SimpleAdapter(
	    	    		    this.getActivity(), values, R.layout.extras_layout,
	    	    		    new String[] { "belegnrtext" }, new int[] {R.id.bezeichnung}
	    	    		);
	    	    
	    	    listView.setAdapter(adapter);
	    	    
	    	    return rootView;
	 }
}
