/*
 * Drives a MenuCanvas of three entries through the Phone helpers: FIRE on the first opens a local
 * page in the Form browser, the second entry's URL fails with an Error alert carrying 404, and the
 * third ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** The other version's menu and Form browser, as MenuCanvas drives it. */
public class BrowserTest {

    private static void key(MenuCanvas menu, int gameAction) {
        // Calls keyPressed on the menu object itself, so keys reach it even while an alert is the
        // current screen.
        menu.keyPressed(menu.getKeyCode(gameAction));
    }

    @Test
    public void menuEntriesOpenTheirPagesShowErrorsAndExit() throws Exception {
        MIDlet midlet = Phone.start("DemoMIDlet");
        Browser browser = new Browser(midlet);
        MenuCanvas menu = new MenuCanvas(browser, new ExtendedCommand[] {
            new ExtendedCommand("/home.html", "Home", Command.SCREEN, 1),
            new ExtendedCommand("http://adserver.example/none.asp", "Broken", Command.SCREEN, 1),
            new ExtendedCommand("cmd:exit", "Exit", Command.EXIT, 1)});
        Display.getDisplay(midlet).setCurrent(menu);
        Phone.screen(MenuCanvas.class);

        key(menu, Canvas.FIRE);
        Form page = Phone.screen(Browser.class);
        assertTrue(((StringItem) page.get(0)).getText().startsWith("Pocket Arcade Connecting"));

        Display.getDisplay(midlet).setCurrent(menu);
        Phone.screen(MenuCanvas.class);
        // Once the page has been shown, the menu is made current again, and DOWN moves to the
        // second entry.
        key(menu, Canvas.DOWN);
        key(menu, Canvas.FIRE);
        Alert alert = Phone.screen(Alert.class);
        assertEquals("Error", alert.getTitle());
        assertTrue(alert.getString().contains("404"));

        // Under the alert the menu still holds the second entry, so one DOWN reaches Exit.
        key(menu, Canvas.DOWN);
        key(menu, Canvas.FIRE);
        Phone.await("MIDlet ended", () -> Phone.ended());
    }
}
