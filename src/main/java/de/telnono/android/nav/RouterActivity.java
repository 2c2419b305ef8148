/*
 * Lets the user build a route request (start point, destination, travel mode and a route name) as
 * a list of tappable rows, then fetches the route and hands a result back to the caller. onCreate
 * seeds the fields from Settings, the shared Common position and the intent extras, then
 * ShowMainOptions fills three parallel lists that back the list view. Each tap is dispatched by
 * the row's command code: picking a point or a name opens another activity, and its reply in
 * onActivityResult updates the fields and rebuilds the list. Choosing a mode opens a dialog, and
 * searching calls sendRequest, whose reply is parsed and saved in onResponseListener before the
 * activity finishes with a result code.
 */
package de.telnono.android.nav;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cz.vallenix.dotwalkerpro.R;

import java.util.ArrayList;

public class RouterActivity extends Activity  {
	
	     //Variables
	     private ListView SelectListView;
	     /**
	      * Replaced by a new adapter each time the rows are rebuilt.
	      */
	     private ArrayAdapter<String> listAdapter ;
	     
	     /**
	      * Taken from the "lat"/"lng" extras and passed to the point picker as its starting
	      * position.
	      */
	     private double currentLat = 0.0;
	     private double currentLng = 0.0;
	     /**
	      * Destination; a value of 0,0 counts as "not chosen" in sendRequest.
	      */
	     private double 	 toLat = 0.0;		     
	     private double 	 toLng = 0.0;		     
	     /**
	      * Start point, defaulting to the shared Common position; 0,0 counts as "not chosen".
	      */
	     private double fromLat = 0.0;		     
	     private double fromLng = 0.0;
	     /**
	      * When non-empty, the main list shows one fixed destination row instead of the From and
	      * To rows.
	      */
	     private String DestPoint = "";
	     private String DestAddress = "";	     
	     
	     
	     /**
	      * Remembers which end is being picked (1 = start, 2 = destination) while the picker
	      * activity is open, so the reply updates the right fields; with 0 a returned location
	      * changes neither.
	      */
	     private int RequestAddressControl = 0;
	     
	     private String FromDescription = "";
	     private String ToDescription = "";
	     private String ModeDescription = "";
	     
	     /**
	      * Index 0..3 into ObjectItemData, also passed to CreateNavigURL as the travel mode.
	      */
	     private int RouterMode = 0;
	     private String NavigName = "";
	     
	     /**
	      * Suffixes holding distance and heading from the current position, appended to the From
	      * and To row texts.
	      */
	     private String StartPointDetails = "";
	     private String DestinationPointDetails = "";	     
	     
	     /**
	      * Parallel lists: index i in each describes the same row (text, command code, check
	      * value). They are kept in step by AddCommandOpt and ClearAdapterOpt.
	      */
	     private ArrayList<String> PointList = new ArrayList<String>();  
	     private ArrayList<Integer> CmdList = new ArrayList<Integer>();  
	     private ArrayList<Integer> ChkList = new ArrayList<Integer>();
	     
