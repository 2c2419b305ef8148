/*
 * Shows text or plays a media file handed over in the launching Intent, and reads text aloud with
 * text-to-speech one chunk at a time. onCreate picks a launch mode from the "Type" extra: show
 * text, load a file, start sentence or line reading, or play media while a 200 ms executor
 * refreshes the position label. Reading is driven by a 500 ms Timer whose tick, run on the UI
 * thread, asks MoveInText for the next chunk; MoveInText calls GetNext or GetPrev, which fill
 * SpeechBuffer and return the new TextFilePos, and the tick hands that buffer to the speech
 * engine. onUtteranceCompleted queues any chunk already fetched, so the timer and the speech
 * callback share SpeechBuffer, DisplayBuffer and the bAutoRead/bReading/bEOT flags. Swipes and
 * three buttons step through the text or control playback, and onDestroy stops the timers, speech,
 * player and sound pool.
 */
package de.telnono.android.nav;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import cz.vallenix.dotwalkerpro.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.Normalizer;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@SuppressWarnings({"deprecation", "unused"})
public class TextInfo extends Activity implements TextToSpeech.OnInitListener,
		TextToSpeech.OnUtteranceCompletedListener {
	private static final int SHAKE_COUNT = 3;
	private static final int SHAKE_TIMEOUT = 500;
	private static final int TIME_THRESHOLD = 100;
	private static final NumberFormat nf = new DecimalFormat("##.##");
	private static int SHAKE_DURATION = 1000;
    // Set when a step cannot move past the start or end of the text; it makes Timer_Tick end
    // automatic reading and makes MoveInText play the click sound.
    boolean bEOT = false;
	private static HashSet<MediaPlayer> mpSet = new HashSet<MediaPlayer>();
	private TextToSpeech talker;
	private ImageButton Button_Read;
	private ImageButton Button_Prev;
	private ImageButton Button_Bookmark;
	private ImageButton Button_Next;
	private ImageButton Button_Search;
	private EditText text_File;
	private float eventX1 = 0;// init x
	private float eventY1 = 0;// init y
	private ListView mainListView;
	private ArrayAdapter<String> listAdapter;
	boolean loaded = false;
	private SoundPool soundPool;
	private int soundID;
	boolean bReading = false;
	SharedPreferences preferences;
	// Value 0 is also handled by GetNext, GetPrev and CleanSayText, where it steps a single
	// character.
	private int MoveMode = 2; // 1 = Word,2-Sentence,3-Par
	// Restored when reading stops, because ReadText can force sentence steps while reading.
	private int SavedMoveMode = 3;
	private String strTextFile = "";
	// Character index into strTextFile, from 0 to its length; every step and the stop-time rewind
	// move it.
	private int TextFilePos = 0;
	private int TextFileLen = 0;
	private ArrayList<String> DataList = new ArrayList<String>();
	private String DataPath = "";
	private String DataFileName = "";
	private String OpenedFileName = "";
	private Timer myTimer;
	private Timer myTimer_User;

	private TimerTask Ttask;
	private Timer ProgressTimer;
	private String strSearch = "";

	int REQUEST_CODE = 1;
	private final float NOISE = (float) 2.0;
	private boolean bAutoClose = false;
	private boolean bAppOK = false;
	private boolean bShakeControl = true;
	private boolean bEyesFree = false;
	private TextView Read_Text;
	private TextView Read_Text_EF;
	private ImageView ViewProgress;
	private Sensor mAccelerometer;
	private SensorManager mSensorManager;
	private float mLastX = (float) -1.0, mLastY = (float) -1.0, mLastZ = (float) -1.0;
	private long mLastTime;
	private boolean mInitialized;
	private SensorManager mSensorMgr;
	private boolean bAutoRead = false;
	// Next chunk filled by GetNext or GetPrev and waiting to be spoken; it is emptied once handed
	// to the engine, so an empty buffer tells Timer_Tick to fetch more.
	private String SpeechBuffer = "";
	// Text waiting to be shown; Timer_Tick writes it to the label and then clears it.
	private String DisplayBuffer = "";
	private boolean bRewind = false;
	private int READ_WORD = 1;
	private int READ_SENTENCE = 2;
	private int READ_LINE = 3;
	// Stays -1 until onInit succeeds; Timer_Tick speaks nothing until it equals
	// TextToSpeech.SUCCESS.
	private int VoiceInit = -1;
	private boolean bSearchMode = false;
	private ArrayList<PointF> touchPoints = null;
	private boolean isMultiTouch = false;
	private String strTextFile_unaccent="";
	private long mSleepDelayStop=0;
	private long RealDelay =0;


	private boolean bPrepareNextBuffer = false;
	private String sDebug = "";
	private float PosUpX = 0;
	private float PosUpY = 0;
	private float PosUp2X = 0;
	private float PosUp2Y = 0;
	private TextView timeDur;
	private TextView timePos;
	private SeekBar timeLine;
	private int ReadingPos=0;
	// Start time and length of the current utterance, used with TimePerChr to estimate how far
	// speech got when the user stops it.
	private long StartUtteranceMillis=0;
	private int UtteranceLength=0;
	// Estimated milliseconds of speech per character, starting at 140 or the stored preference and
	// remeasured after each long utterance.
	private long TimePerChr = 140;
	private boolean InUserTimer = false; 
	private int TimerPass = 0;
	// Direction of the previous step; after a reversal MoveInText takes two steps so the chunk
	// just spoken is not repeated.
	private boolean LastDirection = true;
	private int TextSize = 0;
	private boolean Use3p = true;
	private boolean AutReadSentences = true;
	// Taken from the "Type" extra: 1 shows text, 2 loads a file and becomes 11, 3 shows text for
	// stepping, 10 reads sentences, 11 reads lines, 12 plays media.
	private int LaunchMode=0;
	private Context mContext;
	private MediaPlayer mPlayer;
	private ScheduledExecutorService myScheduledExecutorService;
	enum MP_State {Idle, Initialized, Prepared, Started, Paused, Stopped, PlaybackCompleted, End, Error, Preparing};
	
	// Created with the activity, so it is bound to the main looper; the background executor posts
	// here so the label is updated on the UI thread.
	Handler monitorHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mediaPlayerMonitor();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_text_info);
		setTitle(getString(R.string.textinfo_title));
		Button_Read = (ImageButton) findViewById(R.id.imageButton_Read);
		Button_Prev = (ImageButton) findViewById(R.id.imageButton_Prev);
		Button_Next = (ImageButton) findViewById(R.id.imageButton_Next);
		Read_Text = (TextView) findViewById(R.id.Message);
	    preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Engine setup is asynchronous and finishes in onInit, so speech cannot start before that
		// callback.
		talker = new TextToSpeech(this, this); // TextToSpeech.OnInitListener
	    AutReadSentences = preferences.getBoolean("AutReadSentences", true);
	    TimePerChr = preferences.getLong("TimePerChr",TimePerChr);
	    TextSize = preferences.getInt("TextSize",30);
	    Read_Text.setTextSize(TextSize);
	    MoveMode = preferences.getInt("MoveMode",2);
	    
	    Read_Text.setText("");
        // Applied after the preference value just above, so this size is the one displayed.
        Read_Text.setTextSize(Settings.TextSize);
        // Audio
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// The listener sets loaded once the click sample is decoded; PlaySound stays silent until
		// then.
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId,
					int status) {
				loaded = true;
			}
		});
		soundID = soundPool.load(this, R.raw.button1, 1); 

		mInitialized = false;
		// Get data from Intent
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String FileNameOpen = extras.getString("Data");
			strTextFile = FileNameOpen;
			LaunchMode = extras.getInt("Type");
			if (extras.containsKey("Title")){
				String AppTitle = extras.getString("Title");
				setTitle(AppTitle);
			}
			
			if (FileNameOpen.length() > 0) {
				// Plain text
				if (LaunchMode == 1) {
					TextFilePos = 0;
					Read_Text.setText(strTextFile);
				}
				
				// Open File
				if (LaunchMode == 2) { 
					// OpenFile replaces strTextFile with the file contents; switching to 11 lets
					// the next block start line reading of it, and gestures then treat it as mode
					// 11.
					OpenFile(FileNameOpen);
					LaunchMode = 11;
				}
				// Only shows the text with sentence steps set; reading waits for the user.
				if (LaunchMode == 3) { 
					TextFilePos = 0;
					TextFileLen=strTextFile.length();
					bAutoClose=true;
					MoveMode = READ_SENTENCE;
					AutReadSentences  = false;
					Read_Text.setText(strTextFile);
				}
				// Reading starts at once, and bAutoClose makes the activity finish when the end of
				// the text has been spoken.
				if (LaunchMode == 11) { 
					TextFilePos = 0;
					TextFileLen=strTextFile.length();
					bAutoClose = true;
					MoveMode = READ_LINE;
					AutReadSentences  = false;
					ReadText(READ_LINE,false);
				}

				if (LaunchMode == 10) { 
					TextFilePos = 0;
					TextFileLen=strTextFile.length();
					bAutoClose = true;
					MoveMode = READ_SENTENCE;
					AutReadSentences  = false;
					ReadText(READ_SENTENCE,false);
				}

				// Media file
				if (LaunchMode == 12) { 
					// prepare() runs synchronously, so the duration is known before the first
					// label is drawn; completion finishes the activity.
					mPlayer = new MediaPlayer();
					try {
						Read_Text.setText(strTextFile);
						mPlayer.setDataSource(FileNameOpen);
						mPlayer.prepare();
			            int mediaDuration = mPlayer.getDuration();

						Read_Text.setText(milliSecondsToTimer(mediaDuration) + "\n" + strTextFile);
						MediaPlayer.OnCompletionListener mediaPlayerCompletionListener;
						mediaPlayerCompletionListener = new MediaPlayer.OnCompletionListener() {

							@Override
							public void onCompletion(MediaPlayer mp) {
								Log.e("nav.mp", "done");
								finish();
							}
					     };
						 mPlayer.setOnCompletionListener(mediaPlayerCompletionListener);
					        myScheduledExecutorService = Executors
					                .newScheduledThreadPool(1);
					         
					        // Every 200 ms after a 200 ms start delay the executor posts a
					        // message, and monitorHandler refreshes the label on the UI thread.
					        myScheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
					 
					            @Override
					            public void run() {
					                monitorHandler.sendMessage(monitorHandler.obtainMessage());
					            }
					        }, 200, 200, TimeUnit.MILLISECONDS);
								
						mPlayer.start();
					} 
					catch (Exception e) {
						// Any failure while opening or preparing releases the player and closes
						// the activity.
						Log.e("nav.mp", "open failed", e);
						mPlayer.release();
						mPlayer = null;
						finish();
					}

				}

			}

		}
	}
	
	
	// Writes "position - duration" above the text; it changes nothing while paused, so the label
	// stays frozen.
	private void mediaPlayerMonitor() {
	    if (mPlayer != null && mPlayer.isPlaying()) {
	        int mediaDuration = mPlayer.getDuration();
	        int mediaPosition = mPlayer.getCurrentPosition();
	        Read_Text.setText(milliSecondsToTimer(mediaPosition) + " - " + milliSecondsToTimer(mediaDuration) + "\n" + strTextFile);
	    }
	}
	
	// A single pulse marks start and a double pulse marks pause; the button icon shows the action
	// the next press will take.
	private void ToggleMediaPlayer() {
		if (mPlayer.isPlaying())
		{
			VibrateStop();
			mPlayer.pause();
			Button_Read.setImageResource(R.drawable.start);
		}
		else
		{
			VibrateAction();
			mPlayer.start();
			
			Button_Read.setImageResource(R.drawable.stop);
		}
	}

	// Read toggles reading or playback; Prev and Next step through text in modes 3, 10 and 11,
	// while in media mode Prev rewinds to 0 and Next closes the activity.
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.imageButton_Read:
			if (LaunchMode == 12) {
				ToggleMediaPlayer();
			}
			else {
				// Reading started by hand must not close the activity when it reaches the end.
				bAutoClose = false;
				ReadText(MoveMode,false);
			}
		
			break;
		case R.id.imageButton_Prev:
			if ((LaunchMode == 10) || (LaunchMode == 11) || (LaunchMode == 3))
				MoveInText(false);
			if (LaunchMode == 12)
			{
				mPlayer.seekTo(0);
	            int mediaDuration = mPlayer.getDuration();
	            int mediaPosition = mPlayer.getCurrentPosition();
				Read_Text.setText(milliSecondsToTimer(mediaPosition) + " - " + milliSecondsToTimer(mediaDuration));
			}
			break;

		case R.id.imageButton_Next:
			if ((LaunchMode == 10) || (LaunchMode == 11) || (LaunchMode == 3))
				MoveInText(true);
			if (LaunchMode == 12)
				finish();

			break;
		}
	}

	@Override
	public void onDestroy() {
		// The reading timer is cancelled first so no tick can reach the engine after shutdown.
		if (bReading || myTimer != null) {
			if (myTimer != null) {
				myTimer.purge();
				myTimer.cancel();
				myTimer = null;
			}
			talker.stop(); 
			bReading=false;
		}

		if (talker != null) {
			talker.stop();
			talker.shutdown();
		}
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer=null;

			
		}
		if (myScheduledExecutorService != null) {
			myScheduledExecutorService.shutdownNow();
			myScheduledExecutorService = null;
		}
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}
		super.onDestroy();
	} 

	private void TimerMethod() { 
		//This method is called directly by the timer
		//and runs in the same thread as the timer. 
		//We call the method that will work with the UI
		//through the runOnUiThread method.
		this.runOnUiThread(Timer_Tick);

	} 

	// Moves TextFilePos by one unit and shows and speaks the text crossed. After Next has spoken
	// sentence B the position sits after B, so Prev must step twice: the first step spans B, and
	// the second spans A, which is what gets spoken.
	private void MoveInText(boolean bNext)
	{
		bEOT=false;
		int Sel;
		int StepCount =1;
		if (LastDirection != bNext)
			StepCount =2;
		
		Sel = TextFilePos;
		for (int i =0; i< StepCount; i++)
		{
			if (bNext == false)
			{
				if (Sel > 0)
				{
					Sel = GetPrev(strTextFile,Sel);
					if (Sel <0) 
					{
						Sel=0;
						bEOT= true;
					}
				}
				else
					bEOT= true;
			}
			else
			{
				if (Sel < strTextFile.length())
				{
					Sel = GetNext(strTextFile,Sel);
					if (Sel >= strTextFile.length())
					{
						Sel=strTextFile.length();
						bEOT= true;
					}
				}
				else
					bEOT= true;
				// A forward step that leaves the position unchanged means no text remains.
				if (Sel == TextFilePos)
					bEOT =true;
			}			
		}
		LastDirection =bNext;
		TextFilePos = Sel;
		// A manual step is shown and spoken at once, flushing the queue; during automatic reading
		// Timer_Tick uses SpeechBuffer instead.
		if (bAutoRead == false)
		{
			if (bEyesFree == false)
				Read_Text.setText(SpeechBuffer);
			else
				Read_Text_EF.setText(SpeechBuffer);
			say(SpeechBuffer);
	
			if (bEOT)
				PlaySound();
		}
	}

	// Scans back from Sel-1, prepending characters until a delimiter of MoveMode follows at least
	// one collected character. Word mode on "Hi Yo" with Sel 5: Sel becomes 4, 'o' and 'Y' are
	// taken, the space at 2 stops the scan, and 4-2 = 2 is returned with "Yo" in SpeechBuffer.
	private int GetPrev(String strLine,int Sel)
	{
		String strCell;
		String TextToSay = "";
		int MoveCnt =0;
		// Char
		if (MoveMode == 0)  
		{
			if ( (Sel-1) >-1)
			{
				TextToSay = strLine.substring(Sel-1,Sel);
				MoveCnt--;
			}
		}
		else
		{
			Sel--;
			for (int i = Sel; i> -1; i--)
			{
				strCell = strLine.substring(i,i+1);
				if ((IsDelim(strCell,MoveMode) == true) && (TextToSay.length() > 0))
				{
					// In sentence mode the delimiter is not taken, and the count is raised so the
					// result points just after it.
					if (MoveMode == READ_SENTENCE) MoveCnt++;
					break;
				}
				else
				{
					// After more than 1000 characters the scan stops at the next word delimiter,
					// which keeps one utterance bounded; GetNext does the same.
					if (IsDelim(strCell,READ_WORD) && TextToSay.length() > 1000) break;
					TextToSay = strCell + TextToSay;
					MoveCnt--;
				}
			}
		}
		SpeechBuffer = CleanSayText(TextToSay);
		return (Sel+MoveCnt); 
	}

	// Scans forward, appending characters until a delimiter of MoveMode ends a non-empty chunk.
	// Word mode on "Hi yo" from 0 stops at the space and returns 2; the next call starts at 3,
	// takes "yo" and returns 5.
	private int GetNext(String strLine,int Sel)
	{
		String strCell;
		String TextToSay = "";
		int MoveCnt =0;
		// Char
		if (MoveMode == 0)  
		{ 
			if ((Sel+1) < strLine.length())
			{
				TextToSay = strLine.substring(Sel,Sel+1);
				MoveCnt++;
			}
		}
		else
		{
			if (MoveMode != READ_SENTENCE)
			{
				// In word and line mode the previous step stopped on a delimiter, so it is skipped
				// unless at the start of the text.
				if (Sel>0) Sel++;
			}
				
			for (int i = Sel; i< strLine.length(); i++)
			{
				strCell = strLine.substring(i,i+1);
				if ((IsDelim(strCell,MoveMode) == true) && (TextToSay.length() > 0))
				{
					boolean GoOn =true;
					if (MoveMode == READ_SENTENCE)
					{
						// A '.' followed by a digit, '0' to '9' lying between '/' and ':', is a
						// decimal point, so "3.5 m." stays one sentence.
						if (strCell.contentEquals("."))
						{
							if ((i+1) < strLine.length())
							{
								char strNextCell = strLine.charAt(i+1);
								if ((strNextCell > '/') && (strNextCell < ':'))
								{
									// decimal point inside a number
									GoOn = false;
								}
							}
						}
						// Sentence mode keeps the delimiter in the chunk and counts it, so the
						// next step starts after it.
						TextToSay = TextToSay + strCell;
						MoveCnt++;
					}
					if (GoOn) break;
				}
				else
				{
					if (IsDelim(strCell,READ_WORD) && TextToSay.length() > 1000) break;
					TextToSay = TextToSay + strCell;
					MoveCnt++;
				}
			}
		}
		SpeechBuffer = CleanSayText(TextToSay);
		return (Sel+MoveCnt); 
	}
	
	@SuppressLint("NewApi")
	public String unaccent(String s) {
	    // NFD splits letters from their combining marks and the regex removes the marks, so "é"
	    // becomes "e".
	    s = Normalizer.normalize(s, Normalizer.Form.NFD);
	    s = s.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
	    return s;
	}



	// Drops one leading space, then one leading newline, from a chunk; in character mode a lone
	// newline or space is replaced by a fixed spoken word.
	private String CleanSayText(String SayText) 
	{
		String Buff =SayText;
		if (Buff.length() > 0)
		{
			if (Buff.length() > 1)
			{
				if (Buff.indexOf(" ") ==0)
					Buff =Buff.substring(1,Buff.length());
				if (Buff.indexOf("\n") ==0)
					Buff =Buff.substring(1,Buff.length());

			}
			else
			{
				if (MoveMode == 0)
				{
					if (Buff.contains("\n"))
						Buff ="nov? ??dek";

					if (Buff.contains(" "))
						Buff  ="mezera";

				}
			}
		}
		return Buff;
	}

	@Override
	public void onUtteranceCompleted(final String uttId) 
	{
		// The engine calls this off the UI thread, so the work is posted to the UI thread, where
		// Timer_Tick also changes the same fields.
		runOnUiThread(new Runnable() {
			public void run() {
		// Only automatic reading gives utterances the id "done"; say() passes none, so manual
		// steps are ignored here.
		if (uttId.equalsIgnoreCase("done"))
		{
			Log.e("tts.done:",DisplayBuffer);
			long CurrUtteranceTime = (SystemClock.elapsedRealtime() - StartUtteranceMillis);
			Log.e("tts.now:",Long.toString(SystemClock.elapsedRealtime()) + " start: " + Long.toString(StartUtteranceMillis));
			Log.e("tts.diff.t:",Long.toString(CurrUtteranceTime));
			
			// Short utterances give noisy timing, so only those longer than 30 characters update
			// the rate: 4200 ms for 60 characters gives 70 ms per character.
			if (bAutoRead && (UtteranceLength > 30)){
				TimePerChr = CurrUtteranceTime/UtteranceLength; //time per chr
				Log.e("tts.stat:::",Long.toString(TimePerChr) + " len: " + Long.toString(UtteranceLength));
			}
			bReading=false;
			// A chunk fetched by the timer while speech ran is queued at once with QUEUE_ADD,
			// keeping speech continuous, and clearing the buffer makes the next tick fetch
			// another.
			if ((bAutoRead) && (SpeechBuffer.length() > 0))
			{
				HashMap<String, String> myHash = new HashMap<String, String>();
				myHash.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "done");
				talker.speak(SpeechBuffer, TextToSpeech.QUEUE_ADD, myHash);
				
				StartUtteranceMillis = SystemClock.elapsedRealtime();
				UtteranceLength = SpeechBuffer.length();
				DisplayBuffer = SpeechBuffer;
				Log.e("tts.add",SpeechBuffer);
				bReading=true;
				SpeechBuffer="";
			}
		}
			}
		});
	}

	// Only the first character of Cell is checked. Word mode (1) splits on CR, LF, space, comma,
	// '-' and . : ! ; ?; sentence mode (2) on . : ! ; ?; line mode (3) on CR and LF.
	private boolean IsDelim(String Cell,int Mode) 
	{
		boolean DelimOK =false;
		switch (Cell.toCharArray()[0]) {
		case '\r':
			if ((Mode == READ_WORD) || (Mode == READ_LINE))
				DelimOK = true;
			break;
		case '\n':
			if ((Mode == READ_WORD) || (Mode == READ_LINE))
				DelimOK = true;
			break;

		case ' ':
			if (Mode == 1) 
				DelimOK = true;
			break;
		case ',':
			if (Mode == 1) 
				DelimOK = true;
			break;
		case '.':
			if (Mode < 3)
				DelimOK = true;
			break;
		case ':':
			if (Mode < 3)
				DelimOK = true;
			break;
		case '!':
			if (Mode < 3)
				DelimOK = true;
			break;
		case ';':
			if (Mode < 3)
				DelimOK = true;
			break;
		case '?':
			if (Mode < 3)
				DelimOK = true;
			break;
		case '-':
			if (Mode == 1) 
				DelimOK = true;
			break;

		}	
		return DelimOK;

	}


	// Toggles automatic reading. Starting sets sentence units if AutReadSentences is on and
	// schedules a 500 ms tick; stopping cancels the timer and speech, and unless bAutoClose is
	// set, rewinds to the spoken point.
	private void ReadText(int ReadMode,boolean bVibrate)
	{
		if ((bReading  == false) && (bAutoRead == false))
		{
			if (bVibrate)
				VibrateAction();

			bEOT = false;
			SavedMoveMode=ReadMode;
			MoveMode=ReadMode;
			if (AutReadSentences)
				MoveMode =READ_SENTENCE;
			bAutoRead = true;
			SpeechBuffer="";
			DisplayBuffer="";
			UtteranceLength= 0;
			Button_Read.setImageResource(R.drawable.stop);

			bPrepareNextBuffer = true;
			Log.e(" -Read:start.pos",Long.toString(TextFilePos));

			myTimer = new Timer();
			myTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					TimerMethod();
				}

			}, 0, 500);

		}
		else
		{
			bAutoRead  = false;
			bReading=false;
			VibrateStop();
				if (myTimer != null)
				{
					myTimer.purge();
					myTimer.cancel();
					myTimer = null;
				}
				talker.stop(); 
				bAutoRead  = false;
				bReading = false;
				if (bAutoClose == false)
				{
					long CurrUtteranceTime = (SystemClock.elapsedRealtime() - StartUtteranceMillis);
					// TextFilePos lies past the current utterance and any prefetched chunk, so
					// both are subtracted and the estimated spoken count is added: 500-80-40+20 =
					// 400 for 2800 ms at 140 ms per character.
					int ChrCntFromStart =(int) Math.min(CurrUtteranceTime / TimePerChr, UtteranceLength);
					TextFilePos = TextFilePos - UtteranceLength - SpeechBuffer.length() + ChrCntFromStart;
					Button_Read.setImageResource(R.drawable.start);

					MoveMode = READ_WORD;
					// One word step back moves the position to the previous word boundary, so
					// resuming repeats the interrupted word.
					TextFilePos = GetPrev(strTextFile,TextFilePos);
					Log.e(" -Read:end.resetpos.sent",Long.toString(TextFilePos));
					MoveMode =SavedMoveMode;
				}

			
		}
	}
	

	// A gesture is classed by its larger axis between press and release: right steps forward and
	// left steps back in modes 3 and 11, left rewinds in media mode, down toggles reading or
	// playback, and up does nothing.
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = true;
		float diffX=0;
		float diffY=0;
		float eventX = event.getX();
		float eventY = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			eventX1 = eventX;
			eventY1 = eventY;
			result = true;
			break;
		case MotionEvent.ACTION_MOVE:
			result = true;
			break;

		case MotionEvent.ACTION_UP:
			diffX = Math.abs(eventX - eventX1); // Left or Right
			diffY = Math.abs(eventY - eventY1); // Up or Down

			if (diffX > diffY)
			{
				if (eventX > eventX1) // Right
				{
					if ((LaunchMode == 11) || (LaunchMode == 3))
						MoveInText(true);
				}
				else // Left
				{
					if ((LaunchMode == 11) || (LaunchMode == 3))
						MoveInText(false);
					if (LaunchMode == 12)
					{
						mPlayer.seekTo(0);
			            int mediaDuration = mPlayer.getDuration();
			            int mediaPosition = mPlayer.getCurrentPosition();
						Read_Text.setText(milliSecondsToTimer(mediaPosition) + " - " + milliSecondsToTimer(mediaDuration));
					}
				}
			}
			else	 // Vertical
			{
				if (eventY > eventY1) // Down
				{ 
					if (LaunchMode == 12)
						ToggleMediaPlayer();
					else
						ReadText(MoveMode,false);
				}
			}
			result = true;
			break;
		default:
			result = false;
			break;

		}

		return result;
	}

	public void say(String text2say)
	{
		// Flushes any queued speech and gives no utterance id, so onUtteranceCompleted ignores it.
		talker.speak(text2say, TextToSpeech.QUEUE_FLUSH, null);

	}
	
	@Override
	public void onInit(int status) {
		// The listener is registered only after a successful init, and its result becomes the
		// VoiceInit gate for Timer_Tick.
		if (status == TextToSpeech.SUCCESS) 
			VoiceInit = talker.setOnUtteranceCompletedListener(this);
	}
	
	private void PlaySound()
	{
		AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		float actualVolume = (float) audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		float maxVolume = (float) audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Plays at the music stream's current share of its maximum, and only after the sample has
		// loaded.
		float volume = actualVolume / maxVolume;
		if (loaded) {
			soundPool.play(soundID, volume, volume, 1, 0, 1f);
			Log.e("Test", "Played sound");
		}
		Log.d("Test1", "Played sound1");
		
	}
	

	// Acts only when the engine is ready, reading is on and SpeechBuffer is empty. Before the end
	// it fetches a chunk and, with AutReadSentences, appends up to two more while under 100
	// characters, so three 30-character sentences are spoken together. It speaks only when nothing
	// is playing; otherwise onUtteranceCompleted queues the chunk.
	private Runnable Timer_Tick = new Runnable() {
		public void run() {
			if (VoiceInit == TextToSpeech.SUCCESS)
			if (bAutoRead)
				if (SpeechBuffer.length() ==0)
				if (bEOT == false)
				{
					MoveInText(true);
					if (AutReadSentences) 
					{
						if ((SpeechBuffer.length() < 100) && (bEOT==false))
						{
							String SaveChunk = SpeechBuffer;
							MoveInText(true);
							SpeechBuffer = SaveChunk + " " + SpeechBuffer;
						}
						if ((SpeechBuffer.length() < 100) && (bEOT==false))
						{
							String SaveChunk = SpeechBuffer;
							MoveInText(true);
							SpeechBuffer = SaveChunk + " " + SpeechBuffer;
						}
					}
					if ((bReading == false) && (SpeechBuffer.length() > 0))
					{
						bReading =true;
						DisplayBuffer = SpeechBuffer;
						HashMap<String, String> myHash = new HashMap<String, String>();
						myHash.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "done");
						Log.e("timer.sayInit:",SpeechBuffer);
						talker.speak(SpeechBuffer, TextToSpeech.QUEUE_FLUSH, myHash);
						StartUtteranceMillis = SystemClock.elapsedRealtime();
						UtteranceLength = SpeechBuffer.length();
						Log.e("timer.UtteranceLength:",Long.toString(UtteranceLength));
						
						SpeechBuffer="";
					}

				}
				else
					if (talker.isSpeaking() == false)
					{
						Button_Read.setImageResource(R.drawable.start);
						PlaySound();
						bReading=false;
						bAutoRead=false;
						if (myTimer != null)
						{
							myTimer.purge();
							myTimer.cancel();
							myTimer = null;
						}

						MoveMode =SavedMoveMode;
						if (bAutoClose)
							finish();
					}

			// This runs on every tick, whatever the gates above, so text set by
			// onUtteranceCompleted is shown within 500 ms.
			if (DisplayBuffer.length() > 0)
			{
				Read_Text.setText(DisplayBuffer);
				DisplayBuffer ="";
			}

		}
	};
	
	//Convert milliseconds
	public String milliSecondsToTimer(long milliseconds) {
		// Minutes are not padded and hours appear only when non-zero: 65000 ms gives "1:05" and
		// 3725000 ms gives "1:2:05".
		String finalTimerString = "";
		String secondsString = "";
		
		// Convert total duration into time
		int hours = (int) (milliseconds / (1000 * 60 * 60));
		int minutes = (int) (milliseconds % (1000 * 60 * 60)) / (1000 * 60);
		int seconds = (int) ((milliseconds % (1000 * 60 * 60)) % (1000 * 60) / 1000);
		// Add hours if there has
		if (hours > 0) {
			finalTimerString = hours + ":";
		}
		
		// Prepending 0 to seconds if it is one digit
		if (seconds < 10) {
			secondsString = "0" + seconds;
		} else {
			secondsString = "" + seconds;
		}
		
		finalTimerString = finalTimerString + minutes + ":" + secondsString;
		
		// return timer string
		return finalTimerString;
	}
	
	private void VibrateAction()
	{
		// A single 50 ms pulse marks the start of reading or playback.
		Vibrator v = (Vibrator)this.getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(50);
		
	}
	
	private void VibrateStop()
	{
		// The double pulse marks stopping or pausing.
		Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
		// Start without a delay
		// Vibrate for 50 milliseconds
		// Pause for 100 milliseconds
		// Vibrate for 50 milliseconds
		long[] pattern = { 0, 50, 100, 50 };
		// The '-1' here means the pattern is played once without repeating
		v.vibrate(pattern, -1);

	}

	
	// Reads the file line by line with the platform default charset and ends every line with "\n",
	// so CRLF becomes LF and a final newline is always present. If reading fails, whatever was
	// read so far, possibly nothing, replaces strTextFile.
	private void OpenFile(String FileName)
	{
		OpenedFileName  = FileName;
		File file = new File(FileName); 
		BufferedReader br = null;
		StringBuilder text = new StringBuilder();

		try {
			InputStreamReader streamReader  = new InputStreamReader(new FileInputStream(file));
		    br = new BufferedReader(streamReader);
		    String line;

		    while ((line = br.readLine()) != null) {
		        text.append(line);
		        text.append("\n");
		    }
		}
		catch (Exception e) {
		} 
		finally{
			try {
				if (br != null) br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		strTextFile=text.toString();
		
	}

}
