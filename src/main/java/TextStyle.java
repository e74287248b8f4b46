/**
 * How appended text shows: bold or not, and the link it leads to, if any.
 */
public final class TextStyle
{
	public boolean bold;
	public String link;

	/**
	 * Both values are kept exactly as passed, without any checks.
	 */
	public TextStyle(boolean bold, String link)
	{
		this.bold = bold;
		this.link = link;
	}
}
