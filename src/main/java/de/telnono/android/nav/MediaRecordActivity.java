/*
 * Records microphone audio to the file named by the "name" extra. onCreate loads a start cue and a
 * stop cue into a SoundPool, measures their lengths with MediaPlayer, configures a MediaRecorder
 * for 3GPP with AMR-NB, and starts a 200 ms timer. Once a sound has loaded, a timer tick cancels
 * the timer, plays the start cue, waits for its length, then prepares and starts recording.
 * Lifting a finger anywhere, or tapping the button, plays the stop cue, stops the recorder and
 * finishes with result 152 and the file name. onPause also stops recording and releases the
 * recorder, the sound pool and the timer.
 */
package de.telnono.android.nav;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.media.SoundPool.OnLoadCompleteListener;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import cz.vallenix.dotwalkerpro.R;

import java.util.Timer;
import java.util.TimerTask;

public class MediaRecordActivity extends Activity {
private MediaRecorder mRecorder       = null;
private ImageButton ImageRec;
private String mFileName              = "";
/**
 * Becomes true only after mRecorder.start(); stopRecording does nothing while it is false, so a
 * touch before recording begins is ignored.
 */
private Boolean bRecording            = false;
private SoundPool soundPool;
private int soundID_rec_start;
private int soundID_rec_stop;
/**
 * Set by the first load-complete callback whatever its status, so it can turn true while only one
 * cue has loaded.
 */
boolean loaded                        = false;
private int SndStartDuration = 0;
private int SndStopDuration = 0;

@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

	Bundle extras = getIntent().getExtras();
	if (extras != null) 
		{
	    mFileName = extras.getString("name");
	    setContentView(R.layout.activity_media_record);
	    ImageRec = (ImageButton)findViewById(R.id.imageButtonRec);
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    // Holds up to 10 streams on the music stream, the same stream the volume keys now control.
	    soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
    	soundPool.setOnLoadCompleteListener(new OnLoadCompleteListener() {
    		@Override
    		public void onLoadComplete(SoundPool soundPool, int sampleId,int status)
    			{
    			loaded = true;
    			}//onLoadComplete
    		});
    	soundID_rec_start = soundPool.load(this, R.raw.recstart, 1);
    	soundID_rec_stop = soundPool.load(this, R.raw.recend, 1);
    	// Cue lengths in ms, used as sleeps so the start cue ends before recording begins and the
    	// stop cue plays out before the recorder stops.
    	MediaPlayer	mp = MediaPlayer.create(this, R.raw.recend);
    	SndStopDuration=mp.getDuration();
    	mp.release();
    	mp = MediaPlayer.create(this, R.raw.recstart);
    	SndStartDuration=mp.getDuration();
    	mp.release();
    	
	    myTimer = new Timer();
		myTimer.schedule(new TimerTask() {
		     @Override
		     public void run() 
				{
				TimerMethod();
			    }
		}, 0, 200);
	    
	    ImageRec.setOnClickListener(new View.OnClickListener() 
		   {
	       public void onClick(View arg0) 
	           {
	    	    stopRecording();
	           } //onClick
		   });
	    ImageRec.setContentDescription("stop");

	    // Source, format, output file and encoder are set here in the order MediaRecorder needs
	    // before prepare(), which runs later in the timer tick.
	    mRecorder              = new MediaRecorder();
	    mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
	    mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
	    mRecorder.setOutputFile(mFileName);
	    mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
	    } //bundle
	}//onCreate
/**
 * Declared below onCreate, but field initializers run before any method, so onCreate sees it set.
 */
private Timer myTimer;
private Runnable Timer_Tick = new Runnable() {
	public void run() {
		// Until a sound has loaded and a file name is known, each tick simply returns.
		if (loaded && mFileName.length()>0)
		   {
		   // Cancelled first so that later ticks do not start the recorder again.
		   myTimer.cancel();
		   PlaySound(soundID_rec_start);
			try
				{
				// This sleep runs on the UI thread, so the screen does not respond while the cue
				// plays.
				Thread.sleep(SndStartDuration);
				} 
			catch (InterruptedException e) {};
			try
				{
				mRecorder.prepare();
				}
			catch (Exception e){Log.e("Rec", "prepare failed", e); return;}
			mRecorder.start();
			bRecording            = true;
		   }//loaded
		}//run
};//TimerTick 
private void TimerMethod()
{
//This method is called directly by the timer
//and runs in the same thread as the timer.

//We call the method that will work with the UI
//through the runOnUiThread method.
this.runOnUiThread(Timer_Tick);
}
@Override
public boolean dispatchTouchEvent(MotionEvent event)
	{
	// The masked action matches ACTION_UP anywhere in the window; the event is still passed on to
	// the views afterwards.
	if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) 
	  {
      stopRecording();
	  }
	return super.dispatchTouchEvent(event);
    }

@Override
public void onPause() 
  {
  // stopRecording also calls finish, so the activity closes once it has left the foreground.
  if (bRecording)
	  stopRecording();
  if (mRecorder!=null)
      {
      mRecorder.release();
      mRecorder = null;
      }
  if (soundPool!=null)
      soundPool.release();

  if (myTimer!=null)
	  {
	  myTimer.purge();
	  myTimer.cancel();
	  myTimer=null;
	  }
  
  super.onPause();
  }
private void stopRecording() 
	{
	if (bRecording)
	    {
    	bRecording            = false;
    	PlaySound(soundID_rec_stop);
    	try
			{
			Thread.sleep(SndStopDuration);
			} 
    	catch (InterruptedException e) {};
	    try
		    {
	        // stop() throws a RuntimeException when it has nothing valid to finish. The message is
	        // logged and shown, and the result is still returned.
	        mRecorder.stop();
	        mRecorder.release();
	        } 
	    catch (RuntimeException e) 
		     {
	    	 Log.e("Rec", e.getMessage());
	    	 Common.toastMessage(e.getLocalizedMessage());
		     }
	    Intent data = new Intent();
	    data.putExtra("name", mFileName);
	    // Result code 152 carries the file path under "name".
	    setResult(152,data); 
	    finish();
	    } //recording
	}
private void PlaySound(int sndID) {
	// SoundVol is scaled by 0.1, so a setting of 10 plays at the full SoundPool volume of 1.0.
	float volume  = (float) (0.1*Settings.SoundVol);
    if (loaded) 
    	{
        soundPool.play(sndID, volume, volume, 1, 0, 1f);
    	} //loaded
    }//PlaySound
}
