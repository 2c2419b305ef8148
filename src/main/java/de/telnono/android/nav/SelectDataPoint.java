/*
 * Lets the user browse data folders on external storage, open one to load its points, and then
 * pick a single point or several points to hand back or import. One list view serves three modes
 * held in ListMode: folder names, point titles, and a one-entry action menu. The click, long-click
 * and back-key handlers move between these modes. ItemList holds the shown strings, ItemIndex maps
 * each shown row to its position in XmlPullParsing.Sel_Points, and ItemSelected holds one flag per
 * loaded point. Loading and importing run through DataService, whose callbacks in
 * onResponseListener either fill the list or finish the activity with result 71.
 */
package de.telnono.android.nav;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import cz.vallenix.dotwalkerpro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

//---------------------- List of Points in selected Folder
public class SelectDataPoint extends Activity{

	private ListView SelectListView;

	/**
	 * Rows currently shown. The list is rebuilt on every mode switch, so a position from the list
	 * view always indexes into it.
	 */
	private ArrayList<String> ItemList = new ArrayList<String>();
	/**
	 * For point rows, this holds the index into XmlPullParsing.Sel_Points of each shown row,
	 * because a search filter leaves gaps. In menu mode it holds command values instead.
	 */
	private ArrayList<Integer> ItemIndex = new ArrayList<Integer>();
	/**
	 * One flag per loaded point, indexed like Sel_Points rather than by row. It is reset to all
	 * false each time points finish loading.
	 */
	private ArrayList<Boolean> ItemSelected = new ArrayList<Boolean>();
		
	/**
	 * Current list content; the activity starts in folder mode.
	 */
	private int ListMode=1;
	private final int LIST_MODE_DATA =1;
	private final int LIST_MODE_POINTS =2;
	private final int LIST_MODE_MENU =3;
	
	/**
	 * Read from the launching intent. Any other value leaves the folder at the base path and
	 * leaves the title unchanged.
	 */
	private int DataTypeIndex; //1=DataBase,2=Route,3=Map tiles
	/**
	 * Folder name filter. While it is empty, every folder is listed.
	 */
	private String SearchTitle="";
	private String DataName="";
	/**
	 * Point filters, lower-cased when they come back from PointFilterActivity. An empty string
	 * means that field is not filtered.
	 */
	private String PtSearchTitle="";
	private String PtSearchDesc="";
	private String DialogTitle="";

	/**
	 * Set in onCreateOptionsMenu. ShowContextMenu and the back-key handler use it without a null
	 * check.
	 */
	private Menu menu = null;
	private boolean SelectionMode = false;
	/**
	 * SelCount counts selected points and PointCount counts shown rows; both feed the title.
	 */
	private int SelCount=0;	
	private int PointCount=0;
	
	/**
	 * True only when the activity is launched with ClientRequest "importpoints". Then the
	 * selection menu items are shown, and a confirmed selection is saved through DataService
	 * instead of being returned directly.
	 */
	private boolean ImportAction=false;
	
	//---------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
  
        setContentView(R.layout.activity_select_point);
       
        // Installs the shared menu factory on the inflater before any menu is inflated.
        getLayoutInflater().setFactory(Settings.menuFactory);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	DataTypeIndex = extras.getInt("DataTypeIndex");
        	if (extras.containsKey("ClientRequest"))
        		ImportAction = extras.getString("ClientRequest").contentEquals("importpoints");
        }                      
		        
        SelectListView = (ListView) findViewById(R.id.SelectListView);     
        
