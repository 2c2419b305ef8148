/*
 * Robolectric tests drive the route screens through the AppHost helpers and check the results on
 * disk and in memory. Tests write route folders under DotWalker, with databases under
 * DotWalker/_database, start MainActivity and move through the SelectPointActivity and
 * OpenRouteActivity menus. They then check files, the static state in XmlPullParsing, the main
 * description text, toasts and speech. Route data is semicolon lines,
 * "pt;title;lat;lng;description;…;", and each "view;" line belongs to the point line before it.
 * GPS fixes and idle calls advance the looper so that loads, downloads and recording steps finish
 * before the assertions.
 */
package de.telnono.android.nav;

import static de.telnono.android.nav.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.speech.tts.TextToSpeech;

import cz.vallenix.dotwalkerpro.R;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class RoutesTest {
	/**
	 * Three points in the route format; the fifth field is the description, so Mill's "Cafe" is
	 * what the itinerary context menu later toasts.
	 */
	static final String WALK = "pt;Gate;50.1250;14.4250;Start;;;\npt;Mill;50.1262;14.4231;Cafe;;;\npt;Church;50.1244;14.4264;End;;;\n";
	/**
	 * Two points with empty descriptions, used both as a route and as a database and compared byte
	 * for byte after renames.
	 */
	static final String LOOP = "pt;Fountain;50.1250;14.4250;;;;\npt;Park;50.1286;14.4266;;;;\n";

	/**
	 * Set by startMain and read by routeMenu, so each test must call startMain before opening a
	 * menu.
	 */
	MainActivity main;

	MainActivity startMain() {
		main = start().get();
		// Runs the looper for 300 ms so asynchronous start-up work settles before the first click.
		idle(300);
		return main;
	}

	static String s(int id, Object... args) {
		// Resolves a string resource with format arguments, e.g. s(R.string.mess_rt_opened,
		// "Loop"), so assertions follow the resource's wording rather than a copied literal.
		return RuntimeEnvironment.getApplication().getString(id, args);
	}

	static File dw(String path) {
		// Routes sit directly in DotWalker and databases under "_database/", so callers pass paths
		// such as "_database/Cafes".
		return new File(storage(), "DotWalker/" + path);
	}

	/** Main menu item → OpenRouteActivity → its SP 9 / SP 29 menu; returns the menu. */
	SelectPointActivity routeMenu(int menuItem) {
		return next(menu(main, menuItem, OpenRouteActivity.class), SelectPointActivity.class);
	}

	@Test
	public void openRouteFromListThenCloseIt() throws Exception {
		// Two routes on disk; the open list offers both and the test picks Loop.
		route("Loop", false, LOOP);
		route("Walk", false, WALK);
		startMain();
		SelectPointActivity sp = routeMenu(0);
		pick(sp, s(R.string.route_open));
		Activity or = opener(sp);
		pick(or, "Loop");
		idle(1000);
		// Opening sets CurrentRoute and loads both LOOP points; the description starts with name
		// and count, "Loop(2)".
		assertEquals("Loop", XmlPullParsing.CurrentRoute);
		assertEquals(2, XmlPullParsing.GetSize());
		assertTrue(text(main, R.id.textView_PointDescription), text(main, R.id.textView_PointDescription).startsWith("Loop(2)"));
		assertEquals(s(R.string.mess_rt_opened, "Loop"), toast());

		sp = routeMenu(0);
		pick(sp, s(R.string.app_closeroute));
		// Finishing the opener hands its result to MainActivity, which then closes the route.
		back(opener(sp));
		// Closing leaves CurrentRoute empty, and both the screen and the last utterance report no
		// route.
		assertEquals("", XmlPullParsing.CurrentRoute);
		assertEquals(s(R.string.app_noroute), text(main, R.id.textView_PointDescription));
		assertEquals(s(R.string.app_noroute), last(mainSpoken()));
	}

	@Test
	public void newRouteAndNewDatabaseAreCreatedAndOpened() throws Exception {
		route("Walk", false, WALK);
		startMain();
		SelectPointActivity sp = routeMenu(0);
		pick(sp, s(R.string.newroute_newroute));
		back(opener(sp));
		// The new-route form is filled with "Trail"; the route starts empty, so the description
		// reads "Trail(0)-" plus the route mode text.
		assertEquals(s(R.string.newroute_newroute), form(main, "Trail").getTitle());
		assertTrue(dw("Trail").isDirectory());
		assertEquals("Trail", XmlPullParsing.CurrentRoute);
		assertEquals(0, XmlPullParsing.GetSize());
		assertEquals("Trail(0)-" + s(R.string.app_mode_route), text(main, R.id.textView_PointDescription));
		assertEquals(s(R.string.mess_rt_created, "Trail"), toast());

		// Menu item 8 gives the database variant of the menu; a new database lands under _database
		// and sets IsDatabase.
		sp = routeMenu(8);
		pick(sp, s(R.string.db_menu_new));
		back(opener(sp));
		form(main, "Cafes");
		assertTrue(dw("_database/Cafes").isDirectory());
		assertTrue(XmlPullParsing.IsDatabase);
		assertEquals("Cafes", XmlPullParsing.CurrentRoute);
		assertEquals(s(R.string.mess_db_created, "Cafes"), toast());
	}

	@Test
	public void deleteRouteAndRenameDatabase() throws Exception {
		// The true flag writes Shops as a database under _database; Loop and Walk are plain
		// routes.
		route("Shops", true, LOOP);
		route("Loop", false, LOOP);
		route("Walk", false, WALK);
		startMain();
		SelectPointActivity sp = routeMenu(0);
		pick(sp, s(R.string.route_del));
		Activity or = opener(sp);
		click(or, "Loop");
		// Deletion waits for the yes button; only the Loop folder goes, Walk stays, and the route
		// list keeps one row because Shops is a database.
		dialog(R.id.dialogButtonYes);
		assertFalse(dw("Loop").exists());
		assertTrue(dw("Walk/route.dat").exists());
		assertEquals(s(R.string.mess_rt_deleted, "Loop"), toast());
		assertEquals(1, rows(or).size());

		sp = routeMenu(8);
		pick(sp, s(R.string.db_menu_rename));
		or = opener(sp);
		click(or, "Shops");
		// Picking a database in rename mode opens NewRouteActivity with the old name in view 11;
		// view 20 confirms the new name.
		NewRouteActivity nr = next(or, NewRouteActivity.class);
		assertEquals("Shops", text(nr, 11));
		type(nr, 11, "Bakeries");
		nr.findViewById(20).performClick();
		back(nr);
		assertFalse(dw("_database/Shops").exists());
		// The folder is renamed with its content unchanged, and the database list then shows the
		// new name first.
		assertEquals(LOOP, read(dw("_database/Bakeries/route.dat")));
		assertEquals(s(R.string.mess_db_renamed, "Shops"), toast());
		assertEquals("Bakeries", rows(or).get(0));
	}

	@Test
	public void saveRouteAsDatabaseAndBackAsRoute() throws Exception {
		route("Walk", false, WALK);
		startMain();
		SelectPointActivity sp = routeMenu(0);
		pick(sp, s(R.string.saveas_db));
		// The confirm dialog shows the action title and the route name on a second line.
		assertEquals(s(R.string.saveas_db) + "\nWalk", dialogText());
		dialog(R.id.dialogButtonYes);
		back(opener(sp));
		idle(1000);
		// Saving as a database moves the folder rather than copying it: the route folder is gone,
		// the data is identical under _database, and the open route becomes a database of three
		// points in nearest-point mode.
		assertFalse(dw("Walk").exists());
		assertEquals(WALK, read(dw("_database/Walk/route.dat")));
		assertTrue(XmlPullParsing.IsDatabase);
		assertEquals(3, XmlPullParsing.GetSize());
		assertTrue(text(main, R.id.textView_PointDescription), text(main, R.id.textView_PointDescription).startsWith("Walk(3)-" + s(R.string.main_nearest)));

		sp = routeMenu(8);
		// The reverse action from menu 8 moves the folder back, clears IsDatabase and keeps Walk
		// open.
		pick(sp, s(R.string.saveas_route));
		assertEquals(s(R.string.saveas_route) + "\nWalk", dialogText());
		dialog(R.id.dialogButtonYes);
		back(opener(sp));
		idle(1000);
		assertFalse(dw("_database/Walk").exists());
		assertEquals(WALK, read(dw("Walk/route.dat")));
		assertFalse(XmlPullParsing.IsDatabase);
		assertEquals("Walk", XmlPullParsing.CurrentRoute);
	}

	@Test
	public void downloadRouteFromWebListUnzipsAndOpensIt() throws Exception {
		startMain();
		SelectPointActivity sp = routeMenu(0);
		pick(sp, s(R.string.openroute_menu_web));
		Activity or = opener(sp);
		// The web list loads asynchronously; its title adds the "/rt" folder.
		idle(1500);
		assertEquals(s(R.string.openroute_menu_web) + "/rt", or.getTitle());
		click(or, "Station Walk");
		idle(1500);
		// The host serves the folder with an underscore, while the local folder keeps the space
		// from the list entry; the content must match byte for byte.
		String served = read(new File("stubs/data/rt/Station_Walk/route.dat"));
		assertEquals(served, read(dw("Station Walk/route.dat")));
		// After the download the opener switches to the open-route list, where the new route can
		// be picked at once.
		assertEquals(s(R.string.route_open), or.getTitle());
		pick(or, "Station Walk");
		idle(1000);
		assertEquals("Station Walk", XmlPullParsing.CurrentRoute);
		assertEquals(4, XmlPullParsing.GetSize());
		// GetViewForPoint(3, 0) is the first view line of the fourth point.
		assertEquals("Platform 1", XmlPullParsing.GetViewForPoint(3, 0));
	}

	@Test
	public void directionsStepsKeepSouthernAndFarEasternDegrees() {
		startMain();
		// Feeds a directions reply with one step south of the equator and east of 100 degrees; the
		// parser fills the static Point_Lat and Point_Lng lists.
		new XMLRouteParser("<DirectionsResponse><route><leg><step><start_location><lat>-33.8688000</lat><lng>151.2093000</lng></start_location>"
				+ "<html_instructions>Head north</html_instructions></step></leg></route></DirectionsResponse>", "", main);
		// Both coordinates keep their sign and all seven decimals, e.g. "-33.8688000", so neither
		// a negative latitude nor a three-digit longitude is cut.
		assertEquals("-33.8688000 151.2093000", XMLRouteParser.Point_Lat.get(0) + " " + XMLRouteParser.Point_Lng.get(0));
	}

	@Test
	public void routerPlansWalkToAnAddressAndOpensTheRoute() throws Exception {
		startMain();
		// Gives a current position before the router opens.
		fix(50.1250, 14.4250);
		idle(1200);
		SelectPointActivity sp = routeMenu(0);
		pick(sp, s(R.string.router_title));
		Activity or = opener(sp);
		RouterActivity router = next(or, RouterActivity.class);
		click(router, s(R.string.router_to));
		PointLocationActivity pl = next(router, PointLocationActivity.class);
		SelectPointActivity from = next(pl, SelectPointActivity.class);
		pick(from, s(R.string.ptloc_fromAddress));
		// The destination is typed as an address into the point-location form; the host resolves
		// it to the full address checked below.
		form(pl, "Park Avenue 5");
		idle(1000);
		back(pl);
		String dest = "Park Avenue 5, 180 00 Brookfield";
		assertTrue(rows(router).contains(s(R.string.newroute_hintname) + ":\n " + dest));
		click(router, s(R.string.router_search));
		idle(1500);
		// A search finishes the router with result code 70; closing the openers afterwards lets
		// MainActivity take the new route.
		assertEquals(70, shadowOf(router).getResultCode());
		back(router);
		back(or);
		idle(1000);
		// The route folder is named after the destination address, its file starts with a point
		// line, and its last point is the destination.
		assertTrue(read(dw(dest + "/route.dat")).startsWith("pt"));
		assertEquals(dest, XmlPullParsing.CurrentRoute);
		assertEquals(dest, XmlPullParsing.GetPointTitle(XmlPullParsing.GetSize() - 1));
		assertEquals(50.1286f, XmlPullParsing.GetLat(XmlPullParsing.GetSize() - 1), 1e-4);
	}

	/** A walking GPS fix (1.4 m/s), as the recorder only takes fixes while moving. */
	static void walk(double lat, double lng) {
		fix(lat, lng, 1.4f, 0);
		idle(600);
	}

	@Test
	public void recordRouteWithAddressesAngleNamedAndAudioPointsPauseAndReport() throws Exception {
		startMain();
		// A moving fix before recording gives the recorder a start position.
		walk(50.12500, 14.42500);
		SelectPointActivity sp = routeMenu(0);
		click(sp, s(R.string.openroute_record));
		assertEquals(s(R.string.openroute_record), sp.getTitle());
		click(sp, s(R.string.route_record_address));
		click(sp, s(R.string.route_rec_angle));
		// Choosing 45 as the turn angle makes the menu row read "<angle label>: 45".
		click(sp, "45");
		assertTrue(rows(sp).toString(), rows(sp).contains(s(R.string.route_rec_angle) + ": 45"));
		click(sp, s(R.string.app_set_on));
		assertEquals(s(R.string.routerecord_started), toast());
		// Two steps north, then one east: the fix at 50.1252 lies on the straight leg and is not
		// stored, while 50.1254 is kept as the corner before the turn.
		walk(50.12520, 14.42500);
		walk(50.12540, 14.42500);
		walk(50.12540, 14.42540);
		// A hand-named point takes the current position, so Bench shares the last fix's
		// coordinates.
		click(sp, s(R.string.editpoint_newpoint));
		form(sp, "Bench");
		click(sp, s(R.string.newpoint_with_audio));
		// A 100 ms media duration lets the shadow player prepare the recording.
		org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(src -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(100, 0));
		MediaRecordActivity rec = next(sp, MediaRecordActivity.class);
		sounds(rec);
		idle(500);
		// The recorder's output path arrives in the "name" extra; writing three bytes there lets
		// the size check below confirm the file is kept under the point's record name.
		String recorded = rec.getIntent().getStringExtra("name");
		Files.write(new File(recorded).toPath(), new byte[] { 1, 2, 3 });
		rec.findViewById(R.id.imageButtonRec).performClick();
		back(rec);
		click(sp, s(R.string.app_pause));
		walk(50.12540, 14.42580);
		click(sp, s(R.string.app_resume));
		idle(600);
		pick(sp, s(R.string.app_set_off));
		back(opener(sp));
		// Expected lines: 0 and 1 are named by address, 2 is the point after the turn named by its
		// position "3", 3 is Bench, 4 is the audio point "Point 5" whose seventh field holds the
		// record name, and 5 is "6" at the paused position 14.4258.
		String[] lines = read(dw("Route 1/route.dat")).split("\n");
		assertEquals(6, lines.length);
		assertTrue(lines[0], lines[0].matches("pt;[^;]*Brookfield;50.125;14.425;;;;"));
		assertTrue(lines[1], lines[1].matches("pt;[^;]*Brookfield;50.1254;14.425;;;;"));
		assertEquals("pt;3;50.1254;14.4254;;;;", lines[2]);
		assertEquals("pt;Bench;50.1254;14.4254;;;;", lines[3]);
		assertEquals("pt;Point 5;50.1254;14.4254;;;50.1254.14.4254;", lines[4]);
		assertEquals(3, dw("Route 1/50.1254.14.4254.3gp").length());
		assertEquals("pt;6;50.1254;14.4258;;;;", lines[5]);
		// Stopping also writes route.txt, a report that starts with the start-time label.
		String report = read(dw("Route 1/route.txt"));
		assertTrue(report, report.startsWith(s(R.string.app_route_starttime) + ": "));

		sp = routeMenu(0);
		pick(sp, s(R.string.route_open));
		Activity or = opener(sp);
		pick(or, "Route 1");
		idle(1000);
		sp = routeMenu(0);
		// The saved statistics open in TextInfo; the test completes TextToSpeech initialisation by
		// hand before checking the shown text.
		pick(sp, s(R.string.app_route_saved_stat));
		TextInfo ti = next(opener(sp), TextInfo.class);
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		idle(700);
		assertTrue(text(ti, R.id.Message), text(ti, R.id.Message).startsWith(s(R.string.app_route_starttime)));
	}

	@Test
	public void routeOptionsDestinationAutoRecalcTravelModeAndRecalculate() throws Exception {
		// route returns the route folder, so the router settings file "4;0" sits next to route.dat
		// before start.
		Files.write(new File(route("Walk", false, WALK), "route.set.router").toPath(), "4;0".getBytes());
		startMain();
		fix(50.1250, 14.4250);
		idle(1200);
		// The edit-points button opens the route menu directly, titled with the route button text.
		main.findViewById(R.id.imageButton_EditPoints).performClick();
		SelectPointActivity sp = next(main, SelectPointActivity.class);
		assertEquals(s(R.string.main_button_route), sp.getTitle());
		pick(sp, s(R.string.route_SelectTarget));
		NearestListActivity nl = next(main, NearestListActivity.class);
		// Choosing Mill as destination makes MainActivity announce the on-route message.
		pick(nl, "Mill");
		assertTrue(last(mainSpoken()).startsWith(s(R.string.main_onroute)));

		main.findViewById(R.id.imageButton_EditPoints).performClick();
		sp = next(main, SelectPointActivity.class);
		click(sp, s(R.string.route_autorecalc));
		// Auto-recalc flips the second field of the router file from 0 to 1; choosing driving then
		// sets the first field, giving "1;1".
		assertEquals("4;1", read(dw("Walk/route.set.router")));
		click(sp, s(R.string.navigroute_type));
		click(sp, s(R.string.router_driving));
		assertEquals("1;1", read(dw("Walk/route.set.router")));
		back(sp);
		// After the menu closes, recalculation is announced, route.dat is replaced by direction
		// steps such as "pt;Head…", and the loaded size equals the new line count.
		idle(1500);
		assertTrue(mainSpoken().toString(), mainSpoken().contains(s(R.string.route_recalc)));
		String walk = read(dw("Walk/route.dat"));
		assertTrue(walk, walk.startsWith("pt;Head") && walk.contains("Mill Street 4"));
		assertEquals("Walk", XmlPullParsing.CurrentRoute);
		assertEquals(walk.split("\\n").length, XmlPullParsing.GetSize());
	}

	@Test
	public void itineraryListsTheRouteAndItsContextMenuGivesAddressDescriptionAndDestination() throws Exception {
		route("Walk", false, WALK);
		startMain();
		// The last fix is on Gate, so the first itinerary row gives 0 meters.
		walk(50.1248, 14.4250);
		walk(50.1250, 14.4250);
		idle(1200);
		main.findViewById(R.id.imageButton_EditPoints).performClick();
		SelectPointActivity sp = next(main, SelectPointActivity.class);
		pick(sp, s(R.string.route_itinerary));
		RouteListActivity rl = next(main, RouteListActivity.class);
		List<String> it = rows(rl);
		// Points and legs alternate and a total row ends the list: row 3 is the 309-meter walk
		// from Mill and row 5 the 499-meter total.
		assertEquals(6, it.size());
		assertTrue(it.get(0), it.get(0).startsWith("Gate,\n0 "));
		assertEquals("Mill", it.get(2));
		assertTrue(it.get(3), it.get(3).endsWith(s(R.string.route_walk) + " 309 meters"));
		assertEquals(s(R.string.route_shown_length) + ": 499 meters", it.get(5));
		assertEquals(s(R.string.route_itinerary), rl.getTitle());

		// A long click on Mill's row opens a context menu titled with the point name; each choice
		// closes it, so it is reopened before the next pick.
		longClick(rl, rows(rl).indexOf("Mill"));
		SelectPointActivity ctx = next(rl, SelectPointActivity.class);
		assertEquals("Mill", ctx.getTitle());
		pick(ctx, s(R.string.editpoint_menu_address));
		idle(1000);
		// Address lookup toasts the host's address for Mill's coordinates; the description choice
		// toasts the fifth field, "Cafe".
		assertEquals("Mill Street 4, 180 00 Brookfield", toast());
		longClick(rl, rows(rl).indexOf("Mill"));
		ctx = next(rl, SelectPointActivity.class);
		pick(ctx, s(R.string.editpoint_description));
		assertEquals("Cafe", toast());
		longClick(rl, rows(rl).indexOf("Mill"));
		ctx = next(rl, SelectPointActivity.class);
		pick(ctx, s(R.string.route_SelectTarget));
		// Selecting the target returns Mill's zero-based index 1 in "Sel"; MainActivity then shows
		// it one-based as "point 2".
		assertEquals(1, shadowOf(rl).getResultIntent().getIntExtra("Sel", -1));
		back(rl);
		assertTrue(toast(), toast().startsWith(s(R.string.main_selected) + " \nMill, "));
		assertEquals("Walk(3) " + s(R.string.main_point) + " 2", text(main, R.id.textView_PointDescription));
	}

	@Test
	public void routeDatEscapesViewsAndViewRecordsSurviveSaveReloadAndCopy() throws Exception {
		// One point with escaped semicolons, a ".intersection" suffix, a photo and a record field,
		// followed by two view lines that belong to it, then a plain point.
		String dat = "pt.intersection;Lion\\; Gate;50.125;14.425;Cafe\\; step;photo.jpg;gate;\nview;Town\\; Hall;20;hall;\nview;Lion;80;;\npt;Mill;50.1262;14.4231;;;;\n";
		route("Walk", false, dat);
		startMain();
		// "\;" is unescaped on load, so "Lion\; Gate" becomes "Lion; Gate".
		assertEquals("Lion; Gate", XmlPullParsing.Point_Titles.get(0));
		assertEquals("Cafe; step", XmlPullParsing.GetPointDesc(0));
		assertEquals("Town; Hall", XmlPullParsing.GetViewForPoint(0, 0));
		assertEquals("hall", XmlPullParsing.GetViewRecord(0, 0));
		// A view's third field is its number; 80 belongs to the second view of point 0.
		assertEquals(80, XmlPullParsing.arrayOfViewValues.get(0).get(1).intValue());
		// Saving restores the escapes and the suffix, so the file must equal the input exactly.
		XmlPullParsing.SaveData_Async();
		assertEquals(dat, read(dw("Walk/route.dat")));
		XmlPullParsing.ReadData_Async();
		assertEquals("hall", XmlPullParsing.GetViewRecord(0, 0));
		// A view with an empty record field reads back as "".
		assertEquals("", XmlPullParsing.GetViewRecord(0, 1));
		assertEquals("gate", XmlPullParsing.GetRecord(0));

		dw("Copy").mkdirs();
		// CopyTo copies the point at CopyToTargetIndex with its view lines into the target folder
		// and returns 0; the Mill line is left out.
		XmlPullParsing.CopyToDest = "/DotWalker/Copy";
		XmlPullParsing.CopyToTargetIndex = 0;
		assertEquals(0, XmlPullParsing.CopyTo());
		assertEquals("pt;Lion\\; Gate;50.125;14.425;Cafe\\; step;photo.jpg;gate;\nview;Town\\; Hall;20;hall;\nview;Lion;80;;\n", read(dw("Copy/route.dat")));
	}

	@Test
	public void openRouteCannotBeRenamedDeletingItClosesItAndSaveAsOntoAnExistingFolderFails() throws Exception {
		// Loop is a database and Walk a route; Walk is the open route in the checks below.
		route("Loop", true, LOOP);
		route("Walk", false, WALK);
		startMain();
		SelectPointActivity sp = routeMenu(0);
		pick(sp, s(R.string.newroute_rename));
		Activity or = opener(sp);
		click(or, "Walk");
		assertEquals(s(R.string.app_cannotrename), toast());
		// The refusal starts no rename screen.
		assertNull(shadowOf(or).getNextStartedActivityForResult());

		sp = routeMenu(0);
		pick(sp, s(R.string.route_del));
		or = opener(sp);
		click(or, "Walk");
		dialog(R.id.dialogButtonYes);
		assertFalse(dw("Walk").exists());
		assertEquals("", XmlPullParsing.CurrentRoute);
		assertEquals(0, XmlPullParsing.GetSize());

		// A route named Loop now sits beside the database Loop; SaveAs onto that name toasts
		// "Error" and leaves both files as they were.
		route("Loop", false, WALK);
		XmlPullParsing.SaveAs("Loop", 1);
		assertEquals("Error", toast());
		assertEquals(WALK, read(dw("Loop/route.dat")));
		assertEquals(LOOP, read(dw("_database/Loop/route.dat")));
	}

	@Test
	public void recordingThinsStraightLegsAlsoWhenWalkingSouth() throws Exception {
		startMain();
		// The start fix is at 50.126; later fixes move south while the longitude varies by up to
		// 0.00004 degrees.
		walk(50.12600, 14.42497);
		SelectPointActivity sp = routeMenu(0);
		click(sp, s(R.string.openroute_record));
		click(sp, s(R.string.app_set_on));
		walk(50.12580, 14.42501);
		walk(50.12560, 14.42499);
		walk(50.12560, 14.42540);
		pick(sp, s(R.string.app_set_off));
		String[] lines = read(dw("Route 1/route.dat")).split("\n");
		// The fix at 50.1258 is dropped as part of the straight southward leg; lines[1] is the
		// corner at 50.1256 before the turn east, stored with its raw longitude 14.42499.
		assertEquals(java.util.Arrays.toString(lines), 4, lines.length);
		assertTrue(lines[1], lines[1].contains(";50.1256;14.42499;"));
	}
}
