/*
 * Runs the main screen of a speech-driven point navigator. Fixes from GPS or the network provider
 * pass through LocationChanged into CheckPosition, which picks a target among the loaded points
 * (nearest, nearest in a wedge, a fixed point or the next route point) and queues speech, sounds
 * and vibration. A one-second timer plays that queue and tracks GPS state and location sharing,
 * while a 200 ms timer runs deferred ActionOnTimer steps. Sensors, gestures, keys, media buttons
 * and recognised speech lead into DispatchCommand or mode changes, and loads and saves go through
 * DataService callbacks, with AfterSave naming the follow-up step.
 */
package de.telnono.android.nav;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cz.vallenix.dotwalkerpro.R;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import org.talvitia.openal.SoundEnv;
import org.talvitia.openal.Source;
import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationProvider;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.telephony.TelephonyManager;
import android.telephony.gsm.SmsManager;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View.OnClickListener;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.talvitia.openal.Buffer;

/**
 * All state lives in instance fields shared by listeners, timer runnables and activity callbacks.
 * The timer runnables are posted to the UI thread, so most reads and writes happen there;
 * GeocoderTask.doInBackground is the one place that reads AddressToLoc from a worker thread.
 */
@SuppressLint("NewApi")
public class MainActivity extends Activity implements TextToSpeech.OnInitListener { 

	 /**
	  * GPS updates arrive through locationManager and network-provider updates through
	  * locationNetManager. Both come from the same system service, and the network one is created
	  * lazily by NetLocation or onCreate.
	  */
	 protected LocationManager locationManager;
	 protected LocationManager locationNetManager;
	
	

	/**
	 * Last fix from either provider and its SystemClock.elapsedRealtime stamp. The GPS status
	 * listener counts the fix as valid while this stamp is under 3000 ms old, and LocationChanged
	 * compares the stamp with mLastAddressMillis so automatic address lookups come at least 2000
	 * ms apart.
	 */
	private Location mLastLocation;
	private long mLastLocationMillis;
	
	private boolean isGPSFix;
	private long mLastAddressMillis;
	/**
	 * Time of the first back press in elapsedRealtime, or 0 when no press is pending. onKeyDown
	 * exits only on a second press within 2000 ms, and onResume clears this value.
	 */
	private long mLastExitTime;
	
	// You normally won't need to modify these
	private static final long MINIMUM_DISTANCE_CHANGE_FOR_UPDATES  = 1; // in Meters
	private static final long MINIMUM_TIME_BETWEEN_UPDATES         = 1000; // in Milliseconds
	
	/**
	 * mListener receives GPS fixes and mListener_Net network fixes. Both end in LocationChanged,
	 * and the GPS listener also switches network updates off once accuracy is good enough.
	 */
	protected LocationListener mListener;
	protected LocationListener mListener_Net;
	/**
	 * Kept so onDestroy can remove it. It turns the satellite count into bGPS_OK.
	 */
	private GpsStatus.Listener gpsStatusListener;
	
	  private static SensorManager sensorService;
	  private Sensor sensor;
	  private Sensor mAccelerometer;
	  /**
	   * Record whether each listener was registered in onCreate, so onResume and onDestroy touch
	   * only sensors that exist on the device.
	   */
	  private boolean sersorrunning;
	  private boolean sersorrunningA;
	  
	   /**
	    * Wall-clock time of the last look-around announcement. The orientation listener speaks a
	    * newly faced point at most once every 1000 ms.
	    */
	   private long mLastTimeLookAround;
	  /**
	   * Shake detection state in System.currentTimeMillis. mLastTime is the last evaluated
	   * accelerometer sample, mLastShake the last accepted shake and mLastForce the last sample
	   * over the force threshold.
	   */
	  private long mLastTime;
	  private long mLastShake;
	  private long mLastForce;
	  private static final int FORCE_THRESHOLD = 300;
	  /**
	   * Samples closer than 300 ms to the last evaluated one are ignored, so the speed figure
	   * always spans at least 300 ms.
	   */
	  private static final int TIME_THRESHOLD = 300;
	  /**
	   * If 500 ms pass without a strong sample, the strong-sample count restarts at zero.
	   */
	  private static final int SHAKE_TIMEOUT = 500;
	  /**
	   * Two strong samples inside the timeout make one shake.
	   */
	  private static final int SHAKE_COUNT = 2;
	  /**
	   * Overwritten on every accelerometer sample with Settings.ShakeForceReal and then used as
	   * the minimum number of milliseconds between two accepted shakes. The same setting therefore
	   * sets both the force threshold and the spacing.
	   */
	  private static int SHAKE_DURATION = 300;
	  /**
	   * Previous axis values. Because mLastTime starts at 0, the first evaluated sample divides by
	   * the whole epoch time and never reads as strong.
	   */
	  private float mLastX=-1.0f, mLastY=-1.0f, mLastZ=-1.0f;
	  private int mShakeCount = 0;
	  /**
	   * True while MediaRecorder is recording a point's audio note. SwipeInfo and CreateNewPoint
	   * then turn the next action into stop-and-save, and onPause stops the recording.
	   */
	  private boolean mStartRecording = false;
	  /**
	   * Speech recognizer created in onCreate with the inner listener class.
	   * startVoiceRecognitionActivity starts it and listener.onResults handles the recognised
	   * text.
	   */
	  private SpeechRecognizer sr;	
		/**
		 * At most four decimals: 50.07551 prints as 50.0755. CreateNewPoint uses it to build audio
		 * file names from coordinates, and onActivityResult uses it for map points shown in
		 * toasts.
		 */
		private static final NumberFormat nf = new DecimalFormat("##.####");
		/**
		 * Speed in km/h with at most one decimal, so 1.4 m/s, which is 5.04 km/h, prints as 5.
		 */
		private static final NumberFormat nf_kmh = new DecimalFormat("###.#");
		private static final NumberFormat nf_kmm = new DecimalFormat("###.###");
		/**
		 * Whole numbers for the clock hour shown on the approach dial.
		 */
		private static final NumberFormat nf_heading = new DecimalFormat("###");
		/**
		 * Whole metres for accuracy and altitude. These go into plural resources together with an
		 * int cast of the same value.
		 */
		private static final NumberFormat nf_alt = new DecimalFormat("####");

	/**
	 * Resources used for quantity strings such as distances in metres.
	 */
	private Resources AppRes;
	/**
	 * Default preferences. They hold the last route name, its database flag and the stored
	 * authorisation code.
	 */
	SharedPreferences preferences;
	/**
	 * Rebuilt on every accepted fix from its latitude, longitude, altitude and the current time.
	 * Its declination turns the magnetic azimuth into a true one. It stays null until the first
	 * fix, and its readers run only after checking for a non-zero current position.
	 */
	private GeomagneticField geoField;

	/**
	 * Short sound samples loaded in onCreate. The int fields below hold the sample IDs that
	 * PlaySound, AddPlay and PlayOnTimer take.
	 */
	private SoundPool soundPool;
	private int soundID;
	private int soundID_redirect;
	private int soundID_dir0;
	private int soundID_Message;
  private int soundID_approach;
  private int soundID_approach_walk;
  private int soundID_approach_time;
  private int soundID_dir4;
  private int soundID_dir3;
  private int soundID_On;
  private int soundID_Off;
  private int soundID_gps_on;
  private int soundID_gps_off;
  private int soundID_dest;
  private int soundID_rec_start;
  private int soundID_rec_stop;
  /**
   * Set by the first load-complete callback; PlaySound stays silent until then. It does not track
   * each sample separately.
   */
  boolean loaded = false;
	/**
	 * Views found in onCreate. PointText is the main spoken-message line, RouteText shows the
	 * route name, point count and mode, CompassText holds the compass page text and textGPS the
	 * GPS status line.
	 */
	private MyCompassView myCompassView;
	private TextView CompassText;
	private TextView RouteText;
	private TextView PointText;
	private TextView textGPS;

	 /**
	  * Flips between the main page and the compass page. SetCompassMode calls showNext, while
	  * CloseCompass and the look-around button call showPrevious, so the two must stay paired.
	  */
	 private ViewFlipper Flipper; 
	 private EditText text;
	 /**
	  * Shared path for both playback and recording, set before onPlay or onRecord is called. It is
	  * static, so it outlives a recreated activity.
	  */
	 private static String mFileName = "";
	 /**
	  * Audio path waiting for speech to end. Timer_Tick moves it into mFileName and starts
	  * playback once TTS is idle.
	  */
	 private String PendingRec = "";
	 
	/**
	 * Start of a one-finger gesture, compared with the ACTION_UP position in dispatchTouchEvent.
	 */
	private float eventX1 = 0, eventY1 = 0;
	private ImageButton Button_NearestMode;
	private ImageButton Button_RouteMode;
	private ImageButton Button_SelectPoint;
	private ImageButton Button_CompassMode;
	private ImageButton Button_Inf; 
	
	/**
	 * Degrees, with 0 standing for no position yet. Many methods test currentLat == 0, or both
	 * values == 0, to bail out.
	 */
	private double currentLat = 0, currentLng = 0; // my current location
	/**
	 * Position before the latest change. GetHeading and UpdateCardinalDir need it to be non-zero,
	 * so they return nothing until the position has changed at least twice.
	 */
	private double histLat = 0, histLng = 0; //previous location
	/**
	 * Compass target for the approach view, copied from the chosen point at the end of
	 * CheckPosition.
	 */
	private double targetLat = 0, targetLng = 0; //target point
	/**
	 * Position of the last fix taken while moving with accuracy under 25 m. The next such fix adds
	 * the distance from here to the path length.
	 */
	private double currentLat_d = 0, currentLng_d = 0;

	/**
	 * myTimer ticks every 1000 ms into Timer_Tick and myTimerAction every 200 ms into
	 * TimerAction_Tick. Both only post runnables to the UI thread, and both are cancelled in
	 * onDestroy.
	 */
	private Timer myTimer;
	private Timer myTimerAction;
    private TimerTask Ttask;
	/**
	 * TTS engine. say flushes whatever is being spoken, while the client-request path in
	 * TimerAction_Tick queues after it.
	 */
	TextToSpeech talker;
	/**
	 * OpenAL environment and one source, created in onCreate inside a try, so both stay null when
	 * setup fails.
	 */
	private SoundEnv env;
	private Source Space;
	
	private ArrayAdapter<String> listAdapter;
	
	
	//FIELDS
	float azimuth;
	boolean bEOT=false;

	private MediaRecorder mRecorder = null;
    private MediaPlayer   mPlayer = null;
    private boolean mStartPlaying = true;
	int REQUEST_CODE = 1;
	
	/**
	 * Speed in m/s from the latest fix. Speed1 to Speed4 hold the last four non-zero speeds seen
	 * by GetApproachSteps while time-to-point alerts are on.
	 */
	private float CurrentSpeed = 0;
	private float Speed1 = 0;
	private float Speed2 = 0;
	private float Speed3 = 0;
	private float Speed4 = 0;

	 /**
	  * Route or database file name relative to its data folder, or a _map_tiles/ path for tiles.
	  * It is empty when nothing is open.
	  */
	 private String RouteName = "";
	/**
	 * Last announced step: a compass sector from GetHeadingStep in the plain compass, or a clock
	 * hour in approach mode. Speech fires only when the step changes.
	 */
	private int MyWayStep_Ref = 0;
	/**
	 * Distance to the current target in km, set by CheckPosition and PointsInWedge.
	 */
	private double CurrentDistance = 0;
	/**
	 * Compass page mode. Look-around also runs in VIEW_MODE_APPROACH and is told apart by
	 * SayApproach == 2.
	 */
	private int CompViewMode=0;
	private int VIEW_MODE_COMPASS=0;
	private int VIEW_MODE_APPROACH=1;
	private int VIEW_MODE_ONSITE=2;

	List<Float> View_Direction = new ArrayList<Float>();
	/**
	 * Index of the view last spoken on site, or -1. It is released only after the heading moves
	 * more than 15 degrees away, so one view is not repeated while the phone wavers.
	 */
	private int LastViewIndex=-1;

	/**
	 * Point last found within the entry radius by OnSiteCheck. The on-site compass view reads its
	 * views.
	 */
	private int CurrentNearestPoint=-1;
	/**
	 * Index into the XmlPullParsing point list, or -1 for none. Most readers check it against
	 * GetSize before use.
	 */
	private int CurrentTarget=-1;
	/**
	 * -1 means nearest-point mode. Any other value is a fixed target index, and route mode keeps
	 * it at the route point being approached.
	 */
	private int TargetMode=-1;
	/**
	 * 0 for no announcements, 1 for clock-hour announcements in approach mode and 2 for
	 * look-around. It is set by SetCompassMode and reset when the compass closes.
	 */
	private int SayApproach=0;
	/**
	 * GPS line text: a satellite count, a provider on/off label or 'start'.
	 */
	private String strGPSStatus="GPS";
	/**
	 * Prefix shown before strGPSStatus in the GPS line and in GetGPSInfo.
	 */
	private String strGPSState="";
	private String strMoveStatus="";
	/**
	 * bGPS_OK follows the satellite count from the status listener. bGPS_State is the value
	 * Timer_Tick last acted on, so the announcement and the network-location switch happen once
	 * per change.
	 */
	private boolean bGPS_OK=false;
	private boolean bGPS_State=true;

  /**
   * Speech queued for Timer_Tick. SayOnTimer with bSayOnTimer is spoken on the next tick, while
   * AddSpeechStr with bAddSpeech waits until TTS and any pending audio note are idle.
   */
  private String SayOnTimer="";
  private boolean bSayOnTimer=false;
	private String AddSpeechStr="";
	private boolean bAddSpeech=false;
  /**
   * Sound sample queued for Timer_Tick. AddPlay waits for idle speech and plays before
   * AddSpeechStr; PlayOnTimer plays at once after stopping speech.
   */
  private int AddPlay=0;
  private int PlayOnTimer=0;
  private boolean bPlayOnTimer=false;
  /**
   * Route label with point count, e.g. 'park(12)'. RouteText shows it together with strModeInfo.
   */
  private String strRouteInfo="";
  private String strModeInfo="";
  /**
   * Route mode flag. When true, CheckPosition follows the route from the nearest point toward
   * RouteDestination.
   */
  private boolean bOnRoute=false;
  /**
   * Accuracy of the latest fix in metres. Fixes at 25 m or worse do not feed the movement bearing
   * or the path length.
   */
  private float GPSAccuracy=0;
  /**
   * Target for which the last redirect event fired, or -1. A new nearest target is announced only
   * when it differs from this.
   */
  private int SavedTarget=-1;

  //DEBUG HELPERS
  private String strDbg="";

  /**
   * When false, fixes still update the position, but CheckPosition is skipped and OnSiteCheck
   * returns nothing. It is cleared while dialogs, lists, saves or speech recognition are open, and
   * set again when they finish.
   */
  private boolean bFollowUp=true;
  /**
   * Network availability, sampled before settings and address lookups.
   */
  private boolean bGeocoderOK=false;
  /**
   * On-site radii in km, set by ApplyPreferences. A point is entered below POINT_ENTRY_DIST and
   * re-armed only beyond POINT_LEAVING_DIST.
   */
  private double POINT_ENTRY_DIST=0.01;
  private double POINT_LEAVING_DIST=0.02;
  /**
   * Information page: 1 to 8 once set by swiping, 0 before the first swipe. CheckPosition picks
   * its display text by this page, and SetHeadingInfo is skipped on pages 4, 6, 7 and 8.
   */
  private int SwipeSel=0;
  /**
   * Title last spoken by look-around, so the same point is not repeated every second.
   */
  private String LastDirSay="";
  private boolean bCompassMode=false;
  /**
   * Speed text built in CheckPosition, e.g. '5 km/h'. It is cleared when GPS goes away.
   */
  private String strCurrentSpeed="";
  /**
   * Compass sector name last spoken in the plain compass.
   */
  private String strCurrentDir="";
  /**
   * Point found by the last look-around or wedge search, or -1. PointsInWedge compares against it
   * to detect a redirect.
   */
  private int LookAroundPoint=-1;
  /**
   * Set once GPS has been reported working, so a missing fix at startup is not announced as GPS
   * lost.
   */
  private boolean bGPSActiveHist=false;
  /**
   * Approach alert distances in km: the car list runs from 250 m to 100 km and the walk list from
   * 20 m to 250 m. Only entries below the current distance are copied into aDist.
   */
  double[] aDist_car = {0, 0.25, 0.5, 1, 2, 5, 10, 20, 50, 100};
  double[] aDist_walk = {0, 0.02, 0.05, 0.1, 0.15, 0.2, 0.25};
  /**
   * Thresholds in ascending km built by GetApproachSteps. DistIndex walks from the top entry down
   * as the target gets closer.
   */
  private List<Double> aDist = new ArrayList<Double>();
  private String sHeading="";
  private String sHeadingCompass="";
  private String sIntersection="";
  private String sPointIntersection="";
  /**
   * -100 means the threshold list must be rebuilt on the next GetApproachSteps call. Every target
   * or mode change sets it.
   */
  int DistIndex=-100;
  /**
   * Index last announced. Starting it at aDist.size() makes the first crossing differ from it.
   */
  int DistIndex_Current=0;
  /**
   * What AfterSaveAction does once the current data is saved or the save is declined; 0 means
   * nothing.
   */
  private int AfterSave=0;
  private int AFTER_SAVE_OPEN=1;
  private int AFTER_SAVE_NEW=2;
  private int AFTER_SAVE_CLOSE_ROUTE=3;
  private int AFTER_SAVE_EXIT=4;
  private int AFTER_SAVE_SAVEAS=5;
  /**
   * Name to open after saving, or one of the markers '&new' and '&newdb', which make
   * AfterSaveAction show the new-route screen.
   */
  private String FileToOpen="";
  private String DescriptionToOpen="";
  /**
   * 1 for a database under _database/, 0 for a route. It is kept as an int because intents carry
   * it as an int extra.
   */
  private int IsDatabase=0;
  /**
   * Mean of the last four fix altitudes in Alt1 to Alt4. The zeros present at start weigh in, so a
   * first fix at 200 m shows 50 m and the fourth shows 200 m.
   */
  private double CurrentAltitude=0;
  private double Alt1=0;
  private double Alt2=0;
  private double Alt3=0;
  private double Alt4=0;
  /**
   * Eight direction names in 45-degree steps clockwise from north. UpdateCardinalDir indexes it by
   * heading / 45 and the compass by sector - 1, so the order must not change.
   */
  private List<String> HeadingName = new ArrayList<String>();
  private String CardinalDirection="";
  /**
   * One flag per allowed point, true when the point is inside the look-around radius.
   * SetCompassMode sizes the list before UpdateLookAroundPos sets its entries.
   */
  private List<Boolean> d_lookaround = new ArrayList<Boolean>();
  /**
   * Spoken count and radius text, built by UpdateLookAroundPos.
   */
  private String LookAroundRadius="";

  /**
   * Look-around radii in km, indexed by LookAroundRadiusIndex from 0 to 12. Index 12 holds -1 and
   * means every enabled point, whatever its distance.
   */
  double[] aDist_LookAround = {0.02,0.05,0.1,0.15,0.2,0.25,0.5, 1, 2,5, 10, 20, -1};
  private int LookAroundRadiusIndex=0;
  private String LookAroundMsg="";
  /**
   * Index of the route end point, either chosen by the user or the last point by default.
   */
  private int RouteDestination=0;
  /**
   * Route point currently approached, or -1. With -1 the next CheckPosition starts over from the
   * nearest point and resets LeaveTarget.
   */
  private int RouteModeTarget=0;
  /**
   * Number of consecutive route checks in which the distance grew. Any check that does not move
   * away resets it.
   */
  private int LeaveTarget=0;
  private double DistanceToTarget=0;
  private double LastDistanceToTarget=0;
  /**
   * 1 when the destination has a higher index than the approached point, -1 otherwise. It decides
   * insert positions and which neighbour counts as the next point.
   */
  private int RouteModeDirection=0;
  /**
   * True while the screen is off, set by the screen broadcast receiver. The orientation listener
   * then skips compass work unless CompassWhilePaused is on.
   */
  private boolean AppPaused=false;
  private BroadcastReceiver mPowerKeyReceiver=null;
  /**
   * Direction for wedge searches, in quarter turns clockwise from the movement bearing: 0 ahead, 1
   * right, 2 behind, 3 left.
   */
  private int WatchDirection=0;
  private double[] head_hist = {0, 0, 0, 0};
  /**
   * Bearing of the latest fix in degrees, or 0 when the provider gives none.
   */
  private float CurrentBearing=0;
  /**
   * Sum of the three finger positions at the third pointer-down and at a three-finger pointer-up.
   * Comparing the two sums gives the swipe direction.
   */
  private float MultiTouchX=0;
  private float MultiTouchY=0;
  /**
   * Pointer counts used to tell one-, three- and four-finger gestures apart.
   */
  private int maxPointercount=0;
  private int previousPointercount=0;
  private float PosUpX=0;
  private float PosUpY=0;
  /**
   * Event tokens of the current gesture, such as 'ad.1' and 'au.1'. A plain one-finger swipe
   * contains 'ad.1au.1'.
   */
  private String sMultiTouch="";
  /**
   * Set by SayWithWait. While TTS is still speaking, it makes CheckPosition return early and holds
   * back the voice-question actions.
   */
  private boolean bWaitUntilSpeakFinish=false;
  /**
   * Three-finger position from -1 to 1: -1 looks ahead, 0 reports the nearest point and 1 looks
   * behind.
   */
  private int Swipe3F_Index=0;
  /**
   * Deferred action code run by TimerAction_Tick within 200 ms; 0 means none. Setting it instead
   * of acting at once lets callbacks and dialogs finish first.
   */
  private int ActionOnTimer=0;
  /**
   * Last published position. PublishLocation sends an update only when the position differs, and
   * polls the inbox otherwise.
   */
  private double ShareLat=0;
  private double ShareLng=0;
  /**
   * Counted once per Timer_Tick. Above 5 they fire and restart, so sharing and peer polling run
   * about every 6 seconds.
   */
  private int ShareLocationCountDown=0;
  private int WatchPeerCountDown=0;
  private boolean bShowDemoOnOpenRoute=false;
  /**
   * True only for automatic address lookups from fixes. The address is then shortened to its
   * difference from the previous one.
   */
  private boolean bCheckAddrDiff=false;
  private boolean bACESource=false;
  /**
   * Stored authorisation code, compared with the encoded device ID.
   */
  private String AuthString="";
  /**
   * Raw device identifier kept by getDeviceID for the authorisation screen.
   */
  private String IMEI="";
  /**
   * Set when an on-site audio note must wait until the on-site speech has finished.
   */
  private boolean bPlayAfterSay=false;
  /**
   * True while a cloud request or tile download is running. Address lookups from fixes and tile
   * downloads are skipped until a listener clears it.
   */
  private boolean bAsyncTaskBusy=false;
  /**
   * Address or title handed to GeocoderTask, also used as the new point's title by AddAndTarget.
   */
  private String AddressToLoc="";
  /**
   * Parameter text left after the matched voice keyword. VoiceParCache keeps a reply message until
   * the yes/no question is answered.
   */
  private String VoicePar="";
  private String VoiceParCache="";
  /**
   * True from starting recognition until end of speech, an error or the results. Sensor updates
   * and peer-address speech pause meanwhile.
   */
  private boolean bVoiceRecActive=false;
  /**
   * What GeocoderTask does with its result: 1 speaks the distance, 2 speaks the heading, 3 adds
   * and targets a new point.
   */
  private int GeoCoderResTask=0;
  private int CurrentGPSstatus=0;
  /**
   * Pending yes/no question for the next recognition result: 1 sends an SMS, 2 exits, 3 sends the
   * cached reply.
   */
  private int VoiceRecQuestion=0;
  /**
   * Countdown in 200 ms ticks before a deferred action runs; 5 gives about one second.
   */
  private int TimerCallCnt=0;
  /**
   * True while a route is being recalculated. It shortens messages and plays a sound instead of a
   * toast on network errors.
   */
  private boolean bRecalcNavig=false;
  /**
   * True while network-provider updates are requested. Most features accept it in place of a GPS
   * fix.
   */
  private boolean isNetLocation=false;
  /**
   * Owner of the current speech. 1 is set by look-around swipes and keeps automatic look-around
   * from interrupting, 2 marks automatic look-around speech, and 0 means idle.
   */
  private int SpeechSubject=0;
  /**
   * Point index to target once a tile file has loaded, or -1.
   */
  private int PointInTile=-1;
  /**
   * True after the external transit app was launched, so later messages go to it by broadcast.
   */
  private boolean bTransport=false;
  /**
   * elapsedRealtime of the last approach or redirect alert. The time-based alert waits a full
   * interval from this moment.
   */
  private long LastAproachAlertTime=0;
  /**
   * Previous time-to-target in ms and the target it belongs to. The time alert fires once per
   * target, when the time drops below the slice while still falling.
   */
  private long LastAproachTimeToTarget=0;
  private long LastAproachTimeToTargetPoint=0;
  private boolean AproachAlertFired=false;

  /**
   * Set when the fix gives no bearing or no speed. GetHeading then falls back to the bearing of
   * the last movement.
   */
  private boolean bStaticBearing=false;
  /**
   * Separator between parts of spoken and shown messages.
   */
  private String MessSep=",\n";
  /**
   * Point count saved before opening the map list, so the code can report how many points it
   * added.
   */
  private int CurrentPointCount=0;
  /**
   * Start value in km for nearest searches, larger than any real distance.
   */
  double DIST_MAX=10000000;

  /**
   * Relative heading in degrees from 0 to 360, set by GetHeading or the plain compass.
   */
  private double s3dHeading;
  private int s3dTimeCount;
  private int s3dTimeSlice=-1;
  /**
   * Set when a location request throws. LocationChanged then drops every fix, and
   * EnableLocationService skips the timers and the status listener.
   */
  private boolean GPSBlock=false;
  /**
   * Set for one load, so the load callback keeps Settings.MapTiles as the search result handler
   * set it.
   */
  private boolean bOnSearchPointFromTiles=false;
  /**
   * Modal alert state. While bInsideAlertWait is true, Timer_Tick plays InsideAlertSound or speaks
   * sInsideAlert, and then restores sInsideAlertSaved.
   */
  private boolean bInsideAlertWait=false;
  private String sInsideAlertSaved="";
  private String sInsideAlert="";
  private int InsideAlertSound=0;
  /**
   * Message spoken instead of the loading notice on the next open; set when a route is opened by
   * voice.
   */
  private String MessageOnDataLoad="";
  /**
   * Whether the current save shows and speaks its progress and the saved notice.
   */
  private boolean _bSaveDataProgress=false;
  private String RouteTextBackUp="";

	/**
	 * Orientation listener, where values[0] is the azimuth in degrees. It drives the plain
	 * compass, the approach dial and look-around, and skips all work while speech recognition
	 * runs.
	 */
	private SensorEventListener mySensorEventListener = new SensorEventListener() {
		
		@Override
		public void onSensorChanged(SensorEvent event) {
		  if(!bVoiceRecActive){
			//DISPLAY COMPASS AZIMUTH
			  SetHeadingInfo(event.values[0]);
			  // With the screen off, only CompassWhilePaused keeps the compass alive.
			  if((!AppPaused || Settings.CompassWhilePaused)  && bCompassMode ){
				  s3dTimeSlice=4;
		          azimuth = event.values[0];
		          // Scratch locations for bearingTo. In look-around, dest_loc is moved to each
		          // candidate point in turn.
		          Location loc = new Location("");
		          Location dest_loc = new Location("");
		          loc.setLatitude(currentLat);
		          loc.setLongitude(currentLng);
		          dest_loc.setLatitude(targetLat);
		          dest_loc.setLongitude(targetLng);
		          
		          if (CompViewMode==VIEW_MODE_COMPASS){
		              //2D VIEW
                      s3dHeading =event.values[0];
                   


		              myCompassView.SetShowValue(false);
					  myCompassView.updateDirection(event.values[0]);
		          
						// Sectors are spoken only on entry. GetHeadingStep returns 1 to 8 within 5
						// degrees of N, NE and so on, else 0. At 92 degrees the step is 3 and
						// 'east' (HeadingName index 2) is spoken. Moving to 60 gives 0, so coming
						// back to east speaks it again.
						int Dir=(int) event.values[0];
						String strCompass="";
						int hourdial = GetHeadingStep(Dir);
						if(hourdial>0) strCompass= HeadingName.get(hourdial-1);
							if (MyWayStep_Ref!=hourdial){
							if(strCompass.length()>0){
								say(strCompass);
								strCurrentDir = strCompass;
							}
						}
						// The text shows the last spoken sector name with the raw degrees, even
						// between sectors.
						CompassText.setText(strCurrentDir + " "  + Integer.toString(Dir) + " " + getString(R.string.compass_degrees)   );
						myCompassView.setContentDescription(strCurrentDir + " "  + Integer.toString(Dir) + ""  );
						MyWayStep_Ref = hourdial;
		          }
		          if (CompViewMode==VIEW_MODE_APPROACH){
		              //MY BEARING
		        	  if (currentLat!=0 && targetLat!=0){
			              // Converts magnetic to true north, which needs both a position and a
			              // target. The same azimuth field is reused, so the look-around button
			              // also sees the corrected value.
			              azimuth-=geoField.getDeclination();

			              // bearingTo returns -180 to 180; the result is shifted to 0 to 360 to
			              // match the azimuth.
			              float bearTo = loc.bearingTo(dest_loc );              
			              if (bearTo < 0) {
			            	  bearTo = bearTo + 360;
			              }
			              
			              // Angle to the target relative to where the phone points. A target at 90
			              // with the phone at 30 gives 60 degrees, which HourFromHeading turns
			              // into a clock hour.
			              double  DirToPoint = bearTo - azimuth;
			              int hour = Common.HourFromHeading(DirToPoint,false);
			              myCompassView.SetShowValue(false);  
                    // The dial is rotated by the opposite angle, so the arrow points at the
                    // target.
                    myCompassView.updateDirection2(360 - (float) DirToPoint,nf_heading.format(hour)  );
			              //COMPASS ROTATION
			      
		                if(SayApproach==1 ){
    					  // Speaks only when the hour changes. Hour 12 means straight ahead and
    					  // gets vibration, the ahead sound and the distance instead of the
    					  // number.
    					  if(MyWayStep_Ref!=hour){
                  if(hour==12){
                    if(Settings.VibCompass){
                      Common.VibrateCompassAhead();
                    }
                    PlaySound(soundID_dir0);
                    say(Common.GetDistanceInfo(CurrentDistance,true, false));
                  }else{
                    say(nf_heading.format(hour));
                  }

                  CompassText.setText(XmlPullParsing.GetPointTitle(CurrentTarget) +"\n"+ Common.GetDistanceInfo(CurrentDistance,true, false));

    				  }
    				  MyWayStep_Ref=hour;
    		          }
		                if(SayApproach==2 ){
		                	// MaxDiff starts above any folded angle (at most 180) and shrinks with
		                	// each candidate. A later point must face the phone more closely than
		                	// the previous candidate, and must also be nearer than the best so
		                	// far, to be chosen.
		                	float MaxDiff=500;
		                	int LookAroundPointIndex=-1;
		                	double Distance_Ref=DIST_MAX;

		                	
		                	
    					  long now = System.currentTimeMillis(); 
    					  // At most one look-around evaluation per second.
    					  if((now - mLastTimeLookAround) > 1000){
    						  String Msg="";

    						  // Only points flagged inside the current radius are considered.
    						  for (int i=0;i<d_lookaround.size();i++){
    							  if(d_lookaround.get(i)){
    								  //MY BEARING
    								  dest_loc.setLatitude(XmlPullParsing.GetLat(i).floatValue());
    								  dest_loc.setLongitude(XmlPullParsing.GetLng(i).floatValue());
    								 
    								  bearTo = loc.bearingTo(dest_loc );              
    				                  if (bearTo < 0) {
    				            	                 bearTo = bearTo + 360;
    				                  }
    				                  
    				                  // Folded angle between the point's bearing and the phone:
    				                  // 350 against 10 gives 340, which folds to 20.
    				                  float diff = Math.abs(bearTo-azimuth);
    				                  if (diff > 180) diff = Math.abs(360 - diff);
    				                  
    				                  // Within 20 degrees either side of where the phone points.
    				                  if (diff<20 && diff<MaxDiff){
    				                	  MaxDiff=diff;
                              double Distance  =calculateDistance(XmlPullParsing.GetLat(i).floatValue(), XmlPullParsing.GetLng(i).floatValue(), currentLat, currentLng);

                              if(Distance<Distance_Ref){
                                Distance_Ref = Distance;
                                LookAroundPointIndex=i;
                              }
    				                	  
    				
    				                  }
    					        
    							  }
    						  }
    						  
    						  if (LookAroundPointIndex>-1){
    							  LookAroundPoint=LookAroundPointIndex;
    							  Msg=Msg+ XmlPullParsing.GetPointTitle(LookAroundPoint);

                    String DistanceInfo = Common.GetDistanceInfo(Distance_Ref, true, false);

    							  // Speech and text change only when a different point comes into
    							  // view. LastDirSay is cleared when a compass mode opens.
    							  if (!LastDirSay.contentEquals(Msg)){
    								  LookAroundMsg=Msg+ "\n" + DistanceInfo;
    					                CompassText.setText(LookAroundMsg + ", \n" + LookAroundRadius);
    					                boolean GoAhead=true;
    					                // If a swipe-requested look-around message (subject 1) is
    					                // still being spoken, the new point is shown but not
    					                // spoken.
    					                if(talker.isSpeaking()){
    					                	if(SpeechSubject==1){
    					                		GoAhead=false;
    					                		//IT'S NAVIGATION TTS
    					                	}else{
    					                		SpeechSubject=2;
    					                	}
    					                }else{
    					                	SpeechSubject=0;
    					                }
    					                if(GoAhead)	say(Msg+ ", " +DistanceInfo);
    					                LastDirSay=Msg;
    								  // The one-second throttle restarts only after a new point
    								  // has been announced.
    								  mLastTimeLookAround=now;

    							  }
    						  }
    					  }//TIMED

		                }
		                
		                
                    // Views of the point reached on site. A view is spoken once the azimuth is
                    // within 5 degrees of its direction, and it stays claimed until the azimuth
                    // drifts more than 15 degrees away.
                    if(CompViewMode==VIEW_MODE_ONSITE && CurrentNearestPoint>-1){
                      double CurrentDirection= event.values[0];
                      myCompassView.updateDirection(event.values[0]);
                      for(int i=0; i < View_Direction.size(); i++){
                        if(LastViewIndex==-1){

                          if((int) Math.abs(View_Direction.get(i)-CurrentDirection)  < 5){
                            if(Settings.VibCompass){
                              Common.VibrateCompassAhead();
                            }
                            say(XmlPullParsing.arrayOfViewNames.get(CurrentNearestPoint).get(i));
                            XmlPullParsing.CurrentViewRecord = XmlPullParsing.arrayOfViewRecords.get(CurrentNearestPoint).get(i);
                            LastViewIndex=i;
                          }
                        }else{
                          if( (int) Math.abs(View_Direction.get(LastViewIndex)-CurrentDirection)  > 15  ){
                            LastViewIndex=-1;
                          }

                        }

                      }
                    }
		              
		                
		              
		          }else{ //NO LOCATION DATA
						// No position or no target: the dial rotates with the raw azimuth.
						myCompassView.updateDirection(event.values[0]);
		          }
		          }
				}
	    }
		      
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

			
			
		}
	};
	
	
	/**
	 * Shake detector on the accelerometer. A shake triggers the action chosen by
	 * Settings.ShakeMode.
	 */
	private SensorEventListener mySensorEventListenerA = new SensorEventListener( ) {

	    public void onAccuracyChanged( Sensor sensor, int accuracy ) {
	    }

	    public void onSensorChanged( SensorEvent se ) {
	      // ShakeMode 0 turns detection off.
	      if(Settings.ShakeMode>0){
	        long now = System.currentTimeMillis();
	        float  x = se.values[0];
	        float  y = se.values[1];
	        float  z = se.values[2];
	        SHAKE_DURATION=Settings.ShakeForceReal;

	        // Too long since the last strong sample, so a new shake must start counting again.
	        if( (now - mLastForce) > SHAKE_TIMEOUT) {
	          mShakeCount = 0;
	        }

	        // Evaluate at most one sample every 300 ms.
	        if( (now - mLastTime) > TIME_THRESHOLD ){
	          long diff = now - mLastTime;

	          // Change of the summed axes per millisecond, scaled by 10000. A sum moving from 9.8
	          // to 15.8 over 320 ms gives 6 / 320 * 10000 = 187.5, which is then compared with
	          // ShakeForceReal.
	          float speed = Math.abs(x+y+z - mLastX - mLastY - mLastZ) / diff * 10000;
	          if( speed > Settings.ShakeForceReal) {

	            // Needs two strong samples and more than SHAKE_DURATION ms since the last accepted
	            // shake.
	            if( (++mShakeCount >= SHAKE_COUNT) && (now - mLastShake >SHAKE_DURATION )) {
	              switch (Settings.ShakeMode){
	                case 0:

	                  break;
	                case 1:
	                  // mLastShake is 0 only before the first accepted shake. The very first shake
	                  // therefore just arms the timer, and later shakes, whose timestamps are far
	                  // above 1000, create the point.
	                  if(mLastShake > 1000){
	                    // CreateNewPoint checks ShakeMode itself: mode 1 stores a plain point,
	                    // mode 2 a point with an audio recording, and a second call stops the
	                    // recording.
	                    CreateNewPoint("",true);
	                  }
	                  break;
	                case 2:
	                  if(mLastShake > 1000){
	                    CreateNewPoint("",true);
	                  }
	                  break;
	                case 3:
	                  // Repeats the shown message, or clicks when there is none.
	                  if (PointText.getText().toString().length()>0){
	                    say(PointText.getText().toString());
	                  }else{
	                    PlaySound(soundID);
	                  }
	                  break;
	                case 4:

	                  // Manual lookup, so the full address is spoken rather than its difference
	                  // from the previous one.
	                  bCheckAddrDiff=false;
	                  PlaySound(soundID_dir3);
	                  GetAddress_Async();

	                  break;
	              }
	              // Every accepted shake restarts both the spacing and the count.
	              mLastShake = now;
	              mShakeCount = 0;
	            }

	            // Any strong sample keeps the count alive for another SHAKE_TIMEOUT.
	            mLastForce = now;
	          }

	          // The reference values move on only for evaluated samples, so the speed figure
	          // always spans at least TIME_THRESHOLD ms.
	          mLastTime = now;
	          mLastX = x;
	          mLastY = y;
	          mLastZ = z;
	        }
	      }
	    }
	  };

