/*
 * Lets the user choose a radius, a reference point and a save mode, then downloads OpenStreetMap
 * data around that point through OpenStreetService. One ListView is reused for three menus (main,
 * radius, save-as). Each Show* method rebuilds three parallel lists, sets Mode and installs a
 * fresh adapter, and the item listener uses Mode to read the tapped row. Reference points come
 * back through onActivityResult and update pLat/pLng before the main list is redrawn. A successful
 * download finishes the activity with result 71 and the file title.
 */
package de.telnono.android.nav;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cz.vallenix.dotwalkerpro.R;

import java.util.ArrayList;

public class OpenStreetActivity extends Activity{
	public static class TileEntry{
  	 String DataName;
  	 boolean State;
  	 double x1;
  	 double x2;
  	 double y1;
  	 double y2;
   }	
	private ListView SelectListView;
	private ArrayAdapter<String> listAdapter ;
	private Double pLat=0.0;
	private Double pLng;
	private Double pRad;
	/**
	 * Mode 2 is never assigned; the click listener and back key only test for 0, 1 and 3.
	 */
	private int Mode=0;     //0 - main list; 1 - radius list; 3 - save-as list;
	private int RadIndex = 0;
	private int ReferenceLocation = 0;
	private String Title="OSM map";
	
	/**
	 * Radius choices indexed by RadIndex and by the cases in GetTileInf, so both must keep the
	 * same ten entries in the same order.
	 */
	double[] dRad_List= new double[] {0.05,0.1,0.2, 0.5, 1, 2, 5, 10, 20, 50};
	/**
	 * Filled with localized labels in onCreate; index 0 is device position, 1 a selected point, 2
	 * a map pick, 3 an address.
	 */
	private String[] sRef_List = new String[] {"", "", "", ""};
	private String SelectedRefPointSource = sRef_List[0];
	private boolean AsMapTile = false;
	private boolean bAddToData = false;
	 
	
	/**
	 * PointList, CmdList and ChkList are parallel: entry n of each describes row n of the list,
	 * and AddCommandOpt and ClearAdapterOpt keep them the same length.
	 */
	private ArrayList<String> PointList = new ArrayList<String>();	
  private ArrayList<Integer> CmdList = new ArrayList<Integer>();

