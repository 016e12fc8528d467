/**
 * A link in a text paragraph.
 */
public class LinkItem extends UiElement
{
	static final public Class selfClass;
	static
	{
		try
		{
			selfClass = Class.forName ("LinkItem");
		}
		catch (Exception e)
		{
			throw new Error (e.getMessage());
		}
	}

	/**
	 * Set by setUrl from the URL scheme; -1 means no URL.
	 */
	public
	int linkType = -1;
//	 0 - regular link
//	 1 - email
//	 2 - phone
//	 3 - javascript link

	public
	String url;

	/**
	 * The window the link opens in, e.g. "_blank".
	 */
	public String target;

	public LinkItem (UiElement parent)
	{
		super (parent, 28);
		forceBreak = true;
	}

	public final void setUrl (String href)
	{
		if (href == null)
		{
			url = null;
			linkType = -1;
		}
		else
		{
			String u = href.trim();

			// Prefixes are checked on the trimmed value but the untrimmed href is stored; for
			// example "mailto:a@b" gives type 1 and an unknown scheme gives 0.
			if (u.startsWith ("tel:"))
				linkType = 2;
			else
			if (u.startsWith ("emailto:"))
				linkType = 1;
			else
			if (u.startsWith ("mailto:"))
				linkType = 1;
			else
			if (u.startsWith ("javascript:"))
				linkType = 3;
			else
				linkType = 0;

			url = href;
		}
	}

	public final String getAddress()
	{
		String result = null;
		if (url != null)
		{
			// Returns everything after the first colon, e.g. "tel:12345" gives "12345"; null when
			// there is no URL or no colon.
			int c = url.indexOf (':');
			if (c != -1)
			{
				result = url.substring (c + 1);
			}
		}
		return result;
	}
}
