/**
 * Base holder for a position, a visibility flag, an image and the owning canvas; setPosition sets
 * both coordinates.
 */
public class Widget {
   
   public GameCanvas screen = null;
   
   public int x = 0;
   public int y = 0;
   public boolean visible = true;
   public javax.microedition.lcdui.Image image = null;
   
   public final void setPosition(int x1 , int y1)
   {
      x = x1;
      y = y1;
   }
   
}
