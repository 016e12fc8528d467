/*
 * Draws a single-line text field as a white box with a light grey border and its label in a
 * monospace font. Its value is the name field, and maxLength decides both the box width and how
 * many label characters are shown.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextFieldItem extends ValueItem {
	public String name;
	public String label;
	public String maxLength;
	private Font labelFont = Font.getFont(Font.FACE_MONOSPACE, 0, 0);
	
	public final String getValue() {
		return this.name;
	}
	
	public final String getLabel() {
		return this.label;
	}

	public TextFieldItem(final UiElement parent) {
		super(parent, 36);
		this.forceBreak = true;
	}
	
	/**
	 * Parses maxLength as a count, giving 15 when it is null or not a number.
	 */
	public final int getFontSize() {
		if (this.maxLength == null) return 15;
		try {
			return Integer.parseInt(this.maxLength);
		} catch (NumberFormatException ex) {
			return 15;
		}
	}

	public final void layout(HtmlPage page) {
		// The width fits that many monospace spaces plus 4; for maxLength 20 and a 6-pixel space
		// that is 124.
		this.width = this.labelFont.stringWidth(" ")*this.getFontSize() + 4;
		this.height = Font.getDefaultFont().getHeight() + 4;
		super.layout(page);
	}

	public final void paint(Graphics g) {		
		final int absoluteX = this.x;
		final int absoluteY = this.y;
		final int itemWidth = this.width;
		final int itemHeight = this.height;
		if (!UiElement.isInClip(g, absoluteY, itemHeight)) return;
		g.setColor(0xFFFFFF);
		g.fillRect(absoluteX, absoluteY, itemWidth - 1, itemHeight - 1);
		
		g.setColor(0xCCCCCC);
		g.drawRect(absoluteX, absoluteY, itemWidth - 1, itemHeight - 1);
		
		String s = this.label!= null ? this.label : " ";
		final int n = this.getFontSize();
		if (s.length() > n) {
			s = s.substring(0, n);
		}
		
		g.setColor(0);
		g.setFont(this.labelFont);
		
		final int cx = g.getClipX();
		final int cy = g.getClipY();
		final int cw = g.getClipWidth();
		final int ch = g.getClipHeight();
		// The text is clipped to the box, then the caller's clip is restored so later painting is
		// not cut off.
		g.setClip(this.x, this.y, this.width - 1, this.height - 1);
		g.drawString(s, this.x + 2, this.y + 2, 0);
		g.setClip(cx, cy, cw, ch);
		
		g.setColor(0x0);
	}
}
