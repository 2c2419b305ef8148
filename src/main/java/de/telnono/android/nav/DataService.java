package de.telnono.android.nav;

import android.os.AsyncTask;
import android.util.Log;

/**
 * 
 *Runs one XmlPullParsing data command off the UI thread
 *	Service commands:
 *	- load			- ReadData_Async, the route CurrentRoute
 *	- save			- SaveData_Async, the open route into DataFile
 *	- seek			- Seek_Async, SeekTitle/SeekDesc in the map tiles into POI_Points
 *	- copysel		- CopySel, selected POI_Points into CopyToDest
 *	- delsel		- DeleteSelection, the points marked in Point_Selected
 *	- importsel		- ImportSel, selected Sel_Points into the open route
 *	- selpt			- ReadSelData_Async, SelDataFolder/SelPointName into Sel_Points
 *	Success replies onSuccess with exactly the command word; failure replies onFailure with
 *	the command word, "error" and the return code.
 *
 */
public class DataService extends AsyncTask<String,Integer,Boolean>
	{
	public static final String TAG       = "[DataService]";
	private String RawResponse           = "";
	private String ServiceCommand        = "";
	private MapService.OnResponseListener responder;

	public DataService(String _ServiceCommand, MapService.OnResponseListener onResponseListener) 
		{
		ServiceCommand   = _ServiceCommand;
		responder        = onResponseListener;
		}
	@Override
	protected Boolean doInBackground(String... params) 
		{
		int RetVal = 0;
		try
			{
			if (ServiceCommand.contentEquals("load"))
				RetVal = XmlPullParsing.ReadData_Async();
			else if (ServiceCommand.contentEquals("save"))
				XmlPullParsing.SaveData_Async();
			else if (ServiceCommand.contentEquals("seek"))
				RetVal = XmlPullParsing.Seek_Async();
			else if (ServiceCommand.contentEquals("copysel"))
				RetVal = XmlPullParsing.CopySel();
			else if (ServiceCommand.contentEquals("delsel"))
				RetVal = XmlPullParsing.DeleteSelection();
			else if (ServiceCommand.contentEquals("importsel"))
				RetVal = XmlPullParsing.ImportSel();
			else if (ServiceCommand.contentEquals("selpt"))
				RetVal = XmlPullParsing.ReadSelData_Async();
			else
				RetVal = -1;
			}
		catch (Exception e)
			{
			Log.e(TAG, ServiceCommand + ": " + e);
			RetVal = -1;
			}
		if (RetVal == 0)
			RawResponse = ServiceCommand;
		else
			RawResponse = ServiceCommand + " error " + RetVal;
		return RetVal == 0;
		}//doInBackground

	@Override
	protected void onPostExecute(Boolean _success)
		{
		// load and save are started with Busy raised, and only a successful reply clears it.
		if (!_success && (ServiceCommand.contentEquals("load") || ServiceCommand.contentEquals("save")))
			XmlPullParsing.Busy = false;
		if(_success)  responder.onSuccess(RawResponse);
		else          responder.onFailure(RawResponse);
		}//onPostExecute
	}//DataService
