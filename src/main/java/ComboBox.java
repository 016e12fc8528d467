/*
 * Drop-down box element: layout sizes it from the widest text among its TextItem descendants and
 * places it on the page's current line, and paint draws a bordered field with an arrow box and the
 * selected item's text. The selection is an index into a pre-order list of TextItem descendants
 * that is rebuilt on every lookup.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ComboBox extends ValueItem {
    public String title;
    public int selectedIndex = 0;
    /**
     * Fixed font used both to measure item widths in layout and to draw the text in paint,
     * whatever style the element inherits.
     */
    private Font labelFont = Font.getFont(Font.FACE_MONOSPACE,
                                          Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    public final String getValue() {
        return title;
    }

    public final String getLabel() {
        return selectedText();
    }

    private TextItem getSelectedItem() {
        Vector items = getDescendantsOfClass(TextItem.selfClass);
        TextItem item;
        // A negative or too large index returns null rather than throwing, and callers treat that
        // as no selection.
        if (selectedIndex >= 0 && selectedIndex < items.size()) {
            item = (TextItem)items.elementAt(selectedIndex);
        } else {
            item = null;
        }
        return item;
    }

    private String selectedText() {
        String result;
        TextItem item = getSelectedItem();
        if (item == null) {
            result = null;
        } else {
            result = item.label;
        }
        return result;
    }

    private String getSelectedDisplayText() {
        String result;
        UiElement item = getSelectedItem();
        if (item == null) {
            result = null;
        } else {
            // Gathers the text of LabelItems in the item's subtree in pre-order, which can differ
            // from the label field used by getLabel.
            StringBuffer sb = new StringBuffer();
            item.appendText(sb);
            result = sb.toString();
        }
        return result;
    }

    public ComboBox(UiElement parent, String title) {
        super(parent, 39);
        this.title = title;
        // With forceBreak set, layout always hands this box to page.addBox after placing it.
        this.forceBreak = true;
    }

    public final void layout(HtmlPage page) {
        Vector items = getDescendantsOfClass(TextItem.selfClass);
        int left = 0;
        for (int n = 0, count = items.size(); n < count; n++) {
            TextItem item = (TextItem)items.elementAt(n);
            StringBuffer itemLabel = new StringBuffer();
            item.appendText(itemLabel);
            int len = labelFont.stringWidth(itemLabel.toString());
            if (len > left)
                left = len;
        }
        // The 20 px beyond the widest text leaves room for the 15 px arrow box painted on the
        // right; widest text 60 gives width 80.
        left += 20;
        width = left;
        height = labelFont.getHeight() + 2;
        int startX = page.startX;
        // The fit check needs the width, so it comes after measuring; a box that would overflow
        // first ends the current line.
        if (startX + width > page.getContentRight()) {
            flushLine(page);
            startX = page.startX;
        }
        Vector dialogElements = page.items;
        dialogElements.addElement(this);
        x = startX;
        page.startX = startX + width;
        if (forceBreak) {
            page.addBox(this);
        }
    }

    /**
     * Unlike the base method, this does not pass the flag on to child items.
     */
    public final void setHighlighted(boolean doHighlight) {
        highlighted = doHighlight;
    }

    public final void paint(Graphics gc) {
        final int left = x;
        int top = y;
        final int constructWidth = width - 2;
        final int constructHeight = height - 1;
        final int boxSize = 15;

        gc.setColor(0xffff0000);
        gc.fillRect(left, top, constructWidth, constructHeight);

        if (!isInClip(gc, top, constructHeight))
            return;

        // The arrow box sits flush right inside the frame: x 0 and width 80 give constructWidth
        // 78, boxLeft 63 and an arrow centre at x 70, with the triangle pointing down.
        int boxLeft = left + constructWidth - boxSize;
        int boxTop = top;
        int boxHeight = constructHeight;

        int arrowX = boxLeft + boxSize / 2;
        int arrowY = boxTop + boxHeight / 2;


        gc.setColor(255, 255, 255);
        gc.fillRect(left, top, constructWidth, constructHeight);

        gc.setColor(160, 160, 160);
        gc.drawRect(left, top, constructWidth, constructHeight);
        gc.drawRect(boxLeft, boxTop, boxSize, boxHeight);

        gc.setColor(224, 224, 224);
        gc.fillRect(boxLeft + 1, boxTop + 1, boxSize - 1, boxHeight - 1);

        gc.setColor(0, 0, 0);
        gc.fillTriangle(arrowX - 4, arrowY - 2, arrowX + 4, arrowY - 2, arrowX, arrowY + 2);

        gc.setColor(0, 0, 0);
        String value = getSelectedDisplayText();
        if (value != null) {
            gc.setFont(labelFont);
            gc.setColor(0xff000000);
            gc.drawString(value, left + 5, top + 2, 0);
        }
    }
}
