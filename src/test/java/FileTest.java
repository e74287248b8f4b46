/*
 * Tests the file manager by pressing keys on a FileView, using files seeded directly in the host
 * folder behind the emulated file system. The helpers build on each other: fileManager opens the
 * view, enter selects a row, presses 5 and waits for the rows, folder goes through c/ into a
 * folder, and menu opens the command bar and walks it with 8 until the label matches. shows polls
 * the sorted rows, because listing runs apart from key handling. Speaker stands in for the sound
 * card, so the music test can check which calls the player makes on a clip.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.TreeSet;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

import org.junit.Test;

/**
 * Jobs of the file manager (Phone > File Manager), on files made in the emulator's file system.
 */
public class FileTest
{
	@Test
	public void fileManagerShowsTheRootsGoesIntoFoldersAndBackAndShowsProperties() throws Exception
	{
		BrowserMenuController c = Phone.start();
		file("c/t26/a.txt", "hello");
		// A null text makes a folder, and a trailing slash on the path does not matter.
		file("c/t26/sub/", null);
		file("e", null);
		FileView v = fileManager();
		// The roots show only c/ and e/, with no ".." row.
		shows(v, "[c/, e/]");
		// The expected rows of c/ are taken from the host folder, because c/ also holds files made
		// by other tests.
		enter(v, "c/", here("c"));
		enter(v, "t26/", "[.., a.txt, sub/]");
		assertEquals("file:///c/t26/", v.toFileUrl(""));
		select(v, "a.txt");
		menu(v, "Properties");
		Form f = (Form) Phone.shows(Form.class);
		assertEquals("Properties:a.txt", f.getTitle());
		// The size is in bytes, so "hello" gives 5.
		assertEquals("Location: c/t26/|Type: File |Size: 5", text(f, 0) + "|" + text(f, 1) + "|" + text(f, 2));
		Phone.press("Cancel");
		Phone.shows(v);
		select(v, "sub/");
		menu(v, "Properties");
		f = (Form) Phone.shows(Form.class);
		assertEquals("Type: Contents ", text(f, 1));
		Phone.press("Cancel");
		Phone.shows(v);
		enter(v, "..", here("c"));
		// The right soft key goes up from c/ to the roots; pressed again at the roots, it leaves
		// for the page.
		v.handleKey(Utils.rightSoftKey);
		shows(v, "[c/, e/]");
		v.handleKey(Utils.rightSoftKey);
		Phone.shows(c.currentPage);
	}

	@Test
	public void newMakesFilesAndFoldersAndRemoveRefusesDotDotAndFullFolders() throws Exception
	{
		Phone.start();
		file("c/t27/full/x", "x");
		FileView v = folder("t27/", "[.., full/]");
		menu(v, "New");
		Form f = (Form) Phone.shows(Form.class);
		// Pressing New with the name still empty raises an alert and makes nothing.
		Phone.press("New");
		assertEquals("File name can not be empty ", Phone.alert());
		((TextField) f.get(0)).setString("n.txt");
		Phone.press(f, "New");
		shows(v, "[.., full/, n.txt]");
		menu(v, "New");
		f = (Form) Phone.shows(Form.class);
		((TextField) f.get(0)).setString("d");
		((ChoiceGroup) f.get(1)).setSelectedIndex(1, true);
		Phone.press("New");
		shows(v, "[.., d/, full/, n.txt]");
		assertTrue(disk("c/t27/n.txt").isFile() && disk("c/t27/d").isDirectory());
		// ".." and a folder that still holds a file are refused with alerts; the empty d/ and the
		// file n.txt are removed.
		remove(v, "..");
		assertEquals("Can not be deleted (..) directory, the directory is not true.", Phone.alert());
		remove(v, "full/");
		assertEquals("Can not delete the directory is not empty ", Phone.alert());
		remove(v, "d/");
		shows(v, "[.., full/, n.txt]");
		remove(v, "n.txt");
		shows(v, "[.., full/]");
		assertFalse(disk("c/t27/n.txt").exists());
	}