	/**
	 * Runs once a second on the UI thread. Its stages run in a fixed order: media key commands,
	 * the modal alert wait, timed speech, timed sounds, pending audio notes, queued speech, GPS
	 * change announcements, the GPS line and location sharing. The early returns during an alert
	 * hold back every later stage until the alert is done.
	 */
	private Runnable Timer_Tick = new Runnable() {
		public void run() {
				// Media button key codes mapped to the configured commands
				if (Settings.HandsFreeEvent > 0) {
					// The codes are Android KeyEvent values: 79 headset hook, 126 play, 127 pause,
					// 85 play/pause, 86 stop, 87 next, 88 previous, 89 rewind, 90 fast forward.
					// They map to slots 0, 1, 3, 2, 4, 6, 5, 7 and 8 of Settings.MEDIACommand.
					switch ((int) Settings.HandsFreeEvent) {
					case 79:
						DispatchCommand(Settings.MEDIACommand.get(0));
						break;
					case 126:
						DispatchCommand(Settings.MEDIACommand.get(1));
						break;
					case 127:
						DispatchCommand(Settings.MEDIACommand.get(3));
						break;
					case 85:
						DispatchCommand(Settings.MEDIACommand.get(2));
						break;
					case 86:
						DispatchCommand(Settings.MEDIACommand.get(4));
						break;
					case 87:
						DispatchCommand(Settings.MEDIACommand.get(6));
						break;
					case 88:
						DispatchCommand(Settings.MEDIACommand.get(5));
						break;
					case 89:
						DispatchCommand(Settings.MEDIACommand.get(7));
						break;
					case 90:
						DispatchCommand(Settings.MEDIACommand.get(8));
						break;
					}
					// Cleared after dispatch, so one key press runs its command once.
					Settings.HandsFreeEvent = 0;
				}
				
				
			if (bInsideAlertWait) {
				// Alert with a sound: wait while the sound plays, then speak the alert text and
				// drop the sound flag.
				if (InsideAlertSound > 0) {
					if (mPlayer != null && mPlayer.isPlaying())
						return;
					SayWithWait(sInsideAlert);
					InsideAlertSound = 0;
					return;
				}
				// Hold the rest of the tick while the alert is being spoken.
				if (talker.isSpeaking())
					return;
				
				bInsideAlertWait = false;
				// Restore the earlier text unless something else replaced the alert on screen.
				// PostDisplayMessage kept any newer text in sInsideAlertSaved meanwhile.
				if (PointText.getText().toString().equals(sInsideAlert))
					PointText.setText(sInsideAlertSaved);
			}

			if (bSayOnTimer) {
				bSayOnTimer = false;
				say(SayOnTimer);
				SayOnTimer = "";
				// An on-site audio note plays after this speech. It is handed to PendingRec, which
				// plays once TTS has finished, and the rest of this tick is skipped.
				if (bPlayAfterSay) {
					PendingRec = mFileName;
					bPlayAfterSay = false;
					return;
				}
			}

			if (bPlayOnTimer) {
				bPlayOnTimer = false;
				// Stop speech so the sound is heard on its own.
				talker.stop();
				PlaySound(PlayOnTimer);
			}

			// Play a waiting audio note only when TTS is silent.
			if (PendingRec.length() > 0 && !talker.isSpeaking()) {
				mFileName = PendingRec;
				PendingRec = "";
				onPlay(mStartPlaying);
			}
			if (bAddSpeech) {
				// Queued speech and sound wait for idle TTS and no pending note. The sound plays
				// first, and the speech follows on a later tick once MediaPlayer is not playing.
				// With both a redirect sound and text, one tick plays the sound and a later tick
				// speaks.
				if (!talker.isSpeaking() && PendingRec.length() == 0) {
					if (AddPlay != 0) {
						int playind = AddPlay;
						AddPlay = 0;
						PlaySound(playind);
					} else {
						if (mPlayer == null || !mPlayer.isPlaying()) {
							bAddSpeech = false;
							say(AddSpeechStr);
							AddSpeechStr = "";
						}
					}
				}
			} else {
				// A sound queued without speech plays once TTS is idle.
				if (AddPlay != 0) {
					if (!talker.isSpeaking() && PendingRec.length() == 0) {
						int playind = AddPlay;
						AddPlay = 0;
						PlaySound(playind);
					}
				}
			}

			// Act once per GPS change; bGPS_State catches up at the end.
			if (bGPS_State != bGPS_OK) {
				if (bGPS_OK) {
					bGPSActiveHist = true;

					// With a GPS sound, the spoken status is queued so it follows the sound
					// instead of cutting it off.
					if (Settings.SndGps) {
						PlaySound(soundID_gps_on);
						if (Settings.GpsInfo == 1) {
							AddSpeechStr = getString(R.string.main_gpsstatus_on);
							bAddSpeech = true;
						}
					} else {
						if (Settings.GpsInfo == 1)
							say(getString(R.string.main_gpsstatus_on));
					}
					if (Settings.VibGPS) {
						Common.VibrateGpsOn();
					}
				} else if (bGPSActiveHist) {
					// Loss is announced only after GPS has worked once in this session.
					if (Settings.SndGps) {
						PlaySound(soundID_gps_off);
						if (Settings.GpsInfo == 1) {
							AddSpeechStr = getString(R.string.main_gpsstatus_off);
							bAddSpeech = true;
						}
					} else {
						if (Settings.GpsInfo == 1)
							say(getString(R.string.main_gpsstatus_off));
					}
					
					if (Settings.VibGPS) {
						Common.VibrateGpsOff();
					}
				}
				// Network location runs only while GPS has no satellites in use.
				NetLocation(!bGPS_OK);
				
				bGPS_State = bGPS_OK;
				
			}

			// Refresh the GPS text every second, even without fixes.
			UpdateGPSIfo();

			if (Settings.ShareLocation) {
				ShareLocationCountDown++;
				// Shares every sixth tick when logged in and online. The count restarts even when
				// offline.
				if (ShareLocationCountDown > 5) {

					if (isNetworkAvailable() && Settings.LoginName.length() > 0
							&& Settings.LoginPassword.length() > 0) {
						PublishLocation();
					}
					ShareLocationCountDown = 0;
				}
			}

			if (Settings.WatchPeer) {
				WatchPeerCountDown++;
				if (WatchPeerCountDown > 5) {

					if (isNetworkAvailable() && Settings.LoginName.length() > 0
							&& Settings.LoginPassword.length() > 0) {
						RequestPeerLocation();
					}
					WatchPeerCountDown = 0;
				}
			}

		}
	};

	/**
	 * Runs every 200 ms on the UI thread. It runs a deferred ActionOnTimer once, handles requests
	 * posted in Common.ClientRequest and checks the time-based approach alert. A case that returns
	 * early keeps its action for the next tick.
	 */
	private Runnable TimerAction_Tick = new Runnable() {
		public void run() {
			if (ActionOnTimer > 0) {
				switch (ActionOnTimer) {
				// Cases 1 to 5: the nearest point, then wedge searches ahead, right, behind and
				// left as requested by the user, each shown in a modal alert.
				case 1:
					LookAroundSwipeInfo_Nearest();
					break;
				case 2:
					WatchDirection = 0;
					// LookAroundPoint is cleared so the search is not measured against a previous
					// find.
					LookAroundPoint = -1;
					PointsInWedge(true);
					break;
				case 3:
					WatchDirection = 1;
					LookAroundPoint = -1;
					PointsInWedge(true);
					break;
				case 4:
					WatchDirection = 2;
					LookAroundPoint = -1;
					PointsInWedge(true);
					break;
				case 5:
					WatchDirection = 3;
					LookAroundPoint = -1;
					PointsInWedge(true);
					break;
				case 6:
					// Open FileToOpen with recalculation off. The current data is saved first,
					// with a question when it has changes, and AfterSaveAction then loads the
					// file.
					Settings.RouteRecalc = false;
					AfterSave = AFTER_SAVE_OPEN;
					if (Settings.IsDemo)
						bShowDemoOnOpenRoute = true;
					
					SaveCurrentRoute(true, true);
					break;
				case 7:
					// New data: the marker makes AfterSaveAction open the new-route screen, in
					// database mode when IsDatabase is 1.
					FileToOpen = (IsDatabase == 1 ? "&newdb" : "&new");
					AfterSave = AFTER_SAVE_OPEN;
					if (Settings.IsDemo)
						bShowDemoOnOpenRoute = true;
					
					SaveCurrentRoute(true, true);
					break;
				case 8:
						RequestPeerLocation();
						break;
				case 9:
					TimerCallCnt--;
					if ( TimerCallCnt > 0 ) return;
						
					if ( !UpdateVoiceSpeakingStatus() ){
						startVoiceRecognitionActivity();
						VoiceRecQuestion = 1;
					}
					else
						return;
					
					break;
				case 10:
					TimerCallCnt--;
					if ( TimerCallCnt > 0 ) return;
					
					if ( !UpdateVoiceSpeakingStatus() ){
						startVoiceRecognitionActivity();
						VoiceRecQuestion = 2;
					}
					else
						return;
					break;
				case 11:
					TimerCallCnt--;
					if ( TimerCallCnt > 0 ) return;
					
					if ( !UpdateVoiceSpeakingStatus() ){
						startVoiceRecognitionActivity();
						VoiceRecQuestion = 3;
					}
					else
						return;
					
					break;
				case 12:
					TimerCallCnt--;
					if ( TimerCallCnt > 0 ) return;
						
					SetTargetPoint(XmlPullParsing.GetSize() - 1);
					break;
				}
				ActionOnTimer = 0;
			}

			if (Common.ClientRequest > 0) {
				if (Common.ClientRequest == 1) {
					if ( Common.ClientRequestMessage.equals("_quit" ) ) {
						bTransport = false;
					}
					else {
						PointText.setText(Common.ClientRequestMessage);
						talker.speak(Common.ClientRequestMessage,
								TextToSpeech.QUEUE_ADD, null);
						Common.ClientRequestMessage = "";
					}	
				}
				Common.ClientRequest = 0;
			}

			ApproachByTimeEvent();
		}

	};

	
	protected MapService.OnResponseListener onResponseListener = new MapService.OnResponseListener() {
		@Override
		public void onSuccess(String message) {
			Log.e("MAIN.onResponseListener OK", message);
			if (message.contains("load")) {
				Settings.NavMode = -1;
				XmlPullParsing.Busy = false;
				PointText.setText(getString(R.string.app_loaded));
				int PointsCount = 0;
				try {
					XmlPullParsing.UpdateLayers();
					PointsCount = XmlPullParsing.WatchedPointsSize;
				} catch (Exception ee) {
				}
				
				Settings.GetCurrentSet(-1);
				ApplyPreferences();
				if (Settings.IsDemo) {
					if (PointsCount > 30) {
						PointsCount = 30;
						if (bShowDemoOnOpenRoute)
							ShowDemoDialog();
					}
					bShowDemoOnOpenRoute = false;
				}

				if ( bOnSearchPointFromTiles ) 
					bOnSearchPointFromTiles = false;				
				else
					Settings.MapTiles = RouteName.contains("_map_tiles");

				if (IsDatabase == 1 || Settings.MapTiles || PointInTile>-1) {
					String RouteLabel = RouteName;
					if ( RouteLabel.contains( "_map_tiles" ) )
						RouteLabel = RouteLabel.replace("_map_tiles/","");
					
					strRouteInfo = RouteLabel + "(" + PointsCount + ")";
					bOnRoute = false;
					bFollowUp = true;
					if ( PointInTile > -1 ){
						SetTargetPoint(PointInTile);
						PointInTile = -1;
					}
					else{
						SavedTarget = -1;
						TargetMode = -1;
						strModeInfo = getString(R.string.main_nearest);
						if (Settings.LookWedge > 0) {
							strModeInfo += " "
									+ Common.NearViewLabel(Settings.LookWedge);
							Button_NearestMode
									.setContentDescription(getString(R.string.main_button_nearest)
											+ " "
											+ Common.NearViewLabel(Settings.LookWedge)
											+ " "
											+ getString(R.string.compassedit_view));
						} else
							Button_NearestMode
									.setContentDescription(getString(R.string.main_button_nearest));

						RouteText.setText(strRouteInfo + "-" + strModeInfo);

						Button_RouteMode.setEnabled(false);

						if (XmlPullParsing.GetSize() > 0
								&& (bGPS_OK || isNetLocation)) {
							CheckPosition();
							String PtInf = "";
							if (CurrentTarget > -1
									&& CurrentTarget < XmlPullParsing
											.GetSize()) {
								PtInf = XmlPullParsing
										.GetPointTitle(CurrentTarget)
										+ ", "
										+ Common.GetDistanceInfo(
												CurrentDistance, true, false);
							}
							if (Settings.SayRedirectEvent || Settings.SndRedirect) {

							}
							else{
								if (!Settings.MapTiles)
									SayWithWait(getString(R.string.app_loaded)
											+ " " + strRouteInfo + " "
											+ getString(R.string.main_nearest)
											+ PtInf);
								else
									SayWithWait(PtInf);
							}
								
						} else {
							if (!Settings.MapTiles)
								say(getString(R.string.app_loaded)
										+ strRouteInfo);
						}
					}
					
				} else {
					bOnRoute = false;
					PointText.setText("");
					strRouteInfo = RouteName + "(" + PointsCount + ")";
					
					if (Common.RouteType_Saved > -1) {
						if (Common.RouteType_Saved == 0)
							Common.RouteType_Saved = 4;
						Settings.RouteTypeSet(Common.RouteType_Saved);
						Common.RouteType_Saved = -1;
					} else {	
							Settings.RouteTypeGet(); 
					}
					Log.e("Rt", "Pass 1 AfterNavig - ? "
							+ Boolean.toString(Settings.RouteRecalc));
					
					SetRouteMode();
				}

			} else if (message.contains("save")) {
				XmlPullParsing.Busy = false;
				bFollowUp = true;
				if (_bSaveDataProgress) {
					PointText.setText(getString(R.string.app_saved));
					say(getString(R.string.app_saved));
				}
				AfterSaveAction();
			} else if (message.contains("print")) {
				PointText.setText(message);
			} else if (message.contains("seek")) {
				XmlPullParsing.Busy = false;
				bFollowUp = true;
				ShowSeekResult();
			} else {
				PointText.setText(message);
				say(message);
			}
		}

		@Override
		public void onFailure(String message) {
			PointText.setText(message);
		}
	};

