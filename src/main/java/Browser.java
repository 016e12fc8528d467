import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * A Form that shows the text of the pages it opens. Pages load on their own thread; a failure is
 * shown as an error alert over this form.
 */
public final class Browser extends Form
{
    private final MIDlet midlet;

    public Browser(final MIDlet midlet) {
        super(null);
        this.midlet = midlet;
    }

    public final MIDlet getMidlet() {
        return this.midlet;
    }

    /**
     * A null or non-numeric value gives the fallback.
     */
    public static int parseInt(final String s, final int fallback) {
        if (s == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(s.trim());
        }
        catch (NumberFormatException ex) {
            return fallback;
        }
    }

    /**
     * Only "true" and "false", ignoring case, are read; anything else gives the fallback.
     */
    public static boolean parseBoolean(final String s, final boolean fallback) {
        if (s == null) {
            return fallback;
        }
        final String value = s.trim().toLowerCase();
        if (value.equals("true")) {
            return true;
        }
        if (value.equals("false")) {
            return false;
        }
        return fallback;
    }

    public static void closeQuietly(final InputStream in) {
        if (in != null) {
            try {
                in.close();
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Appends name=value, both URL-encoded, with '&' before every pair but the first.
     */
    public static void appendParameter(final StringBuffer sb, final String name, final String value) {
        if (sb.length() > 0) {
            sb.append('&');
        }
        sb.append(BrowserCanvas.urlEncode(name)).append('=').append(BrowserCanvas.urlEncode(value));
    }

    public final void getRequest(final String url) {
        this.openLink(url, null);
    }

    public final void postRequest(final String url, final String data) {
        this.openLink(url, data);
    }

    /**
     * Null data sends a GET, anything else a POST with that body.
     */
    public final void openLink(final String url, final String data) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    final byte[] body = HtmlPage.fetch(null, url, data);
                    final HtmlPage page = HtmlPage.parse(url, new ByteArrayInputStream(body));
                    final StringBuffer text = new StringBuffer();
                    page.appendText(text);
                    Browser.this.deleteAll();
                    Browser.this.append(text.toString());
                    Display.getDisplay(Browser.this.midlet).setCurrent(Browser.this);
                }
                catch (Exception ex) {
                    Browser.this.handleError(ex);
                }
            }
        }).start();
    }

    /**
     * "cmd:exit" ends the MIDlet; any other command opens its target with its value.
     */
    public final void handleCommand(final ExtendedCommand command) {
        if ("cmd:exit".equals(command.getTarget())) {
            this.midlet.notifyDestroyed();
            return;
        }
        this.openLink(command.getTarget(), command.getValue());
    }

    public final void handleError(final Exception ex) {
        final String message = (ex instanceof SecurityException) ? BrowserStrings.networkAccess : ex.getMessage();
        final Alert alert = new Alert(BrowserStrings.error, message, null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        Display.getDisplay(this.midlet).setCurrent(alert, this);
    }
}
