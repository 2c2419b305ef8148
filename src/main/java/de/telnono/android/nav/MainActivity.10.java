package de.telnono.android.nav;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cz.vallenix.dotwalkerpro.R;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Timer;
import org.talvitia.openal.SoundEnv;

@SuppressLint("NewApi")
public class MainActivity extends Activity implements TextToSpeech.OnInitListener
{
	private TextView PointText;
	private TextView RouteText;

	private SoundEnv env;

	private Timer myTimer;

	protected LocationManager locationManager;
	protected LocationListener mListener;

	SharedPreferences preferences;
	TextToSpeech talker;

	private EditText text;

	private float eventX1 = 0;
	private float eventY1 = 0;

	private double currentLat = 0;
	private double currentLng = 0;

	private MediaRecorder mRecorder = null;
	private MediaPlayer mPlayer = null;

	private float CurrentSpeed = 0;
	private String RouteName = "";

	private int CurrentTarget = -1;
	private int SayApproach = 0;
	private String SayOnTimer = "";
	private boolean bSayOnTimer = false;
	private String strRouteInfo = "";
	private String strModeInfo = "";

	private boolean bOnRoute = false;
	private boolean mStartRecording = false;

	private boolean bFollowUp = true;

	private String sIntersection = "";
	private int IsDatabase = 0;
	private int RouteModeTarget = 0;
	private int RouteModeDirection = 0;

