/*
 * Keeps the browser's settings as static fields and persists them, with everything else, in
 * separate MIDP RecordStores. The settings are one binary record, written by saveSettings and read
 * by load in the same field order. Named strings, clips, bookmarks, downloads and saved pages are
 * records of UTF strings made by pack and read back by unpack. Every access goes through records,
 * put, remove or drop, which open the store (creating it if absent) and close it again, so no
 * store stays open between calls. Store failures are swallowed: reads give empty results and put
 * returns -1.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The browser's storage on MIDP RecordStores: the settings, named strings (the key map, the
 * visited history, the traffic count, the session's cookies and other small values), the
 * clipboard, the bookmarks, the downloads and the saved pages. A record's id is its key.
 */
public final class SettingsStore
{
	private static final String SETTINGS = "settings";
	private static final String STRINGS = "strings";
	private static final String CLIPS = "clips";
	private static final String BOOKMARKS = "bookmarks";
	private static final String DOWNLOADS = "downloads";
	/**
	 * Package-visible because BookmarkStore reads and writes saved pages through records, unpack,
	 * pack and put.
	 */
	static final String PAGES = "pages";

	public static int cacheSize;
	public static boolean useMonternet;
	public static boolean secondLink;
	public static int fontSize;
	public static int imageQuality;
	public static int dataCacheSize;
	public static boolean cookies;
	public static boolean javaScript;
	public static boolean smallScreen;
	public static boolean smoothScrolling;
	public static boolean fullScreen;
	public static boolean savePassword;
	public static boolean autoLogin;
	public static int preReadMode;
	public static boolean hideTaskbar;
	public static int browserMode;
	public static int uaType;
	public static boolean directWap;
	public static int themeIndex;
	public static int rotation;
	public static int displaySize;
	public static int themeColor;
	public static int hourOffset;
	public static int scrollBarWidth;
	public static int downloadLimit;
	public static long reservedMemory;
	public static boolean usePassword;
	public static String password;
	public static boolean compression;
	public static short downloadMode;
	/**
	 * Bytes sent and received since the count was last cleared.
	 */
	public static long traffic;

	/**
	 * Applying the defaults when the class loads gives every field a value even before load is
	 * called.
	 */
	static
	{
		applyDefaults();
	}

	/**
	 * The defaults the settings form starts from.
	 */
	public static void applyDefaults()
	{
		cacheSize = 5;
		useMonternet = true;
		secondLink = false;
		fontSize = 1;
		imageQuality = 3;
		dataCacheSize = 0;
		cookies = true;
		javaScript = false;
		smallScreen = false;
		smoothScrolling = false;
		fullScreen = true;
		savePassword = false;
		autoLogin = false;
		preReadMode = 0;
		hideTaskbar = false;
		browserMode = 0;
		uaType = 1;
		directWap = true;
		themeIndex = 0;
		rotation = 0;
		displaySize = 0;
		themeColor = 0xffffff;
		hourOffset = 0;
		scrollBarWidth = 2;
		downloadLimit = 300;
		reservedMemory = 8000L;
		usePassword = false;
		password = "";
		compression = false;
		downloadMode = 0;
	}

	/**
	 * Drops the stored settings, so the next load starts from the defaults.
	 */
	public static void resetDefaults()
	{
		// The fields in memory keep their values; only the next load, finding no record, falls
		// back to applyDefaults.
		drop(SETTINGS);
	}

	public static void load()
	{
		Vector v = records(SETTINGS);
		if (v.isEmpty())
		{
			applyDefaults();
		}
		else
		{
			// Only the first record is read; it holds every field in one stream.
			DataInputStream in = (DataInputStream) ((Object[]) v.elementAt(0))[1];
			try
			{
				// Reads must follow exactly the order saveSettings writes. A record that runs
				// short ends in an IOException, and then every field, including those already
				// read, returns to its default.
				cacheSize = in.readInt();
				useMonternet = in.readBoolean();
				secondLink = in.readBoolean();
				fontSize = in.readInt();
				imageQuality = in.readInt();
				dataCacheSize = in.readInt();
				cookies = in.readBoolean();
				javaScript = in.readBoolean();
				smallScreen = in.readBoolean();
				smoothScrolling = in.readBoolean();
				fullScreen = in.readBoolean();
				savePassword = in.readBoolean();
				autoLogin = in.readBoolean();
				preReadMode = in.readInt();
				hideTaskbar = in.readBoolean();
				browserMode = in.readInt();
				uaType = in.readInt();
				directWap = in.readBoolean();
				themeIndex = in.readInt();
				rotation = in.readInt();
				displaySize = in.readInt();
				themeColor = in.readInt();
				hourOffset = in.readInt();
				scrollBarWidth = in.readInt();
				downloadLimit = in.readInt();
				reservedMemory = in.readLong();
				usePassword = in.readBoolean();
				password = in.readUTF();
				compression = in.readBoolean();
				downloadMode = in.readShort();
			}
			catch (IOException e)
			{
				applyDefaults();
			}
		}
		Utils.recordCache.removeAllElements();
		// Rebuilds the bookmark url cache from the "cache" string, four lines per record as
		// saveAll writes them: index, name, url and "1" for useWap. A trailing group of fewer than
		// four lines is ignored, and parentId is always empty.
		String[] cache = Utils.split(getString("cache"), "\n");
		for (int i = 0; i + 3 < cache.length; i += 4)
			Utils.recordCache.addElement(new BookmarkRecord(Utils.parseInt(cache[i]), cache[i + 1], cache[i + 2], "", "1".equals(cache[i + 3])));
	}

