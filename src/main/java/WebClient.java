/*
 * Runs the app's lifecycle and every network request. startApp loads the settings once, then
 * either starts the browser or waits on a password box whose OK leads to start. fetch turns a page
 * request into a url and body. request then opens the connection through open, writes the headers
 * and body, keeps cookies in host.sharedState under host|name keys, and reads the answer whole or
 * into a download form. open adds the gateway routing, the User-Agent and the stored cookies.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * The browser's MIDlet and its network client. At the start it asks for the password when
 * password protection is on, then builds the page and restores the session. Requests go over
 * http: in the gateway mode ("Monternet way") through the gateway, which takes the real host from
 * the X-Online-Host header, otherwise straight to the host. The gateway's address comes from the
 * MIDlet property "Gateway" or the system property "gateway".
 */
public final class WebClient extends MIDlet implements CommandListener
{
	public static WebClient midlet;
	/**
	 * The canvas whose key map gives the game actions.
	 */
	public static Canvas canvas;
	private static final String[] USER_AGENTS = { null, "Webby/5.1 (MIDP-2.0; CLDC-1.1)", "Nokia6600/1.0 Webby/5.1 Profile/MIDP-2.0 Configuration/CLDC-1.0", "SonyEricssonK750i/R1A Webby/5.1 Profile/MIDP-2.0 Configuration/CLDC-1.1" };
	public BrowserMenuController controller;
	private TextBox passwordBox;

	protected void startApp()
	{
		// The platform calls startApp again on each resume after pauseApp; once the controller
		// exists, nothing is rebuilt.
		if (controller != null)
			return;
		midlet = this;
		SettingsStore.load();
		if (!SettingsStore.usePassword)
		{
			start();
			return;
		}
		passwordBox = new TextBox("Password", "", 10, TextField.PASSWORD);
		passwordBox.addCommand(new Command("OK", Command.OK, 1));
		passwordBox.addCommand(new Command("Exit", Command.EXIT, 2));
		passwordBox.setCommandListener(this);
		Display.getDisplay(this).setCurrent(passwordBox);
	}

	private void start()
	{
		controller = new BrowserMenuController(Display.getDisplay(this));
		// The app property Gateway wins over the system property gateway; with neither set, the
		// controller's own primaryProxy stays.
		String gateway = getAppProperty("Gateway");
		if (gateway == null)
			gateway = System.getProperty("gateway");
		if (gateway != null)
			controller.primaryProxy = gateway;
		Utils.serverUrl = "http://" + controller.primaryProxy + "/";
		controller.switchWindow(false);
		controller.restoreSession();
	}

	public void commandAction(Command c, Displayable d)
	{
		// Any command whose type is not EXIT counts as OK. The typed text must equal the stored
		// password exactly; a wrong one shows the tip and leaves the box current for another try.
		if (c.getCommandType() == Command.EXIT)
			shutdown(true);
		else if (passwordBox.getString().equals(SettingsStore.password))
			start();
		else
			Utils.showAlert(Display.getDisplay(this), "Wrong password", passwordBox);
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
	}

	public static void shutdown(boolean exit)
	{
		if (exit)
			midlet.notifyDestroyed();
	}

	public static int minisoyoGameAction(int key)
	{
		// canvas must be set before the first call, or this throws NullPointerException.
		return canvas.getGameAction(key);
	}

	/**
	 * Fetches a page request into page, whose url becomes the address fetched; returns the text.
	 * A request without an address is a command for the gateway.
	 */
	static String fetch(AppHost host, PageContent content, PageState page) throws IOException
	{
		String url = content.isEmpty() ? Utils.serverUrl : content.url;
		String body = content.body;
		if (content.params != null)
		{
			StringBuffer form = new StringBuffer();
			for (int i = 0; i < content.params.length; i++)
				if (content.params[i] != null)
					form.append(form.length() > 0 ? "&" : "").append(Utils.encodeUrl(content.params[i].name)).append('=').append(Utils.encodeUrl(content.params[i].value));
			// For POST, the encoded form replaces any body the request carried.
			if ("POST".equals(content.method))
				body = form.toString();
			else
				url = url + (url.indexOf('?') < 0 ? "?" : "&") + form;
		}
		// page.url is set before the request, so it names the address tried even when request
		// throws.
		page.url = url;
		byte[] data = request(host, url, content.method, content.headers, body, content.referer, null);
		page.size = data.length;
		return new String(data, "UTF-8");
	}

