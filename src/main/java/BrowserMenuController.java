/*
 * Runs the menus and helper screens of a mobile browser built on MIDP lcdui. A tree of MenuItem
 * fields defines the menus. Menu choices and "command" URLs are routed to actions on the active
 * AppHost page, and the class acts as the CommandListener for every list, text box and form it
 * builds. Up to two windows are tracked in firstWindow and secondWindow, and currentPage points at
 * the one in use. showPage configures a page from SettingsStore, and restoreSession then puts it
 * on screen. Most actions either fill the page's requestParams and call submitCommand or
 * sendRequest, or show a new Displayable on the static display and later return to currentPage.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * One commandAction serves every screen built here, so commands are told apart only by object
 * identity against the fields below.
 */
public final class BrowserMenuController implements CommandListener
{
	/**
	 * Proxy endpoints kept as host:port text.
	 */
	public String primaryProxy = "203.0.113.10:18075";
	public String fallbackProxy = "gateway.example:18075";
	public String backupProxy = "gateway.example:18074";
	
	/**
	 * Static, so each construction replaces the display used by every instance.
	 */
	public static Display display;
	/**
	 * The window that actions and commands act on; showPage creates it when it is null.
	 */
	public AppHost currentPage;
	/**
	 * Closed and cleared when quitMenu is chosen.
	 */
	private AppHost overlayPage = null;
	/**
	 * While two windows are open, this holds one of them and firstWindow the other. After
	 * closeWindowPair it holds the survivor and firstWindow is null, so firstWindow is non-null
	 * only while two windows exist.
	 */
	public AppHost secondWindow = null;
	public AppHost firstWindow = null;
	
	/**
	 * Each item takes a label, an lcdui command type, a number, a parent item (null for a
	 * top-level entry) and a short string; the indentation mirrors the parent links.
	 */
	public MenuItem exitMenu= new MenuItem("Exit", Command.OK, 7, null, "q");
		public MenuItem settingsMenu= new MenuItem("Settings", Command.OK, 6, null, "s");
			public MenuItem ucwebSettingsMenu= new MenuItem("Webby Settings", Command.OK, 6, settingsMenu, null);
			public MenuItem imageMenu= new MenuItem("Image", Command.OK, 24, settingsMenu, null);
			public MenuItem shortcutsMenu= new MenuItem("Shortcuts", Command.OK, 35, settingsMenu, null);
			/**
			 * Has no parent despite its indentation; handleMenuAction uses it to return from the
			 * overlay page.
			 */
			public MenuItem quitMenu= new MenuItem("Exit", Command.OK, 80, null, null);
		public MenuItem personalMenu = new MenuItem("Personal", Command.OK, 31, settingsMenu, null);
		public MenuItem phoneMenu= new MenuItem("Phone", Command.OK, 5, null, "shou");
			public MenuItem callMenu = new MenuItem("Call", Command.OK, 16, phoneMenu, null);
			public MenuItem sendSmsMenu = new MenuItem("Send SMS", Command.OK, 17, phoneMenu, null);
			public MenuItem emailMenu = new MenuItem("E-mail", Command.OK, 19, phoneMenu, null);
			public MenuItem fileManagerMenu = new MenuItem("File Manager", Command.OK, 21, phoneMenu, null);
			public MenuItem backMenu = new MenuItem("Back", Command.OK, 32, phoneMenu, null);
			public MenuItem rotateMenu = new MenuItem("Rotate", Command.OK, 17, phoneMenu, null);
		public MenuItem toolsMenu= new MenuItem("Tools", Command.OK, 3, null, "t");
			public MenuItem copyMenu = new MenuItem("Copy", Command.OK, 21, toolsMenu, null);
				public MenuItem selectedTextMenu 	= new MenuItem("Selected Text", 	Command.OK, 70, copyMenu, null);
				public MenuItem selectedLinkMenu 	= new MenuItem("Selected Link", 	Command.OK, 71, copyMenu, null);
				public MenuItem currentScreenMenu 	= new MenuItem("Current Screen", 	Command.OK, 72, copyMenu, null);
				public MenuItem fullPageMenu 			= new MenuItem("Full Page", 			Command.OK, 73, copyMenu, null); 
				public MenuItem pageUrlMenu 			= new MenuItem("Page URL", 			Command.OK, 74, copyMenu, null);
				public MenuItem imageUrlMenu 		= new MenuItem("Image URL", 		Command.OK, 75, copyMenu, null);
			public MenuItem clipboardMenu = new MenuItem("Clipboard", Command.OK, 22, toolsMenu, null);
			public MenuItem pageInfoMenu = new MenuItem("Page Info", Command.OK, 30, toolsMenu, null);
			public MenuItem clearMenu = new MenuItem("Clear", Command.OK, 23, toolsMenu, null);
				public MenuItem visitedHistoryMenu 	= new MenuItem("Visited History", Command.OK, 50, clearMenu, null);
				public MenuItem trafficMenu 					= new MenuItem("Traffic", 				Command.OK, 51, clearMenu, null);
				public MenuItem visitCacheMenu 			= new MenuItem("Visit cache", 		Command.OK, 52, clearMenu, null);
				public MenuItem importRecordsMenu 	= new MenuItem("Recently, the importation of", Command.OK, 53, clearMenu, null);
				public MenuItem removeMoreMenu 			= new MenuItem("Removal of more than", Command.OK, 54, clearMenu, null);
				public MenuItem clearCookieMenu 		= new MenuItem("Clear Cookie", 		Command.OK, 55, clearMenu, null);
			public MenuItem downloadMenu = new MenuItem("Download", Command.OK, 22, toolsMenu, null);
				public MenuItem selectedItemMenu 	= new MenuItem("Selected Item", 	Command.OK, 60, downloadMenu, null);
			public MenuItem testConnectionMenu 	= new MenuItem("Test Connection", Command.OK, 27, toolsMenu, null);
			public MenuItem changeThemeMenu = new MenuItem("Change Theme", Command.OK, 31, toolsMenu, null);
				public MenuItem normalThemeMenu 	= new MenuItem("Normal Theme", 	Command.OK, 31, changeThemeMenu, null);
				public MenuItem nightThemeMenu 		= new MenuItem("Night Theme", 	Command.OK, 31, changeThemeMenu, null);
			public MenuItem collectionMenu = new MenuItem("Collection", Command.OK, 28, toolsMenu, null);
			public MenuItem findMenu = new MenuItem("Find", Command.OK, 25, toolsMenu, null);
				/**
				 * Its parent is downloadMenu, not findMenu, even though it is listed here.
				 */
				public MenuItem downloadManagerMenu = new MenuItem("Download Manager", Command.OK, 61, downloadMenu, null);
		public MenuItem navigationMenu= new MenuItem("Navigation", Command.OK, 2, null, "n");
			public MenuItem refreshMenu = new MenuItem("Refresh", Command.CANCEL, 28, navigationMenu, null);
			public MenuItem returnMenu = new MenuItem("Return", Command.BACK, 29, navigationMenu, null);
			public MenuItem forwardMenu = new MenuItem("Forward", Command.BACK, 30, navigationMenu, null);
			public MenuItem addBookmarkMenu = new MenuItem("Add Bookmard", Command.OK, 32, navigationMenu, null);
			public MenuItem windowSwitchMenu = new MenuItem("Window/switch", Command.OK, 33, navigationMenu, null);
			public MenuItem closeWindowMenu = new MenuItem("Close Window", Command.OK, 34, navigationMenu, null);
		public MenuItem openMenu= new MenuItem("Open", Command.OK, 1, null, "o");
			public MenuItem startPageMenu = new MenuItem("Start Page", Command.OK, 32, openMenu, null);
			public MenuItem enterAddressMenu = new MenuItem("Enter Address", Command.OK, 33, openMenu, null);
			public MenuItem recommendedMenu = new MenuItem("Recommended", Command.OK, 34, openMenu, null);
			public MenuItem musicMenu = new MenuItem("Music", Command.OK, 34, openMenu, null);
			public MenuItem bookmarksMenu = new MenuItem("Bookmarks", Command.OK, 35, openMenu, null);
			public MenuItem googleMenu = new MenuItem("Google", Command.OK, 36, openMenu, null);
			public MenuItem goToMenu = new MenuItem("Go To", Command.OK, 37, openMenu, null);
			public MenuItem faqMenu = new MenuItem("FAQ", Command.OK, 38, openMenu, null);
				public MenuItem rssSubscribeMenu = new MenuItem("RSS Subscribe", Command.OK, 40, goToMenu, null);
				public MenuItem hardDriveMenu = new MenuItem("Hard Drive", Command.OK, 41, goToMenu, null);
		/**
		 * These parentless items act as soft-key actions handled directly by handleMenuAction.
		 */
		public MenuItem stopMenu = new MenuItem("Stop", Command.OK, 6, null, null);
		public MenuItem chooseMenu = new MenuItem("Choose", Command.OK, 6, null, null);
		public MenuItem menuMenu = new MenuItem("Menu", Command.OK, 6, null, null);
		public MenuItem cancelMenu = new MenuItem("Cancel", Command.OK, 6, null, null);
		public MenuItem uploadFavoritesMenu = new MenuItem("Upload", Command.OK, 96, null, null);
		public MenuItem downloadFavoritesMenu = new MenuItem("Download", Command.OK, 95, null, null);

