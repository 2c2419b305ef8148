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

@SuppressLint("NewApi")
public class MainActivity extends Activity implements TextToSpeech.OnInitListener { 

	 protected LocationManager locationManager;
	 protected LocationManager locationNetManager;
	
	

	private Location mLastLocation;
	private long mLastLocationMillis;
	
	private boolean isGPSFix;
	private long mLastAddressMillis;
	private long mLastExitTime;
	
	// You normally won't need to modify these
	private static final long MINIMUM_DISTANCE_CHANGE_FOR_UPDATES  = 1; // in Meters
	private static final long MINIMUM_TIME_BETWEEN_UPDATES         = 1000; // in Milliseconds
	
	protected LocationListener mListener;
	protected LocationListener mListener_Net;
	
	  private static SensorManager sensorService;
	  private Sensor sensor;
	  private Sensor mAccelerometer;
	  private boolean sersorrunning;
	  private boolean sersorrunningA;
	  
	   private long mLastTimeLookAround;
	  private long mLastTime;
	  private long mLastShake;
	  private long mLastForce;
	  private static final int FORCE_THRESHOLD = 300;
	  private static final int TIME_THRESHOLD = 300;
	  private static final int SHAKE_TIMEOUT = 500;
	  private static final int SHAKE_COUNT = 2;
	  private static int SHAKE_DURATION = 300;
	  /**
	   * Starting values for the first comparison. The first evaluated sample is measured against
	   * -1 on each axis.
	   */
	  private float mLastX=-1.0f, mLastY=-1.0f, mLastZ=-1.0f;
	  private int mShakeCount = 0;
	  private boolean mStartRecording = false;
	  private SpeechRecognizer sr;	
		/**
		 * At most four decimals and no forced leading digits, e.g. 50.08751 becomes "50.0875".
		 * DecimalFormat rounds half-even by default.
		 */
		private static final NumberFormat nf = new DecimalFormat("##.####");
		private static final NumberFormat nf_kmh = new DecimalFormat("###.#");
		private static final NumberFormat nf_kmm = new DecimalFormat("###.###");
		private static final NumberFormat nf_heading = new DecimalFormat("###");
		private static final NumberFormat nf_alt = new DecimalFormat("####");

	private Resources AppRes;
	SharedPreferences preferences;
	private GeomagneticField geoField;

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
  boolean loaded = false;
	private MyCompassView myCompassView;
	private TextView CompassText;
	private TextView RouteText;
	private TextView PointText;
	private TextView textGPS;

	 private ViewFlipper Flipper; 
	 private EditText text;
	 private static String mFileName = "";
	 private String PendingRec = "";
	 
	private float eventX1 = 0, eventY1 = 0;
	private ImageButton Button_NearestMode;
	private ImageButton Button_RouteMode;
	private ImageButton Button_SelectPoint;
	private ImageButton Button_CompassMode;
	private ImageButton Button_Inf; 
	
	private double currentLat = 0, currentLng = 0; // my current location
	private double histLat = 0, histLng = 0; //previous location
	private double targetLat = 0, targetLng = 0; //target point
	private double currentLat_d = 0, currentLng_d = 0;

	private Timer myTimer;
	private Timer myTimerAction;
    private TimerTask Ttask;
	TextToSpeech talker;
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
	
	private float CurrentSpeed = 0;
	private float Speed1 = 0;
	private float Speed2 = 0;
	private float Speed3 = 0;
	private float Speed4 = 0;

	 private String RouteName = "";
	private int MyWayStep_Ref = 0;
	private double CurrentDistance = 0;
	private int CompViewMode=0;
	private int VIEW_MODE_COMPASS=0;
	private int VIEW_MODE_APPROACH=1;
	private int VIEW_MODE_ONSITE=2;

	List<Float> View_Direction = new ArrayList<Float>();
	private int LastViewIndex=-1;

	private int CurrentNearestPoint=-1;
	private int CurrentTarget=-1;
	private int TargetMode=-1;
	private int SayApproach=0;
	private String strGPSStatus="GPS";
	private String strGPSState="";
	private String strMoveStatus="";
	private boolean bGPS_OK=false;
	private boolean bGPS_State=true;

  private String SayOnTimer="";
  private boolean bSayOnTimer=false;
	private String AddSpeechStr="";
	private boolean bAddSpeech=false;
  private int AddPlay=0;
  private int PlayOnTimer=0;
  private boolean bPlayOnTimer=false;
  private String strRouteInfo="";
  private String strModeInfo="";
  private boolean bOnRoute=false;
  private float GPSAccuracy=0;
  private int SavedTarget=-1;

  //DEBUG HELPERS
  private String strDbg="";

