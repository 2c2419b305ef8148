/*
 * Lets the user name, record, play, delete and save one compass view of a route point, working
 * directly on the view lists held by XmlPullParsing. onCreate decides from the extras whether the
 * view is new, then fills the name field and ViewRecord from those lists. Button clicks go through
 * onClick to saving, recording, playback or a yes/no dialog. ViewRecord holds the current
 * recording's base name, and UpdateStatus mirrors it into the buttons. SaveView and the delete
 * dialog end in finish, which drops the recording of a new view that was never saved.
 */
package de.telnono.android.nav;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cz.vallenix.dotwalkerpro.R;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Edits view ViewIndex of point PointIndex, or a new view when ViewIndex is 999. Save returns
 * RESULT_OK for an edited view and 3 for a new one; a new view gets its name and record here and
 * its bearing from CompassActivity. Delete returns 2. Recording and deleting a record apply at
 * once to an existing view.
 */
public class CompassEditActivity extends Activity implements View.OnClickListener {
	private EditText textline;
	private Button Button_Play, Button_Record, Button_RecordDelete, Button_Delete, Button_Save;
	private int PointIndex = 0;
	/**
	 * 999 is the fallback when no ViewIndex extra is given; onCreate treats any index at or past
	 * the point's view count as a new view.
	 */
	private int ViewIndex = 999;
	/**
	 * Stays true until a new view is saved; while it is true, record changes stay local and finish
	 * deletes the recording.
	 */
	private boolean bNewView = false;
	/**
	 * ViewRecord is the base name of the view's recording and is empty when it has none;
	 * NewSoundFileName holds the name handed to the recorder until its result arrives.
	 */
	private String ViewRecord = "", NewSoundFileName = "";
	private MediaPlayer mPlayer = null;
	/**
	 * This instance serves only the count and removal calls; the view data itself is read and
	 * written through static members.
	 */
	private XmlPullParsing Views = new XmlPullParsing("");
	/**
	 * Up to four decimals with trailing zeros dropped: with a dot as separator, 50.08701234 gives
	 * 50.087 and 14.4208 stays 14.4208.
	 */
	private static final NumberFormat nf = new DecimalFormat("##.####");
	int REQUEST_CODE = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_compass_edit);

		textline = (EditText) findViewById(R.id.editText_EditViewName);
		textline.setTextSize(Settings.TextSize);
		Button_Play = (Button) findViewById(R.id.button_EditViewPlay);
		Button_Record = (Button) findViewById(R.id.button_EditViewRecord);
		Button_RecordDelete = (Button) findViewById(R.id.button_EditViewRecordDelete);
		Button_Delete = (Button) findViewById(R.id.button_EditViewDelete);
		Button_Save = (Button) findViewById(R.id.button_EditViewSave);
		for (Button button : new Button[] {Button_Play, Button_Record, Button_RecordDelete, Button_Delete, Button_Save}) {
			button.setTextSize(Settings.TextSize);
			button.setOnClickListener(this);
		}

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			PointIndex = extras.getInt("PointIndex");
			ViewIndex = extras.getInt("ViewIndex", 999);
		}
		// For example, a point with 3 views and index 3 or 999 gives a new view.
		bNewView = (ViewIndex >= Views.GetViewsCount(PointIndex));
		if (bNewView) {
			setTitle(getString(R.string.compass_new));
			// The default name numbers the view one past the current count.
			textline.setText(getString(R.string.compassedit_view) + " " + (Views.GetViewsCount(PointIndex) + 1));
			textline.selectAll();
			Button_Delete.setVisibility(View.INVISIBLE);
		}
		else {
			setTitle(getString(R.string.compassedit_viewedit));
			textline.setText(XmlPullParsing.GetViewForPoint(PointIndex, ViewIndex));
			ViewRecord = XmlPullParsing.GetViewRecord(PointIndex, ViewIndex);
		}
		UpdateStatus();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.button_EditViewPlay:
			// With no recording nothing plays; UpdateStatus also hides the button then.
			if (ViewRecord.length() > 0)
				startPlaying(RecordFile(ViewRecord));
			break;
		case R.id.button_EditViewRecord:
			MakeRecord();
			break;
		case R.id.button_EditViewRecordDelete:
			if (ViewRecord.length() > 0)
				ShowDeleteDialog(true);
			else
				Common.toastMessage(getString(R.string.editpoint_norec));
			break;
		case R.id.button_EditViewDelete:
			ShowDeleteDialog(false);
			break;
		case R.id.button_EditViewSave:
			SaveView();
			break;
		}
	}

	private void SaveView() {
		// A name typed across lines is stored as one line.
		String Name = textline.getText().toString().replace("\n", " ");
		if (bNewView) {
			// The bearing is added by CompassActivity on result 3.
			XmlPullParsing.arrayOfViewNames.get(PointIndex).add(Name);
			// Name and record are appended together, so both lists give the new view the same
			// index; Dirty marks the data for saving.
			XmlPullParsing.arrayOfViewRecords.get(PointIndex).add(ViewRecord);
			XmlPullParsing.Dirty = true;
			// Cleared before finish, so finish keeps the recording that now belongs to the saved
			// view.
			bNewView = false;
			setResult(3, new Intent());
		}
		else {
			// Only the name is written here, because an existing view's record was stored as soon
			// as it changed.
			XmlPullParsing.SetViewName(PointIndex, ViewIndex, Name);
			setResult(RESULT_OK, new Intent());
		}
		finish();
	}

	private void ShowDeleteDialog(final boolean bRecordOnly) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_yes_no);
		TextView text = (TextView) dialog.findViewById(R.id.text);
		text.setTextSize(Settings.TextSize);
		if (bRecordOnly)
			text.setText(getString(R.string.editpoint_delrecquery) + "\n" + textline.getText().toString());
		else
			text.setText(getString(R.string.compassedit_layout_del) + "?\n" + textline.getText().toString());
		Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonYes);
		dialogButton.setTextSize(Settings.TextSize);
		// Yes
		dialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// The file goes in both branches, so deleting the whole view also removes its
				// sound.
				DeleteRecordFile(ViewRecord);
				ViewRecord = "";
				if (bRecordOnly) {
					// A new view has no stored record yet, so only the local ViewRecord is
					// cleared.
					if (!bNewView)
						XmlPullParsing.SetViewRecord(PointIndex, ViewIndex, "");
					UpdateStatus();
				}
				else {
					Views.RemoveView(PointIndex, ViewIndex);
					setResult(2, new Intent());
					finish();
				}
			}
		});
		Button dialogButton1 = (Button) dialog.findViewById(R.id.dialogButtonNo);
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

	/**
	 * The file is named after the point's coordinates, like a point's recording, plus the time,
	 * so that each view of the point gets its own file.
	 */
	private void MakeRecord() {
		// For example, a point at 50.0870, 14.4208 gives "50.087.14.4208." followed by the current
		// milliseconds.
		NewSoundFileName = nf.format(XmlPullParsing.Point_Lat.get(PointIndex)) + "." + nf.format(XmlPullParsing.Point_Lng.get(PointIndex))
				+ "." + System.currentTimeMillis();
		Intent intent = new Intent(this, MediaRecordActivity.class);
		// MediaRecordActivity receives the full .3gp path and writes the recording there.
		intent.putExtra("name", RecordFile(NewSoundFileName));
		startActivityForResult(intent, REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 152: MediaRecordActivity has written the file; it replaces the former record.
		if (resultCode == 152 && NewSoundFileName.length() > 0) {
			// The old file is deleted first, so a view keeps only one recording on disk.
			DeleteRecordFile(ViewRecord);
			ViewRecord = NewSoundFileName;
			// An existing view stores the new record at once; a new view keeps it until SaveView.
			if (!bNewView)
				XmlPullParsing.SetViewRecord(PointIndex, ViewIndex, ViewRecord);
			UpdateStatus();
		}
		// Reset after any result, so the name of a cancelled recording is never picked up later.
		NewSoundFileName = "";
	}

	private void UpdateStatus() {
		boolean bRecord = (ViewRecord.length() > 0);
		Button_Play.setVisibility(bRecord ? View.VISIBLE : View.INVISIBLE);
		Button_RecordDelete.setVisibility(bRecord ? View.VISIBLE : View.INVISIBLE);
		Button_Record.setText(getString(bRecord ? R.string.compassedit_layout_newrecord : R.string.compassedit_layout_record));
	}

	private String RecordFile(String Record) {
		// A record "x" becomes the file x.3gp in the audio folder.
		return Common.GetAudioPath() + "/" + Record + ".3gp";
	}

	private void DeleteRecordFile(String Record) {
		// An empty name means there is no recording, so no file is touched.
		if (Record.length() > 0) {
			File file = new File(RecordFile(Record));
			if (file.exists())
				file.delete();
		}
	}

	private void startPlaying(String FileName) {
		// Any earlier player is released first, so only one recording plays at a time.
		stopPlaying();
		mPlayer = new MediaPlayer();
		try {
			mPlayer.setDataSource(FileName);
			mPlayer.prepare();
			mPlayer.start();
		} catch (IOException e) {
		}
	}

	private void stopPlaying() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}

	@Override
	public void finish() {
		// A new view that was never saved takes its recording with it.
		if (bNewView)
			DeleteRecordFile(ViewRecord);
		super.finish();
	}

	@Override
	protected void onDestroy() {
		// Releases the player when the screen goes away, even while it is still playing.
		stopPlaying();
		super.onDestroy();
	}
}
