/*
 * Shows a two-field dialog (name and description) used in three ways chosen by the "Mode" extra:
 * point filter, point search, or data search. onCreate reads the extras and then adjusts hints,
 * visibility and layout for the mode. OK, the keyboard Done action and the Cancel button all
 * finish the activity with the two texts in "filter" and "filterdesc". The result code tells the
 * caller which mode and action produced them. Only filter mode stores the texts in Settings and
 * offers menu items that copy them from the current target point.
 */
package de.telnono.android.nav;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.vallenix.dotwalkerpro.R;

public class PointFilterActivity extends Activity {
	private	int Mode = 0;  // 0 - filter, 1 - search point, 2 - search data

	private	int MODE_SEARCH_FILTER = 0;
	private	int MODE_SEARCH_POINT = 1;
	private	int MODE_SEARCH_DATA = 2;
	private EditText TextFilter;
	private EditText DescFilter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_point_filter);
		setTitle(getString(R.string.main_menu_filter));
		
		TextFilter = (EditText) findViewById(R.id.editText_pointfilter);
		DescFilter = (EditText) findViewById(R.id.editText_descriptionfilter);
	  TextFilter.setTextSize(Settings.TextSize);
	  DescFilter.setTextSize(Settings.TextSize);
		Button Button_OK = (Button) findViewById(R.id.button_pointfilter_ok);
	  Button_OK.setTextSize(Settings.TextSize);
		Button Button_Cancel = (Button) findViewById(R.id.button_pointfilter_cancel);
		Button_Cancel.setTextSize(Settings.TextSize);
		TextView Tw1 = ((TextView) findViewById(R.id.viewFilterName));
		Tw1.setTextSize(Settings.TextSize);
		TextView Tw2 = ((TextView) findViewById(R.id.viewFilterDesc));
		Tw2.setTextSize(Settings.TextSize);
		// If any of the "Title", "Desc" or "Dialog" strings is absent, length() on null throws and
		// the catch skips the remaining extras, while Mode stays as already read.
		try {
		Bundle extras = getIntent().getExtras();
    if (extras != null) {
    	Mode = extras.getInt("Mode");
    	String sTitle;
    	sTitle = extras.getString("Title");
    	if (sTitle.length()>0)
    		TextFilter.setText(sTitle);
    	sTitle = extras.getString("Desc");
    	if (sTitle.length()>0)
    		DescFilter.setText(sTitle);
    	sTitle = extras.getString("Dialog");
    	if (sTitle.length()>0)
    		setTitle(sTitle);   
    }
		} catch (Exception e) {};
    if (Mode == MODE_SEARCH_POINT) {
  		TextFilter.setHint(getString(R.string.search_title)); 
    	DescFilter.setHint(getString(R.string.search_desc));
    	Button_Cancel.setVisibility(View.INVISIBLE);
    }
    else if (Mode == MODE_SEARCH_DATA) {
    	DescFilter.setVisibility(View.INVISIBLE);
    	Tw2.setVisibility(View.INVISIBLE);
    	Button_Cancel.setVisibility(View.INVISIBLE);
    	TextFilter.setHint("");
    	 RelativeLayout.LayoutParams mRparams =  
     		new RelativeLayout.LayoutParams( 
   				 RelativeLayout.LayoutParams.WRAP_CONTENT, 
   				 RelativeLayout.LayoutParams.WRAP_CONTENT); 
      mRparams.addRule(RelativeLayout.BELOW, TextFilter.getId());  
   	  mRparams.setMargins(30, 10, 30, 10);
      Button_OK.setLayoutParams(mRparams);	
      
      TextFilter.requestFocus();
  		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);  	
    	
    }	
    else if (Mode == MODE_SEARCH_FILTER) {
      // Saved filter values from Settings replace any non-empty text that came in through the
      // extras.
      if(Settings.FilterTitle.length()>0)
      	TextFilter.setText(Settings.FilterTitle);
  	  if(Settings.FilterDescription.length()>0)
  	  	DescFilter.setText(Settings.FilterDescription);
    }
  	TextFilter.setOnEditorActionListener( new TextView.OnEditorActionListener()
  	{
  		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
  		{
  	   // Masking keeps only the action bits of actionId; only Done saves, and every action is
  	   // reported as handled by returning true.
  	   int result = actionId & EditorInfo.IME_MASK_ACTION;
  	   switch(result)
  	   {
  	   case EditorInfo.IME_ACTION_DONE:
  	      SaveAndClose();
  	      break;
  	      
  	   case EditorInfo.IME_ACTION_NEXT:
  	   case EditorInfo.IME_ACTION_GO:
  	   case EditorInfo.IME_ACTION_NONE:
  	   default:
  	      break;
  	   }
  	   return true;
  		}
  	});	
	}
  @Override
	public boolean onCreateOptionsMenu(Menu menu){
		// Menu item ids 0 and 1 are the cases handled in onOptionsItemSelected, and they exist
		// only in filter mode.
		if (Mode == MODE_SEARCH_FILTER) {
			menu.add(0, 0, 0,getString(R.string.filter_apply_name));
			menu.add(0, 1, 0,getString(R.string.filter_apply_desc));
		}	
    super.onCreateOptionsMenu(menu);
    return true;
	}
	
	
  @Override
	public boolean onOptionsItemSelected(MenuItem item) {
  	switch (item.getItemId())
    {
    	case 0:
    		// Copies only when CurrentTargetIndex is a valid point index; -1 or an index past
    		// GetSize() leaves the field unchanged.
    		if (XmlPullParsing.CurrentTargetIndex>-1 && XmlPullParsing.CurrentTargetIndex<XmlPullParsing.GetSize())
    			TextFilter.setText(XmlPullParsing.Point_Titles.get(XmlPullParsing.CurrentTargetIndex));
    		break;
    	case 1:
    		if (XmlPullParsing.CurrentTargetIndex>-1 && XmlPullParsing.CurrentTargetIndex<XmlPullParsing.GetSize())
    			DescFilter.setText(XmlPullParsing.Point_Desc.get(XmlPullParsing.CurrentTargetIndex));
    		break;
    }
  	return false;
  }
	/**
	 * Dispatches on the view id, so only the OK and Cancel buttons take effect here.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.button_pointfilter_ok:
			SaveAndClose();
			break;
		case R.id.button_pointfilter_cancel:{
			  Intent data=new Intent();
			  data.putExtra("filter","");
			  data.putExtra("filterdesc","");
			  // Cancel returns empty texts, with code 11 in filter mode and 14 in either search
			  // mode.
			  if (Mode == MODE_SEARCH_FILTER)
			    setResult(11, data);
			  else
		      setResult(14, data);			  	
			  // Finish the Activity
			  finish();
		 			
		  	break;
			} 
	  }
  }	
	private void SaveAndClose() {
	  Intent data=new Intent();
	  data.putExtra("filter",TextFilter.getText().toString());
	  data.putExtra("filterdesc",DescFilter.getText().toString());
	  // Filter mode stores both texts in Settings so the next filter dialog opens pre-filled, and
	  // returns code 12; both search modes return 13 without storing anything.
	  if (Mode == MODE_SEARCH_FILTER) {
	  	Settings.FilterTitle = TextFilter.getText().toString();
	  	Settings.FilterDescription = DescFilter.getText().toString();
	    setResult(12, data);
	  }
	  
  	if (Mode == MODE_SEARCH_POINT || Mode == MODE_SEARCH_DATA)
	    setResult(13, data);			  	
	  // Finish the Activity
	  finish();
 			
	}
	
}
