/*
 * Lays out and drives a vertical list of centred text labels inside a Rect, reading step and
 * select flags from a GameCanvas's keyStates. By default label 0 is skipped, so the selection runs
 * from 1 to itemCount-1; with startAtZero set it covers 0 to itemCount-1. The selection wraps at
 * both ends, and selecting calls the canvas's onSelect with the current index.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MenuList
{
    private String[] labels;
    private int itemCount;
    private int selectedIndex;
    private Rect owner;
    private Font font;
    private int baseY;
    public boolean startAtZero;
    
    public MenuList(final String[] labels, final int n, final Rect owner, final Font font) {
        this.selectedIndex = 0;
        this.startAtZero = false;
        this.labels = labels;
        // The count is fixed at 10, so labels must hold at least 10 entries because drawItems
        // reads up to labels[9].
        this.itemCount = 10;
        this.owner = owner;
        this.font = font;
        this.startAtZero = false;
        this.init();
        // reset sets the first shown index and recomputes baseY; after startAtZero is changed,
        // reset must be called so that both follow the new mode.
        this.reset();
    }
    
    public final void reset() {
        if (this.startAtZero) {
            this.selectedIndex = 0;
        }
        else {
            this.selectedIndex = 1;
        }
        this.init();
    }
    
    private void init() {
        int baseY;
        if (this.startAtZero) {
            // Centres the block vertically: its height is the shown lines plus 5 px gaps between
            // them. For example, a 15 px font, owner height 200 and 9 shown items give (200 - (135
            // + 40)) / 2 = 12, which is then offset by owner.top.
            baseY = (this.owner.getHeight() - (this.font.getHeight() * this.itemCount + 5 * (this.itemCount - 1))) / 2;
        }
        else {
            baseY = (this.owner.getHeight() - (this.font.getHeight() * (this.itemCount - 1) + 5 * (this.itemCount - 2))) / 2;
        }
        this.baseY = baseY + this.owner.top;
    }
    
    /**
     * keyStates index 4 steps the selection back, 5 steps it forward and 6 selects; each flag is
     * cleared once handled, so one press acts only once.
     */
    public final void handleInput(final GameCanvas screen) {
        if (this.startAtZero) {
            if (screen.keyStates[4]) {
                screen.keyStates[4] = false;
                --this.selectedIndex;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = this.itemCount - 1;
                }
            }
            if (screen.keyStates[5]) {
                screen.keyStates[5] = false;
                ++this.selectedIndex;
                if (this.selectedIndex >= this.itemCount) {
                    this.selectedIndex = 0;
                }
            }
            if (screen.keyStates[6]) {
                screen.keyStates[6] = false;
                screen.onSelect(this.selectedIndex);
            }
        }
        else {
            if (screen.keyStates[4]) {
                screen.keyStates[4] = false;
                --this.selectedIndex;
                // Wrapping below 1 to the last item keeps label 0 from ever being selected in this
                // mode.
                if (this.selectedIndex < 1) {
                    this.selectedIndex = this.itemCount - 1;
                }
            }
            if (screen.keyStates[5]) {
                screen.keyStates[5] = false;
                ++this.selectedIndex;
                if (this.selectedIndex >= this.itemCount) {
                    this.selectedIndex = 1;
                }
            }
            if (screen.keyStates[6]) {
                screen.keyStates[6] = false;
                screen.onSelect(this.selectedIndex);
            }
        }
    }
    
    public final void drawItems(final Graphics graphics) {
        int baseY = this.baseY;
        int n;
        if (this.startAtZero) {
            n = 0;
        }
        else {
            n = 1;
        }
        for (int i = n; i < this.itemCount; ++i) {
            final Rect owner;
            // Each label is centred horizontally between owner.left and owner.right.
            final int left = this.owner.left + ((owner = this.owner).right - owner.left - this.font.stringWidth(this.labels[i])) / 2;
            graphics.setFont(this.font);
            // Each label is drawn twice, 1 px apart, for a shadow: dark grey under white when
            // selected, brown under grey otherwise. Anchor 20 is TOP | LEFT.
            if (i == this.selectedIndex) {
                graphics.setColor(64, 64, 64);
                graphics.drawString(this.labels[i], left, baseY, 20);
                graphics.setColor(255, 255, 255);
                graphics.drawString(this.labels[i], left + 1, baseY + 1, 20);
            }
            else {
                graphics.setColor(64, 32, 0);
                graphics.drawString(this.labels[i], left, baseY, 20);
                graphics.setColor(128, 128, 128);
                graphics.drawString(this.labels[i], left + 1, baseY + 1, 20);
            }
            // Rows step by the font height plus the same 5 px gap used in init, so the drawn block
            // matches the centred height.
            baseY += this.font.getHeight() + 5;
        }
    }
}
