/*
 * Lists the shared point list XmlPullParsing.POI_Points as distance-labelled rows and lets the
 * user pick one point or a set of points. onCreate reads the caller's extras into mode flags and a
 * reference position, then ShowList computes distances, sorts the shared list and fills three
 * parallel lists (row text, row-to-point index, checked state). Taps, the options menu and the
 * long-press context menu all edit the checked state, and RefreshListSelection copies it into each
 * point's Selected flag. Those flags are what GetSelection and the later actions read. Results go
 * back to the caller through setResult codes 70 and 1029, and results from launched activities are
 * handled in onActivityResult.
 */
package de.telnono.android.nav;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import cz.vallenix.dotwalkerpro.R;

import java.io.File;
import java.util.ArrayList;

public class SearchListActivity extends Activity
{
	/**
	 * Shows either plain rows or checkable rows, depending on SelectionMode.
	 */
	private ListView  SelectListView ;
	private ArrayAdapter<String> listAdapter ;
	/**
	 * Row text; it is rebuilt by ShowList and RefreshListSelection.
	 */
	private ArrayList<String> ItemTitle = new ArrayList<String>();
	/**
	 * Maps each row position to an index in POI_Points; both builders fill it with i for row i, so
	 * the two always match.
	 */
	private ArrayList<Integer> ItemIndex = new ArrayList<Integer>();
	/**
	 * Checked state per point; only ShowList sets its size, so RefreshListSelection and the menu
	 * loops rely on it matching POI_Points.size().
	 */
	private ArrayList<Boolean> ItemSelected = new ArrayList<Boolean>();
	/**
	 * Headings are only appended to rows when a previous move position exists, that is, when it is
	 * not exactly 0.0, 0.0.
	 */
	boolean HeadingOK = true;		
	private boolean SelectionMode = false;	
	
    boolean bReturnLoc = false;
    boolean bRefPoint = false;
    boolean bSelectMapPoint = false;
    boolean bPoiBasic = false;
	private String DialogTitle = "";	
	private Menu menu ;
	private Double RefLat , RefLng ;
	private Integer ShowType=0;
    private final int SHOW_RESULTS=1;
	/**
	 * Number of checked points, recounted after every tap and every refresh; a value above zero in
	 * SelectionMode makes the context menu act on the whole set.
	 */
	private int SelCount=0;
	private boolean bImportPointsMode = false;
	
