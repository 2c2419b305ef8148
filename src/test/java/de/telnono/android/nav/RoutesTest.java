package de.telnono.android.nav;

import static de.telnono.android.nav.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cz.vallenix.dotwalkerpro.R;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RoutesTest {
	static final String WALK = "pt;Gate;50.1250;14.4250;Start;;;\npt;Mill;50.1262;14.4231;Cafe;;;\npt;Church;50.1244;14.4264;End;;;\n";
	static final String LOOP = "pt;Fountain;50.1250;14.4250;;;;\npt;Park;50.1286;14.4266;;;;\n";

	final Map<Activity, Activity> parents = new HashMap<>();
	MainActivity main;
	TextToSpeech mainTalker;

	MainActivity startMain() {
		main = start().get();
		mainTalker = ShadowTextToSpeech.getLastTextToSpeechInstance();
		idle(300);
		return main;
	}

	List<String> mainSpoken() {
		return shadowOf(mainTalker).getSpokenTextList();
	}

	static String s(int id, Object... args) {
		return RuntimeEnvironment.getApplication().getString(id, args);
	}

	static File dw(String path) {
		return new File(storage(), "DotWalker/" + path);
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	static String toast() {
		return ((TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0)).getText().toString();
	}

	/** Builds the activity that `from` started for a result, from the intent it started. */
	<T extends Activity> T open(Activity from, Class<T> cls) {
		ShadowActivity.IntentForResult r = shadowOf(from).getNextStartedActivityForResult();
		assertNotNull("nothing started from " + from.getClass().getSimpleName(), r);
		assertEquals(cls.getName(), r.intent.getComponent().getClassName());
		T a = Robolectric.buildActivity(cls, r.intent).setup().get();
		parents.put(a, from);
		idle(200);
		return a;
	}

	/** Hands the finished activity's result back to the activity that started it. */
	void back(Activity child) {
		assertTrue(child.getClass().getSimpleName() + " did not finish", child.isFinishing());
		shadowOf(parents.get(child)).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		idle(300);
	}

	static ListView list(Activity a) {
		return a instanceof android.app.ListActivity ? ((android.app.ListActivity) a).getListView() : (ListView) a.findViewById(R.id.SelectListView);
	}

	static List<String> rows(Activity a) {
		List<String> r = new java.util.ArrayList<>();
		for (int i = 0; i < list(a).getAdapter().getCount(); i++)
			r.add(String.valueOf(list(a).getAdapter().getItem(i)));
		return r;
	}

	/** Clicks the first row of the activity's list that starts with the text. */
	static void click(Activity a, String text) {
		ListView l = list(a);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			String row = String.valueOf(l.getAdapter().getItem(i));
			rows.append(row).append(" | ");
			if (row.startsWith(text)) {
				shadowOf(l).performItemClick(i);
				idle(200);
				return;
			}
		}
		fail("no row '" + text + "' in " + rows);
	}

	/** Main menu item → OpenRouteActivity → its SP 9 / SP 29 menu; returns the menu. */
	SelectPointActivity routeMenu(int menuItem) {
		shadowOf(main).clickMenuItem(menuItem);
		OpenRouteActivity or = open(main, OpenRouteActivity.class);
		return open(or, SelectPointActivity.class);
	}

	@Test
	public void openRouteFromListThenCloseIt() throws Exception {
		route("Loop", false, LOOP);
		route("Walk", false, WALK);
		startMain();
		SelectPointActivity sp = routeMenu(0);
		click(sp, s(R.string.route_open));
		back(sp);
		OpenRouteActivity or = (OpenRouteActivity) parents.get(sp);
		click(or, "Loop");
		back(or);
		idle(1000);
		assertEquals("Loop", XmlPullParsing.CurrentRoute);
		assertEquals(2, XmlPullParsing.GetSize());
		assertTrue(text(main, R.id.textView_PointDescription), text(main, R.id.textView_PointDescription).startsWith("Loop(2)"));
		assertEquals(s(R.string.mess_rt_opened, "Loop"), toast());

		sp = routeMenu(0);
		click(sp, s(R.string.app_closeroute));
		back(sp);
		back(parents.get(sp));
		assertEquals("", XmlPullParsing.CurrentRoute);
		assertEquals(s(R.string.app_noroute), text(main, R.id.textView_PointDescription));
		assertEquals(s(R.string.app_noroute), mainSpoken().get(mainSpoken().size() - 1));
	}

	/** Types a name into NewRouteActivity (field 11) and presses its OK button (20). */
	void typeName(NewRouteActivity nr, String name) {
		((TextView) nr.findViewById(11)).setText(name);
		nr.findViewById(20).performClick();
		idle(100);
	}

	@Test
	public void newRouteAndNewDatabaseAreCreatedAndOpened() throws Exception {
		route("Walk", false, WALK);
		startMain();
		SelectPointActivity sp = routeMenu(0);
		click(sp, s(R.string.newroute_newroute));
		back(sp);
		back(parents.get(sp));
		NewRouteActivity nr = open(main, NewRouteActivity.class);
		assertEquals(s(R.string.newroute_newroute), nr.getTitle());
		typeName(nr, "Trail");
		back(nr);
		assertTrue(dw("Trail").isDirectory());
		assertEquals("Trail", XmlPullParsing.CurrentRoute);
		assertEquals(0, XmlPullParsing.GetSize());
		assertEquals("Trail(0)-" + s(R.string.app_mode_route), text(main, R.id.textView_PointDescription));
		assertEquals(s(R.string.mess_rt_created, "Trail"), toast());

		sp = routeMenu(8);
		click(sp, s(R.string.db_menu_new));
		back(sp);
		back(parents.get(sp));
		nr = open(main, NewRouteActivity.class);
		typeName(nr, "Cafes");
		back(nr);
		assertTrue(dw("_database/Cafes").isDirectory());
		assertTrue(XmlPullParsing.IsDatabase);
		assertEquals("Cafes", XmlPullParsing.CurrentRoute);
		assertEquals(s(R.string.mess_db_created, "Cafes"), toast());
	}

	static void answer(boolean yes) {
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		d.findViewById(yes ? R.id.dialogButtonYes : R.id.dialogButtonNo).performClick();
		idle(200);
	}

	@Test
	public void deleteRouteAndRenameDatabase() throws Exception {
		route("Shops", true, LOOP);
		route("Loop", false, LOOP);
		route("Walk", false, WALK);
		startMain();
		SelectPointActivity sp = routeMenu(0);
		click(sp, s(R.string.route_del));
		back(sp);
		OpenRouteActivity or = (OpenRouteActivity) parents.get(sp);
		click(or, "Loop");
		answer(true);
		assertFalse(dw("Loop").exists());
		assertTrue(dw("Walk/route.dat").exists());
		assertEquals(s(R.string.mess_rt_deleted, "Loop"), toast());
		assertEquals(1, list(or).getAdapter().getCount());

		sp = routeMenu(8);
		click(sp, s(R.string.db_menu_rename));
		back(sp);
		or = (OpenRouteActivity) parents.get(sp);
		click(or, "Shops");
		NewRouteActivity nr = open(or, NewRouteActivity.class);
		assertEquals("Shops", ((TextView) nr.findViewById(11)).getText().toString());
		typeName(nr, "Bakeries");
		back(nr);
		assertFalse(dw("_database/Shops").exists());
		assertEquals(LOOP, read(dw("_database/Bakeries/route.dat")));
		assertEquals(s(R.string.mess_db_renamed, "Shops"), toast());
		assertEquals("Bakeries", list(or).getAdapter().getItem(0));
	}

	@Test
	public void saveRouteAsDatabaseAndBackAsRoute() throws Exception {
		route("Walk", false, WALK);
		startMain();
		SelectPointActivity sp = routeMenu(0);
		click(sp, s(R.string.saveas_db));
		back(sp);
		assertEquals(s(R.string.saveas_db) + "\nWalk", dialogText());
		answer(true);
		back(parents.get(sp));
		idle(1000);
		assertFalse(dw("Walk").exists());
		assertEquals(WALK, read(dw("_database/Walk/route.dat")));
		assertTrue(XmlPullParsing.IsDatabase);
		assertEquals(3, XmlPullParsing.GetSize());
		assertTrue(text(main, R.id.textView_PointDescription), text(main, R.id.textView_PointDescription).startsWith("Walk(3)-" + s(R.string.main_nearest)));

		sp = routeMenu(8);
		click(sp, s(R.string.saveas_route));
		back(sp);
		assertEquals(s(R.string.saveas_route) + "\nWalk", dialogText());
		answer(true);
		back(parents.get(sp));
		idle(1000);
		assertFalse(dw("_database/Walk").exists());
		assertEquals(WALK, read(dw("Walk/route.dat")));
		assertFalse(XmlPullParsing.IsDatabase);
		assertEquals("Walk", XmlPullParsing.CurrentRoute);
	}

	static String dialogText() {
		return ((TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString();
	}

	@Test
	public void downloadRouteFromWebListUnzipsAndOpensIt() throws Exception {
		startMain();
		SelectPointActivity sp = routeMenu(0);
		click(sp, s(R.string.openroute_menu_web));
		back(sp);
		OpenRouteActivity or = (OpenRouteActivity) parents.get(sp);
		idle(1500);
		assertEquals(s(R.string.openroute_menu_web) + "/rt", or.getTitle());
		click(or, "Station Walk");
		idle(1500);
		String served = read(new File("stubs/data/rt/Station_Walk/route.dat"));
		assertEquals(served, read(dw("Station Walk/route.dat")));
		assertEquals(s(R.string.route_open), or.getTitle());
		click(or, "Station Walk");
		back(or);
		idle(1000);
		assertEquals("Station Walk", XmlPullParsing.CurrentRoute);
		assertEquals(4, XmlPullParsing.GetSize());
		assertEquals("Platform 1", XmlPullParsing.GetViewForPoint(3, 0));
	}

	@Test
	public void routerPlansWalkToAnAddressAndOpensTheRoute() throws Exception {
		startMain();
		fix(50.1250, 14.4250);
		idle(1200);
		SelectPointActivity sp = routeMenu(0);
		click(sp, s(R.string.router_title));
		back(sp);
		OpenRouteActivity or = (OpenRouteActivity) parents.get(sp);
		RouterActivity router = open(or, RouterActivity.class);
		click(router, s(R.string.router_to));
		PointLocationActivity pl = open(router, PointLocationActivity.class);
		SelectPointActivity from = open(pl, SelectPointActivity.class);
		click(from, s(R.string.ptloc_fromAddress));
		back(from);
		NewRouteActivity nr = open(pl, NewRouteActivity.class);
		typeName(nr, "Park Avenue 5");
		back(nr);
		idle(1000);
		back(pl);
		String dest = "Park Avenue 5, 180 00 Brookfield";
		assertTrue(rows(router).contains(s(R.string.newroute_hintname) + ":\n " + dest));
		click(router, s(R.string.router_search));
		idle(1500);
		assertEquals(70, shadowOf(router).getResultCode());
		back(router);
		back(or);
		idle(1000);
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
		walk(50.12500, 14.42500);
		SelectPointActivity sp = routeMenu(0);
		click(sp, s(R.string.openroute_record));
		assertEquals(s(R.string.openroute_record), sp.getTitle());
		click(sp, s(R.string.route_record_address));
		click(sp, s(R.string.route_rec_angle));
		click(sp, "45");
		assertTrue(rows(sp).toString(), rows(sp).contains(s(R.string.route_rec_angle) + ": 45"));
		click(sp, s(R.string.app_set_on));
		assertEquals(s(R.string.routerecord_started), toast());
		walk(50.12520, 14.42500);
		walk(50.12540, 14.42500);
		walk(50.12540, 14.42540);
		click(sp, s(R.string.editpoint_newpoint));
		NewRouteActivity nr = open(sp, NewRouteActivity.class);
		typeName(nr, "Bench");
		back(nr);
		click(sp, s(R.string.newpoint_with_audio));
		org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(src -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(100, 0));
		MediaRecordActivity rec = open(sp, MediaRecordActivity.class);
		sounds(rec);
		idle(500);
		String recorded = rec.getIntent().getStringExtra("name");
		Files.write(new File(recorded).toPath(), new byte[] { 1, 2, 3 });
		rec.findViewById(R.id.imageButtonRec).performClick();
		back(rec);
		click(sp, s(R.string.app_pause));
		walk(50.12540, 14.42580);
		click(sp, s(R.string.app_resume));
		idle(600);
		click(sp, s(R.string.app_set_off));
		back(sp);
		back(parents.get(sp));
		String[] lines = read(dw("Route 1/route.dat")).split("\n");
		assertEquals(6, lines.length);
		assertTrue(lines[0], lines[0].matches("pt;[^;]*Brookfield;50.125;14.425;;;;"));
		assertTrue(lines[1], lines[1].matches("pt;[^;]*Brookfield;50.1254;14.425;;;;"));
		assertEquals("pt;3;50.1254;14.4254;;;;", lines[2]);
		assertEquals("pt;Bench;50.1254;14.4254;;;;", lines[3]);
		assertEquals("pt;Point 5;50.1254;14.4254;;;50.1254.14.4254;", lines[4]);
		assertEquals(3, dw("Route 1/50.1254.14.4254.3gp").length());
		assertEquals("pt;6;50.1254;14.4258;;;;", lines[5]);
		String report = read(dw("Route 1/route.txt"));
		assertTrue(report, report.startsWith(s(R.string.app_route_starttime) + ": "));

		sp = routeMenu(0);
		click(sp, s(R.string.route_open));
		back(sp);
		OpenRouteActivity or = (OpenRouteActivity) parents.get(sp);
		click(or, "Route 1");
		back(or);
		idle(1000);
		sp = routeMenu(0);
		click(sp, s(R.string.app_route_saved_stat));
		back(sp);
		Intent info = shadowOf(parents.get(sp)).getNextStartedActivity();
		assertEquals(TextInfo.class.getName(), info.getComponent().getClassName());
		TextInfo ti = Robolectric.buildActivity(TextInfo.class, info).setup().get();
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		idle(700);
		assertTrue(text(ti, R.id.Message), text(ti, R.id.Message).startsWith(s(R.string.app_route_starttime)));
	}

	@Test
	public void routeOptionsDestinationAutoRecalcTravelModeAndRecalculate() throws Exception {
		Files.write(new File(route("Walk", false, WALK), "route.set.router").toPath(), "4;0".getBytes());
		startMain();
		fix(50.1250, 14.4250);
		idle(1200);
		main.findViewById(R.id.imageButton_EditPoints).performClick();
		SelectPointActivity sp = open(main, SelectPointActivity.class);
		assertEquals(s(R.string.main_button_route), sp.getTitle());
		click(sp, s(R.string.route_SelectTarget));
		back(sp);
		NearestListActivity nl = open(main, NearestListActivity.class);
		click(nl, "Mill");
		back(nl);
		assertTrue(mainSpoken().get(mainSpoken().size() - 1).startsWith(s(R.string.main_onroute)));

		main.findViewById(R.id.imageButton_EditPoints).performClick();
		sp = open(main, SelectPointActivity.class);
		click(sp, s(R.string.route_autorecalc));
		assertEquals("4;1", read(dw("Walk/route.set.router")));
		click(sp, s(R.string.navigroute_type));
		click(sp, s(R.string.router_driving));
		assertEquals("1;1", read(dw("Walk/route.set.router")));
		back(sp);
		idle(1500);
		assertTrue(mainSpoken().toString(), mainSpoken().contains(s(R.string.route_recalc)));
		String walk = read(dw("Walk/route.dat"));
		assertTrue(walk, walk.startsWith("pt;Head") && walk.contains("Mill Street 4"));
		assertEquals("Walk", XmlPullParsing.CurrentRoute);
		assertEquals(walk.split("\\n").length, XmlPullParsing.GetSize());
	}

	static void longClick(Activity a, String text) {
		List<String> r = rows(a);
		for (int i = 0; i < r.size(); i++)
			if (r.get(i).startsWith(text)) {
				list(a).getOnItemLongClickListener().onItemLongClick(list(a), null, i, i);
				idle(200);
				return;
			}
		fail("no row '" + text + "' in " + r);
	}

	@Test
	public void itineraryListsTheRouteAndItsContextMenuGivesAddressDescriptionAndDestination() throws Exception {
		route("Walk", false, WALK);
		startMain();
		walk(50.1248, 14.4250);
		walk(50.1250, 14.4250);
		idle(1200);
		main.findViewById(R.id.imageButton_EditPoints).performClick();
		SelectPointActivity sp = open(main, SelectPointActivity.class);
		click(sp, s(R.string.route_itinerary));
		back(sp);
		RouteListActivity rl = open(main, RouteListActivity.class);
		List<String> it = rows(rl);
		assertEquals(6, it.size());
		assertTrue(it.get(0), it.get(0).startsWith("Gate,\n0 "));
		assertEquals("Mill", it.get(2));
		assertTrue(it.get(3), it.get(3).endsWith(s(R.string.route_walk) + " 309 meters"));
		assertEquals(s(R.string.route_shown_length) + ": 499 meters", it.get(5));
		assertEquals(s(R.string.route_itinerary), rl.getTitle());

		longClick(rl, "Mill");
		SelectPointActivity ctx = open(rl, SelectPointActivity.class);
		assertEquals("Mill", ctx.getTitle());
		click(ctx, s(R.string.editpoint_menu_address));
		back(ctx);
		idle(1000);
		assertEquals("Mill Street 4, 180 00 Brookfield", toast());
		longClick(rl, "Mill");
		ctx = open(rl, SelectPointActivity.class);
		click(ctx, s(R.string.editpoint_description));
		back(ctx);
		assertEquals("Cafe", toast());
		longClick(rl, "Mill");
		ctx = open(rl, SelectPointActivity.class);
		click(ctx, s(R.string.route_SelectTarget));
		back(ctx);
		assertEquals(1, shadowOf(rl).getResultIntent().getIntExtra("Sel", -1));
		back(rl);
		assertTrue(toast(), toast().startsWith(s(R.string.main_selected) + " \nMill, "));
		assertEquals("Walk(3) " + s(R.string.main_point) + " 2", text(main, R.id.textView_PointDescription));
	}

	@Test
	public void routeDatEscapesViewsAndViewRecordsSurviveSaveReloadAndCopy() throws Exception {
		String dat = "pt.intersection;Lion\\; Gate;50.125;14.425;Cafe\\; step;photo.jpg;gate;\nview;Town\\; Hall;20;hall;\nview;Lion;80;;\npt;Mill;50.1262;14.4231;;;;\n";
		route("Walk", false, dat);
		startMain();
		assertEquals("Lion; Gate", XmlPullParsing.Point_Titles.get(0));
		assertEquals("Cafe; step", XmlPullParsing.GetPointDesc(0));
		assertEquals("Town; Hall", XmlPullParsing.GetViewForPoint(0, 0));
		assertEquals("hall", XmlPullParsing.GetViewRecord(0, 0));
		assertEquals(80, XmlPullParsing.arrayOfViewValues.get(0).get(1).intValue());
		XmlPullParsing.SaveData_Async();
		assertEquals(dat, read(dw("Walk/route.dat")));
		XmlPullParsing.ReadData_Async();
		assertEquals("hall", XmlPullParsing.GetViewRecord(0, 0));
		assertEquals("", XmlPullParsing.GetViewRecord(0, 1));
		assertEquals("gate", XmlPullParsing.GetRecord(0));

		dw("Copy").mkdirs();
		XmlPullParsing.CopyToDest = "/DotWalker/Copy";
		XmlPullParsing.CopyToTargetIndex = 0;
		assertEquals(0, XmlPullParsing.CopyTo());
		assertEquals("pt;Lion\\; Gate;50.125;14.425;Cafe\\; step;photo.jpg;gate;\nview;Town\\; Hall;20;hall;\nview;Lion;80;;\n", read(dw("Copy/route.dat")));
	}

	@Test
	public void openRouteCannotBeRenamedDeletingItClosesItAndSaveAsOntoAnExistingFolderFails() throws Exception {
		route("Loop", true, LOOP);
		route("Walk", false, WALK);
		startMain();
		SelectPointActivity sp = routeMenu(0);
		click(sp, s(R.string.newroute_rename));
		back(sp);
		OpenRouteActivity or = (OpenRouteActivity) parents.get(sp);
		click(or, "Walk");
		assertEquals(s(R.string.app_cannotrename), toast());
		assertNull(shadowOf(or).getNextStartedActivityForResult());

		sp = routeMenu(0);
		click(sp, s(R.string.route_del));
		back(sp);
		or = (OpenRouteActivity) parents.get(sp);
		click(or, "Walk");
		answer(true);
		assertFalse(dw("Walk").exists());
		assertEquals("", XmlPullParsing.CurrentRoute);
		assertEquals(0, XmlPullParsing.GetSize());

		route("Loop", false, WALK);
		XmlPullParsing.SaveAs("Loop", 1);
		assertEquals("Error", toast());
		assertEquals(WALK, read(dw("Loop/route.dat")));
		assertEquals(LOOP, read(dw("_database/Loop/route.dat")));
	}

	@Test
	public void recordingThinsStraightLegsAlsoWhenWalkingSouth() throws Exception {
		startMain();
		walk(50.12600, 14.42497);
		SelectPointActivity sp = routeMenu(0);
		click(sp, s(R.string.openroute_record));
		click(sp, s(R.string.app_set_on));
		walk(50.12580, 14.42501);
		walk(50.12560, 14.42499);
		walk(50.12560, 14.42540);
		click(sp, s(R.string.app_set_off));
		back(sp);
		String[] lines = read(dw("Route 1/route.dat")).split("\n");
		assertEquals(java.util.Arrays.toString(lines), 4, lines.length);
		assertTrue(lines[1], lines[1].contains(";50.1256;14.42499;"));
	}
}
