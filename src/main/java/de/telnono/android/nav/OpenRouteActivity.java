/*
 * Lists the route or database folders kept under the DotWalker folder on external storage and acts
 * on the one the user taps: open, delete or rename it, or download a new one from a web share. On
 * start, and whenever Back is pressed, it launches SelectPointActivity as a command menu. That
 * menu returns result code 90 with a "Sel" extra, which is stored in OptComm and decides what a
 * later tap on a local entry does. The web path is a chain of MapService tasks: a listing, then a
 * download, then an unzip, each continued from onResponseListener by matching the reply text.
 * ListType decides whether a list position indexes the local folder names or the web entries, and
 * SelRoute and SelWebExportPath carry the chosen names from one step to a later callback.
 */
package de.telnono.android.nav;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cz.vallenix.dotwalkerpro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class OpenRouteActivity extends ListActivity
{
	
	/**
	 * Local folder names shown in offline mode; positions from onListItemClick index it directly,
	 * so it must be in the same order as the adapter built from it.
	 */
	private ArrayList<String> DataList = new ArrayList<String>();		
	/**
	 * Display titles of the web entries, decorated with folder and downloaded markers, so they
	 * cannot be used as names or links.
	 */
	private ArrayList<String> WebList = new ArrayList<String>();
	/**
	 * Maps a web list position to the index in XmlPullParsing.WebRoute_Titles and WebRoute_Href;
	 * FillListWeb_Routes adds every entry, so position i maps to i.
	 */
	private ArrayList<Integer> WebListIndex = new ArrayList<Integer>();
	/**
	 * Name of the last tapped local entry; the delete dialogs, RenameRouteAction and the rename
	 * result (code 8) read it later, after the tap handler has returned.
	 */
	private String SelRoute = "";	
	/**
	 * Caller's position from the "lat"/"lng" extras, only passed on to RouterActivity as the start
	 * point.
	 */
	private double currentLat = 0;
	private double currentLng = 0;
	/**
	 * Without extras it stays 0, which is treated like route mode for folder paths because only
	 * MODE_DATABASE changes DataFolder.
	 */
	private int Mode = 0;							//1-databaze, 2-trasa
	/**
	 * Also controls the options menu: the search item is visible only while this is 0.
	 */
	private int ListType = 0;					//0-offline, 1-web
	//nazev web trasy
	private String SelWebImportPath = "";
	//nazev offline trasy
	private String SelWebExportPath = "";	
	/**
	 * Command picked in the command menu: 1 open, 2 delete, 3 rename; with any other value a tap
	 * on a local entry only records SelRoute.
	 */
	private int OptComm = 0;
	private int MODE_DATABASE = 1;
	private int MODE_ROUTE = 2;	
	/**
	 * True from ShowSaveRecordDialog until its name comes back as result code 8, so that result
	 * saves a new recording instead of renaming SelRoute.
	 */
	private boolean RecordNameQuery = false;
	/**
	 * Path relative to the external storage root, with slashes on both ends so root + DataFolder +
	 * name forms a full path; in database mode onCreate makes it "/DotWalker/_database/".
	 */
	private String DataFolder = "/DotWalker/";	
	/**
	 * Lowercase search text set from the filter result; empty means FillList takes every folder.
	 */
	private String SearchTitle = "";
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView( R.layout.activity_open_route );
		setTitle(getString(R.string.main_menu_route));				
		
	      //parametry
	      Bundle extras = getIntent().getExtras();
	      // Extras are optional; without them Mode, currentLat and currentLng keep their defaults
	      // of 0.
	      if(extras !=null)
	      {
	    	 Mode = extras.getInt("Mode");
		     currentLat = extras.getDouble("lat");
		     currentLng = extras.getDouble("lng");    
	      }    
	      
	      //databaze
	      if (Mode == MODE_DATABASE)
	    	  DataFolder = DataFolder + "_database/";
	      
		  //vysvetlivky nahore	      
		  ShowCommands();			 

	}
	
//**********************************************
	
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
	  // Adds one item with id 0; onPrepareOptionsMenu and onOptionsItemSelected rely on it being
	  // item 0.
	  super.onCreateOptionsMenu(menu);  
	  menu.add(0, 0, 0, getString(R.string.openroute_menu_search));
	  return true;
  }
  
  @Override
  public boolean onPrepareOptionsMenu (Menu menu)
  {  
	// The filter only applies to the local list built by FillList, so the search item is hidden
	// while the web list is shown.
	if (ListType == 0)
	{
	  menu.getItem(0).setVisible(true);
	}
	else
	{
      menu.getItem(0).setVisible(false);
	}
					  
	return true;				 
  }
  
  
//**********************************************
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) 
  {
	  switch (item.getItemId()) 
	  {		
	  	case 0:
            ShowSearchDialog();
		  break;
	  }
	  // Returns false even after handling the search item.
	  return false;
 }    

//**********************************************	  

