/*
 * Drives the bookmark screens the way a user would, through menu items, keys, taps and form
 * buttons. After each step it checks two views: the rows the list shows and the records the
 * SettingsStore holds. Each test starts from Phone.start, seeds the store with store, and opens
 * the screen anew with open, so the tree is read back from the stored records. Private fields of
 * the screens are reached by reflection, so renaming one of them breaks these tests without a
 * compile error.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * Jobs of the bookmarks: the tree, its changes, a bookmark of the page shown, export and import,
 * Synchronize.
 */
public class BookmarkTest
{
	private static Object field(Object o, String name) throws Exception
	{
		// getDeclaredField looks only at the runtime class itself, so the field must be declared
		// there and not in a superclass; a wrong name throws NoSuchFieldException.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * Runs one of the screen's menu items (private fields), as choosing it in the menu does.
	 */
	private static void act(BookmarkScreen s, String item) throws Exception
	{
		s.handleMenuAction((MenuItem) field(s, item), s);
	}

	/**
	 * The rows shown, the selected one marked with *.
	 */
	private static String rows(AppCanvas s) throws Exception
	{
		// A FileView keeps its rows in fileList, and every other screen in bookmarkList. Each row
		// ends with a comma, so two rows with the cursor on the first read "News*,Site,", and an
		// empty list reads as the empty string.
		BookmarkList l = (BookmarkList) field(s, s instanceof FileView ? "fileList" : "bookmarkList");
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < l.count(); i++)
			sb.append(l.getNode(i).name).append(i == l.cursor ? "*" : "").append(',');
		return sb.toString();
	}

