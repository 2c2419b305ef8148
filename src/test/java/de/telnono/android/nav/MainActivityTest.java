/*
 * Starts the app on the three-point Shops database and checks the spoken load message. One fix at
 * 50.1262 then makes the app guide to Pharmacy, 89 m north, rather than Bakery, 133 m south.
 */
package de.telnono.android.nav;

import static de.telnono.android.nav.AppHost.*;
import static org.junit.Assert.*;

import android.hardware.Sensor;

import cz.vallenix.dotwalkerpro.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	static final String SHOPS = "pt;Bakery;50.1250;14.4250;Fresh bread;;;\npt;Pharmacy;50.1270;14.4250;Open late;;;\npt;Post office;50.1250;14.4290;Stamps;;;\n";

	@Test
	public void startLoadsLastDatabaseAndGuidesToNearestPoint() throws Exception {
		MainActivity a = startOn("Shops", true, SHOPS);
		// Double spaces are collapsed before comparing, since the spoken text can carry them.
		assertEquals("Loaded Shops(3)", spoken().get(0).replace("  ", " "));
		sensor(Sensor.TYPE_ORIENTATION, 0, 0, 0);
		fix(50.1262, 14.4251);
		// 2.5 s covers more than two ticks of the app's 1 s timer after the fix.
		idle(2500);
		String shown = text(a, R.id.textView_Location);
		System.out.println(shown + " / " + spoken());
		assertTrue(shown, shown.startsWith("Pharmacy"));
	}
}