private void ShowSearchDialog() {
    // Opens PointFilterActivity with the current search text filled in; the entered text comes
    // back in onActivityResult as result code 13 with a "filter" extra. onActivityResult branches
    // on result codes only, so the request code 0 is not used to tell results apart.
    Intent Filter = new Intent(this, PointFilterActivity.class);      
    Filter.putExtra("Mode", 2);
    Filter.putExtra("Dialog", getString(R.string.openroute_menu_search));
    Filter.putExtra("Title", SearchTitle);
    Filter.putExtra("Desc", "");
    startActivityForResult(Filter, 0);
}

 //**********************************************
 

	private void FillList()
	{
		// The local DataFolder hides the field; it is an absolute path with no trailing slash but
		// names the same folder as root + this.DataFolder.
		String DataFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DotWalker";
	    
	     //databaze
	     if (Mode == MODE_DATABASE)
	         DataFolder = DataFolder + "/_database";		
		
		//seznam tras - lokalni
		ListType = 0;
		// Asks for the options menu to be prepared again, so the search item shows once more now
		// that ListType is 0.
		ActivityCompat.invalidateOptionsMenu(this);
	
		//adresar vytvorit
   	    try
	     {
	     	// Creates the data folder on first use; if this throws, a toast is shown and the
	     	// current list is left as it was.
	     	File myNewFolder = new File(DataFolder + "/");
	   	    if (myNewFolder.exists() == false)
	   	    	 myNewFolder.mkdir();
        }
	   	catch (Exception ex)
	   	{
	   		Common.toastMessage(ex.getLocalizedMessage());
	   		return;
	   	}	
   	
	    // Cleared first so repeated calls after delete, rename or filter do not add duplicates.
	    DataList.clear();
	    
		File f = new File(DataFolder);
		File files[] = f.listFiles();
		// listFiles returns null when the path is not a readable directory; an empty array then
		// gives an empty list.
		if (files == null) files = new File[0];
		for (File inFile : files) 
		{
			// Each route or database is a folder, so plain files are skipped.
			if (inFile.isDirectory()) 
			{		   		 
				String DataName = inFile.getName();			
				//nezahrn systemove adresare
				if (!DataName.startsWith("_"))
				{
					//filtr
					boolean bTake = false;
					// SearchTitle was lowercased when set and the name is lowercased here, so the
					// match is a case-insensitive substring: filter "park" takes the folder
					// "City_Park".
					if (SearchTitle.length() > 0 )
				    {
						String lowDataName = DataName.toLowerCase();
						if (lowDataName.contains(SearchTitle))
							 bTake = true;
					}
					else
						bTake = true;	
					
					if (bTake)
					{
					   DataList.add(DataName);
				    }
				}
			}	         
		}	 
		
		
		//seradit A-Z
		Collections.sort(DataList,String.CASE_INSENSITIVE_ORDER);

 	    // Built after the sort, so list position i shows DataList.get(i), which onListItemClick
 	    // relies on.
 	    ListArrayAdapter adapter = new ListArrayAdapter(OpenRouteActivity.this, DataList);
        setListAdapter(adapter); 		

   
	}
	
	//kontrola existence adresare
	private boolean IsAlreadyDownloaded(String DataName)
	{
		// Returns true when any entry in the data folder (file or folder) has exactly DataName as
		// its name; the comparison is case-sensitive.
		boolean bExists = false;
		
		// this.DataFolder is the field with leading and trailing slashes, not the local absolute
		// path used in FillList.
		String DataFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + this.DataFolder;				
		File f = new File(DataFolder);
		
		try
		{				
		  // If the folder cannot be listed, listFiles gives null, the loop throws, the catch
		  // swallows it and the method returns false.
		  File files[] = f.listFiles();		
		  for (File inFile : files) 
		  {
			String LocalName = inFile.getName();		 			
	 		if (LocalName.contentEquals(DataName))
	 			return true;		 				 		
		  }	
		}
		catch (Exception ex)
		{
			
		}
		
		return bExists;						
	}
	
	
//************************************************
//seznam tras na webu
	
	//naplni seznam webovych tras
	private void FillListWeb_Routes()	
	{
	    // The options menu is prepared again the next time it is shown, and by then ListType is
	    // already 1 when entries were found.
	    ActivityCompat.invalidateOptionsMenu(this);
	
		// Both lists are cleared together so display titles and source indexes stay aligned.
		WebList.clear();
		WebListIndex.clear();
		setTitle(getString(R.string.openroute_menu_web));
		
		// Reads titles already parsed into XmlPullParsing.WebRoute_Titles; the entry with the same
		// index in WebRoute_Href is its link.
		for (int i = 0; i < XmlPullParsing.WebRoute_Titles.size(); i++)  
		{		
			   String Title = XmlPullParsing.WebRoute_Titles.get(i).toString();			   
			   // Underscores become spaces for display: "Old_Town" shows as "Old Town".
			   Title = Title.replace("_", " ");
			   
			   //adresar			   
			   if (Title.startsWith("[", 0))
			   {
				  // Titles starting with "[" are web folders; "[..]" gets the "up" label, any
				  // other gets the "folder" label.
				  if (Title.contentEquals("[..]"))
					  Title = Title + " " + getString(R.string.dir_up);  	
				  else
				      Title = Title + " " + getString(R.string.dir_folder);  
			   }
			   
			   //zkontrolovat existenci adresare
			   if (IsAlreadyDownloaded(Title))
				   Title = Title + "\n" + getString(R.string.dir_downloaded);  					   
				
			   //pridat webovou trasu do seznamu
			   WebList.add(Title);
	      	   // Records the source index so a tap can get back to the raw title and link after
	      	   // the title has been decorated.
	      	   WebListIndex.add(i);
		}
		
		// When the service returned no entries, ListType and the current adapter stay unchanged
		// and only a toast is shown.
		if (WebList.size() > 0)
		{		
		    //nova data			           
			ListType = 1;	 
			ListArrayAdapter adapter = new ListArrayAdapter(OpenRouteActivity.this, WebList);
	    	setListAdapter(adapter);
		}
		else
		{
			Common.toastMessage(getString(R.string.newroute_noweb));
		}					
		
	}
	

	
