/*
 * Lets the user choose a point's latitude and longitude from one of several sources and returns
 * them to the calling activity. Each source is another activity started for a result, and
 * onActivityResult dispatches on its result code, sometimes chaining further activities before
 * finish() is reached. Sources include a map, the current position, a POI list, stored points, a
 * text search and geocoding an address through CloudService. Search criteria, search results and
 * imported points are exchanged through static fields of XmlPullParsing. The chosen position is
 * held in the two EditText fields, and finish() packs them into the result only if
 * SourceDescription was set.
 */
package de.telnono.android.nav;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;

import cz.vallenix.dotwalkerpro.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PointLocationActivity extends Activity {
	
	private String SelAddress="";
	/**
	 * Acts as the "have a result" flag: finish() returns data only when this is non-empty.
	 * "importsel" marks points copied into Data_Points.
	 */
	private String SourceDescription = "";
	
	private String SearchTitle = ""; //posledni hodnota vyhledavani
	private String SearchDesc = "";
	
	/**
	 * Filled only by the stored-point sources (codes 71); otherwise it is returned empty.
	 */
	private String PointDescription = "";
	
	private EditText text_Lat;
    private EditText text_Lng;
    /**
     * Set in onCreate for the importpoints client; it suppresses taking a single point in the code
     * 71 branch and is passed on to the search list.
     */
    private boolean ImportPointsMode = false;


	
    /**
     * Geocodes the address asynchronously; the answer arrives in onGetLocResponseListener under
     * the task code "address", which that listener checks.
     */
    private void GetAddress(String MyAddress) {
		CloudService CloudTask = new CloudService(this,"address", getString(R.string.get_address),onGetLocResponseListener );
		CloudTask.execute(Common.GetAddressToLocUrl(MyAddress),"200");
    }
	
	
    /**
     * Takes only the first geocoder result: its formatted_address becomes SourceDescription and
     * geometry.location fills the fields. Invalid JSON leaves an empty object, so getJSONArray
     * throws and Success stays false; an empty results array likewise skips the loop. Every path
     * ends in finish().
     */
    protected CloudService.OnCloudResponseListener onGetLocResponseListener = new CloudService.OnCloudResponseListener() {
		public void onSuccess(String TaskCode, String message) {
			
			boolean Success = false;
			if (TaskCode.contentEquals("address")) {
				JSONObject jsonObject = new JSONObject();
				// A parse failure is only logged; the empty object makes the next block fail
				// quietly.
				try {
					jsonObject = new JSONObject(message);
				} catch (JSONException e) {e.printStackTrace();}
				
				int i;
				try {
					JSONArray jArray = jsonObject.getJSONArray("results");
					
					for(i=0;i<jArray.length();i++) 
					{
					  JSONObject json_data = jArray.getJSONObject(i);
					  String jsonAddress = json_data.getString("formatted_address");
					  JSONObject geometry = json_data.getJSONObject("geometry");
					  JSONObject location = geometry.getJSONObject("location");
					  String lat = location.getString("lat");
					  String lng = location.getString("lng");
					  SourceDescription = jsonAddress;
					  text_Lat.setText(lat);
		 			  text_Lng.setText(lng);
		 			  Success = true;
		 			  break; //jen 1. nalez
					}
				} catch (JSONException e) {}
			}
			if (!Success) Common.toastMessage(getString(R.string.ptloc_err_geocoder));
			finish(); //zpet na nadrazenou aktivitu
		}

		// Connection errors also close the activity; SourceDescription is unchanged, so a result
		// is returned only if an earlier source had set it.
		public void onFailure(String message) {
			Common.toastMessage(getString(R.string.app_connectionerr));
			finish();
		}
	};
   

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_point_location);
        
        setTitle(getString(R.string.editpoint_location));
    
        text_Lat = (EditText) findViewById(R.id.edit_Lat);
        text_Lng = (EditText) findViewById(R.id.edit_Lng);
        
        text_Lat.setTextSize(Settings.TextSize);
        text_Lng.setTextSize(Settings.TextSize);

        Bundle extras = this.getIntent().getExtras();
        // Lat and Lng from the caller prefill the fields, so returning without choosing keeps the
        // caller's values.
        if (extras != null) {
        	text_Lat.setText(extras.getString("Lat"));
            text_Lng.setText(extras.getString("Lng"));
            
            if (extras.containsKey("clientid") && (extras.getString("clientid").equals("importpoints"))) { //import bodu do Data_Points
            	ImportPointsMode = true;
            	int Action = extras.getInt("Mode"); //8=demo 9=all 10=custom
                if (Action == 8) PointFromData(2,extras.getString("clientid"));
                if (Action == 9) PointFromData(1,extras.getString("clientid")); //vse z Data_Points
                if (Action == 10)  ShowPointSearchDialog();
                // Import mode skips the selection menu below; its later results come back through
                // onActivityResult.
                return;
            } 
        }
	    // **************** navazne vyberove menu
	    final Intent intentPoints = new Intent(this, SelectPointActivity.class); 
	    if (extras != null) {  
	    	if (extras.containsKey("title")) intentPoints.putExtra("Title", extras.getString("title"));
	    	if (extras.containsKey("clientid")) intentPoints.putExtra("clientid", extras.getString("clientid")); //pro SelectPointActivity
	    } 
		// Mode 32 makes SelectPointActivity answer with result code 32, handled by the switch in
		// onActivityResult.
		intentPoints.putExtra("Mode", 32);		  
	    startActivityForResult(intentPoints, 0);
	}
	                

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("PtLoc","onActRes "+Integer.toString(resultCode));
		// Code 13 is the only result that does not reach the closing finish(): it stores the
		// filter in XmlPullParsing and starts the "seek" DataService, whose answer reaches
		// onResponseListener. All other codes fall into the else block that ends with finish().
		if (resultCode == 13 && data.hasExtra("filter")) { //filtr 
  				SearchTitle = data.getExtras().getString("filter");
  				SearchDesc = data.getExtras().getString("filterdesc");
  				XmlPullParsing.SeekTitle = SearchTitle;
  				XmlPullParsing.SeekDesc = SearchDesc;
   		  	    DataService SeekDataTask = new DataService("seek", onResponseListener);
   		  	    SeekDataTask.execute(new String[] {});
		} else {
			// Code 1029 comes back from SearchListActivity started by ShowSeekResult; Sel indexes
			// XmlPullParsing.POI_Points.
			if (resultCode == 1029) { //vyber vyhledaneho bodu (filtr)
				if (data.hasExtra("Sel")) {
					int Sel = data.getExtras().getInt("Sel");
					Log.e("PtLoc","****onActRes.SEL "+Integer.toString(Sel));
	   		    	if (Sel > -1) { //jednoduchy vyber
	        			double Lat = XmlPullParsing.POI_Points.get(Sel).Lat;
	        			double Lng = XmlPullParsing.POI_Points.get(Sel).Lng;			        			 
	        			text_Lat.setText(Double.toString(Lat));
	 					text_Lng.setText(Double.toString(Lng));
	 					
	 					XmlPullParsing.AddPoiPointToData(Sel); //prenos do Data_Points
						SourceDescription = "importsel"; //kontrolni hodnota, ulozi do Data_Points
	 					XmlPullParsing.Dirty = true; //je tu to v Data_Points zrejme zmenene
	 	                   
	 			     }
	   		    	// Adds every flagged point to Data_Points; SourceDescription is set only if at
	   		    	// least one was selected, otherwise finish() returns no data.
	   		    	if (Sel == -2) { //s vyberem
	   		    		boolean isSelection = false;
	   		    		for (int i = 0;i<XmlPullParsing.POI_Points.size();i++) 
	   		    			if (XmlPullParsing.POI_Points.get(i).GetSelected()) {
	   		    				isSelection = true;
	   		    				Log.e("**Add",XmlPullParsing.POI_Points.get(i).Title);
	   		    				XmlPullParsing.AddPoiPointToData(i); //prenos do Data_Points
	   		    			}
	   		    		if (isSelection) {
		    		    	SourceDescription = "importsel";
		 					XmlPullParsing.Dirty = true; //je tu to v Data_Points zrejme zmenene
	   		    		}
	   		    	}
				}
			}
		if ((resultCode == 32) && data.hasExtra("Sel")) { //navazne vyberove menu aktivity Point address
  			int Sel = data.getExtras().getInt("Sel");
  			
	   		// Cases 1, 2, 4, 5, 6 and 8 start another activity and return, keeping this one open
	   		// for its result; case 3 breaks and reaches finish(); case 7 only records the source
	   		// and returns.
	   		switch (Sel) {
		        	case 1:	{//get location from map
		                final Intent Loc = new Intent(this, NewRouteActivity.class); 
		                Loc.putExtra("Mode", 5);
		                startActivityForResult(Loc,1);  //Loc.Parent=PointLoc
		                return;
	         		}
		        	case 2: { //get from current map view
		        		final Intent MapIntent = new Intent(this, MapActivity.class); 
		        		MapIntent.putExtra("Mode", 3);
		    	        // The map expects integer micro-degrees, for example 50.087 becomes
		    	        // 50087000. If either field does not hold a parseable number, both are
		    	        // sent as 0.
		    	        int GpX = 0, GpY = 0;
		    	        try {
		    	        	int x = (int)(Double.parseDouble(text_Lat.getText().toString())*1E6);
		    	        	int y = (int)(Double.parseDouble(text_Lng.getText().toString())*1E6);
		    	        	GpX = x;
		    	        	GpY = y;
		    	        } catch (NumberFormatException e) {}
		    	        MapIntent.putExtra("GpX", GpX); //OSM WP na mape
						MapIntent.putExtra("GpY", GpY);
						MapIntent.putExtra("GpX0", 0);
						MapIntent.putExtra("GpY0", 0);
		   		        startActivityForResult(MapIntent,1);
	        			return;
		    		}
		        	// A zero latitude or longitude is treated as no fix available.
		        	case 3:	if (Common.Lat!=0 && Common.Lng!=0) { //get current location
			        			text_Lat.setText(Double.toString(Common.Lat));
					        	text_Lng.setText(Double.toString(Common.Lng));
							    SourceDescription = getString(R.string.ptloc_fromPos);
		                    } else Common.toastMessage(getString(R.string.app_no_location));
		                    break; 
		        	case 4: //list of common POIs
		        		final Intent POI = new Intent(this, GooglePOIActivity.class);
		        		POI.putExtra("ReturnLoc", " ");
		   		        startActivityForResult(POI,0);
		        		return;
	
		        	case 5: PointFromData(2,""); //demo: select 1 point
		        			return;
		        	case 6: PointFromData(1,""); //all Data_Points
		        			return;
		        	case 7: SourceDescription = getString(R.string.ptloc_fromLatLng); //Lat Lng je jiz doplneno soucasne
		        			return;
		        	case 8: ShowPointSearchDialog(); //filters for all Data_Points
		        			return;
	    		}
			
		    }
		// NewRouteActivity and MapActivity, both started with request 1, report here; coordinates
		// come back in micro-degrees, so 50087000 divides to 50.087.
		if (resultCode == 1) { //vysledek volane aktivity NewRoute
			if (data.hasExtra("Lat")) {
				if (data.getExtras().getBoolean("PointClicked")) { //get location from map
					SourceDescription = getString(R.string.ptloc_fromMap);
					double Lat = data.getExtras().getDouble("Lat");
					double Lng = data.getExtras().getDouble("Lng");
					Lat = Lat/1E6;
					Lng = Lng/1E6;
					text_Lat.setText(Double.toString(Lat));
					text_Lng.setText(Double.toString(Lng));
				}
			}
		}
		// Code 8 carries an address from GooglePOIActivity. With a non-empty address and a
		// network, geocoding starts and the activity waits for it; in every other case it
		// finishes.
		if (resultCode == 8) { //predana adresa - get location from address 
  			if (data.hasExtra("address")) { 
  				SelAddress = data.getExtras().getString("address");
  				if (SelAddress.length()!= 0) {
  					if (isNetworkAvailable()) {
  						Log.e("**PointLoc.GetAddress:",SelAddress);
  						GetAddress(SelAddress);
  						return;
  					}
  					else Common.toastMessage(getString(R.string.ptloc_err_connection));
  				}
  				else Common.toastMessage(getString(R.string.ptloc_err_address));
  			}
  		    finish();
		}
		
		if (resultCode == 70) { //get location from point name
			if (data.hasExtra("Lat")) {
				SourceDescription = data.getExtras().getString("Title");//Title of the Waypoint
				double Lat = data.getExtras().getDouble("Lat");
				double Lng = data.getExtras().getDouble("Lng");
				text_Lat.setText(Double.toString(Lat));
				text_Lng.setText(Double.toString(Lng));
			}
		}

		// With Lat present a single point was chosen. Without it the selection lives in
		// XmlPullParsing.Sel_Points and only the first selected entry is used, and only outside
		// import mode.
		if (resultCode == 71) { //get location from points
			if (data.hasExtra("Lat")) {
				SourceDescription = data.getExtras().getString("Title");//Title of the Waypoint
				PointDescription = data.getExtras().getString("Desc");//Description of the Waypoint
				double Lat = data.getExtras().getDouble("Lat");
				double Lng = data.getExtras().getDouble("Lng");
				text_Lat.setText(Double.toString(Lat));
				text_Lng.setText(Double.toString(Lng));
				
			} else { //selection from the list of all demo points
				// "importsel" is the fallback, and stays when points are imported (ImportSel has
				// added them). Otherwise it is replaced by the title of the first selected point.
				SourceDescription = "importsel"; //kontrolni hodnota, ulozi do Data_Points
				for (XmlPullParsing.PointEntry p : XmlPullParsing.Sel_Points)
				  if (p.Selected && !ImportPointsMode) { //jen 1. vybrany bod
					SourceDescription = p.Title;	
					PointDescription = p.Description;
					double Lat = p.Lat;
					double Lng = p.Lng;
					text_Lat.setText(Double.toString(Lat));
					text_Lng.setText(Double.toString(Lng));
					break;
				  }
			}
		}
		finish(); //zpet na nadrazenou aktivitu
	  }
      }

	/**
	 * Par picks the data set for SelectDataPoint (1 all points, 2 a selection); ClientRequest is
	 * passed on as given, empty from the menu.
	 */
	private void PointFromData(int Par, String ClientRequest) {
		final Intent SelPoint = new Intent(this, SelectDataPoint.class);
		SelPoint.putExtra("DataTypeIndex", Par); //1 = vse, 2 = vybrany
		SelPoint.putExtra("ClientRequest", ClientRequest); //nazev klienta
	    startActivityForResult(SelPoint,0);	 								
	}
	
	/**
	 * Prefills the filter dialog with the last search so repeated searches start from it; the
	 * dialog answers with code 13.
	 */
	private void ShowPointSearchDialog() {
		final Intent Filter = new Intent(this, PointFilterActivity.class); //filtr	                           		    
	    Filter.putExtra("Mode", 1);
	    Filter.putExtra("Dialog", getString(R.string.openroute_menu_search));
	    Filter.putExtra("Title", SearchTitle);
	    Filter.putExtra("Desc", SearchDesc);
	    
	    startActivityForResult(Filter,0);
	} 
    
	/**
	 * Result code 9 carries the coordinates as the text of the fields, so the caller receives
	 * strings, possibly unparsable, not numbers.
	 */
	@Override
    public void finish() {
    	if (SourceDescription.length() > 0) { //ukoncovaci predavaci blok
    		Intent data = new Intent(); 
        	data.putExtra("Lat", text_Lat.getText().toString());
        	data.putExtra("Lng", text_Lng.getText().toString());
        	data.putExtra("SourceDescription", SourceDescription);
        	data.putExtra("PointDescription", PointDescription);
        	setResult(9, data);
        }
    	super.finish();
    }
	
	/**
	 * True only when an active network exists and reports itself connected; a null NetworkInfo
	 * means no network.
	 */
	private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
    
	/**
	 * Runs after the "seek" task has filled POI_Points; the list is sorted against the current
	 * position, and a pick returns as code 1029.
	 */
	private void ShowSeekResult() {
		if (XmlPullParsing.POI_Points.size() == 0) Common.toastMessage(getString(R.string.app_searchend));
		else {																				
			final Intent SearchListIntent = new Intent(this, SearchListActivity.class); // **** SearchListActivity - list ****
	    	SearchListIntent.putExtra("Title",getString(R.string.selpoint_points));
	    	SearchListIntent.putExtra("RefLat", Common.Lat); //aktualni poloha jako referencni pro razeni
	    	SearchListIntent.putExtra("RefLng", Common.Lng);	
	    	SearchListIntent.putExtra("SelectMapPoint", true); //vysledky pro vyber z PtLoc
	    	if (ImportPointsMode) SearchListIntent.putExtra("ImportPointsMode", true);
	    	startActivityForResult(SearchListIntent,1);
	    }
	}
	
	//      -- obsluha vysledku
	protected  MapService.OnResponseListener onResponseListener = new MapService.OnResponseListener() {
	  	      // Busy is cleared before the result list opens; any message without "seek" is
	  	      // ignored.
	  	      public void onSuccess(String message) {
	  	    	if (message.contains("seek")) { //search
	  	    		XmlPullParsing.Busy = false; //uvolni Busy po rozparsovani XMLka       	    		
	  	    		ShowSeekResult();	
	  	    	} 
	  	      }

	  	      public void onFailure(String message) {
	  	      }
	  	   };
}
