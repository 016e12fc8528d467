import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A piece of text that is a part of a paragraph in HTML.
 * Can be highlighted.
 */
final public class LabelItem extends UiElement
{
	/**
	 * If set, the label is a part of a link.
	 */
	final private LinkItem link;

	/**
	 * The label.
	 */
	final public String text;

	private LabelItem (UiElement parent, String t)
	{
		super (parent, -1);
		text = t;
		// Looked up once, so the font and color choice is fixed for the life of this label.
		link = (LinkItem) getParentOfClass (LinkItem.selfClass);

		Font ft;
		if (link == null)
		{
			ft = getFont();
		}
		else
		{
			ft = Font.getFont (getFontFace(), getFontStyle(), getFontSize());
		}

		width = ft.stringWidth (text);
		// The 4 extra pixels cover the 2-pixel top offset that paint uses when drawing.
		height = ft.getHeight() + 4;
	}

	/**
	 * Breaks a string of text into words and creates a label item for each of them,
	 * adding each to the parent.
	 * Does nothing if either parameter is null.
	 */
	public static final void appendWords (String text, UiElement parent)
	{
		if (text == null || parent == null)
			return;

		int i = 0;
		int j;
		text = text.trim();

		// Every label gets one trailing space. Consecutive spaces produce labels holding only a
		// space, and empty text still adds one label " ".
		while ((j = text.indexOf (" ", i)) >= 0)
		{
			// expand into a word with a trailing space
			String wordS = text.substring (i, j).trim() + " ";
			parent.addChild (new LabelItem (parent, wordS));
			i = j + 1;
		}

		// the leftover may not necessarily be a full word
		String wordS = text.substring (i).trim() + " ";
		parent.addChild (new LabelItem (parent, wordS));
	}

	public final void paint (Graphics g)
	{
		final String t = text;
		if (t == null)
			return;

		final int x = this.x;
		final int y = this.y;
		final int width = this.width;
		final int height = this.height;

		// Skips drawing when the label's rows fall outside the clip.
		if (!isInClip (g, y, height))
			return;

		if (link == null)
		{
			g.setFont (getFont());
			g.setColor (getForegroundColor());
		}
		else
		{
			// link text may be highlighted and uses its own color
			if (link.highlighted)
			{
				g.setColor (getBackgroundColor());
				g.fillRect (x, y, width, height);
			}
			g.setFont (Font.getFont (getFontFace(), getFontStyle(), getFontSize()));
			// Link text is drawn in the highlight color, over the background fill when highlighted.
			g.setColor (getHighlightColor());
		}
		g.drawString (t, x, y + 2, 0);
	}

}