//**********************************************
    
 	@Override
 	protected void onListItemClick(ListView l, View v, int position, long id)
 	{
          // In web mode the position indexes WebListIndex, in offline mode it indexes DataList, so
          // ListType must match the adapter currently shown.
          if (ListType == 1)
          {	 
         	 int ItemIndex = WebListIndex.get(position);
         	 // Raw title and link are taken from the parsed lists, not from the decorated display
         	 // text in WebList.
         	 final String Src = XmlPullParsing.WebRoute_Href.get(ItemIndex).toString();
         	 final String DataName = XmlPullParsing.WebRoute_Titles.get(ItemIndex).toString();    
         	 // GetWebRoute_Download saves into a folder named with spaces, so the existence check
         	 // uses the same form: "Old_Town" is found as the folder "Old Town".
         	 final String DataNameTitle = DataName.replace("_", " ");
         	 // A link containing ".zip" is downloaded; any other link is treated as a web folder
         	 // and its listing is fetched.
         	 Log.e("***DataName....", DataName);
         	 Log.e("***HREF....", Src);
           
         	 //web adresar - stahnout slozku
         	 if (Src.contains(".zip"))
         	 {
         		 //neexistuje lokalne - stahnout
         		 if (!IsAlreadyDownloaded(DataNameTitle))         		 
         			 GetWebRoute_Download(DataName, Src);	         		 
         		 //jiz existuje - dotaz pro preplaceni
         		 else
         		 {            
                     //otevrit					
                     final Dialog dialog = new Dialog(this);					
                     // The dialog_yes_no layout is reused by every yes/no question in this class,
                     // with text sized by Settings.TextSize.
                     dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);					
                     dialog.setContentView(R.layout.dialog_yes_no);								
                     TextView text = (TextView) dialog.findViewById(R.id.text);
                     text.setTextSize(Settings.TextSize);	                    
                     text.setText(getString(R.string.data_overwrite) + "\n" + DataNameTitle);
                     
                     Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonYes);
                     dialogButton.setTextSize(Settings.TextSize);						
                     dialogButton.setOnClickListener(new View.OnClickListener()
                     {
                         @Override
                         public void onClick(View v) 
                         {                    								   
							   // Dismissed first, then the download replaces the existing local
							   // folder.
							   dialog.dismiss();
				               //stahnout trasu						    
				    	       GetWebRoute_Download(DataName, Src);
                         }
					  });
                     
                     Button dialogButton2 = (Button) dialog.findViewById(R.id.dialogButtonNo);
                     dialogButton2.setTextSize(Settings.TextSize);						
                     dialogButton2.setOnClickListener(new View.OnClickListener()
                     {
                         @Override
                         public void onClick(View v) 
                         {
                             dialog.dismiss();
                         }
					 });
                     
                     dialog.show();          		 			         	 
         		 }
         	 }
         	 else
            	 GetWebRoutes(Src);
          }
          else
          {
        	  // Stored before branching because the delete dialog callbacks and RenameRouteAction
        	  // run later and read SelRoute.
        	  SelRoute = DataList.get(position);
        	  
        	  //otevrit trasu
        	  if (OptComm == 1)
        	  {	          		 
	    	      // Open: returns result 3 with the folder name and AsDb 1 for a database or 0 for
	    	      // a route, then closes.
	    	      Intent data = new Intent();
	    	      data.putExtra("SelFile", DataList.get(position));
	    	      data.putExtra("AsDb", (Mode == MODE_DATABASE) ? 1 : 0);  	      
			      setResult(3, data);
			      finish();                 	 
        	  }
        	  else            	  
        	      //smazat trasu
        	      if (OptComm == 2)
        	      {		        	
        	    	 // The localized question has a "%1" placeholder that is replaced by the
        	    	 // selected name.
        	    	 final String Message;
        	    	 if (Mode == MODE_DATABASE)
        	    	     Message = getString(R.string.openroute_deldatabasequery).replace("%1", SelRoute);
        	    	 else
            	    	 Message = getString(R.string.openroute_delroutequery).replace("%1", SelRoute);
        	    	 
                     //otevrit dotaz					
                     final Dialog dialog = new Dialog(this);					
                     dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);					
                     dialog.setContentView(R.layout.dialog_yes_no);								
                     TextView text = (TextView) dialog.findViewById(R.id.text);
                     text.setTextSize(Settings.TextSize);	                    
                     text.setText(Message);
                     
                     Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonYes);
                     dialogButton.setTextSize(Settings.TextSize);						
                     dialogButton.setOnClickListener(new View.OnClickListener()
                     {
                         @Override
                         public void onClick(View v) 
                         {
                             dialog.dismiss();
                        
							 //smazat trasu
							 XmlPullParsing.DeleteRoute(Environment.getExternalStorageDirectory().getAbsolutePath() + DataFolder + SelRoute);
			        		 //reset aktivni trasy				        		 
			        		 if (SelRoute.contentEquals(XmlPullParsing.CurrentRoute))
			        		 { 
			        			XmlPullParsing.CloseRoute(); 
			        		 }
			        		 
							 // Refreshed so the deleted folder disappears from the list before the
							 // confirmation toast.
							 FillList();
							 Common.toastMessage((Mode == MODE_DATABASE) ? getString(R.string.mess_db_deleted, SelRoute) : getString(R.string.mess_rt_deleted, SelRoute));
											
                         }
					 });
                     
                     Button dialogButton2 = (Button) dialog.findViewById(R.id.dialogButtonNo);
                     dialogButton2.setTextSize(Settings.TextSize);						
                     dialogButton2.setOnClickListener(new View.OnClickListener()
                     {
                         @Override
                         public void onClick(View v) 
                         {
                             dialog.dismiss();
                         }
					 });
                     
                     dialog.show();                     	 	                     			
        	      }
        	      else //prejmenovat trasu
        	      if (OptComm == 3)
        	      {
        	    	  RenameRouteAction();        	    	  
        	      }
        	  
          }
 	}

     
