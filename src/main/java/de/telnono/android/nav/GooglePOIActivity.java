/*
 * Lets the user set up a nearby-places search and then runs it. A single ListView switches between
 * a settings screen, a category list and a radius list, and ShowType decides how clicks and the
 * Back key are handled. The reference point can come from the current position, a stored point
 * passed by index, PointLocationActivity results handled in onActivityResult, or an address
 * geocoded by GeocoderTask. GetGooglePlaces builds a Places nearby-search URL and runs it through
 * MapService. When the reply reports success, onResponseListener opens SearchListActivity with the
 * coordinates that were searched.
 */
package de.telnono.android.nav;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import cz.vallenix.dotwalkerpro.R;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class GooglePOIActivity extends Activity {
	/**
	 * ItemTitle, ItemIndex and ChkList are parallel lists: row i has a title, a command code (or a
	 * radius index), and a style code for ListArrayAdapterOptions; AddCommandOpt keeps them in
	 * step.
	 */
	private ArrayList<String> ItemTitle = new ArrayList<String>();
	private ArrayList<Integer> ItemIndex = new ArrayList<Integer>();
	/**
	 * Categories and CatType are parallel lists of display caption and Places type string; entry 0
	 * is "all" with an empty type.
	 */
	private ArrayList<String> Categories = new ArrayList<String>();
	private ArrayList<String> CatType = new ArrayList<String>();
	private ArrayAdapter<String> listAdapter;
	private ArrayList<Integer> ChkList = new ArrayList<Integer>();
	private String Type = "";
	private String TypeString = "";
	/**
	 * 0 means the settings screen, SHOW_TYPE the category list and SHOW_RADIUS the radius list;
	 * the click handler and onKeyDown branch on this value.
	 */
	private Integer ShowType = 0;
	private Menu menu;
	/**
	 * Radii in metres; ShowRadiusList divides by 1000, so 5000 is shown as the text for 5.0 km.
	 */
	Integer[] dRad_List = { 50, 100, 200, 500, 1000, 2000, 5000, 10000, 20000,
			50000 };
	/**
	 * Filled from string resources in onCreate: index 0 current position, 1 selected point, 2 from
	 * map, 3 from address; onCreate then sets SelectedRefPointSource again.
	 */
	private String[] sRef_List = { "", "", "", "" };
	private String SelectedRefPointSource = sRef_List[0];
	private String SelectedKeyWord = "";
	private Double pLat = 0.0;
	private Double pLng;
	/**
	 * Coordinates of the most recent search, passed on to SearchListActivity.
	 */
	private Double RefLat;
	private Double RefLng;
	private String SelAddress = "";
	private String Category = "";
	/**
	 * Reference point used when the OK row is pressed; starts at Common.Lat/Lng and is overwritten
	 * by each point source.
	 */
	private double RefPointLat = 0;
	private double RefPointLng = 0;
	private final int SHOW_TYPE = 1;
	private final int SHOW_RADIUS = 2;
	private final int SHOW_REFPOINT = 4;
	private final int SHOW_RESULTS = 3;
	private ListView SelectListView;
	/**
	 * True when the intent supplies a non-empty Category; read by onKeyDown.
	 */
	private boolean CatSupplied = false;
	private boolean SelectionMode = false;
	private int PointRef = -1;
	boolean HeadingOK = true;
	/**
	 * When set, a successful geocode starts the search at once instead of returning to the
	 * settings screen.
	 */
	boolean bGetPOIfromAddress = false;
	/**
	 * bReturnLoc and bRefPoint choose which extra ShowPoiList passes to SearchListActivity.
	 */
	boolean bReturnLoc = false;
	boolean bRefPoint = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_google_poi);
		getLayoutInflater().setFactory(Settings.menuFactory);

		RefPointLat = Common.Lat;
		RefPointLng = Common.Lng;

		if (NearestList.moveLat_prev == 0 && NearestList.moveLng_prev == 0)
			HeadingOK = false;
		sRef_List[0] = getString(R.string.ptloc_fromPos);
		sRef_List[1] = getString(R.string.selpoint_navigate_selectedpoint);
		sRef_List[2] = getString(R.string.ptloc_fromMap);
		sRef_List[3] = getString(R.string.ptloc_fromAddress);
		SelectedRefPointSource = sRef_List[0];

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Get values
			if (extras.containsKey("Category")) {
				Category = extras.getString("Category");
				if (Category.length() > 0)
					CatSupplied = true;
			}
			// "Ref" is an index into the stored point lists; its coordinates pass through
			// floatValue, so they keep only float precision, and the origin caption becomes
			// "selected point".
			if (extras.containsKey("Ref")) {
				bRefPoint = true;
				PointRef = extras.getInt("Ref");
				RefPointLat = XmlPullParsing.Point_Lat.get(PointRef)
						.floatValue();
				RefPointLng = XmlPullParsing.Point_Lng.get(PointRef)
						.floatValue();
				SelectedRefPointSource = sRef_List[1];
			}
			if (extras.containsKey("Address")) {
				bGetPOIfromAddress = true;
				SelAddress = extras.getString("Address");
			}
			if (extras.containsKey("ReturnLoc"))
				bReturnLoc = true;
		}

		SelectListView = (ListView) findViewById(R.id.SelectListView);
		SelectListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent,
							final View view, int position, long id) {
						// On the settings screen the position is mapped through ItemIndex to a
						// command code: 1 radius, 2 origin, 3 keyword, 4 category, 5 run search.
						// The category and radius screens use the position directly.
						switch (ShowType) {
						case 0:
							switch (ItemIndex.get(position)) {
							case 1:
								ShowRadiusList();
								break;
							case 2:
								GetPointLocation();
								break;
							case 3:
								GetKeyWord();
								break;
							case 4:
								ShowCategoriesList();
								break;
							case 5:
								GetGooglePlaces(RefPointLat, RefPointLng);
								break;
							}
							break;
						case SHOW_TYPE:
							// Valid because the category screen shows Categories in order, so
							// position i matches CatType i.
							Type = CatType.get(position);
							TypeString = Categories.get(position);
							ShowSettings();
							break;
						case SHOW_RADIUS:
							// Stores the index (0 to 9) into dRad_List, not the radius in metres.
							Settings.GooglePointsRadiusIndex = ItemIndex
									.get(position);
							ShowSettings();
							break;
						}
					};
				});

		// Each row is a display caption plus a Places type string; several types are joined with
		// "|".
		String[][] CatData = new String[][] {
				new String[] { getString(R.string.osm_amenity_restaurant),
						"restaurant|bar" },
				new String[] { getString(R.string.osm_amenity_fastfood),
						"food|bakery" },
				new String[] { getString(R.string.osm_amenity_cafe), "cafe" },
				new String[] { getString(R.string.osm_amenity_supermarket),
						"store|grocery_or_supermarket" },
				new String[] { getString(R.string.osm_amenity_hospital),
						"hospital" },
				new String[] { getString(R.string.osm_amenity_doctors),
						"doctor" },
				new String[] { getString(R.string.osm_amenity_pharmacy),
						"pharmacy" },
				new String[] { getString(R.string.osm_tram_stop),
						"subway_station|train_station" },
				new String[] { getString(R.string.osm_bus_stop),
						"bus_station" },
				new String[] { getString(R.string.osm_amenity_taxi),
						"taxi_stand" },
				new String[] { getString(R.string.osm_amenity_police),
						"police" },
				new String[] { getString(R.string.osm_amenity_post_office),
						"post_office" },
				new String[] { getString(R.string.osm_amenity_bank), "bank" },
				new String[] { getString(R.string.osm_amenity_atm), "atm" },
				new String[] { getString(R.string.osm_amenity_fuel),
						"gas_station" },
				new String[] { getString(R.string.osm_amenity_place_of_worship),
						"church|synagogue|hindu_temple|mosque|place_of_worship" } };

		// sort list by Caption
		Arrays.sort(CatData, new Comparator<String[]>() {
			// Whole rows are sorted, so each caption stays paired with its type, and the order
			// follows the localized captions.
			@Override
			public int compare(String[] entry1, String[] entry2) {
				final String Caption1 = entry1[0];
				final String Caption2 = entry2[0];
				return Caption1.compareToIgnoreCase(Caption2);
			}
		});

		// Added after sorting so "all" always stays first; its empty type leaves the types
		// parameter out of the URL.
		Categories.add(getString(R.string.osm_amenity_all));
		CatType.add("");
		for (String[] s : CatData) {
			Categories.add(s[0]);
			CatType.add(s[1]);
		}

		TypeString = Categories.get(0);
		Type = "";
		boolean bFound = false;
		// The supplied Category must equal a caption exactly; on a match the search runs at once
		// from Common.Lat/Lng and the settings screen is never shown.
		if (Category.length() > 0) {
			for (int i = 0; i < Categories.size(); i++) {
				if (Categories.get(i).contentEquals(Category)) {
					bFound = true;
					Type = CatType.get(i);
					TypeString = Categories.get(i);
					GetGooglePlaces(Common.Lat, Common.Lng);
					break;
				}
			}
		}

		if (!bFound)
			ShowSettings();
		// Geocoding runs in the background; because bGetPOIfromAddress is set, its result starts
		// the search directly.
		if (bGetPOIfromAddress && SelAddress.length() > 0)
			new GeocoderTask().execute((Void) null);
	};

	/**
	 * Rebuilds the settings rows with command codes that match the click switch; style -1 hides
	 * the checkbox and 20 draws the OK row as a push button. Menu items are touched only once
	 * onCreateOptionsMenu has stored the menu.
	 */
	private void ShowSettings() {
		ShowType = 0;
		ClearAdapterOpt();
		setTitle(getString(R.string.app_google_places));
		AddCommandOpt(getString(R.string.selpoint_navigate_origin) + ": \n"
				+ SelectedRefPointSource, 2, -1);
		AddCommandOpt(getString(R.string.poi_category) + ": \n" + TypeString, 4,
				-1);
		AddCommandOpt(getString(R.string.poi_keyword) + ": \n"
				+ SelectedKeyWord, 3, -1);
		AddCommandOpt(getString(R.string.app_ok), 5, 20);
		SetAdapterOpt();
		if (menu != null) {
			MenuItem item_up = menu.findItem(R.id.item_poi_selection);
			item_up.setVisible(false);
			menu.findItem(R.id.item_poi_saveselected).setVisible(false);
			menu.findItem(R.id.item_poi_selectall).setVisible(false);
		}
	}

	private void AddCommandOpt(String Title, int CmdIndex, int Check) {
		ItemTitle.add(Title);
		ItemIndex.add(CmdIndex);
		ChkList.add(Check);
	}

	/**
	 * The adapter is handed the lists themselves, so ClearAdapterOpt and AddCommandOpt must run
	 * before this call to show the new rows.
	 */
	private void SetAdapterOpt() {
		// differentiate between check box state
		listAdapter = new ListArrayAdapterOptions(this, ItemTitle, ChkList);
		SelectListView.setAdapter(listAdapter); // Assign adapter to ListView
	}

	private void ClearAdapterOpt() {
		ItemTitle.clear();
		ItemIndex.clear();
		ChkList.clear();
	}

	private void ShowCategoriesList() { // ******************* show categories
		// to select
		ShowType = SHOW_TYPE;
		setTitle(getString(R.string.poi_category));
		ListArrayAdapter listAdapter = new ListArrayAdapter(this, Categories);
		SelectListView.setAdapter(listAdapter);
		if (menu != null) {
			MenuItem item_up = menu.findItem(R.id.item_poi_selection);
			item_up.setVisible(false);
			menu.findItem(R.id.item_poi_saveselected).setVisible(false);
			menu.findItem(R.id.item_poi_selectall).setVisible(false);
		}
	}

	/**
	 * ItemIndex receives 0..9 here, which the SHOW_RADIUS click branch stores as the radius index.
	 */
	private void ShowRadiusList() { // ***************** show radius values to
		// select
		ShowType = SHOW_RADIUS;
		ItemTitle.clear();
		ItemIndex.clear();
		setTitle(getString(R.string.app_open_street_radius));

		for (int i = 0; i < 10; i++) {
			double Dist = (double) dRad_List[i] / 1000;
			ItemTitle.add(Common.GetDistanceInfo(Dist, true, false));
			ItemIndex.add(i);
		}

		ListArrayAdapter listAdapter = new ListArrayAdapter(this, ItemTitle);
		SelectListView.setAdapter(listAdapter);
	}

	/**
	 * The keyword comes back in onActivityResult with result code 2 and extra "key".
	 */
	private void GetKeyWord() {
		Intent intent = new Intent(this, NewRouteActivity.class);
		intent.putExtra("Mode", 11);
		startActivityForResult(intent, 0);
	}

	/**
	 * Coordinates are sent as strings. The replies arrive as result code 9 (Lat/Lng), 8 (address)
	 * or 6 (stored point index).
	 */
	private void GetPointLocation() {
		Intent PointLocationIntent = new Intent(this, PointLocationActivity.class);
		PointLocationIntent.putExtra("Mode", 1);
		PointLocationIntent
				.putExtra("Lat", Double.toString(XmlPullParsing.currentLat));
		PointLocationIntent
				.putExtra("Lng", Double.toString(XmlPullParsing.currentLng));
		PointLocationIntent.putExtra("title",
				getString(R.string.selpoint_navigate_origin));
		PointLocationIntent.putExtra("clientid", "poi");
		startActivityForResult(PointLocationIntent, 1);
	}

	/**
	 * Only one mode extra is sent, in priority order ReturnLoc, then RefPoint, then poi.
	 */
	private void ShowPoiList() {
		Intent SearchListIntent = new Intent(this, SearchListActivity.class);
		SearchListIntent.putExtra("Title", TypeString);
		SearchListIntent.putExtra("RefLat", RefLat);
		SearchListIntent.putExtra("RefLng", RefLng);
		if (bReturnLoc)
			SearchListIntent.putExtra("ReturnLoc", bReturnLoc);
		else if (bRefPoint)
			SearchListIntent.putExtra("RefPoint", bRefPoint);
		else
			SearchListIntent.putExtra("poi", true);

		startActivityForResult(SearchListIntent, 1);
	}

	private void GetGooglePlaces(Double lat, Double lng) {
		// Both coordinates at zero are treated as having no position fix, so no request is sent.
		if (lat == 0 && lng == 0) {
			Common.toastMessage(getString(R.string.app_no_location));
			return;
		}
		RefLat = lat;
		RefLng = lng;

		// Example result:
		// location=50.1,8.6&rankby=distance&types=cafe&keyword=...&sensor=true&language=...&key=...
		StringBuilder sb = new StringBuilder(
				"https://maps.googleapis.com/maps"
						+ "/api/place/nearbysearch/json?");
		sb.append("location=" + lat + "," + lng);
		sb.append("&rankby=distance");
		if (Type.length() > 0) {
			sb.append("&types=" + Type);
		}
		// The keyword is URL-encoded as UTF-8, so "fish & chips" becomes "fish+%26+chips"; if
		// encoding throws, Key stays empty and the parameter is left out.
		if (SelectedKeyWord.length() > 0) {
			String Key = "";
			try {
				Key = URLEncoder.encode(SelectedKeyWord, "UTF-8");
			} catch (IOException e) {
			}
			if (Key.length() > 0) {
				sb.append("&keyword=" + Key);
			}
		}
		sb.append("&sensor=true");
		sb.append("&language=" + getString(R.string.app_lang));
		sb.append("&key=YOUR_GOOGLE_PLACES_API_KEY");

		// log the request without the API key
		Log.e("url", sb.toString().replaceAll("&key=[^&]*", "&key=***"));
		// The response is delivered to onResponseListener.
		MapService PoiTask = new MapService(this, "GooglePOI",
				onResponseListener);
		PoiTask.execute(sb.toString(), "200");
	}

	/**
	 * Shared by MapService and the DataService copy task; the message text picks the branch. "OK"
	 * is tested first, so a message that contains both words opens the list without the toast.
	 */
	protected MapService.OnResponseListener onResponseListener = new MapService.OnResponseListener() {

		@Override
		public void onSuccess(String message) {
			if (message.contains("OK"))
				ShowPoiList();
			else if (message.contains("copysel")) {
				ShowPoiList();
				Common.toastMessage("copy done");
			} else
				Common.toastMessage(getString(R.string.app_searchend));
		}

		@Override
		public void onFailure(String message) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					GooglePOIActivity.this);
			// add a button
			builder.setPositiveButton(getString(R.string.app_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						} // onClick
					});
			builder.setMessage("Failure. Message: " + message);
			builder.show();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("POI.ret", Integer.toString(resultCode));
		if (resultCode == 3 && data.hasExtra("SelData")) { // copy route.dat
			String SelData = data.getExtras().getString("SelData");
			// Path is the external storage root plus SelData plus "/route.dat"; CopyToDest must be
			// set before DataService runs, and completion arrives as "copysel" in onSuccess.
			File f = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath() + SelData + "/route.dat");
			if (!f.exists()) {
				Common.toastMessage("Cannot find route.dat");
				return;
			}
			XmlPullParsing.CopyToDest = SelData;
			DataService SaveDataTask = new DataService("copysel",
					onResponseListener);
			SaveDataTask.execute();
		}
		// Code 9: a point chosen in PointLocationActivity becomes the reference, labelled with the
		// caption it sends back.
		if (resultCode == 9 && data.hasExtra("Lat")) {
			pLat = Double.parseDouble(data.getExtras().getString("Lat"));
			pLng = Double.parseDouble(data.getExtras().getString("Lng"));
			SelectedRefPointSource = data.getExtras().getString(
					"SourceDescription");
			RefPointLat = pLat;
			RefPointLng = pLng;
			ShowSettings();
		}
		if (resultCode == 2 && data.hasExtra("key")) {
			SelectedKeyWord = data.getExtras().getString("key");
			ShowSettings();
		}

		// Code 6: "Sel" is an index into the stored point lists.
		if (resultCode == 6 && data.hasExtra("Sel")) {
			int SelPoint = data.getExtras().getInt("Sel");
			pLat = Double.parseDouble(XmlPullParsing.Point_Lat.get(SelPoint)
					.toString());
			pLng = Double.parseDouble(XmlPullParsing.Point_Lng.get(SelPoint)
					.toString());
			RefPointLat = pLat;
			RefPointLng = pLng;
			SelectedRefPointSource = sRef_List[1];
			ShowSettings();
		}

		// Code 8: the address is geocoded only when Common.NetworkAvailable is set.
		if (resultCode == 8 && data.hasExtra("address")) { // from map or
															// address
			SelAddress = data.getExtras().getString("address");
			if (SelAddress.length() != 0) {
				if (!Common.NetworkAvailable)
					Toast.makeText(this, getString(R.string.ptloc_err_connection),
							Toast.LENGTH_LONG).show();
				else
					new GeocoderTask().execute((Void) null);
			} else
				Toast.makeText(this, getString(R.string.ptloc_err_address),
						Toast.LENGTH_LONG).show();
		}

		// Code 70 passes the child's result up to this activity's caller and closes.
		if (resultCode == 70) {
			if (data.hasExtra("NavigFile")) {
				String NavFile = data.getExtras().getString("NavigFile");
				data.putExtra("NavigFile", NavFile);
			}
			setResult(resultCode, data);
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (ShowType == SHOW_RESULTS && !CatSupplied) {
				ShowSettings();
				return ret;
			}
			if (ShowType == SHOW_REFPOINT || ShowType == SHOW_TYPE
					|| ShowType == SHOW_RADIUS) {
				ShowSettings();
				return ret;
			}
			finish();
		}
		ret = super.onKeyDown(keyCode, event);
		return ret;
	}

	/**
	 * Geocodes SelAddress off the UI thread using the first match. RetVal is 1 when found, 2 when
	 * there is no match and 3 on any exception; onPostExecute reads it on the UI thread.
	 */
	private class GeocoderTask extends AsyncTask<Void, Void, Void> {
		private double Lat = 0;
		private double Lng = 0;
		private int RetVal = 0;

		protected Void doInBackground(Void... params) {
			Geocoder geocoder = new Geocoder(GooglePOIActivity.this, Locale.ENGLISH);
			try {
				List<Address> addresses = geocoder.getFromLocationName(
						SelAddress, 1);
				if (addresses != null && !addresses.isEmpty()) {
					Address address = addresses.get(0);
					Lat = address.getLatitude();
					Lng = address.getLongitude();
					RetVal = 1;
				} else
					RetVal = 2; // address not found
			} catch (Exception e) {
				RetVal = 3;
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			if (RetVal == 3)
				Toast.makeText(GooglePOIActivity.this,
						getString(R.string.ptloc_err_geocoder), Toast.LENGTH_LONG)
						.show();
			else if (RetVal == 2)
				Toast.makeText(GooglePOIActivity.this,
						getString(R.string.ptloc_err_address), Toast.LENGTH_LONG)
						.show();
			else {
				// On success the address becomes the reference point with the "from address"
				// caption.
				RefPointLat = Lat;
				RefPointLng = Lng;
				SelectedRefPointSource = sRef_List[3];
				if (bGetPOIfromAddress)
					GetGooglePlaces(RefPointLat, RefPointLng);
				else
					ShowSettings();
			}
		}
	}
}
