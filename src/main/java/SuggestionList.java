/*
 * Lists the names of the BookmarkRecords in Utils.recordCache as an implicit list. Choosing a row
 * hands the host back to the display and opens that record's url with its own useWap flag. Back
 * only returns to the host.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Recommended: the sites of the bookmark url cache; the one chosen opens.
 */
public final class SuggestionList extends List implements CommandListener
{
	private AppHost host;
	private Display display;
	private Command backCommand = new Command("Back", Command.BACK, 2);

	public SuggestionList(AppHost host, Display display)
	{
		super("Recommended", List.IMPLICIT);
		this.host = host;
		this.display = display;
		addCommand(backCommand);
		setCommandListener(this);
	}

	public int loadItems()
	{
		deleteAll();
		for (int i = 0; i < Utils.recordCache.size(); i++)
			append(((BookmarkRecord) Utils.recordCache.elementAt(i)).name, null);
		return size();
	}

	public void commandAction(Command c, Displayable d)
	{
		display.setCurrent(host);
		if (c == SELECT_COMMAND && getSelectedIndex() >= 0)
		{
			// Rows were appended in cache order, so the selected row index is also the cache
			// index; loadItems must run again whenever the cache changes, or the two drift apart.
			BookmarkRecord site = (BookmarkRecord) Utils.recordCache.elementAt(getSelectedIndex());
			host.openUrl(site.url, site.useWap);
		}
	}
}
