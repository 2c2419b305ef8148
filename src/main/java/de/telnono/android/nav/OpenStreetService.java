/*
 * Downloads OpenStreetMap nodes and ways around a position from the Overpass API on a background
 * thread, saves the reply as osm.xml in the app's external-storage folder, and SAX-parses it into
 * static parallel point lists. Named ways turn shared nodes into titled intersections with
 * neighbour links. Named buildings, shops and amenities are merged into a titled point inside them
 * or added at their centroid. The points are then written to a route.dat file or passed to
 * XmlPullParsing, depending on whether a data title was given. Tile mode repeats the request over
 * a 0.01-degree grid, and a cancel button clears a flag that the parser and the tile loop check.
 */
package de.telnono.android.nav;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import cz.vallenix.dotwalkerpro.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Runs as an AsyncTask: doInBackground does the download, parsing and saving, while
 * onProgressUpdate and onPostExecute update the dialog and call the listener on the UI thread. The
 * String arguments given to execute are never read; every input comes from the constructor.
 */
public class OpenStreetService extends AsyncTask<String, Integer, Boolean> {
// --------------------------------------------------------------------------- constants		
    public static final String TAG = "[MapService]";
    public static final String GET_DIRECTION_URL="http://maps.google.com/maps/api/directions/json?origin=%f,%f&destination=%f,%f&sensor=true&language=en&units=metric";
    private static final String STR_RESIDENCE = "residence";

// --------------------------------------------------------------------------- Declare Variables   	
	static Context call_context;	
	/**
	 * Used only while ShowProgress is true: onProgressUpdate writes sProgress into it and
	 * onPostExecute dismisses it.
	 */
	private ProgressDialog progressDialog;   
	private OnOsmResponseListener responder;
	/**
	 * Outcome code that ProcessRequest returns and onFailure reports. It holds the HTTP status,
	 * 400 after an I/O or parse error, or -5 when parsing ended with running cleared by the cancel
	 * button.
	 */
	private int responseCode;
	private String RawResponse = "";
	/**
	 * Query centre in degrees and radius in kilometres. GetNextTile overwrites them with each
	 * tile's corner and a zero radius before every tile request.
	 */
	private double pLat;
	private double pLng;
	private double pRad;
	
	/**
	 * Text that the next publishProgress puts into the dialog; it is rebuilt from JobMessage plus
	 * a node count, a way count or the saving label.
	 */
	private String sProgress = "";
	private String sLoading = "";
    /**
     * When false, no dialog is built, onProgressUpdate does nothing and neither the download nor
     * the finished sound plays.
     */
    private boolean ShowProgress = true;
    /**
     * Chooses the grid download in doInBackground and the fixed-size tile box in ProcessRequest.
     */
    private boolean TileMode = false;
    private String ProgressMessage = "";
    
// --------------------------------------------------------------------------- Data 	
	    
	static List<String> Point_Titles = new ArrayList<String>();
	/**
	 * Parallel lists: index n in each one refers to the same point. Each node start appends one
	 * empty title, description, class, branch, intersection count and intersection name, and the
	 * node's id, lat and lon attributes append to the other three lists. Structure ways that
	 * become new points append to every list except the two intersection lists, which are only
	 * indexed for nodes. Being static, the lists are shared by all instances, and ParseData clears
	 * them before each parse.
	 */
	static List<String> Point_Desc = new ArrayList<String>();
	static List<String> Point_Lat = new ArrayList<String>();
	static List<String> Point_Lng = new ArrayList<String>();
	static List<String> Point_ID = new ArrayList<String>();
	static List<String> Point_Class = new ArrayList<String>();
	/**
	 * Neighbour links per point, stored as a run of name;lat;lng; entries. They are appended while
	 * walking named ways and turned into view entries when the data is saved.
	 */
	static List<String> Point_Branch = new ArrayList<String>();
	/**
	 * Number of named ways that pass through the node, except that a second way whose name is
	 * already recorded is not counted. A count of 2 makes the node an intersection.
	 */
	static List<Integer> Point_Intersection = new ArrayList<Integer>();
	/**
	 * Way name remembered from the first named way at a node; it is compared with the name of the
	 * next way that arrives there.
	 */
	static List<String> Point_Ints_Titles = new ArrayList<String>();
	/**
	 * Keys and values of the tag children of the current node or way, paired by index. Both are
	 * cleared at every node or way start.
	 */
	static List<String> k_list = new ArrayList<String>();
	static List<String> v_list = new ArrayList<String>();
	/**
	 * Node ids referenced by the current way, in document order; cleared at each way start and
	 * filled only while isWayTag is set.
	 */
	static List<String> nd_list = new ArrayList<String>();
		
	/**
	 * Element names compared with the SAX localName; STR_NODE, STR_WAY, STR_TAG and STR_ND select
	 * what startElement and endElement do.
	 */
	String STR_ND = "nd";
	String STR_NODE = "node";
	String STR_WAY = "way";
	String STR_TAG = "tag";
	String STR_LAT1 = "lat";
	String STR_LNG1 = "lon";
	String STR_TEXT = "text";
	String STR_HTML = "html_instructions";
	String STR_STARTLOC = "start_location";
	String STR_ROUTE = "Route";
	String STR_POINT = "Point";
	String STR_LAT = "Lat";
	String STR_LNG = "Lng";
	String STR_DESC = "Description";
	String STR_NAME = "Name";
	String STR_TITLE = "Title";
	String STR_VALUE = "Value";
	String STR_RECORD = "Record";
	String STR_VIEWRECORD = "ViewRecord";
	String STR_VIEW = "View";
	/**
	 * DataTitle picks the save path after parsing: a non-empty title goes to SaveData under a
	 * folder with that name, and an empty one goes to AddToData. GetNextTile replaces it with each
	 * tile's name.
	 */
	static String DataFile = "";
	static String DataTitle = "";
	static int PointsSize = 0;
	static String DataPath = "";	
	static String DebugText = "";
	static int tDepth = 0;
	
	/**
	 * Parser state: the last element name, and flags that say whether a way or a node is open, so
	 * nd references are collected only inside ways.
	 */
	String CurrentTagName = "";
	int CurrentTagID = 0;
	boolean isWayTag = false;
	boolean isNodeTag = false;
	/**
	 * Counters shown in the progress text. They are never reset, so in tile mode they keep growing
	 * across tiles.
	 */
	private int WayCnt = 0;
	private int NodeCnt = 0;
	int ViewCnt = 0;
	String ViewName = "";
	String c_lat = "";
	String c_lng = "";
	String c_name = "";
	String c_desc = "";
	String XML_Data = ""; 
		

		
	/**
	 * Formats a centroid with at most seven decimals; the default locale may use a comma
	 * separator, which the caller turns into a dot.
	 */
	private static final NumberFormat nf = new DecimalFormat("##.#######");	
	/**
	 * Localized labels placed in front of the node and way counters in the progress text; loaded
	 * by the second constructor.
	 */
	static String sNodes = "";
	static String sWays = "";
	
	public static void getDirectionResult(double slat, double slong, double flat, double flong)
	{
	
		
	}

// ----------------------------------------------------------------------------------------  AsyncTask stuff 
	
	@Override
	protected Boolean doInBackground(String... params) {
		Boolean retVal;
		// In tile mode the whole grid is fetched inside CreateTileArray and success is reported
		// whatever each tile returned. Otherwise only status 200 counts, and ProcessRequest
		// returns the field, which ParseData may have changed to 400 or -5 after a 200.
		if (TileMode)
		{
			CreateTileArray(pLat,pLng,pRad);
			retVal = true;
		}
		else 
		{
			retVal = ProcessRequest() == 200 ? true : false;
		}

		return retVal;
	}
	
	@Override
	protected void onProgressUpdate(Integer... progress) {
		// The progress values are ignored; the text comes from sProgress, which the worker thread
		// writes just before each publishProgress.
		if (ShowProgress) progressDialog.setMessage(sProgress);
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		// Hide progress dialog
		if (ShowProgress){
			// Both the sound and the dismissal run only when a dialog was built, since
			// progressDialog is otherwise the one from the first constructor or unset.
			playSound(call_context,R.raw.finished2);
			if (progressDialog.isShowing() ) {
				progressDialog.dismiss();
			}
		}
		
		// onFailure receives responseCode as text, for example "-5" after cancel, "400" after a
		// network or parse error, or any other HTTP status.
		if (result)
		{
			responder.onSuccess(RawResponse);
		    
		} else {
			responder.onFailure(Integer.toString(responseCode));

		}
	}
	


