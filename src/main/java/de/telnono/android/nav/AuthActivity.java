/*
 * Shows an IMEI value passed in the intent, lets the user type an auth line and returns it to the
 * caller under "AuthRet". Either button finishes the screen with result code 99.
 */
package de.telnono.android.nav;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cz.vallenix.dotwalkerpro.R;

public class AuthActivity extends Activity  {
	 private EditText authline;
	 private TextView imei;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auth);

		setTitle(getString(R.string.auth_title));
		authline= (EditText) findViewById(R.id.editTextAuth);
		imei = (TextView) findViewById(R.id.textViewIMEI);
		
		// Without extras the IMEI view keeps its layout text.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			imei.setText(extras.getString("IMEI"));
		}
	}
	
	/**
	 * Both branches use result code 99, so the caller tells them apart only by "AuthRet": button2
	 * always gives an empty string, and button1 gives the typed text, which may also be empty.
	 */
	public void onClick(View view) {
	    switch (view.getId()) {
	      case R.id.button2: {
	    	  	Intent data = new Intent();
	    	  	data.putExtra("AuthRet", "");
	    	  	setResult(99,data);
	    	  	finish();
	    	  	break;
	      }
	      
	      case R.id.button1: {
	    	  	Intent data = new Intent();
	    	  	data.putExtra("AuthRet", authline.getText().toString());
	    	  	setResult(99,data);
	    	  	finish();
	    	  	break;
	      }
	    }
	  }
	
}