	private BroadcastReceiver mPowerKeyReceiver = null;
	private float MultiTouchX = 0;
	private float MultiTouchY = 0;
	private int maxPointercount = 0;
	private int previousPointercount = 0;
	private float PosUpX = 0;
	private float PosUpY = 0;
	private String sMultiTouch = "";
	private boolean bWaitUntilSpeakFinish = false;
	private int Swipe3F_Index = 0;
	private boolean bTransport = false;
	@SuppressLint("NewApi")
	@Override
	public boolean dispatchTouchEvent(android.view.MotionEvent event)
	{
		float eventX = event.getX();
		float eventY = event.getY();

		int currentpointerCount = event.getPointerCount();
		// ACTION_MASK strips the pointer-index bits, so POINTER_DOWN and POINTER_UP match no
		// matter which finger caused them.
		int action = event.getAction();
		action = action & MotionEvent.ACTION_MASK;

		// maxPointercount takes the current count only when the previous event had more pointers
		// than the stored maximum, so it can trail the real peak by one event; the 3- and 4-finger
		// branches on ACTION_UP read it.
		if (maxPointercount < previousPointercount)
		{
			maxPointercount = currentpointerCount;
		}
		previousPointercount = currentpointerCount;

		if (action == MotionEvent.ACTION_POINTER_DOWN)
		{
			// sMultiTouch logs each action with its pointer count and is cleared on every
			// ACTION_UP, so a plain one-finger swipe leaves exactly "ad.1au.1".
			sMultiTouch = sMultiTouch + "pd." + Integer.toString(currentpointerCount);

			if (currentpointerCount == 3)
			{
				// Sums the three pointer positions instead of averaging. Start and end are both
				// sums over three fingers, so comparing them compares centroids: sums of 300 and
				// 600 mean the centroid moved 100 px.
				MultiTouchX = 0;
				MultiTouchY = 0;
				for (int i = 0; i < currentpointerCount; i++)
				{
					MultiTouchX += event.getX(i);
					MultiTouchY += event.getY(i);
				}
			}
		}
		if (action == MotionEvent.ACTION_POINTER_UP)
		{
			sMultiTouch = sMultiTouch + "pu." + Integer.toString(currentpointerCount);
			if (currentpointerCount == 3)
			{
				PosUpX = 0;
				PosUpY = 0;
				for (int i = 0; i < currentpointerCount; i++)
				{
					PosUpX += event.getX(i);
					PosUpY += event.getY(i);
				}
			}

		}
		if (action == MotionEvent.ACTION_DOWN)
		{
			// First finger down: remember the start position
			sMultiTouch = sMultiTouch + "ad." + Integer.toString(currentpointerCount);
			eventX1 = eventX;
			eventY1 = eventY;
		}

		if (action == MotionEvent.ACTION_UP)
		{
			// Last finger up: evaluate the gesture
			sMultiTouch = sMultiTouch + "au." + Integer.toString(currentpointerCount);
			float DiffX = Math.abs(eventX - eventX1);
			float DiffY = Math.abs(eventY - eventY1);
			// Matches only a gesture with no extra fingers in between. The larger axis wins, a tie
			// counts as vertical, and a move of 10 px or less on that axis counts as a tap and
			// does nothing.
			if (sMultiTouch.contains("ad.1au.1"))
			{
				maxPointercount = 0;
				if (DiffX > DiffY)
				{
					if (DiffX > 10)
					{
						if (eventX > eventX1)
						{

							// When SayApproach is 2, swipes go to LookAroudSwipe instead of the
							// configured gesture commands.
							if (SayApproach == 2)
								LookAroudSwipe(3);
							else
								DispatchCommand(Settings.GestureCommand.get(Settings.GESTURE_2RIGHT));
						}
						else
						{
							if (SayApproach == 2)
								LookAroudSwipe(9);
							else
								DispatchCommand(Settings.GestureCommand.get(Settings.GESTURE_2LEFT));

						}
					}
				}
				else
				{
					if (DiffY > 10)
					{
						if (eventY > eventY1)
						{
							if (SayApproach == 2)
								LookAroudSwipe(6);
							else
								DispatchCommand(Settings.GestureCommand.get(Settings.GESTURE_2DOWN));
						}
						else
						{
							if (SayApproach == 2)
								LookAroudSwipe(12);
							else
								DispatchCommand(Settings.GestureCommand.get(Settings.GESTURE_2UP));
						}
					}
				}

			}
			// The sums are reset after use so a later gesture cannot compare against stale
			// positions.
			if (maxPointercount == 3)
			{
				if (Math.abs(MultiTouchX - PosUpX) > Math.abs(MultiTouchY - PosUpY))
				{
					Swipe3F_Index = 0;
					if (MultiTouchX > PosUpX)
					{
					
						DispatchCommand(Settings.GestureCommand.get(Settings.GESTURE_3LEFT));
					}
					else
					{
						DispatchCommand(Settings.GestureCommand.get(Settings.GESTURE_3RIGHT));
					}
				}
				else
				{
					if (MultiTouchY > PosUpY)
					{
						
						DispatchCommand(Settings.GestureCommand.get(Settings.GESTURE_3UP));
					}
					else
					{
						DispatchCommand(Settings.GestureCommand.get(Settings.GESTURE_3DOWN));
					}

				}
				MultiTouchX = 0;
				MultiTouchY = 0;
			}
			// The 4-finger branch compares the same sums, which are only captured while exactly
			// three pointers are down.
			if (maxPointercount == 4)
			{
				if (Math.abs(MultiTouchX - PosUpX) > Math.abs(MultiTouchY - PosUpY))
				{
					Swipe3F_Index = 0;
					if (MultiTouchX > PosUpX)
					{
						DispatchCommand(Settings.GestureCommand.get(Settings.GESTURE_4LEFT));
					}
					else
					{
						DispatchCommand(Settings.GestureCommand.get(Settings.GESTURE_4RIGHT));
					}
				}
				else
				{
					if (MultiTouchY > PosUpY)
					{
						
						DispatchCommand(Settings.GestureCommand.get(Settings.GESTURE_4UP));
					}
					else
					{
						DispatchCommand(Settings.GestureCommand.get(Settings.GESTURE_4DOWN));
					}

				}
				MultiTouchX = 0;
				MultiTouchY = 0;
			}
			maxPointercount = 0;
			previousPointercount = 0;
			sMultiTouch = "";
		}
		// Passing the event on keeps normal view handling; the gesture logic above only observes
		// it.
		return super.dispatchTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(android.view.MotionEvent event)
	{
		boolean result = false;
		// getAction() is not masked here, unlike in dispatchTouchEvent. Returning true for
		// ACTION_DOWN keeps the rest of the gesture coming to this activity.
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				result = true;
			break;
			case MotionEvent.ACTION_UP:
				result = true;
			break;
			case MotionEvent.ACTION_POINTER_DOWN:
				result = true;
			break;
		}
		return result;
	}

	@Override
	public void onInit(int status)
	{
	}

	boolean loaded = false;

	private static SensorManager sensorService;
	private boolean sersorrunning = false;
	private boolean sersorrunningA = false;

	@Override
	public void onLowMemory()
	{
		env.onLowMemory();
	}

	private static final NumberFormat nf = new DecimalFormat("##.####");

