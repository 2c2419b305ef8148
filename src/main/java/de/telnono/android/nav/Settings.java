/*
 * Holds the navigator's settings as static fields shared across the whole process. Init fills them
 * from SharedPreferences and Save writes them back; they are also mirrored into
 * semicolon-separated ".set" files on external storage, one per numeric scope (app, general,
 * route, database, temporary route, map tiles, point). SetContext must run before Init, and Init
 * must run before Save, SaveDataSet or LoadDataSet, because those index the gesture, media and key
 * lists that Init builds. GetAvailableScope picks the file for the open data, LoadDataSet copies
 * it into the fields, SaveDataSet rewrites it and SaveDataSetValue patches one position. A
 * separate ".router" file beside a route's set holds the route type and recalculation flag.
 */
package de.telnono.android.nav;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import cz.vallenix.dotwalkerpro.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class Settings {

	

	static final int KEYCODE_HEADSETHOOK=79; 
	static final int KEYCODE_MEDIA_PLAY=126;
	static final int KEYCODE_MEDIA_NEXT=87;
	static final int KEYCODE_MEDIA_PREVIOUS=88;
	static final int KEYCODE_MEDIA_REWIND=89;
	static final int KEYCODE_MEDIA_FAST_FORWARD=90;
	static final int KEYCODE_MEDIA_PLAY_PAUSE	=85;
	static final int KEYCODE_MEDIA_PAUSE=127;
	static final int KEYCODE_MEDIA_STOP	=86;
	static double PeerLat=0;
	static double PeerLng=0;
	static String WatchMessage="";
	static String Debug="";
	static String ShareURL="http://203.0.113.10/dw/";
	static int TextSize=20;
    
	/**
	 * Derived in Init as (110-ShakeForce)*10, so the default ShakeForce of 50 gives 600 and 100
	 * gives 100: a higher force setting yields a smaller value.
	 */
	static int ShakeForceReal=0;
	static String FilterTitle="";
	static String FilterDescription="";
	static boolean IsDemo=true;
	static boolean IsDemoAlert=false;
	static int PointAction=0;
	static String VersionMessage="";
	static long LastKeyEvent=0;
	static long HandsFreeEvent=0;

	// Package name of the Play Store, assembled in parts
	public static String GetVendor(){
		String TrustedSrc="com.";
		TrustedSrc+="android.";
		TrustedSrc+="vending";
		return TrustedSrc;
	}
	
	static String RouteBeforeTile="";
	static int IsDatabaseBeforeTile=0;
	/**
	 * Assigned only by SetContext; Init dereferences both, so calling Init first throws
	 * NullPointerException.
	 */
	private static Context AppContext; 
	private static SharedPreferences AppPref; 
	public static void SetContext(Context App, SharedPreferences AppPreferences){
		AppContext=App;
		AppPref=AppPreferences;
	}
	static boolean DataSettingsLoaded=false;
	static boolean TimeToPointChanged=false;
	
	/**
	 * Rebuilds every setting from preferences, using the second argument of each get call as the
	 * default, then rebuilds the title and command lists in a fixed order. Other methods address
	 * those lists by position: the GESTURE_ constants, the fixed indices in Save and the index
	 * loops in SaveDataSet and LoadDataSet. Reordering or inserting an entry here shifts all of
	 * them. It finishes by overlaying app.set, or by creating that file from the values just read.
	 */
	public static void Init(){
		DataSettingsLoaded=false;
		RouteRecalc=AppPref.getBoolean("RouteRecalc", false);
		ApproachSteps=AppPref.getInt("ApproachSteps", 0);
		SayRedirectEvent=AppPref.getBoolean("SayRedirectEvent", true);
		SayAddress=AppPref.getBoolean("SayAddress", false);
		OnSiteName=AppPref.getBoolean("OnSiteName", true);
		OnSiteDesc=AppPref.getBoolean("OnSiteDesc", false);
		OnSiteRec=AppPref.getBoolean("OnSiteRec", false);
		OnSiteTurn=AppPref.getBoolean("OnSiteTurn", true);
		OnSiteNextPoint=AppPref.getBoolean("OnSiteNextPoint", true);
		SayPointRedirAt=AppPref.getInt("SayRedirectMode", 1);
		SayIntersection=AppPref.getBoolean("SayIntersection", false);
		GpsInfo=AppPref.getInt("GpsInfo", 2);
		SndRedirect=AppPref.getBoolean("SndRedirect", true);
		SndOnSite=AppPref.getBoolean("SndOnSite", true);
		SndApproach=AppPref.getBoolean("SndApproach", true);
		SndGps=AppPref.getBoolean("SndGps", true);
		VibGPS=AppPref.getBoolean("VibGPS", true);
		VibApproach=AppPref.getBoolean("VibApproach", true);
		VibOnSite=AppPref.getBoolean("VibOnSite", true);
		VibCompass=AppPref.getBoolean("VibCompass", true);
		VibNewPoint=AppPref.getBoolean("VibNewPoint", true);
		VibVoiceCom=AppPref.getBoolean("VibVoiceCom", true);
		VibMessage=AppPref.getBoolean("VibMessage", true);
		VibRedirect=AppPref.getBoolean("VibRedirect", false);
		LookWedge=AppPref.getInt("LookWedge", 0);
		AtPoint=AppPref.getInt("AtPoint", 10);
		CompassWhilePaused=AppPref.getBoolean("CompassWhilePaused", true);
		ShakeMode=AppPref.getInt("ShakeMode", 0);
		ShakeForce=AppPref.getInt("ShakeForce", 50);
		SMS=AppPref.getString("TextSMS", "");
		// The preference key "TextSize" holds the index 0..5, not the point size; TextSize itself
		// changes only through ApplySize.
		TextSizeIndex=AppPref.getInt("TextSize", 1);
		MapClass=AppPref.getString("MapClass", "* residence intersection");
		ShowCat=AppPref.getBoolean("ShowCat", false);		
		LoginName=AppPref.getString("LoginName", "");
		LoginPassword=AppPref.getString("LoginPassword", "");
		ShareLocation=AppPref.getBoolean("ShareLocation", false);
		WatchPeerName=AppPref.getString("WatchPeerName", "");	
		WatchPeerFullName=AppPref.getString("WatchPeerFullName", "");	
		RecordAddAddress=AppPref.getBoolean("RecordAddAddress", false);	
		RouteRecAngle=AppPref.getInt("RouteRecAngle", 30);	
		MapTiles=AppPref.getBoolean("MapTiles", true);
		OSMapRadiusIndex=AppPref.getInt("OSMapRadiusIndex", 0);	
		OSMapTileRadiusIndex=AppPref.getInt("OSMapTileRadiusIndex", 3);
		GooglePointsRadiusIndex=AppPref.getInt("GooglePointsRadiusIndex", 4);	
		RouteBeforeTile=AppPref.getString("RouteBeforeTile", "");	
		// Computed from the ShakeForce just read; a later LoadDataSet that changes ShakeForce does
		// not recompute it.
		ShakeForceReal=(110-ShakeForce)*10;
		
		SoundVol=AppPref.getInt("SoundVol", 10);	
		VersionMessage=AppPref.getString("VersionMessage", "");	
	
		//Gesture		
		GestureTitle.clear();
		GestureCommand.clear();
		
		GestureTitle.add(AppContext.getString(R.string.Gesture_2up));		
		GestureCommand.add(AppPref.getInt("2UP", INF_UP));

		GestureTitle.add(AppContext.getString(R.string.Gesture_2down));	
		GestureCommand.add(AppPref.getInt("2DOWN", INF_DOWN));

		GestureTitle.add(AppContext.getString(R.string.Gesture_2left));	
		GestureCommand.add(AppPref.getInt("2LEFT", INF_ADDRESS));

		GestureTitle.add(AppContext.getString(R.string.Gesture_2right));	
		GestureCommand.add(AppPref.getInt("2RIGHT", INF_VOICE_COMMAND)); 

		GestureTitle.add(AppContext.getString(R.string.Gesture_3up));		
		GestureCommand.add(AppPref.getInt("3UP", NEAREST_FRONT));

		GestureTitle.add(AppContext.getString(R.string.Gesture_3down));	
		GestureCommand.add(AppPref.getInt("3DOWN", NEAREST_BEHIND));

		GestureTitle.add(AppContext.getString(R.string.Gesture_3left));	
		GestureCommand.add(AppPref.getInt("3LEFT", NEAREST_LEFT));

		GestureTitle.add(AppContext.getString(R.string.Gesture_3right));	
		GestureCommand.add(AppPref.getInt("3RIGHT", NEAREST_RIGHT));

		GestureTitle.add(AppContext.getString(R.string.Gesture_4up));		
		// Command number 17 has no named constant; in CommandTitle it is the slot holding the
		// cmd_openmenu title.
		GestureCommand.add(AppPref.getInt("4UP", 17));

		GestureTitle.add(AppContext.getString(R.string.Gesture_4down));	
		GestureCommand.add(AppPref.getInt("4DOWN", NEAREST_BEHIND));

		GestureTitle.add(AppContext.getString(R.string.Gesture_4left));	
		GestureCommand.add(AppPref.getInt("4LEFT", NEAREST_LEFT));

		GestureTitle.add(AppContext.getString(R.string.Gesture_4right));	
		GestureCommand.add(AppPref.getInt("4RIGHT", NEAREST_RIGHT));
		
		MEDIATitle.clear();
		MEDIACommand.clear();

		// Media entries are stored in the order headset hook, play, play/pause, pause, stop,
		// previous, next, rewind, fast forward, so that Save's MEDIACommand.get(0..8) matches the
		// preference keys.
		MEDIATitle.add(AppContext.getString(R.string.media_headsethook));		
		MEDIACommand.add(AppPref.getInt("HEADSETHOOK", INF_VOICE_COMMAND));

		MEDIATitle.add(AppContext.getString(R.string.media_play));
		MEDIACommand.add(AppPref.getInt("MEDIA_PLAY", INF_THIS));

		MEDIATitle.add(AppContext.getString(R.string.media_playpause));
		MEDIACommand.add(AppPref.getInt("MEDIA_PLAY_PAUSE", INF_THIS));

		MEDIATitle.add(AppContext.getString(R.string.media_pause));
		MEDIACommand.add(AppPref.getInt("MEDIA_PAUSE", INF_THIS));

		MEDIATitle.add(AppContext.getString(R.string.media_stop));
		MEDIACommand.add(AppPref.getInt("MEDIA_STOP", INF_ADDRESS));

		MEDIATitle.add(AppContext.getString(R.string.media_previous));
		MEDIACommand.add(AppPref.getInt("MEDIA_PREVIOUS", INF_UP));

		MEDIATitle.add(AppContext.getString(R.string.media_next));
		MEDIACommand.add(AppPref.getInt("MEDIA_NEXT", INF_DOWN));
		
		MEDIATitle.add(AppContext.getString(R.string.media_rewind));
		MEDIACommand.add(AppPref.getInt("MEDIA_REWIND", INF_DISTANCE_HEADING));

		MEDIATitle.add(AppContext.getString(R.string.media_fastforward));
		MEDIACommand.add(AppPref.getInt("MEDIA_FAST_FORWARD", INF_HEADING_COMPASS));
				
		//Index of each title matches its command number (INF_UP=1 ...)
		CommandTitle.clear();
		// Empty placeholder at index 0, so that CommandTitle.get(n) is the title of command number
		// n. The list ends at index 19 (route recalc), which equals CommandListSize.
		CommandTitle.add("");
		CommandTitle.add(AppContext.getString(R.string.Command_INF_UP));
		CommandTitle.add(AppContext.getString(R.string.Command_INF_DOWN));
		CommandTitle.add(AppContext.getString(R.string.Command_INF_THIS));
		CommandTitle.add(AppContext.getString(R.string.Command_NEAREST_FRONT));
		CommandTitle.add(AppContext.getString(R.string.Command_NEAREST_BEHIND));
		CommandTitle.add(AppContext.getString(R.string.Command_NEAREST_LEFT));
		CommandTitle.add(AppContext.getString(R.string.Command_NEAREST_RIGHT));
		CommandTitle.add(AppContext.getString(R.string.Command_NEAREST));
		
		CommandTitle.add(AppContext.getString(R.string.Command_INF_ADDRESS));
		CommandTitle.add(AppContext.getString(R.string.Command_INF_VOICE_COMMAND));
		CommandTitle.add(AppContext.getString(R.string.selpoint_aboutpoint));	//INF_POINT
		CommandTitle.add(AppContext.getString(R.string.selpoint_stats));	//INF_ROUTE
		CommandTitle.add(AppContext.getString(R.string.selpoint_GPS));	//INF_GPS
		CommandTitle.add(AppContext.getString(R.string.compass_compass) + " " + AppContext.getString(R.string.app_direction));//INF_HEADING_COMPASS
		CommandTitle.add(AppContext.getString(R.string.str_Distance));	//INF_DISTANCE_HEADING
		CommandTitle.add(AppContext.getString(R.string.command_myposition));	//INF_MYPOSITION
		CommandTitle.add(AppContext.getString(R.string.cmd_openmenu));
		CommandTitle.add(AppContext.getString(R.string.main_menu_settings));
		CommandTitle.add(AppContext.getString(R.string.menu_route_recalc));
		
		KeyTitle.clear();
		KeyCode.clear();
		KeyCommand.clear();
		// KeyTitle, KeyCode and KeyCommand are parallel lists: position 0 is the digit 1, position
		// 8 is 9 and position 9 is 0, matching Save's k1..k0 indices.
		KeyTitle.add("1");		KeyCode.add(KeyEvent.KEYCODE_1);	KeyCommand.add(AppPref.getInt("k1", INF_DISTANCE_HEADING));
		KeyTitle.add("2");		KeyCode.add(KeyEvent.KEYCODE_2);	KeyCommand.add(AppPref.getInt("k2", INF_VOICE_COMMAND));
		KeyTitle.add("3");		KeyCode.add(KeyEvent.KEYCODE_3);	KeyCommand.add(AppPref.getInt("k3", INF_HEADING_COMPASS));
		KeyTitle.add("4");		KeyCode.add(KeyEvent.KEYCODE_4);	KeyCommand.add(AppPref.getInt("k4", INF_UP));
		KeyTitle.add("5");		KeyCode.add(KeyEvent.KEYCODE_5);	KeyCommand.add(AppPref.getInt("k5", INF_THIS));
		KeyTitle.add("6");		KeyCode.add(KeyEvent.KEYCODE_6);	KeyCommand.add(AppPref.getInt("k6", INF_DOWN));
		KeyTitle.add("7");		KeyCode.add(KeyEvent.KEYCODE_7);	KeyCommand.add(AppPref.getInt("k7", INF_POINT));
		KeyTitle.add("8");		KeyCode.add(KeyEvent.KEYCODE_8);	KeyCommand.add(AppPref.getInt("k8", INF_GPS));
		KeyTitle.add("9");		KeyCode.add(KeyEvent.KEYCODE_9);	KeyCommand.add(AppPref.getInt("k9", INF_ROUTE));
		KeyTitle.add("0");		KeyCode.add(KeyEvent.KEYCODE_0);	KeyCommand.add(AppPref.getInt("k0", INF_ADDRESS));
		
		
		// Hashtable.put replaces existing keys, so repeated Init calls keep exactly eleven
		// entries, mapping indexes 1..11 to milliseconds (index 6 gives 60000 ms, one minute).
		ArrTimeToTarget.put(1, 10000);
		ArrTimeToTarget.put(2, 15000);
		ArrTimeToTarget.put(3, 20000);
		ArrTimeToTarget.put(4, 25000);
		ArrTimeToTarget.put(5, 30000);
		ArrTimeToTarget.put(6, 60000);
		ArrTimeToTarget.put(7, 120000);
		ArrTimeToTarget.put(8, 300000);
		ArrTimeToTarget.put(9, 600000);
		ArrTimeToTarget.put(10, 1200000);
		ArrTimeToTarget.put(11, 1800000);

		
		// Keys here run from -11 to -19, not from 1; ApproachTimeInterval must be called with
		// these negative values.
		ArrApproachTime.put(-11, 10000);
		ArrApproachTime.put(-12, 15000);
		ArrApproachTime.put(-13, 20000);
		ArrApproachTime.put(-14, 25000);
		ArrApproachTime.put(-15, 30000);
		ArrApproachTime.put(-16, 60000);
		ArrApproachTime.put(-17, 120000);
		ArrApproachTime.put(-18, 300000);
		ArrApproachTime.put(-19, 600000);

		// Scope 0 is always app.set. If it exists, its values override the preferences just read;
		// otherwise SaveDataSet(0) creates it holding those preference values.
		File file_set = new File(DataNameFromScope(0)); //App
		if(file_set.exists()){
			LoadDataSet(0);
		} else {
			SaveDataSet(0); //init
		}	 
		
	}

	/**
	 * Writes to the SharedPreferences passed in, not to the one stored by SetContext, under the
	 * same keys Init reads. SayPointRedirAt is stored under "SayRedirectMode", and the gesture,
	 * media and key lists must already be filled by Init or the get calls throw
	 * IndexOutOfBoundsException.
	 */
	public static void Save(SharedPreferences AppPreferences){
	    SharedPreferences.Editor edit = AppPreferences.edit();
	    edit.putBoolean("ShowCat", ShowCat);
	    edit.putInt("ShakeMode", ShakeMode);
	    edit.putInt("ShakeForce", ShakeForce);	
	    edit.putInt("SayRedirectMode", SayPointRedirAt);	
	    edit.putBoolean("SayRedirectEvent", SayRedirectEvent);	
	    edit.putBoolean("SayAddress", SayAddress);	
		edit.putString("TextSMS", SMS);
		edit.putString("MapClass", MapClass);
		edit.putInt("TextSize", TextSizeIndex);		
		edit.putInt("ApproachSteps", ApproachSteps);
		edit.putInt("RouteRecAngle", RouteRecAngle);
		edit.putInt("OSMapRadiusIndex", OSMapRadiusIndex);
		edit.putInt("OSMapTileRadiusIndex", OSMapTileRadiusIndex);
		edit.putInt("GooglePointsRadiusIndex", GooglePointsRadiusIndex);
		edit.putBoolean("CompassWhilePaused", CompassWhilePaused);
		edit.putInt("GpsInfo", GpsInfo);
		edit.putString("LoginName", LoginName);
		edit.putString("WatchPeerName", WatchPeerName);
		edit.putString("WatchPeerFullName", WatchPeerFullName);
		edit.putString("LoginPassword", LoginPassword);
		edit.putBoolean("ShareLocation", ShareLocation);
		edit.putBoolean("RouteRecalc", RouteRecalc);
		edit.putBoolean("MapTiles", MapTiles);
		edit.putString("RouteBeforeTile", RouteBeforeTile);	 
		edit.putBoolean("RecordAddAddress", RecordAddAddress);	
		
		edit.putBoolean("SayIntersection", SayIntersection);
		edit.putBoolean("OnSiteName", OnSiteName);
		edit.putBoolean("OnSiteDesc", OnSiteDesc);
		edit.putBoolean("OnSiteRec", OnSiteRec);
		edit.putBoolean("OnSiteTurn", OnSiteTurn);
		edit.putBoolean("OnSiteNextPoint", OnSiteNextPoint);
		edit.putBoolean("SndRedirect", SndRedirect);
		edit.putBoolean("SndOnSite", SndOnSite);
		edit.putBoolean("SndApproach", SndApproach);
		edit.putBoolean("SndGps", SndGps);
		edit.putBoolean("VibGPS", VibGPS);
		edit.putBoolean("VibApproach", VibApproach);
		edit.putBoolean("VibOnSite", VibOnSite);
		edit.putBoolean("VibCompass", VibCompass);
		edit.putBoolean("VibNewPoint", VibNewPoint);
		edit.putBoolean("VibVoiceCom", VibVoiceCom);
		edit.putBoolean("VibMessage", VibMessage);
		edit.putBoolean("VibRedirect", VibRedirect);
		edit.putInt("LookWedge", LookWedge);
		// IsDemoAlert is stored only while IsDemo is true; Init does not read this key back.
		if(IsDemo) edit.putBoolean("IsDemoAlert", IsDemoAlert);

		edit.putInt("2UP", GestureCommand.get(GESTURE_2UP));	
		edit.putInt("2DOWN", GestureCommand.get(GESTURE_2DOWN));	
		edit.putInt("2LEFT", GestureCommand.get(GESTURE_2LEFT));	
		edit.putInt("2RIGHT", GestureCommand.get(GESTURE_2RIGHT));	

		edit.putInt("3UP", GestureCommand.get(GESTURE_3UP));	
		edit.putInt("3DOWN", GestureCommand.get(GESTURE_3DOWN));	
		edit.putInt("3LEFT", GestureCommand.get(GESTURE_3LEFT));	
		edit.putInt("3RIGHT", GestureCommand.get(GESTURE_3RIGHT));
		
		edit.putInt("4UP", GestureCommand.get(GESTURE_4UP));	
		edit.putInt("4DOWN", GestureCommand.get(GESTURE_4DOWN));	
		edit.putInt("4LEFT", GestureCommand.get(GESTURE_4LEFT));	
		edit.putInt("4RIGHT", GestureCommand.get(GESTURE_4RIGHT));
		
		edit.putInt("HEADSETHOOK", MEDIACommand.get(0));	
		edit.putInt("MEDIA_PLAY", MEDIACommand.get(1));	
		edit.putInt("MEDIA_PLAY_PAUSE", MEDIACommand.get(2));	
		edit.putInt("MEDIA_PAUSE", MEDIACommand.get(3));	
		edit.putInt("MEDIA_STOP", MEDIACommand.get(4));	
		edit.putInt("MEDIA_PREVIOUS", MEDIACommand.get(5));	
		edit.putInt("MEDIA_NEXT", MEDIACommand.get(6));	
		edit.putInt("MEDIA_REWIND", MEDIACommand.get(7));	
		edit.putInt("MEDIA_FAST_FORWARD", MEDIACommand.get(8));
		
		edit.putInt("k1", KeyCommand.get(0));	
		edit.putInt("k2", KeyCommand.get(1));	
		edit.putInt("k3", KeyCommand.get(2));	
		edit.putInt("k4", KeyCommand.get(3));	
		edit.putInt("k5", KeyCommand.get(4));	
		edit.putInt("k6", KeyCommand.get(5));	
		edit.putInt("k7", KeyCommand.get(6));	
		edit.putInt("k8", KeyCommand.get(7));	
		edit.putInt("k9", KeyCommand.get(8));	
		edit.putInt("k0", KeyCommand.get(9));
		
		//Misc
		edit.putInt("SoundVol", SoundVol);					
		Log.e("SaveVol", Integer.toString(SoundVol));
				
		edit.putInt("AtPoint", AtPoint);							

		edit.putString("AppVer", Common.AppVer);
		// Both AppVer and VersionMessage receive the current Common.AppVer, so after a save the
		// VersionMessage that Init loads equals the running version.
		edit.putString("VersionMessage", Common.AppVer);
	    // commit writes synchronously and returns whether the write succeeded; the result is not
	    // checked.
	    edit.commit();	
		
	}
	
	//------------------------	
	//MAIN SETTINGS
	//------------------------
	static int TextSizeIndex=3;
	/**
	 * Maps index 0..5 to 15 + 5*index points, so index 3 gives 30. Any other index leaves TextSize
	 * at its previous value.
	 */
	public static void ApplySize(){
		switch (TextSizeIndex) {
			 case 0:
				 TextSize=15; break;
			 case 1:
				 TextSize=20; break;
			 case 2:
				 TextSize=25; break;
			 case 3:
				 TextSize=30; break;
			 case 4:
				 TextSize=35; break;
			 case 5:
				 TextSize=40; break;
		}
	}
	
	/**
	 * Shows a title-less dialog built from R.layout.dialog_ok, with message and button text at the
	 * current TextSize; the button only dismisses. The label comes from the layout, not from
	 * sButton.
	 */
	public static void ShowDialogOK(Context context, String message, String sButton) {
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_ok);
		TextView text = (TextView) dialog.findViewById(R.id.text);
		text.setTextSize(TextSize);
		text.setText(message);
		Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonOk);
		dialogButton.setTextSize(TextSize); 
		dialogButton.setOnClickListener(new View.OnClickListener() { 
			@Override 
			public void onClick(View v) {
			dialog.dismiss(); 
			}	
		});
		dialog.show();
	}
	
	//Set top menu colors
	protected static final LayoutInflater.Factory menuFactory=new LayoutInflater.Factory(){
		// Caches one reflected (Context, AttributeSet) constructor per class name, so each menu
		// item class is looked up through the class loader only on its first inflation.
		Map<String, Constructor<?>> menuMap=new HashMap<String, Constructor<?>>();
		Class<?>[] constructorSignature=new Class[] { Context.class, AttributeSet.class };
		@Override
		public View onCreateView(String name, Context context, AttributeSet attrs) {

			// Only these two internal menu item classes are built here; for every other tag the
			// method returns null and the LayoutInflater falls back to its own inflation.
			if (name.equalsIgnoreCase("com.android.internal.view.menu.IconMenuItemView")
					|| name.equalsIgnoreCase("com.android.internal.view.menu.ListMenuItemView")) {
				try { // Ask our inflater to create the view
					LayoutInflater f=LayoutInflater.from(context);
					Constructor<?> constructor=menuMap.get(name);
					if (constructor==null) {
						constructor=f.getClass().getClassLoader().loadClass(name).getConstructor(constructorSignature);
						menuMap.put(name, constructor);
					}
					Object[] args={ context, attrs };
					View view=(View) constructor.newInstance(args);
					
					if (view instanceof TextView) {
						final TextView text=(TextView) view;
						text.setGravity(android.view.Gravity.LEFT);
						text.setTextColor(Color.YELLOW);
						// For index 3..5 the view is made bold; the 25-point size set here is then
						// replaced by the switch below (for example, index 4 ends bold at 35).
						if (TextSizeIndex>2) {
							text.setTypeface(null, Typeface.BOLD);
							text.setTextSize(25);
						}
						switch (TextSizeIndex) {
						 case 0:	text.setTextSize(15); break;
						 case 1:	text.setTextSize(20); break;
						 case 2:	text.setTextSize(25); break;
						 case 3:	text.setTextSize(30); break;
						 case 4:	text.setTextSize(35); break;
						 case 5:	text.setTextSize(40); break;
						}
					}
					return view;
				} catch (Exception e) {
					// Ignore it
				}
			}
			// Also reached when reflection or construction throws, so a failure silently leaves
			// the item to the default inflater, unstyled.
			return null;

		}

	};

	/**
	 * Restyles every item title in place as a Spannable: yellow over the full length, and 1.5
	 * times larger when TextSizeIndex is above 2. Running it twice wraps the already spanned title
	 * again.
	 */
	public static void PrepareMenu(Menu menu) {
		for (int i=0; i<menu.size(); i++) {
			MenuItem menuItem=menu.getItem(i);
			String title=menuItem.getTitle().toString();
			Spannable newTitle=new SpannableString(title);
			newTitle.setSpan(new ForegroundColorSpan(Color.YELLOW), 0, newTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			if (TextSizeIndex>2) {
				newTitle.setSpan(new RelativeSizeSpan(1.5f), 0, newTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			menuItem.setTitle(newTitle);
		}
	}
	
	static boolean ShowCat=false;

	
	//------------------------
	// DATA SET - Scope
	//------------------------	
	static int RouteType=0;
	static boolean RouteRecalc=false;
	static boolean RecordAddAddress=false;	
	static int RouteRecAngle=30;	
	static boolean MapTiles=false;
	public static String RouteSourceFile="";
		
	static int	SoundVol=10;
	static int	OSMapRadiusIndex=0;
	static int	OSMapTileRadiusIndex=3;
	static int	GooglePointsRadiusIndex=4;
	static boolean DistanceSortPointList=false;
	static boolean DistanceUpdatePointList=false;
	static boolean fav_bSortAplh=false;
	static boolean fav_bSortDist=false;
	static int Elevation=0;
	static int	ApproachSteps=0; 
	static boolean SayRedirectEvent=true;
	static boolean SayAddress=false;
	static boolean SayIntersection=true;
	static int SayPointRedirAt=1; // 0-No; 1-Section End; 2-At Point; 3-Approach End
	static int GpsInfo=2; //0-Disabled; 1-Loud; 2-Quiet
	static boolean SndRedirect=true;
	static boolean SndOnSite=true;
	static boolean SndApproach=true;
	static boolean SndGps=true;
	
	static boolean VibGPS=true;
	static boolean VibApproach=true;
	static boolean VibOnSite=true;
	static boolean VibCompass=true;
	static boolean VibNewPoint=true;
	static boolean VibVoiceCom=true;
	static boolean VibMessage=true;
	static boolean VibRedirect=false;	
	static boolean SndTimeToPoint=true;	
	static boolean VibTimeToPoint=true;	
	static boolean OnSiteName=true;
	static boolean OnSiteDesc=false;
	static boolean OnSiteRec=false;
	static boolean OnSiteTurn=false;
	static boolean OnSiteNextPoint=false;
	public static int LookWedge=0; //0-Straight; 1-Wide;
	static int AtPoint=10; // in meters
	static String MapClass="";
	
	//Gesture
	static ArrayList<String> GestureTitle=new ArrayList<String>();
	static ArrayList<Integer> GestureCommand=new ArrayList<Integer>();

	static ArrayList<String> KeyTitle=new ArrayList<String>();
	static ArrayList<Integer> KeyCommand=new ArrayList<Integer>();
	static ArrayList<Integer> KeyCode=new ArrayList<Integer>();
	static ArrayList<Integer> KeyShift=new ArrayList<Integer>();

	/**
	 * Positions in GestureTitle and GestureCommand; they follow Init's add order, which puts
	 * two-finger gestures first, then three, then four, each in up, down, left, right order.
	 */
	static int GESTURE_2UP=0;
	static int GESTURE_2DOWN=1;
	static int GESTURE_2LEFT=2;
	static int GESTURE_2RIGHT=3;

	static int GESTURE_3UP=4;
	static int GESTURE_3DOWN=5;
	static int GESTURE_3LEFT=6;
	static int GESTURE_3RIGHT=7;

	static int GESTURE_4UP=8;
	static int GESTURE_4DOWN=9;
	static int GESTURE_4LEFT=10;
	static int GESTURE_4RIGHT=11;

	static ArrayList<String> MEDIATitle=new ArrayList<String>();
	static ArrayList<Integer> MEDIACommand=new ArrayList<Integer>();
	static int TimeToPointIndex=0;
	
	//Commands
	static ArrayList<String> CommandTitle=new ArrayList<String>();
	/**
	 * Command numbers stored in the gesture, media and key command lists; each is also the index
	 * of its title in CommandTitle.
	 */
	static int INF_UP=1;
	static int INF_DOWN=2;
	static int INF_THIS=3;
	static int NEAREST_FRONT=4;
	static int NEAREST_BEHIND=5;
	static int NEAREST_LEFT=6;
	static int NEAREST_RIGHT=7;
	static int NEAREST=8;
	static int INF_ADDRESS=9;
	static int INF_VOICE_COMMAND=10;
	static int INF_POINT=11; // aka Text
	static int INF_ROUTE=12;
	static int INF_GPS=13;
	static int INF_HEADING_COMPASS=14;
	static int INF_DISTANCE_HEADING=15;
	static int INF_MYPOSITION=16;
	/**
	 * Highest command index; CommandTitle holds entries 0..19, so this is the last valid index,
	 * not the entry count.
	 */
	static int CommandListSize=19;
	
	//------------------------
	// DATA SET - ETA
	//------------------------	
	private static Hashtable <Integer, Integer> ArrTimeToTarget= new Hashtable <Integer, Integer>();
	/**
	 * Index must be 1..11; any other value finds no entry, and unboxing the null result throws
	 * NullPointerException.
	 */
	public static int TimeToTarget(int Index){
		return ArrTimeToTarget.get(Index);
	}

	private static Hashtable <Integer, Integer> ArrApproachTime= new Hashtable <Integer, Integer>();
	/**
	 * Index must be -11..-19; any other value finds no entry and throws NullPointerException on
	 * unboxing.
	 */
	public static int ApproachTimeInterval(int Index){
		return ArrApproachTime.get(Index);
	}	
	
	//------------------------
	// DATA SET - Scope
	//------------------------
	public static int CurrentScope=0;
	
	/**
	 * Derives the per-data settings path from the open data file. The fixed route.dat is replaced
	 * by RouteSourceFile, and map tile mode always uses the shared tiles.set. Otherwise the
	 * extension is swapped, so "walks/park.xml" becomes "walks/park.set". String.replace changes
	 * every occurrence, and a name with neither extension is returned unchanged.
	 */
	private static String GetSetName(){
		String DataName=XmlPullParsing.DataFile;
		if(DataName.contains("navig/route.dat")){
			DataName=RouteSourceFile;
		}
		
		if(MapTiles){
			DataName=Environment.getExternalStorageDirectory().getAbsolutePath() + "/DotWalker/_map_tiles/tiles.set";
		} else{			
			if (DataName.contains(".dat")) DataName = DataName.replace(".dat", ".set");
			else if (DataName.contains(".xml")) DataName = DataName.replace(".xml", ".set");
		}
		return DataName;
	}
	
	public static String DataNameFromScope(int Scope){
		String DataName="";
		// An unknown scope falls through with DataName empty; every caller checks for an empty
		// name and then does nothing.
		switch (Scope)
		{
		case 0: //App
			DataName=Environment.getExternalStorageDirectory().getAbsolutePath() + "/DotWalker/app.set";
			break;
		case 1: //General Set
			DataName=Environment.getExternalStorageDirectory().getAbsolutePath() + "/DotWalker/data.set";
			break;
		// Scopes 2 and 4 resolve to the same GetSetName path; only GetAvailableScope's choice
		// between them depends on IsDatabase.
		case 2: //Route
			DataName=GetSetName();
			break;
		case 3: //Database
			DataName=Environment.getExternalStorageDirectory().getAbsolutePath() + "/DotWalker/_database/data.set";
			break;
		case 4: //TempRoute
			DataName=GetSetName();
			break;
		case 5: //Map tiles
			// Side effect: the tiles folder is created on demand so that the set file can be
			// created in it.
			File TilesFolder = new File(Environment.getExternalStorageDirectory() + "/DotWalker/_map_tiles");				
			if(!TilesFolder.exists()) TilesFolder.mkdir();									
			DataName=Environment.getExternalStorageDirectory().getAbsolutePath() + "/DotWalker/_map_tiles/tiles.set";
			break;
		case 6: //Point
			DataName=Environment.getExternalStorageDirectory().getAbsolutePath() + "/DotWalker/point.set";
			break;
		}
		return DataName;
	}

	static int ShakeMode=0;
	static int ShakeForce=0;
	static boolean CompassWhilePaused=true;
	
	
	
	
	/**
	 * Serialises every data-set field into one line of exactly 71 values, each followed by ';',
	 * and overwrites the scope's file. Positions must stay in step with LoadDataSet's switch and
	 * with its offsets 27, 39 and 48. An empty scope name, or a failure to create the file,
	 * returns without writing, and write errors are ignored.
	 */
	public static void SaveDataSet(int Scope)
	{
		Log.e("saving", Integer.toString(Scope));
		String SettingFile="";
		String On="1;";
		String Off="0;";
 
		SettingFile=DataNameFromScope(Scope);
		if(SettingFile.length()!=0){
			File file_set = new File(SettingFile);
			// When the file does not exist yet, route type is reset to -1 and recalculation to off
			// before writing, so a new file never inherits these from the previously loaded data.
			if(!file_set.exists())
			{
				try {
					file_set.createNewFile();
				} catch (Exception e) { return; }
				RouteType=-1;
				RouteRecalc=false;
			}			 
			StringBuilder SetStreamData = new StringBuilder();
			
			// Fields 0..26 are single flags and numbers; boolean fields are written as 1 or 0.
			SetStreamData.append(RouteRecalc ? On : Off);	
			SetStreamData.append(Integer.toString(ApproachSteps) + ";");
			SetStreamData.append(SayRedirectEvent ? On : Off);
			SetStreamData.append(Integer.toString(RouteType) + ";");
			SetStreamData.append(SayAddress ? On : Off);
			SetStreamData.append(OnSiteName ? On : Off);
			SetStreamData.append(OnSiteDesc ? On : Off);
			SetStreamData.append(OnSiteRec ? On : Off);
			SetStreamData.append(OnSiteTurn ? On : Off);
			SetStreamData.append(OnSiteNextPoint ? On : Off);
			SetStreamData.append(Integer.toString(SayPointRedirAt) + ";");
			SetStreamData.append(SayIntersection ? On : Off);
			SetStreamData.append(Integer.toString(GpsInfo) + ";");

			SetStreamData.append(SndRedirect ? On : Off);	
			SetStreamData.append(SndOnSite  ? On : Off);	
			SetStreamData.append(SndApproach ? On : Off);	
			SetStreamData.append(SndGps ? On : Off);	

			SetStreamData.append(VibGPS ? On : Off);
			SetStreamData.append(VibApproach ? On : Off);
			SetStreamData.append(VibOnSite ? On : Off);
			SetStreamData.append(VibCompass ? On : Off);
			SetStreamData.append(VibNewPoint ? On : Off);
			SetStreamData.append(VibVoiceCom ? On : Off);
			SetStreamData.append(VibMessage ? On : Off);
			SetStreamData.append(VibRedirect ? On : Off);
			SetStreamData.append(Integer.toString(LookWedge) + ";");
			SetStreamData.append(Integer.toString(AtPoint) + ";");
			
			// Positions 27..38 hold the gestures, 39..47 the media keys and 48..57 the digit keys,
			// followed by positions 58..70.
			for (int i = 0; i < 12; i++) {
				SetStreamData.append(Integer.toString(GestureCommand.get(i)) + ";");
			}
			for (int i = 0; i < 9; i++) {
				SetStreamData.append(Integer.toString(MEDIACommand.get(i)) + ";");
			}
			for (int i = 0; i < 10; i++) {
				SetStreamData.append(Integer.toString(KeyCommand.get(i)) + ";");
			}
				

			SetStreamData.append(CompassWhilePaused ? On : Off);
			SetStreamData.append(Integer.toString(ShakeMode) + ";");
			SetStreamData.append(Integer.toString(ShakeForce) + ";");
			// Position 61. LoadDataSet splits only on semicolons not preceded by a backslash and
			// turns backslash-semicolon back into ';', so an escaped semicolon in the text stays
			// within this field.
			SetStreamData.append(XmlPullParsing.StringToDataField(SMS) + ";");
			SetStreamData.append(Integer.toString(TextSizeIndex) + ";");	
			SetStreamData.append(Integer.toString(TimeToPointIndex) + ";");	
			SetStreamData.append(VibTimeToPoint ? On : Off);
			SetStreamData.append(SndTimeToPoint ? On : Off);
			SetStreamData.append(MapClass + ";");
			SetStreamData.append(Integer.toString(SoundVol) + ";");	
			SetStreamData.append(DistanceSortPointList ? On : Off);	
			SetStreamData.append(DistanceUpdatePointList ? On : Off);
			
			SetStreamData.append(ShowCat ? On : Off);			

		    try {  
		        FileWriter fstream = new FileWriter(file_set,false);  
		        BufferedWriter fbw = new BufferedWriter(fstream);  

		        fbw.write(SetStreamData.toString());  
		        fbw.close();  
		    }  
		    catch (IOException e) { 
		    }  
		}
		
	}

	/**
	 * Replaces the value at one position in the CurrentScope file, leaving all others as they are,
	 * and does nothing if that file is missing. Example: "1;2;3;" with SetIndex 5 and value 9
	 * becomes "1;2;3;;;9;", padding positions 3 and 4 with empty fields that LoadDataSet skips.
	 * Several non-empty lines are joined into one line.
	 */
	public static void SaveDataSetValue(int SetIndex, int SetValue){
		String DataName="";
		String SetStreamData="";
		DataName=DataNameFromScope(CurrentScope);
		if(DataName.length()!=0){
			File file_set = new File(DataName);	
			if(file_set.exists()){	
				try {
					file_set = new File(DataName);
					BufferedReader reader = new BufferedReader(new FileReader(file_set));
					String line = "";			
					while((line = reader.readLine())!=null){
						if(line.length()>0){
							// String.split drops trailing empty strings, so the final ';' of a
							// record does not add an extra element; a full record gives 71 values.
							String[] setvalues=line.split("(?<!\\\\);");					
							if(SetIndex<setvalues.length)
								setvalues[SetIndex]=Integer.toString(SetValue);
							for (int i = 0; i < setvalues.length; i++) {
								SetStreamData+=setvalues[i] + ";";
							}							
							if(SetIndex>=setvalues.length)
								for (int i = setvalues.length; i < SetIndex+1; i++) {
									if(i==SetIndex){
										SetStreamData+=Integer.toString(SetValue);
										SetStreamData+=";";
									} else {
										SetStreamData+=";";
									}
								}
									
							
						}
					}
					reader.close();
				} catch(IOException ex){
				}
			
				// An empty or blank file yields no output, so the value is written alone at its
				// position: SetIndex 2 with value 7 gives ";;7;".
				if(SetStreamData.length()==0){
					//empty
					Log.e("SET_X", "Out Buff Empty");
					for (int i = 0; i < SetIndex; i++) {
						SetStreamData+=";";					
					}
					SetStreamData+=Integer.toString(SetValue) + ";";
				}
						
			    try {  
			        FileWriter fstream = new FileWriter(file_set,false);  
			        BufferedWriter fbw = new BufferedWriter(fstream);  
			        fbw.write(SetStreamData);
			        fbw.close();  
			    }  
			    catch (IOException e) { } 
			} else { Log.e("DW.Set", "Set data does not exist " + DataName);}
		}
	}
	
	/**
	 * Chooses which settings file applies, from most specific to most general. In map tile mode it
	 * returns 5 if tiles.set exists. With a route open, it tries the temporary-route and database
	 * sets for database data, or the route and general sets otherwise. It returns 0 (app.set)
	 * whenever the preferred files are missing or no route is open.
	 */
	public static int GetAvailableScope(){ 
		int RetVal=0;
		if(MapTiles){
			File file_set = new File(DataNameFromScope(5)); //Tiles
			if(file_set.exists()) {
				RetVal=5;
			} else RetVal=0;
		} else {
			if(XmlPullParsing.CurrentRoute.length()>0){
				if(XmlPullParsing.IsDatabase){
					File file_set = new File(DataNameFromScope(4)); //Temp route
					if(file_set.exists()) {
						RetVal=4;
					} else {								
						file_set = new File(DataNameFromScope(3)); //Database
						if(file_set.exists())
							RetVal=3;
					}
				} else {
					File file_set = new File(DataNameFromScope(2)); //Route
					if(file_set.exists()) {
						RetVal=2;
					} else {								
						file_set = new File(DataNameFromScope(1)); //General
						if(file_set.exists())
							RetVal=1;
					}
				}				
			} else RetVal=0;
		}
		return RetVal;
	}
	
	/**
	 * A negative Scope means "pick with GetAvailableScope". Nothing is loaded while the open file
	 * is route.dat, and the router file is read only for plain route data, not for database or
	 * tiles.
	 */
	public static void GetCurrentSet(int Scope){
		
		if(!XmlPullParsing.DataFile.contains("navig/route.dat")){
			if(Scope<0) {
				Scope=GetAvailableScope();
			} 
			LoadDataSet(Scope);
			if(!XmlPullParsing.IsDatabase && !MapTiles){
				RouteTypeGet(); //Set Router
			}
		}
	}
	
	public static int NavMode=0; //0-Onside; 1-Location; 2-Route
	
	/**
	 * While a location target is set and not on a route, switches to point.set (scope 6) and loads
	 * it once. Otherwise it leaves scope 6 only if it is current, and reloads only when the
	 * available scope differs.
	 */
	public static void OnModeChange(int TargetMode, boolean bOnRoute){
		if(TargetMode>-1 && !bOnRoute){
			//location or not on route
			if(CurrentScope!=6){
				CurrentScope=6;
				LoadDataSet(CurrentScope);
			}
		} else {
			//on route
			if(CurrentScope==6){
				int Scope=GetAvailableScope();
				if(Scope!=CurrentScope) {
					CurrentScope=Scope;
					GetCurrentSet(CurrentScope);				
				}
			}
		}
	}
	
	/**
	 * Unlike OnModeChange, always reloads, so settings saved from the settings screen are applied
	 * even when the scope has not changed.
	 */
	public static void OnSettingsDone(int TargetMode, boolean bOnRoute){
		if(TargetMode>-1 && !bOnRoute){
			//location or not on route
			CurrentScope=6;
			LoadDataSet(CurrentScope);
		} else {
			CurrentScope=GetAvailableScope();
			GetCurrentSet(CurrentScope);
		}
	}
	
	/**
	 * A value of -1 or less switches routing off in memory only and leaves the router file alone.
	 * Otherwise "<type>;<recalc>" is written to "<set>.router"; for example, type 2 with
	 * recalculation on writes "2;1".
	 */
	public static void RouteTypeSet(int SetValue)
	{
		String SettingFile="";
		if(SetValue>-1){
			SettingFile=GetSetName();
			if(SettingFile.length()==0) return;
			SettingFile=SettingFile + ".router";
			File file_set = new File(SettingFile);
			if(!file_set.exists())
			{
				try {
					file_set.createNewFile();
				} catch (Exception e) { return; }
				// A newly created router file turns recalculation on, so the first route type
				// chosen for a route starts with it enabled.
				RouteRecalc=true;
			}		 
		    try {  
		        FileWriter fstream = new FileWriter(file_set,false);  
		        BufferedWriter fbw = new BufferedWriter(fstream);  
		        fbw.write(Integer.toString(SetValue) + ";" + (RouteRecalc ? "1" : "0"));  
		        fbw.close();  
		    }  
		    catch (IOException e) { } 
		} else RouteRecalc=false;
		RouteType=SetValue;

	}
	
	/**
	 * Reads back what RouteTypeSet wrote: element 0 is the route type and element 1 is the
	 * recalculation flag ("1" means on). A missing file resets both to -1 and off.
	 */
	public static void RouteTypeGet()
	{
		String DataName="";
		String SettingFile="";
		DataName=GetSetName();
		if(DataName.length()==0) return;
		SettingFile=DataName + ".router";
		File file_set = new File(SettingFile);
		if(!file_set.exists())
		{
			Log.e("GetRouterSet" , "does not exist");
			RouteType=-1;
			RouteRecalc=false;
		} else {
			
			try {
				file_set = new File(SettingFile);
				BufferedReader reader = new BufferedReader(new FileReader(file_set));
				String line = "";
				while((line = reader.readLine())!=null){
					if(line.length()>0){
						String[] setvalues=line.split(";");
						for (int i = 0; i < setvalues.length; i++) {
							if(i==0) RouteType= Integer.parseInt(setvalues[i]);
							if(i==1) RouteRecalc= setvalues[i].equals("1");
						}
					}
				}
				reader.close();
			} catch(IOException ex){	
			}
		}
	}
	
	/**
	 * Overwrites fields from the scope's file by position; positions 0 and 3 are not read here,
	 * since route type and recalculation come from the router file. A missing file only resets
	 * route type and recalculation and leaves CurrentScope as it was. A non-numeric value becomes
	 * 0, so a boolean at that position turns false, while an empty field keeps the current value.
	 */
	public static void LoadDataSet(int Scope)
	{
		DataSettingsLoaded=false;
		String DataName="";
		DataName=DataNameFromScope(Scope);
		if(DataName.length()!=0){
			File file_set = new File(DataName);
			if(!file_set.exists())
			{
				Log.e("SetX" , "NoSettings");
				RouteType=-1;
				RouteRecalc=false;
			} else {
				CurrentScope=Scope;
				try {
					BufferedReader reader = new BufferedReader(new FileReader(file_set));
					String line = "";
					while((line = reader.readLine())!=null){
						if(line.length()>0){
							String[] setvalues=line.split("(?<!\\\\);");
							for (int i = 0; i < setvalues.length; i++) {
								String SetValueString=setvalues[i];
								if(SetValueString.length()>0){
									int SetValue=0;
									try {
										SetValue=Integer.parseInt(SetValueString);
									} catch (Exception e) {}
									switch(i){
										case 1: ApproachSteps = SetValue; break;
										case 2: SayRedirectEvent = SetValue==1; break;
										case 4: SayAddress =SetValue==1; break;
										case 5: OnSiteName = SetValue==1; break;
										case 6: OnSiteDesc = SetValue==1; break;
										case 7: OnSiteRec = SetValue==1; break;
										case 8: OnSiteTurn = SetValue==1; break;
										case 9: OnSiteNextPoint = SetValue==1; break;
										case 10: SayPointRedirAt = SetValue; break;	
										case 11: SayIntersection = SetValue==1; break;	
										case 12: GpsInfo = SetValue; break;	
										case 13: SndRedirect = SetValue==1; break;	
										case 14: SndOnSite = SetValue==1; break;	
										case 15: SndApproach = SetValue==1; break;	
										case 16: SndGps = SetValue==1; break;		
										case 17: VibGPS = SetValue==1; break;	
										case 18: VibApproach = SetValue==1; break;	
										case 19: VibOnSite = SetValue==1; break;	
										case 20: VibCompass = SetValue==1; break;	
										case 21: VibNewPoint = SetValue==1; break;	
										case 22: VibVoiceCom = SetValue==1; break;	
										case 23: VibMessage = SetValue==1; break;	
										case 24: VibRedirect = SetValue==1; break;	
										case 25: LookWedge = SetValue; break;	
										case 26: AtPoint = SetValue; break;
										case 58: CompassWhilePaused = SetValue==1; break;
										case 59: ShakeMode = SetValue; break;
										case 60: ShakeForce = SetValue; break;
										case 61: SMS= SetValueString.replace("\\;", ";"); break;
										// Size is applied right away, so dialogs opened after
										// loading use the new TextSize.
										case 62: TextSizeIndex= SetValue; ApplySize(); break;
										case 63: TimeToPointIndex= SetValue; break;
										case 64: VibTimeToPoint=SetValue==1; break;
										case 65: SndTimeToPoint=SetValue==1; break;
										case 66: MapClass=SetValueString; break;
										case 67: SoundVol=SetValue; Log.e("GetVol", Integer.toString(SoundVol)); break;
										case 68: DistanceSortPointList = SetValue==1; break;
										case 69: DistanceUpdatePointList = SetValue==1; break;
										case 70: ShowCat = SetValue==1; break;
									}

									
								}
							}
							// Command lists are read only when the record reaches at least
							// position 57. Each empty or non-numeric entry sets that command to 0
							// rather than keeping the old value. The set calls require Init to
							// have filled the lists.
							if(setvalues.length>57){ // Gesture-Key-Media exists 
								for (int i = 0; i < 12; i++) {
									int Val=0;
									try {
										Val=Integer.parseInt(setvalues[27+i]);
									} catch (Exception e) {}
									GestureCommand.set(i, Val);
								}
								for (int i = 0; i < 9; i++) {
									int Val=0;
									try {
										Val=Integer.parseInt(setvalues[27+12+i]);
									} catch (Exception e) {}
									MEDIACommand.set(i, Val);
								}
								for (int i = 0; i < 10; i++) {
									int Val=0;
									try {
										Val=Integer.parseInt(setvalues[27+12+9+i]);
									} catch (Exception e) {}
									KeyCommand.set(i, Val);
								}
							}
						}
					}
					reader.close();
				} catch(IOException ex) {	
					return;
				}
				Log.e("LoadDataSet", DataName);
			}
		}
	}

	
	/**
	 * Deletes the scope's file and then reruns Init, which reloads app.set, or recreates it when
	 * scope 0 was the one removed. MapTiles belongs to the open data, not to the preferences Init
	 * reads, so it is kept.
	 */
	public static void RemoveDataSet(int Scope)
	{
		String SettingFile="";
		SettingFile=DataNameFromScope(Scope);
		if(SettingFile.length()!=0){
			File file_set = new File(SettingFile);
			if(file_set.exists()){	
				file_set.delete();
				boolean Tiles=MapTiles;
				Init();
				MapTiles=Tiles;
			}
		}
	}
	
	
	//----------------------------------------
	// USER
	//----------------------------------------
	static String LoginName="";	
	static String LoginPassword="";
	static boolean ShareLocation=false;
	
	static String WatchPeerName="";
	static String WatchPeerFullName="";
	static boolean WatchPeer=false;
	
	
	static String SMS="";
	
}
