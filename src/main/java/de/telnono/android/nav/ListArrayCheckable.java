/*
 * Renders each string as a checkbox row whose label is the value and whose checked state is
 * states.get(position), so states must be index-aligned with values and at least as long. getView
 * only reads states; nothing here writes a toggled state back.
 */
package de.telnono.android.nav;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import cz.vallenix.dotwalkerpro.R;

import java.util.ArrayList;

//***********************************************************************
//List adapter using the ArrayList for content values and check box
//***********************************************************************
public class ListArrayCheckable extends ArrayAdapter<String> {
	  private Context context;
	  private ArrayList<String> values;
	  private ArrayList<Boolean> states;

	  public ListArrayCheckable(Context context, ArrayList<String> values, ArrayList<Boolean> states) {
	    super(context, R.layout.row, values);
	    this.context = context;
	    this.values = values;
	    this.states = states;
	  }

	  @SuppressLint("NewApi") @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
	    LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
	    // A new row is inflated on every call; convertView is ignored.
	    View rowView = inflater.inflate(R.layout.row_checklist, parent, false);
	    CheckBox checkBox = (CheckBox) rowView.findViewById(R.id.CheckBox01);
	    checkBox.setChecked(states.get(position));
	    checkBox.setTextSize(Settings.TextSize);
	    checkBox.setText(values.get(position));
	    return rowView;
	  }
	}