	@Override
	public void onDestroy()
	{
		env.stopAllSources();
		env.release();

		if (bTransport) SendMessageToTransport(99,"");
		// A failed save of the recorded route is swallowed so the rest of shutdown still runs.
		if (RouteRecord.Enabled)
		{
			try
			{
				RouteRecord.AddLastPointAddress();
				RouteRecord.SaveRecord("");
			}
			catch (Exception e)
			{
			}
		}
		Settings.Save(preferences);
		SharedPreferences.Editor edit = preferences.edit();
		// The route name and database flag are read before CloseRoute, so they are stored for the
		// next start.
		edit.putString("RouteName", XmlPullParsing.CurrentRoute);
		edit.putBoolean("IsDatabase", XmlPullParsing.IsDatabase);
		edit.commit();
		XmlPullParsing.CloseRoute();
		if (talker != null)
		{
			talker.stop();
			talker.shutdown();
		}

		if (locationManager != null)
		{
			locationManager.removeUpdates(mListener);
		}
		NetLocation(false);
		if (myTimer != null)
		{
			myTimer.purge();
			myTimer.cancel();
			myTimer = null;
		}
		if (myTimerAction != null)
		{
			myTimerAction.purge();
			myTimerAction.cancel();
			myTimerAction = null;
		}
		
		if (sersorrunning) sensorService.unregisterListener(mySensorEventListener);
		if (sersorrunningA) sensorService.unregisterListener(mySensorEventListenerA);
		if (mPlayer != null)
		{
			mPlayer = null;

		}
		// unregisterReceiver throws IllegalArgumentException if the receiver is not registered; on
		// SDK 7 and above that case is caught.
		if (Integer.parseInt(Build.VERSION.SDK) >= 7)
		{
			try
			{

				getApplicationContext().unregisterReceiver(mPowerKeyReceiver);

			}
			catch (IllegalArgumentException e)
			{
				mPowerKeyReceiver = null;
			}
		}
		else
		{
			getApplicationContext().unregisterReceiver(mPowerKeyReceiver);
			mPowerKeyReceiver = null;
		}
		
		RouteRecord.FlushAudioTempFolder();
		// super.onDestroy runs last, after every listener, timer and receiver has been released.
		super.onDestroy();
	}

	private boolean _bSaveDataProgress = false;

