package de.telnono.android.nav;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cz.vallenix.dotwalkerpro.R;

import java.io.File;
import java.util.List;
import java.util.Locale;

@SuppressLint("NewApi")
public class MainActivity extends Activity implements TextToSpeech.OnInitListener  {
	
  private EditText text;
  
  // current position
  private double currentLat     = 0;
  private double currentLng     = 0;
  private TextView PointText;           // information about the point
  private TextView RouteText;           // information about the route
  private String RouteName       = "";      // current route file name
  
  // VIEW mode
  private int CompViewMode = 0;		// current view
  private int VIEW_MODE_COMPASS  = 0;    // compass mode
  
  // Current target point
  private int CurrentTarget    = -1;     // currently displayed target point
  private String strGPSStatus  = "GPS";  // current GPS status
  private boolean bGPS_OK =false;
  
  // route information
  private String strRouteInfo    = "";   // text for currently selected route.
  private String strModeInfo     = "";   // text for currently selected route mode
  private boolean bOnRoute        = false;// true if currently navigating on route
  private boolean bFollowUp       = true;
  
  private String strCurrentSpeed = "";
  
  private String FileToOpen = "";
  private int IsDatabase       = 0;
  private int RouteDestination =0;       // destination point if we navigate on route (used to recalculate route if needed)

  // action to run on timer
  private int ActionOnTimer = 0;
  
  private boolean bAsyncTaskBusy = false;
  
  private String AddressToLoc = "";  // address to locate
  
  private boolean bVoiceRecActive = false;  // true if Voice recognition is active.
  
  // GEOCODER TASKS: 1 = distance to address, 2 = direction to address, 3 = add address and target it
  private int GeoCoderResTask = 0;
  
  
  // GPS status
  private int CurrentGPSstatus = 0;
  
  private boolean bRecalcNavig = false;  // true if route is being recalculated
  
  private boolean isNetLocation = false;
  
  private boolean bTransport = false;
  
  
  private boolean bInsideAlertWait = false;
  private String sInsideAlertSaved = "";
  private String sInsideAlert = "";
  private int InsideAlertSound = 0;
  
  
  /**
   * vc1 is always added, and vc2 and vc3 only when not empty. For example ("Help", "a", "", "c")
   * gives "Help\na\nc". A null argument throws.
   */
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
        // An empty address adds no extra at all, so the POI activity sees it as absent rather than
        // empty.
        if ( Address.length() > 0)
           POI.putExtra("Address", Address);  
        
