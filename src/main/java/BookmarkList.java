/*
 * Every node added goes into nodes, and rows holds the ones shown: addNode and applyPath admit
 * only nodes whose parent's name matches currentPath. updateView enters or leaves a folder by
 * setting currentPath and calling applyPath, and paint moves top so the cursor row stays in view.
 * Folders are looked for among parentless nodes of type "0", so only one level below the root can
 * be opened.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A scrolling list of BookmarkNodes in a rectangle of its screen. The bookmark screen uses it as a
 * tree: it shows the root nodes, or, inside the folder named by currentPath, a ".." row and that
 * folder's children. The file browser and the download list use it as a plain list. cursor is the
 * selected row, -1 when there is none.
 */
public final class BookmarkList
{
	public Font font = Font.getDefaultFont();
	public String currentPath = "";
	public int cursor = -1;
	/**
	 * The y of the selected row as last painted.
	 */
	public int selectedY;
	/**
	 * Every node added, in order; findNode and childrenOf search all of it.
	 */
	private Vector nodes = new Vector();
	/**
	 * The rows shown: nodes of the open folder, after a ".." row when inside one.
	 */
	private Vector rows = new Vector();
	private int x;
	private int y;
	private int width;
	private int height;
	/**
	 * Index of the first row painted; paint moves it to keep the cursor visible.
	 */
	private int top;

	public BookmarkList(int x, int y, int width, int height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public void clear()
	{
		nodes.removeAllElements();
		rows.removeAllElements();
		cursor = -1;
		top = 0;
	}

	private boolean inFolder(BookmarkNode node)
	{
		// An empty or null path means the root, which holds the parentless nodes.
		if (currentPath == null || currentPath.length() == 0)
			return node.parent == null;
		return node.parent != null && currentPath.equals(node.parent.name);
	}

	public void addNode(BookmarkNode node)
	{
		nodes.addElement(node);
		if (inFolder(node))
		{
			rows.addElement(node);
			// The first visible row added selects row 0.
			if (cursor < 0)
				cursor = 0;
		}
	}

	public BookmarkNode findNode(String id)
	{
		for (int i = 0; i < nodes.size(); i++)
		{
			BookmarkNode node = (BookmarkNode) nodes.elementAt(i);
			// Searches every node, not only the shown rows; id must not be null.
			if (id.equals(node.id))
				return node;
		}
		return null;
	}

	public Vector childrenOf(String id)
	{
		Vector v = new Vector();
		for (int i = 0; i < nodes.size(); i++)
		{
			BookmarkNode node = (BookmarkNode) nodes.elementAt(i);
			// Matches by the parent's id, while the rows match by folder name.
			if (node.parent != null && node.parent.id != null && node.parent.id.equals(id))
				v.addElement(node);
		}
		return v;
	}

	/**
	 * Rebuilds the rows for currentPath. A path naming no folder goes back to the root.
	 */
	public void applyPath()
	{
		rows.removeAllElements();
		BookmarkNode folder = null;
		for (int i = 0; currentPath != null && i < nodes.size(); i++)
		{
			BookmarkNode node = (BookmarkNode) nodes.elementAt(i);
			if (node.parent == null && "0".equals(node.type) && currentPath.equals(node.name))
				folder = node;
		}
		// The ".." row is made fresh each time, with the open folder as parent and type "0" so
		// updateView treats it as a folder.
		if (folder == null)
			currentPath = "";
		else
			rows.addElement(new BookmarkNode("..", null, folder, "0", Utils.folderImage));
		for (int i = 0; i < nodes.size(); i++)
			if (inFolder((BookmarkNode) nodes.elementAt(i)))
				rows.addElement(nodes.elementAt(i));
		// Clamps the cursor, e.g. 7 with 5 rows becomes 4; with no rows it becomes -1.
		cursor = Math.min(Math.max(cursor, 0), rows.size() - 1);
	}

	/**
	 * Opens the selected folder, or leaves the folder when ".." is selected.
	 */
	public void updateView()
	{
		BookmarkNode node = selectedNode();
		if (node != null && "0".equals(node.type))
		{
			// ".." returns to the root, since folders sit one level deep.
			currentPath = "..".equals(node.name) ? "" : node.name;
			cursor = 0;
			top = 0;
			applyPath();
		}
	}

	/**
	 * The ".." row that stands for the open folder (its parent is that folder), or null at the
	 * root.
	 */
	public BookmarkNode currentDirectory()
	{
		BookmarkNode node = getNode(0);
		return node != null && "..".equals(node.name) ? node : null;
	}

	public int count()
	{
		return rows.size();
	}

	public BookmarkNode getNode(int i)
	{
		return i >= 0 && i < rows.size() ? (BookmarkNode) rows.elementAt(i) : null;
	}

	public BookmarkNode selectedNode()
	{
		return getNode(cursor);
	}

	public void selectNode(BookmarkNode node)
	{
		if (rows.contains(node))
			cursor = rows.indexOf(node);
	}

	public void selectNext()
	{
		if (rows.size() > 0)
			cursor = (cursor + 1) % rows.size();
	}

	public void selectPrevious()
	{
		if (rows.size() > 0)
			cursor = (cursor + rows.size() - 1) % rows.size();
	}

	public void pageDown()
	{
		cursor = rows.size() - 1;
	}

	public void pageUp()
	{
		cursor = rows.size() > 0 ? 0 : -1;
	}

	/**
	 * Moves the selection one screenful down (true) or up.
	 */
	public void scroll(boolean down)
	{
		if (rows.size() == 0)
			return;
		// A screenful less one row, at least 1: 100 pixels of 18 pixel rows give 5 rows and a step
		// of 4; it stops at the ends without wrapping.
		int step = Math.max(1, height / rowHeight() - 1);
		cursor = Math.max(0, Math.min(rows.size() - 1, cursor + (down ? step : -step)));
	}

	private int rowHeight()
	{
		// Rows are at least 18 pixels, 16 plus 2, even with a smaller font.
		return Math.max(font.getHeight(), 16) + 2;
	}

	public BookmarkNode nodeAt(int px, int py)
	{
		if (px < x || px >= x + width || py < y || py >= y + height)
			return null;
		// Taps map to rows counted from top as last painted.
		return getNode(top + (py - y) / rowHeight());
	}

	public void paint(Graphics g)
	{
		// top follows the cursor, moving up to it or down so it is the last full row.
		int visible = Math.max(1, height / rowHeight());
		if (cursor < top)
			top = Math.max(cursor, 0);
		else if (cursor >= top + visible)
			top = cursor - visible + 1;
		g.setClip(x, y, width, height);
		g.setFont(font);
		// One row past the visible count is drawn so a partly shown last row appears, cut by the
		// clip.
		for (int i = top; i < rows.size() && i < top + visible + 1; i++)
		{
			BookmarkNode node = (BookmarkNode) rows.elementAt(i);
			int ry = y + (i - top) * rowHeight();
			if (i == cursor)
			{
				selectedY = ry;
				g.setColor(BrowserMenuController.themeColors[5]);
				g.fillRect(x, ry, width, rowHeight());
			}
			int tx = x + 2;
			if (node.image != null)
			{
				g.drawImage(node.image, tx, ry + 1, Graphics.TOP | Graphics.LEFT);
				tx += node.image.getWidth() + 2;
			}
			g.setColor(BrowserMenuController.themeColors[3]);
			g.drawString(node.name, tx, ry + 1, Graphics.TOP | Graphics.LEFT);
		}
	}
}
