/*
 * Hosts one list screen that the app reuses for many menus: point lists, settings pages, route and
 * recording controls, peer tracking and address search results. The int Mode decides which builder
 * fills the shared parallel lists PointList, CmdList, ChkList and ItemIndex. A single item-click
 * listener then dispatches on Mode and on the tapped row's command code. It either redraws in
 * place under a new Mode, launches a child activity, or sets a result code and finishes.
 * onActivityResult and the CloudService response listener handle child screens and web replies by
 * updating the static Settings, XmlPullParsing and RouteRecord state and redrawing. The back key
 * walks nested pages upward by Mode, and a 500 ms timer runs deferred peer-address lookups on the
 * UI thread.
 */
package de.telnono.android.nav;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cz.vallenix.dotwalkerpro.R;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own TextToSpeech init listener: onCreate passes this to the engine, and the
 * empty onInit ignores the status, so say() is used without checking whether the engine is ready.
 */
@SuppressLint("NewApi")
public class SelectPointActivity extends Activity implements TextToSpeech.OnInitListener {
	/**
	 * Decimal patterns: nf_km keeps at most one fraction digit and nf_m none, so 12.34 would
	 * format as "12.3" and "12" respectively.
	 */
	private static final NumberFormat nf_km = new DecimalFormat("###.#");
	private static final NumberFormat nf_m = new DecimalFormat("###");
	

	/**
	 * Cached in onCreate so the list builders can call getQuantityString for plural distance and
	 * time captions.
	 */
	private Resources AppRes;

	/**
	 * Value of Settings.MapTiles captured when the map menu opens; the back key compares it with
	 * the current value to tell the caller whether tiles were switched.
	 */
	private boolean CurrenMapTileSetting;
	/**
	 * Caption of every visible row, rebuilt by each Show* method; row position here is the arg2
	 * the click listener receives.
	 */
	private ArrayList<String> PointList = new ArrayList <String>();
	/**
	 * Raw formatted addresses from the "address" web reply, kept in the same order as PointList so
	 * a tap can return the address without the appended distance and heading text.
	 */
	private ArrayList <String> PointList_Address= new ArrayList <String>();
	
	/**
	 * For point lists, the data index of the point shown in each row; the click handler returns or
	 * opens ItemIndex.get(row) rather than the row number.
	 */
	private ArrayList<Integer> ItemIndex = new ArrayList <Integer>();

	private ArrayAdapter<String> listAdapter;
	private ListView SelectListView;

	/**
	 * Search hits collected by DoSearch before they are copied back into PointList/ItemIndex with
	 * distance text.
	 */
	private ArrayList <String> PointList_Found = new ArrayList <String>();

	private ArrayList<Integer> ItemIndex_Found = new ArrayList <Integer>();
	/**
	 * Command code of each row, parallel to PointList; the click handler reads CmdList.get(row) so
	 * rows can be reordered or hidden without changing codes.
	 */
	private ArrayList<Integer> CmdList = new ArrayList <Integer>();
	/**
	 * Row style for the options adapter (label, check or radio state), kept parallel to PointList
	 * and CmdList by AddCommandOpt.
	 */
	private ArrayList<Integer> ChkList = new ArrayList <Integer>();
	/**
	 * Slot number (gesture, media key or keyboard key) chosen on the first page, remembered while
	 * the user picks the command to bind to it.
	 */
	private int SelectedGesture = 0;
	TextToSpeech talker;

	/**
	 * Current screen; every click, back-key press and activity result is interpreted by its value,
	 * so any method that redraws a different page also reassigns it.
	 */
	private int Mode = 0;
	/**
	 * Screen the activity was launched with; unlike Mode it never changes, so the options menu
	 * stays tied to the settings launch even while a sub-page is shown.
	 */
	private int StartMode;
	/**
	 * Point to preselect in a point list, passed in as "Sel"; -1 means no preselection.
	 */
	private int PointIndex = -1;
	private Timer myTimer;

	private String SearchTitle = "";
	private String SearchDesc = "";
	private boolean bSelectNavigDest = false;
	/**
	 * Row of the list that holds PointIndex, found while the list is built, so the list can be
	 * scrolled to it afterwards.
	 */
	private int FilterPointIndex = -1;
	private String ListTitle = "";
	/**
	 * Data index of the point a context menu was opened for; -1 selects the group variant that
	 * offers only delete and copy commands.
	 */
	private int PointContextRef = 0;
	private boolean bDirty=false;
	/**
	 * Set to 1 when a peer's location should be announced; the timer tick consumes it on the UI
	 * thread and resets it to 0.
	 */
	private int PendingAction=0;
	/**
	 * Menu to rebuild when a child activity returns RESULT_OK: 22 redraws the tracking menu,
	 * MODE_POINT the points menu.
	 */
	private int RecallMode=0;
	/**
	 * Screen ids held in Mode. Several screens use bare numbers instead: 1, 4, 5, 6, 7, 22 and 111
	 * to 122 and 227, matched directly in the click handler and the back key.
	 */
	private final int MODE_POINT_LIST = 2;
	private final int MODE_POINT_INFO = 3;
	private final int MODE_COMPASS = 8;
	private final int MODE_ROUTE = 9;
	private final int MODE_POINT = 10;
	private final int MODE_SETTINGS = 11;
	
	private final int MODE_MEDIA = 123;
	private final int MODE_KEYBOARD = 125;
	private final int MODE_KEYBOARD_COMMANDS = 126;
	private final int MODE_MEDIA_COMMANDS = 124;

	private final int MODE_SOUND=127;
	private final int MODE_HELP = 14;
	private final int MODE_ROUTEMODE = 12;
	private final int MODE_TRACKINGPEERSLIST = 21;
	private final int MODE_GETADDRESS=23;
	private final int MODE_TRACKINGMESSAGES = 24;
	private final int MODE_CONTACTS = 25;
	private final int MODE_ROUTERECORD = 15;
	private final int MODE_MAP = 16;
	private final int MODE_POINTCONTEXT = 18;
	private final int MODE_MAP_LAYER = 19;
	private final int MODE_ROUTERECORD_ANGLE=26;
	private final int MODE_SORTED_POINTS = 27;
	private final int MODE_NEAR_OPTIONS=13;
	/**
	 * Approach-alert top page; 1181 and 1182 are its distance and time sub-pages, both returning
	 * to the announce page once a value is picked.
	 */
	private final int MODE_APPPROACH=118;
	private final int MODE_APPPROACH_BYDIST=1181;
	private final int MODE_APPPROACH_BYTIME=1182;
	
	private final int MODE_NEARESTLIST = 20;
	private final int MODE_DATABASE = 29;
	private final int MODE_ANNOUNCE=30;
	private final int MODE_ROUTECONTEXT = 31;
	
	private final int MODE_ATPOINTLIST=128;
	private final int MODE_VIBRATIONS=129;
	private final int MODE_POINTLOCATION = 32;
	private final int MODE_STATS=33;
	private final int MODE_ROUTE_ROUTERMODE=35;
	private final int MODE_TIME_TO_POINT=37;
	private final int MODE_CONTEXT_OPTIONS=38;
	
	

	/**
	 * Row styles stored in ChkList for ListArrayAdapterOptions: -1 label, 0 and 1 check off/on, 10
	 * and 11 radio off/on, 20 button, 30 submenu.
	 */
	private final int STYLE_MENU=30;
	private final int STYLE_BUTTON=20;
	private final int STYLE_CHECK_ON=1;
	private final int STYLE_CHECK_OFF=0;
	private final int STYLE_LABEL=-1;
	private final int STYLE_RADIO_ON=11;
	private final int STYLE_RADIO_OFF=10;
	/**
	 * Settings data set being edited, 0 to 6; switched through the options menu, which saves the
	 * old scope before loading the new one.
	 */
	private int SettingScope=0;
	
