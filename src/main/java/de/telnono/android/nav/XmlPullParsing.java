/*
 * Keeps the open route as a set of parallel static lists, one entry per point, plus per-point view
 * lists, and moves it between those lists and route files on external storage. ReadData_Async
 * fills the lists either from route.dat, a semicolon-separated line format, or from route.xml
 * through the pull parser and parseTag. The editing methods change the lists and set Dirty, and
 * SaveData_Async writes them back as route.dat. Seek_Async and ReadSelData_Async read other routes
 * into PointEntry lists (POI_Points, Sel_Points), from which CopySel, CopyTo, ImportSel and
 * AddPoiPointToData copy points out or in. The methods that touch one point use the same position
 * in every list, so all lists must keep the same length and order. ParsePeers and ParseContacts
 * fill separate lists from XML strings.
 */
package de.telnono.android.nav;

import android.os.Environment;
import android.util.Log;

import cz.vallenix.dotwalkerpro.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * All route state is static, so there is one open route per process; the constructor and instance
 * fields carry no route data.
 */
public class XmlPullParsing {
    /**
     * Folder name, below SelDataFolder, of the route that ReadSelData_Async reads into Sel_Points.
     */
    static String SelPointName;
    static String output;
    /**
     * Shared by ReadData_Async, ReadSelData_Async, parseTag and parseTag_Sel. It is set before an
     * XML read and nulled after it, so the two parse helpers only work while one of those reads is
     * running.
     */
    protected static XmlPullParser xmlpullparser;
    static String STR_ROUTE = "Route";
    /**
     * When true, routes live in the _database subfolder instead of directly in the app folder.
     * ReadData_Async reads it, and NewRoute and NewEmptyRoute set it from their AsDatabase
     * argument.
     */
    static boolean IsDatabase = false;
    /**
     * Search terms for Seek_Async. An empty term is not searched, and Seek_Async lowercases a
     * non-empty term in place.
     */
    static String SeekTitle = "";
    static String SeekDesc = "";
    /**
     * The STR_ constants are the XML element names that parseTag and parseTag_Sel compare with
     * CurrentTagName.
     */
    static String STR_POINT = "Point";
    static String STR_TITLE = "Title";
    /**
     * Point_Titles and the other Point_ lists are parallel: position i in each list describes the
     * same point, and Point_Titles.size() is the point count that most loops use.
     */
    static List<String> Point_Titles = new ArrayList<>();
    static String STR_DESC = "Description";
    static List<String> Point_Desc = new ArrayList<>();
    static String STR_LAT = "Lat";
    static List<Float> Point_Lat = new ArrayList<>();
    static String STR_LNG = "Lng";
    static List<Float> Point_Lng = new ArrayList<>();
    static String STR_RECORD = "Record";
    static List<String> Point_Record = new ArrayList<>();
    static String STR_MEDIA = "Media";
    static List<String> Point_Media = new ArrayList<>();
    /**
     * Space-separated class tokens taken from the "pt.<class>" prefix or from the first Point
     * attribute; an empty string means the point has no class.
     */
    static List<String> Point_Class = new ArrayList<>();
    /**
     * Starts at 0 for every new point; only GetStatus and SetStatus read or change it here.
     */
    static List<Integer> Point_Status = new ArrayList<>();
    /**
     * Set to 2 when the point passes the layer filter in UpdateLayers, which also counts it in
     * WatchedPointsSize, and to 0 when it is filtered out. New points start at 2.
     */
    static List<Integer> Point_Enabled = new ArrayList<>();
    /**
     * Each point's own position, rebuilt as 0..n-1 by UpdateIndex after reordering or deleting.
     */
    static List<Integer> Point_Index = new ArrayList<>();
    /**
     * Per-point selection flags, read only by DeleteSelection. None of the point-editing methods
     * add to or remove from this list.
     */
    static List<Boolean> Point_Selected = new ArrayList<>();
    static String STR_VIEW = "View";
    static String STR_NAME = "Name";
    /**
     * arrayOfViewNames, arrayOfViewValues and arrayOfViewRecords each hold one inner list per
     * point, parallel to Point_Titles. The inner lists are parallel too: view j of point i is
     * names.get(i).get(j), values.get(i).get(j) and records.get(i).get(j).
     */
    static ArrayList<ArrayList<String>> arrayOfViewNames = new ArrayList<>();
    static String STR_VALUE = "Value";
    static ArrayList<ArrayList<Integer>> arrayOfViewValues = new ArrayList<>();
    static String STR_VIEWRECORD = "ViewRecord";
    static ArrayList<ArrayList<String>> arrayOfViewRecords = new ArrayList<>();
    /**
     * Name of the last start tag seen. Text events are routed by it, and because it is static it
     * carries over from one XML line to the next.
     */
    static String CurrentTagName = "";
    static List<String> WebRoute_Titles = new ArrayList<>();
    static List<String> WebRoute_Href = new ArrayList<>();
    static int CurrentTargetIndex = 0;
    static String CurrentViewRecord = "";
    static String CurrentPointRecord = "";
    /**
     * Full path of the route file being read or saved; SaveData_Async writes to this path with
     * ".xml" turned into ".dat".
     */
    static String DataFile = "";
    /**
     * Point count. The file reads count it up once per point, while the add, insert and delete
     * methods reset it to Point_Titles.size(). Most Get and Set accessors bound their index by it.
     */
    static int PointsSize = 0;
    /**
     * Number of points whose Point_Enabled is 2. It is counted during the read and recounted by
     * UpdateLayers.
     */
    static int WatchedPointsSize = 0;
    /**
     * Folder of the open route; DeleteRecord builds audio file paths from it.
     */
    static String DataPath = "";
    /**
     * Running count of view lines or Name elements read since the last ReadData_Async.
     */
    static int ViewCnt = 0;
    static String ViewName = "";
    static String CurrentRoute = "";
    static double currentLat = 0.0;
    static double currentLng = 0.0;
    static String Debug = "";
    /**
     * Set by parseTag and Seek_Async. It does not decide which points Seek_Async keeps; the local
     * bTakeTitle and bTakeDesc flags do that.
     */
    static boolean bTake = true;
    static String FileStr = "";
    /**
     * True when the lists differ from the saved file. Edits set it, and ReadData_Async and a save
     * without I/O errors clear it.
     */
    static boolean Dirty = false;
    /**
     * Raised while the file reads and UpdateLayers run, and lowered again on each return path of
     * the reads that gets past the setup step.
     */
    static boolean Busy = false;
    static boolean RefreshRoutes = false;
    /**
     * Set when any point read has a class; UpdateLayers does nothing unless it is true.
     */
    static boolean ContainsClass = false;
    static String SelDataFolder = "";
    /**
     * True when NewRoute generated a folder name for an unnamed route. ReadData_Async clears it,
     * and so does the start of NewRoute.
     */
    static boolean EmptyData = false;
    /**
     * First attribute of the last "result" element seen by ParsePeers or ParseContacts; empty if
     * the reply had none.
     */
    static String CloudStatus = "";
    static String Message = "";
    static String MessageFrom = "";
    static String MessageFromName = "";
    /**
     * The Peer_ lists are parallel, one entry per Peer element of the last ParsePeers call, which
     * clears them first.
     */
    static List<String> Peer_Name = new ArrayList<>();
    static List<String> Peer_FullName = new ArrayList<>();
    static List<String> Peer_Date = new ArrayList<>();
    static List<Float> Peer_Lat = new ArrayList<>();
    static List<Float> Peer_Lng = new ArrayList<>();
    /**
     * The Inbox_ lists are parallel and are only ever appended to by ParsePeers, so messages build
     * up across calls.
     */
    static List<String> Inbox_From = new ArrayList<>();
    static List<String> Inbox_FromName = new ArrayList<>();
    static List<String> Inbox_Message = new ArrayList<>();
    static List<String> Inbox_Time = new ArrayList<>();
    /**
     * Parallel contact lists, emptied and refilled by each ParseContacts call.
     */
    static List<String> Contact_Name = new ArrayList<>();
    static List<String> Contact_Address = new ArrayList<>();
    /**
     * Position in the open route of the point that CopyTo copies.
     */
    static int CopyToTargetIndex = 0;
    /**
     * Folder path relative to the storage root whose route.dat CopySel and CopyTo append to. It is
     * concatenated directly after the root path, so it must start with a slash.
     */
    static String CopyToDest = "";
    /**
     * Search hits: filled by Seek_Async, ordered by SortPointEntries, and read by CopySel and
     * AddPoiPointToData.
     */
    static List<PointEntry> POI_Points = new ArrayList<>();
    static List<PointEntry> Fav_Points = new ArrayList<>();
    /**
     * Points of another route, filled by ReadSelData_Async and copied into the open route by
     * ImportSel.
     */
    static List<PointEntry> Sel_Points = new ArrayList<>();
    /**
     * Instance fields; the static methods cannot reach them.
     */
    String TAG = "XmlPullParsing";
    int CurrentTagID = 0;

    /**
     * Walks from the last index down, so each removal shifts only entries that were already
     * visited. The return value is always 0.
     */
    static int DeleteSelection() {
        int RetVal = 0;
        for (int i = Point_Selected.size() - 1; i > -1; i--) {
            if (Point_Selected.get(i).booleanValue()) {
                DeletePoint(i);
            }
        }
        return RetVal;
    }

    /**
     * Appends each selected search hit to the destination route.dat as a point line holding only
     * class, title, latitude and longitude, followed by its stored view lines. The whole text is
     * built first and then written in one call. Any exception, including a missing destination
     * folder, returns 1; 0 means the text was written.
     */
    static int CopySel() {
        try {
            String OutBuff = "";
            String fpath = Environment.getExternalStorageDirectory().getAbsolutePath() + CopyToDest + "/route.dat";
            FileWriter f = new FileWriter(fpath, true);
            for (int i = 0; i < POI_Points.size(); i++) {
                if (POI_Points.get(i).GetSelected()) {
                    // A class becomes the "pt.<class>" prefix, the same tag that the readers split
                    // off again with replace("pt.", "").
                    String Class = POI_Points.get(i).Class;
                    if (Class.length() > 0) {
                        OutBuff = new StringBuilder(String.valueOf(OutBuff)).append("pt.").append(Class).append(";").toString();
                    } else {
                        OutBuff = new StringBuilder(String.valueOf(OutBuff)).append("pt;").toString();
                    }
                    // The title is escaped so that an embedded ';' is not read as a separator. For
                    // example, "A;B" is written as "A\;B".
                    OutBuff = new StringBuilder(String.valueOf(OutBuff)).append(StringToDataField(POI_Points.get(i).Title)).append(";").toString();
                    OutBuff = new StringBuilder(String.valueOf(OutBuff)).append(Float.toString(POI_Points.get(i).Lat)).append(";").toString();
                    OutBuff = new StringBuilder(String.valueOf(OutBuff)).append(Float.toString(POI_Points.get(i).Lng)).append(";").toString();
                    // The line ends after the longitude field, so the description, media and
                    // record fields are absent and a reader leaves them at their defaults.
                    OutBuff = new StringBuilder(String.valueOf(OutBuff)).append("\n").toString();
                    // Views already holds complete, newline-terminated view lines as read from the
                    // source file, so it is appended unchanged.
                    String Views = POI_Points.get(i).Views;
                    if (Views.length() > 0) {
                        OutBuff = new StringBuilder(String.valueOf(OutBuff)).append(Views).toString();
                    }
                }
            }
            f.write(OutBuff);
            f.flush();
            f.close();
            return 0;
        } catch (Exception e) {
            Log.e("xml.CopySel.Exc", e.getMessage());
            return 1;
        }
    }

