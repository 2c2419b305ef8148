package de.telnono.android.nav;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.os.Environment;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ViewFlipper;

import cz.vallenix.dotwalkerpro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class MainActivity extends Activity implements TextToSpeech.OnInitListener {

	private ViewFlipper Flipper;

	float azimuth;

	private GeomagneticField geoField;

	private double s3dHeading;

	private double currentLat = 0.0;
	private double currentLng = 0.0;
	private double histLat = 0.0;
	private double histLng = 0.0;
	private double targetLat = 0;
	private double targetLng = 0;

	int REQUEST_CODE = 1;

	private float CurrentSpeed = 0;
	private int CurrentTarget = -1;
	private int SayApproach = 0;
	

	private String strDbg = "";

	private int SwipeSel = 0;
	private boolean bCompassMode = false;
	private int LookAroundPoint = -1; // point for lookaround
	private String sHeadingCompass = "";

	private int AfterSave = 0;
	private int AFTER_SAVE_EXIT = 4;

	
	private List<String> HeadingName = new ArrayList<String>();
	private String CardinalDirection = "";
	private List<Boolean> d_lookaround = new ArrayList<Boolean>();

	
	private float CurrentBearing = 0;
	private boolean bStaticBearing = false;
	private int s3dTimeSlice = -1;
	
	private void ShowPointOnMap() {
		Intent LaunchIntent = new Intent(this, MapActivity.class);
		LaunchIntent.putExtra("Mode", 1);

		if ((XmlPullParsing.GetSize() > 0) && (CurrentTarget > -1)) {
			Common.Target = CurrentTarget;
			// Coordinates are passed as integer microdegrees: 50.0875 * 1E6 gives 50087500. The
			// cast truncates toward zero.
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

	private long mLastExitTime;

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
			
			// While unsaved points exist, the back press is consumed, and AfterSave is set to
			// AFTER_SAVE_EXIT before the save starts.
			if ((XmlPullParsing.Dirty) && (XmlPullParsing.PointsSize > 0)) {
				AfterSave = AFTER_SAVE_EXIT;
				SaveCurrentRoute(true, false);
				return true;
			}
			else {
						
				// double tap back button to exit
				if ((mLastExitTime > 0) && (SystemClock.elapsedRealtime() - mLastExitTime) > 2000)
					mLastExitTime = 0;
				
				// The first press only shows a toast and stores the time. A second press within
				// 2000 ms falls through to super, which handles the back key.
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
					// File.length() is also 0 when the file does not exist.
					if ((file.length() == 0) && (XmlPullParsing.CurrentRoute.length() > 0))
					{
						XmlPullParsing.DeleteRoute(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DotWalker/" + XmlPullParsing.CurrentRoute);
					}
				}
				
				// if the route recorder is running then save the recording
				if (RouteRecord.Enabled)
				{
					// Failures while saving the recording are ignored, so exiting still proceeds.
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
			// KeyCode and KeyCommand are parallel lists; the first matching key wins. Unmatched
			// keys go to super.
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
					// bearingTo returns -180..180; adding 360 to negatives maps it to 0..360,
					// matching the azimuth range.
					if (ga<0) ga+=360; 
		
					// look through points and find those in looking direction
					XmlPullParsing.POI_Points.clear();
					// d_lookaround is indexed in step with the points, so it must hold at least
					// GetSizeAllowed() entries.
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

		// A zero coordinate is treated as "no fix", so positions exactly on the equator or prime
		// meridian are skipped. On every early return, sHeadingCompass keeps its old text.
		if ((currentLat == 0) || (currentLng == 0) || (DataLat == 0) || (DataLng == 0))
			return;

		// geoField must be assigned before this runs; a null field throws here.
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
		    // histLat 0 means no earlier position yet; an empty string is returned.
		    if (histLat != 0) {
				int ret = 0;
				double BearingNext = Common.bearing(currentLat, currentLng, DataLat, DataLng);
	
				// bStaticBearing is only cleared when the two directions match, so it stays set
				// across calls until they agree.
				if ((CurrentBearing == 0) || (CurrentSpeed == 0))
					bStaticBearing = true;
				
				// Use current bearing 
				if (CurrentBearing > 0) {
					// This equals CurrentBearing - BearingNext, so it can be negative. For
					// example, 30 - 90 = -60, which becomes s3dHeading 300 below.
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
				
				// An hour of 0 means no direction: the result stays empty and s3dHeading keeps its
				// previous value.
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
				
				// This splits 0..360 into eight 45-degree sectors, so 100 degrees gives index 2.
				// Exactly 360 gives 8 and wraps to entry 0. HeadingName needs at least eight
				// entries; a shorter list throws, and the catch leaves CardinalDirection
				// unchanged.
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
		  
		  // Law of cosines: the angle opposite side c, between sides a and b. For a=3, b=4, c=5,
		  // the cosine is 0, giving 90 degrees. If a or b is zero, or rounding pushes the cosine
		  // outside -1..1, the result is NaN.
		  double ang_cos = (a*a + b*b - c*c)/(2*a*b);
		  double angle = Math.toDegrees(Math.acos(ang_cos));
		  return angle;
	}
	
}
