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
}
