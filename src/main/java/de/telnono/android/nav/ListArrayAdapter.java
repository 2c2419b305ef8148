package de.telnono.android.nav;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cz.vallenix.dotwalkerpro.R;

import java.util.ArrayList;

//***********************************************************************
//List adapter using the ArrayList for content values, one text per row
//***********************************************************************
public class ListArrayAdapter extends ArrayAdapter<String> {
	  private final Context context;
	  private final ArrayList<String> values;

	  public ListArrayAdapter(Context context, ArrayList<String> values) {
	    super(context, R.layout.simplerow, values);
	    this.context = context;
	    this.values = values;
	  }

	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
	    LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
	    // The row layout is a TextView itself; a "\n" in the value gives a second line.
	    TextView textView = (TextView) inflater.inflate(R.layout.simplerow, parent, false);
	    textView.setText(values.get(position));
	    textView.setTextSize(Settings.TextSize);
	    return textView;
	  }
	}
