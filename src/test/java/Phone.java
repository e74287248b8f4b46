/*
 * Gives tests one running browser, shared by the whole run, and ways to act as the user would. On
 * its first call, start boots everything in order: a fresh home directory, the gateway server with
 * its users, the site server, the system properties, and then the Headless emulator; later calls
 * only wait for the controller and show its page again. Every wait goes through waitUntil, which
 * polls a Check every 50 ms and fails naming the screen then shown. press reaches LCDUI's
 * non-public command list and listener by reflection and calls the listener directly, as a soft
 * key would.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Test helper: starts the browser once per test run in MicroEmulator's Headless host (in-memory
 * RMS, the JSR-75 file system under a temporary home), with the gateway stand-in on a free port
 * of 127.0.0.1 and the users demo:demo and ann:pw, and a web server for the pages in
 * src/test/resources/site; then reaches the screens the program shows.
 */
public final class Phone
{
	/**
	 * Both servers live for the whole run; the gateway's port feeds the gateway property and
	 * gatewayAddress, and the site's port goes into every site address.
	 */
	static HttpServer gateway;
	static HttpServer site;

	/**
	 * synchronized, so two callers can not both find no midlet and boot twice.
	 */
	static synchronized BrowserMenuController start() throws Exception
	{
		if (WebClient.midlet == null)
		{
			// A new directory per run means the file system starts empty; user.home must be set
			// before Headless starts.
			File home = new File(System.getProperty("java.io.tmpdir"), "phone-home-" + System.nanoTime());
			home.mkdirs();
			System.setProperty("user.home", home.getPath());
			gateway = GatewayStub.start(0, new String[] { "demo:demo", "ann:pw" });
			site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			site.createContext("/", new HttpHandler()
			{
				public void handle(HttpExchange exchange) throws IOException
				{
					// A ?slow query holds the answer back two seconds, long enough for a test to
					// stop the load midway.
					if ("slow".equals(exchange.getRequestURI().getQuery()))
						sleep(2000);
					// Pages are read from the classpath under /site, and a path that is not there
					// gets a 404 with the body "missing".
					InputStream in = Phone.class.getResourceAsStream("/site" + exchange.getRequestURI().getPath());
					byte[] body = in == null ? "missing".getBytes() : readAll(in);
					exchange.sendResponseHeaders(in == null ? 404 : 200, body.length);
					exchange.getResponseBody().write(body);
					exchange.close();
				}
			});
			site.start();
			// Set before Headless.main, so the browser it starts can find the gateway's free port.
			System.setProperty("gateway", "127.0.0.1:" + gateway.getAddress().getPort());
			System.setProperty("java.awt.headless", "true");
			// The wait below polls until the midlet, its controller and the current page all
			// exist.
			Headless.main(new String[] { "--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem", "WebClient" });
		}
		waitUntil("the browser starts", new Check()
		{
			boolean ok()
			{
				return WebClient.midlet != null && WebClient.midlet.controller != null && WebClient.midlet.controller.currentPage != null;
			}
		});
		BrowserMenuController c = WebClient.midlet.controller;
		// Showing the page again puts the main screen back over whatever an earlier test left on
		// display.
		BrowserMenuController.display.setCurrent(c.currentPage);
		shows(c.currentPage);
		c.currentPage.setMenuState(1);
		return c;
	}

	static abstract class Check
	{
		abstract boolean ok() throws Exception;
	}

