/*
 * Drives the browser's gateway commands end to end through the Phone helper. Each test takes the
 * shared controller from Phone.start and logs in with one of the two gateway users through
 * Phone.login. It then fires menu actions or x: command URLs on the current page and reads the
 * loaded page text or an alert to check the answer. The controller, SettingsStore and cookie flag
 * are shared by every test of the run, so tests that change the saved login options or the cookie
 * flag put them back in finally blocks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Jobs of the gateway commands: logging in (by hand and at the start), Personal, friends, sign-up
 * and password, RSS and Hard Drive, Test Connection, Collection, Upload / Download favorites and
 * Clear Cookie; and the cookies they rest on.
 */
public class GatewayTest
{
	/**
	 * The text of the page once it is loaded, its lines joined without breaks.
	 */
	private static String text(AppHost page) throws Exception
	{
		// Commands start a load and return at once, so reading before the loader ends could see
		// the previous page.
		Phone.loaded(page);
		return Phone.text(page).replace("\n", "");
	}

	private static void assertHas(String text, String part)
	{
		// The whole text is the failure message, so a failed check shows what the page did say.
		assertTrue(text, text.indexOf(part) >= 0);
	}

	/**
	 * Ticks or clears the one-checkbox group with this label on the settings form.
	 */
	private static void tick(Form form, String label, boolean on)
	{
		// Matches by label rather than position, so the form's item order does not matter; a label
		// that matches nothing leaves the form unchanged, and only choice 0 of the group is set.
		for (int i = 0; i < form.size(); i++)
			if (label.equals(form.get(i).getLabel()))
				((ChoiceGroup) form.get(i)).setSelectedIndex(0, on);
	}

	/**
	 * Sets both login options the same way and saves, then waits for the success alert so that the
	 * next step does not run while it is up.
	 */
	private static void saveLoginSettings(BrowserMenuController c, boolean on) throws Exception
	{
		c.handleMenuAction(c.ucwebSettingsMenu, c.currentPage);
		Form form = (Form) Phone.shows(SettingsForm.class);
		tick(form, "Save password", on);
		tick(form, "Log in automatically", on);
		Phone.press(form, "Save");
		assertEquals("Save successfull", Phone.alert());
	}

	@Test
	public void loginFormRefusesAWrongPairAndTheStoredPairLogsInAtTheStart() throws Exception
	{
		BrowserMenuController c = Phone.start();
		// A wrong pair leaves no session, and the refusal comes back as page text.
		assertHas(Phone.login(c, "demo", "nope"), "Login failed: wrong name or password");
		try
		{
			saveLoginSettings(c, true);
			assertHas(Phone.login(c, "ann", "pw"), "Welcome, ann");
			// Clearing the session and reloading the store acts as a fresh start, so
			// restoreSession can only log in again from the saved name and password.
			c.sessionData.clear();
			SettingsStore.load();
			c.restoreSession();
			assertHas(text(c.currentPage), "Welcome, ann");
			// Personal needs a session, so its page proves that the automatic login worked.
			c.handleMenuAction(c.personalMenu, c.currentPage);
			assertHas(text(c.currentPage), "Name: ann");
		}
		finally
		{
			saveLoginSettings(c, false);
		}
	}

	@Test
	public void personalFriendsSignUpAndRetrievePassword() throws Exception
	{
		BrowserMenuController c = Phone.start();
		AppHost page = c.currentPage;
		Phone.login(c, "demo", "demo");
		c.handleMenuAction(c.personalMenu, page);
		assertHas(text(page), "Name: demo");
		// x: addresses are commands that the controller runs itself rather than pages it fetches;
		// each one here answers from the demo session.
		c.handleCommandUrl("x:friend");
		assertHas(text(page), "ann: ");
		c.handleCommandUrl("x:signup_subs");
		assertHas(text(page), "Sign-up is a stand-in");
		c.handleCommandUrl("x:retrieve_password");
		assertHas(text(page), "does not send passwords");
	}

	@Test
	public void testConnectionSavesThePageAndLinkThatRssAndHardDriveShow() throws Exception
	{
		BrowserMenuController c = Phone.start();
		AppHost page = c.currentPage;
		Phone.login(c, "demo", "demo");
		Phone.open(Phone.site("index.html"));
		// Key 8 moves focus to the next link, so Test Connection sees both the page address and
		// the focused page2 link.
		page.handleKey(AppHost.KEY_NUM8, -1);
		c.handleMenuAction(c.testConnectionMenu, page);
		String saved = text(page);
		assertHas(saved, "Page: " + Phone.site("index.html"));
		assertHas(saved, "Link: " + Phone.site("page2.html"));
		assertEquals("Saved", page.page.title);
		// RSS and Hard Drive read back what Test Connection saved, so the three menu actions must
		// run in this order.
		c.handleMenuAction(c.rssSubscribeMenu, page);
		assertHas(text(page), Phone.site("index.html"));
		c.handleMenuAction(c.hardDriveMenu, page);
		// Hard Drive lists the saved page and then the link, which run together once the lines are
		// joined.
		assertHas(text(page), Phone.site("index.html") + Phone.site("page2.html"));
		assertEquals("My disk", page.page.title);
	}

