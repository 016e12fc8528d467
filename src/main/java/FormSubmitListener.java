/*
 * Collects a form's fields, since the listener is itself the Vector holding them. When an item
 * command fires, it encodes every NamedValue element into one parameter string and sends it
 * through the Browser, either as a POST body or appended to a GET URL.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

public final class FormSubmitListener extends Vector implements ItemCommandListener
{
    private final String method;
    private final String actionUrl;
    private final Browser browser;
    
    public FormSubmitListener(final Browser browser, final String method, final String actionUrl) {
        this.browser = browser;
        this.method = method;
        this.actionUrl = actionUrl;
    }
    
    public final void commandAction(final Command command, final Item item) {
        final StringBuffer sb = new StringBuffer();
        // Elements that are not NamedValue are skipped, so the vector can also hold other objects
        // without affecting the encoded parameters.
        for (int i = 0; i < this.size(); ++i) {
            final Object element = this.elementAt(i);
            if (element instanceof NamedValue) {
                final NamedValue namedValue = (NamedValue)element;
                Browser.appendParameter(sb, namedValue.getName(), namedValue.getValue());
            }
        }
        this.browser.deleteAll();
        this.browser.append("Please wait.");
        // Only a method equal to "post", ignoring case, posts; null or any other value falls
        // through to GET with the parameters after "?".
        if (this.method != null && this.method.toLowerCase().equals("post")) {
            this.browser.postRequest(this.actionUrl, sb.toString());
            return;
        }
        this.browser.getRequest(this.actionUrl + "?" + sb.toString());
    }
}
