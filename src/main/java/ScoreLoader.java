/*
 * Fetches a high-score table over HTTP on a background thread and draws it centered on the game
 * canvas. start sets a status message and launches run, starting at most one thread at a time. run
 * posts the "gameid" application property and reads the reply as alternating name and score lines
 * into two parallel vectors. It updates the status at each step, so draw shows progress text while
 * a status is set and the list once it is cleared. Errors end with an "Error" status and an alert
 * over the current screen.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Loads high scores from the score server and draws them as a list.
*/
final public class ScoreLoader implements Runnable
{
   /**
    * Size of the box the list is drawn in; draw centers this box on the canvas.
    */
   private int width,height;
   
   /**
    * The parent MIDlet, used to obtain the display and a parent reference, and other services.
    */
   private XingBlackjackMIDlet midlet;   
   private GameCanvas canvas = null;
   
   /**
    * Parallel lists where entry i of names pairs with entry i of scores; run clears and refills
    * both.
    */
   private Vector names = new Vector();
   private Vector scores = new Vector();
   /**
    * Non-null while a load runs; run clears it in finally so a later start can launch another
    * load.
    */
   private Thread thread;
   /**
    * While non-null, draw shows only this text; null means the list is shown.
    */
   private String status;
   

   public ScoreLoader (int w, int h ,XingBlackjackMIDlet mid, GameCanvas c)
   {
      width = w;
      height = h;
      midlet = mid;
      canvas = c;
   }

   public final void draw (Graphics g)
   {
      g.setColor (0xffffff);
      
      // Calculate the position of the text
      int xPos = (canvas.getWidth() - width) / 2 + 5 ;
      // Example: a 176x208 canvas with a 160x180 box gives xPos (176-160)/2+5 = 13 and yPos
      // (208-180)/2+10 = 24.
      int yPos = (canvas.getHeight() - height) / 2 + 10;

      Font font = Font.getFont (Font.FACE_SYSTEM , 
                           Font.STYLE_BOLD , Font.SIZE_SMALL);
      g.setFont (font);
      
      if (status != null)
      {
         g.drawString (status, xPos, yPos, Graphics.TOP | Graphics.LEFT);
         return;
      }
            
      for (int i = 0; i < names.size(); ++i)
      {
         String name = names.elementAt (i).toString();
         String score =  scores.elementAt (i).toString();

         g.drawString (name ,xPos ,yPos, Graphics.TOP | Graphics.LEFT);
         // Right-aligns the score 5 px inside the box's right edge, as the name is inside its left.
         g.drawString (score ,xPos + width - 10 - font.stringWidth (score), yPos, Graphics.TOP | Graphics.LEFT);            
         // Rows are spaced by the font height plus 2 px.
         yPos += font.getHeight() + 2;
      }
   }
   
   public final void start()
   {
      setStatus ("Loading...");
      // The status is reset even when a load is already running, but a second thread is not
      // started.
      if (thread == null)
      {
         thread = new Thread (this);
         thread.start();
      }
   }
   
   private final void setStatus (String s)
   {
      status = s;
      // Every status change repaints so draw reflects progress; run calls this from the loader
      // thread.
      canvas.repaint();
   }

   public final void run()
   {
      String error = null;
      // Old entries are dropped before each load, so a failed load leaves no stale scores behind.
      names.removeAllElements();
      scores.removeAllElements();
      
      String url = "http://scores.example/Phone/topscores.asp";
      Connection hConn = null;
      InputStream hInStream = null;
      OutputStream hOutStream = null;
      
      try
      {
         String gameId = midlet.getAppProperty ("gameid");         
         String postParams = "gameid=" + gameId;

         setStatus ("Connecting...");
         
         // Open an HTTP Connection object
         hConn = Connector.open (url , Connector.READ_WRITE);
         // A non-HTTP connection would throw ClassCastException, which is handled below as a
         // failed download.
         HttpConnection hHttpConn = (HttpConnection) hConn;
         // setup POST mode
         hHttpConn.setRequestMethod (HttpConnection.POST);
         hHttpConn.setRequestProperty ("Content-Type", "application/x-www-form-urlencoded");
         
         setStatus ("Sending data...");
         
         hOutStream = hHttpConn.openDataOutputStream();
         hOutStream.write (postParams.getBytes());

         setStatus ("Downloading data...");
         
         hInStream = hHttpConn.openInputStream();

         InputStreamReader reader = new InputStreamReader (hInStream);                          
         StringBuffer buff = new StringBuffer();
         String name = null;
         String score = null;
         
         setStatus ("Parsing data...");
                              
         // The response code is read after the input stream is opened; any code other than 200
         // skips parsing and builds an error from the server's reason text.
         int rCode = hHttpConn.getResponseCode();
         if (rCode == HttpConnection.HTTP_OK)
         {
            while (true)
            {
               int data =  reader.read();
               if (data == -1)
                  break;
              
              char c = (char)data;
              // Each newline ends a line: the first of a pair is the name and the next is the
              // score. Example: "Ann\n120\nBob\n95\n" yields names [Ann, Bob] and scores [120,
              // 95]. Text after the last newline, or a name with no score line, is dropped.
              if (c == '\n')
              {
                 if (name == null)
                 {
                    // we are reading name ....
                    name = buff.toString().trim();
                 }
                 else
                 {
                    score = buff.toString().trim();
                    names.addElement (name);
                    scores.addElement (score);
                    name = null;                    
                 }
                 buff = new StringBuffer();
              }
              else
                  buff.append (c);              
            }
         }
         else
         {
            error = "Downloading high scores failed: " + hHttpConn.getResponseMessage();
         }
         
         // Clearing the status switches draw to the list; if an error was recorded, it is replaced
         // by "Error" further down.
         setStatus (null);
      }
      catch (SecurityException se)
      {
         // The MIDlet has not been granted the "access network"
         // permission or the user refused the connection.
         error = "Please allow network access to view high scores";
      }
      catch (ClassCastException ce)
      {
         error = "Downloading high scores failed";
      }
      catch (IOException ioe)
      {
         error = "Downloading high scores failed";
      }
      finally
      {
         // Each close failure is ignored so the remaining closes still run; thread is cleared last
         // so start can begin a new load.
         if (hConn != null)
         {
            try { hConn.close(); } 
            catch (Exception e) {}
         }
         if (hInStream != null)
         {
            try { hInStream.close();  } 
            catch (Exception e) {}
         }
         if (hOutStream != null)
         {
            try { hOutStream.close(); }
            catch (Exception e) {}
         }
         thread = null;
      }

      if (error != null)
      {            
         setStatus ("Error");
         Alert alert = new Alert ("Error", error, null, AlertType.ERROR);
         alert.setTimeout (Alert.FOREVER);
         Display disp = Display.getDisplay (midlet);
         // When dismissed, the alert returns to the screen that was current when it appeared.
         disp.setCurrent (alert, disp.getCurrent());
      }
   }   

}
