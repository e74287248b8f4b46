/*
 * Works through the settings screens the way a user would, using the shared browser from
 * Phone.start. Each step waits on its alert or form before the next, since alerts and screen
 * changes come after the calls that cause them. Form items are reached by index, so the tests
 * follow each form's item order. After each save the store is reloaded into fields first reset to
 * defaults, to check what was really written rather than what memory or the form still holds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Jobs of the settings form, the advanced settings, restore default and defragmenter, the key map
 * and the clipboard, and the store's rules under them.
 */
public class SettingsTest
{
	/**
	 * Runs before and after every test: it writes default settings, empties the string that read
	 * and write keep (the key map) and switches back to the first window, so a test that fails
	 * midway leaves nothing for the next one.
	 */
	@Before
	@After
	public void defaults() throws Exception
	{
		BrowserMenuController c = Phone.start();
		SettingsStore.applyDefaults();
		SettingsStore.saveSettings();
		SettingsStore.write("");
		c.switchWindow(false);
	}

	private SettingsForm openSettings(BrowserMenuController c) throws Exception
	{
		c.handleMenuAction(c.ucwebSettingsMenu, c.currentPage);
		return (SettingsForm) Phone.shows(SettingsForm.class);
	}

	@Test
	public void savedSettingsAreStoredAndAppliedAndCacheOutOfRangeIsRefused() throws Exception
	{
		BrowserMenuController c = Phone.start();
		AppHost page = Phone.open(Phone.site("index.html"));
		// Traffic counted by the load above must survive the settings save unchanged.
		long traffic = SettingsStore.traffic;
		SettingsForm form = openSettings(c);
		TextField cache = (TextField) form.get(0);
		// 12 is outside the 0-9 cache range, so saving is refused and the stored size stays at the
		// default 5.
		cache.setString("12");
		Phone.press("Save");
		alert("Cache in the range of 0-9 ");
		assertEquals(5, SettingsStore.cacheSize);
		// Cache 3 is in range; the next two lines choose index 2 of item 3, giving font size 2
		// (large), and clear item 10, turning full screen off.
		cache.setString("3");
		((ChoiceGroup) form.get(3)).setSelectedIndex(2, true);
		((ChoiceGroup) form.get(10)).setSelectedIndex(0, false);
		Phone.press(form, "Advanced Settings");
		// The next two choices set the theme and colour that the asserts below check.
		Form advanced = showsForm("Advanced Settings");
		((ChoiceGroup) advanced.get(5)).setSelectedIndex(2, true);
		((ChoiceGroup) advanced.get(8)).setSelectedIndex(5, true);
		// Advanced Save only goes back to the main form; the values are written by the main form's
		// Save.
		Phone.press(advanced, "Save");
		Phone.shows(form);
		Phone.press("Save");
		alert("Save successfull");
		Phone.press(form, "Return");
		Phone.shows(page);
		assertTrue(traffic > 0);
		assertEquals(traffic, SettingsStore.traffic);
		// Resetting the fields before load proves the values come from the store.
		SettingsStore.applyDefaults();
		SettingsStore.load();
		assertEquals(3, SettingsStore.cacheSize);
		assertEquals(2, SettingsStore.fontSize);
		assertFalse(SettingsStore.fullScreen);
		assertEquals(2, SettingsStore.themeIndex);
		assertEquals(0xd4d4d4, SettingsStore.themeColor);
		// Save also updates the open page, its cache slots and the controller's theme, not only
		// the store.
		assertEquals(Font.SIZE_LARGE, page.font.getSize());
		assertFalse(page.fullScreen);
		assertEquals(3, page.cacheSlots.length);
		assertSame(Utils.themes[2], BrowserMenuController.themeColors);
		assertEquals(0xd4d4d4, BrowserMenuController.backgroundColor);
	}

