/*
 * Shows an osmdroid map in one of three modes chosen by the launching intent. Mode 1 tracks the
 * live position toward a target, Mode 2 draws a stored route, and Mode 3 lets the user tap a point
 * and return it. Coordinates are kept as integer microdegrees (degrees × 1E6). A one-second timer
 * posts UpdateMap to the UI thread, which redraws markers from the shared Common and
 * XmlPullParsing state. Touch handling speaks and titles map moves, zooms and tapped-point
 * addresses through TextToSpeech; addresses come from a reverse-geocoding web request whose reply
 * is handled by onCloudResponseListener.
 */
package de.telnono.android.nav;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;

import cz.vallenix.dotwalkerpro.R;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedOverlayWithFocus;
import org.osmdroid.views.overlay.OverlayItem;

public class MapActivity extends Activity implements TextToSpeech.OnInitListener 
{
	private MapView mapView;
	/**
	 * Route polyline for Mode 2; it is created only in that mode, so ShowRoute must not run in
	 * other modes.
	 */
	private PathOverlay myPath;
	private ItemizedOverlayWithFocus<OverlayItem> placesLocationOverlay;
	private ArrayList<OverlayItem> items;
	/**
	 * Default target in decimal degrees, used when no extras arrive or the mode carries no target.
	 */
	private static final double TargetLat=49.209072874624;
	private static final double TargetLng=16.645705847072;
	/**
	 * Kilometre format with up to three decimals, e.g. 2.5 becomes "2.5 km"; nf_heading has no
	 * decimals and is used for metre values.
	 */
	private static final NumberFormat nf_kmm = new DecimalFormat("###.###");
	private static final NumberFormat nf_heading = new DecimalFormat("###");
	GeoPoint PtTarget;
	private Geocoder mGeocoder;
	private Timer myTimer;
	private GeoPoint geoPoint;
	private TextToSpeech talker;
	private boolean bPointsShown=true;
	private boolean bRouteShown=true;
	/**
	 * Marker overlay for the current position, shared by Modes 1 and 2 and rebuilt on every timer
	 * tick.
	 */
	MyItemizedOverlay OverlayPosition = null;
	PathOverlay toTarget = null;
    MyItemizedOverlay myItemizedOverlay = null;
    MyItemizedOverlay myItemizedOverlay_t = null;
    MyItemizedOverlay AddressOverlay = null;
    PathOverlay myTrajectory = null;
    GeoPoint PtCurrent =null;
    private boolean bCoderOK=false;
    /**
     * Start position from the intent in microdegrees; a nonzero GpX0 is the only test for whether
     * a start position was supplied.
     */
    private int GpX0 = 0;
	private int GpY0 = 0;
	private int TgLat = 0;
	private int TgLng = 0;
    private boolean bSay=false;
    private int Mode =1;
    /**
     * Map coordinate under pixel (1,1), captured when a touch begins and compared on release to
     * tell a move or zoom from a tap.
     */
    private GeoPoint refPoint;
    private int refZoom=0;
    /**
     * Offset of the content view's top, read once on the first release and then reused to turn
     * touch Y into map Y.
     */
    private int titleBarHeight=0;
    /**
     * True while an address request is in flight; cleared by either callback of
     * onCloudResponseListener.
     */
    private boolean bAddressRequestBusy=false;
    private int xDown=0;
    private int yDown=0;
    private int AddrRequestRetries = 0;
    /**
     * Set once the user has tapped a point in Mode 3; returned with the result on Back.
     */
    private boolean PointClicked=false;

    @SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The layout must be set before findViewById can return the map view.
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		setTitle(getString(R.string.editpoint_menu_map));
		mapView = (MapView) findViewById(R.id.mapview);
		getLayoutInflater().setFactory(Settings.menuFactory);
		
        mapView.setBuiltInZoomControls(true);
        mapView.setMultiTouchControls(true);
        mapView.setTileSource(TileSourceFactory.MAPNIK);
        mapView.getTileProvider().setUseDataConnection(true);
        mGeocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
		talker=new TextToSpeech(this, this);
		ResourceProxy resourceProxy = new DefaultResourceProxyImpl(getApplicationContext());
		
		 Drawable marker_pos = getResources().getDrawable(R.drawable.man_blue);
		 int markerWidth = marker_pos.getIntrinsicWidth();
 	     int markerHeight = marker_pos.getIntrinsicHeight();
		 marker_pos.setBounds(0, markerHeight, markerWidth, 0);
		 OverlayPosition = new MyItemizedOverlay(marker_pos,resourceProxy);
		
