/*
 * Turns an XML route description with step, location and transit elements into a list of
 * navigation points and writes them to a route file. The constructor clears the shared lists, then
 * runs an XmlPullParser over the whole text, handing each event to parseTag. That method tracks
 * the last three opened tag names and collects values into fields until closing step,
 * transit_details or route tags turn them into point entries. Points live in five static parallel
 * lists, so all instances share them and each new parse replaces them. SetTargetPoint and SaveData
 * work on the lists after parsing.
 */
package de.telnono.android.nav;

import android.content.Context;
import android.os.Environment;
import android.text.Html;
import android.util.Log;

import cz.vallenix.dotwalkerpro.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/*	Datová třída pro správu a ukládání informací získaných exportem trasy
 */
public class XMLRouteParser 
{
	/**
	 * Set by each constructor and read by parseTag to fetch localized labels.
	 */
	private static Context AppContext;
	
	// Definice struktury
	static List<String> Point_Titles = new ArrayList<String>();
	/**
	 * Parallel to Point_Titles: a point's description, latitude, longitude and class share one
	 * index, so every add must touch all five lists to keep them the same length.
	 */
	static List<String> Point_Desc   = new ArrayList<String>();
	static List<String> Point_Lat    = new ArrayList<String>();
	static List<String> Point_Lng    = new ArrayList<String>();
	static List<String> Point_Class  = new ArrayList<String>();
	
	// Cesty	
	static String DataFile   = "";
	static int PointsSize	 = 0;
	static String DataPath   = "";
	static String CurrentRoute = "";
	 
    /**
     * Coordinates of the most recent start_location, copied to the current point when its
     * html_instructions arrive.
     */
    String ThisLat="";
    String ThisLng="";
    /**
     * Coordinates of the most recent end_location, used for the destination point added when the
     * route closes.
     */
    String EndLat="";
    String EndLng="";
    String EndAddress="";
    
    String STR_STEP			= "step";
    String STR_LAT1			= "lat";
    String STR_LNG1			= "lng";
    String STR_TEXT			= "text";
    String STR_HTML			= "html_instructions";
    String STR_ROUTE		= "Route";
    String STR_POINT		= "Point";
    String STR_LAT			= "Lat";
    String STR_LNG			= "Lng";
    String STR_DESC			= "Description";
    String STR_NAME			= "Name";
    String STR_TITLE		= "Title";
    String STR_VALUE		= "Value";
    String STR_RECORD		= "Record";
    String STR_VIEWRECORD	= "ViewRecord";
    String STR_VIEW			= "View";

    String START_LOCATION	= "start_location";
    String END_LOCATION		= "end_location";
    
    String TAG				= "XmlPullParsing";

	/**
	 * CurrentTagName is the open element whose text is being read and is blanked at every closing
	 * tag. The other three keep the last three opened names: after
	 * <duration><value>..</value><text>, PrevPrevTagName is duration when the text is read.
	 */
	String CurrentTagName	="";
	String ThisTagName		="";
	String PrevPrevTagName	="";
	String PrevTagName		="";

	/**
	 * Transit values collect one leg's details as labelled strings until transit_details closes;
	 * each is cleared after being copied into the description.
	 */
	String Transit_Line = "";
	String Transit_Headsign = "";
	String Transit_Departure = "";
	String Transit_Arrival = "";
	String Transit_Departure_Time = "";
	String Transit_Arrival_Time = "";
	String Transit_Duration="" ;
	String Transit_Distance="" ;
	String Transit_Stops="" ;
	String Transit_Vehicle = "";
	
    String TravelMode = "";

	/**
	 * True between an opening step and the next closing step; a step opened while this is set adds
	 * no new point, so a nested step shares its parent's entry.
	 */
	boolean InStep = false;
	
	String c_lat = "";
	String c_lng = "";
	String c_name = "";
	String c_desc = "";
	
	/**
	 * Arrival stop and time of the last transit leg, appended to the next step that has no arrival
	 * stop of its own.
	 */
	String TransitDestDescription = "";
	Boolean isTransitNode = false;
	
    protected XmlPullParser xmlpullparser;
    /**
     * Log of parsed values and error markers; parse errors are recorded here instead of thrown.
     */
    String output = "";