	@Test
	public void advancedSettingsRefuseBadValuesAndHoldGoodOnesUntilSave() throws Exception
	{
		BrowserMenuController c = Phone.start();
		SettingsForm form = openSettings(c);
		Phone.press("Advanced Settings");
		Form advanced = showsForm("Advanced Settings");
		TextField scrollBar = (TextField) advanced.get(11);
		TextField memory = (TextField) advanced.get(13);
		ChoiceGroup protection = (ChoiceGroup) advanced.get(14);
		TextField password = (TextField) advanced.get(15);
		String goodMemory = memory.getString();
		// The field takes two digits: a phone screen 40 pixels wide lets it exceed the width.
		int width = c.currentPage.screenWidth;
		c.currentPage.screenWidth = 40;
		scrollBar.setString("50");
		Phone.press("Save");
		alert("Scroll bar can not be greater than the width of the screen");
		// The real width goes back before the next save, which has to pass the width check.
		c.currentPage.screenWidth = width;
		scrollBar.setString("7");
		protection.setSelectedIndex(0, true);
		// Protection on with an empty password is refused.
		password.setString("");
		Phone.press(advanced, "Save");
		alert("Air password");
		password.setString("pw1");
		// A memory of 1 is out of range and refused; the original value goes back before the final
		// save.
		memory.setString("1");
		Phone.press(advanced, "Save");
		alert("Memory out of range");
		memory.setString(goodMemory);
		// an hour before now: a negative offset that the form shows again
		ChoiceGroup time = (ChoiceGroup) advanced.get(10);
		// Adding 23 and taking the rest after dividing by 24 steps back one hour with wrap-around:
		// index 0 becomes 23, index 5 becomes 4.
		int hour = (time.getSelectedIndex() + 23) % 24;
		time.setSelectedIndex(hour, true);
		Phone.press(advanced, "Save");
		Phone.shows(form);
		// After Advanced Save alone the store still holds the defaults, scroll bar 2 and no
		// password.
		SettingsStore.load();
		assertEquals(2, SettingsStore.scrollBarWidth);
		assertFalse(SettingsStore.usePassword);
		Phone.press("Save");
		SettingsStore.applyDefaults();
		SettingsStore.load();
		assertEquals(7, SettingsStore.scrollBarWidth);
		assertTrue(SettingsStore.usePassword);
		assertEquals("pw1", SettingsStore.password);
		openSettings(c);
		Phone.press("Advanced Settings");
		// Reopening shows the saved hour again, so the negative offset is stored and read back.
		assertEquals(hour, ((ChoiceGroup) showsForm("Advanced Settings").get(10)).getSelectedIndex());
	}

	@Test
	public void restoreDefaultAndDefragmenterRunFromTheirMessageForm() throws Exception
	{
		BrowserMenuController c = Phone.start();
		// Non-default values are saved first, so restoring has something to undo.
		SettingsStore.fontSize = 2;
		SettingsStore.cacheSize = 7;
		SettingsStore.savePassword = true;
		SettingsStore.saveSettings();
		SettingsForm form = openSettings(c);
		Phone.press("To restore the default");
		Form message = showsForm("Set to Resume");
		// Menu on the message form carries out the restore: the open settings form is refilled
		// with cache 5 and the page gets 5 cache slots.
		Phone.press(message, "Menu");
		SettingsStore.load();
		assertEquals(1, SettingsStore.fontSize);
		assertEquals("5", ((TextField) form.get(0)).getString());
		assertEquals(5, c.currentPage.cacheSlots.length);
		// Restore clears savePassword in the form, and this Save writes it as false.
		Phone.press(form, "Save");
		assertEquals("Save successfull", Phone.alert());
		SettingsStore.load();
		assertFalse(SettingsStore.savePassword);
		// Two writes to defrag-a leave an older record behind; defragmenting must keep only the
		// latest value of each key and every clip.
		SettingsStore.putString("defrag-a", "one");
		SettingsStore.putString("defrag-b", "two");
		SettingsStore.putString("defrag-a", "three");
		SettingsStore.saveClip(-1, "kept clip");
		int clips = SettingsStore.loadClips().size();
		Phone.press(form, "Defragmenter");
		message = showsForm("Defragmenter");
		Phone.press(message, "Menu");
		assertEquals("three", SettingsStore.getString("defrag-a"));
		assertEquals("two", SettingsStore.getString("defrag-b"));
		Vector v = SettingsStore.loadClips();
		assertEquals(clips, v.size());
		assertEquals("kept clip", ((String[]) v.lastElement())[1]);
		SettingsStore.clearClips();
	}