	/**
	 * Serves as the Mode extra, as the request code, and as the result code expected back from
	 * SelectPointActivity.
	 */
	private int MODE_CONTEXT_OPTIONS = 38;

  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_poi);
        SelectListView = (ListView)findViewById((R.id.SelectListView));    
        // The menu factory is installed here, before any options menu is inflated, so the menu is
        // styled by it.
        getLayoutInflater().setFactory(Settings.menuFactory);
		Log.e("DW","------------SearchListActivity------------------");
		
        // Both coordinates must be 0.0 to disable headings; a real position on one axis alone
        // keeps them on.
        if((NearestList.moveLat_prev==0.0)&&(NearestList.moveLng_prev==0.0))HeadingOK = false;
     	Bundle extras = getIntent().getExtras();
    	// Each key only switches a flag on, so several modes can be active together;
    	// SelectPointDefault gives ReturnLoc priority over SelectMapPoint.
    	if (extras != null) 
    	{
    		if(extras.containsKey("Title")){DialogTitle =extras.getString("Title");}	
      		if(extras.containsKey("RefLat")) {RefLat = extras.getDouble("RefLat");}	
	   		if(extras.containsKey("RefLng")) {RefLng = extras.getDouble("RefLng");}	
	   		if(extras.containsKey("ReturnLoc"))
    		{
	   			bReturnLoc = true;
	   			Log.e("DW","------- .ReturnLoc -------");
    		}
    		if(extras.containsKey("RefPoint"))
    		{
    			bRefPoint = true;
	   			Log.e("DW","------- .RefPoint -------");
    		}
	   		if(extras.containsKey("SelectMapPoint"))
    		{
	   			bSelectMapPoint = true;
    		}
    		
    		if(extras.containsKey("ImportPointsMode")) 
    		{
    			
    			Log.e("DW","------- .ImportPointsMode -------");
    			
    			bImportPointsMode = true;
    		}
	   		if(extras.containsKey("poi"))
    		{
	   			Log.e("DW","------- .Poi basic -------");		
	   			bPoiBasic = true;
    		}  	
	   		
	 	}      
        //*********************** Listener *****************************************
	       SelectListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
	       {

				
	    	  @Override
	    	  public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) 
	    	  {
	    		  boolean IsSelected;
	    		  // In SelectionMode a tap only toggles the row's check and never ends the
	    		  // activity; otherwise it runs the default action for that point.
	    		  if(SelectionMode)
	    		  {
	    			  IsSelected = ItemSelected.get(ItemIndex.get(arg2));
		    		  ItemSelected.set(ItemIndex.get(arg2), !IsSelected);
		    		  CheckItem(arg2,!IsSelected);
		    		  
		    		  // Recount selected items
		    		  SelCount = 0;
			    	  // Recounts from the whole list instead of adding or subtracting one, so
			    	  // SelCount cannot drift from ItemSelected.
			    	  for (Boolean b : ItemSelected) 
			    	  {
			             if(b==true) SelCount++;				    	     			             
		    		  }
			    	  UpdateTitle();
	    		  }
	    		  else
	    		  {
		    		  SelectPointDefault(ItemIndex.get(arg2));  
	    		  }
	    	  }


			} 
	           );
	       SelectListView.setLongClickable(true);
	       SelectListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
	       {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View v, int index,
					long arg3) 
			{
				// In ReturnLoc mode a long press does nothing but is still reported as consumed.
				if(!bReturnLoc)
				{
					Common.VibrateContext();
					ShowContextMenu(index);
				}
					
				return true;
			}
	    	   
	       }
	       );  
	       ShowList();			
	} 
	
	
	/**
	 * Returns the index of the first point whose Selected flag is set, or -1 when none is;
	 * ShowContextMenu sets these flags just before the picker opens.
	 */
	private int GetSelection()
	{
		/// Get selection
		int ret=-1;
	    for(int i=0;i<XmlPullParsing.POI_Points.size();i++)
	    {
	    	if(XmlPullParsing.POI_Points.get(i).GetSelected())
	    	{
	    		ret=i;
	    		break;
	    	}
	    		
	    }	    
	    return ret;
	}
	
	/**
	 * Picks one of three outcomes: return the coordinates, report a map point index, or add the
	 * point to the current data and close.
	 */
	private void SelectPointDefault(int i)
	{
		if(bReturnLoc)ReturnSelection(i);
		else
		{
			if(bSelectMapPoint)
	        	SelectMapPoint(i);
        	else 
        		AddPoiToCurrentData(i);

		}        	
	}
	
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        super.onCreateOptionsMenu(menu);
        this.menu = menu;
        menu.add(0,0,0,getString(R.string.app_saveseelected));
        menu.add(0,1,0,getString(R.string.app_selection));
        menu.add(0,2,0,getString(R.string.app_selectall));
 
        // ReturnLoc mode only keeps item 0; every other mode hides it and turns item 1 into a
        // checkbox that mirrors SelectionMode.
        if(bReturnLoc)
        {        	
 	        menu.getItem(1).setVisible(false);
	        menu.getItem(2).setVisible(false);            
        }
        else
        {
        	menu.getItem(0).setVisible(false);       // saveseelected
            menu.getItem(1).setCheckable(true);          
        	menu.getItem(1).setChecked(SelectionMode);
        } 
        Settings.PrepareMenu(menu);        
        return true;    
   }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	switch(item.getItemId()) 
    	{
    		case 0: if(bReturnLoc)Common.toastMessage(getString(R.string.selpoint_selpoint_title));
    			break;
    	    case 1: 
    	    	// Leaving selection mode clears every check, so re-entering starts from an empty
    	    	// selection.
    	    	SelectionMode = !SelectionMode;
    	    	
    	    	MenuItem item_sel= menu.findItem(1); 
    	    	item_sel.setChecked(SelectionMode);
    	    	if(!SelectionMode)
	    		{
	    			// Clear all selections
		    		for (int i = 0; i < XmlPullParsing.POI_Points.size(); i++)
		    			ItemSelected.set(i, false);
	    		}
	    		RefreshListSelection();
    	    	break;
    	    
    	    // Select all also forces selection mode on, so the checks are visible in a checkable
    	    // adapter.
    	    case 2:    	    	
           		 if(!SelectionMode) 
           		 {
           			SelectionMode = true;
           			menu.findItem(1).setChecked(SelectionMode);
           		 }
       			 for (int i = 0; i < XmlPullParsing.POI_Points.size(); i++)
       				ItemSelected.set(i, true);
       			  			
           		 RefreshListSelection();
       			 break;
       			 
    	    default: break;
    	 }	
   
    	return false;
    	
    }
	     
    
    
    
