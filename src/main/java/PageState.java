/*
 * Holds a loaded page as LoadingScreen fills it: title, nodes in reading order, link templates,
 * and images keyed like ContentNode.imageKey.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * One page as loaded: its address, title, request, content nodes and images, the link templates
 * it names (label to address prefix), its size in bytes and the scroll position to return to.
 */
public final class PageState
{
	public String url;
	public String title = "";
	public PageContent content = new PageContent();
	public int position;
	public Hashtable linkTemplates = new Hashtable();
	public Vector nodes = new Vector();
	public Hashtable images = new Hashtable();
	public int size;

	public boolean isBlank()
	{
		// Blank means no address and no nodes.
		return url == null && nodes.isEmpty();
	}

	public void putImage(String key, Image image)
	{
		images.put(key, image);
	}
}
