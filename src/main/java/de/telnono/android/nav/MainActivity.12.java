package de.telnono.android.nav;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import cz.vallenix.dotwalkerpro.R;
import java.util.ArrayList;
import java.util.List;

/**
 * Main screen that speaks route, approach and look-around information and takes voice commands.
 */
@SuppressWarnings("deprecation")
@SuppressLint("NewApi")
public class MainActivity extends Activity implements TextToSpeech.OnInitListener {
	private double currentLat = 0.0;
	private double currentLng = 0.0;
	private float CurrentSpeed = 0.0f;			//	Actual speed in m/s
	private float Speed1 = 0.0f;		// 	1.value for AverageSpeed
	private float Speed2 = 0.0f;		// 	2.value for AverageSpeed	
	private float Speed3 = 0.0f;		// 	3.value for AverageSpeed
	private float Speed4 = 0.0f;		// 	4.value for AverageSpeed
	private double CurrentDistance = 0.0;
	private int CurrentTarget = -1;
	private boolean  bGPS_OK = false;

	private String SayOnTimer = ""; 
	private boolean bSayOnTimer = false;
	
	private boolean bOnRoute = false;
	private boolean bFollowUp = true;

	private boolean bGeocoderOK = false;

	// ****** Approach
	private int soundID_approach = 0;
	private int soundID_approach_walk = 0;

	// ****** Speech
	private SpeechRecognizer sr;
	TextToSpeech talker;
	
	// ****** distance in km
	double[] aDist_car = new double[] { 0, 0.25, 0.5, 1, 2, 5, 10, 20, 50, 100 };
	double[] aDist_walk = new double[] { 0, 0.02, 0.05, 0.1, 0.15, 0.2, 0.25};
	private List<Double> aDist = new ArrayList<Double>();
	private String sIntersection = "";
	int DistIndex = -100;   				// Current index in list (-100 = non-active)
	int DistIndex_Current = 0;  			//Current index for length change detect

	// ****** Looks around
	private List<Boolean> d_lookaround = new ArrayList<Boolean>();
	private String LookAroundRadius = "";
	double[] aDist_LookAround = new double[] { 0.02, 0.05, 0.1, 0.15, 0.2, 0.25, 0.5, 1, 2, 5, 10, 20, -1 };
	private int LookAroundRadiusIndex = 0;
	
	// ****** Route navigation
	private int RouteDestination = 0;
	private int RouteModeTarget = 0;	
	private int RouteModeDirection = 0; // 1=forward, -1=backward, 0 = undetermined
	
	private boolean  bAsyncTaskBusy = false;
	private boolean  bVoiceRecActive = false;
	private boolean  isNetLocation = false;
	
	private long LastAproachTimeToTarget = 0;
	private long LastAproachTimeToTargetPoint = 0;
	private boolean AproachAlertFired = false;

