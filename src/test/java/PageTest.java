import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Jobs of the page: entering an address, moving between links, Return and Forward, copying.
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
		form.setString("");
		Phone.press("Go");
		assertEquals("Please enter the address", Phone.alert());
		form.setString(Phone.site("index.html"));
		Phone.press(form, "Go");
		Phone.loaded(page);
		assertEquals("Test Site", page.page.title);
		assertTrue(Phone.text(page).indexOf("Hello phone") >= 0);
		assertNotNull(page.page.images.get("red.png#0,0"));
		page.handleKey(AppHost.KEY_NUM8, -1);
		assertEquals(Phone.site("page2.html"), page.getLinkUrl());
		page.handleKey(AppHost.KEY_NUM5, -1);
		Phone.loaded(page);
		assertEquals("Page Two", page.page.title);
	}
}