	/**
	 * The stored bookmarks in record order, as name|url|folder.
	 */
	private static String stored()
	{
		BookmarkRecord[] r = SettingsStore.loadBookmarks();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < r.length; i++)
			sb.append(r[i].name).append('|').append(r[i].url).append('|').append(r[i].parentId).append(';');
		return sb.toString();
	}

	private static void store(String[] records)
	{
		SettingsStore.clearBookmarks();
		// records holds triples of name, url and parent name, so its length must be a multiple of
		// three. The store is cleared first, so the record order is the order given.
		for (int i = 0; i < records.length; i += 3)
			SettingsStore.storeBookmark(-1, records[i], records[i + 1], records[i + 2], false);
	}

	/**
	 * Open > Bookmarks from the page: a screen built anew.
	 */
	private static BookmarkScreen open(BrowserMenuController c) throws Exception
	{
		Phone.start();
		c.handleMenuAction(c.bookmarksMenu, c.currentPage);
		return (BookmarkScreen) Phone.shows(BookmarkScreen.class);
	}

	/**
	 * The text of the tip shown, once it is gone again.
	 */
	private static String tip() throws Exception
	{
		String text = Phone.alert();
		// The text is taken first; waiting for the Alert to leave keeps the next key or button
		// from reaching the tip instead of the screen.
		Phone.waitUntil("the tip goes", new Phone.Check()
		{
			boolean ok()
			{
				return !(Phone.current() instanceof Alert);
			}
		});
		return text;
	}

	private static void save(BookmarkForm f, String name, String url) throws Exception
	{
		((TextField) f.get(0)).setString(name);
		if (url != null)
			((TextField) f.get(1)).setString(url);
		// A null url leaves field 1 untouched, so folder forms get only a name; the label "Save "
		// must match exactly, trailing space included.
		Phone.press(f, "Save ");
	}

	private static void key(AppCanvas s, int key, int times)
	{
		for (int i = 0; i < times; i++)
			s.handleKey(key);
	}

	@Test
	public void bookmarksShowTheTreeAndOpenLoadsTheBookmark() throws Exception
	{
		BrowserMenuController c = Phone.start();
		// Seeds a folder News, a root bookmark Site, and Two inside News; only the two root
		// entries are listed at first.
		store(new String[] { "News", "", "", "Site", Phone.site("index.html"), "", "Two", Phone.site("page2.html"), "News" });
		BookmarkScreen s = open(c);
		assertEquals("News*,Site,", rows(s));
		assertSame(Utils.folderImage, ((BookmarkList) field(s, "bookmarkList")).getNode(0).image);
		// Key 5 on a folder row opens the folder, and the parent row ".." comes first and takes
		// the cursor.
		s.handleKey(AppHost.KEY_NUM5);
		assertEquals("..*,Two,", rows(s));
		s.handleKey(Utils.rightSoftKey);
		assertEquals("News*,Site,", rows(s));
		key(s, AppHost.KEY_NUM5, 1);
		// Key 5 enters News again and key 8 moves from ".." to Two, so Open loads page2.html into
		// the current page.
		key(s, AppHost.KEY_NUM8, 1);
		act(s, "openItem");
		Phone.shows(c.currentPage);
		Phone.loaded(c.currentPage);
		assertEquals("Page Two", c.currentPage.page.title);
		s = open(c);
		s.handleKey(Utils.rightSoftKey);
		Phone.shows(c.currentPage);
	}

	@Test
	public void addRefusesEmptyFieldsAndDirectoriesOutsideTheRootOrWithAUsedName() throws Exception
	{
		BrowserMenuController c = Phone.start();
		store(new String[] { "News", "", "" });
		BookmarkScreen s = open(c);
		act(s, "bookmarksItem");
		BookmarkForm f = (BookmarkForm) Phone.shows(BookmarkForm.class);
		// Each refused save stays on the form and shows its own tip, and the messages are matched
		// exactly, trailing spaces included.
		save(f, "", null);
		assertEquals("Name is empty", tip());
		save(f, "Mine", "");
		assertEquals("Website is empty ", tip());
		save(f, "Mine", "http://mine/");
		assertEquals("Save success", tip());
		// Add > Directory through the menu keys
		s.handleKey(Utils.leftSoftKey);
		key(s, AppHost.KEY_NUM8, 1);
		key(s, AppHost.KEY_NUM5, 1);
		key(s, AppHost.KEY_NUM8, 1);
		key(s, AppHost.KEY_NUM5, 1);
		f = (BookmarkForm) Phone.shows(BookmarkForm.class);
		assertEquals("New Directory ", f.getTitle());
		save(f, "News", null);
		assertEquals("Already have same file name", tip());
		save(f, "Docs", null);
		assertEquals("Save success", tip());
		Phone.shows(s);
		assertEquals("News||;Mine|http://mine/|;Docs||;", stored());
		s = open(c);
		assertEquals("News*,Mine,Docs,", rows(s));
		s.handleKey(AppHost.KEY_NUM5);
		act(s, "directoryItem");
		// Inside a folder a directory is refused but a bookmark is not; the bookmark is stored
		// with the folder's name as its parentId.
		assertEquals("Only in the root directory to build a bookmark! ", tip());
		act(s, "bookmarksItem");
		save((BookmarkForm) Phone.shows(BookmarkForm.class), "Inner", "http://inner/");
		assertEquals("Save success", tip());
		assertEquals("..*,Inner,", rows(s));
		assertTrue(stored().endsWith("Inner|http://inner/|News;"));
	}

	@Test
	public void renamingAFolderMovesItsChildrenAndDeletingItTakesThemAlong() throws Exception
	{
		BrowserMenuController c = Phone.start();
		store(new String[] { "News", "", "", "Two", "http://two/", "News", "Docs", "", "", "D1", "http://d1/", "Docs" });
		BookmarkScreen s = open(c);
		act(s, "editItem");
		save((BookmarkForm) Phone.shows(BookmarkForm.class), "Daily", null);
		assertEquals("Save success", tip());
		// Two's parent changes from News to Daily, while Docs and D1 keep their own.
		assertEquals("Daily||;Two|http://two/|Daily;Docs||;D1|http://d1/|Docs;", stored());
		s = open(c);
		s.handleKey(AppHost.KEY_NUM5);
		assertEquals("..*,Two,", rows(s));
		s.handleKey(Utils.rightSoftKey);
		// a tap on Delete in the menu
		MenuBar bar = (MenuBar) field(s, "menuBar");
		s.setMenuMode(1);
		// After setMenuMode(1), the loop walks y upward from bar.y one pixel at a time until
		// itemAt(1, y) is the Delete item, then taps there.
		int y = bar.y;
		while (y > 0 && bar.itemAt(1, --y) != field(s, "deleteItem"));
		s.pointerPressed(1, y);
		// Confirming with Yes deletes Daily together with its child Two, and the cursor moves to
		// Docs, the only row left.
		Phone.press(Phone.shows(Form.class), "Yes");
		Phone.shows(s);
		assertEquals("Docs||;D1|http://d1/|Docs;", stored());
		assertEquals("Docs*,", rows(s));
		act(s, "deleteAllItem");
		Phone.press(Phone.shows(Form.class), "Yes");
		Phone.shows(s);
		assertEquals("", stored());
		assertEquals("", rows(open(c)));
	}

	@Test
	public void movesKeepTheParentRowAndGotoMovesABookmarkIntoAFolder() throws Exception
	{
		BrowserMenuController c = Phone.start();
		store(new String[] { "News", "", "", "A", "http://a/", "News", "B", "http://b/", "News", "Docs", "", "" });
		BookmarkScreen s = open(c);
		s.handleKey(AppHost.KEY_NUM5);
		key(s, AppHost.KEY_NUM8, 2);
		act(s, "moveUpItem");
		assertEquals("..,B*,A,", rows(s));
		// A second Move Up leaves B in place because ".." stays first; the stored order shows A
		// and B swapped.
		act(s, "moveUpItem");
		assertEquals("..,B*,A,", rows(s));
		assertEquals("News||;B|http://b/|News;A|http://a/|News;Docs||;", stored());
		act(s, "moveDownItem");
		assertEquals("..,A,B*,", rows(s));
		act(s, "gotoItem");
		List dirs = (List) Phone.shows(List.class);
		// Choosing Docs at index 2 and then Yes moves B there; B keeps its place in record order
		// and only its parentId changes.
		assertEquals("Docs", dirs.getString(2));
		dirs.setSelectedIndex(2, true);
		Phone.press("Yes");
		Phone.shows(s);
		assertEquals("..*,A,", rows(s));
		assertEquals("News||;A|http://a/|News;B|http://b/|Docs;Docs||;", stored());
	}

	@Test
	public void addBookmarkFromThePageTakesItsTitleAndAddress() throws Exception
	{
		BrowserMenuController c = Phone.start();
		SettingsStore.clearBookmarks();
		// The form is filled from the page opened: its address goes into field 1, and, as stored()
		// shows, its title Test Site becomes the name.
		AppHost page = Phone.open(Phone.site("index.html"));
		c.handleMenuAction(c.addBookmarkMenu, page);
		BookmarkForm f = (BookmarkForm) Phone.shows(BookmarkForm.class);
		assertEquals(Phone.site("index.html"), ((TextField) f.get(1)).getString());
		Phone.press("Save ");
		assertEquals("Save success", tip());
		assertSame(page, Phone.current());
		assertEquals("Test Site|" + Phone.site("index.html") + "|;", stored());
		// A query of 600 x characters checks that the url field takes the whole address.
		String longUrl = Phone.site("index.html?q=" + new String(new char[600]).replace('\0', 'x'));
		c.handleMenuAction(c.addBookmarkMenu, Phone.open(longUrl));
		assertEquals(longUrl, ((TextField) ((BookmarkForm) Phone.shows(BookmarkForm.class)).get(1)).getString());
	}

	/**
	 * The file browser opened, in the root c/ (its listing of the roots is done once it shows).
	 */
	private static FileView inRoot() throws Exception
	{
		FileView fv = (FileView) Phone.shows(FileView.class);
		fv.changeDirectory("c/");
		return fv;
	}

	@Test
	public void exportWritesTheFileAndImportBringsTheTreeBack() throws Exception
	{
		BrowserMenuController c = Phone.start();
		store(new String[] { "News", "", "", "Two", "http://two/", "News", "Site", "http://site/", "" });
		// Deleting the file first makes the later wait on its length show that this test wrote it.
		final File file = new File(System.getProperty("user.home") + "/.microemulator/filesystem/c/browser_java_fav.dat");
		file.delete();
		BookmarkScreen s = open(c);
		act(s, "exportItem");
		FileView fv = inRoot();
		fv.handleKey(Utils.leftSoftKey);
		fv.handleKey(AppHost.KEY_NUM5);
		Phone.waitUntil("the file is written", new Phone.Check()
		{
			boolean ok()
			{
				return file.length() > 0;
			}
		});
		// the file browser's thread ends with a 2 s tip: let it time out before going on
		Thread.sleep(2500);
		// Replaces the stored tree with a single bookmark, so the import can be seen to bring the
		// old tree back in its place.
		store(new String[] { "Other", "http://other/", "" });
		s = open(c);
		act(s, "importItem");
		Phone.press(Phone.shows(Form.class), "Yes");
		fv = inRoot();
		// Key 8 moves down until the cursor sits on the exported file.
		while (rows(fv).indexOf("browser_java_fav.dat*") < 0)
			fv.handleKey(AppHost.KEY_NUM8);
		fv.handleKey(Utils.leftSoftKey);
		fv.handleKey(AppHost.KEY_NUM5);
		final BookmarkScreen screen = s;
		Phone.waitUntil("the bookmarks are imported", new Phone.Check()
		{
			boolean ok() throws Exception
			{
				return rows(screen).equals("News*,Site,");
			}
		});
		assertEquals("News||;Two|http://two/|News;Site|http://site/|;", stored());
		Thread.sleep(2500);
	}

	@Test
	public void synchronizeShowsTheGatewaysAnswer() throws Exception
	{
		BrowserMenuController c = Phone.start();
		AppHost page = c.currentPage;
		Phone.login(c, "demo", "demo");
		act(open(c), "syncItem");
		Phone.shows(page);
		Phone.loaded(page);
		assertEquals("Synchronize", page.page.title);
		// The page text serves as the assertion message, so a failure shows what the gateway sent.
		assertTrue(Phone.text(page), Phone.text(page).indexOf("Favorites stored: ") >= 0);
	}
}
