/*
 * Plays one file in a Form. play chooses a content type from the file's extension, opens the file
 * through FileView, and starts a Player on it before showing the form. Back closes the player and
 * returns to the file view.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays a music or video file through the MIDP media Player; Back stops it and returns to the file
 * browser.
 */
public final class MediaPlayer extends Form implements CommandListener
{
	private Display display;
	private FileView view;
	private Player player;

	public MediaPlayer(Display display, FileView view)
	{
		super("Player");
		this.display = display;
		this.view = view;
		addCommand(new Command("Back", Command.BACK, 1));
		setCommandListener(this);
	}

	/**
	 * True when the file plays.
	 */
	public boolean play(String url, boolean isVideo)
	{
		String name = url.toLowerCase();
		String[][] types = { { ".wav", "audio/x-wav" }, { ".au", "audio/basic" }, { ".mp3", "audio/mpeg" }, { ".mid", "audio/midi" }, { ".midi", "audio/midi" }, { ".3gp", "video/3gpp" }, { ".mp4", "video/mp4" }, { ".mpg", "video/mpeg" } };
		// The default type depends on isVideo. Extensions are compared in lower case, so "A.MP3"
		// gets audio/mpeg.
		String type = isVideo ? "video/mpeg" : "audio/x-wav";
		for (int i = 0; i < types.length; i++)
			if (name.endsWith(types[i][0]))
				type = types[i][1];
		try
		{
			// The stream is element 0 of the returned array.
			Object[] file = FileView.openStreamAndSize(url);
			player = Manager.createPlayer((InputStream) file[0], type);
			player.realize();
			player.start();
		}
		catch (Exception e)
		{
			// Any failure, from opening the file to starting playback, returns false and leaves
			// the form unshown.
			return false;
		}
		// Shows the part after the last '/', or the whole url when there is no '/'.
		append((isVideo ? "Video: " : "Music: ") + url.substring(url.lastIndexOf('/') + 1));
		display.setCurrent(this);
		return true;
	}

	public void close()
	{
		try
		{
			// player stays null when play never got as far as creating it. Errors on closing are
			// ignored.
			if (player != null)
				player.close();
		}
		catch (Exception e)
		{
		}
	}

	public void commandAction(Command c, Displayable d)
	{
		// Every command closes playback before leaving the form.
		close();
		display.setCurrent(view);
	}
}
