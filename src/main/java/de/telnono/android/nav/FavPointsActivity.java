/*
 * Lists the favourite points in XmlPullParsing.Fav_Points, each with its distance and heading from
 * the last known position, and lets the user search, sort, select or act on a point. FillList
 * rebuilds NearestList from all favourites, filters it by the search strings and fills two
 * parallel lists: PointList holds the row text and ItemIndex maps each row back to its Fav_Points
 * index. A tap or long tap stores that index in PointRef and opens SelectPointActivity as a
 * command menu, and onActivityResult then runs the chosen command on PointRef. Several commands
 * end the activity with a result code for its caller.
 */
package de.telnono.android.nav;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cz.vallenix.dotwalkerpro.R;

import java.io.File;
import java.util.ArrayList;

public class FavPointsActivity extends Activity {
	
	private ListView SelectListView;
	/**
	 * Fav_Points index of the point whose menu was last opened; every menu command in
	 * onActivityResult acts on it, so it must be set before ShowContextMenu runs.
	 */
	private int PointRef = 0;
	/**
	 * Maps a list row position to a Fav_Points index; kept parallel to PointList, and both are
	 * cleared together before every refill because FillList only appends.
	 */
	private ArrayList<Integer> ItemIndex = new ArrayList<Integer>();

	private ArrayList<String> PointList = new ArrayList<String>();
	/**
	 * Set when the launching intent has a ShowContext key; only then does a long click open the
	 * menu.
	 */
	private boolean bShowContext = false;
	private Menu menu;
	/**
	 * Search filters from PointFilterActivity, stored lowercase; an empty string means that field
	 * is not filtered.
	 */
	private String SearchTitle = "";
	private String SearchDesc = "";
	/**
	 * Cleared in onCreate when the stored current or previous movement coordinates are both zero,
	 * which drops distance or heading from the rows and hides the distance sort item.
	 */
	boolean LocationOK = true;
	boolean HeadingOK = true;
	boolean WedgeFilter = false;
	/**
	 * Returned with result code 6 to say the copy target was a route file rather than a database
	 * path.
	 */
	private boolean bRouteDest = false;
	/**
	 * When the intent has a ReturnLoc key, a plain tap returns the point to the caller instead of
	 * opening the menu.
	 */
	private boolean bReturnLoc = false;
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_select_point);
      getLayoutInflater().setFactory(Settings.menuFactory);
        
	    Bundle extras = getIntent().getExtras(); 
	    if (extras != null) {
	        bShowContext = extras.containsKey("ShowContext");
	    	bReturnLoc = extras.containsKey("ReturnLoc");
	    }
	    
	    // Create Listview
	    SelectListView = (ListView) findViewById(R.id.SelectListView);
	    SelectListView.setOnItemClickListener(
	        new AdapterView.OnItemClickListener() {
		      @Override
		      public void onItemClick(AdapterView<?> parent, View itemView, int position, long id){
		    	// position counts filtered, sorted rows, so ItemIndex is needed to turn it into
		    	// the Fav_Points index.
		    	if (bReturnLoc) {   
			    	// Exit this activity and return the selected point
		    		SelectPoint(ItemIndex.get(position));
		    	}
		    	else {
		    		PointRef = ItemIndex.get(position);
				    ShowContextMenu();
		    	}
			 }
		   });
	    
	    // Long click opens the context menu only when requested
	    SelectListView.setLongClickable(true);
	    SelectListView.setOnItemLongClickListener(
		       new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View itemView, int position, long id) {
					if (bShowContext) {
						Common.VibrateContext();
						PointRef = ItemIndex.get(position); 
						ShowContextMenu();
					}
				    // Returning true consumes the long click even when no menu is shown, so the
				    // plain click handler does not also fire.
				    return true;
				}});
			// Fill the List
		    if (NearestList.moveLat == 0d && NearestList.moveLng == 0d) LocationOK = false;
		    if (NearestList.moveLat_prev == 0d && NearestList.moveLng_prev == 0d) HeadingOK = false;
		    // The count in the title is the total number of favourites, not the number of rows
		    // shown after filtering.
		    setTitle(getString(R.string.pt_favourites) + " (" + Integer.toString(XmlPullParsing.Fav_Points.size()) + ")");
		    FillList(-1);
		}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		this.menu=menu;
		
	    // Menu item IDs.
	    final int SEARCH_ID = 0; 
	    final int SORTALPH_ID = 1;
	    final int SORT_ID = 2;
	    menu.add(0, SEARCH_ID, 0, getString(R.string.openroute_menu_search));
	    menu.add(0, SORTALPH_ID, 0, getString(R.string.pointlist_sort_alph));
	    // Items are addressed by position 1 and 2 here and in onPrepareOptionsMenu, so the add
	    // order must stay search, alphabetical, distance.
	    menu.getItem(1).setCheckable(true); //(toggling the state)
	    menu.add(0, SORT_ID, 0, getString(R.string.pointlist_sort));
	    menu.getItem(2).setCheckable(true); //(toggling the state)
	    
	    Settings.PrepareMenu(menu);
	    
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) { 
	       case 0: // Search 
	    	   ShowPointSearchDialog();
	    	   break;
	       case 1: // Sort
	    	   // The two sort modes exclude each other: toggling one clears the other, and with
	    	   // both off neither sort is applied in BuildNearestList.
	    	   Settings.fav_bSortAplh = !Settings.fav_bSortAplh;
	    	   Settings.fav_bSortDist = false;
	    	   UpdatePointList(-1);
	    	   break;
	       case 2: // Sort Distance
	    	   Settings.fav_bSortDist = !Settings.fav_bSortDist;
	    	   Settings.fav_bSortAplh = false;
	    	   UpdatePointList(-1);
	    	   break;  
	    }
	    return false; 
	  }
	
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
	  menu.getItem(1).setChecked(Settings.fav_bSortAplh);
	  
	  // Without a known position the distance sort item is hidden.
	  if (!LocationOK) menu.getItem(2).setVisible(false);
	  else {
	   if (Settings.fav_bSortDist) {
	    menu.getItem(2).setChecked(true);
	    // A distance sort also forces the stored alphabetical flag off.
	    Settings.fav_bSortAplh = false;
	   }
	   else menu.getItem(2).setChecked(false);
	  }
	  
	  return true;
	 }
	
	private void ShowPointSearchDialog() {
	    // Ask for point filter definition.
	    Intent intent = new Intent(this, PointFilterActivity.class);
	    // The current filters are passed so the dialog opens prefilled; its answer comes back in
	    // onActivityResult as result code 13 with the extras filter and filterdesc.
	    intent.putExtra("Mode", 1);
	    intent.putExtra("Dialog", getString(R.string.openroute_menu_search));
	    intent.putExtra("Title", SearchTitle);
	    intent.putExtra("Desc", SearchDesc);
	    startActivityForResult(intent, 0);
	}
	
	/**
	 * Empties both parallel lists, then refills them; PointIndex is the Fav_Points index to scroll
	 * to, or -1 for none.
	 */
	private void UpdatePointList (int PointIndex) {
		PointList.clear();
	    ItemIndex.clear();
      	FillList(PointIndex);
	} 
	
	/**
	 * Returns the chosen favourite to the caller with result code 71 and closes this activity.
	 */
	private void SelectPoint(int Index) {
	    // Bail out and fire select event.
	    Intent intent = new Intent();
	    intent.putExtra("Title", XmlPullParsing.Fav_Points.get(Index).Title);
	    intent.putExtra("Desc", XmlPullParsing.Fav_Points.get(Index).Description);
	    // The float coordinate goes through its string form into a double, so 48.1f arrives as
	    // 48.1 rather than the widened value 48.099998474121094.
	    intent.putExtra("Lat", Double.parseDouble(String.valueOf(XmlPullParsing.Fav_Points.get(Index).Lat)));
	    intent.putExtra("Lng", Double.parseDouble(String.valueOf(XmlPullParsing.Fav_Points.get(Index).Lng)));
	    intent.putExtra("PtIndex", Index);
	    setResult(71, intent);
	    finish();
	    return;
	}
	
	/**
	 * Builds two parallel 15-entry arrays for SelectPointActivity in mode 38: CmdArray holds the
	 * labels and IndArray the command codes, one of which comes back as Sel with result code 38.
	 */
	private void ShowContextMenu() {
		Intent intent = new Intent(this, SelectPointActivity.class);
		intent.putExtra("Mode", 38);
		
		int Index = PointRef;
		// Prepare context menu. 
		String[] CmdArray = new String[15];
		int[] IndArray = new int[15];
		String WebAddress = "", PhoneNum = "", desc = XmlPullParsing.Fav_Points.get(Index).Description;
        if (desc.length() > 0) {
        	WebAddress = Common.GetWebFromDescription (desc);
        	PhoneNum = Common.GetPhoneNumberFromDescription (desc);
        }
        IndArray[0] = 1; CmdArray[0] = (getString(R.string.track_point));
        IndArray[1] = 2; CmdArray[1] = (getString(R.string.menu_current_address));
        // Falls back to the general places label when the nearest-places string is empty.
        IndArray[2] = 3; CmdArray[2] = getString(R.string.app_google_places_nearest); if (CmdArray[2].length() == 0) CmdArray[2] = getString(R.string.app_google_places);
        IndArray[3] = 4; CmdArray[3] = (getString(R.string.router_title));
        IndArray[4] = 5; CmdArray[4] = (getString(R.string.editpoint_title));
        IndArray[5] = 6; CmdArray[5] = (getString(R.string.rem_favourites));
        // An empty label marks an entry that does not apply to this point, such as no description,
        // recording, view data, web address or phone number; its code still stays in IndArray.
        IndArray[6] = 7; CmdArray[6] = desc.length() > 0 ? getString(R.string.editpoint_description) : "";
        IndArray[7] = 8; CmdArray[7] = XmlPullParsing.Fav_Points.get(Index).Record.length() > 0 ? getString(R.string.selpoint_record) : "";
        IndArray[8] = 9; CmdArray[8] = XmlPullParsing.Fav_Points.get(Index).Views.length() > 0 ? getString(R.string.selpoint_views) : "";
        
       IndArray[9] = 10; CmdArray[9] = getString(R.string.pt_copy_route);
       IndArray[10] = 11; CmdArray[10] = getString(R.string.pt_copy_db);
       // Codes 9001 to 9003 are not handled here but passed back to the caller as result codes;
       // 9010 is handled locally.
       IndArray[11] = 9003; CmdArray[11] = WebAddress.length() > 0 ? getString(R.string.pt_web) : "";
       IndArray[12] = 9002; CmdArray[12] = PhoneNum.length() > 0 ? getString(R.string.pt_makecall) : "";
       IndArray[13] = 9001; CmdArray[13] = (getString(R.string.app_simulation));
       
       // Foursquare
       String fq = XmlPullParsing.Fav_Points.get(Index).Data;
       // Data only counts as venue data when it contains "venue"; otherwise the venue details
       // entry gets an empty label.
       if (fq.length() > 0 && fq.contains("venue") == false) fq = "";
       IndArray[14] = 9010; CmdArray[14] = fq.length() > 0 ? getString(R.string.foursquare) : "";
       
	   intent.putExtra("Title", getString(R.string.pt_favourites) + "  - " + XmlPullParsing.Fav_Points.get(Index).Title);
    	intent.putExtra("cmd",CmdArray);
    	intent.putExtra("ind",IndArray);
    	startActivityForResult(intent, 38);   	
		
	}
	
	/**
	 * Asks for confirmation with the point title put in place of %1; only the Yes button deletes
	 * PointRef, then refills the list and refreshes the count in the title.
	 */
	private void DeleteSelPoint() {
		final Dialog dialog = new Dialog(this);
	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    dialog.setContentView(R.layout.dialog_yes_no);

	    // Description headline.
	    TextView dialogText = (TextView) dialog.findViewById(R.id.text);
	    dialogText.setTextSize(Settings.TextSize);
	    dialogText.setText(getString(R.string.rem_favourites_question).replace("%1", XmlPullParsing.Fav_Points.get(PointRef).Title));
	    // Yes button
	    Button dialogButtonYes = (Button) dialog.findViewById(R.id.dialogButtonYes);
	    dialogButtonYes.setTextSize(Settings.TextSize);
	    dialogButtonYes.setOnClickListener(new View.OnClickListener() {
	      @Override
	      public void onClick(View v) {
	    	  dialog.dismiss();
	    	  DeleteFavPoint(PointRef);
	    	  UpdatePointList(-1);
	    	  setTitle(getString(R.string.pt_favourites) + " (" + Integer.toString(XmlPullParsing.Fav_Points.size()) + ")");
	      }
	    });
	    // No button
	    Button dialogButtonNo = (Button) dialog.findViewById(R.id.dialogButtonNo);
	    dialogButtonNo.setTextSize(Settings.TextSize);
	    dialogButtonNo.setOnClickListener(new View.OnClickListener() {
		      @Override
		      public void onClick(View v) {
		    	  dialog.dismiss();
		      }
	    });
	    dialog.show();
	}
	
	/**
	 * Removes the point from Fav_Points, first deleting its recording under DotWalker/_fav on
	 * external storage when Record names one. Removal shifts later indices down, so ItemIndex is
	 * out of date until the list is rebuilt.
	 */
	private void DeleteFavPoint(int Index) {
		// Also delete the associated audio file
		if (XmlPullParsing.Fav_Points.get(Index).Record.length() > 0) {
			String RecordFilePath = Environment.getExternalStorageDirectory() + "/DotWalker/_fav/" + XmlPullParsing.Fav_Points.get(Index).Record + ".3gp";
			File audiofile = new File(RecordFilePath);
			audiofile.delete();
		}
		
		XmlPullParsing.Fav_Points.remove(Index);

	}
	
	/**
	 * Needs a network connection, otherwise only shows a message. Starts RouterActivity from the
	 * current position to PointRef without autorun; result code 70 from it is forwarded to the
	 * caller in onActivityResult.
	 */
	private void NavigatePoint() {
		if (!Common.isNetworkAvailable()){
			Common.toastMessage(getString(R.string.app_connectionerr)); 
			return;
		}
		Intent intent = new Intent(this, RouterActivity.class);
		intent.putExtra("lat", Common.Lat);
		intent.putExtra("lng", Common.Lng);
	    	intent.putExtra("lat_dest",XmlPullParsing.Fav_Points.get(PointRef).Lat);
	    	intent.putExtra("lng_dest",XmlPullParsing.Fav_Points.get(PointRef).Lng);
	    	intent.putExtra("point", XmlPullParsing.Fav_Points.get(PointRef).Title);
	    intent.putExtra("address", "");
	    intent.putExtra("mode",Settings.RouteType);
	    intent.putExtra("autorun", false);   
		startActivityForResult(intent, 1);
	}
	
	/**
	 * Opens the places search with an empty category, naming the favourite by its index in
	 * Ref_Fav.
	 */
	private void PoiPoint() {
		Intent intent = new Intent(this, GooglePOIActivity.class);
	    intent.putExtra("Category", "");
	    intent.putExtra("Ref_Fav", PointRef);
	    startActivityForResult(intent, 0);   
	}
	
	/**
	 * Refills NearestList with one entry per favourite holding its title, Fav_Points index and
	 * distance from moveLat and moveLng, then sorts it by distance or by title when that setting
	 * is on.
	 */
	private void BuildNearestList () {
	    NearestList.Clear();
	    // With no movement position yet, XmlPullParsing's current position becomes the reference
	    // point and is stored back into NearestList.
	    if (NearestList.moveLat == 0d && NearestList.moveLng == 0d) {  
	      NearestList.moveLat = XmlPullParsing.currentLat;
	      NearestList.moveLng = XmlPullParsing.currentLng;
	    }
	    for (int i = 0; i < XmlPullParsing.Fav_Points.size(); i++){
	       double distance = Common.Distance(XmlPullParsing.Fav_Points.get(i).Lat, XmlPullParsing.Fav_Points.get(i).Lng, NearestList.moveLat, NearestList.moveLng);
	       NearestList.AddPoint(XmlPullParsing.GetFavPointTitle(i), i, distance);
	    }
	    
	    if (Settings.fav_bSortDist) NearestList.SortDistance();
	    else if (Settings.fav_bSortAplh) NearestList.SortAlph(); 
	}
	
	/**
	 * @param Index Select item by point index
	 */
	private void FillList(int Index) {
	    // Build the sorted list of Points.
	    BuildNearestList();
	    // Counts the rows added, for the 30-row cap below.
	    int Majak = 0;
	    int Sel = -1; // Index of the item to select
		for (int i = 0; i < NearestList.GetSize(); i++){
			int nearestIndex = NearestList.GetIndex(i);
			// Rows follow NearestList's order and only points that pass the search filter are
			// added.
			if (IsInSearch(nearestIndex)) {
		        String Distance = "";
		        if (LocationOK) {
		          // Distance goes on a new line only when a position is known; heading also needs
		          // a previous position, and a heading of 0 is left out.
		          Distance = ",\n" + Common.GetDistanceInfo(NearestList.GetDist(i), true, false);
		          if (HeadingOK) {
		            int heading = Common.GetHeading(XmlPullParsing.Fav_Points.get(nearestIndex).Lat, XmlPullParsing.Fav_Points.get(nearestIndex).Lng);
		            if (heading != 0) Distance += ", " + Common.GetHeadingString(heading);
		          }
		        }
		        String PLIncludeDescription = NearestList.GetTitle(i) + Distance;
		        PointList.add(PLIncludeDescription);
				ItemIndex.add(nearestIndex);
					if (Index == nearestIndex) Sel = i;
			        // With Elevation 0, at most 30 records are listed.
			        if (Settings.Elevation == 0) {
					  Majak ++;
			          if (Majak >= 30) break;
			        }
			}
		}
	    // Init the Listview
	    ListArrayAdapter PointAdapter = new ListArrayAdapter(this, PointList);
	    SelectListView.setAdapter(PointAdapter);
	    // A selection is only applied when the requested index was found during the fill.
	    if (Sel > -1) {
		    SelectListView.setFocusableInTouchMode(true);
		    SelectListView.setSelection(Sel);
	    }
	}
	
	/**
	 * Compares lowercased title and description against filters that are already lowercase. With
	 * both filters set both must match: title filter "caf" and description filter "wifi" match a
	 * point titled "Cafe Central" only if its description also contains "wifi".
	 */
	private boolean IsInSearch(int PointIndex) {
		// No search filter set
		if (SearchTitle.length() == 0 && SearchDesc.length() == 0) return true;
		if (SearchTitle.length() > 0 || SearchDesc.length() > 0 ) {
			// At this point, we have at least one value.
			String Title = XmlPullParsing.Fav_Points.get(PointIndex).Title;
			String Desc = XmlPullParsing.Fav_Points.get(PointIndex).Description;
			Title = Title.toLowerCase();
			Desc = Desc.toLowerCase();
		    if (SearchTitle.length() > 0 && SearchDesc.length() > 0) {
			 	// Both Title and Description match.
			 	if (Title.contains(SearchTitle) && Desc.contains(SearchDesc)) return true;
		    }
		    else if (SearchTitle.length() > 0 && SearchDesc.length() == 0) { 
			 	// Title match
			 	if (Title.contains(SearchTitle)) return true;
		    }
		    else if (SearchTitle.length() == 0 && SearchDesc.length() > 0) { 
			 	// Description match
			 	if (Desc.contains(SearchDesc)) return true;
		    }
		}
		return false;
	}
	
	
	/**
	 * Dispatches on resultCode, not requestCode: 50 refills the list, 13 applies new search
	 * filters, 38 runs a menu command on PointRef, 70 forwards a navigation start, and 3 copies
	 * PointRef into the chosen data file.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 50) {  // Update needed
    	  PointList.clear();
    	  ItemIndex.clear();
      	  FillList(-1);
		}
		if (resultCode == 13) {  // Filter point
		    if (data.hasExtra("filter")) {
		        // Filters are stored lowercase so that IsInSearch can compare them directly with
		        // lowercased text.
		        SearchTitle = data.getExtras().getString("filter").toLowerCase();
		        SearchDesc = data.getExtras().getString("filterdesc").toLowerCase();
		    	PointList.clear();
		    	ItemIndex.clear();
		      	FillList(-1);
		      } 
		}
		
		if (resultCode == 38) {
    	  // Sel is the IndArray code picked in the menu built by ShowContextMenu.
    	  int Sel = data.getExtras().getInt("Sel");
    	  switch (Sel) {
	          case 1:  // Select Point
	        	SelectPoint(PointRef);
	            break;        
	          case 2:  // Address
	        	Common.GetAddress(XmlPullParsing.Fav_Points.get(PointRef).Lat, XmlPullParsing.Fav_Points.get(PointRef).Lng, this);
	            break;  
	          case 3:  // Nearest points
	        	PoiPoint();
	            break;	
	          case 4:  // Navigate to Point
	        	NavigatePoint();
	            break;
	
	          case 5:  // Edit Point
	        	  Intent intent = new Intent(this, PointEditActivity.class);
	        	  // The editor gets the current position together with the index of the favourite
	        	  // to edit.
	        	  intent.putExtra("Point_Lat", Common.Lat);
	              intent.putExtra("Point_Lng", Common.Lng);
	        	  intent.putExtra("Point_Index", PointRef);
	        	  intent.putExtra("fav", true);
	        	  startActivityForResult(intent, 0);
	            break;
	          case 6:  // Remove Point
	        	  DeleteSelPoint();	            
	            break;
	          case 7:  // Point description
	        	Settings.ShowDialogOK(this, XmlPullParsing.Fav_Points.get(PointRef).Description, getString(R.string.app_ok));
	            break; 
	          case 8:  // Record
	        	  // The recording is only opened in TextInfo when its file exists; otherwise
	        	  // nothing happens.
	        	  String strFilename = Environment.getExternalStorageDirectory() + "/DotWalker/_fav/" + XmlPullParsing.Fav_Points.get(PointRef).Record + ".3gp";
	        	  File audiofile = new File(strFilename);
	        	  if (audiofile.exists()) {
	        		  Intent intentinfo = new Intent(this, TextInfo.class);
		              intentinfo.putExtra("Data", strFilename);
		              intentinfo.putExtra("Type", 12);
		              intentinfo.putExtra("Title", "");  
		              startActivity(intentinfo);
	        	  }
	            break;
	          case 9:  // Compass
	        	    intent = new Intent(this, CompassActivity.class);
	        	    intent.putExtra("Point_Name",XmlPullParsing.Fav_Points.get(PointRef).Title);
	        	    intent.putExtra("DataFile", "fav");
	        	    intent.putExtra("Point_Index", PointRef);
	        	    startActivity(intent);
	            break;
	          case 10:  // Copy to route
				 // Both copy commands open DataListActivity to choose a target; a result code 3
				 // with SelData is handled further down as the copy target.
				 intent = new Intent(this, DataListActivity.class);
                 intent.putExtra("path",""); // root path = ""
                 intent.putExtra("title", getString(R.string.main_menu_route));
                 intent.putExtra("IncludeOpened", "");
                 startActivityForResult(intent, 0);
	            break;
	          case 11:  // Route Database
				intent = new Intent(this, DataListActivity.class);
                intent.putExtra("path", "/_database"); 
                intent.putExtra("title", getString(R.string.main_menu_database));
                intent.putExtra("IncludeOpened", "");
                startActivityForResult(intent, 0);
	            break;
	          case 9002:  // Make Call
	        	// Call and web hand the point index and the fav flag back, with the command code
	        	// as result code, leaving the action to the caller.
	        	data.putExtra("Sel", PointRef);
	            data.putExtra("fav", true);
	        	setResult(Sel, data);
	        	finish(); 
	            break;
	          case 9003:  // Web
	          	data.putExtra("Sel", PointRef);
	            data.putExtra("fav", true);
	          	setResult(Sel, data);
	          	finish(); 
	            break;
	          case 9001:  // Simulation
	        	  // Simulation returns the coordinates as strings together with the title as the
	        	  // source description.
	        	  data.putExtra("Lat", Float.toString(XmlPullParsing.Fav_Points.get(PointRef).Lat));
	        	  data.putExtra("Lng", Float.toString(XmlPullParsing.Fav_Points.get(PointRef).Lng));
	        	  data.putExtra("SourceDescription", XmlPullParsing.Fav_Points.get(PointRef).Title);
	        	  setResult(Sel, data);
	        	  finish();          	
	            break;
	          case 9010:  //Foursquare
	        	  // Requests the venue details for Data through MapService; the reply reaches
	        	  // onResponseListener, which shows it when the result is "FQ".
	        	  if (Common.isNetworkAvailable()){
	        		String fq = XmlPullParsing.Fav_Points.get(PointRef).Data;
	        		MapService mapService = new MapService(this, "FqPOIDetail", onResponseListener);
	 				mapService.execute(Common.CreateFqDetailQuery(fq), "200");
	        	  }
	        	  else Common.toastMessage(getString(R.string.app_connectionerr));
	        	  break;  
    	  }
		}
		 
        
        if (resultCode == 70) {  // Navigation start
      	  // The router's extras are passed on to the caller under result code 17.
      	  if (data.hasExtra("NavigFile")) data.putExtra("NavigFile", data.getExtras().getString("NavigFile"));
      	  setResult(17, data);
      	  finish();
      	}
        
		if (resultCode == 3) {
        	// are there any data to view ?
	        if (data.hasExtra("SelData")) {
	           String Sel = data.getExtras().getString("SelData") ;
	           // SelData is a path relative to external storage and the target is route.dat in
	           // that folder, so "/_database" gives <storage>/_database/route.dat.
	           File fnavig = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + Sel + "/" + "route.dat");
	    		if (!fnavig.exists()) {
	    			Common.toastMessage("Cannot find: " + Sel);
	    			return;
	    		}
	    		
	    		// When the target is the file already loaded, the point is appended in memory and
	    		// its new index PointsSize - 1 is returned through SelectPointAndExit.
	    		if (fnavig.getAbsolutePath().equals(XmlPullParsing.DataFile)) {
		            XmlPullParsing.AddPointAndViewString(XmlPullParsing.Fav_Points.get(PointRef).Title, XmlPullParsing.Fav_Points.get(PointRef).Description, XmlPullParsing.Fav_Points.get(PointRef).Class, XmlPullParsing.Fav_Points.get(PointRef).Lat, XmlPullParsing.Fav_Points.get(PointRef).Lng, "", XmlPullParsing.Fav_Points.get(PointRef).Data, XmlPullParsing.Fav_Points.get(PointRef).Views);
			        // bRouteDest is false for a path containing _database and true for any other.
			        if (Sel.contains("_database")) bRouteDest = false; else bRouteDest = true;
			        SelectPointAndExit(XmlPullParsing.PointsSize - 1);
			        return;
		    	}
	    		
	    		// All other data = different file
			    XmlPullParsing.CopyToDest = Sel;;
			    XmlPullParsing.POI_Points.clear();
			    String PoiView = XmlPullParsing.Fav_Points.get(PointRef).Views;
			    XmlPullParsing.PointEntry EntryPoi = new XmlPullParsing.PointEntry(XmlPullParsing.Fav_Points.get(PointRef).Title, 
			    		XmlPullParsing.Fav_Points.get(PointRef).Description, XmlPullParsing.Fav_Points.get(PointRef).Class,
			    		XmlPullParsing.Fav_Points.get(PointRef).Lat, XmlPullParsing.Fav_Points.get(PointRef).Lng, 0d, 0,
			    		XmlPullParsing.Fav_Points.get(PointRef).Data, PoiView, XmlPullParsing.Fav_Points.get(PointRef).Record);
			    XmlPullParsing.POI_Points.add(EntryPoi);
			    for (int i = 0; i < XmlPullParsing.POI_Points.size(); i++) {
			    	XmlPullParsing.POI_Points.get(i).SetSelected(true);
			    }
			    // Copy the selected point into the other file
		        DataService FileSave = new DataService("copysel", onResponseListener);
		        FileSave.execute();
	        }
		}    
    }
		
	/**
	 * Shared by the venue request and the copy service; only a success of "FQ" shows text, and any
	 * failure shows the same save error message.
	 */
	protected MapService.OnResponseListener onResponseListener = new MapService.OnResponseListener() {
		@Override
		public void onSuccess(String result) {
			// Process the webservice response
			if (result.contentEquals("FQ")) {
	    		ShowTextView(Common.MapServiceString, getString(R.string.foursquare));
	    	}
		}
		@Override
		public void onFailure(String error) {
			Common.toastMessage("Save data Error");
		}
    };
    

    
    /**
     * Shows the text in AboutActivity under the given title.
     */
    private void ShowTextView(String data, String title) {
        // Create new intent for the activity. 
		Intent intentinfo = new Intent(this, AboutActivity.class);
        intentinfo.putExtra("Title", title);
        intentinfo.putExtra("Content", data);
        startActivity(intentinfo);
    }
    
    /**
     * Ends with result code 6, returning the point index, an update flag and whether the target
     * was a route.
     */
    private void SelectPointAndExit(int PointIndex) {
		Intent nIntent = new Intent();
		nIntent.putExtra("Sel", PointIndex);
		nIntent.putExtra("Update", true);
		nIntent.putExtra("RouteDest", bRouteDest);
		setResult(6, nIntent);
		finish();
    }
}
