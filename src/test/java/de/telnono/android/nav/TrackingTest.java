/*
 * Drives the app's location-sharing, messaging and help screens under Robolectric through the
 * shared AppHost helpers, checking shown rows, toasts, spoken text and static state in Settings
 * and XmlPullParsing. Most tests first seed accounts, watch requests, locations or messages by
 * calling share with a request path, then sign in through the tracking screen with signIn or
 * signedIn. Those helpers keep a fixed order: registration row and its form first, then account
 * row and its form. Timed idle calls give polling and server round trips time to finish before
 * each assertion. The last test feeds reply XML straight to the parsers to check how attributes
 * are mapped by position.
 */
package de.telnono.android.nav;

import static de.telnono.android.nav.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.vallenix.dotwalkerpro.R;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
	/**
	 * Reuses the map tests' route data, so the signed-in fixture starts on the same route.
	 */
	static final String SHOPS = MapTest.SHOPS;

	/** Fills the form, sends it and waits for the share server's answer. */
	static void send(Activity opener, String... values) {
		form(opener, values);
		// This fixed 1500 ms is the only wait, so a slower reply leaves toast and rows unchanged
		// when the caller asserts.
		idle(1500);
	}

	@Test
	public void registerThenSignInShowsTrackingOptions() throws Exception {
		MainActivity a = start().get();
		SelectPointActivity sp = menu(a, 3, SelectPointActivity.class);
		// Before sign-in only the two account rows are listed; the same check after registering
		// shows that registration alone does not sign in.
		assertEquals("[Registration, Account]", rows(sp).toString());
		click(sp, 0); // registration
		send(sp, "anna@brookfield.test", "Anna", "secret");
		assertEquals("Registration successful", toast());
		assertEquals("[Registration, Account]", rows(sp).toString());
		click(sp, 1); // account
		send(sp, "anna@brookfield.test", "secret");
		assertEquals("Signed in", toast());
		// After sign-in the list grows to seven rows and the e-mail used is kept in
		// Settings.LoginName.
		assertEquals("[Watched person, Announce watched person: No, Share my location: No, Ask to watch a person, Messages, New message, Account]", rows(sp).toString());
		assertEquals("anna@brookfield.test", Settings.LoginName);
	}

	static String now() {
		// The time is URL-encoded because its space and colons would otherwise break the t= query
		// parameter of the share requests.
		return java.net.URLEncoder.encode(new java.text.SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new java.util.Date()));
	}

	/** Registers and signs in through the tracking screen; returns it showing the options. */
	static SelectPointActivity signIn(MainActivity a, String email, String name, String pass) {
		SelectPointActivity sp = menu(a, 3, SelectPointActivity.class);
		// Registration comes first so the account exists when row 1 signs in; that second form
		// takes only e-mail and password.
		click(sp, 0);
		send(sp, email, name, pass);
		click(sp, 1);
		send(sp, email, pass);
		return sp;
	}

	/** The app on a route (no map tiles at the first fix) at the square, signed in. */
	static SelectPointActivity signedIn(String email, String name, String pass) throws Exception {
		MainActivity a = startOn("Shops", false, SHOPS);
		// The square fix is in place before sign-in, so later sharing reports exactly lat 50.125,
		// lng 14.425.
		fix(50.1250, 14.4250);
		idle(1500);
		return signIn(a, email, name, pass);
	}

	@Test
	public void chosenPeerIsAnnouncedWithAddressAndCanBeNavigatedTo() throws Exception {
		// The peer gets an account and a position directly on the server before the watcher signs
		// in, so the watched-person list has a located entry.
		share("register.php?email=bob@brookfield.test&name=Bob&pass=b1&lang=en");
		share("updateloc.php?u=bob@brookfield.test&p=b1&loc=50.1262,14.4231&t=" + now());
		SelectPointActivity sp = signedIn("cecil@brookfield.test", "Cecil", "c1");
		click(sp, "Ask to watch");
		send(sp, "bob@brookfield.test");
		assertEquals("You can now watch Bob", toast());
		click(sp, "Watched person");
		idle(1500);
		assertEquals("[Bob]", rows(sp).toString());
		click(sp, 0);
		idle(2500);
		// 190 m follows from the square fix 50.1250,14.4250 to 50.1262,14.4231: about 133 m north
		// and 136 m west, and the root of their squares is 190.
		assertEquals("Mill Street 4, 180 00 Brookfield\n Distance:190 m,\n", lastSpoken());
		assertEquals("Bob\nMill Street 4, 180 00 Brookfield\n Distance:190 m,\n", rows(sp).get(0));

		click(sp, "Announce watched person");
		share("updateloc.php?u=bob@brookfield.test&p=b1&loc=50.1286,14.4266&t=" + now()); // Bob walks on
		// Waits long enough for the app to poll again after the peer's new position is stored.
		idle(7000);
		// 416 m: 50.1286,14.4266 lies about 400 m north and 114 m east of the square. The
		// announced text has a space before the newline, unlike the row shown earlier.
		assertTrue(mainSpoken().toString(), mainSpoken().contains("Park Avenue 5, 180 00 Brookfield \n Distance:416 m,\n"));

		click(sp, "Navigate");
		RouterActivity r = next(sp, RouterActivity.class);
		click(r, 3); // find route
		idle(3000);
		back(r);
		assertEquals(17, shadowOf(sp).getResultCode());
		back(sp);
		idle(3000);
		// After navigating, the route is named after the peer and ends at his latest latitude
		// 50.1286, not the earlier 50.1262.
		assertEquals("Bob", XmlPullParsing.CurrentRoute);
		assertEquals("Bob", XmlPullParsing.Point_Titles.get(XmlPullParsing.GetSize() - 1));
		assertEquals(50.1286, XmlPullParsing.GetLat(XmlPullParsing.GetSize() - 1), 1e-4);
	}

	@Test
	public void sharedLocationReachesWatcherEverySixSeconds() throws Exception {
		SelectPointActivity sp = signedIn("dora@brookfield.test", "Dora", "d1");
		share("register.php?email=eve@brookfield.test&name=Eve&pass=e1&lang=en");
		// The watch request names the signed-in user in c=, so the second account may read her
		// location.
		share("requestforwatch.php?u=eve@brookfield.test&p=e1&c=dora@brookfield.test&lang=en");
		click(sp, "Share my location");
		assertEquals("Share my location: Yes", lastSpoken());
		assertTrue(rows(sp).contains("Share my location: Yes"));
		// 7000 ms covers one six-second upload.
		idle(7000);
		String seen = share("requestloc.php?u=eve@brookfield.test&p=e1");
		// The date is matched only by its dd.MM.yyyy HH:mm:ss shape, so the test does not depend
		// on the clock.
		assertTrue(seen, seen.matches(".*name=\"dora@brookfield.test\" date=\"\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d\".*"));
		assertTrue(seen, seen.contains("lat=\"50.125\" lng=\"14.425\""));
		// A new fix must appear in the next upload, proving each upload reads the current
		// position.
		fix(50.1262, 14.4231);
		idle(7000);
		seen = share("requestloc.php?u=eve@brookfield.test&p=e1");
		assertTrue(seen, seen.contains("lat=\"50.1262\" lng=\"14.4231\""));
	}

	@Test
	public void incomingMessageIsSpokenAndAnsweredAndContactGetsNewMessage() throws Exception {
		SelectPointActivity sp = signedIn("frank@brookfield.test", "Frank", "f1");
		share("register.php?email=gina@brookfield.test&name=Gina&pass=g1&lang=en");
		share("requestforwatch.php?u=gina@brookfield.test&p=g1&c=frank@brookfield.test&lang=en");
		// The message is queued before sharing starts, so it can only reach the app through the
		// location updates.
		share("send_message_tracker.php?u=gina@brookfield.test&p=g1&to=frank@brookfield.test&mess=Meet+at+the+bakery");
		click(sp, "Share my location"); // the inbox comes with each location update
		idle(8000);
		assertTrue(mainSpoken().toString(), mainSpoken().contains("Meet at the bakery"));

		click(sp, "Messages");
		assertEquals("Messages (1)", sp.getTitle());
		assertEquals("[Meet at the bakery]", rows(sp).toString());
		click(sp, 0);
		send(sp, "On my way");
		assertEquals("Message sent", toast());
		String inbox = share("inbox.php?u=gina@brookfield.test&p=g1");
		assertTrue(inbox, inbox.contains("<inbox message=\"On my way\" from=\"frank@brookfield.test\" name=\"Frank\"/>"));

		// Leaves the reply form so the option rows, including New message, are listed again.
		backKey(sp);
		click(sp, "New message");
		idle(1500);
		// The only contact is the account that asked to watch this user.
		assertEquals("[Gina]", rows(sp).toString());
		click(sp, 0);
		send(sp, "Bring bread");
		assertEquals("Message sent", toast());
		inbox = share("inbox.php?u=gina@brookfield.test&p=g1");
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
		MainActivity a = start().get();
		SelectPointActivity sp = menu(a, 5, SelectPointActivity.class);
		assertEquals("[Help, Web]", rows(sp).toString());
		click(sp, 0); // internal help
		// Leaving the chooser hands the choice back to MainActivity, which is the one that then
		// opens the help screen.
		back(sp);
		AboutActivity help = next(a, AboutActivity.class);
		assertEquals("Help", help.getTitle());
		List<String> text = lines(help);
		assertEquals("Help.", text.get(0));
		assertEquals("Voice command", text.get(2));
		assertTrue(text.toString(), text.contains("map tiles on / tiles on / show map tiles: use map tiles around you"));

		sp = menu(a, 5, SelectPointActivity.class);
		click(sp, 1); // web help, pages from the share server
		back(sp);
		WebHelpActivity web = next(a, WebHelpActivity.class);
		idle(1500);
		// The three web topics come from the share server, hence the wait above.
		assertEquals(3, rows(web).size());
		assertEquals("Sharing your location", rows(web).get(2));
		click(web, 2);
		idle(1500);
		AboutActivity topic = next(web, AboutActivity.class);
		assertEquals("Sharing your location", topic.getTitle());
		assertTrue(lines(topic).get(0), lines(topic).get(0).startsWith("Register an account, log in, and ask a friend"));

		shadowOf(a).clickMenuItem(6); // about
		assertEquals("Walking Navigator\nVersion 1.0\nA talking navigation aid for walking.", dialogText());
	}

	@Test
	public void shareRepliesAreReadByAttributePosition() {
		// Peer attributes map by position: a name, b date, c latitude, d longitude, e full name;
		// the empty second peer yields 0.0 and an empty name.
		XmlPullParsing.ParsePeers("<reply><result s=\"peer ok\"/><Peer a=\"bob@x\" b=\"01.02.2030 10:00:00\" c=\"50.5\" d=\"14.25\" e=\"Bob B\"/>"
			+ "<Peer a=\"al@x\" b=\"\" c=\"\" d=\"\" e=\"\"/></reply>");
		assertEquals("peer ok", XmlPullParsing.CloudStatus);
		assertEquals("[bob@x, al@x]", XmlPullParsing.Peer_Name.toString());
		assertEquals("[Bob B, ]", XmlPullParsing.Peer_FullName.toString());
		assertEquals("[50.5, 0.0]", XmlPullParsing.Peer_Lat.toString());
		assertEquals("[14.25, 0.0]", XmlPullParsing.Peer_Lng.toString());
		assertEquals("01.02.2030 10:00:00", XmlPullParsing.Peer_Date.get(0));
		// Replies without Peer elements empty the peer lists, while inbox messages collect across
		// calls: Hi, Come, then Later. Message and MessageFrom hold only the last entry.
		XmlPullParsing.ParsePeers("<reply><result s=\"updated\"/><inbox m=\"Hi\" f=\"bob@x\" n=\"Bob B\"/><inbox m=\"Come\" f=\"al@x\" n=\"Al\"/></reply>");
		XmlPullParsing.ParsePeers("<reply><result s=\"updated\"/><inbox m=\"Later\" f=\"bob@x\" n=\"Bob B\"/></reply>");
		assertEquals("updated", XmlPullParsing.CloudStatus);
		assertEquals(0, XmlPullParsing.Peer_Name.size());
		assertEquals("[Hi, Come, Later]", XmlPullParsing.Inbox_Message.toString());
		assertEquals("Later", XmlPullParsing.Message);
		assertEquals("bob@x", XmlPullParsing.MessageFrom);
		// Contacts map a to address and b to name, and a result element after the peers still sets
		// CloudStatus.
		XmlPullParsing.ParseContacts("<reply><Peer a=\"bob@x\" b=\"Bob B\"/><result s=\"peer ok\"/></reply>");
		assertEquals("[bob@x]", XmlPullParsing.Contact_Address.toString());
		assertEquals("[Bob B]", XmlPullParsing.Contact_Name.toString());
		assertEquals("peer ok", XmlPullParsing.CloudStatus);
	}

	@Test
	public void wrongPasswordClearsLoginAndSecondRegistrationIsRefused() throws Exception {
		MainActivity a = start().get();
		SelectPointActivity sp = signIn(a, "hana@brookfield.test", "Hana", "h1");
		click(sp, "Account");
		send(sp, "hana@brookfield.test", "wrong");
		// A failed sign-in clears both stored login fields and the list falls back to the two
		// account rows.
		assertEquals("Wrong name or password", toast());
		assertEquals("", Settings.LoginName);
		assertEquals("", Settings.LoginPassword);
		assertEquals("[Registration, Account]", rows(sp).toString());
		click(sp, 0);
		send(sp, "hana@brookfield.test", "Hana", "h2");
		// The toast holds the app's prefix followed by the server's own message, which begins with
		// the same words.
		assertEquals("Registration failed: Registration failed: account exists or e-mail missing", toast());
	}

	@Test
	public void passwordWithAmpersandAndSpaceWorksForSharingAndMessages() throws Exception {
		// A password with an ampersand and a space only works if each request encodes it; the
		// sharing and message checks below depend on that.
		SelectPointActivity sp = signedIn("ivan@brookfield.test", "Ivan", "p&q 1");
		assertEquals("Signed in", toast());
		share("register.php?email=jana@brookfield.test&name=Jana&pass=j1&lang=en");
		share("requestforwatch.php?u=jana@brookfield.test&p=j1&c=ivan@brookfield.test&lang=en");
		click(sp, "Share my location");
		idle(7000);
		String seen = share("requestloc.php?u=jana@brookfield.test&p=j1");
		assertTrue(seen, seen.contains("lat=\"50.125\" lng=\"14.425\""));
		click(sp, "New message");
		idle(1500);
		click(sp, 0);
		send(sp, "Hello");
		assertEquals("Message sent", toast());
	}
}
