/*
 * Base for the browser's screens: keyPressed passes every key to handleKey, which does nothing
 * unless a screen overrides it, and redraw simply asks for a repaint.
 */
import javax.microedition.lcdui.Canvas;

/**
 * The base of the browser's own screens: the page, the bookmarks, the download list and the file
 * browser. A key press goes to handleKey, which each screen overrides.
 */
public abstract class AppCanvas extends Canvas
{
	public AppCanvas parentScreen;
	public int theme;
	public boolean fullScreen;
	/**
	 * The size the screen was built for; set only in full-screen mode.
	 */
	public int canvasWidth;
	public int canvasHeight;

	public void redraw()
	{
		repaint();
	}

	protected void keyPressed(int key)
	{
		handleKey(key);
	}

	public void handleKey(int key)
	{
	}
}