	private ArrayList<Integer> ChkList = new ArrayList<Integer>();
	
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_open_street);
		SelectListView = (ListView) findViewById(R.id.SelectListView);
		
		Bundle extras = getIntent().getExtras();
  	 if (extras != null) {
  		String sTitle=extras.getString("Title");
  		// With extras, "Lat", "Lng" and "Rad" must all be parseable numbers or parseDouble throws;
  		// "Rad" is later overwritten when ShowMainList sets pRad from RadIndex.
  		Title=sTitle.trim()+" map";
	 		pLat=Double.parseDouble(extras.getString("Lat"));
	 		pLng=Double.parseDouble(extras.getString("Lng"));
	 		pRad=Double.parseDouble(extras.getString("Rad"));
  	 }
    else {
    	pLat=XmlPullParsing.currentLat;
    	pLng=XmlPullParsing.currentLng;
    }  
  	 AsMapTile=Settings.MapTiles;
 		sRef_List[0]=getString(R.string.ptloc_fromPos);
 		sRef_List[1]=getString(R.string.selpoint_navigate_selectedpoint);
 		sRef_List[2]=getString(R.string.ptloc_fromMap);
 		sRef_List[3]=getString(R.string.ptloc_fromAddress);
 		SelectedRefPointSource = sRef_List[ReferenceLocation]; 		
  	 
  	 
  	 SelectListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
       @Override
       public void onItemClick(AdapterView<?> arg0, View arg1,
               int arg2, long arg3)
       {
      	 // CmdList maps the row position to a command; in the radius list rows can start at index
      	 // 3, so row 0 then means radius index 3, not 0.
      	 int SelIndex=CmdList.get(arg2); 
          if (Mode==0) {
          	switch (SelIndex) {
          	case 0: 
          		ShowRadList();
          		break;
          	case 1: 
          		GetPointLocation();
          		break;
          	case 2:
          		ShowSaveAsList();
          		break;
          	case 3: 
          		sendRequest(pLat,pLng,pRad);
          		break;
          	}
          }	 
          else if (Mode==1) {
           	RadIndex=SelIndex;
           	if (Settings.MapTiles)
           		Settings.OSMapTileRadiusIndex = RadIndex;
           	else
           	  Settings.OSMapRadiusIndex = RadIndex;
           	ShowMainList();
          }
          else if (Mode==3) {
          	// Command 1 is "new", command 2 is "add"; adding needs a non-empty
          	// XmlPullParsing.DataFile, otherwise a toast is shown and bAddToData keeps its
          	// previous value.
          	if (CmdList.get(arg2)==1) {
          		bAddToData = false;
          	}
            else {
            	if (XmlPullParsing.DataFile.length()> 0)
            		bAddToData = true;
            	else {
            		Common.toastMessage(getString(R.string.app_noroute));
            	} 	
            }	
           	ShowMainList();
          }	
      } 
  	 });
  	// Tile mode and plain data mode keep separate remembered radius indexes in Settings, matching
  	// the writes in the Mode 1 branch.
  	if (Settings.MapTiles)
  		RadIndex = Settings.OSMapTileRadiusIndex;
  	else
  		RadIndex = Settings.OSMapRadiusIndex;
  	ShowMainList();
  	 

	}
	
	private void ShowMainList(){
		setTitle(getString(R.string.app_open_street));
		ClearAdapterOpt();
		String sTmp;
		// Derives the radius from the stored index, e.g. RadIndex 4 gives 1 and RadIndex 5 gives 2
		// in dRad_List.
		pRad=dRad_List[RadIndex];
		
		sTmp = getString(R.string.app_open_street_radius) + ": \n"+ Common.GetDistanceInfo(pRad,true,false) + ", " + GetTileInf(RadIndex);
		AddCommandOpt(sTmp, 0,-1);
		
		sTmp = getString(R.string.selpoint_navigate_origin) + ": \n" + SelectedRefPointSource;
		AddCommandOpt(sTmp, 1,-1);
		
		sTmp = getString(R.string.compassedit_layout_save) + ": \n" + ((bAddToData)? getString(R.string.db_menu_add) :getString(R.string.db_menu_new));
		AddCommandOpt(sTmp, 2,-1);
		// The download row is the only one passing 20 in the check column; the others pass -1.
		AddCommandOpt(getString(R.string.map_download), 3,20);
		Mode=0;
		SetAdapterOpt();
	}
	private void ShowSaveAsList(){
		setTitle(getString(R.string.compassedit_layout_save));
		ClearAdapterOpt();
		AddCommandOpt(getString(R.string.db_menu_new), 1,-1);
		AddCommandOpt(getString(R.string.db_menu_add), 2,-1);
		
		Mode=3;
		SetAdapterOpt();
	}
	private void ShowRadList(){
  	ClearAdapterOpt();
		setTitle(getString(R.string.app_open_street_radius));
		String TileInf = "";
		int FromDist = 0;
  	// In tile mode the first three radii are not offered, so the list starts at 0.5 (index 3).
  	if (Settings.MapTiles)
  		FromDist = 3;
		for (int i=FromDist; i<10; i++) {
			TileInf = GetTileInf(i);
			if (TileInf.length() > 0)
				TileInf = ", " + TileInf;
			AddCommandOpt(Common.GetDistanceInfo(dRad_List[i],true,false) + TileInf,i,-1);
		}
		Mode=1;    
  	SetAdapterOpt();
	}

  private void GetPointLocation()
  {
  	Intent PointLocationIntent;
  	PointLocationIntent=new Intent(this,PointLocationActivity.class);
  	PointLocationIntent.putExtra("Mode", 1);
  	PointLocationIntent.putExtra("Lat",Double.toString(XmlPullParsing.currentLat));
  	PointLocationIntent.putExtra("Lng",Double.toString(XmlPullParsing.currentLng));
  	PointLocationIntent.putExtra("title",getString(R.string.selpoint_navigate_origin));
 		
  	// Request code 1; PointLocationActivity reports back through the resultCode cases handled in
  	// onActivityResult.
  	startActivityForResult(PointLocationIntent,1);
  }  
  
  
	private void sendRequest(Double lat, Double lng, Double Rad) {
		
		// Exactly 0,0 is taken as "no location known", so no request is made and a toast is shown.
		if (lat==0 && lng==0) {
			Common.toastMessage(getString(R.string.app_no_location));
			return;
		}
		else {
			// When appending to existing data the title is cleared, and this empty Title is what
			// onSuccess returns as "OSMFile".
			if (bAddToData==true)
				Title = "";
		  OpenStreetService getPoiTask = new OpenStreetService(OpenStreetActivity.this,Title,Boolean.valueOf(true),"",Boolean.valueOf(AsMapTile),lat,lng,Rad,onResponseListener);
		  getPoiTask.execute("",Integer.toString(200));
	  }	

	  
		
	}
	protected OpenStreetService.OnOsmResponseListener onResponseListener = new OpenStreetService.OnOsmResponseListener() {
		 @Override
		 public void onSuccess(String message) {
			if (AsMapTile){
				OpenStreetActivity.this.finish();
			}
			Intent data=new Intent();
			data.putExtra("OSMFile", Title);
			// Result code 71 with the "OSMFile" extra is what the calling activity gets after a
			// download.
			OpenStreetActivity.this.setResult(71,data);
		  Log.e("OSM.ToMAin", Title);
			OpenStreetActivity.this.finish();
		}

		 @Override
		 public void onFailure(String message) {
			AlertDialog.Builder builder = new AlertDialog.Builder(OpenStreetActivity.this);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			  }
			});
		 
			// Failures keep the activity open so the user can change settings and retry.
			builder.setMessage(getString(R.string.ptloc_err_connection) + ": " + message);
			builder.show();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("OSM.ret",Integer.toString(resultCode));
  	boolean bTmp=false;
	  switch (resultCode) {
	  // Coordinates arrive as scaled integers and are divided by 1e6, e.g. 50123456 becomes
	  // 50.123456; the source label and list change only when "PointClicked" is true.
	  case 1: 
					if (data.hasExtra("Lat")) {
						pLat=data.getExtras().getDouble("Lat");
						pLng=data.getExtras().getDouble("Lng");
						pLat=pLat/1e6;
						pLng=pLng/1e6;
  	 				bTmp=data.getExtras().getBoolean("PointClicked");
  	 				if (bTmp){
  	 					ReferenceLocation = 2;
  	 			 		SelectedRefPointSource = sRef_List[ReferenceLocation];
  	 			 		ShowMainList();
  	 				}
					}
	  			break;
	  case 6: 
  	 		if (data.hasExtra("Sel")) {
  	 			int SelPoint=data.getExtras().getInt("Sel");
  	 			// "Sel" is an index into the loaded point lists, whose entries are parsed back
  	 			// from their string form.
  	 			pLat=Double.parseDouble(XmlPullParsing.Point_Lat.get(SelPoint).toString());
  	 			pLng=Double.parseDouble(XmlPullParsing.Point_Lng.get(SelPoint).toString());
  	 	 		ReferenceLocation = 1;
  	 	 		SelectedRefPointSource = sRef_List[ReferenceLocation];
  	 	 		ShowMainList();
        } 			
	  	break;
		case 9:
			
  	 		// Here Lat and Lng come as strings, and the caller supplies its own source text
  	 		// instead of an entry from sRef_List.
  	 		if (data.hasExtra("Lat")) {
  	  		double RetLat = Double.parseDouble(data.getExtras().getString("Lat"));
  	  		double RetLng = Double.parseDouble(data.getExtras().getString("Lng"));
 	  			final String SourceDescription = data.getExtras().getString("SourceDescription");
 	  			pLat = RetLat;
 	  			pLng = RetLng;
 	  			SelectedRefPointSource = SourceDescription;
  	 	 		ShowMainList();
  	 		}
  	  break;
	  }
	}	

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) 
  {
      if (keyCode == KeyEvent.KEYCODE_BACK) {	
      	// From the radius or save-as list, Back returns to the main menu instead of leaving the
      	// activity.
      	if (Mode>0) { 
      		ShowMainList();
      		return true;
      	}
        Intent data=new Intent();
        setResult(RESULT_OK, data);
        finish();
  	  }
  	  return super.onKeyDown(keyCode,event);  
  }
	
  /**
   * Maps a radius index to a localized tile-count label, e.g. index 5 gives 16 tiles; outside tile
   * mode it returns an empty string, which ShowRadList uses to omit the separator.
   */
  private String GetTileInf(int RadIndex){
  	String RetVal = "";
  	if (AsMapTile) {
    	int TileCount=0;
    	switch(RadIndex){
    	case 0:     	
    		TileCount = 1;
    		break;
    	case 1:     	
    		TileCount = 1;
    		break;
    	case 2: 
    		TileCount = 1;
    		break;
    	case 3:
    		TileCount = 1;
    		break;
    	case 4:
  			TileCount = 4;
    		break;
    	case 5:
    		TileCount = 16;
    		break;
    	case 6:
    		TileCount = 90;
    		break;
    	case 7:
    		TileCount = 342;
    		break;
    	case 8:
    		TileCount = 1368;
    		break;
    	case 9:
    		TileCount = 8460;
    		break;
  	  }
    	Resources res = getResources();
    	RetVal = res.getQuantityString(R.plurals.tiles_count, TileCount, TileCount);
  	}	
  	return RetVal;
	}
	
  /**
   * A new adapter is built over the freshly filled lists each time, so it must run after all
   * AddCommandOpt calls for a menu.
   */
  private void SetAdapterOpt(){
  	listAdapter = new ListArrayAdapterOptions(this, PointList, ChkList);
  	SelectListView.setAdapter(listAdapter);
  } 
  private void ClearAdapterOpt(){
  		PointList.clear();  
  		CmdList.clear();
  		ChkList.clear();
  }	
  private void AddCommandOpt(String Title, int CmdIndex, int Check) {
		PointList.add(Title);
		CmdList.add(CmdIndex);
		ChkList.add(Check);
  }	
}