	/**
	 * Reads the launch Mode, installs the shared click listener, then builds the first page for
	 * that Mode. The listener must exist before any builder runs, because some builders return
	 * early from onCreate.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_point);

		SelectListView=(ListView)findViewById(R.id.SelectListView);		
		talker = new TextToSpeech(this, this);
		AppRes=getResources();
		// Settings.menuFactory styles the inflated menu views; it has to be set before the options
		// menu is inflated.
		getLayoutInflater().setFactory(Settings.menuFactory);
		SettingScope=Settings.CurrentScope;
		// Ticks every 500 ms from time 0 on the Timer's own thread; TimerMethod hands each tick to
		// the UI thread.
		myTimer = new Timer();
	   	myTimer.schedule(new TimerTask() {
	         @Override
	         public void run() {
	    	  TimerMethod();
	         }
	     }, 0, 500);
		
		// Mode stays 0 when there are no extras, so every case below that reads extras is reached
		// only when they exist.
		Bundle extras = getIntent().getExtras();
		if (extras!=null){
			Mode = extras.getInt("Mode");
			StartMode=Mode;
			// Point-list modes (1, MODE_POINT_LIST, 4) take "Sel" as the point to preselect and
			// scroll to.
			if (Mode==MODE_POINT_LIST||Mode==1||Mode==4)
			{
				PointIndex= extras.getInt("Sel");
			}
			if (Mode==MODE_POINT_LIST&&extras.containsKey("Title"))
			{
				ListTitle= extras.getString("Title");
			}
			
			// Context menus receive the point's data index in "Sel"; without it PointContextRef
			// stays 0.
			if ((Mode==MODE_POINTCONTEXT || Mode==MODE_ROUTECONTEXT) && extras.containsKey("Sel")){
				PointContextRef= extras.getInt("Sel");
			}
			
	   	}    	
	
	   	
	   	// arg2 is the tapped row position, used to index PointList, CmdList, ItemIndex and
	   	// PointList_Address alike.
	   	SelectListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3)
			{
				Intent data=new Intent();
				data.putExtra("Sel", arg2);				
				int Cmd=0;
				// Point lists fill only ItemIndex and leave CmdList empty, so Cmd is 0 there and
				// the row is resolved through ItemIndex instead.
				if (CmdList.size()>0) {
					Cmd=CmdList.get(arg2);
				}
				Log.e("SelAct", Integer.toString(Mode) + " " + Integer.toString(Cmd));
				if (Mode==1){
					ShowPointEdit(ItemIndex.get(arg2));
					return;
				}
				else if (Mode==MODE_CONTEXT_OPTIONS){	
					data.putExtra("Sel", Cmd);
					setResult(MODE_CONTEXT_OPTIONS,data);					
					finish();
				}
				else if (Mode==MODE_NEARESTLIST||Mode==MODE_POINT_LIST) {
					if (bSelectNavigDest){
						ShowRouter(ItemIndex.get(arg2));
						return;
					}
					data.putExtra("Sel", ItemIndex.get(arg2));
					setResult(6,data);
					bSelectNavigDest=false;
				}
				
				else if (Mode==MODE_ANNOUNCE){
					switch(Cmd){
					case 1:
						Settings.SayAddress=!Settings.SayAddress;
						CheckItem(arg2,Settings.SayAddress);
						return;
					case 2:
						// 117 is the on-site information page; its toggles are handled further
						// down under Mode 117.
						Mode=117;
						ShowOnSiteInfoList();
						return;
					case 3:
						Mode=111;
						SetRedirect();
						return;
					case 4:
						Settings.SayRedirectEvent=!Settings.SayRedirectEvent;
						CheckItem(arg2,Settings.SayRedirectEvent);
						return;
					case 10:
						// SubLevel 0 shows the top approach page: off, walk, transport, plus the
						// by-distance and by-time entries.
						Mode=MODE_APPPROACH;
						SetApproachAlertList(0);
						return;
					case 12:
						// GpsInfo is an int flag, flipped between 0 and 1; the checkbox shows it
						// as checked when it is 1.
						Settings.GpsInfo=((Settings.GpsInfo==1)?0:1);
						CheckItem(arg2,Settings.GpsInfo==1);
						return;
					case 16:
						Settings.SayIntersection=!Settings.SayIntersection;
						CheckItem(arg2,Settings.SayIntersection);
						return;
					// Builds the time-to-point radio list inline: code 0 is off and codes 1 to 9
					// show Settings.TimeToTarget(i) milliseconds formatted by GetTimeString.
					case 17:
						Mode=MODE_TIME_TO_POINT;
						ClearAdapterOpt();
						setTitle(getString(R.string.approach_timetotarget));
						AddCommandOpt(getString(R.string.setting_off), 0, (Settings.TimeToPointIndex==0)?STYLE_RADIO_ON:STYLE_RADIO_OFF);
						for (int i=1;i<10;i++){
							AddCommandOpt(GetTimeString(Settings.TimeToTarget(i)), i, (Settings.TimeToPointIndex==i)?STYLE_RADIO_ON:STYLE_RADIO_OFF);		
						}
						
						SetAdapterOpt();
						return;
					default:
						return;
					}
				}
				else if (Mode==MODE_SORTED_POINTS){
					data.putExtra("Sel", ItemIndex.get(arg2));
					setResult(1027,data);
				}
				else if (Mode==MODE_GETADDRESS){
					data.putExtra("Address", PointList_Address.get(arg2));
					setResult(1,data);
				}
				else if (Mode==22){
					// Both requests fetch the same peer data through PeersRequest; only the task
					// code differs, and the response listener branches on it.
					if (Cmd==1){
						PeersRequest("peer_loc");
						return;
					}
					else
					if (Cmd==2){
						PeersRequest("peer_list");
						return;
					}
					else
					if (Cmd==3){
						// WatchMessage is cleared with each toggle; the menu is rebuilt and focus
						// is put back on row 2.
						Settings.WatchPeer=!Settings.WatchPeer;
						Settings.WatchMessage="";
						Mode=22;
						ShowShareOptions("");
						SelectListView.setFocusableInTouchMode(true); 
						SelectListView.setSelection(2);
						if (Settings.WatchPeer)
							say(getString(R.string.track_announce)+": "+getString(R.string.app_yes));
						else
							say(getString(R.string.track_announce)+": "+getString(R.string.app_no));
						return;
					}
					else if (Cmd==4) {
						Settings.ShareLocation=!Settings.ShareLocation;
						Mode=22;
						ShowShareOptions("");
						SelectListView.setFocusableInTouchMode(true); 
						SelectListView.setSelection(2);
						if (Settings.ShareLocation)
							say(getString(R.string.track_sendloc)+": "+getString(R.string.app_yes));
						else
							say(getString(R.string.track_sendloc)+": "+getString(R.string.app_no));
						return;
						}
					else if (Cmd==5) {
						// Mode 120 marks that a child screen is open; if that child returns result
						// 0, onActivityResult finishes this activity.
						Mode=120;
						ShowLoginQuery();		
						return;
					}
					else if (Cmd==6) {
						Mode=120;
						ShowRegistration();		
						return;
					}
					else if (Cmd==8) {
						Mode=120;
						ShowRequestForWatch();
						return;
					}
					else if (Cmd==9) {
						Mode=120;
						ShowRouterToPeer();
						return;
					}
					else if (Cmd==10) {
						Mode=120;
						ShowMessages();
						return;
					}
					else if (Cmd==11) {
						// The contact list arrives asynchronously; ShowContactList runs from the
						// "contacts" branch of the response listener.
						GetContactList();
						return;
					}
					
				}
				else if (Mode==MODE_CONTACTS){
					ShowMessageReply(XmlPullParsing.Contact_Address.get(arg2),XmlPullParsing.Contact_Name.get(arg2));
					Mode=22;
					ShowShareOptions("");
					return;
				}
				else if (Mode==MODE_TRACKINGPEERSLIST){
					Settings.WatchPeerName="";
					Settings.WatchPeerFullName="";
					Settings.PeerLat=0;
					Settings.PeerLng=0;
					if (XmlPullParsing.Peer_Name.size()>=arg2+1) {
						Settings.WatchPeerName=XmlPullParsing.Peer_Name.get(ItemIndex.get(arg2));
						Settings.WatchPeerFullName=XmlPullParsing.Peer_FullName.get(ItemIndex.get(arg2));
						// Defers the location lookup to the next timer tick instead of starting it
						// from inside the click.
						PendingAction=1;
					}
					Mode=22;
					ShowShareOptions("");
					return;
				}
				else if (Mode==MODE_TRACKINGMESSAGES){
					ShowMessageReply(XmlPullParsing.Inbox_From.get(arg2),XmlPullParsing.Inbox_FromName.get(arg2));
					return;
				}				
				else if (Mode==4){
					if (Settings.PointAction==0) {
						RecallMode=MODE_POINT;
						ShowRouter(ItemIndex.get(arg2));
						return;
					}
				}
				else if (Mode==MODE_POINT_INFO){
					data.putExtra("Sel", Cmd);
					setResult(7,data);    				    				    	       
				}
				else if (Mode==5) {
					data.putExtra("Sel", Cmd);
					setResult(11,data);
				}
				else if (Mode==6){
					data.putExtra("Sel", Cmd);
					setResult(12,data);	
				}
				else if (Mode==7){
					data.putExtra("Sel", Cmd);
					setResult(12,data);
				}
				else if (Mode==MODE_COMPASS) {
					data.putExtra("Sel", Cmd);
					setResult(80,data);
				}
				else if (Mode==MODE_ROUTE){    			
					if (Cmd==6) {
						Mode=MODE_ROUTERECORD;
						ShowRouteRecordOptions();
						return;
					}
					data.putExtra("Sel", Cmd);
					setResult(90,data);    	
				}
				
				else if (Mode==MODE_DATABASE){    			
					data.putExtra("Sel", Cmd);
					setResult(90,data);    	
				}
				else if (Mode==MODE_ROUTERECORD){
					if (Cmd==5) {
						Settings.RecordAddAddress=!Settings.RecordAddAddress;
						CheckItem(arg2,Settings.RecordAddAddress);
						return;
					}
					// Starting a recording keeps the page open and redraws it with pause and stop
					// rows. Stopping returns Sel 6 with result 90 and finishes.
					if (Cmd==6)
					{
						boolean bRouteRecord=RouteRecord.Enabled;
						if (!bRouteRecord) {
							Common.toastMessage(getString(R.string.routerecord_started));
							StartRecording();
							ShowRouteRecordOptions();
							return;
						}
						else {
							Common.toastMessage(getString(R.string.routerecord_stopped));
							data.putExtra("Sel", 6);
							setResult(90,data);
						}
					}
					else {
						// Pause sets Paused before AddLastPointAddress, while resume calls it
						// before clearing Paused; the two branches keep this order.
						if (Cmd==10)
						{
							Common.toastMessage(getString(R.string.routerecord_paused));
							RouteRecord.Paused=true;    					
							RouteRecord.AddLastPointAddress();
							ShowRouteRecordOptions();
							return;
						}    				
						else if (Cmd==11)
						{
							Common.toastMessage(getString(R.string.routerecord_resumed));
							RouteRecord.AddLastPointAddress();
							RouteRecord.Paused=false;
							ShowRouteRecordOptions();
							return;
						}    				
						else if (Cmd==7) {
							Mode=MODE_ROUTERECORD_ANGLE;
							ShowRouteRecordOptions_Angle();
							return;
						}
						else if (Cmd==12)
						{
							// The naming screen returns result 8 carrying "Name", which
							// onActivityResult stores as the route name while in MODE_ROUTERECORD.
							ShowSaveRecordDialog();
							return;
						}
						else if (Cmd==13)
						{
					    	// Asks for a point title; result 151 then adds a manual point at the
					    	// current position.
					    	GetNewPointTitle();
					    	return;
						}
						else if (Cmd==14)
							{
								// Records audio for a new point; result 152 adds the point only if
								// the returned file exists.
								GetNewPointWithRecord();		    			
						    	return;
							}
					
						data.putExtra("Sel", Cmd);	
						setResult(90,data);
					}
				}
				else if (Mode==MODE_ROUTERECORD_ANGLE) {
					Settings.RouteRecAngle=Cmd;
					Mode=MODE_ROUTERECORD;
					ShowRouteRecordOptions();
					return;
				}
				else if (Mode==MODE_POINT){
					switch(Cmd){
					case 1:
						// A current target overrides the launch point, so the list opens at the
						// point being navigated to.
						if (Common.Target>-1) PointIndex=Common.Target;
						Settings.PointAction=1;
						ShowPoinListWithOptions(PointIndex,false);
						return;
					case 2:
						StartFilter();
						return;
					case 4:
						Settings.PointAction=0;
						if (Common.Target>-1) PointIndex=Common.Target;
						ShowPoinListWithOptions(PointIndex,false);
						return;
					// New point: Sel is the point count plus 1 with result 5; break leads to
					// finish() below.
					case 5:
						Intent data1=new Intent();
						data1.putExtra("Sel", XmlPullParsing.Point_Titles.size()+1);
						setResult(5,data1);
						break;
					case 6:
						Mode=120;
						ShowRouterToCurrent();
						return;
					case 7:
						Mode=120;
						RunGooglePOI();
						return;
					case 8:
					// Codes 8 to 10 are passed unchanged as the import mode of
					// PointLocationActivity.
					case 9:
					case 10:
						ImportPoints(Cmd);
						return;
					}
				}
				else if (Mode==MODE_NEAR_OPTIONS){
					data=new Intent();
					data.putExtra("Sel", Cmd);				
					setResult(23,data);							
				}
				else if (Mode==MODE_ROUTE_ROUTERMODE){
					if (Settings.RouteType==Cmd) {
						Mode=MODE_ROUTEMODE;
						ShowRouteModeOptions();
						return;
					}
					Settings.RouteType=Cmd;
					Settings.RouteTypeSet(Settings.RouteType);					
					Intent data1=new Intent();
					data1.putExtra("Sel", 6);
    				setResult(22,data1);
				}
				else if (Mode==MODE_ROUTEMODE){
					if (Cmd==7) {
						Settings.RouteRecalc=!Settings.RouteRecalc;
						Settings.RouteTypeSet(Settings.RouteType);
						CheckItem(arg2,Settings.RouteRecalc);
						// After toggling, waits while speech is playing, but for at most 5000 ms
						// measured on the elapsed-realtime clock.
						double mLastLocationMillis = SystemClock.elapsedRealtime();
						while (talker.isSpeaking()){
							if ((SystemClock.elapsedRealtime()-mLastLocationMillis)>5000)
								break;
						}
						return;
					}
					else if  (Cmd==9) {
						Mode=MODE_ROUTE_ROUTERMODE;
						ShowRouteModeRouterOptions();
						return;
					}
					else {
						Intent data1=new Intent();
						data1.putExtra("Sel", Cmd);
		    			setResult(22,data1);
					}
				}
				else if (Mode==MODE_SETTINGS){
					switch(Cmd){
					case 1:
						Mode=MODE_ANNOUNCE;
						ShowAnnounceList();
						return;
					case 4:
						Mode=112;
						ShowTextSizeList();
						return;
					case 5:
						Mode=113;
						SetModeList();
						return;
					case 6:
						Mode=114;
						SetShakeForceList();
						return;
					// Radio rows for 5, 10, 15, 20, 25 and 30 m; the code of each row is its
					// distance in metres.
					case 7:
						Mode=MODE_ATPOINTLIST;
						ClearAdapterOpt();
						setTitle(getString(R.string.setting_atpoint));
						for (int i=5;i<35;i+=5){
							AddCommandOpt(AppRes.getQuantityString(R.plurals.dist_m, i, i), i, (Settings.AtPoint==i)?STYLE_RADIO_ON:STYLE_RADIO_OFF);		
						}
						SetAdapterOpt();
						return;
					case 8:
						Mode=116;
						ShowSmsQuery();
						return;
						
					case 11:
						Settings.CompassWhilePaused=!Settings.CompassWhilePaused;
						CheckItem(arg2,Settings.CompassWhilePaused);
						return;
					case 13:
						Mode=121;
						ShowGesturesList();
						return;
					// ShowMediaList does not read Mode, so setting Mode after drawing is
					// equivalent to setting it before.
					case 14:
						ShowMediaList();
						Mode=MODE_MEDIA;
						return;
					case 15:
						ShowKeyboardList();
						Mode=MODE_KEYBOARD;
						return;
					case 17:
						ShowSoundList();
						Mode=MODE_SOUND;
						return;
					case 18:
						ShowVibrationsList();
						Mode=MODE_VIBRATIONS;
						return;
						
					}
					

				}
				
				else if (Mode==MODE_ATPOINTLIST){
					Settings.AtPoint=Cmd;
					Mode=MODE_SETTINGS;
					ShowSettingList();
					return;
				}
				else if (Mode==112){
					Settings.TextSizeIndex=Cmd;
					data.putExtra("Sel", 2);
					setResult(20,data);
					Settings.ApplySize();
					Mode=MODE_SETTINGS;
					ShowSettingList();					
					return;
				}
				else if (Mode==113){
					Settings.ShakeMode=Cmd;
					data.putExtra("Sel", 3);
					setResult(20,data);
					Mode=MODE_SETTINGS;
					ShowSettingList();
					return;
				}
				else if (Mode==114){
					Settings.ShakeForce=Cmd*10;
					Settings.ShakeForceReal=((110-Settings.ShakeForce)*10);
					data.putExtra("Sel", 4);
					setResult(20,data);
					Mode=MODE_SETTINGS;
					ShowSettingList();					
					return;
				}
				else if (Mode==227){
					Settings.SoundVol=Cmd;
					Mode=MODE_SOUND;
					ShowSoundList();		
					return;
				}
				else if (Mode==117){
					switch(Cmd){
					case 1:
						Settings.OnSiteName=!Settings.OnSiteName;
						CheckItem(arg2,Settings.OnSiteName);
						break;
						
					case 2:
						Settings.OnSiteDesc=!Settings.OnSiteDesc;
						CheckItem(arg2,Settings.OnSiteDesc);
						break;
					case 3:
						Settings.OnSiteRec=!Settings.OnSiteRec;
						CheckItem(arg2,Settings.OnSiteRec);
						break;
					case 4:
						Settings.OnSiteTurn=!Settings.OnSiteTurn;
						CheckItem(arg2,Settings.OnSiteTurn);
						break;
					case 5:
						Settings.OnSiteNextPoint=!Settings.OnSiteNextPoint;
						CheckItem(arg2,Settings.OnSiteNextPoint);
						break;
					case 6:
						Settings.ShowCat=!Settings.ShowCat;
						CheckItem(arg2,Settings.ShowCat);
						break;
						
					}					
					return;
				}
				else if (Mode==111){
					Settings.SayPointRedirAt=Cmd;
					data.putExtra("Sel", 2);
					setResult(20,data);
					Mode=MODE_ANNOUNCE;
					ShowAnnounceList();
					return;
				}
				else if (Mode==MODE_APPPROACH_BYDIST){
					Settings.ApproachSteps=Cmd;
					data.putExtra("Sel", 9);
					setResult(20,data);
					Mode=MODE_ANNOUNCE;
					ShowAnnounceList();
					return;
				}
				else if (Mode==MODE_TIME_TO_POINT) {
					Settings.TimeToPointIndex=Cmd;
					Settings.TimeToPointChanged=true;
					Mode=MODE_ANNOUNCE;
					ShowAnnounceList();
					return;
				}
				else if (Mode==MODE_APPPROACH_BYTIME){
					Settings.ApproachSteps=Cmd;
					data.putExtra("Sel", 9);
					setResult(20,data);
					Mode=MODE_ANNOUNCE;
					ShowAnnounceList();
					return;
				}
				else if (Mode==MODE_APPPROACH){
					if (Cmd==-100) {
						Mode=MODE_APPPROACH_BYDIST;
						SetApproachAlertList(1);						
					}
					else
					if (Cmd==-200) {
						Mode=MODE_APPPROACH_BYTIME;
						SetApproachAlertList(2);						
					}
					else {
						Settings.ApproachSteps=Cmd;
						data.putExtra("Sel", 9);
						setResult(20,data);
						Mode=MODE_ANNOUNCE;
						ShowAnnounceList();
					}
					return;
				}
				else if (Mode==119){
					Settings.GpsInfo=Cmd;
					data.putExtra("Sel", 11);
					setResult(20,data);
					Mode=MODE_ANNOUNCE;
					ShowAnnounceList();
					return;
				}
				else if (Mode==MODE_MAP_LAYER){
					String Key="";
					switch(Cmd){
					case 0:
						Key="road";
						ToggleMapLayer(getString(R.string.map_layer_road),Key);
						break;
					case 1:
						Key="path";
						ToggleMapLayer(getString(R.string.map_layer_path),Key);
						break;
					case 2:
						Key="residence";
						ToggleMapLayer(getString(R.string.map_layer_residence),Key);
						break;
					case 3:
						Key="intersection";
						ToggleMapLayer(getString(R.string.map_layer_intersection),Key);
						break;
					case 4:
						Key="transport";
						ToggleMapLayer(getString(R.string.map_layer_transport),Key);
						break;
					case 5:
						Key="*";
						ToggleMapLayer(getString(R.string.map_layer_else),Key);
						break;
					}										
					// contains is a substring test on the space-separated MapClass, so the
					// checkbox is checked whenever the keyword text appears anywhere in it.
					CheckItem(arg2,Settings.MapClass.contains(Key));
					setResult(16,data);
					return;
				}
				else if (Mode==121){
					SelectedGesture=Cmd;
					ShowActionsList();
					return;
				}
				else if (Mode==122){					
					Settings.GestureCommand.set(SelectedGesture, Cmd);
					Mode=121;
					ShowGesturesList();
					return;
				}
				else if (Mode==MODE_MEDIA){
					SelectedGesture=Cmd;
					ShowActionsList();
					Mode=MODE_MEDIA_COMMANDS;
					return;
				}
				else if (Mode==MODE_MEDIA_COMMANDS){
					Settings.MEDIACommand.set(SelectedGesture, Cmd);
					ShowMediaList();
					Mode=MODE_MEDIA;
					return;
				}
				else if (Mode==MODE_KEYBOARD){
					SelectedGesture=Cmd;
					ShowActionsList();
					Mode=MODE_KEYBOARD_COMMANDS;
					return;
				}
				else if (Mode==MODE_KEYBOARD_COMMANDS){
					Settings.KeyCommand.set(SelectedGesture, Cmd);
					ShowKeyboardList();
					Mode=MODE_KEYBOARD;
					return;
				}
				else if (Mode==MODE_SOUND){					
					switch(Cmd){
					case 1:
						Settings.SndRedirect=!Settings.SndRedirect;
						CheckItem(arg2,Settings.SndRedirect);
						break;
					case 2:
						Settings.SndOnSite=!Settings.SndOnSite;
						CheckItem(arg2,Settings.SndOnSite);
						break;
					case 3:
						Settings.SndApproach=!Settings.SndApproach;
						CheckItem(arg2,Settings.SndApproach);
						break;
					case 4:
						Settings.SndGps=!Settings.SndGps;
						CheckItem(arg2,Settings.SndGps);
						break;
					// Eleven radio rows for volume 0 to 10 under Mode 227; break keeps the
					// activity open.
					case 5:
						ClearAdapterOpt();
						Mode=227;
						setTitle(getString(R.string.setting_volume));
						for (int i=0;i<11;i++){
							AddCommandOpt(Integer.toString(i), i, (Settings.SoundVol==i)?STYLE_RADIO_ON:STYLE_RADIO_OFF);		
						}
						SetAdapterOpt();
						break;
					case 6:
						Settings.SndTimeToPoint=!Settings.SndTimeToPoint;
						CheckItem(arg2,Settings.SndTimeToPoint);
						break;
					}
					return;
				}
				else if (Mode==MODE_VIBRATIONS){					
					switch(Cmd){
					case 1:
						Settings.VibOnSite=!Settings.VibOnSite;
						if (Settings.VibOnSite)	Common.VibrateOnSite();
						CheckItem(arg2,Settings.VibOnSite);
						break;						
					case 2:
						Settings.VibApproach=!Settings.VibApproach;
						if (Settings.VibApproach)	Common.VibrateApproach();
						CheckItem(arg2,Settings.VibApproach);
						break;
					case 3:
						Settings.VibGPS=!Settings.VibGPS;
						if (Settings.VibGPS)	Common.VibrateGpsOn();
						CheckItem(arg2,Settings.VibGPS);
						break;
					case 4:
						Settings.VibCompass=!Settings.VibCompass;
						if (Settings.VibCompass)	Common.VibrateCompassLookAround();
						CheckItem(arg2,Settings.VibCompass);
						break;					
					case 5:
						Settings.VibNewPoint=!Settings.VibNewPoint;
						if (Settings.VibNewPoint)	Common.VibrateNewPoint();
						CheckItem(arg2,Settings.VibNewPoint);
						break;
					case 6:
						Settings.VibVoiceCom=!Settings.VibVoiceCom;
						if (Settings.VibVoiceCom)	Common.VibrateVoiceCom();
						CheckItem(arg2,Settings.VibVoiceCom);
						break;
					case 7:
						Settings.VibMessage=!Settings.VibMessage;
						if (Settings.VibMessage)	Common.VibrateNewMessage();
						CheckItem(arg2,Settings.VibMessage);
						break;
					case 8:
						Settings.VibRedirect=!Settings.VibRedirect;
						if (Settings.VibRedirect)	Common.VibrateRedirect();
						CheckItem(arg2,Settings.VibRedirect);
						break;
					case 9:
						Settings.VibTimeToPoint=!Settings.VibTimeToPoint;
						CheckItem(arg2,Settings.VibTimeToPoint);
						break;
					
					}
					return;
				}				
				else if (Mode==MODE_HELP){
					data.putExtra("Sel", Cmd);
					setResult(27,data);
				}
				else if (Mode==MODE_POINTCONTEXT){
					switch(Cmd){
					case 2:
						ShowRouter(PointContextRef);
						return;
					case 3:
						RunGooglePOI();
						return;
					case 4:
						ShowPointEdit(PointContextRef);
						return;
					default:
						data.putExtra("Sel", Cmd);
	    				setResult(181,data);
						break;
					}
				}
				else if (Mode==MODE_ROUTECONTEXT){
					switch(Cmd){
					case 2:
						ShowRouter(PointContextRef);
						return;
					case 3:
						RunGooglePOI();
						return;
					default:
						data.putExtra("Sel", Cmd);
	    				setResult(181,data);
						break;
					}
				}				
				else if (Mode==MODE_POINTLOCATION) {
					data.putExtra("Sel", Cmd);    			    			    	
					setResult(32,data);
				}
				else if (Mode==MODE_STATS){
					if (Cmd==4){
						ResetCounters();
						return;
					}
				}
				else if (Mode==MODE_MAP){					
					if (Cmd==5){
						Settings.MapTiles=!Settings.MapTiles;
						CheckItem(arg2,Settings.MapTiles);
						if (Settings.MapTiles && Settings.GetAvailableScope()==0) {
							Settings.SaveDataSet(5);
						}
						ShowMapOptions();						
						SelectListView.setFocusableInTouchMode(true);
						SelectListView.setSelection(5);						 
						return;
					}
					else if (Cmd==6){
						ShowPointSearchDialog();
						return;
					}					
					else {
						data.putExtra("Sel", Cmd);
	    				setResult(28,data);
					}
				}
				// Reached only by branches that did not return; closes the screen with whatever
				// result was set.
				finish();
	        }
		});
	   	
	   	
	   	
		// Builds the first page. Cases that return draw with their own adapter; cases that break
		// fill PointList/CmdList and fall to SetAdapter at the end.
		switch (Mode){
		case 1:
		case MODE_POINT_LIST:
		case 4:
			ShowPointList();
			return;
		// Commands appear only when they apply: 2 and 3 need a valid point (3 also needs a
		// recording), 4 needs loaded data, 6 a media file, 8 saved views, and 11 a login plus a
		// watched peer.
		case MODE_POINT_INFO:
			PointIndex= extras.getInt("Sel");
			setTitle(getString(R.string.textinfo_title));
			if (XmlPullParsing.GetSize()>0 && PointIndex>-1) {
				setTitle(XmlPullParsing.Point_Titles.get(PointIndex).toString());
				SetCmdItem(getString(R.string.selpoint_aboutpoint),2);
				String SoundFileName=XmlPullParsing.Point_Record.get(PointIndex);
				if (SoundFileName.length()>0) {
					SetCmdItem(getString(R.string.selpoint_record),3);
				}
			}
			if (XmlPullParsing.GetSize()>0){
				SetCmdItem(getString(R.string.map_showpoint),4);
			}
			SetCmdItem(getString(R.string.selpoint_stats),5);
			if (XmlPullParsing.GetSize()>0 && PointIndex>-1) {				
				if (XmlPullParsing.Point_Media.get(PointIndex).length()>0) {
					SetCmdItem(getString(R.string.selpoint_file),6);
				}
				// Missing view-name entries for this point are treated as zero views rather than
				// failing.
				int ViewCount=0;
				try {
					ViewCount=XmlPullParsing.arrayOfViewNames.get(PointIndex).size();
				}
				catch (Exception e) {
				}
				if (ViewCount>0) {
					SetCmdItem(getString(R.string.selpoint_views),8);
				}
			}			
			SetCmdItem(getString(R.string.selpoint_GPS),9);
			SetCmdItem(getString(R.string.main_menu_sms),10);
			if (Settings.LoginName.length()>0&&Settings.WatchPeerName.length()>0) {
				String FullName=Settings.WatchPeerFullName;
				if (FullName.length()==0) FullName=Settings.WatchPeerName;
				SetCmdItem(FullName, 11);
			}
			
			break;
		case 5:
			setTitle(getString(R.string.selpoint_navigate));
			SetCmdItem(getString(R.string.selpoint_nearest),1);
			SetCmdItem(getString(R.string.selpoint_selpoint),2);
			SetCmdItem(getString(R.string.selpoint_pointonroute),3);
			break;			
		case 6:
			setTitle(getString(R.string.selpoint_route));
			SetCmdItem(getString(R.string.selpoint_open),1);
			SetCmdItem(getString(R.string.selpoint_del),2);
			SetCmdItem(getString(R.string.selpoint_rename),3);			
			break;
		case MODE_COMPASS:
			setTitle(getString(R.string.app_compass_group));
			SetCmdItem(getString(R.string.main_menu_compass),1);
			SetCmdItem(getString(R.string.compass_approach),2);
			SetCmdItem(getString(R.string.main_lookaround),3);			
			break;
		case MODE_ROUTE:
			ShowRouteOptions();
			return;
		case MODE_POINT:
			ShowPointOptions();
			return;
		case MODE_SETTINGS:
			ShowSettingList();
			return;
		case MODE_ROUTEMODE:
			ShowRouteModeOptions();
			return;
		case MODE_NEAR_OPTIONS:
			ShowNearestModeOptions();
			return;
		case MODE_HELP:
			ShowHelpOptions();
			return;	
		case MODE_MAP:
			CurrenMapTileSetting=Settings.MapTiles;
			ShowMapOptions();
			return;
		case MODE_POINTCONTEXT:
			ShowPointContextOptions();
			return;
		case MODE_MAP_LAYER:
			ShowMapLayerList();
			return;
		// Each row shows the title and distance; ItemIndex keeps the point's Point_Index for the
		// result.
		case MODE_NEARESTLIST:
			setTitle(extras.getString("Title"));			
			for (int i=0;i<NearestList.GetSize();i++) {
				String sDist=Common.GetDistanceInfo(NearestList.GetDist(i),true,false);
				
				PointList.add(XmlPullParsing.Point_Titles.get(NearestList.GetIndex(i)) + "\n" +
						sDist);
				ItemIndex.add(XmlPullParsing.Point_Index.get(NearestList.GetIndex(i)));
			} 
			break;			
		// Opening the peer chooser clears the watched peer and its coordinates before listing the
		// peers.
		case MODE_TRACKINGPEERSLIST:
			setTitle(getString(R.string.track_select));
			Settings.WatchPeerFullName="";
			Settings.WatchPeerName="";
			Settings.PeerLat=0;
			Settings.PeerLng=0;
			for (int i=0;i<XmlPullParsing.Peer_Name.size();i++){
				String ProperName=XmlPullParsing.Peer_FullName.get(i);
				if (ProperName.length()==0) ProperName=XmlPullParsing.Peer_Name.get(i);
				PointList.add(ProperName);
				ItemIndex.add(i);
			}
			break;
		case 22:
			ShowShareOptions("");
			return;
		case MODE_GETADDRESS:
			String Address=extras.getString("Address");
			ShowAddresses(Address);
			return;
		// "cmd" and "ind" are parallel arrays of captions and codes. Without "cmd", execution
		// falls through into the sorted-points case.
		case MODE_CONTEXT_OPTIONS:
			if (extras.containsKey("cmd")){
				String[] Commands=extras.getStringArray("cmd");
				int[] CmdIndex=extras.getIntArray("ind");
				PointList.clear();
				CmdList.clear();
				setTitle(getIntent().getExtras().getString("Title"));
				for (int i=0;i<Commands.length;i++)
					SetCmdItem(Commands[i], CmdIndex[i]);
				SetAdapter();
				return;
			}
		case MODE_SORTED_POINTS:
			ShowSortedPointList();
			return;
		case MODE_DATABASE:
			ShowDatabaseOptions();
			return;
		case MODE_ROUTECONTEXT:
			ShowRouteContextOptions();
			return;
		// Client "poi" hides the from-POI source (code 4). The lat/lng row (7) is listed after the
		// tiles row (8).
		case MODE_POINTLOCATION:
			PointList.clear();
			CmdList.clear();
			if (extras.containsKey("Title")) 
				setTitle(extras.getString("Title"));
			else
				setTitle(getString(R.string.editpoint_location));
			
			String ClientID="";
			if (extras.containsKey("clientid"))
				ClientID=extras.getString("clientid");			
			SetCmdItem(getString(R.string.ptloc_fromAddress),1);
			SetCmdItem(getString(R.string.ptloc_fromMap),2);
			SetCmdItem(getString(R.string.ptloc_fromPos),3);
			if (!ClientID.equals("poi"))
				SetCmdItem(getString(R.string.ptloc_fromPOI),4);
			
			SetCmdItem(getString(R.string.ptloc_fromRoute),5);
			SetCmdItem(getString(R.string.ptloc_fromDatabase),6);
			SetCmdItem(getString(R.string.ptloc_fromTiles),8);
			SetCmdItem(getString(R.string.ptloc_fromLatLng),7);
									
			break;
		// Rows are labels except the reset button with code 4; a recording line appears only while
		// recording is on.
		case MODE_STATS:
			PointList.clear();
			CmdList.clear();
			setTitle(getString(R.string.selpoint_stats));
			if (RouteRecord.Enabled){
				String Mess=getString(R.string.main_recorded)+" "+Integer.toString(RouteRecord.Point_Lat.size());
				if (RouteRecord.Paused) Mess=Mess+"\n"+getString(R.string.app_paused);
				AddCommandOpt(Mess, 1, STYLE_LABEL);
			}
			AddCommandOpt(getString(R.string.main_routelen)+"\n"+RouteRecord.strPathLength, 1, STYLE_LABEL);
			AddCommandOpt(getString(R.string.main_time)+"\n"+RouteRecord.strPathTime, 1, STYLE_LABEL);
			AddCommandOpt(getString(R.string.main_avspeed)+"\n"+RouteRecord.strPathSpeed+" km/h", 1, STYLE_LABEL);
			
			AddCommandOpt(getString(R.string.app_resetcounters), 4, STYLE_BUTTON);
			
			SetAdapterOpt();
			return;
	
		default:
			break;
		}
		// Shared end step for the cases above that break out of the switch.
		SetAdapter();
			
	}

	/**
	 * Point lists offer search as item 0. The settings screen adds the seven scope items (ids 0 to
	 * 6) and delete items 51 to 56; onPrepareOptionsMenu sets their visibility.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (Mode==1||Mode==MODE_POINT_LIST||Mode==4) {
			menu.add(0, 0, 0, getString(R.string.openroute_menu_search));
			Settings.PrepareMenu(menu);
		}
		
		if (Mode==MODE_SETTINGS)
		{
			for (int i=0;i<7;i++) {
				menu.add(0, i, 0, GetSettingScopeString(i));
			}

			menu.add(0, 51, 0, getString(R.string.setting_data_delete_rt_all));
			menu.add(0, 52, 0, getString(R.string.setting_data_delete_rt));
			menu.add(0, 53, 0, getString(R.string.setting_data_delete_db_all));
			menu.add(0, 54, 0, getString(R.string.setting_data_delete_db));
			menu.add(0, 55, 0, getString(R.string.setting_data_delete_tile));
			menu.add(0, 56, 0, getString(R.string.setting_data_delete_point));
			
			Settings.PrepareMenu(menu);
			return true;
		}				
		return true;
		
	}
	
	/**
	 * Recomputed each time the menu opens, so scope visibility follows the loaded data.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){		
		// Only for setting list
		if (StartMode==MODE_SETTINGS)
		{
			// check menu	
			for (int i=0;i<7;i++){
				boolean bShow=true;
				// Scopes 2 and 4 are hidden when map tiles are on or no data file is loaded. Then
				// 2 is shown only for a route and 4 only for a database.
				if (i==2||i==4) {
					if (Settings.MapTiles) 
						bShow=false;
					if (XmlPullParsing.DataFile.length()==0)
						bShow=false;
						
				}
				if (bShow&&i==2&&XmlPullParsing.IsDatabase) bShow=false;
				if (bShow&&i==4&&!XmlPullParsing.IsDatabase) bShow=false;				
				MenuItem m = menu.findItem(i);
				if (bShow) {
					m.setVisible(true);
					m.setCheckable(true);
					m.setChecked(SettingScope==i);
				}
				else
					m.setVisible(false);
				
				
			}
			// check menu				
			MenuItem m51 = menu.findItem(51);
			MenuItem m52 = menu.findItem(52);
			MenuItem m53 = menu.findItem(53);
			MenuItem m54 = menu.findItem(54);
			MenuItem m55 = menu.findItem(55);
			MenuItem m56 = menu.findItem(56);
			m51.setVisible(false);
			m52.setVisible(false);
			m53.setVisible(false);
			m54.setVisible(false);
			m55.setVisible(false);
			m56.setVisible(false);
			// Only the delete item for the current scope is shown, and only when its settings file
			// exists; scope 0 shows none.
			File file_set=new File(Settings.DataNameFromScope(SettingScope));		
			switch (SettingScope){
			case 1:
				if (file_set.exists()) m51.setVisible(true);
				return true;
			case 2:
				if (file_set.exists()) m52.setVisible(true);
				return true;
			case 3:
				if (file_set.exists()) m53.setVisible(true);
				return true;
			case 4:
				if (file_set.exists()) m54.setVisible(true);
				return true;
			case 5:
				if (file_set.exists()) m55.setVisible(true);
				return true;
			case 6:
				if (file_set.exists()) m56.setVisible(true);
				return true;
			}				
			return true;
		}					
		return true;		
		
		
	}
	
	/**
	 * Switching scope saves the current data set before loading the new one, so unsaved edits are
	 * not lost. The method returns false for every item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (Mode==1||Mode==MODE_POINT_LIST||Mode==4) {
			switch (item.getItemId())
			{
			case 0:
				ShowPointSearchDialog();
				break;
			}
		}
		
		// Only for setting list
		if (StartMode==MODE_SETTINGS)
		{
			int Cmd = item.getItemId();
			switch (Cmd){
			
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
				if (SettingScope!=Cmd){
					Settings.SaveDataSet(SettingScope);
					SettingScope=Cmd;
					Settings.LoadDataSet(SettingScope);
					ShowSettingList();
				}
				break;				
			case 51:
			case 52:
			case 53:
			case 54:
			case 55:
			case 56:
				DeleteDataSettings(Cmd);				
			}
		}
		return false;
		
	}

	/**
	 * Dispatches on resultCode only; requestCode is ignored. The checks are independent ifs, so
	 * more than one block may run for one result.
	 */
	@Override	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("SelPointActivity.ret", Integer.toString(resultCode));
		// A point picked from NearestListActivity is routed to when PointAction is 0, or edited
		// when it is 1.
		if (resultCode==6) {
			if (data.hasExtra("Sel")) {
				int SelPoint=data.getExtras().getInt("Sel");
				if (SelPoint>-1){
					if (Settings.PointAction==0)
						ShowRouter(SelPoint);
					if (Settings.PointAction==1)
						ShowPointEdit(SelPoint);
				}
			}
		}		
		// A reply composed in NewRouteActivity carries "to" and "mess"; sending reports back
		// through the "message" branch of the listener.
		if (resultCode==15 && data.hasExtra("to")){
			if (isNetworkAvailable()){
				Common.SendMessage(data.getExtras().getString("to"), data.getExtras().getString("mess"), this,onCloudResponseListener);
			}
			else
				Common.toastMessage(getString(R.string.app_connectionerr));
		}
		// RESULT_OK: a context menu redraws itself, otherwise RecallMode decides which menu to
		// show again.
		if (resultCode==-1) {
			if (Mode==MODE_POINTCONTEXT){
				ShowPointContextOptions();
				return;
			}			
			if (RecallMode==22) {
				Mode=RecallMode;
				ShowShareOptions("");
			}
			if (RecallMode==MODE_POINT) {
				Mode=RecallMode;
				ShowPointOptions();
			}
			
		}
		// After an edit, a context menu returns Sel 4 with result 181 and finishes. finish() does
		// not stop this method, so Mode 1 and the point list are still rebuilt.
		if (resultCode==50) {
			if (Mode==MODE_POINTCONTEXT){
				data.putExtra("Sel", 4);
				setResult(181,data);
				finish();
			}
			Mode=1;
			ShowPointList();
		}
		// Registration fields are URL-encoded before being placed in the query. encode declares
		// UnsupportedEncodingException, an IOException subclass, and UTF-8 is always supported.
		if (resultCode==14) {			
			if (isNetworkAvailable()){
				if (data.hasExtra("mail")) {
					String Mail=data.getExtras().getString("mail");
					String Name=data.getExtras().getString("name");
					String Password=data.getExtras().getString("password");
					try {
						Mail=URLEncoder.encode(Mail,"UTF-8");
						Name=URLEncoder.encode(Name,"UTF-8");
						Password=URLEncoder.encode(Password,"UTF-8");						
					} catch (IOException e1) {
					}
					String url=Settings.ShareURL+"register.php?email="+Mail+"&name="+Name+"&pass="+Password+"&lang="+getString(R.string.app_lang);
					CloudService CloudTask=new CloudService(this, "registration", getString(R.string.main_webrequest), onCloudResponseListener);	
					CloudTask.execute(new String[]{url,"200"});     
				}					
			}
			else
				Common.toastMessage(getString(R.string.app_connectionerr));
			Mode=22;
			ShowShareOptions("");
			
		}
		// RESULT_CANCELED from a child opened under Mode 120 closes this screen as well.
		if (resultCode==0&&Mode==120) {			
			finish();
		}
						
