/*
 * Starts DemoMIDlet, checks that its first screen is the Form titled "Test", then fires Exit and
 * waits until the launcher takes over.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class DemoMIDletTest {
    @Test
    public void startsWithTestFormAndExitEndsIt() throws Exception {
        Phone.start("DemoMIDlet");
        assertEquals("Test", Phone.screen(Form.class).getTitle());
        Phone.fire("Exit");
        Phone.await("DemoMIDlet ended", () -> Phone.ended());
    }
}
