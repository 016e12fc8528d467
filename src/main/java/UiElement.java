/*
 * Base node of an element tree linked by parent and children, where color and font queries walk up
 * the parents to root defaults. layout places elements on an HtmlPage as inline flow and ends a
 * line through flushLine when the next element would pass the right edge. paint, highlighting and
 * appendText walk the subtree in child order, and static helpers parse style strings.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class UiElement {

    public int x, y, width, height;
    public int kind;
    public boolean forceBreak;
    public Vector children;
    public UiElement parent;
    public boolean highlighted;
    public Font font;

    /**
     * Height of the tallest non-null element in the vector; a null or empty vector gives 0, which
     * flushLine replaces with the default font height.
     */
    private static int maxHeight(Vector vector) {
        if (vector == null)
            return 0;
        int result = 0;
        for (int n = 0, count = vector.size(); n < count; n++) {
            UiElement node = (UiElement)vector.elementAt(n);
            if (node != null && node.height > result)
                result = node.height;
        }
        return result;
    }

    /**
     * Accepts hex after an optional 0x and then an optional # prefix, or one of sixteen color
     * names in any case; the result always has alpha 0xff, so "#00ff00" gives 0xff00ff00.
     */
    public static int parseColor(String name) throws Exception {
        if (name == null)
            throw new IllegalArgumentException();
        // Strip some prefixes.
        if (name.startsWith("0x")) {
            name = name.substring(2);
        }
        if (name.startsWith("#")) {
            name = name.substring(1);
        }
        // Anything that is not a hex number falls through to the name table; a name that matches
        // nothing throws IllegalArgumentException.
        try {
            int value = Integer.parseInt(name, 16);
            return 0xff000000 | value;
        } catch (Exception e) {
        }
        if (HtmlPage.equalsIgnoreCase(name, "Black"))
            return 0xff000000;
        if (HtmlPage.equalsIgnoreCase(name, "Green"))
            return 0xff008000;
        if (HtmlPage.equalsIgnoreCase(name, "Silver"))
            return 0xffc0c0c0;
        if (HtmlPage.equalsIgnoreCase(name, "Lime"))
            return 0xff00ff00;
        if (HtmlPage.equalsIgnoreCase(name, "Gray"))
            return 0xff808080;
        if (HtmlPage.equalsIgnoreCase(name, "Olive"))
            return 0xff808000;
        if (HtmlPage.equalsIgnoreCase(name, "White"))
            return 0xffffffff;
        if (HtmlPage.equalsIgnoreCase(name, "Maroon"))
            return 0xff800000;
        if (HtmlPage.equalsIgnoreCase(name, "Yellow"))
            return 0xffffff00;
        if (HtmlPage.equalsIgnoreCase(name, "Navy"))
            return 0xff000080;
        if (HtmlPage.equalsIgnoreCase(name, "Red"))
            return 0xffff0000;
        if (HtmlPage.equalsIgnoreCase(name, "Blue"))
            return 0xff0000ff;
        if (HtmlPage.equalsIgnoreCase(name, "Purple"))
            return 0xff800080;
        if (HtmlPage.equalsIgnoreCase(name, "Teal"))
            return 0xff008080;
        if (HtmlPage.equalsIgnoreCase(name, "Fuchsia"))
            return 0xffff00ff;
        if (HtmlPage.equalsIgnoreCase(name, "Aqua"))
            return 0xff00ffff;
        throw new IllegalArgumentException();
    }

    /**
     * Null maps to 0, the same value as Font.FACE_SYSTEM; an unknown name throws so callers can
     * fall back to the inherited style.
     */
    public static int parseFontFace(String name) throws Exception {
        if (name == null)
            return 0;
        if (HtmlPage.equalsIgnoreCase(name, "MONOSPACE")) {
            return Font.FACE_MONOSPACE;
        }
        if (HtmlPage.equalsIgnoreCase(name, "PROPORTIONAL"))
            return Font.FACE_PROPORTIONAL;
        throw new Exception();
    }

    /**
     * Only large or 3 and small or 1 are recognised; any other string, medium included, throws,
     * and null maps to 0, the value of Font.SIZE_MEDIUM.
     */
    public static int parseFontSize(String name) throws Exception {
        if (name == null)
            return 0;
        if (HtmlPage.equalsIgnoreCase(name, "large") ||
                HtmlPage.equalsIgnoreCase(name, "3")) {
            return Font.SIZE_LARGE;
        }
        if (HtmlPage.equalsIgnoreCase(name, "small") ||
                HtmlPage.equalsIgnoreCase(name, "1")) {
            return Font.SIZE_SMALL;
        }
        throw new IllegalArgumentException();
    }

    public UiElement(UiElement parent, int kind) {
        this.parent = parent;
        this.kind = kind;
    }

    /**
     * Null children are ignored and the vector is created on first use, so children stays null for
     * leaves.
     */
    public final void addChild(UiElement child) {
        if (child == null)
            return;
        if (children == null) {
            children = new Vector();
        }
        children.addElement(child);
    }

    /**
     * Walks to the root, which returns -1, opaque white.
     */
    public int getBackgroundColor() {
        if (parent == null) {
            return -1;
        } else {
            return parent.getBackgroundColor();
        }
    }

    /**
     * Returns a new vector of every descendant that is an instance of cls, in pre-order and
     * excluding this element; a matching element is still searched below.
     */
    public final Vector getDescendantsOfClass(final Class cls) {
        final Vector result = new Vector();
        collectDescendants(cls, result, true);
        return result;
    }

    private final void collectDescendants(
            final Class cls, Vector result, boolean recursive) {
        if (children == null || result == null || cls == null)
            return;
        for (int n = 0, count = children.size(); n < count; n++) {
            Object o = children.elementAt(n);
            if (o == null)
                continue;
            if (cls.isInstance(o)) {
                result.addElement(o);
            }
            if (recursive) {
                if (o instanceof UiElement) {
                    UiElement child = (UiElement)o;
                    child.collectDescendants(cls, result, recursive);
                }
            }
        }
    }

    public int getFontFace() {
        if (parent == null)
            return 0;
        else
            return parent.getFontFace();
    }

    /**
     * Built once from the inherited face and size plus the style from ancestors, then cached, so
     * later changes to ancestors are not picked up; if Font.getFont rejects the mix, the default
     * font is used.
     */
    public Font getFont() {
        if (font == null) {
            try {
                font = Font.getFont(getFontFace(), getFontStyle(), getFontSize());
            } catch (Exception e) {
                font = Font.getDefaultFont();
            }
        }
        return font;
    }

    public int getHighlightColor() {
        if (parent == null)
            return 0xff0000ff;
        else
            return parent.getHighlightColor();
    }

    /**
     * The search starts at the parent, so an element's own kind never counts.
     */
    private final UiElement findAncestor(int kind) {
        if (parent == null)
            return null;
        if (parent.kind == kind)
            return parent;
        else
            return parent.findAncestor(kind);
    }

    public final UiElement getParentOfClass(Class cls) {
        if (parent == null)
            return null;
        if (cls.isInstance(parent))
            return parent;
        else
            return parent.getParentOfClass(cls);
    }

    public final UiElement getRoot() {
        if (parent == null)
            return this;
        else
            return parent.getRoot();
    }

    public int getFontSize() {
        if (parent == null)
            return 0;
        else
            return parent.getFontSize();
    }

    // Style flags come from enclosing elements of the given kinds.
    public final int getFontStyle() {
        int style = 0;
        if (findAncestor(13) != null)
            style |= Font.STYLE_BOLD;
        if (findAncestor(54) != null)
            style |= Font.STYLE_UNDERLINED;
        if (findAncestor(55) != null)
            style |= Font.STYLE_ITALIC;
        return style;
    }

    /**
     * Pre-order: a LabelItem's own text comes before its children's text, and null or
     * non-UiElement children are skipped.
     */
    public final void appendText(StringBuffer accumulator) {
        if (accumulator == null)
            return;
        if (this instanceof LabelItem) {
            LabelItem textNode = (LabelItem)this;
            accumulator.append(textNode.text);
        }
        if (children == null)
            return;
        for (int n = 0, count = children.size(); n < count; n++) {
            Object o = children.elementAt(n);
            if (o == null || !(o instanceof UiElement))
                continue;
            UiElement child = (UiElement)o;
            child.appendText(accumulator);
        }
    }

    public int getForegroundColor() {
        if (parent == null)
            return 0xff000000;
        else
            return parent.getForegroundColor();
    }

    /**
     * Checks vertical overlap only: false when the span ends above the clip or starts below it,
     * and touching edges count as visible, as with y 10 and height 5 against a clip top of 15.
     */
    public static boolean isInClip(Graphics gc, int y, int height) {
        if (y + height < gc.getClipY())
            return false;
        if (gc.getClipY() + gc.getClipHeight() < y)
            return false;
        return true;
    }

    public void paint(Graphics gc) {
        if (children == null)
            return;
        for (final Enumeration e = children.elements(); e.hasMoreElements(); ) {
            UiElement child = (UiElement)e.nextElement();
            child.paint(gc);
        }
    }

    /**
     * A highlighted element gets a fill one pixel wider on every side before its children are
     * visited; each child's own flag decides its fill.
     */
    public void paintWithBackground(Graphics gc) {
        if (highlighted) {
            int color = getHighlightColor();
            gc.setColor(color);
            gc.fillRect(x - 1, y - 1, width + 2, height + 2);
        }
        if (children == null)
            return;
        for (int n = 0, count = children.size(); n < count; n++) {
            Object o = children.elementAt(n);
            UiElement child = (UiElement)o;
            child.paintWithBackground(gc);
        }
    }

    /**
     * Inline flow: width must be set before this runs because the fit check uses it; x is assigned
     * here, while y is set later by flushLine.
     */
    public void layout(HtmlPage form) {
        int startX = form.startX;
        if (startX + width > form.getContentRight()) {
            flushLine(form);
            startX = form.startX;
        }
        Vector items = form.items;
        items.addElement(this);
        this.x = startX;
        form.startX = startX + width;
        if (forceBreak) {
            form.addBox(this);
        }
        // Children are placed after the parent has advanced startX, so they continue on the same
        // line or wrap it.
        layoutChildren(form);
    }

    public final void layoutChildren(HtmlPage form) {
        if (children == null)
            return;
        for (int n = 0, count = children.size(); n < count; n++) {
            UiElement node = (UiElement)children.elementAt(n);
            node.layout(form);
        }
    }

    /**
     * Bottom-aligns every element of the current line: with a line top of 40 and heights 10 and
     * 16, the 10-high element gets y 46 and the next line starts at 57.
     */
    public final void flushLine(HtmlPage form) {
        int y = form.contentHeight;
        int lineHeight = 0;
        Vector items = form.items;
        lineHeight = maxHeight(items);
        for (int n = 0, count = items.size(); n < count; n++) {
            UiElement elem = (UiElement)items.elementAt(n);
            elem.y = y + lineHeight - elem.height;
        }
        // Clearing the list starts a new line, and startX goes back to the page's left edge.
        items.removeAllElements();
        form.startX = form.getLeft();
        // An empty line still advances by one default font height, so repeated flushes produce
        // blank lines.
        if (lineHeight == 0)
            lineHeight = Font.getDefaultFont().getHeight();
        form.contentHeight = y + lineHeight + 1;
    }

    public void setHighlighted(boolean doHighlight) {
        highlighted = doHighlight;
        if (children == null)
            return;
        for (int n = 0, count = children.size(); n < count; n++) {
            Object o = children.elementAt(n);
            UiElement child = (UiElement)o;
            child.setHighlighted(doHighlight);
        }
    }
}