		toTarget = new PathOverlay(Color.rgb(10, 10, 255), this);
		toTarget.setEffects(5);
		toTarget.setAlpha(100);
		
		Drawable marker = getResources().getDrawable(R.drawable.marker_start);
		  markerWidth = marker.getIntrinsicWidth();
	      markerHeight = marker.getIntrinsicHeight();
		  marker.setBounds(0, markerHeight, markerWidth, 0);
		  
		  Drawable marker_t = getResources().getDrawable(R.drawable.marker_finish); 
		  markerWidth = marker_t.getIntrinsicWidth();
	      markerHeight = marker_t.getIntrinsicHeight();
		  marker_t.setBounds(0, markerHeight, markerWidth, 0);
		
		 myTrajectory = new PathOverlay(Color.rgb(255, 13, 1), this);  
		  
		 myItemizedOverlay = new MyItemizedOverlay(marker, resourceProxy); //points
		 myItemizedOverlay_t = new MyItemizedOverlay(marker_t,resourceProxy); //current,target
		 mapView.getOverlays().add(myItemizedOverlay_t);
		 // Converts the default target to microdegrees, e.g. 49.209072874624 × 1E6 truncates to
		 // 49209072.
		 PtTarget = new GeoPoint((int) (TargetLat * 1E6), (int) (TargetLng * 1E6));
			//intent data
		 Bundle extras = getIntent().getExtras();
			// Without extras Mode keeps its initial value of 1, and the default target is used.
			if(extras!=null) 
			{
				Mode=extras.getInt("Mode");
				
			  if(Mode==1 || Mode==3)
			  {
				TgLat = extras.getInt("GpX");
   				TgLng = extras.getInt("GpY");
   				PtTarget = new GeoPoint(TgLat,TgLng);
   				GpX0 = extras.getInt("GpX0");
   					GpY0 = extras.getInt("GpY0");
   					
   				// A zero GpX0 means no start position, so PtCurrent stays null until the timer
   				// sees a fix.
   				if(GpX0 !=0)
   				{
   					PtCurrent = new GeoPoint(GpX0, GpY0);
   					
   				}
			  }
			}
			
		
		if(Mode==1 || Mode==3)
		{
			myItemizedOverlay_t.addItem(PtTarget, getString(R.string.route_Destination), "");
			// The trajectory starts as a straight line from target to start point and is only
			// shown when a start position exists.
			if(GpX0 !=0)
   			{
				OverlayPosition.addItem(PtCurrent, getString(R.string.editpoint_currentpos), "");
				myTrajectory.setEffects(5);
				myTrajectory.setAlpha(100);
				myTrajectory.addPoint(PtTarget); 
  				if(PtCurrent!=null)
  				{
  					myTrajectory.addPoint(PtCurrent);
  				}
  			mapView.getOverlays().add(myTrajectory);
   			}
			mapView.getOverlays().add(OverlayPosition);
			mapView.getController().setZoom(15);
			// Centers on the target and immediately asks for its address, which is then spoken and
			// shown as the title.
			mapView.getController().setCenter(PtTarget);
			GetPointAddress(PtTarget);
		}
		
		if(Mode==2)
		{
			
			// Route lines are hidden by default when the data came from the database.
			bRouteShown = XmlPullParsing.IsDatabase? false:true;
			setTitle(getString(R.string.editpoint_menu_map));
			   myPath = new PathOverlay(Color.rgb(220, 70, 10), this);   
			   myPath.setEffects(5);
			   myPath.setAlpha(155);
			  if(XmlPullParsing.GetSize() > 0)
			  {
			  // Centers on route point 0 even when that point is filtered out below; a live fix
			  // replaces it when Common.Lng is nonzero.
			  GeoPoint StartRoutePoint = new GeoPoint((int)(XmlPullParsing.GetLat(0).floatValue()*1E6f),(int)(XmlPullParsing.GetLng(0).floatValue()*1E6f));
			  for(int i=0;i<XmlPullParsing.GetSize();i++){
				  // Only points whose enabled value exceeds 1 are drawn; labels use i+1, so
				  // numbering follows the full list, e.g. if point 0 is skipped the first marker
				  // reads "2.".
				  if(XmlPullParsing.GetEnabled(i)>1){
					  GeoPoint myRoutePoint = new GeoPoint((int)(XmlPullParsing.GetLat(i).floatValue()*1E6f),(int)(XmlPullParsing.GetLng(i).floatValue()*1E6f));
					  myPath.addPoint(myRoutePoint); 
					  myItemizedOverlay.addItem(myRoutePoint,Integer.toString(i+1)+"." +XmlPullParsing.GetPointTitle(i),"");	
				  }
			  }
			  if(bRouteShown)
			  {
			  mapView.getOverlays().add(myPath);
			  }
			  mapView.getController().setZoom(15);
			  
			  if(Common.Lng !=0)
			  		{
				  StartRoutePoint = new GeoPoint((int)(Common.Lat*1E6),(int)(Common.Lng*1E6));	
			  		}
			    mapView.getController().setCenter(StartRoutePoint);
			    // bPointsShown starts true, so this adds the point markers to the map.
			    ShowPoints();
			  }
			  else
			  {
				  Common.toastMessage(getString(R.string.app_noroute));
			  }
		}
		
