/*
 * Runs a compass screen in one of two modes, chosen by the "Point_Index" extra. With -1 it works
 * as a plain compass that speaks a direction name as the heading enters a narrow window around
 * each of the eight main bearings. Otherwise it loads the view names and bearings stored for that
 * point in the static lists of XmlPullParsing and draws them on the compass view. Near a view it
 * vibrates, speaks the name and remembers the view's recording, so a tap on the compass plays it.
 * The options menu opens a list of views to edit, or starts CompassEditActivity for a new view,
 * and on return the local lists and marks are rebuilt from the shared lists.
 */
package de.telnono.android.nav;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import cz.vallenix.dotwalkerpro.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CompassActivity extends Activity implements TextToSpeech.OnInitListener{

	private MyCompassView myCompassView;
	private ListView mainListView;
	/**
	 * Index into XmlPullParsing's per-point lists, where -1 selects plain compass mode.
	 */
	private int PointIndex = 0;
	private TextView MyView;
	/**
	 * Parallel lists: entry i of View_Desc names the view whose bearing in degrees is entry i of
	 * View_Direction. Both are copies rebuilt from XmlPullParsing.
	 */
	List<String> View_Desc = new ArrayList<String>();
	List<Float> View_Direction = new ArrayList<Float>();
	
	/**
	 * Latest heading, kept so a view added with result code 3 can take the current bearing.
	 */
	private double CurrentDirection = 0;
	TextToSpeech talker;

	private ArrayList<String> ViewList = new ArrayList<String>();
	private ArrayAdapter<String> listAdapter;

	private int CurrentViewIndex = 0;
	/**
	 * Index of the view last announced, or -1. While it is set, no other view is announced until
	 * the heading moves more than 15 degrees away from it.
	 */
	private int LastViewIndex = -1;
	/**
	 * The view the edit screen was opened for.
	 */
	private int EditViewIndex = 0;
	/**
	 * Flips on each tap, so taps alternate between starting and stopping playback.
	 */
	private boolean mStartPlaying = true;
	
	int REQUEST_CODE = 1;
	private MediaPlayer mPlayer = null;
	private String mFileName = "";

	/**
	 * Set only when the listener was registered, and onDestroy unregisters only then.
	 */
	private boolean sersorrunning;
	private static SensorManager sensorService;
	private static SensorManager mySensorManager;
	/**
	 * True while the edit list is shown, which pauses announcements and needle updates in views
	 * mode.
	 */
	private boolean bEdit = false;
	private Sensor sensor;
	private boolean ViewsMode = true;
	private ViewSwitcher switcher;
	/**
	 * Code of the last direction window matched, or 0 outside every window. A name is spoken only
	 * when this changes.
	 */
	private int MyWayStep_Ref = 0;
	/**
	 * Last spoken direction name, kept on screen after the heading leaves its window.
	 */
	private String strCurrentDir = "";
	/**
	 * Recording name of the last announced view; while it is empty, taps on the compass do
	 * nothing.
	 */
	private String SoundFileName = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_compass);
		MyView = (TextView) findViewById(R.id.InfoField);
		myCompassView = (MyCompassView) findViewById(R.id.mycompassview);
		switcher = (ViewSwitcher) findViewById(R.id.profileSwitcher_Compass);
		talker = new TextToSpeech(this, this);		

		Bundle extras = getIntent().getExtras();
		// Without extras nothing is set up, not even the sensor.
		if (extras == null) {
			Toast.makeText(this, "No data.",Toast.LENGTH_LONG).show();
		} else {
			PointIndex = extras.getInt("Point_Index");
			
			if (PointIndex == -1) {
				ViewsMode = false;
			}
			else {
				ViewsMode = true;
			}
			
			if (ViewsMode) {
				setTitle(getString(R.string.compass_views));
				MyView.setText("");
				MyView.setTextSize(30);
				myCompassView.SetShowValue(false);
				
				int ViewCnt = 0;
				// A point with no view list at this index leaves ViewCnt at 0 instead of ending
				// onCreate.
				try {
					ViewCnt = XmlPullParsing.arrayOfViewNames.get(PointIndex).size();
				} catch (Exception e) {
				}
				for (int i=0; i<ViewCnt; i++) {
					View_Desc.add(XmlPullParsing.arrayOfViewNames.get(PointIndex).get(i));
					View_Direction.add((float) XmlPullParsing.arrayOfViewValues.get(PointIndex).get(i));
				}

				mainListView = (ListView) findViewById(R.id.mainListView);
				
		        mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		            @Override
		            public void onItemClick(AdapterView<?> parent, View view,
		                    int position, long id) {
		            
		    				// Open the selected view for editing
		    				switcher.showPrevious();
		    				StartViewEditActivity(position);
		    				
		            }
		        });
				
				for (int i=0; i<View_Direction.size(); i++) {
					myCompassView.AddViewPoint(View_Direction.get(i));
				}

			}
			else {
				setTitle(getString(R.string.compass_compass));
				MyView.setText("");
				MyView.setTextSize(30);
				myCompassView.SetShowValue(false);
			}

			sensorService = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

			sensor = sensorService
					.getDefaultSensor(Sensor.TYPE_ORIENTATION);

			if (sensor != null) {
				sensorService.registerListener(mySensorEventListener, sensor,
						SensorManager.SENSOR_DELAY_NORMAL);
				sersorrunning = true;
			} else {
				// The screen closes when the device has no orientation sensor.
				Toast.makeText(this, "ORIENTATION Sensor not found", 1).show();
				sersorrunning = false;
				finish();
			}

			// This is the same service, and onDestroy unregisters the listener through it.
			mySensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			mySensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		if (ViewsMode) {
			// The edit item is offered only when the point has at least one view. Item ids 0 and 1
			// are matched in onOptionsItemSelected.
			if (View_Direction.size()>0) {
				menu.add(0, 0, 0, getString(R.string.view_menu_edit));
			}
			menu.add(0, 1, 0, getString(R.string.compass_new));
		}
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			
			// Set before the list is shown so sensor events stop announcing while the user picks a
			// view.
			bEdit = true;
			FillList();
			switcher.showNext();
			
			break;

		case 1:
			
			Intent intent = new Intent(this, CompassEditActivity.class);
			intent.putExtra("PointIndex", PointIndex);
			// This is the same marker StartViewEditActivity sends for a list position past the
			// last view.
			intent.putExtra("ViewIndex", 999);
			startActivityForResult(intent, REQUEST_CODE);
			break;
		}
		return false;
	}
	
    @Override
    public void onInit(int status) {
    }

    
    private void StartViewEditActivity(int ListIndex) {
		Intent intent = new Intent(this, CompassEditActivity.class);
		// A position inside the list edits that view, and any other position asks for a new one.
		if (ListIndex < View_Direction.size()) {
			EditViewIndex = ListIndex;
			intent.putExtra("PointIndex", PointIndex);
			intent.putExtra("ViewIndex",ListIndex);
			startActivityForResult(intent, REQUEST_CODE);
		}
		else {
			// 999 marks a new view
			intent.putExtra("PointIndex", PointIndex);
			intent.putExtra("ViewIndex", 999);
			startActivityForResult(intent, REQUEST_CODE);
		}
	}	
    
    
    @Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	 
    	// Cleared on every return so announcements resume.
    	bEdit = false;
		
    	if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE) {
    		String ViewName = XmlPullParsing.arrayOfViewNames.get(PointIndex).get(EditViewIndex);
    		UpdateCompassData();
    	}
    	if (resultCode == 2 && requestCode == REQUEST_CODE) {
    		UpdateCompassData();
    	}
    	// Code 3 appends the current heading, truncated, as a new bearing before reloading: for
    	// example, 123.7 is stored as 123. RESULT_OK and code 2 only reload.
    	if (resultCode == 3 && requestCode == REQUEST_CODE) {
    		XmlPullParsing.arrayOfViewValues.get(PointIndex).add((int)CurrentDirection);
    		UpdateCompassData();
    	}
    }
    
