/*
 * Lets the user pick an invoice customer and then one of that customer's types, both read from
 * pipe-separated strings stored in preferences. onCreate loads the customer string and calls
 * buildcustomertable. A click on an active customer saves the choice to preferences and calls
 * buildtypes, which lists only the types whose customer id matches. Picking a type either starts
 * Splitdrive_Customer for split types or broadcasts a "RECHNUNGKUNDE|..." string with the action
 * com.example.printer.rechnung. close and speichern broadcast a cancel or a customer-only result.
 * The fields kundenname and mwst carry the chosen customer from the first list into the type step
 * and the broadcasts.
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import vcab.cash.R;

public class Kunden extends Activity {
	/**
	 * Both are set only in the customer click handler and are read from the row's TextViews, so
	 * mwst keeps its trailing "%". buildtypes and speichern use them when building the broadcast
	 * string.
	 */
	String kundenname, mwst;

	/**
	 * clicked and clicked2 are the row positions drawn as selected in the customer and type lists.
	 * The large start values mean no row starts highlighted.
	 */
	int clicked = 999999;
	int clicked2 = 99999;
	/**
	 * Counts how many types in buildtypes belong to the chosen customer. It is reset to 0 after
	 * each build.
	 */
	int gottypes = 0;
	SimpleAdapter kundenadapter;
	ListView kundenlistView;
	SimpleAdapter kundenartadapter;
	ListView kundenartlistView;
	TextView uebernehmen;
	private FragmentTabHost mTabHost;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kunden);
		getWindow().setSoftInputMode(
		WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		uebernehmen = (TextView)findViewById(R.id.textView3);
		// The accept label stays disabled and grey until an invoice-capable customer is clicked.
		uebernehmen.setEnabled(false);
		uebernehmen.setTextColor(Color.LTGRAY);
		functions funk = new functions();
		String alltypes = funk.getprefs("OFFLINECUSTOMERNEU",
				Kunden.this);
		// With an empty preference no adapter is attached and the customer list stays empty.
		if (!alltypes.equals("")) {
			Kunden.this.buildcustomertable(alltypes);
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
	}

	public void buildcustomertable(String alltypes) {

		// Pipe-separated list, 8 fields per customer, starting at index 1
		String[] splitrequest = alltypes.split("\\|", -1);
		// split with limit -1 keeps trailing empty fields, and index 0 is skipped. For example, 17
		// parts give (17-1)/8 = 2 customers, read from indices 1-8 and 9-16. Any leftover parts
		// that do not fill a whole record are dropped by the integer division.
		int anzahl = ((splitrequest.length - 1) / 8);
		int i = 0;
		int count = 1;

		kundenlistView = (ListView) findViewById(R.id.listView1);
		ArrayList<HashMap<String, Object>> values = new ArrayList<HashMap<String, Object>>();
		System.out.println(anzahl + " -- daten vorhanden");
		for (i = 0; i < anzahl; i++) {
			HashMap<String, Object> types = new HashMap<String, Object>();

			types.put("id", splitrequest[count]);
			types.put("Name1", splitrequest[count + 1]);
			types.put("Name2", splitrequest[count + 2]);
			// "%" is appended for display, and the click handler strips it again where a plain
			// number is needed.
			types.put("mwst", splitrequest[count + 3] + "%");
			types.put("Adresse1", splitrequest[count + 4]);
			types.put("Adresse2", splitrequest[count + 5]);
			types.put("aktiv_rechnung", splitrequest[count + 6]);
			types.put("aktiv_bar", splitrequest[count + 7]);
			values.add(types);
			count = count + 8;

		}

		// Only Name1 and mwst are shown, because there are just two target views. The other keys
		// stay in each map so the click handler can read them through getItem.
		kundenadapter = new SimpleAdapter(this, values,
				R.layout.art_der_fahrt_layout, new String[] { "Name1", "mwst",
						"id", "Name2", "Adresse1", "Adresse2",
						"aktiv_rechnung", "aktiv_bar" }, new int[] {
						R.id.textView1, R.id.textView2 }) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				// The row colour depends on the exact string "True" in aktiv_rechnung. Any other
				// value, including "true", marks the customer as not usable for invoices.
				String aktiv_rechnung = (String) ((HashMap<String, Object>) Kunden.this.kundenadapter
						.getItem(position)).get("aktiv_rechnung");

				if (aktiv_rechnung.equals("True")) {
					// Colours are set in both branches because SimpleAdapter reuses convertView. A
					// recycled row would otherwise keep the green selection colours of another
					// position.
					if (position == clicked) {
						view.setBackgroundColor(Color.parseColor("#336600"));
						TextView text1 = (TextView) view
								.findViewById(R.id.textView1);
						TextView text2 = (TextView) view
								.findViewById(R.id.textView2);

						text1.setTextColor(Color.WHITE);
						text2.setTextColor(Color.WHITE);
					} else {
						TextView text1 = (TextView) view
								.findViewById(R.id.textView1);
						TextView text2 = (TextView) view
								.findViewById(R.id.textView2);

						text1.setTextColor(Color.BLACK);
						text2.setTextColor(Color.BLACK);
						view.setBackgroundColor(Color.WHITE);
					}
				} else {
					// Inactive customers are always drawn grey, even at the clicked position.
					TextView text1 = (TextView) view
							.findViewById(R.id.textView1);
					TextView text2 = (TextView) view
							.findViewById(R.id.textView2);

					text1.setTextColor(Color.LTGRAY);
					text2.setTextColor(Color.LTGRAY);
					view.setBackgroundColor(Color.GRAY);
				}

				System.out.println("Wieder in View");

				return view;
			}
		};

		kundenlistView.setAdapter(kundenadapter);
		kundenlistView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int arg2, long arg3) {
				HashMap<String, Object> obj = (HashMap<String, Object>) Kunden.this.kundenadapter
						.getItem(arg2);
				String aktiv_rechnung = (String) obj.get("aktiv_rechnung");

				// Only customers with aktiv_rechnung equal to "True" can be picked. Any other
				// value just shows a toast, and the selection and preferences stay unchanged.
				if (aktiv_rechnung.equals("True")) {
					uebernehmen.setEnabled(true);
					uebernehmen.setTextColor(Color.parseColor("#336600"));
					clicked = arg2;
					kundenname = ((TextView) view.findViewById(R.id.textView1))
							.getText().toString();
					mwst = ((TextView) view.findViewById(R.id.textView2))
							.getText().toString();
					System.out.println(kundenname + " - " + mwst);

					String id = (String) obj.get("id");
					String Name2 = (String) obj.get("Name2");
					String Adresse1 = (String) obj.get("Adresse1");
					String Adresse2 = (String) obj.get("Adresse2");

					functions funk = new functions();
					// Stored as id|name|mwst|Name2|Adresse1|Adresse2, where mwst still carries its
					// "%".
					funk.savetoprefs("pickedcustomer", id + "|" + kundenname
							+ "|" + mwst + "|" + Name2 + "|" + Adresse1 + "|"
							+ Adresse2, Kunden.this);
					funk.savetoprefs("tempkunde", kundenname, Kunden.this);
					// tempproz holds the rate without "%", so "8%" is saved as "8".
					funk.savetoprefs("tempproz", mwst.replace("%", ""),
							Kunden.this);
					funk.savetoprefs("tempkundenadresse", Adresse1,
							Kunden.this);
					System.out.println("TYPE: " + id);
					// Redraws the list so the newly clicked row gets the green highlight.
					kundenadapter.notifyDataSetChanged();
					// A new customer clears any type selection left from the previous customer.
					clicked2 = 99999;
					buildtypes(id);

				} else {
					Toast.makeText(Kunden.this,
							"Kunde kann f\u00fcr Rechnungen nicht gew\u00e4hlt werden!",
							Toast.LENGTH_SHORT).show();
				}

			}
		});

	}

	public void buildtypes(String id) {
		functions funk = new functions();
		String alltypes = funk.getprefs("OFFLINECUSTOMERTYPE",
				Kunden.this);
		System.out.println("Alle typen auselsen: " + alltypes);
		// Pipe-separated list, 11 fields per customer type, starting at index 1
		String[] splitrequest = alltypes.split("\\|", -1);
		// Each type record has 11 fields after index 0. For example, 23 parts give (23-1)/11 = 2
		// records, starting at indices 1 and 12.
		int anzahl = ((splitrequest.length - 1) / 11);
		int i = 0;
		int count = 1;

		kundenartlistView = (ListView) findViewById(R.id.listView2);
		ArrayList<HashMap<String, Object>> values = new ArrayList<HashMap<String, Object>>();
		System.out.println(anzahl + " -- daten vorhanden");
		for (i = 0; i < anzahl; i++) {
			HashMap<String, Object> types = new HashMap<String, Object>();
			// Field 1 of a record is the owning customer id. Only records matching the clicked
			// customer's id are added to the list.
			if (id.equals(splitrequest[count + 1])) {
				gottypes = gottypes + 1;
				types.put("id", splitrequest[count]);
				types.put("Bezeichnung", splitrequest[count + 2]);

				// When field 5 is "True", the cost from field 4 is kept in hiddenkosten with a dot
				// decimal, and the row shows the percentage from field 3.
				if (splitrequest[count + 5].equals("True")) {
					types.put("hidden", "True");
					types.put("hiddenkosten", splitrequest[count + 4].replace(",", "."));
					types.put("MWST_Betrag", splitrequest[count + 3] + "%");
				} else {
	
					double betragtoint = 0;
					
					try{
						types.put("hiddenkosten", "");
						types.put("hidden", "False");
						// A comma decimal is turned into a dot before parsing. If parsing fails,
						// betragtoint stays 0 and the type is treated as a percentage type.
						betragtoint = Double.parseDouble(splitrequest[count + 4].replace(",", "."));
					}catch(Exception ex){
						System.out.println(ex.toString() + " ++++++++++++");
					}
					// For an amount of 0 or less, the row shows field 3 with "%", and MWST stays
					// empty. For a positive amount such as "12,50" (parsed as 12.5), the row shows
					// the raw field "12,50.-", and MWST holds the field 3 value.
					if (betragtoint <= 0) {
						types.put("MWST", "");
						types.put("MWST_Betrag", splitrequest[count + 3] + "%");
					} else {
						types.put("MWST", splitrequest[count + 3]);
						types.put("MWST_Betrag", splitrequest[count + 4] + ".-");
					}

					
				}
				types.put("is_split", splitrequest[count + 6]);				
				types.put("split_Mwst_1", splitrequest[count + 7]);
				types.put("split_Mwst_2", splitrequest[count + 8]);
				types.put("split_kmAnteil1", splitrequest[count + 9]);
				types.put("split_kmAnteil2", splitrequest[count + 10]);

				values.add(types);
			}
			count = count + 11;

		}
		// When the customer has no types, the type step is skipped. The customer is broadcast with
		// NULL type fields, pickedtype is cleared and the activity finishes.
		if (gottypes == 0) {
			funk.savetoprefs("pickedtype", "", this);	
						
			Intent intent = new Intent();
			intent.setAction("com.example.printer.rechnung");
			intent.putExtra("viewdata", "RECHNUNGKUNDE|" + kundenname + "|"
					+ mwst.replace("%", "") + "|NULL|NULL|NULL");
			intent.setPackage(getPackageName());
			sendBroadcast(intent);

			Kunden.this.finish();
		}
		gottypes = 0;
		// Uses the same layout as the customer list. Only Bezeichnung and MWST_Betrag are
		// displayed, and the other keys are read on click.
		kundenartadapter = new SimpleAdapter(this, values,
				R.layout.art_der_fahrt_layout, new String[] { "Bezeichnung",
						"MWST_Betrag", "id", "MWST", "hidden", "hiddenkosten", "is_split",
						"split_Mwst_1", "split_Mwst_2", "split_kmAnteil1", "split_kmAnteil2" }, new int[] {
						R.id.textView1, R.id.textView2 }) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				// The background set here is overwritten below by the is_split check, so only the
				// white text marks the selected row.
				if (position == clicked2) {
					view.setBackgroundColor(Color.parseColor("#336600"));
					TextView text1 = (TextView) view
							.findViewById(R.id.textView1);
					TextView text2 = (TextView) view
							.findViewById(R.id.textView2);

					text1.setTextColor(Color.WHITE);
					text2.setTextColor(Color.WHITE);
				} else {
					view.setBackgroundColor(Color.WHITE);
				}
				String is_split = (String) ((HashMap<String, Object>) Kunden.this.kundenartadapter
						.getItem(position)).get("is_split");
				System.out.println("is split === " + is_split);
				// Split types are drawn light green, and all other rows end up white.
				if (is_split.equals("True")) {
					view.setBackgroundColor(Color.parseColor("#72BA72"));
				} else {
					view.setBackgroundColor(Color.WHITE);
				}

				System.out.println("Wieder in View in typ");

				return view;
			}
		};

		kundenartlistView.setAdapter(kundenartadapter);
		kundenartlistView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int arg2, long arg3) {
				clicked2 = arg2;
				String Typ = ((TextView) view.findViewById(R.id.textView1))
						.getText().toString();
				String mwst_betrag = ((TextView) view
						.findViewById(R.id.textView2)).getText().toString();
				HashMap<String, Object> obj = (HashMap<String, Object>) Kunden.this.kundenartadapter
						.getItem(arg2);

				String id = (String) obj.get("id");
				String MWST = (String) obj.get("MWST");
				String versteckt = (String) obj.get("hidden");
				String verstecktkosten = (String) obj.get("hiddenkosten");
				String is_split = (String) obj.get("is_split");
				String split_Mwst_1 = (String) obj.get("split_Mwst_1");
				String split_Mwst_2 = (String) obj.get("split_Mwst_2");
				String split_kmAnteil1 = (String) obj.get("split_kmAnteil1");
				String split_kmAnteil2 = (String) obj.get("split_kmAnteil2");
				
				functions funk = new functions();
				// pickedtype is saved before branching, so it is set on every type click.
				funk.savetoprefs("pickedtype", id, Kunden.this);
				// Split types hand their four split fields to Splitdrive_Customer. The hidden
				// branch passes the stored hidden cost. The other branch passes the displayed
				// amount with ".-" removed; for a percentage type this is text like "8%".
				if(is_split.equals("True")){					
					
					if(versteckt.equals("True")){	
			
						Intent intent = new Intent(Kunden.this, Splitdrive_Customer.class);
						Bundle b = new Bundle();
						b.putString("split_Mwst_1", split_Mwst_1);
						b.putString("split_Mwst_2", split_Mwst_2);
						b.putString("split_kmAnteil1", split_kmAnteil1);
						b.putString("split_kmAnteil2", split_kmAnteil2);
						b.putString("id", id);
						b.putString("verstecktkosten", verstecktkosten.replace(".-", ""));
						b.putString("kundenname", kundenname);
						
						b.putString("Typ", Typ);
						b.putString("versteckt", "True");
						intent.putExtras(b);
						startActivity(intent);
						Kunden.this.finish();					
						
					}else{
						Intent intent = new Intent(Kunden.this, Splitdrive_Customer.class);
						Bundle b = new Bundle();
						b.putString("split_Mwst_1", split_Mwst_1);
						b.putString("split_Mwst_2", split_Mwst_2);
						b.putString("split_kmAnteil1", split_kmAnteil1);
						b.putString("split_kmAnteil2", split_kmAnteil2);
						b.putString("id", id);
						b.putString("verstecktkosten", mwst_betrag.replace(".-", ""));
						b.putString("kundenname", kundenname);
						
						b.putString("Typ", Typ);
						b.putString("versteckt", "False");
						intent.putExtras(b);
						startActivity(intent);
						Kunden.this.finish();					
						
					}
					
					
				}else{
					kundenartadapter.notifyDataSetChanged();
					Intent intent = new Intent();
					intent.setAction("com.example.printer.rechnung");
					// A "%" in the row text marks percentage mode, which covers hidden types and
					// types with zero or unparseable amounts. In that mode the shown rate also
					// replaces tempproz.
					if (mwst_betrag.contains("%")) {
						funk.savetoprefs("tempproz",
								mwst_betrag.replace("%", ""), Kunden.this);
						
						if(versteckt.equals("True")){
							// Hidden types add "hidden" and the hidden cost as two extra fields
							// after the type name.
							intent.putExtra("viewdata", "RECHNUNGKUNDE|" + kundenname + "|"
									+ mwst.replace("%", "") + "|Prozent|"
									+ mwst_betrag.replace("%", "") + "|" + Typ + "|hidden|" + verstecktkosten);
							
						}else{
							intent.putExtra("viewdata", "RECHNUNGKUNDE|" + kundenname + "|"
									+ mwst.replace("%", "") + "|Prozent|"
									+ mwst_betrag.replace("%", "") + "|" + Typ + "|unhidden|");
							
						}
					} else {
						// Amount mode sends the amount without ".-" and the MWST value from field
						// 3 in the last field.
						intent.putExtra("viewdata", "RECHNUNGKUNDE|" + kundenname + "|"
								+ mwst.replace("%", "") + "|Betrag|"
								+ mwst_betrag.replace(".-", "") + "|" + Typ + "|"
								+ MWST);
					}
					// setPackage limits delivery of the broadcast to receivers in this app's
					// package.
					intent.setPackage(getPackageName());
					sendBroadcast(intent);
					Kunden.this.finish();
				}

			}
		});

	}

	/**
	 * Clears the stored customer and broadcasts "abgebrochen|", so the receiver can treat the
	 * selection as cancelled.
	 */
	public void close(View w) {
		functions funk = new functions();
		funk.savetoprefs("pickedcustomer", "", Kunden.this);
		Intent intent = new Intent();
		intent.setAction("com.example.printer.rechnung");
		intent.putExtra("viewdata", "abgebrochen|");
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
		Kunden.this.finish();

	}

	/**
	 * Sends the chosen customer without a type, in the same format used when a customer has no
	 * types. kundenname and mwst must already have been set by a customer click.
	 */
	public void speichern(View w) {
		functions funk = new functions();
		funk.savetoprefs("pickedtype", "", Kunden.this);
		Intent intent = new Intent();
		intent.setAction("com.example.printer.rechnung");
		intent.putExtra("viewdata", "RECHNUNGKUNDE|" + kundenname + "|"
				+ mwst.replace("%", "") + "|NULL|NULL|NULL");
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
		Kunden.this.finish();

	}

}
