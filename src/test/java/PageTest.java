/*
 * Exercises the page's own commands through the shared controller. Tests open pages from the local
 * site server with Phone.open or a menu action, drive keys with handleKey and check titles, page
 * text, alerts or the page's fields. Key 8 moves focus to the next link and key 5 follows it, a
 * pattern many tests rely on. Loads run on the page's loader and return at once, so each one is
 * followed by Phone.loaded before anything is read.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/**
 * The page's jobs: addresses, links, navigation, the start page, find, copy, page info, windows,
 * rotation, themes, clearing, phone functions and the pages the menu opens.
 */
public class PageTest
{
	@Test
	public void enterAddressLoadsThePageThroughTheGatewayAndFiveFollowsALink() throws Exception
	{
		BrowserMenuController c = Phone.start();
		AppHost page = c.currentPage;
		c.handleMenuAction(c.enterAddressMenu, page);
		KeywordForm form = (KeywordForm) Phone.shows(KeywordForm.class);
		// An empty address is refused with an alert before any load starts.
		form.setString("");
		Phone.press("Go");
		assertEquals("Please enter the address", Phone.alert());
		form.setString(Phone.site("index.html"));
		Phone.press(form, "Go");
		Phone.loaded(page);
		assertEquals("Test Site", page.page.title);
		assertTrue(Phone.text(page).indexOf("Hello phone") >= 0);
		// Images are kept in a map keyed by the source as written in the page plus a # suffix.
		assertNotNull(page.page.images.get("red.png#0,0"));
		page.handleKey(AppHost.KEY_NUM8, -1);
		assertEquals(Phone.site("page2.html"), page.getLinkUrl());
		page.handleKey(AppHost.KEY_NUM5, -1);
		Phone.loaded(page);
		assertEquals("Page Two", page.page.title);
	}

	@Test
	public void returnForwardRefreshStopAndTheHistoryOnTheStartPage() throws Exception
	{
		BrowserMenuController c = Phone.start();
		// Two loads leave a history of index and then page2, which Return and Forward walk.
		AppHost page = Phone.open(Phone.site("index.html"));
		Phone.open(Phone.site("page2.html"));
		c.handleMenuAction(c.returnMenu, page);
		Phone.loaded(page);
		assertEquals("Test Site", page.page.title);
		c.handleMenuAction(c.forwardMenu, page);
		Phone.loaded(page);
		assertEquals("Page Two", page.page.title);
		c.handleMenuAction(c.refreshMenu, page);
		// Refresh starts a new load, so the loader is set until that load ends.
		assertNotNull(page.loader);
		Phone.loaded(page);
		assertEquals("Page Two", page.page.title);
		// The ?slow query makes the site server wait two seconds; Stop clears the loader at once,
		// and sleeping past the delay shows that the late answer never replaces the current page.
		page.openUrl(Phone.site("index.html?slow"), false);
		c.handleMenuAction(c.stopMenu, page);
		assertNull(page.loader);
		Thread.sleep(2500);
		assertEquals("Page Two", page.page.title);
		c.handleMenuAction(c.startPageMenu, page);
		// The start page lists history newest first, so entry 0 is page2 and entry 1 is index,
		// which x:hist/1 reopens.
		assertEquals(Phone.site("page2.html"), page.historyEntries[0].url);
		assertEquals(Phone.site("index.html"), page.historyEntries[1].url);
		c.handleCommandUrl("x:hist/1");
		Phone.loaded(page);
		assertEquals("Test Site", page.page.title);
	}

