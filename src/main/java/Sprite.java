/*
 * Base class holding a sprite's position, visibility flag, image and owning GameCanvas; a new
 * sprite starts visible at (0, 0) with no image or scene, and subclasses use the protected fields
 * directly.
 */
import javax.microedition.lcdui.Image;

public class Sprite
{
    protected GameCanvas scene;
    protected int posX;
    protected int posY;
    private boolean visible;
    protected Image image;
    
    public Sprite() {
        this.scene = null;
        this.posY = 0;
        this.posX = 0;
        this.image = null;
        this.visible = true;
    }
    
    public final void setVisible(final boolean visible) {
        this.visible = visible;
    }
    
    public final boolean isVisible() {
        return this.visible;
    }
    
    public final int getX() {
        return this.posX;
    }
    
    public final int getY() {
        return this.posY;
    }
    
    public final void setPosition(final int posX, final int posY) {
        this.posX = posX;
        this.posY = posY;
    }
}