 	/**
 	 * Builds the spoken route status. Returns empty when not on a route, and main_noinfo when
 	 * RouteModeTarget is negative. OnSite leaves out titles and the remaining distance.
 	 */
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
						// Going forward needs a following point, so the last point gives no turn.
						if (RouteModeTarget < XmlPullParsing.GetSize() - 1) {
							p2.setLatitude(XmlPullParsing.GetLat(RouteModeTarget).floatValue());
							p2.setLongitude(XmlPullParsing.GetLng(RouteModeTarget).floatValue());
							if (OnSite) {
								// On site, the bearing comes from Common.BearingHist instead of
								// from the current position.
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
						// Going backward needs a preceding point, so point 0 gives no turn.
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

					// A bearing of 0 marks that no turn was computed. At the first or last point
					// no turn text is added, and neither is it for an exact bearing of 0.
					if (bearTo_1 != 0) {
						// bearingTo returns -180..180, and this maps it to 0..360. Example: -90
						// becomes 270.
						bearTo_1 = (360 + bearTo_1) % 360;
						bearTo_2 = (360 + bearTo_2) % 360;
					}
					
					// -----------  Examine angle

					if (bearTo_1 != 0) {						
						// This folds the bearing difference into 0..180. Example: 350 and 10 give
						// d = 340 and r = 20, which is read as ahead.
						int d = Math.abs((int) bearTo_1 - (int) bearTo_2) % 360;
						int r = d > 180 ? 360 - d : d;  

						// The turn is to the left when bearing 1 minus bearing 2 lies in 0..180 or
						// in -360..-180. Example: 90 - 0 = 90 gives left; 0 - 90 = -90 gives
						// right.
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

						// An r of 158 or more adds no turn text at all.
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
					   		// This sums the route legs between the current route target and the
					   		// destination, in the travel direction.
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
 		
	 		// The check keeps i inside 0..GetSize()-1 before it is used.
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

		// Refreshes the str fields before they are read below.
		RouteRecord.UpdateValues();

		Mess += getString(R.string.path_length) + " " + RouteRecord.strPathLength + ",\n"
				+ getString(R.string.main_time)+ " " + RouteRecord.strPathTime + ",\n"
				+ getString(R.string.main_avspeed) + " " + RouteRecord.strPathSpeed + " km/h";

		return Mess;
 	}
 	
	/**
	 * Returns 1..8 for a bearing within 5 degrees of a multiple of 45, where 1 is straight ahead.
	 * Any other bearing returns 0.
	 */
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
				// 2.8 m/s splits walk from car. When the speed class no longer matches the list in
				// use, DistIndex is set to -100 so the list is rebuilt.
				if ((CurrentSpeed > 2.8 && aDist_walk[0] == aDist.get(0))) {
					DistIndex=-100;
				}
				
				if ((CurrentSpeed < 2.8 && aDist_car[0] == aDist.get(0))) {
					DistIndex=-100;
				}
			}	

			
			if (Settings.TimeToPointIndex > 0 && CurrentSpeed > 0){
				// *******  Time to point
				Speed4 = Speed3;
				// This keeps the last four speeds, newest in Speed1.
				Speed3 = Speed2;				
				Speed2 = Speed1;
				Speed1 = CurrentSpeed;

				// Only non-zero older samples are counted. Example: 2, 2, 0, 0 gives Cnt 2 and an
				// average of 2.
				int Cnt = 1;			
				if (Speed4>0) Cnt++;
				if (Speed3>0) Cnt++;
				if (Speed2>0) Cnt++;

				float AvSpeed = ((Speed1 + Speed2 + Speed3 + Speed4) / Cnt);
			
				// CurrentDistance is in km and speed is in m/s, so this gives seconds. Example:
				// 0.5 km at 2 m/s is 250 s, which becomes 250000 ms.
				double t = ((CurrentDistance*1000) / AvSpeed);
				
				// Seconds are truncated before being scaled to ms.
				long msTimeToTarget = ((long) t) * 1000;				
				
				TimeSlice = Settings.TimeToTarget(Settings.TimeToPointIndex);
				
				// === Reset ===
				if(Settings.TimeToPointChanged){ 
					Settings.TimeToPointChanged = false;
					// -1 matches no target, so the next check resets the alert state.
					LastAproachTimeToTargetPoint = -1;
				}
				if (LastAproachTimeToTargetPoint != CurrentTarget) { //Change Target
					// Any real time below 1000000 ms counts as decreasing on the first check for a
					// new target.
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
				 
				 // This is stored on every call, so the alert fires once per target, only while
				 // the time is shrinking and below TimeSlice.
				 LastAproachTimeToTarget = msTimeToTarget;
			}
			
			//--------------------------------------------
			
			if (Settings.ApproachSteps != 0) { 
				// New values == --- init ---
				if (DistIndex == -100) { // empty
					DistStep = 0;
					if (Settings.ApproachSteps > 0) {// steps
						// Positive ApproachSteps are metres, converted to km. Example: 50 with
						// Distance 0.12 gives 0, 0.05, 0.1 and DistIndex 2.
						DistInc = Settings.ApproachSteps * 0.001;						
						aDist.clear();
						// DistInc is positive here, so the loop ends. A Distance of 0 or less
						// leaves aDist empty.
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
						// At exactly 2.8 m/s with mode -20, neither list is filled and aDist stays
						// empty.
						if (Settings.ApproachSteps == -1 || (Settings.ApproachSteps == -20 && CurrentSpeed < 2.8)) {// walk
							for (int i = 0; (i < aDist_walk.length); i++) {
								// Only thresholds below the current distance are kept, so the
								// approach starts from the next one inward.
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

					// The index drops by one step per call, so passing several thresholds at once
					// is announced over several fixes. Index 0 is never announced because
					// DistIndex must be above 0.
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
								// The text is stored for the timer to speak rather than spoken
								// here.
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
		// Index 12 holds -1 and means no radius limit, so every checked point is selected.
		Double Distance_Ref = aDist_LookAround[LookAroundRadiusIndex];
		for (int i = 0; (i < XmlPullParsing.GetSizeAllowed()); i++) {
			// Only points with GetEnabled above 1 are tested. Others keep their previous flag.
			// d_lookaround needs at least GetSizeAllowed entries for set to work.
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
		// 0,0 is treated as having no location fix.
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
			// While recognition is running, a repeat call only vibrates.
			if (!bVoiceRecActive) { // prevents multiple calling of the recognizer
			
				if (isNetworkAvailable()) {
					 
					bFollowUp = false;
					bVoiceRecActive = true;
			
					// Speech output is stopped and the thread waits 200 ms before listening
					// starts.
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
		// replace removes every occurrence of Command, not only a leading one.
		String RetVal = RecStr.replace(Command, "").trim();	// get parameters		
		if (RetVal.length() > 0) {
			// replace drops every "i " in the text, not just the leading preposition. Example: "i
			// park" becomes "park".
			if (RetVal.startsWith("i ")) RetVal = RetVal.replace("i ", "");// delete preposition
			if (RetVal.endsWith(" i")) RetVal = RetVal.replace(" i", "");// delete preposition
		}
		
		return RetVal;
	}
	
}
