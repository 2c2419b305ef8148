package de.telnono.android.nav;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cz.vallenix.dotwalkerpro.R;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Main navigation screen: keeps GPS, route and target-mode state, and switches to compass,
 * approach and look-around views.
 */
@SuppressLint("NewApi")
public class MainActivity extends Activity implements TextToSpeech.OnInitListener {

	private ImageButton Button_NearestMode;

	/**
	 * "###.#" shows at most one decimal and drops a trailing zero; "####" shows whole numbers
	 * only.
	 */
	private static final NumberFormat nf_kmh = new DecimalFormat("###.#");
	private static final NumberFormat nf_alt = new DecimalFormat("####");

	private Resources AppRes;
	private ViewFlipper Flipper;

	private double currentLat = 0;
	private double currentLng = 0;

	int REQUEST_CODE = 1;

	private float CurrentSpeed = 0;
	private String RouteName = "";

	private int CompViewMode = 0;
	private int VIEW_MODE_COMPASS = 0;
	private int VIEW_MODE_APPROACH = 1;

	private int CurrentTarget = -1;
	private int TargetMode = -1; // nearest POI/ route
	private int SayApproach = 0;

	private String strGPSStatus = "GPS";
	private String strGPSState = "";
	private String strMoveStatus = "";
	private String strRouteInfo = "";
	private String strModeInfo = "";

	private boolean bOnRoute = false;

	private float GPSAccuracy = 0;

	private int SavedTarget = -1;
	private boolean bFollowUp = true;

	/**
	 * Distances here are in km: 0.01 is 10 m and 0.02 is 20 m.
	 */
	private double POINT_ENTRY_DIST = 0.01; // km to view point message / Autodetect
	private double POINT_LEAVING_DIST = 0.02; // km to view point message
	private int SwipeSel = 0;
	private String LastDirSay = "";

	private boolean bCompassMode = false;
	private String strCurrentSpeed = "";
	private String strCurrentDir = "";
	private TextView PointText;
	private int LookAroundPoint = -1;
	private List<Double> aDist = new ArrayList<Double>();
	private String sHeading = "";
	
	private TextView textGPS;
	private TextView RouteText;
	private TextView CompassText;
	private String sPointIntersection = "";
	int DistIndex = -100;
	private int AfterSave = 0;
	private int AFTER_SAVE_OPEN = 1;
	private int AFTER_SAVE_NEW = 2;
	private int AFTER_SAVE_CLOSE_ROUTE = 3;
	private int AFTER_SAVE_EXIT = 4;
	private int AFTER_SAVE_SAVEAS = 5;

	private String FileToOpen = "";
	private String DescriptionToOpen = "";
	private int IsDatabase = 0;

	private double CurrentAltitude = 0;
	private String CardinalDirection = "";
	private List<Boolean> d_lookaround = new ArrayList<Boolean>();
	private String LookAroundRadius = "";
	private int LookAroundRadiusIndex = 0;
	
	private String LookAroundMsg = "";
	private int RouteModeTarget = 0;
	private String MessSep = ",\n";
	double DIST_MAX = 10000000;
	private String MessageOnDataLoad = "";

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
		// Matching uses contains, so ".txt" anywhere in the name selects this branch.
		if (MediaFileName.contains(".txt")) {
			// getLaunchIntentForPackage returns null when the reader app is not installed; the
			// resulting exception drops to the plain text viewer.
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

		// AtPoint is in metres; 10 becomes 0.01 km.
		POINT_ENTRY_DIST = Settings.AtPoint / 1000.0;
		// Adds 10 m on every call: 0.02 km becomes 0.03 after the first call and 0.04 after the
		// second.
		POINT_LEAVING_DIST += 0.01;

		Settings.ApplySize();

		textGPS.setTextSize(Settings.TextSize);
		PointText.setTextSize(Settings.TextSize);
		RouteText.setTextSize(Settings.TextSize);
		CompassText.setTextSize(Settings.TextSize);

		// Clears the distance history and puts DistIndex back to its initial marker value.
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

			// Only mode 3 starts the radius again at index 7.
			if (Mode == 3) {
				LookAroundRadiusIndex = 7;
			}

			d_lookaround.clear();
			// Builds one look-around flag per index below GetSizeAllowed(); the flag is true only
			// where GetEnabled is above 1.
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
		// With an empty POI list, only a toast is shown and no list screen opens.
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
			// When the voice-command help resource is empty, a generated list is used instead.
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
			// Save-as writes with the storage flag flipped, then toggles IsDatabase and turns into
			// an open, so the OPEN branch below loads the new copy in this same call. The switch
			// must happen before that check.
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

				// "&newdb" and "&new" are markers for creating a route (Mode 1 or 0), not file
				// names.
				if (FileToOpen.equals("&newdb")) {
					Intent intent = new Intent(this, NewRouteActivity.class);
					intent.putExtra("Mode", 1);
					startActivityForResult(intent, REQUEST_CODE);
				} else if (FileToOpen.equals("&new")) {
					Intent intent = new Intent(this, NewRouteActivity.class);
					intent.putExtra("Mode", 0);
					startActivityForResult(intent, REQUEST_CODE);
				} else if (FileToOpen.length() > 0) {
					String DataFolder = "/Dotwalker/";
					if (IsDatabase == 1)
						DataFolder = DataFolder + "_database/";

					// The path is external storage + /Dotwalker/ + (_database/ when IsDatabase is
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

					// Busy is raised before the asynchronous load starts.
					XmlPullParsing.Busy = true;
					DataService ReadDataTask = new DataService("load", onResponseListener);
					ReadDataTask.execute();
				}
			}