    // Konstruktor zpracuje předaný XML popis trasy
    public XMLRouteParser(String XML_Route, String mode, Context context) {
    	
    	AppContext = context;
    	
		CurrentRoute = XML_Route;
		
		DataPath = Environment.getExternalStorageDirectory() + "/DotWalker";
    	try {
    		File myNewFolder = new File(DataPath);	
    		myNewFolder.mkdir();
    	} catch (Exception e) {}
    	
    	// The lists are static, so they are cleared before parsing and points from an earlier
    	// instance are lost.
    	Point_Titles.clear();
    	Point_Desc.clear();
    	Point_Lat.clear();
    	Point_Lng.clear();
    	Point_Class.clear();
    	
        InputStream is = new ByteArrayInputStream(XML_Route.getBytes());
	    XmlPullParserFactory factory = null;
	    
	    try {
	   	   factory = XmlPullParserFactory.newInstance();
	    }
	    catch (XmlPullParserException e) {
	   	   output += " e1";
	    }
	    
	    factory.setNamespaceAware(true);
	    try {
	   	   xmlpullparser = factory.newPullParser();
	    }
	    catch (XmlPullParserException e) {
	   	   output += " e2";
	    } 
	      
	    try {
	   	   xmlpullparser.setInput(is, "UTF-8");
	    } catch (XmlPullParserException e) {
	   	   output += " e3";
	    }
	
	    int eventType  = 0;
	   
	    try {
	   	   eventType  = xmlpullparser.getEventType();
	    } catch (XmlPullParserException e) {
	   	   output += " e4";
	    }
	   
	    // Each event is handled before next() is called, so the initial event also goes through
	    // parseTag. A parser or IO exception stops the loop and keeps the points gathered so far.
	    while (eventType != XmlPullParser.END_DOCUMENT) {
	   	   parseTag(eventType);
	   	 
	   	   try {
	   		   eventType = xmlpullparser.next();
	   	   } catch(XmlPullParserException e) {
	   		   output += " ParserException";
	   		   break;
	   	   } catch (IOException e) {
	   		   output += " e6";
	   		   break;
	   	   }
	    }
	   	  
	    output += "--- done ---";
    }
    
