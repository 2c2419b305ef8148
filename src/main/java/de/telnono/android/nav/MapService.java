/*
 * Runs one network or file job on a background thread, chosen by the command string given to the
 * constructor, and reports back through OnResponseListener on the UI thread. The constructor shows
 * a cancelable progress dialog unless the command contains "nodialog", and onPostExecute dismisses
 * it before calling the listener. doInBackground picks a branch from the command and builds text
 * in RawResponse. Some branches also fill static lists in XmlPullParsing or set
 * Common.MapServiceString for the caller to read after the callback. RouteDownload writes a fixed
 * zip file that a later Unzip command extracts, so the two must run in that order, and, as with
 * any AsyncTask, each instance executes once.
 */
package de.telnono.android.nav;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.turbomanage.httpclient.BasicHttpClient;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;

import cz.vallenix.dotwalkerpro.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * 
 *Multipurpose call of actions
 *	Service commands:
 *	- Unzip(dir)			- unpack webdownload.zip into indicated directory
 *	- WebHelpText(url)		- obtaining content of indicated HTML page
 *	- RouteList(url)			- obtaining content of indicated HTML page + parsing of its links
 *	- RouteDownload(url)		- download of webdownload.zip
 *	- GooglePOI(url)			- loading of places from indicated URL, page by page
 *	- FqPOIDetail(url)		- name, address, rating and tips of a Foursquare venue into Common.MapServiceString
 *	- other					- plain GET of indicated URL
 *	
 *
 */