private void UpdateCompassData() {
	// Reset so a view at the current heading can be announced again after the reload.
	LastViewIndex = -1;
	
	int i = XmlPullParsing.arrayOfViewNames.get(PointIndex).size() - 1;
	View_Desc.clear();
	View_Direction.clear();
	// Copies every name and bearing of the point, which needs both static lists to have the same
	// length for it.
	for (i=0; i<XmlPullParsing.arrayOfViewNames.get(PointIndex).size(); i++) {
		View_Desc.add(XmlPullParsing.arrayOfViewNames.get(PointIndex).get(i));
		View_Direction.add((float) XmlPullParsing.arrayOfViewValues.get(PointIndex).get(i));
	}

	// Old marks are cleared first so that removed or moved views do not stay drawn.
	myCompassView.ClearViewPoint();
	for (i=0; i<View_Direction.size(); i++) {
		myCompassView.AddViewPoint(View_Direction.get(i));
	}
}
    
    private void FillList() {
    	
    	ViewList.clear();
    	int ViewCnt = 0;
    	try {
			ViewCnt = XmlPullParsing.arrayOfViewNames.get(PointIndex).size();
    	} catch (Exception e) {
		}
    	for (int i=0; i<ViewCnt; i++) {
    		ViewList.add(XmlPullParsing.arrayOfViewNames.get(PointIndex).get(i));
    	}
    	
    	// A new adapter is built on each call from the refreshed names.
    	listAdapter = new ArrayAdapter<String>(this, R.layout.simplerow, ViewList);
    	mainListView.setAdapter(listAdapter);
    }

    private SensorEventListener mySensorEventListener = new SensorEventListener() {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) { 
		
			// A view counts as reached when the heading is less than 5 degrees from it.
			int Dir_Detection_Range = 5;
			
			if (ViewsMode) {
				if (!bEdit) {	
				
					int Dir = (int) event.values[0];
					CurrentDirection = event.values[0];
					// Once a view matches, LastViewIndex is no longer -1, so the remaining
					// iterations only test the 15-degree release for that view. The text is
					// therefore updated only while no view is held and at least one view exists.
					for (int i=0; i<View_Direction.size(); i++) {
						if (LastViewIndex == -1) {
							String DirInfo = Integer.toString(Dir) + " " + getString(R.string.compass_degrees);
							// angleDiff wraps around north, so a view at 358 with a heading of 2
							// gives 4, which is below 5, and matches.
							if ((int) angleDiff(View_Direction.get(i), CurrentDirection) < Dir_Detection_Range) {
								VibrateBorder();
								say(XmlPullParsing.arrayOfViewNames.get(PointIndex).get(i));
								try {
									SoundFileName = XmlPullParsing.arrayOfViewRecords.get(PointIndex).get(i);
									} catch (Exception e) {
									}
								LastViewIndex = i;
								DirInfo = View_Desc.get(i) + " " + DirInfo;
							}
							MyView.setText(DirInfo);
						}
						else {
							
							// The wider release angle keeps small swings near the 5-degree edge
							// from repeating the announcement.
							if ((int) angleDiff(View_Direction.get(LastViewIndex), CurrentDirection) > 15) {
								LastViewIndex = -1;
							}
						}
					}
					
					int NearDirIndex = 0;
					try {
						NearDirIndex = XmlPullParsing.arrayOfViewNames.get(PointIndex).size();
					} catch (Exception e) {
					}
					
					myCompassView.updateDirection(event.values[0]);
				}
			}
			else {
				
				myCompassView.updateDirection(event.values[0]);
				int Dir = (int) event.values[0];
				
				int testMyWayStep = 0;
				String sayText = "";

				// North wraps around 0, taking headings below 5 or above 355. The other windows
				// are open ranges 5 degrees either side of 45, 90, 135 and so on, so a heading of
				// 92 gives East with code 3.
				if ((Dir < 5) || (Dir > 355)) {
					testMyWayStep = 12;
					sayText = getString(R.string.compass_north);
				}
				else {
					if ((Dir > 40) && (Dir < 50)) {
						testMyWayStep = 2;
						sayText = getString(R.string.compass_northeast);
					}
					else {
						if ((Dir > 85) && (Dir < 95)) {
							testMyWayStep = 3;
							sayText = getString(R.string.compass_east);
						}
						else {
							if ((Dir > 130) && (Dir < 140)) {
								testMyWayStep = 4;
								sayText = getString(R.string.compass_southeast);
							}
							else {
								if ((Dir > 175) && (Dir < 185)) {
									testMyWayStep = 6;
									sayText = getString(R.string.compass_south);
								}
								else {
									if ((Dir > 220) && (Dir < 230)) {
										testMyWayStep = 7;
										sayText = getString(R.string.compass_southwest);
									}
									else {
										if ((Dir > 265) && (Dir < 275)) {
											testMyWayStep = 9;
											sayText = getString(R.string.compass_west);
										}
										else {
											if ((Dir > 310) && (Dir < 320)) {
												testMyWayStep = 10;
												sayText = getString(R.string.compass_northwest);
											}
										}
									}
								}
							}
						}
					}
				}
	        		
				// Speech happens only on entering a new window. At 96 the code becomes 0 with no
				// text, so "East" stays on screen, and coming back to 92 speaks it again.
				if ((MyWayStep_Ref != testMyWayStep) && (sayText.length()>0)) {
					say(sayText);
					strCurrentDir = sayText;
				}
				MyWayStep_Ref = testMyWayStep;

				MyView.setText(strCurrentDir + " " + Integer.toString(Dir) + " " + getString(R.string.compass_degrees));
				// The description omits the degrees word shown in the visible text.
				MyView.setContentDescription(strCurrentDir + " " + Integer.toString(Dir));
				
			}
		}
    };
    
	public void onClick(View view) {
	    switch (view.getId()) {
	      case R.id.mycompassview: {
	    	  if (SoundFileName.length()>0) {
	    		  
				  // The recording is read from the data path as "<name>.3gp".
				  mFileName = XmlPullParsing.GetDataPath() + "/" + SoundFileName + ".3gp";
			      onPlay(mStartPlaying);
			      mStartPlaying = !mStartPlaying;

	    	  }
	    	  break;
	      }
	      
	    }
	  }
	
    /**
     * For example, 350 and 10 give |340| % 360 = 340, then min(340, 20) = 20.
     */
    private static double angleDiff(double a, double b) {
    	double d = Math.abs(a - b) % 360;
    	return Math.min(d, 360 - d);
    }

    private void VibrateBorder() {
    	Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(100);
    }	
	
	@Override
	protected void onDestroy() {
		if (talker != null) {			
			talker.stop();
			talker.shutdown();
		}
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		super.onDestroy();
		// The listener is removed only if it was registered, and only after the speech engine and
		// player are released.
		if (sersorrunning)
			mySensorManager.unregisterListener(mySensorEventListener);
	}
	
	private void onPlay(boolean start) {
	    if (start) {
	        startPlaying();
	    } else {
	        stopPlaying();
	    }
	}

	/**
	 * A new player is made on each start. If preparing throws an IOException, the player is kept
	 * unstarted, and the next tap releases it through stopPlaying.
	 */
	private void startPlaying() {
	    mPlayer = new MediaPlayer();
	    try {
	        mPlayer.setDataSource(mFileName);
	        mPlayer.prepare();
	        mPlayer.start();
	    } catch (IOException e) {
	    }
	}

	private void stopPlaying() {
	    mPlayer.release();
	    mPlayer = null;
	}

    /**
     * QUEUE_FLUSH cuts off any speech still playing, so a newer view or direction name replaces
     * the older one at once.
     */
    public void say (String text2say) {
        Log.e("nav.say:" , text2say);
        talker.speak(text2say, TextToSpeech.QUEUE_FLUSH, null);
    }


}
