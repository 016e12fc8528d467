/*
 * Implicit Yes/No list that asks whether to submit a score. Choosing Yes starts a thread that
 * posts the sub id from BrowserCanvas.loadSubId, the "gameid" application property and the score
 * to the score server. A reply body of "ok" counts as success, ignoring case and surrounding
 * whitespace. Either choice returns to the parent canvas at once, and failures show an error alert
 * over whatever screen is current at that moment.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * A menu that asks whether to upload the current score to the score server.
*/
final public class ScoreUploadMenu extends List
                                implements Runnable, CommandListener
{
   /**
    * Score sent by run; set by the constructor.
    */
   public int score;
   
   /**
    * The parent MIDlet.
    * Used to obtain the display and a parent reference.
    */
   public MIDlet midlet;
   
   public Canvas parentCanvas = null;

   public ScoreUploadMenu (MIDlet mid,int s, Canvas c)
   {
      // In an IMPLICIT list, selecting an entry fires the list's select command, which reaches
      // commandAction.
      super ("Upload Current Score?", List.IMPLICIT);
      midlet = mid;
      score = s;
      parentCanvas = c;
      setCommandListener (this);
      
      append ("Yes", null);
      append ("No", null);
   }

   public final void commandAction (Command c, Displayable d)
   {
      // Any command from this list acts on the selected index: 0 is "Yes" and 1 is "No", in the
      // order appended in the constructor.
      if (d == this)
      {
         List l = (List) d;
         Thread t;
         switch (l.getSelectedIndex())
         {
            case 0:
               // upload score
               t = new Thread (this);
               // The upload runs on its own thread so the network call does not block the command
               // callback.
               t.start();
               break;
            case 1:
               // close menu
               break;
         }

         // return to the same place we came from
         Display disp = Display.getDisplay (midlet);
         // The parent canvas is shown right away, before any upload finishes, whichever entry was
         // chosen.
         disp.setCurrent (parentCanvas);
         parentCanvas.repaint();
      }
   }

   public final void run()
   {
      String error = null;
      String subId = BrowserCanvas.loadSubId();
      String gameId = midlet.getAppProperty ("gameid");

      String url = "http://scores.example/Phone/submitscore.asp";
      // Example: sub id S, game id G and score 120 give the body "subid=S&gameID=G&score=120".
      String postParams = "subid=" + subId + "&gameID=" + gameId + "&score=" + score;

      Connection hConn = null;
      InputStream hInStream = null;
      OutputStream hOutStream = null;

      try
      {
         // Open an HTTP Connection object
         hConn = Connector.open (url,Connector.READ_WRITE);
         HttpConnection httpConn = (HttpConnection) hConn;

         // setup POST mode
         httpConn.setRequestMethod (HttpConnection.POST);
         httpConn.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded");

         hOutStream = httpConn.openOutputStream();
         hOutStream.write (postParams.getBytes());

         // 200 or HttpConnection.HTTP_OK means we are connected
         int rCode = httpConn.getResponseCode();
         // Only a 200 reply has its body read; any other code is printed and shows no alert.
         if (rCode == HttpConnection.HTTP_OK)
         {
            // Retrieve data recieved in request
            hInStream = httpConn.openInputStream();
            ByteArrayOutputStream hInBuffer = new ByteArrayOutputStream();
            // The body is read in 256-byte chunks until end of stream.
            byte[] chunk = new byte[256];
            int n;
            while ((n = hInStream.read (chunk)) != -1)
               hInBuffer.write (chunk, 0, n);
            String response = new String (hInBuffer.toByteArray());

            System.out.println (response);
            // Any reply other than ok goes through the generic handler below, so the server's text
            // appears in the alert message.
            if (!response.trim().toLowerCase().equals ("ok"))
               throw new Exception (response);
         }
         else
         {
            System.out.println ("" + httpConn.getResponseCode()
               + ":" + httpConn.getResponseMessage());
         }
      }
      catch (SecurityException se)
      {
         // The MIDlet has not been granted the "access network"
         // permission or the user refused the connection.
         error = "Please allow network access to view scores.";
      }
      catch (Exception e)
      {
         // catch for http connection, and input stream open
         e.printStackTrace();
         error = "Error downloading scores: " + e.getMessage();
      }
      finally
      {
         if (hConn != null)
         {
            try
            {
               hConn.close();
            }
            catch (Exception e) {}
         }
         if (hOutStream != null)
         {
            try
            {
               hOutStream.close();
            }
            catch (Exception e) {}
         }
         if (hInStream != null)
         {
            try
            {
               hInStream.close();
            }
            catch (Exception e) {}
         }
         // The alert is raised from finally, after the connection and streams are closed, and
         // returns to the screen current at that time.
         if (error != null)
         {
            Alert alert = new Alert ("Error", error, null,
                                       AlertType.ERROR);
            alert.setTimeout (Alert.FOREVER);
            Display disp = Display.getDisplay (midlet);
            disp.setCurrent (alert, disp.getCurrent());
         }
      }
   }
}
