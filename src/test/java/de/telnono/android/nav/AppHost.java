package de.telnono.android.nav;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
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
import android.widget.TextView;

import cz.vallenix.dotwalkerpro.R;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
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
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;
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
		// The previous test's screens end as a process would, their timers with them.
		for (Activity a : activities)
			if (!a.isDestroyed())
				try { ReflectionHelpers.callInstanceMethod(a, "performDestroy"); } catch (Throwable e) { }
		activities.clear();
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
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		sounds(c.get());
		idle(0);
		return c;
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

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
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
