/*
 * Performs one HTTP request for the Browser on a worker thread while the calling thread waits.
 * Callers fill the package fields (browser, connection, method, url and optional postData) and
 * then call getResponseCode. That call starts run and blocks on this object's monitor until run
 * sets done and notifies. An exception caught in run is rethrown to the caller.
 */
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.lcdui.Displayable;

final class HttpRequest implements Runnable
{
    Browser browser;
    OutputStream outputStream;
    private int responseCode;
    HttpConnection connection;
    int mode;
    String method;
    private boolean done;
    private Exception error;
    String url;
    String postData;
    
    private HttpRequest(final byte b) {
        this.outputStream = null;
        this.connection = null;
        this.done = false;
    }
    
    public final int getResponseCode() {
        try {
            // The thread is started while this thread holds the lock, so run's synchronized block
            // cannot set done and notify until wait releases the monitor; the notification cannot
            // be missed.
            synchronized (this) {
                try {
                    new Thread((Runnable)this).start();
                    // wait(0) has no time limit; if it returns early, on an interrupt or a
                    // spurious wakeup, done may still be false and TIMEOUT is reported.
                    this.wait(0L);
                }
                catch (Exception ex) {}
            }
            if (this.done) {
                if (this.error != null) {
                    // The worker's exception, such as an IOException, reaches the caller unchanged
                    // through sneakyThrow, although this method declares no checked exceptions.
                    throw this.error;
                }
                return this.responseCode;
            }
            else {
                throw new IOException("TIMEOUT");
            }
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    @Override
    public final void run() {
        try {
            ((Displayable)this.browser).setTitle(BrowserStrings.sending);
            this.connection.setRequestMethod(this.method);
            final StringBuffer buffer = new StringBuffer();
            // The target url is passed, encoded, in a Url request header.
            Browser.encodeUrl(this.url, buffer);
            this.connection.setRequestProperty("Url", buffer.toString());
            // The default agent header is set first and replaced by the Device app property when
            // the MIDlet defines one.
            this.connection.setRequestProperty("X-Hovr-User-Agent", "MobileBrowserV3.3");
            final String appProperty;
            if ((appProperty = Browser.accessMidlet(this.browser).getAppProperty("Device")) != null) {
                this.connection.setRequestProperty("X-Hovr-User-Agent", appProperty);
            }
            if (Browser.getContentTypeHack(this.browser) != null) {
                this.connection.setRequestProperty("Content-Type-Hack", Browser.getContentTypeHack(this.browser));
            }
            if (this.postData != null) {
                this.connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // All request headers are set before the output stream is opened, because headers
                // cannot change once the body has started.
                this.outputStream = ((OutputConnection)this.connection).openOutputStream();
                this.outputStream.write(this.postData.getBytes());
            }
            // getResponseCode sends the request and waits for the reply; this is the step the
            // calling thread is blocked on.
            this.responseCode = this.connection.getResponseCode();
        }
        catch (Exception ex) {
            // The failure is stored rather than thrown, so the waiting thread is still woken
            // below.
            this.error = ex;
        }
        // done is set and waiters are woken on success and on failure alike; without this the
        // caller would wait forever.
        synchronized (this) {
            try {
                this.done = true;
                this.notifyAll();
            }
            catch (Exception ex2) {}
        }
    }
    
    HttpRequest() {
        this((byte)0);
    }
    
    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T)thrown;
    }
}
