/*
 * Drives the browser's download features through an emulated phone: following a link on a local
 * page into the file browser, saving the file, confirming an overwrite and waiting for the
 * download form to finish; asking the gateway to download a link on a web page; and using the
 * Download Manager. Helpers read private fields by reflection, such as the file list and the
 * manager's rows. They poll with Phone.waitUntil, because listing and downloading run apart from
 * key handling and the next key press must wait for them. Download entries persist in
 * SettingsStore, so each test adds or removes entries first to start from a known store. The last
 * test keeps one download running behind a local HTTP server that waits on a latch, so that a
 * second download has to join the queue.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Jobs 30 and 31: Tools > Download > Selected Item (local page through the file browser, web page
 * through the gateway) and the Download Manager, with its queue.
 */
public class DownloadTest
{
	/**
	 * The address of the link as the page gives it, query included. Manager rows and entries carry
	 * it this way, while the save dialog offers only "data.bin".
	 */
	private static final String DATA = "data.bin?v=1";

	/**
	 * Maps a path of the emulated file system to the host folder behind it, so tests can seed and
	 * inspect files directly; for example, "c/got.bin" becomes
	 * <home>/.microemulator/filesystem/c/got.bin.
	 */
	private static File disk(String path)
	{
		return new File(System.getProperty("user.home") + "/.microemulator/filesystem/" + path);
	}