    void parseTag(int event) 
    {
		switch (event)
		{
		  case XmlPullParser.START_TAG:
			  
			  String TagValue = "";
			  
			  CurrentTagName = xmlpullparser.getName().toString();
			  PrevPrevTagName = PrevTagName;
			  PrevTagName = ThisTagName;
			  ThisTagName = CurrentTagName;
			  
			  // Opening a step adds one blank entry to all five lists; later events fill its last
			  // index.
			  if (   CurrentTagName.equals(STR_STEP) )
			  {
				  if (!InStep) {
					  Point_Titles.add("");
					  Point_Desc.add("");
					  Point_Lat.add("");
					  Point_Lng.add("");
					  Point_Class.add("");
					  
					  isTransitNode = false;
				  }
			  
				  InStep = true;
			  }

			  break;
			  
		  case XmlPullParser.END_TAG:
					
			  String TagName = "";
			  
			  try {
				  TagName = xmlpullparser.getName().toString();
			  } catch(Exception ex) { }
			  
			  if (   TagName.equals(STR_STEP) )
			  {				  
				  if (InStep) {
					  
					  if (Point_Titles.size()>0) {
						  
						  // A step without instructions gets its description as title, or its
						  // 1-based position, e.g. the third point becomes "3".
						  String CurrentTitle = Point_Titles.get(Point_Titles.size()-1);
						  if (CurrentTitle.length() == 0) {
							  String CurrentDesc = Point_Desc.get(Point_Desc.size()-1);
							  if (CurrentDesc.length() > 0) {
								  Point_Titles.set(Point_Titles.size()-1, CurrentDesc);
							  } else {
								  Point_Titles.set(Point_Titles.size()-1, Integer.toString(Point_Titles.size()));
							  }
						  }
						  
						  // A step after a transit leg receives that leg's arrival stop and time,
						  // which are then cleared so they are added once.
						  if (!isTransitNode && TransitDestDescription.length() > 0) {
							  AddToDesc(TransitDestDescription);
							  TransitDestDescription = "";
						  }
					  }
			  
					  // Outside TRANSIT mode each step's duration and distance are appended at its
					  // end and cleared, so they are not carried into the next step.
					  if (!TravelMode.equals("TRANSIT")) {
						  AddToDesc(Transit_Duration);
						  Transit_Duration = "";
						  AddToDesc(Transit_Distance);
						  Transit_Distance = "";						  
					  }
				  }
				  InStep = false;
			  }
			  
			  if (   TagName.equals("transit_details") )
			  {
				  // The description built so far is replaced by the transit summary, appended in
				  // the order vehicle, line, headsign, departure stop and time, stops, arrival
				  // stop and time, duration, distance.
				  Point_Desc.set(Point_Desc.size()-1, "");
				  TransitDestDescription = "";
				  
				  if (Transit_Vehicle.length()>0) {
					  AddToDesc(Transit_Vehicle);
					  Transit_Vehicle = "";
				  }
				  if (Transit_Line.length()>0) {
					  AddToDesc(Transit_Line);
					  Transit_Line = "";
				  }
				  if (Transit_Headsign.length()>0) {
					  AddToDesc(Transit_Headsign);
					  Transit_Headsign = "";
				  }

				  if (Transit_Departure.length()>0) {
					  AddToDesc(Transit_Departure);
					  Transit_Departure = "";
				  }
				  if (Transit_Departure_Time.length()>0) {
					  AddToDesc(Transit_Departure_Time);
					  Transit_Departure_Time = "";
				  }
				  
				  if (Transit_Stops.length()>0) {
					  AddToDesc(Transit_Stops);
					  Transit_Stops = "";
				  }
				  
				  if (Transit_Arrival.length()>0) {
					  AddToDesc(Transit_Arrival);
					  // A leg with an arrival stop marks the point as transit and sets class
					  // transport, which SaveData writes as pt.transport.
					  isTransitNode = true;
					  Log.e("trnasit", "TRUE");
					  
					  TransitDestDescription = AddToString(TransitDestDescription, Transit_Arrival);
					  Transit_Arrival = "";
					  Point_Class.set(Point_Desc.size()-1, "transport");
				  }
				  if (Transit_Arrival_Time.length()>0) {
					  AddToDesc(Transit_Arrival_Time);
					  TransitDestDescription = AddToString(TransitDestDescription, Transit_Arrival_Time);
					  Transit_Arrival_Time = "";
				  }
				  
				  if (Transit_Duration.length() > 0) {
					  AddToDesc(Transit_Duration);
					  Transit_Duration = "";
				  }
				  
				  if (Transit_Distance.length() > 0) {
					  AddToDesc(Transit_Distance);
					  Transit_Distance = "";
				  }
			  }
			  
			  if (   TagName.equals("route") )
			  {				  
				  // Closing route adds the destination point from end_address and the last
				  // end_location, falling back to the localized destination label when no address
				  // was read.
				  if (EndAddress.length()==0) {
					  EndAddress = AppContext.getString(R.string.route_Destination);					  
				  }
				  
				  Point_Titles.add(EndAddress);
				  Point_Desc.add(AppContext.getString(R.string.route_Destination));
				  // Duration and distance hold whatever values were read last, and are appended to
				  // the destination description.
				  AddToDesc(Transit_Duration);
				  AddToDesc(Transit_Distance);

				  Point_Lat.add(EndLat);
				  Point_Lng.add(EndLng);
				  Point_Class.add("");
			  }

			  // Blanking the name keeps whitespace text after a closing tag from being taken as an
			  // element's value.
			  CurrentTagName = "";
			  
			  break;
		   
		  case XmlPullParser.TEXT:
			  
			  TagValue = xmlpullparser.getText();
			  String htmlTextStr;
			  
			  if (CurrentTagName.equals(STR_LAT1)) {
				  // A lat counts as a start coordinate when start_location is its parent or
				  // grandparent among the last opened tags, e.g. <start_location><lat> gives
				  // PrevTagName start_location.
				  if (PrevTagName.equals( START_LOCATION) || PrevPrevTagName.equals( START_LOCATION) )  {
					  ThisLat = TagValue;
				  }	
				  if (PrevTagName.equals( END_LOCATION) || PrevPrevTagName.equals( END_LOCATION) )  {
					  EndLat = TagValue;
				  }	
				  			  
				  output += " lat: " + TagValue;
			  } else if (CurrentTagName.equals( STR_LNG1)) {
				  if (PrevTagName.equals( START_LOCATION) || PrevPrevTagName.equals( START_LOCATION) )  {
					  ThisLng = TagValue;
				  }	 
				  if (PrevTagName.equals( END_LOCATION) || PrevPrevTagName.equals( END_LOCATION) )  {
					  EndLng = TagValue;
				  }	
				  
				  output += " lng: " + TagValue;
				  
			  } else if (CurrentTagName.equals( STR_TEXT)) {
				  
				  // These text values are told apart by the element two openings back, because a
				  // sibling value element opens between it and the text element.
				  if (PrevPrevTagName.equals("arrival_time")) {
					  Transit_Arrival_Time = TagValue;
				  }
				  if (PrevPrevTagName.equals("departure_time")) {
					  Transit_Departure_Time = TagValue;
				  }
				  
				  if (PrevPrevTagName.equals("duration")) {
					  Transit_Duration = AppContext.getString(R.string.Transit_Duration) + ": " + TagValue;
				  }
				  if (PrevPrevTagName.equals("distance")) {
					  Transit_Distance = AppContext.getString(R.string.Transit_Distance) + ": " + TagValue;
				  }
				  
				  output += " tv: " + TagValue;
			  } else if (CurrentTagName.equals( STR_HTML)) {
				  
				  // Html.fromHtml strips the markup; line breaks become spaces and the appended
				  // space is trimmed again.
				  htmlTextStr = Html.fromHtml(TagValue).toString() + " ";
				  htmlTextStr = htmlTextStr.replace("\n", " ").trim();
				  
				  // The instruction becomes the title of the current step's point, and its
				  // coordinates are taken from the latest start_location at this moment.
				  Point_Titles.set(Point_Titles.size()-1, htmlTextStr);
				  
				  output += " html: " + htmlTextStr;
				  Point_Lat.set(Point_Lat.size()-1, NormalizeCoord(ThisLat));
				  Point_Lng.set(Point_Lng.size()-1, NormalizeCoord(ThisLng));
				  
			  } else if (CurrentTagName.equals("name")) {
				  
				  // A name belongs to a departure stop, arrival stop or vehicle depending on the
				  // tag opened just before it.
				  if (PrevTagName.equals("departure_stop")) {
					  Transit_Departure = AppContext.getString(R.string.Transit_Departure) + ": " + TagValue;
				  }
				  
				  if (PrevTagName.equals("arrival_stop")) {
					  Transit_Arrival = AppContext.getString(R.string.Transit_Arrival) + ": " + TagValue;
				  }
				  
				  if (PrevTagName.equals("vehicle")) {
					  Transit_Vehicle = TagValue;
				  }
				  
			  } else if (CurrentTagName.equals("short_name")) {
				  if (PrevTagName.equals("line")) {
					  Transit_Line = AppContext.getString(R.string.Transit_Line) + ": " + TagValue;
				  }
			  } else if (CurrentTagName.equals("num_stops")) {
				  Transit_Stops = AppContext.getString(R.string.Transit_Stops) + ": " + TagValue;
			  } else if (CurrentTagName.equals("headsign")) {
				  Transit_Headsign = AppContext.getString(R.string.Transit_Headsign) + ": " + TagValue;
			  } else if (CurrentTagName.equals("end_address")) {
				  EndAddress = TagValue;
			  } else if (CurrentTagName.equals("travel_mode")) {
				  TravelMode = TagValue;
			  }
			  
			  break;
		}
    }
    
