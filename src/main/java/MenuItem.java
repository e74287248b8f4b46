/*
 * Builds menu trees. Each item keeps its label, type, key and flags. Constructing an item with a
 * parent appends it to that parent's children, so a submenu lists its entries in creation order.
 */
import java.util.Vector;

/**
 * One entry of a MenuBar. The fourth constructor argument is the parent: the new item joins that
 * parent's submenu, and null makes a top-level entry. Type 5 marks a page link template, whose key
 * names the template.
 */
public final class MenuItem
{
	public String label;
	public int type;
	public MenuItem parent;
	public String key;
	/**
	 * 0 while the item is active.
	 */
	public int flags;
	public Vector children = new Vector();

	public MenuItem(String label, int type, int priority, MenuItem parent, String key)
	{
		this.label = label;
		this.type = type;
		this.parent = parent;
		this.key = key;
		if (parent != null)
			parent.children.addElement(this);
	}

	public boolean isEnabled()
	{
		return flags == 0;
	}
}