//-----------Select Point        
        SelectListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		     public void onItemClick(AdapterView<?> parent, View view, int position, long id) {	  
		    	// What a tap does depends on the current mode: open a folder, toggle or pick a
		    	// point, or run the menu entry.
		    	switch(ListMode) {
		    	case  LIST_MODE_DATA:
		    		DataName = ItemList.get(position);
		    		LoadPoints(DataName);
		    		break;
		    	case  LIST_MODE_POINTS:
		    		if (SelectionMode) {
		    			// The row position is mapped through ItemIndex, so the right point is
		    			// toggled even when a filter hides others. The count is then rebuilt over
		    			// all flags, so hidden selected points count too. Example: with flags
		    			// [true,false,true], tapping the row for point 1 gives SelCount 3.
		    			boolean IsSelected = ItemSelected.get(ItemIndex.get(position));
		    			ItemSelected.set(ItemIndex.get(position),!IsSelected );
		    			CheckItem(position,!IsSelected);  
		    			SelCount = 0;
		    			for (boolean selected : ItemSelected) {
		    				if (selected) SelCount++;
		    			}
		    			UpdateTitle();
		    		}
		    		else {
		    			// Outside selection mode, a single tap marks that one point and confirms
		    			// straight away.
		    			ItemSelected.set(ItemIndex.get(position),true );
		    			CopySelectionToData();
		    		}
		    		break;
		    	case  LIST_MODE_MENU:
		    		// The single menu entry imports the selection when at least one point is
		    		// selected. Otherwise it just returns to the point list.
		    		if (SelectionMode && SelCount>0)
		    			CopySelectionToData();
		    		else  FillPoints();
		    		break;
		    	}
		    }
		});  
        
		SelectListView.setLongClickable(true);		
		SelectListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
		    @Override
		    public boolean onItemLongClick(AdapterView<?> arg0, View v, int index, long arg3) {
		    	// Long press is consumed and ignored in folder mode. Over points it opens the
		    	// action menu.
		    	if (ListMode==LIST_MODE_DATA) return true;
		    	Common.VibrateContext();
		    	ShowContextMenu();		    		
		    	return true;
		    }
		});			