    // Připojí k položce dodatečné informace o kroku
    private void AddToDesc(String strAdd) {
    	// Appends to the last point's description with ", " between parts, e.g. "Bus" then "Line:
    	// 12" gives "Bus, Line: 12"; at least one point must exist.
    	String CurrentDesc = Point_Desc.get(Point_Desc.size()-1);
    	if (CurrentDesc.length() > 0) {
			  Point_Desc.set(Point_Desc.size()-1, CurrentDesc + ", " + strAdd);
		} else {
			  Point_Desc.set(Point_Desc.size()-1, strAdd);
		}
    }
    
    // Připojí řetězec k dosavadnímu řetězci
    private String AddToString(String strSrc, String strAdd) {
    	
    	String out		= strSrc;
    	
    	// The separator is added only when both parts are non-empty: ("", "A") gives "A", ("A",
    	// "") gives "A", ("A", "B") gives "A, B".
    	if (out.length()>0 && strAdd.length()>0) {
    		out += ", ";
    	}
    	
    	return out + strAdd;
    }
    
    // Normalizuje zápis souřadnic
    private String NormalizeCoord (String RawCoord) {
    	
    	String outCoord;
    	// Code point 46 is '.'. A value with the dot at index 3 that lies beyond 180 degrees is
    	// divided by 100, so "501.25" becomes "5.0125". The string needs at least four characters.
    	if (RawCoord.codePointAt(3) == 46 && Math.abs(Double.valueOf(RawCoord)) > 180) {
    		outCoord = Double.toString(Double.valueOf(RawCoord)/100.0);
     	} else {
     		outCoord = RawCoord;
   	    }
    	
    	return outCoord;
    }
    

