package de.telnono.android.nav;

import static de.telnono.android.nav.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;

import cz.vallenix.dotwalkerpro.R;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndHostTest {
	static final String WALK = "pt;Gate;50.1250;14.4250;;;;\npt;Bench;50.1260;14.4250;;;;\n";

	/** Clicks the row of the list whose command title starts with the given text. */
	private static void row(SelectPointActivity a, String title) {
		ListView l = a.findViewById(R.id.SelectListView);
		shadowOf(l).populateItems();
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (l.getAdapter().getItem(i).toString().startsWith(title)) {
				l.performItemClick(l.getChildAt(i - l.getFirstVisiblePosition()), i, i);
				return;
			}
		fail("no row " + title);
	}

	private Intent settingsIntent;

	private SelectPointActivity openSettings(MainActivity main) {
		shadowOf(main).clickMenuItem(4);
		settingsIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(11, settingsIntent.getIntExtra("Mode", 0));
		return Robolectric.buildActivity(SelectPointActivity.class, settingsIntent).setup().get();
	}

	private void back(MainActivity main, SelectPointActivity sp) {
		sp.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		sp.finish();
		shadowOf(main).receiveResult(settingsIntent, shadowOf(sp).getResultCode(), shadowOf(sp).getResultIntent());
	}

	private static String[] set(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8").split(";", -1);
	}

	@Test
	public void settingsTreeSavesRouteScopeFileAndDeletesIt() throws Exception {
		File folder = route("Walk", false, WALK);
		MainActivity main = start().get();
		idle(300);
		File routeSet = new File(folder, "route.set");
		File appSet = new File(storage(), "DotWalker/app.set");
		assertTrue(appSet.exists());
		assertFalse(routeSet.exists());

		SelectPointActivity sp = openSettings(main);
		shadowOf(sp).clickMenuItem(2);		// scope: this route
		assertEquals("Settings for this route", sp.getTitle().toString());
		row(sp, "Arrival at point");
		row(sp, "20");
		boolean paused = Settings.CompassWhilePaused;
		row(sp, "Compass while paused");
		back(main, sp);
		assertEquals(20, shadowOf(sp).getResultCode());
		String[] v = set(routeSet);
		assertEquals("20", v[26]);
		assertEquals(paused ? "0" : "1", v[58]);
		assertEquals(2, Settings.CurrentScope);		// MainActivity took the route's set on return

		sp = openSettings(main);
		assertEquals("Settings for this route", sp.getTitle().toString());
		shadowOf(sp).clickMenuItem(52);		// delete this route's settings
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.dialogButtonYes).performClick();
		assertFalse(routeSet.exists());
		assertTrue(appSet.exists());
	}

	/** The device code as MainActivity.EncodeID makes it from the id the host reports. */
	private static String deviceCode(String id) {
		int[] v = new int[10];
		for (char c : id.toCharArray()) {
			int d = (c > 47 && c < 58) ? c - '0' : c % 10;
			if (++v[d] > 9) v[d] = 0;
		}
		for (int i = 0; i < 10; i++)
			if (v[i] == 0) v[i] = i;
		int s1 = v[1] + v[3] + v[5], s2 = v[4] + v[6] + v[8];
		if (s1 > 10) s1 -= 10;
		if (s2 > 10) s2 -= 10;
		String hash = "" + v[9] + v[0] + s1 + s2 + v[1];
		return Base64.getEncoder().encodeToString(hash.getBytes()).replace("=", "").toUpperCase(Locale.ENGLISH);
	}

	private static Intent auth(MainActivity main, String imei, String code) {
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
		shadowOf(tm).setDeviceId("356938035643809");
		MainActivity main = start().get();
		Settings.IsDemo = true;
		String imei = tm.getDeviceId();
		String own = deviceCode(imei);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

		shadowOf(main).callOnActivityResult(main.REQUEST_CODE, 99, auth(main, imei, own.substring(1) + "A"));
		assertTrue(Settings.IsDemo);
		assertEquals("DotWalker", main.getTitle().toString());
		assertEquals("", prefs.getString("Auth", ""));

		shadowOf(main).callOnActivityResult(main.REQUEST_CODE, 99, auth(main, imei, own.toLowerCase(Locale.ENGLISH)));
		assertFalse(Settings.IsDemo);
		assertEquals(own, prefs.getString("Auth", ""));
	}
}