	@Test
	public void renameCopyShearAndPasteIntoAnotherFolder() throws Exception
	{
		Phone.start();
		file("c/t27b/f.txt", "copied");
		file("c/t27b/h.txt", "moved");
		file("c/t27b/to", null);
		FileView v = folder("t27b/", "[.., f.txt, h.txt, to/]");
		select(v, "f.txt");
		menu(v, "Rename");
		Form f = (Form) Phone.shows(Form.class);
		assertEquals("f.txt", ((TextField) f.get(0)).getString());
		((TextField) f.get(0)).setString("g.txt");
		Phone.press("Rename");
		shows(v, "[.., g.txt, h.txt, to/]");
		select(v, "g.txt");
		menu(v, "Copy");
		// After Copy, the target folder shows only ".."; Paste then puts a copy there while g.txt
		// stays in t27b.
		enter(v, "to/", "[..]");
		menu(v, "Paste");
		shows(v, "[.., g.txt]");
		enter(v, "..", "[.., g.txt, h.txt, to/]");
		select(v, "h.txt");
		// Shear cuts, so after Paste h.txt is in to/ and gone from t27b.
		menu(v, "Shear");
		enter(v, "to/", "[.., g.txt]");
		menu(v, "Paste");
		shows(v, "[.., g.txt, h.txt]");
		assertEquals("copied|copied|moved", read("c/t27b/g.txt") + "|" + read("c/t27b/to/g.txt") + "|" + read("c/t27b/to/h.txt"));
		assertFalse(disk("c/t27b/h.txt").exists());
		// a cut folder is not copied, so it stays
		file("c/t27b/to/e", null);
		enter(v, "..", "[.., g.txt, to/]");
		enter(v, "to/", "[.., e/, g.txt, h.txt]");
		select(v, "e/");
		menu(v, "Shear");
		// Clears the alert that follows a Shear on a folder.
		Phone.alert();
		enter(v, "..", "[.., g.txt, to/]");
		menu(v, "Paste");
		// Gives the paste time to begin, so that the poll of reading() does not pass before it
		// starts.
		Thread.sleep(100);
		Phone.waitUntil("the paste ends", new Phone.Check()
		{
			boolean ok()
			{
				return !Phone.reading();
			}
		});
		assertTrue(disk("c/t27b/to/e").isDirectory());
	}

	@Test
	public void openTextAndPictureShowTheFileAsAPage() throws Exception
	{
		Phone.start();
		file("c/t28/note.txt", "first line\nsecond line");
		Files.copy(FileTest.class.getResourceAsStream("/site/red.png"), disk("c/t28/pic.png").toPath(), StandardCopyOption.REPLACE_EXISTING);
		FileView v = folder("t28/", "[.., note.txt, pic.png]");
		select(v, "note.txt");
		menu(v, "Text");
		// Text opens the file in the controller's current page, titled with the file name and
		// showing its contents.
		final AppHost page = WebClient.midlet.controller.currentPage;
		Phone.shows(page);
		assertEquals("note.txt", page.page.title);
		assertEquals("first line\nsecond line", Phone.text(page));
		v = folder("t28/", "[.., note.txt, pic.png]");
		select(v, "pic.png");
		menu(v, "Picture");
		Phone.shows(page);
		// The image loads apart from the key press, so the test polls until one is stored; the
		// first node's imageKey finds it.
		Phone.waitUntil("the picture shows", new Phone.Check()
		{
			boolean ok()
			{
				return page.page.images.size() > 0;
			}
		});
		ContentNode image = (ContentNode) page.page.nodes.elementAt(0);
		assertEquals("pic.png", page.page.title);
		assertNotNull(page.page.images.get(image.imageKey));
	}

