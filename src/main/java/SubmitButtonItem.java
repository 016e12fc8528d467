/*
 * Draws a submit button for a form: its value is the name field, and its shown text is the label,
 * or "Submit" when the label is null or empty. Its size comes from the default font, one text line
 * tall. Painting fills a light grey box with a rounded border and draws the text three pixels in.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SubmitButtonItem extends ValueItem {
	public String name;
	public String label;
	
	public final String getValue() {
		return this.name;
	}
	
	public final String getLabel() {
		return this.label;
	}
	
	public final void setLabel(final String label) {
		this.label = label;
		final Font font = Font.getDefaultFont();
		// The width is the text width plus 10; a null or empty label is sized as "Submit".
		this.width = font.stringWidth(getLabelOrDefault()) + 10;
	}

	public SubmitButtonItem(final UiElement parent) {
		// The label is still null here, so the first width is that of "Submit"; setLabel later
		// recomputes only the width.
		super(parent, 36);
		String label = this.getLabelOrDefault();
		Font font = Font.getDefaultFont();
		this.width = font.stringWidth(label) + 10;
		this.height = font.getHeight();
		this.forceBreak = true;
	}

	private String getLabelOrDefault() {
		String label = this.label;
		if (label == null || label.length() <= 0) {
			label = "Submit";
		}
		return label;
	}

	public final void paint(Graphics g) {
		final int absoluteX = this.x;
		final int absoluteY = this.y;
		final int itemWidth = this.width;
		final int itemHeight = this.height;
		if (!UiElement.isInClip(g, absoluteY, itemHeight)) return;
		g.setColor(244, 244, 244);
		g.fillRect(absoluteX, absoluteY, itemWidth, itemHeight);
		g.setColor(0, 0, 0);
		g.setColor(160, 160, 160);
		g.drawRoundRect(absoluteX, absoluteY, itemWidth, itemHeight, 4, 4);
		g.setColor(0, 0, 0);
		final String text = this.getLabelOrDefault();
		if (text != null) {
			g.setFont(Font.getDefaultFont());
			g.drawString(text, absoluteX + 3, absoluteY, 0);
		}
		// Highlighting draws two blue rounded borders, the second one pixel inside the first, over
		// the grey one.
		if (this.highlighted) {
			g.setColor(0, 0, 255);
			g.drawRoundRect(absoluteX, absoluteY, itemWidth, itemHeight, 4, 4);
			g.drawRoundRect(absoluteX+1, absoluteY+1, itemWidth-2, itemHeight-2, 4, 4);
		}
		g.setColor(0x0);
	}
}