	/**
	 * First line of the progress text; GetNextTile sets it to the tile position, for example "3 /
	 * 6" after the localized tile label.
	 */
	private String JobMessage = "";
	/**
	 * One grid cell: x1 and y1 are its trimmed latitude and longitude corner, DataName is the
	 * folder name from Common.MapFileName, and State turns true once GetNextTile has requested the
	 * cell.
	 */
	public static class TileEntry{
		double x1,y1;
		String DataName;
		boolean State;
	}
	private ArrayList<TileEntry> Tiles = new ArrayList<TileEntry>();
	private boolean TileBatch = false;
	/**
	 * Callback called from onPostExecute on the UI thread, with either the response text or the
	 * status code.
	 */
	public interface OnOsmResponseListener {
	    public void onSuccess(String response);
	    public void onFailure(String responseCode);
	}
			
	
	/**
	 * Constructor
	 * @param context
	 */
	public OpenStreetService(Context context, String progressMessage, OnOsmResponseListener aResponder) {
	
		// Creates the dialog without showing it and sets only the listener. Position, mode and
		// title keep their field defaults, and the static values such as call_context stay as an
		// earlier instance left them.
		progressDialog = new ProgressDialog(context, progressMessage);
		responder = aResponder;
		Log.e(" --- progressMessage",progressMessage);
	}	

