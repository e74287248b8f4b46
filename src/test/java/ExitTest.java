/*
 * Checks the order around leaving the browser. Quit only returns to the page, and Exit first asks
 * in a Tips form, where Cancel returns to the page. Choosing Exit then clears the controller's
 * page, stores a session string holding "sid=" and marks the MIDlet destroyed, which is read by
 * reflection from the private flag of MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/**
 * Exit ends the MIDlet, so it runs in an emulator of its own.
 */
public class ExitTest
{
	@Test
	public void exitAsksFirstThenSavesTheSessionAndEndsTheMIDlet() throws Exception
	{
		BrowserMenuController c = Phone.start();
		AppHost page = c.currentPage;
		Phone.login(c, "demo", "demo");
		// After logging in, Quit keeps the browser open on the same page.
		c.handleMenuAction(c.quitMenu, page);
		Phone.shows(page);
		c.handleMenuAction(c.exitMenu, page);
		assertEquals("Tips", Phone.shows(Form.class).getTitle());
		Phone.press("Cancel");
		Phone.shows(page);
		c.handleMenuAction(c.exitMenu, page);
		Phone.shows(Form.class);
		Phone.press("Exit");
		assertNull(c.currentPage);
		assertTrue(SettingsStore.getString("session"), SettingsStore.getString("session").indexOf("sid=") > 0);
		Field destroyed = MIDlet.class.getDeclaredField("destroyed");
		destroyed.setAccessible(true);
		assertTrue(destroyed.getBoolean(WebClient.midlet));
	}
}