    /**
     * Adds each selected Sel_Points entry to the open route, with empty record and media. An entry
     * with view text first has that text parsed back into name, value and record lists. The return
     * value is always 0.
     */
    static int ImportSel() {
        int RetVal = 0;
        for (int i = 0; i < Sel_Points.size(); i++) {
            if (Sel_Points.get(i).GetSelected()) {
                String Views = Sel_Points.get(i).Views;
                if (Views.length() == 0) {
                    AddPoint(Sel_Points.get(i).Title, Sel_Points.get(i).Description, Sel_Points.get(i).Class, Sel_Points.get(i).Lat, Sel_Points.get(i).Lng, "", "");
                } else {
                    // These are locals, so the static ViewName field is left untouched.
                    String ViewName = "";
                    int ViewVal = 0;
                    String ViewRec = "";
                    ArrayList<String> ViewNames = new ArrayList<>();
                    ArrayList<Integer> ViewValues = new ArrayList<>();
                    ArrayList<String> ViewRecords = new ArrayList<>();
                    // Each view line has the form "view;name;value;record;"
                    for (String line : Views.split("\n", -1)) {
                        // Blank lines, such as the empty piece after the final newline, are
                        // skipped.
                        if (line.length() > 0) {
                            ViewName = "";
                            ViewVal = 0;
                            ViewRec = "";
                            int CntField = 0;
                            String[] items = line.split(";", -1);
                            // The last item is the empty piece after the trailing ';', so the loop
                            // stops before it. Field 0 is the "view" tag and is ignored. For
                            // "view;North;3;rec7;" this gives the name North, the value 3 and the
                            // record rec7.
                            for (int j = 0; j < items.length - 1; j++) {
                                String item = items[j];
                                if (CntField == 1) {
                                    ViewName = item;
                                } else if (CntField == 2) {
                                    // A non-numeric value throws NumberFormatException, which this
                                    // method does not catch.
                                    ViewVal = Integer.parseInt(item);
                                } else if (CntField == 3) {
                                    ViewRec = item;
                                }
                                CntField++;
                            }
                            // Each view line adds one entry to each of the three lists, which
                            // keeps them the same length even when a line has fewer fields.
                            ViewNames.add(ViewName);
                            ViewValues.add(Integer.valueOf(ViewVal));
                            ViewRecords.add(ViewRec);
                        }
                    }
                    AddPointAndView(Sel_Points.get(i).Title, Sel_Points.get(i).Description, Sel_Points.get(i).Class, Sel_Points.get(i).Lat, Sel_Points.get(i).Lng, "", "", ViewNames, ViewValues, ViewRecords);
                }
            }
        }
        return RetVal;
    }

    /**
     * Parses the view text the same way ImportSel does, but for one point with a record and media
     * given by the caller. With empty Views it hands over to AddPoint, so the point still gets its
     * own empty view lists.
     */
    public static void AddPointAndViewString(String Title, String Desc, String Class, float Lat, float Long, String NewRecord, String NewMedia, String Views) {
        if (Views.length() == 0) {
            AddPoint(Title, Desc, Class, Lat, Long, NewRecord, NewMedia);
            return;
        }
        String ViewName = "";
        int ViewVal = 0;
        String ViewRec = "";
        ArrayList<String> ViewNames = new ArrayList<>();
        ArrayList<Integer> ViewValues = new ArrayList<>();
        ArrayList<String> ViewRecords = new ArrayList<>();
        // Splitting with limit -1 keeps empty trailing pieces; the length check below drops them.
        for (String line : Views.split("\n", -1)) {
            if (line.length() > 0) {
                ViewName = "";
                ViewVal = 0;
                ViewRec = "";
                int CntField = 0;
                String[] items = line.split(";", -1);
                for (int j = 0; j < items.length - 1; j++) {
                    String item = items[j];
                    if (CntField == 1) {
                        ViewName = item;
                    } else if (CntField == 2) {
                        ViewVal = Integer.parseInt(item);
                    } else if (CntField == 3) {
                        ViewRec = item;
                    }
                    CntField++;
                }
                ViewNames.add(ViewName);
                ViewValues.add(Integer.valueOf(ViewVal));
                ViewRecords.add(ViewRec);
            }
        }
        // The freshly built lists are stored directly as this point's view lists.
        AddPointAndView(Title, Desc, Class, Lat, Long, NewRecord, NewMedia, ViewNames, ViewValues, ViewRecords);
    }

    /**
     * Appends the point at CopyToTargetIndex, with all seven fields and its views, to route.dat in
     * CopyToDest. A failure while reading the views or writing the file sets the result to 1, but
     * the remaining steps still run, so a point line can be written even when a view was skipped.
     */
    static int CopyTo() {
        int RetVal = 0;
        int i = CopyToTargetIndex;
        String Line = "pt;";
        Line = new StringBuilder(String.valueOf(Line)).append(StringToDataField(Point_Titles.get(i))).append(";").toString();
        Line = new StringBuilder(String.valueOf(Line)).append(Point_Lat.get(i).toString()).append(";").toString();
        Line = new StringBuilder(String.valueOf(Line)).append(Point_Lng.get(i).toString()).append(";").toString();
        // The description is escaped like the title, while media and record names are written raw.
        // Empty fields still get their ';', so the layout is always
        // "pt;title;lat;lng;desc;media;record;".
        if (Point_Desc.get(i).length() > 0) {
            Line = new StringBuilder(String.valueOf(Line)).append(StringToDataField(Point_Desc.get(i).toString())).toString();
        }
        Line = new StringBuilder(String.valueOf(Line)).append(";").toString();
        if (Point_Media.get(i).length() > 0) {
            Line = new StringBuilder(String.valueOf(Line)).append(Point_Media.get(i).toString()).toString();
        }
        Line = new StringBuilder(String.valueOf(Line)).append(";").toString();
        if (Point_Record.get(i).length() > 0) {
            Line = new StringBuilder(String.valueOf(Line)).append(Point_Record.get(i).toString()).toString();
        }
        Line = new StringBuilder(String.valueOf(Line)).append(";").toString();
        if (Line.length() > 0) {
            Line = new StringBuilder(String.valueOf(Line)).append("\n").toString();
        }
        // If the point has no view lists, the count stays 0 and the result becomes 1, but the
        // point line is still written.
        int ViewCount = 0;
        try {
            ViewCount = arrayOfViewNames.get(i).size();
        } catch (Exception e) {
            RetVal = 1;
        }
        for (int y = 0; y < ViewCount; y++) {
            String ThisViewName = "";
            String ThisViewRecord = "";
            int ThisViewValue = 0;
            try {
                ThisViewName = StringToDataField(arrayOfViewNames.get(i).get(y));
                ThisViewValue = arrayOfViewValues.get(i).get(y).intValue();
                ThisViewRecord = arrayOfViewRecords.get(i).get(y);
            } catch (Exception e2) {
                RetVal = 1;
            }
            // A view with an empty name, or whose lookup failed, is left out of the output.
            if (ThisViewName.length() > 0) {
                Line = new StringBuilder(String.valueOf(Line)).append("view;").append(ThisViewName).append(";").append(ThisViewValue).append(";").append(ThisViewRecord).append(";").toString();
                Line = new StringBuilder(String.valueOf(Line)).append("\n").toString();
            }
        }
        try {
            // The file is opened in append mode, so the point is added after whatever the
            // destination route already holds.
            FileWriter f = new FileWriter(Environment.getExternalStorageDirectory().getAbsolutePath() + CopyToDest + "/route.dat", true);
            f.write(Line);
            f.flush();
            f.close();
        } catch (Exception e3) {
            RetVal = 1;
        }
        return RetVal;
    }

