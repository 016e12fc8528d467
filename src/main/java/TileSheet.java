/*
 * Treats a widget's image as a grid of equal cells and draws one cell at a time. setRows and
 * setColumns split the image into cells and reset the current cell to the first one. setRow and
 * setColumn pick a cell. drawTile clips to one cell and shifts the image so that cell falls at the
 * widget's position.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileSheet extends Widget
{
   public int rows = 1;
   public int columns = 1;
   public int row = 0;
   public int column = 0;
   public int cellHeight = 1;
   public int cellWidth = 1;

   public final Image getImage()
   {
      return image;
   }

   public final boolean setRows (int v)
   {
      if (v < 1)
         return false;
      // Integer division, so image must be set first: a 100 px image with 3 rows gives 33 px
      // cells, and an image with fewer pixels than rows is rejected.
      int h = image.getHeight() / v;
      if (h < 1)
         return false;

      rows = v;
      row = 0;
      cellHeight = h;
      return true;
   }

   public final boolean setColumns (int v)
   {
      if (v < 1)
         return false;
      int w = image.getWidth() / v;
      if (w < 1)
         return false;

      columns = v;
      column = 0;
      cellWidth = w;
      return true;
   }

   public final boolean setRow (int v)
   {
      // Returns false for out-of-range or unchanged values, so true means the row actually
      // changed.
      if (v >= rows || v < 0)
         return false;
      else
      if (v == row)
         return false;

      row = v;
      return true;
   }

   public final boolean setColumn (int v)
   {
      if (v >= columns || v < 0)
         return false;
      else
      if (v == column)
         return false;

      column = v;
      return true;
   }

   /**
    * Draws this tile on a canvas.
    */
   public final void drawTile (Graphics g)
   {
      if (!visible)
         return;
      g.setClip (x, y, cellWidth, cellHeight);
      // Example: column 2 of 16 px cells draws the image 32 px to the left, so only that cell
      // shows through the clip.
      g.drawImage (image, x - cellWidth * column, y - cellHeight * row, Graphics.TOP | Graphics.LEFT);
      // The clip is reset to the whole screen afterwards, replacing any clip the caller had set.
      g.setClip (0, 0, screen.getWidth(), screen.getHeight());
   }

}
