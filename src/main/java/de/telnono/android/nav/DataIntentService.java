/*
 * Runs a data load on the IntentService worker thread and broadcasts its outcome. onHandleIntent
 * stores the code returned by XmlPullParsing.ReadData_Async in responseCode, and publishResults
 * sends a broadcast with action NOTIFICATION, the text "load" under RESULT_MESSAGE and that code
 * under RESULT, so a receiver registered for the action learns when loading has finished.
 */
package de.telnono.android.nav;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

public class DataIntentService extends IntentService {

	public static final String RESULT = "result";
	public static final String RESULT_MESSAGE = "message";
	public static final String NOTIFICATION = "de.telnono.android.nav.receiver";
	private int responseCode;
	
	public DataIntentService() {
		super("de.telnono.android.nav.DataIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.e("DIS","onHandleIntent");
		responseCode = XmlPullParsing.ReadData_Async();
        // A return code of 2 requests a garbage collection before the result is published.
        if (responseCode == 2) {    
		  System.gc();
        }  
        publishResults("load",responseCode);  
	}
  
	 @Override 
	    public void onCreate() { 
		 super.onCreate();
	    } 
	 
	 @Override 
	    public void onDestroy() { 
	        super.onDestroy();
	    } 

	 private void publishResults(String message, int result) { 
	        Intent intent = new Intent(NOTIFICATION); 
	        intent.putExtra(RESULT_MESSAGE, message); 
	        intent.putExtra(RESULT, result); 
	        sendBroadcast(intent); 
	    } 
}
