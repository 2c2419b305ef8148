/*
 * Builds a small text-input form at runtime, choosing its fields from an integer "Mode" extra, and
 * returns what the user typed to the calling activity through setResult with a mode-specific
 * result code and extras. onCreate reads the mode, sets the title and adds labels, edit fields,
 * separators and buttons to a RelativeLayout, placing each view BELOW an earlier one by id. Each
 * Add* helper stores its new view in a field that the next helper reads, so the label, edit and
 * separator helpers must run in that order. onClick handles the OK button per mode and the address
 * button, which opens SelectPointActivity; onActivityResult copies the returned address into the
 * first field. The back key sends an empty or bare result for some modes.
 */
package de.telnono.android.nav;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.vallenix.dotwalkerpro.R;

/**
 * Listens for clicks on both buttons it creates, so onClick tells them apart by the ids 20 and 21
 * given to the views when they are built.
 */
public class NewRouteActivity extends Activity implements View.OnClickListener {
	private Button ButtonOK;
	private Button ButtonAddress;
	/**
	 * These views come from the Add* helpers rather than the layout XML; each field holds the
	 * latest view of its kind, and later helpers position new views against it.
	 */
	private EditText Edit1,Edit2,Edit3;
	private ImageView Sep1,Sep2;
	private TextView Label1,Label2,Label3;
	/**
	 * Selects the form; it stays 0 (MODE_NEWROUTE) when the intent has no extras.
	 */
	private int Mode=0;
	/**
	 * The caller must pass one of these values as "Mode"; any other value sets no title and adds
	 * no views.
	 */
	private final int MODE_NEWDATABASE=1;
	private final int MODE_NEWROUTE=0;
	private final int MODE_RENAMEROUTE=2;
	private final int MODE_FILE=3;
	private final int MODE_SENDSMS=4;
	private final int MODE_ADDRESS=5;
	private final int MODE_LOGIN=6;
	private final int MODE_REGISTRATION=7;
	private final int MODE_TRACKINGREQUEST=8;
	private final int MODE_MESSAGE=9;
	private final int MODE_MESSAGE_REPLY=10;
	private final int MODE_KEYWORD=11;
	private final int MODE_RENAMEDATABASE=12;
	private final int MODE_POINTTITLE=13;
	/**
	 * Filled only when a message request arrives; email is later sent back as the recipient of the
	 * reply.
	 */
	private String email,name;
	/**
	 * Empty by default so the length checks in onCreate treat a missing suggestion the same as no
	 * "name" extra.
	 */
	private String name_suggest="";
		
