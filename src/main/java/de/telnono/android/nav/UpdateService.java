/*
 * Runs one of three background jobs chosen by the command string: unzip a downloaded archive,
 * check a remote listing for a newer version, or download the archive. The constructor shows a
 * progress dialog for unzip and download. doInBackground does the work and sets RawResponse and
 * responseCode. onPostExecute closes the dialog and reports RawResponse on success or the response
 * code on failure. The archive path is fixed to dw.zip in the Download folder of external storage,
 * so a download has to precede an unzip.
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

public class UpdateService extends AsyncTask<String, Integer, Boolean> {
	public static final String TAG = "[WebService]";
	ProgressDialog dialog;
	private OnUpdateServiceResponseListener responder;

	private int responseCode;
	/**
	 * Text passed to onSuccess. It stays "" when checkver finds no newer version.
	 */
	private String RawResponse = "";
	private String WebServiceCommand = "";
	/**
	 * Holds the third constructor argument, which serves both as dialog text and as the version
	 * string that checkver looks for.
	 */
	private String sAppVer = "";

	public interface OnUpdateServiceResponseListener {
		public void onSuccess(String RESULT);
		public void onFailure(String ERROR);
	}

	public UpdateService(Context context, String Command, String progressMessage, OnUpdateServiceResponseListener responder) {				
		Log.e("service commnad",progressMessage);
		WebServiceCommand = Command;
		sAppVer =  progressMessage;
		// Only the file jobs get a dialog. For checkver, dialog stays null.
		if (Command.contains("unzip") || Command.contains("download")) {
			dialog = new ProgressDialog(context);		
			if (Command.contains("download")) dialog.setMessage(progressMessage);	
			if (Command.contains("unzip")) dialog.setMessage(progressMessage);	
			dialog.setCancelable(true);
			dialog.show();
		}
				
		this.responder = responder;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		// Starts at 0, so an unknown command fails and reports "0".
		responseCode = 0;
		boolean bDownload=false;
		String AppFile = Environment.getExternalStorageDirectory().getPath()+"/Download/dw.zip";
		//----------------------------------Unzip
		if (WebServiceCommand.contentEquals("unzip")) {				
			// Unzip returns 1 on success. Any other value returns false, reported as code 0.
			if (Unzip(AppFile) != 1) return false;
			RawResponse = "Unzip_OK";
			responseCode = HttpURLConnection.HTTP_OK; //response ok
		}
		//---------------------------------if there is new version
		if (WebServiceCommand.contentEquals("checkver")) { 
			try {	
				URL url = new URL(params[0]);
				Log.e("WebService.checkver:", "Open URL:" + url.toString());
				
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("GET");
				connection.connect();
				InputStreamReader in = new InputStreamReader((InputStream) connection.getContent());
				BufferedReader buff = new BufferedReader(in);
				String line;
				// Any line containing "dw" but not sAppVer flags a new version. A later such line
				// can set or clear the flag again, so the last "dw" line decides. Example: "dw
				// 1.2" then "dw 1.3" with sAppVer "1.3" gives false.
				do {
					line = buff.readLine();
					if (line!=null && line.contains("dw")) {
						bDownload=true;
						if (line.contains(sAppVer)) bDownload=false;
					}
				} while (line != null);		
				
				buff.close();
				connection.disconnect();
				if (bDownload) RawResponse = "NewVer_OK";
				responseCode = HttpURLConnection.HTTP_OK; //response ok					
			}catch (Exception e) {	
				Log.e(TAG, "Error Parsing result");
				// Errors still count as success, with RawResponse left "", so the caller sees no
				// new version.
				responseCode = HttpURLConnection.HTTP_OK; //response ok
			}							
		}//checkver		
		//---------------------------------Download
	
		if (WebServiceCommand.contentEquals("download")) { 
			try {
			    File file = new File(AppFile);
	    		BasicHttpClient httpClient = new BasicHttpClient("http://updates.example");
	    		ParameterMap clientparams = httpClient.newParams();

	            // The whole body is held in memory and written to the file in one call.
	            HttpResponse httpResponse = httpClient.get("/oko1/android/dw.zip", clientparams);
	            Log.e("connect(flen): ", Integer.toString(httpResponse.getBody().length));

	            FileOutputStream f = new FileOutputStream   (file);
	            try {
	            f.write(httpResponse.getBody(),0,httpResponse.getBody().length);

	            } finally {
	            f.close();
	            }
				
				Log.e("download2.finish: ", "ok");
				RawResponse = "Download_OK";
			}
		    catch (MalformedURLException e) {
		    	// Each I/O failure returns false with responseCode still 0.
		    	return false;
		    }
		    catch (ProtocolException e) {
		    	return false;
		    }
		    catch (FileNotFoundException e) {
		    	return false;
		    } 			    
		    catch (IOException e) {
		    	return false;
		    } 		
			responseCode = HttpURLConnection.HTTP_OK; //response ok		 
		}//download	
		
		return responseCode == HttpURLConnection.HTTP_OK;
	}

	public String GetResponse() {
		return RawResponse;
	}

	@Override
	protected void onPostExecute(Boolean result) {

		if (dialog != null) {
			dialog.hide();
			dialog.dismiss();
		}
		if (result)
			responder.onSuccess(RawResponse);
		else responder.onFailure(Integer.toString(responseCode));
	}
	//-------------------------------------------------------------------------
	 private int Unzip(String DataFile) {
		 Log.e(".Unzip: ", DataFile);
		 
		 // Strips the file name and the leading slash, so DataPath is relative. Example:
		 // "/sdcard/Download/dw.zip" gives "sdcard/Download/".
		 String[] separated = DataFile.split("/");
		 String fName = separated[separated.length-1]; 			 
		 String DataPath = DataFile.substring(1,DataFile.length()-fName.length());
		 Log.e(".Unzip.DataPath: ", DataPath);
			
	     ZipInputStream zis = null;
	     try {
	         InputStream is = new FileInputStream(DataFile);
	         zis = new ZipInputStream(new BufferedInputStream(is));          
	         ZipEntry ze;
	         byte[] buffer = new byte[1024];
	         int count;
	         // Canonical target with a trailing separator, so the prefix check below cannot match
	         // a sibling folder whose name merely starts the same way.
	         String targetDir = new File(DataPath).getCanonicalPath() + File.separator;

	         while ((ze = zis.getNextEntry()) != null) 
	         {
	        	 String filename = ze.getName();
	        	 // skip entries that would be written outside the target folder
	        	 if (!new File(DataPath + filename).getCanonicalPath().startsWith(targetDir)) {
	        		 zis.closeEntry();
	        		 continue;
	        	 }
	        	 if (ze.isDirectory()) {
	        		 new File(DataPath + filename).mkdirs();
	        		 zis.closeEntry();
	        		 continue;
	        	 }
	        	 // Parent folders are created first, so a file entry can be written even when its
	        	 // directory entry is absent or comes later.
	        	 new File(DataPath + filename).getParentFile().mkdirs();
	        	 FileOutputStream fout = new FileOutputStream(DataPath + filename);
	        	 Log.e(".Unzipping: ", DataPath + filename);
	        	 try {
	        	 
	        	 while ((count = zis.read(buffer)) != -1) 
	        	 {
	        		 fout.write(buffer, 0, count);             
	        	 }
	        	                  
	        	 } finally {
	        		 fout.close();
	        	 }
	             zis.closeEntry();
	            
	         }	     
	         zis.close();
	     } 
	     catch(IOException e)
	     {
	    	 e.printStackTrace();
	    	 return 0;
	     }
	     finally
	     {
	    	 if (zis != null) try { zis.close(); } catch (IOException e) { }
	     }
	     // Returns 1 after all entries are read. An IOException returns 0.
	     return 1; 
	}

}
