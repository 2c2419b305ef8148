/*
 * Robolectric tests of the map features, driven through the app's screens: the point and route
 * maps, the OpenStreetMap download, the map layers, the map tiles and the tile file names. Most
 * tests open a route with startOn, set a position with fix and let the app idle so the position is
 * used. They then open a row of the main Map menu through mapRow. The checks read the map's
 * markers, the spoken text, files under storage() and the static state of XmlPullParsing.
 */
package de.telnono.android.nav;

import static de.telnono.android.nav.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import cz.vallenix.dotwalkerpro.R;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
	/**
	 * Three points in route-file form: type, title, latitude, longitude, description and empty
	 * fields. Pharmacy is 0.002° north of Bakery, about 220 m, and Post office is 0.004° east of
	 * it.
	 */
	static final String SHOPS = "pt;Bakery;50.1250;14.4250;Fresh bread;;;\npt;Pharmacy;50.1270;14.4250;Open late;;;\npt;Post office;50.1250;14.4290;Stamps;;;\n";

	static void touch(Activity a, int action, float x, float y) {
		// Down time and event time are the same instant. Dispatching through the activity lets the
		// event reach the map view as a real touch would.
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/** Titles of the markers on the map, sorted. */
	static String markers(MapView map) {
		java.util.List<String> titles = new java.util.ArrayList<String>();
		// Only MyItemizedOverlay layers are read. Sorting makes the result independent of overlay
		// order, so an untitled marker sorts first and the joined string then starts with "|".
		for (Overlay o : map.getOverlays())
			if (o instanceof MyItemizedOverlay)
				for (int i = 0; i < ((MyItemizedOverlay) o).size(); i++)
					titles.add(((MyItemizedOverlay) o).getItem(i).getTitle());
		java.util.Collections.sort(titles);
		return String.join("|", titles);
	}

	/** The app near the Pharmacy; main menu Map and the row: the map screen it starts. */
	static MapActivity map(int row) throws Exception {
		// 50.1262,14.4251 lies 0.0008° south of Pharmacy and 0.0012° north of Bakery, so Pharmacy
		// is the nearest point.
		MainActivity a = startOn("Shops", false, SHOPS);
		fix(50.1262, 14.4251);
		// Lets the app process the position before the Map menu is opened.
		idle(1500);
		mapRow(a, row, false);
		MapActivity m = next(a, MapActivity.class);
		idle(1500);
		return m;
	}

	@Test
	public void pointMapMarksTargetAndSpeaksAddressesPanAndZoom() throws Exception {
		MapActivity m = map(0); // show point on the map
		MapView map = (MapView) m.findViewById(R.id.mapview);
		// Row 0 shows only the current position and the selected point, which is Pharmacy because
		// it is nearest.
		assertEquals("Current position|Pharmacy", markers(map));
		assertEquals("Mill Street 4, 180 00 Brookfield", m.getTitle());
		assertEquals("Mill Street 4, 180 00 Brookfield", lastSpoken());

		// Item 2 switches announcing on, and the title then names the mode.
		menu(m, 2); // announce on
		assertEquals("Address", m.getTitle());
		// Down and up at the same spot count as a tap. The app speaks the address of the tapped
		// place and adds a marker with an empty title.
		touch(m, MotionEvent.ACTION_DOWN, 200, 300);
		touch(m, MotionEvent.ACTION_UP, 200, 300);
		idle(1500);
		assertEquals("Market Square 9, 180 00 Brookfield", lastSpoken());
		assertEquals("|Current position|Pharmacy", markers(map)); // + the tapped place's marker

		// A drag of 100 px to the left moves the view east, so the spoken distance carries the
		// direction east.
		touch(m, MotionEvent.ACTION_DOWN, 200, 300);
		touch(m, MotionEvent.ACTION_MOVE, 150, 300);
		touch(m, MotionEvent.ACTION_MOVE, 100, 300);
		touch(m, MotionEvent.ACTION_UP, 100, 300);
		idle(200);
		assertTrue(lastSpoken(), lastSpoken().matches("\\d+ m east"));

		// Zooming in while the finger is still down. After one zoom-in the level is 16, and the
		// spoken text has two distances.
		touch(m, MotionEvent.ACTION_DOWN, 200, 300);
		HostZoomButtons.zoomIn();
		idle(1000);
		touch(m, MotionEvent.ACTION_UP, 200, 300);
		assertEquals(16, map.getZoomLevel());
		assertTrue(lastSpoken(), lastSpoken().matches("\\d+ m \\d+ m"));
	}

	@Test
	public void routeMapNumbersThePointsAndHidesThemFromItsMenu() throws Exception {
		MapActivity m = map(1); // show route
		MapView map = (MapView) m.findViewById(R.id.mapview);
		// On the route map each point's title is prefixed with its position in the route.
		assertEquals("1.Bakery|2.Pharmacy|3.Post office|Current position", markers(map));
		// Item 0 turns the points off, which leaves only the position marker.
		menu(m, 0); // points off
		assertEquals("Current position", markers(map));
	}

	/** Main menu Map, OpenStreetMap: the download screen that MainActivity starts. */
	static OpenStreetActivity osm(MainActivity a) {
		// Row 2 of the Map menu opens the download screen.
		mapRow(a, 2, false);
		return next(a, OpenStreetActivity.class);
	}

	@Test
	public void osmDownloadAroundPositionMakesNewDatabaseThenAddsToIt() throws Exception {
		MainActivity a = startOn("Shops", false, SHOPS);
		fix(50.1250, 14.4250);
		idle(1500);
		OpenStreetActivity o = osm(a);
		// The default settings are a 50 m radius around the position and a new database. Result
		// code 71 marks a finished download.
		click(o, 3); // download, 50 m around the position, new database
		idle(3000);
		assertEquals(71, shadowOf(o).getResultCode());
		back(o);
		idle(3000);
		String dat = new String(Files.readAllBytes(new File(storage(), "DotWalker/_database/OSM map/route.dat").toPath()), "UTF-8");
		assertTrue(dat, dat.contains("pt;Restaurant, Golden Lion, Market Square 3;50.12510;14.42530;"));
		assertTrue(dat, dat.contains("pt.transport;Bus stop, Market Square;50.12490;14.42460;"));
		// Corner Bakery is 170 m away, which is outside the 50 m radius.
		assertFalse(dat, dat.contains("Corner Bakery")); // 170 m away
		assertEquals("OSM map", XmlPullParsing.CurrentRoute);
		assertTrue(XmlPullParsing.IsDatabase);
		// Three points inside 50 m were written and loaded as the current database "OSM map".
		assertEquals(3, XmlPullParsing.GetSize());
		assertTrue(mainSpoken().contains("Loading…"));

		o = osm(a);
		// Second run: radius set to 200 m, and the target switched from a new database to adding
		// into the current one.
		click(o, 0); // radius
		click(o, 2); // 200 m
		click(o, 2); // save to
		click(o, 1); // add
		click(o, 3); // download
		idle(3000);
		back(o);
		assertEquals("OSM map", XmlPullParsing.CurrentRoute);
		assertTrue(XmlPullParsing.Point_Titles.toString(), XmlPullParsing.Point_Titles.contains("Bakery, Corner Bakery"));
		// Adding leaves the loaded route changed in memory, so it is marked Dirty. The toast
		// counts only the points beyond the first three.
		assertTrue(XmlPullParsing.Dirty);
		assertEquals(XmlPullParsing.GetSize() - 3 + " points added", toast());
		assertTrue(XmlPullParsing.GetSize() > 3);
	}

	@Test
	public void mapLayerOffHidesItsPointsAndIsKept() throws Exception {
		// Three points: one of class residence, one of class transport and one with no class.
		MainActivity a = startOn("Town", true, "pt.residence;Corner Bakery;50.1245;14.4266;;;;\npt.transport;Bus stop;50.1249;14.4246;;;;\npt;Fountain;50.1251;14.4250;;;;\n");
		fix(50.1250, 14.4250);
		idle(1500);
		mapRow(a, 3, false); // map layers
		SelectPointActivity layers = next(a, SelectPointActivity.class);
		assertEquals(19, layers.getIntent().getIntExtra("Mode", 0));
		// Before the change, the point classes shown are "*" for points without a class, plus
		// residence and intersection. So the transport point is hidden and Town shows 2 points.
		assertEquals("* residence intersection", Settings.MapClass);
		assertEquals("Town(2)", text(a, R.id.textView_PointDescription).split("-")[0]);
		// Row 2 switches buildings off, which removes residence from the shown classes.
		click(layers, 2); // buildings off
		assertTrue(spoken().contains("Buildings: No"));
		backKey(layers);
		assertEquals(16, shadowOf(layers).getResultCode());
		back(layers);
		// Only the third slot, the point without a class, is enabled now.
		assertEquals("[0, 0, 2]", XmlPullParsing.Point_Enabled.toString()); // only the point without a class
		assertEquals("Town(1)", text(a, R.id.textView_PointDescription).split("-")[0]);
		// The settings file of the current scope stores the reduced class list, so the choice is
		// kept.
		String set = new String(Files.readAllBytes(new File(Settings.DataNameFromScope(Settings.CurrentScope)).toPath()), "UTF-8");
		assertTrue(set, set.contains(";* intersection;"));
	}

	/** Main menu Map, the row at the position; Back and the result go to MainActivity. */
	static void mapRow(MainActivity a, int position, boolean backKey) {
		// Item 2 of the main menu is the Map menu. Rows that toggle a setting leave the menu open,
		// so backKey closes it first; back then hands the result to MainActivity.
		SelectPointActivity sp = menu(a, 2, SelectPointActivity.class);
		click(sp, position);
		if (backKey)
			backKey(sp);
		back(sp);
	}

	@Test
	public void tilesOnDownloadsTileOfPositionSearchFindsPointAndTilesAreDeleted() throws Exception {
		MainActivity a = startOn("Shops", false, SHOPS);
		fix(50.1250, 14.4250);
		idle(1500);
		File tiles = new File(storage(), "DotWalker/_map_tiles");
		// Row 4 turns tiles on. The tile of 50.1250,14.4250 is named _5012_1442 and becomes the
		// current route.
		mapRow(a, 4, true); // map tiles on
		idle(4000);
		assertEquals("_map_tiles/_5012_1442", XmlPullParsing.CurrentRoute);
		assertTrue(XmlPullParsing.Point_Titles.contains("Restaurant, Golden Lion, Market Square 3"));
		assertTrue(new File(tiles, "_5012_1442/route.dat").exists());

		SelectPointActivity sp = menu(a, 2, SelectPointActivity.class);
		// Row 5 searches all tiles.
		click(sp, 5); // search in tiles
		PointFilterActivity f = next(sp, PointFilterActivity.class);
		filter(f, "golden");
		back(sp);
		idle(1500);
		SearchListActivity found = next(a, SearchListActivity.class);
		String hit = rows(found).get(0);
		// The restaurant is 0.0001° north (about 11 m) and 0.0003° east (about 21 m) of the
		// position, which gives the reported 24 m.
		assertTrue(hit, hit.startsWith("Restaurant, Golden Lion, Market Square 3, 24 meters"));
		click(found, 0);
		back(found);
		idle(3000);
		assertTrue(text(a, R.id.textView_Location), text(a, R.id.textView_Location).startsWith("Restaurant, Golden Lion"));

		mapRow(a, 4, true); // the search turned tiles off: on again
		idle(3000);
		// Row 6 removes the tile of the position after confirmation, and no route is left loaded.
		mapRow(a, 6, false); // remove this tile
		assertEquals("Remove this map tile?", dialogText());
		dialog(R.id.dialogButtonYes);
		assertFalse(new File(tiles, "_5012_1442").exists());
		assertEquals("", XmlPullParsing.CurrentRoute);

		fix(50.1256, 14.4256); // tiles stay on: moving downloads the tile of the position again
		idle(4000);
		assertTrue(new File(tiles, "_5012_1442/route.dat").exists());
		// Row 7 removes every tile after confirmation.
		mapRow(a, 7, false); // remove all tiles
		dialog(R.id.dialogButtonYes);
		assertEquals(0, tiles.list().length); // tiles.set too; the folder itself comes back with the tile settings
	}

	@Test
	public void tileNameTruncatesToHundredthsWithSignAndLeadingZero() {
		// Each coordinate becomes a sign, "_" for zero or more and "-" below zero, then its
		// absolute value cut to hundredths with at least two integer digits. So 5.1 gives _0510,
		// 151.2093 gives 15120 and -0.125 gives -0012.
		assertEquals("_5012_1442", Common.MapFileName(50.12, 14.42));
		// Truncation, not rounding: 50.1299 still gives 5012.
		assertEquals("_5012_1442", Common.MapFileName(50.1299, 14.4201));
		assertEquals("_0510_15120", Common.MapFileName(5.1, 151.2093));
		assertEquals("-3386-0012", Common.MapFileName(-33.8688, -0.125));
		// near the prime meridian Double.toString writes 5.0E-4
		assertEquals("_5147_0000", Common.MapFileName(51.4779, 0.0005));
		// The sign comes from the coordinate itself, so -0.0005 gives "-" even though its
		// hundredths are zero.
		assertEquals("_5147-0000", Common.MapFileName(51.4779, -0.0005));
		// 0.0009 is cut to 0.0, not rounded.
		assertEquals(0.0, Common.TrimLocDouble(0.0009), 0);
	}
}
