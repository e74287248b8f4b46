/*
 * Every request goes through sendRequest. It answers the start page and cached pages at once, and
 * otherwise starts a loader thread. load fetches and parses the page through WebClient and
 * LoadingScreen, then hands the finished PageState to show. show makes it current, updates the
 * Return/Forward list, the saved visited list and the cache ring, and calls relayout, which cuts
 * the page's nodes into positioned pieces kept in lines. paint, the key and pointer handlers,
 * moveFocus, find and the text getters all work from lines and scrollY, so relayout must run after
 * any change to the page, the font or the screen size; the loader field doubles as a cancel token,
 * since a thread no longer held there drops its result.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;

/**
 * The browser's page: a title bar, the page laid out to the screen's width, and the menu bar with
 * BrowserMenuController's menu. It loads pages on a thread of its own, follows links, and keeps the
 * visited history (shown on the start page), the Return/Forward list and the visit cache.
 * BrowserMenuController creates it and drives it; a second one makes a second window.
 */
public final class AppHost extends AppCanvas implements CommandListener
{
	/**
	 * Both openUrl and sendRequest divert this address to openStartPage, so it is built locally
	 * rather than fetched.
	 */
	public static final String START_PAGE = "http://command/command=startpage";
	public BrowserMenuController menuController;
	public PageState page = new PageState();
	/**
	 * The last request sent, loaded or not.
	 */
	public PageContent lastContent;
	public PageContent[] historyEntries = new PageContent[0];
	/**
	 * Form fields for the next request; openUrl, openFriends and the login set it just before
	 * submitCommand or sendRequest reads it.
	 */
	public KeyValue[] requestParams;
	public Font font = Font.getDefaultFont();
	public int leftMargin = 2;
	/**
	 * The key map: for each function row, { key code assigned, the row's own code }.
	 */
	public int[][] keys;
	public int screenWidth;
	public int screenHeight;
	/**
	 * The page's size while rotated.
	 */
	public int viewWidth;
	public int viewHeight;
	public boolean rotated;
	public boolean pendingReload;
	/**
	 * The thread loading a page, null when none is.
	 */
	public Thread loader;
	public DownForm activeForm;
	/**
	 * A running download whose form was put aside to show another one.
	 */
	public DownForm secondForm;
	public PageState[] cacheSlots;
	public int cacheCapacity;
	public KeywordForm inputState;
	/**
	 * The start page's menu entry, active (flags 0) while the start page is shown.
	 */
	public MenuItem startPageItem;
	/**
	 * The cookies, "host|name" to "name=value", shared by both windows.
	 */
	public Hashtable sharedState;
	long idleTimeout;
	private MenuBar menuBar;
	/**
	 * The Return/Forward list of requests: historyIndex points at the one shown, -1 when empty,
	 * and entries after it are the Forward steps until show records a new page.
	 */
	private Vector history = new Vector();
	private int historyIndex = -1;
	/**
	 * The pieces from the last relayout, in page order, each with page coordinates and a source
	 * pointing back to its ContentNode.
	 */
	private Vector lines = new Vector();
	/**
	 * Menu entries made from the current page's link templates, kept so show can take them off the
	 * menu bar before adding the next page's.
	 */
	private Vector templateItems = new Vector();
	/**
	 * The focused node from page.nodes; it is compared with each piece's source, so every piece of
	 * a wrapped link counts as focused.
	 */
	private ContentNode focus;
	private int scrollY;
	/**
	 * Height of the laid-out page in pixels; scrolling is clamped to it.
	 */
	private int pageHeight;
	/**
	 * Height of each bar, zero until refreshLayout runs.
	 */
	private int barHeight;
	/**
	 * Count of pages put into the cache; modulo the slot count it names the slot to overwrite
	 * next, so the oldest entry goes first.
	 */
	private int nextSlot;
	/**
	 * Index into lines just after the last find hit; show, resetView and a miss set it back to 0.
	 */
	private int findPosition;
	/**
	 * When '#' was pressed as a prefix, 0 when none is pending.
	 */
	private long sharpTime;
	private boolean paused;
	private String status;
	/**
	 * A message for when the page is shown again, after the screen that asked for it.
	 */
	private String notice;
	/**
	 * The scheme that commandAction puts before the text typed into ask's box.
	 */
	private String pendingScheme;
	private Form loginForm;
	private Command okCommand = new Command("OK", Command.OK, 1);
	private Command backCommand = new Command("Back", Command.BACK, 2);

	public AppHost(BrowserMenuController controller, boolean fullScreen)
	{
		menuController = controller;
		this.fullScreen = fullScreen;
		setFullScreenMode(fullScreen);
		sharedState = controller.sessionData;
		startPageItem = controller.startPageMenu;
		menuBar = new MenuBar(this, 0, 0, 0, 0);
		MenuItem[] items = { controller.openMenu, controller.navigationMenu, controller.toolsMenu, controller.phoneMenu, controller.settingsMenu, controller.uploadFavoritesMenu, controller.downloadFavoritesMenu, controller.exitMenu };
		for (int i = 0; i < items.length; i++)
			menuBar.addItem(items[i]);
		// Only the first window created becomes WebClient.canvas here; a later one takes over
		// through activate.
		if (WebClient.canvas == null)
			WebClient.canvas = this;
	}

	public void initialize()
	{
		// relayout and contentHeight use this size when not rotated; applySettings and activate
		// read it again since bars or full-screen mode change it.
		screenWidth = getWidth();
		screenHeight = getHeight();
	}

	/**
	 * Takes over the settings that change how the page looks; when force is false the bars or
	 * full-screen mode changed, and the screen size is read again.
	 */
	public void applySettings(boolean force)
	{
		theme = SettingsStore.themeIndex;
		fullScreen = SettingsStore.fullScreen;
		pendingReload = !force;
		if (!force)
			initialize();
	}

