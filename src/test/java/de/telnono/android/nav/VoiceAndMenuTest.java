package de.telnono.android.nav;

import static de.telnono.android.nav.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.os.Bundle;
import android.os.Looper;
import java.time.Duration;
import android.speech.SpeechRecognizer;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cz.vallenix.dotwalkerpro.R;
import android.location.Address;
import android.location.Geocoder;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VoiceAndMenuTest.AddressBook.class)
public class VoiceAndMenuTest {
	static final String WALK = "pt;Bakery;50.1250;14.4250;Fresh bread;;;\npt;Pharmacy;50.1270;14.4250;Open late;;;\npt;Post office;50.1250;14.4290;Stamps;;;\n";

	/** The host's geocoder: the stand-in address table (stubs/data/addresses.csv). */
	@Implements(Geocoder.class)
	public static class AddressBook {
		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocationName(String name, int max) throws Exception {
			List<Address> found = new ArrayList<>();
			for (String line : Files.readAllLines(new File(System.getProperty("standin.data", "stubs/data"), "addresses.csv").toPath())) {
				String[] r = line.split(";");
				if (!line.startsWith("#") && r.length == 3 && found.size() < max && r[0].toLowerCase().contains(name.toLowerCase().trim())) {
					Address a = new Address(Locale.ENGLISH);
					a.setAddressLine(0, r[0]);
					a.setLatitude(Double.parseDouble(r[1]));
					a.setLongitude(Double.parseDouble(r[2]));
					found.add(a);
				}
			}
			return found;
		}
	}