//-------------------------------------
		ShowData();           
    }    
	 //---------------------------------------------------------------------------------------------------
	 private void CopySelectionToData() {
		 //copy selection to XmlPullParsing
		 for (int i=0; i<XmlPullParsing.Sel_Points.size();i++){
			 // Flags are copied by index, so ItemSelected must be exactly as long as Sel_Points;
			 // the load callback builds it that way.
			 XmlPullParsing.Sel_Points.get(i).SetSelected(ItemSelected.get(i));
		 }
		 // Only an import adds the points to the open data; a pick hands the selection back.
		 if (!ImportAction) {
			 // Calling the success callback directly makes both paths end the same way, with
			 // result 71.
			 onResponseListener.onSuccess("importsel");
			 return;
		 }
		 // Saving runs in the background, and its "importsel" success finishes the activity.
		 DataService SaveDataTask = new DataService("importsel",onResponseListener); 
		 SaveDataTask.execute();
	 }
	//-----------------------------------------------
		private void ShowContextMenu() {
			// Hides the three option items while the menu list is shown. The back key shows them
			// again.
			ListMode = LIST_MODE_MENU;
			menu.getItem(0).setVisible(false);
			menu.getItem(1).setVisible(false);
			menu.getItem(2).setVisible(false);
			ItemList.clear();
			ItemIndex.clear();	
			//generate menu
			ItemList.add(SelectDataPoint.this.getString(R.string.pt_import_selected));
			// The value 1 is stored alongside the entry, but a click in menu mode does not read
			// it.
			ItemIndex.add(1);				
			SetAdapter();
		}

	//---------------------------------------------------------------------------------------------------
	 private void ShowData() {
		 //show List of data folders
	     ListMode = LIST_MODE_DATA;  
	     // Leaving the point list always turns selection mode off and unticks its menu item.
	     SelectionMode = false;
	     if (menu!=null)
	    	 menu.getItem(1).setChecked(SelectionMode);
	     
	     // Base folder relative to external storage. Routes (type 2) use it directly.
	     String DataFolder = "/DotWalker";
		 switch (DataTypeIndex) {
			case 1:		
				 setTitle(getString(R.string.main_menu_database));
				 DataFolder +="/_database";
				 break;
			case 2:	 
		         setTitle(getString(R.string.main_menu_route));
				 break;				
			case 3:		
				 setTitle(getString(R.string.map_tiles));
				 DataFolder +="/_map_tiles";
				 break;
		 }
		 // Shared with XmlPullParsing so that later reads use this folder.
		 XmlPullParsing.SelDataFolder = DataFolder;
		 // Asks for the options menu to be rebuilt, which runs onCreateOptionsMenu again.
		 ActivityCompat.invalidateOptionsMenu(this); 
	   
        try {   	   
     	   File myNewFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + DataFolder + "/");     	   
     	   // mkdir creates only the last path level and returns false on failure instead of
     	   // throwing.
     	   myNewFolder.mkdir();    		
         }
         catch (Exception e) {	        	
        	 Log.e("FillList","ERROR");
         } 
        
        ItemList.clear();
		ItemIndex.clear(); 
				 
		//======= Fill List with available data folders
        boolean bTake ;
        
        File parentDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + DataFolder);
        // listFiles returns null when the folder is missing or unreadable. In that case the list
        // stays empty.
        File[] files = parentDir.listFiles();
        if (files!=null) {
	        for (File inFile : files) {
	        	if (inFile.isDirectory()) {
	        		String DataName = inFile.getName();
	        		if (DataName.startsWith("_") && DataTypeIndex==2); //route folders starting with '_' are hidden
		        	else {
		        		bTake = false;
	        			// Folder names are lower-cased and matched as substrings, so SearchTitle
	        			// has to be lower case to match.
	        			if (SearchTitle.length()>0) {
	        				String lowDataName = DataName.toLowerCase();
	        				if (lowDataName.contains(SearchTitle)) bTake=true;
	        			}
	        			else bTake=true;
	        			if (bTake) ItemList.add(DataName);
	        		}
	        	}
	        }
        }
        // Sorting ignores case, e.g. "alpha", "Beta", "gamma".
        Collections.sort(ItemList, String.CASE_INSENSITIVE_ORDER); 
        SetAdapter();
	 }
    
    
  //---------------------------------------------------------------------------------------------------
    private void LoadPoints(String Data) {
    	setTitle(Data); 
    	DialogTitle = Data;
    	ListMode = LIST_MODE_POINTS;
    	// The list is cleared at once, so old rows are not shown while the background read runs.
    	ItemList.clear();
    	SetAdapter();
    	// The folder name is handed to XmlPullParsing for the "selpt" read. Its outcome arrives in
    	// onSuccess or onFailure.
    	XmlPullParsing.SelPointName = Data;
		DataService ReadDataTask = new DataService("selpt",onResponseListener); 
		ReadDataTask.execute();
    }
   
  //-----------------------------------------------
	 private void SetAdapter() {		 
		 ListArrayAdapter listAdapter = new ListArrayAdapter(this,ItemList); 
		 SelectListView.setAdapter(listAdapter); 
	 }	
	 
	//---------------------------------------------------------------------------------------------------
		 private void SetCmdItem(String Title_PointList, int Value_CmdList) {
			 // Appends one row together with its paired value, keeping ItemList and ItemIndex
			 // aligned.
			 ItemList.add(Title_PointList);
			 ItemIndex.add(Value_CmdList);  
		 }
	//---------------------------------------------------------------------------------------------------
		 private void FillPoints() {		
			 ListMode = LIST_MODE_POINTS;	
			 ItemList.clear();
			 ItemIndex.clear();
			 SelCount=0;PointCount=0;
			 boolean bTake,bSearch=false;
			 String PtTitle,PtDesc,PtTitle_s;

			 // A search applies when either field is non-empty.
			 if (PtSearchTitle.length()>0 || PtSearchDesc.length()>0) 
				 bSearch=true;
			
			 for (int i=0; i<XmlPullParsing.Sel_Points.size();i++){
				 bTake = true;
				 PtTitle = XmlPullParsing.Sel_Points.get(i).Title;
				 if (bSearch) {
					 bTake = false;
					 PtTitle_s = PtTitle.toLowerCase();
					 PtDesc = XmlPullParsing.Sel_Points.get(i).Description.toLowerCase();
					 // When both fields are set, both must match; when only one is set, only that
					 // one must match. Example: title filter "lake" with an empty description
					 // filter keeps "Lake Gate" whatever its description says.
					 if (PtSearchTitle.length()>0 && PtSearchDesc.length()>0) {
						 if (PtTitle_s.contains(PtSearchTitle) && PtDesc.contains(PtSearchDesc) ) bTake=true;
					 } else if (PtSearchTitle.length()>0 && PtSearchDesc.length()==0 ) {
						 if (PtTitle_s.contains(PtSearchTitle)) bTake=true;
					 } else if (PtSearchTitle.length()==0 && PtSearchDesc.length()>0 ) {
						 if (PtDesc.contains(PtSearchDesc)) bTake=true;
					 } 
				 }
				 
				 if (bTake) {
					 ItemList.add(PtTitle);
					 ItemIndex.add(i);
					 PointCount++;
					 // Only shown points have their entry flag synced from ItemSelected, and
					 // SelCount counts only shown points. Hidden points keep whatever flag their
					 // entry already had.
					 if (ItemSelected.get(i)==true) {
						 XmlPullParsing.Sel_Points.get(i).SetSelected(true);
						 SelCount++;					 
					 }
					 else XmlPullParsing.Sel_Points.get(i).SetSelected(false); 
				 }
			 }	
			  
			 // In selection mode the checkable adapter is used, and it reads ItemSelected for each
			 // point.
			 if (SelectionMode) {
				 ListArrayCheckable listAdapter = new ListArrayCheckable(this,ItemList,ItemSelected); 
				 SelectListView.setAdapter(listAdapter);
			 }
			 else {
				ListArrayAdapter listAdapter = new ListArrayAdapter(this,ItemList); 
			 	SelectListView.setAdapter(listAdapter);
			 }		 
			 UpdateTitle();
		 }
	 
     
