/*
 * Shows a title and a block of text passed in the launching intent, with one TextView per line of
 * the text. The views are appended in order to the "info" layout. Text size comes from
 * Settings.TextSize.
 */
package de.telnono.android.nav;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.vallenix.dotwalkerpro.R;

public class AboutActivity extends Activity {

	/**
	 * Stays empty when the intent has no extras, so the split below yields one empty string and
	 * adds one blank line.
	 */
	private String Content = "";
	
	@SuppressLint({ "NewApi", "ResourceAsColor" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		setTitle(getString(R.string.textinfo_title));
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			setTitle(extras.getString("Title"));
			Content = extras.getString("Content");
		}
		View v = findViewById(R.id.info);
		v.setBackgroundColor(getResources().getColor(R.color.TextBackground));
		
    	// Java's split drops trailing empty strings, so "A\n B\n\n" gives "A" and " B", shown as
    	// "A" and "B".
    	String[] splits = Content.split("\n");
    	int tvId = 0;
    	
    	for (String op : splits) {
			TextView valueTV = new TextView(this);
			valueTV.setTextColor(getResources().getColor(R.color.TextForeground));
      	  	// Ids start at 1 and rise by one per line.
      	  	tvId++;
			valueTV.setId(tvId);
			LinearLayout.LayoutParams lastTxtParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			
			lastTxtParams.setMargins(0, 5, 0, 0);
			valueTV.setLayoutParams(lastTxtParams);
      	  	valueTV.setTextSize(Settings.TextSize);

      	  	if (op.length()>0) {
      	  		// Only a single leading space is removed, and empty lines are checked first so
      	  		// charAt(0) cannot fail.
      	  		if (op.charAt(0) == ' ') {
      	  			op = op.substring(1);
      	  		}
      	  	}
			valueTV.setText(op);
      	  	LinearLayout l = (LinearLayout) v;
			l.addView(valueTV);
    	}
	}
}