	public static void saveSettings()
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try
		{
			out.writeInt(cacheSize);
			out.writeBoolean(useMonternet);
			out.writeBoolean(secondLink);
			out.writeInt(fontSize);
			out.writeInt(imageQuality);
			out.writeInt(dataCacheSize);
			out.writeBoolean(cookies);
			out.writeBoolean(javaScript);
			out.writeBoolean(smallScreen);
			out.writeBoolean(smoothScrolling);
			out.writeBoolean(fullScreen);
			out.writeBoolean(savePassword);
			out.writeBoolean(autoLogin);
			out.writeInt(preReadMode);
			out.writeBoolean(hideTaskbar);
			out.writeInt(browserMode);
			out.writeInt(uaType);
			out.writeBoolean(directWap);
			out.writeInt(themeIndex);
			out.writeInt(rotation);
			out.writeInt(displaySize);
			out.writeInt(themeColor);
			out.writeInt(hourOffset);
			out.writeInt(scrollBarWidth);
			out.writeInt(downloadLimit);
			out.writeLong(reservedMemory);
			out.writeBoolean(usePassword);
			out.writeUTF(password);
			out.writeBoolean(compression);
			out.writeShort(downloadMode);
		}
		catch (IOException e)
		{
		}
		// Writes over id 1 when the store already has records, otherwise adds one. A fresh store's
		// first record gets id 1, so load reads it first.
		put(SETTINGS, records(SETTINGS).isEmpty() ? -1 : 1, bytes.toByteArray());
	}

	/**
	 * Loads the settings, the traffic count, and the session's values into session; returns the
	 * size of what was stored for the session.
	 */
	public static int load(Hashtable session)
	{
		load();
		traffic = Utils.parseInt(getString("traffic"));
		if (traffic < 0)
			traffic = 0;
		String data = getString("session");
		String[] lines = Utils.split(data, "\n");
		// The session is stored as alternating key and value lines, as save writes it; an odd last
		// line is dropped. For example, "a\n1\nb\n2\n" gives a=1 and b=2. Keys and values must
		// hold no line break, or the pairs shift.
		for (int i = 0; i + 1 < lines.length; i += 2)
			session.put(lines[i], lines[i + 1]);
		// The stored string's length in characters, 0 when nothing is stored.
		return data.length();
	}

	public static void save(Hashtable session)
	{
		StringBuffer sb = new StringBuffer();
		for (Enumeration e = session.keys(); e.hasMoreElements();)
		{
			Object key = e.nextElement();
			// Keys and values are written through their toString text.
			sb.append(key).append('\n').append(session.get(key)).append('\n');
		}
		putString("session", sb.toString());
		// The traffic count is saved along with the session.
		putString("traffic", String.valueOf(traffic));
	}

	/**
	 * The named string, "" when none is stored.
	 */
	public static String getString(String key)
	{
		Object[] r = find(STRINGS, 0, key);
		// A string record holds { key, value }, so the value is field 1.
		return r == null ? "" : ((String[]) r[1])[1];
	}

	public static void putString(String key, String value)
	{
		Object[] r = find(STRINGS, 0, key);
		// Reuses the existing record id of the key, so each key keeps a single record.
		put(STRINGS, r == null ? -1 : ((Integer) r[0]).intValue(), pack(new String[] { key, value }));
	}

	/**
	 * The first record of a store whose field holds value, as { Integer id, String[] fields }.
	 */
	private static Object[] find(String name, int field, String value)
	{
		// Each call opens the store and unpacks the records in id order until one matches, so a
		// lookup may scan the whole store.
		Vector v = records(name);
		for (int i = 0; i < v.size(); i++)
		{
			Object[] r = (Object[]) v.elementAt(i);
			String[] fields = unpack((DataInputStream) r[1]);
			if (fields.length > field && value.equals(fields[field]))
				return new Object[] { r[0], fields };
		}
		return null;
	}

	public static String read()
	{
		return getString("keymap");
	}

	public static void write(String keys)
	{
		putString("keymap", keys);
	}

	public static String getHistory()
	{
		return getString("history");
	}

	public static void setHistory(String history)
	{
		putString("history", history);
	}

	public static void clearTraffic()
	{
		traffic = 0;
		// Clears the count both in memory and in the store.
		putString("traffic", "0");
	}

	/**
	 * The addresses typed in the address form.
	 */
	public static void setImportRecords(String records)
	{
		// KeywordForm reads "typed" back to fill in its address box.
		putString("typed", records);
	}

	/**
	 * The stored login name and password.
	 */
	public static String[] getCredentials()
	{
		// Each part is "" when not stored.
		return new String[] { getString("user"), getString("pass") };
	}

	public static int getScreenMode()
	{
		return rotation;
	}

	/**
	 * Each clip as String[] { key, text }.
	 */
	public static Vector loadClips()
	{
		Vector clips = new Vector();
		Vector v = records(CLIPS);
		for (int i = 0; i < v.size(); i++)
		{
			Object[] r = (Object[]) v.elementAt(i);
			// The key is the record id as decimal text, the form saveClip and removeClip take once
			// parsed back to an int. The text is the clip's first field.
			clips.addElement(new String[] { r[0].toString(), unpack((DataInputStream) r[1])[0] });
		}
		return clips;
	}

	/**
	 * Writes a clip over the one with this key, or as a new clip when key is -1.
	 */
	public static void saveClip(int key, String text)
	{
		// With -1, or with a key no longer stored, put adds the clip under a new id.
		put(CLIPS, key, pack(new String[] { text }));
	}

	public static void removeClip(int key)
	{
		remove(CLIPS, key);
	}

	public static void clearClips()
	{
		drop(CLIPS);
	}

	public static BookmarkRecord[] loadBookmarks()
	{
		Vector v = records(BOOKMARKS);
		BookmarkRecord[] bookmarks = new BookmarkRecord[v.size()];
		for (int i = 0; i < bookmarks.length; i++)
		{
			Object[] r = (Object[]) v.elementAt(i);
			String[] f = unpack((DataInputStream) r[1]);
			// Fields are name, url, parent folder and the "1"/"0" useWap flag, in the order
			// storeBookmark packs them.
			bookmarks[i] = new BookmarkRecord(((Integer) r[0]).intValue(), f[0], f[1], f[2], "1".equals(f[3]));
		}
		return bookmarks;
	}

	/**
	 * Writes a bookmark, or a folder when url is empty, at index, or as a new one when index is -1;
	 * returns its index. parent is the name of its folder, empty at the root.
	 */
	public static int storeBookmark(int index, String name, String url, String parent, boolean useWap)
	{
		// A null parent is stored as "", the root.
		return put(BOOKMARKS, index, pack(new String[] { name, url, parent == null ? "" : parent, useWap ? "1" : "0" }));
	}

	public static void removeBookmark(int index)
	{
		remove(BOOKMARKS, index);
	}

	public static void clearBookmarks()
	{
		drop(BOOKMARKS);
	}

	/**
	 * Stores the bookmark url cache.
	 */
	public static void saveAll(Vector cache)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < cache.size(); i++)
		{
			BookmarkRecord r = (BookmarkRecord) cache.elementAt(i);
			// Four lines per record, matching what load parses. parentId is not saved, and names
			// and urls must hold no line break.
			sb.append(r.index).append('\n').append(r.name).append('\n').append(r.url).append('\n').append(r.useWap ? "1" : "0").append('\n');
		}
		putString("cache", sb.toString());
	}

	/**
	 * The bookmarks as lines of name|url|folder, as the gateway keeps them.
	 */
	public static String getFavoritesData()
	{
		BookmarkRecord[] bookmarks = loadBookmarks();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bookmarks.length; i++)
			sb.append(bookmarks[i].name).append('|').append(bookmarks[i].url).append('|').append(bookmarks[i].parentId).append('\n');
		return sb.toString();
	}

	public static Vector loadEntries()
	{
		Vector entries = new Vector();
		Vector v = records(DOWNLOADS);
		for (int i = 0; i < v.size(); i++)
		{
			String[] f = unpack((DataInputStream) ((Object[]) v.elementAt(i))[1]);
			// Every record must hold the eight fields addDownload writes, with received, total and
			// state as decimal numbers.
			entries.addElement(new DownloadEntry(f[0], f[1], f[2], f[3], f[4], Long.parseLong(f[5]), Long.parseLong(f[6]), Integer.parseInt(f[7])));
		}
		return entries;
	}

	/**
	 * Stores a download, over the stored one with the same path.
	 */
	public static void addDownload(DownloadEntry e)
	{
		// Field 4 is the path, so a second download into the same file replaces the first one's
		// record.
		Object[] r = find(DOWNLOADS, 4, e.path);
		put(DOWNLOADS, r == null ? -1 : ((Integer) r[0]).intValue(), pack(new String[] { e.url, e.type, e.meta, e.name, e.path, String.valueOf(e.received), String.valueOf(e.total), String.valueOf(e.state) }));
	}

	public static void removeEntry(String path)
	{
		Object[] r = find(DOWNLOADS, 4, path);
		// An unknown path changes nothing.
		if (r != null)
			remove(DOWNLOADS, ((Integer) r[0]).intValue());
	}

	/**
	 * The bytes the saved pages take.
	 */
	public static int getUsedSpace()
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore(PAGES, true);
			// The size of the whole pages store as the record system reports it; 0 when the store
			// cannot be opened.
			return rs.getSize();
		}
		catch (RecordStoreException e)
		{
			return 0;
		}
		finally
		{
			close(rs);
		}
	}

	public static void deleteRecord(int id)
	{
		remove(PAGES, id);
	}

	public static void deleteAllRecords()
	{
		drop(PAGES);
	}

	/**
	 * Copies the named strings and the clipboard into fresh stores, which gives back the space of
	 * records deleted from them.
	 */
	public static void defragment()
	{
		String[] names = { STRINGS, CLIPS };
		for (int n = 0; n < names.length; n++)
		{
			// All records are read into memory before the store is dropped. Re-adding them with -1
			// numbers them afresh from 1 in their old order, so clip keys change and must be read
			// again through loadClips; strings are found by name, so their ids do not matter.
			Vector v = records(names[n]);
			drop(names[n]);
			for (int i = 0; i < v.size(); i++)
				put(names[n], -1, pack(unpack((DataInputStream) ((Object[]) v.elementAt(i))[1])));
		}
	}

	public static void reloadStores()
	{
		// Re-reads the settings and the url cache, not the session or the traffic count.
		load();
	}

	static byte[] pack(String[] fields)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try
		{
			for (int i = 0; i < fields.length; i++)
				out.writeUTF(fields[i] == null ? "" : fields[i]);
		}
		catch (IOException e)
		{
		}
		return bytes.toByteArray();
	}

	static String[] unpack(DataInputStream in)
	{
		Vector v = new Vector();
		try
		{
			// A ByteArrayInputStream reports exactly its unread bytes, so reading stops at the end
			// of the record. Reading consumes the stream, so each stream from records can be
			// unpacked only once.
			while (in.available() > 0)
				v.addElement(in.readUTF());
		}
		catch (IOException e)
		{
		}
		String[] fields = new String[v.size()];
		v.copyInto(fields);
		return fields;
	}

	/**
	 * Every record of a store in id order, each as { Integer id, DataInputStream data }.
	 */
	static Vector records(String name)
	{
		Vector v = new Vector();
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore(name, true);
			int next = rs.getNextRecordID();
			// Ids run from 1 to one below the next id; deleted ids throw InvalidRecordIDException
			// and are skipped. Each record's bytes are copied into memory, so the streams stay
			// usable after the store is closed.
			for (int id = 1; id < next; id++)
			{
				try
				{
					byte[] data = rs.getRecord(id);
					// A record with no data gives an empty stream.
					v.addElement(new Object[] { new Integer(id), new DataInputStream(new ByteArrayInputStream(data == null ? new byte[0] : data)) });
				}
				catch (InvalidRecordIDException e)
				{
				}
			}
		}
		catch (RecordStoreException e)
		{
		}
		close(rs);
		return v;
	}

	/**
	 * Writes data as record id, or as a new record when id is -1 or no longer stored; returns the
	 * id written.
	 */
	static int put(String name, int id, byte[] data)
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore(name, true);
			try
			{
				// An id of 0 or less always adds a new record. If the given id was deleted,
				// setRecord throws and the data are added under a new id, which is returned.
				if (id > 0)
				{
					rs.setRecord(id, data, 0, data.length);
					return id;
				}
			}
			catch (InvalidRecordIDException e)
			{
			}
			return rs.addRecord(data, 0, data.length);
		}
		catch (RecordStoreException e)
		{
			// -1 reports a failed store; storeBookmark passes it on to its caller.
			return -1;
		}
		finally
		{
			close(rs);
		}
	}

	static void remove(String name, int id)
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore(name, true);
			// An unknown id and any other store failure are ignored.
			rs.deleteRecord(id);
		}
		catch (RecordStoreException e)
		{
		}
		close(rs);
	}

	private static void drop(String name)
	{
		try
		{
			// Deleting fails on a store that is still open; the helpers close their store after
			// every call, so a drop between them can succeed. A store that does not exist is
			// ignored.
			RecordStore.deleteRecordStore(name);
		}
		catch (RecordStoreException e)
		{
		}
	}

	private static void close(RecordStore rs)
	{
		try
		{
			if (rs != null)
				rs.closeRecordStore();
		}
		catch (RecordStoreException e)
		{
		}
	}
}
