package de.telnono.android.nav;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import cz.vallenix.dotwalkerpro.R;
import java.math.BigDecimal;

/* Note: Main Activity  */
@SuppressLint("NewApi")
public class MainActivity extends Activity implements TextToSpeech.OnInitListener {
	TextToSpeech talker;
	private double currentLat = 0;
	private double currentLng = 0;
	private static String mFileName = "";
	private boolean mStartPlaying = true;
	private double CurrentDistance = 0;
	private int CurrentTarget = -1;

	private TextView CompassText;
	private TextView PointText;

	private String AddSpeechStr = "";
	private boolean bAddSpeech = false;
	private int AddPlay = 0;
	private boolean mStartRecording = false;

	private int SwipeSel = 0;
	private int LookAroundPoint = -1;
	private String sHeading = "";
	private String sHeadingCompass = "";
	private String sIntersection = "";
	int DistIndex = -100;
	private String LookAroundRadius = "";
	private int LookAroundRadiusIndex = 0;
	private String LookAroundMsg = "";
	private int WatchDirection = 0;
	private float CurrentBearing = 0f;
	private int Swipe3F_Index = 0;
	private int ActionOnTimer = 0;
	private boolean bCheckAddrDiff = false;
	private int SpeechSubject = 0; // 0-nothing, 1 - look around
	private boolean bStaticBearing = false;

	private int soundID;
	private int soundID_dir0;
	private int soundID_dir3;
	private int soundID_redirect;

	private String MessSep = ",\n"; // Separator in messages
	double DIST_MAX = 1E07;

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
			// If other speech is playing, the look-around message is not spoken over it; it is
			// only marked as the current subject. If look-around speech is already playing, it is
			// repeated.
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
			// A right swipe lowers the radius index and a left swipe raises it. The index stays in
			// 0..12 and wraps at both ends, with a sound on each wrap.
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
		// This is cleared first so an audio path from an earlier call cannot hide the text output
		// at the end.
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
				// The selection cycles through 1..8. Value 0 occurs only before the first move,
				// and then the current text is repeated.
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
				if (Mess.length() == 0) {
					// Empty entries are skipped by calling again with the same direction. This
					// call then returns false whatever the inner call did.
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
				if (Mess.length() == 0) {
					SwipeInfo(SwipeDir);
					return bOK;
				}
				break;

			// Routing mode info
			case 4:
				Mess = GetRouteModeInfo(false);
				if (Mess.length() == 0) {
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
				} else {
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
			// When an audio description was started, the text is neither shown nor spoken.
			if (mFileName.length() == 0) {
				PointText.setText(Mess);
				say(Mess);
			}
			// Mess cannot be empty here, so any call that reaches this line returns true.
			bOK = (Mess.length() > 0 || mFileName.length() > 0);
		}
		return bOK;
	}

	
	// Nearest point
	private void LookAroundSwipeInfo_Nearest() {
		int LookAroundPointIndex = -1;
		double Distance_Ref = DIST_MAX;
		String sDirection = getString(R.string.main_nearest) + "\n";

		// A position of exactly 0,0 is treated as no fix yet.
		if (currentLat == 0 && currentLng == 0) {
			PointText.setText(sDirection);
			say(sDirection);
			return;
		}

		// Find nearest point
		for (int i = 0; i < XmlPullParsing.GetSizeAllowed(); i++) {
			// Only points with an enabled value above 1 take part. Coordinates are narrowed to
			// float before the distance is computed.
			if (XmlPullParsing.GetEnabled(i) > 1) {
				double Distance = this.calculateDistance(XmlPullParsing
						.GetLat(i).floatValue(), XmlPullParsing.GetLng(i).floatValue(), currentLat,
						currentLng);
				// Distance_Ref starts at DIST_MAX, so points at or beyond that distance are never
				// chosen.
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
			// The on-site text is shown but not spoken.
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
		// A static bearing of exactly 0 counts as unset and falls back to the live bearing.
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
	 // These locals shadow the sHeading and sIntersection fields, which this method leaves
	 // unchanged.
	 String sHeading = "";

 	double Lat = currentLat;
	double Lng = currentLng;
	int Wedge = Settings.LookWedge;

	// Set direction
	if (!bUserRequest) {
	    CurrentWatchDirection = 0;
	} else {
	    // DirToString reads the WatchDirection field, so calling it before CurrentWatchDirection
	    // is assigned still gives the chosen direction.
	    sDirection = DirToString(CurrentWatchDirection);
	    // Points within 30 degrees on either side of the requested direction qualify.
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
	// One subtraction is enough because the sum never reaches 720. For example, 300 + 2*90 = 480
	// becomes 120.
	if (heading > 360) heading = heading - 360;
	
	// Parse all allowed points
	for (int i = 0; i < XmlPullParsing.GetSizeAllowed(); i++) {
	    if (XmlPullParsing.GetEnabled(i) > 1) {

		// Bearing to point
		double bearTo = Common.bearing(Lat, Lng, XmlPullParsing
			.GetLat(i).floatValue(), XmlPullParsing.GetLng(i).floatValue());

		// Angle difference to heading
		double thisDiff = Math.abs(bearTo - heading);
		// Folds the difference into 0..180. For example, a bearing of 10 against a heading of 350
		// gives 340, which becomes 20.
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
	    // An hour-dial value of 0 skips both the heading text and the wedge check.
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
		    // A change of target resets the approach-step index, so approach events start over for
		    // the new point.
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
	    	// On-site text is added only to the background display, not to the user modal.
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
	// User requests also overwrite the remembered point, which affects redirect detection on the
	// next background pass.
	LookAroundPoint = iFound;
    }

    private String DirToString(int Direction) {
	String retStr = "";
	// The text depends only on WatchDirection, not on the argument: 0 is ahead, 1 right, 2 behind
	// and 3 left. Any other value gives an empty string.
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
				// Swipe3F_Index is clamped to -1..1. Reaching 0 selects timer action 1, and
				// reaching -1 selects action 2.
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
				// Reaching 1 selects timer action 4.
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
				// The flag is cleared before the asynchronous address request starts.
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
}
