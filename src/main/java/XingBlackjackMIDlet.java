/*
 * Runs a MIDlet whose first startApp starts a BrowserCanvas game thread, and whose later startApp
 * calls initialize a GameCanvas once and make it current. Unconditional destruction releases the
 * canvas and notifies the system. exitGame requests a voluntary exit, which starts an ad fetch and
 * is refused. Static helpers load PNG resources from the jar root, leaving null where loading
 * fails.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class XingBlackjackMIDlet extends MIDlet implements Lifecycle
{

  private GameCanvas gameCanvas = null;
  private boolean initialized = false;
  public boolean adShown = false;
  private boolean launched;

  public XingBlackjackMIDlet()
  {
    initialized = false;

    adShown = false;
    gameCanvas = new GameCanvas(this, Display.getDisplay(this));
  }

  //inherited from Lifecycle
  public final void onShow()
  {
    startApp();
  }

  //inherited from Lifecycle
  public final void onHide()
  {
    try {
      destroyApp(true);
    } catch (Exception e) {}
  }

  public void startApp()
  {
    // launched starts false, so the first call only starts the BrowserCanvas thread and does not
    // show the canvas.
    if(launched)
    {
      // initialized makes gameCanvas.init run once across repeated startApp calls.
      if (!initialized)
      {
        initialized = true;
        adShown = false;
        gameCanvas.init();
      }

      Display.getDisplay(this).setCurrent(gameCanvas);
    }
    else
    {
      launched = true;
      BrowserCanvas bc = new BrowserCanvas(this);
      bc.host = this;
      bc.startGame().start();
    }
  }

  public void pauseApp()
  {
  }

  public void destroyApp(boolean unconditional)
    throws MIDletStateChangeException
  {
    if(unconditional)
    {
      if (gameCanvas != null)
      {
        gameCanvas.release();
      }

      notifyDestroyed();
    }
    else
    {
      // refuse a voluntary exit until the ad has been shown
      BrowserCanvas bc = new BrowserCanvas(this);
      bc.host = this;
      bc.fetchAd().start();
      // Throwing when unconditional is false tells the system the MIDlet declines destruction;
      // exitGame discards this exception.
      throw new MIDletStateChangeException("Ad First");
     }
  }

  public final void exitGame()
  {
    try {
      destroyApp(false);
    } catch(Exception e) {}
  }

  public static Image[] loadImages(String name, int imageCount)
  {
    Image[] result = new Image[imageCount];
    try
    {
      // Paths follow name_index.png, so name card with count 3 reads /card_0.png to /card_2.png;
      // an IOException stops the loop, leaving that entry and later ones null.
      for (int i = 0; i < imageCount; i++)
      {
        result[i] = Image.createImage("/" + name + "_" + i + ".png");
      }
    }
    catch (IOException e)
    {
      System.out.println("Image " + name + " could not be loaded.");
    }
    return result;
  }

  public static Image loadImage(String name)
  {
    Image result = null;
    try
    {
      result = Image.createImage("/" + name + ".png");
    }
    catch (IOException e)
    {
      System.out.println("Image " + name + " could not be loaded.");
    }
    return result;
  }

}
