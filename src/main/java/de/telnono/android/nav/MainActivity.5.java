package de.telnono.android.nav;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.telephony.gsm.SmsManager;
import android.view.MenuItem;

import cz.vallenix.dotwalkerpro.R;

@SuppressLint("NewApi")
public class MainActivity extends Activity implements TextToSpeech.OnInitListener {

	private Sensor mAccelerometer;

	private long mLastExitTime;

	private double currentLat = 0, currentLng = 0;

	private MediaRecorder mRecorder = null;
	private MediaPlayer mPlayer = null;
	int REQUEST_CODE = 1;
	private int CurrentTarget = -1;
	private boolean mStartRecording = false;

	SharedPreferences preferences; // default shared prefs

	private boolean bFollowUp = true;
	private boolean bGeocoderOK = false;

	private boolean bACESource = false;

	private String VoiceParCache = "";

	private int CurrentPointCount = 0;

	private int soundID_rec_stop;
	private boolean sersorrunningA;

	private static SensorManager sensorService;


	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Menu items are ignored while the point parser is busy
		boolean bProc = !XmlPullParsing.Busy;
		// Returning false while the parser is busy reports the item as unhandled, so no menu
		// action runs.
		if (bProc)
			switch (item.getItemId()) {
			case 0: {
				OpenRouteMenu(2);
			}
				break;

			case 1: {
				// Select point
				XmlPullParsing.currentLat = currentLat;
				XmlPullParsing.currentLng = currentLng;

				XmlPullParsing.CurrentTargetIndex = CurrentTarget;
				bFollowUp = false;

				Intent intentPoints = new Intent(this,
						SelectPointActivity.class);
				intentPoints.putExtra("Mode", 10);
				intentPoints.putExtra("Sel", CurrentTarget);
				startActivityForResult(intentPoints, REQUEST_CODE);

			}
				break;

			case 2: {
				CurrentPointCount = XmlPullParsing.GetSize();
				Intent intentMap = new Intent(this, SelectPointActivity.class);
				intentMap.putExtra("Mode", 16);
				intentMap.putExtra("Sel", CurrentTarget);
				startActivityForResult(intentMap, REQUEST_CODE);

			}
				break;

			case 3: {
				ShowShareLocationMenu();

			}
				break;

			case 4: {
				ShowSettings();

			}
				break;
			case 5: {
				if (isNetworkAvailable()) {

					Intent intentPoints = new Intent(this,
							SelectPointActivity.class);
					intentPoints.putExtra("Mode", 14);
					startActivityForResult(intentPoints, REQUEST_CODE);
				} else
					ShowHelpSource(0);

			}
				break;
			case 6: {
				String Info = getString(R.string.main_app_about);
				Info = Info.replace("($ver)", Common.AppVer);

				if (!bACESource)
					Info += SourceCheck() ? "" : " (Invalid Inst)";

				if (Settings.IsDemo)
					Info += "\n" + getString(R.string.main_demo);

				if (bACESource)
					Info += "\nCopyright Sample Works";

				Settings.ShowDialogOK(this, getString(org.talvitia.openal.R.string.app_name) + "\n"
						+ Info, getString(R.string.app_ok));
			}
				break;
			case 7: {
				SendMessageToTransport(1, "init");
			}
				break;
			case 8: {
				OpenRouteMenu(1);

			}
				break;
			}
		return bProc;
	}

	private void ShowSettings() {

		bFollowUp = false;

		bGeocoderOK = isNetworkAvailable();
		{
			Intent intentSett = new Intent(this, SelectPointActivity.class);
			intentSett.putExtra("Mode", 11);
			intentSett.putExtra("Sel", CurrentTarget);
			startActivityForResult(intentSett, REQUEST_CODE);
		}

	}

	private void SendMessage() {

		String To = XmlPullParsing.MessageFrom;
		// The reply goes to the last message sender, or else to the watch peer; if both are empty
		// nothing is sent and "unavailable" is spoken.
		if (To.length() == 0)
			To = Settings.WatchPeerName;
		if (To.length() == 0) {
			say(getString(R.string.unavailable));
		} else {
			Common.SendMessage(To, VoiceParCache, this, onCloudResponseListener);

		}
	}

	private void sendSMS() {
		// Coordinates stay 0,0 until a position arrives; for example 50.1 and 14.4 give
		// "...maps?q=50.1,14.4".
		String message = "https://maps.google.com/maps?" + "q="
				+ Double.toString(currentLat) + "," + Double.toString(currentLng);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String SMS = Settings.SMS;

		// With no number set, only a toast is shown.
		if (SMS.length() > 0) {
			// This intent fires when the message is sent and reopens this activity.
			PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(
					this, MainActivity.class), 0);
			SmsManager sms = SmsManager.getDefault();
			sms.sendTextMessage(SMS, null, message, pi, null);
			Common.toastMessage(getString(R.string.app_sentsms));
		} else {
			Common.toastMessage(getString(R.string.app_missingsms));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mLastExitTime = 0;

		// The accelerometer listener is re-registered only when it was running before the pause.
		if (sersorrunningA)
			sensorService.registerListener(mySensorEventListenerA,
					mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);

	}

	@Override
	public void onPause() {
		super.onPause();
		// A running recording is stopped through onRecord(false) before the recorder is released
		// below.
		if (mStartRecording) {
			PlaySound(soundID_rec_stop);
			mStartRecording = false;
			onRecord(mStartRecording);
		}

		// Release frees the media resources, and clearing the field makes the next use create a
		// new instance.
		if (mRecorder != null) {
			mRecorder.release();
			mRecorder = null;
		}

		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}

	}

}
