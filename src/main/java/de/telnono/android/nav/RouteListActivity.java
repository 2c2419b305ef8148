/*
 * Shows a route itinerary as a list of waypoint titles from XmlPullParsing, with rows between them
 * that give the turn and distance to the next waypoint, and closing rows with distance totals.
 * FillList builds the parallel PointList and ItemIndex lists and binds them to the ListView.
 * onCreate reads the destination and direction from the intent and builds the list once. The menu
 * can switch to the full path or start a two-second timer whose Timer_Tick rebuilds the list when
 * NearestList's position changes. A long press on a waypoint opens SelectPointActivity, and
 * onActivityResult runs the chosen command on SavedPointRef, such as an address lookup through
 * CloudService, a recording, the compass, media, the description, or returning the point to the
 * caller.
 */
package de.telnono.android.nav;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cz.vallenix.dotwalkerpro.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class RouteListActivity  extends Activity implements TextToSpeech.OnInitListener  {
	private ListView SelectListView; // item Selection list
	private Timer myTimer; 
	private int soundID,soundID_On,soundID_Off;
	private SoundPool soundPool;

	/**
	 * Row k of PointList pairs with ItemIndex k, which holds the waypoint index or -1 for an info
	 * row; FillList only appends, so both must be cleared together before each rebuild.
	 */
	private ArrayList<String> PointList = new ArrayList<String>();
	private ArrayList<Integer> ItemIndex = new ArrayList<Integer>();
	/**
	 * Position the list was last built for; Timer_Tick compares it with
	 * NearestList.moveLat/moveLng to decide whether to rebuild.
	 */
	double ListLng=0, ListLat=0;

	private int RouteDestination = -1;
	/**
	 * Used by FillList as the loop step: 1 walks toward higher indices, 0 is turned into 1, and
	 * any other value takes the backward branch.
	 */
	private int RouteModeDirection = 1;

	boolean loaded=false;
	/**
	 * A position of exactly 0,0 in NearestList counts as no fix; HeadingOK checks the previous
	 * position the same way.
	 */
	boolean LocationOK = true, HeadingOK = true;
	boolean WedgeFilter=false;
	private boolean RefreshList = false;
	/**
	 * Waypoint index of the last long-pressed row, read later by onActivityResult.
	 */
	private int SavedPointRef = 0;

	private boolean bUpdateDataStatus = false;
	private boolean bShowContext = true;
	private double TotalDistance=0;
	private boolean bShowFullPath = false;

	TextToSpeech talker;
	
	/**
	 * Runs on the UI thread through TimerMethod; it first marks location and heading as available
	 * once NearestList has non-zero values, then rebuilds only when the position has moved.
	 */
	private Runnable Timer_Tick = new Runnable() {
		public void run() {

			if (!LocationOK && NearestList.moveLat!=0 && NearestList.moveLng!=0) { LocationOK = true;}
			if (!HeadingOK && NearestList.moveLat_prev!=0 && NearestList.moveLng_prev!=0) {HeadingOK = true;}

			if( (ListLat!=NearestList.moveLat) || (ListLng!=NearestList.moveLng) ) {
				ListLat=NearestList.moveLat; ListLng=NearestList.moveLng;
				// Without clearing, FillList would append a second copy of every row.
				PointList.clear(); ItemIndex.clear();
				FillList();
			} 
		}
	};

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nearest_list);


		SelectListView = (ListView)findViewById(R.id.SelectListView);
		final Bundle extras = getIntent().getExtras();

		talker = new TextToSpeech(this, this);

		getLayoutInflater().setFactory(Settings.menuFactory);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			public void onLoadComplete(SoundPool soundPool, int sampleId,int status) {
				loaded = true;
			}
		});
		soundID = soundPool.load(this, R.raw.button1, 1);
		soundID_On = soundPool.load(this, R.raw.menuon, 1);
		soundID_Off = soundPool.load(this, R.raw.menuoff, 1);

		SelectListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(  AdapterView<?> parent, View view, int p, long l) {
			}
		});

		// The long-press menu stays enabled when the Context extra is absent.
		if (extras.containsKey("Context")) { bShowContext = extras.getBoolean("Context");}

		if(bShowContext){

			SelectListView.setLongClickable(true);
			SelectListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent,View v, int index, long id) {

					// Info rows hold -1, so a long press on them does nothing but still consumes
					// the event.
					if(ItemIndex.get(index) > -1){
						SavedPointRef = ItemIndex.get(index); 
						Intent intent_context = new Intent(RouteListActivity.this, SelectPointActivity.class);
						intent_context.putExtra("Mode",31);
						intent_context.putExtra("Sel",SavedPointRef);
						intent_context.putExtra("Title", XmlPullParsing.Point_Titles.get(SavedPointRef).toString());
						startActivityForResult(intent_context,0);
					}
					return true;
				}
			});

		}


		// Bundle.getInt returns 0 for a missing key, and FillList treats a direction of 0 as 1.
		RouteDestination = extras.getInt("Dest");
		RouteModeDirection = extras.getInt("Dir");

		if(NearestList.moveLat==0 && NearestList.moveLng==0){ LocationOK = false;}
		if(NearestList.moveLat_prev==0 && NearestList.moveLng_prev==0 ){ HeadingOK = false;}
		// With no position there is no distance to the start point, so the whole route is listed
		// instead.
		if(!LocationOK){ bShowFullPath = true; } //If position not available, display full path ..


		FillList();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);
		// onPrepareOptionsMenu reaches these items by position through getItem(0) and getItem(1),
		// so they rely on being the first two added.
		menu.add(0, 0, 0, getString(R.string.pointlist_update));
		menu.getItem(0).setCheckable(true);
		menu.add(0, 1, 0, getString(R.string.route_full));
		menu.getItem(1).setCheckable(true);
		Settings.PrepareMenu(menu);
		return true;
	}
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case 0: 
			ToggleRefresh(); 
			break;
		case 1: 
			ToggleFullPath(); 
			break;

		}
		return false;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {

		// Refresh is hidden without a fix because rebuilds are triggered only by position changes.
		if(!LocationOK){ menu.getItem(0).setVisible(false);
		}else{ if(RefreshList){ menu.getItem(0).setChecked(true);}else{ menu.getItem(0).setChecked(false);} }

		menu.getItem(1).setChecked(bShowFullPath);

		return true;
	}

	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		// return code from Select Menu
		if( resultCode==181 && data.hasExtra("Sel")) {
			int cmd = data.getExtras().getInt("Sel");
			switch (cmd){
			// The stored coordinates pass through float before the lookup.
			case 1: GetAddress_Async((double)XmlPullParsing.Point_Lat.get(SavedPointRef).floatValue(),(double)XmlPullParsing.Point_Lng.get(SavedPointRef).floatValue()); return; 
			case 10: 
				// The recording is DataPath/<Point_Record>.3gp, passed to TextInfo as type 12.
				String SoundFileName = XmlPullParsing.DataPath + "/" + XmlPullParsing.Point_Record.get(SavedPointRef) + ".3gp";
				Intent LaunchIntent = new Intent(this, TextInfo.class);
				LaunchIntent.putExtra("Data",SoundFileName); 
				LaunchIntent.putExtra("Type",12);
				LaunchIntent.putExtra("Title","");
				startActivity(LaunchIntent);
				return;
			case 11: 
				Intent intent = new Intent(this, CompassActivity.class);
				intent.putExtra("Point_Name", XmlPullParsing.Point_Titles.get(SavedPointRef));
				intent.putExtra("DataFile", "");
				intent.putExtra("Point_Index", SavedPointRef);
				startActivity(intent);
				return;
			case 12: 
				String MediaFileName =XmlPullParsing.DataPath + "/" + XmlPullParsing.Point_Media.get(SavedPointRef).toString();
				OpenMedia(MediaFileName); 
				return;
			case 13: Common.toastMessage(XmlPullParsing.Point_Desc.get(SavedPointRef)); return;
			case 4: data.putExtra("Sel",SavedPointRef); setResult(6,data);  break;
			}
			finish();
		}
		// Result 17 passes the chosen NavigFile on to the caller and closes this screen.
		if(resultCode==17 && data.hasExtra("NavigFile")) {
			String NavFile = data.getExtras().getString("NavigFile");
			data.putExtra("NavigFile", NavFile);
			setResult(17,data);
			finish();

		}

	}
	private void OpenMedia(String MediaFileName) {

		if(MediaFileName.contains(".txt")){

			try { //Try Talkman

				// getLaunchIntentForPackage returns null when the package is not installed, so
				// putExtra throws and the catch opens the file in a plain-text viewer.
				Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage("cz.vallenix.talkman");
				LaunchIntent.putExtra("Data",MediaFileName); 
				LaunchIntent.putExtra("Type",4);
				startActivity(LaunchIntent);  


			} catch (Exception e) {

				Uri uri = Uri.parse("file://" + MediaFileName); 
				Intent viewTestLogFileIntent = new Intent(Intent.ACTION_VIEW);
				viewTestLogFileIntent.setDataAndType(uri, "text/plain");
				startActivity(viewTestLogFileIntent);

			}

			return;
		}

		// The type is picked by substring, not suffix, in the order .jpg, .html, .mp3; for example
		// "a.mp3.jpg" opens as an image, and any other name opens nothing.
		Uri uri = Uri.parse("file://" + MediaFileName); 
		Intent viewTestLogFileIntent = new Intent(Intent.ACTION_VIEW);
		if(MediaFileName.contains(".jpg")){ viewTestLogFileIntent.setDataAndType(uri, "image/*"); 
		}else if(MediaFileName.contains(".html")){ viewTestLogFileIntent.setDataAndType(uri, "text/html");
		}else if(MediaFileName.contains(".mp3")){ viewTestLogFileIntent.setDataAndType(uri, "audio/mp3");
		}else{ return; }
		startActivity(viewTestLogFileIntent);

	}
	private void FillList() {

		// The three Location objects are reused across iterations only to compute bearings for
		// turn hints.
		Location p_prev = new Location(""), p_this= new Location(""), p_next= new Location(""); 
		int SelIndex = -1;
		TotalDistance = 0;
		// By default the list runs from the current target Common.Target to RouteDestination.
		int pStart=Common.Target, pEnd=RouteDestination;
		boolean bStop=false;
		int pDir = RouteModeDirection;
		boolean bDirDone;
		boolean IsTransportMode;
		int Cnt=0;
		double DistToTarget=0, DistToNext=0;

		if (bShowFullPath) {pStart=0; pEnd=XmlPullParsing.GetSize()-1; pDir=1; }

		if(pDir==0) pDir=1; // fix autoinc direction
		if( pDir == 1){ //Going to Destination ..

			// Forward: a start below 0 or past the end falls back to 0, e.g. start -1 with end 5
			// becomes 0; the end falls back to the last index.
			if(pStart>=0 && pStart<=pEnd){} else {pStart= 0;}
			if(pEnd>=0 && pStart<=pEnd){} else {pEnd=XmlPullParsing.GetSize()-1; }
		}else{ //Coming from Destination ..
			// Backward: the end must not exceed the start or it becomes 0, and a bad start becomes
			// the last index.
			if(pEnd>=0 && pStart>=pEnd){} else {pEnd=0;}
			if(pStart>=0 && pStart>=pEnd){} else {pStart=XmlPullParsing.GetSize()-1; }
		}

		for(int i=pStart; !bStop; i+=pDir)
		{

			bDirDone =false; 
			// Leaves the loop once i falls outside 0 to size-1.
			if(!(i>-1 && i!=XmlPullParsing.GetSize())) break; // exit conditions

			String PointTitle= XmlPullParsing.GetPointTitle(i);
			String ToNext="";


			// Only the first row gets the live distance from the current position, plus a heading
			// when one is known and non-zero.
			if(i==pStart && LocationOK && !bShowFullPath){

				DistToTarget = Common.Distance((float)XmlPullParsing.GetLat(i),(float)XmlPullParsing.GetLng(i), NearestList.moveLat, NearestList.moveLng );
				String sDist = Common.GetDistanceInfo(DistToTarget, true, false);


				if (HeadingOK){
					int heading = Common.GetHeading((float)XmlPullParsing.GetLat(i),(float)XmlPullParsing.GetLng(i));
					if(heading!=0){ sDist += ", " + Common.GetHeadingString(heading); }
				}

				PointTitle += ",\n" + sDist;

			}


			PointList.add(PointTitle);
			ItemIndex.add( i  ); //Adapt List



			// The first turn is taken from the current position through the start point to the
			// next waypoint.
			if(i==pStart && i != pEnd){ //Startpos

				if(LocationOK){

					p_prev.setLatitude(NearestList.moveLat);
					p_prev.setLongitude(NearestList.moveLng);
					p_this.setLatitude(XmlPullParsing.GetLat(i));
					p_this.setLongitude(XmlPullParsing.GetLng(i));
					p_next.setLatitude(XmlPullParsing.GetLat(i+pDir));
					p_next.setLongitude(XmlPullParsing.GetLng(i+pDir));

					ToNext = Common.GetTurnToFromBearing(p_prev.bearingTo(p_this) , p_this.bearingTo(p_next));
					ToNext += "\n";
					bDirDone=true;
				}

				// In full-path mode the first turn is cleared, as it would not relate to the
				// current position.
				if(bShowFullPath && i==pStart){
					ToNext="";
				}
			}


			// The end waypoint gets a title but no instruction row.
			if(i==pEnd){ break;}

			// Points of class "transport" get no turn hint, only a "go" distance.
			IsTransportMode = XmlPullParsing.Point_Class.get(i).equals("transport");

			if(!IsTransportMode){ //Normal Point ,NOT TRANSPORT

				if(!bDirDone) {
					// A turn needs a neighbour on each side, so the first and last indices get
					// none.
					if(i>0 && i<XmlPullParsing.GetSize()-1) {

						p_prev.setLatitude(XmlPullParsing.GetLat(i-pDir));
						p_prev.setLongitude(XmlPullParsing.GetLng(i-pDir));
						p_this.setLatitude(XmlPullParsing.GetLat(i));
						p_this.setLongitude(XmlPullParsing.GetLng(i));
						p_next.setLatitude(XmlPullParsing.GetLat(i+pDir));
						p_next.setLongitude(XmlPullParsing.GetLng(i+pDir));

						ToNext = Common.GetTurnToFromBearing(p_prev.bearingTo(p_this) , p_this.bearingTo(p_next));

						if(ToNext.length() >0 ) ToNext += "\n";

					}
				}

			}else{ //TransportMode

				ToNext="";
			}

			//////////////////////////////////////////////////

			if((i+pDir)>-1 && (i+pDir)<XmlPullParsing.GetSize()) // Distance to next point
			{
				// Only positive legs are summed; a zero leg adds just the formatted distance with
				// no verb.
				DistToNext = Common.Distance((float)XmlPullParsing.GetLat(i),(float)XmlPullParsing.GetLng(i), (float)XmlPullParsing.GetLat(i+pDir), (float)XmlPullParsing.GetLng(i+pDir) );
				String nextDistance = Common.GetDistanceInfo(DistToNext, true, false);

				if ( DistToNext > 0) {

					TotalDistance += DistToNext;

					if(ToNext.length() >0 ) ToNext += getString(R.string.app_and) + " "; 

					if(IsTransportMode){
						ToNext += getString(R.string.route_go) + " " + nextDistance; 
					}else{
						// RouteType 1 or 3 words the step as "go", any other as "walk".
						if(Settings.RouteType==1 || Settings.RouteType==3) {
							ToNext += getString(R.string.route_go) + " " + nextDistance;
						}else{
							ToNext += getString(R.string.route_walk) + " " + nextDistance; 
						}
					}

				}

				else{ //zero distance to next point
					ToNext += nextDistance;
				}
			}

			if(ToNext.length() >0 ) {
				PointList.add(ToNext);
				ItemIndex.add( -1 );
			}


			///////////////////////////////////////
			///////////////////////////////////
			if(Settings.IsDemo){
				// Demo mode stops after 30 waypoints.
				if(++Cnt>=30)  break;   //get first 30 points ..
			}
		}

		//#### Add distance info to End

		if( DistToTarget > 0) {

			// Remaining distance is the distance to the start plus the listed path, e.g. 120 m
			// plus 800 m gives 920 m; it is shown only when that first distance was computed.
			PointList.add( getString(R.string.app_disttodest) + ": " + Common.GetDistanceInfo(DistToTarget + TotalDistance , true, false));
			ItemIndex.add( -1 );
		}

		// Shown length covers only the summed legs between listed waypoints.
		PointList.add( getString(R.string.route_shown_length) + ": " + Common.GetDistanceInfo(TotalDistance , true, false));
		ItemIndex.add( -1 );

		//#### Fill listbox
		ListArrayAdapter listAdapter = new ListArrayAdapter(this,PointList);
		SelectListView.setAdapter(listAdapter);

		if(SelIndex>-1) {
			SelectListView.setFocusableInTouchMode(true);
			SelectListView.setSelection(SelIndex);
		}

		setTitle(getString(R.string.route_itinerary));
	}

	private void ToggleFullPath() {

		bShowFullPath=!bShowFullPath;
		PointList.clear(); ItemIndex.clear();
		FillList();
	}

	private void ToggleRefresh() {

		RefreshList=!RefreshList;
		if(RefreshList) {
			myTimer = new Timer();
			// First run is immediate, then every 2000 ms; TimerTask runs on the timer thread, so
			// TimerMethod hands the work to the UI thread before the list is touched.
			myTimer.schedule(new TimerTask() {
				@Override public void run() {TimerMethod();}
			}, 0, 2000);
		}else{
			if(myTimer!= null){ myTimer.purge(); myTimer.cancel();  myTimer = null;}
		}

	}
	


	/////////////////////////////////////////
	private void TimerMethod(){ this.runOnUiThread(Timer_Tick);} 

	/**
	 * QUEUE_FLUSH drops any speech still queued.
	 */
	public void say(String text2say){talker.speak(text2say,TextToSpeech.QUEUE_FLUSH,null);}
	@Override public void onInit(int status) { //for TTS
	}

	@Override
	protected void onDestroy() {
		// Stops the timer, TTS engine and sound pool so none outlive the activity.
		if(myTimer!= null){ myTimer.purge(); myTimer.cancel();  myTimer = null;}
		if(talker != null){ talker.shutdown(); }
		if(soundPool != null){ soundPool.release(); soundPool = null; }
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode,KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if(myTimer!= null){ myTimer.purge(); myTimer.cancel();  myTimer = null;}

			Intent data = new Intent();
			// Sel -1 tells the caller no point was chosen.
			data.putExtra("Sel",-1);
			data.putExtra("Update",bUpdateDataStatus);
			setResult(6,data);
		}

		// The key still goes to the default handler, so the activity closes with the result set
		// above.
		return ( super.onKeyDown(keyCode,event) );
	}
	/////////////////////////////////////////
	private boolean isNetworkAvailable() {

		ConnectivityManager connectivityManager ;
		connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();

	}
	private void GetAddress_Async(double Lat,double Lng){
		if(isNetworkAvailable()){
			// Reverse-geocoding request for the point's coordinates, in the language given by the
			// app_lang resource.
			String url = "http://maps.google.com/maps/api/geocode/json?latlng=" + Double.toString(Lat) + "," + Double.toString(Lng) +"&sensor=true";
			url += "&language=" + getString(R.string.app_lang);

			// The task code "loc_to_address" is what onSuccess matches to parse the reply.
			CloudService CloudTask = new CloudService(this, "loc_to_address", "", onCloudResponseListener);
			CloudTask.execute(new String[]{url,"200"});

		}else{
			Common.toastMessage(getString(R.string.app_connectionerr));
		}
	}
	protected CloudService.OnCloudResponseListener onCloudResponseListener = new CloudService.OnCloudResponseListener() {


		public void onSuccess(String TaskCode,String message) {

			if(TaskCode.contentEquals("loc_to_address")){
				String Address = Common.ParseGoogleAddress(message);
				// An empty parse result shows the "address unavailable" text instead.
				if(Address.length() == 0){ Address = getString(R.string.main_addressunavailable); }
				Common.toastMessage(Address);
			}
		}

		public void onFailure(String message) {

			Common.toastMessage(getString(R.string.app_connectionerr));
		}

	};

}
