/*
 * Draws the soft key labels and, while state is 1, a pop-up menu above the strip, and moves the
 * highlight through it. Items added with no parent form the top level. Opening an entry with
 * children switches the pop-up to those children, and closing goes back to the parent with that
 * entry highlighted. Only as many rows as fit above y are drawn, scrolled so the highlighted row
 * stays visible.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The soft key strip at the bottom of a screen and the pop-up menu above it. state 1 means the
 * menu is open, 2 that the screen's list has the focus. The menu lists the top-level items added,
 * or the children of the open item; selectedIndex points into that list.
 */
public final class MenuBar
{
	public MenuItem leftItem;
	public MenuItem rightItem;
	public int state = 2;
	public int selectedIndex;
	public int softKeyWidth;
	/**
	 * The top of the soft key strip. The pop-up is drawn with its bottom at y.
	 */
	public int y;
	public int height;
	public int width;
	private MenuItem openItem;
	private Vector items = new Vector();
	private Font font = Font.getDefaultFont();
	/**
	 * Set only by layoutItems, which setFont calls. Items added later need layoutItems before
	 * paint and itemAt rely on the width.
	 */
	private int menuWidth;

	public MenuBar(Canvas owner, int x, int y, int softKeyWidth, int height)
	{
		this.width = owner.getWidth();
		this.y = y;
		this.softKeyWidth = softKeyWidth;
		this.height = height;
	}

	public void setFont(Font font)
	{
		this.font = font;
		layoutItems();
	}

	public void addItem(MenuItem item)
	{
		// The same item is never added twice.
		if (!items.contains(item))
			items.addElement(item);
	}

	public void removeItem(MenuItem item)
	{
		items.removeElement(item);
	}

	public void clearItems()
	{
		items.removeAllElements();
		// Closing any open submenu also resets the highlight to 0.
		setOpenItem(null);
	}

	public void setSoftKeys(MenuItem left, MenuItem right)
	{
		leftItem = left;
		rightItem = right;
	}

	/**
	 * The pop-up is as wide as its longest label plus room for the submenu mark.
	 */
	public void layoutItems()
	{
		menuWidth = 0;
		for (int i = 0; i < items.size(); i++)
			menuWidth = Math.max(menuWidth, widthOf((MenuItem) items.elementAt(i)));
	}

	private int widthOf(MenuItem item)
	{
		int w = font.stringWidth(item.label) + font.stringWidth(" >") + 8;
		for (int i = 0; i < item.children.size(); i++)
			w = Math.max(w, widthOf((MenuItem) item.children.elementAt(i)));
		return w;
	}

	public void setOpenItem(MenuItem item)
	{
		openItem = item;
		selectedIndex = 0;
	}

	private Vector shown()
	{
		if (openItem != null)
			return openItem.children;
		Vector v = new Vector();
		for (int i = 0; i < items.size(); i++)
		{
			MenuItem item = (MenuItem) items.elementAt(i);
			if (item.parent == null)
				v.addElement(item);
		}
		return v;
	}

	private MenuItem highlighted()
	{
		Vector v = shown();
		return selectedIndex >= 0 && selectedIndex < v.size() ? (MenuItem) v.elementAt(selectedIndex) : null;
	}

	/**
	 * The highlighted entry when it runs an action; null when it opens a submenu or when nothing
	 * is highlighted.
	 */
	public MenuItem getSelectedItem()
	{
		MenuItem item = highlighted();
		return item != null && item.children.isEmpty() ? item : null;
	}

	public void openSubmenu()
	{
		MenuItem item = highlighted();
		if (item != null && !item.children.isEmpty())
			setOpenItem(item);
	}

	public void closeSubmenu()
	{
		if (openItem == null)
			return;
		MenuItem item = openItem;
		openItem = item.parent;
		// Highlights the entry that was open; when it is not found, the first entry.
		selectedIndex = Math.max(0, shown().indexOf(item));
	}

	public void selectPrevious()
	{
		int n = shown().size();
		if (n > 0)
			selectedIndex = (selectedIndex + n - 1) % n;
	}

	public void selectNext()
	{
		int n = shown().size();
		if (n > 0)
			selectedIndex = (selectedIndex + 1) % n;
	}

	private int rowHeight()
	{
		return font.getHeight() + 4;
	}

	/**
	 * The first row shown, so that the highlighted one fits above the bar.
	 */
	private int firstRow(int count)
	{
		// Rows that fit above the strip, at least 1. For example, with y 100 and row height 20
		// there are 5 rows; with 8 entries and entry 6 highlighted, the first row is min(2, 3) =
		// 2, so entries 2 to 6 are shown.
		int rows = Math.max(1, y / rowHeight());
		return Math.max(0, Math.min(selectedIndex - rows + 1, count - rows));
	}

	/**
	 * The pop-up entry under a point, which also becomes the highlighted one; a tap on an entry
	 * with a submenu opens it.
	 */
	public MenuItem itemAt(int px, int py)
	{
		if (state != 1 || px > menuWidth || py >= y)
			return null;
		Vector v = shown();
		int first = firstRow(v.size());
		int rows = Math.min(v.size() - first, Math.max(1, y / rowHeight()));
		// Rows are counted from the pop-up's top, which lies rows * rowHeight above y.
		int row = (py - (y - rows * rowHeight())) / rowHeight();
		if (py < y - rows * rowHeight() || row >= rows)
			return null;
		selectedIndex = first + row;
		MenuItem item = (MenuItem) v.elementAt(selectedIndex);
		// A tapped entry with children opens as a submenu; the tapped item is still returned.
		openSubmenu();
		return item;
	}

	public void paint(Graphics g)
	{
		g.setFont(font);
		g.setColor(BrowserMenuController.themeColors[22]);
		if (leftItem != null)
			g.drawString(leftItem.label, 2, y + 2, Graphics.TOP | Graphics.LEFT);
		if (rightItem != null)
			g.drawString(rightItem.label, width - 2, y + 2, Graphics.TOP | Graphics.RIGHT);
		// The soft keys are drawn in every state, the pop-up only while state is 1.
		if (state != 1)
			return;
		Vector v = shown();
		int first = firstRow(v.size());
		int rows = Math.min(v.size() - first, Math.max(1, y / rowHeight()));
		int top = y - rows * rowHeight();
		g.setColor(BrowserMenuController.themeColors[4]);
		g.fillRect(0, top, menuWidth, rows * rowHeight());
		g.setColor(BrowserMenuController.themeColors[0]);
		g.drawRect(0, top, menuWidth - 1, rows * rowHeight());
		for (int i = 0; i < rows; i++)
		{
			MenuItem item = (MenuItem) v.elementAt(first + i);
			int ry = top + i * rowHeight();
			if (first + i == selectedIndex)
			{
				g.setColor(BrowserMenuController.themeColors[5]);
				g.fillRect(1, ry + 1, menuWidth - 2, rowHeight() - 1);
			}
			g.setColor(BrowserMenuController.themeColors[3]);
			g.drawString(item.label, 4, ry + 2, Graphics.TOP | Graphics.LEFT);
			if (!item.children.isEmpty())
				g.drawString(">", menuWidth - 4, ry + 2, Graphics.TOP | Graphics.RIGHT);
		}
	}
}
