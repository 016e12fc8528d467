import javax.microedition.lcdui.Font;

/**
 * A horizontal line.
 */
final public class SeparatorItem extends UiElement
{
	public SeparatorItem (UiElement parent)
	{
		super (parent, 8);
		// span the whole screen
		width = 9999;
		height = Font.getDefaultFont().getHeight();
	}

	/**
	 * Separators cannot be highlighted.
	 */
	public final void setHighlighted (boolean flag)
	{
		// Any request, even true, is passed on as false.
		super.setHighlighted (false);
	}
}
