/*
 * Holds state that several screens read, and helpers they share. recordCache is the in-memory
 * bookmark list: SuggestionList reads it, while updateBookmark and deleteRecord change it and then
 * write all of it through SettingsStore.saveAll. The static block fills the themes table once,
 * when the class loads. The rest are stateless helpers for alerts, text splitting, url encoding,
 * parsing and image loading.
 */
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Shared helpers and state of the browser.
 */
public final class Utils
{
	/**
	 * The gateway's command address; WebClient sets it from the gateway setting at the start.
	 */
	public static String serverUrl = "";
	public static int screenMode;
	public static final int leftSoftKey = -6;
	public static final int rightSoftKey = -7;
	public static final String lineDelimiter = "\n";
	/**
	 * The longest clipboard entry.
	 */
	public static final int maxLength = 1000;
	/**
	 * The bookmark url cache, BookmarkRecords of the bookmarks saved or opened; Recommended lists it.
	 */
	public static Vector recordCache = new Vector();
	/**
	 * loadImage gives null when the resource cannot be read, so these images may be null; drawBar
	 * skips a null image.
	 */
	public static Image folderImage = loadImage("/3.png");
	public static Image bookmarkImage = loadImage("/4.png");
	/**
	 * Colours of each theme: 0 bars, 1 links, 2 the focused link, 3 text, 4 the menu, 5 the
	 * selected row, 22 bar text.
	 */
	public static int[][] themes = new int[6][23];

	/**
	 * Static initializers run in order, so themes already exists here. Slots 0 to 4 take columns 0
	 * to 4, slots 5 to 21 all repeat column 5, and slot 22 takes column 6: themes[2][17] is
	 * colors[2][5].
	 */
	static
	{
		int[][] colors = {
			{ 0xdde6f5, 0x0033cc, 0xffcc66, 0x000000, 0xf4f4f4, 0xbfd4ff, 0x000000 },
			{ 0xe8e8e8, 0x3355aa, 0xffdd88, 0x222222, 0xfafafa, 0xdddddd, 0x333333 },
			{ 0xd9ccf0, 0x5522aa, 0xffcc99, 0x000000, 0xf6f0ff, 0xe0d0ff, 0x330066 },
			{ 0x222222, 0x0033cc, 0xaaaa44, 0x000000, 0xbbbbbb, 0x888888, 0xeeeeee },
			{ 0xffb347, 0xcc5500, 0xffee99, 0x000000, 0xfff4e6, 0xffd9a0, 0x402000 },
			{ 0x3366cc, 0x0033cc, 0xffcc66, 0x000000, 0xeef3ff, 0xaac4ff, 0xffffff } };
		for (int i = 0; i < themes.length; i++)
		{
			for (int j = 0; j < 22; j++)
				themes[i][j] = colors[i][Math.min(j, 5)];
			themes[i][22] = colors[i][6];
		}
	}

	public static void showAlert(Display display, String message, Displayable next)
	{
		showTimedAlert(display, message, next, 2000);
	}

	public static void showTimedAlert(Display display, String message, Displayable next, int time)
	{
		Alert alert = new Alert("Tips", message, null, AlertType.INFO);
		alert.setTimeout(time);
		Displayable shown = display.getCurrent();
		// The current screen counts as taking text when it is a TextBox or a Form that holds any
		// TextField.
		boolean typing = shown instanceof TextBox;
		for (int i = 0; shown instanceof Form && i < ((Form) shown).size(); i++)
			typing = typing || ((Form) shown).get(i) instanceof TextField;
		// Display.setCurrent(Alert, Displayable) refuses a null or Alert next screen, so those
		// cases use setCurrent(alert) alone, which returns to the screen shown before.
		if (next == null || next instanceof Alert)
			display.setCurrent(alert);
		else if (!typing)
			display.setCurrent(alert, next);
		else
		{
			// A screen taking text is left first, in turn, so that it gives the keys back.
			display.setCurrent(next);
			display.setCurrent(alert);
		}
	}

