/*
 * Draws a full-screen, scrollable main menu for the Browser: a cached title bar, an optional user
 * greeting, an optional logo and a cached image of all menu rows, with the selected row redrawn
 * over it in highlight colours. Colours and layout flags come from MIDlet app properties, with
 * built-in defaults. Key presses call moveUp or moveDown, which use isRowVisible to choose between
 * moving the highlight and scrolling; FIRE or 5 passes the selected ExtendedCommand to the
 * Browser's handleCommand. Both cached images are rebuilt only when the canvas width changes.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class MenuCanvas extends Canvas
{
    private final ExtendedCommand[] menuItems;
    private final Image logo;
    private final Font titleFont;
    private final Font menuFont;
    private final int titleHeight;
    private final int menuBackgroundColor;
    private final int menuFontColor;
    private final int menuSelectFontColor;
    private final int menuSelectBackgroundColor;
    private final int menuSelectBorderColor;
    private final int titleBorderColor;
    private final int titleBackgroundColor;
    private final int titleFontColor;
    private final boolean showUser;
    private final boolean centerLogo;
    /**
     * Index into menuItems of the highlighted row; it starts at 0.
     */
    private int selectedIndex;
    /**
     * Vertical translation for everything below the title bar. It starts at 0, moveDown makes it
     * more negative, and moveUp caps it at 0.
     */
    private int scrollOffset;
    private Image icon;
    /**
     * Height of the icon strip, also used as the width of each square icon cell; it stays 0 when
     * the icon image fails to load.
     */
    private int iconSize;
    private Image titleImage;
    /**
     * Cached rendering of every row in normal colours, rebuilt when the canvas width differs from
     * the image width.
     */
    private Image menuImage;
    private final int rowHeight;
    private final Browser owner;
    
    /**
     * Returns null instead of throwing when the resource is missing or unreadable, so the canvas
     * still works without its logo or icons.
     */
    private static Image loadImage(final String name) {
        try {
            return Image.createImage(name);
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    public MenuCanvas(final Browser owner, final ExtendedCommand[] menuItems) {
        this.menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.setTitle(BrowserStrings.gameMenu);
        this.setFullScreenMode(true);
        final MIDlet midlet = owner.getMidlet();
        this.owner = owner;
        this.menuItems = menuItems;
        this.titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        this.titleHeight = this.titleFont.getHeight();
        // Each colour is a packed RGB integer read from an app property, with the second argument
        // as the fallback passed to Browser.parseInt.
        this.titleBackgroundColor = Browser.parseInt(midlet.getAppProperty("MenuTitleBackgroundColor"), 2631720);
        this.titleBorderColor = Browser.parseInt(midlet.getAppProperty("MenuTitleBorderColor"), 3881787);
        this.titleFontColor = Browser.parseInt(midlet.getAppProperty("MenuTitleFontColor"), 16750853);
        this.menuBackgroundColor = Browser.parseInt(midlet.getAppProperty("MenuBackgroundColor"), 0);
        this.menuFontColor = Browser.parseInt(midlet.getAppProperty("MenuFontColor"), 4824021);
        this.menuSelectFontColor = Browser.parseInt(midlet.getAppProperty("MenuSelectFontColor"), 4824021);
        this.menuSelectBackgroundColor = Browser.parseInt(midlet.getAppProperty("MenuSelectBackgroundColor"), 927802);
        this.menuSelectBorderColor = Browser.parseInt(midlet.getAppProperty("MenuSelectBorderColor"), 3289650);
        this.showUser = Browser.parseBoolean(midlet.getAppProperty("MenuShowUser"), true);
        this.centerLogo = Browser.parseBoolean(midlet.getAppProperty("MenuCenterLogo"), true);
        this.logo = loadImage("/hovr/hovr.png");
        this.icon = loadImage("/hovr/icon.png");
        if (this.icon != null) {
            this.iconSize = this.icon.getHeight();
        }
        // Rows are as tall as the larger of the title font and an icon, plus 2 px above and below;
        // for example, a 20 px font and 16 px icons give 24 px rows.
        this.rowHeight = ((this.titleHeight > this.iconSize) ? this.titleHeight : this.iconSize) + 2 + 2;
    }
    
    // The icon image is a horizontal strip of square icons; draws the one at the given index
    private void drawIcon(final Graphics graphics, final int index, final int x, final int y) {
        if (this.icon != null) {
            // The caller's clip is saved here and restored after drawing, so narrowing it to one
            // icon cell does not affect later drawing.
            final int clipX = graphics.getClipX();
            final int clipY = graphics.getClipY();
            final int clipWidth = graphics.getClipWidth();
            final int clipHeight = graphics.getClipHeight();
            graphics.setClip(x, y, this.iconSize, this.iconSize);
            // Shifting the strip left by index icons while clipping to a single cell shows only
            // that icon. For example, with 16 px icons, index 3 is drawn at x-48.
            graphics.drawImage(this.icon, x - index * this.iconSize, y, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }
    
    private Image buildMenuImage() {
        final int width = this.getWidth();
        if (this.menuImage == null || this.menuImage.getWidth() != width) {
            // The height is the row count times rowHeight, so menuItems must be non-empty: MIDP's
            // createImage rejects a zero height, and paint indexes menuItems[selectedIndex].
            this.menuImage = Image.createImage(width, this.menuItems.length * this.rowHeight);
            final Graphics graphics = this.menuImage.getGraphics();
            graphics.setFont(this.titleFont);
            for (int i = 0; i < this.menuItems.length; ++i) {
                // Every row gets the menu background as both fill and border colour, so unselected
                // rows show no visible border.
                this.drawMenuItem(this.menuItems[i], graphics, width, i, 0, this.menuBackgroundColor, this.menuBackgroundColor, this.menuFontColor);
            }
        }
        return this.menuImage;
    }
    
    private void drawMenuItem(final ExtendedCommand extendedCommand, final Graphics graphics, final int width, final int index, final int top, final int backgroundColor, final int borderColor, final int fontColor) {
        // top is the y of row 0. buildMenuImage passes 0 to draw into its own image, and paint
        // passes the menu image's y so that the highlight lands exactly over it.
        final int y = top + this.rowHeight * index;
        graphics.setColor(backgroundColor);
        graphics.fillRect(0, y, width, this.rowHeight);
        graphics.setColor(borderColor);
        // drawRect covers width+1 by rowHeight+1 pixels, so each row's bottom border overlaps the
        // next row's top line.
        graphics.drawRect(0, y, width, this.rowHeight);
        final String target = extendedCommand.getTarget();
        // The icon cell is chosen by target: start 1, login 2, help 4, community 5, exit 6, and 3
        // for anything else; cell 0 is used by the title bar. The icon sits 5 px from the left,
        // centred vertically in the row.
        this.drawIcon(graphics, "cmd:start".equals(target) ? 1 : ("cmd:login".equals(target) ? 2 : ("cmd:exit".equals(target) ? 6 : ("cmd:help".equals(target) ? 4 : ("cmd:community".equals(target) ? 5 : 3)))), 5, y + (this.rowHeight - this.iconSize) / 2);
        graphics.setColor(fontColor);
        // Label text starts 5 px right of the icon cell.
        graphics.drawString(extendedCommand.getLabel(), 10 + this.iconSize, y + (this.rowHeight - this.titleFont.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
    }
    
    private Image buildTitleImage() {
        // With no title, no title bar is drawn and the content begins at the top of the screen.
        if (this.getTitle() == null) {
            return null;
        }
        final int width = this.getWidth();
        if (this.titleImage == null || this.titleImage.getWidth() != width) {
            // The title bar is as tall as the larger of the icon and the title font, plus 3 px
            // padding above and below; a border line runs along its bottom row.
            final int height = ((this.iconSize > this.titleFont.getHeight()) ? this.iconSize : this.titleFont.getHeight()) + 3 + 3;
            this.titleImage = Image.createImage(width, height);
            final Graphics graphics = this.titleImage.getGraphics();
            graphics.setColor(this.titleBackgroundColor);
            graphics.fillRect(0, 0, width, height);
            graphics.setColor(this.titleBorderColor);
            graphics.drawLine(0, height - 1, width, height - 1);
            this.drawIcon(graphics, 0, 4, 3);
            graphics.setFont(this.titleFont);
            graphics.setColor(this.titleFontColor);
            graphics.drawString(this.getTitle(), 8 + this.iconSize, (height - this.titleFont.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
        return this.titleImage;
    }
    
    @Override
    protected final void paint(final Graphics graphics) {
        final int width = this.getWidth();
        int height = 0;
        graphics.setColor(this.menuBackgroundColor);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        final Image titleImage = this.buildTitleImage();
        if (titleImage != null) {
            graphics.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            height = titleImage.getHeight();
            // Clipping below the title bar keeps scrolled content from painting over it.
            graphics.setClip(0, titleImage.getHeight(), width, this.getHeight() - titleImage.getHeight());
        }
        // The translation is applied after the title is drawn, so the title stays fixed while the
        // greeting, logo and rows scroll together.
        graphics.translate(0, this.scrollOffset);
        if (this.showUser) {
            final String[] loginInfo = Settings.getLoginInfo();
            String user;
            // Login info is used only when Settings returns exactly three entries; the first entry
            // is the user name shown in the greeting.
            if (loginInfo == null || loginInfo.length != 3) {
                user = null;
            }
            else {
                user = loginInfo[0];
            }
            graphics.setColor(this.menuFontColor);
            graphics.setFont(this.menuFont);
            String greeting = "Unregistered";
            if (user != null) {
                greeting = "Welcome " + user;
            }
            // The greeting is right-aligned, 5 px from the right edge.
            graphics.drawString(greeting, width - this.menuFont.stringWidth(greeting) - 5, height, Graphics.TOP | Graphics.LEFT);
            height += this.menuFont.getHeight();
        }
        if (this.logo != null) {
            graphics.drawImage(this.logo, this.centerLogo ? ((width - this.logo.getWidth()) / 2) : 5, height, Graphics.TOP | Graphics.LEFT);
            height += this.logo.getHeight();
        }
        final Image menuImage = this.buildMenuImage();
        if (menuImage != null) {
            graphics.drawImage(menuImage, 0, height, Graphics.TOP | Graphics.LEFT);
            graphics.setFont(this.titleFont);
            // The selected row is redrawn over the cached image at the same offset, so it covers
            // its unselected copy exactly.
            this.drawMenuItem(this.menuItems[this.selectedIndex], graphics, width, this.selectedIndex, height, this.menuSelectBackgroundColor, this.menuSelectBorderColor, this.menuSelectFontColor);
        }
    }
    
    @Override
    protected final void keyPressed(final int keyCode) {
        // Game actions are checked first; keys that map to no handled action fall back to the raw
        // 2, 8 and 5 number keys.
        switch (this.getGameAction(keyCode)) {
            case UP:
            case LEFT: {
                this.moveUp();
                return;
            }
            case RIGHT:
            case DOWN: {
                this.moveDown();
                return;
            }
            case FIRE: {
                this.activateSelected();
                return;
            }
            default: {
                switch (keyCode) {
                    case KEY_NUM2: {
                        this.moveUp();
                        return;
                    }
                    case KEY_NUM8: {
                        this.moveDown();
                        return;
                    }
                    case KEY_NUM5: {
                        this.activateSelected();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
        }
    }
    
    /**
     * Hands the highlighted command to the Browser, which decides what it does.
     */
    private final void activateSelected() {
        final ExtendedCommand extendedCommand = this.menuItems[this.selectedIndex];
        if (this.menuItems != null) {
            this.owner.handleCommand(extendedCommand);
        }
    }
    
    /**
     * At the last row this does nothing. Otherwise it moves the highlight if the next row is in
     * view; if not, it scrolls the content up one row and keeps the selection, so repeated presses
     * scroll before they move.
     */
    private final void moveDown() {
        if (this.selectedIndex + 1 < this.menuItems.length) {
            if (this.isRowVisible(this.selectedIndex + 1)) {
                ++this.selectedIndex;
            }
            else {
                this.scrollOffset -= this.rowHeight;
            }
            this.repaint();
        }
    }
    
    /**
     * At row 0 a press still scrolls back toward the top, revealing the greeting and logo; capping
     * scrollOffset at 0 keeps the content from moving below its starting position.
     */
    private final void moveUp() {
        if (this.selectedIndex - 1 >= 0) {
            if (this.isRowVisible(this.selectedIndex - 1)) {
                --this.selectedIndex;
            }
            else {
                this.scrollOffset += this.rowHeight;
                if (this.scrollOffset > 0) {
                    this.scrollOffset = 0;
                }
            }
        }
        else {
            this.scrollOffset += this.rowHeight;
            if (this.scrollOffset > 0) {
                this.scrollOffset = 0;
            }
        }
        this.repaint();
    }
    
    /**
     * Places the row at the scroll offset, plus the heights above the menu (greeting, title bar
     * and logo), plus index rows. For example, with a 30 px title, no greeting or logo, 24 px
     * rows, offset 0 and a 200 px screen, row 5 is at 150. Since 150 + 48 > 200, it is not
     * visible, and moveDown scrolls instead.
     */
    private boolean isRowVisible(final int index) {
        int scrollOffset = this.scrollOffset;
        if (this.showUser) {
            scrollOffset += this.menuFont.getHeight();
        }
        final Image titleImage = this.buildTitleImage();
        if (titleImage != null) {
            scrollOffset += titleImage.getHeight();
        }
        if (this.logo != null) {
            scrollOffset += this.logo.getHeight();
        }
        final int rowY = scrollOffset + index * this.rowHeight;
        // A row counts as visible only when it starts at least one row below the top and leaves a
        // spare row above the bottom, so scrolling begins before the highlight reaches either
        // edge.
        if (rowY < this.rowHeight) {
            return false;
        }
        if (rowY + 2 * this.rowHeight > this.getHeight()) {
            return false;
        }
        return true;
    }
    
    @Override
    protected final void showNotify() {
        // Full-screen mode is re-applied each time the canvas is shown.
        this.setFullScreenMode(true);
    }
}