	public void refreshLayout()
	{
		// Each bar is one text line plus 3 pixels, e.g. a 16 pixel font gives 19 pixel bars.
		barHeight = font.getHeight() + 3;
		menuBar.setFont(font);
		// pointerPressed treats this width at either end of the menu bar as a soft key, sized to
		// the word Cancel plus 7 pixels.
		menuBar.softKeyWidth = font.stringWidth("Cancel") + 7;
		// relayout must follow a font change because every piece's width and line height depend on
		// the font.
		setMenuState(1);
		relayout();
	}

	protected void sizeChanged(int width, int height)
	{
		screenWidth = width;
		screenHeight = height;
		relayout();
	}

	public void allocateCache(int size)
	{
		// A negative size gives no slots; nextSlot restarts so the next page cached goes to slot
		// 0.
		cacheSlots = new PageState[Math.max(size, 0)];
		cacheCapacity = size;
		nextSlot = 0;
	}

	public void clearCache()
	{
		allocateCache(cacheCapacity);
	}

	public void clearHistory()
	{
		historyEntries = new PageContent[0];
	}

	/**
	 * Lets go of the Return/Forward list (history) and of the pictures of the page and of the
	 * cached pages (images).
	 */
	public void release(boolean history, boolean images)
	{
		if (history)
		{
			this.history.removeAllElements();
			historyIndex = -1;
		}
		if (images)
			page.images.clear();
		// Cached pages keep their own image tables, so each slot's table is cleared too; the loop
		// runs only when images is true.
		for (int i = 0; images && cacheSlots != null && i < cacheSlots.length; i++)
			if (cacheSlots[i] != null)
				cacheSlots[i].images.clear();
	}

	/**
	 * Frees the visit cache when less than bytes, besides the reserve set in the settings, is free.
	 */
	public void reserveMemory(long bytes)
	{
		// E.g. with a 100000 byte reserve and 50000 bytes asked, the cache is dropped while less
		// than 150000 bytes are free.
		if (Runtime.getRuntime().freeMemory() < bytes + SettingsStore.reservedMemory)
		{
			clearCache();
			System.gc();
		}
	}

	public void saveState()
	{
		// The traffic counter is stored as a decimal string under "traffic".
		page.position = scrollY;
		SettingsStore.putString("traffic", String.valueOf(SettingsStore.traffic));
	}

	public void close()
	{
		// Stopping first makes a running loader thread drop its result instead of replacing the
		// empty page set here.
		stopLoading();
		page = new PageState();
		lines = new Vector();
		focus = null;
	}

	public void destroy()
	{
		close();
		// cacheSlots is null afterwards; the cache loops check for null, and allocateCache is
		// needed before pages are cached again.
		release(true, true);
		cacheSlots = null;
	}

	public void activate()
	{
		// Makes this window the one WebClient works for and lays the page out again for the
		// current screen size.
		WebClient.canvas = this;
		initialize();
		relayout();
	}

	public void setPaused(boolean paused)
	{
		this.paused = paused;
	}

	/**
	 * Repaints, unless the page is paused.
	 */
	public void redraw()
	{
		// Requests made while paused are dropped; setPaused(false) does not repaint by itself.
		if (!paused)
			repaint();
	}

	public void setIdleTimeout(long millis)
	{
		idleTimeout = millis;
	}

	/**
	 * 1 closes the menu and gives the page the keys, 2 opens the menu.
	 */
	public void setMenuState(int state)
	{
		menuBar.setOpenItem(null);
		// State 2 opens the menu by setting the bar's state to 1, the value handleKey treats as
		// open; any other state closes it.
		menuBar.state = state == 2 ? 1 : 2;
		// The right soft key shows Stop while loader is set, which is why sendRequest calls this
		// after assigning loader.
		menuBar.setSoftKeys(state == 2 ? menuController.cancelMenu : menuController.menuMenu, loader != null ? menuController.stopMenu : menuController.chooseMenu);
		redraw();
	}

	public void showMenu(int state)
	{
		menuBar.state = state;
		redraw();
	}

	/**
	 * Opens an address; wap (or a WAP address with "Direct use of WAP" on) marks the page local.
	 */
	public void openUrl(String url, boolean wap)
	{
		if (url.indexOf("://") < 0)
			url = "http://" + url;
		if (url.equals(START_PAGE))
		{
			openStartPage(false);
			return;
		}
		if (url.startsWith("http://command/command="))
		{
			// 23 is the length of the command prefix, so the rest becomes the gateway command,
			// e.g. an address ending command=friend sends command friend.
			requestParams = new KeyValue[] { new KeyValue("command", url.substring(23)) };
			submitCommand();
			return;
		}
		// The current page's address goes as the referer; the page is marked local when asked, or
		// when it is a WAP address and direct WAP use is on.
		sendRequest(url, "GET", null, null, null, false, false, false, false, false, 0, page.url, wap || (SettingsStore.directWap && Utils.isWapUrl(url)));
	}

