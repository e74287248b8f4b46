/*
 * Starts the phone app and checks that its current page is the start page, showing each expected
 * label, and that the server address comes from the gateway property.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
	@Test
	public void startShowsTheStartPageWithItsLinksAndTheMenuBar() throws Exception
	{
		BrowserMenuController c = Phone.start();
		AppHost page = c.currentPage;
		assertSame(page, Phone.current());
		assertEquals(AppHost.START_PAGE, page.page.url);
		String text = Phone.text(page);
		// The page text doubles as the failure message, so a missing label shows what was
		// rendered.
		assertTrue(text, text.indexOf("Enter Address") >= 0 && text.indexOf("Bookmarks") >= 0 && text.indexOf("Recommended") >= 0 && text.indexOf("Login") >= 0 && text.indexOf("Traffic:") >= 0);
		assertEquals("http://" + System.getProperty("gateway") + "/", Utils.serverUrl);
	}
}
