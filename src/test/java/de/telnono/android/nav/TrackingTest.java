package de.telnono.android.nav;

import static de.telnono.android.nav.AppHost.*;
import static de.telnono.android.nav.MapTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.speech.tts.TextToSpeech;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cz.vallenix.dotwalkerpro.R;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
	static final String SHOPS = MapTest.SHOPS;

	/** The app's data start empty, as in a new process (Robolectric keeps static fields between tests). */
	@Before
	public void emptyData() {
		XmlPullParsing.CloseRoute();
		XmlPullParsing.Busy = false;
		Settings.MapTiles = false;
		XmlPullParsing.Inbox_Message.clear();
		XmlPullParsing.Inbox_From.clear();
		XmlPullParsing.Inbox_FromName.clear();
	}

	@After
	public void close() {
		closeApp();
	}

	static String toast() {
		return ((TextView) ((LinearLayout) ShadowToast.getLatestToast().getView()).getChildAt(0)).getText().toString();
	}

	static List<String> rows(Activity sp) {
		ListView l = (ListView) sp.findViewById(R.id.SelectListView);
		List<String> r = new ArrayList<String>();
		for (int i = 0; i < l.getCount(); i++)
			r.add(String.valueOf(l.getAdapter().getItem(i)));
		return r;
	}

	/** Fills the form's fields (ids 11, 14, 17 in order), presses OK and hands the result to the screen that opened it. */
	static void form(Activity opener, String... values) {
		NewRouteActivity f = next(opener, NewRouteActivity.class);
		int[] ids = { 11, 14, 17 };
		for (int i = 0; i < values.length; i++)
			((EditText) f.findViewById(ids[i])).setText(values[i]);
		f.findViewById(20).performClick();
		shadowOf(opener).receiveResult(f.getIntent(), shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
		idle(1500);
	}

	@Test
	public void registerThenSignInShowsTrackingOptions() throws Exception {
		MainActivity a = app();
		SelectPointActivity sp = menu(a, 3, SelectPointActivity.class);
		assertEquals("[Registration, Account]", rows(sp).toString());
		row(sp, 0); // registration
		form(sp, "anna@brookfield.test", "Anna", "secret");
		assertEquals("Registration successful", toast());
		assertEquals("[Registration, Account]", rows(sp).toString());
		row(sp, 1); // account
		form(sp, "anna@brookfield.test", "secret");
		assertEquals("Signed in", toast());
		assertEquals("[Watched person, Announce watched person: No, Share my location: No, Ask to watch a person, Messages, New message, Account]", rows(sp).toString());
		assertEquals("anna@brookfield.test", Settings.LoginName);
	}

	/** Another user's device talks to the share server. */
	static String peer(String call) throws Exception {
		try (java.io.InputStream in = new java.net.URL(Settings.ShareURL + call).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	static String now() {
		return java.net.URLEncoder.encode(new java.text.SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new java.util.Date()));
	}

	/** Registers and signs in through the tracking screen; returns it showing the options. */
	static SelectPointActivity signIn(MainActivity a, String email, String name, String pass) {
		SelectPointActivity sp = menu(a, 3, SelectPointActivity.class);
		row(sp, 0);
		form(sp, email, name, pass);
		row(sp, 1);
		form(sp, email, pass);
		return sp;
	}

	static int rowOf(Activity sp, String start) {
		List<String> r = rows(sp);
		for (int i = 0; i < r.size(); i++)
			if (r.get(i).startsWith(start))
				return i;
		throw new AssertionError(start + " not in " + r);
	}

	@Test
	public void chosenPeerIsAnnouncedWithAddressAndCanBeNavigatedTo() throws Exception {
		route("Shops", false, SHOPS); // a route open: no map tiles at the first fix
		MainActivity a = app();
		TextToSpeech mainTts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		fix(50.1250, 14.4250);
		idle(1500);
		peer("register.php?email=bob@brookfield.test&name=Bob&pass=b1&lang=en");
		peer("updateloc.php?u=bob@brookfield.test&p=b1&loc=50.1262,14.4231&t=" + now());
		SelectPointActivity sp = signIn(a, "cecil@brookfield.test", "Cecil", "c1");
		row(sp, rowOf(sp, "Ask to watch"));
		form(sp, "bob@brookfield.test");
		assertEquals("You can now watch Bob", toast());
		row(sp, rowOf(sp, "Watched person"));
		idle(1500);
		assertEquals("[Bob]", rows(sp).toString());
		row(sp, 0);
		idle(2500);
		assertEquals("Mill Street 4, 180 00 Brookfield\n Distance:190 m,\n", lastSpoken());
		assertEquals("Bob\nMill Street 4, 180 00 Brookfield\n Distance:190 m,\n", rows(sp).get(0));

		row(sp, rowOf(sp, "Announce watched person"));
		peer("updateloc.php?u=bob@brookfield.test&p=b1&loc=50.1286,14.4266&t=" + now()); // Bob walks on
		idle(7000);
		assertTrue(shadowOf(mainTts).getSpokenTextList().toString(), shadowOf(mainTts).getSpokenTextList().contains("Park Avenue 5, 180 00 Brookfield \n Distance:416 m,\n"));

		row(sp, rowOf(sp, "Navigate"));
		RouterActivity r = next(sp, RouterActivity.class);
		row(r, 3); // find route
		idle(3000);
		shadowOf(sp).receiveResult(r.getIntent(), shadowOf(r).getResultCode(), shadowOf(r).getResultIntent());
		assertEquals(17, shadowOf(sp).getResultCode());
		back(a, sp);
		idle(3000);
		assertEquals("Bob", XmlPullParsing.CurrentRoute);
		assertEquals("Bob", XmlPullParsing.Point_Titles.get(XmlPullParsing.GetSize() - 1));
		assertEquals(50.1286, XmlPullParsing.GetLat(XmlPullParsing.GetSize() - 1), 1e-4);
	}

	@Test
	public void sharedLocationReachesWatcherEverySixSeconds() throws Exception {
		route("Shops", false, SHOPS); // a route open: no map tiles at the first fix
		MainActivity a = app();
		fix(50.1250, 14.4250);
		idle(1500);
		SelectPointActivity sp = signIn(a, "dora@brookfield.test", "Dora", "d1");
		peer("register.php?email=eve@brookfield.test&name=Eve&pass=e1&lang=en");
		peer("requestforwatch.php?u=eve@brookfield.test&p=e1&c=dora@brookfield.test&lang=en");
		row(sp, rowOf(sp, "Share my location"));
		assertEquals("Share my location: Yes", lastSpoken());
		assertTrue(rows(sp).contains("Share my location: Yes"));
		idle(7000);
		String seen = peer("requestloc.php?u=eve@brookfield.test&p=e1");
		assertTrue(seen, seen.matches(".*name=\"dora@brookfield.test\" date=\"\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d\".*"));
		assertTrue(seen, seen.contains("lat=\"50.125\" lng=\"14.425\""));
		fix(50.1262, 14.4231);
		idle(7000);
		seen = peer("requestloc.php?u=eve@brookfield.test&p=e1");
		assertTrue(seen, seen.contains("lat=\"50.1262\" lng=\"14.4231\""));
	}

	@Test
	public void incomingMessageIsSpokenAndAnsweredAndContactGetsNewMessage() throws Exception {
		route("Shops", false, SHOPS); // a route open: no map tiles at the first fix
		MainActivity a = app();
		TextToSpeech mainTts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		fix(50.1250, 14.4250);
		idle(1500);
		SelectPointActivity sp = signIn(a, "frank@brookfield.test", "Frank", "f1");
		peer("register.php?email=gina@brookfield.test&name=Gina&pass=g1&lang=en");
		peer("requestforwatch.php?u=gina@brookfield.test&p=g1&c=frank@brookfield.test&lang=en");
		peer("send_message_tracker.php?u=gina@brookfield.test&p=g1&to=frank@brookfield.test&mess=Meet+at+the+bakery");
		row(sp, rowOf(sp, "Share my location")); // the inbox comes with each location update
		idle(8000);
		assertTrue(shadowOf(mainTts).getSpokenTextList().toString(), shadowOf(mainTts).getSpokenTextList().contains("Meet at the bakery"));

		row(sp, rowOf(sp, "Messages"));
		assertEquals("Messages (1)", sp.getTitle());
		assertEquals("[Meet at the bakery]", rows(sp).toString());
		row(sp, 0);
		form(sp, "On my way");
		assertEquals("Message sent", toast());
		String inbox = peer("inbox.php?u=gina@brookfield.test&p=g1");
		assertTrue(inbox, inbox.contains("<inbox message=\"On my way\" from=\"frank@brookfield.test\" name=\"Frank\"/>"));

		backKey(sp);
		row(sp, rowOf(sp, "New message"));
		idle(1500);
		assertEquals("[Gina]", rows(sp).toString());
		row(sp, 0);
		form(sp, "Bring bread");
		assertEquals("Message sent", toast());
		inbox = peer("inbox.php?u=gina@brookfield.test&p=g1");
		assertTrue(inbox, inbox.contains("<inbox message=\"Bring bread\" from=\"frank@brookfield.test\""));
	}

	/** The lines AboutActivity shows. */
	static List<String> lines(AboutActivity about) {
		LinearLayout l = (LinearLayout) about.findViewById(R.id.info);
		List<String> r = new ArrayList<String>();
		for (int i = 0; i < l.getChildCount(); i++)
			r.add(((TextView) l.getChildAt(i)).getText().toString());
		return r;
	}

	@Test
	public void helpShowsInternalTextAndWebTopicsAndAboutNamesTheApp() throws Exception {
		MainActivity a = app();
		SelectPointActivity sp = menu(a, 5, SelectPointActivity.class);
		assertEquals("[Help, Web]", rows(sp).toString());
		row(sp, 0); // internal help
		back(a, sp);
		AboutActivity help = next(a, AboutActivity.class);
		assertEquals("Help", help.getTitle());
		List<String> text = lines(help);
		assertEquals("Help.", text.get(0));
		assertEquals("Voice command", text.get(2));
		assertTrue(text.toString(), text.contains("map tiles on / tiles on / show map tiles: use map tiles around you"));

		sp = menu(a, 5, SelectPointActivity.class);
		row(sp, 1); // web help, pages from the share server
		back(a, sp);
		WebHelpActivity web = next(a, WebHelpActivity.class);
		idle(1500);
		ListView topics = (ListView) web.findViewById(R.id.WebOptListView);
		assertEquals(3, topics.getCount());
		assertEquals("Sharing your location", topics.getAdapter().getItem(2));
		topics.performItemClick(null, 2, 2);
		idle(1500);
		AboutActivity topic = next(web, AboutActivity.class);
		assertEquals("Sharing your location", topic.getTitle());
		assertTrue(lines(topic).get(0), lines(topic).get(0).startsWith("Register an account, log in, and ask a friend"));

		shadowOf(a).clickMenuItem(6); // about
		assertEquals("Walking Navigator\nVersion 1.0\nA talking navigation aid for walking.",
			((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString());
	}

	@Test
	public void shareRepliesAreReadByAttributePosition() {
		XmlPullParsing.ParsePeers("<reply><result s=\"peer ok\"/><Peer a=\"bob@x\" b=\"01.02.2030 10:00:00\" c=\"50.5\" d=\"14.25\" e=\"Bob B\"/>"
			+ "<Peer a=\"al@x\" b=\"\" c=\"\" d=\"\" e=\"\"/></reply>");
		assertEquals("peer ok", XmlPullParsing.CloudStatus);
		assertEquals("[bob@x, al@x]", XmlPullParsing.Peer_Name.toString());
		assertEquals("[Bob B, ]", XmlPullParsing.Peer_FullName.toString());
		assertEquals("[50.5, 0.0]", XmlPullParsing.Peer_Lat.toString());
		assertEquals("[14.25, 0.0]", XmlPullParsing.Peer_Lng.toString());
		assertEquals("01.02.2030 10:00:00", XmlPullParsing.Peer_Date.get(0));
		XmlPullParsing.ParsePeers("<reply><result s=\"updated\"/><inbox m=\"Hi\" f=\"bob@x\" n=\"Bob B\"/><inbox m=\"Come\" f=\"al@x\" n=\"Al\"/></reply>");
		XmlPullParsing.ParsePeers("<reply><result s=\"updated\"/><inbox m=\"Later\" f=\"bob@x\" n=\"Bob B\"/></reply>");
		assertEquals("updated", XmlPullParsing.CloudStatus);
		assertEquals(0, XmlPullParsing.Peer_Name.size());
		assertEquals("[Hi, Come, Later]", XmlPullParsing.Inbox_Message.toString());
		assertEquals("Later", XmlPullParsing.Message);
		assertEquals("bob@x", XmlPullParsing.MessageFrom);
		XmlPullParsing.ParseContacts("<reply><Peer a=\"bob@x\" b=\"Bob B\"/><result s=\"peer ok\"/></reply>");
		assertEquals("[bob@x]", XmlPullParsing.Contact_Address.toString());
		assertEquals("[Bob B]", XmlPullParsing.Contact_Name.toString());
		assertEquals("peer ok", XmlPullParsing.CloudStatus);
	}

	@Test
	public void wrongPasswordClearsLoginAndSecondRegistrationIsRefused() throws Exception {
		MainActivity a = app();
		SelectPointActivity sp = signIn(a, "hana@brookfield.test", "Hana", "h1");
		row(sp, rowOf(sp, "Account"));
		form(sp, "hana@brookfield.test", "wrong");
		assertEquals("Wrong name or password", toast());
		assertEquals("", Settings.LoginName);
		assertEquals("", Settings.LoginPassword);
		assertEquals("[Registration, Account]", rows(sp).toString());
		row(sp, 0);
		form(sp, "hana@brookfield.test", "Hana", "h2");
		assertEquals("Registration failed: Registration failed: account exists or e-mail missing", toast());
	}

	@Test
	public void passwordWithAmpersandAndSpaceWorksForSharingAndMessages() throws Exception {
		route("Shops", false, SHOPS); // a route open: no map tiles at the first fix
		MainActivity a = app();
		fix(50.1250, 14.4250);
		idle(1500);
		SelectPointActivity sp = signIn(a, "ivan@brookfield.test", "Ivan", "p&q 1");
		assertEquals("Signed in", toast());
		peer("register.php?email=jana@brookfield.test&name=Jana&pass=j1&lang=en");
		peer("requestforwatch.php?u=jana@brookfield.test&p=j1&c=ivan@brookfield.test&lang=en");
		row(sp, rowOf(sp, "Share my location"));
		idle(7000);
		String seen = peer("requestloc.php?u=jana@brookfield.test&p=j1");
		assertTrue(seen, seen.contains("lat=\"50.125\" lng=\"14.425\""));
		row(sp, rowOf(sp, "New message"));
		idle(1500);
		row(sp, 0);
		form(sp, "Hello");
		assertEquals("Message sent", toast());
	}
}