	/**
	 * Shows the start page; refresh rebuilds the one shown instead of opening it as a new page.
	 */
	public void openStartPage(boolean refresh)
	{
		PageState p = new PageState();
		p.url = START_PAGE;
		p.title = "Start Page";
		p.content.url = START_PAGE;
		p.content.local = true;
		LoadingScreen ls = new LoadingScreen();
		ls.attach(this, p);
		// Label and link pairs; the x: links go to the menu controller when followed.
		String[] links = { "Enter Address", "x:urlinput", "Bookmarks", "x:fav", "Recommended", "x:recomm", "Login", "x:login" };
		for (int i = 0; i < links.length; i += 2)
		{
			ls.appendText(links[i], null, new TextStyle(false, links[i + 1]));
			ls.appendText("\n", null, null);
		}
		ls.appendText("\nHistory:\n", null, new TextStyle(true, null));
		for (int i = 0; i < historyEntries.length; i++)
		{
			// Each visited address links to x:hist/ plus its index in historyEntries.
			ls.appendText(historyEntries[i].url, null, new TextStyle(false, "x:hist/" + i));
			ls.appendText("\n", null, null);
		}
		// Whole kilobytes by integer division, e.g. 5000 bytes shows 4 KB.
		ls.appendText("\nTraffic: " + SettingsStore.traffic / 1024 + " KB", null, null);
		// Stopping any load first keeps a finishing loader from replacing the start page.
		stopLoading();
		show(p, !refresh);
	}

	public void submitCommand()
	{
		// Sends requestParams by POST with no address, secure and past the cache, recorded as a
		// new Return/Forward step.
		navigate(null, "POST", null, requestParams, null, false, true, true, false, false, null, false);
	}

	public void navigate(String url, String method, Hashtable headers, KeyValue[] params, String body, boolean fromCache, boolean secure, boolean noCache, boolean quiet, boolean reload, String referer, boolean local)
	{
		sendRequest(url, method, headers, params, body, fromCache, secure, noCache, quiet, reload, 0, referer, local);
	}

	/**
	 * Loads a page on the loader thread: url (the gateway's command address when empty) with params
	 * sent as a form. fromCache takes the page from the visit cache when it is there, unless noCache;
	 * quiet shows no loading note; reload shows it in place of the current page, at position.
	 */
	public void sendRequest(String url, String method, Hashtable headers, KeyValue[] params, String body, boolean fromCache, boolean secure, boolean noCache, boolean quiet, boolean reload, int position, String referer, boolean local)
	{
		// The request is kept as a PageContent that also becomes the Return/Forward entry, so
		// goHistory can replay it with the same method, params and body.
		final PageContent c = new PageContent();
		c.url = url;
		// Without an explicit method, no params means GET and any params mean POST.
		c.method = method != null ? method : params == null ? "GET" : "POST";
		c.headers = headers;
		c.params = params;
		c.body = body;
		c.fromCache = fromCache;
		c.secure = secure;
		c.referer = referer;
		c.local = local;
		if (START_PAGE.equals(url))
		{
			openStartPage(reload);
			return;
		}
		// The cache is matched by exact address; a hit is shown at once with no thread, and
		// recorded unless this is a reload.
		for (int i = 0; fromCache && !noCache && cacheSlots != null && i < cacheSlots.length; i++)
		{
			if (cacheSlots[i] != null && url != null && url.equals(cacheSlots[i].content.url))
			{
				show(cacheSlots[i], !reload);
				scrollTo(position);
				return;
			}
		}
		// Clearing loader first makes any earlier thread drop its result when it finishes.
		stopLoading();
		lastContent = c;
		status = quiet ? null : "Loading...";
		// A reload, as from goHistory, must not add another Return/Forward step.
		final boolean record = !reload;
		final int at = position;
		loader = new Thread()
		{
			public void run()
			{
				// Passing the thread itself lets load tell whether it is still the current loader.
				load(c, record, at, this);
			}
		};
		setMenuState(1);
		loader.start();
	}

	private void load(PageContent c, boolean record, int position, Thread self)
	{
		// Runs on the loader thread; a fetch or parse failure still yields a page, titled Error
		// with the message as its text.
		PageState p = new PageState();
		p.content = c;
		LoadingScreen ls = new LoadingScreen();
		ls.attach(this, p);
		try
		{
			ls.parse(WebClient.fetch(this, c, p));
		}
		catch (Exception e)
		{
			p.title = "Error";
			ls.appendText("Can not open " + p.url + "\n" + e.getMessage(), null, null);
		}
		// If stopLoading ran or another request started meanwhile, loader no longer holds this
		// thread and the page is dropped.
		if (loader != self)
			return;
		if (p.title.length() == 0)
			p.title = p.url;
		show(p, record);
		scrollTo(position);
		// Pictures load one by one after the page is shown, stopping when the loader changes or
		// the image quality setting is 0; each arrival reflows the page because the real size
		// replaces the placeholder's.
		for (int i = 0; i < ls.images.size() && loader == self && SettingsStore.imageQuality > 0; i++)
		{
			ContentNode node = (ContentNode) ls.images.elementAt(i);
			try
			{
				// The picture's address is the image key up to its last '#', made whole against
				// the page address.
				byte[] data = WebClient.request(this, absolute(node.imageKey.substring(0, node.imageKey.lastIndexOf('#'))), "GET", null, null, p.url, null);
				// A picture that fails to load or decode is skipped and keeps its placeholder box.
				p.putImage(node.imageKey, Image.createImage(data, 0, data.length));
				relayout();
				redraw();
			}
			catch (Exception e)
			{
			}
		}
		// Only the current loader resets the status and soft key, so a superseded thread can't
		// clear a newer load's status.
		if (loader == self)
			stopLoading();
	}

