/*
 * Runs one download behind a form. start runs run on a thread of its own; run opens and truncates
 * the target file, requests the address with this form as the sink, then stores the entry. The
 * running flag is shared by the download thread, write and cancelCommand. host.activeForm and
 * host.secondForm hold forms whose downloads may be running, and the Start command is refused
 * while another of them runs.
 */
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * The form of one download. start() fetches the entry's address into its file on a thread of its
 * own, showing received/total as it goes and writing the progress to the store and the download
 * list; Start begins a download that is not running.
 */
public final class DownForm extends Form implements CommandListener, Runnable
{
	public DownloadEntry entry;
	public DownloadCanvas canvas;
	public AppCanvas owner;
	public Displayable cancelScreen;
	public Displayable nextScreen;
	public boolean finished;
	private Display display;
	private AppHost host;
	private StringItem info = new StringItem("", "");
	private boolean running;
	private OutputStream out;
	private Command startCommand = new Command("Start", Command.OK, 1);
	private Command backCommand = new Command("Back", Command.BACK, 2);
	private Command stopCommand = new Command("Cancel", Command.CANCEL, 3);

	public DownForm(Display display, DownloadEntry entry, AppHost host)
	{
		super("Download");
		this.display = display;
		this.entry = entry;
		this.host = host;
		// An entry already in state 1 counts as finished, so its form never gets Start.
		finished = entry.state == 1;
		append(entry.name + "\n" + entry.url + "\n");
		append(info);
		showState("");
		addCommand(backCommand);
		addCommand(stopCommand);
		if (!finished)
			addCommand(startCommand);
		setCommandListener(this);
	}

	public void setOwner(FileView view)
	{
		owner = view;
	}

	/**
	 * Binds the form to the download list; a running download's form is put aside for it.
	 */
	public void releaseForm(DownloadCanvas list)
	{
		canvas = list;
		cancelScreen = list;
		nextScreen = list;
		if (host.activeForm != null && host.activeForm.running)
			host.secondForm = host.activeForm;
	}

	public void start()
	{
		// Guards against a second thread on the same form and against fetching a finished file
		// again.
		if (running || finished)
			return;
		running = true;
		removeCommand(startCommand);
		// Takes the list from nextScreen when releaseForm was not called, so progress still
		// reaches the download list.
		if (canvas == null && nextScreen instanceof DownloadCanvas)
			canvas = (DownloadCanvas) nextScreen;
		new Thread(this).start();
	}

	public void run()
	{
		FileConnection fc = null;
		// The download always starts again at byte 0: received is reset and the file truncated, so
		// a retry overwrites what an earlier attempt wrote.
		entry.received = 0;
		try
		{
			fc = (FileConnection) Connector.open(entry.path, Connector.READ_WRITE);
			if (!fc.exists())
				fc.create();
			fc.truncate(0);
			out = fc.openOutputStream();
			// The request is given this form; write is where the data reach out, and it returns
			// false once running is cleared.
			WebClient.request(host, entry.url, "GET", null, null, null, this);
			out.close();
			// Cancelling clears running during the request, so a cancelled download ends as
			// "Cancelled" and is not marked finished.
			finished = running;
			showState(finished ? "Finished" : "Cancelled");
		}
		catch (Exception e)
		{
			showState("Error: " + e.getMessage());
			// After an error Start comes back, so the user can retry. running is cleared only
			// after the finally block.
			addCommand(startCommand);
		}
		finally
		{
			FileView.closeQuietly(fc);
		}
		if (finished)
			entry.state = 1;
		running = false;
		// The entry is stored after success, cancel and error alike, over any stored entry with
		// the same path.
		SettingsStore.addDownload(entry);
	}

	/**
	 * Writes a piece of the download; false once the download is cancelled.
	 */
	boolean write(byte[] data, int length, long total) throws IOException
	{
		if (!running)
			return false;
		out.write(data, 0, length);
		entry.received += length;
		// Keeps total from falling below what has arrived. For example, a reported total of 0
		// after 512 bytes gives 512.
		entry.total = Math.max(total, entry.received);
		showState("");
		return true;
	}

	private void showState(String note)
	{
		info.setText(entry.received + "/" + entry.total + " " + note);
		if (canvas != null)
			canvas.updateEntry(entry);
	}

	/**
	 * Stops the download.
	 */
	public void cancelCommand()
	{
		running = false;
	}

	public void commandAction(Command c, Displayable d)
	{
		if (c == startCommand)
		{
			// View state makes the form shown the active one and puts a running one aside in secondForm
			if (host.activeForm != null && host.activeForm != this && host.activeForm.running || host.secondForm != null && host.secondForm != this && host.secondForm.running)
			{
				Utils.showAlert(display, "There are download files, download the file to join the queue. ", this);
				return;
			}
			host.activeForm = this;
			start();
			return;
		}
		if (c == stopCommand)
			cancelCommand();
		// Cancel returns to cancelScreen, and any other command to nextScreen.
		display.setCurrent(c == stopCommand ? cancelScreen : nextScreen);
	}
}