    private class MyLocation_NetListener implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
			LocationChanged(location);
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}

    // switches location updates from the network provider on or off
    private void NetLocation(boolean Enable){
    	if (Enable){
    		if (!isNetLocation){
    			try{
    				if (locationNetManager==null){
    					mListener_Net = new MyLocation_NetListener();
    					locationNetManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    				}
    				if (locationNetManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
    					locationNetManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1, mListener_Net);
    					isNetLocation = true;
    				}
    			}
    			catch (Exception e){
    				Log.e("GPS.NET", "Err");
    				GPSBlock = true;
    			}
    		}
    	}
    	else{
    		if (isNetLocation){
    			if (locationNetManager!=null){
    				locationNetManager.removeUpdates(mListener_Net);
    			}
    			isNetLocation = false;
    		}
    	}
    }
    
    private void LocationChanged(Location location){
    	if (!GPSBlock){
    		mLastLocationMillis = SystemClock.elapsedRealtime();
            // update current position information
    		mLastLocation = location;
            Alt4 = Alt3;
            Alt3 = Alt2;
            Alt2 = Alt1;
            Alt1=location.getAltitude();
            CurrentAltitude= (Alt1+Alt2+Alt3+Alt4)/4;
            CurrentSpeed = location.getSpeed();
            GPSAccuracy = location.getAccuracy();
            if ((currentLat != location.getLatitude()) || (currentLng != location.getLongitude())) {
                histLat = currentLat;
                Common.histLat = currentLat;
                histLng = currentLng;
                currentLat = location.getLatitude();
                currentLng = location.getLongitude();
                Common.AddLoc(currentLat,currentLng);
                Common.Lat=currentLat;
                Common.Lng=currentLng;
                Common.Target=CurrentTarget;
                if (bFollowUp && Settings.SayAddress){
	                if ((mLastLocationMillis-mLastAddressMillis>2000)&&(!bAsyncTaskBusy)){
	                	bCheckAddrDiff = true;
	                	GetAddress_Async();
	                	mLastAddressMillis=mLastLocationMillis;
	                }
                }
                if (SayApproach==2){
                	UpdateLookAroundPos();
                	CompassText.setText(LookAroundMsg+"\n"+LookAroundRadius);
                }
                if (NearestList.moveLat_prev==0){
                	NearestList.moveLat_prev = NearestList.moveLat;
                	NearestList.moveLng_prev = NearestList.moveLng;
                	NearestList.moveLat = currentLat;
                	NearestList.moveLng = currentLng;
                }
                if (Settings.MapTiles){
            		UpdateTile();
                }
            }
            CurrentBearing = location.getBearing();
            Common.Bearing=CurrentBearing;
            NearestList.CurrentBearing = CurrentBearing;
            if ((CurrentSpeed>0)&&(GPSAccuracy<25)) {
            	NearestList.moveLat_prev = NearestList.moveLat;
            	NearestList.moveLng_prev = NearestList.moveLng;
            	NearestList.moveLat = currentLat;
            	NearestList.moveLng = currentLng;
            	//calculate path length
            	if (currentLat_d!=0){
            		double DistDiff = calculateDistance(currentLat_d, currentLng_d, location.getLatitude(), location.getLongitude());
            		RouteRecord.PathLen +=DistDiff;
            		//route recorder is running
            		if (RouteRecord.Enabled && (!RouteRecord.Paused)){
            			RouteRecord.PathLen_Rec +=DistDiff;
            			int LastItem = RouteRecord.Point_Lat.size()-1;
            			double LastRecLat = (double)RouteRecord.Point_Lat.get(LastItem).floatValue();
            			double LastRecLng = (double)RouteRecord.Point_Lng.get(LastItem).floatValue();
            			if (calculateDistance(LastRecLat,LastRecLng,location.getLatitude(), location.getLongitude())>0.005){
            				if (LastItem>1){
            					//check bearing
            					double b_last = Common.bearing(currentLat,currentLng,  LastRecLat,  LastRecLng);
            					double b_prev = Common.bearing(currentLat,currentLng,   RouteRecord.Point_Lat.get(LastItem-1).floatValue(),  RouteRecord.Point_Lng.get(LastItem-1).floatValue());
            					double BearingDiff = Math.abs(b_last- b_prev);
            					if (BearingDiff > 180) BearingDiff = 360 - BearingDiff;
            					if (BearingDiff< Settings.RouteRecAngle){
            						RouteRecord.RemLoc(LastItem);
            					}
            					else{
            						if ((Settings.RecordAddAddress)&&(RouteRecord.Point_Title.get(LastItem).length()==0)){
            							RouteRecord.AddAddress(LastItem);
            						}
            					}
            				}
            				else{
            					if (LastItem==1){
            						if ((Settings.RecordAddAddress)&&(RouteRecord.Point_Title.get(LastItem).length()==0)){
            							RouteRecord.AddAddress(LastItem);
            						}
            					}
            				}
            				RouteRecord.AddLoc(currentLat,currentLng,"","","");
            			}
            		}
            	}
            	UpdateCardinalDir();
            	currentLat_d=location.getLatitude();
            	currentLng_d=location.getLongitude();
            }
            RouteRecord.UpdateValues();
            
    		geoField = new GeomagneticField(
    		   Double.valueOf(location.getLatitude()).floatValue(), Double.valueOf(
    		   location.getLongitude()).floatValue(),
    		   Double.valueOf(location.getAltitude()).floatValue(),
    		   System.currentTimeMillis()
    		);
    		if (bFollowUp){
    			CheckPosition();
    		}
    	}
    }
    protected CloudService.OnCloudResponseListener onCloudResponseListener = new CloudService.OnCloudResponseListener() {
        @Override
        public void onSuccess(String TaskCode, String message) {
        	bAsyncTaskBusy = false;
        	if (TaskCode.contentEquals("message")){
        		XmlPullParsing.CloudStatus="";
        		XmlPullParsing.ParsePeers(message);
        		if (XmlPullParsing.CloudStatus.contentEquals("posted")){
        			Common.toastMessage(getString(R.string.track_messagesent));
        		}
        		else{
        			Common.toastMessage(XmlPullParsing.CloudStatus);
        		}
        	}
        	else{
            	if (TaskCode.contentEquals("peer_address")){
            		// skipped while voice recognition is active or speech is running
            		if (bVoiceRecActive || talker.isSpeaking()){
            		}
            		else{
		            	String Address = "";
			        	JSONObject jsonResponse = new JSONObject();
			        	try {
			        		jsonResponse = new JSONObject(message);
			        	} catch (JSONException e) {
						}
			        	try {
			        		JSONArray jArray = jsonResponse.getJSONArray("results");
			        		for(int i=0; i < jArray.length(); i++) {
			        			String jsonvalues = jArray.getJSONObject(i).getString("formatted_address");
			        			if (jsonvalues.length()>0){
			        				Address = jsonvalues;
			        				break;
			        			}
			        		}
			        	} catch (JSONException e) {
						}
			        	if (Address.length()==0){
	            			Address = getString(R.string.main_addressunavailable);
	            		}
	            		else{
		        			String sAddrDiff = Common.AddressDiff(Address);
		        			if (sAddrDiff.length()>0){
		        				Address = sAddrDiff;
		        			}
	            		}
		        		// peer
		        		String Message = Common.ShowPeerLocation(Address);
		        		if (Message.length()>0){
		        			PointText.setText(Message);
		        			SayWithWait(Message);
		        		}
            		}
            	}
            	else{
            		if (TaskCode.contentEquals("loc_to_address")){
        				String Address = Common.ParseGoogleAddress(message);
        				if (Address.length()==0){
        		        	Address = AddressFromData();
        		        }
        				if (Address.length()==0){
        					Address = getString(R.string.main_addressunavailable);
        				}
        				if (bCheckAddrDiff){
		        			String sAddrDiff = Common.AddressDiff(Address);
		        			if (sAddrDiff.length()>0){
		        				Address = sAddrDiff;
		        			}
		        			bCheckAddrDiff = false;
        				}
        				ShowAlertModal(Address,0);
        			}
            		else{
		        		XmlPullParsing.CloudStatus="";
		        		XmlPullParsing.ParsePeers(message);
		        		if (XmlPullParsing.CloudStatus.contains("peer ok")){
		        			RequestPeerAddress();
		        		}
		        		else{
		        			if (XmlPullParsing.CloudStatus.contains("updated")){
		        				if (XmlPullParsing.Message.length()>0){
		        					PointText.setText(XmlPullParsing.Message);
		        					SayOnTimer = XmlPullParsing.Message;
		        					bSayOnTimer = true;
		        					bWaitUntilSpeakFinish = true;
		        					if (Settings.VibMessage){
		        						Common.VibrateNewMessage();
		        					}
		        					//play sound 
		        					PlaySound(soundID_Message);
		        				}
		        			}
		        			else{
		        				Common.toastMessage(XmlPullParsing.CloudStatus);
		        			}
		        		}
            		}
            	}
        	}
        }
        @Override
        public void onFailure(String message) {
        	bAsyncTaskBusy = false;
            //something is going wrong
        	Common.toastMessage(getString(R.string.app_connectionerr));
        }
     };
    
    protected UpdateService.OnUpdateServiceResponseListener onUpdateServiceResponseListener = new UpdateService.OnUpdateServiceResponseListener() {
        @Override
        public void onSuccess(String message) {
        	if (message.contains("NewVer_OK")){
        		//new app version is available. Ask if Download
        		NewVersionAsk();
        	}
        	if (message.contains("Download_OK")){
        		//new app version downloaded.Request unzip
        		sendRequest_Unzip();
        	}
        	if (message.contains("Unzip_OK")){
        		//new app unzipped, run intent for install
        		Intent intent = new Intent(Intent.ACTION_VIEW);
        		intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/Download/dw.apk")), "application/vnd.android.package-archive");
        		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		startActivity(intent);
        	}
        }
        @Override
        public void onFailure(String message) {
        	Log.e("res:", "failed "+message);
        }
     };

    protected MapService.OnResponseListener onNavResponseListener = new MapService.OnResponseListener() {
	        @Override
        public void onSuccess(String message) {
        	XMLRouteParser MyXML = new XMLRouteParser(message, "", getApplicationContext());
            int Cnt = MyXML.GetSize();
            if (Cnt==0){
            	Common.toastMessage(getString(R.string.app_searchend));
            }
            else{
            	try{
            		MyXML.SaveData(Common.RouteName);
			        FileToOpen = Common.RouteName;
			        IsDatabase = 0;
			        Settings.RouteRecalc = true;
			        Log.e("Rt", "Pass 1 - true");
			        AfterSave=AFTER_SAVE_OPEN;
			        SaveCurrentRoute(true,true);
				}
				catch (Exception ex){
					bFollowUp=true;
					bRecalcNavig=false;
					PointText.setText(ex.toString());
					Common.toastMessage(ex.toString());
				};
            }
        }

        @Override
        public void onFailure(String message) {
        	bFollowUp=true;
        	PointText.setText(message);
        }
     };

     protected OpenStreetService.OnOsmResponseListener onResponseListenerOSM = new OpenStreetService.OnOsmResponseListener() {
 	        @Override
 	        public void onSuccess(String message) {
 	        	IsDatabase=0;
 		        bAsyncTaskBusy=false;
 		        AfterSave=AFTER_SAVE_OPEN;
 		        SaveCurrentRoute(true,true);
 	        }

 	        @Override
 	        public void onFailure(String message) {
 		        bAsyncTaskBusy=false;
 	        }
     };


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
	    
	    bFollowUp = false;
	    
	    Common.SetContext(this);
	    Common.SetNetworkAvailable(isNetworkAvailable());
	    
	    Common.InitLocHist();
	        

        getLayoutInflater().setFactory(Settings.menuFactory);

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

	    if (Settings.LookWedge>0) Button_NearestMode.setContentDescription(getString(R.string.main_button_nearest) + " " + Common.NearViewLabel(Settings.LookWedge) + " " + getString(R.string.compassedit_view));

	    RouteRecord.ResetCounters();

	    try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			Common.AppVer = pInfo.versionName;
        }
	    catch (Exception e) {
        }

	    if (bACESource) {
	    	AuthString = preferences.getString("Auth", "");
	    	String AppAuth = getDeviceID();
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
		soundPool = new SoundPool(16, AudioManager.STREAM_MUSIC, 0);
	    soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
     	   public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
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
	    	IsDatabase = preferences.getBoolean("IsDatabase", false) ? 1 : 0;
	        String DataFolder = "/DotWalker/";
	        if (IsDatabase == 1) {
	    	    DataFolder += "_database/";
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
	        	XmlPullParsing.Busy = true;

	        	DataService ReadDataTask = new DataService("load", onResponseListener);
				ReadDataTask.execute();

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
	     	  if (strAction.equals(Intent.ACTION_SCREEN_OFF))
	     		AppPaused = true;
	     	  if (strAction.equals(Intent.ACTION_SCREEN_ON))
	     		AppPaused = false;
	     	}
	  	};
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
	        return;
	    }
	    else
	    	sendRequest_Ver();
	    }

	    // The last network position is read before a navigation request below needs a position.
	    if (locationNetManager==null && (Build.VERSION.SDK_INT < 23 || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
	    	mListener_Net = new MyLocation_NetListener();
	    	locationNetManager = (LocationManager) getSystemService(LOCATION_SERVICE);
	    }
	    if (locationNetManager!=null) {
	    	Location location = locationNetManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	    	if (location != null) {
	    	 mListener_Net.onLocationChanged(location);
	    	}
	    }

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
			            	String Address = data.substring(2, data.length());
						    Common.toastMessage(getString(R.string.selpoint_navigate) + " " + Address);

		                    NavigateToAddress_Init(Address, 0);
		            	}
		            	
		            	if (scheme.equals("geo")) {
		            		
		            		String  Cmd = data.replace("geo:","");
		            		
		            		String Cmd_Loc=Cmd;
		            		String PtTitle = "";
		            		
		            		if (Cmd.contains("?q=")) {
		            			Cmd_Loc = Cmd.substring(0, Cmd.indexOf("?q="));
		            			PtTitle = Cmd.substring(Cmd.indexOf("?q=")+3, Cmd.length());
		            			try {  PtTitle = URLDecoder.decode(PtTitle, "UTF-8"); }
		            			catch (Exception ex) {	}
		            		}

		            		String[] pos = Cmd_Loc.split(",");
		            		
		            		if (pos.length > 1) {
		            			if (PtTitle.length() == 0) PtTitle = getString(R.string.editpoint_newpoint);
		            			
		            			AddressToLoc = PtTitle;
		            			double Lat = 0, Lng = 0;
		            			try {
		            				Lat = Double.parseDouble(pos[0]);
		            				Lng = Double.parseDouble(pos[1]);
		            			} catch (NumberFormatException ex) { }
		            			
		            			// Zero coordinates mean the location has to be resolved from the query text
		            			if (Lat==0 || Lng==0) {
		            		    	String Address = data.substring(data.indexOf("q=")+2, data.length());
		            		    	Common.toastMessage(getString(R.string.editpoint_newpoint) + ": " + Address);

		            		    	AddressToLoc = Address;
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
	            Map<String, Integer> perms = new HashMap<String, Integer>();
	            perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
	            perms.put(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
	            perms.put(Manifest.permission.SEND_SMS, PackageManager.PERMISSION_GRANTED);
	            perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
	            perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);

	            for(int i = 0; i < permissions.length; i++)
	                perms.put(permissions[i], grantResults[i]);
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
          locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, mListener);
        }
        catch (Exception ex)
        {
      	Log.e("GPS", "Err on load");
      	GPSBlock = true;
        }
        
        if (!GPSBlock) 
        {
        NetLocation(true);

  	    strGPSStatus = "start";
        UpdateGPSIfo();
        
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


	    gpsStatusListener = new GpsStatus.Listener() {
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

	                GpsStatus status = locationManager.getGpsStatus(null);
	                Iterable<GpsSatellite> sats = status.getSatellites();
	                int Satellites = 0;
	                for (GpsSatellite sat : sats) 
	                {
	                	if (sat.usedInFix()) Satellites++;
	                }
	                
	                strGPSStatus = getString(R.string.main_app_satellites) + " " + Integer.toString(Satellites);

	                if (!bGPS_OK && Satellites>0) DistIndex=-100;

	                bGPS_OK = (Satellites>0);

	        	           break;
	           }
	        }
	     };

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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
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


	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Menu items are ignored while the point parser is busy
		boolean bProc = !XmlPullParsing.Busy;
		if (bProc)
			switch (item.getItemId()) {
			case 0: {
				OpenRouteMenu(2);
			}
				break;

			case 1: {
				// Select point
				XmlPullParsing.currentLat = currentLat;
				XmlPullParsing.currentLng = currentLng;

				XmlPullParsing.CurrentTargetIndex = CurrentTarget;
				bFollowUp = false;

				Intent intentPoints = new Intent(this,
						SelectPointActivity.class);
				intentPoints.putExtra("Mode", 10);
				intentPoints.putExtra("Sel", CurrentTarget);
				startActivityForResult(intentPoints, REQUEST_CODE);

			}
				break;

			case 2: {
				CurrentPointCount = XmlPullParsing.GetSize();
				Intent intentMap = new Intent(this, SelectPointActivity.class);
				intentMap.putExtra("Mode", 16);
				intentMap.putExtra("Sel", CurrentTarget);
				startActivityForResult(intentMap, REQUEST_CODE);

			}
				break;

			case 3: {
				ShowShareLocationMenu();

			}
				break;

			case 4: {
				ShowSettings();

			}
				break;
			case 5: {
				if (isNetworkAvailable()) {

					Intent intentPoints = new Intent(this,
							SelectPointActivity.class);
					intentPoints.putExtra("Mode", 14);
					startActivityForResult(intentPoints, REQUEST_CODE);
				} else
					ShowHelpSource(0);

			}
				break;
			case 6: {
				String Info = getString(R.string.main_app_about);
				Info = Info.replace("($ver)", Common.AppVer);

				if (!bACESource)
					Info += SourceCheck() ? "" : " (Invalid Inst)";

				if (Settings.IsDemo)
					Info += "\n" + getString(R.string.main_demo);

				if (bACESource)
					Info += "\nCopyright Sample Works";

				Settings.ShowDialogOK(this, getString(org.talvitia.openal.R.string.app_name) + "\n"
						+ Info, getString(R.string.app_ok));
			}
				break;
			case 7: {
				SendMessageToTransport(1, "init");
			}
				break;
			case 8: {
				OpenRouteMenu(1);

			}
				break;
			}
		return bProc;
	}

	private void ShowSettings() {

		bFollowUp = false;

		bGeocoderOK = isNetworkAvailable();
		{
			Intent intentSett = new Intent(this, SelectPointActivity.class);
			intentSett.putExtra("Mode", 11);
			intentSett.putExtra("Sel", CurrentTarget);
			startActivityForResult(intentSett, REQUEST_CODE);
		}

	}

	private void SendMessage() {

		String To = XmlPullParsing.MessageFrom;
		if (To.length() == 0)
			To = Settings.WatchPeerName;
		if (To.length() == 0) {
			say(getString(R.string.unavailable));
		} else {
			Common.SendMessage(To, VoiceParCache, this, onCloudResponseListener);

		}
	}

	private void sendSMS() {
		String message = "https://maps.google.com/maps?" + "q="
				+ Double.toString(currentLat) + "," + Double.toString(currentLng);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String SMS = Settings.SMS;

		if (SMS.length() > 0) {
			PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(
					this, MainActivity.class), 0);
			SmsManager sms = SmsManager.getDefault();
			sms.sendTextMessage(SMS, null, message, pi, null);
			Common.toastMessage(getString(R.string.app_sentsms));
		} else {
			Common.toastMessage(getString(R.string.app_missingsms));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mLastExitTime = 0;

		if (sersorrunningA)
			sensorService.registerListener(mySensorEventListenerA,
					mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);

	}

	@Override
	public void onPause() {
		super.onPause();
		if (mStartRecording) {
			PlaySound(soundID_rec_stop);
			mStartRecording = false;
			onRecord(mStartRecording);
		}

		if (mRecorder != null) {
			mRecorder.release();
			mRecorder = null;
		}

		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}

	}
	
	
	  // data z brouzdani a openresult
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		  bFollowUp=true;
		  
		  Log.e("--Main.ret--", Integer.toString(resultCode));
		  
		  if (resultCode == 0){	// negativni odpoved na message 
			  if (XmlPullParsing.CurrentRoute.length() == 0 && XmlPullParsing.GetSize() == 0){
				  XmlPullParsing.CleanRoute();
				  PointText.setText("");
				  RouteText.setText("");
			  }
		  }
		  
		  if (resultCode == 3){
			  if (data.hasExtra("SelFile")){
			   	 Settings.MapTiles = false; 
				 Settings.RouteRecalc = false;
				 FileToOpen = data.getExtras().getString("SelFile");

				 AfterSave = AFTER_SAVE_OPEN;
				 
				 if (data.hasExtra("AsDb")){
					 IsDatabase = data.getExtras().getInt("AsDb");
				 }
				 
				 if (Settings.IsDemo)
					 bShowDemoOnOpenRoute=true;
				 
				 SaveCurrentRoute(true, true);
				 
				 boolean OpenNew = false;
				 if (data.hasExtra("newdata")){ // indicator from new datazone
					 OpenNew = true;
				 }
				 
				 if (!OpenNew)
					 Common.toastMessage((IsDatabase == 1 ? getString(R.string.mess_db_opened, FileToOpen) : getString(R.string.mess_rt_opened, FileToOpen)));	 
			}
		  }else if (resultCode == 4){
			  if (data.hasExtra("SelFile")){
					 String SelFileCommand = data.getExtras().getString("SelFile");
					 if (SelFileCommand.length() == 0)
						CloseRoute(true);
			 }
		  }else if (resultCode == 5){
			  if (Settings.IsDemo && (XmlPullParsing.GetSize() > 30)) {
				  ShowDemoDialog();
				  return;
			  }
			  
			  if (data.hasExtra("Sel")) {
					 OpenPointEdit(data.getExtras().getInt("Sel"));
			  }
		  }else if (resultCode == 8){ // novy datazone
			  if (data.hasExtra("Name")) {
				  String NewName = data.getExtras().getString("Name");
				  if (NewName.length() > 0){
					  int dbflag = data.getExtras().getInt("DB");
					  CreateNewData(NewName, "", dbflag);
					  Common.toastMessage((dbflag == 1 ? getString(R.string.mess_db_created, NewName) : getString(R.string.mess_rt_created, NewName)));	 
				  }
			  }
		  }

		  if (resultCode == 10){		// save as
			  if (data.hasExtra("SelFile")) {
				  String File1 = data.getExtras().getString("SelFile");
				  if (File1.equals(XmlPullParsing.CurrentRoute)){
					  AfterSave = AFTER_SAVE_SAVEAS;
					  FileToOpen =  File1;   	
					  if (Settings.IsDemo)
						  bShowDemoOnOpenRoute=true;
					  SaveCurrentRoute(true, true);
				  }
			  }
		  }else if(resultCode == 99){  // auth
				if (data.hasExtra("AuthRet")) {
					String AuthRet = data.getExtras().getString("AuthRet");
					AuthRet = AuthRet.toUpperCase();
					String AuthID=getDeviceID();
					String AuthMessage = getString(R.string.demomode);
					if (AuthRet.contentEquals(AuthID)) {
						AuthMessage = getString(R.string.authdone);
						Settings.IsDemo = false;
						SharedPreferences.Editor edit = preferences.edit();
						edit.putString("Auth", AuthRet);
						edit.commit();
					}else{
						setTitle("DotWalker");		
					} 
					Common.toastMessage(AuthMessage);
				}
				sendRequest_Ver();
			}else{
		  
				if (resultCode == 27){ 
					if (data.hasExtra("Sel")) {
						int Sel = data.getExtras().getInt("Sel");	
					  	ShowHelpSource(Sel);
					}
				 }	
				if (resultCode == 1027){ 		// test existice bodu pro lookaround
					if (data.hasExtra("Sel")) {
						int Sel = data.getExtras().getInt("Sel");	
						if (Sel == -1)
							SetCompassMode(4);
						else{
							LookAroundPoint = data.getExtras().getInt("Sel");
							CurrentTarget = LookAroundPoint;
							TargetMode = CurrentTarget;
							String PointTitle="";
							try{
								PointTitle = XmlPullParsing.GetPointTitle(CurrentTarget);
							}catch(Exception ex){}
							
							// tts reporting
							if(bGPS_OK || isNetLocation){
								CheckPosition();
								say(getString(R.string.main_selected) + " " + PointTitle + ", " +  Common.GetDistanceInfo(CurrentDistance,	true, false));
							}else
								say(getString(R.string.main_selected) + " " + PointTitle);
							
							
							RouteText.setText(strRouteInfo+ " " + getString(R.string.main_point)+" "+ Integer.toString(CurrentTarget+1) );
							PointText.setText(PointTitle);
						}
					}
				 }
				if (resultCode == 28){ 
					if (data.hasExtra("Sel")) {
						int SelCom = data.getExtras().getInt("Sel");	
					  	switch(SelCom){
					  		case 7: 
					  			DeleteTile(false);
					  			break;
					  		case 8: 
					  			DeleteTile(true);
					  			break;
					  		case 1: 
					  		  	ShowPointOnMap();
					  			break;
					  		case 2: 
					  			ShowRouteOnMap();
					  			break;
					  		case 3:
					  			XmlPullParsing.currentLat = currentLat;
								XmlPullParsing.currentLng = currentLng;
							  Intent LaunchIntent = new Intent(this, OpenStreetActivity.class);
							  startActivityForResult(LaunchIntent, 0);	
					  			break;
					  		case 4: 
					  			Intent intent_TargetSingle = new Intent(this, SelectPointActivity.class);
					  			intent_TargetSingle.putExtra("Mode", 19);
					  			startActivityForResult(intent_TargetSingle, REQUEST_CODE);
					  			break;
					  		case 100:	// TileMap Aktualizace TileMap
					  			if(currentLat != 0){
					  				Settings.RouteBeforeTile = RouteName;
					  				Settings.IsDatabaseBeforeTile = IsDatabase;
					  				CloseRoute(false);
					  				UpdateTile();
					  				Settings.LoadDataSet(5);
					  			}else
					  				Common.toastMessage(getString(R.string.app_no_location));
					  			break;
					  		case 101:	// sanity pro tiles
					  			if(Settings.RouteBeforeTile.length() > 0 && !Settings.RouteBeforeTile.contains("_map_tiles")){
					  				FileToOpen = Settings.RouteBeforeTile;
					  				IsDatabase = Settings.IsDatabaseBeforeTile;
					  				ActionOnTimer = 6;
					  			}else{
					  				CloseRoute(false);	// fix na vymazane tiles
					  			}
					  			break;
					  	}
					}
				 }else{	
					 if (resultCode == 1028 && data.hasExtra("Sel")) {
						 if (data.getExtras().getInt("Sel") > -1) {	// je dost bodu k hledani
							 DataService SeekDataTask = new DataService("seek", onResponseListener);
							 SeekDataTask.execute();
						 }
					 }	
					 
					 if (resultCode == 1029 && data.hasExtra("Sel")) {
						 if (data.getExtras().getInt("Sel") > -1) {	// je dost bodu k hledani
							 Settings.MapTiles = false; // close TileMaps on open
							 bOnSearchPointFromTiles = true;
							 int Sel = data.getExtras().getInt("Sel");	
							 int PtIndex = XmlPullParsing.POI_Points.get(Sel).Index;
							 String Data = XmlPullParsing.POI_Points.get(Sel).Data; 
							 Data = "_map_tiles/" + Data;
							 File TileRouteFile = new File (Environment.getExternalStorageDirectory().getAbsolutePath()+ "/DotWalker/" + Data);
							 if (TileRouteFile.exists()){
				  					PointInTile = PtIndex;
				  					FileToOpen = Data;
				  					ActionOnTimer = 6;
				  				}
						 }
					 }	 
					if (resultCode == 26){ 
						ShowDemoDialog();	
					}	
					if (resultCode == 23){ 
						if (data.hasExtra("Sel")) {
							strModeInfo = getString(R.string.main_nearest);
							head_hist[3] = 0.0;
							head_hist[2] = 0.0;
							head_hist[1] = 0.0;
							head_hist[0] = 0.0;
							int ModeOpt= data.getExtras().getInt("Sel");

							Settings.LookWedge=Common.NearViewVal[ModeOpt];
							Settings.SaveDataSetValue(25, Settings.LookWedge);
							
							if (Settings.LookWedge > 0){
								strModeInfo +=  " " + Common.NearViewLabel(Settings.LookWedge);
								Button_NearestMode.setContentDescription( getString(R.string.main_button_nearest) + " " + Common.NearViewLabel(Settings.LookWedge) + " " + getString(R.string.compassedit_view));	
							}else{
								Button_NearestMode.setContentDescription( getString(R.string.main_button_nearest));	
							}
							
							if(bGPS_OK || isNetLocation){
								if (Settings.LookWedge > 0)
									LookAroundPoint = 1;
								CheckPosition();
								if (CurrentTarget > -1){
									say(XmlPullParsing.GetPointTitle(CurrentTarget) + ", "
									+  Common.GetDistanceInfo(CurrentDistance,	true, false));
								}
							}
							
							RouteText.setText(strRouteInfo+ "-" + strModeInfo);
						}		
					}
					if (resultCode == 22){ 
						Log.e("RET.RT", "XXXXXXXXX");
						if (data.hasExtra("Sel"))
							SetRouteModeOption(data.getExtras().getInt("Sel"));
					}
					if (resultCode == 14){ 
						if (data.hasExtra("Sel")) {
							Intent intent_TargetSingle = new Intent(this, SelectPointActivity.class);
							intent_TargetSingle.putExtra("Mode", 1);
							intent_TargetSingle.putExtra("Sel", CurrentTarget);
				 			startActivityForResult(intent_TargetSingle, REQUEST_CODE);
						}
					}
					if (resultCode == 15){ 
						if (Settings.IsDemo) {
							ShowDemoDialog();
							return;
						}
						if (data.hasExtra("Sel")) {
					 		Intent intent_TargetSingle = new Intent(this, SelectPointActivity.class);
							intent_TargetSingle.putExtra("Mode", 4);
							intent_TargetSingle.putExtra("Sel", CurrentTarget);
						 	startActivityForResult(intent_TargetSingle, REQUEST_CODE);
						}	
					}
					if (resultCode == 16){ 
						XmlPullParsing.UpdateLayers();
						strRouteInfo = XmlPullParsing.CurrentRoute +  "("+String.valueOf(XmlPullParsing.WatchedPointsSize) + ")";
						RouteText.setText(strRouteInfo+ "-" + strModeInfo);
						Common.toastMessage(getString(R.string.main_selected)+ " " + Integer.toString(XmlPullParsing.WatchedPointsSize));		
					}
					if ((resultCode == 17) || (resultCode == 70)){ 	
						if (data.hasExtra("NavigFile")) {
							Settings.MapTiles = false;
							String NavFile= data.getExtras().getString("NavigFile");
														
							if (NavFile.length() == 0){
								// konec s updatem
								strRouteInfo = XmlPullParsing.CurrentRoute +  "("+String.valueOf(XmlPullParsing.GetSize()) + ")";
								RouteText.setText(strRouteInfo+ "-" + strModeInfo);
								String Mess = getString(R.string.app_pointsadded);
								Common.toastMessage(Mess.replace("%1", String.valueOf(XmlPullParsing.GetSize()-CurrentPointCount)));
								return;
							}else if (NavFile.equals("update")){
								strRouteInfo = XmlPullParsing.CurrentRoute +  "("+String.valueOf(XmlPullParsing.GetSize()) + ")";
								 bOnRoute = false; // asi nebude treba
								 TimerCallCnt = 5; 
								 ActionOnTimer = 12;
								 return;
							}else{
								if (resultCode == 70) // test osm dat
									IsDatabase = 1;
								if (resultCode == 17){ // test googl dat
									Settings.RouteRecalc = true;
									IsDatabase = 0;
								}
								FileToOpen = NavFile;
			 					AfterSave = AFTER_SAVE_OPEN;
								SaveCurrentRoute(true, true);
							}
						}
					}
					if (resultCode == 71){	// open osm xml from filebrowser
						if (data.hasExtra("OSMFile")) {
							Settings.MapTiles = false;
							String OsmFile = data.getExtras().getString("OSMFile");
		 					if (OsmFile.length() == 0){
								// konec s updatem
								strRouteInfo = XmlPullParsing.CurrentRoute +  "("+String.valueOf(XmlPullParsing.GetSize()) + ")";
								RouteText.setText(strRouteInfo+ "-" + strModeInfo);
								String Mess = getString(R.string.app_pointsadded);
								Common.toastMessage(Mess.replace("%1", String.valueOf(XmlPullParsing.GetSize()-CurrentPointCount)));
							}else{
								IsDatabase = 1;
								FileToOpen = OsmFile;
								AfterSave = AFTER_SAVE_OPEN;
								XmlPullParsing.Dirty = false;
		 						SaveCurrentRoute(false, true);	// dat pozor na falesne volani data
							}
						}
					}
					
					if (resultCode == 20){ 			// navrat po nastaveni
						if (data.hasExtra("Sel")) {
							Settings.OnSettingsDone(TargetMode, bOnRoute);
							ApplyPreferences();
						}
					}
					if (resultCode == 21 &&  SwipeSel==6){ 		// reset kolecka ve swpie
						PointText.setText(GetCounters());
					}
					if (resultCode == 80){			// navrat z watch mode edit
						if (data.hasExtra("Sel")) {
							SetCompassMode(data.getExtras().getInt("Sel"));
						}
					}
					if (resultCode == 30){			// navrat z geocube slozky
						
						Toast.makeText(getApplicationContext(), "Bod z mapy"+ ".entry" , Toast.LENGTH_LONG).show();
						if (data.hasExtra("GX")) {
							double  mGX= data.getExtras().getDouble("GX");
							double mGY= data.getExtras().getDouble("GY");
								
							Toast.makeText(getApplicationContext(), "Bod z mapy"+ " " +nf.format(mGX) + " " + nf.format(mGY), Toast.LENGTH_LONG).show();	
						}
					}else if ((resultCode == 50) || XmlPullParsing.RefreshRoutes){ 	// update z cteni dat nebo rebuild aktualni trasy	
						Log.e("RefreshRoutes(50) ", " route");	
						
						XmlPullParsing.RefreshRoutes = false;
						
						if (bOnRoute && (XmlPullParsing.GetSize() > 0)  && !XmlPullParsing.Busy){
							SavedTarget = -1;
							TargetMode = -1;
							CurrentTarget = 0;	
						}
						
						RouteName = XmlPullParsing.CurrentRoute;
						
						if ("".equals(RouteName) && (XmlPullParsing.GetSize() > 0 ))
							XmlPullParsing.EmptyData = true;
						
						strRouteInfo = RouteName  +  "("+String.valueOf(XmlPullParsing.GetSize()) + ")";
						RouteText.setText(strRouteInfo+ "-" + strModeInfo);
						PointText.setText("");
						
						if (resultCode == 50)
							if (!XmlPullParsing.EmptyData && data.hasExtra("SaveData")){
								SaveCurrentRoute(false, true);
							}
					}else{
						if (resultCode == 6 || resultCode == 9){ 
							
							if (data.hasExtra("Sel")) {
								int SelPoint = data.getExtras().getInt("Sel");	
								if (SelPoint > -1){
									if (Settings.MapTiles){
										Settings.MapTiles = false; // close TileMaps on compass
										XmlPullParsing.IsDatabase = true;
										Settings.GetCurrentSet(-1);	// reload actual layer 
										ApplyPreferences();
										Common.toastMessage(getString(R.string.map_tiles) + " " + getString(R.string.setting_off));	 
									}
									bOnRoute = false;
									if (data.hasExtra("RouteDest"))
										bOnRoute = data.getExtras().getBoolean("RouteDest");
									SetTargetPoint(SelPoint);
								}
							}else
								bOnRoute = false;	// pro kompas i ve swipe, kdyz se klikne na zpet 
							
							if (data.hasExtra("Update")){	// update sidebaru
								if (data.getExtras().getBoolean("Update")){
									strRouteInfo = RouteName  +  "("+String.valueOf(XmlPullParsing.GetSize()) + ")";
									RouteText.setText(strRouteInfo+ "-" + strModeInfo);
								}	
							}	
							
						}else if (resultCode == 7){ 	// ze swipu
							if (data.hasExtra("Sel")) {
								int SelCom = data.getExtras().getInt("Sel");
								switch(SelCom){
									case 2: 
										DispatchCommand(11);	// notes
							 			break;
									case 3: 	// record
										String SoundFileName = XmlPullParsing.GetRecord(CurrentTarget);
								    	if (SoundFileName.length() > 0){
												Intent LaunchIntent = new Intent(this, TextInfo.class);
												LaunchIntent.putExtra("Data",  Common.GetAudioPath()+"/"+SoundFileName+".3gp");
												LaunchIntent.putExtra("Type", 12);	// audio/record
												LaunchIntent.putExtra("Title", getString(R.string.openroute_record));
												startActivity(LaunchIntent);
										}	
							 			break;
									case 4: 
										if (bOnRoute)	// point, route
											ShowRouteOnMap();
										else
											ShowPointOnMap();
										break;
									case 5: 	// set current
										Intent intent_RunSet = new Intent(this, SelectPointActivity.class);
										intent_RunSet.putExtra("Mode", 33);
										startActivityForResult(intent_RunSet, REQUEST_CODE);	// nastavi setcurrent v seznamu
							 			break;
									case 6: 
										String MediaFileName = XmlPullParsing.DataPath + "/" + XmlPullParsing.Point_Media.get(CurrentTarget).toString();
										OpenMedia(MediaFileName);
										
							 			break;
									case 7: 
										RouteText.setText("commm "+ Integer.toString(CurrentTarget));
							 			break;
									case 8: 
										Intent intent1 = new Intent(this, CompassActivity.class);
										intent1.putExtra("Point_Name", XmlPullParsing.GetPointTitle(CurrentTarget));
										intent1.putExtra("DataFile", ""); 
										intent1.putExtra("Point_Index", CurrentTarget);
										startActivityForResult(intent1, REQUEST_CODE);
							 			break;
									case 9: 
										DispatchCommand(13);	//area 
							 			break;
									case 10: 		// send sms o pozici
							 			
							 			Dialog dialog = new Dialog(this);
										dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
										dialog.setContentView(R.layout.dialog_yes_no);
										TextView text = (TextView) dialog.findViewById(R.id.text);
										text.setTextSize(Settings.TextSize);
										text.setText(getString(R.string.main_query_sendSMS));
										Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonYes);
										dialogButton.setTextSize(Settings.TextSize);
												 
										dialogButton.setOnClickListener(new View.OnClickListener() {
											public void onClick(View v) {
												dialog.dismiss();
												sendSMS();
											}
										});
										Button dialogButton1 = (Button) dialog.findViewById(R.id.dialogButtonNo);
										dialogButton1.setTextSize(Settings.TextSize);
												 
										dialogButton1.setOnClickListener(new View.OnClickListener() {
											public void onClick(View v) {
												dialog.dismiss();
											}
										});
										dialog.show();
								
							 			break;	
									case 11: 		// watc mode 
										Settings.WatchMessage = "";
										RequestPeerLocation();								
										break;
								}
							}	
						} else if (resultCode == 12){ 
							SaveCurrentRoute(false, true);
						}else if (resultCode == 13){ 	// update sidebaru
							if (data.hasExtra("Sel")) {
								int SelCount= data.getExtras().getInt("Sel");
								Common.toastMessage(getString(R.string.main_selected)+ " " + Integer.toString(SelCount));
								strRouteInfo = RouteName  +  "("+String.valueOf(SelCount) + ")";
								RouteText.setText(strRouteInfo+ "-" + strModeInfo);
							}else{
								strRouteInfo = RouteName  +  "("+String.valueOf(XmlPullParsing.GetSize()) + ")";
								RouteText.setText(strRouteInfo+ "-" + strModeInfo);
							}
						}else
							ApplyPreferences();
					}
				}
			}
		}
	
	private void ShowPointOnMap() {
		Intent LaunchIntent = new Intent(this, MapActivity.class);
		LaunchIntent.putExtra("Mode", 1);

		if ((XmlPullParsing.GetSize() > 0) && (CurrentTarget > -1)) {
			Common.Target = CurrentTarget;
			LaunchIntent.putExtra("GpX", (int) (XmlPullParsing.Point_Lat.get(CurrentTarget) * 1E6));
			LaunchIntent.putExtra("GpY", (int) (XmlPullParsing.Point_Lng.get(CurrentTarget) * 1E6));
		} else {
			LaunchIntent.putExtra("GpX", (int) (currentLat * 1E6));
			LaunchIntent.putExtra("GpY", (int) (currentLng * 1E6));
		}
		
		LaunchIntent.putExtra("GpX0", (int) (currentLat * 1E6));
		LaunchIntent.putExtra("GpY0", (int) (currentLng * 1E6));
		
		startActivity(LaunchIntent);
	}
	
	private void ShowRouteOnMap() {
		Common.Target = CurrentTarget;
		Intent LaunchIntent = new Intent(this, MapActivity.class);
		LaunchIntent.putExtra("Mode", 2);

		LaunchIntent.putExtra("GpX", 0);
		LaunchIntent.putExtra("GpY", 0);
		LaunchIntent.putExtra("GpX0", 0);
		LaunchIntent.putExtra("GpY0", 0);
		
		startActivity(LaunchIntent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			if (bCompassMode) {
				if (SayApproach == 2) /* After arrival close compass and show a toast. */
					CloseCompass(true);
				else
					/* Otherwise close compass silently. */
					CloseCompass(false);
				
				return true;
			}
			
			if ((XmlPullParsing.Dirty) && (XmlPullParsing.PointsSize > 0)) {
				AfterSave = AFTER_SAVE_EXIT;
				SaveCurrentRoute(true, false);
				return true;
			}
			else {
						
				// double tap back button to exit
				if ((mLastExitTime > 0) && (SystemClock.elapsedRealtime() - mLastExitTime) > 2000)
					mLastExitTime = 0;
				
				if (mLastExitTime == 0)
				{
					Common.toastMessage(getString(R.string.app_exit_message));
					mLastExitTime = SystemClock.elapsedRealtime();
					return true;
				}
				
				// delete the current route if its data file is empty
				
				if (XmlPullParsing.PointsSize == 0)
				{
					File file = new File(XmlPullParsing.DataFile);
					if ((file.length() == 0) && (XmlPullParsing.CurrentRoute.length() > 0))
					{
						XmlPullParsing.DeleteRoute(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DotWalker/" + XmlPullParsing.CurrentRoute);
					}
				}
				
				// if the route recorder is running then save the recording
				if (RouteRecord.Enabled)
				{
					try
					{
						RouteRecord.AddLastPointAddress();
						RouteRecord.SaveRecord("");
					}
					catch(Exception e)
					{
					}
				}			
			}
		}
		else {
			
			int i = 0;
			for (Integer key : Settings.KeyCode)
			{
				if (key == keyCode)
				{
					DispatchCommand(Settings.KeyCommand.get(i));
					return true;
				}
				i++;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			case R.id.imagebutton_selpoint : {
				SetSelPointMode();
				break;
			}
			case R.id.imagebutton_compassmode : {
				Intent intent_RunApp = new Intent(this, SelectPointActivity.class);
				intent_RunApp.putExtra("Mode", 8);
				intent_RunApp.putExtra("Sel", 0);
				startActivityForResult(intent_RunApp, REQUEST_CODE);
				break;
			}
			case R.id.imagebutton_RunApp : {
				Intent intent_RunApp = new Intent(this, SelectPointActivity.class);
				intent_RunApp.putExtra("Mode", 3);
				intent_RunApp.putExtra("Sel", CurrentTarget);
				startActivityForResult(intent_RunApp, REQUEST_CODE);
				break;
			}
			case R.id.imageButton_EditPoints : {
				SetRouteMode();
				s3dTimeSlice = -1;
				break;
			}
			case R.id.imagebutton_Target : {
				SetNearestMode();
				s3dTimeSlice = -1;
				break;
			}
			case R.id.imagebutton_Compass_LookAround : {
				if (LookAroundPoint > -1) {
					float ga = 0;
					Location targetLocation = new Location("");
					targetLocation.setLatitude(targetLat);
					targetLocation.setLongitude(targetLng);

					Location n2location = new Location("");
					n2location.setLatitude(currentLat);
					n2location.setLongitude(currentLng);

					ga = n2location.bearingTo(targetLocation);
					if (ga<0) ga+=360; 
		
					// look through points and find those in looking direction
					XmlPullParsing.POI_Points.clear();
					for (int i = 0; i < XmlPullParsing.GetSizeAllowed(); i++) {
						if (d_lookaround.get(i)) {
							targetLocation.setLatitude((double) XmlPullParsing.GetLat(i));
							targetLocation.setLongitude((double) XmlPullParsing.GetLng(i));
							ga = n2location.bearingTo(targetLocation);
							if (ga<0) ga+=360; 
							
							if (Math.abs(ga - azimuth) < 20) {
								XmlPullParsing.AddPointEntry("", "", "",
										XmlPullParsing.GetLat(i),
										XmlPullParsing.GetLng(i),
										calculateDistance(XmlPullParsing.GetLat(i), XmlPullParsing.GetLng(i), currentLat, currentLng),
										i, "" , "");
							}
						}
					}
					if (XmlPullParsing.POI_Points.size() > 0) {
						bCompassMode = false;
						setTitle(getString(org.talvitia.openal.R.string.app_name));
						Flipper.showPrevious();
						SayApproach = 0;
						XmlPullParsing.SortPointEntries(); // sort found points
						Intent intentPoints = new Intent(this, SelectPointActivity.class);
						intentPoints.putExtra("Mode", 27);
						startActivityForResult(intentPoints, REQUEST_CODE);
					} else {
						Common.toastMessage(getString( R.string.main_nopoints));
					}

				} else {
					Common.toastMessage(getString( R.string.main_nopoints));
				}

				break;
				
			}
			default :
		}
	}

	
	private void SetHeadingInfo(float CompassAzimuth) {				
		
		double DataLat = 0.0;
		double DataLng = 0.0;

		if ((SwipeSel == 4) || (SwipeSel == 6) || (SwipeSel == 7) || (SwipeSel == 8))
			return;

		if ((CurrentTarget > -1) && (CurrentTarget < XmlPullParsing.GetSize())) {
			DataLat = (double) XmlPullParsing.GetLat(CurrentTarget);
			DataLng = (double) XmlPullParsing.GetLng(CurrentTarget);
		}

		if ((currentLat == 0) || (currentLng == 0) || (DataLat == 0) || (DataLng == 0))
			return;

		float Azimuth = (float) (CompassAzimuth - geoField
					.getDeclination());

		Location targetLocation = new Location("");
		Location N2location = new Location("");

		N2location.setLatitude(currentLat);
		N2location.setLongitude(currentLng);

		targetLocation.setLatitude(DataLat);
		targetLocation.setLongitude(DataLng);
		float BearingNext = N2location.bearingTo(targetLocation);

		if (BearingNext < 0) {
			BearingNext = 360 + BearingNext;
		}
		
		int compass_hourdial = Common
					.HourFromHeading(BearingNext - Azimuth, false);

		sHeadingCompass = " " + getString(R.string.compass_compass) + ":" + Integer.toString(compass_hourdial);

		return;
	}

	
	private String GetHeading(double DataLat, double DataLng) {
		String retVal = "";
	
		double CalcHeading = 0;
		this.strDbg = "";
		
		try
		{
		    if (histLat != 0) {
				int ret = 0;
				double BearingNext = Common.bearing(currentLat, currentLng, DataLat, DataLng);
	
				if ((CurrentBearing == 0) || (CurrentSpeed == 0))
					bStaticBearing = true;
				
				// Use current bearing 
				if (CurrentBearing > 0) {
					CalcHeading = CurrentBearing + 360 - (360 + BearingNext);
		
					ret = Common.HourFromHeading(CalcHeading, true);
				}
				
				// compare with the bearing of the last movement
				if (bStaticBearing)
				{
					if (NearestList.moveLat_prev != 0) {
						Common.staticBearing = Common.bearing(
								NearestList.moveLat_prev,
								NearestList.moveLng_prev,
								NearestList.moveLat,
								NearestList.moveLng);
						
						double CalcHeadingS = Common.staticBearing
								+ 360 - (360 + BearingNext);

						int ret1 = Common.HourFromHeading(CalcHeadingS, true);

						// neighbouring hours (also 12 and 1) count as a match
						boolean DirMatch = false;
						if (ret == ret1) {
							DirMatch = true;
						}
						else if (ret > 0) {
							int Diff = Math.abs(ret - ret1);
							if ((Diff < 2) || (Diff == 11))
								DirMatch = true;
						}
						
						if (DirMatch) {
							bStaticBearing = false;
							Common.staticBearing = 0;
						}
						else {
							ret = ret1;
							CalcHeading = CalcHeadingS;
						}
					}
				}
				
				if (ret > 0) {
					retVal = Common.GetHeadingString(ret);
				
					s3dHeading = CalcHeading;
					
					if (s3dHeading < 0)
						s3dHeading = 360+s3dHeading;
				}
			}
		}
		catch (Exception e)
		{
			strDbg=strDbg + "Heading error";
		}
		
	    return retVal;
	}

	private void UpdateCardinalDir()
	{
		try
		{	
		    if (histLat != 0) {
				double heading = Common.bearing(histLat, histLng, currentLat, currentLng);
				
				if (heading<0) heading+=360; 
				
				int c_index = (int)heading / 45;
				if (c_index == 8) {
					CardinalDirection = HeadingName.get(0);
				}
				else
					CardinalDirection = HeadingName.get(c_index);
			}
		}
		catch (Exception e)
		{
		}
				
	}

	private double AngleAtSegment(double a, double b, double c ) {
		  
		  double ang_cos = (a*a + b*b - c*c)/(2*a*b);
		  double angle = Math.toDegrees(Math.acos(ang_cos));
		  return angle;
	}
	
	private void CheckPosition( )
	{
        double  Distance = 0;
        double  Distance_Ref;
        int NearestPoint = 0;
        sIntersection="";
    	Distance_Ref = DIST_MAX ; //initial big distance
    	String sOnSite = "";
		strDbg = "";
		strCurrentSpeed = nf_kmh.format( (CurrentSpeed*3600)/1000 ) + " km/h";
        
    	UpdateGPSIfo();
    	if(UpdateVoiceSpeakingStatus()==true) return;
        // Check if there is anything to check for direction and distance
    	if(XmlPullParsing.GetSize()==0) return;
    	if(TargetMode==-1) //heading and distance to nearest point 
    	{
    		if(Settings.LookWedge>0)
    		{
    			PointsInWedge(false);
    			return;
    		}
        	//find nearest point
    		for (int i = 0; i < XmlPullParsing.GetSizeAllowed(); i++) { 
    			if(XmlPullParsing.GetEnabled(i)<2) continue;
	      	   	Distance = calculateDistance(currentLat, currentLng, (double)XmlPullParsing.GetLat(i),(double)XmlPullParsing.GetLng(i));
	           	if(Distance<Distance_Ref){ 
	      	   		Distance_Ref = Distance; 
	      	   		NearestPoint = i;
	      	   		CurrentTarget = i;
	            } 
	        }
    		if(CurrentTarget==-1) return;
           
	        if(XmlPullParsing.GetSizeAllowed()>0)
	        {
	        	  //get heading to Dest
				sHeading = GetHeading(XmlPullParsing.GetLat(CurrentTarget),XmlPullParsing.GetLng(CurrentTarget));
				if(SavedTarget==-1 || (SavedTarget!=CurrentTarget && Distance_Ref>1*POINT_ENTRY_DIST))
	        	{
	        		//new target...
	        		DistIndex = -100;
	        		RedirectEvent(CurrentTarget,Distance_Ref, sHeading,sIntersection);
					SavedTarget = CurrentTarget;
	        	}
	        }
	  }
      //target set and route nav
  	else
  	{
      			
  			boolean InitStep = false;
  			double DistLocToN = 0;
  			double DistLocToN1 = 0;
  			double DistLocToN_1 = 0;
  			double DistNtoN1 = 0;
  			double DistNtoN_1 = 0;
  			double DistLocToN2 = 0;
  			double DistN1toN2 = 0;
  			double AngleNtoN1 = 0;
  			double AngleNtoN_1 = 0;
  			double AngleN1toN2 = 0;
  			int N1 = 0,N_1 = 0,N2 = 0;
  			if(bOnRoute==true) //look at closest point and see where to go
  			{
  			  if(RouteModeTarget == -1)
  			  {
  				  InitStep = true;
  				  LastDistanceToTarget = DIST_MAX;
  				  LeaveTarget =0;
  			  }
  			  DistanceToTarget = DIST_MAX;
  			  for (int i = 0; i < XmlPullParsing.GetSizeAllowed(); i++) { 
			      	 if(XmlPullParsing.GetEnabled(i)<2) continue;
			      	 Distance = calculateDistance(currentLat, currentLng, (double)XmlPullParsing.GetLat(i),(double)XmlPullParsing.GetLng(i));
			      	 if(Distance<DistanceToTarget){ 
			      	 	DistanceToTarget = Distance; 
			      	 	RouteModeTarget = i;
			      	 }
			}
  			if(RouteModeTarget == -1) return;
  			if(RouteModeTarget < RouteDestination) //going up the route
	  	  	{   
  				//always previous or next 
  				N1 = RouteModeTarget + 1; 
  				if(N1>XmlPullParsing.GetSizeAllowed()-1) return;
  				DistLocToN1 = calculateDistance(currentLat, currentLng, (double)XmlPullParsing.GetLat(N1),(double)XmlPullParsing.GetLng(N1));
  		    	DistNtoN1 = calculateDistance((double)XmlPullParsing.GetLat(RouteModeTarget),(double)XmlPullParsing.GetLng(RouteModeTarget), (double)XmlPullParsing.GetLat(N1),(double)XmlPullParsing.GetLng(N1));
  		    	DistLocToN = DistanceToTarget;
  				AngleNtoN1 = AngleAtSegment(DistLocToN,DistLocToN1,DistNtoN1);
  	    
  				//check if we are not passing by the road to end we need to do this 
  				N_1 = RouteModeTarget - 1; 
  				if(N_1>-1) 
  				{
  					DistLocToN_1 = calculateDistance(currentLat, currentLng, (double)XmlPullParsing.GetLat(N_1),(double)XmlPullParsing.GetLng(N_1));
  			    	DistNtoN_1 = calculateDistance((double)XmlPullParsing.GetLat(RouteModeTarget),(double)XmlPullParsing.GetLng(RouteModeTarget), (double)XmlPullParsing.GetLat(N_1),(double)XmlPullParsing.GetLng(N_1));
  			    	AngleNtoN_1 = AngleAtSegment(DistLocToN,DistLocToN_1,DistNtoN_1);
  				}
  	    		//check also if there is no other turn on the route into next N+1 point 
  				N2 = RouteModeTarget + 2;
  				if(N2<XmlPullParsing.GetSizeAllowed()-1)
  				{
  					DistLocToN2 = calculateDistance(currentLat, currentLng, (double)XmlPullParsing.GetLat(N2),(double)XmlPullParsing.GetLng(N2));
  		    		DistN1toN2 = calculateDistance((double)XmlPullParsing.GetLat(N1),(double)XmlPullParsing.GetLng(N1), (double)XmlPullParsing.GetLat(N2),(double)XmlPullParsing.GetLng(N2));
  		    		AngleN1toN2 = AngleAtSegment(DistLocToN1,DistLocToN2,DistN1toN2);
  				}
  				//sometimes going to side (outside of wedge) we need unify that to none for comparisson. they are generally under 90 ...
  	    		if(AngleNtoN1<90) AngleNtoN1=0;
  			    if(AngleNtoN_1<90) AngleNtoN_1=0;
  			    if(AngleN1toN2<90) AngleN1toN2=0;   
  	    		//detect direction before or after we turn.... decide which line is closer to direction...
  	    		if(AngleNtoN1>AngleNtoN_1)
  	    		{
  	    			RouteModeTarget = N1;
  	    			DistanceToTarget = DistLocToN1;
  	    			//new check if we are not by accident already on next route if there is one
  	    			if(AngleN1toN2>AngleNtoN1)
  	    			{
  	    				RouteModeTarget = N2;
  	    				DistanceToTarget = DistLocToN2;
  	    			}
  	    		}
  	    		else
  	    		{
  	    			if(AngleN1toN2>AngleNtoN_1)
  	    			{
  	    				RouteModeTarget = N2;
  	    				DistanceToTarget = DistLocToN2;
  	    			}
  	    		}
	  		} 
	  		else if(RouteModeTarget > RouteDestination) //going down the route
	  		{
  				N1 = RouteModeTarget - 1; 
  				if(N1<0) return;
  				DistLocToN1 = calculateDistance(currentLat, currentLng, (double)XmlPullParsing.GetLat(N1),(double)XmlPullParsing.GetLng(N1));
  		    	DistNtoN1 = calculateDistance((double)XmlPullParsing.GetLat(RouteModeTarget),(double)XmlPullParsing.GetLng(RouteModeTarget), (double)XmlPullParsing.GetLat(N1),(double)XmlPullParsing.GetLng(N1));
  		    	DistLocToN = DistanceToTarget;
  				AngleNtoN1 = AngleAtSegment(DistLocToN,DistLocToN1,DistNtoN1);
  	    
  				//check if we are not passing by the road to end we need to do this 
  				N_1 = RouteModeTarget + 1; 
  				if(N_1<XmlPullParsing.GetSizeAllowed()-1) 
  				{
  					DistLocToN_1 = calculateDistance(currentLat, currentLng, (double)XmlPullParsing.GetLat(N_1),(double)XmlPullParsing.GetLng(N_1));
  					DistNtoN_1 = calculateDistance((double)XmlPullParsing.GetLat(RouteModeTarget),(double)XmlPullParsing.GetLng(RouteModeTarget), (double)XmlPullParsing.GetLat(N_1),(double)XmlPullParsing.GetLng(N_1));
  					AngleNtoN_1 = AngleAtSegment(DistLocToN,DistLocToN_1,DistNtoN_1);
  				}
  	    		//check also if there is no other turn on the route into next N-1 point 
  				N2 = RouteModeTarget - 2;
  				if(N2>-1)
  				{
  					DistLocToN2 = calculateDistance(currentLat, currentLng, (double)XmlPullParsing.GetLat(N2),(double)XmlPullParsing.GetLng(N2));
  					DistN1toN2 = calculateDistance((double)XmlPullParsing.GetLat(N1),(double)XmlPullParsing.GetLng(N1), (double)XmlPullParsing.GetLat(N2),(double)XmlPullParsing.GetLng(N2));
  					AngleN1toN2 = AngleAtSegment(DistLocToN1,DistLocToN2,DistN1toN2);
  				}
  				
  				//sometimes going to side (outside of wedge) we need unify that to none for comparisson. they are generally under 90 ...
  	    		if(AngleNtoN1<90) AngleNtoN1=0;
  			    if(AngleNtoN_1<90) AngleNtoN_1=0;
  			    if(AngleN1toN2<90) AngleN1toN2=0;   
  	    		//detect direction before or after we turn.... decide which line is closer to direction...
  	    		if(AngleNtoN1>AngleNtoN_1)
  	    		{
  	    			RouteModeTarget = N1;
  	    			DistanceToTarget = DistLocToN1;
  	    			//new check if we are not by accident already on next route if there is one
  	    			if(AngleN1toN2>AngleNtoN1)
  	    			{
  	    				RouteModeTarget = N2;
  	    				DistanceToTarget = DistLocToN2;
  	    			}
  	    		}
  	    		else
  	    		{
  	    			if(AngleN1toN2>AngleNtoN_1)
  	    			{
  	    				RouteModeTarget = N2;
  	    				DistanceToTarget = DistLocToN2;
  	    			}
  	    		}
	  		}
  			if(DistanceToTarget>LastDistanceToTarget) //we are getting away
  			{
  				LeaveTarget++; 
  				if(LeaveTarget>5) 
  				{
  					PlaySound(soundID_dir0);
  				}
  				if(LeaveTarget>7) 
  				{
  					LeaveTarget=0;
  					if(Settings.RouteRecalc && Settings.RouteType>-1)
  					{
  						bFollowUp = false;
  						bRecalcNavig = true;
  						NavigateTo("",XmlPullParsing.GetLat(RouteDestination),XmlPullParsing.GetLng(RouteDestination),Settings.RouteType,getString(R.string.route_recalc),XmlPullParsing.CurrentRoute);
  						return;
  					}
  				} 		
  			}
  			else
  				LeaveTarget=0;
  			
  			LastDistanceToTarget = DistanceToTarget;
  			//we have best approach target point for route to end
  			
  			CurrentTarget = RouteModeTarget;
  			TargetMode = CurrentTarget;
  			if(RouteDestination>RouteModeTarget) RouteModeDirection = 1;
  			else RouteModeDirection = -1;  //-1 down negative
  			
  			CurrentDistance = DistanceToTarget;
  			Common.Target = RouteModeTarget;
  			XmlPullParsing.GetPointTitle(CurrentTarget);
  			
  			sHeading = GetHeading(XmlPullParsing.GetLat(CurrentTarget),XmlPullParsing.GetLng(CurrentTarget));
			
  			//all is set, continue with generic orientation to point function
  			NearestPoint = CurrentTarget;
  			Distance_Ref = CurrentDistance;
  			if(SavedTarget!=RouteModeTarget)
        	{	//new target...
        		DistIndex = -100; //force approach alert
        		RedirectEvent(RouteModeTarget,DistanceToTarget, sHeading, "");
				SavedTarget = RouteModeTarget;
				LeaveTarget = 0;
	        }
  		  }
  		else
  		{
  			if(CurrentTarget >= XmlPullParsing.GetSizeAllowed()) return;
  			 NearestPoint = TargetMode;//user defined target point
  	         CurrentTarget = NearestPoint;
  	         
  	  		 double DataLat = XmlPullParsing.GetLat(CurrentTarget);
  	  		 double DataLng = XmlPullParsing.GetLng(CurrentTarget);
  	  		 
  	         Distance = calculateDistance(currentLat, currentLng, DataLat,DataLng);
  	         Distance_Ref = Distance;
  	      
  	         //heading
  	         sHeading = GetHeading(DataLat,DataLng);	  
  		}
	   }
  		
       XmlPullParsing.CurrentTargetIndex = CurrentTarget;
       CurrentDistance = Distance_Ref;

       if(XmlPullParsing.GetSize()>0)
       {
        //target set up here destination of compass
       	if(bOnRoute==false)
       	{
       		targetLat = XmlPullParsing.GetLat(NearestPoint);
	   		targetLng = XmlPullParsing.GetLng(NearestPoint);
       	}
       	else
       	{
       		if(RouteModeTarget > -1)
       		{
       			targetLat = XmlPullParsing.GetLat(RouteModeTarget);
	   			targetLng = XmlPullParsing.GetLng(RouteModeTarget);
       		}
       	}
       }
      
		if(bCompassMode)
		{
			myCompassView.SetLabelL2(strCurrentSpeed);
		}
		
		sPointIntersection="";
		sIntersection = IntersectionOnEvent(CurrentTarget);
		String sTarget = "";
		if(sPointIntersection.length()==0)
			sTarget = XmlPullParsing.GetPointTitle(CurrentTarget);
		else
			sTarget = sPointIntersection;
		
		//onsite is checked on the end of checking distance 
		GetApproachSteps(Distance_Ref,CurrentTarget);
		
		String sLine = "";
		switch(SwipeSel)
		{
			case 0: case 1: //Compass or default view with intersection info
				sOnSite = OnSiteCheck(NearestPoint,Distance_Ref);
				if(sHeading.length()>0 && sOnSite.length()>0) //a little cosmetic
					sHeading = sHeading + MessSep;
				
				sLine = sTarget+MessSep+Common.GetDistanceInfo(Distance_Ref,true,false)+MessSep+sHeading+sOnSite+strDbg;
				PostDisplayMessage(sLine);
			break;
			case 2: //description of current or nearest point
				PostDisplayMessage( XmlPullParsing.GetPointDesc(CurrentTarget) );
			break;
			case 4:
				PostDisplayMessage( GetRouteModeInfo(false) );
			break;
			case 6: PostDisplayMessage( GetCounters() ); break;
			case 7: 
				sLine = GetMoveInfo();
				PostDisplayMessage( sLine ); 
			break; 
			case 8: PostDisplayMessage( GetGPSInfo() ); break;
			default:
				sOnSite = OnSiteCheck(NearestPoint,Distance_Ref);
				if(sHeading.length()>0 && sOnSite.length()>0) //a little cosmetic
					sHeading = sHeading + MessSep;
				sLine = sTarget+MessSep+Common.GetDistanceInfo(Distance_Ref,true,false)+MessSep+sHeading+sOnSite+strDbg;
				PostDisplayMessage(sLine);
			break;
		}
	}
	
	private void RedirectEvent(int PointIndex,double Distance,String sHeading,String sIntersection)
	{
		//stack it into voice(but do not speak before routine) and sound main thread stuff (and bAddSpeech=true;)
		if(Settings.SayRedirectEvent)
		{
			String PointTitle = "";
			if(sIntersection.length()>0)
				PointTitle = sIntersection;
			else
				PointTitle = XmlPullParsing.GetPointTitle(PointIndex);
			String sRedirect = "";
			if(Settings.SayPointRedirAt==2)
				sRedirect = getString(R.string.main_redirected) + PointTitle +", "+Common.GetDistanceInfo(Distance,true,false)+", ";
			else
				sRedirect = getString(R.string.main_redirected) + getString(R.string.redirect_after) +" "+ Common.GetDistanceInfo(Distance,true,false)+", "+ PointTitle +", ";
					
			AddSpeechStr = sRedirect+sHeading;
			bAddSpeech = true;
			
			//play..... global for sound thread
			if(Settings.SndRedirect)
			{
				AddPlay = soundID_redirect; //handle both cases when spoken or not ...
			}
		}
		else
		{
			if(Settings.SndRedirect)
			{
				bAddSpeech = true;	
				AddSpeechStr = ""; //play immediately for redirect alert..
				AddPlay = soundID_redirect;
			}
		}
		if(Settings.VibRedirect)
			Common.VibrateRedirect();
		LastAproachAlertTime = SystemClock.elapsedRealtime();
	}

	private String IntersectionOnEvent(int Point)
	{
		String RetVal = "";
		String Class = "";
		if(Settings.SayIntersection)
		{
			/*lets do it only for intersections otherwise can get confused with
			 catching other previous intersection*/
			
			//some older point records may not have this item
			if(Point>-1 && Point < XmlPullParsing.GetSize())
			{
				try
				{
					Class = XmlPullParsing.Point_Class.get(Point).toString();
				}
				catch(Exception ex){}
			}
			if(Class.length()>0)
			{
				if(Class.contains("intersection"))
				{ 
					RetVal = GetIntersectionInfo(Point);
					if(RetVal.length()>0)
						RetVal = "\n"+RetVal;
				}
			}
		}
		return RetVal;
	}
	
	// make sound on site with pointname + its any defined description
	// and sound set... if record included and its set, it is played
	private String OnSiteCheck(int PointIndex, double Distance)
	{ 
		String NextPointInfo = "";
		String sTurn="";
		if(bFollowUp==false)
		     
            return  "";
            
		if(Distance> POINT_LEAVING_DIST)
		{
			XmlPullParsing.SetStatus(PointIndex,0);
			if(bOnRoute==true) Common.TurnToNextPoint = "";
		}
		else
		{	if(Distance<POINT_ENTRY_DIST)
			{	
				if(XmlPullParsing.GetStatus(PointIndex)==0)
				{	//ok now at this point while riding in route mode
					String PointTitle = XmlPullParsing.GetPointTitle(PointIndex);
					int sound = soundID;
					if(bOnRoute==true)
					{
						if(RouteDestination==RouteModeTarget)
						{
							sound = soundID_dest;
							bOnRoute = false;	
							sHeading = "";
							SwipeSel = 1; 
							DistIndex = -100; 
							TargetMode = -1;
							CurrentTarget = 0;
							strModeInfo = getString(R.string.main_nearest);
							RouteText.setText(strRouteInfo+"-"+strModeInfo);
							sTurn = getString(R.string.route_Destination);
						}
						else
						{
							Common.TurnToNextPoint = GetRouteModeInfo(true);
							if(Settings.OnSiteTurn)
							{
								NextPointInfo = Common.TurnToNextPoint;
								if(NextPointInfo.endsWith("\n")) NextPointInfo = NextPointInfo.substring(0, NextPointInfo.length()-1);
							}
							
							if(Settings.OnSiteNextPoint)
							{	
								if(NextPointInfo.length()>0)
									NextPointInfo = NextPointInfo + ", ";
								NextPointInfo = NextPointInfo + NextRoutePoint();
							}
							
							sTurn = NextPointInfo; 
							
						}
					}
					else
						sTurn = getString(R.string.main_atpoint); 
					
					
					if(sIntersection.length()>0)
						PointTitle = sIntersection; //use it for speaking
					
					String SayMessage = "";
					SayOnTimer = "";
					if(Settings.OnSiteName)
						SayMessage =  PointTitle;
					 
					if(Settings.OnSiteDesc && XmlPullParsing.GetPointDesc(PointIndex).length()>0)
					{
						if(SayMessage.length()>0) SayMessage+=", ";
						SayMessage += XmlPullParsing.GetPointDesc(PointIndex);
					}
					if(NextPointInfo.length()>0)
						SayMessage+=", "+NextPointInfo;
					boolean bPostMessage = true;
					if(Settings.OnSiteRec)
					{
						mFileName = XmlPullParsing.GetRecord(PointIndex);
						if(mFileName.length()>0)
						{
							bPostMessage = false;
							mFileName = XmlPullParsing.GetDataPath()+"/"+mFileName + ".3gp";
							if(SayMessage.length()==0)
							{
								say("");
								PlaySound(soundID_dir0);
								onPlay(mStartPlaying);
							}
							else
							{
								SayOnTimer = SayMessage;
								bSayOnTimer = true;
								if(Settings.SndOnSite)
									PlaySound(sound);
								
								//onsite record is played after saying
								bPlayAfterSay = true;
							}
						}
					}
					if(bPostMessage==true)
					{
						if(SayMessage.length()>0)
						{
							AddSpeechStr = SayMessage;
							bAddSpeech = true;
						}
						if(Settings.SndOnSite)
							AddPlay = sound;
					}
					
					if(Settings.VibOnSite)
						Common.VibrateOnSite();
					XmlPullParsing.SetStatus(PointIndex,1);
					XmlPullParsing.CurrentPointRecord = XmlPullParsing.GetRecord(PointIndex);
				}
				CurrentNearestPoint = PointIndex;
			}
		}
		return sTurn;
	}

	// Round value to given precision
	public static double round(double unrounded, int precision, int roundingMode) {
		BigDecimal bd = new BigDecimal(unrounded);
		BigDecimal rounded = bd.setScale(precision, roundingMode);
		return rounded.doubleValue();
	}

	private double calculateDistance(double lat1, double lon1, double lat2, double lon2) {
		return Common.Distance(lat1, lon1, lat2, lon2);
	}

	// Look around pointer swipe handler
	private void LookAroudSwipe(Integer Dir) {
		// Up
		if (Dir == 9) {
			if (Settings.VibCompass) Common.VibrateCompassLookAround();
			if (talker.isSpeaking()) {
				if (SpeechSubject == 1) {
					say(LookAroundMsg);
				}
				SpeechSubject = 1;
			} else {
				SpeechSubject = 1;
				say(LookAroundMsg);
			}
		}

		// Down
		else if (Dir == 3) {
			if (Settings.VibCompass) Common.VibrateCompassLookAround();
			SpeechSubject = 0;
			talker.stop(); 
		} else {
			// Right or left
			int SwipeDir = (Dir == 6 ? 1 : -1);
			LookAroundRadiusIndex -= SwipeDir;
			if (LookAroundRadiusIndex > 12) {
				LookAroundRadiusIndex =0;
			    PlaySound(soundID);				
			}
			if (LookAroundRadiusIndex < 0) {
				LookAroundRadiusIndex =12;
			    PlaySound(soundID);				
			}
			UpdateLookAroundPos();

			SpeechSubject = 1;
			say(LookAroundRadius);
			CompassText.setText(LookAroundMsg + "\n" + LookAroundRadius);
		}
	}

	// Info swipe handler
	private boolean SwipeInfo(Integer SwipeDir) {
		boolean bOK = false;
		String Mess = "";
		mFileName = "";

		// Recording in progress
		if (mStartRecording) {
			CreateNewPoint("", false);
		}

		// File list parsing is active
		else if (XmlPullParsing.Busy) {
			say(PointText.getText().toString());
		}

		// Navigating menu to show different information
		else {
			// Move selection
			if (SwipeDir != 0) {
				SwipeSel += SwipeDir;
				if (SwipeSel < 1) {
					SwipeSel = 8;
				} else if (SwipeSel > 8) {
					SwipeSel = 1;
				}
			}
			
			// Construct info string
			switch (SwipeSel) {

			// Simply repeat current message
			case 0:
				say(PointText.getText().toString());
				return true;

			// Target title info
			case 1:
				if (XmlPullParsing.GetSize() > 0 && CurrentTarget > -1) {
					 Mess = XmlPullParsing.GetPointTitle(CurrentTarget);
				}
				if (sIntersection.length() > 0) {
					Mess += sIntersection;
				}
				break;

			// Target description info
			case 2:
				if (XmlPullParsing.GetSize() > 0 && CurrentTarget > -1) {
					Mess = XmlPullParsing.GetPointDesc(CurrentTarget);
				}
				if (Mess.length() == 0 && SwipeDir != 0) {
					// Empty entries are skipped by calling again with the same direction (a repeat
					// of an emptied entry says there is no information). This call then returns
					// false whatever the inner call did.
					SwipeInfo(SwipeDir);
					return bOK;
				}
				break;

			// Target distance and direction info
			case 3:
				if (XmlPullParsing.GetSize() > 0 && CurrentTarget > -1) {
					Mess = getString(R.string.str_Distance) + ": "
							+ Common.GetDistanceInfo(CurrentDistance, true, false)
							+ " \n" + sHeading;
				}
				if (Mess.length() == 0 && SwipeDir != 0) {
					SwipeInfo(SwipeDir);
					return bOK;
				}
				break;

			// Routing mode info
			case 4:
				Mess = GetRouteModeInfo(false);
				if (Mess.length() == 0 && SwipeDir != 0) {
					SwipeInfo(SwipeDir);
					return bOK;				
				}
				break;
				
			// Audio description of target
			case 5:
				if (XmlPullParsing.GetSize() > 0 && CurrentTarget > -1)
					mFileName = XmlPullParsing.GetRecord(CurrentTarget);

				if (mFileName.length() > 0) {
					mFileName = Common.GetAudioPath() + "/" + mFileName
							+ ".3gp";
					say("");
	                PlaySound(soundID_dir0);
					onPlay(mStartPlaying);
				} else if (SwipeDir != 0) {
					SwipeInfo(SwipeDir);
					return bOK;				
				}
				break;

			// Counters info
			case 6:
				Mess = GetCounters();
				break;

			// Moving info
			case 7:
				Mess = GetMoveInfo();
				break;

			// GPS info
			case 8:
				Mess = GetGPSInfo();
				break;
			}

			if (Mess.length() == 0) Mess = getString(R.string.main_noinfo);
			if (mFileName.length() == 0) {
				PointText.setText(Mess);
				say(Mess);
			}
			bOK = (Mess.length() > 0 || mFileName.length() > 0);
		}
		return bOK;
	}

	
	// Nearest point
	private void LookAroundSwipeInfo_Nearest() {
		int LookAroundPointIndex = -1;
		double Distance_Ref = DIST_MAX;
		String sDirection = getString(R.string.main_nearest) + "\n";

		if (currentLat == 0 && currentLng == 0) {
			PointText.setText(sDirection);
			say(sDirection);
			return;
		}

		// Find nearest point
		for (int i = 0; i < XmlPullParsing.GetSizeAllowed(); i++) {
			if (XmlPullParsing.GetEnabled(i) > 1) {
				double Distance = this.calculateDistance(XmlPullParsing
						.GetLat(i).floatValue(), XmlPullParsing.GetLng(i).floatValue(), currentLat,
						currentLng);
				if (Distance < Distance_Ref) {
					Distance_Ref = Distance;
					LookAroundPointIndex = i;
				}
			}
		}

		if (LookAroundPointIndex > -1) {
			// Point name
			String sPoint = XmlPullParsing.GetPointTitle(LookAroundPointIndex)
					+ "\n";

			// Distance
			sPoint += Common.GetDistanceInfo(Distance_Ref, false, false);

			// Direction
			sPoint += GetHeading(XmlPullParsing.GetLat(LookAroundPointIndex).floatValue(),
					XmlPullParsing.GetLng(LookAroundPointIndex).floatValue());

			// Onsite
			String OnSite = OnSiteCheck(LookAroundPointIndex, Distance_Ref);
			if (OnSite.length() > 0)
				OnSite = MessSep + OnSite;

			// Output info
			PointText.setText(sDirection + sPoint + OnSite);
			SayWithWait(sDirection + sPoint);
			return;
		}

		// No point found
		PointText.setText(sDirection);
		say(sDirection);
	}

	// Get bearing or preset bearing
	private float GetCheckedBearing() {
		float CheckedBearing = CurrentBearing;
		if (bStaticBearing && Common.staticBearing != 0) {
			CheckedBearing = (float) Common.staticBearing;
		}
		return CheckedBearing;
	}

	
    // Choose nearest point in specific direction
    private void PointsInWedge(boolean bUserRequest) {
	int iFound = -1;
	 double Distance_Ref = DIST_MAX;
	 int CurrentPoint = LookAroundPoint;
	 String sDirection = "";
	 int CurrentWatchDirection = 0;
	 String sHeading = "";

 	double Lat = currentLat;
	double Lng = currentLng;
	int Wedge = Settings.LookWedge;

	// Set direction
	if (!bUserRequest) {
	    CurrentWatchDirection = 0;
	} else {
	    sDirection = DirToString(CurrentWatchDirection);
	    Wedge = 30;
	    CurrentWatchDirection = WatchDirection;
	}

	// No position yet
	if (Lat == 0 && Lng == 0){
	    if (bUserRequest)
			ShowAlertModal(sDirection,0);
	    return;
	}

	if (CurrentPoint > -1 && CurrentPoint < XmlPullParsing.GetSize()) {
	    GetHeading(XmlPullParsing.GetLat(CurrentPoint).floatValue(), XmlPullParsing.GetLng(CurrentPoint).floatValue()); 
	}

	// Current bearing
	double heading = GetCheckedBearing();

	// Add selected direction
	heading = heading + CurrentWatchDirection * 90;
	if (heading > 360) heading = heading - 360;
	
	// Parse all allowed points
	for (int i = 0; i < XmlPullParsing.GetSizeAllowed(); i++) {
	    if (XmlPullParsing.GetEnabled(i) > 1) {

		// Bearing to point
		double bearTo = Common.bearing(Lat, Lng, XmlPullParsing
			.GetLat(i).floatValue(), XmlPullParsing.GetLng(i).floatValue());

		// Angle difference to heading
		double thisDiff = Math.abs(bearTo - heading);
		if (thisDiff > 180) thisDiff = 360 - thisDiff;

		// Check wedge is ok
		if (thisDiff < Wedge) {

		    // Check distance
		    double Distance = calculateDistance(XmlPullParsing.GetLat(i).floatValue(),
			    XmlPullParsing.GetLng(i).floatValue(), Lat, Lng);
		    if (Distance < Distance_Ref) {
			Distance_Ref = Distance;
			iFound = i;
		    }
		}
	    }
	}

	// Check found point is within the look wedge
	if (iFound > -1) {
	    int pt_hourdial = Common.GetHeading(XmlPullParsing.GetLat(iFound).floatValue(), XmlPullParsing.GetLng(iFound).floatValue());
	    if (pt_hourdial != 0) {
		sHeading = Common.GetHeadingString(pt_hourdial);

		// Drop point outside the wedge
		if (!bUserRequest && !Common.IsInWedge(pt_hourdial, Settings.LookWedge)) {
		    iFound = -1;
		    CurrentTarget = iFound;
		}
	    }
	}

	// Check is point was found
	if (iFound > -1) {

	    // These commands are executed only when parsing in background
	    if (!bUserRequest) {
		// Check if redirect event occured
		if (CurrentPoint != iFound) {
		    DistIndex = -100;
		    RedirectEvent(iFound, Distance_Ref, sHeading, "");
		}

		// Get approach events
		GetApproachSteps(Distance_Ref, iFound);

		// Save current distance and point target index
		CurrentDistance = Distance_Ref;
		CurrentTarget = iFound;
	    }

	    // Distance info
	    String sPoint = XmlPullParsing.GetPointTitle(iFound) + MessSep + Common.GetDistanceInfo(Distance_Ref, true, false)
		    + (sHeading.length() > 0 ? MessSep + sHeading : "");

	    // Onsite
	    String OnSite = OnSiteCheck(iFound, Distance_Ref);
	    if (OnSite.length() > 0)
		OnSite = MessSep + OnSite;
	    else { // Not onsite yet, check intersection
		String sIntersection = IntersectionOnEvent(iFound);
		if (sIntersection.length() > 0) {

		    // Distance info
		    sPoint = sIntersection + MessSep + Common.GetDistanceInfo(Distance_Ref, true, false)
				    + (sHeading.length() > 0 ? MessSep + sHeading : "");
		}
	    }

	    // Output info
	    String Message = sDirection + ",\n" + sPoint;
	    if (bUserRequest) {
		ShowAlertModal(Message, 0);
	    } else {
	    	PointText.setText(Message + OnSite);
	    }
	}

	// Info for user
	else {
	    // Show modal, no point found
	    if (bUserRequest) {
	    	ShowAlertModal(sDirection + ",\n" + getString(R.string.redirect_nopointinwedge), 0);
	    }
	    // Background parsing, no point in wedge
	    else if (CurrentPoint > -1) {
		CurrentTarget = -1;
		String NoPoint = getString(R.string.redirect_nopointinwedge)
			+ " " + Common.NearViewLabel(Wedge);
		PointText.setText(NoPoint);
		if (Settings.SayRedirectEvent) {
		    AddSpeechStr = NoPoint;
		    bAddSpeech = true;
		}
		if (Settings.SndRedirect) AddPlay = soundID_redirect;
	    }
	}
	LookAroundPoint = iFound;
    }

    private String DirToString(int Direction) {
	String retStr = "";
	switch (WatchDirection) {
	case 0:
	    retStr = getString(R.string.nearest_ahead);
	    break;
	case 1:
	    retStr = getString(R.string.route_right);
	    break;
	case 2:
	    retStr = getString(R.string.nearest_behind);
	    break;
	case 3:
	    retStr = getString(R.string.route_left);
	    break;
	}
	return retStr;
    }

	// Execute command by index
	private void DispatchCommand(int CommandIndex) {
		switch (CommandIndex) {
			case 1:
				SwipeInfo(-1);
				break;
			case 2:
				SwipeInfo(1);
				break;
			case 3:
				SwipeInfo(0);
				break;
			case 4:
				Swipe3F_Index--;
				if (Swipe3F_Index < -1) {Swipe3F_Index = -1;}
				if (Swipe3F_Index == 0) {
					ActionOnTimer = 1;
				} else {
					ActionOnTimer = 2;
				}
				break;
			case 5:
				Swipe3F_Index++;
				if (Swipe3F_Index > 1) {Swipe3F_Index = 1;}
				if (Swipe3F_Index == 0) {
					ActionOnTimer = 1;
				} else {
					ActionOnTimer = 4;
				}
				break;
			case 6:
				ActionOnTimer = 5;
				break;
			case 7:
				ActionOnTimer = 3;
				break;
			case 8:
				ActionOnTimer = 1;
				break;
			case 9:
				bCheckAddrDiff = false;
				PlaySound(soundID_dir3);
				GetAddress_Async();
				break;
			case 10:
				startVoiceRecognitionActivity();
				break;
			case 11: { // Repeat target information
				String strPoint = getString(R.string.unavailable);
				if (XmlPullParsing.GetSize() > 0) {
					strPoint = XmlPullParsing.GetPointTitle(CurrentTarget) + "\n";
					String strDescription = XmlPullParsing.GetPointDesc(CurrentTarget); 
					if (strDescription.length() > 0)
						strPoint += strDescription + "\n";

					strPoint += getString(R.string.str_Distance) + ":" + Common.GetDistanceInfo(CurrentDistance, true, false);
					strPoint += ", " + sHeading;
				}

				PointText.setText(strPoint);
				SayWithWait(strPoint);
				break;
			}
			case 12: // Show counters
				String Buff = GetCounters();
				if (Buff.length() == 0) Buff = getString(R.string.main_noinfo);
				PointText.setText(Buff);
				SayWithWait(Buff);
				break;
			case 13: // Show GPS and moving info
				Buff = GetGPSInfo() + "\n" + GetMoveInfo(); 
				if (Buff.length() == 0) Buff = getString(R.string.main_noinfo);
				PointText.setText(Buff);
				SayWithWait(Buff);
				break;
			case 14: // Show Compass info
				Buff = sHeadingCompass; 
				if (Buff.length() == 0) Buff = getString(R.string.main_noinfo);
				PointText.setText(Buff);
				SayWithWait(Buff);
				break;
			case 15: // Show distance info
				Buff = Common.GetDistanceInfo(CurrentDistance, true, false) + " " + sHeading; 
				if (Buff.length() == 0) Buff = getString(R.string.main_noinfo);
				PointText.setText(Buff);
				SayWithWait(Buff);
				break;
			case 16: // Show OSM point information
				Buff = OsmPointData();
				PointText.setText(Buff);
				SayWithWait(Buff);
				break;
			case 17:
				openOptionsMenu();
				break;
			case 18:
				ShowSettings();
				break;
			case 19:
				RecalculateRoute();
				break;
		}
	}
	@SuppressLint("NewApi")
	@Override
	public boolean dispatchTouchEvent(android.view.MotionEvent event)
	{
		float eventX = event.getX();
		float eventY = event.getY();

		int currentpointerCount = event.getPointerCount();
		int action = event.getAction();
		action = action & MotionEvent.ACTION_MASK;

		if (maxPointercount < previousPointercount)
		{
			maxPointercount = currentpointerCount;
		}
		previousPointercount = currentpointerCount;

		if (action == MotionEvent.ACTION_POINTER_DOWN)
		{
			sMultiTouch = sMultiTouch + "pd." + Integer.toString(currentpointerCount);

			if (currentpointerCount == 3)
			{
				MultiTouchX = 0;
				MultiTouchY = 0;
				for (int i = 0; i < currentpointerCount; i++)
				{
					MultiTouchX += event.getX(i);
					MultiTouchY += event.getY(i);
				}
			}
		}
		if (action == MotionEvent.ACTION_POINTER_UP)
		{
			sMultiTouch = sMultiTouch + "pu." + Integer.toString(currentpointerCount);
			if (currentpointerCount == 3)
			{
				PosUpX = 0;
				PosUpY = 0;
				for (int i = 0; i < currentpointerCount; i++)
				{
					PosUpX += event.getX(i);
					PosUpY += event.getY(i);
				}
			}

		}
		if (action == MotionEvent.ACTION_DOWN)
		{
			// First finger down: remember the start position
			sMultiTouch = sMultiTouch + "ad." + Integer.toString(currentpointerCount);
			eventX1 = eventX;
			eventY1 = eventY;
		}

		if (action == MotionEvent.ACTION_UP)
		{
			// Last finger up: evaluate the gesture
			sMultiTouch = sMultiTouch + "au." + Integer.toString(currentpointerCount);
			float DiffX = Math.abs(eventX - eventX1);
			float DiffY = Math.abs(eventY - eventY1);
			if (sMultiTouch.contains("ad.1au.1"))
			{
				maxPointercount = 0;
				if (DiffX > DiffY)
				{
					if (DiffX > 10)
					{
						if (eventX > eventX1)
						{

							if (SayApproach == 2)
								LookAroudSwipe(3);
							else
								DispatchCommand(Settings.GestureCommand.get(Settings.GESTURE_2RIGHT));
						}
						else
						{
							if (SayApproach == 2)
								LookAroudSwipe(9);
							else
								DispatchCommand(Settings.GestureCommand.get(Settings.GESTURE_2LEFT));

						}
					}
				}
				else
				{
					if (DiffY > 10)
					{
						if (eventY > eventY1)
						{
							if (SayApproach == 2)
								LookAroudSwipe(6);
							else
								DispatchCommand(Settings.GestureCommand.get(Settings.GESTURE_2DOWN));
						}
						else
						{
							if (SayApproach == 2)
								LookAroudSwipe(12);
							else
								DispatchCommand(Settings.GestureCommand.get(Settings.GESTURE_2UP));
						}
					}
				}

			}
			if (maxPointercount == 3)
			{
				if (Math.abs(MultiTouchX - PosUpX) > Math.abs(MultiTouchY - PosUpY))
				{
					Swipe3F_Index = 0;
					if (MultiTouchX > PosUpX)
					{
					
						DispatchCommand(Settings.GestureCommand.get(Settings.GESTURE_3LEFT));
					}
					else
					{
						DispatchCommand(Settings.GestureCommand.get(Settings.GESTURE_3RIGHT));
					}
				}
				else
				{
					if (MultiTouchY > PosUpY)
					{
						
						DispatchCommand(Settings.GestureCommand.get(Settings.GESTURE_3UP));
					}
					else
					{
						DispatchCommand(Settings.GestureCommand.get(Settings.GESTURE_3DOWN));
					}

				}
				MultiTouchX = 0;
				MultiTouchY = 0;
			}
			if (maxPointercount == 4)
			{
				if (Math.abs(MultiTouchX - PosUpX) > Math.abs(MultiTouchY - PosUpY))
				{
					Swipe3F_Index = 0;
					if (MultiTouchX > PosUpX)
					{
						DispatchCommand(Settings.GestureCommand.get(Settings.GESTURE_4LEFT));
					}
					else
					{
						DispatchCommand(Settings.GestureCommand.get(Settings.GESTURE_4RIGHT));
					}
				}
				else
				{
					if (MultiTouchY > PosUpY)
					{
						
						DispatchCommand(Settings.GestureCommand.get(Settings.GESTURE_4UP));
					}
					else
					{
						DispatchCommand(Settings.GestureCommand.get(Settings.GESTURE_4DOWN));
					}

				}
				MultiTouchX = 0;
				MultiTouchY = 0;
			}
			maxPointercount = 0;
			previousPointercount = 0;
			sMultiTouch = "";
		}
		return super.dispatchTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(android.view.MotionEvent event)
	{
		boolean result = false;
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				result = true;
			break;
			case MotionEvent.ACTION_UP:
				result = true;
			break;
			case MotionEvent.ACTION_POINTER_DOWN:
				result = true;
			break;
		}
		return result;
	}

	@Override
	public void onInit(int status)
	{
	}

	@Override
	public void onLowMemory()
	{
		env.onLowMemory();
	}

	@Override
	public void onDestroy()
	{
		if (env != null)
		{
			env.stopAllSources();
			env.release();
		}

		if (bTransport) SendMessageToTransport(99,"");
		if (RouteRecord.Enabled)
		{
			try
			{
				RouteRecord.AddLastPointAddress();
				RouteRecord.SaveRecord("");
			}
			catch (Exception e)
			{
			}
		}
		Settings.Save(preferences);
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString("RouteName", XmlPullParsing.CurrentRoute);
		edit.putBoolean("IsDatabase", XmlPullParsing.IsDatabase);
		edit.commit();
		XmlPullParsing.CloseRoute();
		if (talker != null)
		{
			talker.stop();
			talker.shutdown();
		}

		if (locationManager != null)
		{
			locationManager.removeUpdates(mListener);
			if (gpsStatusListener != null)
				locationManager.removeGpsStatusListener(gpsStatusListener);
		}
		NetLocation(false);
		if (myTimer != null)
		{
			myTimer.purge();
			myTimer.cancel();
			myTimer = null;
		}
		if (myTimerAction != null)
		{
			myTimerAction.purge();
			myTimerAction.cancel();
			myTimerAction = null;
		}
		
		if (sersorrunning) sensorService.unregisterListener(mySensorEventListener);
		if (sersorrunningA) sensorService.unregisterListener(mySensorEventListenerA);
		if (mPlayer != null)
		{
			mPlayer = null;

		}
		if (Integer.parseInt(Build.VERSION.SDK) >= 7)
		{
			try
			{

				getApplicationContext().unregisterReceiver(mPowerKeyReceiver);

			}
			catch (IllegalArgumentException e)
			{
				mPowerKeyReceiver = null;
			}
		}
		else
		{
			getApplicationContext().unregisterReceiver(mPowerKeyReceiver);
			mPowerKeyReceiver = null;
		}
		
		RouteRecord.FlushAudioTempFolder();
		super.onDestroy();
	}

	private void SaveCurrentRoute(boolean bAsk,boolean bProgress)
	{
		_bSaveDataProgress=bProgress;
		if ((XmlPullParsing.Dirty) && (XmlPullParsing.PointsSize > 0))
		{
			if (bAsk)
			{
				final Dialog dialog = new Dialog(MainActivity.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.dialog_yes_no);
				TextView text = (TextView) dialog.findViewById(R.id.text);
				text.setTextSize(Settings.TextSize);
				if (Settings.MapTiles)
				{
					text.setText(getString(R.string.tile_save));
				}
				else
				{
					if (XmlPullParsing.IsDatabase)
					{
						text.setText(getString(R.string.database_save) + " " + XmlPullParsing.CurrentRoute + " ?");
					}
					else
					{
						text.setText(getString(R.string.route_save) + " " + XmlPullParsing.CurrentRoute + " ?");
					}
				}

				Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonYes);
				dialogButton.setTextSize(Settings.TextSize);

				dialogButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
						bFollowUp = false;
						if (XmlPullParsing.DataFile.length() == 0)
						{
							OpenNewRouteDialog();
						}
						else
						{
							PointText.setText(getString(R.string.app_saving));
							say(PointText.getText().toString());
							XmlPullParsing.Busy = true;
							DataService SaveDataTask = new DataService("save", onResponseListener);
							SaveDataTask.execute();
						}
					}
				});
				Button dialogButton1 = (Button) dialog.findViewById(R.id.dialogButtonNo);
				dialogButton1.setTextSize(Settings.TextSize);
				dialogButton1.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
						XmlPullParsing.Dirty = false;
						AfterSaveAction();
					}
				});
				dialog.show();
			}
			else
			{
				bFollowUp = false;
				if (_bSaveDataProgress)
				{
					PointText.setText(getString(R.string.app_saving));
					say(PointText.getText().toString());
				}
				XmlPullParsing.Busy = true;
				DataService SaveDataTask = new DataService("save", onResponseListener);
				SaveDataTask.execute();
			}
		}
		else
		{
			AfterSaveAction();
		}
	}

	private void OpenNewRouteDialog()
	{
		Intent intent = new Intent(this, NewRouteActivity.class);
		intent.putExtra("title", getString(R.string.route_save));
		startActivityForResult(intent, REQUEST_CODE);
	}

	public void say(String text2say)
	{
		talker.speak(text2say, TextToSpeech.QUEUE_FLUSH, null);
	}

	private void TimerMethod()
	{
		this.runOnUiThread(Timer_Tick);
	}

	private void TimerMethodAction()
	{
		this.runOnUiThread(TimerAction_Tick);
	}

	// By Time
	private void ApproachByTimeEvent()
	{
		if (CurrentSpeed > 0)
		{
			if ((Settings.ApproachSteps < -10) && (Settings.ApproachSteps > -20))
			{
				if (SystemClock.elapsedRealtime() - LastAproachAlertTime > Settings.ApproachTimeInterval(Settings.ApproachSteps))
				{
					if ((CurrentTarget > -1) && (CurrentTarget < XmlPullParsing.GetSize()) && (currentLat != 0))
					{
						if (Settings.VibApproach)
							Common.VibrateApproach();
						String PointLocation = Common.GetDistanceInfo(calculateDistance(XmlPullParsing.GetLat(CurrentTarget).floatValue(),
								XmlPullParsing.GetLng(CurrentTarget).floatValue(), currentLat, currentLng), true, false)
								+ ", " + GetHeading(XmlPullParsing.GetLat(CurrentTarget).floatValue(), XmlPullParsing.GetLng(CurrentTarget).floatValue());
						String PointTitle = XmlPullParsing.GetPointTitle(CurrentTarget);
						if (sIntersection.length() > 0)
						{
							PointTitle = PointTitle + ", " + sIntersection;
						}
						if (Settings.SayPointRedirAt == 2)
						{
							SayOnTimer = PointTitle + ", " + PointLocation;
							bSayOnTimer = true;
						}
						else if (Settings.SayPointRedirAt == 1)
						{
							SayOnTimer = PointLocation + ", " + PointTitle;
							bSayOnTimer = true;
						}
						if (Settings.SndApproach)
							PlaySound(soundID_approach_time);
					}
					LastAproachAlertTime = SystemClock.elapsedRealtime();

				}
			}
		}
	}

	private boolean UpdateVoiceSpeakingStatus()
	{
		boolean result = false;
		if (bWaitUntilSpeakFinish)
		{
			if (!talker.isSpeaking())
			{
				bWaitUntilSpeakFinish = false;
			}
			else
				result = true;
		}
		return result;
	}

	private void CreateNewPoint(String PointName,boolean bFromShake)
	{
		String AudioFolder;
		if (mStartRecording)
		{
			mStartRecording = false;
			onRecord(mStartRecording);
			PlaySound(soundID_rec_stop);
			if (Settings.VibNewPoint)
				Common.VibrateNewPointStop();
			if (XmlPullParsing.DataPath.length() > 0)
			{
				SaveCurrentRoute(false,false);
				strRouteInfo = RouteName + "(" + String.valueOf(XmlPullParsing.GetSize()) + ")";
				RouteText.setText(strRouteInfo + "-" + strModeInfo);
			}
			else
			{
				strRouteInfo = "(" + String.valueOf(XmlPullParsing.GetSize()) + ")";
				RouteText.setText(strRouteInfo + "-" + strModeInfo);
			}
			PlaySound(soundID_dir4);
		}
		else
		{
			if ((currentLat == 0) || (currentLng == 0))
			{
				Common.toastMessage(getString(R.string.app_no_location));
			}
			else
			{
				if (PointName.length() == 0)
				{
					PointName = getString(R.string.main_point) + " " + Integer.toString((XmlPullParsing.GetSize() + 1));
				}
				if((Settings.ShakeMode == 1) || (Settings.ShakeMode == 0))
				{
					PlaySound(soundID_dir4);
					if (bOnRoute)
					{
						int InsPos = RouteModeTarget;
						if (RouteModeDirection == -1)
							InsPos += 1;
						if (InsPos > XmlPullParsing.GetSize())
							InsPos = XmlPullParsing.GetSize();
						XmlPullParsing.InsertPoint(InsPos, PointName, "", (float) currentLat, (float) currentLng, "", "");
					}
					else
						XmlPullParsing.AddPoint(PointName, "", "", (float) currentLat, (float) currentLng, "", "");
					strRouteInfo = RouteName + "(" + String.valueOf(XmlPullParsing.GetSize()) + ")";
					RouteText.setText(strRouteInfo + "-" + strModeInfo);
					if (Settings.VibNewPoint)
						Common.VibrateNewPointStop();
					if (RouteName.length() > 0)
					{
						SaveCurrentRoute(false,false);
					}
				}
				if (Settings.ShakeMode == 2)
				{
					AudioFolder = XmlPullParsing.GetDataPath();
					if (AudioFolder == "")
					{
						AudioFolder = Environment.getExternalStorageDirectory() + "/DotWalker/_audiorecord";
						File folder_Audio = new File(AudioFolder);
						if (!folder_Audio.exists())
						{
							folder_Audio.mkdir();
						}
					}

					PlaySound(soundID_rec_start);
					if (Settings.VibNewPoint)
						Common.VibrateNewPoint();

					RouteText.setText(getString(R.string.main_recording));
					String NewSoundFileName = (nf.format(currentLat) + "." + nf.format(currentLng));
					if (bOnRoute)
					{
						int InsPos = RouteModeTarget;
						if (RouteModeDirection == -1)
							InsPos += 1;
						if (InsPos > XmlPullParsing.GetSize())
							InsPos = XmlPullParsing.GetSize();
						XmlPullParsing.InsertPoint(InsPos, PointName, "", (float) currentLat, (float) currentLng, NewSoundFileName,
								"");
						mFileName = AudioFolder + "/" + NewSoundFileName + ".3gp";
					}
					else
					{
						XmlPullParsing.AddPoint(PointName, "", "", (float) currentLat, (float) currentLng, NewSoundFileName, "");
						mFileName = AudioFolder + "/" + NewSoundFileName + ".3gp";
					}
					mStartRecording = true;
					onRecord(mStartRecording);
				}
			}
		}
	}

	private boolean isNetworkAvailable()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	private void PlaySound(int sndID)
	{
		float volume = (float) (0.1 * Settings.SoundVol);
		if (loaded)
			soundPool.play(sndID, volume, volume, 1, 0, 1f);
	}

	private void onPlay(boolean start)
	{
		if (start)
		{
			startPlaying();
		}
		else
		{
			stopPlaying();
		}
	}

	private void startPlayingID(int resID)
	{
		mPlayer = MediaPlayer.create(this, resID);
		float Volume = (float) (0.1 * Settings.SoundVol);
		mPlayer.setVolume(Volume, Volume);
		mPlayer.start();
	}

	private void startPlaying()
	{
		mPlayer = new MediaPlayer();
		try
		{
			mPlayer.setDataSource(mFileName);
			mPlayer.prepare();
			mPlayer.start();
		}
		catch (IOException e)
		{

		}
	}

	private void stopPlaying()
	{
		mPlayer.release();
		mPlayer = null;
	}

	private void onRecord(boolean start)
	{
		if (start)
		{
			startRecording();
		}
		else
		{
			stopRecording();
		}
	}

	private void startRecording()
	{
		Log.e("startRecording", mFileName);
		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		mRecorder.setOutputFile(mFileName);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		try
		{
			mRecorder.prepare();
		}
		catch (IOException e)
		{
			Log.e("startRecording", "prepare failed");
			mRecorder.release();
			mRecorder = null;
			mStartRecording = false;
			return;
		}
		mRecorder.start();
	}

	private void stopRecording()
	{
		mRecorder.stop();
		mRecorder.release();
		mRecorder = null;
	}

	private void UpdateGPSIfo() {
		String sSpeed = "";
		if (strCurrentSpeed.length() > 0)
			sSpeed = getString(R.string.main_speed) + ": " + strCurrentSpeed;

		textGPS.setText(strGPSState + strGPSStatus + ", " + sSpeed);
		if (SwipeSel == 8) {
			if (!UpdateVoiceSpeakingStatus())
				;
		}

	}

	private void OpenMedia(String MediaFileName) {
		if (MediaFileName.contains(".txt")) {
			try { // advanced reader installed?
				PackageManager pm = getPackageManager();
				Intent LaunchIntent = pm.getLaunchIntentForPackage("cz.vallenix.talkman");
				LaunchIntent.putExtra("Data", MediaFileName);
				LaunchIntent.putExtra("Type", 4);
				startActivity(LaunchIntent);
			} catch (Exception e) {
				Uri uri = Uri.parse("file://" + MediaFileName);
				Intent viewTestLogFileIntent = new Intent("android.intent.action.VIEW");
				viewTestLogFileIntent.setDataAndType(uri, "text/plain");
				startActivity(viewTestLogFileIntent);
			}
		} else {
			Uri uri = Uri.parse("file://" + MediaFileName);
			Intent viewTestLogFileIntent = new Intent("android.intent.action.VIEW");
			if (MediaFileName.contains(".jpg"))
				viewTestLogFileIntent.setDataAndType(uri, "image/*");
			else if (MediaFileName.contains(".html"))
				viewTestLogFileIntent.setDataAndType(uri, "text/html");
			else if (MediaFileName.contains(".mp3"))
				viewTestLogFileIntent.setDataAndType(uri, "audio/mp3");
			else
				return;
			startActivity(viewTestLogFileIntent);
		}

	}

	private void ApplyPreferences() {

		POINT_ENTRY_DIST = Settings.AtPoint / 1000.0;
		// The leaving radius is 10 m beyond the entry radius: 0.01 km entry gives 0.02 km.
		POINT_LEAVING_DIST = POINT_ENTRY_DIST + 0.01;

		Settings.ApplySize();

		textGPS.setTextSize(Settings.TextSize);
		PointText.setTextSize(Settings.TextSize);
		RouteText.setTextSize(Settings.TextSize);
		CompassText.setTextSize(Settings.TextSize);

		aDist.clear();
		DistIndex = -100;

	}

	private void SetCompassMode(int Mode) {
		bCompassMode = true;
		Flipper.showNext();
		CompassText.setText("");
		Button Button_SetPoint = (Button) findViewById(R.id.imagebutton_Compass_LookAround);
		Button_SetPoint.setTextSize(Settings.TextSize);
		LastDirSay = "";
		strCurrentDir = "";
		if (Mode == 1) {
			setTitle(getString(R.string.compass_compass));
			Button_SetPoint.setVisibility(View.INVISIBLE);
			CompViewMode = VIEW_MODE_COMPASS;

			SayApproach = 0;
			say(getString(R.string.compass_compass));

		} else if (Mode == 2) {
			setTitle(getString(R.string.compass_approach));
			Button_SetPoint.setVisibility(View.INVISIBLE);
			CompViewMode = VIEW_MODE_APPROACH;

			SayApproach = 1;
			say(getString(R.string.compass_approach));

		} else if (Mode == 3 || Mode == 4) { // 3 - resets the radius index, 4 - keeps the current one
			setTitle(getString(R.string.main_lookaround));
			Button_SetPoint.setVisibility(View.VISIBLE);
			CompViewMode = VIEW_MODE_APPROACH;
			SayApproach = 2;
			bFollowUp = false;
			LookAroundPoint = -1;

			if (Mode == 3) {
				LookAroundRadiusIndex = 7;
			}

			d_lookaround.clear();
			for (int i = 0; i < XmlPullParsing.GetSizeAllowed(); i++) { // fill in
																		// personal
																		// settings
				d_lookaround.add(XmlPullParsing.GetEnabled(i) > 1);
			}
			UpdateLookAroundPos();
			say(LookAroundRadius);
			CompassText.setText(LookAroundMsg + "\n" + LookAroundRadius);
		}
	}

	private void ShowSeekResult() {
		if (XmlPullParsing.POI_Points.size() == 0) {
			Common.toastMessage(getString(R.string.app_searchend));
			return;
		}

		Intent SearchListIntent = new Intent(this, SearchListActivity.class);
		SearchListIntent.putExtra("Title", getString(R.string.selpoint_points));
		SearchListIntent.putExtra("RefLat", Common.Lat);
		SearchListIntent.putExtra("RefLng", Common.Lng);
		SearchListIntent.putExtra("SelectMapPoint", true);
		startActivityForResult(SearchListIntent, 1);
	}

	private void ShowHelpSource(int HelpSource) {
		if (HelpSource == 0) { // internal
			String Info = getString(R.string.main_menu_help) + ".\n";
			Info = Info + getString(R.string.main_navig_helptext) + "\n";
			Info = Info + getString(R.string.Command_INF_VOICE_COMMAND) + "\n";
			if (getString(R.string.vcom_helptext).length() > 0)
				Info = Info + getString(R.string.vcom_helptext) + "\n";
			else
				Info = Info + BuildVoiceComHelp() + "\n";
			ShowHelp(Info, getString(R.string.main_menu_help));
		} else {

			Intent intent = new Intent(this, WebHelpActivity.class);
			startActivityForResult(intent, REQUEST_CODE);
		}
	}

	private void ShowDemoDialog() {
		Settings.ShowDialogOK(this, getString(R.string.main_demo), getString(R.string.app_ok));
	}

	private void AfterSaveAction() {
		if (AfterSave > 0) {
			if (AfterSave == AFTER_SAVE_SAVEAS) {
				XmlPullParsing.SaveAs(FileToOpen, IsDatabase == 1 ? 0 : 1);
				AfterSave = AFTER_SAVE_OPEN;
				IsDatabase = IsDatabase == 1 ? 0 : 1;
			}

			if (AfterSave == AFTER_SAVE_CLOSE_ROUTE) {
				XmlPullParsing.CloseRoute();
				Settings.GetCurrentSet(-1); // default
				ApplyPreferences();

			} else if (AfterSave == AFTER_SAVE_OPEN) {

				if (FileToOpen.equals("&newdb")) {
					Intent intent = new Intent(this, NewRouteActivity.class);
					intent.putExtra("Mode", 1);
					startActivityForResult(intent, REQUEST_CODE);
				} else if (FileToOpen.equals("&new")) {
					Intent intent = new Intent(this, NewRouteActivity.class);
					intent.putExtra("Mode", 0);
					startActivityForResult(intent, REQUEST_CODE);
				} else if (FileToOpen.length() > 0) {
					String DataFolder = "/DotWalker/";
					if (IsDatabase == 1)
						DataFolder = DataFolder + "_database/";

					// The path is external storage + /DotWalker/ + (_database/ when IsDatabase is
					// 1) + file name.
					File file = new File(Environment.getExternalStorageDirectory() + DataFolder + FileToOpen);
					if (!file.exists()) {
						Common.toastMessage(getString(R.string.app_searchend) + ":\n" + FileToOpen);
						return;
					}

					bFollowUp = false;

					RouteName = FileToOpen;
					RouteText.setText(RouteName);
					PointText.setText(getString(R.string.app_loading));
					if (MessageOnDataLoad.length() > 0) {
						Common.toastMessage(MessageOnDataLoad);
						say(MessageOnDataLoad);
						MessageOnDataLoad = "";
					} else
						if (!Settings.MapTiles) 
							say(getString(R.string.app_loading));

					XmlPullParsing.CurrentRoute = RouteName;
					XmlPullParsing.IsDatabase = (IsDatabase == 1);

					XmlPullParsing.Busy = true;
					DataService ReadDataTask = new DataService("load", onResponseListener);
					ReadDataTask.execute();
				}
			}

			if (AfterSave == AFTER_SAVE_NEW) { // after new
				XmlPullParsing.NewRoute(FileToOpen, DescriptionToOpen, true, getString(R.string.selpoint_route),
						IsDatabase);

				RouteName = FileToOpen;

				if (IsDatabase == 1) {
					TargetMode = -1; // nearest POI
					Settings.OnModeChange(TargetMode, bOnRoute);
					CurrentTarget = 0;
					strModeInfo = getString(R.string.main_nearest);

					if (Settings.LookWedge > 0) {
						strModeInfo += " " + Common.NearViewLabel(Settings.LookWedge);
						Button_NearestMode.setContentDescription(getString(R.string.main_button_nearest) + " " + Common.NearViewLabel(Settings.LookWedge) + " " + getString(R.string.compassedit_view));
					} else {
						Button_NearestMode.setContentDescription(getString(R.string.main_button_nearest));
					}

				} else {
					SwipeSel = 1;
					sHeading = "";
					bOnRoute = true;
					DistIndex = -100;

					RouteModeTarget = -1;
					SavedTarget = -1;

					TargetMode = 0;
					CurrentTarget = 0;
					strModeInfo = getString(R.string.app_mode_route);
					Settings.OnModeChange(TargetMode, bOnRoute);
				}

				strRouteInfo = RouteName + "(" + String.valueOf(XmlPullParsing.GetSize()) + ")";
				RouteText.setText(strRouteInfo + "-" + strModeInfo);
				PointText.setText("");
				Settings.GetCurrentSet(-1); // default
				ApplyPreferences();
			}
			if (AfterSave == AFTER_SAVE_EXIT) {
				finish();
			}
			AfterSave = 0;
		}
	}

	private String OsmPointData() {
		String RetVal = getString(R.string.main_addressunavailable);
		double Lat = currentLat;
		double Lng = currentLng;
		double Distance = 0; // for nearest

		if (Lat == 0 || Lng == 0) {
			RetVal = getString(R.string.app_no_location);
			return RetVal;
		}

		double Distance_Ref = DIST_MAX; // for nearest
		double Distance_Ref_Int = DIST_MAX; // for nearest intersection
		int NearestAddress = -1;
		int NearestIntersection = -1;
		String Class="";
		
		for (int i = 0; i < XmlPullParsing.GetSizeAllowed(); i++) {
			Class = XmlPullParsing.Point_Class.get(i).toString();

			if (Class.length()>0) {
				if (Class.contains("residence")) {
					Distance = calculateDistance(Lat, Lng, XmlPullParsing.GetLat(i).floatValue(),
							XmlPullParsing.GetLng(i).floatValue());

					if (Distance < Distance_Ref) {
						Distance_Ref = Distance;
						NearestAddress = i;
					}
				} else if (Class.contains("intersection")) {
					double Distance_Int = calculateDistance(Lat, Lng, XmlPullParsing.GetLat(i).floatValue(),
							XmlPullParsing.GetLng(i).floatValue());

					if (Distance_Int < Distance_Ref_Int) {
						Distance_Ref_Int = Distance_Int;
						NearestIntersection = i;
					}

				}
			}

		}
		
		boolean GotIntersection = false;
		if (NearestIntersection> -1) {
			double INTERSECTION_DIST = 0.05; // km
			if (Distance_Ref_Int<INTERSECTION_DIST) { 
				// look to route branches
				String IntersInf = GetIntersectionInfo(NearestIntersection);
				if (IntersInf.length()>0) {
					RetVal = IntersInf;
					GotIntersection = true;
				}
			}
		}
		
		if (!GotIntersection)
			if (NearestAddress > -1) {
				RetVal = XmlPullParsing.GetPointTitle(NearestAddress);
				RetVal += "\n" + Common.GetDistanceInfo(Distance_Ref, true, false);

				RetVal += "\n" + GetHeading(XmlPullParsing.GetLat(NearestAddress).floatValue(),
						XmlPullParsing.GetLng(NearestAddress).floatValue());
			}

		return RetVal;
	}

	private String GetIntersectionInfo(int PtIndex) {
		String sBranches = "";
		
		float Bearing = GetCheckedBearing();
		
		String RetVal = XmlPullParsing.GetPointTitle(PtIndex);
		double heading_ahead = (Bearing);
		if (heading_ahead > 360)
			heading_ahead -= 360;

		double heading_right = (Bearing + 90);
		if (heading_right > 360)
			heading_right -= 360;

		double heading_left = (Bearing + 270);
		if (heading_left > 360)
			heading_left -= 360;
		
		int ViewCnt = 0;
		int Wedge = 40;
		try {
			ViewCnt = XmlPullParsing.arrayOfViewNames.get(PtIndex).size();
		} catch (Exception e) {
		}

		for (int i = 0; i < ViewCnt; i++) {
			int view_bearing = XmlPullParsing.arrayOfViewValues.get(PtIndex).get(i).intValue();
			String BranchName = XmlPullParsing.arrayOfViewNames.get(PtIndex).get(i);
			
        	double thisDiff=Math.abs(view_bearing-heading_ahead);
        	if (thisDiff>180)
	            thisDiff = 360-thisDiff;
            
            if (thisDiff<Wedge) 
            	sBranches +=",\n"+BranchName+" "+getString(R.string.route_ahead);
            
            thisDiff=Math.abs(view_bearing-heading_left);
        	if (thisDiff>180)
	            thisDiff = 360-thisDiff;
            
            if (thisDiff<Wedge) 
            	sBranches +=",\n"+BranchName+" "+getString(R.string.route_left);
            
        	thisDiff=Math.abs(view_bearing-heading_right);
        	if (thisDiff>180)
	            thisDiff = 360-thisDiff;
        	
            if (thisDiff<Wedge) 
            	sBranches +=",\n"+BranchName+" "+getString(R.string.route_right);
        }

		RetVal += sBranches;
		sPointIntersection = RetVal;
		return RetVal;
	}

	private String AddressFromData() {
		String RetVal = "";

		if (SavedTarget <= -1)
			return RetVal;

		double Lat = currentLat;
		double Lng = currentLng;
		double Distance = 0; // for nearest

		if (Lat == 0 || Lng == 0) {
			return RetVal;
		}

		double Distance_Ref = DIST_MAX; // for nearest
		int NearestAddress = -1;

		for (int i = 0; i < XmlPullParsing.GetSizeAllowed(); i++) {
			String Class = XmlPullParsing.Point_Class.get(i).toString();

			if (Class.length() <= 0)
				continue;
			if (!Class.contains("residence"))
				continue;

			Distance = calculateDistance(Lat, Lng, XmlPullParsing.GetLat(i).floatValue(),
					XmlPullParsing.GetLng(i).floatValue());

			if (Distance < Distance_Ref) {
				Distance_Ref = Distance;
				NearestAddress = i;
			}
		}

		if (NearestAddress > -1) {
			RetVal = XmlPullParsing.GetPointTitle(NearestAddress);
			RetVal += "\n" + Common.GetDistanceInfo(Distance_Ref, true, false);
		}
		return RetVal;
	}

	private String GetGPSInfo() {
		String Mess = "";
		String Sep = ".\n";

		if (strGPSState.length() > 0)
			Mess += strGPSState + Sep;
		if (strGPSStatus.length() > 0)
			Mess += strGPSStatus + Sep;

		if (strMoveStatus.length() > 0)
			Mess += strMoveStatus + Sep;

		Mess += getString(R.string.main_accuracy) + ": "
				+ AppRes.getQuantityString(R.plurals.dist_m, (int) GPSAccuracy, nf_alt.format(GPSAccuracy)) + Sep;
		
		Mess += getString(R.string.app_altitude) + ": "
				+ AppRes.getQuantityString(R.plurals.dist_m, (int) (CurrentAltitude), nf_alt.format(CurrentAltitude)) + ".";
		return Mess;
	}

	private String GetMoveInfo() {
		String Mess = "";
		double kmphSpeed = (CurrentSpeed * 3600) / 1000;
		if (CardinalDirection.length() > 0)
			Mess += CardinalDirection + MessSep;

		Mess += getString(R.string.main_speed) + ": " + nf_kmh.format(kmphSpeed) + " km/h";

		return Mess;
	}

 	private String GetRouteModeInfo(boolean OnSite) {
		String Mess = "";

		if (bOnRoute) {
			if (RouteModeTarget > -1) {

				if (RouteModeTarget != RouteDestination) {
					if (!OnSite) {
						Mess += getString(R.string.route_NearestToDestination) + ": ("
								+ Integer.toString(RouteModeTarget + 1) + "):" + "\n";
						Mess += XmlPullParsing.GetPointTitle(RouteModeTarget) + ".\n";
					}
					Mess += getString(R.string.route_atpoint) + ":\n";

					float bearTo_1 = 0.0f;
					float bearTo_2 = 0.0f;
					Location p1 = new Location(""); // used to hold values
					Location p2 = new Location(""); // used to hold values
					p1.setLatitude(currentLat);
					p1.setLongitude(currentLng);

					if (RouteModeDirection == 1) {
						if (RouteModeTarget < XmlPullParsing.GetSize() - 1) {
							p2.setLatitude(XmlPullParsing.GetLat(RouteModeTarget).floatValue());
							p2.setLongitude(XmlPullParsing.GetLng(RouteModeTarget).floatValue());
							if (OnSite) {
								bearTo_1 = Common.BearingHist(p2);
							} else {
								bearTo_1 = p1.bearingTo(p2);
							}

							p1.setLatitude(XmlPullParsing.GetLat(RouteModeTarget).floatValue());
							p1.setLongitude(XmlPullParsing.GetLng(RouteModeTarget).floatValue());
							p2.setLatitude(XmlPullParsing.GetLat(RouteModeTarget + 1).floatValue());
							p2.setLongitude(XmlPullParsing.GetLng(RouteModeTarget + 1).floatValue());
							bearTo_2 = p1.bearingTo(p2);
						}
					} else {
						if (RouteModeTarget > 0) {
							p2.setLatitude(XmlPullParsing.GetLat(RouteModeTarget).floatValue());
							p2.setLongitude(XmlPullParsing.GetLng(RouteModeTarget).floatValue());
							if (OnSite) {
								bearTo_1 = Common.BearingHist(p2);
							} else {
								bearTo_1 = p1.bearingTo(p2);
							}

							p1.setLatitude(XmlPullParsing.GetLat(RouteModeTarget).floatValue());
							p1.setLongitude(XmlPullParsing.GetLng(RouteModeTarget).floatValue());
							p2.setLatitude(XmlPullParsing.GetLat(RouteModeTarget - 1).floatValue());
							p2.setLongitude(XmlPullParsing.GetLng(RouteModeTarget - 1).floatValue());
							bearTo_2 = p1.bearingTo(p2);
						}
					}

					if (bearTo_1 != 0) {
						bearTo_1 = (360 + bearTo_1) % 360;
						bearTo_2 = (360 + bearTo_2) % 360;
					}
					
					// -----------  Examine angle

					if (bearTo_1 != 0) {						
						int d = Math.abs((int) bearTo_1 - (int) bearTo_2) % 360;
						int r = d > 180 ? 360 - d : d;  

						int sign = ((int) bearTo_1 - (int) bearTo_2 >= 0 
									&& ((int) bearTo_1 - (int) bearTo_2 <= 180)
									|| ((int) bearTo_1 - (int) bearTo_2 <= -180)
									&& ((int) bearTo_1 - (int) bearTo_2 >= -360)) ? 1 : -1;

						// ------------------------------------------------------------
						String sLeftRight = "";
						if (sign > 0) {
							sLeftRight = getString(R.string.route_to_left);
						} else {
							sLeftRight = getString(R.string.route_to_right);
						}

						if (r < 22) {
							Mess += getString(R.string.route_ahead) + "\n";
						} else if (r < 68) {
							Mess += getString(R.string.route_turn) + " " + getString(R.string.route_slight) + " " + sLeftRight + "\n";
						} else if (r < 112) {
							Mess += getString(R.string.route_turn) + " " + sLeftRight + "\n";
						} else if (r < 158) {
							Mess += getString(R.string.route_turn) + " " + getString(R.string.route_sharp) + " " + sLeftRight + "\n";
						}
					}
				}

				if (!OnSite) {
					Mess += getString(R.string.route_Destination) + ": (" + Integer.toString(RouteDestination + 1) + "):" + "\n";
					Mess += XmlPullParsing.GetPointTitle(RouteDestination) + ".\n";
					
					if (bOnRoute && CurrentTarget > -1 ) {						
						int ip = RouteModeTarget;
						double Distance = calculateDistance(currentLat, currentLng, XmlPullParsing.GetLat(ip).floatValue(), XmlPullParsing.GetLng(ip).floatValue());
					   	if (RouteModeDirection == 1) {
					   		for (int i = RouteModeTarget; i < RouteDestination; i++) {
					    		Distance += calculateDistance(XmlPullParsing.GetLat(i).floatValue(), XmlPullParsing.GetLng(i).floatValue(), XmlPullParsing.GetLat(i+1).floatValue(), XmlPullParsing.GetLng(i+1).floatValue());
					    	}
					   	}else{
					   		for (int i = RouteDestination; i < RouteModeTarget; i++) {
					    		Distance += calculateDistance(XmlPullParsing.GetLat(i).floatValue(), XmlPullParsing.GetLng(i).floatValue(), XmlPullParsing.GetLat(i+1).floatValue(), XmlPullParsing.GetLng(i+1).floatValue());
					    	}					    	
					   	}

						Mess += getString(R.string.app_disttodest) + ": " + Common.GetDistanceInfo(Distance,true,false) + ".";
					}				
				}

			} else {
				Mess = getString(R.string.main_noinfo);
			}
		}

		return Mess;
 	}
 	
 	private String NextRoutePoint(){ 		
 		String Mess = "";
 		
 		if (Settings.OnSiteNextPoint && bOnRoute && CurrentTarget > -1) {
 			int i = -1;
 			if (RouteModeDirection == 1) {
 				i = RouteModeTarget + 1;
 			}else{
 				i = RouteModeTarget - 1;
 			}
 		
	 		if ((RouteModeDirection == 1 && RouteModeTarget < XmlPullParsing.GetSize() - 1) 
	 			|| (RouteModeDirection == -1 && RouteModeTarget > 0)) {
	 			
	 			Mess += getString(R.string.main_layout_nextpoint) + " " + XmlPullParsing.GetPointTitle(i) + ", ";
	 			Mess += Common.GetDistanceInfo(calculateDistance(currentLat, currentLng, XmlPullParsing.GetLat(i).floatValue(), XmlPullParsing.GetLng(i).floatValue()),true,false) + ", ";
	 			Mess += GetHeading(XmlPullParsing.GetLat(i).floatValue(), XmlPullParsing.GetLng(i).floatValue()) + "\n";
	 		}
 		}
		return Mess;
 	}
 	

 	private String GetCounters(){
		String Mess = "";
		if (RouteRecord.Enabled) {
			Mess = getString(R.string.main_recorded) + " " + Integer.toString(RouteRecord.Point_Lat.size());
			if (RouteRecord.Paused) Mess += " " + getString(R.string.app_paused);
			Mess += "\n";
		}

		RouteRecord.UpdateValues();

		Mess += getString(R.string.path_length) + " " + RouteRecord.strPathLength + ",\n"
				+ getString(R.string.main_time)+ " " + RouteRecord.strPathTime + ",\n"
				+ getString(R.string.main_avspeed) + " " + RouteRecord.strPathSpeed + " km/h";

		return Mess;
 	}
 	
	private int GetHeadingStep(int Dir){
		int hourdial = 0;
		if (Dir<5 ||  Dir>355) {
			hourdial = 1; //12 hour
		}else if (Dir>40 &&  Dir<50) {
			hourdial = 2;
		}else if (Dir>85 &&  Dir<95) {
			hourdial =3;
		}else if (Dir>130 &&  Dir<140) {
			hourdial =4;
		}else if (Dir>175 &&  Dir<185) {
			hourdial =5;
		}else if (Dir>220 &&  Dir<230) {
			hourdial =6;
		}else if (Dir>265 &&  Dir<275) {
			hourdial =7;
		}else if (Dir>310 &&  Dir<320) {
			hourdial =8;
		}

		return hourdial;
	}

	private void GetApproachSteps(double Distance, int PointIndex){
		String Message;
		String PointTitle;
		String PointLocation;
		double DistInc;
		double DistStep;	
		int TimeSlice;
		
		if ((bGPS_OK || isNetLocation)) {
			
			if (Settings.ApproachSteps == -20 && !aDist.isEmpty()) {				
				if ((CurrentSpeed > 2.8 && (aDist.size() < 2 || aDist_walk[1] == aDist.get(1)))) {
					DistIndex=-100;
				}
				
				if ((CurrentSpeed < 2.8 && (aDist.size() < 2 || aDist_car[1] == aDist.get(1)))) {
					DistIndex=-100;
				}
			}	

			
			if (Settings.TimeToPointIndex > 0 && CurrentSpeed > 0){
				// *******  Time to point
				Speed4 = Speed3;
				Speed3 = Speed2;				
				Speed2 = Speed1;
				Speed1 = CurrentSpeed;

				int Cnt = 1;			
				if (Speed4>0) Cnt++;
				if (Speed3>0) Cnt++;
				if (Speed2>0) Cnt++;

				float AvSpeed = ((Speed1 + Speed2 + Speed3 + Speed4) / Cnt);
			
				double t = ((CurrentDistance*1000) / AvSpeed);
				
				long msTimeToTarget = ((long) t) * 1000;				
				
				TimeSlice = Settings.TimeToTarget(Settings.TimeToPointIndex);
				
				// === Reset ===
				if(Settings.TimeToPointChanged){ 
					Settings.TimeToPointChanged = false;
					LastAproachTimeToTargetPoint = -1;
				}
				if (LastAproachTimeToTargetPoint != CurrentTarget) { //Change Target
					LastAproachTimeToTarget = 1000000;
					LastAproachTimeToTargetPoint  = CurrentTarget;
					AproachAlertFired = false;
				}	
				
				// === Fire ===
				 if(!AproachAlertFired && msTimeToTarget < TimeSlice && LastAproachTimeToTarget > msTimeToTarget 
					 && CurrentTarget > -1 && CurrentTarget < XmlPullParsing.GetSize() && currentLat != 0)
				 {
					 // --------------------------------------------
							if (Settings.VibTimeToPoint) Common.VibrateApproach();
							
							PointTitle = XmlPullParsing.GetPointTitle(CurrentTarget);
							if (sIntersection.length() > 0) PointTitle += ", " + sIntersection;
							
							PointLocation = Common.GetDistanceInfo(calculateDistance(XmlPullParsing.GetLat(CurrentTarget).floatValue(), XmlPullParsing.GetLng(CurrentTarget).floatValue(), currentLat, currentLng),true,false) 
										+ ", " + GetHeading(XmlPullParsing.GetLat(CurrentTarget).floatValue(), XmlPullParsing.GetLng(CurrentTarget).floatValue());
							
							Message = Common.GetTimeString(msTimeToTarget) + ",\n";
							if (Settings.SayPointRedirAt == 2) {
								Message +=  PointTitle + ",\n" + PointLocation;
							}else if (Settings.SayPointRedirAt == 1) {
								Message +=  PointLocation + ",\n" + PointTitle ;							
							}
							
							AproachAlertFired = true;
							ShowAlertModal(Message, Settings.SndTimeToPoint ? R.raw.time : 0);
				 }
				 
				 LastAproachTimeToTarget = msTimeToTarget;
			}
			
			//--------------------------------------------
			
			if (Settings.ApproachSteps != 0) { 
				// New values == --- init ---
				if (DistIndex == -100) { // empty
					DistStep = 0;
					if (Settings.ApproachSteps > 0) {// steps
						DistInc = Settings.ApproachSteps * 0.001;						
						aDist.clear();
						for (int i = 0; (DistStep < Distance); i++) {
							aDist.add(DistStep);
							DistStep += DistInc;
						}

						if (aDist.size() > 0) {
							DistIndex = aDist.size() - 1;
							DistIndex_Current = aDist.size();
						}
						
						return; // --- Exit --- 
						
					} else {	// ---- Predefined --------
						aDist.clear();
						if (Settings.ApproachSteps == -1 || (Settings.ApproachSteps == -20 && CurrentSpeed < 2.8)) {// walk
							for (int i = 0; (i < aDist_walk.length); i++) {
								if (aDist_walk[i] < Distance) {
									aDist.add(aDist_walk[i]);
								}
							}
						} else if (Settings.ApproachSteps == -2 || (Settings.ApproachSteps == -20 && CurrentSpeed > 2.8)) {// car
							for (int i = 0; (i < aDist_car.length); i++) {
								if (aDist_car[i] < Distance) {
									aDist.add(aDist_car[i]);
								}
							}
						}
						
						if (aDist.size() > 0) {
							DistIndex = aDist.size() - 1;
							DistIndex_Current = aDist.size();
						}
					} 
					
				// == Approach ===
				} else if (aDist.size() > 0 && Distance < aDist.get(DistIndex)  && DistIndex > 0) {

					if (DistIndex != DistIndex_Current) {
						// -------- Vibrate -------------------
						if (Settings.VibApproach) Common.VibrateApproach();
						
						//------------ Message ---------------
						Message = Common.GetDistanceInfo(aDist.get(DistIndex),true,false)
								+ ", " + GetHeading(XmlPullParsing.GetLat(PointIndex).floatValue(), XmlPullParsing.GetLng(PointIndex).floatValue());
						
						PointTitle = XmlPullParsing.GetPointTitle(PointIndex);
						if (sIntersection.length() > 0) PointTitle += ", " + sIntersection;
						
						if (Settings.ApproachSteps != 0){
							if(Settings.SayPointRedirAt == 2){
								SayOnTimer = PointTitle + ", " + Message;
								bSayOnTimer = true;
							}else if(Settings.SayPointRedirAt == 1){
								SayOnTimer = Message+ ", " + PointTitle;
								bSayOnTimer = true;
							}
						}
														
						//--------- Sound --------------------
						if (Settings.ApproachSteps == -2 || (Settings.ApproachSteps == -20 && CurrentSpeed > 2.8)) { 
							if (Settings.SndApproach) PlaySound(soundID_approach);
						}else{
							if (Settings.SndApproach) PlaySound(soundID_approach_walk);
						}
							
						// -------- remember --------------					
						DistIndex_Current = DistIndex;
					}
					
					// -------- next step ---------
					DistIndex--;
				}				
			}
		}
	}
	
	
	private void UpdateLookAroundPos(){
		int SelCnt = 0;
		Double Distance;
		Double Distance_Ref = aDist_LookAround[LookAroundRadiusIndex];
		for (int i = 0; (i < XmlPullParsing.GetSizeAllowed()); i++) {
			if (XmlPullParsing.GetEnabled(i) > 1) {
				Distance = calculateDistance(XmlPullParsing.GetLat(i).floatValue(), XmlPullParsing.GetLng(i).floatValue(), currentLat, currentLng);
				
				if (Distance < Distance_Ref || LookAroundRadiusIndex == 12) {
					d_lookaround.set(i, true);
					SelCnt++;
				}else{
					d_lookaround.set(i, false);
				}
			}
		}
		

		LookAroundRadius = Integer.toString(SelCnt) + " " + getString(R.string.app_lookaroundpoints);
		if (LookAroundRadiusIndex != 12) {
			LookAroundRadius += " " + getString(R.string.app_lookaroundradius) + " " + 
					 Common.GetDistanceInfo(Distance_Ref,true,false) + "\n";
		}
	}
	
	//**********************************************************************	
	// create Async Task for Cloud interface
	//**********************************************************************
	private void GetAddress_Async(){
		if (currentLat != 0 && currentLng != 0) {
			bGeocoderOK = isNetworkAvailable();
			if (bGeocoderOK) {
				String url = "http://maps.google.com/maps/api/geocode/json?latlng=";	
				
				url += Double.toString(currentLat) + "," + Double.toString(currentLng);
						
				url += "&sensor=true";	
						
				url += "&language=" + getString(R.string.app_lang);
				
				bAsyncTaskBusy = true;
	
				CloudService CloudTask = new CloudService(this,"loc_to_address","",onCloudResponseListener);
				CloudTask.execute(
						//Command							
						new String[] {			
						url,
						"200"}
				);			
			}else{
				say(getString(R.string.app_connectionerr));
			}
		}else{
			say(getString(R.string.app_no_location));
		}	
	}


	
	
	//**********************************************************************
	// Voice command interface
	//**********************************************************************
	@SuppressLint("NewApi")
	private void startVoiceRecognitionActivity() {	
		if (Settings.IsDemo) 
		{ 
			SayWithWait(getString(R.string.main_demo)); 
			
		}else{
			if (!bVoiceRecActive) { // prevents multiple calling of the recognizer
			
				if (isNetworkAvailable()) {
					 
					bFollowUp = false;
					bVoiceRecActive = true;
			
					talker.stop(); //stop tts
				
					if (Settings.VibVoiceCom) Common.VibrateVoiceCom();
					
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {		
						e.printStackTrace();
					}
	
					
					//======================================================
				    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				    		RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				    intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,"voice.recognition.test");
	
				    intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
				    //************************************************************************************
					sr.startListening(intent);					
				}else{
					say(getString(R.string.app_connectionerr));
				}
			}else{
				if (Settings.VibVoiceCom) Common.VibrateVoiceCom();
			}
		}
	}
	
	private String GetParFromString(String Command, String RecStr){		
		String RetVal = RecStr.replace(Command, "").trim();	// get parameters		
		if (RetVal.length() > 0) {
			if (RetVal.startsWith("i ")) RetVal = RetVal.replace("i ", "");// delete preposition
			if (RetVal.endsWith(" i")) RetVal = RetVal.replace(" i", "");// delete preposition
		}
		
		return RetVal;
	}
		
	private String CleanVoicePar( String InpRec )
	{
		String RetStr=InpRec;
		boolean VoiceParOK=false;
		String[] separated = InpRec.split(" ");
		if( separated.length>0 )
		{						
			for( String Par : separated )
			{				
				if( Par.length()>2 )
				{
					VoiceParOK=true;
					break;
				}
			}						
		}
		else
		{			
			if( InpRec.length()>1 ) 
			{
				VoiceParOK=true;
			}
		}
		if( !VoiceParOK ) 
		{
			RetStr="";
		}
		return RetStr;
	}//CleanVoicePar
	//------------------------------------------------------------------------
	private int FindPointByName( String SearchStr )
	{
		int RetVal=-1;
		String s=SearchStr.trim().toLowerCase();
		//-----------
		for ( int j=0; j<XmlPullParsing.GetSize(); j++) 
		{
			if( XmlPullParsing.GetEnabled(j)>1 )
			{
				String PointTitle=XmlPullParsing.GetPointTitle(j).toLowerCase();
				if( PointTitle.equals(s) )				
				{
					RetVal=j;
					break;
				}			
			}
		}//for
		//-----------
		if( RetVal==-1 )
		{
			String[] separated = s.split(" ");
			int WordLen=0;
			for( String Par : separated )
			{				
				if( Par.length()>1 )
				{
					if( Par.length()>WordLen ) 
					{
						s=Par;
						WordLen=Par.length();
					}
				}
			}			
			for ( int j=0; j<XmlPullParsing.GetSize(); j++) 
			{
				if( XmlPullParsing.GetEnabled(j)>1 ) 
				{
					String PointTitle=XmlPullParsing.GetPointTitle(j).toLowerCase();
					if( PointTitle.contains(s) )				
					{
						RetVal=j;
						break;
					}			
				}
			}//for
		}
		return RetVal;
	}//FindPointByName	
	//-----------------------------------------------------------------------
	private int OpenRouteByName( String SearchStr, boolean AsDb )
	{		
		String FoundRouteName="";
		String s=SearchStr.toLowerCase();		
		File f;
		try
		{
			if( AsDb ) f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DotWalker/_database/" );
			else f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DotWalker");
			File[] files = f.listFiles();
			for (File inFile : files) 
			{
				if (inFile.isDirectory()) 
				{
					String RouteName=inFile.getName().toLowerCase();
					if( RouteName.equals(s) ) 					
					{
						FoundRouteName=inFile.getName();
						break;
					}
				}
			}//for			
			if( FoundRouteName.length()==0 ) // Find by part
			{
				String[] separated = s.split(" ");
				int WordLen=0;
				for( String Par : separated )
				{				
					if( Par.length()>1 )
					{
						if( Par.length()>WordLen ) 
						{
							s=Par;
							WordLen=Par.length();
						}
					}
				}
				if( s.length()<3 ) return 0;
				for (File inFile : files) 
				{
					if (inFile.isDirectory()) 
					{
						String RouteName=inFile.getName().toLowerCase();
						if( RouteName.contains(s) ) 					
						{
							FoundRouteName=inFile.getName();
							break;
						}
					}//if
				}//for
			}//if
		}
		catch( Exception e )
		{
			return 0;
		}		
		
		if( FoundRouteName.length()>0 )
		{
			FileToOpen=FoundRouteName;
			IsDatabase=0;
			if( AsDb ) IsDatabase=1;
			ActionOnTimer=6;
			if( IsDatabase==1 ) MessageOnDataLoad=getString(R.string.mess_db_opened,FileToOpen);
			else MessageOnDataLoad=getString(R.string.mess_rt_opened,FileToOpen);
			return 1;
		}
		return 0;
	}//OpenRouteByName
	//-----------------------------------------------------------------------
	private void PublishLocation()
	{			
		if( ShareLat==currentLat && ShareLng==currentLng )
		{
			String Name="";
			String Pass="";
			try
			{
				Name=URLEncoder.encode( Settings.LoginName, "UTF-8");
				Pass=URLEncoder.encode( Settings.LoginPassword, "UTF-8");
			} 
			catch (IOException e)
			{	
			}
			String url=Settings.ShareURL+"inbox.php?u="+Name+"&p="+Pass;					
			CloudService CloudTask = new CloudService(this,"loc", "", onCloudResponseListener );		
			CloudTask.execute(new String[] { url , "200" });
		}
		else
		{
			ShareLat=currentLat;
			ShareLng=currentLng;	
			String Name="";
			String Pass="";
			try
			{
				Name=URLEncoder.encode( Settings.LoginName, "UTF-8");
				Pass=URLEncoder.encode( Settings.LoginPassword, "UTF-8");
			} 
			catch (IOException e)
			{	
			}
			Date date = new Date();				
			SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");			
			StringBuilder now = new StringBuilder(formatter.format(date.getTime()));
			String en_time="";
			try
			{
				en_time=URLEncoder.encode( now.toString(), "UTF-8");
			} 
			catch (IOException e)
			{	
			}
			
			String url=Settings.ShareURL+"updateloc.php?u="+Name+"&p="+Pass+"&loc="+String.valueOf(ShareLat)+","+String.valueOf(ShareLng)+"&t="+en_time;							
			CloudService CloudTask = new CloudService(this,"loc", "", onCloudResponseListener );			
			CloudTask.execute(new String[] { url , "200" });
		}
	}//PublishLocation
	//-----------------------------------------------------------------------
	private void RequestPeerAddress()
	{		
		int WatchedIndex=-1;
		for( int i=0; i<XmlPullParsing.Peer_Name.size(); i++) 
		{
			if( XmlPullParsing.Peer_Name.get(i).contentEquals(Settings.WatchPeerName) )
			{
				Log.e("found... ",XmlPullParsing.Peer_Name.get(i));
				WatchedIndex=i;
				break;
			}
		}
		if( WatchedIndex==-1 )
		{
			Common.toastMessage( Settings.WatchPeerName+" "+getString(R.string.app_searchend) );
		}
		else
		{
			if( isNetworkAvailable() )
			{
				if( (XmlPullParsing.Peer_Lat.get(WatchedIndex).floatValue()==0) || (XmlPullParsing.Peer_Lng.get(WatchedIndex).floatValue()==0) )
				{
					say( getString(R.string.app_no_location) );
				}
				else
				{
					Settings.PeerLat=XmlPullParsing.Peer_Lat.get(WatchedIndex).floatValue();
					Settings.PeerLng=XmlPullParsing.Peer_Lng.get(WatchedIndex).floatValue();					
					String url="http://maps.google.com/maps/api/geocode/json?latlng="+Double.toString( XmlPullParsing.Peer_Lat.get(WatchedIndex).floatValue())+","+Double.toString( XmlPullParsing.Peer_Lng.get(WatchedIndex).floatValue())+"&sensor=true";
					CloudService CloudTask = new CloudService(this,"peer_address", "", onCloudResponseListener );
					CloudTask.execute(new String[] { url , "200" });					
				}//if								
			}
			else
			{
				Common.toastMessage( getString(R.string.app_connectionerr) );
			}
		}//if		
	}//RequestPeerAddress
	//-----------------------------------------------------------------------
	private void RequestPeerLocation()
	{
		if( isNetworkAvailable() )
		{
			String Name="";
			String Pass="";
			try
			{
				Name=URLEncoder.encode( Settings.LoginName, "UTF-8");
				Pass=URLEncoder.encode( Settings.LoginPassword, "UTF-8");
			} 
			catch (IOException e)
			{	
			}
			String url=Settings.ShareURL+"requestloc.php?u="+Name+"&p="+Pass;
			// the password is left out of the log
			Log.e("url",Settings.ShareURL+"requestloc.php?u="+Name);
			CloudService CloudTask = new CloudService(this,"peer", "", onCloudResponseListener );
			CloudTask.execute(new String[] { url , "200" });	
		}
		else
		{
			Common.toastMessage( getString(R.string.app_connectionerr) );			
		}
	}//RequestPeerLocation
	//-----------------------------------------------------------------------	
	private void MessageSync( String Info )
	{			
		PointText.setText(Info);					
		SayWithWait(Info);
	}//MessageSync
	//--------------------------------------------------------------	
	private String EncodeID( String id )
	{		
		int ValArr[]= new int[10];
		for( int i=0;i<id.length();i++ )
		{			
			int iCell=id.charAt(i);
			int CellVal;
			if( (iCell>47) && (iCell<58) )
			{
				CellVal=Integer.valueOf( id.substring(i,i+1) );
			}
			else
			{
				String sUnit=Integer.toString( iCell );
				CellVal=Integer.valueOf( sUnit.substring( sUnit.length()-1,sUnit.length()) );
			}
			ValArr[CellVal]++;			
			if( ValArr[CellVal]>9 ) ValArr[CellVal]=0;
		}//for
		for( int i=0;i<10;i++ )
		{
			if( ValArr[i]==0 ) ValArr[i]=i; //filling empty parts
		}
		int s1=ValArr[1]+ValArr[3]+ValArr[5];
		if( s1>10 ) 
		{
			s1=s1-10;
		}
		String sHash=Integer.toString(s1);
		int s2=ValArr[4]+ValArr[6]+ValArr[8];
		if( s2>10 )
		{
			s2=s2-10;
		}
		sHash=sHash+Integer.toString(s2);
		sHash=Integer.toString(ValArr[0])+sHash+Integer.toString(ValArr[1]);
		sHash=Integer.toString( ValArr[9] )+sHash;
		Log.e("sHash", sHash );		
		String crypto = Base64.encodeToString( sHash.getBytes(), Base64.DEFAULT ).replace("=","").replace("\n", "");
		crypto=crypto.toUpperCase(Locale.ENGLISH);
		Log.e( id, crypto );
		return crypto;
	}//EncodeID	
	//-----------------------------------------------------------------------	
	String getDeviceID()
 	{
		final TelephonyManager telManager =
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		String id = telManager.getDeviceId();

		if ( id == null )
		{
			id = "not available";
			//try AndroidID
			String DevID=android.provider.Settings.Secure.getString(getApplicationContext().getContentResolver(),android.provider.Settings.Secure.ANDROID_ID);
			if( DevID.length()>0 )
			{
				IMEI=DevID;
				id=EncodeID( DevID );
			}
		}//if
		else
		{
			int phoneType = telManager.getPhoneType();
			switch ( phoneType )
			{
				case TelephonyManager.PHONE_TYPE_NONE:
					IMEI=id;
					id=EncodeID( id );
					break;
	            case TelephonyManager.PHONE_TYPE_GSM:
					IMEI=id;
					id=EncodeID( id );
					break;
	            case TelephonyManager.PHONE_TYPE_CDMA:
					IMEI=id;
					id=EncodeID( id );
					break;
	            default:
					Common.toastMessage("Unknown ID type:"+id );
					id="UNKNOWN: ID="+id;
	            	break;
	         }//switch
		 }//if

		return id;
	}//getDeviceID;
