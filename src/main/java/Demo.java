/*
 * Bridges the Lifecycle callbacks to the inherited DemoMIDlet behaviour, with a first-launch path
 * that starts a BrowserCanvas game thread and prints stored user values. Later startApp calls and
 * onShow go to the superclass. A voluntary exit starts an ad fetch and refuses destruction.
 */
import javax.microedition.midlet.MIDletStateChangeException;

public class Demo extends DemoMIDlet implements Lifecycle
{

  //inherited from Lifecycle
  public final void onShow()
  {
    try {
      // Calls the superclass startApp directly, skipping this class's first-launch branch.
      super.startApp();
      
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  //inherited from Lifecycle
  public final void onHide()
  {
    try {
      destroyApp(true);
      
    } catch (Exception e) {
    } finally {
      // Sits in finally so notifyDestroyed runs even when destroyApp throws.
      notifyDestroyed();
    }
  }
  
  
  private boolean started = true;
  
  public void startApp() throws MIDletStateChangeException 
  {
    // started begins true, so only the first call takes this branch and later calls reach the
    // superclass.
    if(started)
    {
      started = false;
      BrowserCanvas bc = new BrowserCanvas(this);
      bc.host = this;
      bc.gameId = "1420061016023839";
      bc.startGame().start();
      
      System.out.println("username=" + BrowserCanvas.loadUserId());
      System.out.println("sub_id=" + BrowserCanvas.loadSubId());
      System.out.println("hash=" + BrowserCanvas.loadHash());
    }
    else
    {
      try {
      super.startApp();
      
    } catch (Exception e) {
      e.printStackTrace();
    }
    }
    
  }
  public void destroyApp(boolean unconditional) 
    throws MIDletStateChangeException
  {
    if(unconditional){
      
    try {
      super.destroyApp(true);
      
    } catch (Exception e) {
      e.printStackTrace();
    }      
    }
    else
    {
    // refuse a voluntary exit until the ad has been shown
    BrowserCanvas bc = new BrowserCanvas(this);
    bc.host = this;
    bc.fetchAd().start();
    throw new MIDletStateChangeException("Show ad first");
    }
  }
}
