package de.telnono.android.nav;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cz.vallenix.dotwalkerpro.R;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import standin.StandIn;

/**
 * The host's part: starts MainActivity under Robolectric, grants what it asks for, gives it GPS
 * fixes and lets its timers run. Run alone it is the app's start (see README); tests use its
 * helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

	public static File storage() {
		return Environment.getExternalStorageDirectory();
	}

	/** Writes route.dat into /DotWalker/name (or /DotWalker/_database/name) and remembers it as the last route. */
	public static File route(String name, boolean database, String data) throws Exception {
		File folder = new File(storage(), "/DotWalker/" + (database ? "_database/" : "") + name);
		folder.mkdirs();
		Files.write(new File(folder, "route.dat").toPath(), data.getBytes("UTF-8"));
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
			.putString("RouteName", name).putBoolean("IsDatabase", database).commit();
		return folder;
	}

	static final List<Activity> activities = new ArrayList<Activity>();
	static TextToSpeech mainTts;
	static Map<Field, Object> initial;

	/** Each start is a new process: the app's static fields get back the values they had at the first start. */
	static void restoreStatics() throws Exception {
		boolean first = initial == null;
		if (first)
			initial = new HashMap<Field, Object>();
		for (String name : new File("target/classes/de/telnono/android/nav").list()) {
			if (!name.endsWith(".class") || name.contains("$"))
				continue;
			for (Field f : Class.forName("de.telnono.android.nav." + name.replace(".class", "")).getDeclaredFields()) {
				if (!Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive() && Modifier.isFinal(f.getModifiers()))
					continue;
				f.setAccessible(true);
				Object v = f.get(null);
				if (first)
					initial.put(f, v instanceof List ? new ArrayList<Object>((List<?>) v) : v);
				else if (v instanceof List && initial.get(f) instanceof List) {
					((List<Object>) v).clear();
					((List<Object>) v).addAll((List<?>) initial.get(f));
				} else if (!Modifier.isFinal(f.getModifiers()))
					f.set(null, initial.get(f));
			}
		}
	}

	public static ActivityController<MainActivity> start() {
		return start(null);
	}

	/** Starts MainActivity with the intent (null: from the launcher). */
	public static ActivityController<MainActivity> start(Intent intent) {
		// The previous test's screens end as a process would, their timers with them.
		for (Activity a : activities)
			if (!a.isDestroyed())
				try { ReflectionHelpers.callInstanceMethod(a, "performDestroy"); } catch (Throwable e) { }
		activities.clear();
		started.clear();
		openers.clear();
		try { restoreStatics(); } catch (Exception e) { throw new RuntimeException(e); }
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO,
			Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		HostLocationManager.listeners.clear();
		HostSaxParserFactory.use();
		// The app's raw sounds play in the host's media player, as on a device.
		for (Field f : R.raw.class.getFields())
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + ReflectionHelpers.getStaticField(f)),
				new ShadowMediaPlayer.MediaInfo());
		StandIn.start();
		Settings.ShareURL = StandIn.shareUrl();
		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity a, Bundle b) { activities.add(a); }
			public void onActivityStarted(Activity a) { }
			public void onActivityResumed(Activity a) { }
			public void onActivityPaused(Activity a) { }
			public void onActivityStopped(Activity a) { }
			public void onActivitySaveInstanceState(Activity a, Bundle b) { }
			public void onActivityDestroyed(Activity a) { }
		});
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
		mainTts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		sounds(c.get());
		idle(0);
		return c;
	}

	/** Starts the app on the route (or database) written from data, which is its last route. */
	public static MainActivity startOn(String name, boolean database, String data) throws Exception {
		route(name, database, data);
		MainActivity a = start().get();
		idle(300);
		return a;
	}

	/** The audio system reports the screen's sounds loaded; returns its sound pool's shadow, which tells what played. */
	public static ShadowSoundPool sounds(Activity a) {
		ShadowSoundPool s = shadowOf((SoundPool) ReflectionHelpers.getField(a, "soundPool"));
		for (Field f : R.raw.class.getFields())
			try { s.notifyResourceLoaded(ReflectionHelpers.getStaticField(f), true); } catch (IllegalArgumentException e) { }
		return s;
	}

	public static void fix(double lat, double lng) {
		fix(LocationManager.GPS_PROVIDER, lat, lng, 0, 0);
	}

	/** A GPS fix while moving at speed (m/s) towards bearing. */
	public static void fix(double lat, double lng, float speed, float bearing) {
		fix(LocationManager.GPS_PROVIDER, lat, lng, speed, bearing);
	}

	/** A fix from the provider (GPS: with 6 satellites). */
	public static void fix(String provider, double lat, double lng, float speed, float bearing) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(5);
		l.setSpeed(speed);
		l.setBearing(bearing);
		l.setTime(System.currentTimeMillis());
		// Fixes come a second apart, as the app asked for them.
		ShadowSystemClock.advanceBy(Duration.ofMillis(1100));
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(l);
		if (provider.equals(LocationManager.GPS_PROVIDER))
			HostLocationManager.satellites(6);
	}

	/** Sends a sensor event (orientation: azimuth, pitch, roll; accelerometer: x, y, z). */
	public static void sensor(int type, float... values) {
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor s = sm.getDefaultSensor(type);
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(s).setValues(values).setTimestamp(System.nanoTime()).build(), s);
	}

	/** Lets background tasks and the app's timers run for the given time, running what they post to the UI thread. */
	public static void idle(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(20); } catch (InterruptedException e) { }
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static List<String> spoken() {
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
	}

	/** The speech recognizer hands the app its candidates. */
	public static void hear(String... phrases) {
		Bundle b = new Bundle();
		b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(List.of(phrases)));
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(b);
		idle(100);
	}

	/** What MainActivity spoke (other screens have their own speech). */
	public static List<String> mainSpoken() {
		return shadowOf(mainTts).getSpokenTextList();
	}

	public static String lastSpoken() {
		return last(spoken());
	}

	public static String last(List<String> l) {
		return l.isEmpty() ? "" : l.get(l.size() - 1);
	}

	public static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	public static void type(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	public static String toast() {
		Toast t = ShadowToast.getLatestToast();
		return t == null || t.getView() == null ? "" : ((TextView) ((ViewGroup) t.getView()).getChildAt(0)).getText().toString();
	}

	public static String dialogText() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString();
	}

	/** Presses a button (R.id.dialogButtonYes, ...) of the dialog shown. */
	public static void dialog(int button) {
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		d.findViewById(button).performClick();
		idle(500);
	}

	public static void prefs(Object... kv) {
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		for (int i = 0; i < kv.length; i += 2)
			if (kv[i + 1] instanceof Boolean) e.putBoolean((String) kv[i], (Boolean) kv[i + 1]);
			else if (kv[i + 1] instanceof Integer) e.putInt((String) kv[i], (Integer) kv[i + 1]);
			else e.putString((String) kv[i], (String) kv[i + 1]);
		e.commit();
	}

	/** A key press; where the screen lets the back key through, its own finish() runs (Robolectric's onBackPressed skips an overridden one). */
	public static void key(Activity a, int code) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		if (a.isFinishing())
			a.finish();
		idle(300);
	}

	public static void backKey(Activity a) {
		key(a, KeyEvent.KEYCODE_BACK);
	}

	/** One finger from (x1,y1) to (x2,y2). */
	public static void swipe(Activity a, float x1, float y1, float x2, float y2) {
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x2, y2, 0));
		idle(200);
	}

	/** Clicks the item of the options menu. */
	public static void menu(Activity a, int item) {
		shadowOf(a).clickMenuItem(item);
		idle(0);
	}

	/** Clicks the item of the options menu and builds the screen it starts. */
	public static <T extends Activity> T menu(Activity a, int item, Class<T> cls) {
		menu(a, item);
		return next(a, cls);
	}

	static final List<Intent> started = new ArrayList<Intent>();
	static final Map<Activity, Activity> openers = new HashMap<Activity, Activity>();

	/** Builds the screen of that class that `from` started last, from the intent it was started with. */
	public static <T extends Activity> T next(Activity from, Class<T> cls) {
		List<Intent> latest = new ArrayList<Intent>();
		for (ShadowActivity.IntentForResult r; (r = shadowOf(from).getNextStartedActivityForResult()) != null;)
			latest.add(r.intent);
		shadowOf(from).clearNextStartedActivities();
		started.addAll(0, latest);
		for (Intent i : started)
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
				started.remove(i);
				T a = Robolectric.buildActivity(cls, i).setup().get();
				openers.put(a, from);
				idle(100);
				return a;
			}
		throw new AssertionError(cls.getSimpleName() + " not started from " + from.getClass().getSimpleName());
	}

	/** The screen that started a (by next). */
	public static Activity opener(Activity a) {
		return openers.get(a);
	}

	/** Hands the finished screen's result to the screen that started it, as the host does. */
	public static void back(Activity a) {
		assertTrue(a.getClass().getSimpleName() + " did not finish", a.isFinishing());
		shadowOf(opener(a)).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		idle(300);
	}

	/** The list of a list screen. */
	public static ListView list(Activity a) {
		List<View> views = new ArrayList<View>(List.of(a.getWindow().getDecorView()));
		for (int i = 0; i < views.size(); i++)
			if (views.get(i) instanceof ListView)
				return (ListView) views.get(i);
			else if (views.get(i) instanceof ViewGroup)
				for (int k = 0; k < ((ViewGroup) views.get(i)).getChildCount(); k++)
					views.add(((ViewGroup) views.get(i)).getChildAt(k));
		throw new AssertionError("no list in " + a.getClass().getSimpleName());
	}

	public static List<String> rows(Activity a) {
		ListAdapter l = list(a).getAdapter();
		List<String> r = new ArrayList<String>();
		for (int i = 0; i < l.getCount(); i++)
			r.add(String.valueOf(l.getItem(i)));
		return r;
	}

	/** Taps row i of the screen's list, its rows laid out as on a screen. */
	public static void click(Activity a, int i) {
		ListView l = list(a);
		shadowOf(l).populateItems();
		l.performItemClick(l.getChildAt(i - l.getFirstVisiblePosition()), i, l.getItemIdAtPosition(i));
		idle(200);
	}

	public static void longClick(Activity a, int i) {
		ListView l = list(a);
		l.getOnItemLongClickListener().onItemLongClick(l, l.getAdapter().getView(i, null, l), i, i);
		idle(200);
	}

	/** Taps the first row that starts with the text. */
	public static void click(Activity a, String text) {
		List<String> r = rows(a);
		for (int i = 0; i < r.size(); i++)
			if (r.get(i).startsWith(text)) {
				click(a, i);
				return;
			}
		fail("no row '" + text + "' in " + r);
	}

	/** Taps the row that starts with label and hands the screen's result back. */
	public static void pick(Activity a, String label) {
		click(a, label);
		back(a);
	}

	/** Types the title filter into the filter screen, presses OK and hands its result back. */
	public static void filter(PointFilterActivity f, String title) {
		type(f, R.id.editText_pointfilter, title);
		f.findViewById(R.id.button_pointfilter_ok).performClick();
		back(f);
	}

	/** Fills the form that `opener` started (NewRouteActivity: fields 11, 14, 17 in order), presses OK and hands its result back. */
	public static NewRouteActivity form(Activity opener, String... values) {
		NewRouteActivity f = next(opener, NewRouteActivity.class);
		int[] ids = { 11, 14, 17 };
		for (int i = 0; i < values.length; i++)
			type(f, ids[i], values[i]);
		f.findViewById(20).performClick();
		back(f);
		return f;
	}

	/** Another user's device calls the share server. */
	public static String share(String call) throws Exception {
		StandIn.start();
		try (InputStream in = new URL(StandIn.shareUrl() + call).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	@Test
	public void run() throws Exception {
		String route = System.getProperty("route", "");
		if (route.length() > 0)
			route(Paths.get(route).getParent().getFileName().toString(), false, new String(Files.readAllBytes(Paths.get(route)), "UTF-8"));
		MainActivity a = start().get();
		int seconds = Integer.parseInt(System.getProperty("seconds", "5"));
		for (int i = 0; i < seconds; i++) {
			sensor(Sensor.TYPE_ORIENTATION, Float.parseFloat(System.getProperty("azimuth", "0")), 0, 0);
			fix(Double.parseDouble(System.getProperty("lat", "50.0870")), Double.parseDouble(System.getProperty("lng", "14.4208")));
			idle(1000);
		}
		System.out.println("Title: " + a.getTitle());
		System.out.println("Location: " + text(a, R.id.textView_Location));
		System.out.println("Route: " + text(a, R.id.textView_PointDescription));
		System.out.println("GPS: " + text(a, R.id.speechView));
		for (String s : spoken())
			System.out.println("Spoken: " + s);
	}
}
