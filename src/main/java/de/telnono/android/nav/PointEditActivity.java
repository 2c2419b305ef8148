/*
 * Edits one point of the shared point list held in XmlPullParsing's static lists, or creates a new
 * one when the passed index is at or past the list's end. onCreate reads the caller's extras and
 * loads the fields. Menu items, buttons, swipes and the back key then edit, move, delete or
 * reorder points, fetch an address, or launch helper activities. Helpers report back through
 * onActivityResult, which switches on the result code. Unsaved text edits are tracked in bChange,
 * and CheckChange asks before they are dropped. finish always sets result code 50 and flags the
 * routes for refresh.
 */
package de.telnono.android.nav;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import cz.vallenix.dotwalkerpro.R;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

/**
 * The TextToSpeech listener is this activity itself; onInit does nothing, so say simply queues
 * speech on the engine created in onCreate.
 */
public class PointEditActivity extends Activity implements TextToSpeech.OnInitListener   {
	private EditText textline,textline_desc;
	private ImageButton Button_Play, Button_Views,Button_Record;
	private Button ButtonOK;
	private int RetVal=0;

    /**
     * PointLat/PointLng hold the stored point's coordinates. PointLatCurrent/PointLngCurrent come
     * from the caller, are changed by the map picker for a new point, and are the coordinates a
     * new point is saved with.
     */
    private double PointLat=0,PointLng=0, PointLatCurrent=0,PointLngCurrent=0 ;  
	/**
	 * PointRecord is the recording's base file name without folder or extension; an empty string
	 * means the point has no recording.
	 */
	private String PointRecord="",NewSoundFileName="",PointName="",PointDesc="",PointMedia="";    
	private String mFileName = "";
	private boolean bNewPoint=false;  	
	/**
	 * Stays -1 when the intent has no extras; otherwise it is the point being edited, or a value
	 * at or past the list size for a new point.
	 */
	private int PointIndex=-1;  
    /**
     * Rounds coordinates to at most four decimals for recording file names, e.g. 50.08754 becomes
     * "50.0875".
     */
    private static final NumberFormat nf = new DecimalFormat("##.####");
    private SoundPool soundPool;
    SharedPreferences preferences;
    int REQUEST_CODE=1; 
    boolean loaded = false;
    private boolean bFirstFocus=true;
    private String PtAddress="";
    /**
     * bChange marks unsaved edits. bFinishOnSave is set by the back key so that saving or
     * discarding then closes the activity.
     */
    private boolean bChange=false, bFinishOnSave=false;
    /**
     * Position at which a new point is inserted; -1 makes SavePoint append instead.
     */
    private int InsIndex=-1;
    
    private float MultiTouchX=0, MultiTouchY=0;
    /**
     * Pointer counts seen by dispatchTouchEvent; both are reset to 0 on every ACTION_UP.
     */
    private int  maxPointercount=0,previousPointercount=0;  
    private float PosUpX=0, PosUpY=0;
    /**
     * Log of touch actions for one gesture, built from tokens such as "ad.1" (down, one pointer)
     * and "pu.2" (pointer up, two pointers), and cleared on ACTION_UP.
     */
    private String sMultiTouch="";
    private float eventX1=0, eventY1=0;	
    /**
     * Set once a new point has been added, so finish can report SaveData to the caller.
     */
    private boolean bDataSave=false;
    
