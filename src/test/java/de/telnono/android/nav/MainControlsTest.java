package de.telnono.android.nav;

import static de.telnono.android.nav.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.widget.ListView;
import android.widget.TextView;

import cz.vallenix.dotwalkerpro.R;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class MainControlsTest {
	// a walk north from the square: Bakery, Pharmacy, Post office, Station
	static final String WALK = "pt;Bakery;50.1250;14.4250;Fresh bread;;;\npt;Pharmacy;50.1270;14.4250;Open late;;;\n"
		+ "pt;Post office;50.1290;14.4250;Stamps;;;\npt;Station;50.1310;14.4250;Trains;;;\n";

	MainActivity a;
	ShadowTextToSpeech tts;

	/** Starts the app on a route (or database) and stands at lat,lng facing north. */
	MainActivity startAt(String name, boolean database, String data, double lat, double lng) throws Exception {
		route(name, database, data);
		a = start().get();
		tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		walk(lat, lng, 2);
		return a;
	}

	void walk(double lat, double lng, int seconds) {
		for (int i = 0; i < seconds; i++) {
			sensor(Sensor.TYPE_ORIENTATION, 0, 0, 0);
			fix(lat, lng);
			idle(1000);
		}
	}

	Object field(String n) throws Exception {
		java.lang.reflect.Field f = MainActivity.class.getDeclaredField(n);
		f.setAccessible(true);
		return f.get(a);
	}

	String said() {
		List<String> l = tts.getSpokenTextList();
		return l.isEmpty() ? "" : l.get(l.size() - 1).replace("  ", " ");
	}

	void click(int id) {
		a.findViewById(id).performClick();
		idle(100);
	}

	ShadowActivity.IntentForResult next() {
		return shadowOf(a).getNextStartedActivityForResult();
	}

	@SuppressWarnings("unchecked")
	static Class<? extends Activity> screen(ShadowActivity.IntentForResult started) throws Exception {
		return (Class<? extends Activity>) Class.forName(started.intent.getComponent().getClassName());
	}

	static ListView list(android.view.View v) {
		if (v instanceof ListView)
			return (ListView) v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				ListView l = list(((android.view.ViewGroup) v).getChildAt(i));
				if (l != null)
					return l;
			}
		return null;
	}

	/** Runs the screen MainActivity started, picks the row that starts with label and hands the result back. */
	Activity pick(ShadowActivity.IntentForResult started, String label) throws Exception {
		Activity sp = Robolectric.buildActivity(screen(started), started.intent).setup().get();
		ListView lv = list(sp.getWindow().getDecorView());
		int n = lv.getAdapter().getCount();
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < n; i++) {
			String row = lv.getAdapter().getItem(i).toString();
			rows.append(row).append(" | ");
			if (row.startsWith(label)) {
				lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, lv.getAdapter().getItemId(i));
				assertTrue(sp.isFinishing());
				shadowOf(a).receiveResult(started.intent, shadowOf(sp).getResultCode(), shadowOf(sp).getResultIntent());
				idle(300);
				return sp;
			}
		}
		fail("no row " + label + " in " + rows);
		return null;
	}

	@Test
	public void nearestButtonSwitchesToNearestModeAndAgainOpensWedgeOptions() throws Exception {
		startAt("Walk", false, WALK, 50.1262, 14.4250);
		assertTrue(text(a, R.id.textView_PointDescription), text(a, R.id.textView_PointDescription).contains("route"));
		click(R.id.imagebutton_Target);
		System.out.println("J11 " + said() + " / " + text(a, R.id.textView_PointDescription));
		assertTrue(said(), said().startsWith("Nearest point Pharmacy"));
		click(R.id.imagebutton_Target);
		ShadowActivity.IntentForResult sp = next();
		assertEquals(13, sp.intent.getIntExtra("Mode", 0));
		pick(sp, "View 10-2");
		System.out.println("J11b " + said() + " / " + text(a, R.id.textView_PointDescription));
		assertEquals(60, Settings.LookWedge);
		assertTrue(text(a, R.id.textView_PointDescription).endsWith("10-2"));
	}

	@Test
	public void routeButtonSwitchesToRouteModeAndAgainOffersDestinationItineraryRecalculationAndMap() throws Exception {
		// a route made by the router (walking, recalculation on)
		java.nio.file.Files.write(new java.io.File(route("Walk", false, WALK), "route.set.router").toPath(), "4;1".getBytes());
		startAt("Walk", false, WALK, 50.1262, 14.4252);
		click(R.id.imagebutton_Target);
		assertTrue(text(a, R.id.textView_PointDescription).endsWith("-Nearest point "));
		click(R.id.imageButton_EditPoints);
		assertEquals("Walk(4)-route-Walking", text(a, R.id.textView_PointDescription));

		click(R.id.imageButton_EditPoints);
		ShadowActivity.IntentForResult sp = next();
		assertEquals(12, sp.intent.getIntExtra("Mode", 0));
		pick(sp, "Select destination");
		pick(next(), "Bakery");
		assertTrue(said(), said().startsWith("On route, next point: Bakery"));

		click(R.id.imageButton_EditPoints);
		pick(next(), "Itinerary");
		Intent itinerary = shadowOf(a).getNextStartedActivity();
		assertEquals(RouteListActivity.class.getName(), itinerary.getComponent().getClassName());
		assertEquals(0, itinerary.getIntExtra("Dest", -1));

		click(R.id.imageButton_EditPoints);
		pick(next(), "Map");
		Intent map = shadowOf(a).getNextStartedActivity();
		assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals(2, map.getIntExtra("Mode", 0));

		click(R.id.imageButton_EditPoints);
		pick(next(), "Recalculate route");
		idle(2000);
		walk(50.1262, 14.4252, 2);
		// the router's walk to the destination replaces the route
		assertEquals("Walk(2)-route-Walking", text(a, R.id.textView_PointDescription));
		assertTrue(text(a, R.id.textView_Location), text(a, R.id.textView_Location).startsWith("Head south toward Market Square"));
	}

	@Test
	public void pointsButtonListsPointsAndThePickBecomesTheSpokenTarget() throws Exception {
		startAt("Walk", false, WALK, 50.1262, 14.4250);
		shadowOf((android.os.PowerManager) a.getSystemService(android.content.Context.POWER_SERVICE)).turnScreenOn(false);
		click(R.id.imagebutton_selpoint);
		ShadowActivity.IntentForResult list = next();
		assertEquals(NearestListActivity.class.getName(), list.intent.getComponent().getClassName());
		pick(list, "Post office");
		System.out.println("J13 " + said() + " / " + text(a, R.id.textView_Location) + " / " + text(a, R.id.textView_PointDescription));
		assertTrue(said(), said().startsWith("Selected: Post office, 312 meters"));
		assertEquals("Post office", text(a, R.id.textView_Location));
		assertEquals("Walk(4) Point 3", text(a, R.id.textView_PointDescription));
	}
}
