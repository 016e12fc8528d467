/*
 * Binds a link's url and data to an item command, so that firing the command asks the Browser to
 * open that link.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

public final class LinkCommandListener implements ItemCommandListener
{
    private final String url;
    private final String data;
    private final Browser browser;
    
    public LinkCommandListener(final Browser browser, final String url, final String data) {
        this.browser = browser;
        this.url = url;
        this.data = data;
    }
    
    public final void commandAction(final Command command, final Item item) {
        this.browser.openLink(this.url, this.data);
    }
}