		// Ticks start at once and repeat every 1000 ms on the timer thread; TimerMethod hands each
		// one to the UI thread.
		myTimer = new Timer();
		myTimer.schedule(new TimerTask() {
		@Override
		public void run() {
		      TimerMethod();
		  }

		}, 0, 1000);
		
    }


	
	/**
	 * Speech is requested through say without waiting for this callback, so it has no work to do.
	 */
	public void onInit(int status) 
	{
	}
	
	@SuppressLint("NewApi")
	@Override
	 public void onDestroy() {
	  
		// The timer is stopped before speech is shut down, so no further tick is posted to an
		// activity that is going away.
		if (myTimer != null) {
			myTimer.purge();
			myTimer.cancel();
			myTimer = null;
			}
		if (talker != null) {
		talker.stop();
		talker.shutdown();
		}
		
	  super.onDestroy();
	 }
	
	 /**
	  * Watches every touch before the map handles it and always passes the event on, so the map
	  * keeps its normal drag and zoom behavior.
	  */
	 public boolean dispatchTouchEvent(MotionEvent event)
	 {
		 int action = event.getAction() & MotionEvent.ACTION_MASK;
		 
		 if (action == MotionEvent.ACTION_DOWN)
		 {
			if(xDown==0)  //first Down, shared one refPoint, and one refZoom
			{
				// Pixel (1,1) is the top-left corner; if its coordinate differs on release, the
				// map view has changed.
				refPoint = (GeoPoint) mapView.getProjection().fromPixels(1,1);
				refZoom = mapView.getZoomLevel();
			}
			// xDown is never cleared, so after the first touch (unless it lands at x 0) refPoint
			// is not recaptured here and is updated only after each detected change.
			xDown=(int) event.getX();
			yDown=(int) event.getY();
		 }
		 if (action == MotionEvent.ACTION_UP)
		 {
			if(titleBarHeight==0)
			{
				Window window = getWindow();
				titleBarHeight = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
			}
			int X=(int) event.getX();
			// Touch coordinates are window-relative, so the content top is subtracted before
			// projecting to the map.
			int Y=(int) event.getY() - titleBarHeight;
			geoPoint = (GeoPoint) mapView.getProjection().fromPixels(X, Y);
			
			GeoPoint refPoint_Up = (GeoPoint) mapView.getProjection().fromPixels(1,1);
			boolean MapViewChanged=false;
			if(refPoint.getLatitudeE6() != refPoint_Up.getLatitudeE6() || refPoint.getLongitudeE6() != refPoint_Up.getLongitudeE6() )
			{
				MapViewChanged=true;
				
				// A new zoom level means a zoom; an equal level with a shifted corner means a pan.
				if(mapView.getZoomLevel()!=refZoom) //map zoom change
				{		
						refZoom=mapView.getZoomLevel();
						
						Window window = getWindow();
						int Left = window.findViewById(Window.ID_ANDROID_CONTENT).getLeft();
						int Right = window.findViewById(Window.ID_ANDROID_CONTENT).getRight();
						Log.e("left",Integer.toString(Left));
						Log.e("right",Integer.toString(Right));
						GeoPoint refPoint_Left  = (GeoPoint) mapView.getProjection().fromPixels(Left,1);
						GeoPoint refPoint_Right = (GeoPoint) mapView.getProjection().fromPixels(Right,1);
						// Width in km is the great-circle distance between the left and right
						// edges along the top row, then formatted below, e.g. 0.4567 gives "457 m"
						// and 2.5 gives "2.5 km".
						double ViewWith = calculateDistance(refPoint_Left.getLatitudeE6()/1E6,refPoint_Left.getLongitudeE6()/1E6,refPoint_Right.getLatitudeE6()/1E6,refPoint_Right.getLongitudeE6()/1E6);
						
						Log.e("ViewWith",Double.toString(ViewWith));
						String sViewWidth="";
						if(ViewWith < 1.0)
						{
							sViewWidth = nf_heading.format(ViewWith*1000)+" m";
						}
						else
						{
							sViewWidth = nf_kmm.format(ViewWith)+" km";
						}
						
						int Top = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
						int Bottom = window.findViewById(Window.ID_ANDROID_CONTENT).getBottom();
						GeoPoint refPoint_Top  = (GeoPoint) mapView.getProjection().fromPixels(1,Top);
						GeoPoint refPoint_Bottom = (GeoPoint) mapView.getProjection().fromPixels(1,Bottom);

						// Height is measured the same way between the top and bottom edges along
						// the left column.
						double ViewHeight = calculateDistance(refPoint_Top.getLatitudeE6()/1E6,refPoint_Top.getLongitudeE6()/1E6,refPoint_Bottom.getLatitudeE6()/1E6,refPoint_Bottom.getLongitudeE6()/1E6);
						
						Log.e("ViewHeight",Double.toString(ViewHeight));
						String sViewHeight="";
						
						if(ViewHeight < 1.0)
						{
							sViewHeight = nf_heading.format(ViewHeight*1000)+" m";
						}
						else
						{
							sViewHeight = nf_kmm.format(ViewHeight)+" km";
						}
						
	
					say(sViewWidth+" "+sViewHeight);
					setTitle(sViewWidth+" - "+sViewHeight);
				}
				else   //map move
				{
					// Pan distance is how far the top-left corner coordinate moved between
					// touch-down and release.
					double Distance = calculateDistance(refPoint.getLatitudeE6()/1E6,refPoint.getLongitudeE6()/1E6,refPoint_Up.getLatitudeE6()/1E6,refPoint_Up.getLongitudeE6()/1E6);
					String sDistance="";
					
					if(Distance < 1.0)
					{
						sDistance = nf_heading.format(Distance*1000)+" m";
					}
					else
					{
						sDistance = nf_kmm.format(Distance)+" km";
					}
					
					Location p1 = new Location("");
				    Location p2 = new Location("");

				    p1.setLatitude(refPoint.getLatitudeE6()/1E6);
				    p1.setLongitude(refPoint.getLongitudeE6()/1E6);
				    p2.setLatitude(refPoint_Up.getLatitudeE6()/1E6);
				    p2.setLongitude(refPoint_Up.getLongitudeE6()/1E6);
				    // bearingTo returns -180 to 180 degrees, so negative values are shifted into 0
				    // to 360 before GetHeadingStep.
				    double heading = p1.bearingTo(p2);
					if(heading<0) //-30°=330
					{
						heading+=360;	
					}
					String sHeading=	GetHeadingStep((int) heading);
					say(sDistance+" "+sHeading);
					setTitle(sDistance+" "+sHeading);
				}
				// Makes the next comparison relative to the view the user now sees.
				refPoint=refPoint_Up;
			}
			if(MapViewChanged==false)  //map neither moved nor zoomed: treat as a tap
			{
				Window window = getWindow();
				
				// Distance of the touch from the bottom of the content; taps within 70 pixels of
				// the bottom are ignored.
				int ZoomPos = window.findViewById(Window.ID_ANDROID_CONTENT).getBottom() - (int) event.getY();
				
				if(ZoomPos > 70)
				{
					// Taps place an address marker only when picking a point (Mode 3) or when
					// spoken announcements are on.
					if(Mode==3 || bSay)
					{
						GetPointAddress(geoPoint);
						// Removes the previous address marker so at most one is shown; remove is
						// harmless when AddressOverlay is still null.
						mapView.getOverlays().remove(AddressOverlay);
						Drawable marker = getResources().getDrawable(R.drawable.addr_ptr);
						int markerWidth = marker.getIntrinsicWidth();
						int markerHeight = marker.getIntrinsicHeight();
						marker.setBounds(0, markerHeight, markerWidth, 0);
						 markerWidth = marker.getIntrinsicWidth();
					     markerHeight = marker.getIntrinsicHeight();
					    ResourceProxy resourceProxy = new DefaultResourceProxyImpl(getApplicationContext());  //marker icon
						AddressOverlay = new MyItemizedOverlay(marker,resourceProxy); 
						// The tapped point becomes the target, which Mode 3 returns on save or
						// Back.
						PtTarget = new GeoPoint(geoPoint.getLatitudeE6(), geoPoint.getLongitudeE6());
						PointClicked=true;
						AddressOverlay.addItem(PtTarget, "", "");
						mapView.getOverlays().add(AddressOverlay);
						
						mapView.invalidate();
					}
				}
					
			}
			
		 }
		  return super.dispatchTouchEvent(event);
	  }
    
	 /**
	  * Menu item ids are 0 to 2 and differ in meaning by mode, so onOptionsItemSelected and
	  * onPrepareOptionsMenu must branch on Mode the same way.
	  */
	 public boolean onCreateOptionsMenu(Menu menu) 
	    {
	        super.onCreateOptionsMenu(menu);
	        
	        if(Mode==1)
	        {
	        menu.add(0,0,0,getString(R.string.menu_target_address));
	        menu.add(0,1,0,getString(R.string.menu_current_address));
	        menu.add(0,2,0,getString(R.string.menu_announce));
	        //bSay
	        menu.getItem(2).setCheckable(true);
	        }
	        if(Mode==2)
	        {
	        menu.add(0,0,0,getString(R.string.main_menu_points));
	        	menu.getItem(0).setCheckable(true);
	        
	        menu.add(0,1,0,getString(R.string.app_mode_route));
		        menu.getItem(1).setCheckable(true);
	        
	        }
	        
	        if(Mode==3)
	        {
	        	menu.add(0,0,0,getString(R.string.editpoint_menu_savepoint));
	        }
	       
	       Settings.PrepareMenu(menu);
	       return true;
	    }
	 
	
	 @Override
	 public boolean onPrepareOptionsMenu(Menu menu) 
	 {
	    if(Mode==2)
	    {
	    // Checked states are set by position, so they rely on the order in which
	    // onCreateOptionsMenu added the items.
	    menu.getItem(0).setChecked(bPointsShown);
	    	
	    menu.getItem(1).setChecked(bRouteShown);  //set route shown
	    }
	    
	    if(Mode==1)
	    {
	    	menu.getItem(2).setChecked(bSay);  
	    	
	    }

	    return true;

	 }
	 
	 /**
	  * Returns false for every item, after the chosen action has already been carried out.
	  */
	 public boolean onOptionsItemSelected(MenuItem item)  
	    {
	    	
	    	switch(item.getItemId())
	         {
	         case 0:
	        	 // In Mode 1 item 0 asks for the target's address; the answer arrives later in
	        	 // onCloudResponseListener.
	        	 if(Mode==1) GetPointAddress(PtTarget);
	        		          	
	           if(Mode==2)
		          {
	        	   bPointsShown=!bPointsShown;
	        	   item.setChecked(bPointsShown);
			    	ShowPoints();  //bPointsShown
		          }
	        	  if(Mode==3){
		      			
		          Intent data = new Intent();
		      	  	// The target is returned as microdegrees stored in a double under result code
		      	  	// 1, the same form the Back key uses.
		      	  	data.putExtra("Lat", (double) PtTarget.getLatitudeE6());
		      	  	data.putExtra("Lng", (double) PtTarget.getLongitudeE6());
		      	  	
		      	    setResult(1, data);
		      	    finish();
	        	  }
	        	 
	             break;
	         
	         case 1:
	        	 if(Mode==2){
	        		 bRouteShown=!bRouteShown;
	        		 item.setChecked(bRouteShown);
	        		 
			    	ShowRoute();
	        		 
	        	 }
	        	 else
	        	 {
	        	 // Item 1 in modes other than 2 reports the start position's address, or speaks
	        	 // that no location is known.
	        	 if(GpX0 !=0)
	 			{
	        			GetPointAddress(PtCurrent);//Report 
	 			}
	 			else
	 			 say(getString(R.string.app_no_location)); //report current pos
	        	 }
	             break;
	             
	         case 2:  
	        		bSay=!bSay;
	        		
	        		// Turning announcements off restores the map title and removes the
	        		// tapped-address marker.
	        		if(bSay==false)
	        		{
	        			setTitle(getString(R.string.editpoint_menu_map));
	        			mapView.getOverlays().remove(AddressOverlay);
	        			mapView.invalidate();
	        		}
	        		else
	        		{
	        			setTitle(getString(R.string.editpoint_menu_address));
	        		}
	        		
	            	item.setChecked(bSay);
	        	   break;
	        
	         case 3:  
	      			
	 	          Intent data = new Intent();
	 	      	  // Returns the last tapped point under result code 30.
	 	      	  data.putExtra("GX", (int) (geoPoint.getLatitudeE6()*1E6));
	 	      	  data.putExtra("GY", (int) (geoPoint.getLongitudeE6()*1E6));
	 	      		setResult(30, data);
	 	      		finish();
	        	 
	           break;
	          }
		
	    	
	    	return false;
	    }
	 
	 
	 
	 /**
	  * Adds or removes the point markers to match bPointsShown, then redraws; called after each
	  * toggle.
	  */
	 private void ShowPoints()
	 {
		 if(bPointsShown)
	 		{
			mapView.getOverlays().add(myItemizedOverlay); 
	 		}
			 else
			{
				mapView.getOverlays().remove(myItemizedOverlay);
			}
			
			mapView.invalidate();
	 }
	 
	 /**
	  * Same as ShowPoints for the route line and bRouteShown.
	  */
	 private void ShowRoute()
	 {
		 if(bRouteShown)
	 		{
			mapView.getOverlays().add(myPath); 
	 		}
			 else
			{
				mapView.getOverlays().remove(myPath);
			}
			
			mapView.invalidate();
	 }
	 
	 /**
	  * Receives the reverse-geocoding reply; the task code ties it to requests made in
	  * GetPointAddress.
	  */
	 protected CloudService.OnCloudResponseListener onCloudResponseListener = new CloudService.OnCloudResponseListener()
		{
			@Override
			public void onSuccess(String TaskCode, String message)
			{
				String Address;
				bAddressRequestBusy=false;
				
				if(TaskCode.contentEquals("loc_to_address"))  
				{
					// Default text that is spoken when the reply has no usable address.
					Address= getString(R.string.main_addressunavailable);
					JSONObject jsonObject = new JSONObject();
					
					try 
					{
						// On unparseable text jsonObject stays empty, so getJSONArray below throws
						// and the default address is kept.
						jsonObject = new JSONObject(message);
					} 
					catch (JSONException e) 
					{
						e.printStackTrace();
					}
					
					try 
		 			{
						// Scans results in order and keeps the first non-empty formatted_address.
						JSONArray jArray = jsonObject.getJSONArray("results");
						for (int i = 0; i < jArray.length(); i++) 
						{
							String jsonvalues = jArray.getJSONObject(i).getString("formatted_address");
							if (jsonvalues.length() > 0) 
							{
								//first non-empty address
								Address = jsonvalues;
								break;
							}
						}
		 			}
		 			
		 			catch(JSONException e)
		 			{
		 				
		 			}
					say(Address);
					setTitle(Address);
				}
			}
			
			@Override
			public void onFailure(String message)
			{
				// Clearing the flag on failure lets the next GetPointAddress send a new request.
				bAddressRequestBusy=false;
				Log.e("ShareLoc","FAILED");	
			}
		};
	 
	 
	/**
	 * Sends one reverse-geocoding request at a time. While one is pending, up to three further
	 * calls only show "..." as the title; the fourth call sends a new request anyway and resets
	 * the count. Example: busy with 0 retries, calls 1 to 3 raise the count to 3, call 4 issues a
	 * request.
	 */
	private void GetPointAddress(GeoPoint Pt)
	 {
			if(isNetworkAvailable())
			{
				if(bAddressRequestBusy && AddrRequestRetries<3)
				{
					setTitle("...");
					AddrRequestRetries++;
				}
				else
				{
					bAddressRequestBusy=true;
					AddrRequestRetries=0;
					// Microdegrees are turned back into decimal degrees for the query, e.g.
					// 49209072 becomes 49.209072.
					String url = "http://maps.google.com/maps/api/geocode/json?" + "latlng="+ Double.toString((Pt.getLatitudeE6()/1E6))+","+(Pt.getLongitudeE6()/1E6) + "&sensor=true";
					CloudService CloudTask = new CloudService(this,"loc_to_address","",onCloudResponseListener);
					// Runs asynchronously; the result is delivered to onCloudResponseListener.
					CloudTask.execute(new String[]{url,"200"}); 
				}
				
			}
			else
			{
				// Without a connection the user hears an error and no request is made.
				say(getString(R.string.app_connectionerr));
			}
	 }
	 
	/**
	 * Builds an address through the platform Geocoder by joining every address line of the first
	 * match, each followed by a space. It returns an empty string when bCoderOK is false or
	 * nothing matches.
	 */
	public String PointToLocation(GeoPoint hely)
	{
		String s= "";
		
		boolean bCoderOK = this.bCoderOK;
		
        try 
		{
        	if(bCoderOK)
        	{
        	List<Address> adresses = mGeocoder.getFromLocation(hely.getLatitudeE6()/1E6, hely.getLongitudeE6()/1E6, 1);
			if (adresses.size()>0)
			{
			  for (int i=0;i<=adresses.get(0).getMaxAddressLineIndex();i++)                        
				  s = new StringBuilder(s).append(adresses.get(0).getAddressLine(i)).append(" ").toString();
			}
        	}
		} catch (IOException exception) 
		{
			// An I/O failure returns the unavailable text and clears bCoderOK, so later calls skip
			// the Geocoder.
			exception.printStackTrace();
			s= getString(R.string.unavailable);
			this.bCoderOK = false;
		}

		
	  return s;
	}
	
	/**
	 * True only when an active network exists and reports itself connected.
	 */
	private boolean isNetworkAvailable()
	{
		  ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		  NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		  return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
	
	public void say(String text2say)
	{
		// QUEUE_FLUSH drops any speech still queued, so only the latest message is heard.
		talker.speak(text2say, TextToSpeech.QUEUE_FLUSH, null);
	}
	
	private Runnable Timer_Tick = new Runnable() //refreshes the map on the UI thread
	{
		public void run() 
		{
			UpdateMap();
		}
	};
	
	/**
	 * Rebuilds the overlays from the shared position and target each tick. Mode 1 removes and
	 * re-adds the trajectory, position and target layers, and Mode 2 refreshes the position marker
	 * and the line to the target.
	 */
	private void UpdateMap()
	{
		if(Mode==1)
		{  //move icon on map
			// Common.Lng of zero counts as no fix, so the previous PtCurrent, possibly from the
			// intent, is kept.
			if(Common.Lng !=0)
	    	{
				PtCurrent = new GeoPoint((int)(Common.Lat*1E6),(int)(Common.Lng*1E6));
	    	}
		
			// Clearing both marker layers and the path first keeps each tick from stacking
			// duplicates.
			myItemizedOverlay_t.clear();
			OverlayPosition.clear();
			mapView.getOverlays().remove(OverlayPosition);
			mapView.getOverlays().remove(myItemizedOverlay_t);
			myTrajectory.clearPath();
			mapView.getOverlays().remove(myTrajectory);
			mapView.invalidate();  

			if(PtCurrent!=null)
	    	{
				OverlayPosition.addItem(PtCurrent, getString(R.string.editpoint_currentpos), "");
	    	}
			
			// The target index is checked against the point count; outside that range the target
			// marker and line are left off this tick.
			if(Common.Target > -1 && Common.Target < XmlPullParsing.PointsSize)
			{
				PtTarget = new GeoPoint((int)(XmlPullParsing.GetLat(Common.Target).floatValue()*1E6),(int)(XmlPullParsing.GetLng(Common.Target).floatValue()*1E6));
				myItemizedOverlay_t.addItem(PtTarget, XmlPullParsing.GetPointTitle(Common.Target), "");
				
			myTrajectory.addPoint(PtTarget); 
			 	if(PtCurrent!=null)
		    	{
				myTrajectory.addPoint(PtCurrent);
		    	}
			 
			}
			// Re-adding in this order draws the line beneath the position marker, with the target
			// marker on top.
			mapView.getOverlays().add(myTrajectory);
			mapView.getOverlays().add(OverlayPosition);
			mapView.getOverlays().add(myItemizedOverlay_t);
			
			mapView.invalidate();  

		}
		 else if(Mode==2 && Common.Lng !=0)
		{
				// Mode 2 updates only when a fix exists.
				PtCurrent = new GeoPoint((int)(Common.Lat*1E6),(int)(Common.Lng*1E6));
		    	
			 if(PtCurrent!=null)
		    	{
					OverlayPosition.clear();
			     	OverlayPosition.addItem(PtCurrent, getString(R.string.editpoint_currentpos), "");
			  	mapView.getOverlays().remove(OverlayPosition);
			     	mapView.getOverlays().add(OverlayPosition);
			     	
			     	// Draws a straight line from the current position to the selected route point.
			     	if(Common.Target > -1)
		    		{
			     		toTarget.clearPath();
				     	mapView.getOverlays().remove(toTarget);
				     	toTarget.addPoint(PtCurrent);
				     	PtTarget = new GeoPoint((int)(XmlPullParsing.GetLat(Common.Target).floatValue()*1E6),(int)(XmlPullParsing.GetLng(Common.Target).floatValue()*1E6));
				     	toTarget.addPoint(PtTarget);
				     	mapView.getOverlays().add(toTarget);
		    		}
			     	
					mapView.invalidate();  
					
		    	} //current pos available

		}
	}
	
	/**
	 * Runs on the timer thread, which must not touch views, so the work is posted to the UI
	 * thread.
	 */
	private void TimerMethod()
	    {
	      //This method is called directly by the timer
	      //and runs in the same thread as the timer.

	      //We call the method that will work with the UI
	      //through the runOnUiThread method.
	      runOnUiThread(Timer_Tick);
	     
	    }



	
	/**
	 * Great-circle distance in km by the spherical law of cosines on degree inputs. The arc in
	 * degrees is multiplied by 111.18957696 km per degree, e.g. two points on one meridian 0.01°
	 * apart give about 1.112 km.
	 */
	private double calculateDistance(double lat1, double lon1, double lat2, double lon2) { 
	  double theta = lon1 - lon2;
	  double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
	  dist = Math.acos(dist);
	  dist = rad2deg(dist);
	  dist= dist * 111.18957696; //km
	  return dist;
	}
	
	  /*:: This function converts decimal degrees to radians             :*/
	  private double deg2rad(double deg) {
	    // Degrees to radians, e.g. 180 gives π.
	    return (deg * Math.PI / 180.0);
	  }

	  /*:: This function converts radians to decimal degrees             :*/
	  private double rad2deg(double rad) {
	    // Radians to degrees, e.g. π gives 180.
	    return (rad * 180 / Math.PI);
	  }
	  
	  /**
	   * In Mode 3, Back returns the current target and whether the user tapped a point, using
	   * result code 1, provided both coordinates are nonzero. The key is still passed to the
	   * default handler afterwards.
	   */
	  @Override
	  public boolean onKeyDown(int keyCode, KeyEvent event)
	  {
		  if(keyCode==android.view.KeyEvent.KEYCODE_BACK)
		  {
		  if(Mode==3){
			  if(PtTarget.getLatitudeE6() !=0 && PtTarget.getLongitudeE6() !=0)
			  {
					
	      Intent data = new Intent();
	  	  	data.putExtra("Lat", (double) PtTarget.getLatitudeE6());
	  	  	data.putExtra("Lng", (double) PtTarget.getLongitudeE6());
	  	  	data.putExtra("PointClicked",PointClicked);
	  	    setResult(1, data);
	  	    finish();
	  	    
			  }
		  }
		  }
		    return super.onKeyDown(keyCode, event);
		 
	  }

	  /**
	   * Maps a bearing in degrees to a spoken compass word. Tests run in order, so 152 matches the
	   * southeast range before south. Values between ranges, such as 22 or 67, return an empty
	   * string, and the caller then speaks only the distance.
	   */
	  private String GetHeadingStep(int Dir)
	  {
		  String sRet="";
		  if(Dir<20 || Dir>340)
				{
	        	  sRet=getString(R.string.compass_north);
				}
		  else
		  {
			       if(Dir>25 && Dir<65)  sRet=getString(R.string.compass_northeast);
				   else if(Dir>70 && Dir<110)     sRet=getString(R.string.compass_east);
				   else if(Dir>115 && Dir<155)   sRet=getString(R.string.compass_southeast);
				   else if(Dir>150 && Dir<200)   sRet=getString(R.string.compass_south);
				   else if(Dir>205 && Dir<245)   sRet=getString(R.string.compass_southwest);
				   else if(Dir>250 && Dir<290)   sRet=getString(R.string.compass_west);
				   else if(Dir>295 && Dir<335)   sRet=getString(R.string.compass_northwest);
		  }	  
		  
		  return sRet;
	  }

}
