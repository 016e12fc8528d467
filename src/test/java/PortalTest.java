import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class PortalTest {

    @Test
    public void signInStoresTheAccountThenOffersStartGame() throws Exception {
        Phone.start("XingBlackjackMIDlet");
        Phone.screen(BrowserCanvas.class);
        Phone.await("sign-in form", () -> Phone.servers.requests.size() > 0);
        Phone.pause(500);
        Phone.press(Canvas.DOWN);
        Phone.pause(50);
        Phone.release(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        TextBox box = Phone.screen(TextBox.class);
        box.setString("bob");
        Phone.fire("Done");
        Phone.screen(BrowserCanvas.class);
        Phone.pause(200);
        Phone.press(Canvas.DOWN);
        Phone.pause(50);
        Phone.release(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        Phone.fire("Continue");
        Phone.fire("Start Game");
        assertEquals("bob", BrowserCanvas.loadUserId());
        System.out.println(Phone.servers.requests);
    }
}
