/*
 * Sprite whose image is split into one column and two frame rows, where row 0 is shown while
 * active and row 1 while inactive. setImage resets the grid to 1 by 2, so any replacement image
 * must follow the same layout.
 */
import javax.microedition.lcdui.Image;

final class ImageSprite extends SpriteBase {
    public ImageSprite() {
        frameColumns = 1;
        frameRows = 1;
        frameColumn = 0;
        frameRow = 0;
        scaleX = 1;
        scaleY = 1;
    }

    public ImageSprite(GameScreen screen, Image image) {
        this.screen = screen;
        setPosition(0, 0);
        setImage(image);
        setVisible(false);
        setFrameColumns(1);
        setFrameRows(2);
        setFrameColumn(0);
        setFrameRow(0);
        setVisible(true);
    }

    public final void reset() {
        setActive(true);
        setVisible(true);
    }

    public final void setImage(Image image) {
        this.image = image;
        setFrameColumns(1);
        setFrameRows(2);
    }

    /**
     * true selects frame row 0 and false selects row 1, so reset always shows the active row.
     */
    public final void setActive(boolean flag) {
        if(flag) {
            setFrameRow(0);
        } else {
            setFrameRow(1);
        }
    }
}