	private void SaveCurrentRoute(boolean bAsk,boolean bProgress)
	{
		_bSaveDataProgress=bProgress;
		// Asks or saves only when there are unsaved changes and at least one point; otherwise it
		// goes straight to AfterSaveAction.
		if ((XmlPullParsing.Dirty) && (XmlPullParsing.PointsSize > 0))
		{
			if (bAsk)
			{
				final Dialog dialog = new Dialog(MainActivity.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.dialog_yes_no);
				TextView text = (TextView) dialog.findViewById(R.id.text);
				text.setTextSize(Settings.TextSize);
				if (Settings.MapTiles)
				{
					text.setText(getString(R.string.tile_save));
				}
				else
				{
					if (XmlPullParsing.IsDatabase)
					{
						text.setText(getString(R.string.database_save) + " " + XmlPullParsing.CurrentRoute + " ?");
					}
					else
					{
						text.setText(getString(R.string.route_save) + " " + XmlPullParsing.CurrentRoute + " ?");
					}
				}

				Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonYes);
				dialogButton.setTextSize(Settings.TextSize);

				dialogButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
						bFollowUp = false;
						// A route without a data file has no name yet, so the new-route dialog
						// asks for one instead of saving.
						if (XmlPullParsing.DataFile.length() == 0)
						{
							OpenNewRouteDialog();
						}
						else
						{
							PointText.setText(getString(R.string.app_saving));
							say(PointText.getText().toString());
							// Busy is set before the save task starts and covers the whole
							// asynchronous save.
							XmlPullParsing.Busy = true;
							DataService SaveDataTask = new DataService("save", onResponseListener);
							SaveDataTask.execute();
						}
					}
				});
				Button dialogButton1 = (Button) dialog.findViewById(R.id.dialogButtonNo);
				dialogButton1.setTextSize(Settings.TextSize);
				dialogButton1.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
						// Choosing "No" clears Dirty so the same changes are not offered for
						// saving again.
						XmlPullParsing.Dirty = false;
						AfterSaveAction();
					}
				});
				dialog.show();
			}
			else
			{
				bFollowUp = false;
				if (_bSaveDataProgress)
				{
					PointText.setText(getString(R.string.app_saving));
					say(PointText.getText().toString());
				}
				XmlPullParsing.Busy = true;
				DataService SaveDataTask = new DataService("save", onResponseListener);
				SaveDataTask.execute();
			}
		}
		else
		{
			AfterSaveAction();
		}
	}

	int REQUEST_CODE = 1;

	private void OpenNewRouteDialog()
	{
		Intent intent = new Intent(this, NewRouteActivity.class);
		intent.putExtra("title", getString(R.string.route_save));
		startActivityForResult(intent, REQUEST_CODE);
	}

	public void say(String text2say)
	{
		// QUEUE_FLUSH drops whatever is still being spoken or queued.
		talker.speak(text2say, TextToSpeech.QUEUE_FLUSH, null);
	}

	private void TimerMethod()
	{
		// Timer ticks run on a background thread, so the work is posted to the UI thread, where
		// views may be touched.
		this.runOnUiThread(Timer_Tick);
	}

	private Timer myTimerAction;

	private void TimerMethodAction()
	{
		this.runOnUiThread(TimerAction_Tick);
	}

	private long LastAproachAlertTime = 0;

	// By Time
	private void ApproachByTimeEvent()
	{
		if (CurrentSpeed > 0)
		{
			// Runs only when moving and ApproachSteps lies strictly between -20 and -10, i.e. -19
			// to -11.
			if ((Settings.ApproachSteps < -10) && (Settings.ApproachSteps > -20))
			{
				if (SystemClock.elapsedRealtime() - LastAproachAlertTime > Settings.ApproachTimeInterval(Settings.ApproachSteps))
				{
					// A latitude of exactly 0 is taken as no fix yet.
					if ((CurrentTarget > -1) && (CurrentTarget < XmlPullParsing.GetSize()) && (currentLat != 0))
					{
						if (Settings.VibApproach)
							Common.VibrateApproach();
						String PointLocation = Common.GetDistanceInfo(calculateDistance(XmlPullParsing.GetLat(CurrentTarget).floatValue(),
								XmlPullParsing.GetLng(CurrentTarget).floatValue(), currentLat, currentLng), true, false)
								+ ", " + GetHeading(XmlPullParsing.GetLat(CurrentTarget).floatValue(), XmlPullParsing.GetLng(CurrentTarget).floatValue());
						String PointTitle = XmlPullParsing.GetPointTitle(CurrentTarget);
						if (sIntersection.length() > 0)
						{
							PointTitle = PointTitle + ", " + sIntersection;
						}
						// With 2 the title comes first, with 1 the distance and heading; any other
						// value sets nothing to speak. The text is spoken later by the timer
						// through SayOnTimer.
						if (Settings.SayPointRedirAt == 2)
						{
							SayOnTimer = PointTitle + ", " + PointLocation;
							bSayOnTimer = true;
						}
						else if (Settings.SayPointRedirAt == 1)
						{
							SayOnTimer = PointLocation + ", " + PointTitle;
							bSayOnTimer = true;
						}
						if (Settings.SndApproach)
							PlaySound(soundID_approach_time);
					}
					// The alert time is updated even when no valid target exists, so the check
					// above still waits a full interval.
					LastAproachAlertTime = SystemClock.elapsedRealtime();

				}
			}
		}
	}

	private boolean UpdateVoiceSpeakingStatus()
	{
		boolean result = false;
		// Returns true only while a wait was requested and speech is still running; the flag
		// clears itself once speech ends.
		if (bWaitUntilSpeakFinish)
		{
			if (!talker.isSpeaking())
			{
				bWaitUntilSpeakFinish = false;
			}
			else
				result = true;
		}
		return result;
	}

	private void CreateNewPoint(String PointName,boolean bFromShake)
	{
		String AudioFolder;
		// A second call while recording stops the recording and saves the route instead of adding
		// another point.
		if (mStartRecording)
		{
			mStartRecording = false;
			onRecord(mStartRecording);
			PlaySound(soundID_rec_stop);
			if (Settings.VibNewPoint)
				Common.VibrateNewPointStop();
			if (XmlPullParsing.DataPath.length() > 0)
			{
				SaveCurrentRoute(false,false);
				strRouteInfo = RouteName + "(" + String.valueOf(XmlPullParsing.GetSize()) + ")";
				RouteText.setText(strRouteInfo + "-" + strModeInfo);
			}
			else
			{
				strRouteInfo = "(" + String.valueOf(XmlPullParsing.GetSize()) + ")";
				RouteText.setText(strRouteInfo + "-" + strModeInfo);
			}
			PlaySound(soundID_dir4);
		}
		else
		{
			// Either coordinate being exactly 0 is treated as no location.
			if ((currentLat == 0) || (currentLng == 0))
			{
				Common.toastMessage(getString(R.string.app_no_location));
			}
			else
			{
				if (PointName.length() == 0)
				{
					PointName = getString(R.string.main_point) + " " + Integer.toString((XmlPullParsing.GetSize() + 1));
				}
				if((Settings.ShakeMode == 1) || (Settings.ShakeMode == 0))
				{
					PlaySound(soundID_dir4);
					if (bOnRoute)
					{
						// Insert position: target 4 with direction -1 gives 5; with only 3 points
						// it is clamped to 3, which appends.
						int InsPos = RouteModeTarget;
						if (RouteModeDirection == -1)
							InsPos += 1;
						if (InsPos > XmlPullParsing.GetSize())
							InsPos = XmlPullParsing.GetSize();
						XmlPullParsing.InsertPoint(InsPos, PointName, "", (float) currentLat, (float) currentLng, "", "");
					}
					else
						XmlPullParsing.AddPoint(PointName, "", "", (float) currentLat, (float) currentLng, "", "");
					strRouteInfo = RouteName + "(" + String.valueOf(XmlPullParsing.GetSize()) + ")";
					RouteText.setText(strRouteInfo + "-" + strModeInfo);
					if (Settings.VibNewPoint)
						Common.VibrateNewPointStop();
					if (RouteName.length() > 0)
					{
						SaveCurrentRoute(false,false);
					}
				}
				// Mode 2 adds the point with a sound file name, starts recording and waits for the
				// next call to save.
				if (Settings.ShakeMode == 2)
				{
					AudioFolder = XmlPullParsing.GetDataPath();
					if (AudioFolder == "")
					{
						AudioFolder = Environment.getExternalStorageDirectory() + "/DotWalker/_audiorecord";
						File folder_Audio = new File(AudioFolder);
						if (!folder_Audio.exists())
						{
							folder_Audio.mkdir();
						}
					}

					PlaySound(soundID_rec_start);
					if (Settings.VibNewPoint)
						Common.VibrateNewPoint();

					RouteText.setText(getString(R.string.main_recording));
					// "##.####" keeps at most four decimals, so 50.08123, 14.42128 gives
					// "50.0812.14.4213" and the file "50.0812.14.4213.3gp".
					String NewSoundFileName = (nf.format(currentLat) + "." + nf.format(currentLng));
					if (bOnRoute)
					{
						int InsPos = RouteModeTarget;
						if (RouteModeDirection == -1)
							InsPos += 1;
						if (InsPos > XmlPullParsing.GetSize())
							InsPos = XmlPullParsing.GetSize();
						XmlPullParsing.InsertPoint(InsPos, PointName, "", (float) currentLat, (float) currentLng, NewSoundFileName,
								"");
						mFileName = AudioFolder + "/" + NewSoundFileName + ".3gp";
					}
					else
					{
						XmlPullParsing.AddPoint(PointName, "", "", (float) currentLat, (float) currentLng, NewSoundFileName, "");
						mFileName = AudioFolder + "/" + NewSoundFileName + ".3gp";
					}
					mStartRecording = true;
					onRecord(mStartRecording);
				}
			}
		}
	}

	private boolean isNetworkAvailable()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no active network.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	private static String mFileName = "";

	private SoundPool soundPool;
	private int soundID_rec_start;
	private int soundID_rec_stop;
	private int soundID_dir4;
	private int soundID_approach_time;

	private void PlaySound(int sndID)
	{
		// SoundVol is scaled by 0.1, so 7 gives a volume of 0.7. Sounds are dropped while loaded
		// is still false.
		float volume = (float) (0.1 * Settings.SoundVol);
		if (loaded)
			soundPool.play(sndID, volume, volume, 1, 0, 1f);
	}

	private void onPlay(boolean start)
	{
		if (start)
		{
			startPlaying();
		}
		else
		{
			stopPlaying();
		}
	}

	private void startPlayingID(int resID)
	{
		mPlayer = MediaPlayer.create(this, resID);
		float Volume = (float) (0.1 * Settings.SoundVol);
		mPlayer.setVolume(Volume, Volume);
		mPlayer.start();
	}

	private void startPlaying()
	{
		mPlayer = new MediaPlayer();
		try
		{
			mPlayer.setDataSource(mFileName);
			mPlayer.prepare();
			mPlayer.start();
		}
		catch (IOException e)
		{

		}
	}

	private void stopPlaying()
	{
		// release frees the player's native resources; mPlayer must not be used afterwards.
		mPlayer.release();
		mPlayer = null;
	}

	private void onRecord(boolean start)
	{
		if (start)
		{
			startRecording();
		}
		else
		{
			stopRecording();
		}
	}

	private void startRecording()
	{
		Log.e("startRecording", mFileName);
		mRecorder = new MediaRecorder();
		// MediaRecorder needs the source, then the output format, then the output file and the
		// encoder, all before prepare; a different order throws IllegalStateException.
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		mRecorder.setOutputFile(mFileName);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		try
		{
			mRecorder.prepare();
		}
		catch (IOException e)
		{
		}
		mRecorder.start();
	}

	private void stopRecording()
	{
		mRecorder.stop();
		mRecorder.release();
		mRecorder = null;
	}

}