	/**
	 * Makes p the page shown; record adds it to the Return/Forward list. Pages fetched by address
	 * join the visited history and the visit cache.
	 */
	private void show(PageState p, boolean record)
	{
		// Called from the loader thread as well as the event thread; scrolling, focus and the find
		// position restart for the new page.
		page = p;
		scrollY = 0;
		focus = null;
		findPosition = 0;
		startPageItem.flags = START_PAGE.equals(p.url) ? 0 : 1;
		if (record)
		{
			// Recording drops the Forward entries beyond the current one before appending.
			while (history.size() > historyIndex + 1)
				history.removeElementAt(history.size() - 1);
			history.addElement(p.content);
			historyIndex = history.size() - 1;
		}
		// Pages whose content reports isEmpty, and the start page, are neither listed as visited
		// nor cached.
		if (!p.content.isEmpty() && !START_PAGE.equals(p.content.url))
		{
			// This address goes first, followed by up to nine earlier entries other than itself,
			// so revisiting a listed address moves it to the top.
			StringBuffer visited = new StringBuffer(p.content.url);
			for (int i = 0; i < historyEntries.length && i < 9; i++)
				if (!p.content.url.equals(historyEntries[i].url))
					visited.append('\n').append(historyEntries[i].url);
			SettingsStore.setHistory(visited.toString());
			// The joined string is saved and parsed back, so historyEntries matches what is
			// stored.
			historyEntries = PageContent.parseList(visited.toString());
			// An older cached copy of the same address is removed so each address is cached once.
			for (int i = 0; cacheSlots != null && i < cacheSlots.length; i++)
				if (cacheSlots[i] != null && p.content.url.equals(cacheSlots[i].content.url))
					cacheSlots[i] = null;
			// Ring buffer: with 3 slots the fourth page cached overwrites slot 0.
			if (cacheSlots != null && cacheSlots.length > 0)
				cacheSlots[nextSlot++ % cacheSlots.length] = p;
		}
		// The previous page's template entries leave the menu bar, then one entry is added per key
		// of this page's linkTemplates.
		for (int i = 0; i < templateItems.size(); i++)
			menuBar.removeItem((MenuItem) templateItems.elementAt(i));
		templateItems.removeAllElements();
		for (Enumeration e = p.linkTemplates.keys(); e.hasMoreElements();)
		{
			String key = (String) e.nextElement();
			MenuItem item = new MenuItem(key, 5, 0, null, key);
			templateItems.addElement(item);
			menuBar.addItem(item);
		}
		menuBar.layoutItems();
		relayout();
		redraw();
	}

	public void goHistory(int step)
	{
		// A step that lands off either end of the list does nothing.
		int target = historyIndex + step;
		if (target < 0 || target >= history.size())
			return;
		historyIndex = target;
		PageContent c = (PageContent) history.elementAt(target);
		// historyIndex moves before the request, reload keeps sendRequest from recording it again,
		// and the cache is tried first.
		sendRequest(c.url, c.method, c.headers, c.params, c.body, true, c.secure, false, false, true, 0, c.referer, c.local);
	}

	public void stopLoading()
	{
		// Clearing loader is the only cancel signal; the thread runs on until its fetch returns
		// and then drops the result.
		loader = null;
		status = null;
		menuBar.rightItem = menuController.chooseMenu;
		redraw();
	}

	/**
	 * Keeps the position, so that Refresh shows the page where it was.
	 */
	public void prepareReload()
	{
		page.position = scrollY;
	}

	/**
	 * A fresh, empty page at the top, for content put in by hand.
	 */
	public void resetView()
	{
		stopLoading();
		page = new PageState();
		scrollY = 0;
		focus = null;
		findPosition = 0;
		startPageItem.flags = 1;
	}

	public void clearPage()
	{
		// Empties the current page and its layout in place, keeping its address and title.
		page.nodes.removeAllElements();
		page.images.clear();
		lines.removeAllElements();
		focus = null;
		scrollY = 0;
	}

	public void setPageSize(int width, int height)
	{
		pageHeight = height;
	}

	public void refreshScreen()
	{
		relayout();
		redraw();
	}

	private int contentHeight()
	{
		// The page area between the bars, e.g. a 320 pixel screen with 19 pixel bars gives 282, or
		// 301 with the title bar hidden.
		return (rotated ? viewHeight : screenHeight) - barHeight - (SettingsStore.hideTaskbar ? 0 : barHeight);
	}

	public void scrollTo(int y)
	{
		// Clamped to the last full screen, and to 0 when the page is shorter than the area, e.g.
		// an 800 pixel page in a 282 pixel area stops at 518.
		scrollY = Math.max(0, Math.min(y, pageHeight - contentHeight()));
		page.position = scrollY;
	}