	/**
	 * -1 for anything that is not a number.
	 */
	public static int parseInt(String s)
	{
		// A null, empty or non-numeric string gives -1. " 42 " gives 42, and "-1" itself also
		// gives -1.
		try
		{
			return Integer.parseInt(s.trim());
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	public static String concat(String a, String b, String c, String d, String e)
	{
		return new StringBuffer().append(a).append(b).append(c).append(d).append(e).toString();
	}

	public static void drawBar(int color, Graphics g, Image image, int x, int width, int y, int height)
	{
		g.setColor(color);
		g.fillRect(x, y, width, height);
		if (image != null)
			g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static Image loadImage(String path)
	{
		try
		{
			return Image.createImage(path);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static void noteKey(int key)
	{
		BrowserMenuController.lastActivityTime = System.currentTimeMillis();
	}

	public static void clearList(List list)
	{
		list.deleteAll();
	}

	public static String[] split(String text, String delimiter)
	{
		Vector v = new Vector();
		int start = 0;
		int end;
		// Every delimiter ends a part: split("a,,b", ",") gives a, "" and b. A trailing delimiter
		// leaves an empty last part, and text without the delimiter gives one part.
		while ((end = text.indexOf(delimiter, start)) >= 0)
		{
			v.addElement(text.substring(start, end));
			start = end + delimiter.length();
		}
		v.addElement(text.substring(start));
		String[] parts = new String[v.size()];
		v.copyInto(parts);
		return parts;
	}

	/**
	 * Cuts text into pieces of at most max characters.
	 */
	public static String[] splitText(String text, int max)
	{
		// The part count is the length divided by max, rounded up and never below 1. For example,
		// 2500 characters with max 1000 give 0-1000, 1000-2000 and 2000-2500, and empty text gives
		// one empty part; max must be above 0.
		String[] parts = new String[Math.max(1, (text.length() + max - 1) / max)];
		for (int i = 0; i < parts.length; i++)
			parts[i] = text.substring(Math.min(i * max, text.length()), Math.min((i + 1) * max, text.length()));
		return parts;
	}

	public static String encodeUrl(String s)
	{
		if (s == null)
			return "";
		byte[] bytes;
		try
		{
			bytes = s.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			bytes = s.getBytes();
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bytes.length; i++)
		{
			int b = bytes[i] & 0xff;
			// Letters, digits and -_.* pass unchanged. Every other byte, including each byte of a
			// multibyte character, becomes % and two upper-case hex digits, so a space becomes
			// %20, not +.
			if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || "-_.*".indexOf(b) >= 0)
				sb.append((char) b);
			else
				sb.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
		}
		return sb.toString();
	}

	/**
	 * The last part of a url's path, without its query and fragment.
	 */
	public static String fileNameFromUrl(String url)
	{
		String name = url;
		int p;
		if ((p = name.indexOf('?')) >= 0)
			name = name.substring(0, p);
		if ((p = name.indexOf('#')) >= 0)
			name = name.substring(0, p);
		name = name.substring(name.lastIndexOf('/') + 1);
		return name.length() > 0 ? name : "download";
	}

	public static boolean isWapUrl(String url)
	{
		String u = url.toLowerCase();
		return u.indexOf("://wap.") >= 0 || u.indexOf("/wap/") >= 0 || u.endsWith(".wml");
	}

	/**
	 * Writes a bookmark into the url cache, over the entry with the same index, and stores the
	 * cache.
	 */
	public static void updateBookmark(int index, String name, String url, boolean useWap)
	{
		// The old entry is removed and the new one appended, so an updated bookmark moves to the
		// end of the cache and of the Recommended list.
		deleteEntry(index);
		recordCache.addElement(new BookmarkRecord(index, name, url, "", useWap));
		SettingsStore.saveAll(recordCache);
	}

	public static void deleteRecord(int index)
	{
		deleteEntry(index);
		SettingsStore.saveAll(recordCache);
	}

	private static void deleteEntry(int index)
	{
		// Walking backwards lets removeElementAt drop every match without skipping the element
		// that slides into the freed place.
		for (int i = recordCache.size() - 1; i >= 0; i--)
			if (((BookmarkRecord) recordCache.elementAt(i)).index == index)
				recordCache.removeElementAt(i);
	}
}