	/**
	 * Created on first use from the download manager entry and only reloaded afterwards.
	 */
	public DownloadCanvas downloadView;
	public Command collectionExitCommand;
	public Command collectionCancelCommand;
	public List collectionList;
	/**
	 * Built once and reused by every image-quality list that showImageConfig creates.
	 */
	private Command imageCancelCommand = new Command("Cancel", Command.CANCEL, 1);
	private Command imageExitCommand = new Command("Exit", Command.OK, 1);
	private List imageConfigList;
	private TextBox saveTextBox;
	private Command saveCommand;
	private Command saveCancelCommand;
	/**
	 * Replaced with new objects on each showKeywordInput call, so commandAction always compares
	 * against the newest pair.
	 */
	private Command keywordCancelCommand = new Command("Cancel", Command.CANCEL, 1);
	private Command keywordExitCommand = new Command("Exit", Command.OK, 1);
	private TextBox keywordTextBox;
	/**
	 * One row of Utils.themes, shared by all windows through these static fields.
	 */
	public static int[] themeColors;
	public static int backgroundColor;
	private Command copyExitCommand;
	private Command copyCancelCommand;
	private List copyList;
	private List spaceList;
	private Command spaceExitCommand = new Command("Exit", Command.OK, 1);
	private Command spaceReturnCommand = new Command("Return", Command.CANCEL, 2);
	private Command spaceRemoveCommand = new Command("Remove", Command.OK, 2);
	private Command spaceDeleteAllCommand = new Command("Delete all", Command.OK, 3);
	/**
	 * One row per record: the record id as text in column 0 and a second value in column 1. It
	 * stays index-aligned with spaceList, except for the list's final total-space row.
	 */
	private String[][] spaceRecords;
	private Command formCancelCommand = new Command("Cancel", Command.CANCEL, 1);
	private Command formExitCommand = new Command("Exit", Command.OK, 1);
	
	public String pageTitle = "";
	public String pendingUrl = "";
	public String lastUrl;
	public boolean dirty = false;
	/**
	 * Filled by SettingsStore.load in the constructor and written back by exitBrowser before it is
	 * cleared.
	 */
	public Hashtable sessionData = new Hashtable();
	public int storedSize = 0;
	public static long lastActivityTime = 0L;
	public String blockedHosts = "wap.monternet.com|wap.lt3g.com|wap.sina.com.cn|3g.sina.com|3g.qq.com|wap.qq.com|wap.tom.com";
	public String adUrl = "portal.example/adp/ad.php?trg=1&org=1&pos=1";
	public PageState pageState = new PageState();
	public int scrollY;
	public String selectedText = "";
	public int pageCount;
	public Vector historyList = new Vector();
	public long timeoutMillis;
	public int selectedIndex = 0;
	public String[] historyNames;
	public int retryCount = 0;
	public long lastLoadTime;

	public BrowserMenuController(Display screen)
	{
		display = screen;
		// storedSize keeps the value returned by the load.
		storedSize = SettingsStore.load(sessionData);
	}

	/**
	 * Rebuilds the current page from settings without forcing.
	 */
	public final void reload()
	{
		showPage(false);
	}
	
	/**
	 * Reads the theme back from settings, so a scheme set only through setColorScheme is replaced
	 * the next time showPage runs.
	 */
	private void applyTheme()
	{
		themeColors = Utils.themes[SettingsStore.themeIndex];
		backgroundColor = SettingsStore.themeColor;
	}
	