	@Test
	public void theStartPageLinksRunTheirCommands() throws Exception
	{
		BrowserMenuController c = Phone.start();
		AppHost page = c.currentPage;
		// On the start page the first link opens the address form and the next one the bookmarks;
		// after Cancel, focus stays put, so one more 8 reaches the second link.
		c.handleMenuAction(c.startPageMenu, page);
		page.handleKey(AppHost.KEY_NUM8, -1);
		page.handleKey(AppHost.KEY_NUM5, -1);
		Phone.shows(KeywordForm.class);
		Phone.press("Cancel");
		page.handleKey(AppHost.KEY_NUM8, -1);
		page.handleKey(AppHost.KEY_NUM5, -1);
		Phone.shows(BookmarkScreen.class);
		// x:quit first shows a Tips form instead of quitting, and Cancel dismisses it.
		c.handleCommandUrl("x:quit");
		assertEquals("Tips", Phone.shows(Form.class).getTitle());
		Phone.press("Cancel");
		// x:tel ends with the page shown again, which shows(page) waits for.
		c.handleCommandUrl("x:tel/5551234");
		Phone.shows(page);
		c.handleCommandUrl("x:signup_subs");
		Phone.loaded(page);
		assertEquals("Sign up", page.page.title);
		c.handleCommandUrl("x:StartPage");
		assertEquals(AppHost.START_PAGE, page.page.url);
	}

	@Test
	public void findMovesToTheNextPlaceOfTheKeyword() throws Exception
	{
		BrowserMenuController c = Phone.start();
		AppHost page = Phone.open(Phone.site("long.html"));
		c.handleMenuAction(c.findMenu, page);
		TextBox box = (TextBox) Phone.shows(TextBox.class);
		// Exit with no text is refused with an alert, and the box stays up to be filled.
		Phone.press("Exit");
		assertEquals("Please enter keywords", Phone.alert());
		box.setString("banana");
		Phone.press(box, "Exit");
		Phone.shows(page);
		// The first match is scrolled to the top of the screen, so the screen text begins with it.
		String first = page.getScreenText();
		assertTrue(first, first.startsWith("banana one"));
		// Searching again for the same word moves on to the next match, so banana two is on screen
		// and banana one has scrolled off.
		page.find("banana", 0);
		String second = page.getScreenText();
		assertTrue(second, second.indexOf("banana two") >= 0 && second.indexOf("banana one") < 0);
		c.handleMenuAction(c.findMenu, page);
		box = (TextBox) Phone.shows(TextBox.class);
		box.setString("qwzx");
		Phone.press(box, "Exit");
		// A word not on the page gives an alert naming it, and the page stays shown.
		assertEquals("Not found: qwzx", Phone.alert());
		Phone.shows(page);
	}

	@Test
	public void copyPutsTheTextIntoTheClipboardLineByLine() throws Exception
	{
		BrowserMenuController c = Phone.start();
		AppHost page = Phone.open(Phone.site("page2.html"));
		// With nothing focused, copying selected text is refused with an alert.
		c.handleMenuAction(c.selectedTextMenu, page);
		assertEquals("For the content of the air", Phone.alert());
		page.handleKey(AppHost.KEY_NUM8, -1);
		// Counts first because clips left by earlier tests stay in the shared store.
		int before = SettingsStore.loadClips().size();
		c.handleMenuAction(c.selectedLinkMenu, page);
		assertEquals("Successfull", Phone.alert());
		// Copy link added the focused link's address, and Full page adds one more clip with the
		// page's text, two new clips in all.
		c.handleMenuAction(c.fullPageMenu, page);
		Vector clips = SettingsStore.loadClips();
		assertEquals(before + 2, clips.size());
		assertEquals(Phone.site("index.html"), ((String[]) clips.elementAt(before))[1]);
		assertEquals("Back to index", ((String[]) clips.elementAt(before + 1))[1]);
	}

	@Test
	public void pageInfoShowsAddressTitleAndSize() throws Exception
	{
		BrowserMenuController c = Phone.start();
		AppHost page = Phone.open(Phone.site("page2.html"));
		c.handleMenuAction(c.pageInfoMenu, page);
		String info = Phone.alert();
		// The size is the byte count of page2.html as the site server sends it.
		assertTrue(info, info.indexOf(Phone.site("page2.html")) >= 0 && info.indexOf("Page Two") >= 0 && info.indexOf("Size: 61 bytes") >= 0);
	}