//---------------------------------------------------------------------------------------------------
     @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
	  
	        if(keyCode==KeyEvent.KEYCODE_BACK){
	        	// Back steps up one level: from points to folders, and from the menu to points
	        	// with the option items restored. From folder mode it leaves the activity.
	        	if(ListMode==LIST_MODE_POINTS) {  //return from Points to Data
	        		ShowData();
	        		return  true;
	        	}
	        	else if(ListMode==LIST_MODE_MENU) { 
					menu.getItem(0).setVisible(true);
					menu.getItem(1).setVisible(true);
					menu.getItem(2).setVisible(true);
					FillPoints();	        		
	        		return  true;
	        	}
	        }
	            
	        return super.onKeyDown(keyCode, event);  //exit activity
	 }
//---------------------------------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {  
             super.onCreateOptionsMenu(menu);
             // Kept so other methods can change items by position: 0 is search, 1 is selection and
             // 2 is select all.
             this.menu = menu;
             menu.add(0,0,0, getString(R.string.openroute_menu_search));
             menu.add(0,1,0, getString(R.string.app_selection));
             menu.getItem(1).setCheckable(true);
             menu.getItem(1).setChecked(SelectionMode);
             menu.add(0,2,0, getString(R.string.app_selectall));
             // Outside an import only search is visible, so a tap always picks a single point.
             if (!ImportAction) {
            	 menu.getItem(1).setVisible(false);	
            	 menu.getItem(2).setVisible(false);
             }

            Settings.PrepareMenu(menu);
           return true;        
    }
