/*
 * Renders a list of strings with a row layout picked per position from the parallel style list.
 * Codes below 10 give a checkbox row: -1 hidden, 1 checked, any other value unchecked. Codes 10
 * and 11 give a radio row (11 selected), 20 a push button, 30 a row with a menu button, and any
 * other value plain text. A new row is inflated on every call, and every row's text size comes
 * from Settings.TextSize.
 */
package de.telnono.android.nav;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.vallenix.dotwalkerpro.R;

import java.util.ArrayList;

//**********************************************************************
//List adapter using the ArrayList for content values, 
//ArrayList is managed using the adapter functions
//**********************************************************************
public class ListArrayAdapterOptions extends ArrayAdapter<String> {
	  private final Context context; 
	  private final ArrayList<String> values;
	  /**
	   * Must be index-aligned with values and at least as long, since getView reads
	   * style.get(position).
	   */
	  private final ArrayList<Integer> style;

	  public ListArrayAdapterOptions(Context context, ArrayList<String> values, ArrayList<Integer> style) {
	    super(context, R.layout.row, values);
	    this.context = context;
	    this.values = values;
	    this.style = style;
	  }

	  @SuppressLint("NewApi") @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
	    LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
	    View rowView;
	    // -1 also falls in this branch because it is below 10; 0 gives a visible, unchecked box.
	    if (style.get(position)<10) { // check box
	    	rowView = inflater.inflate(R.layout.row_command_check, parent, false);
		    TextView textView = (TextView) rowView.findViewById(R.id.rowtext);
		    textView.setText(values.get(position));
		    textView.setTextSize(Settings.TextSize);
		    CheckBox checkBox = (CheckBox) rowView.findViewById(R.id.CheckBox01);
		    if (style.get(position)==-1) // invisible checkbox
		    	checkBox.setVisibility(View.INVISIBLE); 
		    else {
		    	// The text is only constrained to the left of the checkbox when the box is
		    	// visible.
		    	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)textView.getLayoutParams();
		    	params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		    	params.addRule(RelativeLayout.LEFT_OF,R.id.CheckBox01);
		    	textView.setLayoutParams(params);
		    	if (style.get(position)==1) // check box with check mark
		    		checkBox.setChecked(true);
		    } //else
	    } //if (style.get(position)<10)
	    else if (style.get(position)==10 || style.get(position)==11) { // radio button
	    	rowView = inflater.inflate(R.layout.row_command_radio, parent, false);
	    	TextView textView = (TextView) rowView.findViewById(R.id.rowtext);
	    	textView.setText(values.get(position));
	    	textView.setTextSize(Settings.TextSize);
	    	RadioButton radioButton = (RadioButton) rowView.findViewById(R.id.RadioButton01);
	    	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)textView.getLayoutParams();
	    	params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	    	params.addRule(RelativeLayout.LEFT_OF,R.id.RadioButton01);
	    	textView.setLayoutParams(params);
	    	if (style.get(position)==11) // selected radio button
	    		radioButton.setChecked(true);	    	
	    } //if (style.get(position)==10)
	    else if (style.get(position)==20) { // push button	    	
	    	// The title is placed on the button itself, with no separate text view.
	    	rowView = inflater.inflate(R.layout.row_command_button, parent, false);
	    	Button PushButton = (Button) rowView.findViewById(R.id.button_Action);
		    PushButton.setText(values.get(position));
		    PushButton.setTextSize(Settings.TextSize);
	    } //if (style.get(position)==20)
	    else if (style.get(position)==30) { // menu with button sign
	    	rowView = inflater.inflate(R.layout.row_command_menu, parent, false);
	    	TextView textView = (TextView) rowView.findViewById(R.id.rowtext);
	    	textView.setText(values.get(position));
	    	textView.setTextSize(Settings.TextSize);
	    	Button MenuButton  = (Button) rowView.findViewById(R.id.MenuButton);
	    	MenuButton.setBackgroundResource(R.drawable.menu);
	    	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)textView.getLayoutParams();
	    	params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	    	params.addRule(RelativeLayout.LEFT_OF,R.id.MenuButton);
	    	textView.setLayoutParams(params);
	    } //if (style.get(position)==30)
	    else {
	    	// Reached for codes not handled above, such as 12, 25 or 40.
	    	rowView = inflater.inflate(R.layout.row_command, parent, false); // no check box
	    	TextView textView = (TextView) rowView.findViewById(R.id.rowtext);
	    	textView.setText(values.get(position));
	    	textView.setTextSize(Settings.TextSize);
	    }
	    
	    return rowView;
	  }
	}
