/*
 * Robolectric tests cover settings scopes, licence entry, media playback, media-button and
 * foreground services, server broadcasts and demo limits. Settings live as semicolon fields in
 * scope files: app.set and data.set in DotWalker and route.set in the route folder. Tests write
 * these through the settings menu or the static Settings methods and read fields back by index.
 * Several tests set static flags on Settings or XmlPullParsing directly, then idle the looper,
 * polling with bounded loops where work finishes later. deviceCode computes the code the licence
 * test expects to be accepted for the reported device id.
 */
package de.telnono.android.nav;

import static de.telnono.android.nav.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.media.session.MediaSession;
import android.os.Handler;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.content.Intent;
import android.view.KeyEvent;

import cz.vallenix.dotwalkerpro.R;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndHostTest {
	/**
	 * Two points 0.001 degrees apart, used as the route whose folder receives route.set.
	 */
	static final String WALK = "pt;Gate;50.1250;14.4250;;;;\npt;Bench;50.1260;14.4250;;;;\n";

	private static SelectPointActivity openSettings(MainActivity main) {
		SelectPointActivity sp = menu(main, 4, SelectPointActivity.class);
		// Menu item 4 opens settings as SelectPointActivity in mode 11; the check catches a
		// different menu entry.
		assertEquals(11, sp.getIntent().getIntExtra("Mode", 0));
		return sp;
	}

	private static String[] set(File f) throws Exception {
		// The -1 limit keeps trailing empty fields, so field indexes stay fixed even when the last
		// values are empty.
		return read(f).split(";", -1);
	}

	@Test
	public void settingsTreeSavesRouteScopeFileAndDeletesIt() throws Exception {
		File folder = route("Walk", false, WALK);
		MainActivity main = start().get();
		idle(300);
		File routeSet = new File(folder, "route.set");
		File appSet = new File(storage(), "DotWalker/app.set");
		assertTrue(appSet.exists());
		// Starting writes app.set, while route.set exists only after route-scope settings are
		// saved.
		assertFalse(routeSet.exists());

		SelectPointActivity sp = openSettings(main);
		shadowOf(sp).clickMenuItem(2);		// scope: this route
		assertEquals("Settings for this route", sp.getTitle().toString());
		click(sp, "Arrival at point");
		click(sp, "20");
		// Read before the click, so the expected saved value is the toggled one: "1" if it was
		// off, "0" if it was on.
		boolean paused = Settings.CompassWhilePaused;
		click(sp, "Compass while paused");
		backKey(sp);
		back(sp);
		// Settings end with result code 20, and route.set then holds the arrival distance in field
		// 26 and the toggled flag in field 58.
		assertEquals(20, shadowOf(sp).getResultCode());
		String[] v = set(routeSet);
		assertEquals("20", v[26]);
		assertEquals(paused ? "0" : "1", v[58]);
		assertEquals(2, Settings.CurrentScope);		// MainActivity took the route's set on return

		sp = openSettings(main);
		// Reopened settings start in route scope because route.set now exists.
		assertEquals("Settings for this route", sp.getTitle().toString());
		shadowOf(sp).clickMenuItem(52);		// delete this route's settings
		dialog(R.id.dialogButtonYes);
		// Deleting removes only the route's file; app.set remains.
		assertFalse(routeSet.exists());
		assertTrue(appSet.exists());
	}

	/** The device code as MainActivity.EncodeID makes it from the id the host reports. */
	private static String deviceCode(String id) {
		// Counts occurrences per digit slot 0 to 9; a non-digit is counted in the slot of its code
		// mod 10, e.g. 'A' (65) in slot 5.
		int[] v = new int[10];
		for (char c : id.toCharArray()) {
			int d = (c > 47 && c < 58) ? c - '0' : c % 10;
			// A slot wraps back to 0 on its tenth occurrence.
			if (++v[d] > 9) v[d] = 0;
		}
		for (int i = 0; i < 10; i++)
			if (v[i] == 0) v[i] = i;
		// For id "123": slots 1 to 3 hold 1 and the rest their index, so s1 = 1+1+5 = 7, s2 =
		// 4+6+8 = 18 → 8, and the hash is "90781"; a sum of exactly 10 stays 10 and adds a
		// character.
		int s1 = v[1] + v[3] + v[5], s2 = v[4] + v[6] + v[8];
		if (s1 > 10) s1 -= 10;
		if (s2 > 10) s2 -= 10;
		String hash = "" + v[9] + v[0] + s1 + s2 + v[1];
		// Base64 without padding, upper-cased with the English locale so the result does not
		// depend on the default locale.
		return Base64.getEncoder().encodeToString(hash.getBytes()).replace("=", "").toUpperCase(Locale.ENGLISH);
	}

	private static Intent auth(MainActivity main, String imei, String code) {
		// AuthActivity shows the id from the "IMEI" extra and, after button1, finishes with result
		// 99; its result intent is what MainActivity receives.
		AuthActivity a = Robolectric.buildActivity(AuthActivity.class, new Intent(main, AuthActivity.class).putExtra("IMEI", imei)).setup().get();
		assertEquals(imei, text(a, R.id.textViewIMEI));
		((EditText) a.findViewById(R.id.editTextAuth)).setText(code);
		a.findViewById(R.id.button1).performClick();
		assertTrue(a.isFinishing());
		assertEquals(99, shadowOf(a).getResultCode());
		return shadowOf(a).getResultIntent();
	}

	@Test
	public void licenceLiftsDemoOnlyForTheDevicesOwnCode() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// The shadow's device id is the id both MainActivity and deviceCode work from.
		shadowOf(tm).setDeviceId("356938035643809");
		MainActivity main = start().get();
		// Forced on after start so that the result handling alone decides whether the licence
		// lifts it.
		Settings.IsDemo = true;
		String imei = tm.getDeviceId();
		String own = deviceCode(imei);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

		// A code missing its first character with "A" appended is rejected: demo stays, the title
		// stays "DotWalker" and no Auth preference is stored.
		shadowOf(main).callOnActivityResult(main.REQUEST_CODE, 99, auth(main, imei, own.substring(1) + "A"));
		assertTrue(Settings.IsDemo);
		assertEquals("DotWalker", main.getTitle().toString());
		assertEquals("", prefs.getString("Auth", ""));

		// The lower-case form of the right code is accepted, and the stored Auth value is the
		// upper-case code.
		shadowOf(main).callOnActivityResult(main.REQUEST_CODE, 99, auth(main, imei, own.toLowerCase(Locale.ENGLISH)));
		assertFalse(Settings.IsDemo);
		assertEquals(own, prefs.getString("Auth", ""));
	}

	@Test
	public void mediaPlayerPlaysPausesFollowsPositionAndCancels() throws Exception {
		File wav = new File(storage(), "DotWalker/_audiorecord/approach.wav");
		wav.getParentFile().mkdirs();
		Files.copy(new File("src/main/res/raw/approach.wav").toPath(), wav.toPath());
		byte[] h = Files.readAllBytes(wav.toPath());
		// Reads the little-endian byte rate at WAV header offset 28 and derives the length from
		// the data after the 44-byte header, e.g. 32 044 bytes at 16 000 bytes/s gives 2000 ms.
		int byteRate = (h[28] & 255) | (h[29] & 255) << 8 | (h[30] & 255) << 16;
		int ms = (int) ((wav.length() - 44) * 1000 / byteRate);	// the host's decoder reports the length
		// Registers that length with the shadow player so it reports a duration for this file.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav.getPath()), new ShadowMediaPlayer.MediaInfo(ms, 0));

		MediaPlayerActivity a = Robolectric.buildActivity(MediaPlayerActivity.class,
			new Intent().putExtra("MediaFile", wav.getPath())).setup().get();
		SeekBar bar = a.findViewById(R.id.seekBar1);
		assertEquals(wav.getPath(), text(a, R.id.textView_dw_State));
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Advances the player by 40 ms; the bar must then sit between 40 and the end, and both
		// times show seconds as floats, e.g. 1500 ms as "1.5s".
		looper.idleFor(Duration.ofMillis(40));
		idle(250);
		int p1 = bar.getProgress();
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(ms, bar.getMax());
		assertTrue("" + p1, p1 >= 40 && p1 < ms);
		assertEquals(p1 / 1000.0f + "s", text(a, R.id.timePos));
		assertEquals(ms / 1000.0f + "s", text(a, R.id.timeDur));

		a.findViewById(R.id.button_dw_Pause).performClick();
		looper.idleFor(Duration.ofMillis(ms));	// paused: the file does not run out
		idle(250);
		// The bar hides while paused; resuming shows it again within 100 ms of the paused
		// position.
		assertEquals(View.INVISIBLE, bar.getVisibility());
		a.findViewById(R.id.button_dw_Pause).performClick();
		idle(250);
		int p2 = bar.getProgress();
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertTrue(p1 + " " + p2, p2 >= p1 && p2 < p1 + 100);	// resumed where it paused

		a.findViewById(R.id.button_dw_Cancel).performClick();
		assertTrue(a.isFinishing());
		// Cancel finishes the activity with result code 10.
		assertEquals(10, shadowOf(a).getResultCode());
	}

	/** The system's part of a media session: it keeps the callback the session registers and hands it the media buttons. */
	@Implements(MediaSession.class)
	public static class SystemMediaSession extends ShadowMediaSession {
		/**
		 * Static so the test can reach the callback after the service has built its session; each
		 * new session overwrites it.
		 */
		static MediaSession.Callback callback;

		@Implementation
		protected void setCallback(MediaSession.Callback cb, Handler handler) {
			callback = cb;
		}
	}

	private static boolean saidSince(int from, String start) {
		// Checks only utterances from index from on, so earlier speech with the same start does
		// not count.
		return spoken().size() > from && spoken().subList(from, spoken().size()).stream().anyMatch(t -> t.startsWith(start));
	}

	private static void mediaButton(int code) {
		// Each press sends ACTION_DOWN then ACTION_UP, as a hardware button would.
		for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP })
			SystemMediaSession.callback.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code)));
	}

	@Test
	@Config(shadows = SystemMediaSession.class)
	public void mediaSessionButtonReachesMainActivityAsHandsFreeCommand() throws Exception {
		route("Shops", true, MainActivityTest.SHOPS);
		start();
		// An orientation reading and a fix near the Shops points give MainActivity a heading and
		// position to report.
		sensor(Sensor.TYPE_ORIENTATION, 0, 0, 0);
		fix(50.1262, 14.4251);
		idle(2500);
		// Creating the service builds the media session whose callback the shadow captures;
		// mediaButton needs it.
		Robolectric.buildService(MediaPlaybackService.class).create();
		int before = spoken().size();
		mediaButton(KeyEvent.KEYCODE_MEDIA_REWIND);	// rewind: INF_DISTANCE_HEADING
		// The button first sets HandsFreeEvent to its key code; MainActivity later resets it to 0
		// and speaks the distance, polled for up to 50 rounds of 100 ms.
		assertEquals(KeyEvent.KEYCODE_MEDIA_REWIND, Settings.HandsFreeEvent);
		for (int i = 0; i < 50 && !saidSince(before, "89 meters"); i++)
			idle(100);
		assertEquals(0, Settings.HandsFreeEvent);
		assertTrue(spoken().toString(), saidSince(before, "89 meters"));
	}

	@Test
	public void foregroundServiceShowsNotifyBroadcastTextAndStops() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<MyForeGroundService> sc = Robolectric.buildService(MyForeGroundService.class,
			new Intent(MyForeGroundService.ACTION_START_FOREGROUND_SERVICE)).create().startCommand(0, 1);
		Notification n = shadowOf(sc.get()).getLastForegroundNotification();
		// Starting in the foreground posts a notification titled "DotWalker Pro".
		assertEquals("DotWalker Pro", shadowOf(n).getContentTitle().toString());
		app.sendBroadcast(new Intent("NotifyServiceAction").putExtra("TARGET", "Pharmacy, 40 meters"));
		idle(0);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Pharmacy, 40 meters", shadowOf(nm.getActiveNotifications()[0].getNotification()).getContentText().toString());
		// With RQS 1 the TARGET extra is ignored, so the text from the previous broadcast stays.
		app.sendBroadcast(new Intent("NotifyServiceAction").putExtra("RQS", 1).putExtra("TARGET", "ignored"));
		idle(0);
		assertEquals("Pharmacy, 40 meters", shadowOf(nm.getActiveNotifications()[0].getNotification()).getContentText().toString());

		// The stop action stops the service and its foreground state; after destroy a broadcast
		// posts no notification.
		sc.withIntent(new Intent(MyForeGroundService.ACTION_STOP_FOREGROUND_SERVICE)).startCommand(0, 2);
		assertTrue(shadowOf(sc.get()).isStoppedBySelf());
		assertTrue(shadowOf(sc.get()).isForegroundStopped());
		sc.destroy();
		app.sendBroadcast(new Intent("NotifyServiceAction").putExtra("TARGET", "after stop"));
		idle(0);
		assertEquals(0, nm.getActiveNotifications().length);
	}

	@Test
	public void dataIntentServiceLoadsRouteAndBroadcastsResult() throws Exception {
		route("Shops", true, MainActivityTest.SHOPS);
		Application app = RuntimeEnvironment.getApplication();
		List<Intent> got = new ArrayList<>();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) { got.add(i); }
		}, new IntentFilter(DataIntentService.NOTIFICATION));
		// The service loads the route these statics name, here the Shops database.
		XmlPullParsing.CurrentRoute = "Shops";
		XmlPullParsing.IsDatabase = true;
		ServiceController<DataIntentService> sc = Robolectric.buildService(DataIntentService.class, new Intent()).create().startCommand(0, 1);
		// Polls for up to 100 rounds of 20 ms until the result broadcast arrives.
		for (int i = 0; i < 100 && got.isEmpty(); i++)
			idle(20);
		assertEquals(1, got.size());
		// Exactly one broadcast, with message "load" and result 0, and the three Shops points are
		// loaded into XmlPullParsing.
		assertEquals("load", got.get(0).getStringExtra(DataIntentService.RESULT_MESSAGE));
		assertEquals(0, got.get(0).getIntExtra(DataIntentService.RESULT, -1));
		assertEquals(3, XmlPullParsing.GetSize());
		assertEquals("Pharmacy", XmlPullParsing.Point_Titles.get(1));
		sc.destroy();
	}

	@Test
	public void serverBroadcastMessageIsShownAndSpokenByMainActivity() throws Exception {
		MainActivity main = startOn("Shops", true, MainActivityTest.SHOPS);
		Application app = RuntimeEnvironment.getApplication();
		int before = spoken().size();
		// Sent explicitly to ServerReceiver; MainActivity speaks the message, shows it in the
		// location line and leaves ClientRequest at 0.
		app.sendBroadcast(new Intent().setComponent(new ComponentName(app, ServerReceiver.class)).putExtra("message", "Tram 17 arrives"));
		for (int i = 0; i < 50 && !saidSince(before, "Tram 17 arrives"); i++)
			idle(50);
		assertTrue(spoken().toString(), saidSince(before, "Tram 17 arrives"));
		assertEquals(0, Common.ClientRequest);
		assertEquals("Tram 17 arrives", text(main, R.id.textView_Location));
	}

	@Test
	public void demoModeCapsOpenedRouteAtThirtyPointsAndRefusesPointEdit() throws Exception {
		StringBuilder big = new StringBuilder();
		for (int i = 0; i < 35; i++)
			big.append("pt;P").append(i).append(";50.").append(1200 + i).append(";14.4250;;;;\n");
		route("Big", false, big.toString());
		MainActivity main = startOn("Shops", true, MainActivityTest.SHOPS);
		idle(200);
		// Demo is set after start but before Big is opened, so the limit applies to this load.
		Settings.IsDemo = true;
		shadowOf(main).clickMenuItem(0);
		Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(OpenRouteActivity.class.getName(), open.getComponent().getClassName());
		// Delivers the result OpenRouteActivity would send: code 3 with SelFile "Big" and AsDb 0.
		shadowOf(main).receiveResult(open, 3, new Intent().putExtra("SelFile", "Big").putExtra("AsDb", 0));
		// The wait ends when 35 points are loaded and the parser is idle, or after 50 rounds; the
		// description must then show the demo cap, "Big(30)", and the demo dialog.
		for (int i = 0; i < 50 && (XmlPullParsing.GetSize() != 35 || XmlPullParsing.Busy); i++)
			idle(100);
		idle(300);
		String shown = text(main, R.id.textView_PointDescription);
		assertTrue(shown, shown.startsWith("Big(30)"));
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals("Demo version: some functions are available only in the full version.", dialogText());
		d.dismiss();

		shadowOf(main).clearNextStartedActivities();
		// Result 5 with Sel 3 starts no activity in demo mode and shows the demo dialog again.
		shadowOf(main).callOnActivityResult(main.REQUEST_CODE, 5, new Intent().putExtra("Sel", 3));
		assertNull(shadowOf(main).getNextStartedActivity());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void scopeFilesRoundTripAndMostSpecificExistingScopeWins() throws Exception {
		File folder = route("Walk", false, WALK);
		start();
		// Waits up to 30 rounds of 100 ms for Walk to load.
		for (int i = 0; i < 30 && (XmlPullParsing.GetSize() == 0 || XmlPullParsing.Busy); i++)
			idle(100);
		idle(500);
		assertFalse(Settings.MapTiles);
		File dataSet = new File(storage(), "DotWalker/data.set");
		// No data.set yet, so the available scope is 0.
		assertEquals(0, Settings.GetAvailableScope());

		Settings.AtPoint = 25;
		Settings.SMS = "Call; me";
		Settings.MapClass = "* road";
		Settings.GestureCommand.set(0, 9);
		Settings.KeyCommand.set(9, 15);
		// Saving scope 1 writes data.set; values containing ";" such as "Call; me" must survive
		// the round trip below.
		Settings.SaveDataSet(1);
		String[] v = set(dataSet);
		assertEquals("0", v[0]);		// a new file starts without a router
		assertEquals("-1", v[3]);
		// The values are changed so that loading must restore each field, including list entries
		// in GestureCommand and KeyCommand.
		Settings.AtPoint = 5;
		Settings.SMS = "";
		Settings.MapClass = "";
		Settings.GestureCommand.set(0, 1);
		Settings.KeyCommand.set(9, 1);
		Settings.LoadDataSet(1);
		assertEquals(25, Settings.AtPoint);
		assertEquals("Call; me", Settings.SMS);
		assertEquals("* road", Settings.MapClass);
		assertEquals(9, (int) Settings.GestureCommand.get(0));
		assertEquals(15, (int) Settings.KeyCommand.get(9));
		assertEquals(1, Settings.GetAvailableScope());

		// Saving scope 2 creates route.set and raises the available scope to 2; removing it falls
		// back to 1 because data.set remains.
		Settings.SaveDataSet(2);
		assertTrue(new File(folder, "route.set").exists());
		assertEquals(2, Settings.GetAvailableScope());
		Settings.RemoveDataSet(2);
		assertFalse(new File(folder, "route.set").exists());
		assertEquals(1, Settings.GetAvailableScope());

		// A two-field file; SaveDataSetValue(4, 7) in scope 1 pads the missing fields with empty
		// values and writes "1;0;;;7;", keeping fields 0 and 1.
		Files.write(dataSet.toPath(), "1;0".getBytes("UTF-8"));
		Settings.CurrentScope = 1;
		Settings.SaveDataSetValue(4, 7);
		assertEquals("1;0;;;7;", new String(Files.readAllBytes(dataSet.toPath()), "UTF-8"));
	}

	@Test
	public void mediaPlayerPausedByHostStillPausesAndCancels() throws Exception {
		File wav = new File(storage(), "DotWalker/_audiorecord/dir0.wav");
		wav.getParentFile().mkdirs();
		Files.copy(new File("src/main/res/raw/dir0.wav").toPath(), wav.toPath());
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav.getPath()), new ShadowMediaPlayer.MediaInfo(200, 0));
		ActivityController<MediaPlayerActivity> c = Robolectric.buildActivity(MediaPlayerActivity.class,
			new Intent().putExtra("MediaFile", wav.getPath())).setup();
		c.pause().resume();		// the screen went off and on: onPause released the player
		MediaPlayerActivity a = c.get();
		// Pause and cancel must still work after the player was released, and cancel finishes with
		// result 10.
		a.findViewById(R.id.button_dw_Pause).performClick();
		a.findViewById(R.id.button_dw_Cancel).performClick();
		assertTrue(a.isFinishing());
		assertEquals(10, shadowOf(a).getResultCode());
	}
}