//************ navraty ***********************   
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) 
	{
		// Results are tested one block after another, not with else-if, and by result code only;
		// each child activity signals its outcome through its own code.
		Log.e("openroute.ret", Integer.toString(resultCode));	
				
		//zadany filtr
		if (resultCode == 13)
		{			
			//hledaci retezec			
			if ((data.hasExtra("filter")))
			{
      		    SearchTitle = data.getExtras().getString("filter").toLowerCase();
				//otevrit
				FillList();
			}				 				
		}
		
		// Code 26 is passed back to the caller unchanged, with an empty SelFile, and this activity
		// closes.
		if (resultCode == 26)
		{
			//zrusit hledaci retezec			
    		Intent dataRet = new Intent();
    	    dataRet.putExtra("SelFile", "");
    	    setResult(resultCode, dataRet);
    	    finish();			
 		}
		
		
 	   // RESULT_OK reopens SelectPointActivity in mode 9 to pick a point.
 	   if (resultCode == RESULT_OK)
	   {
 		  //pridat bod do nove trasy - spustit vyber bodu
          Intent intentPoints = new Intent(OpenRouteActivity.this, SelectPointActivity.class); 
          intentPoints.putExtra("Mode", 9);
          startActivityForResult(intentPoints,0);
	   } 		      
		
	   // Any canceled child, including the command menu dismissed with Back, also closes this
	   // activity.
	   if (resultCode == RESULT_CANCELED)
	   {		        
 		   //vratit se k seznamu bodu z vyberu bodu
	       finish();		       
	   }	   
	   
	   if (resultCode == 66)
	   {
		   finish();
	   }	   
	
		
	   //vybrana volba z menu trasy paticky
	   if (resultCode == 90 && data.hasExtra("Sel"))
	   {
		   OptComm = data.getExtras().getInt("Sel");
		   //dotaz na ulozeni jako
		   boolean bSaveAs = false;
		   
 		   switch (OptComm)
 		   {
 		   	    // Commands 1 to 3 only set the title and show the local list; the action itself
 		   	    // runs in onListItemClick when an entry is tapped.
 		   	    case 1: //otevrit trasu
 		   	    {
 		   	    	if (Mode == MODE_DATABASE)
 		   	    		setTitle(getString(R.string.db_menu_open));
 		   	    	if (Mode == MODE_ROUTE)
 		   	    		setTitle(getString(R.string.route_open));
 		   	    	FillList();
 		   	    }
 		   	    break;
 		   	    case 2: //smazat trasu
 		   	    {
 		   	    	if (Mode == MODE_DATABASE)
 		   	    		setTitle(getString(R.string.db_menu_delete));
 		   	    	if (Mode == MODE_ROUTE)
 		   	    		setTitle(getString(R.string.route_del));
 		   	    	FillList();
 		   	    }
 		   	    break;
 		   	    case 3: //prejmenovat trasu
 		   	    {
 		   	    	if (Mode == MODE_DATABASE)
 		   	    		setTitle(getString(R.string.db_menu_rename));
 		   	    	if (Mode == MODE_ROUTE)
 		   	    		setTitle(getString(R.string.newroute_rename));
 		   	    	FillList();
 		   	    }
 		   	    break;
 		   	    case 4: //nova trasa / db
 		   	    {
 		   	    	Intent NewData = new Intent();
 		   	    	// "&new" or "&newdb" is sent as SelFile, together with the newdata flag, to
 		   	    	// ask the caller to create new data rather than open a folder.
 		   	    	NewData.putExtra("SelFile", (Mode == MODE_DATABASE) ? "&newdb" : "&new");
 		   	    	NewData.putExtra("newdata", true);  	      
 		   	    	setResult(3, NewData);
 		   	    	finish();
 		   	    }
 		   	    break;
 		   	    case 6: //ukoncit zaznam trasy
 		   	    {
 		   	    	// Only acts while a recording is running; otherwise nothing happens and the
 		   	    	// activity stays open.
 		   	    	if (RouteRecord.Enabled)
 		   	    	{
 		   	    		// Recording is disabled first, then the last known position and its
 		   	    		// address are added, then it is saved with an empty name.
 		   	    		RouteRecord.Enabled = false;
 		   	    		RouteRecord.AddLoc(Common.Lat, Common.Lng, "", "", "");
 		   	    		RouteRecord.AddLastPointAddress();
 		   	    		try
 		   	    		{
 		   	    			RouteRecord.SaveRecord("");
 		   	    		}
 		   	    		catch (Exception ex)
 		   	    		{
 		   	    			Common.toastMessage(ex.getLocalizedMessage());
 		   	    		}
 		   	    		// Closes even when saving threw; the toast shows the error.
 		   	    		finish();
 		   	    	}
 		   	    }
 		   	    break;
 		   	    case 8: //uzavrit trasu
 		   	    {
 		   	    	Intent dataRet = new Intent();
 		   	    	dataRet.putExtra("SelFile", "");
 		   	    	// The toast uses XmlPullParsing.CurrentRoute while it still names the route;
 		   	    	// result 4 asks the caller to close it.
 		   	    	Common.toastMessage((Mode == MODE_DATABASE) ? getString(R.string.mess_db_closed, XmlPullParsing.CurrentRoute) : getString(R.string.mess_rt_closed, XmlPullParsing.CurrentRoute));
 		   	    	setResult(4, dataRet);
 		   	    	finish();
 		   	    }
 		   	    break;
 		   	    case 9: //popis trasy
 		   	    {
 		   	    	// Shows route.txt from the current data folder when it exists; when it does
 		   	    	// not, the save-as question is asked instead.
 		   	    	String DescriptionFileName = XmlPullParsing.GetDataPath() + "/route.txt";
 		   	    	if ((new File(DescriptionFileName)).exists())
 		   	    	{
 		   	    		//redirekt
 		   	    		Intent LaunchIntent = new Intent(OpenRouteActivity.this, TextInfo.class);
 		   	    		LaunchIntent.putExtra("Data", DescriptionFileName);
 		   	    		LaunchIntent.putExtra("Type", 2);
 		   	    		LaunchIntent.putExtra("Title", getString(R.string.selpoint_route));
 		   	    		startActivity(LaunchIntent);
 		   	    		finish();
 		   	    	}
 		   	    	else
 		   	    		bSaveAs = true;
 		   	    }
 		   	    break;
 		   	    case 10: //ulozit jako
 		   	    	bSaveAs = true;
 		   	    break;
 		   	    case 92: //otevrit rasovaci okno
 		   	    {		
 		   	    	// Opens RouterActivity from the caller's position.
 		   	    	ShowRouter();
 		   	    }
 		   	    break;
 		   	    //zobrazit seznam tras z webu
 		   	    case 93:
 		   	    {		
 		   	    	// An empty URL makes GetWebRoutes fetch the top-level listing for the current
 		   	    	// mode.
 		   	    	GetWebRoutes("");
 		   	    }
 		   	    break;
 		   }
 		   
 		   // Reached from command 10, or from command 9 when there is no description file.
 		   if (bSaveAs)
 		   {
 			    //otevrit					
			    final Dialog dialog = new Dialog(OpenRouteActivity.this);					
			    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);					
			    dialog.setContentView(R.layout.dialog_yes_no);								
			    TextView text = (TextView) dialog.findViewById(R.id.text);
			    text.setTextSize(Settings.TextSize);	           
			    // The question offers to save the current data as the other kind: a database is
			    // saved as a route and a route as a database.
			    text.setText(((Mode == MODE_DATABASE) ? getString(R.string.saveas_route) : getString(R.string.saveas_db)) + "\n" + XmlPullParsing.CurrentRoute);
			    
			    Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonYes);
			    dialogButton.setTextSize(Settings.TextSize);						
			    dialogButton.setOnClickListener(new View.OnClickListener()
			    {
			        @Override
			        public void onClick(View v) 
			        {					
					    dialog.dismiss();
					    
			    	    Intent data = new Intent();
			    	    data.putExtra("SelFile", XmlPullParsing.CurrentRoute);
			    	    // AsDb is the opposite of the current mode, matching the question: 0 in
			    	    // database mode, 1 in route mode; result 10 asks the caller to save.
			    	    data.putExtra("AsDb", (Mode == MODE_DATABASE) ? 0 : 1);  	      
					    setResult(10, data);
					    finish();                 	 								    
			        }
				 });
			    
			    Button dialogButton2 = (Button) dialog.findViewById(R.id.dialogButtonNo);
			    dialogButton2.setTextSize(Settings.TextSize);						
			    dialogButton2.setOnClickListener(new View.OnClickListener()
			    {
			        @Override
			        public void onClick(View v) 
			        {
			            dialog.dismiss();
			        }
				 });
			    
			    dialog.show();
 		   }
	   }	
	   
		//navigace podle souboru
	   if (resultCode == 70)
	   {
	        if((data.hasExtra("NavigFile")))
	        {
	  	      String NavFile = data.getExtras().getString("NavigFile");
              data.putExtra("NavigFile", NavFile);
	        }
	        
       	   setResult(17, data);
    	   finish();	   		  
	   }
	   
	   //vybraná trasa ze seznamu
	   if (resultCode ==12 && data.hasExtra("Sel"))
	   {
		   int SelCom = data.getExtras().getInt("Sel");
		   
		   //otevrit
		   if (SelCom == 1)
		   {			
			   // Return some extra data to the parent.			     
			   Intent dataRet = new Intent();
			   // Unlike the open from the command menu, this result carries no AsDb extra.
			   dataRet.putExtra("SelFile", SelRoute);
			   setResult(3, dataRet);
			   finish();		   			   			   
		   }
		   
		   //smazat
		   if (SelCom == 2)
		   {
			   //dotaz					
			   final Dialog dialog = new Dialog(OpenRouteActivity.this);					
			   dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);					
			   dialog.setContentView(R.layout.dialog_yes_no);								
			   TextView text = (TextView) dialog.findViewById(R.id.text);
			   text.setTextSize(Settings.TextSize);	           
			   text.setText(getString(R.string.openroute_delroutequery).replace("%1", SelRoute));
			   
			   Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonYes);
			   dialogButton.setTextSize(Settings.TextSize);						
			   dialogButton.setOnClickListener(new View.OnClickListener()
			   {
			       @Override
			       public void onClick(View v) 
			       {
			        dialog.dismiss();
			        // Deletes the folder, refreshes the list, then closes the current route when
			        // it was the one deleted.
			        XmlPullParsing.DeleteRoute(Environment.getExternalStorageDirectory().getAbsolutePath() + DataFolder + SelRoute);
					FillList();
					if (SelRoute.contentEquals(XmlPullParsing.CurrentRoute))
					{ 
						XmlPullParsing.CloseRoute(); 
					}					
			       }
				});
			   
			   Button dialogButton2 = (Button) dialog.findViewById(R.id.dialogButtonNo);
			   dialogButton2.setTextSize(Settings.TextSize);						
			   dialogButton2.setOnClickListener(new View.OnClickListener()
			   {
			       @Override
			       public void onClick(View v) 
			       {
			           dialog.dismiss();
			       }
				});
			   
			   dialog.show();
		   }
		   
		   //prejmenovat
		   if (SelCom == 3)
		   {	  			
			   RenameRouteAction();
		   }
		   
	   }	   
	   
	   
	   //prejmenovat db nebo trasu
	   if (resultCode == 8 && data.hasExtra("Name"))
	   {
		       //zadane jmeno
			   String RouteName = data.getExtras().getString("Name");			
			   
			   //zaznam jmena trasy - nova trasa
			   if (RecordNameQuery)
			   {
  			    	 Settings.Debug = "";
				     // Reset before branching so a later code 8 is treated as a rename unless
				     // ShowSaveRecordDialog sets the flag again.
				     RecordNameQuery = false;
					 // A non-empty name saves the recording and closes; an empty name asks whether
					 // to cancel the recording: Yes closes without saving, No asks for a name
					 // again.
					 if (RouteName.length() > 0)
					 {
						 try
						 {
					         RouteRecord.SaveRecord(RouteName);
						 }
						 catch (Exception ex)
						 {
							 Common.toastMessage(ex.getLocalizedMessage());
						 }
						 
					     finish();
					 }
					 else
					 {
					    //otevrit					
					    final Dialog dialog = new Dialog(OpenRouteActivity.this);					
					    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);					
					    dialog.setContentView(R.layout.dialog_yes_no);								
					    TextView text = (TextView) dialog.findViewById(R.id.text);
					    text.setTextSize(Settings.TextSize);	           
					    text.setText(getString(R.string.openroute_record) + "\n" + getString(R.string.route_record_cancel));
					    
					    Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonYes);
					    dialogButton.setTextSize(Settings.TextSize);						
					    dialogButton.setOnClickListener(new View.OnClickListener()
					    {
					        @Override
					        public void onClick(View v) 
					        {
							    dialog.dismiss();
					        	
							    finish();						    	            
					        }
						 });
					    
					    Button dialogButton2 = (Button) dialog.findViewById(R.id.dialogButtonNo);
					    dialogButton2.setTextSize(Settings.TextSize);						
					    dialogButton2.setOnClickListener(new View.OnClickListener()
					    {
					        @Override
					        public void onClick(View v) 
					        {
					            dialog.dismiss();
					            ShowSaveRecordDialog();
					        }
						 });
					    
					    dialog.show();								  
					 }	
			   }
               else //prejmenovat trasu
               {       
				   // Renames the folder inside the same data folder, from the SelRoute name to the
				   // entered name.
				   File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + this.DataFolder + SelRoute);
				   File fn = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + this.DataFolder + RouteName);
				   if (!f.renameTo(fn))
				   {
					   Common.toastMessage(getString(R.string.app_cannotrename));
					   // This return leaves onActivityResult, so the blocks for codes 5 and 9
					   // below are skipped.
					   return;
				   }
				   
				   FillList();
				   // The toast names the old folder, because SelRoute still holds it.
				   Common.toastMessage((Mode == MODE_DATABASE) ? getString(R.string.mess_db_renamed, SelRoute) : getString(R.string.mess_rt_renamed, SelRoute));
               } 
	   }		
	   
	   //editace bodu
	   if (resultCode == 5 && data.hasExtra("Sel")) 
	   {				
   	  		// Code 5 opens PointEditActivity for the returned point index, with zero coordinates.
   	  		int SelPoint = data.getExtras().getInt("Sel");
   	  		
   	  	   Intent intent = new Intent(OpenRouteActivity.this, PointEditActivity.class);  	      
	  	       intent.putExtra("Point_Lat", 0);
		       intent.putExtra("Point_Lng", 0);
		       intent.putExtra("Point_Index", SelPoint);	  	  

   	       startActivityForResult(intent, 1); 
	   }	
	   
	   
	   //synchronizacia dat - editor bodov
	   if (resultCode == 9)
	   {
   		   	// Code 9 refreshes the local list and arms the open command, so the next tap opens the
   		   	// data.
   		   	FillList();
   		    OptComm = 1; //umoznit editaciu aktualnej data
	   }
	   
	   
	}	

