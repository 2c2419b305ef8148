package de.telnono.android.nav;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import cz.vallenix.dotwalkerpro.R;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import org.talvitia.openal.Buffer;
import org.talvitia.openal.SoundEnv;
import org.talvitia.openal.Source;

/**
 * Platform calls newer than the minimum API, such as checkSelfPermission and requestPermissions,
 * are guarded by a Build.VERSION.SDK_INT check.
 */
@SuppressLint("NewApi")
public class MainActivity extends Activity implements TextToSpeech.OnInitListener {

	private Timer myTimer;
	private Timer myTimerAction;

	private Resources AppRes;

	private ImageButton Button_NearestMode;
    private ImageButton Button_CompassMode;
    private ImageButton Button_RouteMode;
    private ImageButton Button_Inf;
    private ImageButton Button_SelectPoint;

    private TextView CompassText;
    private ViewFlipper Flipper;
    private TextView PointText;
    private TextView RouteText;
    private TextView textGPS;
    private MyCompassView myCompassView;

	private static SensorManager sensorService;
    private Sensor sensor;
    private boolean sersorrunning;
	private Sensor mAccelerometer;
	private boolean sersorrunningA;

	protected LocationManager locationManager;
	protected LocationManager locationNetManager;
	protected LocationListener mListener;
	protected LocationListener mListener_Net;
	private boolean isGPSFix;
	private Location mLastLocation;
	private long mLastLocationMillis;

    private SoundPool soundPool;
    private SoundEnv env;
    private Source Space;
    private int soundID;
    private int soundID_dest;
    private int soundID_On;
    private int soundID_Off;
    private int soundID_dir0;
    private int soundID_dir3;
    private int soundID_dir4;
    private int soundID_gps_on;
    private int soundID_gps_off;
    private int soundID_approach;
    private int soundID_approach_walk;
    private int soundID_Message;
    private int soundID_rec_start;
    private int soundID_rec_stop;
    private int soundID_approach_time;
    private int soundID_redirect;

    SharedPreferences preferences;
    private SpeechRecognizer sr;
    TextToSpeech talker;
    boolean loaded = false;
    int REQUEST_CODE = 1;
    private String RouteName = "";
    private String strGPSStatus = "GPS";
    private boolean bGPS_OK = false;
    private String strRouteInfo = "";
    private String strModeInfo = "";
    private boolean bFollowUp = true;
    int DistIndex = -100;
    private int IsDatabase = 0;
    private List<String> HeadingName = new ArrayList<String>();
    private boolean AppPaused = false;
    private BroadcastReceiver mPowerKeyReceiver = null;
    private boolean bACESource = false;
    private String AuthString = "";
    private String IMEI = "";
    private String AddressToLoc = "";
    private int GeoCoderResTask = 0;
    private boolean GPSBlock = false;


