/*
 * Holds the data of one bookmark list row. The short constructor leaves url null and index -1, for
 * rows with no stored record; the long one also sets url, index and useWap.
 */
import javax.microedition.lcdui.Image;

/**
 * One row of a BookmarkList: a bookmark (type "1"), a folder (type "0"), a file or a download.
 * index is the stored record behind the row, or -1 when there is none.
 */
public final class BookmarkNode
{
	public String name;
	public String id;
	public BookmarkNode parent;
	public String type;
	public Image image;
	public String url;
	public int index = -1;
	public boolean useWap;

	public BookmarkNode(String name, String id, BookmarkNode parent, String type, Image image)
	{
		this.name = name;
		this.id = id;
		this.parent = parent;
		this.type = type;
		this.image = image;
	}

	public BookmarkNode(String name, String id, BookmarkNode parent, String type, Image image, String url, int index, boolean useWap)
	{
		// Chains to the short constructor, so both set name, id, parent, type and image the same
		// way.
		this(name, id, parent, type, image);
		this.url = url;
		this.index = index;
		this.useWap = useWap;
	}
}