	@Test
	public void aSecondWindowOpensTogglesAndCloses() throws Exception
	{
		BrowserMenuController c = Phone.start();
		AppHost first = Phone.open(Phone.site("page2.html"));
		// With only one window open, closing is refused.
		c.handleMenuAction(c.closeWindowMenu, first);
		assertEquals("At least one window operation is invalid!", Phone.alert());
		// Switching with one window opens a second one on the start page, and both windows hold
		// the same sharedState object.
		c.handleMenuAction(c.windowSwitchMenu, first);
		AppHost second = c.currentPage;
		assertTrue(second != first);
		assertEquals(AppHost.START_PAGE, second.page.url);
		assertSame(first.sharedState, second.sharedState);
		c.handleMenuAction(c.windowSwitchMenu, second);
		assertSame(first, c.currentPage);
		Phone.shows(first);
		// Closing the first window makes the second one current and clears firstWindow.
		c.handleMenuAction(c.closeWindowMenu, first);
		assertSame(second, c.currentPage);
		assertNull(c.firstWindow);
		Phone.shows(second);
	}

	@Test
	public void rotateSwapsWidthAndHeightAndLaysThePageOut() throws Exception
	{
		BrowserMenuController c = Phone.start();
		AppHost page = Phone.open(Phone.site("index.html"));
		// Counts the laid-out lines before rotating.
		int lines = Utils.split(page.getPageText(), "\n").length;
		c.handleMenuAction(c.rotateMenu, page);
		assertTrue(page.rotated);
		// Rotated, the view is as wide as the screen is tall, so each line holds more and there
		// are fewer lines; rotating back brings the count back exactly.
		assertEquals(page.screenHeight, page.viewWidth);
		assertTrue(Utils.split(page.getPageText(), "\n").length < lines);
		c.handleMenuAction(c.rotateMenu, page);
		assertEquals(lines, Utils.split(page.getPageText(), "\n").length);
	}

	@Test
	public void themesAndTheImageSetting() throws Exception
	{
		BrowserMenuController c = Phone.start();
		AppHost page = c.currentPage;
		c.handleMenuAction(c.nightThemeMenu, page);
		// Night uses the fourth entry of Utils.themes, while Normal goes back to the theme and
		// colour kept in the store.
		assertSame(Utils.themes[3], BrowserMenuController.themeColors);
		assertEquals(13948116, BrowserMenuController.backgroundColor);
		c.handleMenuAction(c.normalThemeMenu, page);
		assertSame(Utils.themes[SettingsStore.themeIndex], BrowserMenuController.themeColors);
		assertEquals(SettingsStore.themeColor, BrowserMenuController.backgroundColor);
		c.handleMenuAction(c.imageMenu, page);
		List list = (List) Phone.shows(List.class);
		// Choosing index 1 stores image quality 1, and setting the field to 3 and then loading
		// proves that 1 was really saved.
		list.setSelectedIndex(1, true);
		Phone.press("Exit");
		assertEquals("Have to switch:Thumbnell", Phone.alert());
		SettingsStore.imageQuality = 3;
		SettingsStore.load();
		assertEquals(1, SettingsStore.imageQuality);
	}

	@Test
	public void clearEachRecordWithItsMessage() throws Exception
	{
		BrowserMenuController c = Phone.start();
		AppHost page = Phone.open(Phone.site("page2.html"));
		// Gives the typed-address record something to clear.
		SettingsStore.setImportRecords(Phone.site("page2.html"));
		// Each clear command ends in its own alert, read before the next command runs, so no alert
		// timer is left to close a later screen.
		c.handleMenuAction(c.visitedHistoryMenu, page);
		assertEquals("Clear History, the success of the operation!", Phone.alert());
		assertEquals(0, page.historyEntries.length);
		assertEquals("", SettingsStore.getHistory());
		c.handleMenuAction(c.trafficMenu, page);
		assertEquals("Clear the traffic, the success of the operation!", Phone.alert());
		assertEquals(0, SettingsStore.traffic);
		c.handleMenuAction(c.visitCacheMenu, page);
		assertEquals("Clear cache, the success of the operation!", Phone.alert());
		assertNull(page.cacheSlots[0]);
		c.handleMenuAction(c.importRecordsMenu, page);
		assertEquals("Removal of import records, the success of the operation!", Phone.alert());
		assertEquals("", SettingsStore.getString("typed"));
		Phone.open(Phone.site("index.html"));
		// Remove More also clears the history entry added by the load just before.
		c.handleMenuAction(c.removeMoreMenu, page);
		assertEquals("The success of the operation to clear!", Phone.alert());
		assertEquals(0, page.historyEntries.length);
	}