	/**
	 * getDeclaredField only looks at the object's own class, so the field must be declared there
	 * and not in a superclass.
	 */
	private static Object get(Object o, String name) throws Exception
	{
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * The bytes the site serves for data.bin, read from the test resources; a finished download
	 * must match them exactly.
	 */
	private static byte[] data() throws Exception
	{
		return Phone.readAll(DownloadTest.class.getResourceAsStream("/site/data.bin"));
	}

	private static void until(String what, Phone.Check check) throws Exception
	{
		Phone.waitUntil(what, check);
	}

	/**
	 * Opens files.html as a local page and focuses its link to data.bin.
	 */
	private static AppHost filesPage(BrowserMenuController c) throws Exception
	{
		c.currentPage.openUrl(Phone.site("files.html"), true);
		Phone.loaded(c.currentPage);
		c.currentPage.handleKey(AppHost.KEY_NUM8, -1);
		return c.currentPage;
	}

	private static BookmarkList listed(final FileView v, final String dir) throws Exception
	{
		until("the folder " + dir + " is listed", new Phone.Check()
		{
			boolean ok() throws Exception
			{
				// All three conditions must hold. The folder must match, the list must have rows
				// and no read may be running, so that the rows of the previous folder, or a
				// listing still being read, do not pass.
				return dir.equals(get(v, "currentDir")) && ((BookmarkList) get(v, "fileList")).count() > 0 && !Phone.reading();
			}
		});
		return (BookmarkList) get(v, "fileList");
	}

	/**
	 * Chooses Save, the first entry of the file browser's menu, in dir; returns the name field.
	 */
	private static TextField save(FileView v, String dir) throws Exception
	{
		listed(v, dir);
		v.handleKey(Utils.leftSoftKey);
		v.handleKey(FileView.KEY_NUM5);
		// Index 1 of the save form is the name field.
		return (TextField) ((Form) Phone.shows(Form.class)).get(1);
	}

	private static void tips(final String text) throws Exception
	{
		until("it asks " + text, new Phone.Check()
		{
			boolean ok()
			{
				// Both the title, with its trailing space, and the exact text of the first item
				// must match, so another Tips form does not pass.
				return Phone.current() instanceof Form && "Tips ".equals(Phone.current().getTitle()) && text.equals(((StringItem) ((Form) Phone.current()).get(0)).getText());
			}
		});
	}

	private static void ends(final DownForm form) throws Exception
	{
		until("the download ends", new Phone.Check()
		{
			boolean ok()
			{
				// The download runs apart from the test thread, so the test polls the form's
				// finished flag instead of reading it once.
				return form.finished;
			}
		});
	}

	private static DownloadCanvas manager(BrowserMenuController c) throws Exception
	{
		c.handleMenuAction(c.downloadManagerMenu, c.currentPage);
		return (DownloadCanvas) Phone.shows(DownloadCanvas.class);
	}

	private static String rows(DownloadCanvas dc) throws Exception
	{
		BookmarkList rows = (BookmarkList) get(dc, "list");
		// Each row is framed by newlines, so a search for "," + address + "-done/total\n" matches
		// the end of a whole row; an empty manager gives just "\n".
		String all = "\n";
		for (int i = 0; i < rows.count(); i++)
			all += rows.getNode(i).name + "\n";
		return all;
	}

	/**
	 * Moves to the row that reads ",row" and chooses menu entry item (0 Delete downloaded,
	 * 1 View state, 2 Delete all) with the keys.
	 */
	private static void choose(DownloadCanvas dc, String row, int item) throws Exception
	{
		BookmarkList rows = (BookmarkList) get(dc, "list");
		// Presses 8 until the selected row contains "," + row. The loop stops after count presses,
		// so a missing row cannot loop forever, and the assert that follows then fails.
		for (int i = 0; rows.selectedNode().name.indexOf("," + row) < 0 && i < rows.count(); i++)
			dc.handleKey(DownloadCanvas.KEY_NUM8);
		assertTrue(rows.selectedNode().name.indexOf("," + row) > 0);
		dc.handleKey(Utils.leftSoftKey);
		// Moves down item times from the first menu entry before 5 chooses it.
		for (int i = 0; i < item; i++)
			dc.handleKey(DownloadCanvas.KEY_NUM8);
		dc.handleKey(DownloadCanvas.KEY_NUM5);
	}

	/**
	 * The files of the stored downloads.
	 */
	private static String paths()
	{
		String s = "";
		// Reloads the stored entries on each pass and collects each entry's path, one per line.
		for (int i = 0; i < SettingsStore.loadEntries().size(); i++)
			s += ((DownloadEntry) SettingsStore.loadEntries().elementAt(i)).path + "\n";
		return s;
	}

	@Test
	public void selectedItemOnALocalPageSavesTheLinkedFileInAFolderPicked() throws Exception
	{
		BrowserMenuController c = Phone.start();
		// Seeds c/got.bin with "old", so that saving there must ask before overwriting.
		File file = disk("c/got.bin");
		file.getParentFile().mkdirs();
		FileOutputStream old = new FileOutputStream(file);
		old.write("old".getBytes());
		old.close();
		// Drops any stored entry for this file, because an existing entry would make the save
		// refuse as a duplicate.
		SettingsStore.removeEntry("file:///c/got.bin");
		// With dwpath "/", the file browser opens at the root, where saving is refused.
		SettingsStore.putString("dwpath", "/");
		AppHost page = filesPage(c);
		c.handleMenuAction(c.selectedItemMenu, page);
		FileView v = (FileView) Phone.shows(FileView.class);
		BookmarkList list = listed(v, "/");
		v.handleMenuAction((MenuItem) get(v, "saveItem"), v);
		assertEquals("Can not be preserved in the root directory ", Phone.alert());
		Phone.shows(v);
		// Walks down to the c/ row; 5 then enters it.
		while (!"c/".equals(list.selectedNode().name))
			v.handleKey(FileView.KEY_NUM8);
		v.handleKey(FileView.KEY_NUM5);
		TextField name = save(v, "c/");
		assertEquals("data.bin", name.getString());
		// The bytes are later read from c/got.bin, so the saved file name does not keep the part
		// from "?" on.
		name.setString("got.bin?v=2");
		Phone.press("Save ");
		tips("To cover the local papers do? ");
		Phone.press("OK");
		DownForm form = (DownForm) Phone.shows(DownForm.class);
		ends(form);
		byte[] data = data();
		assertTrue(Arrays.equals(data, Phone.readAll(new FileInputStream(file))));
		// The status reads done/total and then Finished; for a 300-byte file, "300/300 Finished".
		assertEquals(data.length + "/" + data.length + " Finished", ((StringItem) form.get(1)).getText());
		String all = rows(manager(c));
		assertTrue(all, all.indexOf("," + Phone.site(DATA) + "-" + data.length + "/" + data.length + "\n") > 0);

		// Saving the same file again is refused, because the download just made is already stored
		// for this address and file.
		c.handleMenuAction(c.selectedItemMenu, filesPage(c));
		save((FileView) Phone.shows(FileView.class), "c/").setString("got.bin");
		Phone.press("Save ");
		assertEquals("Download the file already exists, please download from the Download Manager, ", Phone.alert());
	}

	@Test
	public void selectedItemOnAWebPageSendsTheGatewaysDownloadCommand() throws Exception
	{
		BrowserMenuController c = Phone.start();
		AppHost page = c.currentPage;
		// Logging in makes the page a web page, so Selected Item goes through the gateway instead
		// of the local file browser.
		Phone.login(c, "demo", "demo");
		assertTrue(Phone.text(page).indexOf("Welcome, demo") >= 0);
		Phone.open(Phone.site("files.html"));
		page.handleKey(AppHost.KEY_NUM8, -1);
		c.handleMenuAction(c.selectedItemMenu, page);
		Phone.loaded(page);
		// The newlines are removed so the address and the "From:" line can be matched as one run
		// of text.
		String text = Phone.text(page).replace("\n", "");
		assertEquals("Download", page.page.title);
		assertTrue(text, text.indexOf("added to your disk:" + Phone.site(DATA) + "From: " + Phone.site("files.html")) >= 0);
	}

	@Test
	public void downloadManagerListsViewsAndDeletesEntriesAfterConfirms() throws Exception
	{
		BrowserMenuController c = Phone.start();
		String u1 = Phone.site("one.bin"), u2 = Phone.site("two.bin");
		// Seeds one half-done entry (5/10) and one complete entry (20/20), each with its own file
		// under c/.
		SettingsStore.addDownload(new DownloadEntry(u1, "", "", "one.bin", "file:///c/one.bin", 5, 10, -1));
		SettingsStore.addDownload(new DownloadEntry(u2, "", "", "two.bin", "file:///c/two.bin", 20, 20, 1));
		DownloadCanvas dc = manager(c);
		String all = rows(dc);
		assertTrue(all, all.indexOf("," + u1 + "-5/10\n") > 0 && all.indexOf("," + u2 + "-20/20\n") > 0);
		// Menu item 1, View state, opens the DownForm for the entry; its status shows only
		// done/total.
		choose(dc, u2 + "-20/20", 1);
		DownForm form = (DownForm) Phone.shows(DownForm.class);
		assertEquals(u2, form.entry.url);
		assertEquals("20/20 ", ((StringItem) form.get(1)).getText());
		Phone.press("Back");
		Phone.shows(dc);
		// Item 0, Delete downloaded, on the 5/10 row. After OK, both the row and the stored entry
		// are gone, while two.bin stays.
		choose(dc, u1 + "-5/10", 0);
		tips("To confirm the deletion of the download? ");
		Phone.press("OK");
		Phone.shows(dc);
		assertTrue(rows(dc).indexOf(u1) < 0 && rows(dc).indexOf(u2) > 0);
		assertTrue(paths().indexOf("c/one.bin") < 0 && paths().indexOf("c/two.bin") > 0);
		// Item 2, Delete all, may be chosen from any row. After OK, the list is empty and the
		// store holds no entries.
		choose(dc, u2, 2);
		tips("To confirm the deletion of all? ");
		Phone.press("OK");
		Phone.shows(dc);
		assertEquals("\n", rows(dc));
		assertEquals(0, SettingsStore.loadEntries().size());
	}

	@Test
	public void entriesMatchByAddressAndFileAndAnUpdatePastItsTotalIsDropped() throws Exception
	{
		BrowserMenuController c = Phone.start();
		String u = Phone.site("three.bin"), path = "file:///c/three.bin";
		DownloadEntry e = new DownloadEntry(u, "", "", "three.bin", path, 1, 10, -1);
		// Entries match on address and file path only. The title, the other strings, the name and
		// the counts all differ here, yet they match.
		assertTrue(e.matches(new DownloadEntry(u, "t", "m", "other", path, 0, 0, 1)));
		assertFalse(e.matches(new DownloadEntry(u, "", "", "three.bin", "file:///e/three.bin", 1, 10, -1)));
		assertFalse(e.matches(new DownloadEntry(u + "?", "", "", "three.bin", path, 1, 10, -1)));
		assertFalse(e.matches(null));
		SettingsStore.addDownload(e);
		DownloadCanvas dc = manager(c);
		// This update claims 600 of 500 bytes, more than its total, so it is dropped and the row
		// stays 1/10. The valid update after it (7/10) replaces the row.
		dc.updateEntry(new DownloadEntry(u, "", "", "three.bin", path, 600, 500, -1));
		assertTrue(rows(dc).indexOf("," + u + "-1/10\n") > 0);
		dc.updateEntry(new DownloadEntry(u, "", "", "three.bin", path, 7, 10, -1));
		assertTrue(rows(dc).indexOf("," + u + "-7/10\n") > 0);
		// Removes the entry so that later tests do not see it.
		SettingsStore.removeEntry(path);
	}

	@Test
	public void aSecondDownloadWaitsInTheQueueWhileOneRuns() throws Exception
	{
		BrowserMenuController c = Phone.start();
		// The handler blocks on this latch until the test counts it down, so the first download
		// stays running meanwhile.
		final CountDownLatch gate = new CountDownLatch(1);
		// Port 0 lets the system pick a free port; it is read back to build the address.
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		slow.createContext("/", new HttpHandler()
		{
			public void handle(HttpExchange x) throws java.io.IOException
			{
				try
				{
					gate.await();
				}
				catch (InterruptedException e)
				{
				}
				// A 4-byte body, "slow", which is why c/slow.bin must end up 4 bytes long.
				x.sendResponseHeaders(200, 4);
				x.getResponseBody().write("slow".getBytes());
				x.close();
			}
		});
		slow.start();
		try
		{
			String url = "http://127.0.0.1:" + slow.getAddress().getPort() + "/slow.bin";
			disk("c").mkdirs();
			disk("c/q.bin").delete();
			SettingsStore.removeEntry("file:///c/q.bin");
			// With dwpath "c/", the file browser opens straight in c/.
			SettingsStore.putString("dwpath", "c/");
			AppHost page = filesPage(c);
			SettingsStore.addDownload(new DownloadEntry(url, "", "", "slow.bin", "file:///c/slow.bin", 0, 0, -1));
			// Starts the slow download from the manager's View state for its stored entry.
			choose(manager(c), url, 1);
			DownForm first = (DownForm) Phone.shows(DownForm.class);
			Phone.press("Start");
			c.handleMenuAction(c.selectedItemMenu, page);
			FileView view = (FileView) Phone.shows(FileView.class);
			save(view, "c/").setString("q.bin");
			Phone.press("Save ");
			// A save made while a download runs is not started. It is stored and shown as a 0/0
			// row instead.
			assertEquals("There are download files, download the file to join the queue. ", Phone.alert());
			Phone.shows(view);
			DownloadCanvas dc = manager(c);
			assertTrue(rows(dc).indexOf("," + Phone.site(DATA) + "-0/0\n") > 0);
			choose(dc, Phone.site(DATA) + "-0/0", 1);
			DownForm second = (DownForm) Phone.shows(DownForm.class);
			assertEquals(Phone.site(DATA), second.entry.url);
			Phone.press("Start");
			// Starting the queued entry while the first one still runs is refused with the same
			// alert.
			assertEquals("There are download files, download the file to join the queue. ", Phone.alert());
			// Releasing the latch lets the first download end, after which the second can be
			// started and finished.
			gate.countDown();
			ends(first);
			Phone.shows(second);
			Phone.press("Start");
			ends(second);
			assertTrue(Arrays.equals(data(), Phone.readAll(new FileInputStream(disk("c/q.bin")))));
			assertEquals(4, disk("c/slow.bin").length());
		}
		finally
		{
			// Counted down again here so that a failed assertion does not leave the handler
			// blocked while the server stops.
			gate.countDown();
			slow.stop(0);
		}
	}
}