//************************************************************
	
private void ShowSaveRecordDialog()
{
	// Set before launching so the returned code 8 is handled as the name of the new recording.
	RecordNameQuery = true;
	
    // The name prompt starts with a name from Common.GetFreeName.
    String FreeName = Common.GetFreeName();		
    Intent intent = new Intent(OpenRouteActivity.this, NewRouteActivity.class); 
       intent.putExtra("name", FreeName);
    startActivityForResult(intent,0); 
}

//***********************************************
    
    private void RenameRouteAction()
    {   	  
    	//rename aktualnej trasy
    	if (SelRoute.contentEquals(XmlPullParsing.CurrentRoute))
    	{
    		// The route that is currently open cannot be renamed; the same message as a failed
    		// rename is shown.
    		Common.toastMessage(getString(R.string.app_cannotrename));
    		return;
    	}	
    	
    	Intent intent = new Intent(OpenRouteActivity.this, NewRouteActivity.class); 
  	    // NewRouteActivity gets mode 12 for a database and 2 for a route, plus the current name;
  	    // the new name comes back as result code 8.
  	    intent.putExtra("Mode", (Mode == MODE_DATABASE) ? 12 : 2);
  	    intent.putExtra("RouteName", SelRoute);
  	    startActivityForResult(intent, 1);	    	
  	   
    }
	
