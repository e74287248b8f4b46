/**
 * A stored bookmark. An empty url makes it a folder; parentId is the name of the folder it lies
 * in, empty at the root.
 */
public final class BookmarkRecord
{
	/**
	 * The record id in the bookmark store. Records rebuilt from the url cache always have an empty
	 * parentId.
	 */
	public int index;
	public String name;
	public String url;
	public String parentId;
	public boolean useWap;

	public BookmarkRecord(int index, String name, String url, String parentId, boolean useWap)
	{
		this.index = index;
		this.name = name;
		this.url = url;
		this.parentId = parentId;
		this.useWap = useWap;
	}
}
