/*
 * Draws the text of an item inside a combo box. paint gathers its children's text through
 * appendText and draws it in black at the item's position. It draws only when the parent is a
 * ComboBox, the item has children and it lies in the clip.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Text shown inside a combo box.
 */
public class TextItem extends UiElement
{
	static final public Class selfClass;
	static
	{
		try
		{
			selfClass = Class.forName ("TextItem");
		}
		catch (Exception e)
		{
			throw new Error (e.getMessage());
		}
	}

	/**
	 * Label of this item.
	 */
	public String label;

	public TextItem (UiElement parent)
	{
		super (parent, 38);
	}

	public final void paint (Graphics g)
	{
		if (children == null)
			return;

		final int x = this.x;
		final int y = this.y;
		final int height = this.height;

		if (!isInClip (g, y, height))
			return;

		g.setColor (0,0,0);

		if (parent instanceof ComboBox)
		{
			StringBuffer buf = new StringBuffer();
			appendText (buf);
			String s = buf.toString();                       
			g.drawString (s, x, y, 0);
		}
	}

}
