/**
 * A PathListener that also keeps the path chosen.
 */
public abstract class PathSelection implements PathListener
{
	/**
	 * Stays null until a subclass's pathSelected sets it.
	 */
	public String path;
}