	static void waitUntil(String what, Check check) throws Exception
	{
		// 200 tries of 50 ms, about ten seconds before the test fails.
		for (int i = 0; i < 200; i++)
		{
			if (check.ok())
				return;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting until " + what + " (shown: " + current() + ")");
	}

	/**
	 * Waits for the page's loader to finish.
	 */
	static void loaded(final AppHost page) throws Exception
	{
		// The short first sleep gives a just-started load time to set its loader, so a null loader
		// is not taken as done before the load begins.
		Thread.sleep(50);
		waitUntil("the page loads", new Check()
		{
			boolean ok()
			{
				return page.loader == null;
			}
		});
	}

	static Displayable current()
	{
		return BrowserMenuController.display.getCurrent();
	}

	/**
	 * Whether a thread of the file browser still runs: its refresh ends by showing the browser
	 * and filling its menu, after the list is filled.
	 */
	static boolean reading()
	{
		// True while any thread has a frame in an inner or anonymous class of FileView.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement e : stack)
				if (e.getClassName().startsWith("FileView$"))
					return true;
		return false;
	}

	/**
	 * Waits until the screen is shown.
	 */
	static void shows(final Displayable d) throws Exception
	{
		waitUntil("it shows " + d, new Check()
		{
			boolean ok()
			{
				return current() == d;
			}
		});
	}

	/**
	 * Waits for a screen of this class and returns it.
	 */
	static Displayable shows(final Class type) throws Exception
	{
		waitUntil("it shows a " + type.getName(), new Check()
		{
			boolean ok()
			{
				return type.isInstance(current());
			}
		});
		return current();
	}

	/**
	 * The text of the alert that comes up; returns once it is gone, so that its timer can not
	 * close the next one.
	 */
	static String alert() throws Exception
	{
		final Alert alert = (Alert) shows(Alert.class);
		// An alert shown FOREVER must be dismissed with its first command; a timed alert closes
		// itself.
		if (alert.getTimeout() == Alert.FOREVER)
			press(alert, ((Command) commands(alert).elementAt(0)).getLabel());
		waitUntil("the alert goes", new Check()
		{
			boolean ok()
			{
				return current() != alert;
			}
		});
		// The alert's text stays readable after it is gone.
		return alert.getString();
	}

	/**
	 * Presses the command with this label on the screen shown, as the phone's soft key would.
	 */
	static void press(String label) throws Exception
	{
		press(current(), label);
	}

	static Vector commands(Displayable d) throws Exception
	{
		// getCommands is not public, so it is made accessible by reflection.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		return (Vector) commands.invoke(d);
	}

	static void press(Displayable d, String label) throws Exception
	{
		Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
		listener.setAccessible(true);
		Vector v = commands(d);
		for (int i = 0; i < v.size(); i++)
		{
			Command c = (Command) v.elementAt(i);
			// Labels are compared trimmed on both sides; the first match gets the press, and no
			// match fails the test.
			if (c.getLabel().trim().equals(label.trim()))
			{
				((CommandListener) listener.invoke(d)).commandAction(c, d);
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + d);
	}

	/**
	 * The page's text, its lines joined.
	 */
	static String text(AppHost page)
	{
		return page.getPageText();
	}

	static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
		}
	}

	static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		// read gives -1 at the end of the stream, and the > 0 test stops on that.
		while ((n = in.read(buffer)) > 0)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	/**
	 * The address of a test page served from src/test/resources/site.
	 */
	static String site(String path)
	{
		// Only valid after start has created the site server.
		return "http://127.0.0.1:" + site.getAddress().getPort() + "/" + path;
	}

	/**
	 * Opens an address from the page as Open > Enter Address does, and waits for it.
	 */
	static AppHost open(String url) throws Exception
	{
		AppHost page = WebClient.midlet.controller.currentPage;
		page.openUrl(url, false);
		loaded(page);
		return page;
	}

	/**
	 * Logs in through the login form of the start page's "Login" link; returns the answer page's
	 * text, its lines joined.
	 */
	static String login(BrowserMenuController c, String name, String pass) throws Exception
	{
		// x:login shows a form whose first two items are the name and password fields.
		c.handleCommandUrl("x:login");
		Form form = (Form) shows(Form.class);
		((TextField) form.get(0)).setString(name);
		((TextField) form.get(1)).setString(pass);
		press(form, "OK");
		loaded(c.currentPage);
		// Waits for the load and then for the page to be shown again, so the text returned is the
		// gateway's answer.
		shows(c.currentPage);
		return text(c.currentPage).replace("\n", "");
	}

	static String gatewayAddress()
	{
		return "http://127.0.0.1:" + gateway.getAddress().getPort() + "/";
	}
}
