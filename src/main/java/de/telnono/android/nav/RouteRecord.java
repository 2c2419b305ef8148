/*
 * Keeps a recorded walking route in five parallel static lists: latitude, longitude, title,
 * description and audio clip name. It tracks distance and time twice, once for the live display
 * and once for the whole recording. SaveRecord writes the points and a text summary into a route
 * folder under external storage. It also moves each point's audio clip there from a temporary
 * folder. AddAddress asks a geocoding web service for the address of one point, and the shared
 * listener writes the reply into that point's title.
 */
package de.telnono.android.nav;

import android.os.Environment;

import cz.vallenix.dotwalkerpro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class RouteRecord {

	private static final String PT_MANUAL = "manual";
	/**
	 * Builds audio clip names from coordinates, keeping up to four decimals, so 14.42076 becomes
	 * "14.4208".
	 */
	private static final NumberFormat nf = new DecimalFormat("##.####");
	private static final NumberFormat nf_kmm = new DecimalFormat("###.###");
	private static final NumberFormat nf_kmh = new DecimalFormat("###.#");

	static boolean Enabled = false;
	static boolean Paused = false;

	/**
	 * The same index refers to the same point in every list, and Init, AddLoc and RemLoc each
	 * touch all five, so the lists stay the same length.
	 */
	static List<Float> Point_Lat = new ArrayList<Float>();
	static List<Float> Point_Lng = new ArrayList<Float>();
	static List<String> Point_Title = new ArrayList<String>();
	static List<String> Point_Desc = new ArrayList<String>();
	static List<String> Point_Record = new ArrayList<String>();

	static String Title = "Point";
	static String RecName = "";

	/**
	 * Distances are in km. PathLen and StartTime drive UpdateValues and are reset by
	 * ResetCounters, while PathLen_Rec and StartTime_Rec feed the SaveRecord summary and are reset
	 * by Init.
	 */
	static double PathLen = 0;
	static double PathLen_Rec = 0;
	static long StartTime;
	static long StartTime_Rec;

	static String strPathLength = "0";
	static String strPathTime = "0";
	static String strPathSpeed = "0";
	/**
	 * These labels are prefixed to the values in the route.txt summary and are empty unless set.
	 */
	static String labelPathSpeed = "";
	static String labelPathLen = "";
	static String labelPathTime = "";
	static String strStartTime = "";

	static String labelStartTime = "";
	static String labelEndTime = "";

	/**
	 * An empty RouteName makes SaveRecord choose a folder name through Common.GetFreeName, and it
	 * is cleared again after each save.
	 */
	static String RouteName = "";

	public static boolean Init() {
		Point_Lat.clear();
		Point_Lng.clear();
		Point_Desc.clear();
		Point_Record.clear();
		Point_Title.clear();
		// Setting -1 makes a geocoding reply that is still pending get discarded instead of
		// retitling a point of the new recording.
		PtAddressIndex = -1;
		PathLen_Rec = 0;
		StartTime_Rec = System.currentTimeMillis();
		Calendar c = Calendar.getInstance();
		strStartTime = DateFormat.getDateTimeInstance().format(c.getTime());

		// Always returns false.
		return false;
	}

	public static void UpdateValues() {
		double AvSpeed = 0;
		long ElapsedTime = System.currentTimeMillis() - StartTime; // mseconds
		// This guard avoids dividing by zero, and the speed is then shown as "0".
		if (ElapsedTime > 0 && PathLen > 0) {
			// Length is in km and time is converted to seconds before dividing. For example, 1.5
			// km over 600000 ms gives 1500 / 600 = 2.5 m/s, times 3.6 = 9 km/h.
			AvSpeed = (PathLen * 1000) / (ElapsedTime / 1000.0); // meter per sec
			AvSpeed = AvSpeed * 3.6;
		}
		strPathTime = Common.GetTimeString(ElapsedTime);
		strPathLength = Common.GetDistanceInfo(PathLen, true, false);
		strPathSpeed = nf_kmh.format(AvSpeed);
	}

	public static void ResetCounters() {
		PathLen = 0;
		StartTime = System.currentTimeMillis();
	}

	@SuppressWarnings("unused")
	static void DeleteRecursive(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				File temp = new File(dir, children[i]);
				if (temp.isDirectory()) {
					DeleteRecursive(temp);
				} else {
					temp.delete();
				}
			}
			dir.delete();
		}
	}

	public static void SaveRecord(String FileName) throws Exception {
		String AudioTempFolder = Environment.getExternalStorageDirectory()
				+ "/DotWalker/_audiorecord";
		if (FileName.length() > 0) {
			RouteName = FileName;
		}
		try {
			// A non-empty FileName argument has already replaced RouteName, so a free name is
			// generated only when neither gave one.
			if (RouteName.length() == 0) {
				RouteName = Common.GetFreeName();
			}
			String Candidate = Environment.getExternalStorageDirectory()
					+ "/DotWalker/" + RouteName;
			File folder_xml = new File(Environment.getExternalStorageDirectory()
					+ "/DotWalker/" + RouteName);
			// RecName always points at the route folder, which is created when missing.
			RecName = Candidate;
			if (!folder_xml.exists()) {
				folder_xml.mkdir();
			}
		} catch (Exception e) {
		}

		try {
			File file = new File(RecName + "/" + "route.dat");
			if (!file.exists()) {
				file.createNewFile();
			}
			if (file.exists()) {
				FileOutputStream fOut = new FileOutputStream(file);
				OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
				int PtSize = Point_Lat.size();
				// Starts at 1, so the first point added after Init is not written to route.dat.
				for (int i = 1; i < PtSize; i++) {
					String PointName = Point_Title.get(i);
					if (PointName.length() == 0) {
						// Untitled points take their list index, so the third stored point (i = 2)
						// is written as "2".
						PointName = Integer.toString(i);
					}
					String Line = "pt;";
					Line = Line + PointName + ";";
					Line = Line + Point_Lat.get(i).toString() + ";";
					Line = Line + Point_Lng.get(i).toString() + ";";
					Line = Line + ";;";

					if (Point_Record.get(i).length() > 0) {
						Line = Line + Point_Record.get(i);

						String AudioFileName = Point_Record.get(i) + ".3gp";
						File AudioFile = new File(AudioTempFolder + "/"
								+ AudioFileName);
						if (AudioFile.exists()) {
							try {
								File to = new File(RecName + "/"
										+ AudioFileName);
								// The renameTo result is ignored, so a clip that fails to move
								// stays in the temporary folder.
								AudioFile.renameTo(to);
							} catch (Exception e) {
							}
						}
					}
					Line = Line + ";";
					if (Line.length() > 0) {
						myOutWriter.append(Line + "\n");
					}
				}
				// FileOutputStream truncates the file, so each save rewrites route.dat completely.
				myOutWriter.close();
				fOut.close();
			}
		} catch (Exception e) {
			throw e;
		}
		Calendar c = Calendar.getInstance();
		String strEndTime = DateFormat.getDateTimeInstance()
				.format(c.getTime());
		long ends = System.currentTimeMillis();
		long elapsed = ends - StartTime_Rec;
		// Same formula as UpdateValues, but using the recording totals.
		double AvSpeed = 0;
		// Only the elapsed time is checked here, and a zero PathLen_Rec still yields 0 km/h.
		if (elapsed > 0) {
			AvSpeed = (PathLen_Rec * 1000) / (elapsed / 1000.0); // meter per sec
		}
		AvSpeed = AvSpeed * 3.6;
		String Mess = labelStartTime + ": " + strStartTime + "\n";
		Mess = Mess + labelEndTime + ": " + strEndTime + "\n";
		Mess = Mess + labelPathLen + " " + nf_kmm.format(PathLen_Rec)
				+ " km " + "\n";
		Mess = Mess + labelPathTime + Common.GetTimeString(elapsed) + "\n";
		Mess = Mess + labelPathSpeed + nf_kmh.format(AvSpeed) + " km/h";

		try {
			File file = new File(RecName + "/" + "route.txt");
			if (!file.exists()) {
				file.createNewFile();
			}
			if (file.exists()) {
				try {
					FileOutputStream fOut = new FileOutputStream(file);
					OutputStreamWriter myOutWriter = new OutputStreamWriter(
							fOut);
					myOutWriter.append(Mess);
					myOutWriter.close();
					fOut.close();
				} catch (IOException e) {
				}
			}
		} catch (Exception e) {
		}
		Settings.RouteTypeSet(-1);
		// Clearing the name means the next save without a name creates a new folder instead of
		// overwriting this one.
		RouteName = "";
	}

	public static boolean ReportAvailable(String DataFile) {
		File file_xml = new File(DataFile);
		// Returns true for any existing path, file or directory.
		return file_xml.exists();

	}

	public static int Size() {
		// Point_Title is used for the count, which is valid because every list has the same
		// length.
		return Point_Title.size();
	};

	public static void AddLoc(double Lat, double Lng, String Desc,
			String Rec, String Title) {
		Point_Title.add(Title);
		Point_Desc.add(Desc);
		Point_Lat.add((float) Lat);
		Point_Lng.add((float) Lng);
		// A Rec containing the path from GetMediaTempName means a fresh clip. It is renamed after
		// the coordinates, such as 50.0755 and 14.4378 giving "50.0755.14.4378", and gets "_1",
		// "_2" and so on if that name is taken.
		if (Rec.contains("temp.3gp")) {
			Rec = nf.format(Lat) + "." + nf.format(Lng);
			String AudioFile = Environment.getExternalStorageDirectory()
					+ "/DotWalker/_audiorecord/temp.3gp";
			File file_Audio = new File(AudioFile);
			if (file_Audio.exists()) {
				String RecBase = Rec;
				File file_AudioTo = new File(Environment
						.getExternalStorageDirectory()
						+ "/DotWalker/_audiorecord/" + Rec + ".3gp");
				for (int n = 1; file_AudioTo.exists(); n++) {
					Rec = RecBase + "_" + n;
					file_AudioTo = new File(Environment.getExternalStorageDirectory()
							+ "/DotWalker/_audiorecord/" + Rec + ".3gp");
				}
				file_Audio.renameTo(file_AudioTo);
				// A failed move clears the clip name. If the temporary file did not exist, though,
				// the coordinate name is kept.
				if (!file_AudioTo.exists()) {
					Rec = "";
				}
			}

		}
		Point_Record.add(Rec);
	}

	public static void RemLoc(int Index) {
		// Manual points can never be removed.
		if (Point_Desc.get(Index).equals(PT_MANUAL)) {
			return;
		}
		Point_Title.remove(Index);
		Point_Lat.remove(Index);
		Point_Lng.remove(Index);
		Point_Desc.remove(Index);
		Point_Record.remove(Index);
		// Keeps a pending address aimed at the same point: removing index 2 while PtAddressIndex
		// is 5 moves it to 4, and removing the target itself discards the reply.
		if (Index < PtAddressIndex) {
			PtAddressIndex--;
		} else if (Index == PtAddressIndex) {
			PtAddressIndex = -1;
		}
	}

	public static void AddLastPointAddress() {
		int LastItem = Point_Lat.size() - 1;
		// An address is fetched only when the setting is on, a point exists and that last point
		// has no title yet.
		if (Settings.RecordAddAddress && LastItem > -1
				&& Point_Title.get(LastItem).length() == 0) {
			AddAddress(LastItem);
		}
	}

	public static String GetMediaTempName() {
		String AudioTempFolder = Environment.getExternalStorageDirectory()
				+ "/DotWalker/_audiorecord";
		File folder_Audio = new File(AudioTempFolder);
		if (!folder_Audio.exists()) {
			// mkdir creates only the last folder level, so the DotWalker folder must already
			// exist.
			folder_Audio.mkdir();
		}
		return AudioTempFolder + "/temp.3gp";
	}

	public static void FlushAudioTempFolder() {
		String AudioTempFolder = Environment.getExternalStorageDirectory()
				+ "/DotWalker/_audiorecord";
		File folder_Audio = new File(AudioTempFolder);
		if (folder_Audio.exists()) {
			String[] children = folder_Audio.list();
			for (int i = 0; i < children.length; i++) {
				// Deletes the clips that SaveRecord did not move, then the folder itself.
				new File(folder_Audio, children[i]).delete();
			}
			folder_Audio.delete();
		}
	}

	static boolean bAsyncTaskBusy = false;
	static int PtAddressIndex;

	public static void AddAddress(int Index) {
		if (Point_Desc.get(Index).equals(PT_MANUAL)) {
			return;
		}
		// Only one lookup runs at a time. The flag is set before the request starts and cleared by
		// either callback.
		if (bAsyncTaskBusy) {
			return;
		}
		// The target index is recorded even when there is no network and no request is sent.
		PtAddressIndex = Index;
		if (Common.NetworkAvailable) {
			// The float coordinates are widened to double before formatting, so 50.1f is sent as
			// 50.099998474121094.
			String url = "http://maps.google.com/maps/api/geocode/json?latlng="
					+ Double.toString(Point_Lat.get(Index)) + ","
					+ Double.toString(Point_Lng.get(Index)) + "&sensor=true";
			url = url + "&language=" + Common.AppContext.getString(R.string.app_lang);
			bAsyncTaskBusy = true;
			CloudService CloudTask = new CloudService(
					Common.AppContext, "pt_address", "",
					onCloudResponseListener);
			CloudTask.execute(url, "200");
		}
	}

	/**
	 * A reply is applied only if it has text and PtAddressIndex still falls inside the lists,
	 * because RemLoc or Init may have changed them while the request was running.
	 */
	protected static CloudService.OnCloudResponseListener onCloudResponseListener = new CloudService.OnCloudResponseListener() {
		@Override
		public void onSuccess(String TaskCode, String message) {
			bAsyncTaskBusy = false;
			String Address = Common.ParseGoogleAddress(message);
			if (Address.length() > 0 && PtAddressIndex >= 0
					&& PtAddressIndex < Point_Title.size()) {
				Point_Title.set(PtAddressIndex, Address);
			}
		}

		@Override
		public void onFailure(String message) {
			bAsyncTaskBusy = false;
		}
	};
}
