/**
 * Edges in pixels; height is bottom minus top.
 */
public final class Rect {
    public int top, bottom, right, left;

    public Rect() {
        top = 0;
        bottom = 0;
        left = 0;
        right = 0;
    }

    // The first two arguments are ignored; the rectangle always starts at 0, 0.
    public Rect(final int xStart, final int yStart, final int width, final int height) {
        left = 0;
        top = 0;
        right = width;
        bottom = height;
    }

    public final int getHeight() {
        return bottom - top;
    }
}