	@Test
	public void openMusicPlaysTheFileAndVideoCanNotOpenThePlayer() throws Exception
	{
		Phone.start();
		// Names Speaker as the class AudioSystem uses to provide a Clip.
		System.setProperty("javax.sound.sampled.Clip", "FileTest$Speaker");
		disk("c/t29").mkdirs();
		// 8000 zero bytes as 8-bit mono at 8000 Hz: 8000 frames, which is the count the clip log
		// shows on open.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[8000]), new AudioFormat(8000, 8, 1, true, false), 8000), AudioFileFormat.Type.WAVE, disk("c/t29/tone.wav"));
		file("c/t29/clip.3gp", "not a video");
		FileView v = folder("t29/", "[.., clip.3gp, tone.wav]");
		select(v, "tone.wav");
		menu(v, "Music");
		MediaPlayer player = (MediaPlayer) Phone.shows(MediaPlayer.class);
		assertEquals("Music: tone.wav", ((StringItem) player.get(0)).getText());
		// Opening music opens the clip with the whole stream and starts it; Back then closes it.
		assertEquals("open 8000 start", Speaker.log.trim());
		Phone.press("Back");
		Phone.shows(v);
		assertEquals("open 8000 start close", Speaker.log.trim());
		select(v, "clip.3gp");
		menu(v, "Video");
		// The .3gp file holds plain text, so the player cannot be opened.
		assertEquals("Can not open the player ", Phone.alert());
	}

	@Test
	public void pathRulesJoinNamesAndGoUpToTheRoots() throws Exception
	{
		Phone.start();
		file("c/tp/t", null);
		FileView v = fileManager();
		// Only checks that c/ is among the rows, since the roots may hold more.
		shows(v, "c/");
		// baseName keeps the last segment with its trailing slash: "c/t/sub/" gives "sub/", while
		// "b/" stays "b/".
		assertEquals("sub/|a.txt|b/", v.baseName("c/t/sub/") + "|" + v.baseName("c/t/a.txt") + "|" + v.baseName("b/"));
		v.changeDirectory("..");
		assertEquals("file:///x", v.toFileUrl("x"));
		v.changeDirectory("/c/");
		assertEquals("file:///c/x", v.toFileUrl("/x"));
		v.changeDirectory("tp/");
		// "/t/" from c/tp/ enters c/tp/t/: the leading slash does not go back to the roots.
		v.changeDirectory("/t/");
		assertEquals("file:///c/tp/t/", v.toFileUrl(""));
		v.changeDirectory("..");
		assertEquals("file:///c/tp/", v.toFileUrl(""));
		v.changeDirectory("..");
		v.changeDirectory("..");
		assertEquals("file:///", v.toFileUrl(""));
	}

	/**
	 * A sound card for the tests (javax.sound finds it through META-INF/services): its clip notes
	 * what the player does with it.
	 */
	public static class Speaker extends MixerProvider implements InvocationHandler
	{
		/**
		 * Static, so it collects the calls made on every clip during the test run.
		 */
		static String log = "";

		public Mixer.Info[] getMixerInfo()
		{
			// The anonymous subclass is needed because the constructor of Mixer.Info is protected.
			return new Mixer.Info[] { new Mixer.Info("Speaker", "test", "test", "1")
			{
			} };
		}

		public Mixer getMixer(Mixer.Info info)
		{
			// The mixer is a dynamic proxy whose every call comes to invoke.
			return (Mixer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Mixer.class }, this);
		}

