package de.telnono.android.nav;

import static de.telnono.android.nav.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import cz.vallenix.dotwalkerpro.R;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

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

	/** The activity `from` started last, built from its intent. */
	@SuppressWarnings("unchecked")
	private <T extends Activity> T next(Activity from, Class<T> cls) {
		IntentForResult ifr = shadowOf(from).peekNextStartedActivityForResult();
		Intent i = ifr != null ? ifr.intent : shadowOf(from).peekNextStartedActivity();
		assertNotNull("nothing started from " + from.getClass().getSimpleName(), i);
		assertEquals(cls.getName(), i.getComponent().getClassName());
		T a = Robolectric.buildActivity(cls, i).setup().get();
		idle(0);
		return a;
	}

	/** Hands the finished child's result to the parent that started it. */
	private void back(Activity parent, Activity child) {
		IntentForResult ifr = shadowOf(parent).getNextStartedActivityForResult();
		assertTrue(child.getClass().getSimpleName() + " did not finish", child.isFinishing());
		shadowOf(parent).receiveResult(ifr.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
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
		((EditText) pe.findViewById(R.id.editText_Point)).setText("Bus stop");
		((EditText) pe.findViewById(R.id.editText_PointDes)).setText("Line 5");
		pe.findViewById(R.id.buttonNewPointOK).performClick();
		back(m, pe);
		idle(500);
		String dat = read(new File(storage(), "DotWalker/Shops/route.dat"));
		assertTrue(dat, dat.contains("pt;Bus stop;50.1262;14.4251;Line 5;"));
		assertTrue(text(m, R.id.textView_PointDescription), text(m, R.id.textView_PointDescription).startsWith("Shops(4)"));
	}
}
