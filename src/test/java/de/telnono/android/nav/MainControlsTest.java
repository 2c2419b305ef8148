/*
 * Tests of the main screen's controls under Robolectric. startAt writes a route or database,
 * starts the app and stands it at a position facing north, keeping the activity in field a for the
 * other helpers. The tests press the main buttons, pick rows from the SelectPointActivity menus
 * they open, and send swipes, three-finger swipes, number keys, media-button broadcasts, voice
 * input and accelerometer shakes. After each input they compare the last main-screen phrase and
 * the shown text. Expected distances follow from about 111 m per 0.001° of latitude and about 71 m
 * per 0.001° of longitude here.
 */
package de.telnono.android.nav;

import static de.telnono.android.nav.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Sensor;

import cz.vallenix.dotwalkerpro.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainControlsTest {
	// a walk north from the square: Bakery, Pharmacy, Post office, Station
	static final String WALK = "pt;Bakery;50.1250;14.4250;Fresh bread;;;\npt;Pharmacy;50.1270;14.4250;Open late;;;\n"
		+ "pt;Post office;50.1290;14.4250;Stamps;;;\npt;Station;50.1310;14.4250;Trains;;;\n";

	// shops around the square at 50.1250,14.4250: two to the north, one east, one south
	static final String AROUND = "pt;Bakery;50.1260;14.4250;Fresh bread;;;\npt;Pharmacy;50.1280;14.4252;Open late;;;\n"
		+ "pt;Post office;50.1250;14.4280;Stamps;;;\npt;School;50.1235;14.4250;Primary school;;;\n";

	// the fountain has a voice note, a photo and two views
	static final String TOUR = "pt;Fountain;50.1250;14.4250;Start by the fountain;fountain.jpg;fountain;\n"
		+ "view;Town Hall;20;;\nview;Golden Lion;80;;\npt;Mill Cafe;50.1264;14.4230;Cafe;;;\n";

	// around the crossing at 50.1250,14.4250: church north, school south, mill east (the nearest), park west
	static final String CROSS = "pt;Church;50.1260;14.4250;;;;\npt;School;50.1238;14.4250;;;;\npt;Mill;50.1250;14.4265;;;;\npt;Park;50.1250;14.4232;;;;\n";

	/**
	 * Set by startAt and read by the helpers that dispatch touches, keys and clicks, so startAt
	 * must run first in each test.
	 */
	MainActivity a;

	/** Starts the app on a route (or database) and stands at lat,lng facing north. */
	MainActivity startAt(String name, boolean database, String data, double lat, double lng) throws Exception {
		// The data must be written before start() so the app loads it as its last route or
		// database.
		route(name, database, data);
		a = start().get();
		walk(lat, lng, 2);
		return a;
	}

	/**
	 * Each second re-sends a north orientation together with the fix, so the heading stays north
	 * while the position is held.
	 */
	void walk(double lat, double lng, int seconds) {
		for (int i = 0; i < seconds; i++) {
			sensor(Sensor.TYPE_ORIENTATION, 0, 0, 0);
			fix(lat, lng);
			idle(1000);
		}
	}

	String said() {
		// Only the newest main-screen phrase is returned, with double spaces collapsed.
		return last(mainSpoken()).replace("  ", " ");
	}

	/**
	 * The azimuth is sent, held for 1.1 s and sent again, so the app sees the reading still in
	 * place after more than a second.
	 */
	void look(float azimuth) {
		sensor(Sensor.TYPE_ORIENTATION, azimuth, 0, 0);
		idle(1100);
		sensor(Sensor.TYPE_ORIENTATION, azimuth, 0, 0);
		idle(100);
	}

	/**
	 * Builds one event for n finger pointers with ids 0 to n-1, placed 80 px apart on the same
	 * row. All pointers share the down time and event time t.
	 */
	static android.view.MotionEvent touch(long t, int action, int n, float x, float y) {
		android.view.MotionEvent.PointerProperties[] pp = new android.view.MotionEvent.PointerProperties[n];
		android.view.MotionEvent.PointerCoords[] pc = new android.view.MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			pp[i] = new android.view.MotionEvent.PointerProperties();
			pp[i].id = i;
			pp[i].toolType = android.view.MotionEvent.TOOL_TYPE_FINGER;
			pc[i] = new android.view.MotionEvent.PointerCoords();
			pc[i].x = x + 80 * i;
			pc[i].y = y;
		}
		return android.view.MotionEvent.obtain(t, t, action, n, pp, pc, 0, 0, 1, 1, 0, 0, android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	/** Three fingers put down one after another at (x1,y1), moved together to (x2,y2) and lifted. */
	void swipe3(float x1, float y1, float x2, float y2) {
		long t = android.os.SystemClock.uptimeMillis();
		int shift = android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		a.dispatchTouchEvent(touch(t, android.view.MotionEvent.ACTION_DOWN, 1, x1, y1));
		// Pointer-down and pointer-up events carry the pointer index shifted into the action, so 1
		// << shift and 2 << shift mark the second and third finger.
		a.dispatchTouchEvent(touch(t, android.view.MotionEvent.ACTION_POINTER_DOWN | (1 << shift), 2, x1, y1));
		a.dispatchTouchEvent(touch(t, android.view.MotionEvent.ACTION_POINTER_DOWN | (2 << shift), 3, x1, y1));
		a.dispatchTouchEvent(touch(t, android.view.MotionEvent.ACTION_MOVE, 3, x2, y2));
		a.dispatchTouchEvent(touch(t, android.view.MotionEvent.ACTION_POINTER_UP | (2 << shift), 3, x2, y2));
		a.dispatchTouchEvent(touch(t, android.view.MotionEvent.ACTION_POINTER_UP | (1 << shift), 2, x2, y2));
		a.dispatchTouchEvent(touch(t, android.view.MotionEvent.ACTION_UP, 1, x2, y2));
		idle(600);
	}

	/** A press of a headset or remote media button, as the system hands it to the registered receiver. */
	void mediaKey(int code) {
		// The intent names MediaControl explicitly, so the broadcast reaches that receiver.
		// Sending the key down and then up makes one press.
		Intent i = new Intent(Intent.ACTION_MEDIA_BUTTON).setClassName(a, MediaControl.class.getName());
		a.sendBroadcast(new Intent(i).putExtra(Intent.EXTRA_KEY_EVENT, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, code)));
		a.sendBroadcast(new Intent(i).putExtra(Intent.EXTRA_KEY_EVENT, new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, code)));
		idle(1200);
	}

	/**
	 * The 100 ms idle lets the click's work run before the next step.
	 */
	void press(int id) {
		a.findViewById(id).performClick();
		idle(100);
	}

	/** Presses the main screen's button and picks the row that starts with label in the menu it opens. */
	SelectPointActivity choose(int button, String label) {
		press(button);
		SelectPointActivity sp = next(a, SelectPointActivity.class);
		pick(sp, label);
		return sp;
	}

	@Test
	public void nearestButtonSwitchesToNearestModeAndAgainOpensWedgeOptions() throws Exception {
		startAt("Walk", false, WALK, 50.1262, 14.4250);
		assertTrue(text(a, R.id.textView_PointDescription), text(a, R.id.textView_PointDescription).contains("route"));
		press(R.id.imagebutton_Target);
		// At 50.1262, Pharmacy is 0.0008° north (89 m) and Bakery 0.0012° south (133 m).
		assertEquals("Nearest point Pharmacy, 89 meters", said());
		assertEquals("Walk(4)-Nearest point ", text(a, R.id.textView_PointDescription));
		// The 10-2 view row opens the menu with Mode 13.
		assertEquals(13, choose(R.id.imagebutton_Target, "View 10-2").getIntent().getIntExtra("Mode", 0));
		// facing north, the pharmacy ahead is still in the 10-2 o'clock view
		assertEquals("Pharmacy, 89 meters", said());
		assertEquals("Walk(4)-Nearest point  10-2", text(a, R.id.textView_PointDescription));
	}

	@Test
	public void routeButtonSwitchesToRouteModeAndAgainOffersDestinationItineraryRecalculationAndMap() throws Exception {
		// a route made by the router (walking, recalculation on)
		java.nio.file.Files.write(new java.io.File(route("Walk", false, WALK), "route.set.router").toPath(), "4;1".getBytes());
		startAt("Walk", false, WALK, 50.1262, 14.4252);
		press(R.id.imagebutton_Target);
		// The nearest button has left route mode, so the first press of the route button returns
		// to it; the second press opens its menu.
		assertTrue(text(a, R.id.textView_PointDescription).endsWith("-Nearest point "));
		press(R.id.imageButton_EditPoints);
		assertEquals("Walk(4)-route-Walking", text(a, R.id.textView_PointDescription));

		assertEquals(12, choose(R.id.imageButton_EditPoints, "Select destination").getIntent().getIntExtra("Mode", 0));
		pick(next(a, NearestListActivity.class), "Bakery");
		assertTrue(said(), said().startsWith("On route, next point: Bakery"));

		choose(R.id.imageButton_EditPoints, "Itinerary");
		Intent itinerary = shadowOf(a).getNextStartedActivity();
		assertEquals(RouteListActivity.class.getName(), itinerary.getComponent().getClassName());
		// Dest 0 is Bakery's place among the route's points.
		assertEquals(0, itinerary.getIntExtra("Dest", -1));

		choose(R.id.imageButton_EditPoints, "Map");
		Intent map = shadowOf(a).getNextStartedActivity();
		assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals(2, map.getIntExtra("Mode", 0));

		choose(R.id.imageButton_EditPoints, "Recalculate route");
		idle(2000);
		walk(50.1262, 14.4252, 2);
		// the router's walk to the destination replaces the route
		assertEquals("Walk(2)-route-Walking", text(a, R.id.textView_PointDescription));
		assertTrue(text(a, R.id.textView_Location), text(a, R.id.textView_Location).startsWith("Head south toward Market Square"));
	}

	@Test
	public void pointsButtonListsPointsAndThePickBecomesTheSpokenTarget() throws Exception {
		startAt("Walk", false, WALK, 50.1262, 14.4250);
		// The screen is turned off before the points list is opened; the pick is still spoken.
		shadowOf((android.os.PowerManager) a.getSystemService(android.content.Context.POWER_SERVICE)).turnScreenOn(false);
		press(R.id.imagebutton_selpoint);
		pick(next(a, NearestListActivity.class), "Post office");
		assertTrue(said(), said().startsWith("Selected: Post office, 312 meters"));
		assertEquals("Post office", text(a, R.id.textView_Location));
		// Point 3 is Post office's place among the four route points.
		assertEquals("Walk(4) Point 3", text(a, R.id.textView_PointDescription));
	}

	@Test
	public void compassButtonOpensCompassApproachAndLookAroundViews() throws Exception {
		startAt("Shops", true, AROUND, 50.1250, 14.4250);
		assertEquals(8, choose(R.id.imagebutton_compassmode, "Compass").getIntent().getIntExtra("Mode", 0));
		assertEquals("Compass", a.getTitle().toString());
		assertEquals("Compass", said());
		look(90);
		// An azimuth of 90 is spoken as east and shown with its degrees.
		assertEquals("east", said());
		assertEquals("east 90 degrees", text(a, R.id.textView_Compass));
		backKey(a);

		choose(R.id.imagebutton_compassmode, "Approach");
		assertEquals("Approach", said());
		// the target (Bakery, due north) straight ahead: its distance
		look(0);
		// In approach mode only the target's distance is spoken: Bakery is 0.001° north, 111 m.
		assertEquals("111 meters", said());
		assertEquals("Bakery\n111 meters", text(a, R.id.textView_Compass));
		backKey(a);

		choose(R.id.imagebutton_compassmode, "Look around");
		assertEquals("Look around", a.getTitle().toString());
		// At the default radius of 1 kilometer, all four shops count.
		assertEquals("4 points around within 1 kilometer", said().trim());
		look(92);
		// Facing 92°, Post office due east is chosen: 0.003° of longitude, 214 m.
		assertEquals("Post office, 214 meters", said());
	}

	@Test
	public void lookAroundSwipesChangeTheRadiusAndListsPointsInTheLookDirection() throws Exception {
		startAt("Shops", true, AROUND, 50.1250, 14.4250);
		choose(R.id.imagebutton_compassmode, "Look around");
		// Each downward swipe halves the radius: 1 km, then 500 m, then 250 m. At 250 m Pharmacy
		// (0.003° north, 334 m) falls out, leaving three points.
		swipe(a, 300, 200, 300, 500);
		assertEquals("4 points around within 500 meters", said().trim());
		swipe(a, 300, 200, 300, 500);
		assertEquals("3 points around within 250 meters", said().trim());
		swipe(a, 300, 500, 300, 200);
		assertEquals("4 points around within 500 meters", said().trim());
		// facing just west of north: Bakery and Pharmacy lie that way; the nearer is spoken, both are listed
		look(358);
		assertEquals("Bakery, 111 meters", said());
		look(2);
		assertEquals("Bakery, 111 meters", said());
		// Rows in the look-around menu are the points in the look direction. Picking Pharmacy
		// makes it the target, with Mode 27.
		assertEquals(27, choose(R.id.imagebutton_Compass_LookAround, "Pharmacy").getIntent().getIntExtra("Mode", 0));
		assertEquals("Selected: Pharmacy, 334 meters", said());
		assertEquals("Pharmacy", text(a, R.id.textView_Location));
	}

	@Test
	public void infoButtonOffersPointInfoRecordingMapStatisticsMediaViewsGpsSmsAndPeer() throws Exception {
		java.io.File folder = route("Tour", true, TOUR);
		// The voice note and photo files only need to exist, so one byte each is enough.
		java.nio.file.Files.write(new java.io.File(folder, "fountain.3gp").toPath(), new byte[] { 0 });
		java.nio.file.Files.write(new java.io.File(folder, "fountain.jpg").toPath(), new byte[] { 0 });
		// a friend shares her place on the share server; I may watch her
		share("register.php?email=ana@example.org&name=Ana&pass=a1&lang=en");
		share("register.php?email=me@example.org&name=Me&pass=m1&lang=en");
		share("updateloc.php?u=ana@example.org&p=a1&loc=50.12860,14.42660&t=01.01.2024%2010:00:00");
		share("requestforwatch.php?u=me@example.org&p=m1&c=ana@example.org");
		prefs("TextSMS", "+420123456789", "LoginName", "me@example.org", "LoginPassword", "m1", "WatchPeerName", "ana@example.org", "WatchPeerFullName", "Ana");
		startAt("Tour", true, TOUR, 50.1251, 14.4250);

		assertEquals(3, choose(R.id.imagebutton_RunApp, "About the point").getIntent().getIntExtra("Mode", 0));
		// Fountain is 0.0001° south of the fix, 11 m.
		assertTrue(said(), said().startsWith("Fountain\nStart by the fountain\nDistance:11 meters"));

		choose(R.id.imagebutton_RunApp, "Play voice note");
		Intent play = shadowOf(a).getNextStartedActivity();
		assertEquals(TextInfo.class.getName(), play.getComponent().getClassName());
		assertTrue(new java.io.File(play.getStringExtra("Data")).exists());

		choose(R.id.imagebutton_RunApp, "Show point on the map");
		Intent map = shadowOf(a).getNextStartedActivity();
		assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
		// GpX is the latitude times 1,000,000: 50.125 gives 50125000.
		assertEquals(50125000, map.getIntExtra("GpX", 0));

		choose(R.id.imagebutton_RunApp, "Route statistics");
		assertEquals(33, shadowOf(a).getNextStartedActivityForResult().intent.getIntExtra("Mode", 0));

		choose(R.id.imagebutton_RunApp, "Open attached file");
		Intent media = shadowOf(a).getNextStartedActivity();
		assertEquals("image/*", media.getType());
		assertTrue(new java.io.File(media.getData().getPath()).exists());

		choose(R.id.imagebutton_RunApp, "Views");
		Intent views = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(CompassActivity.class.getName(), views.getComponent().getClassName());
		assertEquals("Fountain", views.getStringExtra("Point_Name"));

		choose(R.id.imagebutton_RunApp, "GPS status");
		assertTrue(said(), said().startsWith("Satellites: 6.\nAccuracy : 5 meters."));

		choose(R.id.imagebutton_RunApp, "Send position by SMS");
		// The confirmation dialog must be answered yes before the SMS is sent.
		dialog(R.id.dialogButtonYes);
		org.robolectric.shadows.ShadowSmsManager.TextSmsParams sms = shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("+420123456789", sms.getDestinationAddress());
		// The link carries the fix's coordinates; 14.4250 appears as 14.425.
		assertEquals("https://maps.google.com/maps?q=50.1251,14.425", sms.getText());

		choose(R.id.imagebutton_RunApp, "Ana");
		// The idle leaves time for the peer lookup and reverse geocoding to finish.
		idle(1500);
		// her address (reverse geocoded) and her distance
		assertTrue(said(), said().startsWith("Park Avenue 5, 180 00 Brookfield \n Distance:406 m"));
	}

	@Test
	public void swipesDigitKeysAndMediaKeysStepThroughTheInformationCarousel() throws Exception {
		startAt("Shops", true, AROUND, 50.1250, 14.4250);
		// swipe down: title, description, distance, (no route, no voice note) counters, moving, GPS, title again
		String[] carousel = { "Bakery", "Fresh bread", "Distance: 111 meters", "Distance walked: 0 meters", "Speed: 0 km/h", "Satellites: 6.", "Bakery" };
		for (String info : carousel) {
			swipe(a, 300, 200, 300, 400);
			assertTrue(info + " / " + said(), said().startsWith(info));
			// Each carousel entry shown on screen matches the phrase spoken for it.
			assertEquals(said(), text(a, R.id.textView_Location).replace("  ", " "));
		}
		// An upward swipe steps back one entry, from the repeated title to Satellites.
		swipe(a, 300, 400, 300, 200);
		assertTrue(said(), said().startsWith("Satellites: 6."));
		// Key 1 speaks only the target's distance.
		key(a, android.view.KeyEvent.KEYCODE_1);
		assertEquals("111 meters ", said());
		// Media next and previous step the carousel forward and back, like the downward and upward
		// swipes.
		mediaKey(android.view.KeyEvent.KEYCODE_MEDIA_NEXT);
		assertEquals("Bakery", said());
		mediaKey(android.view.KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		assertTrue(said(), said().startsWith("Satellites: 6."));
	}

	@Test
	public void threeFingerSwipesAndAKeyLookForPointsAheadBehindLeftRightAndNearest() throws Exception {
		// the user has put "nearest point" on key 4
		prefs("k4", Settings.NEAREST);
		// From the crossing: Church 0.001° north (111 m), School 0.0012° south (134 m), Mill
		// 0.0015° east (107 m), Park 0.0018° west (128 m).
		startAt("Cross", true, CROSS, 50.1250, 14.4250);
		// facing north; up: ahead, down: back to nearest, down again: behind
		swipe3(200, 600, 200, 300);
		assertEquals("in front,\nChurch,\n111 meters", said());
		assertEquals(said(), text(a, R.id.textView_Location));
		swipe3(200, 300, 200, 600);
		assertTrue(said(), said().startsWith("Nearest point \nMill\n107 m"));
		swipe3(200, 300, 200, 600);
		assertEquals("behind,\nSchool,\n134 meters", said());
		// A three-finger swipe to the left looks left (Park), and one to the right looks right
		// (Mill).
		swipe3(400, 300, 100, 300);
		assertEquals("on the left,\nPark,\n128 meters", said());
		swipe3(100, 300, 400, 300);
		assertEquals("on the right,\nMill,\n107 meters", said());
		key(a, android.view.KeyEvent.KEYCODE_4);
		// Key 4 gives the same nearest-point phrase as the downward three-finger swipe.
		assertTrue(said(), said().startsWith("Nearest point \nMill\n107 m"));
	}

	@Test
	public void currentAddressIsSpokenOnSwipeVoiceAndShake() throws Exception {
		prefs("ShakeMode", 4);
		startAt("Shops", true, AROUND, 50.12531, 14.42579);
		// A left swipe asks for the current address, and the idle leaves time for reverse
		// geocoding.
		swipe(a, 400, 300, 100, 300);
		idle(1500);
		assertEquals("Market Square 9, 180 00 Brookfield", said());

		walk(50.12621, 14.42311, 2);
		swipe(a, 100, 300, 400, 300);
		// After a right swipe, the spoken command "where am I" asks for the address.
		hear("where am I");
		idle(1500);
		assertEquals("Mill Street 4, 180 00 Brookfield", said());

		walk(50.12441, 14.42641, 2);
		// A sideways acceleration spike between two resting readings, 350 ms apart, counts as a
		// shake; with ShakeMode 4 the shake speaks the address.
		float[][] shake = { { 0, 0, 9.8f }, { 20, 20, 9.8f }, { 0, 0, 9.8f } };
		for (float[] v : shake) {
			sensor(Sensor.TYPE_ACCELEROMETER, v);
			idle(350);
		}
		idle(1500);
		assertEquals("Church Lane 2, 180 00 Brookfield", said());
	}

	@Test
	public void myPositionIsTakenFromTheLoadedOsmData() throws Exception {
		// the user has put "my position" on key 9; the database holds OSM addresses and a crossing
		prefs("k9", Settings.INF_MYPOSITION);
		String osm = "pt.intersection;Market Square;50.1250;14.4250;;;;\nview;Town Hall;20;;\nview;Golden Lion;80;;\n"
			+ read(new java.io.File("stubs/data/db/Brookfield_Shops/route.dat"));
		startAt("Brookfield", true, osm, 50.1251, 14.4251);
		key(a, android.view.KeyEvent.KEYCODE_9);
		// facing north at the crossing: its branches
		assertEquals("Intersection, Market Square,\nTown Hall straight ahead,\nGolden Lion on the right", said());
		assertEquals(said(), text(a, R.id.textView_Location));
		walk(50.1253, 14.4259, 2);
		key(a, android.view.KeyEvent.KEYCODE_9);
		// away from the crossing: the nearest address
		assertTrue(said(), said().startsWith("Post Office\n13 meters\n"));
	}

	@Test
	public void aSwipeNeedsMoreThanTenPixelsAndATieCountsAsVertical() throws Exception {
		startAt("Shops", true, AROUND, 50.1250, 14.4250);
		int before = mainSpoken().size();
		// Moves of exactly 10 px, down or left, give no swipe; the spoken count stays the same.
		swipe(a, 300, 200, 300, 210);
		swipe(a, 300, 200, 290, 200);
		assertEquals(before, mainSpoken().size());
		// An 11 px move down is enough and starts the carousel at the title.
		swipe(a, 300, 200, 300, 211);
		assertEquals("Bakery", said());
		// as far right as down: down, the next information, not the voice command of a right swipe
		swipe(a, 300, 200, 350, 250);
		assertEquals("Fresh bread", said());
	}

	@Test
	public void carouselWrapsBackwardsSkipsEmptyEntriesAndRepeatsAnEmptiedOne() throws Exception {
		// the kiosk has no description
		startAt("Corner", true, "pt;Bakery;50.1260;14.4250;Fresh bread;;;\npt;Kiosk;50.1240;14.4250;;;;\n", 50.1257, 14.4250);
		// Swiping up from the start wraps back to the last entry.
		swipe(a, 300, 400, 300, 200);
		assertTrue(said(), said().startsWith("Satellites: 6."));
		swipe(a, 300, 200, 300, 400);
		assertEquals("Bakery", said());
		swipe(a, 300, 200, 300, 400);
		assertEquals("Fresh bread", said());
		// walking on, the kiosk becomes the target; the description shown has gone
		walk(50.1243, 14.4250, 2);
		key(a, android.view.KeyEvent.KEYCODE_5);
		// Key 5 repeats the current entry; the Kiosk has no description, so "No information" is
		// spoken.
		assertEquals("No information", said());
		swipe(a, 300, 400, 300, 200);
		assertEquals("Kiosk", said());
		// Swiping down skips the empty description and goes straight to the distance: 0.0003°
		// south, 33 m.
		swipe(a, 300, 200, 300, 400);
		assertTrue(said(), said().startsWith("Distance: 33 meters"));
	}

	@Test
	public void lookAroundRadiusWrapsBetweenNoLimitAndTwentyMeters() throws Exception {
		startAt("Shops", true, AROUND, 50.1250, 14.4250);
		choose(R.id.imagebutton_compassmode, "Look around");
		// Five upward swipes double the radius up to the no-limit setting, which is spoken without
		// a radius.
		for (int i = 0; i < 5; i++)
			swipe(a, 300, 500, 300, 200);
		assertEquals("4 points around", said().trim());
		swipe(a, 300, 500, 300, 200);
		// One more upward swipe wraps round to 20 m, and the downward swipe wraps back to no
		// limit.
		assertEquals("0 points around within 20 meters", said().trim());
		swipe(a, 300, 200, 300, 500);
		assertEquals("4 points around", said().trim());
	}
}