		public Object invoke(Object proxy, Method m, Object[] args)
		{
			String name = m.getName();
			// Any line asked for is a Clip proxy, and its calls come back here as well.
			if (name.equals("getLine"))
				return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Clip.class }, this);
			// Logs open, start and close on the clip. When open gets a stream, its frame length is
			// added, so one second of tone gives " open 8000".
			if (proxy instanceof Clip && name.matches("open|start|close"))
				log += " " + name + (args != null && args[0] instanceof AudioInputStream ? " " + ((AudioInputStream) args[0]).getFrameLength() : "");
			Class t = m.getReturnType();
			// Gives a default for each return type: true, NOT_SPECIFIED, zero, the method name for
			// strings, and null otherwise. A proxy that returned null for a primitive return type
			// would throw.
			return t == boolean.class ? Boolean.TRUE : t == int.class ? Integer.valueOf(AudioSystem.NOT_SPECIFIED) : t == long.class ? Long.valueOf(0) : t == float.class ? Float.valueOf(0) : t == String.class ? name : null;
		}
	}

	/**
	 * Opens the file manager, then c/ and a folder in it, and waits for its rows.
	 */
	private static FileView folder(String name, String rows) throws Exception
	{
		FileView v = fileManager();
		enter(v, "c/", here("c"));
		enter(v, name, rows);
		return v;
	}

	private static void remove(FileView v, String row) throws Exception
	{
		Phone.shows(v);
		select(v, row);
		menu(v, "Remove");
		Phone.shows(Form.class);
		Phone.press("OK");
	}

	private static FileView fileManager() throws Exception
	{
		BrowserMenuController c = Phone.start();
		c.handleMenuAction(c.fileManagerMenu, c.currentPage);
		return (FileView) Phone.shows(FileView.class);
	}

	private static File disk(String path)
	{
		return new File(System.getProperty("user.home") + "/.microemulator/filesystem/" + path);
	}

	/**
	 * Makes a file (a folder when text is null) in the emulator's file system.
	 */
	private static void file(String path, String text) throws Exception
	{
		File f = disk(path);
		// The parent is made first, so both a new file and a nested folder can be created.
		f.getParentFile().mkdirs();
		if (text == null)
			f.mkdirs();
		else
		{
			FileOutputStream out = new FileOutputStream(f);
			// Written as UTF-8 to match the way read decodes the file.
			out.write(text.getBytes("UTF-8"));
			out.close();
		}
	}

	/**
	 * The rows a folder of the file system should show, sorted.
	 */
	private static String here(String path)
	{
		// Starts from "..", which every folder below the roots lists; the TreeSet sorts the names
		// the same way rows does.
		TreeSet names = new TreeSet(Arrays.asList(new String[] { ".." }));
		File[] files = disk(path).listFiles();
		for (int i = 0; i < files.length; i++)
			names.add(files[i].getName() + (files[i].isDirectory() ? "/" : ""));
		return names.toString();
	}

	private static String read(String path) throws Exception
	{
		return new String(Phone.readAll(new FileInputStream(disk(path))), "UTF-8");
	}

	private static Object field(Object o, String name) throws Exception
	{
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * The rows of the list, sorted.
	 */
	private static String rows(FileView v) throws Exception
	{
		BookmarkList list = (BookmarkList) field(v, "fileList");
		TreeSet names = new TreeSet();
		for (int i = 0; i < list.count(); i++)
			names.add(String.valueOf(list.getNode(i) == null ? null : list.getNode(i).name));
		return names.toString();
	}

	/**
	 * Waits until the sorted rows hold this text: all the rows when it is in brackets.
	 */
	private static void shows(final FileView v, final String rows) throws Exception
	{
		Phone.waitUntil("the list shows " + rows, new Phone.Check()
		{
			boolean ok() throws Exception
			{
				return rows(v).indexOf(rows) >= 0;
			}
		});
	}

	/**
	 * Moves the cursor to a row with the 8 key.
	 */
	private static void select(FileView v, String row) throws Exception
	{
		// At most 20 presses; the assert then reports a row that was never reached.
		for (int i = 0; i < 20 && !row.equals(v.selectedEntryName(v)); i++)
			v.handleKey(FileView.KEY_NUM8);
		assertEquals(row, v.selectedEntryName(v));
	}

	/**
	 * Opens a folder row with 5 and waits for its rows.
	 */
	private static void enter(FileView v, String row, String rows) throws Exception
	{
		select(v, row);
		v.handleKey(FileView.KEY_NUM5);
		shows(v, rows);
	}

	/**
	 * Opens the menu with the left soft key and chooses an item with 8 and 5 (Open's submenu for
	 * Text, Picture, Music and Video).
	 */
	private static void menu(FileView v, String label) throws Exception
	{
		MenuBar bar = (MenuBar) field(v, "commandBar");
		v.handleKey(Utils.leftSoftKey);
		if ("Text Picture Music Video".indexOf(label) >= 0)
			v.handleKey(FileView.KEY_NUM5);
		// The check runs before each press of 8, so the first item is tried first; after 12 tries
		// the item counts as missing.
		for (int i = 0; i < 12; i++, v.handleKey(FileView.KEY_NUM8))
			if (bar.getSelectedItem() != null && bar.getSelectedItem().label.trim().equals(label))
			{
				v.handleKey(FileView.KEY_NUM5);
				return;
			}
		throw new AssertionError("no menu item " + label);
	}

	private static String text(Form f, int i)
	{
		return ((StringItem) f.get(i)).getText();
	}
}