//************************************************************
    

    //vysvetlivky
	private void ShowCommands()	
	{
	   // Opens SelectPointActivity as the command menu, mode 29 for databases or 9 for routes; the
	   // chosen command comes back as result code 90.
	   Intent intentPoints = new Intent(OpenRouteActivity.this, SelectPointActivity.class);
	       intentPoints.putExtra("Mode", (Mode == MODE_DATABASE) ? 29 : 9);
	       intentPoints.putExtra("Sel", 0);
	   startActivityForResult(intentPoints,0);	
	}
	
	
//**********************************************************
	//otevrit rasovaci okno
	private void ShowRouter()
	{
		  // The router starts at the caller's position, with no destination set and autorun off.
		  Intent intentRouter = new Intent(OpenRouteActivity.this, RouterActivity.class);
	      intentRouter.putExtra("lat", currentLat);
	      intentRouter.putExtra("lng", currentLng);
	      intentRouter.putExtra("lat_dest", 0);
	      intentRouter.putExtra("lng_dest", 0);                                                                    
	      intentRouter.putExtra("point", "");                                                                   
	      intentRouter.putExtra("address", "");
	      intentRouter.putExtra("mode", 0);
	      intentRouter.putExtra("autorun", false);
	      startActivityForResult(intentRouter, 1);	 
	}
	
	
