package de.telnono.android.nav;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.TextView;

import cz.vallenix.dotwalkerpro.R;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class MainActivity extends Activity implements TextToSpeech.OnInitListener {
	private GeomagneticField geoField;
	private boolean isGPSFix;

    private double currentLat = 0;
    private double currentLng = 0;
    private double histLat = 0;
    private double histLng = 0;
    private double currentLat_d=0;
    private double currentLng_d=0;
    private float CurrentSpeed=0;
    private TextView PointText;
    private String RouteName = "";
    private TextView CompassText;
    private int CurrentTarget = -1;
    private int SayApproach = 0;
    private String SayOnTimer = "";
    private boolean bSayOnTimer = false;
    private float GPSAccuracy = 0;
    private Location mLastLocation;
    private long mLastLocationMillis;
    private long mLastAddressMillis;
    private boolean bFollowUp = true;
    private int AfterSave = 0;
    private int AFTER_SAVE_OPEN=1;
    private String FileToOpen = "";
    private int IsDatabase = 0;
    private double CurrentAltitude= 0;
    private  double Alt1=0;
    private  double Alt2=0;
    private  double Alt3=0;
    private  double Alt4=0;
    private int soundID_Message;
    TextToSpeech talker;
    private String LookAroundRadius = "";
    private String LookAroundMsg = "";
    private float CurrentBearing=0;
    private boolean bWaitUntilSpeakFinish = false;
    private boolean bCheckAddrDiff = false;
    private boolean bAsyncTaskBusy = false;
    private boolean bVoiceRecActive = false;
    private boolean isNetLocation = false;
    protected LocationListener mListener_Net;
	protected LocationManager locationNetManager;
	private boolean GPSBlock = false;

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
				catch (Exception ex){};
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
}
