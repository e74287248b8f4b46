/*
 * Describes a request for a page, with method defaulting to GET, and turns the stored visited
 * history into requests that carry only an address.
 */
import java.util.Hashtable;

/**
 * A page request: what is fetched, and how, to show a page again. local marks a page the browser
 * handles itself, built by it or fetched as-is in WAP mode, rather than one from the gateway.
 */
public final class PageContent
{
	public String url;
	public String method = "GET";
	public Hashtable headers;
	public KeyValue[] params;
	public String body;
	public boolean fromCache;
	public boolean secure;
	public String referer;
	public boolean local;

	public boolean isEmpty()
	{
		return url == null || url.length() == 0;
	}

	/**
	 * The stored visited history, one address a line, as requests.
	 */
	public static PageContent[] parseList(String list)
	{
		String[] urls = Utils.split(list, "\n");
		// An empty list gives no entries rather than one empty address.
		int count = list.length() == 0 ? 0 : urls.length;
		PageContent[] entries = new PageContent[count];
		for (int i = 0; i < count; i++)
		{
			entries[i] = new PageContent();
			// Each entry holds only its address; method stays GET and every other field is unset.
			entries[i].url = urls[i];
		}
		return entries;
	}
}
