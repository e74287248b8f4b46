/*
 * Shows the stored clipboard clips as a list and lets the user create, edit, delete, clear or
 * paste them. Each entry in clips is a String array with a numeric storage key at [0] and the text
 * at [1]. The list screen and the shared edit box both report to commandAction, which tells them
 * apart by the displayable that raised the command. startNew and startEdit set mode before the
 * edit box opens, and saveEdit reads it to decide whether the selected clip's key is overwritten.
 * Changes end with reload, which rebuilds the rows from SettingsStore so that row indexes match
 * clips indexes.
 */
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class ClipboardList extends List implements CommandListener
{
	private Command backCommand = new Command("Back", Command.CANCEL, 2);
	private Command newCommand = new Command("New ", Command.OK, 2);
	private Command editCommand = new Command("Edit It", Command.OK, 3);
	private Command pasteEndCommand = new Command("Paste at end", Command.OK, 6);
	private Command pasteBeginCommand = new Command("Paste in beginning", Command.OK, 7);
	private Command removeCommand = new Command("Remove ", Command.OK, 4);
	private Command emptyCommand = new Command("Empty ", Command.OK, 5);

	private Command saveCommand = new Command("Save ", Command.OK, 1);
	private Command backToListCommand = new Command("Back", Command.BACK, 3);

	/**
	 * One text box serves both new and edited clips. Its capacity is Utils.maxLength, the same
	 * limit used to split saved text.
	 */
	private TextBox editBox = new TextBox("Copy the text ", "", Utils.maxLength, TextField.ANY);

	private Display display;
	private Displayable previous;

	/**
	 * The paste destination. pasteClip handles only a TextBox or a TextField, and a null target
	 * turns pasting off.
	 */
	private Object target;
	private Vector clips = new Vector();
	/**
	 * Set to 1 by startNew and 2 by startEdit. saveEdit treats any value other than 2 as a new
	 * clip.
	 */
	private int mode;

	public ClipboardList(Display display, Displayable previous, Object target)
	{
		super("Clipboard ", Choice.IMPLICIT);

		this.display = display;
		this.previous = previous;

		this.target = target;

		this.addCommand(newCommand);
		this.addCommand(backCommand);
		this.addCommand(editCommand);
		this.addCommand(removeCommand);
		this.addCommand(emptyCommand);
		this.addCommand(pasteEndCommand);
		this.addCommand(pasteBeginCommand);

		// Sets the default select action: with a paste target, picking a row pastes at the end,
		// otherwise it opens the clip for editing.
		if (target != null)
		{
			this.setSelectCommand(pasteEndCommand);
		}
		else
		{
			this.setSelectCommand(editCommand);
		}

		this.setCommandListener(this);

		reload();
	}

	private void reload()
	{
		Utils.clearList(this);
		clips = SettingsStore.loadClips();

		// Titles are cut to 16 characters, so a 20-character clip shows only its first 16 in the
		// list.
		for (int i = 0; i < clips.size(); ++i)
		{
			String[] clip = (String[]) clips.elementAt(i);
			String title = clip[1];

			if (title.length() > 16)
			{
				title = title.substring(0, 16);
			}

			this.append(title, null);
		}
	}

	public final void commandAction(Command c, Displayable d)
	{
		// The same listener is set on the list and on editBox, so this check separates list
		// commands from edit-box commands.
		if (d == this)
		{
			if (c == backCommand)
			{
				goBack();
			}
			else if (c == removeCommand)
			{
				deleteSelected();
			}
			else if (c == emptyCommand)
			{
				clearAll();
			}
			else if (c == editCommand)
			{
				startEdit();
			}
			else if (c == newCommand)
			{
				startNew();
			}
			else if (c == pasteEndCommand)
			{
				int index = this.getSelectedIndex();
				if (index == -1)
				{
					return;
				}
				// The selected row index can be used directly because reload appends one row per
				// clip in clips order.
				String[] clip = (String[]) clips.elementAt(index);

				pasteClip(clip[1], true);
			}
			else if (c == pasteBeginCommand)
			{
				int index = this.getSelectedIndex();
				if (index == -1)
				{
					return;
				}
				String[] clip = (String[]) clips.elementAt(index);

				pasteClip(clip[1], false);
			}
		}
		else
		{
			if (c == saveCommand)
			{
				saveEdit();
			}
			else if (c == backToListCommand)
			{
				display.setCurrent(this);
			}
		}
	}

	private void startNew()
	{
		mode = 1;
		editBox.setString("New content ");
		showEditBox();
	}

	private void saveEdit()
	{
		if (editBox == null)
		{
			return;
		}

		String text = editBox.getString();

		if ((text == null) || (text.length() == 0))
		{
			Utils.showAlert(BrowserMenuController.display, "Text can not be empty ", this);
			return;
		}

		String trimmed = text.trim();

		// When editing, the first piece overwrites the selected clip's key. Each further piece is
		// saved with key -1 as a separate new clip.
		if (mode == 2)
		{
			int selectedIndex = this.getSelectedIndex();
			String[] clip = (String[]) clips.elementAt(selectedIndex);
			int key = Integer.parseInt(clip[0]);

			String[] pieces = Utils.splitText(trimmed, Utils.maxLength);

			SettingsStore.saveClip(key, pieces[0]);

			for (int i = 1; i < pieces.length; ++i)
			{
				SettingsStore.saveClip(-1, pieces[i]);
			}
		}
		else
		{
			String[] pieces = Utils.splitText(trimmed, Utils.maxLength);

			for (int i = 0; i < pieces.length; ++i)
			{
				SettingsStore.saveClip(-1, pieces[i]);
			}
		}

		// The list is reloaded before it is shown again so saved or added clips appear as rows.
		reload();
		BrowserMenuController.display.setCurrent(this);
	}

	private void showEditBox()
	{
		// The save and back commands and the listener are attached each time the box is shown.
		editBox.addCommand(saveCommand);
		editBox.addCommand(backToListCommand);
		editBox.setCommandListener(this);
		display.setCurrent(editBox);
	}

	private void clearAll()
	{
		clips.removeAllElements();
		SettingsStore.clearClips();
		reload();
	}

	private void goBack()
	{
		// The clip vector is dropped when leaving this screen, so startEdit checks for null before
		// using it.
		clips.removeAllElements();
		clips = null;
		System.gc();
		display.setCurrent(previous);
	}

	private void pasteClip(String text, boolean append)
	{
		if (target == null)
		{
			return;
		}

		if (editBox == null)
		{
			return;
		}

		if ((text == null) || (text.length() == 0))
		{
			return;
		}

		// For an append the old text comes first, and for a prepend the clip comes first. The
		// result is cut to Utils.maxLength from the end. For example, with a limit of 100, old
		// text of 90 characters and a clip of 20, the last 10 characters of the combined text are
		// lost.
		StringBuffer sb = new StringBuffer();

		try
		{
			if (target instanceof TextBox)
			{
				TextBox textBox = (TextBox) target;

				if (append)
				{
					sb.append(textBox.getString());
					sb.append(text);
				}
				else
				{
					sb.append(text);
					sb.append(textBox.getString());
				}

				if (sb.length() > Utils.maxLength)
				{
					sb.setLength(Utils.maxLength);
				}

				textBox.setString(sb.toString());
			}
			else if (target instanceof TextField)
			{
				TextField textField = (TextField) target;

				if (append)
				{
					sb.append(textField.getString());
					sb.append(text);
				}
				else
				{
					sb.append(text);
					sb.append(textField.getString());
				}

				if (sb.length() > Utils.maxLength)
				{
					sb.setLength(Utils.maxLength);
				}

				textField.setString(sb.toString());
			}

			sb.setLength(0);
		}
		catch (Exception e)
		{
		}

		// Control returns to the previous screen whether or not the paste changed the target.
		display.setCurrent(previous);
	}

	private void startEdit()
	{
		// The mode is set before the emptiness check, so an empty list still leaves mode at 2.
		mode = 2;

		if ((clips != null) && (clips.size() != 0))
		{
			int index = this.getSelectedIndex();
			String[] clip = (String[]) clips.elementAt(index);
			String text = clip[1];

			if ((text == null) || (text.length() == 0))
			{
				return;
			}

			editBox.setString(text);

			showEditBox();
		}
	}

	private void deleteSelected()
	{
		if (this.size() == 0)
		{
			return;
		}

		if (clips.isEmpty())
		{
			return;
		}

		int index = this.getSelectedIndex();
		// The row is removed before the clip at the same index is looked up. reload then rebuilds
		// the rows from storage.
		this.delete(index);

		String[] clip = (String[]) clips.elementAt(index);
		int key = Integer.parseInt(clip[0]);
		// Storage removal uses the numeric key parsed from the clip, not the row index.
		SettingsStore.removeClip(key);
		clips.removeElementAt(index);

		reload();
	}
}