	/**
	 * Cuts the page's nodes into pieces placed on lines as wide as the screen (or as the rotated
	 * view).
	 */
	public void relayout()
	{
		// Room for text: the screen or rotated view less the scroll bar and 2 pixels, e.g. 240
		// with a 4 pixel bar gives 234.
		int width = (rotated ? viewWidth : screenWidth) - Math.max(SettingsStore.scrollBarWidth, 0) - 2;
		Font bold = Font.getFont(font.getFace(), Font.STYLE_BOLD, font.getSize());
		Vector out = new Vector();
		int x = leftMargin;
		int y = 2;
		int lineHeight = font.getHeight();
		for (int i = 0; i < page.nodes.size(); i++)
		{
			ContentNode node = (ContentNode) page.nodes.elementAt(i);
			Font f = node.bold ? bold : font;
			// A newLine node breaks the line unless nothing has been placed yet, so the first line
			// is not left blank.
			if (node.newLine && (x > leftMargin || !out.isEmpty()))
			{
				x = leftMargin;
				y += lineHeight;
				lineHeight = font.getHeight();
			}
			if (node.imageKey != null)
			{
				Image image = (Image) page.images.get(node.imageKey);
				// A picture not yet loaded gets the node's declared size, or its text's width plus
				// 4 and one text line, as a placeholder.
				int w = image != null ? image.getWidth() : node.width > 0 ? node.width : font.stringWidth(node.text) + 4;
				int h = image != null ? image.getHeight() : node.height > 0 ? node.height : font.getHeight();
				// A picture that doesn't fit moves to a new line unless it already starts one; one
				// wider than the line stays and overflows.
				if (x + w > width && x > leftMargin)
				{
					x = leftMargin;
					y += lineHeight;
					lineHeight = font.getHeight();
				}
				out.addElement(piece(node, node.text, x, y, w, h));
				x += w + 1;
				// The line grows to its tallest item, with 1 pixel more below a picture.
				lineHeight = Math.max(lineHeight, h + 1);
				continue;
			}
			String text = node.text;
			int start = 0;
			while (start < text.length())
			{
				int end = start;
				int space = -1;
				// end advances while the text from start through end still fits, remembering the
				// last space seen.
				while (end < text.length() && x + f.substringWidth(text, start, end - start + 1) <= width)
				{
					if (text.charAt(end) == ' ')
						space = end;
					end++;
				}
				// Break after the last space that fits; else, if the line already has content,
				// place nothing and retry on a new line; else force one character. E.g. with room
				// for 'hello wo' of 'hello world', 'hello ' is placed and 'world' starts the next
				// line.
				if (end < text.length() && space >= start)
					end = space + 1;
				else if (end < text.length() && x > leftMargin)
					end = start;
				else if (end == start)
					end = start + 1;
				if (end > start)
				{
					String part = text.substring(start, end);
					out.addElement(piece(node, part, x, y, f.stringWidth(part), f.getHeight()));
					x += f.stringWidth(part);
					lineHeight = Math.max(lineHeight, f.getHeight());
					start = end;
				}
				// Leftover text always starts a new line, whose height restarts at this font's.
				if (start < text.length())
				{
					x = leftMargin;
					y += lineHeight;
					lineHeight = f.getHeight();
				}
			}
		}
		lines = out;
		// The page ends below the last line, e.g. a last line at y 400 with 16 pixel text gives
		// 416.
		pageHeight = y + lineHeight;
	}

	private ContentNode piece(ContentNode node, String text, int x, int y, int width, int height)
	{
		// source points back to the node so focus, highlighting and taps treat all pieces of a
		// node as one.
		ContentNode piece = new ContentNode(node.link, text, node.bold, false);
		piece.imageKey = node.imageKey;
		piece.x = x;
		piece.y = y;
		piece.width = width;
		piece.height = height;
		piece.source = node;
		return piece;
	}

