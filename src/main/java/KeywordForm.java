import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The address form. It starts with the address typed last and opens what is typed; it is the
 * page's input state while it is shown, mode 2 meaning an address is being typed.
 */
public final class KeywordForm extends TextBox implements CommandListener
{
	public int mode;
	private AppHost host;
	private Display display;
	private Command goCommand = new Command("Go", Command.OK, 1);
	private Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);

	public KeywordForm(AppHost host, Display display)
	{
		super("Enter Address", "", 512, TextField.URL);
		String typed = SettingsStore.getString("typed");
		setString(typed.length() > 0 ? typed : "http://");
		this.host = host;
		this.display = display;
		host.inputState = this;
		addCommand(goCommand);
		addCommand(cancelCommand);
		setCommandListener(this);
	}

	public void commandAction(Command c, Displayable d)
	{
		String url = getString().trim();
		// An empty address, or one that is only the prefix, raises an alert and keeps the form on
		// screen.
		if (c == goCommand && (url.length() == 0 || url.equals("http://")))
		{
			Utils.showAlert(display, "Please enter the address", this);
			return;
		}
		// Any command that leaves the form resets mode to 0.
		mode = 0;
		display.setCurrent(host);
		if (c == goCommand)
		{
			// Stored before opening, so the next address form starts with this address.
			SettingsStore.setImportRecords(url);
			host.openUrl(url, false);
		}
	}
}
