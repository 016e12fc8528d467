/*
 * Vertically centred text menu: top is computed from the item count and font height, and
 * handleInput moves the selection with wrap-around on the canvas's up and down flags and reports
 * fire to canvas.onSelect. paint centres each shown row horizontally and draws it twice with an
 * offset. When zeroBased is false, item 0 is never shown or selectable.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class OptionMenu {
    // Inner implementation field variables.
    private String[] items;
    private int count;
    public int selected = 0;

    private Rect metrics;
    private Font font;
    private int top;

    // When false, the first item of the menu is a title
    // and the selection index starts at 1.
    public boolean zeroBased = false;

    /**
     * count may be smaller than items.length; only indexes below count are used.
     */
    public OptionMenu(String[] items, int count, Rect viewMetrics, Font usedFont) {
        this.items = items;
        this.count = count;
        this.metrics = viewMetrics;
        this.font = usedFont;
        zeroBased = false;
        computeTop ();
        resetSelection ();
    }

    /**
     * Height 200, font 15, count 5, not zeroBased: 4 rows take 4*15 + 3*5 = 75, so top =
     * (200-75)/2 = 62, plus top.
     */
    private void computeTop() {
        top = (metrics.getHeight() - (
                (zeroBased ? 
                    (font.getHeight () * count) : 
                    (font.getHeight () * (count - 1))
                ) + 5 *
                ((zeroBased ? count : count - 1) - 1)
        )) / 2;
        top += metrics.top;
    }

    /**
     * Also recomputes top, so calling this after changing zeroBased realigns both the first
     * selectable index and the vertical centring.
     */
    public final void resetSelection() {
        selected = zeroBased ? 0 : 1;
        computeTop ();
    }

    // Key flags: 4 up, 5 down, 6 fire.
    public final void handleInput(GameCanvas canvas) {
        if (zeroBased) {
            if (canvas.keyStates[4]) {
                // Clearing the flag consumes the press, so the next call does not move again until
                // the canvas sets the flag anew.
                canvas.keyStates[4] = false;
                selected--;
                if (selected < 0)
                    selected = count - 1;
            }
            if (canvas.keyStates[5]) {
                canvas.keyStates[5] = false;
                selected++;
                if (selected >= count)
                    selected = 0;
            }
            if (canvas.keyStates[6]) {
                canvas.keyStates[6] = false;
                canvas.onSelect(selected);
            }
        } else {
            if (canvas.keyStates[4]) {
                canvas.keyStates[4] = false;
                selected--;
                // Wraps within 1..count-1: with count 5, up from 1 goes to 4 and down from 4
                // returns to 1.
                if (selected < 1)
                    selected = count - 1;
            }
            if (canvas.keyStates[5]) {
                canvas.keyStates[5] = false;
                selected++;
                if (selected >= count)
                    selected = 1;
            }
            if (canvas.keyStates[6]) {
                canvas.keyStates[6] = false;
                canvas.onSelect(selected);
            }
        }
    }

    public final void paint(Graphics gc) {
        int posx = 0;
        int posy = top;
        // A row step of font height plus 5 matches the layout assumed in computeTop.
        for (int n = zeroBased ? 0 : 1; n < count; n++) {
            posx = metrics.left +
                    (metrics.right - metrics.left - font.stringWidth(items[n])) / 2;
            gc.setFont(font);
            if (n == selected){
                gc.setColor(64, 64, 64);
                gc.drawString(items[n], posx, posy, Graphics.LEFT | Graphics.TOP);
                gc.setColor(255, 255, 255);
            } else {
                gc.setColor(64, 32, 0);
                gc.drawString(items[n], posx, posy, Graphics.LEFT | Graphics.TOP);
                gc.setColor(128, 128, 128);
            }
            // The second pass is one pixel right and down: white over dark grey for the selected
            // row, grey over brown for the others.
            gc.drawString(items[n], posx + 1, posy + 1, Graphics.LEFT | Graphics.TOP);
            posy += font.getHeight() + 5;
        }
    }
}