//---------------------------------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case 0: 
        	// Search only works from the point list.
        	if (ListMode==LIST_MODE_POINTS) 
        		ShowPointSearchDialog();
    		break;
        case 1:  //Selection Mode
        	// Search is hidden while selection mode is on. Turning selection mode off clears every
        	// flag.
        	SelectionMode=!SelectionMode;        	
        	item.setChecked(SelectionMode);
        	menu.getItem(0).setVisible(SelectionMode?false:true);
            if (!SelectionMode) {
                for (int i=0;i<XmlPullParsing.Sel_Points.size();i++){
                	ItemSelected.set(i,false);
                }
            }
            FillPoints();
   	    	break;
        case 2: //Select all	
        	// Select all also switches selection mode on. It sets the flag of every loaded point,
        	// including points hidden by a filter.
        	if (!SelectionMode) {
        		SelectionMode=true;
        		menu.findItem(1).setChecked(SelectionMode);
            	menu.getItem(0).setVisible(SelectionMode?false:true);
        	}
            for (int i=0;i<XmlPullParsing.Sel_Points.size();i++){
            	ItemSelected.set(i,true);
            }
            FillPoints();
   	    	break;
        }
	    return false;
    }	
 //-------Point search---------------------
    private void ShowPointSearchDialog() {
    	Intent Filter = new Intent(SelectDataPoint.this, PointFilterActivity.class);
    	// Passes the current filters so the dialog starts with them. The answer arrives in
    	// onActivityResult with request code 0.
    	Filter.putExtra("Mode",1);
    	Filter.putExtra("Dialog",getString(R.string.openroute_menu_search));
    	Filter.putExtra("Title",PtSearchTitle);
    	Filter.putExtra("Desc",PtSearchDesc);
    	SelectDataPoint.this.startActivityForResult(Filter,0);
    }

//-------------------------------------------------------------------------------------------------
		 @Override
		    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			 // Only result code 13 with a "filter" extra applies. Both filters are lower-cased so
			 // the contains checks in FillPoints ignore case.
			 if (resultCode == 13 && data.hasExtra("filter")) {
				 	PtSearchTitle = data.getExtras().getString("filter").toLowerCase();
				 	PtSearchDesc = data.getExtras().getString("filterdesc").toLowerCase();
				 	FillPoints();
			 }
		 }    	
 //------Update list---------------------------------------------------------------------------------------------------   
    private void CheckItem(int Index, boolean Checked) {
	    // getChildAt counts only visible children, so the list position is offset by the first
	    // visible one. Example: first visible 5 and tapped position 7 give child 2.
	    int firstListItemPosition = SelectListView.getFirstVisiblePosition();
	    CheckBox checkBox = (CheckBox) SelectListView.getChildAt(Index - firstListItemPosition).findViewById(R.id.CheckBox01);
	    checkBox.setChecked(Checked);
    }
  //-------------------------------------------------------------------------------------------------
	 private void UpdateTitle () {
		 // Example: DialogTitle "Trip" with 12 shown and 3 selected gives "Trip(12), " followed by
		 // the filter label and 3.
		 if (SelectionMode && SelCount>0)
			 setTitle(DialogTitle + "("  + Integer.toString(PointCount) +")" + ", "	+ getString(R.string.title_activity_point_filter) + " " + Integer.toString(SelCount));
		 else setTitle(DialogTitle + "("  + Integer.toString(PointCount) +")");
	 }

    // --- ResponseListener
    protected MapService.OnResponseListener onResponseListener = new MapService.OnResponseListener() {

		@Override
		public void onFailure(String ERROR) {
			Common.toastMessage(ERROR);
			// A failed point load returns to the folder list.
			if (ERROR.contains("selpt")) ShowData();
		}

		@Override
		public void onSuccess(String RESULT) {
			// Results are matched by a substring of the command name.
			if (RESULT.contains("selpt")) { //Points loaded
				//reset selection flags
				ItemSelected.clear();
				for (XmlPullParsing.PointEntry PointItem : XmlPullParsing.Sel_Points) {
					ItemSelected.add(false);
				}
				
				 //show loaded points
				FillPoints();
			}
			if (RESULT.contains("importsel")) { //Points copied
				Intent data = new Intent(); 
			  	// Result code 71 with an empty intent tells the caller the selection is done.
			  	SelectDataPoint.this.setResult(71, data);     	
		    	SelectDataPoint.this.finish();
			}
		}
    };
    
    
}