	@Test
	public void phoneFunctionsAskForTheNumberAndGoBackToThePage() throws Exception
	{
		BrowserMenuController c = Phone.start();
		AppHost page = c.currentPage;
		// Each phone function asks for a number or address in a text box, and OK returns to the
		// page.
		MenuItem[] items = { c.callMenu, c.sendSmsMenu, c.emailMenu };
		for (int i = 0; i < items.length; i++)
		{
			c.handleMenuAction(items[i], page);
			TextBox box = (TextBox) Phone.shows(TextBox.class);
			box.setString(i < 2 ? "5551234" : "ann@example.org");
			Phone.press(box, "OK");
			Phone.shows(page);
		}
	}

	@Test
	public void theMenusStandInPagesRecommendedAndLinkTemplates() throws Exception
	{
		BrowserMenuController c = Phone.start();
		AppHost page = c.currentPage;
		c.handleMenuAction(c.googleMenu, page);
		Phone.loaded(page);
		assertEquals("Search", page.page.title);
		c.handleMenuAction(c.faqMenu, page);
		Phone.loaded(page);
		assertEquals("FAQ", page.page.title);
		c.handleMenuAction(c.musicMenu, page);
		Phone.loaded(page);
		assertEquals("Music", page.page.title);
		// Puts a bookmark in slot 7, which the test expects last in the recommended list;
		// selecting it opens page2.
		Utils.updateBookmark(7, "Second", Phone.site("page2.html"), false);
		c.handleMenuAction(c.recommendedMenu, page);
		List list = (List) Phone.shows(SuggestionList.class);
		// The list's SELECT_COMMAND is sent by hand, as the phone's select key would send it.
		list.setSelectedIndex(list.size() - 1, true);
		((SuggestionList) list).commandAction(List.SELECT_COMMAND, list);
		Phone.loaded(page);
		assertEquals("Page Two", page.page.title);
		Phone.open(Phone.site("templates.html"));
		// The key steps pick a link template on templates.html and follow it, and the result page
		// must echo the address with both query parameters intact.
		page.handleKey(AppHost.KEY_NUM8, -1);
		page.handleKey(Utils.leftSoftKey, -1);
		page.handleKey(AppHost.KEY_NUM2, -1);
		page.handleKey(AppHost.KEY_NUM5, -1);
		Phone.loaded(page);
		String text = Phone.text(page).replace("\n", "");
		assertTrue(text, text.indexOf("You searched for: " + Phone.site("index.html?a=1&b=2")) >= 0);
	}

	@Test
	public void passwordProtectionAsksAtTheStartAndRefusesAWrongOne() throws Exception
	{
		BrowserMenuController c = Phone.start();
		// Turning protection on and dropping the controller makes startApp ask for the password
		// before it builds a new controller.
		SettingsStore.usePassword = true;
		SettingsStore.password = "1234";
		SettingsStore.saveSettings();
		WebClient.midlet.controller = null;
		WebClient.midlet.startApp();
		TextBox box = (TextBox) Phone.shows(TextBox.class);
		box.setString("0000");
		Phone.press("OK");
		assertEquals("Wrong password", Phone.alert());
		// A wrong password gives an alert and builds no controller, while the box stays up for
		// another try.
		assertNull(WebClient.midlet.controller);
		box.setString("1234");
		Phone.press(box, "OK");
		assertNotNull(WebClient.midlet.controller);
		Phone.shows(WebClient.midlet.controller.currentPage);
	}
}