	@Test
	public void shortcutsAssignSwapRefuseSaveAndRestoreDefault() throws Exception
	{
		BrowserMenuController c = Phone.start();
		AppHost page = c.currentPage;
		c.handleMenuAction(c.shortcutsMenu, page);
		KeyMapCanvas map = (KeyMapCanvas) Phone.shows(KeyMapCanvas.class);
		// Eleven presses of down select row 11, the row checked below.
		int down = map.getKeyCode(Canvas.DOWN);
		for (int i = 0; i < 11; i++)
			map.keyPressed(down);
		// Assigning # and then * to row 11 is refused with an alert; 9 is then taken in a swap,
		// row 11 gets 9 and row 9 gets row 11's old shortcut, which is #+0 in the saved string and
		// -1001 in keys.
		map.keyPressed('#');
		map.keyPressed('*');
		alert("Shortcut keys can not be changed! ");
		map.keyPressed('9');
		Phone.press(map, "Save");
		Phone.shows(page);
		assertEquals('9', page.keys[11][0]);
		assertEquals(-1001, page.keys[9][0]);
		String saved = SettingsStore.read();
		// Rows are saved |-separated in order, and a new KeyMapCanvas reads the same map back.
		assertTrue(saved.startsWith("|0|1|2|3|4|5|6|7|8|#+0|*|9|#+1|"));
		assertEquals('9', new KeyMapCanvas().keys[11][0]);
		// Key 9 now runs the command of row 11, which shows the address form.
		page.handleKey('9', -1);
		Phone.shows(KeywordForm.class);
		c.handleMenuAction(c.shortcutsMenu, page);
		map = (KeyMapCanvas) Phone.shows(KeyMapCanvas.class);
		Phone.press(map, "Save");
		// Saving with no change writes the same string again.
		assertEquals(saved, SettingsStore.read());
		Phone.press(map, "Restore default");
		Phone.press(map, "Save");
		Phone.shows(page);
		assertEquals('9', page.keys[9][0]);
		// The full default map: 0 to 9, *, then #+ with each key, then empty rows.
		assertEquals("|0|1|2|3|4|5|6|7|8|9|*|#+0|#+1|#+2|#+3|#+4|#+5|#+6|#+7|#+8|#+9|#+*|#+#||||||", SettingsStore.read());
	}

	@Test
	public void clipboardNewEditRemoveEmptyAndRefusesEmptyText() throws Exception
	{
		BrowserMenuController c = Phone.start();
		c.handleMenuAction(c.clipboardMenu, c.currentPage);
		ClipboardList list = (ClipboardList) Phone.shows(ClipboardList.class);
		// Emptying first means the list starts without clips left by other tests.
		Phone.press("Empty");
		assertEquals(0, list.size());
		Phone.press(list, "New");
		TextBox box = (TextBox) Phone.shows(TextBox.class);
		box.setString("");
		Phone.press("Save");
		// Empty text is refused with an alert, and the box stays up.
		alert("Text can not be empty ");
		box.setString("alpha");
		Phone.press(box, "Save");
		Phone.shows(list);
		assertEquals(1, list.size());
		assertEquals("alpha", list.getString(0));
		// Edit It and Remove act on the selected entry, here the only one.
		Phone.press("Edit It");
		Phone.shows(box);
		assertEquals("alpha", box.getString());
		box.setString("beta");
		Phone.press("Save");
		Phone.shows(list);
		assertEquals(1, list.size());
		assertEquals("beta", list.getString(0));
		// Editing keeps a single clip and rewrites its text in the store.
		assertEquals("beta", ((String[]) SettingsStore.loadClips().elementAt(0))[1]);
		Phone.press("Remove");
		assertEquals(0, list.size());
		assertEquals(0, SettingsStore.loadClips().size());
	}