			if (AfterSave == AFTER_SAVE_NEW) { // after new
				XmlPullParsing.NewRoute(FileToOpen, DescriptionToOpen, true, getString(R.string.selpoint_route),
						IsDatabase);

				RouteName = FileToOpen;

				// A new database opens in nearest-POI mode with target 0. A plain route switches
				// to route mode with the saved target cleared.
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

				// For example "Walk(12)-Route": the name, the point count, then the mode.
				strRouteInfo = RouteName + "(" + String.valueOf(XmlPullParsing.GetSize()) + ")";
				RouteText.setText(strRouteInfo + "-" + strModeInfo);
				PointText.setText("");
				Settings.GetCurrentSet(-1); // default
				ApplyPreferences();
			}
			if (AfterSave == AFTER_SAVE_EXIT) {
				finish();
			}
			// Reset so the pending action runs only once.
			AfterSave = 0;
		}
	}

	private String OsmPointData() {
		String RetVal = getString(R.string.main_addressunavailable);
		double Lat = currentLat;
		double Lng = currentLng;
		double Distance = 0; // for nearest

		// A coordinate of exactly 0 on either axis counts as no location fix.
		if (Lat == 0 || Lng == 0) {
			RetVal = getString(R.string.app_no_location);
			return RetVal;
		}

		// DIST_MAX is only a start value, so the first real distance always replaces it.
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
		// An intersection within 50 m takes priority over the nearest address. If it yields no
		// text, the address is used instead.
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
		// Wrap sums past a full turn: a bearing of 300 gives right = 390 - 360 = 30 and left = 570
		// - 360 = 210. Exactly 360 is kept, and the fold below treats it as 0.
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
		// If this point has no view list, the exception is swallowed and ViewCnt stays 0, so only
		// the point title is returned.
		try {
			ViewCnt = XmlPullParsing.arrayOfViewNames.get(PtIndex).size();
		} catch (Exception e) {
		}

		for (int i = 0; i < ViewCnt; i++) {
			int view_bearing = XmlPullParsing.arrayOfViewValues.get(PtIndex).get(i).intValue();
			String BranchName = XmlPullParsing.arrayOfViewNames.get(PtIndex).get(i);
			
        	// Fold the raw difference into 0..180 so headings across north compare correctly: a
        	// branch at 350 against a heading of 10 gives 340, which folds to 20 and falls inside
        	// the wedge.
        	double thisDiff=Math.abs(view_bearing-heading_ahead);
        	if (thisDiff>180)
	            thisDiff = 360-thisDiff;
            
            // A branch is labelled when it lies within 40 degrees either side. Ahead, left and
            // right are 90 degrees apart, so one branch gets at most one label, and a branch
            // pointing back (about 180) gets none.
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
		// Side effect: the last intersection description is kept in sPointIntersection.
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

		// Returns "" when there is no saved target or no fix, rather than the "unavailable" text
		// OsmPointData gives.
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
		// Treats CurrentSpeed as metres per second: 2.5 * 3600 / 1000 = 9.0 km/h, shown as "9" by
		// nf_kmh; 3.43 m/s gives "12.3".
		double kmphSpeed = (CurrentSpeed * 3600) / 1000;
		if (CardinalDirection.length() > 0)
			Mess += CardinalDirection + MessSep;

		Mess += getString(R.string.main_speed) + ": " + nf_kmh.format(kmphSpeed) + " km/h";

		return Mess;
	}

}