		// In the map menu the search terms are handed to XmlPullParsing and result 1028 is
		// returned; elsewhere DoSearch filters the list here.
		if (resultCode==13&&data.hasExtra("filter")) {
			SearchTitle=data.getExtras().getString("filter");
			SearchDesc=data.getExtras().getString("filterdesc");
			Log.e("ret", SearchTitle);
			if (Mode==MODE_MAP) {
				XmlPullParsing.SeekTitle=SearchTitle;
				XmlPullParsing.SeekDesc=SearchDesc;
				Intent data_ex=new Intent();
				data_ex.putExtra("Sel", 1);
				setResult(1028, data_ex);
				finish();
			}
			else
				DoSearch();
			
		}	
		// Code 11 from a child closes this screen as well.
		if (resultCode==11) finish();
		// Matching is a case-insensitive substring test. With both terms set, both must match;
		// with one set, only that field is tested.
		if (resultCode==12&&data.hasExtra("filter")) { //Mark points in point list
				String RetData=data.getExtras().getString("filter");
				String RetDataDesc=data.getExtras().getString("filterdesc");
				int SelCount=0;
				Log.e("ret", RetData);
				if (RetData.length()>0) { 
					RetData=RetData.toLowerCase();
				}
				if (RetDataDesc.length()>0) { 
					RetDataDesc=RetDataDesc.toLowerCase();
				}

				if (RetData.length()>0||RetDataDesc.length()>0) {
					for (int i=0;i<XmlPullParsing.GetSize();i++) {
						boolean bTake=false;
						String DataTitle=XmlPullParsing.Point_Titles.get(i).toString();
						String DataDesc=XmlPullParsing.Point_Desc.get(i).toString();
						DataTitle=DataTitle.toLowerCase();
						DataDesc=DataDesc.toLowerCase();
						if (RetData.length()>0 && RetDataDesc.length()>0) {
							if (DataTitle.contains(RetData) && DataDesc.contains(RetDataDesc)) bTake=true;
						}						
						else
						if (RetData.length()>0 && RetDataDesc.length()==0) {
							if (DataTitle.contains(RetData)) bTake=true;
						}
						else
						if (RetData.length()==0 && RetDataDesc.length()>0) {
							if (DataDesc.contains(RetDataDesc)) bTake=true;
						}
						
						// Only enabled points (state above 0) can be marked. Matches become 2 and
						// everything else becomes 1, so a disabled match is also set to 1.
						if (bTake && XmlPullParsing.GetEnabled(i)>0) {
							XmlPullParsing.SetEnabled(i,2);
							SelCount++;
						}
						else
							XmlPullParsing.SetEnabled(i,1);
					}
				}
				else {
					// With both terms empty, the layers are recomputed and the count is taken from
					// WatchedPointsSize.
					XmlPullParsing.UpdateLayers();
					SelCount=XmlPullParsing.WatchedPointsSize;					
				}
				// The demo build reports at most 30, so 45 marked points are reported as 30.
				if (Settings.IsDemo && SelCount>30) SelCount=30;
				data.putExtra("Sel", SelCount);
				setResult(13,data);
				finish();
		}
		
