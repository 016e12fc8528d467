import javax.microedition.lcdui.Graphics;

/**
 * An HTML tag with a style attribute.
 */
final public class StyledItem extends UiElement
{
	/**
	 * Portion of the 'style' attribute describing the background color.
	 */
	public String backgroundColor = null;

	/**
	 * Portion of the 'style' attribute describing the text color.
	 */
	public String foregroundColor = null;

	/**
	 * Portion of the 'style' attribute describing the border color.
	 */
	private String borderColor = null;

	public StyledItem (UiElement parent)
	{
		super (parent, 3);
	}

	/**
	 * Fills the clip area with the background color before painting.
	 */
	public final void paintWithBackground (Graphics g)
	{
		final int x = g.getClipX();
		final int y = g.getClipY();
		// These hold the clip width and height, not right and bottom coordinates.
		final int x2 = g.getClipWidth();
		final int y2 = g.getClipHeight();

		// Fills the entire clip rectangle, not only this element's bounds, before the inherited
		// painting runs.
		g.setColor (getBackgroundColor());
		g.fillRect (x, y, x2, y2);

		super.paintWithBackground (g);
	}

	/**
	 * Returns the highlight color parsed from the border color,
	 * or the inherited value if it is unset or invalid.
	 *
	 * @return RGB value.
	 */
	public final int getHighlightColor()
	{
		if (borderColor != null)
		{
			try
			{
				// Colors are parsed on every call rather than cached.
				int color = UiElement.parseColor (borderColor);
				return color;
			}
			catch (Exception e)
			{
			}
		}
		return super.getHighlightColor();
	}

	/**
	 * Returns the foreground color,
	 * or the inherited value if it is unset or invalid.
	 *
	 * @return RGB value.
	 */
	public final int getForegroundColor()
	{
		if (foregroundColor != null)
		{
			// Any exception from parseColor, such as a malformed value, falls back to the
			// inherited color.
			try
			{
				int color = UiElement.parseColor (foregroundColor);
				return color;
			}
			catch (Exception e)
			{
			}
		}
		return super.getForegroundColor();
	}

	/**
	 * Background color for the body and other elements,
	 * or the inherited value if it is unset or invalid.
	 * @return RGB value.
	 */
	public final int getBackgroundColor()
	{
		if (backgroundColor != null)
		{
			// Any parse failure here also falls back to the inherited value.
			try
			{
				int color = UiElement.parseColor (backgroundColor);
				return color;
			}
			catch (Exception e)
			{
			}
		}
		return super.getBackgroundColor();
	}
}