	/**
	 * Cleared only by the dialog's cancel button; startElement, the end of ParseData and
	 * GetNextTile read it to stop early.
	 */
	private boolean running=true;
// --------------------------------------------------------------------------------------------------------------------------------------------------------- Service	
// --------------------------------------------------------------------------------------------------------------------------------------------------------- Service
	public OpenStreetService(Context context, String Title,Boolean ProgressDialog, String progressMessage, Boolean Tile, Double lat, Double lng, Double rad, OnOsmResponseListener aResponder) {
		// Stores the query and the listener, makes sure the data folder exists and loads the
		// localized labels before any background work reads them. When a dialog is requested it is
		// shown at once, so the task must be built where showing a dialog is allowed.
		super();

		pLat = lat;
		pLng = lng;
		pRad = rad;		
		DataTitle = Title;
		TileMode = Tile;		
		Common.CheckDataFolder();
		ShowProgress = ProgressDialog;
		ProgressMessage = progressMessage;
		responder = aResponder;
		call_context = context;
		
		sLoading = call_context.getString(R.string.app_loading) + " ";
		sNodes =call_context.getString(R.string.main_menu_points);
		sWays = call_context.getString(R.string.map_layer_path);
		
		   if (ShowProgress)
		   {
		        String DialogMessage = call_context.getString(R.string.main_webrequest);
		        // A caller message goes on the first line, above the generic request text.
		        if (ProgressMessage.length()>0) DialogMessage = ProgressMessage + "\n" + DialogMessage;


		        progressDialog = new ProgressDialog(context, "busy");
		        progressDialog.setMessage(DialogMessage);  
		        progressDialog.setCancelable(true);
		        progressDialog.setCanceledOnTouchOutside(false);
		        // -2 is the negative button. Pressing it only clears running and closes the
		        // dialog, so a download already in progress runs to its end, and the stop happens
		        // at the next element start or tile.
		        progressDialog.setButton(-2,call_context.getString(R.string.app_cancel),new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	running = false;
		                dialog.dismiss();
		            }
		        });
		        progressDialog.show();
		   }
	}
	

	/**
	 * Builds an Overpass XML query for the box, posts it, streams a 200 reply to osm.xml and
	 * parses it. It returns responseCode, which ParseData may change after the download.
	 */
	private Integer ProcessRequest() {

	      Double lat = pLat;
	      Double lon = pLng;  
	  	  // Earth radius in metres. radius / R is the angular half-width in radians, which is then
	  	  // turned into degrees; longitude is widened by 1/cos(lat). For 1 km at latitude 50, dLat
	  	  // is about 0.00898 and dLon about 0.01397 degrees.
	  	  int R = 6378137;
	  	  Double radius = pRad * 1000;  // convert km -> m
	  	  double dLat = radius / R;
	  	  double dLon = radius / (R * Math.cos(Math.PI * lat / 180));
	  	  dLat = dLat * 180 / Math.PI;
	  	  dLon = dLon * 180 / Math.PI;
	  	  String bbox;
	  	  // Tiles ignore the radius. The box is 0.01 degree wide in each direction, extends away
	  	  // from zero latitude and zero longitude, and gets a 0.0005-degree frame on every side.
	  	  // At latitude 50.12 it spans about 50.1195 to 50.1305.
	  	  if (TileMode)
	  	  {    		  
	  		lat = Double.parseDouble(Common.TrimLoc(lat, false));
	  		lon = Double.parseDouble(Common.TrimLoc(lon, false));	  		
		  	  dLon = 0.01;
	        double frame = 0.0005;
		  	  // The tile's file name is published through Common before the request, for other
		  	  // code to read.
		  	  Common.MapFileName_Download = Common.MapFileName(lat,lon);

		  	  bbox  = "<bbox-query";
		  	  if (lat>=0) {
		  	  bbox = bbox + " s=" + "\"" +  Double.toString(lat - frame) + "\"";
		  	  bbox = bbox + " n=" + "\"" +  Double.toString(lat + dLon + frame) + "\""; }
		  	  else
		  	  {
		  	  bbox = bbox + " s=" + "\"" +  Double.toString(lat - dLon - frame) + "\"";
		  	  bbox = bbox + " n=" + "\"" +  Double.toString(lat + frame) + "\""; }
		  	  if (lon>=0) {
		  	  bbox = bbox + " w=" + "\"" +  Double.toString(lon - frame) + "\"";
			  bbox = bbox + " e=" + "\"" +  Double.toString(lon + dLon + frame) + "\""; }
		  	  else {
		  	  bbox = bbox + " w=" + "\"" +  Double.toString(lon - dLon - frame) + "\"";
			  bbox = bbox + " e=" + "\"" +  Double.toString(lon + frame) + "\""; }
			  
		  	  bbox = bbox + "/>";
	  	  }
	  	  else
	  	  {
	  	  bbox  = "<bbox-query s=\"" +  Double.toString(lat - dLat) + "\"";
	  	  bbox = bbox + " w=" + "\"" +  Double.toString(lon - dLon) + "\"";
	  	  bbox = bbox + " n=" + "\"" +  Double.toString(lat + dLat) + "\"";
	  	  bbox = bbox + " e=" + "\"" +  Double.toString(lon + dLon) + "\"/>"; 
	  	  }	  	  
	  	  // Overpass script: a union of the nodes and ways in the box, printed with their tags.
	  	  // Recurse down then adds the nodes of those ways, even outside the box, and prints them
	  	  // too, so the member nodes of ways are available to the parser.
	  	  String data = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><osm-script>";
	  	  data = data + "<union>" ;
	  	  data = data + "<query type=\"node\">" + bbox + "</query>";
	  	  data = data + "<query type=\"way\">" + bbox + "</query>";
	  	  data = data + "</union>";
	  	  data = data + "<print mode=\"body\"/>";
	  	  data = data + "<recurse type=\"down\"/>";
	  	  data = data + "<print/></osm-script>";
	  	  
		  HttpURLConnection httpConnection = null;
		  InputStream inputStream = null;
		  FileOutputStream outputStream = null;
		 
		   	try {	
		   		URL url = new URL("http://overpass-api.de/api/interpreter");
		   		// The query is sent as a POST body, not as URL parameters, because the script is
		   		// long and contains XML markup.
		   		httpConnection = (HttpURLConnection) url.openConnection();
		   		httpConnection.setRequestMethod("POST");
		   		httpConnection.setDoInput(true);
		   		httpConnection.setDoOutput(true);
  		   		// The script goes form-encoded as the single data parameter, encoded by
  		   		// getPostDataString.
  		   		HashMap<String, String> postDataParams = new HashMap<>();
		   		postDataParams.put("data", data);
		   		OutputStream os = httpConnection.getOutputStream();
		   		BufferedWriter writer = new BufferedWriter(
		   		        new OutputStreamWriter(os, "UTF-8"));
		   		writer.write(getPostDataString(postDataParams));

		   		writer.flush();
		   		writer.close();
		   		os.close();

		   		//display what returns the POST request
		   		responseCode = httpConnection.getResponseCode();


		   		// Only a 200 response is saved and parsed. Any other status is returned unchanged,
		   		// and an IOException anywhere above becomes 400. The code is kept in the
		   		// responseCode field that onFailure reports.
		   		if (responseCode == 200) {
		   			inputStream = httpConnection.getInputStream();
		   			String TempFile = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DotWalker/osm.xml";
		   			outputStream = new FileOutputStream(TempFile);

		   		     int Allread=0;
		   		    byte[] buffer = new byte[1024];
		   			// Copies the reply in 1 KB chunks until read returns -1 at the end of the
		   			// stream, or 0; Allread is used only for the log line.
		   			while (true)
		   			{
		   		        int bytesRead = inputStream.read(buffer);
		   				if  (bytesRead <=0) {Log.e("osm","Allread:: " + Integer.toString(Allread)); break;}   				
		   		        Allread += bytesRead;
		   		        outputStream.write(buffer, 0, bytesRead);
		   			}
		   			outputStream.close();
		   			inputStream.close();
		   			httpConnection.disconnect();
		   			// ParseData reads the file just written, not the stream, so the whole reply is
		   			// on disk before parsing starts.
		   			ParseData();
		   		}
		   	} catch (IOException e) {
		   		responseCode = 400;
		   	} finally {
		   		// Streams already closed on the success path are closed again here; a second close
		   		// on these streams has no effect.
		   		try { if (outputStream != null) outputStream.close(); } catch (IOException e) {}
		   		try { if (inputStream != null) inputStream.close(); } catch (IOException e) {}
		   		if (httpConnection != null) httpConnection.disconnect();
		   	}
		   return responseCode;
	}
	
	/**
	 * Joins the entries as key=value pairs separated by &, each side URL-encoded as UTF-8; with
	 * one entry no & appears. HashMap order decides the order of several pairs.
	 */
	private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
	    StringBuilder result = new StringBuilder();
	    boolean first = true;
	    for(Map.Entry<String, String> entry : params.entrySet()){
	        if (first)
	            first = false;
	        else
	            result.append("&");

	        result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
	        result.append("=");
	        result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
	    }

	    return result.toString();
	}
	
	
	/**
	 * Even-odd ray test: every polygon edge that crosses the horizontal line through yt on the
	 * positive side of xt flips c, so the result is 1 inside and 0 outside. Edges with equal y are
	 * skipped by the strict comparison, which avoids dividing by zero. For the square
	 * (0,0),(0,1),(1,1),(1,0) and the point (0.5,0.5), only the edge from (1,1) to (1,0) is
	 * counted, so the result is 1.
	 */
	private Integer InPoly(Integer n, List<Double> x, List<Double> y, Double xt, Double yt)
	{
		int c = 0;
		int j = n-1;
		for (int i =0; i< n; i++)
		{
			if (
				(((y.get(i) <= yt) && (yt < y.get(j))) || ((y.get(j) <= yt) && (yt < y.get(i)))) &&
				(xt - x.get(i) < (x.get(j) - x.get(i)) * (yt - y.get(i)) / (y.get(j) - y.get(i)))
				) {c = c^1;}
			j = i;
		}
		return c;
		
	}
	
	/**
	 * Joins two parts with ", ", dropping empty parts: ("A","B") gives "A, B", ("","B") gives "B"
	 * and ("A","") gives "A".
	 */
	private String AppendTitle(String s1, String s2){
		if (s1.length()>0) { if (s2.length()>0) s1 = s1 + ", " + s2;} else { s1 = s2; }
		return s1;
	}

	/**
	 * Same as AppendTitle but joins with a single space, for example street "Elm" and number "5"
	 * give "Elm 5".
	 */
	private String AppendTitleSpace(String s1, String s2){
		if (s1.length()>0) { if (s2.length()>0) s1 = s1 + " " + s2;} else { s1 = s2; }
		return s1;
	}	

	/**
	 * Behaves exactly like AppendTitle; used for descriptions built from opening hours, phone and
	 * website.
	 */
	private String AppendTitleComma(String s1, String s2){
		if (s1.length()>0) { if (s2.length()>0) s1 = s1 + ", " + s2;} else { s1 = s2; }
		return s1;
	}
	
	
	/**
	 * Clears the shared point lists, SAX-parses osm.xml with a handler that fills them, then
	 * saves. Both cancel and out-of-memory abort the parse through MySAXTerminatorException. The
	 * catch then sets responseCode to -5 when running is false and 400 otherwise, and returns
	 * before anything is saved.
	 */
	private void ParseData(){
		ViewCnt =0;
		Point_Titles.clear();
		Point_Desc.clear();
		Point_Lat.clear();
		Point_Lng.clear();
		Point_ID.clear();
		Point_Class.clear();
		Point_Branch.clear();	
		Point_Intersection.clear();
		Point_Ints_Titles.clear();
		
		    try {
		         SAXParserFactory spf = SAXParserFactory.newInstance();
		         SAXParser sp = spf.newSAXParser();
		         DefaultHandler dh = new DefaultHandler() {

		           // external entities are never loaded
		           @Override
		           public InputSource resolveEntity(String publicId, String systemId) {
		        	   return new InputSource(new StringReader(""));
		           }
		       
		           @Override
		           public void startElement(String uri, String localName, String qName,
		              Attributes attributes) throws SAXException {

		        	   // Checked at every element start, so a cancel takes effect at the next
		        	   // element of the reply.
		        	   if (!running) {		        		   
			            	 throw new MySAXTerminatorException();
			             }

		        	   CurrentTagName = localName;
		        	   try{
		        	   // Every node gets one empty entry in each descriptive list now, and
		        	   // endElement later fills the last entry from the collected tags.
		        	   if (CurrentTagName.equals(STR_NODE))
		        	   {

		        		 try{		        	   
		        		   isWayTag = false;
		        		   isNodeTag = true;		      
		        		   Point_Titles.add("");
		        		   Point_Desc.add("");
		        		   Point_Class.add("");
		        		   Point_Branch.add("");
		        		   Point_Intersection.add(0);
		        		   Point_Ints_Titles.add("");
		        		   k_list.clear();
		        		   v_list.clear();
		        		   // Only id, lat and lon are kept; a node missing one of them would leave
		        		   // ID, Lat or Lng shorter than the other lists.
		        		   for (int i=0; i < attributes.getLength(); i++)
			        	   {
			        		   String k = attributes.getLocalName(i).toString();
			        		   if (k.equals("id")){
			        			   Point_ID.add(attributes.getValue(i).toString());
			        		   } 
			        		   else if (k.equals("lat"))
			        		   {
			        			   Point_Lat.add(attributes.getValue(i).toString());
			        		   }
			        		   else if (k.equals("lon"))
			        		   {
			        			   Point_Lng.add(attributes.getValue(i).toString());
			        		   }
			        	   }
		        		 }
		        		 catch (OutOfMemoryError e)
						   {
							 // Running out of memory on a large reply is turned into the
							 // terminator exception, so parsing stops and ParseData reports 400.
							 throw new MySAXTerminatorException();
						   }

		        	   }
		        	   else
		        	   if (CurrentTagName.equals(STR_WAY))
		        	   {         
		        		   // Resets the tag and node-reference buffers for the new way; the flags
		        		   // tell the nd branch to collect references.
		        		   isWayTag = true;
		        		   isNodeTag = false;
		        		   k_list.clear();
		        		   v_list.clear();
		        		   nd_list.clear();
		        	   }
		        	   else
		        	   if (CurrentTagName.equals(STR_TAG))
		        	   {
		        		   // Each tag element adds its k and v to the two lists, which keeps them
		        		   // paired when every tag carries both attributes.
		        		   for (int i=0; i < attributes.getLength(); i++)
			        	   {
			        		   String k = attributes.getLocalName(i).toString();
			        		   if (k.contentEquals("k")) { k_list.add(attributes.getValue(i).toString()); }
			        		   if (k.contentEquals("v")) { v_list.add(attributes.getValue(i).toString()); }
			        	   }
		        	   }
		        	   else
		        	   if (isWayTag && CurrentTagName.equals(STR_ND))
		        	   {
		        		   for (int i=0; i < attributes.getLength(); i++)
			        	   {
			        		   String k = attributes.getLocalName(i).toString();
			        		   if (k.contentEquals("ref")) nd_list.add(attributes.getValue(i).toString());
			        	   }
		        	   }
		           
		           } 
		           catch (OutOfMemoryError e)
				   {
					 throw new MySAXTerminatorException();
				   }
		           
		           }
		           
		           
		           // Fills LeisureMap on its first call, then maps a leisure value to its
		           // localized label. Unknown values are returned unchanged, so for example
		           // "garden" stays "garden".
		           private String GetLeisureTitle(String osKey)
		           {
		        		if (LeisureMap.size()==0){
			        						LeisureMap.put("nature_reserve",call_context.getString(R.string.osm_leisure_nature_reserve));
			        						LeisureMap.put("pitch",call_context.getString(R.string.osm_leisure_pitch));
			        						LeisureMap.put("playground",call_context.getString(R.string.osm_leisure_playground));
			        						LeisureMap.put("fitness_centre",call_context.getString(R.string.osm_leisure_fitness_centre));
			        						LeisureMap.put("fitness_station",call_context.getString(R.string.osm_leisure_fitness_centre));
			        						LeisureMap.put("sports_centre",call_context.getString(R.string.osm_leisure_sports_centre));
			        						LeisureMap.put("leisure_stadium",call_context.getString(R.string.osm_leisure_stadium));
			        						LeisureMap.put("park","park");
		        						}

		        		if (LeisureMap.containsKey(osKey))
	 	 	    		   osKey = LeisureMap.get(osKey);
		        		return osKey;
		           }

		           // Fills AmenityMap on its first call, then maps an amenity value to its
		           // localized label; values with no entry are returned unchanged and show as
		           // their raw tag text.
		           private String GetAmenityTitle(String osKey)
		           {
		        		if (AmenityMap.size()==0){
								AmenityMap.put("bar",call_context.getString(R.string.osm_amenity_Bar));
								AmenityMap.put("pub",call_context.getString(R.string.osm_amenity_pub));
			        			AmenityMap.put("bbq",call_context.getString(R.string.osm_amenity_bbq));
			        			AmenityMap.put("cafe",call_context.getString(R.string.osm_amenity_cafe));
			        			AmenityMap.put("drinking_water",call_context.getString(R.string.osm_amenity_drinking_water));
			        			AmenityMap.put("fast_food",call_context.getString(R.string.osm_amenity_fastfood));
			        			AmenityMap.put("ice_cream",call_context.getString(R.string.osm_amenity_ice_cream));
			        			AmenityMap.put("restaurant",call_context.getString(R.string.osm_amenity_restaurant));
			        			AmenityMap.put("college",call_context.getString(R.string.osm_amenity_college));
			        			AmenityMap.put("kindergarten",call_context.getString(R.string.osm_amenity_kindergarten));
			        			AmenityMap.put("library",call_context.getString(R.string.osm_amenity_library));
			        			AmenityMap.put("school",call_context.getString(R.string.osm_amenity_school));
			        			AmenityMap.put("university",call_context.getString(R.string.osm_amenity_university));
			        			AmenityMap.put("bicycle_parking",call_context.getString(R.string.osm_amenity_bicycle_parking));
			        			AmenityMap.put("bicycle_rental",call_context.getString(R.string.osm_amenity_bicycle_rental));
			        			AmenityMap.put("bus_station",call_context.getString(R.string.osm_bus_stop));
			        			AmenityMap.put("car_wash",call_context.getString(R.string.osm_amenity_car_wash));
			        			AmenityMap.put("fuel",call_context.getString(R.string.osm_amenity_fuel));
			        			AmenityMap.put("parking",call_context.getString(R.string.osm_amenity_parking));
			        			AmenityMap.put("parking_space",call_context.getString(R.string.osm_amenity_parking_place));
			        			AmenityMap.put("taxi",call_context.getString(R.string.osm_amenity_taxi));
			        			AmenityMap.put("atm",call_context.getString(R.string.osm_amenity_atm));
			        			AmenityMap.put("bank",call_context.getString(R.string.osm_amenity_bank));
			        			AmenityMap.put("bureau_de_change",call_context.getString(R.string.osm_amenity_bureau_de_change));
			        			AmenityMap.put("clinic",call_context.getString(R.string.osm_amenity_clinic));
			        			AmenityMap.put("dentist",call_context.getString(R.string.osm_amenity_dentist));
			        			AmenityMap.put("doctors",call_context.getString(R.string.osm_amenity_doctors));
			        			AmenityMap.put("hospital",call_context.getString(R.string.osm_amenity_hospital));
			        			AmenityMap.put("nursing_home",call_context.getString(R.string.osm_amenity_nursing_home));
			        			AmenityMap.put("pharmacy",call_context.getString(R.string.osm_amenity_pharmacy));
			        			AmenityMap.put("social_facility",call_context.getString(R.string.osm_amenity_social_facility));	
			        			AmenityMap.put("veterinary",call_context.getString(R.string.osm_amenity_veterinary));
			        			AmenityMap.put("cinema",call_context.getString(R.string.osm_amenity_cinema));
			        			AmenityMap.put("community_centre",call_context.getString(R.string.osm_amenity_community_centre));
			        			AmenityMap.put("fountain",call_context.getString(R.string.osm_amenity_fountain));	
			        			AmenityMap.put("gambling","gambling");	
			        			AmenityMap.put("nightclub",call_context.getString(R.string.osm_amenity_nightclub));
			        			AmenityMap.put("planetarium","planetarium");	
			        			AmenityMap.put("social_centre","social centre");	
			        			AmenityMap.put("stripclub","stripclub");	
			        			AmenityMap.put("studio","studio");	
			        			AmenityMap.put("theatre",call_context.getString(R.string.osm_amenity_theatre));
			        			AmenityMap.put("animal_boarding",call_context.getString(R.string.osm_amenity_animal_boarding));	
			        			AmenityMap.put("animal_shelter",call_context.getString(R.string.osm_amenity_animal_shelter));	
			        			AmenityMap.put("clock",call_context.getString(R.string.osm_amenity_clock));
			        			AmenityMap.put("courthouse",call_context.getString(R.string.osm_amenity_courthouse));
			        			AmenityMap.put("crematorium",call_context.getString(R.string.osm_amenity_crematorium));
			        			AmenityMap.put("embassy",call_context.getString(R.string.osm_amenity_embassy));
			        			AmenityMap.put("fire_station",call_context.getString(R.string.osm_amenity_fire_station));
			        			AmenityMap.put("grave_yard",call_context.getString(R.string.osm_amenity_grave_yard));
			        			AmenityMap.put("gym",call_context.getString(R.string.osm_amenity_gym));
			        			AmenityMap.put("marketplace",call_context.getString(R.string.osm_amenity_marketplace));
			        			AmenityMap.put("place_of_worship",call_context.getString(R.string.osm_amenity_place_of_worship));
			        			AmenityMap.put("police",call_context.getString(R.string.osm_amenity_police));
			        			AmenityMap.put("post_box",call_context.getString(R.string.osm_amenity_post_box));
			        			AmenityMap.put("post_office",call_context.getString(R.string.osm_amenity_post_office));
			        			AmenityMap.put("prison",call_context.getString(R.string.osm_amenity_prison));
			        			AmenityMap.put("shelter",call_context.getString(R.string.osm_amenity_shelter));
			        			AmenityMap.put("telephone",call_context.getString(R.string.osm_amenity_telephone));
			        			AmenityMap.put("toilets",call_context.getString(R.string.osm_amenity_toilets));
			        			AmenityMap.put("vending_machine",call_context.getString(R.string.osm_amenity_vending_machine));
			        			AmenityMap.put("waste_basket",call_context.getString(R.string.osm_amenity_waste_basket));
			        			AmenityMap.put("waste_disposal",call_context.getString(R.string.osm_amenity_waste_disposal));	
			        			AmenityMap.put("watering_place",call_context.getString(R.string.osm_amenity_watering_place));
			        			AmenityMap.put("water_point",call_context.getString(R.string.osm_amenity_watering_place));
			        			AmenityMap.put("bench",call_context.getString(R.string.osm_amenity_bench));
			        			AmenityMap.put("townhall",call_context.getString(R.string.osm_amenity_townhall));
			        			AmenityMap.put("recycling",call_context.getString(R.string.osm_amenity_recycling));
			        			AmenityMap.put("bus_station",call_context.getString(R.string.osm_amenity_bus_station));
			        			AmenityMap.put("parking_entrance",call_context.getString(R.string.osm_amenity_parking_entrance));
			        			AmenityMap.put("crossing_island",call_context.getString(R.string.osm_amenity_crossing_island));
			        			AmenityMap.put("crossing_uncontrolled",call_context.getString(R.string.osm_amenity_crossing_uncontrolled));
			        			AmenityMap.put("supermarket",call_context.getString(R.string.osm_amenity_supermarket));
			        			AmenityMap.put("ferry_terminal",call_context.getString(R.string.osm_amenity_ferry_terminal));
			        			AmenityMap.put("photograph",call_context.getString(R.string.osm_amenity_photograph));
			        			AmenityMap.put("aqua",call_context.getString(R.string.osm_amenity_aqua));
	        					}		        		
		        		if (AmenityMap.containsKey(osKey))
			        		osKey = AmenityMap.get(osKey);
		        		return osKey;
		           }
		           
		           
		           @Override
		           public void endElement(String uri, String localName, String qName)
		              throws SAXException {
		    
		        	   // Node and way ends do the real work, because only then have all their tag
		        	   // and nd children been collected.
		        	   CurrentTagName = localName;
		        	   
		        	   if (CurrentTagName.equals(STR_NODE)) {

		        		try{   
		         		   // The progress text is updated for every node, so a large reply sends
		         		   // many UI updates.
		         		   NodeCnt = NodeCnt + 1;
		         		   sProgress =  JobMessage + "\n" + sNodes + " " + Integer.toString(NodeCnt);
				    		   publishProgress();
				    		   
			        	   int i = 0;
			        	   String pTitle = "";
			        	   String pStreet = "";
			        	   String pNumber = "";
			        	   String pPlace = "";
			        	   String pTitle_Ext = "";    		      	   
			        	   String pDesc = "";    			   
			        	   String Address_Place = "";   			   
		        		   String AmenityTitle = "";
		        		   
			    		   // Reads the tags in pairs; v_list must be at least as long as k_list,
			    		   // or get throws and parsing ends with 400.
			    		   for (i =0; i < k_list.size(); i++)
			        	   {        		   
			    			   String Key = k_list.get(i).toString();
			        		   String Val = v_list.get(i).toString();  

			        		   
			        		   
				        	   // Several name tags would be joined with ", ", but normally there
				        	   // is one.
				        	   if (Key.contentEquals("name")){
				        		   pTitle = AppendTitle(pTitle, Val);}
				        	   else if (Key.contentEquals("amenity")){ 
				        		   // AmenityTitle also marks the point as a place, which stops the
				        		   // address step below from classing it as residence.
				        		   AmenityTitle = GetAmenityTitle(Val);
				        		   pTitle_Ext = AppendTitle(pTitle_Ext, AmenityTitle); 
				        		   }
				        	        		   
			        		   else if (Key.contentEquals("addr:street"))
			        			   {pStreet = Val;}
			        		   else if (Key.contentEquals("addr:streetnumber") || Key.contentEquals("addr:housenumber"))
			        			   {pNumber = Val;}
			        		   else if (Key.contentEquals("is_in"))
			        			   {pPlace = Val;}
			        		   else if (Key.contentEquals("addr:place"))
		        			   {Address_Place = Val;}

			        		   
			        		   else if (Key.contentEquals("leisure"))
			        		   {
			        			   pTitle_Ext = AppendTitle(pTitle_Ext, GetLeisureTitle(Val));
			        			}
			        		   
			        		   else 
				        	   if (Key.contentEquals("shop")){
				        		   // The literal "shop" is set only so that AmenityTitle is
				        		   // non-empty; the title part comes from GetShopType.
				        		   AmenityTitle = "shop";			        		    
				        		   pTitle_Ext = AppendTitle(pTitle_Ext, GetShopType(Val));		        		 
				        		   }
			        		   
			        		   else 
				        	   if (Key.contentEquals("tourism")){
				        		   // Only tourism values containing "hotel" add a title part;
				        		   // other tourism values only prevent the residence class.
				        		   AmenityTitle = "tourism"; 		        		   
				        		   if (Val.contains("hotel")) pTitle_Ext = AppendTitle(pTitle_Ext, Val);
				        	   }
			        		   else
				        	   if (Key.contentEquals("crossing")){
				        		   if (Val.contains("uncontrolled"))
				        			   pTitle_Ext = AppendTitle(pTitle_Ext,call_context.getString(R.string.osm_amenity_crossing_uncontrolled)); 
				        		   else if (Val.contains("zebra")) 
				        			   pTitle_Ext = AppendTitle(pTitle_Ext,call_context.getString(R.string.osm_amenity_crossing_uncontrolled));
				        		   else if (Val.contains("unmarked")) 
				        			   pTitle_Ext = AppendTitle(pTitle_Ext,call_context.getString(R.string.osm_amenity_crossing_unmarked));
				        		   else if (Val.contains("signal")) 
				        			   pTitle_Ext = AppendTitle(pTitle_Ext,call_context.getString(R.string.osm_crossing_traffic_signals));
				        		   else 
				        		   {pTitle_Ext = AppendTitle(pTitle_Ext,Key);
				        		    pTitle_Ext = AppendTitle(pTitle_Ext,Val);}		      		   			        		   
				        	   }

			        		   else 
				        	   if (Key.contentEquals("railway")){
		        				   if (Val.contentEquals("tram_stop")) 
		        					   {pTitle_Ext = AppendTitle(pTitle_Ext,call_context.getString(R.string.osm_tram_stop));}
		        				   if (Val.contentEquals("crossing")) 
		        					   {}
		        				   // Any railway or highway tag marks the last node as transport,
		        				   // whatever its value; the value only decides whether a stop
		        				   // label is added.
		        				   Point_Class.set(Point_Class.size()-1,"transport");		        				   
			        		   }
		        				
			        		   else 
				        	   if (Key.contentEquals("highway")){
		        					if (Val.contentEquals("bus_stop")) 
		        						 pTitle_Ext = AppendTitle(pTitle_Ext,call_context.getString(R.string.osm_bus_stop));
		        				   Point_Class.set(Point_Class.size()-1,"transport");		        				   
			        		   }
			        		   
				        	   else if (Key.contentEquals("opening_hours")){
			        			   pDesc = AppendTitleComma(pDesc, Val);}
				        	   else if (Key.contentEquals("phone")){
			        			   pDesc = AppendTitleComma(pDesc, Val);}
				        	   else if (Key.contentEquals("website")){
			        			   pDesc = AppendTitleComma(pDesc, Val);}
			        	   
			        	   }
			    		   
			    		  // A house number turns the address into a title. Example: name "Luna",
			    		  // amenity cafe, street "Elm", number "5" give pTitle "Luna, Elm 5", and
			    		  // the final title is the cafe label followed by ", Luna, Elm 5". Without
			    		  // a street, number and is_in place are joined by a space instead.
			    		  if (pNumber.length() > 0){
			    			  
			    			  if (AmenityTitle.length() ==0)  Point_Class.set(Point_Class.size()-1,STR_RESIDENCE);			    			  
			    			  
			    			  if (pStreet.length()>0){ 
			    			  pTitle = AppendTitle(pTitle, pStreet);  
		    				  pTitle = AppendTitleSpace(pTitle, pNumber);
			    			  }
			    			  else{
			    				  pTitle = AppendTitle(pTitle, pNumber);
			    				  pTitle = AppendTitleSpace(pTitle, pPlace);
			    			  }
			    			  pTitle = AppendTitle(pTitle, Address_Place);
			    		  }
			   		   
			    		   // Type labels come first and the name and address follow, so a title
			    		   // reads from type to detail.
			    		   pTitle = AppendTitle(pTitle_Ext, pTitle);
			        		    
			        	   if (pTitle.length()>0){
			        		// Semicolons become spaces because the saved data separates fields
			        		// with ";".
			        		if (pTitle.contains(";")){
			        			pTitle = pTitle.replace(";", " "); 
			        			}  
			        		Point_Titles.set(Point_Titles.size()-1,pTitle);
			        		  
			        		   
			        		   }

			        	   if (pDesc.length()>0){
					        if (pDesc.contains(";")){
					        	pDesc = pDesc.replace(";", " "); 
					        	}  			        	   
			        	   Point_Desc.set(Point_Titles.size()-1,pDesc);}

		        		} 
		        	    catch (OutOfMemoryError e)
					   {
						    throw new MySAXTerminatorException();
					   }
		        	   }
		        	   else 
		        	   if (CurrentTagName.equals(STR_WAY)) {
		        		   
		        		   // A way's members are looked up among the nodes parsed so far, which
		        		   // relies on Overpass printing nodes before ways.
		        		   WayCnt = WayCnt + 1;
		        		   
			    		   sProgress = JobMessage + "\n" + sWays + " " + Integer.toString(WayCnt);
			    	       publishProgress();
		        		
			    	       String Way_Name = "";
			        	   String Way_Type = "";
			        	   String Way_Cat = "";             //save pDesc
			        	   String AddressStreet ="";          
			        	   String AddressNumber ="";
			        	   String AddressPlace ="";
			        	   boolean hasAddress = false;
			        	   String StructureDetails = "";    //save pDesc
			        	   
			        	   int Way_RefNode = -1;
			        	   boolean IsStructure = false;		        		   
			        	   		
				        	   for (int i =0; i < k_list.size(); i++)
				        	   {
				        		   String Key = k_list.get(i);
				        		   String Val = v_list.get(i);

				        		   // An amenity, leisure, building or shop tag makes the way a
				        		   // structure, such as a building or area, rather than a street;
				        		   // only amenity and shop give it a type label.
				        		   if (Key.contentEquals("amenity") || Key.contentEquals("leisure") || Key.contentEquals("building"))
				        		   {
				        			   Way_Cat = Val;      
				        			   IsStructure = true;
				        			   if (Key.contentEquals("amenity"))
				        			   {        			
				        				   Way_Type = GetAmenityTitle(Val);
				        			   }        			
				        		   }
				        		   else
					        	   if (Key.contentEquals("name"))
					        	   {
					        		   Way_Name = Val;       
					        		   if (Way_Name.contains(";")) Way_Name = Way_Name.replace(";", "_"); 
					        	   }         		            		   
				        		   else
					        	   if (Key.contentEquals("shop")){
					        		   Way_Cat = Val;   
					        		   IsStructure = true;
					        		   Way_Type = GetShopType(Val);
				        		   }
				        		   else
					        	   if (Key.contentEquals("opening_hours")){
					        		   StructureDetails = AppendTitleComma(StructureDetails, Val);}
					        	   else if (Key.contentEquals("phone")){
					        		   StructureDetails = AppendTitleComma(StructureDetails, Val);}
					        	   else if (Key.contentEquals("website")){
					        		   StructureDetails = AppendTitleComma(StructureDetails, Val);}
				        		   
				        		   else if (Key.contains("addr:")){
				        			   // Each address part keeps a trailing space so that the
				        			   // parts can be concatenated directly, for example "Elm " +
				        			   // "5 " + "Town ".
				        			   if (Key.contains(":housenumber"))  AddressNumber = Val + " ";
				        			   if (Key.contains(":street"))  AddressStreet = Val + " ";
				        			   if (Key.contains(":city"))  AddressPlace = Val + " ";
				        			   hasAddress = true;
				        			   }
				        	   }
				        	   
				        	   if (!IsStructure)  //add to branch
				    		   {     
				        		   // Only named ways link nodes. Each reference is found by a
				        		   // linear search over Point_ID, so the cost grows with way
				        		   // length times node count.
				        		   if (Way_Name.length()>0)
				        		   {
							        	   String PrevNodeName = "";
							        	   String PrevNodeLat = "";
							        	   String PrevNodeLng = "";
							        	   int PrevIndex = -1;
							        	   
				        		   		   for (int k = 0; k < nd_list.size(); k++)
				        		   		   {        		   
				        		   			   String ndRef = nd_list.get(k);
				        		   			   for (int n=0; n < Point_ID.size(); n++)
				        		   			   {        		        		   				
				        		                 if (Point_ID.get(n).contentEquals(ndRef))
			                      			  	{
				        		                	if (Way_RefNode==-1){
				        		                		Way_RefNode = n;
				        		                	}
			
				        		                	// Example: a node shared by "Main St" and "Oak Ave".
				        		                	// The first way sets the count to 1 and stores "Main
				        		                	// St". The second way makes it 2, and since "Main
				        		                	// St" does not contain "Oak Ave", the title becomes
				        		                	// "Main St, Oak Ave" and the class becomes
				        		                	// intersection.
				        		                	int IntersectionCount = Point_Intersection.get(n);		        		                	
				        		                	IntersectionCount++;
				        		                	
				        		                	if (IntersectionCount == 1){        		                		
				        		                		Point_Ints_Titles.set(n,Way_Name); }
				        		                	else if (IntersectionCount == 2) { 
				        		                		String IntersectionTitle = Point_Ints_Titles.get(n);
				        		                		String PointTitle = Point_Titles.get(n);
				        		                		if (!IntersectionTitle.contains(Way_Name))
				        		                		{
				        		                		PointTitle = AppendTitle(PointTitle, IntersectionTitle);
										   
				        		                		if (!PointTitle.contains(Way_Name)){
						        		  	        		   PointTitle = AppendTitle(PointTitle, Way_Name);
				        		                		}
				        		                		Point_Titles.set(n,PointTitle);
				        		                		Point_Class.set(n,"intersection"); 
				        		                		}
				        		                		else
				        		                		{
				        		                			// Two pieces of the same street meeting at a node
				        		                			// are not an intersection, so the count goes back to
				        		                			// 1 and the name is kept.
				        		                			IntersectionCount--;
				        		                			Point_Ints_Titles.set(n,Way_Name);	
				        		                			}
				        		                		}
				        		                	else
				        		                	{
				        		                		String PointTitle = Point_Titles.get(n);
				        		                		if (!PointTitle.contains(Way_Name)){
				        		                			PointTitle = AppendTitle(PointTitle, Way_Name);
				        		                			Point_Titles.set(n, PointTitle);
				        		                			}
				        		                		
				        		                	}
				        		                	
				        		                	Point_Intersection.set(n, IntersectionCount);	
				        		                	
				        		                	// Consecutive matched nodes of the way are linked
				        		                	// both ways: this node gets the previous node's
				        		                	// entry, and the previous node gets this node's name
				        		                	// and position. A node in the middle of a street
				        		                	// therefore ends up with two view entries.
				        		                	if (PrevNodeName.length()>0){
				        		                		Point_Branch.set(n, Point_Branch.get(n).toString() + PrevNodeName + ";" + PrevNodeLat + ";" + PrevNodeLng + ";" );
				        		                	}

					        		               if (PrevIndex > -1){
						        		               Point_Branch.set(PrevIndex, Point_Branch.get(PrevIndex).toString() + Way_Name + ";" + Point_Lat.get(n) + ";" + Point_Lng.get(n) + ";" );
						        		               }
		
				        		                	PrevNodeName = Way_Name;
				        		                	PrevNodeLat  = Point_Lat.get(n);
				        		                	PrevNodeLng  = Point_Lng.get(n);
				        		                	PrevIndex = n;
				        		                	
				        		                	// Only the first node with a matching id is used.
				        		                	break;
				        		                	}
				        		   			   }
				        		   		   }
				        		   
				        		   }
				    		   }
				        	   else //merge the area into the nearest titled point or add it as a new point
				        	   { 
				        		   // Areas need both a name and a category value. Their member
				        		   // nodes give the polygon (latitudes in xw, longitudes in yw)
				        		   // and the sums for the centroid.
				        		   if (Way_Name.length()>0 && (Way_Cat.length()>0)){
				        		   
					        		   double LatSum = 0;
					        		   double LngSum = 0;
									   Double PtWayLat, PtWayLng;
									   int PtSum = 0;
									   List<Integer> PtIndexes = new ArrayList<Integer>();
		        		   		   		List<Double> xw = new ArrayList<Double>();
					        		    List<Double> yw = new ArrayList<Double>();
		        		   		   for (int k = 0; k < nd_list.size();k++)
		        		   		   {      		      		   			   
		        		   			   for (int n=0; n < Point_ID.size(); n++)
		        		   			   {        		   				
		        		                 if (Point_ID.get(n).contentEquals( nd_list.get(k)))
	                      			  	{				        		                  
		        		                  PtWayLat = Double.parseDouble(Point_Lat.get(n));
		        		                  PtWayLng = Double.parseDouble(Point_Lng.get(n));
		        		                  xw.add(PtWayLat);
		        		                  yw.add(PtWayLng);
		        		                  LatSum += PtWayLat;
		        		                  LngSum += PtWayLng;
		        		                  PtSum++;
		        		                  PtIndexes.add(n);
		        		                  break;
		        		                 }
		        		   			   }
		        		   		   }
		        		   		   // The centroid is the plain mean of the member coordinates; a
		        		   		   // closed way counts its repeated first node twice.
		        		   		   Double CenterLat = LatSum / PtSum;
		        		   		   Double CenterLng = LngSum / PtSum;
		        		   		   // Finds the point closest to the centroid by Common.Distance
		        		   		   // over every point parsed so far, starting from a distance of
		        		   		   // 1000000.0.
		        		   		   Double Dist_Ref = 1000000.0;
		        		   		   int PtRef = 0;
		        		   		   for (int n=0; n < Point_ID.size(); n++)
		        		   		   {
			        		                  PtWayLat = Double.parseDouble(Point_Lat.get(n));
			        		                  PtWayLng = Double.parseDouble(Point_Lng.get(n)); 
		        		                	  	Double Dist = Common.Distance(CenterLat, CenterLng, PtWayLat, PtWayLng);
		        		                	  	if (Dist < Dist_Ref) {Dist_Ref = Dist; PtRef = n;}
		        		           }
		        		   		  // The nearest point is merged only if it lies inside the area's
		        		   		  // polygon and already has a title; otherwise the area becomes a
		        		   		  // point of its own.
		        		   		  int Poly = InPoly(PtIndexes.size(),xw, yw, Double.parseDouble( Point_Lat.get(PtRef)), Double.parseDouble( Point_Lng.get(PtRef)));
		        		   		  if (Poly == 1 && Point_Titles.get(PtRef).length() > 0){
		        		              String MergedTitle = Point_Titles.get(PtRef);
		        		              // The area name goes in front, for example "Town Hall, Elm
		        		              // 5". A residence class is cleared because the address now
		        		              // belongs to a named building.
		        		              MergedTitle = AppendTitle(Way_Name,MergedTitle);
		        		              Point_Titles.set(PtRef,MergedTitle);

		        		              if (Point_Class.get(PtRef).equals("residence")) Point_Class.set(PtRef,"");}		   
		        		   		  else {
		        		   			   // New point at the centroid, titled type then name, for
		        		   			   // example the school label followed by ", Park School".
		        		   			   Way_Name = AppendTitle(Way_Type, Way_Name);	      	
		        		   			   Point_Titles.add(Way_Name);
		        		   			   
		        		   			   // The category value "yes", as in building=yes, carries no
		        		   			   // meaning, so it is dropped from the description.
		        		   			   if (Way_Cat.equals("yes")) Way_Cat="";
		        		   			   
		        		   			   if (hasAddress)
		        		   			   {
		        		   				   // With an address, the description becomes street,
		        		   				   // number and city, and the class becomes residence.
		        		   				   Way_Cat=""; 
		        		   				   Point_Class.add(STR_RESIDENCE);
		        		   				   Way_Cat = Way_Cat + AddressStreet;
		        		   				   Way_Cat = Way_Cat + AddressNumber;
		        		   				   Way_Cat = Way_Cat + AddressPlace;} 
		        		   			   else Point_Class.add("");
		        		   			   
		        		   			   if (Way_Cat.length() > 0 && (StructureDetails.length() > 0)) Way_Cat = Way_Cat + ", ";
		        		   			   Way_Cat = Way_Cat + StructureDetails;  
		        		   			   if (Way_Cat.contains(";")) Way_Cat = Way_Cat.replace(";", " "); 

		        		   			   Point_Desc.add(Way_Cat);
		        		   			   
		        		   				// The centroid is written in the same text form as node
		        		   				// coordinates, with a dot as decimal separator.
		        		   				String s = nf.format(LatSum / PtSum);
		        		   				Point_Lat.add(s.replace(",", "."));
		        		   				s = nf.format(LngSum / PtSum);
		        		   				Point_Lng.add(s.replace(",", "."));		        		   	
		        		   				// An empty id means that later ways cannot match this
		        		   				// point as a member node.
		        		   				Point_ID.add("");   
		        		   				Point_Branch.add("");
		        		   		   		}
				        		   }	    
				        	   }
				        	   isWayTag = false;
		        	   } 
		           }
				   
		         };
			
			    // The parser reads the file that ProcessRequest just wrote, decoded as UTF-8.
			    Common.CheckDataFolder();
				File file = new File(Environment.getExternalStorageDirectory() + "/DotWalker/osm.xml");
				InputStream inputStream = new FileInputStream(file);
				Reader reader = new InputStreamReader(inputStream,"UTF-8");  
				InputSource is = new InputSource(reader);
				is.setEncoding("UTF-8");    
		        sp.parse(is, dh);

		        // A parse that finishes while running is false still counts as cancelled, and
		        // nothing is saved.
		        if (!running) {
		            responseCode = -5;
		            return;
		        }
		        
		      } catch (Exception e) {
		            System.out.println("XML Pasing Exception = " + e);
		            responseCode = running ? 400 : -5;
		            return;
	          }
		    
		    Log.e("ParseOSM", "Pass OK");
		    

		try{
		
		sProgress = JobMessage + "\n" + call_context.getString(R.string.app_saving);
	    publishProgress();
		
		// Save errors are only logged, so responseCode stays 200 and the listener is told the
		// request succeeded.
		if (DataTitle.length()>0) {SaveData();}
		else AddToData();
		}
		catch (Exception e) {Log.e("ParseOSM",e.getLocalizedMessage());}
	}
	
	
	/**
	 * Writes every titled point to route.dat in a folder named after DataTitle, under the tile
	 * folder in tile mode and the database folder otherwise. Each point is followed by one view
	 * line per neighbour.
	 */
	private String SaveData() throws Exception
	{
	    String Message = "";
	    
		if (TileMode) {
			DataPath = Environment.getExternalStorageDirectory() + "/DotWalker/_map_tiles"; 
			// The parent tile folder is created first, because mkdir creates only the last path
			// element.
			try {(new File(DataPath)).mkdir();} catch (Exception ex) {} 
			DataPath = Environment.getExternalStorageDirectory() + "/DotWalker/_map_tiles/" + DataTitle; 
		}
		else
		{
			 DataPath = Environment.getExternalStorageDirectory() + "/DotWalker/_database/" + DataTitle;}

			try{(new File(DataPath)).mkdir();} catch (Exception ex) {} 

	    
		
		DataFile = DataPath + "/route.dat";
		
	    File file = new File(DataFile);
	    // Creating the file beforehand is not required, since the FileOutputStream below creates
	    // it anyway.
	    if(!file.exists())
	    {  	   	  
	   	   Message = "File.ex creating file.";
  		try {
  		file.createNewFile();
  	   	  Message = "File created." + file.getName();
		    	    	   
		} 
  		catch (IOException e1) {
		}
	   }

	   //we have to bind the new file with a FileOutputStream
	   if (file.exists())
	   {
		   	Message = "File.ex writing to file.";

		try {
			// Opening without append replaces any earlier route.dat in that folder.
			FileOutputStream fOut = new FileOutputStream(file);
			OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);   
			String Line;

		   	int PtSize = Point_Titles.size();     	

		   	for (int i =0; i < PtSize; i++){
	
		   	    String PointTitle = Point_Titles.get(i);

		   		if (PointTitle.length()>0){
			   		
			   		Line = "";        		
			   		
			        // Example line: class intersection, title "Main St, Oak Ave" and position
			        // 50.1, 8.6 give "pt.intersection;Main St, Oak Ave;50.1;8.6;;". Points without
			        // a class start with "pt".
			        if (Point_Class.get(i).length()>0)   
			         {Line = "pt." + Point_Class.get(i).toString();}
			        else 
			         {Line = "pt";} 
		   			
		   			Line = Line + ";"; 
		   			Line = Line + StringToDataField(PointTitle) + ";";
		   			Line = Line + Point_Lat.get(i).toString() + ";";
		   			Line = Line + Point_Lng.get(i).toString() + ";";
		   			if (Point_Desc.get(i).length()>0)  
		   			 {Line = Line + StringToDataField(Point_Desc.get(i).toString());}
		   			Line = Line + ";";			   						   							   			
		   			
		   			if (Line.length() > 0) myOutWriter.append(Line + "\n");
		   			
		   			if (Point_Branch.get(i).length() > 0) 
					{
					    // The -1 limit keeps the empty string after the last ";". "Oak
					    // Ave;50.2;8.6;" splits into four items; j=0 reads the triple and j=3
					    // fails the j+2 test, so the leftover item is skipped.
					    String items[] = Point_Branch.get(i).split(";",-1);					
					    double view_Lat, view_Lng, Lat, Lng;
					     int bearing;
		                // branch entries are name;lat;lng triples
		                for (int j = 0; j < items.length; j=j+3) { 
		                	if (j+2 < items.length){
					        view_Lat = Double.parseDouble(items[j+1]);
					        view_Lng = Double.parseDouble(items[j+2]);   		                    
					        Lat = Double.parseDouble(Point_Lat.get(i).toString());
					        Lng = Double.parseDouble(Point_Lng.get(i).toString());
					        // The bearing from this point towards the neighbour is cut to whole
					        // degrees, giving lines such as "view;Oak Ave;90;".
					        bearing = (int)Common.bearing(Lat, Lng, view_Lat, view_Lng);
				        
					        
					        Line = "view;" + items[j] + ";" + Integer.toString(bearing) + ";";
					        if (Line.length() > 0) myOutWriter.append(Line + "\n");
						}}
					}
		   			}
		   		}	   
		    myOutWriter.close();
			fOut.close();
			
		   Message = "File written: " + file.getName();			
		   
		} catch (IOException e) {
			// A write error sets 400, but ProcessRequest has already returned its code only if
			// this runs inside it, which is the case since ParseData runs before the return.
			responseCode = 400;
		}
	}
			   	   				    		   
	   return Message;  
	}
	
	/**
	 * Same walk as SaveData, but each titled point with its view names and bearings goes to
	 * XmlPullParsing.AddPointAndView instead of a file; the view records are empty strings.
	 */
	private String AddToData()
	{
	    String Message = "";    
	   	int PtSize = Point_Titles.size();     	

		   	for (int i =0; i < PtSize; i++){	
		   	    String PointTitle = Point_Titles.get(i);
    			ArrayList<String> ViewNames=new ArrayList<String>();
    			ArrayList<Integer> ViewValues=new ArrayList<Integer>();
    			ArrayList<String> ViewRecords =new ArrayList<String>();
		   		if (PointTitle.length()>0){
			   		   			
		   			if (Point_Branch.get(i).length() > 0) 
					{
						String items[] = Point_Branch.get(i).toString().split(";",-1);
						
						double view_Lat, view_Lng, Lat, Lng;
						int bearing;
		                // branch entries are name;lat;lng triples
		                for (int j = 0; j < items.length; j=j+3) { 
		                	if (j+2 < items.length){
						        view_Lat = Double.parseDouble(items[j+1]);
						        view_Lng = Double.parseDouble(items[j+2]);   		                    
						        Lat = Double.parseDouble(Point_Lat.get(i).toString());
						        Lng = Double.parseDouble(Point_Lng.get(i).toString());
						        bearing = (int)Common.bearing(Lat, Lng, view_Lat, view_Lng);	
						        
				    		    ViewNames.add(items[j]);
				    		    ViewValues.add(bearing);  	
				    		    ViewRecords.add("");   
                		}}
					    }
						
					// Coordinates are parsed as float here, while SaveData keeps the original
					// text.
					XmlPullParsing.AddPointAndView(PointTitle, 
		    			   Point_Desc.get(i),  			        
		    			   Point_Class.get(i),  										       			       
		    			   Float.parseFloat(Point_Lat.get(i)), 
		    			   Float.parseFloat(Point_Lng.get(i)),
		    			   "", 
		    			   "",
		    			   ViewNames,
		    			   ViewValues,
		    			   ViewRecords);		
		   			}
		   		}	   
		   
		return Message;  
	}

	
	/**
	 * Escapes field separators as "\;"; titles and descriptions have already had their semicolons
	 * replaced by spaces, so this only affects other text.
	 */
	private String StringToDataField(String TextData)
	{
		String Buff;
		Buff = TextData;
		if (TextData.contains(";")) Buff = Buff.replace(";", "\\;");
		return Buff;
	}
	
	

	/**
	 * Covers the radius box with 0.01-degree cells and downloads each one. For 1 km at latitude 50
	 * the box is about 0.018 by 0.028 degrees, which gives 2 latitude rows and 3 longitude
	 * columns, so 6 tiles.
	 */
	@SuppressLint("NewApi")
	private void CreateTileArray(Double lat, Double lng, Double Rad)
	{
    	ArrayList<Double> xa = new ArrayList<Double>();
    	ArrayList<Double> ya = new ArrayList<Double>();
    	int R = 6378137;
    	Double radius = Rad * 1000;  // convert km -> m
    	double dLat = (radius / R);
    	double dLng = (radius / (R * Math.cos(Math.PI * lat / 180)));
    	dLat = dLat * 180 / Math.PI;
    	dLng = dLng * 180 / Math.PI;
    	double x1 = lat - dLat;
    	double x2 = lat + dLat;
    	double y1 = lng - dLng;
    	double y2 = lng + dLng;
    	
    	try{
    	
    	double xs = x1;
    	// Starts points are trimmed by Common.TrimLocDouble, but xs itself keeps stepping
    	// untrimmed; the cap of 1000000 steps only bounds the loop.
    	for (int j = 0; j < 1000000; j++)
    	if (xs > x2) { break;} else { xa.add(Common.TrimLocDouble(xs)); xs = xs + 0.01;}
    	
    	double ys = y1;
    	for (int j = 0; j < 1000000; j++)
    	if (ys > y2) { break;} else { ya.add(Common.TrimLocDouble(ys)); ys = ys + 0.01;}
    	
    	// Every latitude row is combined with every longitude column, each cell named by
    	// Common.MapFileName.
    	for (int j = 0; j < xa.size(); j++)
    	 	for (int k = 0; k < ya.size(); k++)
    	 	{
    	 		TileEntry ThisTile = new TileEntry();      	 		      	 		
    	         ThisTile.x1 = xa.get(j);
    	         ThisTile.y1 = ya.get(k);
    	         ThisTile.DataName = Common.MapFileName(xa.get(j), ya.get(k));
    	         ThisTile.State = false;
    	         Tiles.add(ThisTile); 
    	 	}
    	}
    	catch (Exception ex) { return;}
    	
    	// All tiles are fetched inside this one call; TileBatch stays true until GetNextTile
    	// finishes.
    	TileBatch = true;
    	GetNextTile();
    	
	}

	/**
	 * Walks the grid once and, for each cell not yet requested, marks it, points the query and
	 * DataTitle at it and calls ProcessRequest synchronously. Each tile is therefore parsed and
	 * saved into its own folder before the next starts. It returns false both when cancelled and
	 * when done.
	 */
	private boolean GetNextTile()
	{
		for (int j =0; j<Tiles.size(); j ++){
			  Log.i("Tiles - send request",Tiles.get(j).DataName);
			  if (Tiles.get(j).State==false)
			  {
				   if (!running) return false;
				      Tiles.get(j).State=true;
				      JobMessage = call_context.getString(R.string.maptile) + " " + Integer.toString(j+1) + " / " + Integer.toString(Tiles.size());				      
				      pLat = Tiles.get(j).x1;
				      pLng = Tiles.get(j).y1; 
				      // The radius is irrelevant for tiles, since ProcessRequest uses the fixed
				      // tile box when TileMode is set.
				      pRad = 0.0; 
				      DataTitle = Tiles.get(j).DataName;
				      if (ShowProgress) playSound(call_context, R.raw.download2);
				      ProcessRequest();
			  }
		  }		
  		TileBatch = false;
  		return false;
	}
	

	
	/**
	 * Maps six common shop values to localized labels and returns any other value unchanged, for
	 * example "florist" stays "florist".
	 */
	private String GetShopType(String Val)
	{
		String RetVal = Val;
		
		if (Val.contentEquals("supermarket"))
		 RetVal = call_context.getString(R.string.osm_shop_supermarket);			        		 
		else
		if (Val.contentEquals("kiosk")) 
		 RetVal = call_context.getString(R.string.osm_shop_kiosk);
		else
		if (Val.contentEquals("mall"))
		 RetVal = call_context.getString(R.string.osm_shop_mall);
		else
		if (Val.contentEquals("convenience"))
		 RetVal = call_context.getString(R.string.osm_shop_convenience);		        		 
		else
		if (Val.contentEquals("bakery"))
		 RetVal = call_context.getString(R.string.osm_shop_bakery);
		else
		if (Val.contentEquals("clothes"))
		 RetVal = call_context.getString(R.string.osm_shop_clothes);
		
		return RetVal;
		
	}

	/**
	 * Filled on first use by the label lookups and then kept for the rest of this task.
	 */
	private HashMap<String, String> LeisureMap = new HashMap<String, String>();
	private HashMap<String, String> AmenityMap = new HashMap<String, String>();

	/**
	 * Plays a raw sound resource and releases the player when it finishes, so callers need not
	 * keep a reference.
	 */
	public static void playSound(Context context, int soundID) {
        MediaPlayer mp = MediaPlayer.create(context, soundID);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer player) { player.release(); }
        });
        mp.start();
    }

	/**
	 * Thrown from the handler to stop the SAX parse; as a SAXException it propagates out of parse
	 * into ParseData's catch.
	 */
	public class MySAXTerminatorException extends SAXException {
	}
	
	@SuppressWarnings("deprecation")
	public class ProgressDialog extends android.app.ProgressDialog {
		  public ProgressDialog(Context context, String progressMessage) {
			super(context, R.style.MyTheme);
			
			setCancelable(false);
			  setMessage(progressMessage);
		  }
	}		
	

}
