/*
 * Exercises MainActivity's voice commands, shake gestures, external intents, options menu, back
 * key and transport-app link under Robolectric. Each voice step records how many phrases were
 * spoken and broadcasts sent, resets toasts, hands a phrase to the recognizer, then polls in 100
 * ms slices. Each poll joins new speech, two text views, the toast, the next started screen and
 * the newest broadcast into one " | " string for assertions to search. The fields from, casts and
 * next carry that baseline from step into answer, so answer is only meaningful after a step.
 * Yes/no follow-ups wait for a fresh recognizer intent before the answer is spoken.
 */
package de.telnono.android.nav;

import static de.telnono.android.nav.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;

import cz.vallenix.dotwalkerpro.R;
import java.io.File;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VoiceAndMenuTest {
	/**
	 * Three points in route.dat form: Bakery at the square, Pharmacy about 222 m north of it, Post
	 * office about 285 m east of it.
	 */
	static final String WALK = "pt;Bakery;50.1250;14.4250;Fresh bread;;;\npt;Pharmacy;50.1270;14.4250;Open late;;;\npt;Post office;50.1250;14.4290;Stamps;;;\n";

	static Intent recognizerIntent() {
		// The returned Intent object is compared by identity to tell whether the app has started
		// listening again.
		return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent();
	}

	/** Waits until the app listens again after the given recognizer start (a yes/no question's follow-up). */
	static void awaitListening(Intent before) {
		// Polls at most 50 times 100 ms, about 5 s, and fails if the recognizer still holds the
		// same Intent object.
		for (int i = 0; i < 50 && recognizerIntent() == before; i++)
			idle(100);
		assertNotSame("the app asks and listens", before, recognizerIntent());
	}

	static String started(MainActivity a) {
		// getNextStartedActivity removes the intent it returns, so each call reports a different
		// start, and "" when none is queued.
		Intent i = shadowOf(a).getNextStartedActivity();
		if (i == null) return "";
		// Explicit intents show the short class name, implicit ones package and action; extras are
		// appended, giving for example "NewRouteActivity Mode 1".
		return (i.getComponent() != null ? i.getComponent().getShortClassName() : i.getPackage() + " " + i.getAction()) + (i.hasExtra("Mode") ? " Mode " + i.getIntExtra("Mode", 0) : "")
			+ (i.hasExtra("RouteDest") ? " RouteDest" : "") + (i.hasExtra("cmd") ? " cmd " + i.getIntExtra("cmd", 0) + " " + i.getStringExtra("message") : "");
	}

	static final String TRANSPORT = "com.ace.transport";

	/** The host has the transport app installed. */
	static void installTransport() {
		android.content.pm.PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		ComponentName main = new ComponentName(TRANSPORT, TRANSPORT + ".Main");
		// The main launcher activity is registered in the shadow package manager so MAIN and
		// LAUNCHER lookups for the transport package find it.
		shadowOf(pm).addActivityIfNotPresent(main);
		IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
		f.addCategory(Intent.CATEGORY_LAUNCHER);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(pm).addIntentFilterForActivity(main, f);
	}

	/** Says the phrase and returns what the app answered: speech | text | route line | toast | started screen | broadcast. */
	String step(MainActivity a, String phrase, long ms) {
		// With no expected text, answer waits the full ms before returning.
		return step(a, phrase, ms, null);
	}

	/**
	 * Baselines from the last step: speech count and broadcast count before the phrase.
	 */
	int from, casts;
	/**
	 * First screen started since the step; it is latched because started() consumes the intent.
	 */
	String next;

	/** As above, waiting at most ms, or until the answer holds the expected text. */
	String step(MainActivity a, String phrase, long ms, String expected) {
		// Baselines are taken before hear, so anything the phrase triggers counts as the answer.
		from = spoken().size();
		ShadowToast.reset();
		casts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
		next = "";
		hear(phrase);
		return answer(a, ms, expected);
	}

	/** The answer to the last step's phrase so far, waiting at most ms more, or until it holds the expected text. */
	String answer(MainActivity a, long ms, String expected) {
		List<Intent> bc = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		String seen;
		// The do-while polls at least once, even with ms 0.
		long end = System.currentTimeMillis() + ms;
		do {
			idle(100);
			List<String> s = spoken();
			// Math.min keeps subList in range if the spoken list is shorter than the baseline.
			String said = String.join(" / ", s.subList(Math.min(from, s.size()), s.size()));
			// Only the newest broadcast after the baseline is shown, as action, cmd (0 when
			// missing) and message.
			String cast = bc.size() > casts ? bc.get(bc.size() - 1).getAction() + " " + bc.get(bc.size() - 1).getIntExtra("cmd", 0) + " " + bc.get(bc.size() - 1).getStringExtra("message") : "";
			if (next.isEmpty())
				next = started(a);
			seen = said + " | " + text(a, R.id.textView_Location) + " | " + text(a, R.id.textView_PointDescription) + " | " + toast() + " | " + next + " | " + cast;
		} while (System.currentTimeMillis() < end && (expected == null || !seen.contains(expected)));
		return seen;
	}

	static String dat(String folder) throws Exception {
		return read(new File(storage(), "/DotWalker/" + folder + "/route.dat"));
	}

	/** Each command's first phrase (res/values/strings.xml), in the dispatcher's order, reaches its own branch. */
	@Test
	public void voiceDispatcherReachesEachCommandInOrder() throws Exception {
		route("Walk", false, WALK);
		// Stored login data lets friend location reach the server and fail with "login failed",
		// and the watched peer's name gives "Message for Anna hello".
		prefs("LoginName", "nobody", "LoginPassword", "x", "WatchPeerFullName", "Anna");
		installTransport();
		MainActivity a = start().get();
		// Two fixes 0.0007° apart make the walker head north; 1.4 m/s is the 5 km/h spoken for
		// current speed.
		fix(50.1255, 14.4251, 1.4f, 1);
		fix(50.1262, 14.4251, 1.4f, 1);
		idle(1500);
		// Each row holds a phrase, the text its answer must contain, and optionally the text of
		// the next tick. Rows depend on earlier rows: a point from an address gives Walk(4), a new
		// point Walk(5), and every "no" answers the question before it.
		String[][] walk = {
			{ "help", "AboutActivity" },
			{ "point from address Church Lane 2", "Church Lane 2 | Walk(4) Point 4 | Selected: \nChurch Lane 2, 220 meters" },
			{ "new point Kiosk", "Walk(5)" },
			{ null, "" },
			{ "distance to address Mill Street 4", "390 meters Mill Street 4" },
			{ "direction to address Mill Street 4", "at 6 o'clock | at 6 o'clock Mill Street 4" },
			{ "distance", "156 meters | 156 m," },
			{ "direction", "at 5 o'clock | at 5 o'clock" },
			{ "edit point", "PointEditActivity" },
			{ "start recording", "Recorded points:" },
			{ "open route Walk", "Route Walk opened", "Redirected to point in 51 meters, Post office" },
			{ "open database Nowhere", "Not found Nowhere" },
			{ "set destination", "NearestListActivity RouteDest" },
			{ "select point", "NearestListActivity |" },
			{ "new route", "NewRouteActivity Mode 0" },
			{ "new database", "NewRouteActivity Mode 1" },
			{ "share location", "SelectPointActivity Mode 22" },
			{ "walk to point Bakery", "Bakery(3)-route-Walking", "Redirected to point in 0 meters, Head west toward Market Square" },
			{ "open route Walk", "Route Walk opened", "Redirected to point in 51 meters, Post office" },
			{ "drive to point Pharmacy", "Pharmacy(3)-route-Car", "Redirected to point in 0 meters, Head north toward Park Avenue" },
			{ "open route Walk", "Route Walk opened", "Redirected to point in 51 meters, Post office" },
			{ "transit to point Post office", "Post office(2)-route-Public transport", "Redirected to point in 0 meters, Head east toward Church Lane" },
			{ "walk to address Mill Street 4", "Mill Street 4(3)-route-Walking", "Redirected to point in 0 meters, Head west toward Market Square" },
			{ "drive to address Mill Street 4", "Mill Street 4(3)-route-Car", "Redirected to point in 0 meters, Head west toward Market Square" },
			{ "transit to address Mill Street 4", "Mill Street 4(3)-route-Public transport", "Redirected to point in 0 meters, Head west toward Market Square" },
			{ "search nearby", "GooglePOIActivity" },
			{ "reply hello", "Message for Anna hello" },
			{ "no", "No |" },
			{ "nearest point", "Nearest point \n" },
			{ "in front", "in front," },
			{ "behind", "behind," },
			{ "left", "on the left," },
			{ "right", "on the right," },
			{ "address on", "Address: Yes" },
			{ "address off", "Address: No" },
			{ "current speed", "Speed: 5 km/h" },
			{ "altitude", "Altitude: 0 meters" },
			{ "GPS", "Satellites: 6" },
			{ "stop recording", "Recording saved" },
			{ "nearest mode", "Mill Street 4(3)-Nearest point" },
			{ "route mode", "Mill Street 4(3)-route |", "Redirected to point in 0 meters, Head west toward Market Square" },
			{ "close route", "No route is open |  | No route is open" },
			{ "open route Walk", "Route Walk opened", "Redirected to point in 51 meters, Post office" },
			{ "close database", "No route is open |  | No route is open" },
			{ "open route Walk", "Route Walk opened", "Redirected to point in 51 meters, Post office" },
			{ "compass on", "Compass" },
			{ "compass off", "Mode selected: route" },
			{ "approach on", "Approach" },
			{ "approach off", "Mode selected: route" },
			{ "next point", "Church Lane 2 | Walk(5) Point 4 |" },
			{ "route mode", "Walk(5)-route |", "Redirected to point in 51 meters, Post office" },
			{ "previous point", "Pharmacy | Walk(5) Point 2 |" },
			{ "route mode", "Walk(5)-route |", "Redirected to point in 51 meters, Post office" },
			{ "points to destination", "Kiosk | Walk(5) Point 5 |" },
			{ "route mode", "Walk(5)-route |", "Redirected to point in 51 meters, Post office" },
			{ "route list", "RouteListActivity" },
			{ "target name", "Post office | Post office" },
			{ "point description", "Stamps | Stamps" },
			{ "route name", "Walk | Walk" },
			{ "number of points", "Points 5" },
			{ "average speed", "Average speed:" },
			{ "elapsed time", "Time:" },
			{ "route length", "Route length:" },
			{ "statistics", "Distance walked:" },
			{ "friend location", "login failed" },
			{ "watch friend", "Announce watched person: Yes" },
			{ "stop watching", "Announce watched person: No" },
			{ "play recording", "No voice note" },
			{ "send SMS", "Send position by SMS?" },
			{ "no", "No |" },
			{ "exit application", "exit application?" },
			{ "no", "No |" },
			{ "address", "Church Lane 2, 180 00 Brookfield" },
			{ "recalculate route", "Recalculating the route", "Redirected to point in 0 meters, Head north toward Market Square" },
			{ "get off", ".Main cmd 10 exit" },
			{ "line", "ace.transport.CUSTOM_INTENT 10 line" },
			{ "nearby stops", "ace.transport.CUSTOM_INTENT 10 nearby" },
			{ "map tiles on", "Map tiles: Yes" },
			{ "map tiles off", "Map tiles: No", "Redirected to point in 0 meters, Head north toward Market Square" },
			{ "blah", "Unknown command blah | ? blah" } };
		String wrong = "";
		// Keeps the recognizer intent from before a question so the following "no" can wait for
		// the app to listen again.
		Intent asked = null;
		for (String[] w : walk) {
			// From 50.1251,14.4283 the post office at 50.1250,14.4290 lies about 11 m south and 50
			// m east, the 51 m in later redirects.
			if (w[0] == null) { // the walker goes on, towards the post office
				fix(50.1256, 14.4270, 1.4f, 100);
				fix(50.1251, 14.4283, 1.4f, 100);
				continue;
			}
			if (w[0].equals("no"))
				awaitListening(asked);
			else
				asked = recognizerIntent();
			// The phrase and its expected text go into one step; a mismatch is collected instead
			// of failing, so one run reports every wrong command.
			String seen = step(a, w[0], 4000, w[1]);
			if (w.length > 2) // a route is loaded or route mode chosen: the redirect is spoken on the app's next 1 s tick
				seen = answer(a, 3000, w[2]);
			// && binds tighter than ||, so the third entry is checked only when the row has one.
			if (!seen.contains(w[1]) || w.length > 2 && !seen.contains(w[2]))
				wrong += w[0] + " gave " + seen + "\n";
		}
		assertEquals("", wrong);
	}

	/** Three accelerometer samples about 350 ms apart: calm, moved by force, back. */
	static void shake(float force) {
		for (int i = 0; i < 3; i++) {
			// i % 2 gives readings 0, force, 0 on the z axis.
			sensor(Sensor.TYPE_ACCELEROMETER, 0, 0, i % 2 == 0 ? 0 : force);
			idle(350);
		}
	}

	static MainActivity walkingOn(String name, String dat) throws Exception {
		// A null name skips the route, so the app starts with no route open.
		if (name != null)
			route(name, false, dat);
		MainActivity a = start().get();
		fix(50.1255, 14.4251, 1.4f, 1);
		fix(50.1262, 14.4251, 1.4f, 1);
		idle(1500);
		return a;
	}

	@Test
	public void shakeAddsPointRecordsRepeatsOrSaysAddress() throws Exception {
		prefs("ShakeMode", 1);
		MainActivity a = walkingOn("Walk", WALK);
		shake(30); // the first shake after the start only arms
		shake(30);
		// Shake mode 1 adds the current fix 50.1262,14.4251 as the fourth point after the three
		// WALK points and saves it.
		assertTrue(dat("Walk"), dat("Walk").contains("pt;Point 4;50.1262;14.4251;"));
		Settings.ShakeMode = 2; // as chosen in Settings (SP 11)
		shake(30);
		assertEquals(a.getString(R.string.main_recording), text(a, R.id.textView_PointDescription));
		shake(30); // stops the recording and saves
		// The second shake in mode 2 ends the recording, which is saved as the fifth point at the
		// same position.
		assertTrue(dat("Walk"), dat("Walk").contains("pt;Point 5;50.1262;14.4251;;;50.1262.14.4251;"));
		Settings.ShakeMode = 3;
		shake(30);
		// Mode 3 repeats the location text aloud.
		assertEquals(text(a, R.id.textView_Location), lastSpoken());
		Settings.ShakeMode = 4;
		shake(30);
		idle(1000);
		assertEquals("Market Square 9, 180 00 Brookfield", lastSpoken());
	}

	@Test
	public void shakeNeedsTwoStrongMovesWithinTheTimeout() throws Exception {
		prefs("ShakeMode", 4, "ShakeForce", 50); // force 50: a change above 600 per 10 s
		MainActivity a = walkingOn("Walk", WALK);
		String address = "Market Square 9, 180 00 Brookfield";
		shake(15); // about 400: too gentle
		// One strong reading followed by an identical one must not trigger.
		sensor(Sensor.TYPE_ACCELEROMETER, 0, 0, 30); // one strong move, then calm
		idle(700);
		sensor(Sensor.TYPE_ACCELEROMETER, 0, 0, 30);
		idle(1000);
		assertEquals(0, java.util.Collections.frequency(spoken(), address));
		shake(30);
		idle(1000);
		// A full calm, strong, calm shake triggers exactly once.
		assertEquals(1, java.util.Collections.frequency(spoken(), address));
		Settings.ShakeMode = 0; // off
		shake(30);
		idle(1000);
		// Mode 0 turns shaking off, so the count stays at one.
		assertEquals(1, java.util.Collections.frequency(spoken(), address));
	}

	@Test
	public void newPointIsInsertedInTheRouteAtMyPositionAndSaved() throws Exception {
		MainActivity a = onLine();
		// Line(6) is the five LINE points plus the new one.
		step(a, "new point Gate", 1500, "Line(6)-route");
		String d = dat("Line");
		// Standing at 50.1256, between B and C, the new point is written between them in file
		// order, its longitude saved as 14.425.
		assertTrue(d, d.indexOf("pt;B;") < d.indexOf("pt;Gate;50.1256;14.425;") && d.indexOf("pt;Gate;") < d.indexOf("pt;C;"));
	}

	@Test
	public void voiceNavigationToPointOrAddressOpensTheDirectionsRoute() throws Exception {
		MainActivity a = walkingOn("Walk", WALK);
		// Lower-case "bakery" still finds the point Bakery.
		step(a, "walk to point bakery", 4000, "-route-Walking");
		assertTrue(text(a, R.id.textView_PointDescription), text(a, R.id.textView_PointDescription).startsWith("Bakery("));
		assertTrue(dat("Bakery").startsWith("pt;"));
		step(a, "transit to address Park Avenue 21", 4000, "-route-Public transport");
		assertTrue(text(a, R.id.textView_PointDescription), text(a, R.id.textView_PointDescription).startsWith("Park Avenue 21("));
		// The address route is saved in a folder named after the spoken address, with the full
		// geocoded address as point name.
		assertTrue(dat("Park Avenue 21"), dat("Park Avenue 21").contains("pt;Park Avenue 21, 180 00 Brookfield;"));
	}

	MainActivity startWith(String uri) {
		MainActivity a = start(new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).get();
		idle(300);
		return a;
	}

	@Test
	public void externalIntentsTargetTheGeoPlaceOrNavigateToTheAddress() throws Exception {
		// A geo URI with coordinates creates and selects Point 1, while the query only appears in
		// the toast.
		MainActivity a = startWith("geo:50.1253,14.4258?q=Fountain");
		assertEquals("(1) Point 1", text(a, R.id.textView_PointDescription));
		assertEquals("Selected: Fountain", toast());
		// With coordinates 0,0 the query is looked up as an address instead.
		a = startWith("geo:0,0?q=Mill Street 4");
		idle(1000);
		assertEquals("Mill Street 4", text(a, R.id.textView_Location));
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(50.1262);
		here.setLongitude(14.4251);
		// Navigation needs a starting position, so a last known network location is set before the
		// launch.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
		a = startWith("google.navigation:q=Mill Street 4");
		// Waits up to 4 s for the walking route to appear.
		for (int i = 0; i < 40 && !text(a, R.id.textView_PointDescription).contains("Walking"); i++)
			idle(100);
		assertEquals("[Mill Street 4, Connecting to the server…]", spoken().subList(0, 2).toString());
		assertTrue(text(a, R.id.textView_PointDescription), text(a, R.id.textView_PointDescription).matches("Mill Street 4\\(\\d\\)-route-Walking"));
	}

	@Test
	public void smsWithMyPositionFromInfoMenuAndByVoiceWithYes() throws Exception {
		prefs("TextSMS", "+420777000111");
		MainActivity a = walkingOn("Walk", WALK);
		a.findViewById(R.id.imagebutton_RunApp).performClick();
		Intent info = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(3, info.getIntExtra("Mode", 0));
		// Result code 7 with Sel 10 from the info screen raises the SMS question.
		shadowOf(a).receiveResult(info, 7, new Intent().putExtra("Sel", 10));
		assertEquals(a.getString(R.string.main_query_sendSMS), dialogText());
		dialog(R.id.dialogButtonYes);
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		assertEquals("+420777000111", sms.getLastSentTextMessageParams().getDestinationAddress());
		// The message carries the current fix 50.1262,14.4251.
		assertEquals("https://maps.google.com/maps?q=50.1262,14.4251", sms.getLastSentTextMessageParams().getText());
		// Clearing first means the next assertion can only pass if the voice path sends its own
		// SMS.
		sms.clearLastSentTextMessageParams();
		Intent before = recognizerIntent();
		step(a, "send SMS", 1000, "Send position by SMS?");
		// Yes is said only after the app listens again for the answer.
		awaitListening(before);
		step(a, "yes", 500, null);
		assertEquals("https://maps.google.com/maps?q=50.1262,14.4251", sms.getLastSentTextMessageParams().getText());
	}

	@Test
	public void backKeyClosesCompassThenExitsOnSecondPressKeepingPreferences() throws Exception {
		route("Walk", false, WALK);
		ActivityController<MainActivity> c = start();
		MainActivity a = c.get();
		a.findViewById(R.id.imagebutton_compassmode).performClick();
		Intent compass = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(8, compass.getIntExtra("Mode", 0));
		// Result code 80 with Sel 1 from the compass chooser switches the title to Compass.
		shadowOf(a).receiveResult(compass, 80, new Intent().putExtra("Sel", 1));
		assertEquals("Compass", a.getTitle().toString());
		backKey(a);
		assertEquals("Walking Navigator", a.getTitle().toString());
		assertFalse(a.isFinishing());
		// Changes a preference between the presses so the restart below can show it kept.
		step(a, "address on", 500, "Address: Yes");
		backKey(a);
		assertEquals(a.getString(R.string.app_exit_message), toast());
		assertFalse(a.isFinishing());
		// The first back press closed compass mode and the second showed the exit toast; only this
		// third one finishes.
		backKey(a);
		assertTrue(a.isFinishing());
		c.pause().stop().destroy();
		a = start().get();
		idle(500);
		// The new instance reads SayAddress as true and reopens Walk with its three points.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("SayAddress", false));
		assertTrue(text(a, R.id.textView_PointDescription).startsWith("Walk(3)"));
	}

	@Test
	public void exitAsksToSaveUnsavedPoints() throws Exception {
		MainActivity a = walkingOn("Walk", WALK);
		// The point taken from an address is unsaved, so the back key asks to save the route.
		step(a, "point from address Church Lane 2", 3000, "Selected:");
		backKey(a);
		assertEquals("Save route Walk ?", dialogText());
		dialog(R.id.dialogButtonYes);
		assertTrue(dat("Walk").contains("pt;Church Lane 2;"));
		assertTrue(a.isFinishing());
		// without a route: Yes asks for a name, No exits without saving
		MainActivity b = walkingOn(null, null);
		step(b, "close route", 1500, "No route is open");
		step(b, "new point Gate", 1500, "(1)");
		backKey(b);
		dialog(R.id.dialogButtonYes);
		// replaceAll drops everything up to the last dot, leaving the bare class name.
		assertEquals("NewRouteActivity", shadowOf(b).getNextStartedActivity().getComponent().getShortClassName().replaceAll(".*\\.", ""));
		assertFalse(b.isFinishing());
		backKey(b);
		dialog(R.id.dialogButtonNo);
		assertTrue(b.isFinishing());
		// Answering No exits without writing the Gate route folder.
		assertFalse(new File(storage(), "/DotWalker/Gate").exists());
	}

	@Test
	public void transportAppGetsMenuAndVoiceCommandsAndItsMessageIsSpoken() throws Exception {
		installTransport();
		MainActivity a = walkingOn("Walk", WALK);
		shadowOf(a).clickMenuItem(7);
		Intent launch = shadowOf(a).getNextStartedActivity();
		assertEquals(TRANSPORT, launch.getComponent().getPackageName());
		// The launch intent carries the message init.
		assertEquals("init", launch.getStringExtra("message"));
		String seen = step(a, "nearby stops", 500, null);
		// The text after the last " | " is the broadcast column.
		assertEquals("ace.transport.CUSTOM_INTENT 10 nearby", seen.substring(seen.lastIndexOf(" | ") + 3));
		seen = step(a, "line 7", 500, null);
		assertEquals("ace.transport.CUSTOM_INTENT 10 line 7", seen.substring(seen.lastIndexOf(" | ") + 3));
		android.app.Application app = RuntimeEnvironment.getApplication();
		// An explicit broadcast to ServerReceiver with a message is spoken and shown in the
		// location view.
		app.sendBroadcast(new Intent().setComponent(new ComponentName(app, ServerReceiver.class)).putExtra("message", "Bus 7 in 2 minutes"));
		for (int i = 0; i < 20 && !spoken().contains("Bus 7 in 2 minutes"); i++)
			idle(100);
		assertEquals("Bus 7 in 2 minutes", lastSpoken());
		assertEquals("Bus 7 in 2 minutes", text(a, R.id.textView_Location));
	}

	@Test
	public void optionsMenuItemsOpenTheirScreens() throws Exception {
		MainActivity a = walkingOn("Walk", WALK);
		android.view.Menu m = new org.robolectric.fakes.RoboMenu(a);
		// Calls onCreateOptionsMenu directly on a RoboMenu to read the item titles.
		a.onCreateOptionsMenu(m);
		String titles = "";
		for (int i = 0; i < m.size(); i++)
			titles += m.getItem(i).getTitle() + ";";
		assertEquals("Route;Database;Points;Map;Location sharing;Settings;Help;About;", titles);
		// Each entry is a menu item id followed by the text started() gives for it; About and the
		// transport link are checked elsewhere.
		String[] want = { "0 OpenRouteActivity Mode 2", "8 OpenRouteActivity Mode 1", "1 SelectPointActivity Mode 10", "2 SelectPointActivity Mode 16",
			"3 SelectPointActivity Mode 22", "4 SelectPointActivity Mode 11", "5 SelectPointActivity Mode 14" };
		for (String w : want) {
			shadowOf(a).clickMenuItem(Integer.parseInt(w.split(" ")[0]));
			// The package prefix is removed from the started text.
			assertEquals(w, w.split(" ")[0] + " " + started(a).replace("de.telnono.android.nav.", ""));
		}
		shadowOf(a).clickMenuItem(6);
		assertEquals("Walking Navigator\nVersion 1.0\nA talking navigation aid for walking.", dialogText());
	}

	@Test
	public void dispatcherTakesTheEarlierCommandAndTheFirstMatchingCandidate() throws Exception {
		MainActivity a = walkingOn("Walk", WALK);
		// "how far is address" holds "how far" (distance) and "address": the earlier command runs
		assertTrue(step(a, "how far is address Mill Street 4", 2000, "Mill Street 4").startsWith("143 meters Mill Street 4"));
		// an unknown top candidate gives way to the next one
		assertTrue(step(a, "blah blah", 500, null).startsWith("Unknown command blah blah"));
		// Two recognizer candidates: the unknown top one gives way to the second.
		hear("blah blah", "route name");
		assertEquals("Walk", lastSpoken());
		// help with a word that no command holds stops the search and quotes the top candidate
		hear("help xyzzy", "route name");
		assertEquals("Unknown command help xyzzy", lastSpoken());
		// a pending question takes a later command as its answer
		Intent before = recognizerIntent();
		step(a, "exit application", 1000, "exit application?");
		awaitListening(before);
		// "close application" answers the pending exit question; the app says No and keeps
		// running.
		hear("close application");
		assertEquals("No", lastSpoken());
		assertFalse(a.isFinishing());
	}

	/** The app on the line route, walking north between B and C. */
	static MainActivity onLine() throws Exception {
		MainActivity a = startOn("Line", false, LINE);
		// Two fixes 0.0003° apart put the walker between B at 50.1250 and C at 50.1260, heading
		// north.
		fix(50.1253, 14.4250, 1.4f, 1);
		fix(50.1256, 14.4250, 1.4f, 1);
		idle(1500);
		return a;
	}

	/**
	 * Five points A to E along longitude 14.4250, each 0.001°, about 111 m, north of the last.
	 */
	static final String LINE = "pt;A;50.1240;14.4250;;;;\npt;B;50.1250;14.4250;;;;\npt;C;50.1260;14.4250;;;;\npt;D;50.1270;14.4250;;;;\npt;E;50.1280;14.4250;;;;\n";

	/** Next point, previous point and to destination target that route point and show it. */
	@Test
	public void nextPreviousAndDestinationCommandsMoveTheTargetAlongTheRoute() throws Exception {
		MainActivity a = onLine();
		String seen = step(a, "target name", 500, null);
		// Between B and C the route target is C.
		assertTrue(seen, seen.contains("| C | Line(5)-route |"));
		assertTrue(step(a, "next point", 1500, "Point 4").contains("D | Line(5) Point 4 | Selected: \nD, "));
		// Route mode restores the route target before the next command.
		step(a, "route mode", 1500, "Line(5)-route");
		assertTrue(step(a, "previous point", 1500, "Point 2").contains("B | Line(5) Point 2 | Selected: \nB, "));
		step(a, "route mode", 1500, "Line(5)-route");
		assertTrue(step(a, "points to destination", 1500, "Point 5").contains("E | Line(5) Point 5 | Selected: \nE, "));
		// A small move leaves the selected destination E as target.
		fix(50.1257, 14.4250, 1.4f, 1);
		idle(1200);
		seen = step(a, "target name", 500, null);
		assertTrue(seen, seen.contains("| E | Line(5) Point 5 |"));
		// on the last leg the destination is the target: nothing lies past it, and D is before it
		step(a, "route mode", 1500, "Line(5)-route");
		// At 50.1275 the walker is between D and E, on the last leg.
		fix(50.1275, 14.4250, 1.4f, 1);
		idle(1500);
		assertTrue(step(a, "target name", 500, null).contains("| E | Line(5)-route |"));
		step(a, "next point", 1500, null);
		assertTrue(step(a, "target name", 500, null).contains("| E | Line(5)-route |"));
		// Previous point still reaches D, the point before the destination.
		assertTrue(step(a, "previous point", 1500, "Point 4").contains("D | Line(5) Point 4 | Selected: \nD, "));
	}
}
