/**
 * One download: the address fetched, its type and meta data, the file's name and its file url
 * (path), the bytes received of total, and its state (-1 new, 1 finished).
 */
public final class DownloadEntry
{
	public String url;
	public String type;
	public String meta;
	public String name;
	/**
	 * The file url opened through FileConnection. SettingsStore also uses it as the key of the
	 * stored entry.
	 */
	public String path;
	/**
	 * Bytes written so far. It is reset to 0 each time the download starts, and total never stays
	 * below it after a write.
	 */
	public long received;
	public long total;
	public int state;

	public DownloadEntry(String url, String type, String meta, String name, String path, long received, long total, int state)
	{
		this.url = url;
		this.type = type;
		this.meta = meta;
		this.name = name;
		this.path = path;
		this.received = received;
		this.total = total;
		this.state = state;
	}

	/**
	 * True for the same download: the same address into the same file.
	 */
	public boolean matches(DownloadEntry other)
	{
		return other != null && url.equals(other.url) && path.equals(other.path);
	}
}