        startActivityForResult(POI, 0);
     
  }
  
  
  /**
   * Geocodes AddressToLoc off the UI thread and, on the UI thread, runs the action chosen by
   * GeoCoderResTask. Any exception is swallowed and counts as not found.
   */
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
                           // Ask for a single match only.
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
                    // Lat stays 0 when the lookup found nothing or threw, so 0 is the no-result
                    // marker; any result lying exactly on latitude 0 is also reported as not
                    // found.
                    if ( Lat != 0 )
                        bSearchResult = true;
                    
                     if ( bSearchResult )
                     {
                         String strData = "";
                         // Values other than 1 to 3 do nothing, even when an address was found.
                         switch ( GeoCoderResTask )
                         {
                             case 1: 
                                 // The shown and spoken distances use different GetDistanceInfo
                                 // flags.
                                 double directLine = calculateDistance(currentLat, currentLng, Lat, Lng);
                                     PointText.setText(Common.GetDistanceInfo(directLine, false, false) + " " + AddressToLoc);                                                    
                                     SayWithWait( Common.GetDistanceInfo(directLine, true, false) + " " + AddressToLoc);
                                 break;
                             case 2:
                                     strData = GetHeading(Lat,Lng);
                                     PointText.setText(strData +" " + AddressToLoc);
                                     // Only the heading is spoken; the address appears only on
                                     // screen.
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
  
            // Without GPS, switch to network location so positions keep coming.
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
                    // The status text changes only when the status differs from the last one
                    // reported, but the speed is cleared on every unavailable report.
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
            
            // Remember this status for the comparison on the next callback.
            CurrentGPSstatus = status;
            UpdateGPSIfo();
            
        }
        
    }
    
    // show alert message and keep the previous text until the alert is done
    private void ShowAlertModal(String Message, int Sound)
    {
        // Keep the text shown before the alert so it can be put back once the alert is done;
        // PostDisplayMessage writes into this while bInsideAlertWait is set.
        sInsideAlertSaved = PointText.getText().toString();
        sInsideAlert = Message;
        InsideAlertSound = Sound;
        PointText.setText(Message);
        
        // A positive Sound plays that sound ID; zero or negative speaks the message text instead.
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
           // While an alert is waiting, new messages replace the saved text instead of the alert,
           // so only the latest one comes back when the alert ends.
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
          // Recalculation needs a loaded route, a fix from GPS or network, a nonzero latitude, a
          // valid target and destination, and active route navigation; anything else only speaks
          // "unavailable".
          if ( ( XmlPullParsing.GetSize() > 0 && (bGPS_OK == true || isNetLocation == true) ) && currentLat !=0 && CurrentTarget > -1 && RouteDestination >-1 && bOnRoute==true)
          {
                // Both flags are set before NavigateTo so the new route is built as a
                // recalculation of XmlPullParsing.CurrentRoute.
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
      // The tile name is part of the loaded route name, so the tile for this position is already
      // open.
      if ( RouteName.contains(MapTileName) == false )
      {
          FileToOpen = "_map_tiles/"  +  MapTileName;
          
          // get tile file name
          File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DotWalker/" + FileToOpen);
          if ( file.exists() )  // file is already downloaded
          {
           // The tile already exists, so this method sets only flags and leaves FileToOpen for the
           // timer action.
           IsDatabase = 0;
           ActionOnTimer = 6;
          } else                    // we have to download the file
          {
              // Only one async task runs at a time; if one is busy or there is no network, this
              // call does not download anything.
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
      
            // AddPoint appends, so the new point is the last one and GetSize()-1 targets it; the
            // coordinates are narrowed to float.
            XmlPullParsing.AddPoint(AddressToLoc, "", "", (float) Lat, (float)Lng, "", "");
            // For example, route "park" with 5 points gives "park(5)".
            strRouteInfo = RouteName +"(" + String.valueOf(XmlPullParsing.GetSize()) + ")";
            RouteText.setText(strRouteInfo + "-" + strModeInfo);
            // A single added target is navigated directly, not as a route.
            bOnRoute = false;        
            SetTargetPoint(XmlPullParsing.GetSize()-1);     
            
          
  }
  
  private void SendMessageToTransport(int Command, String Message)
  {
      
      // The first call launches the transport app with the command as extras, and later calls
      // broadcast instead. bTransport is only set after a successful launch;
      // getLaunchIntentForPackage returns null when the package is absent, the exception is
      // swallowed, and the next call tries a launch again.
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
        
        // This replaces the "customIntent" action given to the constructor, so receivers must
        // filter on this action.
        intent.setAction("ace.transport.CUSTOM_INTENT");
        sendBroadcast(intent);
        // Command 1 also brings the transport app to the front after the broadcast.
        if ( Command == 1 )  // first Start Transit
        {
          Intent i = getPackageManager().getLaunchIntentForPackage("com.ace.transport");
          i.setAction(Intent.ACTION_MAIN);
          i.addCategory(Intent.CATEGORY_LAUNCHER);
          startActivity(i);  
        }
      }
      
     
  }
  
  /**
   * Returns false only when the package is not found; other exceptions propagate.
   */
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
                 // Stored in Common because the Yes handler reads it later; the path is relative
                 // to /DotWalker/ on external storage.
                 Common.FileNameToDelete = "_map_tiles/";      // we'll delete all tiles
               } else           // delete just current data file
               {
                 Message = getString(R.string.maptile_removecurrent_question);
                 // Only a route that is itself a map tile can be deleted this way; otherwise the
                 // user gets a toast and no dialog.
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
                 // The question mark is added here, so the string resources leave it out.
                 text.setText(Message + "?");
                 
                 Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonYes);
                 dialogButton.setTextSize(Settings.TextSize);
                 // if button is clicked, close the custom dialog
                 dialogButton.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v)
                     {
                       // Close the dialog first, then delete and close the route it refers to.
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
          /**
           * Both end of speech and any error clear the active flag and resume follow-up.
           */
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
                    // Network errors speak only the base message, with no code.
                    say(getString(R.string.app_connectionerr));
                    break;
                case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                    say(getString(R.string.app_connectionerr) + " NETWORK TIMEOUT");
                    break;
                // No match is ignored silently; every other error is spoken.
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
               // Unknown codes are spoken as their number.
               default: 
                  say(getString(R.string.app_connectionerr) + " " + Integer.toString(error)); 
                  break;
            }
             
          }
 }

        /**
         * Network fixes go through the same LocationChanged routine as GPS fixes; status and
         * provider changes are ignored.
         */
        private class MyLocation_NetListener implements LocationListener
        {

        @Override
        public void onLocationChanged(Location location)
        {
            LocationChanged(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) 
        {
           
        }

        @Override
        public void onProviderEnabled(String provider) 
        {
            
        }

        @Override
        public void onProviderDisabled(String provider) 
        {
                  
        }
        
    }
}