  private boolean bFollowUp=true;
  private boolean bGeocoderOK=false;
  private double POINT_ENTRY_DIST=0.01;
  private double POINT_LEAVING_DIST=0.02;
  private int SwipeSel=0;
  private String LastDirSay="";
  private boolean bCompassMode=false;
  private String strCurrentSpeed="";
  private String strCurrentDir="";
  private int LookAroundPoint=-1;
  private boolean bGPSActiveHist=false;
  double[] aDist_car = {0, 0.25, 0.5, 1, 2, 5, 10, 20, 50, 100};
  double[] aDist_walk = {0, 0.02, 0.05, 0.1, 0.15, 0.2, 0.25};
  private List<Double> aDist = new ArrayList<Double>();
  private String sHeading="";
  private String sHeadingCompass="";
  private String sIntersection="";
  private String sPointIntersection="";
  int DistIndex=-100;
  int DistIndex_Current=0;
  private int AfterSave=0;
  private int AFTER_SAVE_OPEN=1;
  private int AFTER_SAVE_NEW=2;
  private int AFTER_SAVE_CLOSE_ROUTE=3;
  private int AFTER_SAVE_EXIT=4;
  private int AFTER_SAVE_SAVEAS=5;
  private String FileToOpen="";
  private String DescriptionToOpen="";
  private int IsDatabase=0;
  private double CurrentAltitude=0;
  private double Alt1=0;
  private double Alt2=0;
  private double Alt3=0;
  private double Alt4=0;
  private List<String> HeadingName = new ArrayList<String>();
  private String CardinalDirection="";
  /**
   * Indexed by point index, in the same order as XmlPullParsing coordinates.
   */
  private List<Boolean> d_lookaround = new ArrayList<Boolean>();
  private String LookAroundRadius="";

  double[] aDist_LookAround = {0.02,0.05,0.1,0.15,0.2,0.25,0.5, 1, 2,5, 10, 20, -1};
  private int LookAroundRadiusIndex=0;
  private String LookAroundMsg="";
  private int RouteDestination=0;
  private int RouteModeTarget=0;
  private int LeaveTarget=0;
  private double DistanceToTarget=0;
  private double LastDistanceToTarget=0;
  private int RouteModeDirection=0;
  private boolean AppPaused=false;
  private BroadcastReceiver mPowerKeyReceiver=null;
  private int WatchDirection=0;
  private double[] head_hist = {0, 0, 0, 0};
  private float CurrentBearing=0;
  private float MultiTouchX=0;
  private float MultiTouchY=0;
  private int maxPointercount=0;
  private int previousPointercount=0;
  private float PosUpX=0;
  private float PosUpY=0;
  private String sMultiTouch="";
  private boolean bWaitUntilSpeakFinish=false;
  private int Swipe3F_Index=0;
  private int ActionOnTimer=0;
  private double ShareLat=0;
  private double ShareLng=0;
  private int ShareLocationCountDown=0;
  private int WatchPeerCountDown=0;
  private boolean bShowDemoOnOpenRoute=false;
  private boolean bCheckAddrDiff=false;
  private boolean bACESource=false;
  private String AuthString="";
  private String IMEI="";
  private boolean bPlayAfterSay=false;
  private boolean bAsyncTaskBusy=false;
  private String AddressToLoc="";
  private String VoicePar="";
  private String VoiceParCache="";
  private boolean bVoiceRecActive=false;
  private int GeoCoderResTask=0;
  private int CurrentGPSstatus=0;
  private int VoiceRecQuestion=0;
  private int TimerCallCnt=0;
  private boolean bRecalcNavig=false;
  private boolean isNetLocation=false;
  private int SpeechSubject=0;
  private int PointInTile=-1;
  private boolean bTransport=false;
  private long LastAproachAlertTime=0;
  private long LastAproachTimeToTarget=0;
  private long LastAproachTimeToTargetPoint=0;
  private boolean AproachAlertFired=false;

  private boolean bStaticBearing=false;
  private String MessSep=",\n";
  private int CurrentPointCount=0;
  double DIST_MAX=10000000;

  private double s3dHeading;
  private int s3dTimeCount;
  private int s3dTimeSlice=-1;
  private boolean GPSBlock=false;
  private boolean bOnSearchPointFromTiles=false;
  private boolean bInsideAlertWait=false;
  private String sInsideAlertSaved="";
  private String sInsideAlert="";
  private int InsideAlertSound=0;
  private String MessageOnDataLoad="";
  private boolean _bSaveDataProgress=false;
  private String RouteTextBackUp="";

