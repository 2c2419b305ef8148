/*
 * Exercises the favourites list activity under Robolectric. Helpers from AppHost start the main
 * app and feed it GPS fixes. The test then fills the static XmlPullParsing.Fav_Points list and the
 * Settings sort flags before building FavPointsActivity, so the activity reads them at setup. The
 * first test checks the counted title, the two menu sorts, and the result returned when the
 * activity is started with ReturnLoc. The second follows a tap through SelectPointActivity to a
 * reviews screen, which is built from the venue link stored in the entry.
 */
package de.telnono.android.nav;

import static de.telnono.android.nav.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FavPointsActivityTest {

	/**
	 * Keeps the text of each shown row before its first comma, which is the point name. The list
	 * order is preserved, so a sort can be checked by comparing lists.
	 */
	private static List<String> titles(FavPointsActivity a) {
		List<String> r = new ArrayList<>();
		for (String row : rows(a))
			r.add(row.split(",")[0]);
		return r;
	}

	@Test
	public void hostStartedFavouritesShowSortAndReturnTappedPoint() throws Exception {
		start();
		// Two fixes about 11 m apart, each followed by a 1.2 s idle, give the app a current
		// position. Without it the rows would have no distance line to check.
		fix(50.1250, 14.4250);
		idle(1200);
		fix(50.1251, 14.4250);
		idle(1200);
		// Fav_Points is static and outlives a single activity, so it is emptied before the three
		// entries are added.
		XmlPullParsing.Fav_Points.clear();
		XmlPullParsing.Fav_Points.add(new XmlPullParsing.PointEntry("Library", "Books", "", 50.1270f, 14.4250f, 0d, 0, "", "", ""));
		XmlPullParsing.Fav_Points.add(new XmlPullParsing.PointEntry("Bakery", "Bread", "", 50.1300f, 14.4250f, 0d, 1, "", "", ""));
		XmlPullParsing.Fav_Points.add(new XmlPullParsing.PointEntry("Zoo", "Animals", "", 50.1255f, 14.4250f, 0d, 2, "", "", ""));
		// With both sort flags off, the rows keep insertion order: Library, Bakery, Zoo.
		Settings.fav_bSortAplh = false;
		Settings.fav_bSortDist = false;

		FavPointsActivity fav = Robolectric.buildActivity(FavPointsActivity.class,
			new Intent().putExtra("ReturnLoc", true)).setup().get();
		assertEquals("Favourites (3)", fav.getTitle().toString());
		assertEquals(List.of("Library", "Bakery", "Zoo"), titles(fav));
		String first = rows(fav).get(0);
		assertTrue(first, first.contains("\n"));	// the distance line from the host's fix

		ShadowActivity s = shadowOf(fav);
		s.clickMenuItem(1);
		// Menu item 1 sorts by name. Menu item 2 sorts by distance from 50.1251: Zoo is 0.0004°
		// north (about 44 m), Library 0.0019° and Bakery 0.0049°.
		assertEquals(List.of("Bakery", "Library", "Zoo"), titles(fav));
		s.clickMenuItem(2);
		assertEquals(List.of("Zoo", "Library", "Bakery"), titles(fav));

		// After the distance sort, row 0 is Zoo. Because ReturnLoc was set, the tap finishes the
		// activity with result code 71. PtIndex carries the entry's place in Fav_Points (2), not
		// its row in the sorted list.
		click(fav, 0);
		assertTrue(fav.isFinishing());
		assertEquals(71, s.getResultCode());
		Intent r = s.getResultIntent();
		assertEquals("Zoo", r.getStringExtra("Title"));
		assertEquals(2, r.getIntExtra("PtIndex", -1));
		assertEquals(50.1255, r.getDoubleExtra("Lat", 0), 1e-9);
	}

	@Test
	@ConscryptMode(ConscryptMode.Mode.OFF)
	public void reviewsAndTipsShowTheFavouritesFoursquareVenue() throws Exception {
		start();
		XmlPullParsing.Fav_Points.clear();
		XmlPullParsing.Fav_Points.add(new XmlPullParsing.PointEntry("Lion", "Pub", "", 50.1251f, 14.4253f, 0d, 0, "https://foursquare.com/venue/4f1a2b3c4d5e6f7a8b9c0d11", "", ""));
		FavPointsActivity fav = Robolectric.buildActivity(FavPointsActivity.class).setup().get();
		click(fav, 0);
		pick(next(fav, SelectPointActivity.class), "Reviews and tips");
		// Waits while the loading dialog shows, at most 50 × 200 ms = 10 s, before looking for the
		// next activity.
		for (int i = 0; i < 50 && ShadowDialog.getLatestDialog().isShowing(); i++)
			idle(200);
		AboutActivity about = next(fav, AboutActivity.class);
		assertEquals("Reviews and tips", about.getTitle());
		List<String> text = TrackingTest.lines(about);
		assertEquals("Golden Lion", text.get(0));
		assertTrue(text.toString(), text.containsAll(List.of("Try the goulash with dumplings.", "Quiet tables in the back room.")));
	}
}
