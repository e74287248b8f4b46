/*
 * Reads and writes saved pages as three-field records (name, address, text) in the pages store.
 * load copies the fields of the record whose id matches, and setName adds a new record holding the
 * current fields.
 */
import java.io.DataInputStream;
import java.util.Vector;

/**
 * A saved page: its name, address and text, kept in the store of saved pages. localMode means the
 * browser works without the gateway.
 */
public final class BookmarkStore
{
	public static boolean localMode;
	public String name = "";
	public String url = "";
	public String text = "";

	public void load(int id)
	{
		Vector v = SettingsStore.records(SettingsStore.PAGES);
		for (int i = 0; i < v.size(); i++)
		{
			Object[] r = (Object[]) v.elementAt(i);
			String[] f = SettingsStore.unpack((DataInputStream) r[1]);
			// A record with any other number of fields is ignored. When no id matches, the fields
			// keep their earlier values.
			if (((Integer) r[0]).intValue() == id && f.length == 3)
			{
				name = f[0];
				url = f[1];
				text = f[2];
			}
		}
	}

	/**
	 * Names the page and stores it as a new saved page.
	 */
	public void setName(String name)
	{
		this.name = name;
		SettingsStore.put(SettingsStore.PAGES, -1, SettingsStore.pack(new String[] { name, url, text }));
	}
}