	@Test
	public void collectionSendsTheImageAndTheZoomChosen() throws Exception
	{
		BrowserMenuController c = Phone.start();
		AppHost page = c.currentPage;
		Phone.login(c, "demo", "demo");
		Phone.open(Phone.site("index.html"));
		// Steps down at most five times until an image has focus, so the check does not depend on
		// how many links come before it.
		for (int i = 0; i < 5 && page.getImageUrl() == null; i++)
			page.handleKey(AppHost.KEY_NUM8, -1);
		assertEquals(Phone.site("red.png"), page.getImageUrl());
		c.handleMenuAction(c.collectionMenu, page);
		List list = (List) Phone.shows(List.class);
		// The zoom list offers five choices with the second preselected; choosing index 2 gives
		// the three-times zoom checked below.
		assertEquals(5, list.size());
		assertEquals(1, list.getSelectedIndex());
		list.setSelectedIndex(2, true);
		Phone.press(list, "Exit");
		assertHas(text(page), "Zoom: 3 times the screen");
		// The zoomed image is cached under its address plus a # suffix, which is the key looked up
		// here.
		assertTrue(page.page.images.containsKey(Phone.site("red.png") + "#528,0"));
	}

	@Test
	public void uploadSendsTheStoredBookmarksAndDownloadShowsThem() throws Exception
	{
		BrowserMenuController c = Phone.start();
		AppHost page = c.currentPage;
		Phone.login(c, "ann", "pw");
		// Starting with no bookmarks makes Upload refuse with an alert before anything is sent.
		SettingsStore.clearBookmarks();
		c.handleMenuAction(c.uploadFavoritesMenu, page);
		assertEquals("No records! Not upload", Phone.alert());
		// The fourth argument names the parent folder: Site is stored under the folder News, Two
		// at the top, and all three records count in the upload.
		SettingsStore.storeBookmark(-1, "News", "", "", false);
		SettingsStore.storeBookmark(-1, "Site", Phone.site("index.html"), "News", false);
		SettingsStore.storeBookmark(-1, "Two", Phone.site("page2.html"), "", false);
		Phone.start(); // the page again, from the alert
		c.handleMenuAction(c.uploadFavoritesMenu, page);
		assertHas(text(page), "3 favorites uploaded");
		c.handleMenuAction(c.downloadFavoritesMenu, page);
		// The downloaded list shows Two, News, Site, and two presses of 8 then put focus on Site's
		// link to index.html.
		assertEquals("TwoNewsSite", text(page));
		page.handleKey(AppHost.KEY_NUM8, -1);
		page.handleKey(AppHost.KEY_NUM8, -1);
		assertEquals(Phone.site("index.html"), page.getLinkUrl());
		SettingsStore.clearBookmarks();
	}

	@Test
	public void clearCookieEndsTheSessionSoTheNextCommandAsksToLogIn() throws Exception
	{
		BrowserMenuController c = Phone.start();
		AppHost page = c.currentPage;
		Phone.login(c, "demo", "demo");
		// Clear Cookie drops the gateway session, so Personal answers as if nobody had logged in.
		c.handleMenuAction(c.clearCookieMenu, page);
		assertHas(text(page), "Cookies cleared");
		c.handleMenuAction(c.personalMenu, page);
		assertHas(text(page), "Please log in first");
	}

	/**
	 * A host's cookie goes back to that host only (pages through the gateway too), and with the
	 * cookie setting off none is kept, so the gateway's session is lost.
	 */
	@Test
	public void cookiesAreKeptAndSentBackPerHostOnlyWhenTheSettingIsOn() throws Exception
	{
		BrowserMenuController c = Phone.start();
		AppHost page = c.currentPage;
		// Port 0 lets the system pick a free port, and the handler echoes the Cookie header it got
		// while always setting k=v.
		HttpServer echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		echo.createContext("/", new HttpHandler()
		{
			public void handle(HttpExchange ex) throws IOException
			{
				// The first request carries no Cookie header, so getFirst gives null and that body
				// reads "Cookie: null".
				byte[] b = ("Cookie: " + ex.getRequestHeaders().getFirst("Cookie")).getBytes();
				ex.getResponseHeaders().add("Set-Cookie", "k=v; Path=/");
				ex.sendResponseHeaders(200, b.length);
				ex.getResponseBody().write(b);
				ex.close();
			}
		});
		echo.start();
		String url = "http://127.0.0.1:" + echo.getAddress().getPort() + "/";
		try
		{
			// With cookies off the welcome page still comes, but the session cookie is not kept,
			// so Personal asks for a login.
			SettingsStore.cookies = false;
			assertHas(Phone.login(c, "demo", "demo"), "Welcome, demo");
			c.handleMenuAction(c.personalMenu, page);
			assertHas(text(page), "Please log in first");
			SettingsStore.cookies = true;
			Phone.login(c, "demo", "demo");
			// The first open only receives k=v; the second sends it back, which is why the page
			// then shows "Cookie: k=v".
			Phone.open(url);
			Phone.open(url);
			assertEquals("Cookie: k=v", text(page));
			c.handleMenuAction(c.personalMenu, page);
			// The gateway session outlives the visit to the other host, so each host's cookie is
			// kept apart.
			assertHas(text(page), "Name: demo");
		}
		finally
		{
			// Restored even when a check fails, since the flag is shared with every later test.
			SettingsStore.cookies = true;
			echo.stop(0);
		}
	}
}
