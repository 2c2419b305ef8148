/*
 * Shows the loaded points as a list ordered by distance from the current position, by title, or in
 * load order, and hands the chosen point index back to the caller with result code 6. onCreate
 * reads the caller's extras, and FillList then rebuilds NearestList through BuildNearestList.
 * FillList filters each entry by search text, enabled state and viewing wedge, and fills the
 * parallel PointList, ItemIndex and ItemSelected lists behind the adapter. While distance updating
 * is on, a Timer posts Timer_Tick to the UI thread every 2 seconds; the tick rebuilds the list
 * when the position has moved and speaks the new top entry. Long clicks open a command dialog
 * whose answer comes back in onActivityResult, where PointSelected (one flag per loaded point)
 * drives multi-point delete and copy.
 */
package de.telnono.android.nav;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cz.vallenix.dotwalkerpro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class NearestListActivity extends Activity implements TextToSpeech.OnInitListener {

	private ListView SelectListView;
	/**
	 * Captions shown in the list. Entry k pairs with ItemIndex entry k and ItemSelected entry k,
	 * and FillList rebuilds all three together.
	 */
	private ArrayList<String> PointList = new ArrayList<String>();
	/**
	 * Point reference for each visible row, taken from XmlPullParsing.Point_Index. Clicks and long
	 * clicks turn a row position into a point through this list.
	 */
	private ArrayList<Integer> ItemIndex = new ArrayList<Integer>();
	/**
	 * Check state for each visible row, handed to the checkable adapter in selection mode.
	 */
	private ArrayList<Boolean> ItemSelected = new ArrayList<Boolean>();
	/**
	 * One flag per loaded point, sized in onCreate from XmlPullParsing.GetSize(). It survives list
	 * rebuilds and search filtering, so flags stay set on points whose rows are hidden.
	 */
	private ArrayList<Boolean> PointSelected = new ArrayList<Boolean>();
	private Menu menu;
	/**
	 * Position the list was last built for. Timer_Tick compares it with
	 * NearestList.moveLat/moveLng to detect movement; starting at 0 means the first tick with a
	 * nonzero position triggers a rebuild.
	 */
	double ListLng = 0;
	double ListLat = 0;
	/**
	 * Point index passed in as extra Sel. FillList scrolls to its row if that point survives
	 * filtering.
	 */
	private int CurrentTarget = -1;

	/**
	 * Set by the SoundPool load callback; PlaySound stays silent until then.
	 */
	boolean loaded = false;
	private int soundID_Off;
	private SoundPool soundPool;

	/**
	 * Cleared in onCreate when no current or previous position is known (both coordinates 0), and
	 * set again by Timer_Tick once nonzero values arrive. Without a heading, the wedge filter and
	 * the direction text are skipped.
	 */
	boolean LocationOK = true;
	boolean HeadingOK = true;
	boolean WedgeFilter = false;

	/**
	 * Lower-cased search terms from the filter activity; when both are empty, no text filter
	 * applies.
	 */
	private String SearchTitle = "";
	private String SearchDesc = "";
	/**
	 * Point index the context dialog acts on, or -1 when it acts on the whole selection.
	 */
	private int SavedPointRef = 0;

	/**
	 * Becomes true after a delete and is returned to the caller as extra Update.
	 */
	private boolean bUpdateDataStatus = false;
	private boolean bShowContext = true;
	private boolean bSortAplh = false;
	/**
	 * Options from the caller's extras: whether the view-wedge menu item is offered, and whether
	 * the pick is a route destination.
	 */
	private boolean bShowWedgeOption = false;
	private boolean bRouteDest = false;
	private boolean SelectionMode = false;
	/**
	 * Number of selected points. FillList counts only visible rows, while the item click handler
	 * counts across all points.
	 */
	private int SelCount = 0;
	/**
	 * Set when the update toggle changes the stored setting, so that onPause writes it back.
	 */
	private boolean bSaveSettings = false;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_nearest_list);
		SelectListView = (ListView) findViewById(R.id.SelectListView);
		Bundle extras = getIntent().getExtras();

		getLayoutInflater().setFactory(Settings.menuFactory);

		talker = new TextToSpeech(this, this);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Up to 3 simultaneous streams on the music stream, the same stream the volume keys
        // control.
        soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                loaded = true;
            }
        });
	    soundID_Off = soundPool.load(this, R.raw.menuoff, 1);
		
		// In selection mode a tap toggles the point's flag, updates the row's check box in place,
		// recounts SelCount over all points and refreshes the title. Otherwise it returns the
		// point at once.
		SelectListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				if (SelectionMode) {
					boolean IsSelected = (boolean) PointSelected.get(ItemIndex.get(position));
					PointSelected.set(ItemIndex.get(position), !IsSelected);
					CheckItem(position, !IsSelected);
					SelCount = 0;
					for (Boolean b : PointSelected) {
						if (b) SelCount++;
					}
					UpdateTitle();
					return;
				}

				// Return immediately the selected Item
				SelectPointAndExit(ItemIndex.get(position));
			}
		});
		
		
		// extras is dereferenced directly, and Sel is read below without a presence check, so
		// callers must always supply a bundle.
		if (extras.containsKey("Context")) {
			bShowContext = extras.getBoolean("Context");
		}
		if (extras.containsKey("ShowWedgeOption")) {
			bShowWedgeOption = extras.getBoolean("ShowWedgeOption");
		}
		// Only the presence of RouteDest matters, not its value.
		if (extras.containsKey("RouteDest")) {
			bRouteDest = true;
		}

		if (bShowContext) {
			SelectListView.setLongClickable(true);
			SelectListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
						public boolean onItemLongClick(AdapterView<?> parent, View view, int index, long arg3) {
							
							Common.VibrateContext();
							// The dialog is SelectPointActivity in mode 18. Its choice comes back
							// with result code 181 and is applied to SavedPointRef.
							SavedPointRef = ItemIndex.get(index);
							final Intent intent_context = new Intent(NearestListActivity.this, SelectPointActivity.class);
							

							intent_context.putExtra("Mode", 18);

							String DialogTitle;
							
							// With an active selection the dialog acts on all selected points, so
							// the single reference becomes -1 and the title shows the count.
							if (SelectionMode && SelCount > 0) {
								SavedPointRef = -1;
								DialogTitle = getString(R.string.app_selection) + " " + Integer.toString(SelCount);							
							} else {
								DialogTitle = XmlPullParsing.Point_Titles.get(SavedPointRef).toString();
							}
							
							intent_context.putExtra("Sel", SavedPointRef);							
							intent_context.putExtra("Title", DialogTitle);

							
							startActivityForResult(intent_context, 0);
							
							return true;
						}
					});
		}	


		
		// Bundle.getInt yields 0 when Sel is absent.
		CurrentTarget = extras.getInt("Sel");
		boolean bDistanceSort = extras.containsKey("DistanceSort");
		
		// Distance sorting is switched on when the data is a database, map tiles are used, or the
		// caller passes DistanceSort. It also overrides alphabetical sorting.
		if (!XmlPullParsing.IsDatabase && !Settings.MapTiles && !bDistanceSort) { 
			Settings.DistanceSortPointList = false; // no distance sort unless database, map tiles or caller asks for it
		} else {
			Settings.DistanceSortPointList = true;
			bSortAplh = false;
		}
		
		// A 0,0 position counts as unknown, which hides the distance menu items and skips distance
		// text until Timer_Tick sees a real position.
		if (NearestList.moveLat == 0 && NearestList.moveLng == 0) {
			LocationOK = false;
		}
		if (NearestList.moveLat_prev == 0 && NearestList.moveLng_prev == 0) {
			HeadingOK = false;
		}
		// The wedge filter starts on only when it is offered and a heading is known.
		if (bShowWedgeOption && HeadingOK) {
			WedgeFilter = true;
		}

		// One false flag per loaded point. This must happen before FillList, which reads these
		// flags in selection mode.
		for(int i=0; i < XmlPullParsing.GetSize(); i++) {
			PointSelected.add(false);
		}

		FillList(CurrentTarget); 
		// Starts the 2-second refresh timer if the stored setting asks for it.
		SetRefresh(); 
	}
	
	
	@Override
	public void onPause() {
		super.onPause();

		// Writes the update toggle back only if it was changed during this session.
		if (bSaveSettings) {
			Settings.SaveDataSetValue(69, Settings.DistanceUpdatePointList ? 1 : 0);
		}
		
	}
	
	@Override
	protected void onDestroy() {
		// Cancelling the timer stops further ticks from touching this activity's views after it is
		// destroyed.
		if (myTimer != null) {
			myTimer.cancel();
			myTimer = null;
		}
		if (talker != null) {
			talker.shutdown();
		}
		if (soundPool != null) {
			soundPool.release();
		}
		super.onDestroy();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
		this.menu = menu;
        
		// Item ids 0 to 6 equal their positions, so the code uses getItem(position) and
		// findItem(id) interchangeably for the same items.
		menu.add(0, 0, 0, getString(R.string.openroute_menu_search));
		menu.add(0, 1, 0, getString(R.string.pointlist_sort));
		menu.getItem(1).setCheckable(true);		
		menu.add(0, 2, 0, getString(R.string.pointlist_sort_alph));
		menu.getItem(2).setCheckable(true);		
		menu.add(0, 3, 0, getString(R.string.pointlist_update));
		menu.getItem(3).setCheckable(true);		
		// The label includes the current wedge setting as text from Common.NearViewLabel.
		menu.add(0, 4, 0, Common.NearViewLabel(Settings.LookWedge) + " " + getString(R.string.compassedit_view));
		menu.getItem(4).setCheckable(true);
		menu.add(0, 5, 0, getString(R.string.app_selection));
		menu.getItem(5).setCheckable(true);
		menu.getItem(5).setChecked(SelectionMode);
		menu.add(0, 6, 0, getString(R.string.app_selectall));
		
		Settings.PrepareMenu(menu);
		
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
    	switch (item.getItemId()) {
    	case 0:
    		ShowPointSearchDialog();
    		break;
    	case 1:
			// Toggling distance sort clears alphabetical sort and rebuilds the list without a
			// scroll target.
			Settings.DistanceSortPointList = !Settings.DistanceSortPointList;
			bSaveSettings = true;
			bSortAplh = false;
			UpdatePointList(-1);
    		break;
    	case 2:
    		// Turning alphabetical sort on switches distance sort off; turning it off while
    		// distance sort is also off leaves the points in load order.
    		bSortAplh = bSortAplh ? false : true;
    		if (bSortAplh) Settings.DistanceSortPointList = false;
    		UpdatePointList(-1);
    		break;
    		
    	case 3:
    		ToggleRefresh();
    		break;
    	case 4:
    		WedgeFilter = WedgeFilter ? false : true;
    		item.setChecked(WedgeFilter);
    		UpdatePointList(-1);
    		break;
    	case 5:
    		// Entering selection mode hides search, stops automatic refresh (which would otherwise
    		// rebuild the rows while they are being checked) and rebuilds with check boxes at the
    		// current scroll position. Leaving it clears every flag.
    		SelectionMode = !SelectionMode;
    		menu.getItem(0).setVisible(!SelectionMode);
    		item.setChecked(SelectionMode);
    		int CurrentIndex = SelectListView.getFirstVisiblePosition(); 
    		if (!SelectionMode) {
    			ClearSelection(CurrentIndex);
    		} else {
    			if (Settings.DistanceUpdatePointList) {
    				ToggleRefresh();
    			}
    			UpdatePointList(CurrentIndex);
    		}

    		break;
    	// Sets the flag of every loaded point, including points hidden by search or wedge. The
    	// SelCount that FillList recounts includes only the visible ones.
    	case 6:
			if (Settings.DistanceUpdatePointList) {
				ToggleRefresh();
			}
			if (!SelectionMode) {
	    		SelectionMode = true;
	    		menu.getItem(5).setChecked(SelectionMode);
	    		menu.getItem(0).setVisible(!SelectionMode);
	    	}
	    	for(int i=0; i < XmlPullParsing.GetSize(); i++) {
				PointSelected.set(i, true);
			}
			UpdatePointList(-1);
    		break;
    	}   	

    	return false;
    }
    
    
	private void ClearSelection(int SelIndex) {
    	for(int i=0; i < XmlPullParsing.GetSize(); i++) {
			PointSelected.set(i, false);
		}
		UpdatePointList(SelIndex);
	}
    
    
	/**
	 * Clears the parallel row lists before FillList appends new rows; ScrollTo is passed on as
	 * FillList's SelItem.
	 */
	private void UpdatePointList(int ScrollTo) {
		PointList.clear();
		ItemIndex.clear();
		ItemSelected.clear();
		FillList(ScrollTo);
	}

	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Without a location, the distance sort, update and wedge items are hidden, because they
		// depend on distances.
		if (!LocationOK) {
			menu.getItem(1).setVisible(false);
			menu.getItem(3).setVisible(false);
			menu.getItem(4).setVisible(false);
		} else {
			
			if (Settings.DistanceUpdatePointList)
				menu.getItem(3).setChecked(true);
			else
				menu.getItem(3).setChecked(false);

		    if (Settings.DistanceSortPointList) {
		    	menu.getItem(1).setChecked(true);
		    	bSortAplh = false;
		    } else {
				menu.getItem(1).setChecked(false);
		    }
		    
		    if (!bShowWedgeOption) {
		    	menu.getItem(4).setVisible(false);
		    } else {
		    	if (WedgeFilter)
		    		menu.getItem(4).setChecked(true);
			}

		}

		menu.getItem(2).setChecked(bSortAplh);
		
		return true;
	}
	

	@Override 
	protected void onActivityResult (int requestCode, int resultCode, Intent data)    { 
		// Result 13 comes from the filter activity. The terms are stored lower-cased so that
		// IsInSearch can compare without regard to case, and the list is rebuilt.
		if (resultCode == 13 && data.hasExtra("filter")) {
			SearchTitle = data.getExtras().getString("filter").toLowerCase();
			SearchDesc = data.getExtras().getString("filterdesc").toLowerCase();
			
	    	PointList.clear();
	    	ItemIndex.clear();
			FillList(-1);
		}

		// Result 181 carries the command chosen in the context dialog, and each case acts on
		// SavedPointRef.
		if (resultCode == 181 && data.hasExtra("Sel")) {
			final int cmd = data.getExtras().getInt("Sel");
			switch (cmd) {
			case 13: // show description
	    		Common.toastMessage(XmlPullParsing.Point_Desc.get(SavedPointRef));
				break;
			case 16: // select point
				SelectPointAndExit(SavedPointRef);
				finish();
				break;
			case 4:
				UpdatePointList(-1);
				break;
			case 1: // show address
				GetAddress_Async(XmlPullParsing.Point_Lat.get(SavedPointRef), XmlPullParsing.Point_Lng.get(SavedPointRef));
				break;
			case 6: // open in Google Maps
				// Opens the point's coordinates in whatever app handles the view intent.
				String url = "http://maps.google.com/maps?q=" + Float.toString(XmlPullParsing.Point_Lat.get(SavedPointRef)) + "," + Float.toString(XmlPullParsing.Point_Lng.get(SavedPointRef));
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
				break;
				
			case 10: // audio info
				// Looks for the recording in the data folder first, then falls back to the
				// _audiorecord folder on external storage. Nothing opens if neither file exists.
				String SoundFileName = XmlPullParsing.DataPath + "/" + XmlPullParsing.Point_Record.get(SavedPointRef) + ".3gp";
				if (!(new File(SoundFileName).exists())) { // if not, then try alternative file location
					SoundFileName = android.os.Environment.getExternalStorageDirectory() + "/DotWalker/_audiorecord/" + XmlPullParsing.Point_Record.get(SavedPointRef) + ".3gp";		
				}

				if ((new File(SoundFileName).exists())) {
					Intent LaunchIntent = new Intent( NearestListActivity.this, TextInfo.class ); 
					LaunchIntent.putExtra("Data", SoundFileName);
					LaunchIntent.putExtra("Type", 12);
					LaunchIntent.putExtra("Title", "");
					NearestListActivity.this.startActivity( LaunchIntent );
				}

				break;
			case 12: // media info
				String MediaFileName = XmlPullParsing.DataPath + "/" + XmlPullParsing.Point_Media.get(SavedPointRef); 
				OpenMedia(MediaFileName);
				break;
			case 11: // point information
				Intent intent4 = new Intent(NearestListActivity.this, CompassActivity.class);
				intent4.putExtra("Point_Name", XmlPullParsing.Point_Titles.get(SavedPointRef));
				intent4.putExtra("DataFile", "");
				intent4.putExtra("Point_Index", SavedPointRef);
				startActivity(intent4);				// open information about point
				break;
			// Picking a target route returns result 3 with SelData, which is handled below.
			case 14: // copy to other route
				final Intent intent = new Intent(NearestListActivity.this, DataListActivity.class);
				intent.putExtra("path", "");
				intent.putExtra("title", getString(R.string.main_menu_route));
				startActivityForResult(intent, 0);
				break;
			case 15: // copy to database
				final Intent intent2 = new Intent(NearestListActivity.this, DataListActivity.class);
				intent2.putExtra("path", "/_database");
				intent2.putExtra("title", getString(R.string.main_menu_database));
				startActivityForResult(intent2, 0);
				break;
			
			case 5: // delete point or selection
				// Yes/no dialog sized with Settings.TextSize; the text names either the selection
				// count or the single point's title.
				final Dialog dialog = new Dialog(this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.dialog_yes_no);
	 			TextView text = (TextView) dialog.findViewById(R.id.text);
	 			text.setTextSize(Settings.TextSize);
				String DialogText;
				
				if (SelectionMode && SelCount > 0) {
					DialogText = getString(R.string.selpoint_del) + " " + getString(R.string.app_selection) + " " + Integer.toString(SelCount) + "?";
					
				} else {
					DialogText = getString(R.string.editpoint_delpointquery).replace("%1",XmlPullParsing.Point_Titles.get(SavedPointRef));
				}
				
	 			text.setText(DialogText);
				
		        Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonYes);
		        dialogButton.setTextSize(Settings.TextSize);
		        dialogButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						// With a selection, the flags of the listed points are copied into
						// XmlPullParsing.Point_Selected, and a background delsel task deletes
						// them; onResponseListener later clears the selection. A single point is
						// deleted at once and the list rebuilt.
						if (SelectionMode && SelCount > 0) {
							
							// copy selection to delete list
							XmlPullParsing.Point_Selected.clear();
					    	for(int i=0; i < XmlPullParsing.GetSize(); i++) {
								XmlPullParsing.Point_Selected.add(false);
					    	}
					    	
					    	for(int i=0; i < NearestList.GetSize(); i++) {
								int NearestListIndex = NearestList.GetIndex(i);
								if (PointSelected.get(NearestListIndex))
									XmlPullParsing.Point_Selected.set(NearestListIndex, true);
								
							}

					    	
					    	DataService DelDataTask = new DataService("delsel", onResponseListener);
							DelDataTask.execute();
							
							
						} else {
							XmlPullParsing.DeletePoint(SavedPointRef);
							bUpdateDataStatus = true;
							UpdatePointList(-1);
						}
					}
				});
		        Button dialogButton1 = (Button) dialog.findViewById(R.id.dialogButtonNo);
		        dialogButton1.setTextSize(Settings.TextSize);
		        dialogButton1.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		        dialog.show();
				break;
			// Any other command closes this list without setting a result here.
			default:
				finish();
				break;
			}
		}

		// Result 17 passes the chosen navigation file straight back to the caller with the same
		// code and closes.
		if (resultCode == 17 && data.hasExtra("NavigFile")) {
			String NavFile = data.getExtras().getString("NavigFile");
			data.putExtra("NavigFile", NavFile);
			setResult(17, data);
			finish();
		}
		
		// Result 3 names the target folder for copying. It is used only if the folder holds
		// route.dat under external storage.
		if (resultCode == 3 && data.hasExtra("SelData")) {
			
			String SelData = data.getExtras().getString("SelData");  

			
			if ((new File(android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + SelData + "/route.dat").exists())) {
            
				XmlPullParsing.CopyToDest = SelData;
				
				// Outside selection mode, the long-pressed point becomes a one-item selection, so
				// one copy path serves both cases.
				if (!SelectionMode) {
					SelCount = 1; // only clicked item
		    		SelectionMode = true;
		    		PointSelected.set(SavedPointRef, true);
		    	}
		    	
				if (SelectionMode && SelCount > 0) {
		            
					// prepare list of selected points
					XmlPullParsing.POI_Points.clear();
					// Builds one PointEntry per selected point, with its views serialized one per
					// line as view;name;value; so a view named a with value 3 becomes the line
					// view;a;3;.
					for(int i=0; i < NearestList.GetSize(); i++) {
						int NearestListIndex = NearestList.GetIndex(i);
						String Views = "";
						
						if (PointSelected.get(NearestListIndex)) {
						
						for(int j=0; j < XmlPullParsing.arrayOfViewNames.get(NearestListIndex).size(); j++) {
							Views += "view;";
							Views += XmlPullParsing.arrayOfViewNames.get(NearestListIndex).get(j) + ";";
							Views += Integer.toString(XmlPullParsing.arrayOfViewValues.get(NearestListIndex).get(j)) + ";" + "\n";
						}
							
							XmlPullParsing.PointEntry newEntry = new XmlPullParsing.PointEntry (XmlPullParsing.Point_Titles.get(NearestListIndex), 
									XmlPullParsing.Point_Desc.get(NearestListIndex),
									XmlPullParsing.Point_Class.get(NearestListIndex), 
									XmlPullParsing.Point_Lat.get(NearestListIndex), 
									XmlPullParsing.Point_Lng.get(NearestListIndex), 
									0.0, 0,
									"",
									Views
									);
							
							XmlPullParsing.POI_Points.add(newEntry);
						}
					}

					// add points to database list
				    for(int i=0; i < XmlPullParsing.POI_Points.size(); i++) {     
				    	XmlPullParsing.POI_Points.get(i).SetSelected(true);
				    }
				    
				    
				    
				    // save to db
			    	DataService SaveDataTask = new DataService("copysel", onResponseListener);
					SaveDataTask.execute();

					// Once the copy task has started, selection mode ends and all flags are
					// cleared.
					SelectionMode = false;
					menu.findItem(5).setChecked(SelectionMode);
					ClearSelection(-1);
				}
            	
            	
			} else {
				Common.toastMessage("Cannot find: " + SelData);	
			}
		}

	}
	
	/**
	 * Returns the point with code 6, together with the Update and RouteDest flags, and closes.
	 */
	private void SelectPointAndExit(int Sel) {
		Intent data = new Intent();
		data.putExtra("Sel", Sel);
		data.putExtra("Update", bUpdateDataStatus);
		data.putExtra("RouteDest", bRouteDest);
		setResult(6, data);
		finish();
		
	}
	
	
	private void OpenMedia(String MediaFileName) {
		
		// Text files go to a dedicated package's launch intent. If that package is missing,
		// getLaunchIntentForPackage returns null, putExtra throws, and the catch opens the file
		// through a plain-text view intent instead.
		if (MediaFileName.contains(".txt")) {
			try {
				// test if talkman application exists
				PackageManager manager = getPackageManager();
				Intent LaunchIntent = manager.getLaunchIntentForPackage("cz.vallenix.talkman");

				LaunchIntent.putExtra("Data", MediaFileName);
				LaunchIntent.putExtra("Type", 4);
				startActivity(LaunchIntent);
			} catch (Exception e) {
				Uri uri = Uri.parse("file://" + MediaFileName);
				Intent viewTestLogFileIntent = new Intent(Intent.ACTION_VIEW);
				viewTestLogFileIntent.setDataAndType(uri, "text/plain");
				startActivity(viewTestLogFileIntent);
			}
		} else {
		
			Uri uri = Uri.parse("file://" + MediaFileName);
			Intent viewTestLogFileIntent = new Intent(Intent.ACTION_VIEW);
            // Other files get a MIME type from an extension substring in the name; names that
            // match no known extension open nothing.
            if (MediaFileName.contains(".jpg")) {
              viewTestLogFileIntent.setDataAndType(uri, "image/*");
            } else if (MediaFileName.contains(".html")) {
              viewTestLogFileIntent.setDataAndType(uri, "text/html");
            } else if (MediaFileName.contains(".mp3")) {
              viewTestLogFileIntent.setDataAndType(uri, "audio/mp3");
            } else { return; }
  
            startActivity(viewTestLogFileIntent);
		}
	}

	/**
	 * A point qualifies only if GetEnabled returns more than 1. When search terms are set, its
	 * lower-cased title and description must also contain each non-empty term; for example, title
	 * term park with an empty description term matches City Park.
	 */
	private boolean IsInSearch (int PtIndex) {
		boolean bTake = false;
		if ((SearchTitle.length() == 0 && SearchDesc.length() == 0))  {
			if (XmlPullParsing.GetEnabled(PtIndex) > 1)			
				bTake = true;
		} else {
			if (SearchTitle.length() > 0 || SearchDesc.length() > 0) {
				if (XmlPullParsing.GetEnabled(PtIndex) > 1) {
						
					String DataTitle = XmlPullParsing.Point_Titles.get(PtIndex).toString();
					String DataDesc = XmlPullParsing.Point_Desc.get(PtIndex).toString();
					DataTitle = DataTitle.toLowerCase();
					DataDesc = DataDesc.toLowerCase();
					if (SearchTitle.length() > 0 && SearchDesc.length() > 0) {
						if (DataTitle.contains(SearchTitle) && DataDesc.contains(SearchDesc)) {
							bTake = true;
						}
					} else if (SearchTitle.length() > 0 && SearchDesc.length() == 0) { 
						if (DataTitle.contains(SearchTitle)){
							bTake = true;
						}
					} else if (SearchTitle.length() == 0 && SearchDesc.length() > 0) { 
						if (DataDesc.contains(SearchDesc)){
							bTake = true;
						}
					}
				}
			}		
		}
		
		return bTake;
	}
	
	/**
	 * Builds the window title from the row count (or the route-target prompt), then appends any
	 * active search terms, the wedge setting and the selection count, each after a comma.
	 */
	private void UpdateTitle() {
		String sTitle;
		if (bRouteDest) {
			sTitle = getString(R.string.route_SelectTarget);
		} else {
			sTitle = getString ( R.string.selpoint_points) + " " + Integer.toString(PointList.size());
							
		}
		if (SearchTitle.length() > 0 || SearchDesc.length() > 0) {
			sTitle +=", " + getString(R.string.openroute_menu_search) + "(";
			if (SearchTitle.length() > 0)
				sTitle += SearchTitle;
			
			if (SearchDesc.length() > 0) {
				if (SearchTitle.length() > 0)
					sTitle += ", ";
				sTitle += SearchDesc;
			}
			sTitle += ")";
		}
		if (WedgeFilter && Settings.LookWedge > 0) { 
			sTitle += ", " + getString(R.string.compassedit_view) + " " + Common.NearViewLabel(Settings.LookWedge);
		}
		if (SelCount > 0)
			sTitle += ", " + getString(R.string.app_selection) + " " + Integer.toString(SelCount);
		
		setTitle(sTitle);
	}
	
	
	/**
	 * Builds the nearest point list, sorted by distance or by title
	 */
	
	
	private void BuildNearestList() {
		NearestList.Clear();

		// Without a location every point gets distance 0, so only alphabetical sort can apply.
		if (!LocationOK) { // no location available, no distances
			for(int i=0; i < XmlPullParsing.GetSize(); i++) {
				NearestList.AddPoint(XmlPullParsing.GetPointTitle(i), i, 0);
			}

			if (bSortAplh) NearestList.SortAlph();
			return;
		}

		// Uses XmlPullParsing's current position when no move position is set.
		if (NearestList.moveLat==0 && NearestList.moveLng==0) {
			NearestList.moveLat = XmlPullParsing.currentLat;
			NearestList.moveLng = XmlPullParsing.currentLng;
		}
		
		for(int i=0; i < XmlPullParsing.GetSize(); i++) {
			// Distance from each point to the move position, which the list later shows and can
			// sort by.
			double Distance = Common.Distance ((float)XmlPullParsing.GetLat(i), (float)XmlPullParsing.GetLng(i), NearestList.moveLat, NearestList.moveLng);
			NearestList.AddPoint(XmlPullParsing.GetPointTitle(i), i, Distance);
		}

    	// Distance sort takes priority over alphabetical sort.
    	if (Settings.DistanceSortPointList)  {
    		NearestList.SortDistance();
    	} else if (bSortAplh) {
    		NearestList.SortAlph();
    	}
    	
	}
	
	
	/**
	 * add items matching the search into listview
	 */

	private void FillList(int SelItem) {
	
		// Row of the point SelItem, found while rows are appended; it stays -1 if that point is
		// filtered out.
		int firstListItemPosition = -1;
		int DemoCnt = 0;
		SelCount = 0;
		
		BuildNearestList();
		
		for(int i=0; i< NearestList.GetSize(); i++) {
			int NearestListIndex = NearestList.GetIndex(i);
			
			
			boolean InSearch = IsInSearch(NearestListIndex);
			
			if (InSearch) {
				String sDist = "";
		
				if (LocationOK) {
					sDist = ",\n" + Common.GetDistanceInfo(NearestList.GetDist(i), true, false);
		
					if (HeadingOK){ 
						int hourdial = Common.GetHeading(XmlPullParsing.GetLat(NearestListIndex), XmlPullParsing.GetLng(NearestListIndex));
						if (hourdial != 0) {
							// Points outside the viewing wedge are skipped. A heading of 0
							// bypasses both the wedge test and the direction text.
							if (WedgeFilter && !Common.IsInWedge(hourdial, Settings.LookWedge)) continue;
							sDist += ", " + Common.GetHeadingString(hourdial);
						}
					}
				}
				
				String ItemCaption = NearestList.GetTitle(i);
				boolean bSelected = false;
				if (SelectionMode)
				if ((boolean) PointSelected.get(NearestListIndex)) {
					SelCount++;
					bSelected = true;
				}
				
				ItemCaption += sDist;
				PointList.add(ItemCaption);
				// Appends to the parallel lists at the same position, so row k maps to ItemIndex
				// k.
				ItemIndex.add(XmlPullParsing.Point_Index.get(NearestListIndex));
				ItemSelected.add(bSelected);
				if (SelItem == NearestListIndex) firstListItemPosition = PointList.size() - 1;
				
				// In demo mode, listing stops after 30 rows.
				if (Settings.IsDemo)
					if (++DemoCnt >= 30) break;				
			}
		}

		
		// The adapter type follows the mode: plain rows normally, check boxes backed by
		// ItemSelected in selection mode.
		if (!SelectionMode) {
			ListArrayAdapter listAdapter = new ListArrayAdapter(this, PointList);
			SelectListView.setAdapter( listAdapter );
		} else {
			ListArrayCheckable listAdapter = new ListArrayCheckable(this, PointList, ItemSelected);
			SelectListView.setAdapter( listAdapter );

		}
		// Scrolls to the requested point's row only if that row was found.
		if (firstListItemPosition > -1) {
			SelectListView.setFocusableInTouchMode(true);
			SelectListView.setSelection(firstListItemPosition);
		}

		// Set title with item counter
		UpdateTitle();
	}
    
    /**
     * Flips the stored setting, marks it for saving, and starts or stops the timer to match.
     */
    private void ToggleRefresh() {
    	Settings.DistanceUpdatePointList = !Settings.DistanceUpdatePointList; // Negate value
		bSaveSettings = true;
		SetRefresh();
    }
	
    private void SetRefresh() {

		if (Settings.DistanceUpdatePointList) {
		    // Fires at once and then every 2000 ms on the timer's own thread. TimerMethod posts
		    // the work to the UI thread because the tick rebuilds views.
		    myTimer = new Timer();
		    myTimer.schedule(new TimerTask() {
		        @Override
		        public void run() {
		            TimerMethod();
		        }
		    }, 0, 2000);
		} else {
			if (myTimer != null){
				myTimer.purge();
				myTimer.cancel();
				myTimer = null;
			}
		}
    	
    	
    }
    
    private void TimerMethod()
    {
        this.runOnUiThread(Timer_Tick);
    }

    private Runnable Timer_Tick = new Runnable() {
        public void run() {
        	int PrevTop;
        	int CurrentTop = -1;
        	
        	// Location and heading become available once nonzero coordinates appear, so distance
        	// and direction text show from this rebuild on.
        	if (!LocationOK &&  NearestList.moveLat!=0 && NearestList.moveLng!=0) {
        		LocationOK = true;
        	}
        	if (!HeadingOK &&  NearestList.moveLat_prev!=0 && NearestList.moveLng_prev!=0) {
        		HeadingOK = true;
        	}
        	
        	// Rebuilds only when the position has changed since the last build. The top point
        	// before and after is compared; if it changed and announcements are on, the new top
        	// row is spoken, or, if the list became empty, speech stops and the off sound plays.
        	if (ListLat != NearestList.moveLat || ListLng != NearestList.moveLng) {
        		PrevTop = -1;
        		CurrentTop = -1;
        		if (ItemIndex.size() > 0)  PrevTop = ItemIndex.get(0);

        		ListLat = NearestList.moveLat;
        		ListLng = NearestList.moveLng; 
        		UpdatePointList(-1);
        		
        		if (ItemIndex.size() > 0) CurrentTop = ItemIndex.get(0);
        		if (CurrentTop != PrevTop && Settings.SayRedirectEvent) {
        			if (CurrentTop > -1) {
        				say(PointList.get(0));
        			} else {
        				talker.stop();
        				PlaySound(soundID_Off);
        			}
        		}
        	}

        }
    };
    

    private Timer myTimer;
    
    private void ShowPointSearchDialog() {
    	final Intent Filter = new Intent(this, PointFilterActivity.class);
		Filter.putExtra("Mode", 1);
		Filter.putExtra("Dialog", getString(R.string.openroute_menu_search));
		Filter.putExtra("Title", SearchTitle);
		Filter.putExtra("Desc", SearchDesc);

		startActivityForResult(Filter, 0);
    }
    
    
	private void CheckItem(int Index, boolean Checked) {
		int firstListItemPosition = SelectListView.getFirstVisiblePosition();
	    // ListView keeps views only for visible rows, so the position is made relative to the
	    // first visible row before the child is looked up.
	    CheckBox checkBox = (CheckBox)SelectListView.getChildAt(Index - firstListItemPosition).findViewById(R.id.CheckBox01);
	    checkBox.setChecked(Checked);
	}    
    
    private void PlaySound(int sndID) {
	    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	    float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	    float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	    // Plays at the current music volume as a fraction of its maximum; for example, 6 of 15
	    // gives 0.4.
	    float volume = actualVolume / maxVolume;					
	    if (loaded) {
	        soundPool.play(sndID, volume, volume, 1, 0, 1f);
	    }    
    }

	TextToSpeech talker;

    public void say(String text2say) {
		// QUEUE_FLUSH drops any speech still queued, so only the latest text is spoken.
		talker.speak(text2say, TextToSpeech.QUEUE_FLUSH, null);
	} 

    
    
    
	/** Intercept Back key to provide standard behaviour and set correct response data */

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back stops the timer and sets result 6 with Sel -1, so the caller sees that no point was
		// chosen but still learns of any deletions. super then handles the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (myTimer != null){
				myTimer.purge();
				myTimer.cancel();
				myTimer = null;
			}
			
	    	Intent data = new Intent();
			data.putExtra("Sel",-1);
			data.putExtra("Update", bUpdateDataStatus);
			setResult(6, data);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onInit(int status) {
	}
	
	private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager = 
	          (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	      NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	      // True only when an active network exists and reports itself connected.
	      return activeNetworkInfo != null && activeNetworkInfo.isConnected();

	    
	}    
	
	private void GetAddress_Async(double Lat, double Lng){
		// Builds a reverse geocoding request in the app's language and runs it through
		// CloudService with task code loc_to_address. The reply arrives in
		// onCloudResponseListener, and without a network only an error toast is shown.
		if (isNetworkAvailable()) {
	    	String cmd = "http://maps.google.com/maps/api/geocode/json?latlng="
					+ Double.toString(Lat) + "," + Double.toString(Lng) + "&sensor=true";
			cmd += "&language=" + getString(R.string.app_lang);
			
			CloudService CloudTask = new CloudService(this, "loc_to_address", "", onCloudResponseListener);
	    	CloudTask.execute(cmd, "200");
		} else {
    		Common.toastMessage(getString(R.string.app_connectionerr)); 
		}

	}
	
    /**
     * Parses the reply into an address and shows a fallback text when parsing yields nothing.
     */
    protected CloudService.OnCloudResponseListener onCloudResponseListener = new CloudService.OnCloudResponseListener() {
		@Override
		public void onSuccess(String TaskCode, String message) {
			if (TaskCode.contentEquals("loc_to_address")) {
				String Address = Common.ParseGoogleAddress(message); 
				if (Address.length()==0) {
					Address = getString(R.string.main_addressunavailable);
				}
				Common.toastMessage(Address);
			}
			
		}
		@Override
		public void onFailure(String message) {
    		Common.toastMessage(getString(R.string.app_connectionerr)); 
		}
	};

    
    /**
     * DataService tasks report here. A message containing delsel marks the data as changed, leaves
     * selection mode and rebuilds with no flags set; other successful messages change nothing.
     */
    protected MapService.OnResponseListener onResponseListener = new MapService.OnResponseListener() {
		@Override
		public void onSuccess(String message) {
		  	if (message.contains("delsel")) {
				bUpdateDataStatus = true;				
				SelectionMode = false;
				menu.findItem(5).setChecked(SelectionMode);
				ClearSelection(-1);
			}

		}
		
		@Override
		public void onFailure(String message) {
			Common.toastMessage("Err");
		}
	};    

	    
}