	@SuppressLint("ResourceAsColor")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_route);
		Bundle extras = getIntent().getExtras();
		if (extras != null) 
		{
            // getInt returns 0 when the key is absent, which also selects MODE_NEWROUTE.
            Mode=extras.getInt("Mode");
            if(Mode==MODE_MESSAGE)
            {
            	// A message request is turned into a reply: the recipient comes from the extras,
            	// so the form only asks for the message text.
            	Mode=MODE_MESSAGE_REPLY;
            	email=extras.getString("to");
            	name=extras.getString("name");
            }
            if (Mode==MODE_NEWROUTE)
            {
            	setTitle(getString(R.string.newroute_newroute));
            	if(extras.containsKey("name")) name_suggest=extras.getString("name");
            	// Applied after the default title, so a "title" extra overrides it.
            	if(extras.containsKey("title")) setTitle(extras.getString("title"));
            }
            if (Mode==MODE_POINTTITLE)
            {
            	setTitle(getString(R.string.editpoint_newpoint));
            	if(extras.containsKey("name")) name_suggest=extras.getString("name");
            	if(extras.containsKey("title")) setTitle(extras.getString("title"));
            }
        }
		
		//Create layout
		RelativeLayout mRlayout = (RelativeLayout) findViewById(R.id.dialogRoute);
		
		// Modes with one labelled field, plus login with a second, masked field.
		if(Mode==MODE_NEWROUTE||Mode==MODE_NEWDATABASE||Mode==MODE_LOGIN||Mode==MODE_POINTTITLE)
		{
			String Edit1Value="";
			String Edit1Hint="";
			String Edit2Value="";
			String Edit2Hint="";

			if(Mode==MODE_NEWROUTE || Mode==MODE_POINTTITLE) 
			{
				Edit1Hint=getString(R.string.newroute_hintname);
				if(name_suggest.length()>0) Edit1Value=name_suggest;
			}
			if(Mode==MODE_NEWDATABASE)
			{
				setTitle(getString(R.string.db_menu_new));
				Edit1Hint=getString(R.string.newroute_hintname);
				if(name_suggest.length()>0) Edit1Value=name_suggest;
			}
			if(Mode==MODE_LOGIN)
			{
				setTitle(getString(R.string.track_account));
				// Login fields are prefilled from "LoginName" and "LoginPassword" extras so the
				// stored account can be edited.
				Edit1Value=extras.getString("LoginName");
				Edit1Hint=getString(R.string.login_email);
				Edit2Value=extras.getString("LoginPassword");
				Edit2Hint=getString(R.string.login_password);
			}
			
			// Order matters: AddEdit1 anchors below Label1 and AddSeparator below Edit1, so each
			// helper runs after the one whose field it reads.
			AddLabel1(mRlayout,10,Edit1Hint);
			
			AddEdit1(mRlayout,11, Edit1Hint, Edit1Value,true);
			
			AddSeparator(mRlayout,12);
			
			if(Mode==MODE_LOGIN)
			{
				AddLabel2(mRlayout,13, Edit2Hint);
				
				AddEdit2(mRlayout,14, Edit2Hint, Edit2Value,true);
				
				// Masks the password; set after AddEdit2 because that helper creates a fresh
				// EditText.
				Edit2.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
				
				AddSeparator2(mRlayout,15);
				
				// In login mode OK sits below the second separator (id 15); the other modes in
				// this branch put it below Sep1 (id 12).
				AddButtonOK(mRlayout,20,Sep2.getId());
			}
			if(Mode==MODE_NEWROUTE || Mode==MODE_NEWDATABASE||Mode==MODE_POINTTITLE)
			{
				AddButtonOK(mRlayout,20,Sep1.getId());
				if(name_suggest.length()>0)
				{
					// With a suggested name the whole text is selected on focus, so typing
					// replaces it, and the soft keyboard is forced open.
					Edit1.setSelectAllOnFocus(true);
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				}
			}
		}else
		if(Mode==MODE_RENAMEDATABASE || Mode==MODE_RENAMEROUTE || Mode==MODE_FILE || Mode==MODE_SENDSMS || Mode==MODE_KEYWORD)
		{
			String EditValue="";
			String EditHint="";
			if(Mode==MODE_KEYWORD)
			{
				setTitle(getString(R.string.app_google_places));
				EditHint=getString(R.string.poi_keyword);
			}

			if(Mode==MODE_RENAMEROUTE)
			{
				setTitle(getString(R.string.newroute_rename));
				// Both rename modes read the current name from the "RouteName" extra.
				EditValue=extras.getString("RouteName");
				EditHint=getString(R.string.newroute_hintname);
			}
			
			if(Mode==MODE_RENAMEDATABASE)
			{
				setTitle(getString(R.string.db_menu_rename));
				EditValue=extras.getString("RouteName");
				EditHint=getString(R.string.newroute_hintname);
			}
			
			if(Mode==MODE_FILE)
			{
				setTitle(getString(R.string.newroute_file));
				EditValue=extras.getString("File");
				EditHint=getString(R.string.newroute_hintname);
			}
			
			if(Mode==MODE_SENDSMS)
			{
				setTitle(getString(R.string.settings_layout_SMS));
				// SMS mode reuses the "File" extra, and onClick returns its text under "File" as
				// well.
				EditValue=extras.getString("File");
				EditHint=getString(R.string.settings_smshint);
			}
			
			AddLabel1(mRlayout,10, EditHint);
			
			AddEdit1(mRlayout,11,EditHint,EditValue,true);
			
			AddSeparator(mRlayout,12);
			
			AddButtonOK(mRlayout,20,Sep1.getId());
		}else
		//Address searching
		if(Mode==MODE_ADDRESS)
		{
			setTitle(getString(R.string.editpoint_menu_address));
			
			// false means no label is built here, so Edit1 gets no BELOW rule and sits at the top
			// of the layout.
			AddEdit1(mRlayout,11,getString(R.string.editpoint_menu_address),"",false);
			
			AddSeparator(mRlayout,12);
			
			RelativeLayout.LayoutParams mRparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			mRparams.addRule(RelativeLayout.BELOW, Sep1.getId());
			mRparams.setMargins(30, 10, 30,10);
			ButtonAddress = new Button(this);
			ButtonAddress.setLayoutParams(mRparams);
			ButtonAddress.setTextColor(getResources().getColor(R.color.TextForeground));
			ButtonAddress.setText(getString(R.string.get_address)); 
			ButtonAddress.setOnClickListener(this);
			ButtonAddress.setTextSize(Settings.TextSize);
			// Id 21 sends clicks on this button to GetAddresses in onClick.
			ButtonAddress.setId(21);
			mRlayout.addView(ButtonAddress);
			//An OK button
			
			AddButtonOK(mRlayout,20,ButtonAddress.getId());
		}else
		if(Mode==MODE_REGISTRATION)
		{
			setTitle(getString(R.string.login_registration));
			String Edit1Hint=getString(R.string.login_email);
			String Edit2Hint=getString(R.string.login_name);
			String Edit3Hint=getString(R.string.login_password);
			
			AddLabel1(mRlayout,10,Edit1Hint);
			
			AddEdit1(mRlayout,11, Edit1Hint, "",true);
			
			AddSeparator(mRlayout,12);
			
			AddLabel2(mRlayout,13, Edit2Hint);			
			
			AddEdit2(mRlayout,14, Edit2Hint, "",true);
			
			AddSeparator2(mRlayout,15);

			
			// The third label, field and separator are built inline because the helpers cover only
			// two fields; ids 16 to 18 continue after 15.
			RelativeLayout.LayoutParams mRparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			mRparams.setMargins(30, 0, 30, 0);
			mRparams.addRule(RelativeLayout.BELOW, Sep2.getId());
			Label3 = new TextView(this);
			Label3.setLayoutParams(mRparams);
			Label3.setTextColor(getResources().getColor(R.color.TextForeground));
			Label3.setTextSize(Settings.TextSize);
			Label3.setText(Edit3Hint);
			Label3.setId(16);
			mRlayout.addView(Label3);
			//Edit3
			RelativeLayout.LayoutParams mRparams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			mRparams1.setMargins(30, 0, 30, 0);
			mRparams1.addRule(RelativeLayout.BELOW, Label3.getId());
			Edit3=new EditText(this);
			Edit3.setLayoutParams(mRparams1);
			Edit3.setTextColor(getResources().getColor(R.color.TextForeground));
			Edit3.setHint(Edit3Hint);
			Edit3.setText("");
			Edit3.setTextSize(Settings.TextSize);
			Edit3.setSingleLine(true);
			Edit3.setId(17);
			// The password field masks its input like the login password.
			Edit3.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
			mRlayout.addView(Edit3);
			//Separator 3
			RelativeLayout.LayoutParams mRparams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, 3);
			mRparams2.addRule(RelativeLayout.BELOW,  Edit3.getId());
			ImageView Sep3 = new ImageView(this);
			Sep3.setLayoutParams(mRparams2);
			Sep3.setBackgroundColor(getResources().getColor(R.color.divColor));
			Sep3.setId (18);
			mRlayout.addView (Sep3);
			
			// OK goes below the third separator, after all three fields.
			AddButtonOK(mRlayout,20,Sep3.getId());
		}else
		if(Mode==MODE_TRACKINGREQUEST)
		{
			setTitle(getString(R.string.track_requestforwatch));
			
			// Single unlabelled field for the email address to watch.
			AddEdit1(mRlayout,11,getString(R.string.login_email),"",false);
			
			AddSeparator(mRlayout,12);
			
			AddButtonOK(mRlayout,20,Sep1.getId());
		}else
		if(Mode==MODE_MESSAGE)
		{
			setTitle(getString(R.string.track_message));
				
			String Edit1Hint=getString(R.string.login_email);

			AddLabel1(mRlayout,10,Edit1Hint);
			
			// The email field is prefilled from the email field value, and the message text goes
			// into the second field.
			AddEdit1(mRlayout,11, Edit1Hint, email, true);
			
			AddSeparator(mRlayout,12);
			
			AddLabel2(mRlayout, 13, getString(R.string.track_message));
			
			AddEdit2(mRlayout,14, getString(R.string.track_message), "",true);
			
			AddSeparator2(mRlayout,15);
			
			AddButtonOK(mRlayout,20,Sep2.getId());
		}else
		if(Mode==MODE_MESSAGE_REPLY)
		{
			setTitle(getString(R.string.track_messagefor)+" "+name);

			// The reply form has an empty label and hint; the recipient's name appears only in the
			// title.
			AddLabel1(mRlayout,10,"");
			
			AddEdit1(mRlayout, 11, "", "", true);
			
			AddSeparator(mRlayout,12);
			
			AddButtonOK(mRlayout,20,Sep1.getId());
		}
	}//EndOfOnCreate##########################################################################################
	
	@Override
	public void onClick(View view) {
		// Dispatches on the view id set at creation: 20 is OK, 21 is the address lookup.
		switch (view.getId()) {
		case 20:
			switch (Mode) {
			// 0 is MODE_NEWROUTE; it shares code with MODE_NEWDATABASE, which differs only in the
			// DB flag. Example: a new database named "A" returns Name="A", DB=1 with result code
			// 8.
			case 0:
			case MODE_NEWDATABASE:
				// Empty input is refused with a toast here and in the registration and message
				// cases; the other cases return whatever was typed, even an empty string.
				if(Edit1.getText().length()>0)
				{
					int dbflag=0;
					if(Mode==MODE_NEWDATABASE) dbflag=1;
					Intent data1 = new Intent();
					data1.putExtra("Name",Edit1.getText().toString());
					data1.putExtra("DB",dbflag);
					setResult(8,data1);
					finish();
				}else
				{				
					Common.toastMessage(getString(R.string.newroute_routenamemissing));
				}
				break;
			// Both rename modes return only the new name, with result code 8.
			case MODE_RENAMEROUTE:
			case MODE_RENAMEDATABASE:
				Intent data2 = new Intent();
				data2.putExtra("Name",Edit1.getText().toString());
				setResult(8,data2);
				finish();
				break;
			case MODE_FILE:
			case MODE_SENDSMS:
				Intent data3 = new Intent();
				data3.putExtra("File",Edit1.getText().toString());
				setResult(8,data3);
				finish();
				break;
			// Returns the free-text address typed in, or the text set by onActivityResult after a
			// lookup.
			case MODE_ADDRESS:
				Intent data4 = new Intent();
				data4.putExtra("address",Edit1.getText().toString());
				setResult(8,data4);
				finish();
				break;
			// Point title returns its own result code 151 and hides the keyboard that onCreate may
			// have forced open; an empty title is returned as it is.
			case MODE_POINTTITLE:
				Intent data41 = new Intent();
				data41.putExtra("title",Edit1.getText().toString());
				setResult(151,data41);
				if(view!=null)
				{
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
				finish();
				break;
			case MODE_LOGIN:
				Intent data5 = new Intent();
				data5.putExtra("LoginName",Edit1.getText().toString());
				data5.putExtra("LoginPassword",Edit2.getText().toString());
				// Login returns both fields as typed with result code 7, without checking for
				// empty values.
				setResult(7,data5);
				finish();
				break;		
			case MODE_KEYWORD:
				Intent data50 = new Intent();
				data50.putExtra("key",Edit1.getText().toString());
				// Keyword search returns the text under "key" with result code 2.
				setResult(2,data50);
				finish();
				break;		
			case MODE_REGISTRATION:
				//OK
				if (Edit1.getText().length()>0&&Edit2.getText().length()>0&&Edit3.getText().length()>0)
				{
					Intent data6 = new Intent();
					data6.putExtra("mail",Edit1.getText().toString());
					data6.putExtra("name",Edit2.getText().toString());
					data6.putExtra("password",Edit3.getText().toString());
					setResult(14,data6);
					finish();
				}else Common.toastMessage(getString(R.string.login_empty));
				break;
			case MODE_TRACKINGREQUEST:
				Intent data7 = new Intent();
				// The tracking request returns the typed email under "WatchName" with result code
				// 10.
				data7.putExtra("WatchName",Edit1.getText().toString());
				setResult(10,data7);
				finish();
				break;
			case MODE_MESSAGE:
				if(Edit1.getText().toString().length()==0||Edit2.getText().toString().length()==0)
				{					Common.toastMessage("empty value");  }
				else
				{
					Intent data8 = new Intent();
					data8.putExtra("to",Edit1.getText().toString());
					data8.putExtra("mess", Edit2.getText().toString());
					setResult(15, data8);
					finish();
				}
				break;
			case MODE_MESSAGE_REPLY:
				if(Edit1.getText().toString().length()==0)
				{
					Common.toastMessage("empty value");
				}else
				{
					Intent data9 = new Intent();
					// The reply goes to the email taken from the extras in onCreate, not to a
					// typed address; both message cases use result code 15.
					data9.putExtra("to",email);
					data9.putExtra("mess", Edit1.getText().toString());
					setResult(15, data9);
					finish();
				}
				break;
			}
		break;
		// Passes the current field text to the lookup; an empty text is rejected inside
		// GetAddresses.
		case 21:GetAddresses(Edit1.getText().toString());
	break;
	}
	}

	
	//--------------------------------------------------------------------------------------------

	private void GetAddresses(String MyAddress)
	{	//select point from map
		// Connectivity is checked before the text, so with no network the connection error shows
		// even for an empty field.
		if(isNetworkAvailable())
		{
			if(MyAddress.length()>0)
			{
				Intent intent_getAddress=new Intent(NewRouteActivity.this,SelectPointActivity.class);
				// The lookup activity gets Mode 23 and the text under "Address"; request code 0 is
				// used, and the answer comes back to onActivityResult.
				intent_getAddress.putExtra("Mode",23);
				intent_getAddress.putExtra("Address",MyAddress);
		        startActivityForResult(intent_getAddress, 0);    
			}else Common.toastMessage(getString(R.string.main_addressunavailable)); 
		}else Common.toastMessage(getString(R.string.app_connectionerr));
	}// onActivityResult############################################################################
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 1 carrying an "Address" extra updates Edit1; any other result leaves
		// the field as it was.
		if(resultCode==1) {
			if(data.hasExtra("Address")){
				Edit1.setText(data.getExtras().getString("Address"));
	}}}//EndOfResultCode###################################################################################
	
	//--------------------------------------------------------------------------------------------
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager 
              = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and the null check turns
        // that into false.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
        	// Back in the name modes sends result 8 with empty Name and Description and the DB
        	// flag, so the caller still gets a result and can see the name is empty.
        	if(Mode==MODE_NEWROUTE||Mode==MODE_RENAMEROUTE||Mode==MODE_RENAMEDATABASE||Mode==MODE_NEWDATABASE) 
        	{
        				int dbflag=0;
						if(Mode==MODE_NEWDATABASE) dbflag=1;
						Intent data1 = new Intent();
						data1.putExtra("Name","");
						data1.putExtra("Description","");
						data1.putExtra("DB",dbflag);
						setResult(8,data1);
						finish();
        	}
        	if(Mode==MODE_LOGIN||Mode==MODE_REGISTRATION||Mode==MODE_TRACKINGREQUEST) 
        	{
        				Intent data1 = new Intent();
						// -1 is the platform's RESULT_OK value, returned here with no extras.
						setResult(-1,data1);
						finish();
        	}
        }

        // Other keys, and back in the remaining modes, fall through to the default handling.
        return super.onKeyDown(keyCode, event);
    }
	
	//--------------------------------------------------------------------------------------------

	
	private void AddLabel1(RelativeLayout mRlayout,int Index,String Hint)
	{
		//Label1: 30pix to the left
		RelativeLayout.LayoutParams mRparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Fixed 30-pixel side margins, the same as the other fields, keep labels and edits lined
		// up.
		mRparams.setMargins(30, 0, 30, 0);
		Label1 = new TextView(this);
		Label1.setLayoutParams(mRparams);
		Label1.setTextColor(getResources().getColor(R.color.TextForeground));
		Label1.setTextSize(Settings.TextSize);
		Label1.setText(Hint); 
		Label1.setId (Index);
		mRlayout.addView(Label1);
	}

	private void AddEdit1(RelativeLayout mRlayout,int Index,String Hint,String Value,boolean BelowLabe1)
	{
		RelativeLayout.LayoutParams mRparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		mRparams.setMargins(30, 0, 30, 0);
		// Reads Label1, so AddLabel1 must have run first whenever the flag is true.
		if(BelowLabe1) mRparams.addRule(RelativeLayout.BELOW, Label1.getId());
		Edit1=new EditText(this);
		Edit1.setLayoutParams(mRparams);
		Edit1.setTextColor(getResources().getColor(R.color.TextForeground));
		Edit1.setHint(Hint);
		Edit1.setText(Value);
		Edit1.setTextSize(Settings.TextSize);
		Edit1.setSingleLine(true);
		Edit1.setId(Index);
		mRlayout.addView(Edit1);
	}

	
	private void AddSeparator(RelativeLayout mRlayout,int Index)
	{
		// Full width and 3 pixels high, so the image view draws a divider line.
		RelativeLayout.LayoutParams mRparams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, 3);
		// Anchors below Edit1, so AddEdit1 must run first.
		mRparams2.addRule(RelativeLayout.BELOW,  Edit1.getId());
		Sep1 = new ImageView(this);
		Sep1.setLayoutParams(mRparams2);
		Sep1.setBackgroundColor(getResources().getColor(R.color.divColor));
		Sep1.setId (Index);
		mRlayout.addView (Sep1);
	}

	
	private void AddLabel2(RelativeLayout mRlayout,int Index, String Hint)
	{
		RelativeLayout.LayoutParams mRparams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		mRparams1.setMargins(30, 0, 30, 0);
		// Label2 starts the second field group below Sep1, so AddSeparator must run first.
		mRparams1.addRule(RelativeLayout.BELOW, Sep1.getId());
		Label2 = new TextView(this);
		Label2.setLayoutParams(mRparams1);
		Label2.setTextColor(getResources().getColor(R.color.TextForeground));
		Label2.setTextSize(Settings.TextSize);
		Label2.setText(Hint);
		Label2.setId(Index);
		mRlayout.addView(Label2);
	}
		
	private void AddEdit2(RelativeLayout mRlayout,int Index, String Hint,String Value,boolean BelowLabe1)
	{		
		RelativeLayout.LayoutParams mRparams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		mRparams1.setMargins(30, 0, 30, 0);
		// The flag parameter is not read; Edit2 always goes below Label2.
		mRparams1.addRule(RelativeLayout.BELOW, Label2.getId());
		Edit2=new EditText(this);
		Edit2.setLayoutParams(mRparams1);
		Edit2.setTextColor(getResources().getColor(R.color.TextForeground));
		Edit2.setHint(Hint);
		Edit2.setText(Value);
		Edit2.setTextSize(Settings.TextSize);
		Edit2.setSingleLine(true);
		Edit2.setId(Index);
		mRlayout.addView(Edit2);
	}
		
	private void AddButtonOK(RelativeLayout mRlayout,int Index, int BelowIndex)
	{		
		RelativeLayout.LayoutParams mRparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// A BelowIndex of 0 or less leaves the button at the top of the layout; every call here
		// passes a positive id.
		if(BelowIndex>0) mRparams.addRule(RelativeLayout.BELOW, BelowIndex);
		mRparams.setMargins(30, 10, 30, 10);
		ButtonOK = new Button(this);
		ButtonOK.setLayoutParams(mRparams);
		ButtonOK.setTextColor(getResources().getColor(R.color.TextForeground));
		ButtonOK.setText(getString(R.string.app_ok));
		ButtonOK.setOnClickListener(this);
		ButtonOK.setId(Index);
		ButtonOK.setTextSize(Settings.TextSize);
		mRlayout.addView(ButtonOK);
	}
	
	private void AddSeparator2(RelativeLayout mRlayout,int Index)
	{
		RelativeLayout.LayoutParams mRparams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, 3);
		// Anchors below Edit2, so AddEdit2 must run first.
		mRparams2.addRule(RelativeLayout.BELOW,  Edit2.getId());
		Sep2 = new ImageView(this);
		Sep2.setLayoutParams(mRparams2);
		Sep2.setBackgroundColor(getResources().getColor(R.color.divColor));
		Sep2.setId (Index);
		mRlayout.addView (Sep2);
	}
}