	/**
	 * Applies settings to the active window and, when two are open, to the inactive one too. The
	 * active window is restored afterwards.
	 */
	public final void switchWindow(boolean force)
	{
		showPage(force);
				
		AppHost previousPage = currentPage;
		// with two windows open, prepare the inactive one as well
		if ((firstWindow != null) && (secondWindow != null))
		{
			if (currentPage == secondWindow) {
				currentPage = firstWindow;
			} else
				currentPage = secondWindow;
			showPage(force);
		}
		// Restore so the window the user was on stays active after the other one was prepared.
		currentPage = previousPage;
	}

	/**
	 * Configures currentPage from SettingsStore in a fixed order: screen mode, theme, cache, font,
	 * margin, keys and settings. It then relayouts, loads the history list, and opens the start
	 * page if the page is blank.
	 */
	public final void showPage(boolean force) {
		if (currentPage == null)
		{
			currentPage = new AppHost(this, SettingsStore.fullScreen);
		}
		currentPage.setFullScreenMode(SettingsStore.fullScreen);
		currentPage.initialize();
		Utils.screenMode = SettingsStore.getScreenMode();
		applyTheme();
		// The cache is reallocated if the configured size differs from the page's capacity, if no
		// slots exist, or if the slot count does not match.
		if ((SettingsStore.cacheSize != currentPage.cacheCapacity)
				|| (currentPage.cacheSlots == null)
				|| (currentPage.cacheSlots.length != SettingsStore.cacheSize)) {
			currentPage.allocateCache(SettingsStore.cacheSize);
		}
		// The setting 1 gives a medium font, 2 a large one, and any other value a small one.
		int fontSize = Font.SIZE_SMALL;
		if (SettingsStore.fontSize == 1)
			fontSize = Font.SIZE_MEDIUM;
		else if (SettingsStore.fontSize == 2) {
			fontSize = Font.SIZE_LARGE;
		}
		currentPage.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize);
		// A displaySize of 1 forces a margin of 6; any other value keeps the page's current
		// margin.
		currentPage.leftMargin = (SettingsStore.displaySize == 1 ? 6 : currentPage.leftMargin);
		// The canvas is created only to read its keys table.
		KeyMapCanvas keyMap = new KeyMapCanvas();
		currentPage.keys = keyMap.keys;
		currentPage.applySettings(force);
		// The reload flag is cleared only after applySettings, and the layout is refreshed after
		// that.
		currentPage.pendingReload = false;
		currentPage.refreshLayout();
				
		// Despite the variable name, this is the stored history text; it is parsed into the
		// entries that "hist/N" command URLs index.
		String url = SettingsStore.getHistory();