//------------------------------------------------------------------------------------------------------
// VERSION UPDATE	
//------------------------------------------------------------------------------------------------------
	private void sendRequest_Ver()
	{	
		if( bACESource )
		{
			if (isNetworkAvailable()) 
			{
				UpdateService WebTask = new UpdateService(this,"checkver",Common.AppVer,onUpdateServiceResponseListener);
				String url="http://www.updates.example/oko1/android/dw.txt";
				WebTask.execute(new String[] {url,"200"});
			}
		}	
	}//sendRequest_Ver
	//-----------------------------------------------------------------------
	private void sendRequest_Download()
	{
		File file=new File( Environment.getExternalStorageDirectory()+"/Download/dw.zip" );
		if( file.exists() )
		{
			try
			{
				file.delete();
			}
			catch( Exception e )
			{
			}
		}//if
		file=new File( Environment.getExternalStorageDirectory()+"/Download/dw.apk" );
		if( file.exists() )
		{
			try
			{
				file.delete();
			}
			catch( Exception e )
			{
			}
		}//if
		if (isNetworkAvailable()) 
		{
			String DataPath = Environment.getExternalStorageDirectory()+"/Download/";			
			try
			{
				File myNewFolder = new File(DataPath);
				myNewFolder.mkdir();
			}
			catch( Exception e )
			{
				
			}
			
			UpdateService WebTask = new UpdateService(this,"download",getString(R.string.main_webrequest),onUpdateServiceResponseListener);
			WebTask.execute(new String[] {"http://www.updates.example/oko1/android/dw.txt","200"});
		}	
	}//sendRequest_Download
	//-----------------------------------------------------------------------
	private void sendRequest_Unzip()
	{
		if (isNetworkAvailable()) 
		{
			UpdateService WebTask = new UpdateService(this,"unzip",getString(R.string.main_webrequest),onUpdateServiceResponseListener);
			WebTask.execute(new String[] {"http://www.updates.example/oko1/android/dw.txt","200"});
		}
	}//sendRequest_Unzip
	//-----------------------------------------------------------------------
	private void NewVersionAsk()
	{
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_yes_no);
		TextView text = (TextView) dialog.findViewById(R.id.text);
		text.setTextSize(Settings.TextSize);
		text.setText("Byla vydána nová verze, chcete aktualizovat?");
		Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonYes);
		dialogButton.setTextSize(Settings.TextSize);
		// if button is clicked, close the custom dialog and download the update
		dialogButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
				sendRequest_Download();
			}//onClick
		});
		Button dialogButton1 = (Button) dialog.findViewById(R.id.dialogButtonNo);
		dialogButton1.setTextSize(Settings.TextSize);
		// if button is clicked, close the custom dialog
		dialogButton1.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}//onClick
		});		
		dialog.show();
	}//NewVersionAsk
	//------------------------------------------------------------------------------------------------	
	private void CloseCompass( boolean ShowToast )
	{		
		if( ShowToast )
		{
			String CurrentMode="";
			if( bOnRoute )
			{
				CurrentMode=getString( R.string.main_modeselected )+" "+getString(R.string.app_mode_route);
			}
			else
			{			
				if( TargetMode==-1 )
				{				
					CurrentMode=getString( R.string.main_modeselected )+" "+getString(R.string.main_nearest);
				}
				else 
				{
					String pTitle = "";
					try{
						if( (CurrentTarget>=0) && ( CurrentTarget<XmlPullParsing.GetSize() )) pTitle = XmlPullParsing.GetPointTitle( CurrentTarget );
					}
					catch( Exception e )
					{
					
					}
					CurrentMode=getString( R.string.main_selected )+" "+pTitle;
				}
			}//if		
			Common.toastMessage(CurrentMode);
		}//if
		bCompassMode=false;
		this.setTitle( getString(org.talvitia.openal.R.string.app_name) );
		Flipper.showPrevious();
		SayApproach=0;
		bFollowUp=true;
	}//CloseCompass
	//-----------------------------------------------------------------------
	private void OpenRouteMenu( int Mode )
	{
		Intent intent = new Intent(this,OpenRouteActivity.class);
		intent.putExtra("lat", currentLat );	
		intent.putExtra("lng", currentLng );
		intent.putExtra("Mode", Mode );
		startActivityForResult(intent, REQUEST_CODE);		
	}
	//-----------------------------------------------------------------------
	private void OpenPointEdit( int SelPoint )
	{	
		Intent intent = new Intent( this, PointEditActivity.class );
		intent.putExtra("Point_Lat", currentLat );
		intent.putExtra("Point_Lng", currentLng );
		intent.putExtra("Point_Index", SelPoint );
		int InsIndex=-1;
		if( bOnRoute )
		{
			InsIndex=RouteModeTarget;
			if( RouteModeDirection==-1 ) InsIndex++;
			if( InsIndex>XmlPullParsing.GetSize() ) InsIndex=XmlPullParsing.GetSize();
		}
		intent.putExtra("InsIndex", InsIndex );
		startActivityForResult( intent, REQUEST_CODE );
		bFollowUp=false;
	}//OpenPointEdit
	//-----------------------------------------------------------------------------------------------------------------
	//NavigateTo with address
	private void NavigateToAddress_Init( String AddressName, int Mode )
	{		
		String ComAddress="";
		Settings.RouteType = Mode;
		ComAddress=AddressName;
		if( ComAddress.length()==0 )
		{
			String sMess2Say=getString(R.string.main_addressunavailable);			
			SayWithWait( sMess2Say );
		}
		else
		{
			if( currentLat==0 )
			{
				String sMess2Say=getString(R.string.app_no_location);
				SayWithWait( sMess2Say );
			}
			else
			{			
				PointText.setText( ComAddress );
				SayWithWait( ComAddress );				
				NavigateTo( ComAddress, 0D, 0D, Mode, "", AddressName );				
			}//if
		}//if
	}//NavigateToAddress_Init
	//-------------------------------------------------------------------------------------------------
	private void NewPointFromAddress_Init( String AddressName )
	{
		String ComAddress="";
		ComAddress=AddressName;
		if( ComAddress.length()==0 )
		{
			String sMess2Say=getString(R.string.main_addressunavailable);			
			SayWithWait( sMess2Say );
		}
		else
		{
			String sMess2Say=getString(R.string.editpoint_newpoint)+": "+ComAddress;
			Common.toastMessage( sMess2Say );
			AddressToLoc=AddressName;
			GeoCoderResTask=3;
			new GeocoderTask().execute( new Void[] { null } );			
		}//if
	}//NewPointFromAddress_Init
	//-----------------------------------------------------------------------------------------------------------------
	//Navigate TO
	private void NavigateToPointByVoice_Init( String PointName, int Mode )
	{
		Settings.RouteType = Mode;		
		if( PointName.length()==0 ) //navigate to destination, from xml
		{
			if( (XmlPullParsing.GetSize()==0) || (( !bGPS_OK )&&(!isNetLocation)) || (currentLat==0) || (CurrentTarget<=-1) )
			{
				String sMess2Say=getString(R.string.unavailable);
				SayWithWait( sMess2Say );
			}
			else
			{
				NavigateTo( "", XmlPullParsing.GetLat(CurrentTarget),XmlPullParsing.GetLng(CurrentTarget), Mode, "", XmlPullParsing.GetPointTitle(CurrentTarget));
			}
		}//if
		else
		{
			PointText.setText( PointName );
			if( XmlPullParsing.GetSize()>0 )
			{
				int Found=FindPointByName(PointName );
				if( Found>=0 ) // ok			
				{					
					NavigateTo( "", XmlPullParsing.GetLat(Found),XmlPullParsing.GetLng(Found), Mode, "", XmlPullParsing.GetPointTitle(Found));
				}
				else
				{
					String sMess2Say=PointName+" "+getString(R.string.app_searchend);					
					PointText.setText( sMess2Say );
					SayWithWait( sMess2Say );	
				}//if
			}//if size>0
		}//if length
	}//NavigateToPointByVoice_Init
	//-------------------------------------------------------------------------------------------------------
	private void NavigateTo( String DestAddress, double DestLat, double DestLng, int Mode, String Message, String PointName )
	{
		if( !isNetworkAvailable() )
		{
			if( bRecalcNavig )
			{
				PlaySound( soundID_dir3 );
			}
			else
			{
				Common.toastMessage( getString(R.string.app_connectionerr) );
			}
			bFollowUp=true;
			bRecalcNavig=false;
		}
		else
		{
			if( (currentLat==0)&&(currentLng==0) )
			{
				Common.toastMessage( getString(R.string.app_no_location) );
				bFollowUp=true;
				bRecalcNavig=false;
			}
			else
			{								
				String NextName="navig";
				if( PointName.length()>0 ) NextName=PointName;
				String url=Common.CreateNavigURL(Mode, "", "", currentLat, currentLng, DestLat, DestLng, DestAddress, NextName );
				if( url.length()==0 )
				{
					Common.toastMessage( getString(R.string.router_enteraddress) );
					bFollowUp=true;
					bRecalcNavig=false;
				}
				else
				{
					if( DestAddress.length()>0 ) Common.sNavigDetails+=" "+DestAddress;					
					else Common.sNavigDetails+=" "+PointName;
					if( Message.length()==0 ) Message=getString(R.string.main_webrequest);			
					PointText.setText( Message );					
					SayWithWait( Message );
										
					Common.RouteType_Saved=Mode;
					MapService navTask = new MapService(this,"nav_nodialog", onNavResponseListener );
					navTask.execute(new String[] { url , "200" });
				}//if url
			}//if coordinates
		}//if network
		
	}//NavigateTo
	//-----------------------------------------------------------------------------------------------------------------	
	private void SetRouteModeOption( int ModeOpt )
	{
		switch( ModeOpt )
		{
			case 1:
			case 2:
				int Dir = RouteModeTarget != RouteDestination ? RouteModeDirection : (RouteDestination == 0 ? -1 : 1);
				int NextPoint = RouteModeTarget + (ModeOpt == 1 ? Dir : -Dir);
				// On a route SetTargetPoint sets the destination, so the point is targeted off the route.
				if (NextPoint >= 0 && NextPoint < XmlPullParsing.GetSize()) { bOnRoute = false; SetTargetPoint(NextPoint); }
				break;
			case 3:
				bOnRoute = false;
				SetTargetPoint(RouteDestination);
				break;
			case 4:
				SelectRouteModeDestination(-1);
				break;			
			case 5:
				Intent intentPoints = new Intent( this, RouteListActivity.class );
				intentPoints.putExtra("Dest", RouteDestination );				
				intentPoints.putExtra("Dir", RouteModeDirection );			
				startActivityForResult(intentPoints, REQUEST_CODE);
				break;
			case 6:
				RecalculateRoute();				
				break;
			case 8: //show on map
				ShowRouteOnMap();		
				break;	
		}//switch
	}//SetRouteModeOption

    private void SelectRouteModeDestination(int SelInd) {
        SwipeSel = 1;
        sHeading = "";
        bOnRoute = true;
        if (SelInd == -1) {
            bFollowUp = false;
            XmlPullParsing.currentLat = currentLat;
            XmlPullParsing.currentLng = currentLng;

            Intent intentPoints = new Intent(MainActivity.this,
                    NearestListActivity.class);
            intentPoints.putExtra("Sel", CurrentTarget);
            intentPoints.putExtra("RouteDest", true);
            MainActivity.this.startActivityForResult(intentPoints, REQUEST_CODE);

        } else {
            SetTargetPoint(SelInd);
        }
    }

    private void SetSelPointMode() {
        if ((XmlPullParsing.GetSize() > 0) && (!XmlPullParsing.Busy)) {
            NearestList.NearestDir = WatchDirection;
            for (int i = 0; i < 4; i++) {
                NearestList.head_hist[i] = head_hist[i];
            }
            bFollowUp = false;
            sHeading = "";
            Intent intentPoints = new Intent(MainActivity.this,
                    NearestListActivity.class);
            intentPoints.putExtra("Sel", CurrentTarget);
            if (!bOnRoute)
                intentPoints.putExtra("DistanceSort", true);

            intentPoints.putExtra("ShowWedgeOption",
                    (TargetMode != -1) || (Settings.LookWedge <= 0) ? false : true);

            MainActivity.this.startActivityForResult(intentPoints,
                    REQUEST_CODE);
        } else {
            MessageSync(getString(R.string.main_nopoints));
        }
    }

    private void SetTargetPoint(int SelPoint) {
        String PointTitle = "";
        SwipeSel = 1;
        if (bOnRoute) {
            DistIndex = -100;
            RouteDestination = SelPoint;
            RouteModeTarget = -1;
            SavedTarget = -1;
            TargetMode = 0;
            CurrentTarget = 0;
            strModeInfo = getString(R.string.app_mode_route);
            sHeading = "";
            RouteText.setText(strRouteInfo + "-" + strModeInfo);
            if (bGPS_OK || isNetLocation) {
                CheckPosition();
                if ((RouteModeTarget > -1)
                        && (RouteModeTarget < XmlPullParsing.GetSize()))
                    say(getString(R.string.main_onroute)
                            + XmlPullParsing.GetPointTitle(RouteModeTarget)
                            + ", "
                            + Common.GetDistanceInfo(DistanceToTarget, true, false)
                            + ((sHeading.length() > 0) ? MessSep + sHeading
                            : ""));
            } else
                say(getString(R.string.main_modeselected) + " "
                        + getString(R.string.app_mode_route));
        } else {
            CurrentTarget = SelPoint;
            TargetMode = CurrentTarget;

            DistIndex = -100;
            Settings.OnModeChange(TargetMode, bOnRoute);
            PointTitle = "";
            try {
                PointTitle = XmlPullParsing.GetPointTitle(CurrentTarget);
            } catch (Exception e) {
            }

            if (bGPS_OK || isNetLocation) {
                CheckPosition();
                if (IsScreenOn()) {
                    Common.toastMessage(getString(R.string.main_selected)
                            + " \n"
                            + PointTitle
                            + ", "
                            + Common.GetDistanceInfo(CurrentDistance, true, false));

                } else {
                    say(getString(R.string.main_selected)
                            + " "
                            + PointTitle
                            + ", "
                            + Common.GetDistanceInfo(CurrentDistance, true, false)
                            + ((sHeading.length() > 0) ? " ," + sHeading : ""));
                }
            } else {
                if (IsScreenOn()) {
                    Common.toastMessage(getString(R.string.main_selected)
                            + " " + PointTitle);
                } else {
                    say(getString(R.string.main_selected) + " " + PointTitle);
                }
            }

            RouteText.setText(strRouteInfo + " "
                    + getString(R.string.main_point) + " "
                    + Integer.toString(CurrentTarget + 1));// 1-based number for display
            PointText.setText(PointTitle);
        }
    }

    private void SetNearestMode() {
        if (!XmlPullParsing.Busy) {
            if ((TargetMode == -1) && (!bOnRoute)) {

                Intent intent_TargetSingle = new Intent(MainActivity.this,
                        SelectPointActivity.class);
                intent_TargetSingle.putExtra("Mode", 13);
                MainActivity.this.startActivityForResult(intent_TargetSingle,
                        REQUEST_CODE);

            } else if (XmlPullParsing.GetSize() > 0) {

                bWaitUntilSpeakFinish = false;
                bOnRoute = false;
                sHeading = "";
                SwipeSel = 1;

                DistIndex = -100;

                TargetMode = -1;

                CurrentTarget = -1;
                strModeInfo = getString(R.string.main_nearest);
                Settings.OnModeChange(TargetMode, bOnRoute);

                if (Settings.LookWedge > 0) {
                    strModeInfo += " "
                            + Common.NearViewLabel(Settings.LookWedge);
                    Button_NearestMode.setContentDescription(getString(R.string.main_button_nearest)
                            + " "
                            + Common.NearViewLabel(Settings.LookWedge)
                            + " "
                            + getString(R.string.compassedit_view));
                } else
                    Button_NearestMode.setContentDescription(getString(R.string.main_button_nearest));

                RouteText.setText(strRouteInfo + "-" + strModeInfo);
                PointText.setText("");
                if (bGPS_OK || isNetLocation) {
                    CheckPosition();
                    if (CurrentTarget > -1) {
                        say(getString(R.string.main_nearest)
                                + XmlPullParsing.GetPointTitle(CurrentTarget)
                                + ", "
                                + Common.GetDistanceInfo(CurrentDistance, true, false)
                                + ((sHeading.length() > 0) ? " ," + sHeading
                                : ""));
                    } else
                        MessageSync(getString(R.string.main_nopoints));
                } else {
                    say(getString(R.string.main_modeselected) + " "
                            + getString(R.string.main_nearest));
                    Log.e("DW", "passsssss 2 ");
                }
            } else {
                MessageSync(getString(R.string.main_nopoints));
            }
        }
    }

    private void SetRouteMode() {
        String MessPrefix = "";
        Button_RouteMode.setEnabled(true);
        if ((XmlPullParsing.GetSize() > 0) && (!XmlPullParsing.Busy)) {

            if (!bOnRoute) {
                bWaitUntilSpeakFinish = false;
                bFollowUp = false;
                SwipeSel = 1;
                sHeading = "";
                bOnRoute = true;
                DistIndex = -100;
                RouteDestination = XmlPullParsing.GetSize() - 1;
                RouteModeTarget = -1;
                SavedTarget = -1;
                TargetMode = 0;
                CurrentTarget = 0;

                strModeInfo = getString(R.string.app_mode_route);
                Settings.OnModeChange(TargetMode, bOnRoute);
                switch (Settings.RouteType) {
                    case 0:
                    case 4:
                        strModeInfo += "-" + getString(R.string.router_walking);
                        break;
                    case 1:
                        strModeInfo += "-" + getString(R.string.router_driving);
                        break;
                    case 2:
                        strModeInfo += "-" + getString(R.string.router_transit);
                        break;
                    case 3:
                        strModeInfo += "-"
                                + getString(R.string.router_bicycling);
                        break;
                }
                RouteText.setText(strRouteInfo + "-" + strModeInfo);
                if (Common.sNavigDetails.length() > 0) {
                    if (!bRecalcNavig)
                        MessPrefix = Common.sNavigDetails + " ";
                    Common.sNavigDetails = "";
                }
                if (bGPS_OK || isNetLocation)
                    CheckPosition();

                if ((RouteModeTarget > -1)
                        && (RouteModeTarget < XmlPullParsing.GetSize())) {
                    String PointInfo = XmlPullParsing.GetPointTitle(RouteModeTarget)
                            + MessSep
                            + Common.GetDistanceInfo(DistanceToTarget, true, false);

                    String PointHeading = GetHeading(
                            XmlPullParsing.GetLat(RouteModeTarget).floatValue(),
                            XmlPullParsing.GetLng(RouteModeTarget).floatValue());

                    if (PointHeading.length() > 0)
                        PointInfo += MessSep + PointHeading;
                    PointText.setText(PointInfo);
                    if (!bRecalcNavig)
                        MessPrefix += getString(R.string.main_onroute);
                    if (!Settings.SayRedirectEvent && !Settings.SndRedirect)
                        SayWithWait(MessPrefix + PointInfo);
                } else
                    SayWithWait(MessPrefix + getString(R.string.main_modeselected) + " "
                            + getString(R.string.app_mode_route));

                bFollowUp = true;
                bRecalcNavig = false;
            } else {
                Intent intent_TargetSingle = new Intent(MainActivity.this,
                        SelectPointActivity.class);
                intent_TargetSingle.putExtra("Mode", 12);
                MainActivity.this.startActivityForResult(intent_TargetSingle,
                        REQUEST_CODE);
            }
        } else {
            MessageSync(getString(R.string.main_nopoints));
        }
    }

    private void CreateNewData(String RouteNameNew, String RouteDescription,
                               int dbFlag) {
        if (XmlPullParsing.Dirty
                && (XmlPullParsing.PointsSize > 0)
                && (XmlPullParsing.DataFile.length() == 0)) {
            XmlPullParsing.NewEmptyRoute(RouteNameNew, dbFlag);
            PointText.setText(getString(R.string.app_saving));
            say(PointText.getText().toString());
            XmlPullParsing.Busy = true;

            DataService SaveDataTask = new DataService("save",
                    onResponseListener);
            SaveDataTask.execute();
        } else if (RouteNameNew.length() > 0) {
            FileToOpen = RouteNameNew;
            DescriptionToOpen = RouteDescription;
            IsDatabase = dbFlag;
            AfterSave = AFTER_SAVE_NEW;
            SaveCurrentRoute(true, true);
        } else {
            if (dbFlag == 1)
                OpenRouteMenu(1);
            else
                OpenRouteMenu(2);

        }
    }

    private void CloseRoute(boolean bAnnounce) {
        PointText.setText("");

        RouteText.setText(getString(R.string.app_noroute));
        AfterSave = AFTER_SAVE_CLOSE_ROUTE;
        SaveCurrentRoute(true, true);
        if (bAnnounce) {
            SayWithWait(getString(R.string.app_noroute));
        }
        RouteName = "";
    }

    private void SayWithWait(String Message) {
        bWaitUntilSpeakFinish = true;
        say(Message);
    }

    private void ShowShareLocationMenu() {
        if (Settings.IsDemo) {
            Common.toastMessage(getString(R.string.main_demo));
        } else {
            Intent intentShare = new Intent(MainActivity.this,
                    SelectPointActivity.class);
            intentShare.putExtra("Mode", 22);
            MainActivity.this.startActivityForResult(intentShare, REQUEST_CODE);

        }
    }

    // Checks the recognized text for the first non-empty key found and stores its parameter in VoicePar
    private boolean VoiceCommHit(String RecStr, String Key1, String Key2,
                                 String Key3) {
        boolean RetVal = false;
        if ((Key1.length() > 0) && RecStr.contains(Key1)) {
            VoicePar = "";
            VoicePar = GetParFromString(Key1, RecStr);
            RetVal = true;
        } else if ((Key2.length() > 0) && RecStr.contains(Key2)) {
            VoicePar = "";
            VoicePar = GetParFromString(Key2, RecStr);
            RetVal = true;
        } else if ((Key3.length() > 0) && RecStr.contains(Key3)) {
            VoicePar = "";
            VoicePar = GetParFromString(Key3, RecStr);
            RetVal = true;
        }
        return RetVal;
    }

    private void ShowHelp(String HelpText, String Title) {
        Intent bkintent = new Intent(this, AboutActivity.class);
        bkintent.putExtra("Title", Title);
        bkintent.putExtra("Content", HelpText);
        startActivity(bkintent);
    }

	
    // Builds the voice command help text: one line per phrasing, the second and third phrasings only when not empty
    private String BuildVoiceComHelp()
    {
    	String sHelp = "";
    	
    	sHelp += getString(R.string.vcom_address1);
    	if (getString(R.string.vcom_address2).length()>0) sHelp += "\n"+getString(R.string.vcom_address2);
    	if (getString(R.string.vcom_address3).length()>0) sHelp += "\n"+getString(R.string.vcom_address3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_nearest1);
    	if (getString(R.string.vcom_nearest2).length()>0) sHelp += "\n"+getString(R.string.vcom_nearest2);
    	if (getString(R.string.vcom_nearest3).length()>0) sHelp += "\n"+getString(R.string.vcom_nearest3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_front1);
    	if (getString(R.string.vcom_front2).length()>0) sHelp += "\n"+getString(R.string.vcom_front2);
    	if (getString(R.string.vcom_front3).length()>0) sHelp += "\n"+getString(R.string.vcom_front3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_left1);
    	if (getString(R.string.vcom_left2).length()>0) sHelp += "\n"+getString(R.string.vcom_left2);
    	if (getString(R.string.vcom_left3).length()>0) sHelp += "\n"+getString(R.string.vcom_left3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_right1);
    	if (getString(R.string.vcom_right2).length()>0) sHelp += "\n"+getString(R.string.vcom_right2);
    	if (getString(R.string.vcom_right3).length()>0) sHelp += "\n"+getString(R.string.vcom_right3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_addron1);
    	if (getString(R.string.vcom_addron2).length()>0) sHelp += "\n"+getString(R.string.vcom_addron2);
    	if (getString(R.string.vcom_addron3).length()>0) sHelp += "\n"+getString(R.string.vcom_addron3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_addroff1);
    	if (getString(R.string.vcom_addroff2).length()>0) sHelp += "\n"+getString(R.string.vcom_addroff2);
    	if (getString(R.string.vcom_addroff3).length()>0) sHelp += "\n"+getString(R.string.vcom_addroff3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_addrdist1);
    	if (getString(R.string.vcom_addrdist2).length()>0) sHelp += "\n"+getString(R.string.vcom_addrdist2);
    	if (getString(R.string.vcom_addrdist3).length()>0) sHelp += "\n"+getString(R.string.vcom_addrdist3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_address1);
    	if (getString(R.string.vcom_address2).length()>0) sHelp += "\n"+getString(R.string.vcom_address2);
    	if (getString(R.string.vcom_address3).length()>0) sHelp += "\n"+getString(R.string.vcom_address3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_dist1);
    	if (getString(R.string.vcom_dist2).length()>0) sHelp += "\n"+getString(R.string.vcom_dist2);
    	if (getString(R.string.vcom_dist3).length()>0) sHelp += "\n"+getString(R.string.vcom_dist3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_heading1);
    	if (getString(R.string.vcom_heading2).length()>0) sHelp += "\n"+getString(R.string.vcom_heading2);
    	if (getString(R.string.vcom_heading3).length()>0) sHelp += "\n"+getString(R.string.vcom_heading3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_headingaddress1);
    	if (getString(R.string.vcom_headingaddress2).length()>0) sHelp += "\n"+getString(R.string.vcom_headingaddress2);
    	if (getString(R.string.vcom_headingaddress3).length()>0) sHelp += "\n"+getString(R.string.vcom_headingaddress3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_speed1);
    	if (getString(R.string.vcom_speed2).length()>0) sHelp += "\n"+getString(R.string.vcom_speed2);
    	if (getString(R.string.vcom_speed3).length()>0) sHelp += "\n"+getString(R.string.vcom_speed3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_height1);
    	if (getString(R.string.vcom_height2).length()>0) sHelp += "\n"+getString(R.string.vcom_height2);
    	if (getString(R.string.vcom_height3).length()>0) sHelp += "\n"+getString(R.string.vcom_height3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_gps1);
    	if (getString(R.string.vcom_gps2).length()>0) sHelp += "\n"+getString(R.string.vcom_gps2);
    	if (getString(R.string.vcom_gps3).length()>0) sHelp += "\n"+getString(R.string.vcom_gps3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_newpoint1);
    	if (getString(R.string.vcom_newpoint2).length()>0) sHelp += "\n"+getString(R.string.vcom_newpoint2);
    	if (getString(R.string.vcom_newpoint3).length()>0) sHelp += "\n"+getString(R.string.vcom_newpoint3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_addpointfromaddress1);
    	if (getString(R.string.vcom_addpointfromaddress2).length()>0) sHelp += "\n"+getString(R.string.vcom_addpointfromaddress2);
    	if (getString(R.string.vcom_addpointfromaddress3).length()>0) sHelp += "\n"+getString(R.string.vcom_addpointfromaddress3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_editpoint1);
    	if (getString(R.string.vcom_editpoint2).length()>0) sHelp += "\n"+getString(R.string.vcom_editpoint2);
    	if (getString(R.string.vcom_editpoint3).length()>0) sHelp += "\n"+getString(R.string.vcom_editpoint3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_recon1);
    	if (getString(R.string.vcom_recon2).length()>0) sHelp += "\n"+getString(R.string.vcom_recon2);
    	if (getString(R.string.vcom_recon3).length()>0) sHelp += "\n"+getString(R.string.vcom_recon3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_recoff1);
    	if (getString(R.string.vcom_recoff2).length()>0) sHelp += "\n"+getString(R.string.vcom_recoff2);
    	if (getString(R.string.vcom_recoff3).length()>0) sHelp += "\n"+getString(R.string.vcom_recoff3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_mnearest1);
    	if (getString(R.string.vcom_mnearest2).length()>0) sHelp += "\n"+getString(R.string.vcom_mnearest2);
    	if (getString(R.string.vcom_mnearest3).length()>0) sHelp += "\n"+getString(R.string.vcom_mnearest3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_mroute1);
    	if (getString(R.string.vcom_mroute2).length()>0) sHelp += "\n"+getString(R.string.vcom_mroute2);
    	if (getString(R.string.vcom_mroute3).length()>0) sHelp += "\n"+getString(R.string.vcom_mroute3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_openroute1);
    	if (getString(R.string.vcom_openroute2).length()>0) sHelp += "\n"+getString(R.string.vcom_openroute2);
    	if (getString(R.string.vcom_openroute3).length()>0) sHelp += "\n"+getString(R.string.vcom_openroute3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_opendb1);
    	if (getString(R.string.vcom_opendb2).length()>0) sHelp += "\n"+getString(R.string.vcom_opendb2);
    	if (getString(R.string.vcom_opendb3).length()>0) sHelp += "\n"+getString(R.string.vcom_opendb3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_closeroute1);
    	if (getString(R.string.vcom_closeroute2).length()>0) sHelp += "\n"+getString(R.string.vcom_closeroute2);
    	if (getString(R.string.vcom_closeroute3).length()>0) sHelp += "\n"+getString(R.string.vcom_closeroute3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_closedb1);
    	if (getString(R.string.vcom_closedb2).length()>0) sHelp += "\n"+getString(R.string.vcom_closedb2);
    	if (getString(R.string.vcom_closedb3).length()>0) sHelp += "\n"+getString(R.string.vcom_closedb3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_compasson1);
    	if (getString(R.string.vcom_compasson2).length()>0) sHelp += "\n"+getString(R.string.vcom_compasson2);
    	if (getString(R.string.vcom_compasson3).length()>0) sHelp += "\n"+getString(R.string.vcom_compasson3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_compassoff1);
    	if (getString(R.string.vcom_compassoff2).length()>0) sHelp += "\n"+getString(R.string.vcom_compassoff2);
    	if (getString(R.string.vcom_compassoff3).length()>0) sHelp += "\n"+getString(R.string.vcom_compassoff3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_approach1);
    	if (getString(R.string.vcom_approach2).length()>0) sHelp += "\n"+getString(R.string.vcom_approach2);
    	if (getString(R.string.vcom_approach3).length()>0) sHelp += "\n"+getString(R.string.vcom_approach3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_approachoff1);
    	if (getString(R.string.vcom_approachoff2).length()>0) sHelp += "\n"+getString(R.string.vcom_approachoff2);
    	if (getString(R.string.vcom_approachoff3).length()>0) sHelp += "\n"+getString(R.string.vcom_approachoff3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_nextpoint1);
    	if (getString(R.string.vcom_nextpoint2).length()>0) sHelp += "\n"+getString(R.string.vcom_nextpoint2);
    	if (getString(R.string.vcom_nextpoint3).length()>0) sHelp += "\n"+getString(R.string.vcom_nextpoint3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_prevpoint1);
    	if (getString(R.string.vcom_prevpoint2).length()>0) sHelp += "\n"+getString(R.string.vcom_prevpoint2);
    	if (getString(R.string.vcom_prevpoint3).length()>0) sHelp += "\n"+getString(R.string.vcom_prevpoint3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_sendsms1);
    	if (getString(R.string.vcom_sendsms2).length()>0) sHelp += "\n"+getString(R.string.vcom_sendsms2);
    	if (getString(R.string.vcom_sendsms3).length()>0) sHelp += "\n"+getString(R.string.vcom_sendsms3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_routemodeinfo1);
    	if (getString(R.string.vcom_routemodeinfo2).length()>0) sHelp += "\n"+getString(R.string.vcom_routemodeinfo2);
    	if (getString(R.string.vcom_routemodeinfo3).length()>0) sHelp += "\n"+getString(R.string.vcom_routemodeinfo3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_prevpoint1);
    	if (getString(R.string.vcom_prevpoint2).length()>0) sHelp += "\n"+getString(R.string.vcom_prevpoint2);
    	if (getString(R.string.vcom_prevpoint3).length()>0) sHelp += "\n"+getString(R.string.vcom_prevpoint3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_mselpoint1);
    	if (getString(R.string.vcom_mselpoint2).length()>0) sHelp += "\n"+getString(R.string.vcom_mselpoint2);
    	if (getString(R.string.vcom_mselpoint3).length()>0) sHelp += "\n"+getString(R.string.vcom_mselpoint3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_targetpoint1);
    	if (getString(R.string.vcom_targetpoint2).length()>0) sHelp += "\n"+getString(R.string.vcom_targetpoint2);
    	if (getString(R.string.vcom_targetpoint3).length()>0) sHelp += "\n"+getString(R.string.vcom_targetpoint3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_pointdesc1);
    	if (getString(R.string.vcom_pointdesc2).length()>0) sHelp += "\n"+getString(R.string.vcom_pointdesc2);
    	if (getString(R.string.vcom_pointdesc3).length()>0) sHelp += "\n"+getString(R.string.vcom_pointdesc3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_pointaudio1);
    	if (getString(R.string.vcom_pointaudio2).length()>0) sHelp += "\n"+getString(R.string.vcom_pointaudio2);
    	if (getString(R.string.vcom_pointaudio3).length()>0) sHelp += "\n"+getString(R.string.vcom_pointaudio3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_numpoints1);
    	if (getString(R.string.vcom_numpoints2).length()>0) sHelp += "\n"+getString(R.string.vcom_numpoints2);
    	if (getString(R.string.vcom_numpoints3).length()>0) sHelp += "\n"+getString(R.string.vcom_numpoints3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_newroute1);
    	if (getString(R.string.vcom_newroute2).length()>0) sHelp += "\n"+getString(R.string.vcom_newroute2);
    	if (getString(R.string.vcom_newroute3).length()>0) sHelp += "\n"+getString(R.string.vcom_newroute3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_newdb1);
    	if (getString(R.string.vcom_newdb2).length()>0) sHelp += "\n"+getString(R.string.vcom_newdb2);
    	if (getString(R.string.vcom_newdb3).length()>0) sHelp += "\n"+getString(R.string.vcom_newdb3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_avspeed1);
    	if (getString(R.string.vcom_avspeed2).length()>0) sHelp += "\n"+getString(R.string.vcom_avspeed2);
    	if (getString(R.string.vcom_avspeed3).length()>0) sHelp += "\n"+getString(R.string.vcom_avspeed3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_time1);
    	if (getString(R.string.vcom_time2).length()>0) sHelp += "\n"+getString(R.string.vcom_time2);
    	if (getString(R.string.vcom_time3).length()>0) sHelp += "\n"+getString(R.string.vcom_time3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_totaldist1);
    	if (getString(R.string.vcom_totaldist2).length()>0) sHelp += "\n"+getString(R.string.vcom_totaldist2);
    	if (getString(R.string.vcom_totaldist3).length()>0) sHelp += "\n"+getString(R.string.vcom_totaldist3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_routestat1);
    	if (getString(R.string.vcom_routestat2).length()>0) sHelp += "\n"+getString(R.string.vcom_routestat2);
    	if (getString(R.string.vcom_routestat3).length()>0) sHelp += "\n"+getString(R.string.vcom_routestat3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_peerloc1);
    	if (getString(R.string.vcom_peerloc2).length()>0) sHelp += "\n"+getString(R.string.vcom_peerloc2);
    	if (getString(R.string.vcom_peerloc3).length()>0) sHelp += "\n"+getString(R.string.vcom_peerloc3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_peerwatchon1);
    	if (getString(R.string.vcom_peerwatchon2).length()>0) sHelp += "\n"+getString(R.string.vcom_peerwatchon2);
    	if (getString(R.string.vcom_peerwatchon3).length()>0) sHelp += "\n"+getString(R.string.vcom_peerwatchon3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_peerwatchoff1);
    	if (getString(R.string.vcom_peerwatchoff2).length()>0) sHelp += "\n"+getString(R.string.vcom_peerwatchoff2);
    	if (getString(R.string.vcom_peerwatchoff3).length()>0) sHelp += "\n"+getString(R.string.vcom_peerwatchoff3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_sendsms1);
    	if (getString(R.string.vcom_sendsms2).length()>0) sHelp += "\n"+getString(R.string.vcom_sendsms2);
    	if (getString(R.string.vcom_sendsms3).length()>0) sHelp += "\n"+getString(R.string.vcom_sendsms3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_finish1);
    	if (getString(R.string.vcom_finish2).length()>0) sHelp += "\n"+getString(R.string.vcom_finish2);
    	if (getString(R.string.vcom_finish3).length()>0) sHelp += "\n"+getString(R.string.vcom_finish3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_navigpointwalk1);
    	if (getString(R.string.vcom_navigpointwalk2).length()>0) sHelp += "\n"+getString(R.string.vcom_navigpointwalk2);
    	if (getString(R.string.vcom_navigpointwalk3).length()>0) sHelp += "\n"+getString(R.string.vcom_navigpointwalk3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_navigpointcar1);
    	if (getString(R.string.vcom_navigpointcar2).length()>0) sHelp += "\n"+getString(R.string.vcom_navigpointcar2);
    	if (getString(R.string.vcom_navigpointcar3).length()>0) sHelp += "\n"+getString(R.string.vcom_navigpointcar3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_navigpointtransit1);
    	if (getString(R.string.vcom_navigpointtransit2).length()>0) sHelp += "\n"+getString(R.string.vcom_navigpointtransit2);
    	if (getString(R.string.vcom_navigpointtransit3).length()>0) sHelp += "\n"+getString(R.string.vcom_navigpointtransit3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_navigaddresswalk1);
    	if (getString(R.string.vcom_navigaddresswalk2).length()>0) sHelp += "\n"+getString(R.string.vcom_navigaddresswalk2);
    	if (getString(R.string.vcom_navigaddresswalk3).length()>0) sHelp += "\n"+getString(R.string.vcom_navigaddresswalk3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_navigaddresscar1);
    	if (getString(R.string.vcom_navigaddresscar2).length()>0) sHelp += "\n"+getString(R.string.vcom_navigaddresscar2);
    	if (getString(R.string.vcom_navigaddresscar3).length()>0) sHelp += "\n"+getString(R.string.vcom_navigaddresscar3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_navigaddresstransit1);
    	if (getString(R.string.vcom_navigaddresstransit2).length()>0) sHelp += "\n"+getString(R.string.vcom_navigaddresstransit2);
    	if (getString(R.string.vcom_navigaddresstransit3).length()>0) sHelp += "\n"+getString(R.string.vcom_navigaddresstransit3);
    	sHelp = BuildVoiceComHelpItem(sHelp,getString(R.string.vcom_route_recalc1),
									    getString(R.string.vcom_route_recalc2),
									    getString(R.string.vcom_route_recalc3));
    	sHelp = this.BuildVoiceComHelpItem(sHelp,getString(R.string.vcom_poi1),
				  			 			  getString(R.string.vcom_poi2),
				  			 			  getString(R.string.vcom_poi3));
    	sHelp = this.BuildVoiceComHelpItem(sHelp,getString(R.string.vcom_reply1),
				  			 			  getString(R.string.vcom_reply2),
				  			 			  getString(R.string.vcom_reply3));
    	sHelp = this.BuildVoiceComHelpItem(sHelp,getString(R.string.vcom_transport_exit1),
				  			 			  getString(R.string.vcom_transport_exit2),
				  			 			  getString(R.string.vcom_transport_exit3));
    	sHelp = this.BuildVoiceComHelpItem(sHelp,getString(R.string.vcom_transport_line1),
				  			 			  getString(R.string.vcom_transport_line2),
				  			 			  getString(R.string.vcom_transport_line3));
    	sHelp = this.BuildVoiceComHelpItem(sHelp,getString(R.string.vcom_transport_nearby1),
		  			 			  			getString(R.string.vcom_transport_nearby2),
		  			 			  			getString(R.string.vcom_transport_nearby3));
    	sHelp = this.BuildVoiceComHelpItem(sHelp,getString(R.string.vcom_maptiles_on1),
		  			 			  			getString(R.string.vcom_maptiles_on2),
		  			 			  			getString(R.string.vcom_maptiles_on3));
    	sHelp = this.BuildVoiceComHelpItem(sHelp,getString(R.string.vcom_maptiles_off1),
    						               getString(R.string.vcom_maptiles_off2),
    						               getString(R.string.vcom_maptiles_off3));

		return sHelp;
    }
  
  
  private String BuildVoiceComHelpItem(String HelpStr, String vc1, String vc2, String vc3)
  {
      String tmpstr = HelpStr + "\n" + vc1;
      if ( vc2.length() > 0 )
            tmpstr += "\n" + vc2;
      
      if ( vc3.length() > 0 )
           tmpstr += "\n" + vc3;
      
      return tmpstr;
  }
  
  private void RunGooglePOI(String Category, String Address)
  {
      
      
        Intent POI = new Intent(MainActivity.this, GooglePOIActivity.class);
        
        POI.putExtra("Category", Category);
        if ( Address.length() > 0)
           POI.putExtra("Address", Address);  
        
        startActivityForResult(POI, 0);
     
  }
  
  
  private class GeocoderTask extends AsyncTask<Void, Void, Void> 
  {

		
		private double Lat = 0;
		private double Lng = 0;

		
                @Override
		protected Void doInBackground(Void... arg0)
		{
                    
                        Geocoder geocoder = new Geocoder(MainActivity.this, Locale.ENGLISH);
                       

                        try
                        {
                           // we'll get a list of a single Address
                           String locationName = AddressToLoc;
                           List<Address> addresses = geocoder.getFromLocationName(locationName, 1);
                           
                           if ( addresses != null && !addresses.isEmpty() ) 
                           {
                              Address address = addresses.get(0);
			      Lat = address.getLatitude();
			      Lng = address.getLongitude();
			      
                           } else
                            {
                                Common.toastMessage(getString(R.string.ptloc_err_address));
                            }
		       } catch (Exception e)
		       {
		       }
			
	            return null;
		}

		@Override
		protected void onPostExecute(Void result) 
		{
                    boolean bSearchResult = false;
                    if ( Lat != 0 )
                        bSearchResult = true;
                    
                     if ( bSearchResult )
                     {
                         String strData = "";
                         switch ( GeoCoderResTask )
                         {
                             case 1: 
                                 double directLine = calculateDistance(currentLat, currentLng, Lat, Lng);
                                     PointText.setText(Common.GetDistanceInfo(directLine, false, false) + " " + AddressToLoc);                                                    
                                     SayWithWait( Common.GetDistanceInfo(directLine, true, false) + " " + AddressToLoc);
                                 break;
                             case 2:
                                     strData = GetHeading(Lat,Lng);
                                     PointText.setText(strData +" " + AddressToLoc);
                                     SayWithWait(strData);
                                 break;    
                                 
                             case 3:
                                 AddAndTarget(Lat, Lng);
                                 break;       
                        }
                     } else
                     {
                         Common.toastMessage(getString(R.string.ptloc_err_geocoder));
                     }
                    

      }
    }
    
    
    private class MyLocationListener implements LocationListener
    {
        @Override
        public void onLocationChanged(Location location)
        {
            // once accuracy is better than 30m, stop using network location
            if ( isNetLocation == true && location.getAccuracy() < 30)
            {
                NetLocation(false);
            }
            
            LocationChanged(location);  // generic routine
        }

     
    @Override
        public void onProviderDisabled(String provider) 
     {
            
            strGPSStatus = getString(R.string.main_gpsstatus_off);
            strCurrentSpeed = "";
            UpdateGPSIfo();
            
            bGPS_OK = false;
            CompViewMode = VIEW_MODE_COMPASS;      // in case of no GPS, we are using compass view
  
            NetLocation(true);
            
            
     }

        @Override
        public void onProviderEnabled(String provider)
        {
            strGPSStatus = getString(R.string.main_gpsstatus_on);
            UpdateGPSIfo();
            
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
            switch ( status )
            {
                case LocationProvider.OUT_OF_SERVICE:
                    if ( status != CurrentGPSstatus )
                      strGPSStatus = getString(R.string.main_gpsstatus_off);
                    
                     strCurrentSpeed = "";
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    
                  if ( status != CurrentGPSstatus )
                      strGPSStatus = getString(R.string.main_gpsstatus_off);
                  
                   strCurrentSpeed = "";
                    break;

                case LocationProvider.AVAILABLE:
                    if ( status != CurrentGPSstatus )
                      strGPSStatus = getString(R.string.main_gpsstatus_on);
                    
                    break;
                    
                    
                
            }
            
            CurrentGPSstatus = status;
            UpdateGPSIfo();
            
        }
        
    }
    
    // show alert message and keep the previous text until the alert is done
    private void ShowAlertModal(String Message, int Sound)
    {
        sInsideAlertSaved = PointText.getText().toString();
        sInsideAlert = Message;
        InsideAlertSound = Sound;
        PointText.setText(Message);
        
        if ( Sound > 0 )
        {
           startPlayingID(Sound);
        } else
        {
           SayWithWait(Message);
        }
        
        bInsideAlertWait = true;
    }
    
    private void PostDisplayMessage(String Message)
    {
        if (  bInsideAlertWait )
        {
           sInsideAlertSaved = Message;
        } else
        {
           PointText.setText(Message);
        }
    }
    
  
  // ********************************************************************************
  // ROUTE MANAGEMENT
  // ********************************************************************************
         
  // recalculate route (used when route part entered)
  private void RecalculateRoute()
  {
          if ( ( XmlPullParsing.GetSize() > 0 && (bGPS_OK == true || isNetLocation == true) ) && currentLat !=0 && CurrentTarget > -1 && RouteDestination >-1 && bOnRoute==true)
          {
                bFollowUp = false;
                bRecalcNavig = true;
                Settings.RouteSourceFile= XmlPullParsing.DataFile;
                NavigateTo("", XmlPullParsing.GetLat(RouteDestination).floatValue(), 
                                XmlPullParsing.GetLng(RouteDestination).floatValue(), 
                                Settings.RouteType, 
                                 getString(R.string.route_recalc), XmlPullParsing.CurrentRoute);   // previous route
          
          } else
          {
                  SayWithWait(getString(R.string.unavailable));
          }
          
  }
  
  
  private void UpdateTile()
  {
      String MapTileName = Common.MapFileName(currentLat, currentLng);
      if ( RouteName.contains(MapTileName) == false )
      {
          FileToOpen = "_map_tiles/"  +  MapTileName;
          
          // get tile file name
          File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DotWalker/" + FileToOpen);
          if ( file.exists() )  // file is already downloaded
          {
           IsDatabase = 0;
           ActionOnTimer = 6;
          } else                    // we have to download the file
          {
              if ( bAsyncTaskBusy == false )     // ok we are not running any async task
              {
                   // call the downloader service to download the tile
                   if ( isNetworkAvailable() )
                   {
                       Common.MapFileName_Download  = MapTileName;
                    
                       // start AsyncTask to download data
                       bAsyncTaskBusy = true;  
                    
                       OpenStreetService getTileTask = new OpenStreetService(this, Common.MapFileName_Download , false, "", true, currentLat, currentLng, 0.0, onResponseListenerOSM);
                       getTileTask.execute("", "200");
                   }
                
                
              }
          }
             
      }
  }
  
  
  
  // add address and target to directly navigate to it
  private void AddAndTarget(double Lat, double Lng)
  {
      
            XmlPullParsing.AddPoint(AddressToLoc, "", "", (float) Lat, (float)Lng, "", "");
            strRouteInfo = RouteName +"(" + String.valueOf(XmlPullParsing.GetSize()) + ")";
            RouteText.setText(strRouteInfo + "-" + strModeInfo);
            bOnRoute = false;        
            SetTargetPoint(XmlPullParsing.GetSize()-1);     
            
          
  }
  
  private void SendMessageToTransport(int Command, String Message)
  {
      
      if ( bTransport == false)
      {
          try
          {
            
               Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage("com.ace.transport");
               LaunchIntent.putExtra("cmd", Command);
               LaunchIntent.putExtra("message", Message);
               LaunchIntent.putExtra("TextSize", Settings.TextSize);
               startActivity(LaunchIntent);  
               
               bTransport = true;
          } catch (Exception e)
          {
              // we were not able to find transport
          }
      } else
      {
        Intent intent = new Intent("customIntent");
        // add data
        intent.putExtra("cmd", Command);
        intent.putExtra("message", Message);
        
        intent.setAction("ace.transport.CUSTOM_INTENT");
        sendBroadcast(intent);
        if ( Command == 1 )  // first Start Transit
        {
          Intent i = getPackageManager().getLaunchIntentForPackage("com.ace.transport");
          i.setAction(Intent.ACTION_MAIN);
          i.addCategory(Intent.CATEGORY_LAUNCHER);
          startActivity(i);  
        }
      }
      
     
  }
  
  private boolean isPackageInstalled(String packagename, Context context)
  {
    PackageManager pm = context.getPackageManager();
    try 
    {
        pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
        return true;
    } catch (PackageManager.NameNotFoundException e)
    {
        return false;
    }
}
  
  
  
  // delete all offline map tiles or the current one
  private void DeleteTile(boolean bAll)
  {
    String Message;
               
               if ( bAll == true )      // delete all tiles
               {
                 Message = getString(R.string.maptile_removeall_question);
                 Common.FileNameToDelete = "_map_tiles/";      // we'll delete all tiles
               } else           // delete just current data file
               {
                 Message = getString(R.string.maptile_removecurrent_question);
                 if (XmlPullParsing.CurrentRoute.contains("_map_tiles/") == false )
                 {
                     Common.toastMessage(getString(R.string.main_nopoints));
                     return;
                 }
                 
                  Common.FileNameToDelete = XmlPullParsing.CurrentRoute; 
               }
               
               final Dialog dialog = new Dialog(MainActivity.this);
                   dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                   dialog.setContentView(R.layout.dialog_yes_no);
             
                 TextView text = (TextView) dialog.findViewById(R.id.text);
                 text.setTextSize(Settings.TextSize);
                 text.setText(Message + "?");
                 
                 Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonYes);
                 dialogButton.setTextSize(Settings.TextSize);
                 // if button is clicked, close the custom dialog
                 dialogButton.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v)
                     {
                       dialog.dismiss();
                       
                       XmlPullParsing.DeleteRoute(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DotWalker/" + Common.FileNameToDelete );
                       
                       CloseRoute(true);
                       
                     }
                 });
   
                 Button dialogButton1 = (Button) dialog.findViewById(R.id.dialogButtonNo);
                         dialogButton1.setTextSize(Settings.TextSize);
                         // if button is clicked, close the custom dialog
                         dialogButton1.setOnClickListener(new View.OnClickListener() {
                             @Override
                             public void onClick(View v)
                             {
                               
                               dialog.dismiss();
                               
                             }
                         });
   
                   dialog.show();
               
    
   
  }
    
  
  private boolean IsScreenOn()
  {
    boolean isScreenOn;
    
    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    
    isScreenOn = pm.isScreenOn();  
    
    return isScreenOn;
       
  }
  
  
 class listener implements RecognitionListener          
 {
          public void onReadyForSpeech(Bundle params)
          {
                  
          }
          public void onBeginningOfSpeech()   { }
          public void onRmsChanged(float rmsdB)   {  }
          public void onBufferReceived(byte[] buffer)  {  }
          public void onEndOfSpeech()
          {
              bVoiceRecActive = false;
              bFollowUp = true;
            
          }
          public void onError(int error)
          {
              bFollowUp = true;
              bVoiceRecActive = false;
            
            switch ( error )
            {
                case SpeechRecognizer.ERROR_AUDIO: 
                    say(getString(R.string.app_connectionerr) + " AUDIO");
                    break;
                case SpeechRecognizer.ERROR_CLIENT:
                    say(getString(R.string.app_connectionerr) + " CLIENT");
                    break;
                case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                    say(getString(R.string.app_connectionerr) + " INSUFFICIENT PERMISSIONS");
                    break;
                case SpeechRecognizer.ERROR_NETWORK:
                    say(getString(R.string.app_connectionerr));
                    break;
                case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                    say(getString(R.string.app_connectionerr) + " NETWORK TIMEOUT");
                    break;
                case SpeechRecognizer.ERROR_NO_MATCH:
                    break;
                case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                    say(getString(R.string.app_connectionerr) + " RECOGNIZER BUSY");
                    break;    
                case SpeechRecognizer.ERROR_SERVER:
                    say(getString(R.string.app_connectionerr) + " SERVER");
                    break;
                case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                    say(getString(R.string.app_connectionerr) + " SPEECH TIMEOUT");
                    break;    
               default: 
                  say(getString(R.string.app_connectionerr) + " " + Integer.toString(error)); 
                  break;
            }
             
          }
            
		 @Override
		 public void onResults(Bundle results)        
		 {                
			 bFollowUp=true;
			 boolean bVoiceHit=false;			 			 
			 
			 bVoiceRecActive=false;
			 ArrayList data = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);    
			 for (int i = 0; i < data.size(); i++)    
			 {                    
				String SpeechResult=data.get(i).toString();
				
				if (VoiceCommHit(SpeechResult,getString(R.string.vcom_help),"",""))
				{
					bVoiceHit=true;
					
					String sHelp=BuildVoiceComHelp();
					if (VoicePar.length()==0)
					{
						if (getString(R.string.vcom_helptext).length()>0)
							ShowHelp(getString(R.string.vcom_helptext),getString(R.string.main_menu_help));
						else
							ShowHelp(sHelp,getString(R.string.main_menu_help));
					}
					else
					{
						PointText.setText(VoicePar);
						
						String HelpSuggestions="";
						String[] separated = sHelp.split("\n");						
						if (separated.length>0)
						{
							for (String item : separated)
							{
								if (item.contains(VoicePar))
									HelpSuggestions=HelpSuggestions+item+"\n";
							}
						}
						
						if (HelpSuggestions.length()>0)
							ShowHelp(HelpSuggestions,getString(R.string.main_menu_help));
						else
							bVoiceHit=false;
					}
					break;
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_addpointfromaddress1), getString(R.string.vcom_addpointfromaddress2), getString(R.string.vcom_addpointfromaddress3)))
				{
					bVoiceHit=true;
					NewPointFromAddress_Init(VoicePar);
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_newpoint1), getString(R.string.vcom_newpoint2), getString(R.string.vcom_newpoint3)))
				{
					bVoiceHit=true;
					PointText.setText(VoicePar);
					
					if ((bGPS_OK || isNetLocation) && currentLat!=0)
						CreateNewPoint(VoicePar,false);
					else
						SayWithWait(getString(R.string.unavailable));					
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_addrdist1), getString(R.string.vcom_addrdist2), getString(R.string.vcom_addrdist3)))
				{
					bVoiceHit=true;
					PlaySound(soundID_dir3);
					
					String ComAddress=VoicePar;
					if (ComAddress.length()==0 && AddressToLoc.length()>0)
						ComAddress=AddressToLoc;
										
					if (ComAddress.length()==0)					
						SayWithWait(getString(R.string.main_addressunavailable));					
					else if (currentLat==0)
						SayWithWait(getString(R.string.app_no_location));
					else
					{
						AddressToLoc=ComAddress;						
						GeoCoderResTask=1;						
						new GeocoderTask().execute((Void)null);
					}
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_headingaddress1), getString(R.string.vcom_headingaddress2), getString(R.string.vcom_headingaddress3)))
				{
					bVoiceHit=true;
					PlaySound(soundID_dir3);
					
					String ComAddress=VoicePar;
					
					if (ComAddress.length()==0)					
						SayWithWait(getString(R.string.main_addressunavailable));					
					else if (currentLat==0)
						SayWithWait(getString(R.string.app_no_location));
					else
					{
						AddressToLoc=ComAddress;																								
						GeoCoderResTask=2;						
						new GeocoderTask().execute((Void)null);
					}
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_dist1), getString(R.string.vcom_dist2), getString(R.string.vcom_dist3)))
				{
					VoicePar=CleanVoicePar(VoicePar);
					
					bVoiceHit=true;					
					if (VoicePar.length()==0)
					{
						if (XmlPullParsing.GetSize()>0 && (bGPS_OK || isNetLocation) && currentLat!=0 && CurrentTarget>-1)
						{
							String Info=Common.GetDistanceInfo(calculateDistance(XmlPullParsing.GetLat(CurrentTarget).floatValue(),XmlPullParsing.GetLng(CurrentTarget).floatValue(),currentLat, currentLng),false,false);
							PointText.setText(Info);
							
							Info=Common.GetDistanceInfo(calculateDistance(XmlPullParsing.GetLat(CurrentTarget).floatValue(),XmlPullParsing.GetLng(CurrentTarget).floatValue(),currentLat, currentLng),true,false);
							SayWithWait(Info);
						}
						else
							SayWithWait(getString(R.string.unavailable));
					}
					else
					{
						PointText.setText(VoicePar);
						if (XmlPullParsing.GetSize()>0 && (bGPS_OK || isNetLocation) && currentLat!=0)
						{
							int Found=FindPointByName(VoicePar);
							if (Found>-1)
							{
								String Info=Common.GetDistanceInfo(calculateDistance(XmlPullParsing.GetLat(Found).floatValue(),XmlPullParsing.GetLng(Found).floatValue(),currentLat, currentLng),false,false);
								PointText.setText(XmlPullParsing.GetPointTitle(Found) + ", " +Info);
								
								Info=Common.GetDistanceInfo(calculateDistance(XmlPullParsing.GetLat(Found).floatValue(),XmlPullParsing.GetLng(Found).floatValue(),currentLat, currentLng),true,false);
								SayWithWait(Info);
							}
							else
							{
								String Info=VoicePar + " " +getString(R.string.app_searchend);
								PointText.setText(Info);
								SayWithWait(Info);
							}

						}
						else SayWithWait(getString(R.string.unavailable));						
					}					 					
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_heading1), getString(R.string.vcom_heading2), getString(R.string.vcom_heading3)))
				{
					bVoiceHit=true;
					if (VoicePar.length()==0)
					{
						if (XmlPullParsing.GetSize()>0 && (bGPS_OK || isNetLocation) && currentLat!=0 && CurrentTarget>-1)
						{
							String Info=GetHeading(XmlPullParsing.GetLat(CurrentTarget).floatValue(),XmlPullParsing.GetLng(CurrentTarget).floatValue());
							PointText.setText(Info);
							
							SayWithWait(Info);
						}
						else
							SayWithWait(getString(R.string.unavailable));
					}
					else
					{
						PointText.setText(VoicePar);
						if (XmlPullParsing.GetSize()>0 && (bGPS_OK || isNetLocation) && currentLat!=0)
						{
							int Found=FindPointByName(VoicePar);
							if (Found>-1)
							{
								String Info=GetHeading(XmlPullParsing.GetLat(Found).floatValue(),XmlPullParsing.GetLng(Found).floatValue());
								PointText.setText(XmlPullParsing.GetPointTitle(Found) + ", " +Info);								
								SayWithWait(Info);
							}
							else
							{
								String Info=VoicePar + " " + getString(R.string.app_searchend);
								PointText.setText(Info);
								SayWithWait(Info);
							}							
						}
						else SayWithWait(getString(R.string.unavailable));						
					}					 					
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_editpoint1), getString(R.string.vcom_editpoint2), getString(R.string.vcom_editpoint3)))
				{
					bVoiceHit=true;
					if (VoicePar.length()==0)
					{
						if (XmlPullParsing.GetSize()>0 && (bGPS_OK || isNetLocation) && currentLat!=0 && CurrentTarget>-1)					
							OpenPointEdit(CurrentTarget);
						else
							SayWithWait(getString(R.string.unavailable));
					}
					else
					{
						PointText.setText(VoicePar);
						if (XmlPullParsing.GetSize()>0)
						{
							int Found=FindPointByName(VoicePar);
							if (Found>-1)							
								OpenPointEdit(Found);
							else
							{
								String Info=VoicePar + " " + getString(R.string.app_searchend);
								PointText.setText(Info);
								SayWithWait(Info);
							}							
						}
					}					 					
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_recon1), getString(R.string.vcom_recon2), getString(R.string.vcom_recon3)))
				{
					bVoiceHit=true;
					if (RouteRecord.Enabled)
						PlaySound(soundID);
					else
					{						
						if (VoicePar.length()>2)
							RouteRecord.RouteName=VoicePar;

						RouteRecord.Title=getString(R.string.main_point);
						RouteRecord.Init();
						RouteRecord.AddLoc(0,0,"","","");
						RouteRecord.AddLoc(Common.Lat,Common.Lng,"","","");
						RouteRecord.Enabled=true;						

						String Info=getString(R.string.main_recorded);
						PointText.setText(Info);
						SayWithWait(Info);
					}				
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_openroute1), getString(R.string.vcom_openroute2), getString(R.string.vcom_openroute3)))
				{
					bVoiceHit=true;							 					
					if (VoicePar.length()>0)
					{
						PointText.setText("\"" + VoicePar + "\"");
						if (OpenRouteByName(VoicePar,false)==0)
							SayWithWait(getString(R.string.app_searchend) + " " + VoicePar);						
					}
					else SayWithWait(getString(R.string.newroute_routenamemissing));
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_opendb1), getString(R.string.vcom_opendb2), getString(R.string.vcom_opendb3)))
				{
					bVoiceHit=true;							 					
					if (VoicePar.length()>0)
					{
						PointText.setText("\"" + VoicePar + "\"");
						if (OpenRouteByName(VoicePar,true)==0)
							SayWithWait(getString(R.string.app_searchend) + " " + VoicePar);							
					}
					else SayWithWait(getString(R.string.newroute_routenamemissing));
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_routemodedest1), getString(R.string.vcom_routemodedest2), getString(R.string.vcom_routemodedest3)))
				{						
					bVoiceHit=true;
					if (bOnRoute && XmlPullParsing.GetSize()>0)
					{
						if (VoicePar.length()>0)
						{
							PointText.setText(VoicePar);
							
							int Found=FindPointByName(VoicePar);
							if (Found>-1)
								SelectRouteModeDestination(Found);
							else
							{
								String Info=VoicePar + " " + getString(R.string.app_searchend);
								PointText.setText(Info);
								SayWithWait(Info);
							}
						}
						else
							SelectRouteModeDestination(-1);							
					}
					else SayWithWait(getString(R.string.unavailable));						
				}					
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_mselpoint1), getString(R.string.vcom_mselpoint2), getString(R.string.vcom_mselpoint3)))
				{	
					bVoiceHit=true;
					if (VoicePar.length()==0)
					{
						if (XmlPullParsing.GetSize()>0)
							SetSelPointMode();
					}
					else
					{
						PointText.setText(VoicePar);
						if (XmlPullParsing.GetSize()>0)
						{
							int Found=FindPointByName(VoicePar);
							if (Found>-1)
							{
								if (Settings.MapTiles)
								{
									Settings.MapTiles=false;
									Common.toastMessage(getString(R.string.map_tiles) + " " +getString(R.string.setting_off));
								}
								
								SetTargetPoint(Found);
							}
							else
							{
								String Info=VoicePar + " " + getString(R.string.app_searchend);
								PointText.setText(Info);
								SayWithWait(Info);
							}							
						}
					}									 	    									
				}					
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_newroute1), getString(R.string.vcom_newroute2), getString(R.string.vcom_newroute3)))
				{
					bVoiceHit=true;
					if (VoicePar.length()>1)					
						CreateNewData(VoicePar,"",0);												
					else
					{						
						IsDatabase=0;
						ActionOnTimer=7;						
					}										
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_newdb1), getString(R.string.vcom_newdb2), getString(R.string.vcom_newdb3)))
				{
					bVoiceHit=true;
					IsDatabase=1;
					if (VoicePar.length()>1)
						CreateNewData(VoicePar,"",IsDatabase);
					else
					{
						ActionOnTimer=7;																		
					}										
				
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_watchloc1), getString(R.string.vcom_watchloc2), getString(R.string.vcom_watchloc3)))
				{
					bVoiceHit=true;
					if (VoicePar.length()==0)					
						ShowShareLocationMenu();
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_navigpointwalk1), getString(R.string.vcom_navigpointwalk2), getString(R.string.vcom_navigpointwalk3)))
				{
					bVoiceHit=true;
					NavigateToPointByVoice_Init(VoicePar,4);
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_navigpointcar1), getString(R.string.vcom_navigpointcar2), getString(R.string.vcom_navigpointcar3)))
				{
					bVoiceHit=true;
					NavigateToPointByVoice_Init(VoicePar,1);
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_navigpointtransit1), getString(R.string.vcom_navigpointtransit2), getString(R.string.vcom_navigpointtransit3)))
				{
					bVoiceHit=true;
					NavigateToPointByVoice_Init(VoicePar,2);
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_navigaddresswalk1), getString(R.string.vcom_navigaddresswalk2), getString(R.string.vcom_navigaddresswalk3)))
				{
					bVoiceHit=true;
					NavigateToAddress_Init(VoicePar,4);
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_navigaddresscar1), getString(R.string.vcom_navigaddresscar2), getString(R.string.vcom_navigaddresscar3)))
				{
					bVoiceHit=true;
					NavigateToAddress_Init(VoicePar,1);
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_navigaddresstransit1), getString(R.string.vcom_navigaddresstransit2), getString(R.string.vcom_navigaddresstransit3)))
				{
					bVoiceHit=true;
					NavigateToAddress_Init(VoicePar,2);
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_poi1), getString(R.string.vcom_poi2), getString(R.string.vcom_poi3)))
				{
					bVoiceHit=true;
					if (Common.Lat==0 || Common.Lng==0)
						SayWithWait(getString(R.string.unavailable));
					else
						RunGooglePOI(VoicePar,"");
				}				
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_reply1), getString(R.string.vcom_reply2), getString(R.string.vcom_reply3)))
				{
					bVoiceHit=true;
					VoiceParCache=VoicePar;
					
					String ToName=XmlPullParsing.MessageFromName;
					if (ToName.length()==0) ToName=Settings.WatchPeerFullName;					
					if (ToName.length()==0) ToName=Settings.WatchPeerName;					
					if (ToName.length()==0)
					{
						say(getString(R.string.unavailable));
						break;
					}
					
					SayWithWait(getString(R.string.track_messagefor) + ToName + " " + VoicePar);
					TimerCallCnt=5;
					ActionOnTimer=11;
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_nearest1), "", ""))
				{
					bVoiceHit=true;
					if (XmlPullParsing.GetSize()>0 && (bGPS_OK || isNetLocation) && currentLat!=0)
						LookAroundSwipeInfo_Nearest();
					else SayWithWait(getString(R.string.unavailable));
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_front1), getString(R.string.vcom_front2), getString(R.string.vcom_front3)))
				{
					bVoiceHit=true;
					if (XmlPullParsing.GetSize()>0 && (bGPS_OK || isNetLocation) && currentLat!=0)
					{
						WatchDirection=0;
						LookAroundPoint=-1;
						PointsInWedge(true);
					}
					else SayWithWait(getString(R.string.unavailable));
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_behind1), getString(R.string.vcom_behind2), getString(R.string.vcom_behind3)))
				{
					bVoiceHit=true;
					if (XmlPullParsing.GetSize()>0 && (bGPS_OK || isNetLocation) && currentLat!=0)
					{
						WatchDirection=2;
						LookAroundPoint=-1;
						PointsInWedge(true);
					}
					else SayWithWait(getString(R.string.unavailable));
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_left1), getString(R.string.vcom_left2), getString(R.string.vcom_left3)))
				{
					bVoiceHit=true;
					if (XmlPullParsing.GetSize()>0 && (bGPS_OK || isNetLocation) && currentLat!=0)
					{
						WatchDirection=3;
						LookAroundPoint=-1;
						PointsInWedge(true);
					}
					else SayWithWait(getString(R.string.unavailable));
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_right1), getString(R.string.vcom_right2), getString(R.string.vcom_right3)))
				{
					bVoiceHit=true;
					if (XmlPullParsing.GetSize()>0 && (bGPS_OK || isNetLocation) && currentLat!=0)
					{
						WatchDirection=1;
						LookAroundPoint=-1;
						PointsInWedge(true);
					}
					else SayWithWait(getString(R.string.unavailable));
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_addron1), getString(R.string.vcom_addron2), getString(R.string.vcom_addron3)))
				{
					bVoiceHit=true;
					Settings.SayAddress=true;
					SayWithWait(getString(R.string.main_menu_address) + ": " + getString(R.string.app_yes));
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_addroff1), getString(R.string.vcom_addroff2), getString(R.string.vcom_addroff3)))
				{
					bVoiceHit=true;
					Settings.SayAddress=false;
					SayWithWait(getString(R.string.main_menu_address) + ": " + getString(R.string.app_no));
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_speed1), getString(R.string.vcom_speed2), getString(R.string.vcom_speed3)))
				{
					bVoiceHit=true;
					double kmphSpeed=CurrentSpeed*3600/1000;
					String Info=nf_kmh.format(kmphSpeed) + " km/h";
					PointText.setText(getString(R.string.main_speed) + ": " + Info);
					SayWithWait(Info);
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_height1), getString(R.string.vcom_height2), getString(R.string.vcom_height3)))
				{
					bVoiceHit=true;
					String Info=AppRes.getQuantityString(R.plurals.dist_m,(int)CurrentAltitude,nf_alt.format(CurrentAltitude));
					PointText.setText(getString(R.string.app_altitude) + ": " + Info);
					SayWithWait(Info);
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_gps1), getString(R.string.vcom_gps2), getString(R.string.vcom_gps3)))
				{
					bVoiceHit=true;
					String Info=strGPSStatus + "\n" + String.format("\n"+getString(R.string.main_accuracy)+"%1$s", GPSAccuracy);
					PointText.setText(Info);
					SayWithWait(Info);					
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_recoff1), getString(R.string.vcom_recoff2), getString(R.string.vcom_recoff3)))
				{
					bVoiceHit=true;
					if (RouteRecord.Enabled)
					{
						RouteRecord.Enabled=false;
						
						// zapiseme posledni pozici a ulozime
						try  {
							RouteRecord.AddLoc(currentLat, currentLng,"manual","","");
							RouteRecord.AddLastPointAddress();
							RouteRecord.SaveRecord("");
							}catch(Exception e){}
						
						String Info=getString(R.string.main_record_saved);
						PointText.setText(Info);
						SayWithWait(Info);
					}
					else
						PlaySound(soundID);
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_mnearest1), getString(R.string.vcom_mnearest2), getString(R.string.vcom_mnearest3)))
				{
					bVoiceHit=true;
					if (TargetMode==-1 && ! bOnRoute)
						SayWithWait(getString(R.string.main_modeselected) + " " + getString(R.string.main_nearest));					
					else
						SetNearestMode();
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_mroute1), getString(R.string.vcom_mroute2), getString(R.string.vcom_mroute3)))
				{
					bVoiceHit=true;
					if (bOnRoute)
						SayWithWait(getString(R.string.main_modeselected) + " " + getString(R.string.app_mode_route));
					else
						SetRouteMode();
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_closeroute1), getString(R.string.vcom_closeroute2), getString(R.string.vcom_closeroute3)))
				{
					bVoiceHit=true;				
					CloseRoute(true);
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_closedb1), getString(R.string.vcom_closedb2), getString(R.string.vcom_closedb3)))
				{
					bVoiceHit=true;					
					CloseRoute(true);
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_compasson1), getString(R.string.vcom_compasson2), getString(R.string.vcom_compasson3)))
				{
					bVoiceHit=true;
					if (bCompassMode)
						CloseCompass(false);
				
					SetCompassMode(1);
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_compassoff1), getString(R.string.vcom_compassoff2), getString(R.string.vcom_compassoff3)))
				{
					bVoiceHit=true;
					if (bCompassMode)
						CloseCompass(true);					
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_approach1), getString(R.string.vcom_approach2), getString(R.string.vcom_approach3)))
				{
					bVoiceHit=true;
					if (bCompassMode)
						CloseCompass(false);				
					SetCompassMode(2);
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_approachoff1), getString(R.string.vcom_approachoff2), getString(R.string.vcom_approachoff3)))
				{
					bVoiceHit=true;
					if (bCompassMode)
						CloseCompass(true);					
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_nextpoint1), getString(R.string.vcom_nextpoint2), getString(R.string.vcom_nextpoint3)))
				{
					bVoiceHit=true;
					if (bOnRoute)
						SetRouteModeOption(1);
					else SayWithWait(getString(R.string.unavailable));
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_prevpoint1), getString(R.string.vcom_prevpoint2), getString(R.string.vcom_prevpoint3)))
				{
					bVoiceHit=true;
					if (bOnRoute)
						SetRouteModeOption(2);
					else SayWithWait(getString(R.string.unavailable));
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_routepttodest1), getString(R.string.vcom_routepttodest2), getString(R.string.vcom_routepttodest3)))
				{
					bVoiceHit=true;
					if (bOnRoute)
						SetRouteModeOption(3);
					else SayWithWait(getString(R.string.unavailable));
				}								
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_routemodeinfo1), getString(R.string.vcom_routemodeinfo2), getString(R.string.vcom_routemodeinfo3)))
				{
					bVoiceHit=true;
					if (bOnRoute)
						SetRouteModeOption(5);
					else SayWithWait(getString(R.string.unavailable));
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_targetpoint1), getString(R.string.vcom_targetpoint2), getString(R.string.vcom_targetpoint3)))
				{
					bVoiceHit=true;
					if (XmlPullParsing.GetSize()>0 && CurrentTarget>-1)
					{
						String Info=XmlPullParsing.GetPointTitle(CurrentTarget);
						PointText.setText(Info);
						SayWithWait(Info);
					}
					else SayWithWait(getString(R.string.unavailable));					
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_pointdesc1), getString(R.string.vcom_pointdesc2), getString(R.string.vcom_pointdesc3)))
				{
					bVoiceHit=true;
					if (XmlPullParsing.GetSize()>0 && CurrentTarget>-1)
					{
						String Info=XmlPullParsing.GetPointDesc(CurrentTarget);
						PointText.setText(Info);
						SayWithWait(Info);
					}
					else SayWithWait(getString(R.string.unavailable));					
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_route1), getString(R.string.vcom_route2), getString(R.string.vcom_route3)))
				{
					bVoiceHit=true;					
					String Info=XmlPullParsing.CurrentRoute;
					if (Info.length()==0) Info=getString(R.string.app_noroute);						
					PointText.setText(Info);
					SayWithWait(Info);					
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_numpoints1), getString(R.string.vcom_numpoints2), getString(R.string.vcom_numpoints3)))
				{
					bVoiceHit=true;
					XmlPullParsing.UpdateLayers();
					String Info=Integer.toString(XmlPullParsing.WatchedPointsSize);
					PointText.setText(getString(R.string.main_menu_points) + " " + Info);
					SayWithWait(Info);																
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_avspeed1), getString(R.string.vcom_avspeed2), getString(R.string.vcom_avspeed3)))
				{
					bVoiceHit=true;
					String Info=RouteRecord.strPathSpeed+ " km/h";
					PointText.setText(getString(R.string.main_avspeed) + Info);
					SayWithWait(Info);					
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_time1), getString(R.string.vcom_time2), getString(R.string.vcom_time3)))
				{
					bVoiceHit=true;
					String Info=RouteRecord.strPathTime;					
					PointText.setText(getString(R.string.main_time) + " " + Info);
					SayWithWait(Info);					
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_totaldist1), getString(R.string.vcom_totaldist2), getString(R.string.vcom_totaldist3)))
				{
					bVoiceHit=true;
					String Info=RouteRecord.strPathLength;					
					PointText.setText(getString(R.string.main_routelen) + " " + Info);
					SayWithWait(Info);					
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_routestat1), getString(R.string.vcom_routestat2), getString(R.string.vcom_routestat3)))
				{
					bVoiceHit=true;
					String Info;
					if (RouteRecord.PathLen>0)
						Info=GetCounters();
					else Info=getString(R.string.unavailable);
			
					PointText.setText(Info);
					SayWithWait(Info);					
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_peerloc1), getString(R.string.vcom_peerloc2), getString(R.string.vcom_peerloc3)))
				{
					bVoiceHit=true;					
					if (isNetworkAvailable())
					{
						if (Settings.LoginName.length()>0 && Settings.LoginPassword.length()>0)
						{
							ActionOnTimer=8;
						}
						else
							PlaySound(soundID);					
					}
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_peerwatchon1), getString(R.string.vcom_peerwatchon2), getString(R.string.vcom_peerwatchon3)))
				{
					bVoiceHit=true;
					Settings.WatchPeer=true;
					String Info=getString(R.string.track_announce) + ": " + getString(R.string.app_yes);
					SayWithWait(Info);
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_peerwatchoff1), getString(R.string.vcom_peerwatchoff2), getString(R.string.vcom_peerwatchoff3)))
				{
					bVoiceHit=true;
					Settings.WatchPeer=false;
					String Info=getString(R.string.track_announce) + ": " + getString(R.string.app_no);
					SayWithWait(Info);
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_pointaudio1), getString(R.string.vcom_pointaudio2), getString(R.string.vcom_pointaudio3)))
				{
					bVoiceHit=true;
					if (XmlPullParsing.GetSize()>0 && CurrentTarget>-1)
					{
						mFileName=XmlPullParsing.GetRecord(CurrentTarget);
						if (mFileName.length()>0)
						{
							mFileName=XmlPullParsing.GetDataPath()+"/" + mFileName + ".3gp"; 
														
							say("");
							PlaySound(soundID_dir0);							
							onPlay(mStartPlaying);												
						}
						else SayWithWait(getString(R.string.editpoint_norec));
					}
					else SayWithWait(getString(R.string.unavailable));
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_sendsms1), getString(R.string.vcom_sendsms2), getString(R.string.vcom_sendsms3)))
				{
					bVoiceHit=true;
					SayWithWait(getString(R.string.main_menu_sms) + "?");
					
					TimerCallCnt=5;
					ActionOnTimer=9;
				}
				else if(VoiceRecQuestion>0)
				{
					bVoiceHit=true;
					if (SpeechResult.contains(getString(R.string.app_yes).toLowerCase()))
					{
						if (VoiceRecQuestion==1)
							sendSMS();
								
						if (VoiceRecQuestion==2)						
							finish();
								
						if (VoiceRecQuestion==3)
							SendMessage();
					}
					else SayWithWait(getString(R.string.app_no));
					VoiceRecQuestion=0;
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_finish1), getString(R.string.vcom_finish2), getString(R.string.vcom_finish3)))
				{
					bVoiceHit=true;
					SayWithWait(getString(R.string.vcom_finish1) + "?");

					TimerCallCnt=5;
					ActionOnTimer=10;
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_address1), getString(R.string.vcom_address2), getString(R.string.vcom_address3)))
				{
					bVoiceHit=true;
					PlaySound(soundID_dir3);
					
					GetAddress_Async();					
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_route_recalc1), getString(R.string.vcom_route_recalc2), getString(R.string.vcom_route_recalc3)))
				{
					bVoiceHit=true;					
					RecalculateRoute();					
				}					
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_transport_exit1), getString(R.string.vcom_transport_exit2), getString(R.string.vcom_transport_exit3)))
				{
					bVoiceHit=true;
					SendMessageToTransport(10, "exit");			
				}								
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_transport_line1), getString(R.string.vcom_transport_line2), getString(R.string.vcom_transport_line3)))
				{
					bVoiceHit=true;
					SendMessageToTransport(10, SpeechResult);			
				}				
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_transport_nearby1), getString(R.string.vcom_transport_nearby2), getString(R.string.vcom_transport_nearby3)))
				{
					bVoiceHit=true;
					SendMessageToTransport(10, "nearby");			
				}				
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_maptiles_on1), getString(R.string.vcom_maptiles_on2), getString(R.string.vcom_maptiles_on3)))
				{
					bVoiceHit=true;
					Settings.MapTiles=true;
					say(getString(R.string.map_tiles) + ": " + getString(R.string.app_yes));
					if (currentLat==0)
						Common.toastMessage(getString(R.string.app_no_location));
					else
					{
						Settings.RouteBeforeTile=RouteName;
						Settings.IsDatabaseBeforeTile=IsDatabase;
						
						UpdateTile();
					}						
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_maptiles_off1), getString(R.string.vcom_maptiles_off2), getString(R.string.vcom_maptiles_off3)))
				{
					bVoiceHit=true;
					Settings.MapTiles=false;
					say(getString(R.string.map_tiles) + ": " + getString(R.string.app_no));
					
					try {
						Thread.sleep(200);
						} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					//cekame na dohrani recove zpravy										
					while (talker.isSpeaking())
					{												
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {								
							e.printStackTrace();
						}						
					}
					
					if (Settings.RouteBeforeTile.length()>0)
					{
						FileToOpen=Settings.RouteBeforeTile;
						IsDatabase=Settings.IsDatabaseBeforeTile;
						
						ActionOnTimer=6;
					}
					else CloseRoute(true);
									
				}
				
				if (bVoiceHit)break;				
			 }
			 
			 if (! bVoiceHit)
			 {
				 String RecWord="";
				 if (data.size()>0) RecWord=data.get(0).toString(); 
				
				 say(getString(R.string.vcom_unknown) + " " + RecWord);
				 PointText.setText("? " + RecWord);
			 }
		 }                

		 @Override
		 public void onPartialResults(Bundle partialResults)        
		 {                
		 }                
		 
		 @Override
		 public void onEvent(int eventType, Bundle params)        
		 {                
		 }
}
}
