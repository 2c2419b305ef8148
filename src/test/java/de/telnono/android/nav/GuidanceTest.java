/*
 * Drives MainActivity's guidance end to end under Robolectric. Most tests write a database or
 * route and prefs, start the app, then feed GPS fixes, sensor readings, keys and clock advances
 * through AppHost helpers. They then check the location text, the spoken phrases and the sounds
 * played. Expected distances follow from the coordinates: about 111 m per 0.001° of latitude and
 * about 71 m per 0.001° of longitude at 50°N. The last test calls Common's heading, wedge and
 * distance helpers directly.
 */
package de.telnono.android.nav;

import static de.telnono.android.nav.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.KeyEvent;

import cz.vallenix.dotwalkerpro.R;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class GuidanceTest {
	// Bakery 89 m south of 50.1258, Pharmacy 133 m north of it, Post office to the east
	static final String SHOPS = "pt;Bakery;50.1250;14.4250;Fresh bread;;;\npt;Pharmacy;50.1270;14.4250;Open late;;;\npt;Post office;50.1250;14.4290;Stamps;;;\n";

	/**
	 * Prefs are written before startOn so the app reads them at start-up. kv is passed on as
	 * alternating name and value, as the calls below use it.
	 */
	static MainActivity open(String data, boolean database, Object... kv) throws Exception {
		prefs(kv);
		return startOn("Shops", database, data);
	}

	/** Walking (1.2 m/s) by GPS. */
	static void walk(double lat, double lng, float bearing) {
		fix(lat, lng, 1.2f, bearing);
		// 1.2 s is more than one tick of the 1 s timer, so each fix is processed before the next
		// one arrives.
		idle(1200);
	}

	/** Lets n ticks of the app's 1 s timer pass. */
	static void ticks(int n) {
		// The extra 200 ms keeps the last tick inside the idle; for example, ticks(2) idles 2200
		// ms.
		idle(n * 1000 + 200);
	}

	static String said() {
		// Joins the whole spoken history, so endsWith and contains checks see every phrase and a
		// failing assertion prints all of them.
		return String.join(" | ", spoken());
	}

	@Test
	public void gpsFoundAndLostAreAnnouncedAndNetworkFixesGuideMeanwhile() throws Exception {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The network provider is enabled so that, once GPS is lost, a network fix can still drive
		// guidance.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		MainActivity a = open(SHOPS, true, "GpsInfo", 1);
		ShadowSoundPool snd = sounds(a);
		walk(50.1258, 14.4251, 0);
		idle(1200);
		assertTrue(said(), said().contains("GPS signal found"));
		assertTrue(snd.wasResourcePlayed(R.raw.gps_on));
		// Sets the satellite count to zero and notifies the registered GPS status listeners. The
		// 2.2 s idle then gives the app time to announce the loss.
		HostLocationManager.satellites(0);
		idle(2200);
		assertTrue(said(), said().endsWith("GPS signal lost"));
		assertTrue(snd.wasResourcePlayed(R.raw.gps_off));
		// The network fix at 50.1266 is 0.0004° south of Pharmacy, about 45 m, so guidance
		// continues from it.
		fix(LocationManager.NETWORK_PROVIDER, 50.1266, 14.4251, 0, 0);
		idle(1200);
		assertTrue(text(a, R.id.textView_Location), text(a, R.id.textView_Location).startsWith("Pharmacy,\n45 meters"));
		// Turning the GPS provider off leads to the loss message being shown in the speech view.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		idle(300);
		assertTrue(text(a, R.id.speechView), text(a, R.id.speechView).startsWith("GPS signal lost"));
	}

	@Test
	public void nearestPointIsShownWithClockHeadingOfTheWalkAndRedirectIsSpokenWithSound() throws Exception {
		MainActivity a = open(SHOPS, true);
		ShadowSoundPool snd = sounds(a);
		// At 50.1262, Pharmacy is 0.0008° north (89 m) and Bakery 0.0012° south (133 m), so
		// Pharmacy is the nearest point.
		walk(50.1262, 14.4251, 0);
		// one position gives no heading yet: it comes from the walk between two positions
		assertEquals("Pharmacy,\n89 meters,\n", text(a, R.id.textView_Location));
		walk(50.1264, 14.4251, 0);
		// The second fix is 0.0006° from Pharmacy (67 m). The walk north now gives a heading, and
		// with the point due north that is 12 o'clock.
		assertEquals("Pharmacy,\n67 meters,\nat 12 o'clock", text(a, R.id.textView_Location));
		// the compass reading gives the clock heading of the point from where the phone points
		sensor(Sensor.TYPE_ORIENTATION, 90, 0, 0);
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_3));
		assertEquals("Compass:9", lastSpoken().trim());
		snd.clearPlayed();
		// Walking south to 50.1257 brings Bakery to 0.0007° (78 m) and Pharmacy to 145 m. The
		// target switches, and after two ticks the redirect is spoken with its sound; Bakery is
		// ahead, so 12 o'clock.
		walk(50.1260, 14.4251, 180);
		walk(50.1257, 14.4251, 180);
		ticks(2);
		assertTrue(said(), said().endsWith("Redirected to point in 78 meters, Bakery, at 12 o'clock"));
		assertTrue(snd.wasResourcePlayed(R.raw.redirect));
		assertEquals("Bakery,\n78 meters,\nat 12 o'clock", text(a, R.id.textView_Location));
	}

	@Test
	public void wedgeLeavesOutTheNearerPointBehind() throws Exception {
		// With LookWedge at 30, only points between 11 and 1 o'clock of the walk count. At 50.1258
		// heading north, Bakery (89 m, behind) is left out, and Pharmacy at 133 m is shown.
		MainActivity a = open(SHOPS, true, "LookWedge", 30);
		walk(50.1256, 14.4251, 0);
		walk(50.1258, 14.4251, 0);
		assertTrue(text(a, R.id.textView_Location), text(a, R.id.textView_Location).contains("Pharmacy,\n133 meters,\nat 12 o'clock"));
		// Turning south at 50.1256 puts Bakery ahead at 0.0006° (67 m), so it becomes the target.
		walk(50.1256, 14.4251, 180);
		ticks(2);
		assertTrue(text(a, R.id.textView_Location), text(a, R.id.textView_Location).contains("Bakery,\n67 meters,\nat 12 o'clock"));
		assertTrue(said(), said().contains("Bakery"));
	}

	@Test
	public void chosenTargetIsGuidedToInsteadOfTheNearest() throws Exception {
		MainActivity a = open(SHOPS, true);
		walk(50.1258, 14.4251, 0);
		a.findViewById(R.id.imagebutton_selpoint).performClick();
		// The points button starts NearestListActivity for a result. Replying with Sel 2 picks the
		// third point, Post office, which is shown as Point 3.
		Intent list = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(NearestListActivity.class.getName(), list.getComponent().getClassName());
		shadowOf(a).receiveResult(list, 6, new Intent().putExtra("Sel", 2));
		idle(300);
		// From 50.1258,14.4251: 0.0008° north and 0.0039° east, about 89 m and 278 m, combine to
		// 292 m.
		assertEquals("Selected: \nPost office, 292 meters", toast());
		walk(50.1256, 14.4260, 90);
		// From 50.1256,14.4260, Post office is about 67 m south and 214 m east, so 224 m away. Its
		// bearing is about 107°. Against a 90° walk that is 17°, past the 15° edge of 12, so 1
		// o'clock.
		assertTrue(text(a, R.id.textView_Location), text(a, R.id.textView_Location).startsWith("Post office,\n224 meters,\nat 1 o'clock"));
		assertTrue(text(a, R.id.textView_PointDescription), text(a, R.id.textView_PointDescription).endsWith("Point 3"));
	}

	/**
	 * Four points 0.001° apart going north, about 111 m between neighbours.
	 */
	static final String WALK = "pt;Gate;50.1250;14.4250;;;;\npt;Fountain;50.1260;14.4250;;;;\npt;Church;50.1270;14.4250;;;;\npt;Tower;50.1280;14.4250;;;;\n";

	static MainActivity openWalk(String data, String router, Object... kv) throws Exception {
		prefs(kv);
		// The route.set.router file goes into the route folder before start, so the route opens as
		// a router-made route.
		File f = route("Walk", false, data);
		if (router != null)
			Files.write(new File(f, "route.set.router").toPath(), router.getBytes());
		MainActivity a = start().get();
		// The 300 ms idle lets the route load before the test reads the screen.
		idle(300);
		return a;
	}

	@Test
	public void routeGuidesToTheNextRoutePointAndRecalculatesWhenWalkingAway() throws Exception {
		// walking, recalculation on
		MainActivity a = openWalk(WALK, "0;1");
		ShadowSoundPool snd = sounds(a);
		assertEquals("Walk(4)-route-Walking", text(a, R.id.textView_PointDescription));
		walk(50.1250, 14.4251, 0);
		walk(50.1253, 14.4251, 0);
		walk(50.1256, 14.4251, 0);
		// At 50.1256, Fountain is 0.0004° away (45 m). The redirect was spoken earlier at 50.1253,
		// 0.0007° away (78 m).
		assertEquals("Fountain,\n45 meters,\nat 12 o'clock", text(a, R.id.textView_Location));
		assertTrue(said(), said().contains("Redirected to point in 78 meters, Fountain, at 12 o'clock"));
		// the 6th fix farther away plays the moving-away sound, the 8th recalculates
		for (int i = 1; i <= 5; i++)
			walk(50.1256, 14.4251 + i * 0.0004, 90);
		assertFalse(snd.wasResourcePlayed(R.raw.dir0));
		walk(50.1256, 14.4275, 90);
		assertTrue(snd.wasResourcePlayed(R.raw.dir0));
		walk(50.1256, 14.4279, 90);
		walk(50.1256, 14.4283, 90);
		// The recalculation request is spoken first. The two ticks let the new route arrive and be
		// opened.
		assertTrue(said(), said().contains("Recalculating the route…"));
		ticks(2);
		// the route from Directions replaces the route and is opened
		assertEquals("Walk(3)-route-Walking", text(a, R.id.textView_PointDescription));
		// route.dat is rewritten with the router's instructions, which is how the new route is
		// seen on storage.
		String dat = read(new File(storage(), "DotWalker/Walk/route.dat"));
		assertTrue(dat, dat.contains("Head north toward Park Avenue"));
	}

	@Test
	public void arrivalSpeaksPointAndTurnPlaysRecordingAndDestinationEndsTheRoute() throws Exception {
		// Gives Fountain a description and the voice-note name bell in the fields that follow its
		// coordinates.
		String data = WALK.replace("Fountain;50.1260;14.4250;;;;", "Fountain;50.1260;14.4250;Drinking water;;bell;");
		MainActivity a = openWalk(data, null, "OnSiteDesc", true, "OnSiteRec", true, "OnSiteNextPoint", true);
		// The recording is written after start; it only has to exist when the arrival plays it.
		Files.write(new File(storage(), "DotWalker/Walk/bell.3gp").toPath(), new byte[16]);
		final MediaPlayer[] player = new MediaPlayer[1];
		// Every data source reports 2000 ms, so the shadow player can prepare and start. The
		// create listener keeps the player the app makes, for the checks on its source and state.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = p);
		ShadowSoundPool snd = sounds(a);
		walk(50.1255, 14.4250, 0);
		// 50.12595 is about 6 m from Fountain, so it counts as arrival. Church is 0.00105° further
		// on (117 m), straight ahead at 12 o'clock. Arrival also vibrates for 200 ms.
		walk(50.12595, 14.4250, 0);
		assertTrue(text(a, R.id.textView_Location), text(a, R.id.textView_Location).contains("At the point:\nstraight ahead, Next point Church, 117 meters, at 12 o'clock"));
		assertEquals(200, shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		ticks(2);
		assertTrue(said(), said().contains("Fountain, Drinking water, At the point:\nstraight ahead, Next point Church, 117 meters, at 12 o'clock"));
		assertEquals(DataSource.toDataSource(storage() + "/DotWalker/Walk/bell.3gp"), shadowOf(player[0]).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player[0]).getState());
		walk(50.1270, 14.4250, 0);
		// Tower, the last route point, is 0.00005° away (about 5.6 m). As the destination it ends
		// the route, and guidance drops back to nearest-point mode.
		walk(50.12795, 14.4250, 0);
		assertTrue(text(a, R.id.textView_Location), text(a, R.id.textView_Location).startsWith("Tower,\n5 meters,\nDestination"));
		assertTrue(text(a, R.id.textView_PointDescription), text(a, R.id.textView_PointDescription).endsWith("-Nearest point "));
		ticks(2);
		assertTrue(snd.wasResourcePlayed(R.raw.dest));
		assertTrue(said(), said().endsWith("Tower"));
	}

	@Test
	public void approachIsAnnouncedAtEachDistanceStep() throws Exception {
		// ApproachSteps at 20 announces each 20 m step that is crossed.
		MainActivity a = open(SHOPS, true, "ApproachSteps", 20);
		ShadowSoundPool snd = sounds(a);
		walk(50.1262, 14.4250, 0);
		walk(50.1264, 14.4250, 0);
		ticks(1);
		// Going from 89 m to 67 m crosses only the 80 m step, so that step is what gets spoken,
		// not the exact distance.
		assertTrue(said(), said().contains("80 meters, at 12 o'clock, Pharmacy"));
		assertTrue(snd.wasResourcePlayed(R.raw.approach_walk));
		walk(50.1266, 14.4250, 0);
		ticks(1);
		// Going from 67 m to 45 m crosses only the 60 m step.
		assertTrue(said(), said().endsWith("60 meters, at 12 o'clock, Pharmacy"));
	}

	@Test
	public void approachStepSetFollowsSpeed() throws Exception {
		// -20: the car set above 2.8 m/s, the walk set below
		MainActivity a = open("pt;Station;50.1400;14.4250;;;;\n", true, "ApproachSteps", -20);
		ShadowSoundPool snd = sounds(a);
		// Fixes at 15 m/s are above 2.8 m/s, so the car set applies. From 50.1300 (1112 m to
		// Station) to 50.1315 (945 m), the 1 kilometer step is crossed.
		fix(50.1260, 14.4250, 15, 0);
		idle(1200);
		fix(50.1300, 14.4250, 15, 0);
		idle(1200);
		fix(50.1315, 14.4250, 15, 0);
		ticks(1);
		assertTrue(said(), said().contains("1 kilometer, at 12 o'clock, Station"));
		assertTrue(snd.wasResourcePlayed(R.raw.approach));
		// At walking speed, going from 311 m to 222 m crosses the 250 m step of the walk set, and
		// the walking approach sound is played.
		walk(50.1372, 14.4250, 0);
		walk(50.1380, 14.4250, 0);
		ticks(1);
		assertTrue(said(), said().endsWith("250 meters, at 12 o'clock, Station"));
		assertTrue(snd.wasResourcePlayed(R.raw.approach_walk));
	}

	@Test
	public void timedApproachRepeatsThePointEveryInterval() throws Exception {
		// -11: every 10 s while moving
		MainActivity a = open(SHOPS, true, "ApproachSteps", -11);
		ShadowSoundPool snd = sounds(a);
		walk(50.1262, 14.4250, 0);
		walk(50.1264, 14.4250, 0);
		ticks(2);
		// Counts the phrases after the first approach, so the check below expects exactly one more
		// after 10 s.
		int n = spoken().size();
		// The interval is measured on the system clock, so the clock is moved forward rather than
		// idled for 10 s.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
		ticks(1);
		assertEquals(n + 1, spoken().size());
		assertEquals("67 meters, at 12 o'clock, Pharmacy", spoken().get(n));
		assertTrue(snd.wasResourcePlayed(R.raw.approach_time));
	}

	@Test
	public void intersectionBranchesAreShownAndSpokenOnArrival() throws Exception {
		// A pt.intersection line followed by view lines, each with a branch name and its bearing:
		// 270 is west, 90 east, 0 north.
		String data = "pt.intersection;Crossing;50.1260;14.4250;;;;\nview;Mill Street;270;;\nview;Park Avenue;90;;\nview;Station Road;0;;\npt;Bakery;50.1250;14.4250;;;;\n";
		MainActivity a = open(data, true, "SayIntersection", true);
		walk(50.1254, 14.4250, 0);
		walk(50.1256, 14.4250, 0);
		// Walking north, each branch bearing is placed left, right or ahead. The crossing is
		// 0.0004° away, 44 m.
		assertEquals("Intersection, Crossing,\nMill Street on the left,\nPark Avenue on the right,\nStation Road straight ahead,\n44 meters,\nat 12 o'clock", text(a, R.id.textView_Location));
		walk(50.12595, 14.4250, 0);
		ticks(2);
		assertTrue(said(), said().endsWith("Intersection, Crossing,\nMill Street on the left,\nPark Avenue on the right,\nStation Road straight ahead"));
	}

	@Test
	public void addressIsSpokenWhileWalkingAndThenOnlyWhatChanged() throws Exception {
		open(SHOPS, true, "SayAddress", true);
		walk(50.12505, 14.42505, 0);
		walk(50.12500, 14.42500, 0);
		ticks(1);
		// Phrase 0 is the load announcement, so phrase 1 is the first address, reverse geocoded
		// from the fix.
		assertTrue(said(), spoken().get(1).startsWith("Market Square 1, 180 00 Brookfield"));
		walk(50.12615, 14.42315, 300);
		walk(50.12620, 14.42310, 300);
		ticks(1);
		// Once the street changes, only the new part is spoken as its own phrase, not the whole
		// address again.
		assertTrue(said(), spoken().contains("Mill Street 4"));
	}

	@Test
	public void tileIsDownloadedWhereNoneIsAndOpenedFromStorageAcross0_01Degree() throws Exception {
		MainActivity a = start().get();
		idle(300);
		// Tile folders are named from the position's first two decimals, for example
		// 50.1301,14.4251 gives _5013_1442. The northern tile is placed on storage beforehand; the
		// southern one is absent and has to be downloaded.
		File north = new File(storage(), "DotWalker/_map_tiles/_5013_1442");
		north.mkdirs();
		Files.write(new File(north, "route.dat").toPath(), "pt;North Gate;50.1305;14.4251;;;;\n".getBytes("UTF-8"));
		walk(50.1255, 14.4251, 0);
		ticks(1);
		// At 50.1255 the _5012_1442 tile is fetched, saved as route.dat and opened with its 7
		// points.
		assertEquals("_5012_1442(7)-Nearest point ", text(a, R.id.textView_PointDescription));
		assertTrue(text(a, R.id.textView_Location), text(a, R.id.textView_Location).startsWith("Restaurant, Golden Lion, Market Square 3,\n47 meters"));
		String dat = read(new File(storage(), "DotWalker/_map_tiles/_5012_1442/route.dat"));
		assertTrue(dat, dat.contains("Golden Lion"));
		walk(50.1299, 14.4251, 0);
		// Crossing 50.13 switches to the stored northern tile with its single point.
		walk(50.1301, 14.4251, 0);
		ticks(1);
		assertEquals("_5013_1442(1)-Nearest point ", text(a, R.id.textView_PointDescription));
		walk(50.1302, 14.4251, 0);
		// From 50.1302, North Gate at 50.1305 is 0.0003° north, 33 m.
		assertTrue(text(a, R.id.textView_Location), text(a, R.id.textView_Location).startsWith("North Gate,\n33 meters"));
	}

	@Test
	public void clockHeadingAndDistanceRulesAsSpoken() throws Exception {
		// Common's static helpers are called directly here, with the application context set
		// first.
		Common.SetContext(RuntimeEnvironment.getApplication());
		// 30 degree hours, 12 spans 345..15; flipped for the walk heading (bearing of walk minus bearing of point)
		assertEquals(12, Common.HourFromHeading(0, false));
		assertEquals(12, Common.HourFromHeading(14.9, false));
		assertEquals(1, Common.HourFromHeading(15, false));
		assertEquals(11, Common.HourFromHeading(344.9, false));
		assertEquals(12, Common.HourFromHeading(345, false));
		assertEquals(9, Common.HourFromHeading(-90, false));
		assertEquals(12, Common.HourFromHeading(370, false));
		// With flip true the sign is reversed: 90 gives 9 o'clock and -90 gives 3 o'clock.
		assertEquals(9, Common.HourFromHeading(90, true));
		assertEquals(3, Common.HourFromHeading(-90, true));
		assertEquals("at 3 o'clock", Common.GetHeadingString(3));
		// wedges 11-1, 10-2, 9-3
		assertTrue(Common.IsInWedge(1, 30) && Common.IsInWedge(11, 30) && !Common.IsInWedge(2, 30));
		assertTrue(Common.IsInWedge(2, 60) && !Common.IsInWedge(3, 60) && Common.IsInWedge(9, 90) && !Common.IsInWedge(8, 90));
		// 0.001 degree of latitude is 111 m; distances below 1 km in meters, then kilometers
		assertEquals(0.1112, Common.Distance(50.125, 14.425, 50.126, 14.425), 0.0001);
		assertEquals(0, Common.Distance(50.125, 14.425, 50.125, 14.425), 0);
		assertEquals("1 meter", Common.GetDistanceInfo(0.001, true, false));
		assertEquals("999 meters", Common.GetDistanceInfo(0.999, true, false));
		assertEquals("1.5 kilometers", Common.GetDistanceInfo(1.5, true, false));
		assertEquals("123 kilometers", Common.GetDistanceInfo(123.7, true, false));
		// With the second argument false, the short form uses "m" and ends with a comma and a
		// newline.
		assertEquals("250 m,\n", Common.GetDistanceInfo(0.25, false, false));
	}
}
