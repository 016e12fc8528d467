/*
 * Downloads a top-score table over HTTP on a background thread and draws it, or a status line,
 * centred on a GameCanvas. fetch sets a status and starts run unless a download is already going.
 * run POSTs a game id, parses the reply into the parallel names and scores vectors and reports
 * each step through setStatus, which repaints the screen. drawScores shows the status while one is
 * set and the list once it is cleared to null. On failure an error alert is pushed over the
 * current screen.
 */
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class HighScores implements Runnable
{
    private XingBlackjackMIDlet midlet;
    private GameCanvas screen;
    /**
     * names and scores are parallel: entry i of each belongs to the same row, and run only ever
     * adds them as a pair.
     */
    private Vector names;
    private Vector scores;
    /**
     * Non-null while a download thread is running; run clears it in its finally block.
     */
    private Thread thread;
    private int width;
    private int height;
    /**
     * Text shown instead of the score list; null means the list is drawn.
     */
    private String status;
    
    public HighScores(final int width, final int height, final XingBlackjackMIDlet midlet, final GameCanvas screen) {
        this.names = new Vector();
        this.scores = new Vector();
        this.width = width;
        this.height = height;
        this.midlet = midlet;
        this.screen = screen;
    }
    
    public final void drawScores(final Graphics graphics) {
        graphics.setColor(16777215);
        // The width by height panel is centred on the screen, and text starts 5 px in from its
        // left and 10 px down from its top.
        final int x = (this.screen.getWidth() - this.width) / 2 + 5;
        int y = (this.screen.getHeight() - this.height) / 2 + 10;
        final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        graphics.setFont(font);
        if (this.status != null) {
            graphics.drawString(this.status, x, y, Graphics.TOP | Graphics.LEFT);
        }
        else {
            // Rows step down by the font height plus 2 px, and the loop does not stop at the
            // panel's height.
            for (int i = 0; i < this.names.size(); ++i) {
                final String name = this.names.elementAt(i).toString();
                final String score = this.scores.elementAt(i).toString();
                graphics.drawString(name, x, y, Graphics.TOP | Graphics.LEFT);
                // Scores are right-aligned to the centred panel's right edge, 5 px in.
                graphics.drawString(score, x + this.width - 10 - font.stringWidth(score), y, Graphics.TOP | Graphics.LEFT);
                y += font.getHeight() + 2;
            }
        }
    }
    
    /**
     * The status is reset even when a download is already running; only a second thread is
     * avoided.
     */
    public final void fetch() {
        this.setStatus("Loading...");
        if (this.thread == null) {
            this.thread = new Thread(this);
            this.thread.start();
        }
    }
    
    private void setStatus(final String status) {
        this.status = status;
        this.screen.repaint();
    }
    
    @Override
    public final void run() {
        String error = null;
        // Rows from any earlier fetch are discarded before new ones are parsed.
        this.names.removeAllElements();
        this.scores.removeAllElements();
        HttpConnection httpConnection = null;
        DataOutputStream dataOutputStream = null;
        InputStream inputStream = null;
        try {
            final String gameId = "GAME_ID";
            final String url = "http://scores.example/Phone/topscores.asp";
            final String postParams = "gameid=" + gameId;
            this.setStatus("Connecting...");
            // If the opened connection is not an HttpConnection, the cast fails and is caught
            // below as a failed download.
            httpConnection = (HttpConnection)Connector.open(url, Connector.READ_WRITE);
            httpConnection.setRequestMethod(HttpConnection.POST);
            httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            this.setStatus("Sending data...");
            dataOutputStream = httpConnection.openDataOutputStream();
            dataOutputStream.write(postParams.getBytes());
            this.setStatus("Downloading data...");
            inputStream = httpConnection.openInputStream();
            final InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            StringBuffer stringBuffer = new StringBuffer();
            String name = null;
            this.setStatus("Parsing data...");
            // Only a 200 reply is parsed; any other code becomes an error carrying the server's
            // response message.
            if (httpConnection.getResponseCode() == HttpConnection.HTTP_OK) {
                int read;
                // Lines alternate: a name line followed by its score line
                while ((read = inputStreamReader.read()) != -1) {
                    final char c = (char)read;
                    // For a reply "Ann\n120\nBob\n95\n", the first newline stores "Ann" as the
                    // pending name and the second pairs it with "120", giving rows (Ann, 120) and
                    // (Bob, 95). A name with no score line after it, or text after the last
                    // newline, is dropped.
                    if (c == '\n') {
                        if (name == null) {
                            // trim also removes a trailing carriage return, so CRLF line endings
                            // parse the same as LF.
                            name = stringBuffer.toString().trim();
                        }
                        else {
                            final String score = stringBuffer.toString().trim();
                            this.names.addElement(name);
                            this.scores.addElement(score);
                            name = null;
                        }
                        stringBuffer = new StringBuffer();
                    }
                    else {
                        stringBuffer.append(c);
                    }
                }
            }
            else {
                error = "Downloading high scores failed: " + httpConnection.getResponseMessage();
            }
            // The status is cleared here even on the non-200 path; in that case it is replaced by
            // "Error" after the finally block.
            this.setStatus(null);
        }
        catch (SecurityException ex2) {
            // Denied network permission gets its own message; the other failures share a generic
            // one.
            error = "Please allow network access to view high scores";
        }
        catch (ClassCastException ex) {
            error = "Downloading high scores failed";
        }
        catch (IOException ex3) {
            error = "Downloading high scores failed";
        }
        finally {
            // Each close has its own try, so one failing close does not stop the others; errors
            // from closing are ignored.
            if (httpConnection != null) {
                try {
                    httpConnection.close();
                }
                catch (Exception ex5) {}
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (Exception ex6) {}
            }
            if (dataOutputStream != null) {
                try {
                    dataOutputStream.close();
                }
                catch (Exception ex7) {}
            }
            // Cleared on every outcome so that a later fetch can start a new thread.
            this.thread = null;
        }
        // The alert is shown after cleanup and returns to the current screen when dismissed.
        if (error != null) {
            this.setStatus("Error");
            final Alert alert = new Alert("Error", error, null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            final Display display = Display.getDisplay(this.midlet);
            display.setCurrent(alert, display.getCurrent());
        }
    }
}