    /**
     * Searches every route.dat in folders whose names begin with '_' inside the map tiles folder
     * and fills POI_Points with the matching points. It returns 0 when done, 2 on out of memory
     * and 3 on any other exception while reading a file; hits found before an error stay in
     * POI_Points.
     */
    static int Seek_Async() {
        String TilesPath = new StringBuilder(String.valueOf(Environment.getExternalStorageDirectory().getAbsolutePath())).append("/DotWalker/_map_tiles").toString();
        POI_Points.clear();
        boolean SeekInTitle = false;
        boolean SeekInDesc = false;
        // Each term is lowercased once here, and each title or description is lowercased per line,
        // which makes the match case-insensitive.
        if (SeekDesc.length() > 0) {
            SeekDesc = SeekDesc.toLowerCase();
            SeekInDesc = true;
        }
        if (SeekTitle.length() > 0) {
            SeekTitle = SeekTitle.toLowerCase();
            SeekInTitle = true;
        }
        File[] tileFolders = new File(TilesPath).listFiles();
        int folderCount = tileFolders.length;
        for (int i = 0; i < folderCount; i++) {
            File inFile = tileFolders[i];
            if (inFile.isDirectory()) {
                String DataName = inFile.getName();
                if (DataName.startsWith("_")) {
                    File file_dat = new File(new StringBuilder(String.valueOf(TilesPath)).append("/").append(DataName).append("/route.dat").toString());
                    if (file_dat.exists()) {
                        int PtIndex = 0;
                        Busy = true;
                        String line = "";
                        String Field = "";
                        String item = "";
                        String DelimPrefix = "\\";
                        // Declared per file rather than per line, so after a matching point line
                        // the flags stay set for the view lines that follow it.
                        boolean bTakeTitle = false;
                        boolean bTakeDesc = false;
                        BufferedReader reader = null;
                        try {
                            reader = new BufferedReader(new FileReader(file_dat));
                            while (true) {
                                line = reader.readLine();
                                if (line == null) {
                                    break;
                                }
                                boolean isPoint = false;
                                boolean isView = false;
                                int CntField = 0;
                                String FoundTitle = "";
                                String FoundDesc = "";
                                String FoundClass = "";
                                if (line.length() > 0) {
                                    // For example, "pt.cafe;A\;B;50.1;14.4;Nice;;;" splits into
                                    // pt.cafe, "A\", B, 50.1, 14.4, Nice and three empty pieces.
                                    // Field 1 is rejoined to "A;B", then come latitude 50.1,
                                    // longitude 14.4 and description Nice.
                                    String[] items = line.split(";", -1);
                                    int fieldIndex = 0;
                                    String sLat = "";
                                    String sLng = "";
                                    // fieldIndex walks the raw pieces while CntField counts
                                    // logical fields; the two differ once an escaped ';' has
                                    // joined pieces.
                                    while (fieldIndex < items.length - 1) {
                                        item = items[fieldIndex];
                                        if (CntField == 0) {
                                            // The check uses contains, not equals, so any first
                                            // field containing "pt" starts a point. A point line
                                            // resets the match flags, so each point is judged on
                                            // its own.
                                            if (item.contains("pt")) {
                                                isPoint = true;
                                                bTake = false;
                                                bTakeTitle = false;
                                                bTakeDesc = false;
                                                if (item.contains("pt.")) {
                                                    FoundClass = item.replace("pt.", "");
                                                }
                                            } else if (item.contains("view")) {
                                                isView = true;
                                            }
                                        } else if (CntField == 1) {
                                            if (isPoint) {
                                                Field = items[fieldIndex];
                                                // A trailing backslash escapes the separator, so rejoin with the next item
                                                while (Field.endsWith(DelimPrefix)) {
                                                    Field = new StringBuilder(String.valueOf(Field.substring(0, Field.length() - 1))).append(";").append(items[fieldIndex + 1]).toString();
                                                    fieldIndex++;
                                                }
                                                FoundTitle = Field;
                                                if (SeekInTitle) {
                                                    // An empty title never matches.
                                                    if (Field.length() > 0 && Field.toLowerCase().contains(SeekTitle)) {
                                                        bTake = true;
                                                        bTakeTitle = true;
                                                    }
                                                }
                                            }
                                        } else if (CntField == 2) {
                                            if (isPoint) {
                                                sLat = items[fieldIndex];
                                            }
                                        } else if (CntField == 3) {
                                            if (isPoint) {
                                                sLng = items[fieldIndex];
                                            }
                                        } else if (CntField == 4) {
                                            if (isPoint) {
                                                Field = items[fieldIndex];
                                                while (Field.endsWith(DelimPrefix)) {
                                                    Field = new StringBuilder(String.valueOf(Field.substring(0, Field.length() - 1))).append(";").append(items[fieldIndex + 1]).toString();
                                                    fieldIndex++;
                                                }
                                                FoundDesc = Field;
                                                if (SeekInDesc && Field.length() > 0 && Field.toLowerCase().contains(SeekDesc)) {
                                                    bTake = true;
                                                    bTakeDesc = true;
                                                }
                                            }
                                        }
                                        CntField++;
                                        fieldIndex++;
                                    }
                                    // If both terms are set, both must match; if only one is set,
                                    // that one must match; with neither set, nothing is taken. For
                                    // example, with only the title term "park" and the title "City
                                    // Park", bTakeTitle is true and SeekInDesc is false, so the
                                    // point is added.
                                    if ((bTakeTitle && SeekInTitle && bTakeDesc && SeekInDesc) || ((bTakeTitle && SeekInTitle && !SeekInDesc) || (bTakeDesc && SeekInDesc && !SeekInTitle))) {
                                        if (isPoint) {
                                            // PtIndex is the point's position among all point
                                            // lines in that file, matching or not, and Data gets
                                            // the folder name, so a hit can be traced back to its
                                            // source route.
                                            AddPointEntry(FoundTitle, FoundDesc, FoundClass, Float.parseFloat(sLat), Float.parseFloat(sLng), 0.0d, PtIndex, DataName, "");
                                        }
                                        // A view line is attached to the most recent hit, which is
                                        // the point just before it, because the flags still hold
                                        // that point's result.
                                        if (isView) {
                                            String Views = new StringBuilder(String.valueOf(POI_Points.get(POI_Points.size() - 1).Views)).append(line).append("\n").toString();
                                            POI_Points.get(POI_Points.size() - 1).Views = Views;
                                        }
                                    }
                                }
                                // PtIndex is increased after the match, so the first point in a
                                // file gets index 0.
                                if (isPoint) {
                                    PtIndex++;
                                }
                            }
                        } catch (OutOfMemoryError e) {
                            Log.e("ERROR(1)", "memory");
                            Debug = " Memory Error";
                            Busy = false;
                            return 2;
                        } catch (Exception e2) {
                            Log.e("ERROR", "???");
                            Busy = false;
                            return 3;
                        } finally {
                            if (reader != null) {
                                try {
                                    reader.close();
                                } catch (IOException e3) {
                                }
                            }
                        }
                    }
                }
            }
        }
        Busy = false;
        return 0;
    }

    /**
     * Creates the app folder and its _database subfolder when they are missing. mkdir makes only
     * one level, so the parent is created first. Failures are ignored.
     */
    public static void CheckDataFolders() {
        try {
            String DataPath = new StringBuilder(String.valueOf(Environment.getExternalStorageDirectory())).append("/DotWalker/").toString();
            File folder_data = new File(DataPath);
            if (!folder_data.exists()) {
                folder_data.mkdir();
            }
            DataPath = new StringBuilder(String.valueOf(DataPath)).append("_database/").toString();
            File folder_data2 = new File(DataPath);
            if (!folder_data2.exists()) {
                folder_data2.mkdir();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Loads the route named CurrentRoute into the Point_ and view lists, replacing what was there.
     * It returns 0 on success, 1 if the folder or file could not be set up, 2 or 4 on out of
     * memory, 3 on another read error, 5 if no pull parser could be made and 6 if the parser
     * rejected an XML line.
     */
    static int ReadData_Async() {
        EmptyData = false;
        PointsSize = 0;
        WatchedPointsSize = 0;
        ViewCnt = 0;
        // The lists are cleared up front, so points of the previously open route never mix with
        // the new ones.
        Point_Titles.clear();
        Point_Class.clear();
        Point_Desc.clear();
        Point_Media.clear();
        Point_Lat.clear();
        Point_Lng.clear();
        Point_Status.clear();
        Point_Enabled.clear();
        Point_Index.clear();
        Point_Record.clear();
        arrayOfViewNames.clear();
        arrayOfViewValues.clear();
        arrayOfViewRecords.clear();
        Dirty = false;
        Debug = "";
        ContainsClass = false;
        boolean bDatFormat = false;
        String DataFolder = "/DotWalker/";
        if (IsDatabase) {
            DataFolder = new StringBuilder(String.valueOf(DataFolder)).append("_database/").toString();
        }
        File file_xml;
        try {
            // DataPath has no trailing slash here; DeleteRecord adds one.
            DataPath = new StringBuilder(String.valueOf(Environment.getExternalStorageDirectory())).append(DataFolder).append(CurrentRoute).toString();
            File folder_xml = new File(DataPath);
            if (!folder_xml.exists()) {
                folder_xml.mkdir();
            }
            // Prefer route.dat, fall back to route.xml, otherwise create an empty route.dat
            DataFile = new StringBuilder(String.valueOf(DataPath)).append("/route.dat").toString();
            file_xml = new File(DataFile);
            if (file_xml.exists()) {
                bDatFormat = true;
            } else {
                DataFile = new StringBuilder(String.valueOf(DataPath)).append("/route.xml").toString();
                file_xml = new File(DataFile);
                if (!file_xml.exists()) {
                    DataFile = new StringBuilder(String.valueOf(DataPath)).append("/route.dat").toString();
                    file_xml = new File(DataFile);
                    // The new route.dat is empty, so the read below finds no lines and the route
                    // comes back with no points.
                    file_xml.createNewFile();
                    bDatFormat = true;
                }
            }
        } catch (Exception e14) {
            return 1;
        }
        BufferedReader reader = null;
        if (bDatFormat) {
            File file_dat = new File(DataFile);
            if (file_dat.exists()) {
                new StringBuilder();
                Busy = true;
                String line = "";
                String Field = "";
                String item = "";
                String DelimPrefix = "\\";
                try {
                    reader = new BufferedReader(new FileReader(file_dat));
                    while (true) {
                        line = reader.readLine();
                        if (line == null) {
                            break;
                        }
                        boolean isPoint = false;
                        boolean isView = false;
                        int CntField = 0;
                        if (line.length() > 0) {
                            String[] items = line.split(";", -1);
                            // Each "pt" line first appends default entries to every list, and the
                            // later fields overwrite the last entry. Fields missing from a short
                            // line keep their defaults: empty text and 0.0 coordinates.
                            for (int i = 0; i < items.length - 1; i++) {
                                item = items[i];
                                if (CntField == 0) {
                                    if (item.contains("pt")) {
                                        isPoint = true;
                                        String Class = "";
                                        if (item.contains("pt.")) {
                                            Class = item.replace("pt.", "");
                                            ContainsClass = true;
                                        }
                                        // New points start as enabled (2) and are counted as
                                        // watched; UpdateLayers may switch them off later.
                                        Point_Enabled.add(Integer.valueOf(2));
                                        WatchedPointsSize++;
                                        Point_Index.add(Integer.valueOf(PointsSize));
                                        Point_Titles.add("");
                                        Point_Lat.add(Float.valueOf(0.0f));
                                        Point_Lng.add(Float.valueOf(0.0f));
                                        Point_Record.add("");
                                        Point_Desc.add("");
                                        Point_Media.add("");
                                        Point_Status.add(Integer.valueOf(0));
                                        Point_Class.add(Class);
                                        PointsSize++;
                                        // Fresh view lists are attached to this point, so the view
                                        // lines after it can append to the last inner list.
                                        ArrayList<String> ViewNames = new ArrayList<>();
                                        ArrayList<Integer> ViewValues = new ArrayList<>();
                                        ArrayList<String> ViewRecords = new ArrayList<>();
                                        arrayOfViewNames.add(ViewNames);
                                        arrayOfViewValues.add(ViewValues);
                                        arrayOfViewRecords.add(ViewRecords);
                                    } else if (item.contains("view")) {
                                        isView = true;
                                    }
                                } else if (CntField == 1) {
                                    if (isPoint) {
                                        Field = items[i];
                                        while (Field.endsWith(DelimPrefix)) {
                                            // This handles an escaped separator: "A\" followed by
                                            // "B" becomes "A;B", and i skips the piece that was
                                            // used.
                                            Field = new StringBuilder(String.valueOf(Field.substring(0, Field.length() - 1))).append(";").append(items[i + 1]).toString();
                                            i++;
                                        }
                                        Point_Titles.set(Point_Titles.size() - 1, Field);
                                    }
                                    if (isView) {
                                        Field = items[i];
                                        while (Field.endsWith(DelimPrefix)) {
                                            Field = new StringBuilder(String.valueOf(Field.substring(0, Field.length() - 1))).append(";").append(items[i + 1]).toString();
                                            i++;
                                        }
                                        // The name is added together with an empty record
                                        // placeholder, so names and records keep the same length
                                        // even if the record field is missing.
                                        arrayOfViewNames.get(arrayOfViewNames.size() - 1).add(Field);
                                        arrayOfViewRecords.get(arrayOfViewRecords.size() - 1).add("");
                                        ViewCnt++;
                                    }
                                } else if (CntField == 2) {
                                    if (isPoint) {
                                        // An empty coordinate field keeps 0.0 instead of failing
                                        // to parse.
                                        if (item.length() > 0) {
                                            Point_Lat.set(Point_Lat.size() - 1, Float.valueOf(Float.parseFloat(item)));
                                        }
                                    }
                                    if (isView) {
                                        // Unlike the coordinates, an empty or non-numeric view
                                        // value throws, and the read returns 3.
                                        arrayOfViewValues.get(arrayOfViewValues.size() - 1).add(Integer.valueOf(Integer.parseInt(item)));
                                    }
                                } else if (CntField == 3) {
                                    if (isPoint) {
                                        if (item.length() > 0) {
                                            Point_Lng.set(Point_Lng.size() - 1, Float.valueOf(Float.parseFloat(item)));
                                        }
                                    }
                                    if (isView) {
                                        // Normally the placeholder added with the name is replaced
                                        // here; a point whose record list is still empty gets the
                                        // record appended instead.
                                        int ViewSize = arrayOfViewRecords.get(arrayOfViewRecords.size() - 1).size();
                                        if (ViewSize == 0) {
                                            arrayOfViewRecords.get(arrayOfViewRecords.size() - 1).add(item);
                                        } else {
                                            arrayOfViewRecords.get(arrayOfViewRecords.size() - 1).set(ViewSize - 1, item);
                                        }
                                    }
                                } else if (CntField == 4) {
                                    if (isPoint) {
                                        Field = items[i];
                                        while (Field.endsWith(DelimPrefix)) {
                                            Field = new StringBuilder(String.valueOf(Field.substring(0, Field.length() - 1))).append(";").append(items[i + 1]).toString();
                                            i++;
                                        }
                                        Point_Desc.set(Point_Desc.size() - 1, Field);
                                    }
                                } else if (CntField == 5) {
                                    if (isPoint) {
                                        Point_Media.set(Point_Media.size() - 1, item);
                                    }
                                } else if (CntField == 6) {
                                    if (isPoint) {
                                        Point_Record.set(Point_Record.size() - 1, item);
                                    }
                                }
                                CntField++;
                            }
                        }
                    }
                } catch (OutOfMemoryError e) {
                    Log.e("ERROR(1)", "memory");
                    Debug = " Memory Error";
                    Busy = false;
                    return 2;
                } catch (Exception e3) {
                    Log.e("ERROR", "???");
                    Busy = false;
                    return 3;
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e4) {
                        }
                    }
                }
            }
        } else {
            // XML path: each line is fed to the parser as a separate document. parseTag relies on
            // the static CurrentTagName to join a Point with elements on later lines.
            Log.e("ReadData_Async.Entry", DataFile);
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                try {
                    xmlpullparser = factory.newPullParser();
                    Busy = true;
                    try {
                        reader = new BufferedReader(new FileReader(file_xml));
                        while (true) {
                            String line = reader.readLine();
                            if (line == null) {
                                break;
                            }
                            InputStream is;
                            try {
                                is = new ByteArrayInputStream(line.getBytes());
                            } catch (OutOfMemoryError e2) {
                                Debug = " Memory Error";
                                Busy = false;
                                return 4;
                            }
                            int eventType = 0;
                            try {
                                // If the parser cannot start on a line, the whole read stops and
                                // returns 6.
                                xmlpullparser.setInput(is, "UTF-8");
                            } catch (XmlPullParserException e5) {
                                Busy = false;
                                return 6;
                            }
                            try {
                                eventType = xmlpullparser.getEventType();
                            } catch (XmlPullParserException e6) {
                                Log.e("Error:", "ParseXML Exception 0");
                            }
                            // Event 1 is END_DOCUMENT, which is reached at the end of each line's
                            // input.
                            while (eventType != 1) {
                                parseTag(eventType);
                                try {
                                    eventType = xmlpullparser.next();
                                } catch (XmlPullParserException e7) {
                                    Log.e("Error:", "ParseXML Exception 1 " + e7.getMessage());
                                    break;
                                } catch (IOException e8) {
                                    Log.e("Error:", "ParseXML Exception 2");
                                }
                            }
                        }
                    } catch (OutOfMemoryError e9) {
                        Log.e("ERROR(1)", "memory");
                        Debug = " Memory Error";
                        Busy = false;
                        return 2;
                    } catch (Exception e10) {
                        Log.e("ERROR", "???");
                        Busy = false;
                        return 3;
                    }
                    try {
                        reader.close();
                    } catch (Exception e11) {
                    }
                    Log.e("ReadData_Async", "ParseXML");
                    // The parser is cleared so that parseTag is never driven by a stale parser.
                    xmlpullparser = null;
                } catch (XmlPullParserException e12) {
                    return 5;
                }
            } catch (XmlPullParserException e13) {
                return 5;
            }
        }
        Busy = false;
        return 0;
    }

