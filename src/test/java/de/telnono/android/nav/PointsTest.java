/*
 * Robolectric tests of the point features: editing, recordings, the location picker, importing
 * points, filters, the nearest list, the Places search, compass views, TextInfo, and the sort
 * rules of NearestList. Most tests open route Shops, walk through SelectPointActivity menus by
 * label or row, and check either route.dat after exitSaving or the static lists in XmlPullParsing.
 * The field sp is shared state: edit sets it, and exitSaving and later steps of the same test use
 * it, so edit must run first.
 */
package de.telnono.android.nav;

import static de.telnono.android.nav.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ImageButton;

import cz.vallenix.dotwalkerpro.R;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PointsTest {
	/**
	 * Same three points as in the map tests: Bakery, Pharmacy about 220 m north of it, and Post
	 * office about 290 m east of it.
	 */
	static final String SHOPS = "pt;Bakery;50.1250;14.4250;Fresh bread;;;\npt;Pharmacy;50.1270;14.4250;Open late;;;\npt;Post office;50.1250;14.4290;Stamps;;;\n";

	// ---- helpers

	/** Points menu, Edit, the point's row in the list: the editor SelectPointActivity opens. */
	private SelectPointActivity sp;

	/**
	 * Also stores the points menu in sp, so later steps can return to it.
	 */
	private PointEditActivity edit(MainActivity m, String title) {
		sp = points(m, R.string.app_edit);
		NearestListActivity nl = next(sp, NearestListActivity.class);
		pick(nl, title);
		return next(sp, PointEditActivity.class);
	}

	/** Backs out of the points menu and exits the app, saving the route. */
	private void exitSaving(MainActivity m) {
		// The two Back keys and back close the screens opened from the points menu. The Back key
		// on the main screen asks whether to save, Yes saves the route, and the idle lets the file
		// be written.
		backKey(sp);
		backKey(sp);
		back(sp);
		backKey(m);
		dialog(R.id.dialogButtonYes);
		idle(500);
	}

	/** Location menu of the editor and the picker's choice. */
	private PointLocationActivity location(PointEditActivity pe, int item) {
		// Item 5 of the editor menu opens the location screen, which opens its own menu of
		// sources; the source is picked by its label.
		PointLocationActivity pl = menu(pe, 5, PointLocationActivity.class);
		SelectPointActivity s = next(pl, SelectPointActivity.class);
		pick(s, pl.getString(item));
		return pl;
	}

	// ---- point editor

	@Test
	public void newPointFromPointsMenuIsSavedIntoRouteFile() throws Exception {
		MainActivity m = startOn("Shops", false, SHOPS);
		fix(50.1262, 14.4251);
		idle(1200);
		SelectPointActivity sp = menu(m, 1, SelectPointActivity.class);
		pick(sp, sp.getString(R.string.selpoint_newpoint));
		PointEditActivity pe = next(m, PointEditActivity.class);
		// The new point takes the current position 50.1262,14.4251, and route.dat keeps those
		// digits as given.
		type(pe, R.id.editText_Point, "Bus stop");
		type(pe, R.id.editText_PointDes, "Line 5");
		pe.findViewById(R.id.buttonNewPointOK).performClick();
		back(pe);
		idle(500);
		String dat = read(new File(storage(), "DotWalker/Shops/route.dat"));
		assertTrue(dat, dat.contains("pt;Bus stop;50.1262;14.4251;Line 5;"));
		// The route count rises from 3 to 4.
		assertTrue(text(m, R.id.textView_PointDescription), text(m, R.id.textView_PointDescription).startsWith("Shops(4)"));
	}

	@Test
	public void editedPointTakesAddressLocationAndFileAndIsSaved() throws Exception {
		MainActivity m = startOn("Shops", false, SHOPS);
		PointEditActivity pe = edit(m, "Pharmacy");
		assertEquals("Pharmacy", text(pe, R.id.editText_Point));
		// Item 4 appends the address of the point and a space to the description.
		menu(pe, 4);
		assertEquals("Open late Mill Street 4, 180 00 Brookfield ", text(pe, R.id.editText_PointDes));
		PointLocationActivity pl = location(pe, R.string.ptloc_fromLatLng);
		type(pl, R.id.edit_Lat, "50.1275");
		type(pl, R.id.edit_Lng, "14.4255");
		backKey(pl);
		back(pl);
		// Item 8 attaches a file name, which is stored in the field after the description.
		menu(pe, 8);
		form(pe, "menu.txt");
		// Leaving with unsaved edits shows a dialog, and cancelling it keeps the editor open. Item
		// 2 then saves.
		backKey(pe);
		assertFalse("the editor asks to save its edits first", pe.isFinishing());
		org.robolectric.shadows.ShadowDialog.getLatestDialog().cancel();
		menu(pe, 2);
		backKey(pe);
		back(pe);
		exitSaving(m);
		String dat = read(new File(storage(), "DotWalker/Shops/route.dat"));
		assertTrue(dat, dat.contains("pt;Pharmacy;50.1275;14.4255;Open late Mill Street 4, 180 00 Brookfield ;menu.txt;;"));
	}

	@Test
	public void pointEditorMovesSwipesReversesAndDeletes() throws Exception {
		MainActivity m = startOn("Shops", false, SHOPS);
		PointEditActivity pe = edit(m, "Bakery");
		// After item 6, a swipe to the left moves the editor from Bakery to Post office and speaks
		// the new title.
		menu(pe, 6);
		swipe(pe, 250, 100, 50, 100);
		assertEquals("Post office", text(pe, R.id.editText_Point));
		assertEquals("Post office", lastSpoken());
		menu(pe, 10);
		dialog(R.id.dialogButtonYes);
		back(pe);
		click(sp, "Post office");
		pe = next(sp, PointEditActivity.class);
		// Item 0, confirmed, deletes Post office from the route.
		menu(pe, 0);
		dialog(R.id.dialogButtonYes);
		back(pe);
		assertEquals("[Bakery, Pharmacy]", rows(sp).toString());
		exitSaving(m);
		// Coordinates read from the file are written back without trailing zeros: 50.1250 becomes
		// 50.125.
		assertEquals("pt;Bakery;50.125;14.425;Fresh bread;;;\npt;Pharmacy;50.127;14.425;Open late;;;\n", read(new File(storage(), "DotWalker/Shops/route.dat")));
	}

	@Test
	public void pointRecordingIsKeptInRouteFolderAndDeletedWithThePoint() throws Exception {
		MainActivity m = startOn("Shops", false, SHOPS);
		PointEditActivity pe = edit(m, "Bakery");
		// The recording is named after the point's latitude and longitude and kept in the route
		// folder.
		File rec = new File(storage(), "DotWalker/Shops/50.125.14.425.3gp");
		record(pe, rec);
		menu(pe, 2);
		// The point stores the recording name without the .3gp extension.
		assertEquals("50.125.14.425", XmlPullParsing.GetRecord(0));
		pe.findViewById(R.id.imageButton_Play).performClick();
		assertEquals(rec.getPath(), next(pe, TextInfo.class).getIntent().getStringExtra("Data"));
		// Item 1, confirmed, deletes the recording file together with its reference.
		menu(pe, 1);
		dialog(R.id.dialogButtonYes);
		assertFalse("recording left after its deletion", rec.exists());
		back(pe);
		// a new point that is left unsaved takes its recording with it
		fix(50.1262, 14.4251);
		idle(1200);
		// The Back key on sp leaves the nearest list and returns to the points menu, where a new
		// point can be started.
		backKey(sp);
		pick(sp, sp.getString(R.string.selpoint_newpoint));
		pe = next(m, PointEditActivity.class);
		File rec2 = new File(storage(), "DotWalker/Shops/50.1262.14.4251.3gp");
		record(pe, rec2);
		// Leaving the editor without saving also deletes the recording made for that point.
		backKey(pe);
		assertFalse("recording of an unsaved point left", rec2.exists());
	}

	/** Record button: the recorder is asked for the file, writes it and answers 152. */
	private void record(PointEditActivity pe, File expected) throws Exception {
		pe.findViewById(R.id.imageButton_Record).performClick();
		IntentForResult r = shadowOf(pe).getNextStartedActivityForResult();
		// Other screens started for result are skipped until the recorder's request is found.
		while (!r.intent.getComponent().getClassName().equals(MediaRecordActivity.class.getName()))
			r = shadowOf(pe).getNextStartedActivityForResult();
		assertEquals(expected.getPath(), r.intent.getStringExtra("name"));
		// Stands in for the recorder: writes a file, then returns code 152 with its path, after
		// which Play is shown.
		Files.write(expected.toPath(), new byte[] { 1, 2, 3 });
		shadowOf(pe).receiveResult(r.intent, 152, new Intent().putExtra("name", expected.getPath()));
		assertEquals(View.VISIBLE, pe.findViewById(R.id.imageButton_Play).getVisibility());
	}

	// ---- location picker

	@Test
	public void locationPickerFindsAddressAndPointOfAnotherRoute() throws Exception {
		// The Market route is only written to storage, not opened, so its points can be picked
		// from another route.
		route("Market", false, "pt;Fountain;50.1253;14.4258;Old well;;;\n");
		MainActivity m = startOn("Shops", false, SHOPS);
		PointEditActivity pe = edit(m, "Bakery");
		PointLocationActivity pl = location(pe, R.string.ptloc_fromAddress);
		form(pl, "Church Lane");
		idle(1500);
		// Result code 9 returns the address found and its coordinates in SourceDescription, Lat
		// and Lng.
		assertEquals(9, shadowOf(pl).getResultCode());
		Intent r = shadowOf(pl).getResultIntent();
		assertEquals("Church Lane 2, 180 00 Brookfield 50.1244 14.4264", r.getStringExtra("SourceDescription") + " " + r.getStringExtra("Lat") + " " + r.getStringExtra("Lng"));
		back(pl);
		pl = location(pe, R.string.ptloc_fromRoute);
		SelectDataPoint sd = next(pl, SelectDataPoint.class);
		click(sd, "Market");
		idle(500);
		click(sd, "Fountain");
		idle(500);
		back(sd);
		r = shadowOf(pl).getResultIntent();
		// The float casts compare the coordinates whatever extra digits the strings carry.
		assertEquals("Fountain 50.1253 14.4258", r.getStringExtra("SourceDescription") + " " + (float) Double.parseDouble(r.getStringExtra("Lat")) + " " + (float) Double.parseDouble(r.getStringExtra("Lng")));
		back(pl);
		menu(pe, 2);
		// After saving, Bakery, the first point, takes Fountain's latitude.
		assertEquals(50.1253f, XmlPullParsing.GetLat(0), 0);
		assertEquals("a picked point is not added", "[Bakery, Pharmacy, Post office]", XmlPullParsing.Point_Titles.toString());
	}

	// ---- import points

	@Test
	public void pointsAreImportedFromAnotherRouteAndFromTiles() throws Exception {
		// Kiosk's coordinates are not numbers, so opening Broken fails with a toast and the list
		// goes back to the folders.
		route("Broken", false, "pt;Kiosk;north;east;;;;\n");
		route("Market", false, "pt;Fountain;50.1253;14.4258;Old well;;;\npt;Bench;50.1256;14.4261;Shade;;;\n");
		File tile = new File(storage(), "DotWalker/_map_tiles/_5012_1442");
		tile.mkdirs();
		// A tile folder named as the tile of 50.12,14.42.
		Files.write(new File(tile, "route.dat").toPath(), "pt;Chapel;50.1242;14.4262;Baroque;;;\npt;Kiosk;50.1244;14.4265;News;;;\n".getBytes("UTF-8"));
		MainActivity m = startOn("Shops", false, SHOPS);
		SelectPointActivity sp = points(m, R.string.pt_import_rt);
		PointLocationActivity pl = next(sp, PointLocationActivity.class);
		SelectDataPoint sd = next(pl, SelectDataPoint.class);
		longClick(sd, rows(sd).indexOf("Market"));
		assertTrue("a folder has no context menu", rows(sd).contains("Market"));
		click(sd, "Broken");
		idle(500);
		assertEquals("selpt error 3", toast());
		assertTrue("an unreadable folder leads back to the folders", rows(sd).contains("Market"));
		// performItemClick taps Market directly, and the list is empty until its points are
		// loaded.
		list(sd).performItemClick(null, rows(sd).indexOf("Market"), 0);
		assertEquals("no folder is left to tap while the points load", 0, list(sd).getCount());
		idle(500);
		// Item 2, then the import command from the long-press menu, appends Fountain and Bench to
		// Shops.
		menu(sd, 2);
		longClick(sd, 0);
		click(sd, sd.getString(R.string.pt_import_selected));
		idle(500);
		back(sd);
		back(pl);
		back(sp);
		assertTrue(text(m, R.id.textView_PointDescription), text(m, R.id.textView_PointDescription).startsWith("Shops(5)"));
		assertEquals("[Bakery, Pharmacy, Post office, Fountain, Bench]", XmlPullParsing.Point_Titles.toString());
		sp = points(m, R.string.pt_import_tile);
		pl = next(sp, PointLocationActivity.class);
		PointFilterActivity pf = next(pl, PointFilterActivity.class);
		// Only points whose title matches "chapel" are listed from the tiles, and picking one
		// appends it.
		filter(pf, "chapel");
		idle(500);
		SearchListActivity sl = next(pl, SearchListActivity.class);
		pick(sl, "Chapel");
		back(pl);
		back(sp);
		assertEquals("[Bakery, Pharmacy, Post office, Fountain, Bench, Chapel]", XmlPullParsing.Point_Titles.toString());
	}

	/** Points menu and one of its items. */
	private SelectPointActivity points(MainActivity m, int item) {
		SelectPointActivity s = menu(m, 1, SelectPointActivity.class);
		// Items are picked by their label rather than by row, so the test does not depend on row
		// order.
		click(s, s.getString(item));
		return s;
	}

	// ---- filter and searches

	@Test
	public void filterKeepsPointsMatchingTitleAndDescriptionAndNameSearchNarrowsRoutes() throws Exception {
		route("Market", false, "pt;Fountain;50.1253;14.4258;Old well;;;\n");
		MainActivity m = startOn("Shops", false, SHOPS);
		// Both filters must match, whatever the case. Only Pharmacy has an "a" in its title and
		// "late" in its description, so one point stays enabled.
		filterPoints(m, "A", "LATE");
		assertTrue(text(m, R.id.textView_PointDescription), text(m, R.id.textView_PointDescription).startsWith("Shops(1)"));
		SelectPointActivity sp = points(m, R.string.app_edit);
		NearestListActivity nl = next(sp, NearestListActivity.class);
		assertTrue(rows(nl).toString(), String.join(" | ", rows(nl)).matches("Pharmacy[^|]*"));
		// route list: name search (mode 2)
		OpenRouteActivity or = menu(m, 0, OpenRouteActivity.class);
		SelectPointActivity routeMenu = next(or, SelectPointActivity.class);
		pick(routeMenu, routeMenu.getString(R.string.route_open));
		// The route list shows Shops and Market, and the name filter "MAR" keeps only Market.
		assertEquals(2, rows(or).size());
		PointFilterActivity pf = menu(or, 0, PointFilterActivity.class);
		filter(pf, "MAR");
		assertEquals(1, rows(or).size());
		assertEquals("Market", rows(or).get(0));
	}

	// ---- nearest list

	@Test
	public void nearestListSortsSearchesRefreshesDeletesCopiesAndSelects() throws Exception {
		File db = route("Favourites", true, "pt;Home;50.1300;14.4300;;;;\n");
		// The points are listed in a different order from SHOPS, so the sorts have to reorder
		// them.
		MainActivity m = startOn("Shops", false, "pt;Post office;50.1250;14.4290;Stamps;;;\npt;Bakery;50.1250;14.4250;Fresh bread;;;\npt;Pharmacy;50.1270;14.4250;Open late;;;\n");
		fix(50.1262, 14.4251, 1.2f, 0);
		idle(1200);
		m.findViewById(R.id.imagebutton_selpoint).performClick();
		NearestListActivity nl = next(m, NearestListActivity.class);
		// Item 2 sorts by title and item 1 by distance. Pharmacy is about 89 m from the position
		// and Bakery about 133 m, with Post office farthest.
		menu(nl, 2);
		assertTrue(rows(nl).toString(), String.join(" | ", rows(nl)).matches("(?s)Bakery.*Pharmacy.*Post office.*"));
		menu(nl, 1);
		assertTrue(rows(nl).toString(), String.join(" | ", rows(nl)).matches("(?s)Pharmacy.*Bakery.*Post office.*"));
		// Item 3 turns on updates of the list as the position changes: after moving east, Post
		// office comes first and is spoken. The second use of item 3 turns this off.
		menu(nl, 3);
		fix(50.1256, 14.4270, 1.2f, 0);
		idle(1100);
		fix(50.1251, 14.4286, 1.2f, 0);
		idle(2500);
		assertTrue(rows(nl).toString(), rows(nl).get(0).startsWith("Post office"));
		assertTrue(spoken().toString(), lastSpoken().startsWith("Post office"));
		menu(nl, 3);
		PointFilterActivity pf = menu(nl, 0, PointFilterActivity.class);
		filter(pf, "PHARM");
		assertTrue(rows(nl).toString(), String.join(" | ", rows(nl)).matches("Pharmacy[^|]*"));
		context(nl, 0, R.string.pt_copy_db);
		DataListActivity dl = next(nl, DataListActivity.class);
		click(dl, 0);
		back(dl);
		idle(500);
		// The copy in Favourites is appended with title and coordinates only, without Pharmacy's
		// description.
		assertTrue(read(new File(db, "route.dat")), read(new File(db, "route.dat")).endsWith("pt;Pharmacy;50.127;14.425;\n"));
		context(nl, 0, R.string.editpoint_menu_delpoint);
		dialog(R.id.dialogButtonYes);
		// Deleting the only row left by the filter empties the list. The empty filter then shows
		// all rows again.
		assertEquals("[]", rows(nl).toString());
		pf = menu(nl, 0, PointFilterActivity.class);
		filter(pf, "");
		pick(nl, "Bakery");
		idle(300);
		assertEquals("Bakery", text(m, R.id.textView_Location).split(",")[0]);
	}

	/** Long press on a row and a command of the context screen it opens. */
	private void context(Activity a, int row, int command) {
		// A long press opens a SelectPointActivity of commands, and the command is picked by its
		// label.
		longClick(a, row);
		SelectPointActivity c = next(a, SelectPointActivity.class);
		pick(c, c.getString(command));
	}

	// ---- Places

	@Test
	@ConscryptMode(ConscryptMode.Mode.OFF)
	public void placesAreFoundCopiedToDatabaseAndAddedToRoute() throws Exception {
		// Favourites is the database that receives the copied place.
		File db = route("Favourites", true, "pt;Home;50.1300;14.4300;;;;\n");
		MainActivity m = startOn("Shops", false, SHOPS);
		fix(50.1251, 14.4252);
		idle(1200);
		SelectPointActivity sp = points(m, R.string.app_google_places);
		GooglePOIActivity gp = next(sp, GooglePOIActivity.class);
		click(gp, gp.getString(R.string.poi_category));
		click(gp, gp.getString(R.string.osm_amenity_fastfood));
		click(gp, gp.getString(R.string.app_ok));
		// Waits while the progress dialog shows, for at most 100 × 200 ms, or 20 s.
		for (int i = 0; i < 100 && ShadowDialog.getLatestDialog().isShowing(); i++)
			idle(200);
		SearchListActivity sl = next(gp, SearchListActivity.class);
		assertTrue(rows(sl).toString(), rows(sl).get(0).startsWith("Golden Lion"));
		longClick(sl, 1);
		SelectPointActivity c = next(sl, SelectPointActivity.class);
		// The second result's title is the part before the first comma of its row.
		String second = rows(sl).get(1).split(",")[0];
		pick(c, c.getString(R.string.pt_copy_db));
		DataListActivity dl = next(sl, DataListActivity.class);
		click(dl, 0);
		back(dl);
		idle(500);
		assertTrue(read(new File(db, "route.dat")), read(new File(db, "route.dat")).contains("pt;" + second + ";"));
		// Picking a result adds it to the open route as its fourth point.
		pick(sl, "Golden Lion");
		back(gp);
		back(sp);
		idle(1500);
		assertEquals("[Bakery, Pharmacy, Post office, Golden Lion]", XmlPullParsing.Point_Titles.toString());
	}

	// ---- compass views

	@Test
	public void compassViewIsSpokenPlayedAddedRenamedAndDeleted() throws Exception {
		List<DataSource> played = new ArrayList<>();
		// Records each source handed to a media player and reports a length of 3000 ms.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			played.add(ds);
			return new ShadowMediaPlayer.MediaInfo(3000, 0);
		});
		// A view line holds a name, a direction in degrees and a recording name: Tower at 90°,
		// recorded in tower.3gp.
		File folder = route("Castle", false, "pt;Castle gate;50.1250;14.4250;;;;\nview;Tower;90;tower;\n");
		Files.write(new File(folder, "tower.3gp").toPath(), new byte[] { 1 });
		MainActivity m = start().get();
		idle(300);
		PointEditActivity pe = edit(m, "Castle gate");
		pe.findViewById(R.id.imageButton_View).performClick();
		CompassActivity ca = next(pe, CompassActivity.class);
		// A heading of 91° is taken as facing Tower at 90°, so Tower is spoken.
		sensor(Sensor.TYPE_ORIENTATION, 91, 0, 0);
		idle(0);
		assertEquals("Tower", lastSpoken());
		ca.findViewById(R.id.mycompassview).performClick();
		assertEquals("[" + DataSource.toDataSource(new File(folder, "tower.3gp").getPath()) + "]", played.toString());
		// Item 1 adds a view at the current heading of 91°, here named Bridge.
		CompassEditActivity ce = menu(ca, 1, CompassEditActivity.class);
		type(ce, R.id.editText_EditViewName, "Bridge");
		ce.findViewById(R.id.button_EditViewSave).performClick();
		back(ce);
		assertEquals("[Tower, Bridge] [90, 91]", XmlPullParsing.arrayOfViewNames.get(0) + " " + XmlPullParsing.arrayOfViewValues.get(0));
		// Item 0 lists the views. Tapping one opens it for renaming or deleting.
		menu(ca, 0);
		click(ca, "Tower");
		ce = next(ca, CompassEditActivity.class);
		type(ce, R.id.editText_EditViewName, "Old tower");
		ce.findViewById(R.id.button_EditViewSave).performClick();
		back(ce);
		menu(ca, 0);
		click(ca, "Bridge");
		ce = next(ca, CompassEditActivity.class);
		ce.findViewById(R.id.button_EditViewDelete).performClick();
		dialog(R.id.dialogButtonYes);
		back(ce);
		assertEquals("[Old tower] [90]", XmlPullParsing.arrayOfViewNames.get(0) + " " + XmlPullParsing.arrayOfViewValues.get(0));
	}

	// ---- TextInfo

	@Test
	public void recordingPlaysInAudioPlayerAndRouteReportIsRead() throws Exception {
		// Each recording is reported as 3000 ms long, shown as 0:03.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		// Bakery refers to recording intro, stored as intro.3gp in the route folder.
		File folder = route("Shops", false, "pt;Bakery;50.1250;14.4250;Fresh bread;;intro;\n");
		File intro = new File(folder, "intro.3gp");
		Files.write(intro.toPath(), new byte[] { 1 });
		Files.write(new File(folder, "route.txt").toPath(), "Walked 2 km. Took 30 minutes.\n".getBytes("UTF-8"));
		MainActivity m = start().get();
		idle(300);
		m.findViewById(R.id.imagebutton_selpoint).performClick();
		NearestListActivity nl = next(m, NearestListActivity.class);
		context(nl, 0, R.string.selpoint_record);
		TextInfo ti = next(nl, TextInfo.class);
		assertTrue(text(ti, R.id.Message), text(ti, R.id.Message).endsWith("0:03\n" + intro.getPath()));
		ti.findViewById(R.id.imageButton_Read).performClick();
		// After a tap the Read button shows the start image.
		assertEquals(R.drawable.start, shadowOf(((ImageButton) ti.findViewById(R.id.imageButton_Read)).getDrawable()).getCreatedFromResId());
		ti.findViewById(R.id.imageButton_Next).performClick();
		// Next closes TextInfo when there is nothing more to show.
		assertTrue(ti.isFinishing());
		backKey(nl);
		back(nl);
		OpenRouteActivity or = menu(m, 0, OpenRouteActivity.class);
		SelectPointActivity routeMenu = next(or, SelectPointActivity.class);
		// The saved route report is route.txt, which is read aloud once speech is ready.
		pick(routeMenu, routeMenu.getString(R.string.app_route_saved_stat));
		ti = next(or, TextInfo.class);
		// the speech engine reports that it is ready
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		idle(1500);
		assertTrue(spoken().toString(), spoken().get(0).startsWith("Walked 2 km. Took 30 minutes."));
	}

	// ---- rules: sort orders and the filter

	@Test
	public void sortOrdersIgnoreCaseAndAccentsAndKeepEqualDistancesInListOrder() {
		// The list is static, so it is cleared first.
		NearestList.Clear();
		NearestList.AddPoint("école", 0, 30);
		NearestList.AddPoint("Bank", 1, 10);
		NearestList.AddPoint("apple", 2, 30);
		NearestList.AddPoint("Zoo", 3, 10);
		// Sorting by title ignores case and accents: apple, Bank, école, Zoo, which are indices 2,
		// 1, 0, 3.
		NearestList.SortAlph();
		assertEquals("[2, 1, 0, 3]", order());
		// Sorting by distance keeps equal distances in the previous order, which is alphabetical
		// here. So 10 m gives Bank then Zoo, and 30 m gives apple then école: 1, 3, 2, 0.
		NearestList.SortDistance();
		assertEquals("[1, 3, 2, 0]", order());
	}

	private static String order() {
		// GetIndex maps each sorted slot back to the index the point was added with.
		List<Integer> o = new ArrayList<>();
		for (int i = 0; i < NearestList.GetSize(); i++)
			o.add(NearestList.GetIndex(i));
		return o.toString();
	}

	@Test
	public void filterOnTitleAloneAndThenEmptyFilterEnablesAllPointsAgain() throws Exception {
		MainActivity m = startOn("Shops", false, SHOPS);
		// A title filter alone: of the three titles only Post office has an "o".
		filterPoints(m, "o", "");
		assertTrue(text(m, R.id.textView_PointDescription), text(m, R.id.textView_PointDescription).startsWith("Shops(1)"));
		// Clearing both filters enables all three points again.
		filterPoints(m, "", "");
		assertTrue(text(m, R.id.textView_PointDescription), text(m, R.id.textView_PointDescription).startsWith("Shops(3)"));
	}

	private void filterPoints(MainActivity m, String title, String desc) {
		SelectPointActivity sp = points(m, R.string.main_menu_filter);
		PointFilterActivity pf = next(sp, PointFilterActivity.class);
		// The description is typed before filter is applied with the title.
		type(pf, R.id.editText_descriptionfilter, desc);
		filter(pf, title);
		back(sp);
	}
}