    /**
     * Returns the parse log built by the constructor and parseTag.
     */
    public String GetOutput() {
   	   return output;
    }
    
    /**
     * Point count, including any destination and target points added.
     */
    public int GetSize() {
    	return Point_Titles.size();
    }
    
    /**
     * Writes one line per point to route.dat in a folder named after the route under DotWalker on
     * external storage. Each line is pt or pt.<class>, then title, lat and lng, plus the
     * description only when non-empty, each ended by a semicolon, e.g. pt;Turn left;50.1;14.4;.
     */
    public String SaveData(String RouteName) throws Exception {
    	  
           String Message = "";
           
           // Kontrola existence datových adresářů
           DataPath = Environment.getExternalStorageDirectory() + "/DotWalker";
           try {
        	   File myNewFolder = new File(DataPath);
        	   myNewFolder.mkdir();
           } catch (Exception e) {}
           
           // DataPath is static, so after this call it points at this route's folder for the whole
           // class.
           DataPath = DataPath + "/" + RouteName + "/";
           try {
        	   File myNewFolder = new File(DataPath);
        	   myNewFolder.mkdir();
           } catch (Exception e) {}

           // The file is overwritten on each save. Write errors are passed to the caller, and on
           // success the method returns an empty string.
           String DataFile = DataPath + "/route.dat";
          
  		   try {
  			   File file = new File(DataFile);
  		       if(!file.exists()) file.createNewFile();
  		       if (file.exists()) {
  		    	   
	    	       FileOutputStream fOut		= new FileOutputStream (file);
	    	       OutputStreamWriter myOutWriter = new OutputStreamWriter (fOut);
	    	       try {
  		           String Line = "";
  		           
	    	       for (int i=0;i<Point_Titles.size();i++) {
    			        Line = "";
    			         
    			        if (Point_Class.get(i).length()>0) {
    			        	Line = "pt." + Point_Class.get(i) + ";";
    			        } else {
    			        	Line = "pt;";
    			        }
    			        
    			        // Title and description are escaped with StringToDataField; coordinates
    			        // are written as stored.
    			        Line = Line + StringToDataField(Point_Titles.get(i)) + ";";
    			        Line = Line + Point_Lat.get(i) + ";";
    			        Line = Line + Point_Lng.get(i) + ";";
    			        if (Point_Desc.get(i).length()>0) {
    			        	Line = Line + StringToDataField(Point_Desc.get(i)) + ";";
    			        }
    			        
    			        if (Line.length() > 0) {
    			        	myOutWriter.append(Line + "\n");
    			        }
    		       }
	    	       
	    	       } finally {
    		       myOutWriter.close();
    		       fOut.close();
	    	       }
  		       }
  		   } catch (Exception e) { throw e; }
  		   
           return Message;
    }
    
    // Kódováni řetězce pro uložení do datového souboru
    private String StringToDataField (String TextData) {
    	
    	String Buff = TextData;
    	
    	// Each semicolon gets a backslash so it does not end a field, e.g. "A;B" becomes "A\;B".
    	if (TextData.contains(";")) { Buff = Buff.replace(";", "\\;"); }
    	
    	return Buff;
    }
    
    /* Nastaví informaci o aktuální poloze cíle (koncového bodu trasy)
     * Title = název polohy
     */
    public void SetTargetPoint (String Title, double Lat, double Lng) {
    	// With no points nothing changes. Otherwise the target becomes a new last point when
    	// Common.Distance to the last point exceeds 0.010, or else only renames the last point;
    	// the last point's lat and lng must parse as numbers.
    	int ListSize = Point_Titles.size();
    	if (ListSize > 0) {
    		int LastPointIndex = ListSize-1;
    		if (Common.Distance(Lat, Lng, Double.parseDouble(Point_Lat.get(LastPointIndex)), Double.parseDouble(Point_Lng.get(LastPointIndex))) > 0.010  ) {
    			Point_Titles.add(Title);
    			Point_Desc.add("");
    			Point_Class.add("");
    			Point_Lat.add(Double.toString(Lat));
    			Point_Lng.add(Double.toString(Lng));
    		} else {
    			Point_Titles.set(LastPointIndex, Title);
    		}
    	}
    }
}
