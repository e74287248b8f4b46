/**
 * A piece of a page: text or an image, maybe a link, maybe starting a new line. The layout cuts
 * nodes into pieces placed on the page, whose source is the node they come from.
 */
public final class ContentNode
{
	public String link;
	public String text;
	public boolean bold;
	public boolean newLine;
	/**
	 * For an image, "source address#width,height", its key among the page's images.
	 */
	public String imageKey;
	/**
	 * Set by the layout when the node is placed. For an image, width and height start as the size
	 * given to addImage, which is 0 when unknown.
	 */
	public int x;
	public int y;
	public int width;
	public int height;
	public ContentNode source;

	public ContentNode(String link, String text, boolean bold, boolean newLine)
	{
		this.link = link;
		this.text = text;
		this.bold = bold;
		this.newLine = newLine;
	}
}
