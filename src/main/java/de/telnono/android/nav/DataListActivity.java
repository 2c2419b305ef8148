package de.telnono.android.nav;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import cz.vallenix.dotwalkerpro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

//---------------------- List of route or database folders, the chosen one returns as "SelData"
public class DataListActivity extends ListActivity
{
	private ArrayList<String> DataList = new ArrayList<String>();
	private String DataFolder = "/DotWalker";
	private boolean IncludeOpened = false;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView( R.layout.activity_open_route );
		
		Bundle extras = getIntent().getExtras();
		if(extras !=null)
		{
			if (extras.containsKey("path"))
				DataFolder = DataFolder + extras.getString("path");
			if (extras.containsKey("title"))
				setTitle(extras.getString("title"));
			IncludeOpened = extras.containsKey("IncludeOpened");
		}
		
		FillList();
	}
	
	private void FillList()
	{
		String DataPath = Environment.getExternalStorageDirectory().getAbsolutePath() + DataFolder;
		
		File f = new File(DataPath);
		if (f.exists() == false)
			f.mkdir();
		
		DataList.clear();
		
		File files[] = f.listFiles();
		if (files != null)
		{
			for (File inFile : files) 
			{
				if (inFile.isDirectory()) 
				{
					String DataName = inFile.getName();
					// Names starting with '_' are system folders and stay hidden.
					if (!DataName.startsWith("_"))
					{
						// The open data is left out unless the caller asks for it: a copy into
						// its file would be lost on the next save of the open data.
						if (IncludeOpened || !inFile.getAbsolutePath().equals(new File(XmlPullParsing.DataFile).getParent()))
							DataList.add(DataName);
					}
				}
			}
		}
		
		Collections.sort(DataList,String.CASE_INSENSITIVE_ORDER);
		
		ListArrayAdapter adapter = new ListArrayAdapter(DataListActivity.this, DataList);
		setListAdapter(adapter);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// SelData is the folder path below external storage, e.g. "/DotWalker/_database/Shops".
		Intent data = new Intent();
		data.putExtra("SelData", DataFolder + "/" + DataList.get(position));
		setResult(3, data);
		finish();
	}
}