		currentPage.historyEntries = PageContent.parseList(url);
		if (currentPage.page.isBlank())
			currentPage.openStartPage(true);
		// Most actions end by resetting the menu state to 1; only menuMenu sets 2.
		currentPage.setMenuState(1);
	}

	/**
	 * True only when both strings are non-null and non-empty; for example ("a", "") gives false.
	 */
	private boolean hasCredentials(String user, String pass) {
		if ((user == null) || (user.length() == 0)) {
			return false;
		}
		if ((pass == null) || (pass.length() == 0)) {
			return false;
		}
		return true;
	}

	/**
	 * This shows the current page and opens the start page. It auto-logs in only when autoLogin
	 * and savePassword are set, localMode is off, and both user and password are non-empty.
	 */
	public final void restoreSession() {
		// The page is made current before the start page opens, and made current again at the end
		// after any login request has been queued.
		display.setCurrent(currentPage);
		currentPage.openStartPage(false);
		if ((SettingsStore.autoLogin) && (SettingsStore.savePassword) && (!BookmarkStore.localMode))
		{
			// Index 0 holds the user name and index 1 the password.
			String[] credentials = SettingsStore.getCredentials();
			String user = credentials[0];
			String pass = credentials[1];
			if (hasCredentials(user, pass)) {
				KeyValue[] keyValues = new KeyValue[3];
				keyValues[0] = new KeyValue("clientAction", "login.click");
				keyValues[1] = new KeyValue("name", user);
				keyValues[2] = new KeyValue("pass", pass);
				// The login is posted to the server URL with "_login" appended, carrying the
				// action and both credential fields.
				currentPage.sendRequest(Utils.serverUrl + "_login", "POST", null, keyValues, null,
						false, true, false, false, false, 0, null, false);
			}
		}
		currentPage.refreshScreen();
		display.setCurrent(currentPage);
	}

	/**
	 * Takes the text after the first colon and lowercases it, then dispatches on exact names or
	 * prefixes. With no colon, indexOf gives -1, so the whole string is used. For example,
	 * "x:Hist/3" becomes "hist/3" and replays history entry 3.
	 */
	public final void handleCommandUrl(String url)
	{
		int index;
		String command = url
				.substring(url.indexOf(":") + 1).toLowerCase();
		if (command.equals("urlinput"))
		{
			handleMenuAction(enterAddressMenu, currentPage);
			return;
		}
		// These two names are forwarded to the server unchanged as the value of a single "command"
		// parameter.
		if ((command.equals("signup_subs")) || (command.equals("retrieve_password")))
		{
			currentPage.requestParams = new KeyValue[1];
			currentPage.requestParams[0] = new KeyValue("command", command);
			currentPage.submitCommand();
			return;
		}
		if (command.equals("fav"))
		{
			handleMenuAction(bookmarksMenu, currentPage);
		} else if (command.equals("recomm"))
		{
			handleMenuAction(recommendedMenu, currentPage);
		} else if (command.equals("music"))
		{
			handleMenuAction(musicMenu, currentPage);
		}
		else if (command.startsWith("hist/"))
		{
			if ((index = command.indexOf("/")) < 0)
			{
				return;
			}
			String entryKey = command.substring(index + 1);
			if ((entryKey == null) || (entryKey.length() <= 0)) {
				return;
			}
			// For example, "hist/12" gives entryKey "12" and index 12 into historyEntries.
			index = Utils.parseInt(entryKey.trim());
			if (currentPage.historyEntries[index] != null) {
				// The entry's stored method, headers, params, body, cache and secure flags,
				// referer and local flag are replayed as they were saved.
				currentPage.navigate(currentPage.historyEntries[index].url,
						currentPage.historyEntries[index].method,
						currentPage.historyEntries[index].headers,
						currentPage.historyEntries[index].params,
						currentPage.historyEntries[index].body,
						currentPage.historyEntries[index].fromCache,
						currentPage.historyEntries[index].secure,
						true, false, false,
						currentPage.historyEntries[index].referer,
						currentPage.historyEntries[index].local);
			}

		} else if (command.startsWith("startpage"))
			handleMenuAction(startPageMenu, currentPage);
		else if (command.startsWith("quit"))
			handleMenuAction(exitMenu, currentPage);
		else if (command.startsWith("refresh"))
		{
			handleMenuAction(refreshMenu, currentPage);
		} else if (command.startsWith("back"))
		{
			handleMenuAction(returnMenu, currentPage);
		} else if (command.startsWith("forward"))
		{
			handleMenuAction(forwardMenu, currentPage);
		} else if (command.startsWith("tel/"))
		{
			if ((index = command.indexOf("/")) < 0)
			{
				return;
			}
			// Everything after the slash is dialled as-is; for example "tel/123" dials "123". Any
			// letters in it have already been lowercased.
			String number = command.substring(index + 1);
			currentPage.dial(number);
			currentPage.setMenuState(1);
		} else if (command.startsWith("friend"))
		{
			currentPage.openFriends();
		} else if (command.startsWith("login"))
		{
			currentPage.openLogin();
		}
	}
	
	/**
	 * Two if-chains compare the item by identity; the second starts at downloadManagerMenu, and
	 * both are checked for every item. An OutOfMemoryError thrown by any action is caught here and
	 * ignored, leaving the current screen in place.
	 */
	public final void handleMenuAction(MenuItem item, Displayable displayable) {
		try
		{
			// Each action starts with the idle timeout at 0; the recommended and music branches
			// then raise it to 3000.
			currentPage.setIdleTimeout(0L);
			if (item.type == 5)
			{
				currentPage.setMenuState(1);
				String template;
				String url;
				// The page's linkTemplates are looked up by the item's key. A template starting
				// with "para" gets the raw page URL appended; any other template gets the
				// URL-encoded selected link.
				if (!(template = (String) currentPage.page.linkTemplates.get(item.key)).startsWith("para"))
				{
					url = template + Utils.encodeUrl(currentPage.getLinkUrl());
				} else
				{
					url = template + currentPage.page.url;
				}
				currentPage.openUrl(url, false);
			} else if (item == quitMenu)
			{
				display.setCurrent(currentPage);
				if (overlayPage != null)
					overlayPage.close();
				overlayPage = null;
			} else if (item == menuMenu)
			{
				currentPage.setMenuState(2);
				currentPage.showMenu(1);
			} else if (item == cancelMenu)
			{
				currentPage.setMenuState(1);
				currentPage.showMenu(2);
			} else if (item == chooseMenu)
			{
				// "Choose" acts as a press of the '5' key.
				currentPage.handleKey(Canvas.KEY_NUM5, -1);
			} else if (item == enterAddressMenu)
			{
				KeywordForm keywordForm = new KeywordForm(currentPage, display);
				display.setCurrent(keywordForm);
				// Input mode 2 is set after the form is shown.
				currentPage.inputState.mode = 2;
			} else if (item == stopMenu)
			{
				currentPage.stopLoading();
				currentPage.setMenuState(1);
			} else if (item == exitMenu)
				showExitTips();
			else if (item == recommendedMenu)
			{
				currentPage.setIdleTimeout(3000L);
				currentPage.setMenuState(1);
				SuggestionList suggestions = new SuggestionList(currentPage, display);
				// The suggestion list is shown only when loadItems reports at least one item.
				if (suggestions.loadItems() > 0)
					display.setCurrent(suggestions);
			} else if (item == musicMenu)
			{
				currentPage.setMenuState(1);
				currentPage.setIdleTimeout(3000L);
				currentPage.openUrl(adUrl, true);
			} else if (item == downloadFavoritesMenu)
			{
				downloadFavorites();
			} else if (item == uploadFavoritesMenu)
			{
				uploadFavorites();
			} else if (item == addBookmarkMenu)
			{
				addBookmark();
			} else if (item == bookmarksMenu)
			{
				display.setCurrent(new BookmarkScreen(currentPage, display,"Bookmarks"));
				currentPage.setMenuState(1);
			} else if (item == googleMenu)
				currentPage.openGoogle();
			else if (item == refreshMenu)
				loadCurrentEntry();
			else if (item == returnMenu)
			{
				currentPage.setMenuState(1);
				currentPage.goHistory(-1);
			} else if (item == forwardMenu)
			{
				currentPage.setMenuState(1);
				currentPage.goHistory(1);
			} else if (item == ucwebSettingsMenu)
			{
				display.setCurrent(new SettingsForm(display, currentPage, false));
				currentPage.setMenuState(1);
			} else if (item == personalMenu)
				showUserInfo();
			else if (item == windowSwitchMenu)
				openSecondWindow();
			else if (item == closeWindowMenu)
				closeWindowPair();
			else if (item == faqMenu)
			{
				currentPage.openFaq();
				currentPage.setMenuState(1);
			}
			// The second chain also runs for items already handled by the first chain, but matches
			// only the items named in it.
			if (item == downloadManagerMenu)
			{
				currentPage.setMenuState(1);
				if (downloadView == null)
					downloadView = new DownloadCanvas(display, currentPage,currentPage);
				else
					downloadView.reload();
			} else if (item == selectedItemMenu)
				downloadLink();
			else if (item == startPageMenu)
			{
				currentPage.setMenuState(1);
				currentPage.openStartPage(false);
			} else if (item == rssSubscribeMenu)
			{
				currentPage.setMenuState(1);
				openRssFeed();
			} else if (item == hardDriveMenu)
			{
				currentPage.setMenuState(1);
				openMyDisk();
			} else if (item == collectionMenu)
				showCollectionList();
			else if (item == findMenu)
				showKeywordInput();
			else if (item == selectedTextMenu)
				copyContent(0);
			else if (item == selectedLinkMenu)
				copyContent(1);
			else if (item == currentScreenMenu)
				copyContent(2);
			else if (item == fullPageMenu)
				copyContent(3);
			else if (item == pageUrlMenu)
				copyContent(4);
			else if (item == imageUrlMenu)
				copyContent(5);
			else if (item == clipboardMenu)
			{
				display.setCurrent(new ClipboardList(display, currentPage,null));
				currentPage.setMenuState(1);
			} else if (item == callMenu)
			{
				currentPage.dial("");
				currentPage.setMenuState(1);
			} else if (item == sendSmsMenu)
			{
				currentPage.sendSms();
				currentPage.setMenuState(1);
			} else if (item == fileManagerMenu)
			{
				currentPage.setMenuState(1);
				new FileView(display, currentPage,
						currentPage, false);
			} else if (item == backMenu)
				display.setCurrent(null);
			else if (item == rotateMenu)
				rotate();
			else if (item == imageMenu)
				showImageConfig();
			else if (item == shortcutsMenu)
			{
				display.setCurrent(new KeyMapCanvas(display, currentPage));
				currentPage.setMenuState(1);
			}
			else if (item == pageInfoMenu)
				showPageInfo();
			else if (item == visitedHistoryMenu)
			{
				clearHistory();
				// If the start page is showing, it is reopened so it reflects the cleared data.
				if ("http://command/command=startpage".equals(currentPage.page.url))
					handleMenuAction(startPageMenu, currentPage);
				Utils.showAlert(display, "Clear History, the success of the operation!",currentPage);
			} else if (item == trafficMenu)
			{
				clearTraffic();
				if ("http://command/command=startpage".equals(currentPage.page.url))
					handleMenuAction(startPageMenu, currentPage);
				Utils.showAlert(display, "Clear the traffic, the success of the operation!",currentPage);
			} else if (item == visitCacheMenu)
			{
				clearCache();
				Utils.showAlert(display, "Clear cache, the success of the operation!",currentPage);
			} else if (item == importRecordsMenu)
			{
				clearImportRecords();
				Utils.showAlert(display, "Removal of import records, the success of the operation!",currentPage);
			} else if (item == clearCookieMenu)
			{
				clearCookies();
			} else if (item == removeMoreMenu) {
				// Runs all four clears in order before the single confirmation alert.
				clearHistory();
				clearTraffic();
				clearCache();
				clearImportRecords();
				if ("http://command/command=startpage".equals(currentPage.page.url)) {
					handleMenuAction(startPageMenu, currentPage);
				}
				Utils.showAlert(display, "The success of the operation to clear!",currentPage);
			} else if (item == emailMenu)
				currentPage.sendEmail();
			else if (item == testConnectionMenu)
				saveToRemote();
			else if (item == nightThemeMenu)
				setColorScheme(3, 13948116);
			else if (item == normalThemeMenu)
				setColorScheme(SettingsStore.themeIndex, SettingsStore.themeColor);
		} catch (OutOfMemoryError error) {
		}
	}
	
	/**
	 * Changes only the static colours and repaints; SettingsStore is left untouched.
	 */
	public final void setColorScheme(int index, int color) {
		currentPage.setMenuState(1);
		themeColors = Utils.themes[index];
		backgroundColor = color;
		currentPage.repaint();
	}
	
	private void showPageInfo() {
		currentPage.showPageInfo();
	}

	private void openRssFeed()
	{
		currentPage.requestParams = new KeyValue[1];
		currentPage.requestParams[0] = new KeyValue("command", "rss");
		currentPage.submitCommand();
		display.setCurrent(currentPage);
	}
	
	/**
	 * In local mode an internal command URL is opened; otherwise the server is asked through a
	 * "mydisk" command.
	 */
	private void openMyDisk() {
		if (BookmarkStore.localMode)
			currentPage.openUrl("http://command/command=mydisk", false);
		else {
			currentPage.requestParams = new KeyValue[1];
			currentPage.requestParams[0] = new KeyValue("command", "mydisk");
			currentPage.submitCommand();
		}
		display.setCurrent(currentPage);
	}
	
	/**
	 * Flips the rotated flag and gives the view the screen's dimensions swapped; for example a
	 * 240x320 screen yields a 320-wide, 240-high view. The page then relayouts and scrolls back to
	 * its saved position.
	 */
	private void rotate() {
		currentPage.rotated = !currentPage.rotated;
		currentPage.viewWidth = currentPage.screenHeight;
		currentPage.viewHeight = currentPage.screenWidth;
		currentPage.relayout();
		currentPage.setMenuState(1);
		currentPage.scrollTo(currentPage.page.position);
		currentPage.redraw();
	}
	
	private void showImageConfig() {
		currentPage.setMenuState(1);
		// Row order matches the stored imageQuality values 0 to 4, which saveImageQuality writes
		// back from the selected index.
		imageConfigList = new List("Image Configruation-Robin", List.EXCLUSIVE);
		imageConfigList.append("No Image", null);
		imageConfigList.append("Thumbnell", null);
		imageConfigList.append("Low Quality", null);
		imageConfigList.append("Standard", null);
		imageConfigList.append("Supper Quality", null);
		imageConfigList.setSelectedIndex(SettingsStore.imageQuality, true);
		imageConfigList.addCommand(imageCancelCommand);
		imageConfigList.addCommand(imageExitCommand);
		imageConfigList.setCommandListener(this);
		display.setCurrent(imageConfigList);
	}

	/**
	 * Sends whichever of the page, link and image addresses are non-empty. At least one must be
	 * non-null, or an alert is shown instead.
	 */
	private void saveToRemote() {
		currentPage.setMenuState(1);
		String imageUrl = currentPage.getImageUrl();
		String linkUrl = currentPage.getLinkUrl();
		String pageUrl = currentPage.page.url;
		if ((imageUrl == null) && (linkUrl == null) && (pageUrl == null)) {
			Utils.showAlert(display, "Do not keep records of address", currentPage);
			return;
		}
		currentPage.requestParams = new KeyValue[5];
		currentPage.requestParams[0] = new KeyValue("command", "saveto");
		// The index advances past each filled slot. With page and image present but no link, slots
		// 1 and 2 hold page_url and img_url, and slots 3 and 4 stay null.
		int i = 1;
		if ((pageUrl != null) && (pageUrl.length() > 0))
			currentPage.requestParams[i++] = new KeyValue("page_url", pageUrl);
		if ((linkUrl != null) && (linkUrl.length() > 0))
			currentPage.requestParams[i++] = new KeyValue("link_url", linkUrl);
		if ((imageUrl != null) && (imageUrl.length() > 0))
			currentPage.requestParams[i] = new KeyValue("img_url", imageUrl);
		// No URL is given; the request is carried only by the params.
		currentPage.navigate(null, null, null, currentPage.requestParams, null, false, true, true, false, false, null, false);
		display.setCurrent(currentPage);
	}
	
	private void showKeywordInput() {
		currentPage.setMenuState(1);
		// The keyword is limited to 100 characters.
		keywordTextBox = new TextBox("", "", 100, TextField.ANY);
		keywordCancelCommand = new Command("Cancel", Command.CANCEL, 1);
		keywordExitCommand = new Command("Exit", Command.OK, 1);
		keywordTextBox.addCommand(keywordCancelCommand);
		keywordTextBox.addCommand(keywordExitCommand);
		keywordTextBox.setCommandListener(this);
		display.setCurrent(keywordTextBox);
	}

	/**
	 * Needs a selected image URL and returns quietly without one. The list is built once and kept
	 * until a confirm with a URL or a cancel clears it; row 1 ("2 times") is preselected.
	 */
	private void showCollectionList() {
		currentPage.setMenuState(1);
		String url;
		if (((url = currentPage.getImageUrl()) == null) || (url.length() == 0))
		{
			return;
		}
		if (collectionList == null) {
			collectionList = new List("Collection", List.EXCLUSIVE);
			String[] sizes = { "1 times the screen",
					"2 times the screen", "3 times the screen",
					"4 times the screen",
					"5 times the screen" };
			for (int i = 0; i < sizes.length; i++)
				collectionList.append(sizes[i], null);
			collectionList.setSelectedIndex(1, true);
			collectionCancelCommand = new Command("Cancel", Command.CANCEL, 1);
			collectionExitCommand = new Command("Exit", Command.OK, 1);
			collectionList.addCommand(collectionExitCommand);
			collectionList.addCommand(collectionCancelCommand);
			collectionList.setCommandListener(this);
		}
		display.setCurrent(collectionList);
	}
	
	/**
	 * Prefers the selected image URL and falls back to the selected link. For local pages the file
	 * view fetches the address, with the page URL as referrer; otherwise the server is sent a
	 * download command.
	 */
	private void downloadLink() {
		currentPage.setMenuState(1);
		
		String url;
		if (((url = currentPage.getImageUrl()) == null) || (url.length() == 0)) {
			url = currentPage.getLinkUrl();
		}
		if ((url == null) || (url.length() == 0)) {
			Utils.showAlert(display, "No download address!", currentPage);
			return;
		}
		int index;
		// drop the fragment part of the address
		if ((index = url.indexOf('#')) != -1)
		{
			url = url.substring(0, index);
		}
		// Addresses with this scheme are refused with an alert.
		if (url.startsWith("nemo://"))
		{
			Utils.showAlert(display, "Please click to download!", currentPage);
			return;
		}
		if (currentPage.page.content.local)
		{
			FileView view = new FileView(display, currentPage, currentPage, true);
			view.setSourceUrl(url, currentPage.page.url);
		} else {
			currentPage.requestParams = new KeyValue[3];
			currentPage.requestParams[0] = new KeyValue("command", "download");
			currentPage.requestParams[1] = new KeyValue("url", url);
			currentPage.requestParams[2] = new KeyValue("ref",
					currentPage.page.url);
			currentPage.setMenuState(1);
			currentPage.submitCommand();
		}
	}
	
	/**
	 * Requires two open windows and closes the active one. The survivor ends up in secondWindow
	 * with firstWindow null, so the next openSecondWindow call creates a new window.
	 */
	private void closeWindowPair() {
		if ((firstWindow == null) || (secondWindow == null)) {
			Utils.showAlert(display, "At least one window operation is invalid!", currentPage);
			return;
		}
		if (secondWindow == currentPage) {
			currentPage = firstWindow;
			secondWindow.stopLoading();
			secondWindow.close();
			secondWindow.release(false, true);
			secondWindow = null;
		} else {
			currentPage = secondWindow;
			firstWindow.stopLoading();
			firstWindow.close();
			firstWindow.release(false, true);
		}
		firstWindow = null;
		secondWindow = currentPage;
		currentPage.activate();
		currentPage.setPaused(false);
		display.setCurrent(currentPage);
		currentPage.redraw();
	}
	
	/**
	 * With two windows open, switches to the other one. Otherwise the current page is parked in
	 * secondWindow and currentPage is nulled, so showPage builds a fresh AppHost. That new page
	 * shares sharedState with the old one, becomes firstWindow and goes through restoreSession.
	 */
	private void openSecondWindow() {
		if (firstWindow != null) {
			if (secondWindow == currentPage)
				currentPage = firstWindow;
			else
				currentPage = secondWindow;
		} else {
			// The window being parked gets a 12000 idle timeout.
			currentPage.setIdleTimeout(12000L);
			secondWindow = currentPage;
			currentPage = null;
			showPage(false);
			if (currentPage == null)
				currentPage = secondWindow;
			else {
				currentPage.sharedState = secondWindow.sharedState;
			}
			firstWindow = currentPage;
			restoreSession();
		}
		currentPage.activate();
		currentPage.setPaused(false);
		display.setCurrent(currentPage);
		currentPage.redraw();
	}
	
	private void showUserInfo() {
		currentPage.setMenuState(1);
		currentPage.requestParams = new KeyValue[1];
		currentPage.requestParams[0] = new KeyValue("command", "user_info");
		currentPage.sendRequest("", "POST", null, currentPage.requestParams, null, false, true, false, false, false, 0, null, false);
	}
	
	/**
	 * Content is usable if it has params, or a non-null URL with isEmpty false. If the page's own
	 * content fails this test, lastContent is tested the same way.
	 */
	private boolean hasPageContent() {
		PageContent content;
		if ((content = currentPage.page.content) == null) {
			return false;
		}
		if ((content.params == null)
				&& ((content.url == null) || (content.isEmpty()))) {
			if ((content = currentPage.lastContent) == null)
				return false;
			if ((content.params == null)
					&& ((content.url == null) || (content.isEmpty()))) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Does nothing while a loader is active. Otherwise it resends the chosen content's stored
	 * request and passes the page's scroll position along.
	 */
	private void loadCurrentEntry()
	{
		if (currentPage.loader != null) {
			return;
		}
		currentPage.setMenuState(1);
		if (hasPageContent()) {
			PageContent content;
			// Falls back to lastContent when the page has no content, or when its content has no
			// params and is empty.
			if ((content = currentPage.page.content) == null || (content.params == null && content.isEmpty()))
				content = currentPage.lastContent;
			if (!content.isEmpty()) {
				currentPage.prepareReload();
				currentPage.sendRequest(content.url, content.method,
						content.headers, content.params, content.body, false,
						content.secure, false, false, true,
						currentPage.page.position,
						content.referer,
						content.local);
			}
		}
	}
	
	/**
	 * Opens the bookmark form only when the page has a URL. The folder argument is true for local
	 * content, and -1 is passed as the last argument.
	 */
	private void addBookmark() {
		currentPage.setMenuState(1);
		if (currentPage.page.url != null) {
			boolean folder = currentPage.page.content != null && currentPage.page.content.local;
			display.setCurrent(new BookmarkForm(display, "Add a bookmark ",
					currentPage.page.title,
					currentPage.page.url, "", folder,
					null, currentPage, -1));
		}
	}
	
	/**
	 * Refuses when the stored favourites text is null or empty; otherwise the whole text is posted
	 * as one favoData parameter.
	 */
	private void uploadFavorites() {
		currentPage.setMenuState(1);
		String data;
		if (((data = SettingsStore.getFavoritesData()) == null) || (data.length() == 0)) {
			Utils.showAlert(display, "No records! Not upload", currentPage);
			return;
		}
		currentPage.requestParams = new KeyValue[2];
		currentPage.requestParams[0] = new KeyValue("command", "uploadFavo");
		currentPage.requestParams[1] = new KeyValue("favoData", data);
		currentPage.sendRequest("", "POST", null, currentPage.requestParams, null, false, true, false, false, false, 1, null, false);
	}
	
	private void downloadFavorites() {
		currentPage.setMenuState(1);
		currentPage.requestParams = new KeyValue[1];
		currentPage.requestParams[0] = new KeyValue("command", "downloadFavo");
		currentPage.sendRequest("", "POST", null, currentPage.requestParams, null, false, true, false, false, false, 1, null, false);
	}
	
	/**
	 * Returns at once on null, since several command fields may be null and would otherwise match.
	 * Cancel branches null the screen they close, so the next show rebuilds it.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (command == null) {
			return;
		}
		if (command == collectionCancelCommand) {
			display.setCurrent(currentPage);
			collectionList = null;
			collectionCancelCommand = null;
			collectionExitCommand = null;
			return;
		}
		if (command == collectionExitCommand) {
			fetchFullImage();
			return;
		}
		// The copy confirm is accepted only when it comes from the copy list itself.
		if ((command == copyExitCommand) && (copyList == displayable)) {
			copyContent(copyList.getSelectedIndex());
			copyExitCommand = null;
			copyCancelCommand = null;
			copyList = null;
			// Memory hint after the copy list is released.
			System.gc();
			return;
		}
		if (command == copyCancelCommand) {
			display.setCurrent(currentPage);
			copyExitCommand = null;
			copyCancelCommand = null;
			copyList = null;
			System.gc();
			return;
		}
		if (command == keywordExitCommand) {
			searchKeyword();
			return;
		}
		if (command == keywordCancelCommand) {
			display.setCurrent(currentPage);
			return;
		}
		if (command == imageCancelCommand) {
			display.setCurrent(currentPage);
			imageConfigList = null;
			return;
		}
		if (command == imageExitCommand) {
			saveImageQuality();
			return;
		}
		if (command == saveCommand) {
			saveBookmark();
			return;
		}
		if (command == formExitCommand) {
			// exitBrowser saves and tears down the page before the client shutdown runs.
			exitBrowser();
			WebClient.shutdown(true);
			return;
		}
		if (command == formCancelCommand) {
			display.setCurrent(currentPage);
			return;
		}
		if (command == saveCancelCommand) {
			display.setCurrent(currentPage);
			saveTextBox = null;
			saveCommand = null;
			saveCancelCommand = null;
			return;
		}
		// The space-list commands act on the row currently selected in spaceList.
		if (command == spaceExitCommand) {
			currentPage.setMenuState(1);
			openSpaceRecord();
			return;
		}
		if (command == spaceReturnCommand) {
			currentPage.setMenuState(1);
			display.setCurrent(currentPage);
			return;
		}
		if (command == spaceDeleteAllCommand) {
			clearSpaceRecords();
			return;
		}
		if (command == spaceRemoveCommand) {
			currentPage.setMenuState(1);
			removeSpaceRecord();
			return;
		}
	}
	
	/**
	 * Index order matches the copy list rows and the copy submenu: 0 selected text, 1 link, 2
	 * screen, 3 full page, 4 page URL, 5 image URL. Any other index copies "", which
	 * copyToClipboard reports as empty.
	 */
	private void copyContent(int i) {
		String text = "";
		switch (i) {
		case 0:
			text = currentPage.getSelectedText();
			break;
		case 1:
			text = currentPage.getLinkUrl();
			break;
		case 2:
			text = currentPage.getScreenText();
			break;
		case 3:
			text = currentPage.getPageText();
			break;
		case 4:
			text = currentPage.page.url;
			break;
		case 5:
			text = currentPage.getImageUrl();
		}
		copyToClipboard(text, currentPage);
		currentPage.setMenuState(1);
	}
	
	private void searchKeyword() {
		// The keyword is trimmed; an empty result triggers an alert and leaves the text box
		// showing.
		String keyword = keywordTextBox.getString().trim();
		if ((keyword == null) || (keyword.length() <= 0)) {
			Utils.showAlert(display, "Please enter keywords", null);
			return;
		}
		// The search starts from offset 0.
		currentPage.find(keyword, 0);
		display.setCurrent(currentPage);
	}
	
	private void saveBookmark() {
		// The page writes its state into a new store, which is then named from the text box.
		BookmarkStore store = new BookmarkStore();
		currentPage.saveTo(store);
		store.setName(saveTextBox.getString().trim());

		Utils.showAlert(display, "Save Successful", currentPage);
		currentPage.refreshScreen();
		saveTextBox = null;
		saveCommand = null;
		saveCancelCommand = null;
	}
	
	private void openSpaceRecord() {
		int selectedIndex = spaceList.getSelectedIndex();
		// the last row shows the total space, not a record
		if (spaceList.size() - 1 == selectedIndex) {
			return;
		}
		int recId;
		// Only ids that parse above 0 are loaded into the page.
		if ((recId = Utils.parseInt(spaceRecords[selectedIndex][0])) > 0) {
			BookmarkStore store = new BookmarkStore();
			store.load(recId);
			currentPage.loadFrom(store);
			currentPage.redraw();
			display.setCurrent(currentPage);
		}
	}
	
	/**
	 * Deletes the stored record, refreshes the total row, and removes the list row. spaceRecords
	 * is then rebuilt without that index; for example, removing index 1 of 3 keeps rows 0 and 2 in
	 * order. When the last record goes, spaceRecords becomes null.
	 */
	private void removeSpaceRecord() {
		int selectedIndex;
		if ((selectedIndex = spaceList.getSelectedIndex()) == spaceList.size() - 1) {
			return;
		}
		int recId;
		if ((recId = Utils.parseInt(spaceRecords[selectedIndex][0])) > 0) {
			int i = 0;
			SettingsStore.deleteRecord(recId);
			spaceList.set(spaceList.size() - 1, new StringBuffer().
					append("A total of space:")
					.append(SettingsStore.getUsedSpace()).toString(), 
					null);
			spaceList.delete(selectedIndex);
			if (spaceRecords.length > 1) {
				String[][] newRecords = new String[spaceRecords.length - 1][2];
				for (int j = 0; j < spaceRecords.length; j++) {
					if (j != selectedIndex) {
						newRecords[i][0] = spaceRecords[j][0];
						newRecords[i][1] = spaceRecords[j][1];
						i++;
					}
				}
				spaceRecords = newRecords;
			} else {
				spaceRecords = null;
			}
		}
	}
	
	/**
	 * Deletes every record and rebuilds the list so it holds only the total-space row.
	 */
	private void clearSpaceRecords() {
		SettingsStore.deleteAllRecords();
		spaceRecords = null;
		Utils.clearList(spaceList);
		spaceList.append(new StringBuffer()
				.append("A total of space:")
				.append(SettingsStore.getUsedSpace())
				.toString(), null);
		System.gc();
	}
	
	/**
	 * The selected row index is sent as the zoom value, so row 0 ("1 times the screen") sends "0".
	 * The list is cleared only when an image URL is present.
	 */
	private void fetchFullImage() {
		String url = currentPage.getImageUrl();
		int selectedIndex = collectionList.getSelectedIndex();
		if ((url != null) && (url.length() > 0)) {
			currentPage.requestParams = new KeyValue[3];
			currentPage.requestParams[0] = new KeyValue("command", "fullimg");
			currentPage.requestParams[1] = new KeyValue("url", url);
			currentPage.requestParams[2] = new KeyValue("zoom", String.valueOf(selectedIndex));
			currentPage.submitCommand();
			display.setCurrent(currentPage);
			collectionList = null;
			collectionCancelCommand = null;
			collectionExitCommand = null;
		}
	}
	
	/**
	 * The selected index is stored as the quality, saved, then used to read back its label for the
	 * alert.
	 */
	private void saveImageQuality() {
		SettingsStore.imageQuality = imageConfigList
				.getSelectedIndex();
		SettingsStore.saveSettings();
		Utils.showAlert(display, new StringBuffer().append("Have to switch:").append(imageConfigList.getString(SettingsStore.imageQuality)).toString(),currentPage);
		imageConfigList = null;
	}
	
	/**
	 * Empties both the stored history text and the page's in-memory history.
	 */
	private void clearHistory() {
		SettingsStore.setHistory("");
		currentPage.clearHistory();
		currentPage.setMenuState(1);
	}
	
	private void clearTraffic() {
		SettingsStore.clearTraffic();
		if ("http://command/command=startpage".equals(currentPage.page.url)) {
			currentPage.openStartPage(false);
		}
		currentPage.setMenuState(1);
	}
	
	/**
	 * Clears and releases each open window, then currentPage as well, which covers the case where
	 * no window fields are set.
	 */
	private void clearCache() {
		if (firstWindow != null) {
			firstWindow.clearCache();
			firstWindow.release(true, true);
		}
		if (secondWindow != null) {
			secondWindow.clearCache();
			secondWindow.release(true, true);
		}
		if (currentPage != null) {
			currentPage.clearCache();
			currentPage.release(true, true);
		}
		currentPage.setMenuState(1);
	}
	
	private void clearImportRecords() {
		SettingsStore.setImportRecords("");
		currentPage.setMenuState(1);
	}
	
	private void clearCookies() {
		currentPage.requestParams = new KeyValue[1];
		currentPage.requestParams[0] = new KeyValue("command", "delck");
		currentPage.submitCommand();
		display.setCurrent(currentPage);
	}
	
	/**
	 * Runs in order: release resources, save page state, drop input state, close, persist
	 * sessionData before clearing it, then destroy the page and null currentPage.
	 */
	private void exitBrowser() {
		currentPage.release(true, true);
		currentPage.saveState();
		currentPage.inputState = null;
		currentPage.close();
		SettingsStore.save(sessionData);
		sessionData.clear();
		sessionData = null;
		currentPage.destroy();
		currentPage = null;
	}
  
	public final void showMessage(String msg, Displayable displayable) {
		// Alerts shown this way time out after 3000 and then return to the given screen.
		Utils.showTimedAlert(display, msg, displayable, 3000);
	}
	
	/**
	 * The list is built once and reused until a confirm or cancel clears it. It is IMPLICIT, so
	 * selecting a row confirms at once.
	 */
	public final void showCopyMenu() {
		if (copyList == null) {
			copyList = new List("Copy", List.IMPLICIT);
			copyExitCommand = new Command("Exit", Command.OK, 1);
			copyCancelCommand = new Command("Cancel", Command.CANCEL, 1);
			copyList.addCommand(copyExitCommand);
			copyList.addCommand(copyCancelCommand);
			copyList.setCommandListener(this);
			copyList.append("Selected Text", null);
			copyList.append("Selected Link", null);
			copyList.append("Current Screen", null);
			copyList.append("Full Page", null);
			copyList.append("Page URL", null);
			copyList.append("Image URL", null);
			copyList.setSelectedIndex(0, true);
			// Makes a row selection fire copyExitCommand, which commandAction routes to
			// copyContent with the selected index.
			copyList.setSelectCommand(copyExitCommand);
		}
		display.setCurrent(copyList);
		currentPage.setMenuState(1);
	}
	
	/**
	 * Empty or null text only shows a message. Otherwise the text is split on Utils.lineDelimiter
	 * and each line is saved as its own clip with id -1, so two lines make two clips. Any
	 * exception reports a failure.
	 */
	public final void copyToClipboard(String text, Displayable next) {
		if ((text == null) || (text.length() == 0)) {
			showMessage("For the content of the air", next);
			return;
		}
		try {
			String[] lines = Utils.split(text, Utils.lineDelimiter);
			for (int i = 0; i < lines.length; i++)
				SettingsStore.saveClip(-1, lines[i]);
			showMessage("Successfull", next);
			return;
		} catch (Exception ex) {
			showMessage("Failure to copy the contents", next);
		}
	}
	
	/**
	 * A new form is built on each call, reusing the shared exit and cancel commands. Exit then
	 * runs exitBrowser and shuts down the web client.
	 */
	public final void showExitTips()
	{
		Form tips = new Form("Tips");
		tips.append("\"Sure to Exit? \"  You're Using Webby 5.1 English, translated by ~translator01~ ");
		tips.addCommand(formExitCommand);
		tips.addCommand(formCancelCommand);
		tips.setCommandListener(this);
		display.setCurrent(tips);
	}
}
