/*
 * Thread that closes an HTTP connection, then its output stream, then its input stream, using the
 * shared static close helpers; callers assign the package-visible fields before starting it.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

final class ConnectionCloser extends Thread {
    HttpConnection connection;
    OutputStream output;
    InputStream input;

    public final void run() {
        Browser.closeConnection(connection);
        Browser.closeOutputStream(output);
        Browser.closeInputStream(input);
    }
}
