package de.telnono.android.nav;

import static de.telnono.android.nav.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.hardware.Sensor;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import cz.vallenix.dotwalkerpro.R;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PointsTest {
	static final String SHOPS = "pt;Bakery;50.1250;14.4250;Fresh bread;;;\npt;Pharmacy;50.1270;14.4250;Open late;;;\npt;Post office;50.1250;14.4290;Stamps;;;\n";

	// ---- helpers: the host's part of starting screens and handing results back

	private MainActivity main(String name, boolean db, String data) throws Exception {
		route(name, db, data);
		MainActivity a = start().get();
		idle(300);
		return a;
	}

	private final List<Intent> started = new ArrayList<>();

	/** The screen of that class started last (by `from`), built from its intent. */
	private <T extends Activity> T next(Activity from, Class<T> cls) {
		for (IntentForResult r; (r = shadowOf(from).getNextStartedActivityForResult()) != null;)
			started.add(r.intent);
		for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null;)
			started.add(i);
		for (int k = started.size() - 1; k >= 0; k--)
			if (started.get(k).getComponent().getClassName().equals(cls.getName())) {
				T a = Robolectric.buildActivity(cls, started.remove(k)).setup().get();
				idle(0);
				return a;
			}
		throw new AssertionError(cls.getSimpleName() + " not started from " + from.getClass().getSimpleName());
	}

	/** Hands the finished child's result to the parent that started it. */
	private void back(Activity parent, Activity child) {
		assertTrue(child.getClass().getSimpleName() + " did not finish", child.isFinishing());
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		idle(0);
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.SelectListView);
	}

	/** Clicks the first row that contains the text. */
	private static void click(ListView lv, String text) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (String.valueOf(lv.getAdapter().getItem(i)).contains(text)) {
				lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
				idle(0);
				return;
			}
		fail("no row '" + text + "' in " + rows(lv));
	}

	private static String rows(ListView lv) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			sb.append(lv.getAdapter().getItem(i)).append(" | ");
		return sb.toString();
	}

	private static void menu(Activity a, int id) {
		shadowOf(a).clickMenuItem(id);
		idle(0);
	}

	private static void yes() {
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.dialogButtonYes).performClick();
		idle(0);
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	/** Points menu, Edit, the point's row in the list: the editor SelectPointActivity opens. */
	private SelectPointActivity sp;

	private PointEditActivity edit(MainActivity m, String title) {
		menu(m, 1);
		sp = next(m, SelectPointActivity.class);
		click(list(sp), sp.getString(R.string.app_edit));
		NearestListActivity nl = next(sp, NearestListActivity.class);
		click(list(nl), title);
		back(sp, nl);
		return next(sp, PointEditActivity.class);
	}

	/**
	 * Back as a device does it: the key goes to the activity and, if it lets the key through, the
	 * activity's own finish() runs (Robolectric's onBackPressed skips an overridden finish()).
	 */
	private static void back(Activity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		if (a.isFinishing())
			a.finish();
		idle(0);
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/** Location menu of the editor and the picker's choice. */
	private PointLocationActivity pick(PointEditActivity pe, int item) {
		menu(pe, 5);
		PointLocationActivity pl = next(pe, PointLocationActivity.class);
		SelectPointActivity s = next(pl, SelectPointActivity.class);
		click(list(s), pl.getString(item));
		back(pl, s);
		return pl;
	}

	private static void longClick(ListView lv, int pos) {
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(pos, null, lv), pos, pos);
		idle(0);
	}

	// ---- J40 point editor

	@Test
	public void newPointFromPointsMenuIsSavedIntoRouteFile() throws Exception {
		MainActivity m = main("Shops", false, SHOPS);
		fix(50.1262, 14.4251);
		idle(1200);
		menu(m, 1);
		SelectPointActivity sp = next(m, SelectPointActivity.class);
		click(list(sp), sp.getString(R.string.selpoint_newpoint));
		back(m, sp);
		PointEditActivity pe = next(m, PointEditActivity.class);
		type(pe, R.id.editText_Point, "Bus stop");
		type(pe, R.id.editText_PointDes, "Line 5");
		pe.findViewById(R.id.buttonNewPointOK).performClick();
		back(m, pe);
		idle(500);
		String dat = read(new File(storage(), "DotWalker/Shops/route.dat"));
		assertTrue(dat, dat.contains("pt;Bus stop;50.1262;14.4251;Line 5;"));
		assertTrue(text(m, R.id.textView_PointDescription), text(m, R.id.textView_PointDescription).startsWith("Shops(4)"));
	}

	@Test
	public void editedPointTakesAddressLocationAndFileAndIsSaved() throws Exception {
		MainActivity m = main("Shops", false, SHOPS);
		PointEditActivity pe = edit(m, "Pharmacy");
		assertEquals("Pharmacy", text(pe, R.id.editText_Point));
		menu(pe, 4);
		assertEquals("Open late Mill Street 4, 180 00 Brookfield ", text(pe, R.id.editText_PointDes));
		PointLocationActivity pl = pick(pe, R.string.ptloc_fromLatLng);
		type(pl, R.id.edit_Lat, "50.1275");
		type(pl, R.id.edit_Lng, "14.4255");
		back(pl);
		back(pe, pl);
		menu(pe, 8);
		NewRouteActivity nr = next(pe, NewRouteActivity.class);
		type(nr, 11, "menu.txt");
		nr.findViewById(20).performClick();
		back(pe, nr);
		menu(pe, 2);
		back(pe);
		back(sp, pe);
		back(sp);
		back(sp);
		back(m, sp);
		back(m);
		yes();
		idle(500);
		String dat = read(new File(storage(), "DotWalker/Shops/route.dat"));
		assertTrue(dat, dat.contains("pt;Pharmacy;50.1275;14.4255;Open late Mill Street 4, 180 00 Brookfield ;menu.txt;;"));
	}

	@Test
	public void pointEditorMovesSwipesReversesAndDeletes() throws Exception {
		MainActivity m = main("Shops", false, SHOPS);
		PointEditActivity pe = edit(m, "Bakery");
		menu(pe, 6);
		pe.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 250, 100, 0));
		pe.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 50, 100, 0));
		assertEquals("Post office", text(pe, R.id.editText_Point));
		assertEquals("Post office", spoken().get(spoken().size() - 1));
		menu(pe, 10);
		yes();
		back(sp, pe);
		click(list(sp), "Post office");
		pe = next(sp, PointEditActivity.class);
		menu(pe, 0);
		yes();
		back(sp, pe);
		assertEquals("Bakery | Pharmacy | ", rows(list(sp)));
		back(sp);
		back(sp);
		back(m, sp);
		back(m);
		yes();
		idle(500);
		assertEquals("pt;Bakery;50.125;14.425;Fresh bread;;;\npt;Pharmacy;50.127;14.425;Open late;;;\n", read(new File(storage(), "DotWalker/Shops/route.dat")));
	}

	@Test
	public void pointRecordingIsKeptInRouteFolderAndDeletedWithThePoint() throws Exception {
		MainActivity m = main("Shops", false, SHOPS);
		PointEditActivity pe = edit(m, "Bakery");
		File rec = new File(storage(), "DotWalker/Shops/50.125.14.425.3gp");
		record(pe, rec);
		menu(pe, 2);
		assertEquals("50.125.14.425", XmlPullParsing.GetRecord(0));
		pe.findViewById(R.id.imageButton_Play).performClick();
		assertEquals(rec.getPath(), next(pe, TextInfo.class).getIntent().getStringExtra("Data"));
		menu(pe, 1);
		yes();
		assertFalse("recording left after its deletion", rec.exists());
		back(sp, pe);
		// a new point that is left unsaved takes its recording with it
		fix(50.1262, 14.4251);
		idle(1200);
		back(sp);
		click(list(sp), sp.getString(R.string.selpoint_newpoint));
		back(m, sp);
		pe = next(m, PointEditActivity.class);
		File rec2 = new File(storage(), "DotWalker/Shops/50.1262.14.4251.3gp");
		record(pe, rec2);
		back(pe);
		assertFalse("recording of an unsaved point left", rec2.exists());
	}

	/** Record button: the recorder is asked for the file, writes it and answers 152. */
	private void record(PointEditActivity pe, File expected) throws Exception {
		pe.findViewById(R.id.imageButton_Record).performClick();
		IntentForResult r = shadowOf(pe).getNextStartedActivityForResult();
		while (!r.intent.getComponent().getClassName().equals(MediaRecordActivity.class.getName()))
			r = shadowOf(pe).getNextStartedActivityForResult();
		assertEquals(expected.getPath(), r.intent.getStringExtra("name"));
		Files.write(expected.toPath(), new byte[] { 1, 2, 3 });
		shadowOf(pe).receiveResult(r.intent, 152, new Intent().putExtra("name", expected.getPath()));
		assertEquals(View.VISIBLE, pe.findViewById(R.id.imageButton_Play).getVisibility());
	}

	// ---- J41 location picker

	@Test
	public void locationPickerFindsAddressAndPointOfAnotherRoute() throws Exception {
		route("Market", false, "pt;Fountain;50.1253;14.4258;Old well;;;\n");
		MainActivity m = main("Shops", false, SHOPS);
		PointEditActivity pe = edit(m, "Bakery");
		PointLocationActivity pl = pick(pe, R.string.ptloc_fromAddress);
		NewRouteActivity nr = next(pl, NewRouteActivity.class);
		type(nr, 11, "Church Lane");
		nr.findViewById(20).performClick();
		back(pl, nr);
		idle(1500);
		assertEquals(9, shadowOf(pl).getResultCode());
		Intent r = shadowOf(pl).getResultIntent();
		assertEquals("Church Lane 2, 180 00 Brookfield 50.1244 14.4264", r.getStringExtra("SourceDescription") + " " + r.getStringExtra("Lat") + " " + r.getStringExtra("Lng"));
		back(pe, pl);
		pl = pick(pe, R.string.ptloc_fromRoute);
		SelectDataPoint sd = next(pl, SelectDataPoint.class);
		click(list(sd), "Market");
		idle(500);
		click(list(sd), "Fountain");
		idle(500);
		back(pl, sd);
		r = shadowOf(pl).getResultIntent();
		assertEquals("Fountain 50.1253 14.4258", r.getStringExtra("SourceDescription") + " " + (float) Double.parseDouble(r.getStringExtra("Lat")) + " " + (float) Double.parseDouble(r.getStringExtra("Lng")));
		back(pe, pl);
		menu(pe, 2);
		assertEquals(50.1253f, XmlPullParsing.GetLat(0), 0);
		assertEquals("a picked point is not added", "[Bakery, Pharmacy, Post office]", XmlPullParsing.Point_Titles.toString());
	}

	// ---- J45 import points

	@Test
	public void pointsAreImportedFromAnotherRouteAndFromTiles() throws Exception {
		route("Market", false, "pt;Fountain;50.1253;14.4258;Old well;;;\npt;Bench;50.1256;14.4261;Shade;;;\n");
		File tile = new File(storage(), "DotWalker/_map_tiles/_5012_1442");
		tile.mkdirs();
		Files.write(new File(tile, "route.dat").toPath(), "pt;Chapel;50.1242;14.4262;Baroque;;;\npt;Kiosk;50.1244;14.4265;News;;;\n".getBytes("UTF-8"));
		MainActivity m = main("Shops", false, SHOPS);
		SelectPointActivity sp = points(m, R.string.pt_import_rt);
		PointLocationActivity pl = next(sp, PointLocationActivity.class);
		SelectDataPoint sd = next(pl, SelectDataPoint.class);
		click(list(sd), "Market");
		idle(500);
		menu(sd, 2);
		longClick(list(sd), 0);
		click(list(sd), sd.getString(R.string.pt_import_selected));
		idle(500);
		back(pl, sd);
		back(sp, pl);
		back(m, sp);
		assertTrue(text(m, R.id.textView_PointDescription), text(m, R.id.textView_PointDescription).startsWith("Shops(5)"));
		assertEquals("[Bakery, Pharmacy, Post office, Fountain, Bench]", XmlPullParsing.Point_Titles.toString());
		sp = points(m, R.string.pt_import_tile);
		pl = next(sp, PointLocationActivity.class);
		PointFilterActivity pf = next(pl, PointFilterActivity.class);
		type(pf, R.id.editText_pointfilter, "chapel");
		pf.findViewById(R.id.button_pointfilter_ok).performClick();
		back(pl, pf);
		idle(500);
		SearchListActivity sl = next(pl, SearchListActivity.class);
		click(list(sl), "Chapel");
		back(pl, sl);
		back(sp, pl);
		back(m, sp);
		assertEquals("[Bakery, Pharmacy, Post office, Fountain, Bench, Chapel]", XmlPullParsing.Point_Titles.toString());
	}

	/** Points menu and one of its items. */
	private SelectPointActivity points(MainActivity m, int item) {
		menu(m, 1);
		SelectPointActivity s = next(m, SelectPointActivity.class);
		click(list(s), s.getString(item));
		return s;
	}

	// ---- J42 filter and searches

	@Test
	public void filterKeepsPointsMatchingTitleAndDescriptionAndNameSearchNarrowsRoutes() throws Exception {
		route("Market", false, "pt;Fountain;50.1253;14.4258;Old well;;;\n");
		MainActivity m = main("Shops", false, SHOPS);
		filter(m, "A", "LATE");
		assertTrue(text(m, R.id.textView_PointDescription), text(m, R.id.textView_PointDescription).startsWith("Shops(1)"));
		SelectPointActivity sp = points(m, R.string.app_edit);
		NearestListActivity nl = next(sp, NearestListActivity.class);
		assertTrue(rows(list(nl)), rows(list(nl)).matches("Pharmacy[^|]*\\| "));
		// route list: name search (mode 2)
		menu(m, 0);
		OpenRouteActivity or = next(m, OpenRouteActivity.class);
		SelectPointActivity sp9 = next(or, SelectPointActivity.class);
		click(list(sp9), sp9.getString(R.string.route_open));
		back(or, sp9);
		assertEquals(2, or.getListAdapter().getCount());
		menu(or, 0);
		PointFilterActivity pf = next(or, PointFilterActivity.class);
		type(pf, R.id.editText_pointfilter, "MAR");
		pf.findViewById(R.id.button_pointfilter_ok).performClick();
		back(or, pf);
		assertEquals(1, or.getListAdapter().getCount());
		assertEquals("Market", String.valueOf(or.getListAdapter().getItem(0)));
	}

	// ---- J43 nearest list

	@Test
	public void nearestListSortsSearchesRefreshesDeletesCopiesAndSelects() throws Exception {
		File db = route("Favourites", true, "pt;Home;50.1300;14.4300;;;;\n");
		MainActivity m = main("Shops", false, "pt;Post office;50.1250;14.4290;Stamps;;;\npt;Bakery;50.1250;14.4250;Fresh bread;;;\npt;Pharmacy;50.1270;14.4250;Open late;;;\n");
		fix(50.1262, 14.4251, 1.2f, 0);
		idle(1200);
		m.findViewById(R.id.imagebutton_selpoint).performClick();
		NearestListActivity nl = next(m, NearestListActivity.class);
		menu(nl, 2);
		assertTrue(rows(list(nl)), rows(list(nl)).matches("(?s)Bakery.*Pharmacy.*Post office.*"));
		menu(nl, 1);
		assertTrue(rows(list(nl)), rows(list(nl)).matches("(?s)Pharmacy.*Bakery.*Post office.*"));
		menu(nl, 3);
		fix(50.1256, 14.4270, 1.2f, 0);
		idle(1100);
		fix(50.1251, 14.4286, 1.2f, 0);
		idle(2500);
		assertTrue(rows(list(nl)), rows(list(nl)).startsWith("Post office"));
		assertTrue(spoken().toString(), spoken().get(spoken().size() - 1).startsWith("Post office"));
		menu(nl, 3);
		menu(nl, 0);
		PointFilterActivity pf = next(nl, PointFilterActivity.class);
		type(pf, R.id.editText_pointfilter, "PHARM");
		pf.findViewById(R.id.button_pointfilter_ok).performClick();
		back(nl, pf);
		assertTrue(rows(list(nl)), rows(list(nl)).matches("Pharmacy[^|]*\\| "));
		context(nl, 0, R.string.pt_copy_db);
		DataListActivity dl = next(nl, DataListActivity.class);
		dl.getListView().performItemClick(null, 0, 0);
		back(nl, dl);
		idle(500);
		assertTrue(read(new File(db, "route.dat")), read(new File(db, "route.dat")).endsWith("pt;Pharmacy;50.127;14.425;\n"));
		context(nl, 0, R.string.editpoint_menu_delpoint);
		yes();
		assertEquals("", rows(list(nl)));
		menu(nl, 0);
		pf = next(nl, PointFilterActivity.class);
		type(pf, R.id.editText_pointfilter, "");
		pf.findViewById(R.id.button_pointfilter_ok).performClick();
		back(nl, pf);
		click(list(nl), "Bakery");
		back(m, nl);
		idle(300);
		assertEquals("Bakery", text(m, R.id.textView_Location).split(",")[0]);
	}

	/** Long press on a row and a command of the context screen it opens. */
	private void context(Activity a, int row, int command) {
		longClick(list(a), row);
		SelectPointActivity c = next(a, SelectPointActivity.class);
		click(list(c), c.getString(command));
		back(a, c);
	}

	// ---- J44 Places

	@Test
	@ConscryptMode(ConscryptMode.Mode.OFF)
	public void placesAreFoundCopiedToDatabaseAndAddedToRoute() throws Exception {
		File db = route("Favourites", true, "pt;Home;50.1300;14.4300;;;;\n");
		MainActivity m = main("Shops", false, SHOPS);
		fix(50.1251, 14.4252);
		idle(1200);
		SelectPointActivity sp = points(m, R.string.app_google_places);
		GooglePOIActivity gp = next(sp, GooglePOIActivity.class);
		click(list(gp), gp.getString(R.string.poi_category));
		click(list(gp), gp.getString(R.string.osm_amenity_fastfood));
		click(list(gp), gp.getString(R.string.app_ok));
		for (int i = 0; i < 100 && ShadowDialog.getLatestDialog().isShowing(); i++)
			idle(200);
		SearchListActivity sl = next(gp, SearchListActivity.class);
		assertTrue(rows(list(sl)), rows(list(sl)).startsWith("Golden Lion"));
		longClick(list(sl), 1);
		SelectPointActivity c = next(sl, SelectPointActivity.class);
		String second = String.valueOf(list(sl).getAdapter().getItem(1)).split(",")[0];
		click(list(c), c.getString(R.string.pt_copy_db));
		back(sl, c);
		DataListActivity dl = next(sl, DataListActivity.class);
		dl.getListView().performItemClick(null, 0, 0);
		back(sl, dl);
		idle(500);
		assertTrue(read(new File(db, "route.dat")), read(new File(db, "route.dat")).contains("pt;" + second + ";"));
		click(list(sl), "Golden Lion");
		back(gp, sl);
		back(sp, gp);
		back(m, sp);
		idle(1500);
		assertEquals("[Bakery, Pharmacy, Post office, Golden Lion]", XmlPullParsing.Point_Titles.toString());
	}

	// ---- J46 compass views

	@Test
	public void compassViewIsSpokenPlayedAddedRenamedAndDeleted() throws Exception {
		List<DataSource> played = new ArrayList<>();
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			played.add(ds);
			return new ShadowMediaPlayer.MediaInfo(3000, 0);
		});
		File folder = route("Castle", false, "pt;Castle gate;50.1250;14.4250;;;;\nview;Tower;90;tower;\n");
		Files.write(new File(folder, "tower.3gp").toPath(), new byte[] { 1 });
		MainActivity m = start().get();
		idle(300);
		PointEditActivity pe = edit(m, "Castle gate");
		pe.findViewById(R.id.imageButton_View).performClick();
		CompassActivity ca = next(pe, CompassActivity.class);
		sensor(Sensor.TYPE_ORIENTATION, 91, 0, 0);
		idle(0);
		assertEquals("Tower", spoken().get(spoken().size() - 1));
		ca.findViewById(R.id.mycompassview).performClick();
		assertEquals("[" + DataSource.toDataSource(new File(folder, "tower.3gp").getPath()) + "]", played.toString());
		menu(ca, 1);
		CompassEditActivity ce = next(ca, CompassEditActivity.class);
		type(ce, R.id.editText_EditViewName, "Bridge");
		ce.findViewById(R.id.button_EditViewSave).performClick();
		back(ca, ce);
		assertEquals("[Tower, Bridge] [90, 91]", XmlPullParsing.arrayOfViewNames.get(0) + " " + XmlPullParsing.arrayOfViewValues.get(0));
		menu(ca, 0);
		ListView views = (ListView) ca.findViewById(R.id.mainListView);
		click(views, "Tower");
		ce = next(ca, CompassEditActivity.class);
		type(ce, R.id.editText_EditViewName, "Old tower");
		ce.findViewById(R.id.button_EditViewSave).performClick();
		back(ca, ce);
		menu(ca, 0);
		click(views, "Bridge");
		ce = next(ca, CompassEditActivity.class);
		ce.findViewById(R.id.button_EditViewDelete).performClick();
		yes();
		back(ca, ce);
		assertEquals("[Old tower] [90]", XmlPullParsing.arrayOfViewNames.get(0) + " " + XmlPullParsing.arrayOfViewValues.get(0));
	}

	// ---- J47 TextInfo

	@Test
	public void recordingPlaysInAudioPlayerAndRouteReportIsRead() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		File folder = route("Shops", false, "pt;Bakery;50.1250;14.4250;Fresh bread;;intro;\n");
		File intro = new File(folder, "intro.3gp");
		Files.write(intro.toPath(), new byte[] { 1 });
		Files.write(new File(folder, "route.txt").toPath(), "Walked 2 km. Took 30 minutes.\n".getBytes("UTF-8"));
		MainActivity m = start().get();
		idle(300);
		m.findViewById(R.id.imagebutton_selpoint).performClick();
		NearestListActivity nl = next(m, NearestListActivity.class);
		context(nl, 0, R.string.selpoint_record);
		TextInfo ti = next(nl, TextInfo.class);
		assertTrue(text(ti, R.id.Message), text(ti, R.id.Message).endsWith("0:03\n" + intro.getPath()));
		ti.findViewById(R.id.imageButton_Read).performClick();
		assertEquals(R.drawable.start, shadowOf(((ImageButton) ti.findViewById(R.id.imageButton_Read)).getDrawable()).getCreatedFromResId());
		ti.findViewById(R.id.imageButton_Next).performClick();
		assertTrue(ti.isFinishing());
		back(nl);
		back(m, nl);
		menu(m, 0);
		OpenRouteActivity or = next(m, OpenRouteActivity.class);
		SelectPointActivity sp9 = next(or, SelectPointActivity.class);
		click(list(sp9), sp9.getString(R.string.app_route_saved_stat));
		back(or, sp9);
		ti = next(or, TextInfo.class);
		// the speech engine reports that it is ready
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		idle(1500);
		assertTrue(spoken().toString(), spoken().get(0).startsWith("Walked 2 km. Took 30 minutes."));
	}

	// ---- rules: sort orders and the filter

	@Test
	public void sortOrdersIgnoreCaseAndAccentsAndKeepEqualDistancesInListOrder() {
		NearestList.Clear();
		NearestList.AddPoint("école", 0, 30);
		NearestList.AddPoint("Bank", 1, 10);
		NearestList.AddPoint("apple", 2, 30);
		NearestList.AddPoint("Zoo", 3, 10);
		NearestList.SortAlph();
		assertEquals("[2, 1, 0, 3]", order());
		NearestList.SortDistance();
		assertEquals("[1, 3, 2, 0]", order());
	}

	private static String order() {
		List<Integer> o = new ArrayList<>();
		for (int i = 0; i < NearestList.GetSize(); i++)
			o.add(NearestList.GetIndex(i));
		return o.toString();
	}

	@Test
	public void filterOnTitleAloneAndThenEmptyFilterEnablesAllPointsAgain() throws Exception {
		MainActivity m = main("Shops", false, SHOPS);
		filter(m, "o", "");
		assertTrue(text(m, R.id.textView_PointDescription), text(m, R.id.textView_PointDescription).startsWith("Shops(1)"));
		filter(m, "", "");
		assertTrue(text(m, R.id.textView_PointDescription), text(m, R.id.textView_PointDescription).startsWith("Shops(3)"));
	}

	private void filter(MainActivity m, String title, String desc) {
		SelectPointActivity sp = points(m, R.string.main_menu_filter);
		PointFilterActivity pf = next(sp, PointFilterActivity.class);
		type(pf, R.id.editText_pointfilter, title);
		type(pf, R.id.editText_descriptionfilter, desc);
		pf.findViewById(R.id.button_pointfilter_ok).performClick();
		back(sp, pf);
		back(m, sp);
	}
}