	/**
	 * Draws the page, turned a quarter (to the side the Rotate setting names) when rotated.
	 */
	public void paint(Graphics g)
	{
		if (!rotated)
		{
			paintPage(g, screenWidth, screenHeight);
			return;
		}
		// The page is drawn unrotated into a buffer of the view's size and then turned onto the
		// screen; createImage needs a positive size, hence the minimum of 1.
		Image buffer = Image.createImage(Math.max(viewWidth, 1), Math.max(viewHeight, 1));
		paintPage(buffer.getGraphics(), viewWidth, viewHeight);
		// Screen mode 1 turns it 90 degrees, any other mode 270.
		g.drawRegion(buffer, 0, 0, buffer.getWidth(), buffer.getHeight(), Utils.screenMode == 1 ? Sprite.TRANS_ROT90 : Sprite.TRANS_ROT270, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	private void paintPage(Graphics g, int width, int height)
	{
		int[] colors = BrowserMenuController.themeColors;
		// top is where the page area starts, 0 with the title bar hidden; bottom is where the menu
		// bar starts.
		int top = SettingsStore.hideTaskbar ? 0 : barHeight;
		int bottom = height - barHeight;
		Font bold = Font.getFont(font.getFace(), Font.STYLE_BOLD, font.getSize());
		g.setClip(0, 0, width, height);
		g.setColor(BrowserMenuController.backgroundColor);
		g.fillRect(0, 0, width, height);
		g.setClip(0, top, width, bottom - top);
		for (int i = 0; i < lines.size(); i++)
		{
			ContentNode piece = (ContentNode) lines.elementAt(i);
			// Page coordinates become screen ones by adding top and subtracting the scroll; pieces
			// wholly outside the area are skipped.
			int y = top + piece.y - scrollY;
			if (y + piece.height < top || y > bottom)
				continue;
			if (focus != null && piece.source == focus)
			{
				g.setColor(colors[2]);
				g.fillRect(piece.x - 1, y, piece.width + 2, piece.height);
			}
			Image image = piece.imageKey == null ? null : (Image) page.images.get(piece.imageKey);
			g.setColor(piece.link != null ? colors[1] : colors[3]);
			g.setFont(piece.bold ? bold : font);
			if (image != null)
				g.drawImage(image, piece.x, y, Graphics.TOP | Graphics.LEFT);
			else if (piece.imageKey != null)
			{
				// A picture not yet loaded is drawn as a box with its text inside.
				g.drawRect(piece.x, y, piece.width - 1, piece.height - 1);
				g.drawString(piece.text, piece.x + 2, y, Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				g.drawString(piece.text, piece.x, y, Graphics.TOP | Graphics.LEFT);
				if (piece.link != null)
					g.drawLine(piece.x, y + piece.height - 1, piece.x + piece.width, y + piece.height - 1);
			}
		}
		if (pageHeight > bottom - top && SettingsStore.scrollBarWidth > 0)
		{
			g.setColor(colors[0]);
			// The thumb's offset and length are the visible share of the page, at least 4 pixels,
			// e.g. a 200 pixel area on an 800 pixel page at scroll 300 gives a 50 pixel thumb 75
			// pixels down.
			g.fillRect(width - SettingsStore.scrollBarWidth, top + scrollY * (bottom - top) / pageHeight, SettingsStore.scrollBarWidth, Math.max(4, (bottom - top) * (bottom - top) / pageHeight));
		}
		g.setClip(0, 0, width, height);
		g.setFont(font);
		if (top > 0)
		{
			Utils.drawBar(colors[0], g, null, 0, width, 0, barHeight);
			g.setColor(colors[22]);
			// While loading, the status replaces the page title.
			g.drawString(status != null ? status : page.title, 2, 1, Graphics.TOP | Graphics.LEFT);
		}
		Utils.drawBar(colors[0], g, null, 0, width, bottom, barHeight);
		// pointerPressed relies on the menu bar's place as set by the last paint.
		menuBar.y = bottom;
		menuBar.width = width;
		menuBar.paint(g);
	}

	protected void keyRepeated(int key)
	{
		// Held keys repeat as presses, so scrolling and moving between links continue while a key
		// is down.
		handleKey(key);
	}

	public void handleKey(int key)
	{
		handleKey(key, -1);
	}

	/**
	 * A key press; action is its game action, or -1 to look it up. With the menu open the keys move
	 * through it. On the page, digits, '*' and '#' followed by another of them act through the key
	 * map, the arrows move between links and scroll, and FIRE follows the link.
	 */
	public void handleKey(int key, int action)
	{
		Utils.noteKey(key);
		if (action == -1)
		{
			try
			{
				// getGameAction throws for a code that is no key, which is taken as no action.
				action = getGameAction(key);
			}
			catch (Exception e)
			{
				action = 0;
			}
		}
		boolean digit = (key >= '0' && key <= '9') || key == '*' || key == '#';
		// A '#' prefix expires after 3 seconds.
		if (sharpTime != 0 && System.currentTimeMillis() - sharpTime > 3000)
			sharpTime = 0;
		// Soft keys come first and work whether or not the menu is open.
		if (key == Utils.leftSoftKey || key == Utils.rightSoftKey)
		{
			MenuItem item = key == Utils.leftSoftKey ? menuBar.leftItem : menuBar.rightItem;
			if (item != null)
				menuController.handleMenuAction(item, this);
		}
		else if (menuBar.state == 1)
		{
			// With the menu open, FIRE or 5 opens the submenu when getSelectedItem returns null,
			// else closes the menu and runs the entry; 0 acts as Cancel.
			if (action == FIRE || key == KEY_NUM5)
			{
				MenuItem item = menuBar.getSelectedItem();
				if (item == null)
					menuBar.openSubmenu();
				else
				{
					setMenuState(1);
					menuController.handleMenuAction(item, this);
				}
			}
			else if (action == UP || key == KEY_NUM2)
				menuBar.selectPrevious();
			else if (action == DOWN || key == KEY_NUM8)
				menuBar.selectNext();
			else if (action == LEFT || key == KEY_NUM4)
				menuBar.closeSubmenu();
			else if (action == RIGHT || key == KEY_NUM6)
				menuBar.openSubmenu();
			else if (key == KEY_NUM0)
				menuController.handleMenuAction(menuController.cancelMenu, this);
		}
		else if (key == '#' && sharpTime == 0)
			sharpTime = System.currentTimeMillis();
		else if (digit)
		{
			// A key after the '#' prefix becomes a negative code: '*' gives -1011, '#' gives -1012
			// and digit d gives -1001 - d, e.g. '#' then '5' gives -1006; a plain key keeps its
			// character code.
			int code = key;
			if (sharpTime != 0)
				code = key == '*' ? -1011 : key == '#' ? -1012 : -1001 - (key - '0');
			sharpTime = 0;
			// Only the first row whose assigned code matches runs.
			for (int i = 0; keys != null && i < keys.length; i++)
			{
				if (keys[i][0] == code)
				{
					runKey(keys[i][1]);
					break;
				}
			}
		}
		else if (action == UP || action == DOWN)
			moveFocus(action == UP ? -1 : 1);
		else if (action == LEFT || action == RIGHT)
			scrollTo(scrollY + (action == LEFT ? -1 : 1) * (contentHeight() - font.getHeight()));
		else if (action == FIRE)
			follow();
		// Every key ends with a repaint, whichever branch ran.
		redraw();
	}

	/**
	 * Runs the function of a key map row, named by the row's own code.
	 */
	private void runKey(int function)
	{
		BrowserMenuController c = menuController;
		// A page step is the content height less one text line, so a line stays visible across the
		// step.
		int step = contentHeight() - font.getHeight();
		// Indexed by digit; '1', '2', '4', '5', '6' and '8' are handled before this table is read.
		MenuItem[] digits = { c.menuMenu, null, null, c.windowSwitchMenu, null, null, null, c.returnMenu, null, c.forwardMenu };
		// Indexed by -1001 - code, so -1001 is index 0 and -1018 index 17; -1010 and -1012 to
		// -1014 are handled before this table is read.
		MenuItem[] sharps = { c.enterAddressMenu, c.recommendedMenu, c.bookmarksMenu, c.backMenu, c.rotateMenu, c.findMenu, c.collectionMenu, c.ucwebSettingsMenu, c.imageMenu, null, null, null, null, null, c.pageInfoMenu, c.downloadManagerMenu, c.visitCacheMenu, c.startPageMenu };
		MenuItem item = null;
		// '1' jumps to the top, or to the end when already at the top.
		if (function == '1')
			scrollTo(scrollY > 0 ? 0 : pageHeight);
		else if (function == '2' || function == '8')
			moveFocus(function == '2' ? -1 : 1);
		else if (function == '4' || function == '6')
			scrollTo(scrollY + (function == '4' ? -step : step));
		else if (function == '5')
			follow();
		else if (function == '*')
			item = c.refreshMenu;
		else if (function == -1010)
			c.showCopyMenu();
		else if (function == -1012)
			SettingsStore.hideTaskbar = !SettingsStore.hideTaskbar;
		else if (function == -1013 || function == -1014)
			scrollTo(scrollY + (function == -1013 ? -1 : 1) * font.getHeight());
		else if (function >= '0' && function <= '9')
			item = digits[function - '0'];
		else if (function <= -1001 && function >= -1018)
			item = sharps[-1001 - function];
		if (item != null)
			c.handleMenuAction(item, this);
	}

	/**
	 * A tap on the ends of the menu bar acts as the soft keys, on a menu entry chooses it, and on a
	 * link or picture follows it.
	 */
	protected void pointerPressed(int x, int y)
	{
		MenuItem item = menuBar.itemAt(x, y);
		boolean open = menuBar.state == 1;
		if (y > menuBar.y && (x < menuBar.softKeyWidth || x > menuBar.width - menuBar.softKeyWidth))
			handleKey(x < menuBar.softKeyWidth ? Utils.leftSoftKey : Utils.rightSoftKey, 0);
		else if (open)
		{
			// A tap off the menu closes it; a tap on an entry without children goes to handleKey
			// as FIRE, which acts on the bar's selected entry.
			if (item == null)
				setMenuState(1);
			else if (item.children.isEmpty())
				handleKey(KEY_NUM5, FIRE);
		}
		// Page taps count only when the menu was closed before the tap and the tap is above the
		// menu bar.
		for (int i = 0; !open && y < menuBar.y && i < lines.size(); i++)
		{
			ContentNode piece = (ContentNode) lines.elementAt(i);
			// The piece's screen top, with the title bar added unless it is hidden.
			int top = piece.y - scrollY + (SettingsStore.hideTaskbar ? 0 : barHeight);
			if ((piece.link != null || piece.imageKey != null) && x >= piece.x && x < piece.x + piece.width && y >= top && y < top + piece.height)
			{
				// The tapped node takes the focus because follow acts on the focus; a picture
				// without a link only gets focused.
				focus = piece.source;
				follow();
			}
		}
		redraw();
	}

	private boolean onScreen(ContentNode piece)
	{
		// True when any part of the piece lies in the page area.
		return piece.y + piece.height > scrollY && piece.y < scrollY + contentHeight();
	}

	/**
	 * Moves the focus to the next link or picture on the screen in the direction given; with none
	 * there, scrolls a screen that way.
	 */
	private void moveFocus(int direction)
	{
		// passed starts false only when the focus is on screen, so the search begins after it;
		// otherwise the first link in the direction is taken.
		boolean passed = true;
		for (int i = 0; focus != null && i < lines.size(); i++)
			if (((ContentNode) lines.elementAt(i)).source == focus && onScreen((ContentNode) lines.elementAt(i)))
				passed = false;
		ContentNode next = null;
		for (int n = 0; n < lines.size() && next == null; n++)
		{
			// Pieces are scanned from the start going down and from the end going up.
			ContentNode piece = (ContentNode) lines.elementAt(direction > 0 ? n : lines.size() - 1 - n);
			if (piece.source == focus)
				passed = true;
			else if (passed && (piece.link != null || piece.imageKey != null) && (direction > 0 ? piece.y + piece.height > scrollY : piece.y < scrollY + contentHeight()))
				next = piece;
		}
		// With no link ahead on screen the page scrolls a step that way, and a link brought into
		// view by that gets the focus.
		if (next == null || !onScreen(next))
			scrollTo(scrollY + direction * (contentHeight() - font.getHeight()));
		if (next != null && onScreen(next))
		{
			focus = next.source;
			// A focused link partly off the area is scrolled fully into view.
			if (next.y + next.height > scrollY + contentHeight())
				scrollTo(next.y + next.height - contentHeight());
			else if (next.y < scrollY)
				scrollTo(next.y);
		}
	}

	private void follow()
	{
		if (focus == null || focus.link == null)
			return;
		// x: links go to the controller, tel: dials, sms: and mailto: go to the platform, and
		// anything else opens against the current page, keeping its local mark.
		String link = focus.link;
		if (link.startsWith("x:"))
			menuController.handleCommandUrl(link);
		else if (link.startsWith("tel:"))
			dial(link.substring(4));
		else if (link.startsWith("sms:") || link.startsWith("mailto:"))
			platformRequest(link);
		else
			openUrl(absolute(link), page.content.local);
	}

	/**
	 * A link's address made whole against the page's address.
	 */
	private String absolute(String link)
	{
		String base = page.url;
		// A link with ':' after its first character counts as whole, as does any link when the
		// page address has no scheme.
		if (link.indexOf(':') > 0 || base == null || base.indexOf("://") < 0)
			return link;
		// path is the index of the first '/' after the host; a base without one gets a trailing
		// '/'.
		int path = base.indexOf('/', base.indexOf("://") + 3);
		if (path < 0)
		{
			base = base + "/";
			path = base.length() - 1;
		}
		// A link starting with '/' replaces the whole path; any other replaces the last path part
		// after the query is dropped, e.g. on a page at /d/p?q=1, 'i' becomes /d/i and '/x'
		// becomes /x on the same host.
		if (link.startsWith("/"))
			return base.substring(0, path) + link;
		if (base.indexOf('?') >= 0)
			base = base.substring(0, base.indexOf('?'));
		return base.substring(0, base.lastIndexOf('/') + 1) + link;
	}

	/**
	 * Moves to the next place of the keyword on the page, from the place last found on.
	 */
	public void find(String keyword, int from)
	{
		String word = keyword.toLowerCase();
		// Case is ignored and pictures are skipped; findPosition already points past the last hit
		// and from is added to it.
		for (int i = findPosition + from; i < lines.size(); i++)
		{
			ContentNode piece = (ContentNode) lines.elementAt(i);
			if (piece.imageKey == null && piece.text.toLowerCase().indexOf(word) >= 0)
			{
				findPosition = i + 1;
				scrollTo(piece.y);
				redraw();
				return;
			}
		}
		// A miss restarts from the top next time and leaves a notice for showNotify.
		findPosition = 0;
		notice = "Not found: " + keyword;
	}

	protected void showNotify()
	{
		// The notice is alerted once when this canvas is shown and then cleared.
		if (notice != null)
			Utils.showAlert(BrowserMenuController.display, notice, this);
		notice = null;
	}

	public String getSelectedText()
	{
		return focus == null ? null : focus.text;
	}

	public String getLinkUrl()
	{
		return focus == null || focus.link == null ? null : absolute(focus.link);
	}

	public String getImageUrl()
	{
		return focus == null || focus.imageKey == null ? null : absolute(focus.imageKey.substring(0, focus.imageKey.lastIndexOf('#')));
	}

	public String getScreenText()
	{
		return text(scrollY, scrollY + contentHeight());
	}

	public String getPageText()
	{
		return text(0, pageHeight);
	}

	/**
	 * The text of the lines between two heights, a line of text each.
	 */
	private String text(int from, int to)
	{
		StringBuffer sb = new StringBuffer();
		// lineY is the previous piece's row; a change of row inserts the platform's line
		// delimiter.
		int lineY = -1;
		for (int i = 0; i < lines.size(); i++)
		{
			ContentNode piece = (ContentNode) lines.elementAt(i);
			if (piece.imageKey != null || piece.y + piece.height <= from || piece.y >= to)
				continue;
			if (lineY >= 0 && piece.y != lineY)
				sb.append(Utils.lineDelimiter);
			sb.append(piece.text);
			lineY = piece.y;
		}
		return sb.toString().trim();
	}

	public void showPageInfo()
	{
		Utils.showTimedAlert(BrowserMenuController.display, "Address: " + page.url + "\nTitle: " + page.title + "\nSize: " + page.size + " bytes", this, Alert.FOREVER);
	}

	/**
	 * Saves the page shown into a saved page.
	 */
	public void saveTo(BookmarkStore store)
	{
		store.url = page.url;
		// Only the address and the laid-out text are kept, so pictures and links are not saved.
		store.text = getPageText();
	}

	public void loadFrom(BookmarkStore store)
	{
		PageState p = new PageState();
		p.url = store.url;
		p.title = store.name;
		p.content.local = true;
		LoadingScreen ls = new LoadingScreen();
		ls.attach(this, p);
		ls.appendText(store.text, null, null);
		show(p, true);
	}

	public void openGoogle()
	{
		openUrl("http://www.google.com/", false);
	}

	public void openFaq()
	{
		openUrl("http://portal.example/faq.php", false);
	}

	public void openFriends()
	{
		requestParams = new KeyValue[] { new KeyValue("command", "friend") };
		submitCommand();
	}

	/**
	 * The login form: its name and password go to the gateway's _login, and are kept for logging
	 * in at the start (the password only with "Save password" on).
	 */
	public void openLogin()
	{
		// The two fields are read back by position, 0 for the name and 1 for the password, in
		// commandAction.
		String[] user = SettingsStore.getCredentials();
		loginForm = new Form("Login");
		loginForm.append(new TextField("Name", user[0], 32, TextField.ANY));
		loginForm.append(new TextField("Password", user[1], 32, TextField.PASSWORD));
		loginForm.addCommand(okCommand);
		loginForm.addCommand(backCommand);
		loginForm.setCommandListener(this);
		BrowserMenuController.display.setCurrent(loginForm);
	}

	public void dial(String number)
	{
		// With no number the user is asked for one, and commandAction dials what is typed.
		if (number == null || number.length() == 0)
			ask("tel:", "Number", TextField.PHONENUMBER);
		else
			platformRequest("tel:" + number);
	}

	public void sendSms()
	{
		ask("sms:", "Number", TextField.PHONENUMBER);
	}

	public void sendEmail()
	{
		ask("mailto:", "E-mail", TextField.EMAILADDR);
	}

	private void ask(String scheme, String title, int constraints)
	{
		// commandAction later builds the request from this scheme and the box's text, e.g. tel:
		// plus the typed number.
		pendingScheme = scheme;
		TextBox box = new TextBox(title, "", 64, constraints);
		box.addCommand(okCommand);
		box.addCommand(backCommand);
		box.setCommandListener(this);
		BrowserMenuController.display.setCurrent(box);
	}

	private void platformRequest(String url)
	{
		try
		{
			// A failing platform request shows an alert instead of passing the exception on.
			WebClient.midlet.platformRequest(url);
		}
		catch (Exception e)
		{
			Utils.showAlert(BrowserMenuController.display, "Can not open " + url, this);
		}
	}

	public void commandAction(Command c, Displayable d)
	{
		// Both OK and Back return to the page first.
		BrowserMenuController.display.setCurrent(this);
		if (c != okCommand)
			return;
		// Any displayable other than the login form is the box from ask.
		if (d != loginForm)
		{
			platformRequest(pendingScheme + ((TextBox) d).getString());
			return;
		}
		String name = ((TextField) loginForm.get(0)).getString().trim();
		String pass = ((TextField) loginForm.get(1)).getString();
		SettingsStore.putString("user", name);
		// Without Save password, an empty password replaces the stored one.
		SettingsStore.putString("pass", SettingsStore.savePassword ? pass : "");
		requestParams = new KeyValue[] { new KeyValue("clientAction", "login.click"), new KeyValue("name", name), new KeyValue("pass", pass) };
		// The login goes to the server address with _login appended, secure, and is recorded as a
		// new page.
		sendRequest(Utils.serverUrl + "_login", "POST", null, requestParams, null, false, true, false, false, false, 0, null, false);
	}
}