	@Test
	public void pasteFromABookmarkFieldPutsTheClipAtItsEndOrBeginning() throws Exception
	{
		BrowserMenuController c = Phone.start();
		SettingsStore.clearClips();
		// A single clip, /x, so the clipboard list has exactly one entry at index 0.
		SettingsStore.saveClip(-1, "/x");
		Phone.open(Phone.site("index.html"));
		c.handleMenuAction(c.addBookmarkMenu, c.currentPage);
		BookmarkForm form = (BookmarkForm) Phone.shows(BookmarkForm.class);
		TextField name = (TextField) form.get(0);
		name.setString("Site");
		// Paste is a command of the text field item rather than of the form, so it is pressed
		// through pressItem.
		pressItem(name, "Paste");
		ClipboardList list = (ClipboardList) Phone.shows(ClipboardList.class);
		list.setSelectedIndex(0, true);
		Phone.press("Paste at end");
		Phone.shows(form);
		assertEquals("Site/x", name.getString());
		pressItem(name, "Paste");
		// Paste in beginning puts the clip before the current text: /x followed by Site/x gives
		// /xSite/x.
		Phone.press(Phone.shows(ClipboardList.class), "Paste in beginning");
		Phone.shows(form);
		assertEquals("/xSite/x", name.getString());
		SettingsStore.clearClips();
	}

	@Test
	public void storeRoundTripsStringsAndClipsByKey() throws Exception
	{
		Phone.start();
		// A key that was never stored reads as the empty string, not null.
		assertEquals("", SettingsStore.getString("never-stored"));
		SettingsStore.putString("k1", "v1");
		SettingsStore.putString("k2", "v2");
		// A second put for the same key replaces its value.
		SettingsStore.putString("k1", "v3");
		assertEquals("v3", SettingsStore.getString("k1"));
		assertEquals("v2", SettingsStore.getString("k2"));
		SettingsStore.clearClips();
		SettingsStore.saveClip(-1, "a");
		SettingsStore.saveClip(-1, "b");
		SettingsStore.saveClip(-1, "c");
		Vector v = SettingsStore.loadClips();
		// Each clip is an array of id and text; the ids come from the store, so they are read back
		// rather than assumed.
		int b = Integer.parseInt(((String[]) v.elementAt(1))[0]);
		SettingsStore.removeClip(Integer.parseInt(((String[]) v.elementAt(0))[0]));
		// Saving under an existing id edits that clip, so after removing a the list is b2 and then
		// c.
		SettingsStore.saveClip(b, "b2");
		v = SettingsStore.loadClips();
		assertEquals(2, v.size());
		assertEquals("b2", ((String[]) v.elementAt(0))[1]);
		assertEquals("c", ((String[]) v.elementAt(1))[1]);
		SettingsStore.clearClips();
		// After resetDefaults, load gives font size 1 over the 0 set in memory.
		SettingsStore.resetDefaults();
		SettingsStore.fontSize = 0;
		SettingsStore.load();
		assertEquals(1, SettingsStore.fontSize);
	}

	/**
	 * Waits for an alert with this text (an earlier alert may still be up).
	 */
	private static void alert(final String text) throws Exception
	{
		Phone.waitUntil("an alert " + text, new Phone.Check()
		{
			boolean ok()
			{
				// The text is checked too, since an earlier alert may still be the current screen.
				return Phone.current() instanceof Alert && text.equals(((Alert) Phone.current()).getString());
			}
		});
	}

	/**
	 * Waits for the form with this title.
	 */
	private static Form showsForm(final String title) throws Exception
	{
		Phone.waitUntil("it shows " + title, new Phone.Check()
		{
			boolean ok()
			{
				return Phone.current() instanceof Form && title.equals(Phone.current().getTitle());
			}
		});
		return (Form) Phone.current();
	}

	/**
	 * Presses a command of a form's item, as the phone's item menu does.
	 */
	private static void pressItem(Item item, String label) throws Exception
	{
		// Item keeps its commands and listener in non-public fields, read here by reflection; the
		// command's label is trimmed before comparing, the given label is not.
		Field commands = Item.class.getDeclaredField("commands");
		Field listener = Item.class.getDeclaredField("commandListener");
		commands.setAccessible(true);
		listener.setAccessible(true);
		Vector v = (Vector) commands.get(item);
		for (int i = 0; i < v.size(); i++)
		{
			Command c = (Command) v.elementAt(i);
			if (c.getLabel().trim().equals(label))
			{
				((ItemCommandListener) listener.get(item)).commandAction(c, item);
				return;
			}
		}
		throw new AssertionError("no item command " + label);
	}
}