	private SensorEventListener mySensorEventListener = new SensorEventListener() {
		
		@Override
		public void onSensorChanged(SensorEvent event) {
		  // Nothing is updated while voice recognition is active.
		  if(!bVoiceRecActive){
			//DISPLAY COMPASS AZIMUTH
			  SetHeadingInfo(event.values[0]);
			  if((!AppPaused || Settings.CompassWhilePaused)  && bCompassMode ){
				  s3dTimeSlice=4;
		          azimuth = event.values[0];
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
		          
						int Dir=(int) event.values[0];
						String strCompass="";
						// A step of 0 has no name. Step n uses HeadingName entry n-1, so
						// HeadingName needs an entry for the highest step.
						int hourdial = GetHeadingStep(Dir);
						if(hourdial>0) strCompass= HeadingName.get(hourdial-1);
							// Speaks only when the step changes. strCurrentDir keeps the last
							// spoken name for the display text.
							if (MyWayStep_Ref!=hourdial){
							if(strCompass.length()>0){
								say(strCompass);
								strCurrentDir = strCompass;
							}
						}
						CompassText.setText(strCurrentDir + " "  + Integer.toString(Dir) + " " + getString(R.string.compass_degrees)   );
						myCompassView.setContentDescription(strCurrentDir + " "  + Integer.toString(Dir) + ""  );
						MyWayStep_Ref = hourdial;
		          }
		          if (CompViewMode==VIEW_MODE_APPROACH){
		              //MY BEARING
		        	  if (currentLat!=0 && targetLat!=0){
			              // Turns the magnetic heading into a true-north heading to match
			              // bearingTo. It subtracts once per event because azimuth is reloaded
			              // from the sensor at the top of the handler.
			              azimuth-=geoField.getDeclination();

			              float bearTo = loc.bearingTo(dest_loc );              
			              // bearingTo returns -180..180 degrees; shifting the negatives gives
			              // 0..360, e.g. -90 becomes 270.
			              if (bearTo < 0) {
			            	  bearTo = bearTo + 360;
			              }
			              
			              // Relative direction of the target. Example: bearing 90, azimuth 30
			              // gives 60, i.e. to the right. The result can lie anywhere from about
			              // -360 to 360.
			              double  DirToPoint = bearTo - azimuth;
			              int hourrr = Common.HourFromHeading(DirToPoint,false);
			              myCompassView.SetShowValue(false);  
                    myCompassView.updateDirection2(360 - (float) DirToPoint,nf_heading.format(hourrr)  );
			              //COMPASS ROTATION
			      
		                if(SayApproach==1 ){
    					  // Speaks only when the hour changes. Hour 12 also gets the ahead
    					  // vibration, a sound and the distance.
    					  if(MyWayStep_Ref!=hourrr){
                  if(hourrr==12){
                    if(Settings.VibCompass){
                      Common.VibrateCompassAhead();
                    }
                    PlaySound(soundID_dir0);
                    say(Common.GetDistanceInfo(CurrentDistance,true, false));
                  }else{
                    say(nf_heading.format(hourrr));
                  }

                  CompassText.setText(XmlPullParsing.GetPointTitle(CurrentTarget) +"\n"+ Common.GetDistanceInfo(CurrentDistance,true, false));

    				  }
    				  // MyWayStep_Ref is shared with the 2D compass branch, so after switching
    				  // modes the first comparison uses the other mode's value.
    				  MyWayStep_Ref=hourrr;
    		          }
		                if(SayApproach==2 ){
		                	// Starts above any possible difference of two angles in 0..360.
		                	float MaxDiff=500;
		                	int LookAroundPointIndex=-1;
		                	// DIST_MAX marks that no candidate has been found yet.
		                	double Distance_Ref=DIST_MAX;

		                	
		                	
    					  long now = System.currentTimeMillis(); 
    					  // At most one look-around message per second. The timestamp moves only
    					  // when something is actually spoken.
    					  if((now - mLastTimeLookAround) > 1000){
    						  String Msg="";

    						  for (int i=0;i<d_lookaround.size();i++){
    							  if(d_lookaround.get(i)){
    								  //MY BEARING
    								  dest_loc.setLatitude(XmlPullParsing.GetLat(i).floatValue());
    								  dest_loc.setLongitude(XmlPullParsing.GetLng(i).floatValue());
    								 
    								  bearTo = loc.bearingTo(dest_loc );              
    				                  if (bearTo < 0) {
    				            	                 bearTo = bearTo + 360;
    				                  }
    				                  
    				                  // This azimuth already has the declination removed in this
    				                  // event, like the bearings it is compared with.
    				                  float diff = Math.abs(bearTo-azimuth);
    				                  
    				                  // Only points whose bearing is under 20 degrees from the
    				                  // heading, and closer in angle than every earlier candidate,
    				                  // are kept. Among those, the nearer one wins.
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

    							  // The same point title is not announced twice in a row.
    							  if (!LastDirSay.contentEquals(Msg)){
    								  LookAroundMsg=Msg+ "\n" + DistanceInfo;
    					                CompassText.setText(LookAroundMsg + ", \n" + LookAroundRadius);
    					                boolean GoAhead=true;
    					                // Speech tagged as subject 1 is never interrupted.
    					                // Otherwise the look-around message is spoken and tagged
    					                // 2, or 0 when nothing is speaking.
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
    								  mLastTimeLookAround=now;

    							  }
    						  }
    					  }//TIMED

		                }
		                
		                
                    if(CompViewMode==VIEW_MODE_ONSITE && CurrentNearestPoint>-1){
                      double CurrentDirection= event.values[0];
                      myCompassView.updateDirection(event.values[0]);
                      for(int i=0; i < View_Direction.size(); i++){
                        if(LastViewIndex==-1){

                          // Announces a view once the heading is within 5 degrees of it. It stays
                          // locked until the heading moves more than 15 degrees away, so small
                          // jitter does not repeat it.
                          if((int) Math.abs(View_Direction.get(i)-CurrentDirection)  < 5){
                            if(Settings.VibCompass){
                              Common.VibrateCompassAhead();
                            }
                            // Index i must be valid in View_Direction and in this point's view
                            // names and records alike, so those lists must have the same length.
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
	
	
	private SensorEventListener mySensorEventListenerA = new SensorEventListener( ) {

	    public void onAccuracyChanged( Sensor sensor, int accuracy ) {
	    }

	    public void onSensorChanged( SensorEvent se ) {
	      if(Settings.ShakeMode>0){
	        long now = System.currentTimeMillis();
	        float  x = se.values[0];
	        float  y = se.values[1];
	        float  z = se.values[2];
	        // The static SHAKE_DURATION is overwritten on every sample with the same setting used
	        // as the speed threshold. So one value sets both the force needed and the minimum gap
	        // in ms between two triggered shakes.
	        SHAKE_DURATION=Settings.ShakeForceReal;

	        // A gap longer than SHAKE_TIMEOUT since the last strong sample discards the partial
	        // count, so the two strong samples must come within 500 ms of each other.
	        if( (now - mLastForce) > SHAKE_TIMEOUT) {
	          mShakeCount = 0;
	        }

	        // Samples are only evaluated once more than 300 ms have passed since the last
	        // evaluated one. So diff is always above 300 and the division cannot be by zero.
	        if( (now - mLastTime) > TIME_THRESHOLD ){
	          long diff = now - mLastTime;

	          // Change per millisecond of the summed axes, times 10000. Example: a summed change
	          // of 20 over 400 ms gives 20 / 400 * 10000 = 500, which then has to exceed
	          // Settings.ShakeForceReal.
	          float speed = Math.abs(x+y+z - mLastX - mLastY - mLastZ) / diff * 10000;
	          if( speed > Settings.ShakeForceReal) {

	            // Needs SHAKE_COUNT strong samples in a row, and more than SHAKE_DURATION ms since
	            // the previous shake that triggered.
	            if( (++mShakeCount >= SHAKE_COUNT) && (now - mLastShake >SHAKE_DURATION )) {
	              switch (Settings.ShakeMode){
	                case 0:

	                  break;
	                case 1:
	                  // mLastShake starts at 0, so the first shake after start only records its
	                  // time and creates no point. Afterwards it holds a
	                  // System.currentTimeMillis() value and this test always passes.
	                  if(mLastShake > 1000){
	                    CreateNewPoint("",true);
	                  }
	                  break;
	                case 2:
	                  if(mLastShake > 1000){
	                    CreateNewPoint("",true);
	                  }
	                  break;
	                case 3:
	                  // Repeats the current point text, or plays the plain sound when there is no
	                  // text.
	                  if (PointText.getText().toString().length()>0){
	                    say(PointText.getText().toString());
	                  }else{
	                    PlaySound(soundID);
	                  }
	                  break;
	                case 4:

	                  // Cleared before the lookup starts, so the lookup always runs with the flag
	                  // off.
	                  bCheckAddrDiff=false;
	                  PlaySound(soundID_dir3);
	                  GetAddress_Async();

	                  break;
	              }
	              // Resetting here forces a full new run of strong samples before the next
	              // trigger.
	              mLastShake = now;
	              mShakeCount = 0;
	            }

	            // Recorded for every strong sample, even one that does not trigger, so it keeps
	            // the SHAKE_TIMEOUT window open.
	            mLastForce = now;
	          }

	          // The baseline moves only on evaluated samples, so each comparison spans more than
	          // TIME_THRESHOLD ms.
	          mLastTime = now;
	          mLastX = x;
	          mLastY = y;
	          mLastZ = z;
	        }
	      }
	    }
	  };

}