	     /**
	      * Static, so the last parsed route stays reachable after this activity finishes; it is
	      * replaced on every successful reply.
	      */
	     static XMLRouteParser MyXML;
	    
	      
		    //array used to set data
	     final ObjectItem[] ObjectItemData = new ObjectItem[4]; 		// max 4 navigations modes (0 walk...3 bike)	     
	     	     
			
			 
		
		   @Override
		   protected void onCreate(Bundle savedInstanceState) {
		      super.onCreate(savedInstanceState);
		      setContentView(R.layout.activity_select_point);
		      
		      SelectListView = (ListView) findViewById(R.id.SelectListView); 
		      setTitle(getString(R.string.router_title));
		      
		      
		      FromDescription = getString(R.string.ptloc_fromPos);
		      ToDescription = getString(R.string.router_selectloc);
		      
		      ObjectItemData[0] = new ObjectItem(0, getString(R.string.router_walking));
		      ObjectItemData[1] = new ObjectItem(1, getString(R.string.router_driving));
		      ObjectItemData[2] = new ObjectItem(2, getString(R.string.router_transit));
		      ObjectItemData[3] = new ObjectItem(3, getString(R.string.router_bicycling));		      		      
		      		      
		      RouterMode = Settings.RouteType;
		      // An out-of-range stored route type falls back to walking, e.g. 5 becomes 0, so the
		      // array lookup below stays in bounds.
		      if (RouterMode > 3 || RouterMode < 0) RouterMode = 0;
		      
		      ModeDescription = ObjectItemData[RouterMode].Caption(); 
		      
		      fromLat = Common.Lat;
		      fromLng = Common.Lng;	
		      		      		      		      
			   // Missing numeric extras read as 0.0, and missing strings fall back to "".
			   Bundle extras = getIntent().getExtras();
				if(extras !=null) {
					currentLat = extras.getDouble("lat");
					currentLng = extras.getDouble("lng");
					toLat = extras.getDouble("lat_dest");
					toLng = extras.getDouble("lng_dest");
					DestPoint = extras.getString("point", "");
					DestAddress = extras.getString("address", "");	//just the address of the location searched
				}
				
				// A preset destination name also becomes the initial route name.
				if (DestPoint.length() > 0)  NavigName = DestPoint; 					
				
		      //onClickListener to detect selected option
		      SelectListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		            @Override
		            public void onItemClick(AdapterView<?> parent, final View view,
		                int position, long id) {
		              {
		            	  Intent returnIntent = new Intent();
		            	  returnIntent.putExtra("Sel",position);
		            	  // Dispatches on the row's command code, not on the position, because the
		            	  // row layout varies. With DestPoint set, position 0 holds command 5 and
		            	  // position 1 holds command 3. Command 5 matches no case, so tapping that
		            	  // row does nothing.
		            	  switch (CmdList.get(position))
		            	  {
		                      case 1:
		                     	 // Set before launching the picker so onActivityResult knows which
		                     	 // end the reply belongs to.
		                     	 RequestAddressControl = 1;		                         
			                     GetPointLocation();	 
		                    	 break; 
		                    	 
		                      case 2:
			                     RequestAddressControl = 2;			                     
			                     GetPointLocation();	   
		                    	 break;
		                    	 
		                      case 3:
		                    	 ShowOptions();
		                    	 break;
		                    	 
		                      case 4:
		                    	 sendRequest();
			                     break;    
			                     
		                      case 6:
		                    	  GetNavigName();
		                    	  break;         	 
		            	  }
		              }
		            }
		          });           	   
		      
		      // Builds the rows once the click handler is in place.
		      ShowMainOptions();		      
		      
		   }
		   

			private void GetNavigName()
			{
				// The reply comes back with result code 8 and a "Name" extra. onActivityResult
				// checks only the result code, not the request code.
				Intent intent = new Intent(this, NewRouteActivity.class);
				intent.putExtra("name", NavigName);
				intent.putExtra("title", getString(R.string.router_title));	
				
				startActivityForResult(intent, 0);
			}
		   
		   
			/**
			 * Clears and rebuilds every row from the current fields; called after each change. The
			 * row order is From and To (or the fixed destination), then mode, name and search.
			 */
			private void ShowMainOptions()
			{
				ClearAdapterOpt();
				
									
				if (DestPoint.length() > 0) 	AddCommandOpt(getString(R.string.router_to)+"\n"+DestPoint, 5, -1);
				else 
				{	
					AddCommandOpt(getString(R.string.router_from)+"\n "+FromDescription+StartPointDetails, 1, -1);  
					AddCommandOpt(getString(R.string.router_to)+"\n "+ToDescription+DestinationPointDetails, 2, -1);
				}	  	          	
				
			    AddCommandOpt(getString(R.string.navigroute_type)+"\n "+ModeDescription, 3, -1);
		    
				if (NavigName.length() == 0) 					
				{
					// The generated name is stored in NavigName, so later rebuilds keep it instead
					// of generating a new one.
					NavigName = Common.GetFreeName();
				}
	
			    AddCommandOpt(getString(R.string.newroute_hintname)+":\n "+NavigName, 6, -1);
			    
			    // The search row is the only one given check value 20; all others get -1.
			    AddCommandOpt(getString(R.string.router_search), 4, 20);			    			    
			    			    
			    SetAdapterOpt();
		
			}
		
		 
			private void AddCommandOpt(String Title, int CmdIndex, int Check)
			{
				PointList.add(Title);
				CmdList.add(CmdIndex);
				ChkList.add(Check);			 
			}
		 
		 
			private void SetAdapterOpt()
			{
				 // A fresh adapter is built over the same lists so the view picks up the rebuilt
				 // rows.
				 listAdapter = new ListArrayAdapterOptions(this, PointList, ChkList);
				 SelectListView.setAdapter(listAdapter);
			}
			 
			 
			private void ClearAdapterOpt()
			{
				PointList.clear();
				CmdList.clear();
				ChkList.clear();		 
			}
			
			
			
		   private void GetPointLocation()				// ask PointLocationActivity for a location
		   {			                         	
            	Intent PointLocationIntent = new Intent(this,PointLocationActivity.class);
            	PointLocationIntent.putExtra("Mode", 1);
		        // Coordinates travel as strings. The expected reply, result code 9 with
		        // "Lat"/"Lng" strings, is parsed back in onActivityResult.
		        PointLocationIntent.putExtra("Lat", Double.toString(currentLat));
		        PointLocationIntent.putExtra("Lng", Double.toString(currentLng));
		        		        
		        
		        String s;
		        if (RequestAddressControl == 1) s=getString(R.string.router_from);  else s=getString(R.string.router_to);
		        		        		        
		        // The title ends with the lower-cased "from" or "to" label, matching the end being
		        // picked.
		        PointLocationIntent.putExtra("title", getString(R.string.router_title)+" "+s.toLowerCase());
		        
		        startActivityForResult(PointLocationIntent, 1);	            	  
		        }
		   
		   
			/**
			 * Opens a dialog listing the four modes; a tap stores the tapped position as
			 * RouterMode, refreshes the main rows and closes the dialog.
			 */
			private void ShowOptions()
			{
				final Dialog dialog = new Dialog(RouterActivity.this, R.style.MyTheme);	   
				dialog.setContentView(R.layout.dialog_list);				
				dialog.setTitle(getString(R.string.navigroute_type));
											
		        ListView OptionsList = (ListView) dialog.findViewById(R.id.OptionsListView);
				      				
			    //setting adapters
				ArrayAdapterItem adapter = new ArrayAdapterItem(RouterActivity.this,  R.layout.dialog_options, ObjectItemData);			      
			    OptionsList.setAdapter(adapter);		
				   					
				 //onClickListener 
				OptionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			          @Override
			          public void onItemClick(AdapterView<?> parent, final View view,
			              int position, long id) {						   						 
							  
	            	  			 RouterMode = position;
	            	  			 ModeDescription = ObjectItemData[RouterMode].Caption(); 
	            	             ShowMainOptions();
							  			
						  	          
			            dialog.dismiss(); 
			              		 }
			          });
	       	
	   			dialog.show();	   			
	   			
    		    //get id of the dialog title
	   			int textViewId = dialog.getContext().getResources().getIdentifier("android:id/title", null, null);
	   			//Get title view
	   			TextView tv = (TextView) dialog.findViewById(textViewId);
	   			//Change color and size
	   			if (tv != null) {
	   				tv.setBackgroundColor(getResources().getColor(R.color.optBack));
	   				tv.setTextSize(Settings.TextSize);
	   			}
			}
				
		    private void sendRequest()
		    {    	
				   		    	  				   			   		   
				    // The checks run in order (network, then start, then destination). The first
				    // failure shows a toast and no request is sent, e.g. a start left at 0.0, 0.0
				    // stops here even when online.
				    if (!isNetworkAvailable()) 
				    {
				       	Common.toastMessage(getString(R.string.app_connectionerr));								   			
				    }
				    else
				    {
				    	if (fromLat == 0 && fromLng == 0) 
				    	{				    		
				    		Common.toastMessage(getString(R.string.router_selectloc));
				    	}
				    	else 
				    	{				    		
				    		if (toLat == 0 && toLng == 0) 
				    		{				    		
				    			Common.toastMessage(getString(R.string.router_selectloc));
				    		}
				    		else 
				    		{
				    			
				    			// A chosen route name overrides DestPoint. If both are empty, a
				    			// generated name is used.
				    			if (NavigName.length() > 0) DestPoint = NavigName;
				    								    			
				    			if (DestPoint.length() == 0) DestPoint = Common.GetFreeName();
				    			
						    	    //get the string URL
				    			String url = Common.CreateNavigURL(RouterMode, "", "", fromLat, fromLng, toLat, toLng, DestAddress, DestPoint);
				    			
				    			// The mode is recorded in Common even if the URL turns out empty
				    			// below.
				    			Common.RouteType_Saved = RouterMode;
				    			
				    			// An empty URL is reported with the same "select location" message
				    			// as a missing point.
				    			if (url.length() == 0)  Common.toastMessage(getString(R.string.router_selectloc));
				    			else
				    			{	
				    				//execute async task
				    				MapService recoveryTask = new MapService(this, "nav", onResponseListener);
				    				// The reply arrives through onResponseListener, on success or
				    				// on failure.
				    				recoveryTask.execute(url, "200");
				    			}
				    		}
				    	}
				    }	
		    }
		   
		       		    
		    /**
		     * onSuccess always finishes the activity, returning Common.RouteName as "NavigFile".
		     * The result code is 11 when the reply holds no route and 70 when the route was saved.
		     * It stays 66 when SetTargetPoint or SaveData throws.
		     */
		    protected MapService.OnResponseListener onResponseListener = new MapService.OnResponseListener() {
				@Override
				public void onSuccess(String message) {
										
						int RetVal = 66;						
										
						MyXML = new XMLRouteParser(message,"",getApplicationContext());
						int Cnt = MyXML.GetSize();
						String sRet = "";
							
						if (Cnt == 0) 
						{
							Toast.makeText(RouterActivity.this.getApplicationContext(), getString(R.string.app_searchend), Toast.LENGTH_LONG).show();		
								
							RetVal = 11; 
						}
						else
						{
							try {	
									    // The named target point is attached only when there is a
									    // name and a non-zero destination latitude.
									    if (DestPoint.length() > 0 && toLat != 0) {MyXML.SetTargetPoint(DestPoint,toLat, toLng);}
									    sRet = MyXML.SaveData(Common.RouteName);
									    sRet = sRet+" ok";
		
									    RetVal = 70;
							} catch (Exception e) 
								{
									sRet = sRet+" err";
								}						
						}
							
							//return info
						Intent returnIntent = new Intent();
						
						returnIntent.putExtra("NavigFile", Common.RouteName);
						
						setResult(RetVal,returnIntent);  
						finish();
					
				}
					
				// On failure the activity stays open, so the user can adjust the rows and search
				// again.
				@Override
				public void onFailure(String message) {
						// Show dialog
					AlertDialog.Builder builder = new AlertDialog.Builder(RouterActivity.this);
					builder.setPositiveButton(getString(R.string.app_ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						}); 
					builder.setMessage("Failure. Message: " + message);
					builder.show();
					
				}
					
			};
		   
     
	     @Override
	     protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	     {
	    	   // Dispatches on result code: 8 carries a new route name from NewRouteActivity, 9
	    	   // carries a picked location.
	    	   if(resultCode==8 && data.hasExtra("Name"))
	    	   {
	    		    Bundle extras = data.getExtras();
	    		   		NavigName = extras.getString("Name");
	    		   		ShowMainOptions();   
	    	   }
	   	   
	    	   			
	    	   if (resultCode==9 && data.hasExtra("Lat"))
	    	   {
		    		Bundle extras = data.getExtras();
		    		// The picker returns coordinates as strings, mirroring how GetPointLocation
		    		// sent them.
		    		double RetLat = Double.parseDouble(extras.getString("Lat"));
		    		double RetLng = Double.parseDouble(extras.getString("Lng"));
		    		String 	SourceDescription = extras.getString("SourceDescription");
		    		
		    		int Heading; 
		    		
		    		if (RequestAddressControl==1) 
		    		{	//From
		    			
		    			StartPointDetails = "";
		    			
		    		      fromLat = RetLat;
		    		      fromLng = RetLng;
		    		      FromDescription = SourceDescription;

		    		      
		    		      // Distance and heading are shown only when a current position exists and
		    		      // the start is not the current-position choice itself.
		    		      if (Common.Lat != 0 && !FromDescription.equals(getString(R.string.ptloc_fromPos)))	    		      
		    		      {	    		    	  
				    			double Distance = Common.Distance(Common.Lat, Common.Lng, fromLat, fromLng);
				    			
				    			StartPointDetails = ",\n"+Common.GetDistanceInfo(Distance,true, false);
				    							    	                       	                       
				    			Heading = Common.GetHeading(fromLat, fromLng);
				    			// A heading of 0 or less adds no direction text.
				    			if (Heading > 0) StartPointDetails += ", "+Common.GetHeadingString(Heading);	    			
		    		      }		    		      
		    		}
		    		
    		    
		    		if (RequestAddressControl==2) 
		    		{ 
		    			DestinationPointDetails = "";		    			
		    			
		    			  toLat = RetLat;
			    		  toLng = RetLng;	
			    		  ToDescription = SourceDescription;
			    		  
			    		  // A specific destination description, such as a searched place, becomes
			    		  // the route name. The three generic labels (from map, from coordinates,
			    		  // current position) leave the name unchanged.
			    		  if (!ToDescription.equals(getString(R.string.ptloc_fromMap)) &&  
			    				  !ToDescription.equals(getString(R.string.ptloc_fromLatLng)) && 
			    				  !ToDescription.equals(getString(R.string.ptloc_fromPos)))			    		  			
			    			  NavigName = ToDescription;
			    		  
			    		  // Same rule as for the start: details only when a current position
			    		  // exists and the point is not that position.
			    		  if (Common.Lat != 0 && !ToDescription.equals(getString(R.string.ptloc_fromPos)))	    		      
			    		  { 
				    			double Distance = Common.Distance(Common.Lat, Common.Lng, toLat, toLng);
				    			
				    			DestinationPointDetails = ",\n"+Common.GetDistanceInfo(Distance,true, false);
				    							    	                       	                       
				    			Heading = Common.GetHeading(toLat, toLng);
				    			if (Heading > 0) DestinationPointDetails += ", "+Common.GetHeadingString(Heading);	    	
			    		  }		    		        		      		      
		    		}		    	    		 		    	   
		    		
		    		ShowMainOptions();
		    	} 
	     }
	     

	     /**
	      * Renders the mode list in the dialog, one text row per ObjectItem. The item id is kept
	      * in the row's tag and the text is sized from Settings.TextSize.
	      */
	     private class ArrayAdapterItem extends ArrayAdapter<ObjectItem> {
	      
	    Context mContext;
	    int layoutResourceId;
	    ObjectItem[] data = null;
	    
	    public ArrayAdapterItem(Context mContext, int layoutResourceId, ObjectItem[] data) {
	         
	        super(mContext, layoutResourceId, data);
	        
	        this.layoutResourceId = layoutResourceId;
	        this.mContext = mContext;
	        this.data = data;
	    }
	 
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View row = convertView;
	        
	        if(row == null)
	        {
	            // Inflates a row only when no recycled view is supplied; otherwise the given view
	            // is reused.
	            LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
	            row = inflater.inflate(layoutResourceId, parent, false);
	        }
	         
	        ObjectItem objectItem = data[position];
	         
	        TextView textViewItem = (TextView) row.findViewById(R.id.rowTextView);
	        
	        //set label text
	        textViewItem.setText(objectItem.itemName);
	        //set label index in the tag
	        textViewItem.setTag(objectItem.itemId);
	        
	        textViewItem.setTextSize(Settings.TextSize);
	         
	        return row;
	    }
	 
	}
	
	
	/**
	 * Pairs a mode number with its display caption.
	 */
	private class ObjectItem {
	
	    public int itemId;
	    public String itemName;
	    public ObjectItem(int itemId, String itemName) {
	        this.itemId = itemId;
	        this.itemName = itemName;
	    }
	    
	    //get the caption visible for the user
		 public String Caption()
		 {
			 return itemName; 
		 }
	 	    	
	}
	
	     // Return to the caller when pressing back key
	    @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	    	// Back returns RESULT_OK with an empty intent, which the caller can tell apart from
	    	// the 70, 11 and 66 codes set after a search.
	    	if (keyCode == KeyEvent.KEYCODE_BACK) {
	    			Intent returnIntent = new Intent();
	    			setResult(RESULT_OK,returnIntent);
	    			finish();
	    			}
			return super.onKeyDown(keyCode, event);
	    }
	    
	    
	    /**
	     * True only when an active network exists and reports itself connected.
	     */
	    private boolean isNetworkAvailable() {
			ConnectivityManager connectivityManager 
			          = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			return activeNetworkInfo != null && activeNetworkInfo.isConnected();
		}	    

}