public class MapService extends AsyncTask<String,Integer,Boolean>
	{
	/**
	 * The four %f slots take origin latitude, origin longitude, destination latitude and
	 * destination longitude, in that order.
	 */
	public static final String GET_DIRECTION_URL = "http://maps.google.com/maps/api/directions/json?origin=%f,%f&destination=%f,%f&sensor=true&language=en&units=metric";
	public static final String TAG       = "[MapService]";
	private int    responseCode          = 0;
	/**
	 * Branches append to this with +=, so it must start as "" for each task; its final value is
	 * what onSuccess receives and GetResponse returns.
	 */
	private String RawResponse           = "";
	/**
	 * Most branches match it with contentEquals, but "nodialog" and "RouteDownload" are found with
	 * contains, so "RouteDownload" plus "nodialog" in one string both selects the download and
	 * suppresses the dialog.
	 */
	private String ServiceCommand        = "";
	/**
	 * Holds params[0] for Unzip and RouteDownload: the extraction directory for the first, a path
	 * under Settings.ShareURL for the second.
	 */
	String AppFile                       ="";
	/**
	 * Stays null when the command contains "nodialog", which is why onPostExecute checks it before
	 * hiding.
	 */
	ProgressDialog dialog;

	/**
	 * onSuccess receives RawResponse; onFailure receives responseCode as decimal text.
	 */
	public interface OnResponseListener 
		{
		public void onSuccess(String response);
		public void onFailure(String response);
		}
	private OnResponseListener responder;
	static XmlPullParsing Myxml;
	
	/**
	 * The dialog is shown here, at construction, not when execute() is later called.
	 */
	public MapService(Context AppContext, String _ServiceCommand, OnResponseListener onResponseListener) 
		{
		ServiceCommand = _ServiceCommand;
		if (!ServiceCommand.contains("nodialog"))
		  {
		  dialog = new ProgressDialog(AppContext,R.style.MyTheme); 
		  dialog.setMessage(AppContext.getString(R.string.app_loading));
		  dialog.setCancelable(true);
		  dialog.show();
		  }//nodialog
		
		responder        = onResponseListener;
	   }
	public static void getDirectionResult(double latFrom, double longFrom ,double latTo, double longTo) 
		{
		}
	@Override
	protected Boolean doInBackground(String... params) 
		{
		// Every branch below ends by setting responseCode to httpSuccess, so onPostExecute calls
		// onSuccess. Callers tell the outcome apart by the RawResponse prefix ("Download_OK",
		// "WebHelpText_OK", "List_OK", "ParsErr", "Unzip_OK", "FQ").
		int httpSuccess = 200;
		responseCode = 0;
		Boolean result                   = false;
		
		// This is a standalone if, not part of the else-if chain below, so after it the chain
		// still runs and, matching no other name, reaches the plain GET branch with the directory
		// as URL. That GET throws inside its try and is swallowed, leaving RawResponse as
		// "Unzip_OK".
		if (ServiceCommand.contentEquals("Unzip"))
		   {
		   AppFile = params[0];
		   Unzip(AppFile);
		   RawResponse = "Unzip_OK";
		   httpSuccess = responseCode   = 200;
		   } //Unzip
		
		if (ServiceCommand.contains("RouteDownload"))
			{
		    try
				{
				AppFile = params[0];
				
				// The client's base URL is Settings.ShareURL and AppFile is requested relative to
				// it; the connect timeout is 2000 ms.
				BasicHttpClient httpClient = new BasicHttpClient(Settings.ShareURL);
				ParameterMap clientparams = httpClient.newParams();
				httpClient.setConnectionTimeout(2000);
				HttpResponse httpResponse = httpClient.get(AppFile,clientparams);

			    // Fixed path under external storage /DotWalker/; Unzip reads this same file, and
			    // each download replaces the previous one.
			    File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/DotWalker/" + "webdownload" + ".zip" );
			    
			    FileOutputStream fileOut   = new FileOutputStream(file);
			    // getBody holds the whole response in memory and is written in a single call.
			    fileOut.write(httpResponse.getBody(),0,httpResponse.getBody().length);
			    fileOut.close();
			    // Set only after a complete write; after any caught exception RawResponse stays ""
			    // and the caller still gets onSuccess with empty text.
			    RawResponse = "Download_OK";
				}
			catch (MalformedURLException e1)		{}
			catch (ProtocolException e1)			{}
			catch (FileNotFoundException e1)		{}
			catch (IOException e1)					{}
			httpSuccess = responseCode   = 200;
			} // RouteDownload
		else if (ServiceCommand.contentEquals("WebHelpText"))
			{
		    try
				{		       
				// Reads the page line by line and prefixes the joined text with "WebHelpText_OK".
				URL url           = new URL(params[0]);				
				HttpURLConnection con       = (HttpURLConnection) url.openConnection();  
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");  
				con.setUseCaches(false);  
				con.setDoOutput(true);  
				con.setDoInput(true);  
				con.connect();  

				InputStreamReader in = new InputStreamReader((InputStream) con.getContent());
				BufferedReader buff  = new BufferedReader(in);
				String line;
				do 
				   {
				   line         = buff.readLine();
				   // readLine strips line breaks, so lines are joined with no separator: "a\nb"
				   // becomes "ab". The null check keeps the end-of-stream null out of the text.
				   if (line != null) RawResponse += line;
				   } while (line != null);
				buff.close();
				con.disconnect();
			    // The prefix is added only after a full read; an exception earlier leaves any
			    // partial text without it.
			    RawResponse = "WebHelpText_OK" + RawResponse;
				}
		    catch (MalformedURLException e1)		{}
			catch (ProtocolException e1)			{}
			catch (FileNotFoundException e1)		{}
			catch (IOException e1)					{}
		    httpSuccess = responseCode   = 200;
			}
		else if (ServiceCommand.contentEquals("RouteList"))
			{
		    try
				{		       
		    	// Cleared before the request, so the static lists hold only this page's links and
		    	// stay empty if the request fails.
		    	XmlPullParsing.WebRoute_Titles.clear();
		    	XmlPullParsing.WebRoute_Href.clear();
		    	
		    	URL url         = new URL(params[0]);			
				Log.e("Web.RouteList:","Open URL:"+url.toString());
			
				HttpURLConnection con       = (HttpURLConnection) url.openConnection();  
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");  
				con.setUseCaches(false);  
				con.setDoOutput(true);  
				con.setDoInput(true);  
				con.connect();  

				InputStreamReader in = new InputStreamReader((InputStream) con.getContent());
				BufferedReader buff  = new BufferedReader(in);
				String line;
				do 
				   {
				   line         = buff.readLine();
				   RawResponse += line;
				   } while (line != null);
				buff.close();
				con.disconnect();
				//////////////////////////////parse response///////////////////////////////////////
				try
					{
				    Document doc        = Jsoup.parse(RawResponse);
				    // Titles and hrefs are appended together in document order, so index i in both
				    // lists refers to the same anchor.
				    Elements links      = doc.select("a[href]");
				    String Path         = "";
				    for (Element link : links) 
				    	{
				    	Log.e(" --- list.",link.text());
				    	Log.e(" --- list.href.",link.attr("href"));
				    	XmlPullParsing.WebRoute_Titles.add(link.text());
				    	XmlPullParsing.WebRoute_Href.add(link.attr("href"));
				    	}//for link
				    Elements PathElems       = doc.select("h3");
				    // Each h3 overwrites Path, so only the last one counts; with no h3 the reply
				    // is just "List_OK".
				    for (Element elem : PathElems)
				    	{
				    	Path = elem.text();
				    	} // for elem
				    RawResponse =  "List_OK" + Path;

					}
				catch (Exception e)
					{
			    	RawResponse =  "ParsErr";
				    } //parse exception
			    //////////////////////////////////////////////////////////////////////////
			    
				}
		    catch (Exception e) {}
		    httpSuccess = responseCode   = 200;
			} //RouteList
		 else if (ServiceCommand.contentEquals("GooglePOI"))
	        {
	    	// Cleared once before paging, so places from every page accumulate in the same list.
	    	XmlPullParsing.POI_Points.clear();
	    	Boolean IsNextPage         = true;
	    	try	
	    	 	{
	    	 	String NextPageToken   = "";
				while (IsNextPage)
					{
					// Each pass starts again from params[0]; from the second page on,
					// "&pagetoken=" plus the token from GetPlace is appended.
					String sURL       = params[0];
					String RetData    = "";
					if ( NextPageToken.length()>0)
						sURL    += "&pagetoken=" + NextPageToken;

				    HttpURLConnection con = (HttpURLConnection) new URL(sURL).openConnection();  
				    con.setRequestMethod("GET");
				    con.setDoOutput(false);
				    con.setDoInput(true);  
				    con.connect();  
				    
				    InputStreamReader in = new InputStreamReader((InputStream) con.getContent());
					BufferedReader buff  = new BufferedReader(in);
					String line;
					do 
					   {
					   line         = buff.readLine();
					   RetData      += line;
					   } while (line != null);
					buff.close();
					con.disconnect();
					// GetPlace adds this page's places and returns the next token, or "" when the
					// reply has none, which ends the loop.
					NextPageToken  = GetPlace(RetData);
					if (NextPageToken.length()==0)
						 IsNextPage    = false;
					else Thread.sleep(4000);  
						 
					}//next page
				}// try
	    	catch (Exception e) {}
			httpSuccess = responseCode   = 200;
		 }//GooglePOI
		 else if (ServiceCommand.contentEquals("FqPOIDetail"))
	        {
	    	try	
	    	 	{
			    // Expects JSON with response.venue. The text holds the name, address and rating on
			    // three lines, then one line per tip text from every tip group.
			    HttpURLConnection con = (HttpURLConnection) new URL(params[0]).openConnection();  
			    con.setRequestMethod("GET");
			    con.setDoInput(true);  
			    con.connect();  
			    BufferedReader buff  = new BufferedReader(new InputStreamReader((InputStream) con.getContent()));
			    String line, RetData = "";
			    while ((line = buff.readLine()) != null)
			    	RetData    += line;
			    buff.close();
			    con.disconnect();
			    JSONObject venue   = new JSONObject(RetData).getJSONObject("response").getJSONObject("venue");
			    // optString yields "" for a missing address or rating, so those lines remain but
			    // are empty; a missing name throws and skips the rest.
			    String Text        = venue.getString("name") + "\n" + venue.getJSONObject("location").optString("address") + "\n" + venue.optString("rating");
			    // A venue without "tips" gets an empty array, so no tip lines are added.
			    JSONArray groups   = venue.has("tips") ? venue.getJSONObject("tips").getJSONArray("groups") : new JSONArray();
			    for (int i = 0; i < groups.length(); i++)
			    	{
			    	JSONArray items = groups.getJSONObject(i).getJSONArray("items");
			    	for (int k = 0; k < items.length(); k++)
			    		Text   += "\n" + items.getJSONObject(k).getString("text");
			    	}
			    // The text is returned through the static Common.MapServiceString, while
			    // RawResponse only signals "FQ"; on any exception neither is set and RawResponse
			    // stays "".
			    Common.MapServiceString = Text;
			    RawResponse    = "FQ";
				}
	    	catch (Exception e) {}
			httpSuccess = responseCode   = 200;
		 }//FqPOIDetail
		 else //HTTP GET
			{
 	        try
				{		       
				// Fallback for any other command: the body, lines joined without breaks, is handed
				// to onSuccess with no prefix.
				URL url         = new URL(params[0]);			
				Log.e("WebService:","Open URL:"+url.toString());
			
				HttpURLConnection con       = (HttpURLConnection) url.openConnection();  
				con.setRequestMethod("GET");  
				con.setDoOutput(false);  
				con.setDoInput(true);  
				con.connect();  

				InputStreamReader in = new InputStreamReader((InputStream) con.getContent());
				BufferedReader buff  = new BufferedReader(in);
				String line;
				do 
				   {
				   line         = buff.readLine();
				   if (line != null) RawResponse += line;
				   } while (line != null);
				buff.close();
				con.disconnect();
				}
			catch (Exception e)	{}
			httpSuccess = responseCode   = 200;
			}//else
		result   = (responseCode == httpSuccess) ? true:false;
		return result;
		}//doInBackground
	
	private void ParseResponse(InputStream _inputStream)
		{
		RawResponse = _inputStream.toString();
		}//ParseResponse
	/**
	 * Returns the same text that onPostExecute passes to onSuccess.
	 */
	public String GetResponse()
		{
		return RawResponse;
		}//GetResponse
	@Override
	protected void onPostExecute(Boolean _success)
		{
		// The dialog is absent when the command contained "nodialog".
		if (dialog!=null)
		    {dialog.hide();
		    dialog.dismiss();}
		if(_success)  responder.onSuccess(RawResponse);
		else          responder.onFailure(Integer.toString(responseCode));
		}//onPostExecute
	
	/**
	 * Extracts every entry of the fixed webdownload.zip into TargetDir. Always returns 1, and an
	 * IOException ends extraction early.
	 */
	private int Unzip(String TargetDir)
		{
		int result        = 1;
		int  _bufferSize  = 1024;
		ZipInputStream zis = null;
		FileOutputStream fout = null;
	    try 
	    	{
	        // Same fixed path that RouteDownload writes; TargetDir only decides where entries go.
	        String ZipFile = Environment.getExternalStorageDirectory().getAbsolutePath()+"/DotWalker/" + "webdownload" + ".zip";
			Log.e(".Unzip.DataPath: ",ZipFile);
			
	    	InputStream is = new FileInputStream(ZipFile);
	        zis = new ZipInputStream(new BufferedInputStream(is));
	        ZipEntry ze;
	        int count;
	        // One 1024-byte buffer is reused for every entry.
	        byte[] buffer = new byte[_bufferSize];

	        while ((ze = zis.getNextEntry()) != null) 
	        	{
	            String filename = ze.getName();
	            Log.e(".Unzipping: ",TargetDir+"/"+filename);
	            // Entry names use '/' separators and are appended to TargetDir as given.
	            File outFile = new File(TargetDir+"/"+filename);
	            // Skips entries whose resolved path leaves TargetDir, for example "../x" or
	            // absolute names.
	            if (!isInsideDir(TargetDir, outFile))
	            	{
	            	zis.closeEntry();
	            	continue;
	            	}
	            if (ze.isDirectory())
	            	{
	            	outFile.mkdirs();
	            	zis.closeEntry();
	            	continue;
	            	}
	            // Parent directories are created here because an archive may list a file before
	            // its directory entry, or without one at all.
	            outFile.getParentFile().mkdirs();
	            fout = new FileOutputStream(outFile);
	            // reading and writing
	            while ((count = zis.read(buffer)) != -1) 
	            	{
	                fout.write(buffer, 0, count);                         
		            }
	            fout.close(); 
	            zis.closeEntry();
	        	}
	        zis.close();  
	    	} catch (IOException e) 
		    	{
				e.printStackTrace();
		    	}
	    finally
	    	{
	    	// Closes whatever an IOException left open part way through an entry or the archive.
	    	try { if (fout != null) fout.close(); } catch (IOException e) {}
	    	try { if (zis != null) zis.close(); } catch (IOException e) {}
	    	}

		return result;
		}//Unzip

	private static boolean isInsideDir(String baseDir, File target) throws IOException
		{
		// Canonical paths resolve ".." and duplicate separators. The trailing separator stops
		// "/a/dir2/x" from counting as inside "/a/dir", since "/a/dir2/x" does not start with
		// "/a/dir/".
		String base = new File(baseDir + "/").getCanonicalPath();
		if (!base.endsWith(File.separator))
			base += File.separator;
		return target.getCanonicalPath().startsWith(base);
		}//isInsideDir

	/**
	 * Adds every named place on one results page to XmlPullParsing.POI_Points and returns that
	 * page's next_page_token, or "" when it has none.
	 */
	private String GetPlace(String jsonStr)
		{
		String NextPage=""; 		
		
		try 
			{
			JSONObject jObject = new JSONObject(jsonStr);
			
			try
				{
				// A missing token throws here and is caught, leaving "", so the caller stops
				// paging.
				NextPage=jObject.getString("next_page_token"); 
				}
			catch (JSONException e) 
				{
				}
			
			// A missing "results" array jumps to the outer catch, which logs it; any token already
			// read is still returned.
			JSONArray jPlaces  = jObject.getJSONArray("results");
			
			int placesCount    = jPlaces.length();
			for (int i = 0; i < placesCount; i++) 
				{
				String placeName = "";
                String vicinity  = "";
                String types     = "";
                
				// Each place has its own try, so one without geometry or location is skipped while
				// the rest are still added.
				try 
					{
					JSONObject jSingleObject=(JSONObject)jPlaces.get(i);
					if (!jSingleObject.isNull("name"))
						 placeName = jSingleObject.getString("name");
					if (!jSingleObject.isNull("vicinity"))
						 vicinity  = jSingleObject.getString("vicinity");
					if (!jSingleObject.isNull("types"))
						 types  = jSingleObject.getString("types");
					
					String latitude  = jSingleObject.getJSONObject("geometry").getJSONObject("location").getString("lat");
					String longitude = jSingleObject.getJSONObject("geometry").getJSONObject("location").getString("lng");
					// Places with an empty name are not added; lat and lng arrive as text and are
					// parsed to float.
					if (placeName.length()>0)
					  XmlPullParsing.AddPointEntry(placeName,vicinity,"",Float.parseFloat(latitude),Float.parseFloat(longitude),0.0, 0, "","");
					Log.e("pt",placeName +  ", "+ vicinity +", types:" + types );
					}
				catch (JSONException e)
					{
					e.printStackTrace();
					} 
				}// for placesCount

			} 
		catch (JSONException e1) 
			{
			Log.e("parse exc", e1.getMessage() );
			}
		// For GooglePOI this "OK" is what onSuccess receives, since nothing later in that branch
		// replaces it.
		RawResponse = "OK";
		
		return NextPage;    
		}//GetPlace
	}//MapService
