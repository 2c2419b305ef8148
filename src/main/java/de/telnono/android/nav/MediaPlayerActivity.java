/*
 * Plays the single media file named by the "MediaFile" extra and shows its progress. onCreate
 * prepares a MediaPlayer synchronously, starts it, and schedules a 200 ms Timer whose task hops to
 * the UI thread to refresh the seek bar and the position and duration labels. The Pause button
 * toggles playback, and Cancel releases the player and finishes with result code 10. The player is
 * released in onPause, finish and stopPlaying and then set to null, which mediaPlayerMonitor and
 * onClick check for. With no extras, no player or timer is created.
 */
package de.telnono.android.nav;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import cz.vallenix.dotwalkerpro.R;

import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

public class MediaPlayerActivity extends Activity {
private MediaPlayer mPlayer;
private String MediaFile = "";
private TextView ViewState;
enum MP_State {Idle,Initialized,Prepared,Started,Paused,Stopped,PlaybackCompleted,End,Error,Preparing};   
private Timer myTimer;
private SeekBar timeLine;
private TextView timePos;
private TextView timeDur;
private static HashSet< MediaPlayer > mpSet = new HashSet< MediaPlayer >();
/**
 * Posted through runOnUiThread because the Timer thread must not touch views itself.
 */
private Runnable Timer_Tick = new Runnable() {
	public void run() {
		mediaPlayerMonitor();
	}
};
Handler monitorHandler = new Handler() {
    @Override 
    public void handleMessage(Message msg) {
       mediaPlayerMonitor();
    };
};
@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_media_player);
	ViewState = (TextView) findViewById(R.id.textView_dw_State);
	timeLine  = (SeekBar) findViewById(R.id.seekBar1);
	timePos   = (TextView) findViewById(R.id.timePos);
	timeDur   = (TextView) findViewById(R.id.timeDur);

	Bundle extras = getIntent().getExtras();
	if (extras != null) 
		{
		MediaFile = extras.getString("MediaFile");
	    timePos.setText("0s");
	    timeDur.setText("0s");
	    ViewState.setText(MediaFile);
	    mPlayer     = new MediaPlayer();
		try
			{
			// prepare() blocks until the file is ready. On failure the label shows the error, and
			// the later start() throws inside startPlaying, where it is caught.
			mPlayer.setDataSource(MediaFile);
			mPlayer.prepare();
			}
		catch (Exception e)
			{
			Log.e("Player Error", MediaFile);
			ViewState.setText("Player Error: " + MediaFile);
			}

		// Ticks start at once and repeat every 200 ms until onDestroy cancels the timer.
		myTimer = new Timer();
		myTimer.schedule(new TimerTask() {
		     @Override
		     public void run() 
				{
				TimerMethod();
			    }
		}, 0, 200);
		
		onPlay(true);
		
	    }//extras
    }//onCreate
private void TimerMethod()
	{
	this.runOnUiThread(Timer_Tick);
	}
/**
 * Releases the player before finishing, so every exit, Cancel included, frees it; the result is
 * code 10 with an empty Intent.
 */
public void finish() 
   {
   if (mPlayer!=null)
	   {
	   mPlayer.release();
	   mPlayer = null;
	   }
   Intent data = new Intent();
   setResult(10,data);
   super.finish();
   }
@Override
public void onPause() 
  {
  super.onPause();
  // After a pause the player is gone and is not recreated, so the monitor hides the seek bar and
  // Pause does nothing.
  if (mPlayer!=null)
      {
      mPlayer.release();
      mPlayer = null;
      }
  }
private void mediaPlayerMonitor()
	{
	// Runs on every tick; the bar shows only while playback is running.
	if (mPlayer==null)
		  timeLine.setVisibility(View.INVISIBLE);
	else if (mPlayer.isPlaying())
		  {
		  timeLine.setVisibility(View.INVISIBLE);
		  timeLine.setVisibility(View.VISIBLE);
		  int mediaDuration = mPlayer.getDuration();
		  int mediaPosition = mPlayer.getCurrentPosition();
		  timeLine.setMax(mediaDuration);
		  timeLine.setProgress(mediaPosition);
		  // Milliseconds divided by 1000.0f, so 12345 ms shows as "12.345s".
		  timePos.setText(String.valueOf(mediaPosition/1000.0f)+"s");
		  timeDur.setText(String.valueOf(mediaDuration/1000.0f)+"s");
		  }
	else  timeLine.setVisibility(View.INVISIBLE);
	}//mediaPlayerMonitor  
public void onClick(View view) {
    switch (view.getId()) 
    	{
	    case R.id.button_dw_Cancel:
				stopPlaying();
				finish();
				break;
	    case R.id.button_dw_Pause:
			    // mPlayer is null after a pause or Cancel, and calling it then would throw.
			    if (mPlayer==null) break;
			    if (mPlayer.isPlaying())
			    	mPlayer.pause();
			    else mPlayer.start();
	    	    break;
	   }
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
private void startPlaying() 
	{
	try 
		{
		mPlayer.start();
	    } 
	catch (Exception e) 
		{e.printStackTrace();
	    }    
	}    
private void stopPlaying() 
	{
	if (mPlayer!=null) mPlayer.release();
	mPlayer = null;
	}
@Override
public void onDestroy() 
	{
	if (myTimer!=null)
		{
		myTimer.purge();
		myTimer.cancel();
		myTimer=null;
	    }
	super.onDestroy();
	}
/**
 * Example: 3723000 ms gives hours 1, minutes 2, seconds 3, so "1:2:03". Minutes are not padded and
 * zero hours are left out, so 65000 ms gives "1:05".
 */
public String milliSecondsToTimer(long milliseconds)
	{
	String finalTimerString = "";
	String secondsString = "";
	int hours = (int) ( milliseconds / (1000*60*60));
	int minutes = (int) (milliseconds % (1000*60*60)) / (1000*60);
	int seconds = (int) ((milliseconds % (1000*60*60)) % (1000*60) / 1000);
	// Add hours if there
	if (hours > 0)
	   {
	   finalTimerString = hours + ":";
		}
	// Prepending 0 to seconds if it is one digit
	if (seconds < 10)
		{
		secondsString = "0" + seconds;
    	}
	else
	    {
		secondsString = "" + seconds;
		}
	finalTimerString = finalTimerString + minutes + ":" + secondsString;
	return finalTimerString;
	}
public int getProgressPercentage(long currentDuration, long totalDuration)
	{
	Double percentage = (double) 0;
	// Both values are cut to whole seconds first: 1999 ms of 10000 ms gives 1/10, so 10.
	long currentSeconds = (int) (currentDuration / 1000);
	long totalSeconds = (int) (totalDuration / 1000);
	// A total under 1000 ms makes the divisor zero. The double division then gives NaN, returned
	// as 0, or infinity, returned as Integer.MAX_VALUE.
	percentage =(((double)currentSeconds)/totalSeconds)*100;
	return percentage.intValue();
	}
}