    /**
     * Reads the route SelDataFolder/SelPointName into Sel_Points as PointEntry objects and uses
     * the same return codes as ReadData_Async. It keeps only the class, title, coordinates and
     * description of each point, plus the raw view lines. It also resets Dirty, Debug and
     * ContainsClass and adds to the shared PointsSize for each point line.
     */
    static int ReadSelData_Async() {
        Sel_Points.clear();
        Dirty = false;
        Debug = "";
        ContainsClass = false;
        boolean bDatFormat = false;
        // SelDataFolder is appended straight to the storage root, so it must start with a slash.
        String DataFolder = new StringBuilder(String.valueOf(SelDataFolder)).append("/").toString();
        String DataFile;
        File file_xml;
        try {
            // A local DataPath, so the shared one that DeleteRecord uses to build audio file
            // paths keeps pointing at the open route.
            String DataPath = Environment.getExternalStorageDirectory() + DataFolder + SelPointName;
            File folder_xml = new File(DataPath);
            if (!folder_xml.exists()) {
                folder_xml.mkdir();
            }
            DataFile = new StringBuilder(String.valueOf(DataPath)).append("/route.dat").toString();
            file_xml = new File(DataFile);
            if (file_xml.exists()) {
                bDatFormat = true;
            } else {
                DataFile = new StringBuilder(String.valueOf(DataPath)).append("/route.xml").toString();
                file_xml = new File(DataFile);
                if (!file_xml.exists()) {
                    DataFile = new StringBuilder(String.valueOf(DataPath)).append("/route.dat").toString();
                    file_xml = new File(DataFile);
                    file_xml.createNewFile();
                    bDatFormat = true;
                }
            }
        } catch (Exception e13) {
            return 1;
        }
        BufferedReader reader = null;
        if (bDatFormat) {
            File file_dat = new File(DataFile);
            if (file_dat.exists()) {
                Busy = true;
                String line = "";
                String Field = "";
                String item = "";
                String DelimPrefix = "\\";
                try {
                    reader = new BufferedReader(new FileReader(file_dat));
                    while (true) {
                        line = reader.readLine();
                        if (line == null) {
                            reader.close();
                            break;
                        }
                        boolean isPoint = false;
                        boolean isView = false;
                        bTake = true;
                        int CntField = 0;
                        if (line.length() > 0) {
                            String[] items = line.split(";", -1);
                            String PtName = "";
                            String PtDes = "";
                            String PtClass = "";
                            Float PtLat = Float.valueOf(0.0f);
                            Float PtLng = Float.valueOf(0.0f);
                            boolean bIsPoint = false;
                            // Uses the same field layout and escape handling as ReadData_Async,
                            // but collects the values into locals instead of the shared lists.
                            for (int i = 0; i < items.length - 1; i++) {
                                item = items[i];
                                if (CntField == 0) {
                                    if (item.contains("pt")) {
                                        isPoint = true;
                                        if (item.contains("pt.")) {
                                            PtClass = item.replace("pt.", "");
                                            ContainsClass = true;
                                        }
                                        bIsPoint = true;
                                        PointsSize++;
                                    } else if (item.contains("view")) {
                                        isView = true;
                                    }
                                } else if (CntField == 1) {
                                    if (isPoint) {
                                        Field = items[i];
                                        while (Field.endsWith(DelimPrefix)) {
                                            Field = new StringBuilder(String.valueOf(Field.substring(0, Field.length() - 1))).append(";").append(items[i + 1]).toString();
                                            i++;
                                        }
                                        PtName = Field;
                                    }
                                } else if (CntField == 2) {
                                    if (isPoint) {
                                        if (item.length() > 0) {
                                            PtLat = Float.valueOf(Float.parseFloat(item));
                                        }
                                    }
                                } else if (CntField == 3) {
                                    if (isPoint) {
                                        if (item.length() > 0) {
                                            PtLng = Float.valueOf(Float.parseFloat(item));
                                        }
                                    }
                                } else if (CntField == 4) {
                                    if (isPoint) {
                                        Field = items[i];
                                        while (Field.endsWith(DelimPrefix)) {
                                            Field = new StringBuilder(String.valueOf(Field.substring(0, Field.length() - 1))).append(";").append(items[i + 1]).toString();
                                            i++;
                                        }
                                        PtDes = Field;
                                    }
                                }
                                CntField++;
                            }
                            // The entry is created only after the whole line has been read, so
                            // escaped fields are already complete.
                            if (bIsPoint) {
                                PointEntry newEntry = new PointEntry(PtName, PtDes, PtClass, PtLat.floatValue(), PtLng.floatValue(), 0.0d, 0, "", "");
                                Sel_Points.add(newEntry);
                            }
                            // The view line is appended as raw text to the last entry, and
                            // ImportSel parses it later. View lines must therefore follow a point
                            // line.
                            if (isView) {
                                PointEntry entry = Sel_Points.get(Sel_Points.size() - 1);
                                entry.Views = new StringBuilder(String.valueOf(entry.Views)).append(line).append("\n").toString();
                            }
                        }
                    }
                } catch (OutOfMemoryError e) {
                    Log.e("ERROR(1)", "memory");
                    Debug = " Memory Error";
                    Busy = false;
                    return 2;
                } catch (Exception e3) {
                    Log.e("ERROR", "???");
                    Busy = false;
                    return 3;
                }
            }
        } else {
            // XML path, driven by parseTag_Sel, which records only titles and coordinates.
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                try {
                    xmlpullparser = factory.newPullParser();
                    new StringBuilder();
                    Busy = true;
                    try {
                        reader = new BufferedReader(new FileReader(file_xml));
                        while (true) {
                            String line = reader.readLine();
                            if (line == null) {
                                break;
                            }
                            InputStream is;
                            try {
                                is = new ByteArrayInputStream(line.getBytes());
                            } catch (OutOfMemoryError e2) {
                                Debug = " Memory Error";
                                Busy = false;
                                return 4;
                            }
                            int eventType = 0;
                            try {
                                xmlpullparser.setInput(is, "UTF-8");
                            } catch (XmlPullParserException e5) {
                                Busy = false;
                                return 6;
                            }
                            try {
                                eventType = xmlpullparser.getEventType();
                            } catch (XmlPullParserException e6) {
                                Log.e("Error:", "ParseXML Exception 0");
                            }
                            while (eventType != 1) {
                                parseTag_Sel(eventType);
                                try {
                                    eventType = xmlpullparser.next();
                                } catch (XmlPullParserException e7) {
                                    Log.e("Error:", "ParseXML Exception 1 " + e7.getMessage());
                                    break;
                                } catch (IOException e8) {
                                    Log.e("Error:", "ParseXML Exception 2");
                                }
                            }
                        }
                    } catch (OutOfMemoryError e9) {
                        Log.e("ERROR(1)", "memory");
                        Debug = " Memory Error";
                        Busy = false;
                        return 2;
                    } catch (Exception e10) {
                        Log.e("ERROR", "???");
                        Busy = false;
                        return 3;
                    } finally {
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (IOException e13) {
                            }
                        }
                    }
                    Log.e("ReadData_Async", "ParseXML");
                    xmlpullparser = null;
                } catch (XmlPullParserException e11) {
                    return 5;
                }
            } catch (XmlPullParserException e12) {
                return 5;
            }
        }
        Busy = false;
        return 0;
    }

    /**
     * Re-applies the class filter in Settings.MapClass to every point, setting Point_Enabled to 2
     * or 0 and recounting WatchedPointsSize.
     */
    static void UpdateLayers() {
        Busy = true;
        // Runs only when the route has classes and either database mode or Settings.MapTiles is
        // on; otherwise Point_Enabled and WatchedPointsSize keep their values.
        if (ContainsClass && (IsDatabase || Settings.MapTiles)) {
            // A '*' anywhere in the filter also takes points that have no class.
            boolean bTakeElse = Settings.MapClass.contains("*");
            WatchedPointsSize = 0;
            Log.e("UpdateLayers.Set: ", Settings.MapClass);
            for (int i = 0; i < Point_Titles.size(); i++) {
                boolean bTake = false;
                String Class = Point_Class.get(i).toString();
                if (Class.length() > 0) {
                    // Each space-separated class token is tested with String.contains against the
                    // whole filter text, so a substring match is enough. For example, with the
                    // filter "shop *", the class "cafe shop" is enabled because "shop" is found,
                    // and a point with no class is taken because of '*'.
                    for (String item : Class.split(" ")) {
                        if (Settings.MapClass.contains(item)) {
                            bTake = true;
                        }
                    }
                } else if (bTakeElse) {
                    bTake = true;
                }
                if (bTake) {
                    Point_Enabled.set(i, Integer.valueOf(2));
                    WatchedPointsSize++;
                } else {
                    Point_Enabled.set(i, Integer.valueOf(0));
                }
            }
        }
        Busy = false;
    }

    /**
     * Handles one pull-parser event for the XML path of ReadData_Async. A Point start tag appends
     * default entries to every list except Point_Titles, and text events set fields of the last
     * point according to CurrentTagName.
     */
    static void parseTag(int event) {
        Debug = "";
        // These lists are only kept when a Point starts; for other events they are discarded.
        ArrayList<String> ViewNames = new ArrayList<>();
        ArrayList<Integer> ViewValues = new ArrayList<>();
        ArrayList<String> ViewRecords = new ArrayList<>();
        switch (event) {
            case 2: // XmlPullParser.START_TAG
                CurrentTagName = xmlpullparser.getName().toString();
                if (CurrentTagName.equals(STR_POINT)) {
                    bTake = true;
                    String Class = "";
                    // The class is the Point element's first attribute, whatever its name.
                    if (xmlpullparser.getAttributeCount() > 0) {
                        Class = xmlpullparser.getAttributeValue(0).toString();
                    }
                    if (Class.length() > 0) {
                        ContainsClass = true;
                        Debug = Class;
                    }
                    Point_Index.add(Integer.valueOf(PointsSize));
                    Point_Lat.add(Float.valueOf(0.0f));
                    Point_Lng.add(Float.valueOf(0.0f));
                    Point_Record.add("");
                    Point_Desc.add("");
                    Point_Media.add("");
                    Point_Status.add(Integer.valueOf(0));
                    Point_Class.add(Class);
                    Point_Enabled.add(Integer.valueOf(2));
                    WatchedPointsSize++;
                    PointsSize++;
                    arrayOfViewNames.add(ViewNames);
                    arrayOfViewValues.add(ViewValues);
                    arrayOfViewRecords.add(ViewRecords);
                }
                break;
            // The text is applied to the last point according to the most recent start tag.
            case 4: { // XmlPullParser.TEXT
                String TagValue = xmlpullparser.getText();
                if (CurrentTagName.equals(STR_LAT)) {
                    Point_Lat.set(Point_Lat.size() - 1, Float.valueOf(Float.parseFloat(TagValue)));
                } else if (CurrentTagName.equals(STR_LNG)) {
                    Point_Lng.set(Point_Lng.size() - 1, Float.valueOf(Float.parseFloat(TagValue)));
                } else if (CurrentTagName.equals(STR_RECORD)) {
                    Point_Record.set(Point_Record.size() - 1, TagValue);
                } else if (CurrentTagName.equals(STR_TITLE)) {
                    // The title is appended rather than set, because the Point start tag adds no
                    // title entry. Point_Titles stays aligned with the other lists only when each
                    // Point has exactly one Title.
                    Point_Titles.add(TagValue);
                } else if (CurrentTagName.equals(STR_DESC)) {
                    Point_Desc.set(Point_Desc.size() - 1, TagValue);
                } else if (CurrentTagName.equals(STR_MEDIA)) {
                    Point_Media.set(Point_Media.size() - 1, TagValue);
                } else if (CurrentTagName.equals(STR_NAME)) {
                    // As in the .dat path, a Name starts a new view with an empty record
                    // placeholder, which a following ViewRecord replaces.
                    arrayOfViewNames.get(arrayOfViewNames.size() - 1).add(TagValue);
                    arrayOfViewRecords.get(arrayOfViewRecords.size() - 1).add("");
                    ViewCnt++;
                    ViewName = TagValue;
                } else if (CurrentTagName.equals(STR_VALUE)) {
                    arrayOfViewValues.get(arrayOfViewValues.size() - 1).add(Integer.valueOf(Integer.parseInt(TagValue)));
                } else if (CurrentTagName.equals(STR_VIEWRECORD)) {
                    int ViewSize = arrayOfViewRecords.get(arrayOfViewRecords.size() - 1).size();
                    if (ViewSize == 0) {
                        arrayOfViewRecords.get(arrayOfViewRecords.size() - 1).add(TagValue);
                    } else {
                        arrayOfViewRecords.get(arrayOfViewRecords.size() - 1).set(ViewSize - 1, TagValue);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Builds Sel_Points from XML. A Point start tag adds a blank entry, and Lat, Lng and Title
     * text fill in the last one; all other elements are ignored.
     */
    static void parseTag_Sel(int event) {
        switch (event) {
            case 2: // XmlPullParser.START_TAG
                CurrentTagName = xmlpullparser.getName().toString();
                if (CurrentTagName.equals(STR_POINT)) {
                    PointEntry newEntry = new PointEntry("", "", "", 0.0f, 0.0f, 0.0d, 0, "", "");
                    Sel_Points.add(newEntry);
                }
                break;
            case 4: { // XmlPullParser.TEXT
                String TagValue = xmlpullparser.getText();
                PointEntry Entry;
                if (CurrentTagName.equals(STR_LAT)) {
                    Entry = Sel_Points.get(Sel_Points.size() - 1);
                    Entry.Lat = Float.parseFloat(TagValue);
                    Sel_Points.set(Sel_Points.size() - 1, Entry);
                } else if (CurrentTagName.equals(STR_LNG)) {
                    Entry = Sel_Points.get(Sel_Points.size() - 1);
                    Entry.Lng = Float.parseFloat(TagValue);
                    Sel_Points.set(Sel_Points.size() - 1, Entry);
                } else if (CurrentTagName.equals(STR_TITLE)) {
                    Entry = Sel_Points.get(Sel_Points.size() - 1);
                    Entry.Title = TagValue;
                    Sel_Points.set(Sel_Points.size() - 1, Entry);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Empties the route lists and forgets the route's name and paths. Unlike CloseRoute, it leaves
     * PointsSize, WatchedPointsSize and ViewCnt as they were.
     */
    public static void CleanRoute() {
        Point_Index.clear();
        Point_Titles.clear();
        Point_Class.clear();
        Point_Desc.clear();
        Point_Media.clear();
        Point_Lat.clear();
        Point_Lng.clear();
        Point_Status.clear();
        Point_Enabled.clear();
        Point_Record.clear();
        arrayOfViewNames.clear();
        arrayOfViewValues.clear();
        arrayOfViewRecords.clear();
        CurrentRoute = "";
        DataPath = "";
        DataFile = "";
    }

    /**
     * Reverses every parallel list in place, so each point keeps its own fields. Point_Index is
     * rebuilt by UpdateIndex instead of being reversed.
     */
    public static void ReverseRoute() {
        Collections.reverse(Point_Titles);
        Collections.reverse(Point_Class);
        Collections.reverse(Point_Desc);
        Collections.reverse(Point_Media);
        Collections.reverse(Point_Lat);
        Collections.reverse(Point_Lng);
        Collections.reverse(Point_Status);
        Collections.reverse(Point_Enabled);
        Collections.reverse(Point_Record);
        Collections.reverse(arrayOfViewNames);
        Collections.reverse(arrayOfViewValues);
        Collections.reverse(arrayOfViewRecords);
        UpdateIndex();
        Dirty = true;
    }

    /**
     * Creates the folder for a new route and points CurrentRoute, DataPath and DataFile at it,
     * without touching the lists or creating route.dat. With AsDatabase equal to 1 the folder goes
     * under _database; with any other value it goes directly in the app folder.
     */
    public static void NewEmptyRoute(String Name, int AsDatabase) {
        IsDatabase = false;
        String DataFolder = "/DotWalker";
        if (AsDatabase == 1) {
            IsDatabase = true;
            DataFolder = new StringBuilder(String.valueOf(DataFolder)).append("/_database").toString();
            File myDbFolder = new File(Environment.getExternalStorageDirectory() + DataFolder);
            if (!myDbFolder.exists()) {
                myDbFolder.mkdir();
            }
        }
        DataFolder = new StringBuilder(String.valueOf(DataFolder)).append("/").toString();
        // mkdir fails silently if the folder already exists, so an existing route of that name is
        // reused.
        new File(Environment.getExternalStorageDirectory() + DataFolder + Name).mkdir();
        CurrentRoute = Name;
        DataPath = Environment.getExternalStorageDirectory() + DataFolder + CurrentRoute + "/";
        DataFile = new StringBuilder(String.valueOf(DataPath)).append("route.dat").toString();
    }

    /**
     * Sets up the folder and paths for a route. With bClear it creates the folder Name and empties
     * the lists. Without bClear and with an empty Name, it picks a numbered name built from
     * strRoute and keeps the lists. With a non-empty Name and no bClear, only the paths change.
     */
    public static void NewRoute(String Name, String Description, boolean bClear, String strRoute, int AsDatabase) {
        EmptyData = false;
        IsDatabase = false;
        String DataFolder = "/DotWalker";
        if (AsDatabase == 1) {
            IsDatabase = true;
            DataFolder = new StringBuilder(String.valueOf(DataFolder)).append("/_database").toString();
            File myDbFolder = new File(Environment.getExternalStorageDirectory() + DataFolder);
            if (!myDbFolder.exists()) {
                myDbFolder.mkdir();
            }
        }
        DataFolder = new StringBuilder(String.valueOf(DataFolder)).append("/").toString();
        if (bClear) {
            File myNewFolder = new File(Environment.getExternalStorageDirectory() + DataFolder + Name);
            myNewFolder.mkdir();
            Point_Index.clear();
            Point_Titles.clear();
            Point_Class.clear();
            Point_Desc.clear();
            Point_Media.clear();
            Point_Lat.clear();
            Point_Lng.clear();
            Point_Status.clear();
            Point_Enabled.clear();
            Point_Record.clear();
            arrayOfViewNames.clear();
            arrayOfViewValues.clear();
            arrayOfViewRecords.clear();
            Dirty = false;
        } else if ("".equals(Name)) {
            EmptyData = true;
            int i = 1;
            Name = strRoute;
            // Pick the first free "<strRoute> <n>" folder name
            while (i < 500) {
                try {
                    // Candidates run from "strRoute 1" to "strRoute 499". For example, if "Route
                    // 1" and "Route 2" exist, "Route 3" is created. If every candidate is taken,
                    // Name stays strRoute.
                    String CandidateDataName = new StringBuilder(String.valueOf(strRoute)).append(" ").append(Integer.toString(i)).toString();
                    String Candidate = new StringBuilder(String.valueOf(Environment.getExternalStorageDirectory())).append(DataFolder).append(CandidateDataName).toString();
                    File folder_data = new File(Candidate);
                    if (!folder_data.exists()) {
                        Name = CandidateDataName;
                        folder_data.mkdir();
                        break;
                    }
                    i++;
                } catch (Exception e) {
                    break;
                }
            }
        }
        CurrentRoute = Name;
        DataPath = Environment.getExternalStorageDirectory() + DataFolder + CurrentRoute + "/";
        DataFile = new StringBuilder(String.valueOf(DataPath)).append("route.dat").toString();
    }

    /**
     * Swaps the points at IndexSrc and IndexDest across all lists (a swap, not a shift) and then
     * renumbers Point_Index. It returns IndexDest when that is in range; otherwise it returns
     * IndexSrc and changes nothing. IndexSrc itself is not range-checked. Moving a point up by one
     * is Move(i, i - 1).
     */
    public static int Move(int IndexSrc, int IndexDest) {
        Log.e("move", new StringBuilder(String.valueOf(Integer.toString(IndexSrc))).append(" to ").append(Integer.toString(IndexDest)).toString());
        int RetVal = IndexSrc;
        if (IndexDest > -1 && IndexDest < Point_Titles.size()) {
            Collections.swap(Point_Titles, IndexSrc, IndexDest);
            Collections.swap(Point_Class, IndexSrc, IndexDest);
            Collections.swap(Point_Desc, IndexSrc, IndexDest);
            Collections.swap(Point_Media, IndexSrc, IndexDest);
            Collections.swap(Point_Lat, IndexSrc, IndexDest);
            Collections.swap(Point_Lng, IndexSrc, IndexDest);
            Collections.swap(Point_Status, IndexSrc, IndexDest);
            Collections.swap(Point_Enabled, IndexSrc, IndexDest);
            Collections.swap(Point_Record, IndexSrc, IndexDest);
            Collections.swap(arrayOfViewNames, IndexSrc, IndexDest);
            Collections.swap(arrayOfViewValues, IndexSrc, IndexDest);
            Collections.swap(arrayOfViewRecords, IndexSrc, IndexDest);
            UpdateIndex();
            RetVal = IndexDest;
            Dirty = true;
        }
        return RetVal;
    }

    /**
     * Prepends "Result " to the shared output on every call, so two calls give "Result Result
     * ...".
     */
    public String GetOutput() {
        output = "Result " + output;
        return output;
    }

    public static String GetFavPointTitle(int Index) {
        return Fav_Points.get(Index).Title;
    }

    /**
     * Returns the title, prefixed with a localized category label for the class "intersection", or
     * for "residence" when Settings.ShowCat is on. For example, the class "intersection" and the
     * title "Main St" give "<label>, Main St". Other classes get no prefix.
     */
    public static String GetPointTitle(int Index) {
        String sRet = "";
        if (Index <= PointsSize) {
            sRet = Point_Titles.get(Index);
            String ClassName = Point_Class.get(Index);
            String CatName = "";
            if (ClassName.length() > 0) {
                if (ClassName.equals("intersection")) {
                    CatName = Common.GetAppString(R.string.map_layer_intersection);
                }
                if (Settings.ShowCat && ClassName.equals("residence")) {
                    CatName = Common.GetAppString(R.string.editpoint_menu_address);
                }
            }
            if (CatName.length() > 0) {
                sRet = new StringBuilder(String.valueOf(CatName)).append(", ").append(sRet).toString();
            }
        }
        return sRet;
    }

    /**
     * Returns an empty string when Index is above PointsSize.
     */
    public static String GetPointDesc(int Index) {
        String Desc = "";
        if (Index <= PointsSize) {
            return Point_Desc.get(Index);
        }
        return Desc;
    }

    /**
     * Dirty is set even when the index is out of range and nothing changes.
     */
    public static void SetPointDesc(int Index, String NewVal) {
        Dirty = true;
        if (Index <= PointsSize) {
            Point_Desc.set(Index, NewVal);
        }
    }

    public void SetPointTitle(int Index, String NewVal) {
        Dirty = true;
        if (Index <= PointsSize) {
            Point_Titles.set(Index, NewVal);
        }
    }

    /**
     * An out-of-range index returns 0.0 instead of throwing; GetLng behaves the same way.
     */
    public static Float GetLat(int Index) {
        float sRet = 0.0f;
        if (Index < PointsSize) {
            sRet = Point_Lat.get(Index).floatValue();
        }
        return Float.valueOf(sRet);
    }

    public static Float GetLng(int Index) {
        float sRet = 0.0f;
        if (Index < PointsSize) {
            sRet = Point_Lng.get(Index).floatValue();
        }
        return Float.valueOf(sRet);
    }

    public static int GetStatus(int Index) {
        int Status = 0;
        if (Index < PointsSize) {
            Status = Point_Status.get(Index).intValue();
        }
        return Status;
    }

    /**
     * An out-of-range index is ignored silently, and Dirty is not set.
     */
    public static void SetStatus(int Index, int NewVal) {
        if (Index < PointsSize) {
            Point_Status.set(Index, Integer.valueOf(NewVal));
        }
    }

    public static int GetEnabled(int Index) {
        int Status = 0;
        if (Index < PointsSize) {
            Status = Point_Enabled.get(Index).intValue();
        }
        return Status;
    }

    /**
     * WatchedPointsSize is not changed here; UpdateLayers recounts it.
     */
    public static void SetEnabled(int Index, int NewVal) {
        if (Index < PointsSize) {
            Point_Enabled.set(Index, Integer.valueOf(NewVal));
        }
    }

    public static int GetIndex(int Index) {
        int Status = 0;
        if (Index < PointsSize) {
            Status = Point_Index.get(Index).intValue();
        }
        return Status;
    }

    /**
     * Point_Index is rebuilt by UpdateIndex after Move, ReverseRoute and DeletePoint, so a value
     * set here lasts only until one of those runs.
     */
    public static void SetIndex(int Index, int NewVal) {
        if (Index < PointsSize) {
            Point_Index.set(Index, Integer.valueOf(NewVal));
        }
    }

    public static String GetRecord(int Index) {
        String Status = "";
        if (Index <= PointsSize) {
            return Point_Record.get(Index);
        }
        return Status;
    }

    /**
     * Replaces a point's record name. The audio file is deleted first only when a non-empty record
     * is cleared to empty; replacing one name with another leaves the old file on disk. For
     * example, "rec1" to "" deletes DataPath/rec1.3gp, while "rec1" to "rec2" deletes nothing.
     */
    public static void SetRecord(int Index, String NewVal) {
        if (Index <= PointsSize) {
            Dirty = true;
            String CurrentRecord = Point_Record.get(Index);
            if (CurrentRecord.length() <= 0 || NewVal.length() != 0) {
                Point_Record.set(Index, NewVal);
                return;
            }
            DeleteRecord(CurrentRecord);
            Point_Record.set(Index, NewVal);
        }
    }

    /**
     * Any invalid index returns an empty string instead of an exception; GetViewRecord behaves the
     * same way.
     */
    public static String GetViewForPoint(int PointIndex, int ViewIndex) {
        String RetString = "";
        try {
            RetString = arrayOfViewNames.get(PointIndex).get(ViewIndex);
        } catch (Exception e) {
        }
        return RetString;
    }

    /**
     * No range check is made, so an invalid index throws to the caller.
     */
    public static void SetViewName(int PointIndex, int ViewIndex, String NewVal) {
        Dirty = true;
        arrayOfViewNames.get(PointIndex).set(ViewIndex, NewVal);
    }

    public static String GetViewRecord(int PointIndex, int ViewIndex) {
        String RetString = "";
        try {
            RetString = arrayOfViewRecords.get(PointIndex).get(ViewIndex);
        } catch (Exception e) {
        }
        return RetString;
    }

    /**
     * Returns the point's view count after the change, or 0 if either index was invalid.
     */
    public static Integer SetViewRecord(int PointIndex, int ViewIndex, String NewVal) {
        Dirty = true;
        Integer RetVal = Integer.valueOf(0);
        try {
            arrayOfViewRecords.get(PointIndex).set(ViewIndex, NewVal);
            RetVal = Integer.valueOf(arrayOfViewRecords.get(PointIndex).size());
        } catch (Exception e) {
        }
        return RetVal;
    }

    /**
     * Returns 0 for invalid indexes, which cannot be told apart from a stored value of 0.
     */
    public Integer GetViewValueForPoint(int PointIndex, int ViewIndex) {
        int RetVal = 0;
        try {
            RetVal = arrayOfViewValues.get(PointIndex).get(ViewIndex).intValue();
        } catch (Exception e) {
        }
        return Integer.valueOf(RetVal);
    }

    /**
     * Appends the view to all three inner lists of the point; an invalid point index is ignored.
     * The return value is always 0.
     */
    public Integer AddView(int PointIndex, String Name, int Value, String RecName) {
        Dirty = true;
        int RetVal = 0;
        try {
            arrayOfViewNames.get(PointIndex).add(Name);
            arrayOfViewValues.get(PointIndex).add(Integer.valueOf(Value));
            arrayOfViewRecords.get(PointIndex).add(RecName);
        } catch (Exception e) {
        }
        return Integer.valueOf(RetVal);
    }

    /**
     * Removes the view from each list in turn; if one removal throws, the lists already changed
     * stay changed. The view's audio file is not deleted.
     */
    public Integer RemoveView(int PointIndex, int ViewIndex) {
        Dirty = true;
        int RetVal = 0;
        try {
            arrayOfViewNames.get(PointIndex).remove(ViewIndex);
            arrayOfViewValues.get(PointIndex).remove(ViewIndex);
            arrayOfViewRecords.get(PointIndex).remove(ViewIndex);
        } catch (Exception e) {
        }
        return Integer.valueOf(RetVal);
    }

    /**
     * Returns 0 for a point without view lists or for an invalid index.
     */
    public Integer GetViewsCount(int PointIndex) {
        int RetVal = 0;
        try {
            RetVal = arrayOfViewNames.get(PointIndex).size();
        } catch (Exception e) {
        }
        return Integer.valueOf(RetVal);
    }

    /**
     * Overwrites one point's title, description, media, coordinates and record. Class, views,
     * status and enabled state are left alone, and the audio file of a replaced record is not
     * deleted.
     */
    public static void SavePoint(int Index, String NewTitle, String NewVal, float Lat, float Long, String Record, String NewMedia) {
        Dirty = true;
        Point_Titles.set(Index, RemoveNL(NewTitle));
        Point_Desc.set(Index, RemoveNL(NewVal));
        Point_Media.set(Index, NewMedia);
        Point_Lat.set(Index, Float.valueOf(Lat));
        Point_Lng.set(Index, Float.valueOf(Long));
        Point_Record.set(Index, Record);
    }

    /**
     * Newlines become spaces, because a newline would end the point's line in route.dat.
     */
    private static String RemoveNL(String Raw) {
        String Ret = Raw;
        if (Ret.length() > 0) {
            return Raw.replace("\n", " ");
        }
        return Ret;
    }

    /**
     * Appends a point at the end with empty view lists, status 0 and enabled 2. It then sets
     * PointsSize from the list length, so Point_Index receives the new point's position.
     */
    public static void AddPoint(String Title, String Desc, String Class, float Lat, float Long, String NewRecord, String NewMedia) {
        Dirty = true;
        Point_Titles.add(RemoveNL(Title));
        Point_Class.add(Class);
        Point_Desc.add(RemoveNL(Desc));
        Point_Media.add(NewMedia);
        Point_Lat.add(Float.valueOf(Lat));
        Point_Lng.add(Float.valueOf(Long));
        Point_Record.add(NewRecord);
        Point_Status.add(Integer.valueOf(0));
        Point_Enabled.add(Integer.valueOf(2));
        PointsSize = Point_Titles.size();
        Point_Index.add(Integer.valueOf(PointsSize - 1));
        ArrayList<String> ViewNames = new ArrayList<>();
        ArrayList<Integer> ViewValues = new ArrayList<>();
        ArrayList<String> ViewRecords = new ArrayList<>();
        arrayOfViewNames.add(ViewNames);
        arrayOfViewValues.add(ViewValues);
        arrayOfViewRecords.add(ViewRecords);
    }

    /**
     * Copies search hit Sel into the open route with its class, coordinates and views, but with no
     * record or media.
     */
    public static void AddPoiPointToData(int Sel) {
        AddPointAndViewString(POI_Points.get(Sel).Title, POI_Points.get(Sel).Description, POI_Points.get(Sel).Class, POI_Points.get(Sel).Lat, POI_Points.get(Sel).Lng, "", "", POI_Points.get(Sel).Views);
    }

    /**
     * Works like AddPoint but stores the three given view lists by reference. The readers index
     * these lists in step, so they need equal lengths.
     */
    public static void AddPointAndView(String Title, String Desc, String Class, float Lat, float Long, String NewRecord, String NewMedia, ArrayList<String> ViewNames, ArrayList<Integer> ViewValues, ArrayList<String> ViewRecords) {
        Dirty = true;
        Point_Titles.add(RemoveNL(Title));
        Point_Class.add(Class);
        Point_Desc.add(RemoveNL(Desc));
        Point_Lat.add(Float.valueOf(Lat));
        Point_Lng.add(Float.valueOf(Long));
        Point_Status.add(Integer.valueOf(0));
        Point_Enabled.add(Integer.valueOf(2));
        Point_Media.add(NewMedia);
        Point_Record.add(NewRecord);
        PointsSize = Point_Titles.size();
        Point_Index.add(Integer.valueOf(PointsSize - 1));
        arrayOfViewNames.add(ViewNames);
        arrayOfViewValues.add(ViewValues);
        arrayOfViewRecords.add(ViewRecords);
    }

    /**
     * Inserts a point at Pos in every list, with an empty class and empty view lists; a Pos equal
     * to the current size appends. Point_Index instead gets the new last position appended at its
     * end rather than at Pos.
     */
    public static void InsertPoint(int Pos, String Title, String NewVal, float Lat, float Long, String NewRecord, String NewMedia) {
        Dirty = true;
        Point_Titles.add(Pos, RemoveNL(Title));
        Point_Class.add(Pos, "");
        Point_Desc.add(Pos, RemoveNL(NewVal));
        Point_Media.add(Pos, NewMedia);
        Point_Lat.add(Pos, Float.valueOf(Lat));
        Point_Lng.add(Pos, Float.valueOf(Long));
        Point_Record.add(Pos, NewRecord);
        Point_Status.add(Pos, Integer.valueOf(0));
        Point_Enabled.add(Pos, Integer.valueOf(2));
        PointsSize = Point_Titles.size();
        Point_Index.add(Integer.valueOf(PointsSize - 1));
        ArrayList<String> ViewNames = new ArrayList<>();
        ArrayList<Integer> ViewValues = new ArrayList<>();
        ArrayList<String> ViewRecords = new ArrayList<>();
        arrayOfViewNames.add(Pos, ViewNames);
        arrayOfViewValues.add(Pos, ViewValues);
        arrayOfViewRecords.add(Pos, ViewRecords);
    }

    /**
     * Removes one point from every list and deletes its audio file and the audio files of its
     * views. An index at or past the end is ignored.
     */
    public static void DeletePoint(int Index) {
        if (Index < Point_Titles.size()) {
            Dirty = true;
            DeleteRecord(Point_Record.get(Index));
            Point_Titles.remove(Index);
            Point_Class.remove(Index);
            Point_Desc.remove(Index);
            Point_Media.remove(Index);
            Point_Lat.remove(Index);
            Point_Lng.remove(Index);
            Point_Status.remove(Index);
            Point_Enabled.remove(Index);
            Point_Index.remove(Index);
            Point_Record.remove(Index);
            // The view lists are read before they are removed, so Index still refers to the
            // deleted point's views here.
            int ViewCount = 0;
            try {
                ViewCount = arrayOfViewNames.get(Index).size();
            } catch (Exception e) {
            }
            if (ViewCount > 0) {
                for (int i = 0; i < ViewCount; i++) {
                    DeleteRecord(arrayOfViewRecords.get(Index).get(i));
                }
                arrayOfViewNames.get(Index).clear();
                arrayOfViewValues.get(Index).clear();
                arrayOfViewRecords.get(Index).clear();
            }
            // Keep the view lists aligned with the point lists
            if (Index < arrayOfViewNames.size()) {
                arrayOfViewNames.remove(Index);
                arrayOfViewValues.remove(Index);
                arrayOfViewRecords.remove(Index);
            }
            PointsSize = Point_Titles.size();
            // Renumbers the remaining points 0..n-1.
            UpdateIndex();
        }
    }

    /**
     * Sets each Point_Index entry to its own position. Point_Index must be at least as long as
     * Point_Titles.
     */
    private static void UpdateIndex() {
        for (int i = 0; i < Point_Titles.size(); i++) {
            Point_Index.set(i, Integer.valueOf(i));
        }
    }

    public static int GetSize() {
        int ArrSize = 0;
        try {
            ArrSize = Point_Titles.size();
        } catch (Exception e) {
        }
        return ArrSize;
    }

    /**
     * For example, a demo route of 45 points reports 30, and the same route outside the demo
     * reports 45.
     */
    public static int GetSizeAllowed() {
        int ArrSize = 0;
        try {
            ArrSize = Point_Titles.size();
        } catch (Exception e) {
        }
        // The demo version is limited to 30 points
        if (!Settings.IsDemo || ArrSize <= 30) {
            return ArrSize;
        }
        return 30;
    }

    /**
     * Rewrites the whole route as .dat at DataFile, replacing whatever was there. A route loaded
     * from route.xml is saved as route.dat beside it, which ReadData_Async prefers from then on.
     * I/O errors are not thrown; they leave Dirty set so the route still counts as unsaved.
     */
    static void SaveData_Async() throws Exception {
        Log.e("SaveData_Async", "size " + Integer.toString(Point_Titles.size()));
        // Dirty is cleared before writing, and any I/O failure sets it back.
        Dirty = false;
        // For example, "/x/Walk/route.xml" gives "/x/Walk/"; moved audio files go into this
        // folder.
        String DatFolder = DataFile.replace(".xml", ".dat").replace("route.dat", "");
        File file_dat = new File(DataFile.replace(".xml", ".dat"));
        if (!file_dat.exists()) {
            try {
                file_dat.createNewFile();
            } catch (IOException e) {
                Dirty = true;
            }
        }
        if (file_dat.exists()) {
            try {
                // FileOutputStream truncates the file, so each save rewrites it from scratch.
                FileOutputStream fOut = new FileOutputStream(file_dat);
                OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
                int PtSize = Point_Titles.size();
                for (int i = 0; i < PtSize; i++) {
                    String Line;
                    // The point line layout matches what ReadData_Async reads:
                    // "pt[.class];title;lat;lng;desc;media;record;".
                    if (Point_Class.get(i).length() > 0) {
                        Line = new StringBuilder("pt.").append(Point_Class.get(i)).toString();
                    } else {
                        Line = "pt";
                    }
                    Line = new StringBuilder(String.valueOf(Line)).append(";").toString();
                    Line = new StringBuilder(String.valueOf(Line)).append(StringToDataField(Point_Titles.get(i))).append(";").toString();
                    Line = new StringBuilder(String.valueOf(Line)).append(Point_Lat.get(i).toString()).append(";").toString();
                    Line = new StringBuilder(String.valueOf(Line)).append(Point_Lng.get(i).toString()).append(";").toString();
                    if (Point_Desc.get(i).length() > 0) {
                        Line = new StringBuilder(String.valueOf(Line)).append(StringToDataField(Point_Desc.get(i).toString())).toString();
                    }
                    Line = new StringBuilder(String.valueOf(Line)).append(";").toString();
                    if (Point_Media.get(i).length() > 0) {
                        Line = new StringBuilder(String.valueOf(Line)).append(Point_Media.get(i).toString()).toString();
                    }
                    Line = new StringBuilder(String.valueOf(Line)).append(";").toString();
                    if (Point_Record.get(i).length() > 0) {
                        Line = new StringBuilder(String.valueOf(Line)).append(Point_Record.get(i).toString()).toString();
                        String AudioFileName = new StringBuilder(String.valueOf(Point_Record.get(i).toString())).append(".3gp").toString();
                        File AudioFile = new File(new StringBuilder(String.valueOf(DatFolder)).append(AudioFileName).toString());
                        Log.e("Audio", new StringBuilder(String.valueOf(DatFolder)).append(AudioFileName).toString());
                        // Move a fresh recording from the temporary folder into the route folder
                        if (!AudioFile.exists()) {
                            String AudioTempFolder = Environment.getExternalStorageDirectory() + "/DotWalker/_audiorecord";
                            File AudioTemFile = new File(new StringBuilder(String.valueOf(AudioTempFolder)).append("/").append(AudioFileName).toString());
                            if (AudioTemFile.exists()) {
                                try {
                                    // renameTo reports failure by returning false, which is not
                                    // checked, and the record name is still written.
                                    AudioTemFile.renameTo(AudioFile);
                                } catch (Exception e2) {
                                }
                            }
                        }
                    }
                    Line = new StringBuilder(String.valueOf(Line)).append(";").toString();
                    if (Line.length() > 0) {
                        myOutWriter.append(new StringBuilder(String.valueOf(Line)).append("\n").toString());
                    }
                    int ViewCount = 0;
                    try {
                        ViewCount = arrayOfViewNames.get(i).size();
                    } catch (Exception e3) {
                    }
                    for (int y = 0; y < ViewCount; y++) {
                        String ThisViewName = "";
                        String ThisViewRecord = "";
                        int ThisViewValue = 0;
                        try {
                            ThisViewName = StringToDataField(arrayOfViewNames.get(i).get(y));
                            ThisViewValue = arrayOfViewValues.get(i).get(y).intValue();
                            ThisViewRecord = arrayOfViewRecords.get(i).get(y);
                        } catch (Exception e4) {
                        }
                        if (ThisViewName.length() > 0) {
                            // A view line is "view;name;value;record;" with only the name escaped.
                            // Views with an empty name are dropped.
                            Line = new StringBuilder("view;").append(ThisViewName).append(";").append(ThisViewValue).append(";").append(ThisViewRecord).append(";").toString();
                            myOutWriter.append(new StringBuilder(String.valueOf(Line)).append("\n").toString());
                        }
                    }
                }
                // The writer is closed before the stream so that its buffered text reaches the
                // file.
                myOutWriter.close();
                fOut.close();
            } catch (IOException e5) {
                Dirty = true;
            }
        }
        Log.e("SaveData_Async", "file.done");
    }

    /**
     * Escapes each ';' as "\;", which the readers join back together. For example, "Bar; Grill"
     * becomes "Bar\; Grill". Backslashes themselves are not escaped.
     */
    static String StringToDataField(String TextData) {
        String Buff = TextData;
        if (TextData.contains(";")) {
            return Buff.replace(";", "\\;");
        }
        return Buff;
    }

    /**
     * The file is <DataPath>/<name>.3gp, where the recorders save it. An empty name does nothing;
     * otherwise Dirty is set even when no file exists.
     */
    static void DeleteRecord(String SoundFileName) {
        if (SoundFileName.length() > 0) {
            Dirty = true;
            // DataPath must hold the open route's folder; after CloseRoute or CleanRoute it is
            // empty and the path becomes "/<name>.3gp".
            String mFileName = new StringBuilder(String.valueOf(DataPath)).append("/").append(SoundFileName).append(".3gp").toString();
            File file = new File(mFileName);
            if (file.exists()) {
                try {
                    file.delete();
                } catch (Exception e) {
                }
            }
        }
    }

    static String GetDataPath() {
        return DataPath;
    }

    /**
     * Deletes log.txt in the app folder if it exists; the next WriteLog creates it again.
     */
    public static void ClearLog() {
        File file = new File(Environment.getExternalStorageDirectory() + "/DotWalker/log.txt");
        if (file.exists()) {
            try {
                file.delete();
            } catch (Exception e) {
                Message = "File.ex creating file.";
            }
        }
    }

    /**
     * Appends the text and a line break to log.txt, creating the file first if needed, and also
     * sends the text to the Android log.
     */
    public static void WriteLog(String Message) {
        File file = new File(Environment.getExternalStorageDirectory() + "/DotWalker/log.txt");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                Message = "File.ex creating file.";
            }
        }
        if (file.exists()) {
            try {
                Log.e("LogFile.Append", Message);
                BufferedWriter fbw = new BufferedWriter(new FileWriter(file, true));
                fbw.write(Message);
                fbw.newLine();
                fbw.close();
            } catch (IOException e2) {
            }
        }
    }

    /**
     * Unlike CleanRoute, this also resets the counters. IsDatabase and Dirty keep their values.
     */
    public static void CloseRoute() {
        PointsSize = 0;
        WatchedPointsSize = 0;
        CurrentRoute = "";
        ViewCnt = 0;
        Point_Titles.clear();
        Point_Class.clear();
        Point_Desc.clear();
        Point_Media.clear();
        Point_Lat.clear();
        Point_Lng.clear();
        Point_Status.clear();
        Point_Enabled.clear();
        Point_Index.clear();
        Point_Record.clear();
        arrayOfViewNames.clear();
        arrayOfViewValues.clear();
        arrayOfViewRecords.clear();
        DataFile = "";
        DataPath = "";
    }

    /**
     * Removes a whole folder tree, given its path.
     */
    public static void DeleteRoute(String dir) {
        DeleteRecursive(new File(dir));
    }

    /**
     * Works depth-first: files and subfolders are removed before the folder itself, because a
     * folder that is not empty cannot be deleted. A path that is not a directory is left alone.
     */
    public static void DeleteRecursive(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                File temp = new File(dir, children[i]);
                if (temp.isDirectory()) {
                    DeleteRecursive(temp);
                } else {
                    temp.delete();
                }
            }
            dir.delete();
        }
    }

    /**
     * Parses a server reply string. Each Peer element adds a name (attribute 0), a date (1), a
     * latitude (2), a longitude (3) and a full name (4), and missing or empty coordinates become
     * 0.0. A result element sets CloudStatus, and each inbox element appends the message, sender,
     * sender name and local parse time to the Inbox_ lists.
     */
    public static void ParsePeers(String message) {
        CloudStatus = "";
        Message = "";
        Peer_Name.clear();
        Peer_FullName.clear();
        Peer_Date.clear();
        Peer_Lat.clear();
        Peer_Lng.clear();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            Log.e("mess.down", message);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new ByteArrayInputStream(message.getBytes()), "UTF-8");
            // This steps past START_DOCUMENT. In XmlPullParser, event 1 is END_DOCUMENT and event
            // 2 is START_TAG.
            xpp.next();
            xpp.getEventType();
            while (xpp.getEventType() != 1) {
                if (xpp.getEventType() == 2) {
                    if (xpp.getName().equals("Peer")) {
                        Log.e("peer parse", xpp.getAttributeValue(0));
                        Peer_Name.add(xpp.getAttributeValue(0));
                        Peer_Date.add(xpp.getAttributeValue(1));
                        String Field = "";
                        try {
                            // An index past the last attribute throws, which leaves Field empty,
                            // so the coordinate becomes 0.0.
                            Field = xpp.getAttributeValue(2);
                        } catch (Exception e) {
                        }
                        Log.e("peer parse x ", Field);
                        if (Field.length() == 0) {
                            Field = "0.0";
                        }
                        Peer_Lat.add(Float.valueOf(Float.parseFloat(Field)));
                        Field = "";
                        try {
                            Field = xpp.getAttributeValue(3);
                        } catch (Exception e2) {
                        }
                        Log.e("peer parse y ", Field);
                        if (Field.length() == 0) {
                            Field = "0.0";
                        }
                        Peer_Lng.add(Float.valueOf(Float.parseFloat(Field)));
                        Peer_FullName.add(xpp.getAttributeValue(4));
                    }
                    if (xpp.getName().equals("result")) {
                        CloudStatus = xpp.getAttributeValue(0).toString();
                        Log.e("status", CloudStatus);
                    }
                    if (xpp.getName().equals("inbox")) {
                        Message = xpp.getAttributeValue(0).toString();
                        MessageFrom = xpp.getAttributeValue(1).toString();
                        MessageFromName = xpp.getAttributeValue(2).toString();
                        Inbox_Message.add(Message);
                        Inbox_From.add(MessageFrom);
                        Inbox_FromName.add(MessageFromName);
                        Date date = new Date();
                        // The time is when the reply was parsed, formatted as day.month.year
                        // hour:minute:second.
                        StringBuilder now = new StringBuilder(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(Long.valueOf(date.getTime())));
                        Inbox_Time.add(now.toString());
                    }
                }
                xpp.next();
            }
        } catch (XmlPullParserException e3) {
            e3.printStackTrace();
        } catch (IOException e4) {
            e4.printStackTrace();
        }
    }

    /**
     * Walks the reply the same way as ParsePeers, but each Peer adds an address from attribute 0
     * and a name from attribute 1. It reads from a StringReader, so no byte encoding is involved.
     */
    public static void ParseContacts(String message) {
        CloudStatus = "";
        Message = "";
        Contact_Name.clear();
        Contact_Address.clear();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(message));
            xpp.next();
            xpp.getEventType();
            while (xpp.getEventType() != 1) {
                if (xpp.getEventType() == 2) {
                    if (xpp.getName().equals("Peer")) {
                        Contact_Address.add(xpp.getAttributeValue(0));
                        Contact_Name.add(xpp.getAttributeValue(1));
                    }
                    if (xpp.getName().equals("result")) {
                        CloudStatus = xpp.getAttributeValue(0).toString();
                        Log.e("status", CloudStatus);
                    }
                }
                xpp.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
    }

    /**
     * NewData names the point's source; Seek_Async passes the route folder name.
     */
    public static void AddPointEntry(String NewTitle, String NewDesc, String NewClass, float NewLat, float NewLng, double NewDist, int NewIndex, String NewData, String NewViews) {
        PointEntry newEntry = new PointEntry(NewTitle, NewDesc, NewClass, NewLat, NewLng, NewDist, NewIndex, NewData, NewViews);
        POI_Points.add(newEntry);
    }

    /**
     * Sorts by ascending distance, nearest first.
     */
    public static void SortPointEntries() {
        Collections.sort(POI_Points, new DistComparator());
    }

    /**
     * Moves the route folder FileName between the app folder and its _database subfolder by
     * renaming it. AsDb 1 moves it from the app folder into _database, and AsDb 0 moves it from
     * _database into the app folder. A failed rename shows an "Error" toast and leaves the folder
     * where it was.
     */
    public static void SaveAs(String FileName, int AsDb) {
        String SrcFolder;
        if (AsDb == 1) {
            SrcFolder = "/DotWalker/";
        } else {
            SrcFolder = "/DotWalker/_database/";
        }
        String SrcPath = Environment.getExternalStorageDirectory() + SrcFolder + FileName;
        String DstFolder = "/DotWalker/";
        if (AsDb != 0) {
            DstFolder = "/DotWalker/_database/";
        }
        String DstPath = Environment.getExternalStorageDirectory() + DstFolder + FileName;
        Log.e("Src", SrcPath);
        Log.e("Dst", DstPath);
        File folderSrc = new File(SrcPath);
        File folderDst = new File(DstPath);
        if (!folderSrc.renameTo(folderDst)) {
            Common.toastMessage("Error");
        }
    }

    /**
     * The argument is ignored, since all route data lives in static fields.
     */
    public XmlPullParsing(String XML_Route) {
    }

    /**
     * Double.compare gives a total order, so equal distances sort consistently.
     */
    public static class DistComparator implements Comparator<PointEntry> {
        @Override
        public int compare(PointEntry Entry1, PointEntry Entry2) {
            return Double.compare(Entry1.Distance, Entry2.Distance);
        }
    }

    /**
     * One point kept outside the open route, used as a search hit, a selectable entry or a
     * favourite. Views holds raw "view;..." lines, each ending in a newline, and is empty when
     * there are none.
     */
    public static class PointEntry {
        /**
         * False until SetSelected is called; CopySel and ImportSel copy only selected entries.
         */
        boolean Selected;
        String Title;
        String Description;
        String Class;
        float Lat;
        float Lng;
        /**
         * Stays 0 for entries created by Seek_Async or ReadSelData_Async.
         */
        double Distance;
        int Index;
        String Data;
        String Views;
        /**
         * Only the ten-argument constructor sets it; otherwise it stays empty.
         */
        String Record = "";

        public PointEntry(String NewTitle, String NewDesc, String NewClass, float NewLat, float NewLng, double NewDist, int NewIndex, String NewData, String NewViews) {
            Title = NewTitle;
            Description = NewDesc;
            Class = NewClass;
            Lat = NewLat;
            Lng = NewLng;
            Distance = NewDist;
            Index = NewIndex;
            Data = NewData;
            Views = NewViews;
        }

        public PointEntry(String NewTitle, String NewDesc, String NewClass, float NewLat, float NewLng, double NewDist, int NewIndex, String NewData, String NewViews, String NewRecord) {
            this(NewTitle, NewDesc, NewClass, NewLat, NewLng, NewDist, NewIndex, NewData, NewViews);
            Record = NewRecord;
        }

        /**
         * The cast truncates toward zero, so 12.9 becomes 12.
         */
        public int GetDistance() {
            return (int) Distance;
        }

        public boolean GetSelected() {
            return Selected;
        }

        public void SetSelected(boolean newVal) {
            Selected = newVal;
        }
    }

    public static class ViewEntry {
        String Name;
        String Record;
        Integer Value;
    }
}