		// "importsel" is forwarded unchanged. A location adds a point from the string-encoded
		// Lat/Lng, marks the data dirty and returns 13; without Lat, only a toast is shown.
		if (resultCode==9){
			if (data.hasExtra("SourceDescription")){
				String SourceDescription=data.getExtras().getString("SourceDescription");
				if (SourceDescription.equals("importsel")){
					setResult(13,data);
					finish();
					return;
				}
			}
			if (data.hasExtra("Lat")){
				double pLat=Double.parseDouble(data.getExtras().getString("Lat"));
				double pLng=Double.parseDouble(data.getExtras().getString("Lng"));
				String PointTitle=data.getExtras().getString("SourceDescription");
				String PointDesc=data.getExtras().getString("PointDescription");
				XmlPullParsing.AddPoint(PointTitle, PointDesc,"",(float)pLat,(float)pLng,"","");
				XmlPullParsing.Dirty=true;
				setResult(13,data);
				finish();				
			}
			else
				Common.toastMessage(getString(R.string.selpoint_routesaved));
			
		}
		
		// A router result is passed to the caller as result 17 with the same extras, including
		// NavigFile.
		if (resultCode==70) {
			Log.e("SelectPointActivity", "Ret from router");
			if (data.hasExtra("NavigFile")) {
				String NavFile=data.getExtras().getString("NavigFile");
				Log.e(" ----- SelectPointActivity from router:", NavFile);
				data.putExtra("NavigFile", NavFile);
				
			}
			setResult(17,data);
			finish();
		}
		// In the recording page a name result renames the route; otherwise the result carries the
		// SMS file chosen from settings.
		if (resultCode==8) {
			if (Mode==MODE_ROUTERECORD){
				if (data.hasExtra("Name")){
					RouteRecord.RouteName=data.getExtras().getString("Name");
					ShowRouteRecordOptions();
				}
			}
			else {
				if (data.hasExtra("File")){
					Settings.SMS=data.getExtras().getString("File");
				}				
				Mode=MODE_SETTINGS;
				ShowSettingList();
			}
		}
		// New credentials are checked online and the method returns until the "account" reply.
		// Without a network the toast is shown, and the code below still runs.
		if (resultCode==7) { //login name and password
			if (data.hasExtra("LoginName")){
				Settings.LoginName=data.getExtras().getString("LoginName");				
				Settings.LoginPassword=data.getExtras().getString("LoginPassword");
				if (isNetworkAvailable()){
					String Name="";
					String Pass="";
					try {
						Name=URLEncoder.encode(Settings.LoginName,"UTF-8");							
						Pass=URLEncoder.encode(String.valueOf(Settings.LoginPassword),"UTF-8");
					} catch (IOException e1) {
					}
					String url=Settings.ShareURL+"accountcheck.php?u="+Name+"&p="+Pass+"&lang="+getString(R.string.app_lang);
					CloudService CloudTask=new CloudService(this, "account", getString(R.string.main_webrequest), onCloudResponseListener);	
					CloudTask.execute(new String[]{url,"200"});
					return;
				}
				else
					Common.toastMessage(getString(R.string.app_connectionerr));
			}
			// An empty login also drops the watched peer and its position.
			if (Settings.LoginName.length()==0) {
				Settings.WatchPeerName="";
				Settings.PeerLat=0;
				Settings.PeerLng=0;	
			}
			Mode=22;
			ShowShareOptions("");
		}
		// Sends a watch request for the entered name; the "requestforwatch" reply redraws the
		// tracking menu.
		if (resultCode==10) { //Watch peer name
			if (data.hasExtra("WatchName")){
				String WatchName=data.getExtras().getString("WatchName");
				if (isNetworkAvailable()){
					String MyName=Settings.LoginName;
					try {
						MyName=URLEncoder.encode(MyName,"UTF-8");
					} catch (IOException e1) {
					}
					String MyPass=Settings.LoginPassword;
					try {
						MyPass=URLEncoder.encode(MyPass,"UTF-8");
					} catch (IOException e1) {
					}
					String Name="";
					try {
						Name=URLEncoder.encode(WatchName,"UTF-8");							
					} catch (IOException e1) {
					}
					
					String url=Settings.ShareURL+"requestforwatch.php?u="+MyName+"&p="+MyPass+"&c="+Name+"&lang="+getString(R.string.app_lang);															
					CloudService CloudTask=new CloudService(this, "requestforwatch", getString(R.string.main_webrequest), onCloudResponseListener);	
					CloudTask.execute(new String[]{url,"200"});
					return;
				}
				else
					Common.toastMessage(getString(R.string.app_connectionerr));
			}
			Mode=22;
			ShowShareOptions("");
		}
		
		
		// Recording is switched back on after GetNewPointTitle turned it off. The toast number is
		// Size()-1: with 3 points, the title default was "Point 3", and after adding, the size is
		// 4, so the toast shows 3.
		if (resultCode==151) {
			RouteRecord.Enabled=true;
			if (data.hasExtra("title")){
				RouteRecord.AddLoc((float)Common.Lat, (float)Common.Lng, "manual", "", data.getExtras().getString("title"));
				String strStatus=this.getString(R.string.app_pointadded);
				Common.toastMessage(strStatus.replace("%1", Integer.toString(RouteRecord.Size()-1)));
			}
		}
		// The point is added only if the recorded file exists, and it stores only the file name.
		// Recording is re-enabled in either case.
		if (resultCode==152) {
			if (data.hasExtra("name")){
				String MediaName=data.getExtras().getString("name");
				File Audio=new File(MediaName);
				if (Audio.exists()) {
					String PointName=getString(R.string.main_point)+" "+Integer.toString(RouteRecord.Size());
					RouteRecord.AddLoc((float)Common.Lat, (float)Common.Lng, "manual", Audio.getName(), PointName);
					String strStatus=this.getString(R.string.app_pointadded);
					Common.toastMessage(strStatus.replace("%1", Integer.toString(RouteRecord.Size()-1)));
				}
				
			}
			RouteRecord.Enabled=true;
		}		
	}

	/**
	 * Needs a network. Starts RouterActivity from the current fix to the given point, using the
	 * current route type, and sets RecallMode so RESULT_OK redraws the points menu.
	 */
	private void ShowRouter(int IndexDest){
		
		if (!isNetworkAvailable())
			Common.toastMessage(getString(R.string.app_connectionerr));
		else {			
			RecallMode=MODE_POINT;
			Intent intentRouter=new Intent(this, RouterActivity.class);
					 		   
			intentRouter.putExtra("lat", (double)Common.Lat);
		    intentRouter.putExtra("lng", (double)Common.Lng);
		    double DataLat=XmlPullParsing.GetLat(IndexDest);
		    double DataLng=XmlPullParsing.GetLng(IndexDest);
		    intentRouter.putExtra("lat_dest", DataLat);
		    intentRouter.putExtra("lng_dest", DataLng);
		    intentRouter.putExtra("point", XmlPullParsing.Point_Titles.get(IndexDest));
		    intentRouter.putExtra("address","");		    
		    intentRouter.putExtra("mode",Settings.RouteType);
		    intentRouter.putExtra("autorun", false);
		    startActivityForResult(intentRouter, 1);
		}
		
	}
	/**
	 * PointEditActivity gets the point index plus the current position; result 50 rebuilds the
	 * list afterwards.
	 */
	private void ShowPointEdit(int SelPoint) {
		Intent intent = new Intent(SelectPointActivity.this, PointEditActivity.class);				
	    intent.putExtra("Point_Lat", Common.Lat);
	    intent.putExtra("Point_Lng", Common.Lng);
	    intent.putExtra("Point_Index",SelPoint);
	    startActivityForResult(intent, 0);
	}
	/**
	 * Routes to XmlPullParsing.CurrentTargetIndex with mode 0. The destination passes through
	 * float, so it carries only float precision.
	 */
	private void ShowRouterToCurrent() {
		
		if (!isNetworkAvailable())
			Common.toastMessage(getString(R.string.app_connectionerr));
		else {			
			RecallMode=MODE_POINT;
			Intent intentRouter=new Intent(this, RouterActivity.class);
					 		    
			intentRouter.putExtra("lat", (double)Common.Lat);
		    intentRouter.putExtra("lng", (double)Common.Lng);
		    
		    int CurrentIndex=XmlPullParsing.CurrentTargetIndex;
		    if (CurrentIndex>-1){
		    	intentRouter.putExtra("lat_dest", (double)XmlPullParsing.GetLat(CurrentIndex).floatValue());
		    	intentRouter.putExtra("lng_dest", (double)XmlPullParsing.GetLng(CurrentIndex).floatValue());
		    	intentRouter.putExtra("point", XmlPullParsing.GetPointTitle(CurrentIndex));
		    	
		    	intentRouter.putExtra("address","");
		    	intentRouter.putExtra("mode", 0);
			    intentRouter.putExtra("autorun", false);
			    startActivityForResult(intentRouter, 1);
		    }
		    else {
		    	Common.toastMessage(getString(R.string.main_nopoints));
		    }
		    
		}
		
	}
	
	/**
	 * Rows follow the inbox order with codes equal to the inbox index; an empty inbox shows a
	 * toast and an empty list.
	 */
	private void ShowMessages(){
		Mode=MODE_TRACKINGMESSAGES;
		PointList.clear();
		ItemIndex.clear();
		int MessCnt=0;
		for (int i=0;i<XmlPullParsing.Inbox_Message.size();i++){
			SetCmdItem(XmlPullParsing.Inbox_Message.get(i),i);
			MessCnt++;
		}
		setTitle(getString(R.string.track_message)+" ("+ Integer.toString(MessCnt)+")");
		if (MessCnt==0) Common.toastMessage("Empty list");
		SetAdapter();

	}
	/**
	 * Destination is the last known peer position in Settings; RecallMode 22 brings back the
	 * tracking menu on RESULT_OK.
	 */
	private void ShowRouterToPeer(){
		if (!isNetworkAvailable())
			Common.toastMessage(getString(R.string.app_connectionerr));									
		else {
			RecallMode=22;
			Intent intentRouter=new Intent(this, RouterActivity.class);					 		    					    
			intentRouter.putExtra("lat", (double)Common.Lat);
		    intentRouter.putExtra("lng", (double)Common.Lng);
			intentRouter.putExtra("lat_dest", Settings.PeerLat);
			intentRouter.putExtra("lng_dest", Settings.PeerLng);
		    if (Settings.WatchPeerFullName.length()>0)
		    	intentRouter.putExtra("point", Settings.WatchPeerFullName);
		    else
		    	intentRouter.putExtra("point", Settings.WatchPeerName);
		    intentRouter.putExtra("address","");
		    intentRouter.putExtra("mode", 0);
		    intentRouter.putExtra("autorun", false);
		    startActivityForResult(intentRouter, 1);
		}

	}
	/**
	 * Rebuilds the enabled points, then keeps those whose lowercase title/description contain the
	 * lowercase terms. With no terms, the full list is shown; with no hits, only a toast is shown.
	 */
	private void DoSearch(){
		PointList_Found.clear();
		ItemIndex_Found.clear();
		PointList.clear();
		ItemIndex.clear();
		SearchTitle=SearchTitle.toLowerCase();
		SearchDesc=SearchDesc.toLowerCase();
		
		int i;			
		for (i=0;i<XmlPullParsing.GetSizeAllowed();i++) {
			if (XmlPullParsing.GetEnabled(i)>1) {
				PointList.add(XmlPullParsing.Point_Titles.get(i));
				ItemIndex.add(XmlPullParsing.Point_Index.get(i));
			}
				
		}
		int dataIndex;
		boolean bTake=false;
		for (i=0;i<PointList.size();i++) {
			dataIndex=ItemIndex.get(i);
			
			if (SearchTitle.length()>0 || SearchDesc.length()>0){
				if (XmlPullParsing.GetEnabled(dataIndex)>1) {
					
					String DataTitle=XmlPullParsing.Point_Titles.get(dataIndex).toString();
					String DataDesc=XmlPullParsing.Point_Desc.get(dataIndex).toString();
					
					DataTitle=DataTitle.toLowerCase();
					DataDesc=DataDesc.toLowerCase();
					
					if (SearchTitle.length()>0 && SearchDesc.length()>0) {
						if (DataTitle.contains(SearchTitle) && DataDesc.contains(SearchDesc)) bTake=true;
					}						
					else
					if (SearchTitle.length()>0 && SearchDesc.length()==0) {
						if (DataTitle.contains(SearchTitle)) bTake=true;
					}
					else
					if (SearchTitle.length()==0 && SearchDesc.length()>0) {
						if (DataDesc.contains(SearchDesc)) bTake=true;
					}
					
					if (bTake) {
						if (XmlPullParsing.GetEnabled(dataIndex)>1) {
							PointList_Found.add(XmlPullParsing.Point_Titles.get(dataIndex));
							ItemIndex_Found.add(XmlPullParsing.Point_Index.get(dataIndex));
						}								
						bTake=false;
					}
				}
			}
				
		}
		if (SearchTitle.length()==0 && SearchDesc.length()==0) {
			ListArrayAdapter listAdapter = new ListArrayAdapter(this, PointList);
			SelectListView.setAdapter(listAdapter);				
		}
		else {
			if (PointList_Found.size()>0) {
				PointList.clear();
				ItemIndex.clear();
				String Title;
				Double Distance;
				boolean GetDist=false;
					
				// Distances are added only when a fix exists, since a 0/0 position means none has
				// been taken.
				if (Common.Lat!=0 && Common.Lng!=0) GetDist=true;
					
				for (i=0;i<PointList_Found.size();i++) {
					Title=PointList_Found.get(i);
					if (GetDist) {
						Distance=Common.Distance(Common.Lat, Common.Lng, XmlPullParsing.Point_Lat.get(ItemIndex_Found.get(i)), XmlPullParsing.Point_Lng.get(ItemIndex_Found.get(i)));														
						Title=Title + "\n" +Common.GetDistanceInfo(Distance,true,false);
					}
					PointList.add(Title);
					ItemIndex.add(ItemIndex_Found.get(i));
				}
				ListArrayAdapter listAdapter = new ListArrayAdapter(this, PointList);
				SelectListView.setAdapter(listAdapter);
			}
			else
				Common.toastMessage(getString(R.string.app_searchend));
		}
	}

	/**
	 * Lists every point whose enabled state is above 1, titles only, without distances.
	 */
	private void SetPointView(){
		PointList.clear();
		ItemIndex.clear();
		
		setTitle(getString(R.string.selpoint_selpoint_title));
		for (int i=0;i<XmlPullParsing.GetSizeAllowed();i++) {
			if (XmlPullParsing.GetEnabled(i)>1) {
				
				PointList.add(XmlPullParsing.Point_Titles.get(i));
				ItemIndex.add(XmlPullParsing.Point_Index.get(i));
			}
		}
		SetAdapter();
		
	}
	
	/**
	 * Does nothing when no points are loaded; otherwise opens the filter in mode 0, whose result
	 * 12 marks points.
	 */
	private void StartFilter(){
		if (XmlPullParsing.GetSize()>0)
		{
			Intent Filter = new Intent(this, PointFilterActivity.class);
	        Filter.putExtra("Mode", 0);
	        startActivityForResult(Filter,0);
		}
	}
	
	private void SetRedirect(){
		ClearAdapterOpt();
		setTitle(getString(R.string.setting_redirect));
		AddCommandOpt(getString(R.string.str_Distance)+ ", "+getString(R.string.main_point), 1, (Settings.SayPointRedirAt==1)?STYLE_RADIO_ON:STYLE_RADIO_OFF);		
		AddCommandOpt(getString(R.string.main_point)+ ", "+getString(R.string.str_Distance), 2, (Settings.SayPointRedirAt==2)?STYLE_RADIO_ON:STYLE_RADIO_OFF);
		SetAdapterOpt();
	}
	/**
	 * Six radio rows for text sizes 1 to 6, the code being the size index.
	 */
	private void ShowTextSizeList(){
		ClearAdapterOpt();
		setTitle(getString(R.string.setting_lettersize));
		for (int i=1;i<7;i++){
			AddCommandOpt(Integer.toString(i), i, (Settings.TextSizeIndex==i)?STYLE_RADIO_ON:STYLE_RADIO_OFF);		
		}
		SetAdapterOpt();

	}
	/**
	 * Shake modes 0 to 4, in the same order as the captions built by ShowSettingList.
	 */
	private void SetModeList() {
		ClearAdapterOpt();
		AddCommandOpt(getString(R.string.settings_shakeoff), 0, (Settings.ShakeMode==0)?STYLE_RADIO_ON:STYLE_RADIO_OFF);
		AddCommandOpt(getString(R.string.settings_shakenewpoint), 1, (Settings.ShakeMode==1)?STYLE_RADIO_ON:STYLE_RADIO_OFF);
		AddCommandOpt(getString(R.string.settings_shakenewpointrecord), 2, (Settings.ShakeMode==2)?STYLE_RADIO_ON:STYLE_RADIO_OFF);
		AddCommandOpt(getString(R.string.settings_shakeinfo), 3, (Settings.ShakeMode==3)?STYLE_RADIO_ON:STYLE_RADIO_OFF);
		AddCommandOpt(getString(R.string.settings_shakeaddress), 4, (Settings.ShakeMode==4)?STYLE_RADIO_ON:STYLE_RADIO_OFF);
		SetAdapterOpt();
	}
	/**
	 * The stored force is ten times the row number, so ShakeForce 70 marks row 7.
	 */
	private void SetShakeForceList(){
		ClearAdapterOpt();
		setTitle(getString(R.string.settings_layout_sensitivity));
		for (int i=1;i<11;i++){
			AddCommandOpt(Integer.toString(i), i, (Settings.ShakeForce/10==i)?STYLE_RADIO_ON:STYLE_RADIO_OFF);		
		}
		SetAdapterOpt();
	}
	/**
	 * Approach alerts share one int: above 0 is metres, -1 walk, -2 transport, -11 to -19 time
	 * steps, -20 speed, 0 off. Codes -100 and -200 only open the sub-pages.
	 */
	private void SetApproachAlertList(int SubLevel){
		ClearAdapterOpt();
		setTitle(getString(R.string.setting_approachalert));
		switch(SubLevel){
		case 0:
			AddCommandOpt(getString(R.string.setting_off), 0, (Settings.ApproachSteps==0)?STYLE_RADIO_ON:STYLE_RADIO_OFF);
			AddCommandOpt(getString(R.string.approach_bydistance), -100, (Settings.ApproachSteps>0)?STYLE_RADIO_ON:STYLE_RADIO_OFF);
			AddCommandOpt(getString(R.string.approach_bytime), -200, ((Settings.ApproachSteps<-10) && (Settings.ApproachSteps>-20))?STYLE_RADIO_ON:STYLE_RADIO_OFF);
			AddCommandOpt(getString(R.string.setting_aproach_walk), -1, (Settings.ApproachSteps==-1)?STYLE_RADIO_ON:STYLE_RADIO_OFF);
			AddCommandOpt(getString(R.string.setting_aproach_transport), -2, (Settings.ApproachSteps==-2)?STYLE_RADIO_ON:STYLE_RADIO_OFF);
			break;
		case 1:
			AddCommandOpt(AppRes.getQuantityString(R.plurals.dist_m, 10, 10), 10, (Settings.ApproachSteps==10)?STYLE_RADIO_ON:STYLE_RADIO_OFF);
			AddCommandOpt(AppRes.getQuantityString(R.plurals.dist_m, 20, 20), 20, (Settings.ApproachSteps==20)?STYLE_RADIO_ON:STYLE_RADIO_OFF);
			AddCommandOpt(AppRes.getQuantityString(R.plurals.dist_m, 50, 50), 50, (Settings.ApproachSteps==50)?STYLE_RADIO_ON:STYLE_RADIO_OFF);
			AddCommandOpt(AppRes.getQuantityString(R.plurals.dist_m, 100, 100), 100, (Settings.ApproachSteps==100)?STYLE_RADIO_ON:STYLE_RADIO_OFF);
			AddCommandOpt(AppRes.getQuantityString(R.plurals.dist_m, 200, 200), 200, (Settings.ApproachSteps==200)?STYLE_RADIO_ON:STYLE_RADIO_OFF);
			AddCommandOpt(AppRes.getQuantityString(R.plurals.dist_m, 250, 250), 250, (Settings.ApproachSteps==250)?STYLE_RADIO_ON:STYLE_RADIO_OFF);
			AddCommandOpt(AppRes.getQuantityString(R.plurals.dist_m, 500, 500), 500, (Settings.ApproachSteps==500)?STYLE_RADIO_ON:STYLE_RADIO_OFF);
			// Kilometre rows use plural km captions but keep metre codes: 1 km is 1000.
			AddCommandOpt(AppRes.getQuantityString(R.plurals.dist_km, 1, 1), 1000, (Settings.ApproachSteps==1000)?STYLE_RADIO_ON:STYLE_RADIO_OFF);
			AddCommandOpt(AppRes.getQuantityString(R.plurals.dist_km, 5, 5), 5000, (Settings.ApproachSteps==5000)?STYLE_RADIO_ON:STYLE_RADIO_OFF);
			AddCommandOpt(AppRes.getQuantityString(R.plurals.dist_km, 10, 10), 10000, (Settings.ApproachSteps==10000)?STYLE_RADIO_ON:STYLE_RADIO_OFF);
			break;
		case 2:
			// Nine time steps, codes -11 down to -19, each captioned through
			// Settings.ApproachTimeInterval.
			for (int i=-11;i>-20;i--){
				AddCommandOpt(GetTimeString(Settings.ApproachTimeInterval(i)), i, (Settings.ApproachSteps==i)?STYLE_RADIO_ON:STYLE_RADIO_OFF);
			}					
			break;
		}
			
		SetAdapterOpt();
	}
		
	/**
	 * Converts milliseconds to a plural caption by integer division: 45000 gives 45 seconds, and
	 * 90000 gives 90 s, which reads as 1 minute.
	 */
	private String GetTimeString(int ValTime){

		String RetVal;
		int ValTimeSec=ValTime/1000;
		if (ValTimeSec>=60) {
			int ValTimeMin=ValTimeSec/60;
			RetVal=AppRes.getQuantityString(R.plurals.time_minute, ValTimeMin, ValTimeMin);
		}
		else
			RetVal=AppRes.getQuantityString(R.plurals.time_second, ValTimeSec, ValTimeSec);
		
		return RetVal;
	}
	
	/**
	 * NewRouteActivity mode 9 composes a message to the given address; its result 15 is sent
	 * online.
	 */
	private void ShowMessageReply(String To, String ToName) {
		Intent intent = new Intent(SelectPointActivity.this, NewRouteActivity.class);		
		intent.putExtra("Mode",9);
		intent.putExtra("to",To);
		intent.putExtra("name",ToName);
		startActivityForResult(intent, 1);
		
	}	
	/**
	 * Mode 4 edits the SMS setting; result 8 carries the chosen "File".
	 */
	private void ShowSmsQuery() {
		Intent intent = new Intent(SelectPointActivity.this, NewRouteActivity.class);		
		intent.putExtra("Mode",4);
		intent.putExtra("File", Settings.SMS);
		startActivityForResult(intent, 1);		
	}

	/**
	 * Mode 8 asks for a name to watch; result 10 sends the request.
	 */
	private void ShowRequestForWatch(){
		RecallMode=22;
		Intent intent = new Intent(SelectPointActivity.this, NewRouteActivity.class);		
		intent.putExtra("Mode",8);
		startActivityForResult(intent, 1);		
	}
	/**
	 * Mode 7 collects registration data; result 14 posts it.
	 */
	private void ShowRegistration(){
		RecallMode=22;		
		Intent intent = new Intent(SelectPointActivity.this, NewRouteActivity.class);	    	    	
		intent.putExtra("Mode",7);
		startActivityForResult(intent, 1);		
	}
	
	/**
	 * Mode 6 edits the stored credentials; result 7 checks them online.
	 */
	private void ShowLoginQuery(){
		RecallMode=22;
		Intent intent = new Intent(SelectPointActivity.this, NewRouteActivity.class);				
	    intent.putExtra("Mode",6);
	    intent.putExtra("LoginName",Settings.LoginName);
	    intent.putExtra("LoginPassword",Settings.LoginPassword);
		startActivityForResult(intent, 1);
	}			
	
	/**
	 * Summary rows show current values in their captions, so each sub-page returns here and this
	 * list is rebuilt.
	 */
	private void ShowAnnounceList(){
		String MenuCaption="";		
		setTitle(getString(R.string.menu_announce));
		ClearAdapterOpt();		
		AddCommandOpt(getString(R.string.main_menu_address), 1, Settings.SayAddress?STYLE_CHECK_ON:STYLE_CHECK_OFF);
		
		MenuCaption=getString(R.string.setting_onsiteinfo)+":\n";
		// Puts a comma before every enabled on-site item except the first.
		boolean bAddSep=false;
		if (Settings.OnSiteName) {
			MenuCaption=MenuCaption+ getString(R.string.setting_onsite_name);
			bAddSep=true;
		}
		if (Settings.OnSiteDesc){
			if (bAddSep) MenuCaption=MenuCaption+", ";
			MenuCaption=MenuCaption+ getString(R.string.setting_onsite_desc);
			bAddSep=true;
		}
		if (Settings.OnSiteRec){
			if (bAddSep) MenuCaption=MenuCaption+", ";
			MenuCaption=MenuCaption+ getString(R.string.setting_onsite_record);
			bAddSep=true;
		}
		if (Settings.OnSiteTurn) {
			if (bAddSep) MenuCaption=MenuCaption+", ";
			MenuCaption=MenuCaption+ getString(R.string.atpoint_dir);
			bAddSep=true;
		}
		
		if (Settings.OnSiteNextPoint) {
			if (bAddSep) MenuCaption=MenuCaption+", ";
			MenuCaption=MenuCaption+ getString(R.string.main_layout_nextpoint);
			bAddSep=true;
		}
		if (Settings.ShowCat) {
			if (bAddSep) MenuCaption=MenuCaption+", ";
			MenuCaption=MenuCaption+ getString(R.string.poi_category);
		}
		
		AddCommandOpt(MenuCaption, 2, STYLE_MENU);
		
		switch (Settings.SayPointRedirAt){
		case 1:
			MenuCaption =getString(R.string.setting_redirect)+":\n" +
						getString(R.string.str_Distance) + ", "+getString(R.string.main_point);
			break;
		case 2:
			MenuCaption=getString(R.string.setting_redirect)+":\n" + 
						getString(R.string.main_point)+ ", "+getString(R.string.str_Distance);
			break;
		}
		
		AddCommandOpt(MenuCaption, 3, STYLE_MENU);
		
		AddCommandOpt(getString(R.string.setting_announce_redirect), 4, Settings.SayRedirectEvent?STYLE_CHECK_ON:STYLE_CHECK_OFF);
		String sApproach;
		// Captions follow the approach encoding: 5000 shows as 5 km, 200 as 200 m, and negative
		// values map to walk, transport, time or speed.
		if (Settings.ApproachSteps>0) {
			if (Settings.ApproachSteps>=1000) {
				int UnitKm=(int)(Settings.ApproachSteps/1000);
				sApproach=AppRes.getQuantityString(R.plurals.dist_km, UnitKm, UnitKm);
			}
			else
				sApproach=AppRes.getQuantityString(R.plurals.dist_m, Settings.ApproachSteps, Settings.ApproachSteps);	
		}
		else {
			if (Settings.ApproachSteps==-1) sApproach=getString(R.string.setting_aproach_walk);
			else
			if (Settings.ApproachSteps==-2) sApproach=getString(R.string.setting_aproach_transport);
			else
			if ((Settings.ApproachSteps<-10) && (Settings.ApproachSteps>-20)) {
				sApproach=GetTimeString(Settings.ApproachTimeInterval(Settings.ApproachSteps));		
			}
			else
			if ((Settings.ApproachSteps==-20)) {
				sApproach=getString(R.string.main_speed);
			}
			else
				sApproach=getString(R.string.setting_off);
		}


		AddCommandOpt(getString(R.string.setting_approachalert)+": "+ sApproach, 10, STYLE_MENU);
		// Index 0 means off; other indexes show the TimeToTarget duration.
		if (Settings.TimeToPointIndex==0) {
			AddCommandOpt(getString(R.string.approach_timetotarget)+": "+getString(R.string.setting_off), 17, STYLE_MENU);
		}
		else {
			AddCommandOpt(getString(R.string.approach_timetotarget)+": "+GetTimeString(Settings.TimeToTarget(Settings.TimeToPointIndex)),17, STYLE_MENU);
		}
		AddCommandOpt(getString(R.string.setting_say_intersection), 16, Settings.SayIntersection?STYLE_CHECK_ON:STYLE_CHECK_OFF);
		AddCommandOpt(getString(R.string.selpoint_GPS), 12, Settings.GpsInfo==1?STYLE_CHECK_ON:STYLE_CHECK_OFF);
		
		
		SetAdapterOpt();
		
	}
	private void ShowOnSiteInfoList(){
		setTitle(getString(R.string.setting_onsiteinfo));
		ClearAdapterOpt();
		AddCommandOpt(getString(R.string.setting_onsite_name), 1, Settings.OnSiteName?STYLE_CHECK_ON:STYLE_CHECK_OFF);
		AddCommandOpt(getString(R.string.setting_onsite_desc), 2, Settings.OnSiteDesc?STYLE_CHECK_ON:STYLE_CHECK_OFF);
		AddCommandOpt(getString(R.string.setting_onsite_record), 3, Settings.OnSiteRec?STYLE_CHECK_ON:STYLE_CHECK_OFF);
		AddCommandOpt(getString(R.string.atpoint_dir), 4, Settings.OnSiteTurn?STYLE_CHECK_ON:STYLE_CHECK_OFF);
		AddCommandOpt(getString(R.string.main_layout_nextpoint), 5, (Settings.OnSiteNextPoint)?STYLE_CHECK_ON:STYLE_CHECK_OFF);
		
		SetAdapterOpt();
		
	}
	/**
	 * Row codes 0 to 5 match the cases in the MODE_MAP_LAYER click branch; "*" stands for the
	 * remaining classes.
	 */
	private void ShowMapLayerList(){
		setTitle(getString(R.string.map_layer));
		ClearAdapterOpt();
		AddCommandOpt(getString(R.string.map_layer_road), 0, Settings.MapClass.contains("road")?STYLE_CHECK_ON:STYLE_CHECK_OFF);
		AddCommandOpt(getString(R.string.map_layer_path), 1, Settings.MapClass.contains("path")?STYLE_CHECK_ON:STYLE_CHECK_OFF);
		AddCommandOpt(getString(R.string.map_layer_residence), 2, Settings.MapClass.contains("residence")?STYLE_CHECK_ON:STYLE_CHECK_OFF);
		AddCommandOpt(getString(R.string.map_layer_intersection), 3, Settings.MapClass.contains("intersection")?STYLE_CHECK_ON:STYLE_CHECK_OFF);
		AddCommandOpt(getString(R.string.map_layer_transport), 4, Settings.MapClass.contains("transport")?STYLE_CHECK_ON:STYLE_CHECK_OFF);
		AddCommandOpt(getString(R.string.map_layer_else), 5, Settings.MapClass.contains("*")?STYLE_CHECK_ON:STYLE_CHECK_OFF);		
		SetAdapterOpt();
		
	}
	/**
	 * Nine media slots; each caption shows the slot title and the bound command's title.
	 */
	private void ShowMediaList(){
		
		setTitle("Media");
		ClearAdapterOpt();
		for (int i=0;i<9;i++){
			AddCommandOpt(Settings.MEDIATitle.get(i)+":\n"+
					Settings.CommandTitle.get(Settings.MEDIACommand.get(i)), i, STYLE_MENU);
		}
		
		SetAdapterOpt();
		
	}
	/**
	 * Ten key slots, captioned the same way as the media slots.
	 */
	private void ShowKeyboardList(){
		setTitle(getString(R.string.setting_keyboard));
		ClearAdapterOpt();
		for (int i=0;i<10;i++){
			AddCommandOpt(Settings.KeyTitle.get(i)+":\n"+
					Settings.CommandTitle.get(Settings.KeyCommand.get(i)), i, STYLE_MENU);
		}

		SetAdapterOpt();
	}
	/**
	 * Codes are not in display order: time-to-target is 6 while GPS is 4, and volume (5) opens the
	 * 0 to 10 list.
	 */
	private void ShowSoundList(){
		setTitle(getString(R.string.setting_sounds));
		ClearAdapterOpt();
		AddCommandOpt(getString(R.string.setting_redirection), 1, Settings.SndRedirect?STYLE_CHECK_ON:STYLE_CHECK_OFF);
		AddCommandOpt(getString(R.string.setting_atpoint), 2, Settings.SndOnSite?STYLE_CHECK_ON:STYLE_CHECK_OFF);
		AddCommandOpt(getString(R.string.compass_approach), 3, Settings.SndApproach?STYLE_CHECK_ON:STYLE_CHECK_OFF);
		AddCommandOpt(getString(R.string.setting_timetotarget), 6, Settings.SndTimeToPoint?STYLE_CHECK_ON:STYLE_CHECK_OFF);
		AddCommandOpt(getString(R.string.GPS), 4, Settings.SndGps?STYLE_CHECK_ON:STYLE_CHECK_OFF);

		AddCommandOpt(getString(R.string.setting_volume)+": "+Integer.toString(Settings.SoundVol), 5, STYLE_MENU);
		
		SetAdapterOpt();
	}
	/**
	 * Display order differs from the codes, which must keep matching the MODE_VIBRATIONS click
	 * cases.
	 */
	private void ShowVibrationsList(){
		setTitle(getString(R.string.setting_vibrations));
		ClearAdapterOpt();
		AddCommandOpt(getString(R.string.setting_atpoint), 1, Settings.VibOnSite?STYLE_CHECK_ON:STYLE_CHECK_OFF);
		AddCommandOpt(getString(R.string.setting_redirection), 8, Settings.VibRedirect?STYLE_CHECK_ON:STYLE_CHECK_OFF);
		AddCommandOpt(getString(R.string.compass_approach), 2, Settings.VibApproach?STYLE_CHECK_ON:STYLE_CHECK_OFF);
		AddCommandOpt(getString(R.string.setting_timetotarget), 9, Settings.VibTimeToPoint?STYLE_CHECK_ON:STYLE_CHECK_OFF);
		AddCommandOpt(getString(R.string.GPS), 3, Settings.VibGPS?STYLE_CHECK_ON:STYLE_CHECK_OFF);
		AddCommandOpt(getString(R.string.setting_compassfunctions), 4, Settings.VibCompass?STYLE_CHECK_ON:STYLE_CHECK_OFF);
		AddCommandOpt(getString(R.string.editpoint_newpoint), 5, Settings.VibNewPoint?STYLE_CHECK_ON:STYLE_CHECK_OFF);
		AddCommandOpt(getString(R.string.Command_INF_VOICE_COMMAND), 6, Settings.VibVoiceCom?STYLE_CHECK_ON:STYLE_CHECK_OFF);
		AddCommandOpt(getString(R.string.track_message), 7, Settings.VibMessage?STYLE_CHECK_ON:STYLE_CHECK_OFF);
		
		SetAdapterOpt();
	}
	/**
	 * Twelve gesture slots with their bound commands.
	 */
	private void ShowGesturesList(){
		setTitle(getString(R.string.Gestures));
		ClearAdapterOpt();
		for (int i=0;i<12;i++){
			AddCommandOpt(Settings.GestureTitle.get(i)+":\n"+
					Settings.CommandTitle.get(Settings.GestureCommand.get(i)), i, STYLE_MENU);
		}
		
		SetAdapterOpt();
	}
	/**
	 * Lists commands 1 to CommandListSize under Mode 122. It uses the plain adapter, so no check
	 * column is shown.
	 */
	private void ShowActionsList(){
		Mode=122;
		setTitle(getString(R.string.setting_commands));		
		ClearAdapterOpt();		
		for (int i=1;i<Settings.CommandListSize+1;i++){			
			SetCmdItem(Settings.CommandTitle.get(i),i);
		}
		SetAdapter();
		
	}

	
	/**
	 * Unknown scopes give an empty caption.
	 */
	private String GetSettingScopeString(int Scope){
		String ret="";
		switch (Scope){
		case 0: ret=getString(R.string.setting_data_all);break;
		case 1: ret=getString(R.string.setting_data_rt_all);break;
		case 2: ret=getString(R.string.setting_data_rt); break;
		case 3: ret=getString(R.string.setting_data_db_all); break;
		case 4: ret=getString(R.string.setting_data_db); break;
		case 5: ret=getString(R.string.setting_data_tile); break;
		case 6: ret=getString(R.string.setting_data_point); break;
		}
		return ret;
	}
	/**
	 * The title names the scope being edited; row codes 1, 4 to 8, 11, 13 to 15, 17 and 18 match
	 * the MODE_SETTINGS click cases.
	 */
	private void ShowSettingList(){
		Mode=MODE_SETTINGS;		
		
		setTitle(GetSettingScopeString(SettingScope));		
		ClearAdapterOpt();
		AddCommandOpt(getString(R.string.menu_announce), 1, STYLE_MENU);
		AddCommandOpt(getString(R.string.setting_sounds), 17, STYLE_MENU);		
		AddCommandOpt(getString(R.string.Gestures), 13, STYLE_MENU);
		AddCommandOpt(getString(R.string.setting_vibrations), 18, STYLE_MENU);
		AddCommandOpt(getString(R.string.setting_keyboard), 15, STYLE_MENU);
		AddCommandOpt(getString(R.string.media_title), 14, STYLE_MENU);
		
		
		String MenuCaption=getString(R.string.setting_atpoint)+": "+
				AppRes.getQuantityString(R.plurals.dist_m, Settings.AtPoint, Settings.AtPoint);
		AddCommandOpt(MenuCaption, 7, STYLE_MENU);
		
		AddCommandOpt(getString(R.string.setting_CompassWhilePaused), 11, Settings.CompassWhilePaused?STYLE_CHECK_ON:STYLE_CHECK_OFF);
		switch (Settings.ShakeMode){
		case 0: MenuCaption=getString(R.string.settings_shakeoff);break;
		case 1: MenuCaption=getString(R.string.settings_shakenewpoint);break;
		case 2: MenuCaption=getString(R.string.settings_shakenewpointrecord); break;
		case 3: MenuCaption=getString(R.string.settings_shakeinfo); break;
		case 4: MenuCaption=getString(R.string.settings_shakeaddress); break;
		}
		AddCommandOpt(MenuCaption, 5, STYLE_MENU);
		
		MenuCaption=getString(R.string.settings_layout_sensitivity)+": "+
				Integer.toString(Settings.ShakeForce/10);
		AddCommandOpt(MenuCaption, 6, STYLE_MENU);
		
		AddCommandOpt(getString(R.string.settings_layout_SMS), 8, STYLE_MENU);
		
		MenuCaption=getString(R.string.setting_lettersize)+": "+
					Integer.toString(Settings.TextSizeIndex);
					
		AddCommandOpt(MenuCaption, 4, STYLE_MENU);
				
		SetAdapterOpt();
	}
		
	/**
	 * Removes the leading-space form when present: "road path" toggled for "path" becomes "road".
	 * A missing key is appended with a space, and the new state is spoken.
	 */
	private void ToggleMapLayer(String Caption, String KeyWord) {		
		String StateWord;
		if (Settings.MapClass.contains(KeyWord)){
			String CurrentKeySegment;
			if (!Settings.MapClass.contains(" "+KeyWord))
				CurrentKeySegment=KeyWord;
			else
				CurrentKeySegment=" "+KeyWord;
			Settings.MapClass=Settings.MapClass.replace(CurrentKeySegment,"");
			StateWord=getString(R.string.app_no);
		}
		else {
			Settings.MapClass=Settings.MapClass + " "+KeyWord;
			StateWord=getString(R.string.app_yes);
		}		
		say(Caption+": "+StateWord);		
	}
	/**
	 * The route row appears only with an open route and is captioned for tiles, database or route.
	 * Tile tools (6 to 8) appear only while tiles are on.
	 */
	private void ShowMapOptions(){
		setTitle(getString(R.string.title_activity_map));
		ClearAdapterOpt();
		AddCommandOpt(getString(R.string.map_showpoint), 1, STYLE_LABEL);
		
		if (XmlPullParsing.CurrentRoute.length()>0){
			String Caption;
			if (Settings.MapTiles) Caption=getString(R.string.map_showtile);
			else 
			if (XmlPullParsing.IsDatabase) Caption=getString(R.string.map_showdatabase);
			else Caption=getString(R.string.map_showroute);
			AddCommandOpt(Caption, 2, STYLE_LABEL);
		}		
		AddCommandOpt(getString(R.string.app_open_street), 3, STYLE_LABEL);
		AddCommandOpt(getString(R.string.map_layer), 4, STYLE_LABEL);			
		AddCommandOpt(getString(R.string.map_tiles), 5, Settings.MapTiles?1:0);
		if (Settings.MapTiles) {
			AddCommandOpt(getString(R.string.maptile_search_point), 6, STYLE_LABEL);
			AddCommandOpt(getString(R.string.maptile_removecurrent), 7, STYLE_LABEL);
			AddCommandOpt(getString(R.string.maptile_removeall), 8, STYLE_LABEL);
		}
		SetAdapterOpt();
		
	}
	/**
	 * NearestListActivity returns a point with result 6; onActivityResult then routes to it or
	 * edits it based on PointAction.
	 */
	private void ShowPoinListWithOptions(int SelPt, boolean bContext) {
		Intent intentPoints=new Intent(this, NearestListActivity.class);
        intentPoints.putExtra("Sel", SelPt);
        intentPoints.putExtra("Context", bContext);
        startActivityForResult(intentPoints, 0);
	}
	/**
	 * Lists enabled points, adding distances only in MODE_POINT_LIST with a fix. FilterPointIndex
	 * records which row holds PointIndex so the list can scroll there.
	 */
	private void ShowPointList(){		

		setTitle(getString(R.string.selpoint_points)+" - "+XmlPullParsing.CurrentRoute);		
		if (ListTitle.length()>0)
			setTitle(ListTitle);		
		PointList.clear();
		ItemIndex.clear();
		String Title;
		Double Distance;
		boolean GetDist=false;
			
		if (Mode==MODE_POINT_LIST && Common.Lat!=0 && Common.Lng!=0) GetDist=true;
		for (int i=0;i<XmlPullParsing.GetSizeAllowed();i++) {
			if (XmlPullParsing.GetEnabled(i)>1) {
				Title=XmlPullParsing.Point_Titles.get(i);
				if (GetDist) {
					Distance=Common.Distance(Common.Lat, Common.Lng, XmlPullParsing.Point_Lat.get(i), XmlPullParsing.Point_Lng.get(i));
					Title=Title + "\n" +Common.GetDistanceInfo(Distance,true,false);
				}
				PointList.add(Title);
				ItemIndex.add(XmlPullParsing.Point_Index.get(i));
				if (PointIndex == i) //Select point call point list
					FilterPointIndex=ItemIndex.size()-1;						
			}
		}
		SetAdapter();
		if (PointIndex>-1) {
			SelectListView.setFocusableInTouchMode(true); 
			SelectListView.setSelection(FilterPointIndex);			
		}
	}
	/**
	 * Rows follow POI_Points order. PointIndex is compared with the sorted position, not the data
	 * index.
	 */
	private void ShowSortedPointList() {
		setTitle(getString(R.string.selpoint_points));
		PointList.clear();
		ItemIndex.clear();
		for (int i = 0; i < XmlPullParsing.POI_Points.size(); i++) {
			int PtIndex=XmlPullParsing.POI_Points.get(i).Index;
			String Dist;
			Dist=Common.GetDistanceInfo(XmlPullParsing.POI_Points.get(i).Distance, true, false);
			PointList.add(XmlPullParsing.Point_Titles.get(PtIndex) +" " +Dist);
			ItemIndex.add(PtIndex);

			if (PointIndex == i) 
				FilterPointIndex=ItemIndex.size()-1;						
			
		}
		SetAdapter();
		if (PointIndex>-1) {
			SelectListView.setFocusableInTouchMode(true); 
			SelectListView.setSelection(FilterPointIndex);			
		}

	}
	/**
	 * Logged in: optional watched peer (1), choose peer (2), announce toggle (3), navigate (9),
	 * share location (4), request (8), inbox (10), new message (11). Logged out: registration (6).
	 * The account row (5) is always shown.
	 */
	private void ShowShareOptions(String LocationInfo){
		PointList.clear();
		CmdList.clear();
		setTitle(getString(R.string.tracking));
		
		if (Settings.LoginName.length()>0){
			if (Settings.WatchPeerName.length()>0)
			{
				String FullName=Settings.WatchPeerFullName;
				if (FullName.length()==0) FullName=Settings.WatchPeerName;
				if (LocationInfo.length()>0) 
					FullName=FullName+"\n"+LocationInfo;  				
				
				PointList.add(FullName);  				
				CmdList.add(1);
			}
			
			PointList.add(getString(R.string.track_select)); CmdList.add(2);
			if (Settings.WatchPeer)
				PointList.add(getString(R.string.track_announce)+": "+getString(R.string.app_yes));
			else
				PointList.add(getString(R.string.track_announce)+": "+getString(R.string.app_no));
			CmdList.add(3);
			
			// Navigation is offered only when both the own and the peer position are non-zero.
			if (Common.Lat!=0 && Common.Lng!=0 && Settings.PeerLat!=0 && Settings.PeerLng!=0) {
				PointList.add(getString(R.string.selpoint_navigate)); CmdList.add(9);
			}						
			
			if (Settings.ShareLocation)
				PointList.add(getString(R.string.track_sendloc)+": "+getString(R.string.app_yes));
			else
				PointList.add(getString(R.string.track_sendloc)+": "+getString(R.string.app_no));
			CmdList.add(4);
			
			PointList.add(getString(R.string.track_requestforwatch)); CmdList.add(8);								
			PointList.add(getString(R.string.track_message)); CmdList.add(10);
			PointList.add(getString(R.string.track_newmessage)); CmdList.add(11);
		}	
		else {
			PointList.add(getString(R.string.login_registration)); CmdList.add(6);
		}
		PointList.add(getString(R.string.track_account)); CmdList.add(5);
		
		
		SetAdapter();
	}		
	/**
	 * Codes equal the angle in degrees, stored directly as RouteRecAngle.
	 */
	private void ShowRouteRecordOptions_Angle() {
		CmdList.clear();
		PointList.clear();
		setTitle(getString(R.string.route_rec_angle));				
		SetCmdItem("20",20);
		SetCmdItem("30",30);
		SetCmdItem("45",45);
		SetCmdItem("60",60);
		SetCmdItem("90",90);
		
		SetAdapter();

	}
	/**
	 * When idle, shows the options and route name plus a start button. When recording, shows stop,
	 * pause or resume, and the two point-adding commands.
	 */
	private void ShowRouteRecordOptions(){
		ClearAdapterOpt();
		setTitle(getString(R.string.openroute_record));
		if (!RouteRecord.Enabled) {
		
			AddCommandOpt(getString(R.string.route_record_address), 5, Settings.RecordAddAddress?STYLE_CHECK_ON:STYLE_CHECK_OFF);
			AddCommandOpt(getString(R.string.route_rec_angle)+": "+ Integer.toString(Settings.RouteRecAngle), 7, STYLE_MENU);		
			// An empty route name is replaced with a generated free name before display.
			if (RouteRecord.RouteName.equals(""))
				RouteRecord.RouteName=Common.GetFreeName();
			AddCommandOpt(getString(R.string.newroute_hintname)+":\n "+RouteRecord.RouteName, 12, STYLE_LABEL);
		}				
		if (RouteRecord.Enabled) {
			AddCommandOpt(getString(R.string.app_set_off), 6, STYLE_BUTTON);
			if (RouteRecord.Paused){
				AddCommandOpt(getString(R.string.app_resume), 11, STYLE_BUTTON);
			}
			else
				AddCommandOpt(getString(R.string.app_pause), 10, STYLE_BUTTON);
			AddCommandOpt(getString(R.string.editpoint_newpoint), 13, STYLE_LABEL);
			AddCommandOpt(getString(R.string.newpoint_with_audio), 14, STYLE_LABEL);
		} else
			AddCommandOpt(getString(R.string.app_set_on), 6, STYLE_BUTTON);

		SetAdapterOpt();

	}

	/**
	 * The web import (93) is hidden in demo builds. Close (8) and save-as-route (10) need an open
	 * database.
	 */
	private void ShowDatabaseOptions() {
		CmdList.clear();
		PointList.clear();
		setTitle(getString(R.string.main_menu_database));
		
		SetCmdItem(getString(R.string.db_menu_new), 4);
		SetCmdItem(getString(R.string.db_menu_open), 1);
		SetCmdItem(getString(R.string.db_menu_delete), 2);
		SetCmdItem(getString(R.string.db_menu_rename), 3);
		
		if (!Settings.IsDemo) {
			SetCmdItem(getString(R.string.db_menu_web), 93);
		}
		if (XmlPullParsing.DataFile.length()>0 && XmlPullParsing.IsDatabase)
			SetCmdItem(getString(R.string.db_menu_close), 8);
		
		if (XmlPullParsing.DataFile.length()>0 && XmlPullParsing.IsDatabase)
			SetCmdItem(getString(R.string.saveas_route), 10);
		
		SetAdapter();

	}

	/**
	 * Router (92) and web (93) are added only outside demo. Close is hidden for databases and
	 * map-tile paths, and the statistics row needs a route.txt report.
	 */
	private void ShowRouteOptions() {
		CmdList.clear();
		PointList.clear();
		setTitle(getString(R.string.main_menu_route));
		
		SetCmdItem(getString(R.string.newroute_newroute), 4);
		SetCmdItem(getString(R.string.route_open), 1);
		SetCmdItem(getString(R.string.route_del), 2);
		SetCmdItem(getString(R.string.newroute_rename), 3);
		
		if (!Settings.IsDemo) {
			PointList.add(getString(R.string.router_title)); CmdList.add(92);									
			PointList.add(getString(R.string.openroute_menu_web)); CmdList.add(93);									
		}
		
		SetCmdItem(getString(R.string.openroute_record), 6);
		// Map-tile data is recognised by "_map_tiles" in the data path.
		boolean IsMapTile=XmlPullParsing.GetDataPath().contains("_map_tiles");
		if (XmlPullParsing.DataFile.length()>0 && !XmlPullParsing.IsDatabase && !IsMapTile)
			SetCmdItem(getString(R.string.app_closeroute), 8);
						
		if (RouteRecord.ReportAvailable(XmlPullParsing.GetDataPath()+"/route.txt"))
			SetCmdItem(getString(R.string.app_route_saved_stat), 9);
		
		if (XmlPullParsing.DataFile.length()>0 && !XmlPullParsing.IsDatabase)
			SetCmdItem(getString(R.string.saveas_db), 10);
		
		SetAdapter();

	}	
	/**
	 * Navigation to a selected point needs a fix; navigation to the current target also needs that
	 * target's coordinates to be non-zero.
	 */
	private void ShowPointOptions() {
		setTitle(getString(R.string.main_menu_points));
		
		PointList.clear();
		CmdList.clear();
		
		SetCmdItem( getString(R.string.selpoint_newpoint), 5);
		SetCmdItem( getString(R.string.app_edit), 1);
		SetCmdItem( getString(R.string.main_menu_filter), 2);
		
		if (Common.Lat!=0&&Common.Lng!=0)
			SetCmdItem( getString(R.string.selpoint_navigate_topoint_select), 4);
		double DestLat=0;
		double DestLng=0;
		if ((XmlPullParsing.GetSize()>0) && (XmlPullParsing.CurrentTargetIndex>-1))
		{
			DestLat=XmlPullParsing.GetLat(XmlPullParsing.CurrentTargetIndex);
			DestLng=XmlPullParsing.GetLng(XmlPullParsing.CurrentTargetIndex);	
		}
		if (Common.Lat!=0&&Common.Lng!=0&&DestLat!=0&&DestLng!=0)											
			SetCmdItem( getString(R.string.selpoint_navigate_topoint_current), 6);
		
		SetCmdItem( getString(R.string.app_google_places), 7);

		SetCmdItem(getString(R.string.pt_import_rt), 8);
		SetCmdItem(getString(R.string.pt_import_db), 9);
		SetCmdItem(getString(R.string.pt_import_tile), 10);

		SetAdapter();
		
	}
	private void ShowRouteModeOptions(){
		
		setTitle(getString(R.string.main_button_route));
		ClearAdapterOpt();
		AddCommandOpt(getString(R.string.route_itinerary), 5, STYLE_LABEL);
		AddCommandOpt(getString(R.string.route_SelectTarget), 4, STYLE_LABEL);
		if ((Settings.RouteType>-1) && (XmlPullParsing.CurrentRoute.length()>0)){			
			AddCommandOpt(getString(R.string.menu_route_recalc), 6, STYLE_LABEL);
			AddCommandOpt(getString(R.string.route_autorecalc), 7, Settings.RouteRecalc?1:0);
					
			String Caption="";
			// Route types 0 and 4 both read as walking.
			switch (Settings.RouteType){
			case 0: 
			case 4: 
				Caption=getString(R.string.router_walking);break;
			case 1: Caption=getString(R.string.router_driving);break;
			case 2: Caption=getString(R.string.router_transit);break;
			case 3: Caption=getString(R.string.router_bicycling);break;
			}
			AddCommandOpt(getString(R.string.navigroute_type)+"\n "+Caption, 9, STYLE_MENU);
		}		
		AddCommandOpt(getString(R.string.editpoint_menu_map), 8, STYLE_LABEL);
				
		SetAdapterOpt();
	}

	/**
	 * Walking is marked for type 0 or 4; picking it stores 0.
	 */
	private void ShowRouteModeRouterOptions(){
		setTitle(getString(R.string.navigroute_type));
		ClearAdapterOpt();		
		AddCommandOpt(getString(R.string.router_walking), 0, ((Settings.RouteType==0)||(Settings.RouteType==4))?STYLE_RADIO_ON:STYLE_RADIO_OFF);
		AddCommandOpt(getString(R.string.router_driving), 1, (Settings.RouteType==1)?STYLE_RADIO_ON:STYLE_RADIO_OFF);
		AddCommandOpt(getString(R.string.router_transit), 2, (Settings.RouteType==2)?STYLE_RADIO_ON:STYLE_RADIO_OFF);
		AddCommandOpt(getString(R.string.router_bicycling), 3, (Settings.RouteType==3)?STYLE_RADIO_ON:STYLE_RADIO_OFF);
		SetAdapterOpt();
	}
	/**
	 * A single point lists only the actions its data supports; group selection (-1) offers delete.
	 * Both variants offer copying to a route (14) or database (15).
	 */
	private void ShowPointContextOptions(){
		boolean GroupSelection=(PointContextRef==-1);
		
		PointList.clear();
		CmdList.clear();
		setTitle(getIntent().getExtras().getString("Title"));
		if (!GroupSelection) {
			SetCmdItem(getString(R.string.track_point), 16);
			SetCmdItem(getString(R.string.editpoint_menu_address), 1);
			SetCmdItem(getString(R.string.router_title), 2);
			SetCmdItem(getString(R.string.app_google_places), 3);
			SetCmdItem(getString(R.string.editpoint_title), 4);
			SetCmdItem(getString(R.string.editpoint_menu_delpoint), 5);
			if (XmlPullParsing.Point_Desc.get(PointContextRef).length()>0)
				SetCmdItem(getString(R.string.editpoint_description), 13);
			String SoundFileName=XmlPullParsing.Point_Record.get(PointContextRef);
			if (SoundFileName.length()>0){
				SetCmdItem(getString(R.string.selpoint_record), 10);
			}
			int ViewCount=0;
			try {
				ViewCount=XmlPullParsing.arrayOfViewNames.get(PointContextRef).size();
			}
			catch (Exception e) {
			}
			if (ViewCount>0) {
				SetCmdItem(getString(R.string.selpoint_views), 11);				
			}
			if (XmlPullParsing.Point_Media.get(PointContextRef).length()>0)
				SetCmdItem(getString(R.string.selpoint_file), 12);
			
		}
		else {
			SetCmdItem(getString(R.string.selpoint_del), 5);			
		}
		SetCmdItem( getString(R.string.pt_copy_route), 14);
		SetCmdItem( getString(R.string.pt_copy_db), 15);

		SetAdapter();
	}
	/**
	 * Like the point context but without edit or delete, and with select-target (4).
	 */
	private void ShowRouteContextOptions(){
		
		PointList.clear();
		CmdList.clear();
		setTitle(getIntent().getExtras().getString("Title"));
				
		SetCmdItem(getString(R.string.editpoint_menu_address), 1);
		SetCmdItem(getString(R.string.router_title), 2);
		SetCmdItem(getString(R.string.app_google_places), 3);
		SetCmdItem( getString(R.string.route_SelectTarget), 4);
		if (XmlPullParsing.Point_Desc.get(PointContextRef).length()>0)
			SetCmdItem(getString(R.string.editpoint_description), 13);
		String SoundFileName=XmlPullParsing.Point_Record.get(PointContextRef);
		if (SoundFileName.length()>0){
			SetCmdItem(getString(R.string.selpoint_record), 10);
		}
		int ViewCount=0;
		try {
			ViewCount=XmlPullParsing.arrayOfViewNames.get(PointContextRef).size();
		}
		catch (Exception e) {
		}
		if (ViewCount>0) {
			SetCmdItem(getString(R.string.selpoint_views), 11);				
		}		
		if (XmlPullParsing.Point_Media.get(PointContextRef).length()>0)
			SetCmdItem(getString(R.string.selpoint_file), 12);

		SetAdapter();
	}
	
	/**
	 * LookWedge is compared with Common.NearViewVal, so the matching view row shows as checked.
	 */
	private void ShowNearestModeOptions(){
		setTitle(getString(R.string.main_button_nearest));
		ClearAdapterOpt();
		AddCommandOpt(getString(R.string.osm_amenity_all), 0, (Settings.LookWedge==0)?1:0);
		AddCommandOpt(getString(R.string.compassedit_view) +" "+ Common.NearView[1], 1, (Settings.LookWedge==Common.NearViewVal[1])?1:0);
		AddCommandOpt(getString(R.string.compassedit_view) +" "+ Common.NearView[2], 2, (Settings.LookWedge==Common.NearViewVal[2])?1:0);
		AddCommandOpt(getString(R.string.compassedit_view) +" "+ Common.NearView[3], 3, (Settings.LookWedge==Common.NearViewVal[3])?1:0);
		SetAdapterOpt();	
	}
	private void ShowHelpOptions() {
		setTitle(getString(R.string.main_menu_help));
		SetCmdItem(getString(R.string.main_menu_help), 0);
		SetCmdItem("Web", 1);
		SetAdapter();
	}

	/**
	 * Yes zeroes the path counters, restarts the clock from now, and returns result 21; No only
	 * closes the dialog.
	 */
	private void ResetCounters(){
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_yes_no);			
		TextView text = (TextView) dialog.findViewById(R.id.text);			
		text.setTextSize(Settings.TextSize);
		text.setText(getString(R.string.app_resetcountersquery));
		Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonYes);
		dialogButton.setTextSize(Settings.TextSize);
		// if button is clicked, close the custom dialog
		dialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				dialog.dismiss();
				RouteRecord.PathLen=0;
				RouteRecord.StartTime=System.currentTimeMillis();
				RouteRecord.strPathLength="0";
				RouteRecord.strPathTime="0";
				RouteRecord.strPathSpeed="0";
				Intent data=new Intent();
				setResult(21,data);
				finish();
			}
		});
		Button dialogButton1 = (Button) dialog.findViewById(R.id.dialogButtonNo);
		dialogButton1.setTextSize(Settings.TextSize);
		// if button is clicked, close the custom dialog
		dialogButton1.setOnClickListener(new View.OnClickListener() {
		@Override
			public void onClick(View v) {				
				dialog.dismiss();				
			}
		});					
		dialog.show();

	}

	/**
	 * Delete ids 51 to 56 map to data scopes 1 to 6 by subtracting 50 (54 becomes 4). After
	 * removal, the screen reloads GetAvailableScope() and redraws.
	 */
	private void DeleteDataSettings(int Scope){
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_yes_no);			
		TextView text = (TextView) dialog.findViewById(R.id.text);			
		text.setTextSize(Settings.TextSize);
		switch (Scope){
		case 51:text.setText(getString(R.string.setting_data_delete_rt_all_q));break;
		case 52:text.setText(getString(R.string.setting_data_delete_rt_q)); break;
		case 53:text.setText(getString(R.string.setting_data_delete_db_all_q));break;
		case 54:text.setText(getString(R.string.setting_data_delete_db_q)); break;
		case 55: text.setText(getString(R.string.setting_data_delete_tile_q)); break;
		case 56: text.setText(getString(R.string.setting_data_delete_point_q)); break;
		}

		final int sc=Scope-50;
		Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonYes);
		dialogButton.setTextSize(Settings.TextSize);
		// if button is clicked, close the custom dialog
		dialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				dialog.dismiss();
				Settings.RemoveDataSet(sc);
				SettingScope=Settings.GetAvailableScope();		
				Settings.LoadDataSet(SettingScope);
				ShowSettingList();
			}
		});
		Button dialogButton1 = (Button) dialog.findViewById(R.id.dialogButtonNo);
		dialogButton1.setTextSize(Settings.TextSize);
		// if button is clicked, close the custom dialog
		dialogButton1.setOnClickListener(new View.OnClickListener() {
		@Override
			public void onClick(View v) {				
				dialog.dismiss();				
			}
		});					
		dialog.show();

	}

	/**
	 * Back climbs nested pages by Mode and returns true to stay open. Cases that break reach
	 * super.onKeyDown, which closes the activity with any result set here.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	  boolean bRet=true;
	  Log.e("SelPtRet.Mode", Integer.toString(Mode));
	  if (keyCode == KeyEvent.KEYCODE_BACK) {
		switch (Mode) {
				
			case 1:
			case 4:
				Mode=MODE_POINT;
				ShowPointOptions();
				return true;			
			case MODE_SETTINGS:
				// Saves the edited scope and returns Sel 1 with result 20 before closing.
				Settings.SaveDataSet(SettingScope);
				Intent retData=new Intent();
				retData.putExtra("Sel", 1);
				setResult(20,retData);				
				break;
			case MODE_ROUTERECORD:
				if (!RouteRecord.Paused && !RouteRecord.Enabled)
					RouteRecord.RouteName="";
				ShowRouteOptions();
				Mode=MODE_ROUTE;    
				return true;
			case MODE_MAP:
     			// Reports a tile change as Sel 100 (now on) or 101 (now off) with result 28.
     			if (CurrenMapTileSetting!=Settings.MapTiles){
					Intent data=new Intent();
					if (Settings.MapTiles)						
						data.putExtra("Sel", 100);						
					else
						data.putExtra("Sel", 101);
					setResult(28,data);
				}
				
				break;
				
			case MODE_MAP_LAYER:
				Settings.SaveDataSet(SettingScope);
				break;
			case MODE_TRACKINGPEERSLIST:
			case MODE_TRACKINGMESSAGES:				
				Mode=22;
				ShowShareOptions("");
				return true;
			case MODE_ROUTERECORD_ANGLE:
				ShowRouteRecordOptions();
				Mode=MODE_ROUTERECORD;    
				return true;
			case MODE_SORTED_POINTS:
				Intent data=new Intent();
				data.putExtra("Sel", -1);
				setResult(1027,data);
				break;
			case MODE_ANNOUNCE:
			case MODE_MEDIA:			
			case MODE_SOUND:
			case MODE_VIBRATIONS:
				ShowSettingList();
				return true;
			case MODE_ROUTE_ROUTERMODE:				
				Mode=MODE_ROUTEMODE;
				ShowRouteModeOptions();
				return true;				
			case MODE_TIME_TO_POINT:
			case 111:
			case 117:
			case MODE_APPPROACH:
			case 119:
				Mode=MODE_ANNOUNCE;
				ShowAnnounceList();
				return true;
			case 122:
				Mode=121;
				ShowGesturesList();
				return true;		
			case MODE_MEDIA_COMMANDS:
				ShowMediaList();
				Mode=MODE_MEDIA;
				return true;
			case MODE_KEYBOARD_COMMANDS:
				ShowKeyboardList();
				Mode=MODE_KEYBOARD;
				return true;
			case 227:
				Mode=MODE_SOUND;
				ShowSoundList();
				return true;
	    	default:
	    		// Remaining bare numeric sub-pages above 100 go back to the settings hub.
	    		if (Mode>100) {
	    			Mode=MODE_SETTINGS;
	    			ShowSettingList();
	    			return true;
	    		}			
	    		break;	
			}			
		}
	  bRet= super.onKeyDown(keyCode, event);
	  return bRet;
	}

	/**
	 * QUEUE_FLUSH drops any speech still playing, so the newest message is heard at once.
	 */
	public void say(String text2say){
		talker.speak(text2say, TextToSpeech.QUEUE_FLUSH, null);
	}

	@Override
	public void onInit(int status) {

	}

	/**
	 * Stops the timer and the speech engine so neither outlives the screen.
	 */
	@Override
	protected void onDestroy() {
		if (myTimer!=null) {
			myTimer.cancel();
		}
		if (talker!=null) {
			talker.stop();
			talker.shutdown();
		}
		super.onDestroy();
	}

     private void TimerMethod()
     {
     	//This method is called directly by the timer and runs in the same thread as the timer.
     	//We call the method that will work with the UI through the runOnUiThread method.
     	this.runOnUiThread(Timer_Tick);
    }
     /**
      * Runs at most one peer lookup per request, because PendingAction is reset right after the
      * call.
      */
     private Runnable Timer_Tick = new Runnable() {
     public void run() {
    //This method runs in the same thread as the UI.
    	 
    	if (PendingAction==1)
    		RequestPeerAddress();
    	PendingAction=0;

   } 
  };      

	/**
	 * True only when an active network exists and reports itself connected.
	 */
	private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	/**
	 * Handles every CloudService reply by its task code. "contacts" and "message" are separate
	 * ifs; the remaining codes form one else-if chain.
	 */
	protected CloudService.OnCloudResponseListener onCloudResponseListener =new CloudService.OnCloudResponseListener() {

		public void onSuccess(String TaskCode, String message) {			
			// Shows contacts only if the parser set a status containing "peer ok" and at least one
			// contact arrived.
			if (TaskCode.contentEquals("contacts")) { //contacts list
				XmlPullParsing.CloudStatus="";
				XmlPullParsing.ParseContacts(message);
				if (XmlPullParsing.CloudStatus.contains("peer ok")){		
					for (int i=0;i<XmlPullParsing.Contact_Name.size();i++){
						Log.e("PEERS", XmlPullParsing.Contact_Name.get(i));
						
					}
					if (XmlPullParsing.Contact_Name.size()>0) {
						ShowContactList();
					}
				}
				
			}
			// "posted" confirms delivery; any other status text is shown as it is.
			if (TaskCode.contentEquals("message")) {
				XmlPullParsing.CloudStatus="";
				XmlPullParsing.ParsePeers(message);
				if (XmlPullParsing.CloudStatus.contentEquals("posted")){
					Common.toastMessage(getString(R.string.track_messagesent));
				}
				else
					Common.toastMessage(XmlPullParsing.CloudStatus);
				
			}
			if (TaskCode.contentEquals("requestforwatch")) {
				Common.toastMessage(message);
				Mode=22;
				ShowShareOptions("");
			}
			else			
			if (TaskCode.contentEquals("account")) {
				if (message.contains("OK")){
					Common.toastMessage(getString(R.string.track_account_success));
				}
				else{
					Settings.LoginName="";
					Settings.LoginPassword="";
					Settings.WatchPeerName="";	
					Settings.PeerLat=0;
					Settings.PeerLng=0;						
					Common.toastMessage(message);
				}
				Mode=22;
				ShowShareOptions("");
			}
			else			
			if (TaskCode.contentEquals("registration")) {
				String UserInfo;
				if (message.contains("OK")){
					UserInfo=getString(R.string.reg_ok);							
				}					
				else{
					UserInfo=getString(R.string.reg_failed)+" "+message;							
				}
				Common.toastMessage(UserInfo);
			}
			else
			if (TaskCode.contentEquals("loc_to_address")) {

				// Takes the first non-empty formatted_address. A parse failure leaves the empty
				// object, whose getJSONArray throws, so the unavailable caption is used.
				String Address="";
				JSONObject jsonObject=new JSONObject();
				try {
					jsonObject = new JSONObject(message);
				} catch (JSONException e) {				
				}
				
				try {
					
					JSONArray jArray = jsonObject.getJSONArray("results");
					for (int i=0; i < jArray.length(); i++) 
					{					
						JSONObject json_data = jArray.getJSONObject(i);										
						String jsonvalues=json_data.getString("formatted_address");						
						if (jsonvalues.length()>0){
							Address=jsonvalues;
							break;
						}						
					}
				
				}
				catch(JSONException e) {
				}
				if (Address.length()==0)
					Address =getString(R.string.main_addressunavailable);
				Settings.WatchMessage="";
				String Message=Common.ShowPeerLocation(Address);
				say(Message);
				ShowShareOptions(Message);
			}
			else
			if (TaskCode.contentEquals("peer_list")) {
				XmlPullParsing.CloudStatus="";
				XmlPullParsing.ParsePeers(message);
				if (XmlPullParsing.CloudStatus.contentEquals("peer ok")){					
					ShowPeersList();
				}
				else
					Common.toastMessage(XmlPullParsing.CloudStatus);
			}
			else
			if (TaskCode.contentEquals("peer_loc")) {
				XmlPullParsing.CloudStatus="";
				XmlPullParsing.ParsePeers(message);
				if (XmlPullParsing.CloudStatus.contentEquals("peer ok")){
					PendingAction=1;						
				}					
				else {
					Common.toastMessage(XmlPullParsing.CloudStatus);
					Settings.WatchPeerName="";
					Settings.PeerLat=0;
					Settings.PeerLng=0;						
					Mode=22;
					ShowShareOptions("");
				}					

			}
			else if (TaskCode.contentEquals("address")) {
				String jsonvalues;
				JSONObject jsonObject=new JSONObject();
				try {
					jsonObject = new JSONObject(message);
				} catch (JSONException e) {
				e.printStackTrace();
				}
				try {					
					JSONArray jArray = jsonObject.getJSONArray("results");
					for (int i=0; i < jArray.length(); i++) 
					{					
						JSONObject json_data = jArray.getJSONObject(i);										
						jsonvalues=json_data.getString("formatted_address");

						PointList_Address.add(jsonvalues);
						
						JSONObject location = json_data.getJSONObject("geometry")
								.getJSONObject("location");
							String lat = location.getString("lat");
							String lng = location.getString("lng");
						
							if (lat.length()>0&&lng.length()>0 && Common.Lat!=0) {
								double toLat=Double.parseDouble(lat);
								double toLng=Double.parseDouble(lng);								
								jsonvalues=jsonvalues+",\n"+Common.GetDistanceInfo(Common.Distance(Common.Lat, Common.Lng, toLat, toLng),true,false);
								jsonvalues=jsonvalues+",\n"+Common.GetHeadingString(Common.GetHeading(toLat,toLng));
							}
						PointList.add(jsonvalues);
						CmdList.add(i);						
					}
				} catch (JSONException e) {}										
				SetAdapter();					
			}
			
		}

		public void onFailure(String message) {
			Common.toastMessage(getString(R.string.app_connectionerr));
		}

	};

	/**
	 * Looks up the watched peer by name in the parsed peer list. Its non-zero coordinates are
	 * stored in Settings and sent for reverse geocoding, and the reply arrives as
	 * "loc_to_address".
	 */
	private void RequestPeerAddress(){
		int WatchedIndex=-1;
		for (int i=0; i<XmlPullParsing.Peer_Name.size();i++){
			if (XmlPullParsing.Peer_Name.get(i).contentEquals(Settings.WatchPeerName)) {
				WatchedIndex=i;
				break;
			}
		}
		if (WatchedIndex==-1) {
			say("contact not found");
		}
		else
		if (isNetworkAvailable()){
			if (XmlPullParsing.Peer_Lat.get(WatchedIndex)!=0 && XmlPullParsing.Peer_Lng.get(WatchedIndex)!=0) {
				Settings.PeerLat=XmlPullParsing.Peer_Lat.get(WatchedIndex);	
				Settings.PeerLng=XmlPullParsing.Peer_Lng.get(WatchedIndex);
				
				String url="http://maps.google.com/maps/api/geocode/json?latlng="+Double.toString(XmlPullParsing.Peer_Lat.get(WatchedIndex))+","+
						Double.toString(XmlPullParsing.Peer_Lng.get(WatchedIndex))+"&sensor=true";
				CloudService CloudTask=new CloudService(this, "loc_to_address","", onCloudResponseListener);	
				CloudTask.execute(new String[]{url,"200"});
				
			}
			else
				say(getString(R.string.app_no_location));			
			
		}
		else
			say(getString(R.string.app_connectionerr));
		
	}
	/**
	 * One request serves both peer tasks; the task code only selects the listener branch.
	 */
	private void PeersRequest(String task){		
		if (isNetworkAvailable()){
			String Name="";
			String Pass="";
			try {
				Name=URLEncoder.encode(Settings.LoginName,"UTF-8");
				Pass=URLEncoder.encode(String.valueOf(Settings.LoginPassword),"UTF-8");
			} catch (IOException e1) {
			}
			String url=Settings.ShareURL+"requestloc.php?u="+Name+"&p="+Pass+"&lang="+getString(R.string.app_lang);								
			CloudService CloudTask=new CloudService(this, task, getString(R.string.main_webrequest), onCloudResponseListener);	
			CloudTask.execute(new String[]{url,"200"});
			
		}
		else
			Common.toastMessage(getString(R.string.app_connectionerr));
		
	}
	/**
	 * Uses the full name when present. With a watched peer, a delete row is appended whose index
	 * equals the row count, past every peer.
	 */
	private void ShowPeersList(){
		Mode=MODE_TRACKINGPEERSLIST;
		PointList.clear();
		ItemIndex.clear();
		setTitle(getString(R.string.track_select));
		for (int i=0;i<XmlPullParsing.Peer_Name.size();i++){
			String ProperName=XmlPullParsing.Peer_FullName.get(i);
			if (ProperName.length()==0) ProperName=XmlPullParsing.Peer_Name.get(i);
			PointList.add(ProperName);
			ItemIndex.add(i);			
		}
		if (Settings.WatchPeerName.length()>0 && PointList.size()>0) {			
			PointList.add(getString(R.string.selpoint_del));  
			ItemIndex.add(PointList.size());
		}
		
		SetAdapter();	
	}
	/**
	 * Contacts without a name are listed by their address.
	 */
	private void ShowContactList(){
		Mode=MODE_CONTACTS;
		PointList.clear();
		ItemIndex.clear();
		setTitle(getString(R.string.track_messagefor));
		for (int i=0;i<XmlPullParsing.Contact_Name.size();i++){
			String ProperName=XmlPullParsing.Contact_Name.get(i);
			if (ProperName.length()==0) ProperName=XmlPullParsing.Contact_Address.get(i);
			PointList.add(ProperName);
			ItemIndex.add(i);			
		}
		SetAdapter();	
	}	
	
	/**
	 * Clears the lists and starts an address search; rows appear only when the "address" reply
	 * arrives.
	 */
	private void ShowAddresses(String MyAddress){
		PointList.clear();		
		PointList_Address.clear();
		CmdList.clear();
		setTitle(getString(R.string.editpoint_menu_address));
		CloudService CloudTask=new CloudService(this, "address", getString(R.string.get_address), onCloudResponseListener);
		CloudTask.execute(new String[]{Common.GetAddressToLocUrl(MyAddress),"200"});

	}
	/**
	 * Fetches the contact list with the stored credentials; the reply goes to the "contacts"
	 * branch.
	 */
	private void GetContactList(){
		if (isNetworkAvailable()){
			String Name="";
			String Pass="";
			try {
				Name=URLEncoder.encode(Settings.LoginName,"UTF-8");
				Pass=URLEncoder.encode(String.valueOf(Settings.LoginPassword),"UTF-8");
			} catch (IOException e1) {
			}
			String url=Settings.ShareURL+"contacts.php?u="+Name+"&p="+Pass;                 										
			CloudService CloudTask=new CloudService(this, "contacts", "", onCloudResponseListener);	
			CloudTask.execute(new String[]{url,"200"});     
		}
		else
			Common.toastMessage(getString(R.string.app_connectionerr));		
	}

		
		
	/**
	 * Plain adapter over PointList only; CmdList and ItemIndex must be filled in the same row
	 * order by the caller.
	 */
	private void SetAdapter() {
		ListArrayAdapter listAdapter = new ListArrayAdapter(this, PointList);
		SelectListView.setAdapter(listAdapter);	
	}

	/**
	 * Keeps PointList and CmdList the same length so row n maps to code n.
	 */
	private void SetCmdItem(String Title_PointList,int Value_CmdList ) {
		PointList.add(Title_PointList);  
		CmdList.add(Value_CmdList);		
	}
	/**
	 * In a context menu, the point index is passed as "Ref" so the POI screen has a reference
	 * point.
	 */
	private void RunGooglePOI(){
		Intent POI=new Intent(this, GooglePOIActivity.class);
		POI.putExtra("Category", "");
		if (Mode==MODE_POINTCONTEXT || Mode==MODE_ROUTECONTEXT)
			POI.putExtra("Ref",PointContextRef);
		startActivityForResult(POI,0);
	}
	/**
	 * Resets the recorder, then adds a 0/0 entry followed by the current position before recording
	 * is marked on and unpaused.
	 */
	private void StartRecording() {
		RouteRecord.Title=getString(R.string.main_point);
		RouteRecord.Init();
		RouteRecord.AddLoc(0.0, 0.0, "", "","");
		RouteRecord.AddLoc(Common.Lat, Common.Lng, "", "","");
		RouteRecord.Enabled=true;
		RouteRecord.Paused=false;
	}
	/**
	 * Prefills the previous terms; the result (13) is handled by DoSearch or the map branch.
	 */
	private void ShowPointSearchDialog(){
		Intent Filter = new Intent(this, PointFilterActivity.class);
        Filter.putExtra("Mode", 1);
        Filter.putExtra("Dialog", getString(R.string.openroute_menu_search));
        Filter.putExtra("Title",SearchTitle);
        Filter.putExtra("Desc",SearchDesc);
        startActivityForResult(Filter,0);		

	}
	
	/**
	 * Options adapter over PointList with ChkList styles; stored in listAdapter, unlike
	 * SetAdapter's local.
	 */
	private void SetAdapterOpt(){
		listAdapter = new ListArrayAdapterOptions(this, PointList, ChkList);
		SelectListView.setAdapter(listAdapter);		
	}
	/**
	 * Clears all three parallel lists together so AddCommandOpt stays aligned.
	 */
	private void ClearAdapterOpt(){
		PointList.clear();
		CmdList.clear();
		ChkList.clear();				
	}
	/**
	 * Appends to all three lists at once, so caption, code and style of row n stay together.
	 */
	private void AddCommandOpt(String Title, int CmdIndex, int Check /* -1 label,0 - text(check off),1 - text(check on) */){
		PointList.add(Title);		
    	CmdList.add(CmdIndex);
    	ChkList.add(Check);			
	}
	/**
	 * getChildAt counts only on-screen rows, so the row index is shifted by the first visible
	 * position, and the tapped row must be visible. The new state is also spoken.
	 */
	private void CheckItem(int Index, boolean Checked){
		
		int firstListItemPosition = SelectListView.getFirstVisiblePosition();
		CheckBox checkBox =(CheckBox)SelectListView.getChildAt(Index - firstListItemPosition).findViewById(R.id.CheckBox01);
		checkBox.setChecked(Checked);
		say(Checked?getString(R.string.checkbox_checked):getString(R.string.checkbox_unchecked));
	}
	/**
	 * The name screen returns result 8, which sets RouteRecord.RouteName.
	 */
	private void ShowSaveRecordDialog(){
		Intent intent = new Intent(this, NewRouteActivity.class);
		intent.putExtra("name", RouteRecord.RouteName);	
		startActivityForResult(intent, 0);		
	}
	/**
	 * PointLocationActivity starts at the current data position with client id "importpoints". Its
	 * result 9 with "importsel" is forwarded as result 13.
	 */
	private void ImportPoints (int mode){		
		Intent PointLocationIntent=new Intent(this, PointLocationActivity.class);
		PointLocationIntent.putExtra("Mode", mode);
		PointLocationIntent.putExtra("Lat", Double.toString(XmlPullParsing.currentLat));
		PointLocationIntent.putExtra("Lng", Double.toString(XmlPullParsing.currentLng));
		PointLocationIntent.putExtra("title",getString(R.string.selpoint_navigate_origin));
		PointLocationIntent.putExtra("clientid","importpoints");
		startActivityForResult(PointLocationIntent, 1);
	}
	/**
	 * Recording is turned off while the title is entered; result 151 turns it back on. The default
	 * title uses the current point count.
	 */
	private void GetNewPointTitle(){
		RouteRecord.Enabled=false;
		int MODE_POINTTITLE=13;
		Intent intent = new Intent(this, NewRouteActivity.class);
		intent.putExtra("Mode", MODE_POINTTITLE);
		intent.putExtra("name", getString(R.string.main_point)+" "+Integer.toString(RouteRecord.Size()));
    	startActivityForResult(intent, 1);
    	
	}
	/**
	 * Needs at least one recorded point. Recording stops while audio is taken and result 152 turns
	 * it back on.
	 */
	private void GetNewPointWithRecord(){
		if (RouteRecord.Size()>0) {
			RouteRecord.Enabled=false;
			Intent intent = new Intent(this, MediaRecordActivity.class);    			
			String MediaName=RouteRecord.GetMediaTempName();
			intent.putExtra("name", MediaName);
			startActivityForResult(intent, 1);
		}
		else
			Common.toastMessage(getString(R.string.main_nopoints));
    	
	}
	

}
