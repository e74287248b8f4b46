/*
 * Turns page text or HTML into ContentNode objects appended to the attached PageState, so attach
 * must be called first. parse scans the markup once and gathers the text between tags, flushing it
 * before each tag. A TextStyle carries the current bold and link state. A pending line break in
 * newLine is taken by the next text or image node. Image nodes are also kept in images for their
 * pictures to be fetched later.
 */
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Builds a page's content nodes: from text and images handed to it, or from a plain subset of HTML
 * (title, text, line breaks and paragraphs, bold, links, images and link templates).
 */
public final class LoadingScreen
{
	/**
	 * The image nodes whose pictures are still to be fetched.
	 */
	public Vector images = new Vector();
	private PageState page;
	/**
	 * Set by line-breaking tags and cleared by the next node, which then starts a new line. It
	 * carries over between calls of parse and appendText.
	 */
	private boolean newLine;

	public void attach(AppHost host, PageState page)
	{
		this.page = page;
	}

	/**
	 * Adds text, or, when text is null, data read as UTF-8; each line break starts a new line.
	 */
	public void appendText(String text, byte[] data, TextStyle style)
	{
		if (text == null)
		{
			try
			{
				// Null data gives empty text. If UTF-8 is unsupported, the platform default
				// encoding is used.
				text = data == null ? "" : new String(data, "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				text = new String(data);
			}
		}
		String[] lines = Utils.split(text, "\n");
		for (int i = 0; i < lines.length; i++)
		{
			// A leading empty line is skipped unless a break is pending. For example, "\nabc" with
			// none pending adds only "abc", and it starts a new line because i is 1.
			if (i == 0 && lines[i].length() == 0 && !newLine)
				continue;
			addNode(new ContentNode(style == null ? null : style.link, lines[i], style != null && style.bold, newLine || i > 0));
			newLine = false;
		}
	}

	/**
	 * Makes node an image of the given address and size (0 when unknown), linked when link is not
	 * empty; with fetch, the picture is to be fetched by the page's loader.
	 */
	public void addImage(String src, int width, int height, boolean fetch, ContentNode node, String link)
	{
		// The size is part of the key, so the same source at two sizes gets two entries.
		node.imageKey = src + "#" + width + "," + height;
		node.width = width;
		node.height = height;
		if (link != null && link.length() > 0)
			node.link = link;
		if (fetch)
			images.addElement(node);
	}

	public void addNode(ContentNode node)
	{
		page.nodes.addElement(node);
	}

	public void parse(String html)
	{
		TextStyle style = new TextStyle(false, null);
		StringBuffer text = new StringBuffer();
		String lower = html.toLowerCase();
		int i = 0;
		while (i < html.length())
		{
			int end;
			// A '<' with no later '>' is kept as plain text.
			if (html.charAt(i) != '<' || (end = html.indexOf('>', i)) < 0)
			{
				text.append(html.charAt(i++));
				continue;
			}
			flush(text, style);
			String tag = html.substring(i + 1, end);
			String name = lower.substring(i + 1, end).trim();
			// The tag name ends at white space or at a slash after its first character: "br/"
			// gives "br" and "img src=x" gives "img", while "/a" keeps its leading slash.
			for (int k = 0; k < name.length(); k++)
				if (name.charAt(k) <= ' ' || (k > 0 && name.charAt(k) == '/'))
				{
					name = name.substring(0, k);
					break;
				}
			i = end + 1;
			// The content of these tags is skipped up to the matching close tag, or to the end
			// when it is missing. Only the title's content is kept, decoded and trimmed.
			if (name.equals("title") || name.equals("script") || name.equals("style"))
			{
				int close = lower.indexOf("</" + name, i);
				if (close < 0)
					close = html.length();
				if (name.equals("title"))
					page.title = decode(html.substring(i, close)).trim();
				// When no '>' follows the close tag, scanning resumes at the close tag itself.
				i = Math.max(close, html.indexOf('>', close) + 1);
			}
			else if (name.equals("a"))
				style = new TextStyle(style.bold, attribute(tag, "href"));
			else if (name.equals("/a"))
				style = new TextStyle(style.bold, null);
			else if (name.equals("b") || name.equals("strong") || name.equals("/b") || name.equals("/strong"))
				style = new TextStyle(name.charAt(0) != '/', style.link);
			else if (name.equals("img"))
			{
				String alt = attribute(tag, "alt");
				// An image with no alt text shows "img". Negative width and height become 0.
				ContentNode node = new ContentNode(style.link, alt == null || alt.length() == 0 ? "img" : decode(alt), false, newLine);
				newLine = false;
				addImage(attribute(tag, "src"), Math.max(0, Utils.parseInt(attribute(tag, "width"))), Math.max(0, Utils.parseInt(attribute(tag, "height"))), true, node, style.link);
				addNode(node);
			}
			else if (name.equals("link") && "template".equals(attribute(tag, "rel")))
				page.linkTemplates.put(attribute(tag, "title"), attribute(tag, "href"));
			else if (name.equals("br"))
			{
				// A second break in a row adds an empty line node. For example, "a<br><br>b" gives
				// "a", an empty node and "b", both of the last two on new lines.
				if (newLine)
					addNode(new ContentNode(null, "", false, true));
				newLine = true;
			}
			else if (" p /p div /div li tr /tr hr h1 h2 h3 h4 h5 h6 /h1 /h2 /h3 /h4 /h5 /h6 ".indexOf(" " + name + " ") >= 0)
			{
				newLine = true;
				// Heading tags end in a digit, so they also switch bold: on at the opening tag,
				// off at the closing one.
				if (Character.isDigit(name.charAt(name.length() - 1)))
					style = new TextStyle(name.charAt(0) != '/', style.link);
			}
		}
		// Text after the last tag is added here.
		flush(text, style);
	}

	/**
	 * Adds the text gathered so far, its white space collapsed as HTML does.
	 */
	private void flush(StringBuffer text, TextStyle style)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			// With no break pending, "  a \n b" becomes " a b"; after a break the leading space is
			// dropped.
			boolean space = c <= ' ';
			if (!space)
				sb.append(c);
			else if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ' ')
				sb.append(' ');
			else if (sb.length() == 0 && !newLine)
				sb.append(' ');
		}
		text.setLength(0);
		// Text that is only a space is kept when no break is pending, so the space in "x <b>y"
		// survives. Decoding after collapsing keeps the spaces that &nbsp; yields.
		if (sb.length() > 0 && (sb.toString().trim().length() > 0 || !newLine))
			appendText(decode(sb.toString()), null, style);
	}

	/**
	 * A tag's attribute value, its entities decoded, or null when the tag has none.
	 */
	private static String attribute(String tag, String name)
	{
		String lower = tag.toLowerCase();
		int p = 0;
		while ((p = lower.indexOf(name, p)) >= 0)
		{
			int q = p + name.length();
			while (q < tag.length() && tag.charAt(q) == ' ')
				q++;
			// A match counts only when white space comes before it and '=' comes after it, so
			// "href" inside "data-href" is passed over and the search goes on.
			if (p > 0 && lower.charAt(p - 1) <= ' ' && q < tag.length() && tag.charAt(q) == '=')
			{
				q++;
				while (q < tag.length() && tag.charAt(q) == ' ')
					q++;
				char quote = q < tag.length() ? tag.charAt(q) : ' ';
				// A quoted value runs to the matching quote, or to the end of the tag. An unquoted
				// value stops at white space or '>'.
				if (quote == '"' || quote == '\'')
				{
					int end = tag.indexOf(quote, q + 1);
					return decode(tag.substring(q + 1, end < 0 ? tag.length() : end));
				}
				int end = q;
				while (end < tag.length() && tag.charAt(end) > ' ' && tag.charAt(end) != '>')
					end++;
				return decode(tag.substring(q, end));
			}
			p = q;
		}
		return null;
	}

	private static String decode(String s)
	{
		if (s.indexOf('&') < 0)
			return s;
		String[] names = { "&amp;", "&lt;", "&gt;", "&quot;", "&nbsp;", "&#39;" };
		String chars = "&<>\" '";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++)
		{
			int n = 0;
			// A single pass, so "&amp;lt;" becomes "&lt;" and is not decoded twice. Unknown
			// entities are copied as they are.
			while (n < names.length && !s.startsWith(names[n], i))
				n++;
			if (n < names.length)
			{
				sb.append(chars.charAt(n));
				i += names[n].length() - 1;
			}
			else
				sb.append(s.charAt(i));
		}
		return sb.toString();
	}
}