	/** The recognizer hands the app its candidates. */
	static void hear(String... phrases) {
		Bundle b = new Bundle();
		b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(phrases)));
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(b);
		idle(100);
	}

	static Intent recognizerIntent() {
		return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent();
	}

	/** Waits until the app listens again after the given recognizer start (a yes/no question's follow-up). */
	static void awaitListening(Intent before) {
		for (int i = 0; i < 50 && recognizerIntent() == before; i++)
			idle(100);
		assertNotSame("the app asks and listens", before, recognizerIntent());
	}

	static String toast() {
		Toast t = ShadowToast.getLatestToast();
		if (t == null || t.getView() == null) return "";
		View v = ((ViewGroup) t.getView()).getChildAt(0);
		return ((TextView) v).getText().toString();
	}

	static String started(MainActivity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		if (i == null) return "";
		return (i.getComponent() != null ? i.getComponent().getShortClassName() : i.getPackage() + " " + i.getAction()) + (i.hasExtra("Mode") ? " Mode " + i.getIntExtra("Mode", 0) : "")
			+ (i.hasExtra("RouteDest") ? " RouteDest" : "") + (i.hasExtra("cmd") ? " cmd " + i.getIntExtra("cmd", 0) + " " + i.getStringExtra("message") : "");
	}

	static final String TRANSPORT = "com.ace.transport";

	/** The host has the transport app installed. */
	static void installTransport() {
		android.content.pm.PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		ComponentName main = new ComponentName(TRANSPORT, TRANSPORT + ".Main");
		shadowOf(pm).addActivityIfNotPresent(main);
		IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
		f.addCategory(Intent.CATEGORY_LAUNCHER);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(pm).addIntentFilterForActivity(main, f);
	}

	/** A GPS fix while walking (speed, bearing), so the app counts the path and the heading. */
	static void walkTo(double lat, double lng, float bearing) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(5);
		l.setSpeed(1.4f);
		l.setBearing(bearing);
		l.setTime(System.currentTimeMillis());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(l);
		HostLocationManager.satellites(6);
	}

	String said = "";

	/** Says the phrase and returns what the app answered: speech | text | route line | toast | started screen | broadcast. */
	String step(MainActivity a, String phrase, long ms) {
		return step(a, phrase, ms, null);
	}

	/** As above, waiting at most ms, or until the answer holds the expected text. */
	String step(MainActivity a, String phrase, long ms, String expected) {
		int n = spoken().size();
		ShadowToast.reset();
		List<Intent> bc = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		int b = bc.size();
		hear(phrase);
		String next = "", seen;
		long end = System.currentTimeMillis() + ms;
		do {
			idle(100);
			List<String> s = spoken();
			said = String.join(" / ", s.subList(Math.min(n, s.size()), s.size()));
			String cast = bc.size() > b ? bc.get(bc.size() - 1).getAction() + " " + bc.get(bc.size() - 1).getIntExtra("cmd", 0) + " " + bc.get(bc.size() - 1).getStringExtra("message") : "";
			if (next.isEmpty())
				next = started(a);
			seen = said + " | " + text(a, R.id.textView_Location) + " | " + text(a, R.id.textView_PointDescription) + " | " + toast() + " | " + next + " | " + cast;
		} while (System.currentTimeMillis() < end && (expected == null || !seen.contains(expected)));
		System.out.println("### " + phrase + " => " + seen.replace("\n", " "));
		return seen;
	}

	static String dat(String folder) throws Exception {
		return new String(Files.readAllBytes(new File(storage(), "/DotWalker/" + folder + "/route.dat").toPath()), "UTF-8");
	}

	/** Each command's first phrase (res/values/strings.xml), in the dispatcher's order, reaches its own branch. */
	@Test
	public void voiceDispatcherReachesEachCommandInOrder() throws Exception {
		route("Walk", false, WALK);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
			.putString("LoginName", "nobody").putString("LoginPassword", "x").putString("WatchPeerFullName", "Anna").commit();
		installTransport();
		MainActivity a = start().get();
		walkTo(50.1255, 14.4251, 1);
		walkTo(50.1262, 14.4251, 1);
		idle(1500);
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
			{ "open route Walk", "Route Walk opened" },
			{ "open database Nowhere", "Not found Nowhere" },
			{ "set destination", "NearestListActivity RouteDest" },
			{ "select point", "NearestListActivity |" },
			{ "new route", "NewRouteActivity Mode 0" },
			{ "new database", "NewRouteActivity Mode 1" },
			{ "share location", "SelectPointActivity Mode 22" },
			{ "walk to point Bakery", "Bakery(3)-route-Walking" },
			{ "open route Walk", "Route Walk opened" },
			{ "drive to point Pharmacy", "Pharmacy(3)-route-Car" },
			{ "open route Walk", "Route Walk opened" },
			{ "transit to point Post office", "Post office(2)-route-Public transport" },
			{ "walk to address Mill Street 4", "Mill Street 4(3)-route-Walking" },
			{ "drive to address Mill Street 4", "Mill Street 4(3)-route-Car" },
			{ "transit to address Mill Street 4", "Mill Street 4(3)-route-Public transport" },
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
			{ "route mode", "Mill Street 4(3)-route |" },
			{ "close route", "No route is open |  | No route is open" },
			{ "open route Walk", "Route Walk opened" },
			{ "close database", "No route is open |  | No route is open" },
			{ "open route Walk", "Route Walk opened" },
			{ "compass on", "Compass" },
			{ "compass off", "Mode selected: route" },
			{ "approach on", "Approach" },
			{ "approach off", "Mode selected: route" },
			{ "next point", "Church Lane 2 | Walk(5) Point 4 |" },
			{ "route mode", "Walk(5)-route |" },
			{ "previous point", "Pharmacy | Walk(5) Point 2 |" },
			{ "route mode", "Walk(5)-route |" },
			{ "points to destination", "Kiosk | Walk(5) Point 5 |" },
			{ "route mode", "Walk(5)-route |" },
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
			{ "recalculate route", "Recalculating the route" },
			{ "get off", ".Main cmd 10 exit" },
			{ "line", "ace.transport.CUSTOM_INTENT 10 line" },
			{ "nearby stops", "ace.transport.CUSTOM_INTENT 10 nearby" },
			{ "map tiles on", "Map tiles: Yes" },
			{ "map tiles off", "Map tiles: No" },
			{ "blah", "Unknown command blah | ? blah" } };
		String wrong = "";
		Intent asked = null;
		for (String[] w : walk) {
			if (w[0] == null) { // the walker goes on, towards the post office
				walkTo(50.1256, 14.4270, 100);
				walkTo(50.1251, 14.4283, 100);
				continue;
			}
			if (w[0].equals("no"))
				awaitListening(asked);
			else
				asked = recognizerIntent();
			String seen = step(a, w[0], 4000, w[1]);
			if (!seen.contains(w[1]))
				wrong += w[0] + " gave " + seen + "\n";
		}
		assertEquals("", wrong);
	}

	static final String LINE = "pt;A;50.1240;14.4250;;;;\npt;B;50.1250;14.4250;;;;\npt;C;50.1260;14.4250;;;;\npt;D;50.1270;14.4250;;;;\npt;E;50.1280;14.4250;;;;\n";

	@Test
	public void routeCommandsMoveTarget() throws Exception {
		route("Line", false, LINE);
		MainActivity a = start().get();
		walkTo(50.1241, 14.4250, 1);
		idle(1100);
		walkTo(50.1243, 14.4250, 1);
		idle(1500);
		System.out.println("### start " + spoken());
		step(a, "next point", 1500);
		step(a, "route mode", 1500);
		step(a, "previous point", 1500);
		step(a, "route mode", 1500);
		step(a, "points to destination", 1500);
		walkTo(50.1244, 14.4250, 1);
		idle(1500);
		System.out.println("### after fix " + spoken());
	}
}