/**
 * Builds a command list for SelectPointActivity; each title is paired with a code that
 * onActivityResult switches on, so codes and cases must stay in step.
 */
private void ShowContextMenu(int SelPoint)
{

	// These locals shadow the fields of the same names; the row lists are not touched here.
	ArrayList<String> ItemTitle = new ArrayList<String>();
	ArrayList<Integer> ItemIndex = new ArrayList<Integer>();
	
	Intent intent_context = new Intent(SearchListActivity.this,  SelectPointActivity.class);
	intent_context.putExtra("Mode", MODE_CONTEXT_OPTIONS);
	
	boolean SingleSelection;
	// A long press acts on the pressed row alone unless selection mode is on and at least one row
	// is checked.
	if(!SelectionMode)SingleSelection=true;
	else
	{
		if(SelCount>0)SingleSelection = false;
		else SingleSelection = true;
	}
	
	String DialogTitle;
	if(SingleSelection)
	{
		// Single selection clears every flag and check first, so GetSelection later finds exactly
		// the pressed point.
		for(int i=0;i<XmlPullParsing.POI_Points.size(); i++)
		{
			XmlPullParsing.POI_Points.get(i).SetSelected(false);
			ItemSelected.set(i, false);
		}
		XmlPullParsing.POI_Points.get(SelPoint).SetSelected(true);
		DialogTitle = XmlPullParsing.POI_Points.get(SelPoint).Title;
		ItemSelected.set(SelPoint, true);
		
		
	}
	else
	{
		// Example: 4 checked rows give the title of app_selection followed by " 4".
		DialogTitle = getString(R.string.app_selection) + " " + Integer.toString(SelCount);
		for(int i=0;i<XmlPullParsing.POI_Points.size(); i++)
			XmlPullParsing.POI_Points.get(i).SetSelected(ItemSelected.get(i));
	}
	 

	
	// RefPoint mode offers only saving the selection, and import mode offers only importing it;
	// the other modes build the list below.
	if(bRefPoint)
	{
	
		ItemTitle.add(getString(R.string.app_saveseelected));
		ItemIndex.add(5); 
	}
	else 
	{
		if(bImportPointsMode)
		{
			ItemTitle.add(getString(R.string.pt_import_selected));
			ItemIndex.add(6); 
		}
		else if(bSelectMapPoint&&SingleSelection)
		{
	    	ItemTitle.add(getString(R.string.selpoint_selpoint));
	    	ItemIndex.add(1); 
	        ItemTitle.add(getString(R.string.pt_copy_route));
	    	ItemIndex.add(2); 
	        ItemTitle.add(getString(R.string.pt_copy_db));
	    	ItemIndex.add(3); 
	        ItemTitle.add(getString(R.string.router_title));
	    	ItemIndex.add(4); 
				
		}
		else
		{	
			if(SingleSelection)
			{
		    	ItemTitle.add(getString(R.string.selpoint_selpoint));
		    	ItemIndex.add(1); 
			}
	         ItemTitle.add(getString(R.string.pt_copy_route));
	    	ItemIndex.add(2); 
	         ItemTitle.add(getString(R.string.pt_copy_db));
	    	ItemIndex.add(3); 
	    	if(SingleSelection)
		    {
		         ItemTitle.add(getString(R.string.router_title));
		    	 ItemIndex.add(4); 
		    }
		    // Adding to the database by code 7 is offered only for a multiple selection in POI
		    // mode.
		    if(!SingleSelection&&bPoiBasic)
		    {
	    	 ItemTitle.add(getString(R.string.db_menu_add));
	    	ItemIndex.add(7); 
		    }	    	
		}
	}  
	
	// Place in array
	int Size = ItemIndex.size();
	// The lists are copied into plain arrays, which Intent extras accept directly.
	int[] CmdIndex = new int[Size];
	String [] Commands = new String[Size];		
	for(int i=0;i<Size;i++)
	{
		CmdIndex[i] = ItemIndex.get(i);
		Commands[i] = ItemTitle.get(i);
	}    
	
	intent_context.putExtra("Title", DialogTitle);
	intent_context.putExtra("cmd", Commands);
	intent_context.putExtra("ind", CmdIndex);
    startActivityForResult(intent_context, MODE_CONTEXT_OPTIONS);
	
}


	
	
	
	/**
	 * Computes each point's distance from the reference position before sorting, then assigns row
	 * indices after the sort, so row i always shows POI_Points entry i. Every check is reset to
	 * false here.
	 */
	private void ShowList()
	{
		ItemTitle.clear();
		ItemIndex.clear();
		ItemSelected.clear();
		this.setTitle(DialogTitle+"("+Integer.toString(XmlPullParsing.POI_Points.size())+")");
        ShowType=SHOW_RESULTS;
        for(int i=0;i<XmlPullParsing.POI_Points.size();i++)
		{
			XmlPullParsing.POI_Points.get(i).Distance = Common.Distance(RefLat,RefLng, XmlPullParsing.POI_Points.get(i).Lat, XmlPullParsing.POI_Points.get(i).Lng);
		}
		XmlPullParsing.SortPointEntries();
        for(int i=0;i<XmlPullParsing.POI_Points.size();i++)
		{
			String Dist = Common.GetDistanceInfo(XmlPullParsing.POI_Points.get(i).Distance, true, false);
			if(HeadingOK)
			{
				// The heading comes from the point's own coordinates, and the text is appended
				// after the distance.
				String s = Common.GetHeadingString(Common.GetHeading(XmlPullParsing.POI_Points.get(i).Lat, XmlPullParsing.POI_Points.get(i).Lng));
				Dist = Dist + ", " + s;
			}	
			ItemTitle.add(XmlPullParsing.POI_Points.get(i).Title + ", " + Dist);	
			ItemIndex.add(i);
			ItemSelected.add(false);

		}	
		ListArrayAdapter listAdapter=new ListArrayAdapter(this,ItemTitle);	
		SelectListView.setAdapter(listAdapter);	
		
 	}
	
	
	/**
	 * Rebuilds the rows from the stored distances without sorting or headings, and writes
	 * ItemSelected into each point's Selected flag so later actions see the same set.
	 */
	private void RefreshListSelection()
	{
		
		SelCount = 0;
	 	ShowType=SHOW_RESULTS;
		ItemTitle.clear();
		ItemIndex.clear();
		Log.e("SearchA","Refresh");
        for(int i=0;i<XmlPullParsing.POI_Points.size();i++)
		{
			String Dist = Common.GetDistanceInfo(XmlPullParsing.POI_Points.get(i).Distance, true, false);
			ItemTitle.add(XmlPullParsing.POI_Points.get(i).Title + " " + Dist);	
			
			if(ItemSelected.get(i))
			{
				XmlPullParsing.POI_Points.get(i).SetSelected(true);
				SelCount++;
			}
			else 
				XmlPullParsing.POI_Points.get(i).SetSelected(false);
			ItemIndex.add(i);

		}
		if(SelectionMode)
		{
			// The checkable adapter receives ItemSelected itself, so its checkboxes reflect the
			// list that taps update.
			ListArrayCheckable listAdapter=new ListArrayCheckable(this,ItemTitle,ItemSelected);	
			SelectListView.setAdapter(listAdapter);	
		}
		else
		{
			ListArrayAdapter listAdapter=new ListArrayAdapter(this,ItemTitle);	
			SelectListView.setAdapter(listAdapter);	
		}
		UpdateTitle();
		
	}
	
	/**
	 * Example: title "Cafe", 12 points and 3 checked give "Cafe(12), " plus the filter label and "
	 * 3"; without checks it is just "Cafe(12)".
	 */
	private void UpdateTitle()
	{
		if(SelectionMode&&(SelCount>0))
			setTitle(DialogTitle+"("+Integer.toString(XmlPullParsing.POI_Points.size())+")"+", "+getString(R.string.title_activity_point_filter)+ " " + Integer.toString(SelCount) );

		else 
			setTitle(DialogTitle+"("+Integer.toString(XmlPullParsing.POI_Points.size())+")");
		
	}
	
	private void ShowRouter(int IndexDest)
	{
		// Routing needs the network, so without it only a toast is shown.
		if(!Common.NetworkAvailable)
		{
			Common.toastMessage(getString(R.string.app_connectionerr));		
		}
		else
		{
			Intent intentRouter = new Intent(SearchListActivity.this, RouterActivity.class);
	 		// The route starts at the current position in Common.Lat and Common.Lng and ends at
	 		// the chosen point.
	 		intentRouter.putExtra("lat",Common.Lat); 
	 		intentRouter.putExtra("lng",Common.Lng); 
	 		double DataLat = XmlPullParsing.POI_Points.get(IndexDest).Lat;
	 		double DataLng = XmlPullParsing.POI_Points.get(IndexDest).Lng;
	 		intentRouter.putExtra("lat_dest",DataLat);
	 		intentRouter.putExtra("lng_dest",DataLng);
	 		intentRouter.putExtra("point",XmlPullParsing.POI_Points.get(IndexDest).Title); 
	 		intentRouter.putExtra("address",""); 
	 		intentRouter.putExtra("mode", Settings.RouteType);		
	 		intentRouter.putExtra("autorun", false);
	 		startActivityForResult(intentRouter, SHOW_RESULTS);
		}
	}
	
	/**
	 * An index of -1 adds every checked point; any other index adds that one point. Either way the
	 * caller gets result 70 with NavigFile "update" and the activity closes.
	 */
	private void AddPoiToCurrentData(int SelPt)
	{
		Log.e("STRT", "AddPoiToCurrentData");
		if(SelPt==-1)
		{
			for(int i=0;i<XmlPullParsing.POI_Points.size();i++)
			{
				if(ItemSelected.get(i))
				{
					XmlPullParsing.AddPointAndViewString( 
							XmlPullParsing.POI_Points.get(i).Title, 
							XmlPullParsing.POI_Points.get(i).Description, "", 
							XmlPullParsing.POI_Points.get(i).Lat,
							XmlPullParsing.POI_Points.get(i).Lng, "","", XmlPullParsing.POI_Points.get(i).Views);
						
				}
			}
		}	
		else
		{
			XmlPullParsing.AddPointAndViewString( 
					XmlPullParsing.POI_Points.get(SelPt).Title, 
					XmlPullParsing.POI_Points.get(SelPt).Description, "", 
					XmlPullParsing.POI_Points.get(SelPt).Lat,
					XmlPullParsing.POI_Points.get(SelPt).Lng,"","", XmlPullParsing.POI_Points.get(SelPt).Views);
		}
		Intent data = new Intent();
		String NavFile = "update";
		data.putExtra("NavigFile", NavFile);	
		setResult(70, data);
		finish();
	}
	
	
	/**
	 * The caller receives the index in "Sel" under code 1029: -1 means cancelled by Back, and -2
	 * means the choice is in the points' Selected flags.
	 */
	private void SelectMapPoint(int SelPt)
	{
		Intent data = new Intent();
		data.putExtra("Sel", SelPt);
		setResult(1029, data);
		finish();
	}
	
	/**
	 * Asks for a target route folder; the chosen path comes back with result code 3 and the
	 * SelData extra.
	 */
	private void GetTargetRoute()
	{
		Intent intent_rt = new Intent(SearchListActivity.this, DataListActivity.class);
		intent_rt.putExtra("path", "");
		intent_rt.putExtra("title", getString(R.string.main_menu_route));
		startActivityForResult(intent_rt, 0);	
	}
	
	/**
	 * Same as GetTargetRoute, but the browser starts at the database folder.
	 */
	private void GetTargetDatabase()
	{
		Intent intent_rt = new Intent(SearchListActivity.this, DataListActivity.class);
		intent_rt.putExtra("path", "/_database");
		intent_rt.putExtra("title", getString(R.string.main_menu_database));
		startActivityForResult(intent_rt, 0);	
	}
	
	/**
	 * An index of -1 (nothing selected) returns nothing and keeps the activity open.
	 */
	private void ReturnSelection(int SelPt)
	{
		if(SelPt!=-1)
		{
			Intent data = new Intent();			
			data.putExtra("Title",XmlPullParsing.POI_Points.get(SelPt).Title);
			float fLat =  XmlPullParsing.POI_Points.get(SelPt).Lat;
			// Converting through the decimal string keeps the float's printed value: 50.1f becomes
			// 50.1, whereas widening it directly would give 50.099998474121094.
			data.putExtra("Lat", Double.parseDouble(String.valueOf(fLat)));
			float fLng =  XmlPullParsing.POI_Points.get(SelPt).Lng;
			data.putExtra("Lng", Double.parseDouble(String.valueOf(fLng)));
			setResult(70, data);
			finish();
		}
	}
	
	@Override
    protected void onActivityResult(final int requestCode, final int resultCode,final Intent data) 
	{
		Log.e("SearchList.ret", Integer.toString(resultCode));
		// Dispatches on the result code, not the request code, so any child that returns 38 with a
		// Sel extra is handled here.
		if(resultCode==MODE_CONTEXT_OPTIONS)
		{
			Bundle extras_cmd = data.getExtras(); 	
			Integer SelPt = extras_cmd.getInt("Sel");
			switch(SelPt)
			{
				// Codes 1 and 4 read the point marked by ShowContextMenu through GetSelection.
				case 1: SelectPointDefault(GetSelection()); 
						break;
				case 2: GetTargetRoute(); 
					break;
				case 3: GetTargetDatabase(); 
						break;
				case 4: ShowRouter(GetSelection()); 
						break;
				case 5: AddPoiToCurrentData(-1);
						break;
				case 6: 				
					// Import mode writes the checks into the Selected flags before reporting -2,
					// because the caller reads the set from those flags.
					if(bImportPointsMode)
					 {
							for(int i=0;i<XmlPullParsing.POI_Points.size(); i++)
								XmlPullParsing.POI_Points.get(i).SetSelected(ItemSelected.get(i));					
							SelectMapPoint(-2);
					 }
					if(bSelectMapPoint)
					{
						SelectMapPoint(-2);
					}	
		 			break;
		 		case 7: AddPoiToCurrentData(-1);
		 		
		 				break;
		 			
	
			}
		}
		
		// Result code 3 carries a folder path relative to external storage; only a folder with
		// route.dat can be a copy target.
		if(resultCode==3)
		{
			if (data.hasExtra("SelData"))
			{
				Bundle extras_log_sel = data.getExtras(); 
				String SelData = extras_log_sel.getString("SelData");
				File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+SelData + "/route.dat");
		        if(!f.exists())
		        {
		        	File fxml = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+SelData + "/route.xml");
		        	if(fxml.exists())
		        	{
		        		Common.toastMessage("XML data not supported");
		        		return;
		        	}	
		        	else
		        	{
		        		Common.toastMessage("Cannot find: " + SelData);
		        		return;
		        	}	
		        		
		        }
				
		        // The target path is passed through a shared static field before the background
		        // copy starts; onResponseListener redraws the list when it ends.
		        XmlPullParsing.CopyToDest = SelData;
			    DataService SaveDataTask = new DataService("copysel",onResponseListener); 
				SaveDataTask.execute();

			}
		}
		
	    // A 70 from a child is passed straight back to this activity's caller, which closes this
	    // screen as well.
	    if(resultCode==70)
	    {
	    	if(data.hasExtra("NavigFile"))
			{
				Bundle extras_get = data.getExtras();  
				String NavFile = extras_get.getString("NavigFile");
			    data.putExtra("NavigFile", NavFile);
			    
			}	
	    	setResult(resultCode, data);
			finish();
	    	
	    }
	    
	}

	

	
	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) 
	 {
		    // In map point mode, Back first reports -1 under code 1029; the default handling then
		    // still runs.
		    if (keyCode == KeyEvent.KEYCODE_BACK&&bSelectMapPoint)
		    {
		        SelectMapPoint(-1);
	 		}
		    return super.onKeyDown(keyCode, event);
	  		
	  }
	 
 
		/**
		 * Only visible rows have child views, so the child index is the position minus the first
		 * visible position; for example, position 13 with first visible 10 is child 3.
		 */
		private void CheckItem(int Index, boolean Checked)
		{
			int firstListItemPosition = SelectListView.getFirstVisiblePosition();         
	        CheckBox checkBox = (CheckBox) SelectListView.getChildAt(Index - firstListItemPosition).findViewById(R.id.CheckBox01);                                   
	        checkBox.setChecked(Checked);
		}

	protected MapService.OnResponseListener onResponseListener = new MapService.OnResponseListener ()
	{
		@Override
		public void onSuccess(String message) 
		{
			// "OK" and "copysel" both rebuild the list, since the shared points may have changed;
			// "copysel" also confirms the save.
			if(message.contains("OK"))  
			{	  
				ShowList();
			}	
			else
				if(message.contains("copysel"))
				{
					ShowList();
					Common.toastMessage(getString(R.string.app_saved));
				}	
				else 
					Common.toastMessage(getString(R.string.app_searchend));
		}

		// Failures are only shown as a dialog with the message; the list and selection stay as
		// they were.
		@Override
		public void onFailure(String message) 
		{
			AlertDialog.Builder builder=new AlertDialog.Builder(SearchListActivity.this); 
			builder.setPositiveButton(getString(R.string.app_ok), new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					dialog.cancel();
					
				}
			});				
			builder.setMessage("Error: "+ message);
			builder.show();
		}
		
	};
	 

}