    TextToSpeech talker;
	 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_display_message); 
		// Creating the engine here pairs with the shutdown in onDestroy.
		talker = new TextToSpeech(this, this);
		getLayoutInflater().setFactory(Settings.menuFactory);  
        setTitle(getString(R.string.editpoint_title));
		
        Button_Play  = (ImageButton) findViewById(R.id.imageButton_Play); 
        Button_Views  = (ImageButton) findViewById(R.id.imageButton_View); 
        Button_Record  = (ImageButton) findViewById(R.id.imageButton_Record);  

        Button_Record.setContentDescription(getString(R.string.compassedit_layout_record)+ " " + getString(R.string.newpoint_with_audiostop));
        
		textline = (EditText) findViewById(R.id.editText_Point);
		textline_desc = (EditText) findViewById(R.id.editText_PointDes);
		textline.setHint(getString(R.string.editpoint_name));
		textline_desc.setHint(getString(R.string.editpoint_description));
		
		textline.setTextSize(Settings.TextSize);
		textline_desc.setTextSize(Settings.TextSize);
		
        TextView tv1 = (TextView) findViewById(R.id.txtDisplayID);	
        tv1.setTextSize(Settings.TextSize);
        TextView tv2 = (TextView) findViewById(R.id.txtDisplayDesc);	
        tv2.setTextSize(Settings.TextSize);
        
        ButtonOK= (Button) findViewById(R.id.buttonNewPointOK); 
        ButtonOK.setTextSize(Settings.TextSize);
        
 	    Bundle extras = getIntent().getExtras();
	    if (extras != null) {
	    	PointLatCurrent=extras.getDouble("Point_Lat");
	    	PointLngCurrent=extras.getDouble("Point_Lng");
	    	PointIndex=extras.getInt("Point_Index");
	    	// An index at or past the list size means a new point: it gets a numbered default name
	    	// and the caller's coordinates. With 4 points, for example, the name ends in " 5".
	    	if(PointIndex>=XmlPullParsing.Point_Titles.size()) {
	    		setTitle(getString(R.string.editpoint_newpoint));
	    		bNewPoint=true;
	    		PointName=getString(R.string.editpoint_newpoint)+" "+String.valueOf(XmlPullParsing.Point_Titles.size()+1);
	    		PointRecord="";    		
	    		PointLat=PointLatCurrent;
	    		PointLng=PointLngCurrent;
	    		
	    	    if (extras.containsKey("InsIndex")) {
	    	    	InsIndex=extras.getInt("InsIndex");
	    	    }	    		
	    	    // Shows the keyboard right away, so the preselected default name can be overtyped.
	    	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	    	}
	    	else {
    	    	// Existing points load name, description, media, recording and coordinates from
    	    	// the shared lists.
    	    	UpdateFields();
	    	}
    		textline.setText(PointName);
    		textline_desc.setText(PointDesc);       
    		// For a new point this changes nothing, because UpdateStatus only acts when PointIndex
    		// is inside the list.
    		UpdateStatus();
    		if (bNewPoint){
    			setTitle(getString(R.string.editpoint_newpoint));
    			// A new point counts as changed from the start; Play and Views stay hidden because
    			// there is no saved recording or view yet. Existing points hide OK and save
    			// through the menu instead.
    			bChange=true;
    			textline.selectAll();
    			Button_Play.setVisibility(View.INVISIBLE);
    			Button_Views.setVisibility(View.INVISIBLE);
    		}
    		else {
    			ButtonOK.setVisibility(View.INVISIBLE);
	    	}
	    }			
		
	}
	
	
	@Override
	public void onInit(int status) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        
        // New points get no menu entries of their own, because every action here needs a stored
        // index.
        if(!bNewPoint) {
	        menu.add(0, 2, 0, getString(R.string.editpoint_menu_savepoint)); 
	        menu.add(0, 0, 0, getString(R.string.editpoint_menu_delpoint));
	        menu.add(0, 1, 0, getString(R.string.editpoint_menu_delrec));
			menu.add(0, 4, 0, getString(R.string.editpoint_menu_address)); 
			menu.add(0, 5, 0, getString(R.string.editpoint_location)); 
			menu.add(0, 8, 0, getString(R.string.editpoint_menu_file)); 
        }
        
        // Reordering and reversing are offered only when the data is neither a database nor map
        // tiles.
        boolean bRoute=( !XmlPullParsing.IsDatabase  && !Settings.MapTiles );
        if(!bNewPoint && bRoute ) {
        	menu.add(0, 6, 0, getString(R.string.editpoint_menu_movedown)); 
	        menu.add(0, 7, 0, getString(R.string.editpoint_menu_moveup));	        
	        menu.add(0, 10, 0, getString(R.string.route_reverse));
        }
        
        Settings.PrepareMenu(menu);  
        
        return true;             
   }
    
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {		
        return true;
	}  	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	  // Item ids match the numbers passed to menu.add in onCreateOptionsMenu. The method always
	  // returns false.
	  switch (item.getItemId() ) {
	      case 0: { // Delete
	    	    final Dialog dialog = new Dialog(this);
	    		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); //before
	    		dialog.setContentView(R.layout.dialog_yes_no);
	    		TextView text = (TextView) dialog.findViewById(R.id.text);
	    		text.setTextSize(Settings.TextSize);
	    		text.setText(getString(R.string.editpoint_delpointquery).replace("%1", XmlPullParsing.Point_Titles.get(PointIndex)));
	    		Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonYes);
	    		dialogButton.setTextSize(Settings.TextSize);
	    		// Yes
	    		dialogButton.setOnClickListener(new View.OnClickListener() {
	    			@Override
	    			public void onClick(View v) {  
	    				dialog.dismiss();
	    				if (!bNewPoint) 
	    				  RetVal=0;

	    				// finish then overwrites RetVal with 50 and returns to the caller.
	    				XmlPullParsing.DeletePoint(PointIndex);			 
	    				finish();    				
	    			}
	    		});
	    		Button dialogButton1 = (Button)dialog.findViewById(R.id.dialogButtonNo);
	    		dialogButton1.setTextSize(Settings.TextSize);
	    		// No
	    		dialogButton1.setOnClickListener(new View.OnClickListener() {
	    			@Override
	    			public void onClick(View v) {  
	    				dialog.dismiss(); 
	    			}
	    		});	
	    		dialog.show();    			    	  
	    	  
	          break;
	      }
	      case 1: // Delete recording   
	    	  // The confirmation dialog appears only when a recording name is set; otherwise a
	    	  // toast reports that there is none.
	    	  if (PointRecord.length()>0) {
	    		  final Dialog dialog1 = new Dialog(this);
	    		  dialog1.requestWindowFeature(Window.FEATURE_NO_TITLE); //before
	    		  dialog1.setContentView(R.layout.dialog_yes_no);
	    		  TextView text1 = (TextView) dialog1.findViewById(R.id.text);
	    		  text1.setTextSize(Settings.TextSize);
	    		  text1.setText(getString(R.string.editpoint_delrecquery)+"\n"+XmlPullParsing.Point_Titles.get(PointIndex));
	    		  Button dialogButton1 = (Button) dialog1.findViewById(R.id.dialogButtonYes);
	    		  dialogButton1.setTextSize(Settings.TextSize);
	    		  dialogButton1.setOnClickListener(new View.OnClickListener() {
	    			  @Override
	    			  public void onClick(View v) {  
	    				  dialog1.dismiss();
	    				  XmlPullParsing.SetRecord(PointIndex, "");			 
	    				  RetVal=-1;
	    				  finish();    				
	    			  }
	    		  });
	    		  Button dialogButton2 = (Button)dialog1.findViewById(R.id.dialogButtonNo);
	    		  dialogButton2.setTextSize(Settings.TextSize);
	    		  dialogButton2.setOnClickListener(new View.OnClickListener() {
	    			  @Override
	    			  public void onClick(View v) {            	    			   	
	    				  dialog1.dismiss(); 
	    			  }
	    		  });	
	    		  dialog1.show(); 
	    	  }
	    	  else {
	    		  Common.toastMessage(getString(R.string.editpoint_norec));
	    	  }
	          break;
	      case 2:  // save
	    	  SavePoint();
	          break;    	  
	      case 4:  // get address        
	    	  // Geocoding needs a network connection, so without one the lookup is not tried.
	    	  if(!isNetworkAvailable()) {
	    		  Common.toastMessage(getString(R.string.app_connectionerr));
	    		  break;
	    	  }
	    	  String addressRetErr = getString(R.string.main_addressunavailable);
	    	  Geocoder geocoder = new Geocoder(this, Locale.ENGLISH);  
			try {			  
			    List<Address> addresses = null;
	    		// A new point is looked up at its working coordinates, an existing one at its
	    		// stored coordinates.
	    		if(bNewPoint)
	    			addresses = geocoder.getFromLocation(PointLatCurrent, PointLngCurrent, 1);
	    		else    		  	
	    			addresses = geocoder.getFromLocation(PointLat, PointLng, 1);  
			    // If the returned list is empty, get(0) throws; the catch below then shows the
			    // geocoder error toast.
			    if (addresses != null) {
			        Address returnedAddress = addresses.get(0);
			        StringBuilder strReturnedAddress = new StringBuilder();
			        
			        // Joins every address line with a trailing space, and the text is then
			        // appended to any existing description.
			        for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex(); i++) 
			        	strReturnedAddress.append(returnedAddress.getAddressLine(i)).append(" ");
			        String RetAddress="";
	    			RetAddress=strReturnedAddress.toString();
			        PtAddress=RetAddress;			        
			        
			        if (textline_desc.getText().length()==0) 
			            textline_desc.setText(PtAddress);
			        else
				        textline_desc.setText(textline_desc.getText()+ " " + PtAddress);
					Common.toastMessage(getString(R.string.editpoint_addaddressquery));
				    bChange=true;
				}
			}
			catch (Exception e) { 
			    Common.toastMessage(getString(R.string.ptloc_err_geocoder));
			}
	    	  break;
	      case 5:  // location on map
	    	  // Mode 1 opens the location screen with the coordinates as strings. A result code of
	    	  // 9 carrying "Lat"/"Lng" updates them in onActivityResult.
	    	  Intent PointLocationIntent = new Intent(this, PointLocationActivity.class); 
	  		  PointLocationIntent.putExtra("Mode",1); 
		      if(bNewPoint) {
		    	  PointLocationIntent.putExtra("Lat", Double.toString(PointLatCurrent));
		    	  PointLocationIntent.putExtra("Lng", Double.toString(PointLngCurrent));
		      }
		      else {
		    	  PointLocationIntent.putExtra("Lat", Double.toString(PointLat));
		    	  PointLocationIntent.putExtra("Lng", Double.toString(PointLng));
		      }
		      startActivityForResult(PointLocationIntent,1);
	    	  
	          break;		          
	      case 6: // Move down		    	  
	    	  // Move returns the point's new index, so the form is reloaded from the lists at that
	    	  // index.
	    	  int PointIndex_n =XmlPullParsing.Move(PointIndex,PointIndex+1);
	    	  PointIndex=PointIndex_n;
	    	  PointName=XmlPullParsing.Point_Titles.get(PointIndex);
	    	  PointDesc=XmlPullParsing.Point_Desc.get(PointIndex);
	    	  UpdateFields();
	    	  textline.setText(PointName);    
	    	  textline_desc.setText(PointDesc); 
	    	  break;
	      case 7: // Move up
	    	  PointIndex_n =XmlPullParsing.Move(PointIndex,PointIndex-1);
	    	  PointIndex=PointIndex_n;
	    	  PointName=XmlPullParsing.Point_Titles.get(PointIndex);
	    	  PointDesc=XmlPullParsing.Point_Desc.get(PointIndex);
	    	  UpdateFields();
	    	  textline.setText(PointName);    
	    	  textline_desc.setText(PointDesc); 
	    	  break;
	      case 8:  // Open file
		      // Mode 3 lets the other screen pick a media file. A result code of 8 returns it
		      // under "File".
		      Intent intentFile = new Intent(this, NewRouteActivity.class); 
		      intentFile.putExtra("Mode",3); 
		      intentFile.putExtra("File",PointMedia); 
		      startActivityForResult(intentFile,1);	                  
		      break;    	
	      case 10: // Reverse the route
		    	CheckFields();
		    	// Unsaved edits lead to the save prompt, and the reverse question is not asked in
		    	// that pass.
		    	if (bChange) {
		    		CheckChange();			    		
		    	}
		    	else {
		    		final Dialog dialog3 = new Dialog(this);
		    		dialog3.requestWindowFeature(Window.FEATURE_NO_TITLE); //before
		    		dialog3.setContentView(R.layout.dialog_yes_no);
		    		TextView text3 = (TextView) dialog3.findViewById(R.id.text);
		    		text3.setTextSize(Settings.TextSize);
		    		text3.setText(getString(R.string.route_reverse)+"?");
		    		Button dialogButton3 = (Button) dialog3.findViewById(R.id.dialogButtonYes);
		    		dialogButton3.setTextSize(Settings.TextSize);
		    		// Yes
		    		dialogButton3.setOnClickListener(new View.OnClickListener() {
		    			@Override
		    			public void onClick(View v) {  
		    				dialog3.dismiss();
		    				// Reverses the whole shared route, then closes the editor because
		    				// PointIndex no longer refers to the same point.
		    				XmlPullParsing.ReverseRoute();
		    				finish();    				
		    			}
		    		});
		    		Button dialogButton4 = (Button)dialog3.findViewById(R.id.dialogButtonNo);
		    		dialogButton4.setTextSize(Settings.TextSize);
		    		// No
		    		dialogButton4.setOnClickListener(new View.OnClickListener() {
		    			@Override
		    			public void onClick(View v) {  
		    				dialog3.dismiss(); 
		    			}
		    		});	
		    		dialog3.show(); 	    		
		    	}	
	        	break;	          
	      default:
	    }  
	    return false;
	}   	
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		final float eventX = event.getX();
		final float eventY = event.getY();
		int currentpointerCount;		
		// Gestures are tracked only for existing points, so a new point's form never swipes away.
		if(!bNewPoint) {
			currentpointerCount = event.getPointerCount();
		      // Masking strips the pointer index bits, so POINTER_DOWN/UP match for any finger.
		      final int action = event.getAction() & MotionEvent.ACTION_MASK;

		      if(maxPointercount < previousPointercount){
		          maxPointercount = currentpointerCount;
		      }

		      previousPointercount = currentpointerCount;

		      int i;	      
		      if (action == MotionEvent.ACTION_POINTER_DOWN) {
		      	sMultiTouch=sMultiTouch+"pd."+ Integer.toString(currentpointerCount);
		    	  // The sum of the three finger positions is stored only when exactly three
		    	  // pointers are down.
		    	  if (currentpointerCount == 3) {
		    	  	MultiTouchX=0;
		    	  	MultiTouchY=0;
		    	  	for(i=0; i < currentpointerCount; i++){
		        		MultiTouchX = MultiTouchX + event.getX(i);
		        	    MultiTouchY = MultiTouchY + event.getY(i);
		    	  	}
		    	  }
		      }

		      if (action == MotionEvent.ACTION_POINTER_UP) {
		        sMultiTouch=sMultiTouch+"pu."+Integer.toString(currentpointerCount);
		    	  if (currentpointerCount == 3) {
		    		PosUpX=0;
		    		PosUpY=0;
		    	  	for(i=0; i < currentpointerCount; i++){
		    	    	PosUpX = PosUpX + event.getX(i);
		    	        PosUpY = PosUpY + event.getY(i);
		    	  	}
		    	  }
		      }
		      // The first finger's start position is kept for the swipe distance computed on
		      // ACTION_UP.
		      if (action == MotionEvent.ACTION_DOWN) {
		        sMultiTouch=sMultiTouch+"ad."+Integer.toString(currentpointerCount);
		        eventX1=eventX;
		        eventY1=eventY;		        
		      }
		      if (action == MotionEvent.ACTION_UP) {
		          sMultiTouch=sMultiTouch+"au."+Integer.toString(currentpointerCount);	
		          // Example: a down at (100,200) and an up at (180,220) give DiffX 80 and DiffY
		          // 20, which is horizontal and longer than 30 px. The finger moved right, so
		          // GotoNextPoint(-1) selects the previous point.
		          float DiffX=Math.abs(eventX-eventX1);
			      float DiffY=Math.abs(eventY-eventY1);
				  int minSwipeLen=30,heightL,height;
				    
			        Display display = getWindowManager().getDefaultDisplay();
			        Point size = new Point();
			        display.getSize(size);
			        heightL = size.y;
			        height = Button_Play.getHeight();
			        // ignore touches over the bottom button row
			        boolean isInScreen=false;
			        // The full display height minus the Play button's height marks the bottom
			        // strip where touches are ignored.
			        if (eventY<(heightL-height)) isInScreen=true;
		          
		          if (isInScreen)            {
				// single-finger horizontal swipe moves to the neighbouring point
				if (sMultiTouch.contains("ad.1"+"au.1"))  {
					maxPointercount = 0;
					if((DiffX>DiffY) && (DiffX>minSwipeLen)) {
					    if(eventX > eventX1)
					    	GotoNextPoint(-1); 
					    else
					    	GotoNextPoint(1);
					} 
				}						
		          }
		      	maxPointercount = 0;
		      	previousPointercount = 0;
		      	sMultiTouch="";
				}		      
		}
	    // The event is always passed on, so normal clicks and text editing still work after swipe
	    // tracking.
	    return super.dispatchTouchEvent(event);
	}
	
	
	private void MakeRecord(){
		String AudioFolder=Common.GetAudioPath();
    	if (bNewPoint) {
			// The recording file is named after the coordinates, e.g. 50.08754, 14.42076 becomes
			// "50.0875.14.4208.3gp" in the audio folder.
			NewSoundFileName=nf.format(PointLat)+"."+nf.format(PointLng);
		}
    	else {
    		NewSoundFileName=nf.format(XmlPullParsing.Point_Lat.get(PointIndex))+"."+nf.format(XmlPullParsing.Point_Lng.get(PointIndex));
    	}  
    	
    	mFileName=AudioFolder+"/"+NewSoundFileName+".3gp";
    	// The name is stored before the recorder returns, so a new point's recording is deleted by
    	// finish if the point is never saved.
    	PointRecord=NewSoundFileName;    		    	
		Intent intent = new Intent(this, MediaRecordActivity.class);    
		intent.putExtra("name",mFileName); 		
		startActivityForResult(intent,1); 
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	  double RetLat,RetLng; 
	  // The switch is on resultCode, not requestCode, because every activity started here uses
	  // request code 1.
	  switch (resultCode) {
	      case 6:
	    	    if(data.hasExtra("Sel")) {
		    	  	Bundle extras = data.getExtras();
		    	  	int Sel=extras.getInt("Sel"); 
		    	  	// A selection returned by a child screen closes this editor as well.
		    	  	finish();
	    	    }		    	  
	          break; 		        
	      case 8:
	        if(data.hasExtra("File"))    
	          PointMedia=data.getExtras().getString("File"); 
	        break; 
	      case 9:
	    	    if(data.hasExtra("Lat")) {
	    	    	RetLat=Double.parseDouble(data.getExtras().getString("Lat"));
	    	    	RetLng=Double.parseDouble(data.getExtras().getString("Lng"));
	    	    	if(bNewPoint) {
	    	    		// Only a real change of coordinates marks the point as changed and needing
	    	    		// a save.
	    	    		if ((RetLat!=PointLatCurrent) || (RetLng!=PointLngCurrent)) {
	    	    			PointLatCurrent=RetLat;
	    	    			PointLngCurrent=RetLng;
	    	    			bChange=true;
	    	    		}
	    	    	}
	    	    	else {
	    	    		if ((RetLat!=PointLat) || (RetLng!=PointLng)) {
	    	    			PointLat=RetLat;
	    	    			PointLng=RetLng;
	    	    			bChange=true;
	    	    		}
	    	    	}
			     }	
	    	  
	    	  break;
	        case 152:
	        	Button_Play.setVisibility(View.VISIBLE);
	        	// Returns early, so UpdateStatus does not set Play's visibility from the stored
	        	// lists again.
	        	return;
	   }	   
 	   // Refreshes the title, the views icon and the Play button from the shared lists.
 	   UpdateStatus();
	}
	
	
	@Override
	public void onPause() { 
		super.onPause(); 
		
	}

	@Override
	protected void onDestroy() {
		talker.shutdown();
		super.onDestroy();
	}

	
	@Override
	public void finish() { 
	    // A new point that was never saved leaves no orphan recording; once SavePoint succeeds,
	    // bNewPoint is false and the file is kept.
	    if (bNewPoint && (PointRecord.length() > 0)) {   	
	    	mFileName = Common.GetAudioPath()+"/"+PointRecord+".3gp";	    	  
	    	File file = new File(mFileName);
	        if (file.exists()) {
	        	file.delete();
	        }  
	    }
		Intent data = new Intent();
		// The caller always gets code 50, whatever RetVal held before.
		RetVal=50;	
		if(bDataSave) 
			data.putExtra("SaveData", true);
	    // Tells other screens to reload their route lists after any edit here.
	    XmlPullParsing.RefreshRoutes=true; 		
 		setResult(RetVal, data);    			
		
		super.finish();
	}
	
	
    @SuppressLint("NewApi")
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.buttonNewPointOK:
			SavePoint();
			// A successful save of a new point clears bNewPoint, so the activity closes. If the
			// point has no location, the save fails, bNewPoint stays true and the form stays open.
			if (!bNewPoint) finish();
			break;
		case R.id.imageButton_Play:
			if (PointRecord.length()>0) {
			  if (bNewPoint) {
				  NewSoundFileName=nf.format(PointLat)+"."+nf.format(PointLng);
			  }
			  else {
				  NewSoundFileName=PointRecord;
			  }

			  String AudioFolder=XmlPullParsing.GetDataPath();
			  // With no data path set, playback falls back to a folder on external storage.
			  if ("".equals(AudioFolder)) AudioFolder=Environment.getExternalStorageDirectory() +"/DotWalker"+"/_audiorecord"; 				    
			  mFileName=AudioFolder+"/"+NewSoundFileName+".3gp";
	    	      
			  if (mFileName.length()>0) {
	    		  // Type 12 hands the file path to TextInfo for playback.
	    		  Intent LaunchIntent = new Intent( this, TextInfo.class );     
	    		  LaunchIntent.putExtra( "Data",  mFileName);  
	    		  LaunchIntent.putExtra("Type",12); 
	    		  LaunchIntent.putExtra("Title",""); 
	    		  startActivity( LaunchIntent );
	    	  }			  
			}
			break;
		case  R.id.imageButton_Record:
			DoAudioRecord();
			break;    	
		case  R.id.imageButton_View:
			// The field PointIndex is passed in, and the method's parameter of the same name hides
			// it.
			StartCompassActivity(PointIndex);
			break;    	
		}
	}
	
    
	/**
	 * Dir is -1 for the previous point and 1 for the next. Unsaved edits lead to the save prompt
	 * instead of moving.
	 */
	private void GotoNextPoint(int Dir) {
		CheckFields();
		if (bChange)
			CheckChange();			    		
    	else {
	    	int PointsSize=0;
			try{
				PointsSize=XmlPullParsing.Point_Titles.size();
			}
			catch(Exception e) {}
			if (PointsSize>0) {
				// The index is clamped to the list ends, e.g. from 0 with Dir -1 it stays at 0.
				// The new point's name is then read aloud.
				PointIndex+=Dir;
				if (PointIndex<0) PointIndex=0;
				if (PointIndex>=PointsSize) PointIndex=PointsSize-1;					
				UpdateStatus();
				textline.setText(XmlPullParsing.Point_Titles.get(PointIndex));
				textline_desc.setText(XmlPullParsing.Point_Desc.get(PointIndex));				
				UpdateFields();
		        say(textline.getText().toString());
			}
    	}
	}
    
	private void StartCompassActivity(int PointIndex){
	    Intent intent = new Intent(this, CompassActivity.class);
		// Views can only be opened for a point already in the list; otherwise a toast asks to save
		// first.
		if (PointIndex<XmlPullParsing.Point_Titles.size()) {
		    intent.putExtra("Point_Name", XmlPullParsing.Point_Titles.get(PointIndex));  
		    intent.putExtra("DataFile", "");  
		    intent.putExtra("Point_Index", PointIndex);  
		    startActivityForResult(intent,REQUEST_CODE); 
	    }
	    else {
	    	Common.toastMessage(getString(R.string.editpoint_menu_savepoint));
	    } 
	}		
	
	private void UpdateFields(){
		PointName=XmlPullParsing.Point_Titles.get(PointIndex);
		PointDesc=XmlPullParsing.Point_Desc.get(PointIndex);
		PointMedia=XmlPullParsing.Point_Media.get(PointIndex);
		PointRecord=XmlPullParsing.Point_Record.get(PointIndex);
		// Coordinates pass through float, which matches the float values SavePoint writes back.
		PointLat=XmlPullParsing.Point_Lat.get(PointIndex).floatValue();
		PointLng=XmlPullParsing.Point_Lng.get(PointIndex).floatValue();
	}
	
	private void UpdateStatus(){
		String PointRec="";
		int ViewsCount=0;		
		if (XmlPullParsing.Point_Titles.size()>0) {
			if(PointIndex<XmlPullParsing.Point_Titles.size()) {
		    	// Title shows a 1-based position and the total, e.g. index 2 of 7 points gives "…
		    	// 3 (7)".
		    	setTitle(getString(R.string.editpoint_title) +" "+Integer.toString(PointIndex+1)+" ("+Integer.toString(XmlPullParsing.Point_Titles.size())+")"); 
		    	// Failures reading the view or recording lists are swallowed, so the counts fall
		    	// back to 0 and "".
		    	try {	
		    		ViewsCount=XmlPullParsing.arrayOfViewNames.get(PointIndex).size();
		    		PointRec=XmlPullParsing.Point_Record.get(PointIndex);
		    	}
		        catch(Exception e) { 			    	
		        }  
		        Button_Views.setImageResource(ViewsCount>0 ? R.drawable.gps4:R.drawable.gps3);
		        
		        Button_Views.setContentDescription(getString(R.string.editpoint_views)+" "+Integer.toString(ViewsCount));
		        if(PointRec.length()>0)
		        	Button_Play.setVisibility(View.VISIBLE);
		        else
		        	Button_Play.setVisibility(View.INVISIBLE);
			}			
		}
	}
	
	private void DoAudioRecord() {
		// An existing recording is overwritten only after a Yes; without one, recording starts at
		// once.
		if (PointRecord.length()>0) {
    		final Dialog dialog = new Dialog(this);
    		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); //before
    		dialog.setContentView(R.layout.dialog_yes_no);
    		TextView text = (TextView) dialog.findViewById(R.id.text);
    		text.setTextSize(Settings.TextSize);
    		if(!bNewPoint)
    		  text.setText(getString(R.string.editpoint_changerecquery)+"\n"+XmlPullParsing.Point_Titles.get(PointIndex));
    		else
      		  text.setText(getString(R.string.editpoint_changerecquery));		
    		Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonYes);
    		dialogButton.setTextSize(Settings.TextSize);
    		// Yes
    		dialogButton.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				dialog.dismiss();
    				MakeRecord(); 
    			}
    		});
    		
    		Button dialogButton1 = (Button)dialog.findViewById(R.id.dialogButtonNo);
    		dialogButton1.setTextSize(Settings.TextSize);
    		// No
    		dialogButton1.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {  
    				dialog.dismiss(); 
    			}
    		});	
    	    dialog.show();    			    	   					
		} 
		else
			MakeRecord();
		// Set right away, before any dialog answer, so the point counts as changed even when the
		// user picks No.
		bChange=true;
	}		


	private void PlaySound(int sndID){
        // Volume scales SoundVol by 0.1, e.g. 5 gives 0.5. Nothing plays until loaded is true.
        float volume = (float) (1 * 0.1 * Settings.SoundVol);
        if (loaded)  soundPool.play(sndID, volume, volume, 1, 0, (float) 1.0);
    }			
	
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();  
    }	
	
	private void CheckFields(){
		// Only ever sets bChange; clearing it is left to SavePoint and the No answer in
		// CheckChange.
		if(!PointName.contentEquals(textline.getText().toString())) bChange=true;
		if(!PointDesc.contentEquals(textline_desc.getText().toString())) bChange=true;
	}
	
	/**
	 * Yes saves; No drops the edits, restores the stored text and, after a back key press, closes
	 * the activity.
	 */
	private void CheckChange() {
    	CheckFields();
    	if (bChange) {
    		final Dialog dialog = new Dialog(this);
    		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); //before
    		dialog.setContentView(R.layout.dialog_yes_no);
    		TextView text = (TextView) dialog.findViewById(R.id.text);
    		text.setTextSize(Settings.TextSize);
    		text.setText(getString(R.string.editpoint_savequery));
    		Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonYes);
    		dialogButton.setTextSize(Settings.TextSize);
    		// Yes
    		dialogButton.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				dialog.dismiss();
    				SavePoint();  
    			}
    		});
    		
    		Button dialogButton1 = (Button)dialog.findViewById(R.id.dialogButtonNo);
    		dialogButton1.setTextSize(Settings.TextSize);
    		// No
    		dialogButton1.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {  
    				dialog.dismiss(); 
    				// Cleared first, so the finish that may follow does not run into the change
    				// check again.
    				bChange=false;				    				    				
    				if (bFinishOnSave)  
    				  finish();
    				textline.setText(PointName);    
    				textline_desc.setText(PointDesc);    				
    			}
    		});	
    	    dialog.show();  
    	}
    	else {
    		if (bFinishOnSave)  
    			finish();
    	}
	}
	
	private void SavePoint(){		
 		RetVal=0;
 		
		if (bNewPoint) {
			// A new point at 0,0 counts as having no location and is not saved.
			if ((PointLatCurrent!=0) || (PointLngCurrent!=0)) {
				if (InsIndex>-1)    			
					XmlPullParsing.InsertPoint(InsIndex,textline.getText().toString(), textline_desc.getText().toString(), (float)PointLatCurrent, (float)PointLngCurrent,PointRecord,PointMedia);
				else	 
					XmlPullParsing.AddPoint(textline.getText().toString(), textline_desc.getText().toString(),"", (float)PointLatCurrent, (float)PointLngCurrent,PointRecord,PointMedia);
				bNewPoint=false;
    			// After the add, PointIndex is set to the last index of the list.
    			PointIndex=XmlPullParsing.GetSize()-1;
    			bDataSave=true;
			}
 		    else {
    			Common.toastMessage(getString(R.string.app_no_location));
    			return;
 		    }
		}
		else {
    		// Existing points are written back at their index, with coordinates that may have come
    		// from the map picker.
    		XmlPullParsing.SavePoint(PointIndex, textline.getText().toString(), textline_desc.getText().toString(),(float)PointLat, (float)PointLng,PointRecord, PointMedia);
		}
    	Common.toastMessage(getString(R.string.editpoint_saved));
    	bChange=false; 
        // After a back key press the editor closes; otherwise the fields reload what was just
        // stored.
        if (bFinishOnSave)  
    	   finish();	
        else 
		   UpdateFields();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	      if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	  // Back on an existing point goes through the change check, which closes the activity
	    	  // itself. A new point uses the default back, whose finish deletes any unsaved
	    	  // recording.
	    	  bFinishOnSave=true;	    	  	    	  
	    	  if (!bNewPoint) {
	    	      CheckChange();		    		
	    	      return true;
	    	  }
	      }			
	      return super.onKeyDown(keyCode, event); 
	    }	
	
	public void say(String text2say){
		// QUEUE_FLUSH cuts off earlier speech, so fast swipes only read out the latest point name.
		talker.speak(text2say, TextToSpeech.QUEUE_FLUSH, null);
	}
	
	
}