//*************** liste - web trasy *****************************
	
	protected MapService.OnResponseListener onResponseListener = new MapService.OnResponseListener() 
	{
		 @Override
		 public void onSuccess(String message) 
		 {
		   	  // A listing reply is "List_OK" optionally followed by the web folder name, which is
		   	  // added to the title: "List_OKAlps" adds "Alps".
		   	  String sSuccess = "List_OK";
		      if (message.contains(sSuccess))
		  	  {
		  		 // The parsed entries are expected in XmlPullParsing.WebRoute_Titles by the time
		  		 // this reply arrives.
		  		 FillListWeb_Routes();
				 if (!message.equals(sSuccess))
				 {
				    String Title = message.replace(sSuccess, "");
				    setTitle(getString(R.string.openroute_menu_web) + Title);			      
				 }	
				 
		  	  }				
		      else	
		      //stahnuta trasa ze weboveho adresare
		      if (message.contains("Download_OK"))
		  	  {
		  		 // A finished download goes straight on to unpacking into SelWebExportPath.
		  		 GetWebRoute_Unzip();
		  	  }
		      else		      	
		      if (message.contains("Unzip_OK"))
		  	  {
		  		 //otevrit trasu poslenu
				 if (Mode == MODE_DATABASE) 
				     setTitle(getString(R.string.db_menu_open));
				 else 
  			         setTitle(getString(R.string.route_open));		  			     
		  		 
		  		 // After unpacking, the local list is shown with the open command armed, so the
		  		 // new folder can be opened with one tap.
		  		 FillList();
		  		 OptComm = 1; //umoznit presunut data
		  	  }
		      else
		  	  ConnFailed();
		  	  
		 }
	   
		 // A failure only shows an alert with the service message; the activity and its list stay
		 // as they were.
		 @Override
		 public void onFailure(String message) 
		 {
			 AlertDialog.Builder builder = new AlertDialog.Builder(OpenRouteActivity.this);
		     builder.setPositiveButton(getString(R.string.app_ok),
		    		 					new DialogInterface.OnClickListener() {
		  
		    		 						@Override
		    		 						public void onClick(DialogInterface dialog,  int which) 
		    		 						{
		                                    	 dialog.cancel();
		    		 						}
		     });
		     builder.setMessage("Failure. Message: " + message);
		     builder.show();
		 }
	};
	

	
	//***************** tracking web *******************
	
	//najit dostupne trasy na webu
	private void GetWebRoutes(String sURL)
	{	
			 	 
	     // An empty URL means the top-level listing: "dir.php?src=db" in database mode or
	     // "dir.php?src=rt" otherwise, under Settings.ShareURL; any other value is a link taken
	     // from a web folder entry.
	     if (sURL.length() == 0)
	     {	
	    	 //databaze
	    	 if (Mode == MODE_DATABASE)
                 sURL = Settings.ShareURL + "dir.php?src=db";
	    	 else
	    	 //trasy
                sURL = Settings.ShareURL + "dir.php?src=rt";
	     }  
	     
		 // The reply comes back asynchronously through onResponseListener.
		 MapService recoveryTask = new MapService(OpenRouteActivity.this, "RouteList", onResponseListener);
   		 recoveryTask.execute(sURL, "200");       	 
	}

	//stahnuti web trasy
	private void GetWebRoute_Download(String Title, String Src)
	{		 
		SelWebExportPath = Environment.getExternalStorageDirectory() + DataFolder + Title;		
		//display name
		SelWebExportPath = Environment.getExternalStorageDirectory() + DataFolder + Title.replace("_", " ");		
		Log.e("Download.SelWebExportPath:", SelWebExportPath);		
		
		// The source link is kept in a field so the later steps of the chain can use it.
		SelWebImportPath = Src;		
		Log.e("Download.SelWebImportPath:", SelWebImportPath);
	   
		//zakladni prikaz
		String DownLoadCommand = "RouteDownload";
		//doplnit parametr - tag pro nacteni do databaze
		if (Mode == MODE_DATABASE)
			DownLoadCommand += "AsDB";				
			 
   	    //stahnout data
  	    MapService recoveryTask = new MapService(OpenRouteActivity.this, DownLoadCommand, onResponseListener);
   		// In database mode the task command becomes "RouteDownloadAsDB"; a "Download_OK" reply
   		// goes on to GetWebRoute_Unzip.
   		recoveryTask.execute(SelWebImportPath, "200");
	}
	
	//rozbalit stazena data z webu do rt adresare - callback
	private void GetWebRoute_Unzip()
	{
	    //vytvorit data adresar
		try
	    {
	    	// Creates the target folder before unpacking; an existing folder or a failure here is
	    	// ignored.
	    	File myNewFolder = new File(SelWebExportPath);
	    	myNewFolder.mkdir();
	    }
		catch (Exception ex)
		{
		}
		
	    //rozbalit offline data
	    MapService recoveryTask = new MapService(OpenRouteActivity.this, "Unzip", onResponseListener);
	    // Unpacks into the folder that GetWebRoute_Download stored, so that method must run first;
	    // an "Unzip_OK" reply shows the local list.
	    recoveryTask.execute(SelWebExportPath, "200");
	}

	
	//connection failed
  	private void ConnFailed()
  	{
  		// Any reply not recognised by onSuccess ends up here: a connection error toast, then the
  		// activity closes.
  		Common.toastMessage(getString(R.string.app_connectionerr));
  		finish();    	        			 
  	}
  	
	//***************ovladani ************
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) 
	{
       boolean bResult = false;
       
	   // Back reopens the command menu instead of closing the activity; returning true marks the
	   // key as handled.
	   if (keyCode == KeyEvent.KEYCODE_BACK)
	   {	
         //vysvetlivky nahore	      
		 ShowCommands();	
		 bResult = true;
	   }
	   else
		   bResult = super.onKeyDown(keyCode, msg);
	   
	   return bResult;
	}

	

 	
}
