/*
 * Runs an HTTP GET in the background on the URL given as the first execute argument and reads the
 * whole body as text. It then reports back to the listener on the UI thread. The constructor can
 * show a cancelable progress dialog, which onPostExecute closes before calling the listener. On
 * success the listener gets the caller's task code with the body, and on failure it gets a status
 * string.
 */
package de.telnono.android.nav;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class CloudService extends AsyncTask<String,Integer,Boolean> {
	public static final String TAG = "[MapService]";
	private ProgressDialog progressDialog;
	/**
	 * Lines are joined with no separator, so a body of "a\nb" arrives as "ab".
	 */
	private String RawResponse = "";
	/**
	 * This is not the server's status: it is 0 while running, 200 after the body was read to the
	 * end, and 400 after any exception.
	 */
	private int responseCode;
	/**
	 * Passed back to onSuccess so one listener can tell several tasks apart.
	 */
	private String TaskCode = "";
   ProgressDialog dialog = null;
	
	private OnCloudResponseListener responder;
	public interface OnCloudResponseListener {
	     public void onSuccess(String taskCode,String response);
	     public void onFailure(String responseCode);
	 }
	
    /**
     * DialogMessage must not be null. An empty string skips the dialog, and otherwise the dialog
     * appears at construction, before execute is called.
     */
    public CloudService(Context context, String TaskMessage, String DialogMessage, OnCloudResponseListener responder) {
    	TaskCode = TaskMessage;
    	if (DialogMessage.length()>0) {
	        dialog = new ProgressDialog(context);
	        dialog.setMessage(DialogMessage);
	        dialog.setCancelable(true);
	        dialog.show();
    	}
        this.responder = responder;
    }
    
    @Override
    protected Boolean doInBackground(String... params) {
        responseCode = 0;
        HttpURLConnection connection = null;
        BufferedReader buff = null;
        try {
            // Only params[0] is used, and a malformed URL ends up in the catch as 400.
            URL url = new URL(params[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setDoOutput(false);
            connection.setDoInput(true);
            connection.connect();

            // Content that is not an InputStream fails the cast and is reported like any other
            // failure.
            InputStreamReader in = new InputStreamReader((InputStream) connection.getContent());
            buff = new BufferedReader(in);

            String line;
            do {
                line = buff.readLine();
                if (line != null) {
                	RawResponse = RawResponse + line;
                }
            } while (line != null);
            // This is reached only after readLine returned null, meaning the whole stream was
            // read.
            responseCode = 200;
         } catch (Exception e) {
            responseCode = 400;
        } finally {
            // The reader is closed and the connection dropped whatever the outcome, and a failed
            // close is ignored.
            if (buff != null) {
                try {
                    buff.close();
                } catch (IOException ignored) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return responseCode == 200;
    }

    private void ParseResponse(InputStream inputStream) {
    	
    	RawResponse = inputStream.toString();
    }
    
	/**
	 * Holds whatever lines were read, even if an exception later cut the read short.
	 */
	public String GetResponse() {
		return RawResponse;
	}

	@Override
    protected void onPostExecute(Boolean result) {
		
		// The dialog is null when the constructor got an empty message.
		if (dialog != null) {
	        if(dialog.isShowing()){
	            dialog.hide();
	        }
	        dialog.dismiss();
		}
		
        if (result) {
            responder.onSuccess(TaskCode, RawResponse);
        } else {
            // On failure the listener receives "400", since no other failure code is ever set.
            responder.onFailure(Integer.toString(responseCode));
        }
 }
}