	/**
	 * Sends a request and reads the answer whole, or hands it to a download form piece by piece;
	 * counts the traffic and keeps the cookies the host sets when cookies are on.
	 */
	static byte[] request(AppHost host, String url, String method, Hashtable headers, String body, String referer, DownForm form) throws IOException
	{
		HttpConnection c = open(host, url, method == null ? "GET" : method);
		InputStream in = null;
		try
		{
			// A null headers table is swapped for an empty table's keys, so headers.get is never
			// reached.
			for (Enumeration e = headers == null ? new Hashtable().keys() : headers.keys(); e.hasMoreElements();)
			{
				String key = (String) e.nextElement();
				c.setRequestProperty(key, (String) headers.get(key));
			}
			if (referer != null)
				c.setRequestProperty("Referer", referer);
			// All request properties are set before the output stream opens, because
			// HttpConnection accepts them only while it is still in setup.
			if (body != null)
			{
				byte[] data = body.getBytes("UTF-8");
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream os = c.openOutputStream();
				os.write(data);
				os.close();
				SettingsStore.traffic += data.length;
			}
			// getResponseCode sends the request. A status of 400 or more throws before any cookie
			// or body is read, and the finally block still closes the connection.
			if (c.getResponseCode() >= 400)
				throw new IOException("HTTP " + c.getResponseCode() + " " + c.getResponseMessage());
			String hostName = hostOf(url);
			for (int i = 0; SettingsStore.cookies && c.getHeaderFieldKey(i) != null; i++)
			{
				if (!"set-cookie".equals(c.getHeaderFieldKey(i).toLowerCase()))
					continue;
				String cookie = c.getHeaderField(i);
				cookie = cookie.indexOf(';') < 0 ? cookie : cookie.substring(0, cookie.indexOf(';'));
				// Only the name=value part before the first ; is kept, under the key host|name, so
				// a later cookie with the same host and name replaces it. For example, "sid=7;
				// Path=/" from example.com is stored as sid=7 under example.com|sid, and a cookie
				// without = gets the key example.com|.
				host.sharedState.put(hostName + "|" + cookie.substring(0, Math.max(0, cookie.indexOf('='))), cookie);
			}
			in = c.openInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			long total = c.getLength();
			long start = System.currentTimeMillis();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0)
			{
				SettingsStore.traffic += n;
				// With a form, the bytes go only to it, so the array returned stays empty; a false
				// from form.write stops the reading early.
				if (form == null)
					bytes.write(buffer, 0, n);
				else if (!form.write(buffer, n, total))
					break;
				// The idle limit counts from the start of reading and is checked after each chunk;
				// 0 or less turns it off.
				if (host.idleTimeout > 0 && System.currentTimeMillis() - start > host.idleTimeout)
					throw new IOException("Timed out");
			}
			return bytes.toByteArray();
		}
		finally
		{
			if (in != null)
				in.close();
			c.close();
		}
	}

	/**
	 * An http connection to url, through the gateway in the gateway mode, with the User-Agent of
	 * the UA setting and the cookies kept for the host.
	 */
	private static HttpConnection open(AppHost host, String url, String method) throws IOException
	{
		String hostName = hostOf(url);
		// Addresses that already start with serverUrl go straight, so gateway commands are not
		// wrapped a second time.
		boolean viaGateway = SettingsStore.useMonternet && !url.startsWith(Utils.serverUrl);
		int path = url.indexOf('/', url.indexOf("://") + 3);
		HttpConnection c = (HttpConnection) Connector.open(viaGateway ? Utils.serverUrl + (path < 0 ? "" : url.substring(path + 1)) : url);
		c.setRequestMethod(method);
		if (viaGateway)
			c.setRequestProperty("X-Online-Host", hostName);
		// A uaType of 0, or any value out of range, leaves the platform's own User-Agent.
		if (SettingsStore.uaType > 0 && SettingsStore.uaType < USER_AGENTS.length)
			c.setRequestProperty("User-Agent", USER_AGENTS[SettingsStore.uaType]);
		StringBuffer cookies = new StringBuffer();
		// Cookies are matched on the exact host part, port included, and joined with "; ".
		for (Enumeration e = host.sharedState.keys(); SettingsStore.cookies && e.hasMoreElements();)
		{
			String key = (String) e.nextElement();
			if (key.startsWith(hostName + "|"))
				cookies.append(cookies.length() > 0 ? "; " : "").append(host.sharedState.get(key));
		}
		if (cookies.length() > 0)
			c.setRequestProperty("Cookie", cookies.toString());
		return c;
	}

	private static String hostOf(String url)
	{
		int start = url.indexOf("://") + 3;
		int end = url.indexOf('/', start);
		return url.substring(start, end < 0 ? url.length() : end);
	}
}