	/**
	 * Builds the main screen and starts location, sensors, sounds and speech. The demo branch near
	 * the end returns early and skips intent handling, the audio scene and permission checks. Code
	 * that must always run belongs before that return.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		PointText = (TextView) findViewById(R.id.textView_Location);
	    PointText.setText("");

		AppRes = getResources();
        Button_NearestMode = (ImageButton) findViewById(R.id.imagebutton_Target);
        Button_CompassMode = (ImageButton) findViewById(R.id.imagebutton_compassmode);
        Button_RouteMode = (ImageButton) findViewById(R.id.imageButton_EditPoints);
        Button_Inf = (ImageButton) findViewById(R.id.imagebutton_RunApp);
        Button_SelectPoint = (ImageButton) findViewById(R.id.imagebutton_selpoint);

        Button_NearestMode.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
            	Common.toastMessage(getString(R.string.main_button_nearest));
            	return true;
            }
        });
        Button_CompassMode.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
            	Common.toastMessage(getString(R.string.main_menu_compass));
            	return true;
            }
        });
        Button_RouteMode.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
            	Common.toastMessage(getString(R.string.main_button_route));
            	return true;
            }
        });
        Button_Inf.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
            	Common.toastMessage(getString(R.string.app_infbutton));
            	return true;
            }
        });
        Button_SelectPoint.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
            	Common.toastMessage(getString(R.string.main_button_points));
            	return true;
            }
        });


		talker = new TextToSpeech(this, this);

		textGPS = (TextView) findViewById(R.id.speechView);

		RouteText = (TextView) findViewById(R.id.textView_PointDescription);
		RouteText.setText(getString(R.string.app_noroute));

		strModeInfo = getString(R.string.main_nearest);

        myCompassView = (MyCompassView) findViewById(R.id.mycompassview);
        myCompassView.setCenteredText(false);
        CompassText = (TextView) findViewById(R.id.textView_Compass);

        Flipper = (ViewFlipper)findViewById(R.id.viewFlipper);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

	    Settings.SetContext(this, preferences);
	    Settings.Init();
	    ApplyPreferences();
	    
	    // This forces follow-up off after the preferences are applied, overriding any value
	    // ApplyPreferences set.
	    bFollowUp = false;
	    
	    Common.SetContext(this);
	    Common.SetNetworkAvailable(isNetworkAvailable());
	    
	    Common.InitLocHist();
	        

        getLayoutInflater().setFactory(Settings.menuFactory);

        // The list runs clockwise from north in eight steps. Index 0 is north, 2 is east and 4 is
        // south, so the order must not change.
        HeadingName.add(getString(R.string.compass_north));
        HeadingName.add(getString(R.string.compass_northeast));
        HeadingName.add(getString(R.string.compass_east));
        HeadingName.add(getString(R.string.compass_southeast));
        HeadingName.add(getString(R.string.compass_south));
        HeadingName.add(getString(R.string.compass_southwest));
        HeadingName.add(getString(R.string.compass_west));
        HeadingName.add(getString(R.string.compass_northwest));

        RouteRecord.labelPathLen = getString(R.string.main_routelen) + " ";
        RouteRecord.labelPathTime = getString(R.string.main_time) + " ";
        RouteRecord.labelPathSpeed  = getString(R.string.main_avspeed);
        RouteRecord.labelStartTime = getString(R.string.app_route_starttime);
        RouteRecord.labelEndTime = getString(R.string.app_route_endtime);

	    // The label gets the view wedge only when LookWedge is positive. Otherwise the layout's
	    // description stays.
	    if (Settings.LookWedge>0) Button_NearestMode.setContentDescription(getString(R.string.main_button_nearest) + " " + Common.NearViewLabel(Settings.LookWedge) + " " + getString(R.string.compassedit_view));

	    RouteRecord.ResetCounters();

	    // If the lookup fails, Common.AppVer keeps its previous value.
	    try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			Common.AppVer = pInfo.versionName;
        }
	    catch (Exception e) {
        }

	    if (bACESource) {
	    	AuthString = preferences.getString("Auth", "");
	    	String AppAuth = getDeviceID();
	    	// Demo mode is lifted only when the stored string exactly matches the device ID.
	    	if (AuthString.contentEquals(AppAuth))
	    		Settings.IsDemo = false;
	    }
	    else {
	    	Settings.IsDemo = false;
	    	if (!SourceCheck()) Settings.IsDemo = true;
	    }

        sensorService = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        sensor = sensorService.getDefaultSensor(Sensor.TYPE_ORIENTATION);
            if (sensor != null) {
            	sensorService.registerListener(mySensorEventListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    	    	sersorrunning = true;
    	    }
    	    else
       	    	sersorrunning = false;


        mAccelerometer = sensorService.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (mAccelerometer != null) {
            sensorService.registerListener(mySensorEventListenerA, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    	    sersorrunningA = true;
    	}
    	else
    	    sersorrunningA = false;


		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// At most 16 sounds play at once, all on the music stream that the volume keys control.
		soundPool = new SoundPool(16, AudioManager.STREAM_MUSIC, 0);
	    soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
     	   public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
			 // This is set on the first completed load of any sample, not after all sixteen load
			 // calls have finished.
			 loaded = true;
     	   }
     	});

		soundID = soundPool.load(this, R.raw.button1, 1);
		soundID_On = soundPool.load(this, R.raw.menuon, 1);
		soundID_Off = soundPool.load(this, R.raw.menuoff, 1);
		soundID_dir0 =  soundPool.load(this, R.raw.dir0, 1);
		soundID_gps_on =  soundPool.load(this, R.raw.gps_on, 1);
		soundID_gps_off =  soundPool.load(this, R.raw.gps_off, 1);

		soundID_dir3 =  soundPool.load(this, R.raw.dir3, 1);
		soundID_dir4 =  soundPool.load(this, R.raw.dir4, 1);


		soundID_approach =  soundPool.load(this, R.raw.approach, 1);
		soundID_approach_walk =  soundPool.load(this, R.raw.approach_walk, 1);

		soundID_dest =  soundPool.load(this, R.raw.dest, 1);
		soundID_Message =  soundPool.load(this, R.raw.newmessage, 1);
		soundID_rec_start =  soundPool.load(this, R.raw.recstart, 1);
		soundID_rec_stop =  soundPool.load(this, R.raw.recend, 1);
		soundID_approach_time =  soundPool.load(this, R.raw.approach_time, 1);
		soundID_redirect =  soundPool.load(this, R.raw.redirect, 1);


        RouteRecord.StartTime = System.currentTimeMillis();

	    XmlPullParsing.CheckDataFolders();
	    RouteName = preferences.getString("RouteName", "");
	    if (RouteName.length()>0)
	    {
	    	// The stored boolean is kept as 1 or 0.
	    	IsDatabase = preferences.getBoolean("IsDatabase", false) ? 1 : 0;
	        // The data folder path becomes "/DotWalker/" + name, or "/DotWalker/_database/" + name
	        // for a database route, below external storage.
	        String DataFolder = "/DotWalker/";
	        if (IsDatabase == 1) {
	    	    String DBFolder = "_database";
	    	    DataFolder += DBFolder + '/';
	        }

	        // An empty or missing route file drops the remembered route
	        File XMLFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + DataFolder + RouteName);
	        if (XMLFile.length()==0)
	        	RouteName="";
	        else
	        {
    			PointText.setText(getString(R.string.app_loading));

    			XmlPullParsing.IsDatabase = (IsDatabase==1);
	        	XmlPullParsing.CurrentRoute = RouteName;
	        	// Busy is raised before the load task starts, so other readers see the load as in
	        	// progress from the start.
	        	XmlPullParsing.Busy = true;

	        	DataService ReadDataTask = new DataService("load", onResponseListener);
				ReadDataTask.execute();

				// The point count is read right after the asynchronous load starts, so it shows
				// whatever the count is at that moment.
				strRouteInfo = RouteName + "(" + String.valueOf(XmlPullParsing.WatchedPointsSize) + ")";
				RouteText.setText (strRouteInfo + "-" +  strModeInfo);
	        }
	    }

	  	IntentFilter theFilter = new IntentFilter();
	  	theFilter.addAction(Intent.ACTION_SCREEN_ON);
	  	theFilter.addAction(Intent.ACTION_SCREEN_OFF);

	  	mPowerKeyReceiver = new BroadcastReceiver() {
	  	@Override
	     	public void onReceive(Context context, Intent intent) {
	     	  String strAction = intent.getAction();
	     	  // AppPaused follows the screen turning on and off, not the activity lifecycle.
	     	  if (strAction.equals(Intent.ACTION_SCREEN_OFF))
	     		AppPaused = true;
	     	  if (strAction.equals(Intent.ACTION_SCREEN_ON))
	     		AppPaused = false;
	     	}
	  	};
	  	// The receiver is registered on the application context, so its lifetime is tied to the
	  	// application rather than this activity.
	  	getApplicationContext().registerReceiver(mPowerKeyReceiver, theFilter);



	    sr = SpeechRecognizer.createSpeechRecognizer(this);
	    sr.setRecognitionListener(new listener());

	    AudioManager myaudiomanager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

	    myaudiomanager.registerMediaButtonEventReceiver(new ComponentName(getPackageName(),MediaControl.class.getName()));

	    if (bACESource)
	    {
	    if (Settings.IsDemo) {
	        Intent AuthIntent = new Intent(this, AuthActivity.class);
	        AuthIntent.putExtra("IMEI", IMEI);
	        startActivityForResult(AuthIntent, REQUEST_CODE);
	        // Returning here skips navigation-intent handling, the audio scene and the permission
	        // request, so location updates never start on this path.
	        return;
	    }
	    else
	    	sendRequest_Ver();
	    }

	    if (locationNetManager!=null) {
	    	Location location = locationNetManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	    	if (location != null) {
	    	 mListener_Net.onLocationChanged(location);
	    	}
	    }

	    // The version message appears only for languages other than "cs", in demo mode, and when
	    // the stored version differs from the running one.
	    if (!getString(R.string.app_lang).equals("cs")) {
	    	if (Settings.IsDemo)
	    	if (!Settings.VersionMessage.equals(Common.AppVer))
	    		Settings.ShowDialogOK(this, getString(R.string.version_message), getString(R.string.app_ok));
	    }

	    // Handle navigation requests from other apps (google.navigation:q=... and geo:lat,lng?q=...)
	    Intent mIntent = getIntent();
	    if (mIntent!=null) {
            String scheme = mIntent.getScheme();
		    if (scheme!=null) {
		        if (scheme.equals("google.navigation") || (scheme.equals("geo"))) {
		            String data = mIntent.getData().getSchemeSpecificPart();
		            if (data != null)
		            {
		            	if (scheme.equals("google.navigation") && data.startsWith("q="))
		            	{
			            	// This drops the two-character "q=" prefix, e.g. "q=Main Square" gives
			            	// "Main Square".
			            	String Address = data.substring(2, data.length());
						    Common.toastMessage(getString(R.string.selpoint_navigate) + " " + Address);

		                    NavigateToAddress_Init(Address, 0);
		            	}
		            	
		            	if (scheme.equals("geo")) {
		            		
		            		String  Cmd = data.replace("geo:","");
		            		
		            		String Cmd_Loc=Cmd;
		            		String PtTitle = "";
		            		
		            		if (Cmd.contains("?q=")) {
		            			// This splits the text at the first "?q=", e.g. "50.1,14.4?q=Home"
		            			// gives location "50.1,14.4" and title "Home". The +3 skips the
		            			// marker.
		            			Cmd_Loc = Cmd.substring(0, Cmd.indexOf("?q="));
		            			PtTitle = Cmd.substring(Cmd.indexOf("?q=")+3, Cmd.length());
		            			// If decoding fails, the title stays as the raw, still-encoded
		            			// text.
		            			try {  PtTitle = URLDecoder.decode(PtTitle, "UTF-8"); }
		            			catch (Exception ex) {	}
		            		}

		            		String[] pos = Cmd_Loc.split(",");
		            		
		            		// Text without a comma yields one part, and then nothing is added or
		            		// targeted.
		            		if (pos.length > 1) {
		            			if (PtTitle.length() == 0) PtTitle = getString(R.string.editpoint_newpoint);
		            			
		            			AddressToLoc = PtTitle;
		            			double Lat = Double.parseDouble(pos[0]);
		            			double Lng = Double.parseDouble(pos[1]);
		            			
		            			// Zero coordinates mean the location has to be resolved from the query text
		            			if (Lat==0 || Lng==0) {
		            		    	String Address = data.substring(data.indexOf("q=")+2, data.length());
		            		    	Common.toastMessage(getString(R.string.editpoint_newpoint) + ": " + Address);

		            		    	AddressToLoc = Address;
			            			// The task mode is set before the task starts, so the value is
			            			// in place when it runs.
			            			GeoCoderResTask = 3;
		            		    	new GeocoderTask().execute((Void) null);
		            			}
		            			else AddAndTarget(Lat, Lng);
		            			
		            		}
		            		            		
		            	}
		            	
		            }
		        }
		    }	
	    }
	    
	    // Any failure here is swallowed. If it happens before the source is added, Space stays
	    // null.
	    try {
	        env = SoundEnv.getInstance(this);
	        Buffer space = env.addBuffer("space");
	        Space = env.addSource(space);
	        Space.setPosition(0, 0, -10);
	        Space.setPitch(1);

	        env.setListenerOrientation(20);
	          
	  	  }
	  	  catch (Exception ex)
	  	  { }

	    // Below API 23 the permissions are granted at install, so location updates start directly.
	    if (Build.VERSION.SDK_INT >= 23)
	    {
		    List<String> permissionsList = new ArrayList<String>();
		    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
	            permissionsList.add(Manifest.permission.ACCESS_FINE_LOCATION);
		    }
	        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
	            permissionsList.add(Manifest.permission.RECORD_AUDIO);
	        }
	        if (checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
	            permissionsList.add(Manifest.permission.SEND_SMS);
	        }
	        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
	            permissionsList.add(Manifest.permission.READ_PHONE_STATE);
	        }
	        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
	            permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	        }	        
	        if (permissionsList.size() > 0) {
	            // Request code 22 must match the case in onRequestPermissionsResult, or the reply
	            // falls through to the default branch.
	            requestPermissions(permissionsList.toArray(new String[permissionsList.size()]),22);
	        }
	        else
	            EnableLocationService();
	    }
	    else
	    	EnableLocationService();
	}

	@Override
	public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
	    switch(permsRequestCode){
	        case 22: {
	            // Every entry starts as granted, so a permission missing from this request counts
	            // as granted. The results in the loop then overwrite only the ones that were asked
	            // for.
	            Map<String, Integer> perms = new HashMap<String, Integer>();
	            perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
	            perms.put(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
	            perms.put(Manifest.permission.SEND_SMS, PackageManager.PERMISSION_GRANTED);
	            perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
	            perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);

	            // If the arrays come back empty, every entry keeps its preset value and location
	            // updates are enabled.
	            for(int i = 0; i < permissions.length; i++)
	                perms.put(permissions[i], grantResults[i]);
	            // Location starts only when all five permissions are granted. Any single denial
	            // leaves it off and only shows the toast.
	            if (perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
	                    && perms.get(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
	                    && perms.get(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED
	                    && perms.get(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
	            	    && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
	                        EnableLocationService();
	            else {
	                Toast.makeText(this, "Some Permission is Denied", Toast.LENGTH_SHORT)
	                        .show();
	            }
	        }
	        break;
	        default:
	            super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);
		}
	}
	
	
     private void EnableLocationService()
     {
        try {
         mListener = new MyLocationListener();
          locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
          // The GPS provider reports no more often than every 1000 ms and only after at least 1 m
          // of movement.
          locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, mListener);
        }
        catch (Exception ex)
        {
      	Log.e("GPS", "Err on load");
      	// Once set, this flag stops the timers and the GPS status listener from starting. Only a
      	// toast asks the user to check permissions.
      	GPSBlock = true;
        }
        
        if (!GPSBlock) 
        {
        NetLocation(true);

  	    strGPSStatus = "start";
        UpdateGPSIfo();
        
        // Both timers run on their own background threads, not the UI thread. They fire
        // immediately and then every 1000 ms and 200 ms.
        myTimer = new Timer();
        myTimer.schedule(new TimerTask() {
           @Override
           public void run() {
              TimerMethod();
           }

        }, 0, 1000);

        myTimerAction = new Timer();
        myTimerAction.schedule(new TimerTask() {
           @Override
           public void run() {
              TimerMethodAction();
           }

        }, 0, 200);


	    GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {
	        public void onGpsStatusChanged(int event) {

	           switch(event)
	           {
	           case GpsStatus.GPS_EVENT_FIRST_FIX:
	        	   strGPSStatus = "GPS Fix";
	        	   break;
	           case GpsStatus.GPS_EVENT_STARTED:
	        	   break;
	           case GpsStatus.GPS_EVENT_STOPPED:
	        	   break;
	           case GpsStatus.GPS_EVENT_SATELLITE_STATUS: 

	        	    // The fix counts as valid while the last location is under 3 s old
	        	    if(mLastLocation != null)
	        	        isGPSFix =  (SystemClock.elapsedRealtime() - mLastLocationMillis) < 3000;

	                // Only satellites actually used in the fix are counted. Visible but unused
	                // ones leave the count at zero.
	                GpsStatus status = locationManager.getGpsStatus(null);
	                Iterable<GpsSatellite> sats = status.getSatellites();
	                int Satellites = 0;
	                for (GpsSatellite sat : sats) 
	                {
	                	if (sat.usedInFix()) Satellites++;
	                }
	                
	                strGPSStatus = getString(R.string.main_app_satellites) + " " + Integer.toString(Satellites);

	                // DistIndex goes back to its initial -100 only on the change from no
	                // satellites in the fix to at least one.
	                if (!bGPS_OK && Satellites>0) DistIndex=-100;

	                bGPS_OK = (Satellites>0);

	        	           break;
	           }
	        }
	     };

	    // The status listener is added only after the timers start, and only when the GPS request
	    // above did not throw.
	    locationManager.addGpsStatusListener(gpsStatusListener);
	   } 
        else Common.toastMessage("Check App Permissions"); 
     }


     // The installer is compared with the vendor, but the result is always true
     private Boolean SourceCheck()
     {
     	 PackageManager myapp = this.getPackageManager();
     	 String Installer = myapp.getInstallerPackageName(this.getPackageName());
     	 if (Installer == null) Installer = "";

     	 if (Installer.equals(Settings.GetVendor()))
     		 return true;

     	 return true;
     }

	/**
	 * Fills the options menu. The order of the add calls sets the display order, and
	 * Settings.PrepareMenu runs last on the complete menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	  // Item ids 0 to 8 identify the entries when one is selected. Item 7 appears only outside
	  // demo mode and when that package is installed.
	  menu.add(0, 0, 0, getString(R.string.main_menu_route));
	  menu.add(0, 8, 0, getString(R.string.main_menu_database));
	  menu.add(0, 1, 0, getString(R.string.main_menu_points));
	  menu.add(0, 2, 0, getString(R.string.title_activity_map));
	  menu.add(0, 3, 0, getString(R.string.tracking));
	  if (!Settings.IsDemo)
		  if (isPackageInstalled("com.ace.transport", this.getApplicationContext()))
			  menu.add(0, 7, 0, "Doprava Brno");
	  menu.add(0, 4, 0, getString(R.string.main_menu_settings));
	  menu.add(0, 5, 0, getString(R.string.main_menu_help));
	  menu.add(0, 6, 0, getString(R.string.main_menu_about));

      Settings.PrepareMenu(menu);

	  return true;
	}

	
}
