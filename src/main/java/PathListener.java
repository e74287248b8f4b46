/**
 * Takes the file url of the entry chosen in the file browser.
 */
public interface PathListener
{
	/**
	 * Subclasses such as PathSelection may keep the path.
	 */
	void pathSelected(String path);
}
