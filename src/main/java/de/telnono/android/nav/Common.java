/*
 * Static helpers for a walking-navigation app: they hold the current position, heading and recent
 * fixes, turn bearings into clock-face hours and turn phrases, format distances, times and
 * addresses, build request URLs for geocoding and directions, and drive the vibrator. SetContext
 * must run first, because most string, plural, toast and vibration calls read the context,
 * resources and vibrator it stores. Lat, Lng, Bearing, histLat and staticBearing are set by
 * callers and read by GetHeading and ShowPeerLocation. AddLoc fills the five-slot history that
 * BearingHist averages. AddressDiff and ShowPeerLocation keep their last output in static state so
 * they can suppress repeats.
 */
package de.telnono.android.nav;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.os.Environment;
import android.os.Vibrator;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cz.vallenix.dotwalkerpro.R;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Common {

	public static final String AudioTempPath = "/DotWalker/_audiorecord"; 
	/**
	 * Both formats use the default locale, so the decimal separator may be a comma;
	 * GetDistanceInfo relies on this when it picks a plural form.
	 */
	private static final NumberFormat   nf_km     = new DecimalFormat("###.##");
	private static final NumberFormat   nf_m      = new DecimalFormat("###");
	
	/**
	 * Recent fixes, newest at index 0. Slots are null until InitLocHist fills them with (0,0), and
	 * a latitude of exactly 0 marks a slot as empty.
	 */
	private static cPoint[] LocHist = new cPoint[5];
	/**
	 * Previous address given to AddressDiff, used to find what changed.
	 */
	private static String sLastAddress = "";
	
	static String sNavigDetails = "";
	public static Context AppContext = null;
	private static Resources AppRes; 
	static double Lat = 0;
	static double Lng = 0;
	static float Bearing = 0;
	static double histLat = 0;
	
	static int Target = 0;
	
	static String RouteName = ""; 
	static String MapFileName_Download = "";
	
	static int ClientRequest = 0;
	static String ClientRequestMessage = "";
	static String FileNameToDelete = "";
	
	static String TurnToNextPoint = "";
	
	private static String strDirection1 = "";
	private static String strDirection2 = "";
	
	static double staticBearing = 0;
	static Vibrator vibrator;
	
	public static String AppVer = ""; 
	public static boolean NetworkAvailable;
	public static String MapServiceString = "";
	
	/**
	 * Parallel to NearViewVal: label NearView[i] goes with wedge value NearViewVal[i], for example
	 * "10-2" with 60.
	 */
	public static String[] NearView = new String[] {"","9-3","10-2","11-1"}; 
	public static int[] NearViewVal = new int[] {0,90, 60, 30};   
	
	public static int RouteType_Saved = -1;
 
	 
	/**
	 * Maps a wedge value back to its label. Values other than 0, 30, 60 or 90 give an empty
	 * string.
	 */
	public static String NearViewLabel (int NearViewVal)
	{
		switch (NearViewVal)
		{
			case 0: return NearView[0];
			case 30: return NearView[3];
			case 60: return NearView[2];
			case 90: return NearView[1];
			default: return ""; 
		}
	}
	
	/**
	 * Uses the configured data path when it is non-empty; otherwise it falls back to the audio
	 * folder under external storage and creates it on demand.
	 */
	public static String GetAudioPath ()
	{
		String AudioFolder = XmlPullParsing.GetDataPath(); 
		if (AudioFolder == "")
		{
			AudioFolder = Environment.getExternalStorageDirectory() + Common.AudioTempPath;
			File folder_Audio = new File(AudioFolder);
			if (!folder_Audio.exists())
			{
			    folder_Audio.mkdir();
			}
		}
		return AudioFolder; 
	}
	
	/**
	 * Shifts the history down one slot, dropping the oldest fix in slot 4, and puts the new fix at
	 * index 0.
	 */
	public static void AddLoc (double Lat, double Lng)
	{
		LocHist[4] = LocHist[3]; 
		LocHist[3] = LocHist[2]; 
		LocHist[2] = LocHist[1];
		LocHist[1] = LocHist[0];
		LocHist[0] = new cPoint(Lat,Lng);
	}
	/**
	 * Tells whether a clock hour lies in the forward wedge. Wedge 30 accepts 11, 12 and 1; 60
	 * accepts 10 to 2; 90 accepts 9 to 3; 0 accepts every hour. Any other wedge value gives false.
	 */
	public static boolean IsInWedge (int hourdial,int Wedge)
	{
		boolean InRange = false;
		switch (Wedge)
		{
			case 0: InRange = true; break;
			case 30:
				if (hourdial <= 10 && hourdial >= 2)
				{}
				else InRange = true; break;
			case 60:
				if (hourdial <= 9 && hourdial >= 3)
				{}
				else InRange = true; break;
			case 90:
				if (hourdial <= 8 && hourdial >= 4)
				{}
				else InRange = true; break;
		}
		return InRange; 
	}
	public static void InitLocHist ()
	{
		for (int i=0; i<5; i++)
		{
			LocHist[i] = new cPoint (0,0); 
		}
	}
	/**
	 * Logs only the latitude of each slot; it throws if InitLocHist has not run.
	 */
	public static void GetLocHist ()
	{
		for (int i=0; i<5;i++)
		{
			Log.e("List " + Integer.toString(i), Double.toString(LocHist[i].Lat)); 
		}
	}
	/**
	 * Circular mean of the bearings from each non-empty history fix to the target, built by
	 * summing sines and cosines. For example, 350° and 10° average to 0° rather than 180°. With no
	 * non-empty fixes, atan2(0,0) gives 0. The result lies in -180..180.
	 */
	public static float BearingHist (Location target)
	{
		double SumSin = 0;
		double SumCos = 0;
		int Cnt = 0; 
		Location point = new Location(""); 
		for (int i=0; i<5;i++)
		{
			if (LocHist[i].Lat != 0)
			{
				point.setLatitude(LocHist[i].Lat); point.setLongitude(LocHist[i].Lng);
				double b = Math.toRadians(point.bearingTo(target));
				SumSin += Math.sin(b);
				SumCos += Math.cos(b);
				Cnt++; 
			}
		}
		return (float) Math.toDegrees(Math.atan2(SumSin, SumCos));
	}
	public static void SetNetworkAvailable (boolean Network)
	{
		NetworkAvailable = Network;
	}
	public static boolean isNetworkAvailable ()
	{
		return NetworkAvailable;
	}
	/**
	 * Must be called before any method that reads AppContext, AppRes or vibrator. The clock-face
	 * string is split at '#': the text before it becomes the prefix and the text after it the
	 * suffix around the hour in GetHeadingString. With no '#', the whole string is the prefix.
	 */
	public static void SetContext (Context context)
	{
		AppContext = context;
		AppRes     = AppContext.getResources();
		vibrator = (Vibrator) AppContext.getSystemService(Context.VIBRATOR_SERVICE);
		if (AppContext.getString(R.string.app_clockface).length() == 0)
		{
			strDirection1 = AppContext.getString(R.string.app_direction) + ":"; 
		}
		else
		{
			String S = AppContext.getString(R.string.app_clockface); 
			strDirection1 = S; 
			if (S.contains("#"))
			{
				String[] separated = S.split("#");
				strDirection1 = separated[0]; 
				strDirection2 = separated[1]; 
			}
		}
	}
	public static void CheckDataFolder ()
	{
		String DataPath = Environment.getExternalStorageDirectory() + "/DotWalker"; 
		File folder_data = new File(DataPath);
		if (!folder_data.exists())
		{
		    folder_data.mkdir();
		}
	}

	// great-circle distance in km (spherical law of cosines)
	public static double Distance(double lat1, double lon1, double lat2, double lon2) {
		double theta = lon1 - lon2;
		double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
		// acos gives NaN when rounding pushes its argument just outside -1..1, which can happen
		// for nearly identical points, so NaN is reported as 0 km.
		dist = rad2deg(Math.acos(dist)) * 111.18957696;
		if(Double.isNaN(dist)) dist = 0;
		return (dist);
	}

	private static double deg2rad(double deg) {
		return (deg * Math.PI / 180.0);
	}

	private static double rad2deg(double rad) {
		return (rad * 180.0 / Math.PI);
	}

	/**
	 * Takes a distance in km. Values under 1 km are shown in whole metres, for example 0.4567
	 * becomes "457 m". Values above 100 km are truncated to whole km. The verbose form uses plural
	 * resources; the short form ends with ",\n".
	 */
	public static String GetDistanceInfo (double Distance, boolean bVerbose, boolean bLabel)
	{
		String sLabel = ""; 
		if (bLabel)
		{
			sLabel = AppContext.getString(R.string.str_Distance)+":";   
		}
		String sRet = ""; 
		if (Distance < 1)
		{
			Distance = Distance * 1000; 
			if (bVerbose)
			{
				int iDist = (int) Math.round(Distance);
				sRet = AppRes.getQuantityString(R.plurals.dist_m, iDist,nf_m.format(Distance));
			}
			else sRet = nf_m.format(Distance) + " m,\n"; 
		}
		else 
		{
			if (Distance > 100)
			{
				Distance = (int) Distance; 
			}
			if (bVerbose)
			{
				int iDist = (int) Math.round(Distance);
				String sNumber = nf_km.format(Distance);
				// When the locale writes a comma decimal separator, the plural quantity comes from
				// the decimal digits instead of the rounded km. For "2,35" the quantity is 35; for
				// "2.35" in a dot locale it is 2.
				if (sNumber.contains(","))
				{
					int AfterDec = sNumber.indexOf(",") + 1; 
					if (AfterDec < sNumber.length())
					{
						String Dec = sNumber.substring(AfterDec, sNumber.length()); 
						if (Dec.length() > 0)
						{
							iDist = Integer.parseInt(Dec); 
						}
					}
				}
				sRet = AppRes.getQuantityString(R.plurals.dist_km, iDist,sNumber);
			}
			else sRet = nf_km.format(Distance) + " km,\n"; 
		}
		return sLabel + sRet;
	}

	/**
	 * Returns the start of the new address up to and including the last word not found as a
	 * substring of the previous address. A trailing ", " is then removed. For example, after "Main
	 * St 5, Town", the address "Main St 7, Town" gives "Main St 7". A repeated address gives "",
	 * and the stored address is always replaced.
	 */
	public static String AddressDiff (String sAddress)
	{
		String sDiff = ""; 
		String sAddressFromStart = "";
		if (!sAddress.equals(sLastAddress))
		{
			String[] separated = sAddress.split(" ");
			for (String word: separated) 
			{ 
				sAddressFromStart += word + " ";
				if (!sLastAddress.contains(word))
				{
					sDiff = sAddressFromStart; 
				}
			}
			if (sDiff.length() > 0)
			{
				if (sDiff.endsWith(","))
				{
					sDiff = sDiff.substring(0,sDiff.length()-1);
				}
				if (sDiff.endsWith(", "))
				{
					sDiff = sDiff.substring(0,sDiff.length()-2);
				}
			}
		}
		else sDiff = "";
		sLastAddress = sAddress; 
		return sDiff; 
	}

	/**
	 * Builds a status text for the peer named in Settings.WatchPeerName: its address, then the
	 * distance and clock direction when the own latitude is known, then how old its fix is.
	 * Returns "no contact" if the peer is not listed, and "" when the text has not changed since
	 * the last call.
	 */
	public static String ShowPeerLocation (String Address)
	{
		String RetBuff = null;
		int WatchedIndex = -1;
		 
		for (int i=0; i < XmlPullParsing.Peer_Name.size(); i++)
		{                        
			if (XmlPullParsing.Peer_Name.get(i).contentEquals(Settings.WatchPeerName))
			{
				WatchedIndex = i; 
				break; 
			}
		}
		if (WatchedIndex > -1)
		{
			int hourdial = 0;
			String Info = ""; 
			if (Lat !=0)
			{
				double Dist_to_peer = Distance(Lat,Lng,XmlPullParsing.Peer_Lat.get(WatchedIndex),XmlPullParsing.Peer_Lng.get(WatchedIndex));
				Info += " " + GetDistanceInfo(Dist_to_peer, false, true);
				
				hourdial = GetHeading (XmlPullParsing.Peer_Lat.get(WatchedIndex), XmlPullParsing.Peer_Lng.get(WatchedIndex));
				if (hourdial > 0)
				{
					Info +=  GetHeadingString(hourdial); 
				}
			}
			if (Address.length() > 0)
				Address = Address + "\n"; 
			Info = Address + Info;
			// The comparison uses the text before the age is added, so a change in age alone does
			// not produce a new message.
			if (!Info.contentEquals(Settings.WatchMessage))
			{
				Settings.WatchMessage = Info; 
				String LocTime = XmlPullParsing.Peer_Date.get(WatchedIndex);
				DateFormat dateFormat = new DateFormat();
			    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
				Date dt = null;
				try {
					dt = sdf.parse(LocTime);
				} catch (ParseException e) {
			  } catch (android.net.ParseException e) {
				
			  }
				if (dt != null)
				{
					// The age comes from the peer timestamp ("dd.MM.yyyy HH:mm:ss"). For example,
					// 90 minutes gives Hours 1 and Mins 30, shown as "1:30". Minutes are not
					// zero-padded, so 65 minutes shows as "1:5". Fixes younger than a minute, or
					// timestamps that do not parse, add nothing.
					long mills = new Date().getTime() - dt.getTime();
					int Hours = (int) (mills/(1000 * 60 * 60));
					int Mins = (int) (mills/(1000*60)) % 60;
					if (Hours > 23)
					{
						Info += "\n" + AppContext.getString(R.string.track_date) + ":" + XmlPullParsing.Peer_Date.get(WatchedIndex);
					}
					else if (Hours > 0)
					{
						Info += "\n" + AppContext.getString(R.string.track_before) + ":" + Hours + ":" + Mins;
					}
					else if (Mins > 0)
					{
						Info += "\n" + AppContext.getString(R.string.track_before) + ":" + Mins + " min";
					}
				}
				RetBuff = Info;
			}
			else RetBuff = "";
		}
		else  RetBuff = "no contact"; 
		return RetBuff; 
	}
	
	/**
	 * Returns 0 until histLat is non-zero, and callers treat 0 as "no direction". A positive
	 * staticBearing overrides the live Bearing. The relative angle is the own heading minus the
	 * bearing to the point. For example, facing 0° with the point at 90° gives -90, which becomes
	 * hour 3 after flipping.
	 */
	public static int GetHeading (double DataLat, double DataLng)
	{
		int hourdial = 0;
		double histLat = Common.histLat; 
		try
		{
			if (histLat != 0)
			{
				double b1 = 0;
				if (staticBearing > 0)
					b1 = staticBearing; 
				else b1 = Bearing;
				double b2 = bearing(Lat, Lng, DataLat, DataLng);
				
				hourdial = HourFromHeading (360+b1 - (360+b2), true);
			}
		}
		catch (Exception e)
		{
			
		}
		return hourdial; 
	}
	public static String GetHeadingString (int hourdial)
	{
		return strDirection1 + " " + Integer.toString(hourdial) + " " + strDirection2;
		
	}
	/**
	 * Initial great-circle bearing from point 1 to point 2, normalised to 0..360 degrees.
	 */
	protected static double bearing(double lat1, double lon1, double lat2, double lon2){
	    double longitude1 = lon1;
	    double longitude2 = lon2;
	    double latitude1 = Math.toRadians(lat1);
	    double latitude2 = Math.toRadians(lat2);
	    double longDiff= Math.toRadians(longitude2-longitude1);
	    double y= Math.sin(longDiff)*Math.cos(latitude2);
	    double x=Math.cos(latitude1)*Math.sin(latitude2)-Math.sin(latitude1)*Math.cos(latitude2)*Math.cos(longDiff);

	    return (Math.toDegrees(Math.atan2(y, x))+360)%360;
	}
	/**
	 * Shifts the angle by 15° so each hour covers ±15° around its centre: 350° becomes 5 and maps
	 * to 12, and 15° maps to 1. FlipSides mirrors the hour as 12 minus the hour, so 3 becomes 9
	 * and 12 stays 12. A single +360 only corrects angles down to -360.
	 */
	public static int HourFromHeading (double heading, boolean FlipSides)
	{
		float DirShifted; 
		float dir;
        if (heading < 0)
            heading = heading + 360.0;

        dir = (float) heading;
        DirShifted = dir + 15; // to handle 330-352,5-23,5 smear;
        if (DirShifted > 360)
        	DirShifted = DirShifted - 360; 
        int  hourdial = (int) (DirShifted / 30); 
        
        if (hourdial == 0) hourdial = 12;
        if (FlipSides)
        {
        	hourdial = (12 - hourdial); 
        	if (hourdial == 0) hourdial = 12;
        }
		return hourdial; 
	}
	
	/**
	 * Builds a directions request URL and, as side effects, sets sNavigDetails and RouteName.
	 * Modes 0 to 4 map to a travel mode; other modes leave the mode empty. The origin is
	 * EntryFrom, or else the given coordinates. Returns "" if the origin or the destination stays
	 * empty.
	 */
	public static String CreateNavigURL (int Mode, String EntryFrom, String EntryTo, double Lat, double Lng, double destLat, double destLng, String DestAddress, String DestPoint)
	{
		String url = ""; 
		String strFrom = "";
		String strTo = "";
		String strLang = AppContext.getString(R.string.app_lang);
		String sMoveMode = "";
		switch (Mode)
		{
			case 0: sMoveMode = "walking";
					sNavigDetails = AppContext.getString(R.string.router_walking); 
					break;
			case 1: sMoveMode = "driving";
					sNavigDetails = AppContext.getString(R.string.router_driving); 
					break;
			case 2: sMoveMode = "transit";
					sNavigDetails = AppContext.getString(R.string.router_transit); 
					break;
			case 3: sMoveMode = "bicycling"; 
					sNavigDetails = AppContext.getString(R.string.router_bicycling); 
					break;
			case 4: sMoveMode = "walking"; 
					sNavigDetails = AppContext.getString(R.string.router_walking); 
					break;
		}
		
		strFrom = EntryFrom; 
		if (strFrom.length() == 0)
		{
			strFrom = Double.toString(Lat) + "," + Double.toString(Lng); 
		}
		// from where to the selected point, or input destination
		if (DestPoint.length() > 0 && DestAddress.length() == 0)
		{
			strTo = Double.toString(destLat) + "," + Double.toString(destLng);
		}
		else if (DestAddress.length() > 0)
		{
			strTo = DestAddress; 
		}
		else strTo = EntryTo;  
		if (strTo.length() == 0)
		{
			if (XmlPullParsing.CurrentTargetIndex > -1)
			{
				strTo = Double.toString(XmlPullParsing.GetLat(XmlPullParsing.CurrentTargetIndex)) + "," +
				Double.toString(XmlPullParsing.GetLng(XmlPullParsing.CurrentTargetIndex)); 
			}
			DestPoint = XmlPullParsing.GetPointTitle(XmlPullParsing.CurrentTargetIndex); 
		}
		if (strFrom.length() != 0 && strTo.length() !=0)  
		{
			url = "http://maps.googleapis.com/maps/api/directions/xml?origin=" +
					 GetEncoded(strFrom) + "&destination=" + GetEncoded(strTo) + "&sensor=false&language=" +
					 strLang + "&mode=" + sMoveMode;
			if (sMoveMode.contentEquals("transit"))
			{
				DateFormat dateFormat = new DateFormat();
			    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
				Date dt = null;
				try {
					dt = sdf.parse("1.1.1970");
				} catch (ParseException e) {
			  } catch (android.net.ParseException e) {
				
			  }
				if (dt != null)
				{
					Date d1 = new Date(); 
					// Parsing "1.1.1970" gives local midnight, which is the epoch minus the zone
					// offset; subtracting the raw offset cancels it. In UTC+1, dt is -3600 s, so
					// now+3600-3600 gives the current Unix time when the two offsets agree.
					int Secs = (int) ((d1.getTime()-dt.getTime()+0)/1000);
					TimeZone tz = TimeZone.getDefault();
					int SecOffset = tz.getRawOffset() / 1000;
					Secs -=SecOffset; 
					url += "&departure_time=" + Integer.toString(Secs); 
				}
			}
			RouteName = strTo;
			if (DestPoint.length() > 0)
			{
				RouteName = DestPoint.trim(); 
			}
			// Slashes, backslashes, '*', '|' and '?' in the route name are replaced with spaces.
			if (RouteName.contains("/"))
			{
				RouteName = RouteName.replace("/", " "); 
			}
			if (RouteName.contains("\\"))
			{
				RouteName = RouteName.replace("\\", " "); 
			}
			if (RouteName.contains("*"))
			{
				RouteName = RouteName.replace("*", " "); 
			}
			if (RouteName.contains("|"))
			{
				RouteName = RouteName.replace("|", " "); 
			}
			if (RouteName.contains("?"))
			{
				RouteName = RouteName.replace("?", " "); 
			}
		}
		return url; 
	}
	
	/**
	 * URL-encodes as UTF-8, so spaces become '+'. If encoding throws, the input is returned
	 * unchanged.
	 */
	private static String GetEncoded (String InStr)
	{
		String encodedURL = InStr;
		try {
			encodedURL = URLEncoder.encode(InStr, "UTF-8");
		} catch (IOException e) {
			
		}
		return encodedURL;
	}
	
	/**
	 * Encodes the login, password, recipient and text into the query and sends them through an
	 * asynchronous CloudService task. CallBack receives the result.
	 */
	public static void SendMessage(String Recipient, String Message, Context context, CloudService.OnCloudResponseListener CallBack)
	{
		String Name = ""; String Contact = ""; String Mess = ""; String Pass = "";
		String Code = "UTF-8"; 
		try {
			Name = URLEncoder.encode(Settings.LoginName,Code);
			Pass = URLEncoder.encode(Settings.LoginPassword,Code);
			Contact = URLEncoder.encode(Recipient,Code);
			Mess = URLEncoder.encode(Message,Code); 
		} catch (IOException e) {
			
		}
		String accurl = Settings.ShareURL + "send_message_tracker.php?"+"u="+Name+"&"+"p="+Pass+"&to="+
		Contact + "&" + "mess="+Mess; 
		CloudService CloudTask = new CloudService (context, "message", "", CallBack); 
		CloudTask.execute(accurl, "200");
	}

	/**
	 * Joins both coordinates in file-name form, for example 50.087, 14.421 becomes "_5008_1442".
	 */
	public static String MapFileName (Double Lat, Double Lng)
	{
		return TrimLoc(Lat,true) + TrimLoc(Lng,true); 
	}
	 
	@SuppressLint("NewApi")
	public static String TrimLoc (double Loc, boolean bMapFileName)
	{
		String sLat = java.math.BigDecimal.valueOf(Loc).toPlainString();
		if (sLat.indexOf(",") > -1)
			sLat = sLat.replace(",", ".");
		int DecPtPos = sLat.indexOf("."); 
		if (DecPtPos + 3 < sLat.length())
		{
			sLat = sLat.substring(0,DecPtPos+3); 
		}
		else for (int i=sLat.length(); i < DecPtPos + 3; i++)
		{
			sLat= sLat + "0";
		}
		if (Loc > 0)
		{
			if (DecPtPos == 1)
			{
				sLat = "0" + sLat;
			}
		}
		else if (Loc < 0)
		{
			if (DecPtPos == 2)
			{
				sLat = sLat.replace("-", "-0");
			}
		}
		
		if (bMapFileName)
		{
			String Sign = "_"; 
			if (Loc < 0) Sign = ""; 
			sLat = Sign + sLat.replace(".", ""); 
		}
		
		return sLat; 
	}
	
	/**
	 * Truncates toward zero to two decimals through the plain string form, so -5.129 becomes
	 * -5.12.
	 */
	public static Double TrimLocDouble (double Loc)
	{
		String sLat = java.math.BigDecimal.valueOf(Loc).toPlainString(); 
				
		if (sLat.indexOf(",") > -1)
			sLat = sLat.replace(",", ".");
		
		int DecPtPos = sLat.indexOf(".");
		
		if (DecPtPos + 3 < sLat.length())
		{
			sLat = sLat.substring(0,DecPtPos+3); 
		}
		return Double.parseDouble(sLat); 
		
	}
//==============================================================
	public static String ParseGoogleAddress (String json_Address)
	{
		String Address = ""; 
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject = new JSONObject(json_Address);
		} catch (JSONException e1) {
		   
		}
		String jsonvalues = ""; 
		try {
			JSONArray jArray = jsonObject.getJSONArray("results");
			for (int i=0; i < jArray.length(); i++)
			{
				jsonvalues = jArray.getJSONObject(i).getString ("formatted_address");
				if (jsonvalues.length() > 0)
				{
					Address = jsonvalues;
					break;
				}
			}
		} catch (JSONException e1) {
		}
		return Address; 
	}

	/**
	 * Shows a long toast with a custom text view sized by Settings.TextSize. Creating a Toast
	 * needs a thread with a Looper, normally the UI thread.
	 */
	public static void toastMessage (String message)
	{
		int fColor = 0xffffcc33;
		LinearLayout layout = new LinearLayout (AppContext);
		TextView tv = new TextView (AppContext);
		tv.setTextColor (Color.BLACK);
		tv.setBackgroundColor (fColor);
		tv.setTextSize(Settings.TextSize);
		tv.setGravity(Gravity.CENTER_VERTICAL);
		tv.setText (message);
		tv.setPadding (6, 2, 6, 2);    
		layout.addView(tv);
		Toast toast = new Toast(AppContext);
		toast.setView(layout);
		toast.setDuration (Toast.LENGTH_LONG);
		toast.show ();
		
	}
	 
	 
	/**
	 * Returns the first URL found in the text, or "".
	 */
	public static String GetWebFromDescription (String desc)
	{
		Matcher m = Patterns.WEB_URL.matcher(desc);
		return m.find() ? m.group() : "";
	}

	public static String GetPhoneNumberFromDescription (String desc)
	{
		Matcher m = Patterns.PHONE.matcher(desc);
		return m.find() ? m.group() : "";
	}

	/**
	 * The venue id is the part after the last '/'. With no '/', lastIndexOf returns -1, so the
	 * whole string is used.
	 */
	public static String CreateFqDetailQuery (String fq)
	{
		String url = "https://api.foursquare.com/v2/venues/" + fq.substring(fq.lastIndexOf("/") + 1);
		url += "?client_id=YOUR_FOURSQUARE_CLIENT_ID&client_secret=YOUR_FOURSQUARE_CLIENT_SECRET&v=20140101";
		url += "&locale=" + GetAppString(R.string.app_lang);
		return url;
	}

	/**
	 * Checks only the stored network flag, not the live connection. The reverse-geocoding result
	 * arrives later in the listener, which toasts the address, a fallback text or a connection
	 * error.
	 */
	public static void GetAddress (float Lat, float Lng, Context context)
	{
		if (!isNetworkAvailable()) {
			toastMessage(GetAppString(R.string.app_connectionerr));
			return;
		}
		String url = "http://maps.google.com/maps/api/geocode/json?latlng=" + Float.toString(Lat) + "," + Float.toString(Lng) + "&sensor=true";
		url += "&language=" + GetAppString(R.string.app_lang);
		new CloudService(context, "loc_to_address", "", new CloudService.OnCloudResponseListener() {
			public void onSuccess(String TaskCode, String message) {
				String Address = ParseGoogleAddress(message);
				if (Address.length() == 0) Address = GetAppString(R.string.main_addressunavailable);
				toastMessage(Address);
			}
			public void onFailure(String message) {
				toastMessage(GetAppString(R.string.app_connectionerr));
			}
		}).execute(url, "200");
	}

	public static String GetAppString (int i)
	{
		return AppContext.getString(i); 
	}
	/**
	 * A first bearing of exactly 0 is treated as unknown and gives "". Otherwise the smaller angle
	 * between the bearings decides the phrase: under 22° go ahead, under 68° slight, under 112°
	 * normal, under 158° sharp, else back. Going from 90° to 30° is a left turn; going from 30° to
	 * 90° is a right turn.
	 */
	public static String GetTurnToFromBearing (float bearTo1, float bearTo2)
	{
		String Mess = ""; 
		if (bearTo1 != 0)
		{
		    int fromDeg = (int) ((bearTo1 + 360) % 360);
		    int toDeg =   (int) ((bearTo2 + 360) % 360);

		    int diff = Math.abs(fromDeg - toDeg) % 360;

		    int angle = diff;
		    if (diff > 180) {
		        angle = 360 - diff;
		    }

		    int sign = 1;
		    // The sign is positive, meaning left, when the first bearing minus the second is in
		    // 0..180 or in -360..-180, that is, when the second bearing is counterclockwise within
		    // half a turn.
		    if (!((fromDeg - toDeg >= 0 && fromDeg - toDeg <= 180) || (fromDeg - toDeg <= -180 && fromDeg - toDeg >= -360)))
		    {
		        sign = -1;
		    }
		    
		    String sLeftRight = ""; 
		    if (sign > 0)
		    {
		    	sLeftRight = GetAppString(R.string.route_to_left); 
		    }
		    else
		    {
		    	sLeftRight = GetAppString(R.string.route_to_right); 
		    }
		    if (angle < 22) {
		    	Mess += GetAppString(R.string.route_goahead);
		    }
		    else if (angle < 68)		    	
		    {
		    	Mess += GetAppString(R.string.route_turn) + " " + GetAppString(R.string.route_slight) + " " + sLeftRight; 
		    }
		    else if (angle < 112)
		    {
		    	Mess += GetAppString(R.string.route_turn) + " " + sLeftRight; 
		    }
		    else if (angle < 158)
		    {
		    	Mess += GetAppString(R.string.route_turn) + " " + GetAppString(R.string.route_sharp) + " " + sLeftRight; 
		    }
		    else 
		    {
		    	Mess += GetAppString(R.string.compass_back); 
		    }
		}
		return Mess; 
	}
	
	/**
	 * Every vibration helper needs the vibrator set by SetContext. Durations are in milliseconds.
	 */
	public static void VibrateOnSite ()
	{
		vibrator.vibrate(200);	 
	}
	public static void VibrateRedirect ()
	{
		vibrator.vibrate(200);	 
	}
	public static void VibrateApproach ()
	{
		vibrator.vibrate(200);	 
	}
	public static void VibrateCompassLookAround ()
	{
		vibrator.vibrate(50);	 
	}
	public static void VibrateCompassAhead ()
	{
		vibrator.vibrate(50);	 
	}
	public static void VibrateContext() {
		vibrator.vibrate(50);	 
	}
	public static void VibrateGpsOn ()
	{
		// Pattern arrays are a start delay followed by alternating on and off times; -1 means no
		// repeat. This pattern gives two 200 ms pulses separated by 200 ms.
		long[] pattern = new long[] {0,200,200,200}; 
		vibrator.vibrate(pattern,-1);	 
	}
	public static void VibrateGpsOff ()
	{
		long[] pattern = new long[] {0,400}; 
		vibrator.vibrate(pattern,-1);	 
	}
	public static void VibrateNewMessage ()
	{
		long[] pattern = new long[] {0,100,100,200}; 
		vibrator.vibrate(pattern,-1);	 
	}
	public static void VibrateVoiceCom ()
	{
		vibrator.vibrate(100);
	}
	public static void VibrateNewPoint ()
	{
		long[] pattern = new long[] {0,50,200,50}; 
		vibrator.vibrate(pattern,-1);	 
	}
	public static void VibrateNewPointStop ()
	{
		long[] pattern = new long[] {0,400}; 
		vibrator.vibrate(pattern,-1);	 
	}
	/**
	 * Tries "<route label> 1" up to "<route label> 499" under the DotWalker folder and returns the
	 * first name with no existing file. Returns "" if all of them exist or the check throws.
	 */
	public static String GetFreeName ()
	{
		String RetName = "";
		String Candidate = "";
		try
		{
			for (int i=1;i<500; i++)
			{
				Candidate = AppContext.getString(R.string.selpoint_route) + " " + Integer.toString(i); 
				File folder_xml = new File(Environment.getExternalStorageDirectory() + "/DotWalker/" + Candidate);
				boolean Exist = folder_xml.exists();
				if (!Exist)
				{
					RetName = Candidate;
					break;
				}
			}
		}
		catch (Exception e)
		{
		}
		return RetName; 
	}
	
	/**
	 * Maps a distance in km to 1..6: below 0.1 gives 1, each further 0.1 km adds one up to 5,
	 * above 1 km gives 6, and 0.5 to 1 km keeps the default 3.
	 */
	public static int Get3dsInterval (double Distance)
	{	
		int i = 3; 
		if (Distance > 1)
			i = 6; 
		else if (Distance < 0.1)
			i = 1;
		else if (Distance < 0.2)
			i = 2;
		else if (Distance < 0.3)
			i = 3; 
		else if (Distance < 0.4)
			i = 4; 
		else if (Distance < 0.5)
			i = 5; 
		return i;
	}

	/**
	 * Pitch is 0.5 + 0.003 × |heading − 180|. A heading of 90 gives 0.77 and 0 gives 1.04. Exactly
	 * 180 gives the default of 1.
	 */
	public static float Get3dsPitch (double Heading)
	{
		int hourdial = HourFromHeading (Heading, false); 
		double hd = Heading;
		hd -= 180;
		hd = Math.abs(hd);
		float Pitch = 1; 
		if (hd > 0)
			Pitch = (float) (0.5 + 0.003 * hd); 
		return Pitch; 
	}
	
	public static String GetAddressToLocUrl (String MyAddress)
	{
		String encodedURL = ""; 
		try {
			encodedURL = "http://maps.google.com/maps/api/geocode/json?address=" + GetEncoded(MyAddress) + "&sensor=true";
		}
		catch (Exception e)
		{
			
		}
		return encodedURL; 
	}
	/**
	 * Takes milliseconds and ignores the sign. For example, 3,725,000 ms gives h=1, m=2, s=5.
	 * Hours and minutes appear only when non-zero, while seconds always appear.
	 */
	public static String GetTimeString(long val) {
        StringBuilder buf = new StringBuilder(30);

        if (val < 0) {
        val = Math.abs(val);
        }

        long h   = val / 3600000L;
        long m   = (val % 3600000L) / 60000L;
        long s   = (val % 60000L) / 1000L;

        if (h > 0) {
            buf.append(AppRes.getQuantityString(R.plurals.time_hour,(int) h,(int) h));
        }
        if (m > 0) {
            if (h > 0) {
            buf.append(", ");
        }
            buf.append(AppRes.getQuantityString(R.plurals.time_minute,(int) m,(int) m));
        }
        if (h > 0 || m > 0) {
            buf.append(", ");
        }
        buf.append(AppRes.getQuantityString(R.plurals.time_second,(int) s,(int) s));
        return buf.toString();
		}
	/**
	 * Plain holder for one history fix.
	 */
	private static  class cPoint
	{
		public cPoint (double dLat, double dLng)
		{
			Lat = dLat;
			Lng = dLng; 
		}
		public double Lat; 
		public double Lng;
	}
}
