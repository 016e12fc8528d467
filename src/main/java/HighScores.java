import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Fetches the high-score table on a background thread and draws either a status line or the name
 * and score rows.
 */
public final class HighScores implements Runnable
{
    private XingBlackjackMIDlet midlet;
    private GameCanvas screen;
    private Vector names;
    private Vector scores;
    private Thread thread;
    private int width;
    private int height;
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
        // This is the left edge of a panel of this width and height centred on the screen, with 5
        // px padding. For example, a 240-wide screen and a 200-wide panel give 25.
        final int n = (this.screen.getWidth() - this.width) / 2 + 5;
        int height = (this.screen.getHeight() - this.height) / 2 + 10;
        final Font font;
        graphics.setFont(font = Font.getFont(0, 1, 8));
        // While a status message is set, the table is hidden. run() clears the status only after a
        // successful parse.
        if (this.status != null) {
            graphics.drawString(this.status, n, height, 20);
        }
        else {
            for (int i = 0; i < this.names.size(); ++i) {
                final String s = this.names.elementAt(i).toString();
                final String s2 = this.scores.elementAt(i).toString();
                graphics.drawString(s, n, height, 20);
                // Scores are right-aligned to the centred panel's right edge, 5 px in.
                graphics.drawString(s2, n + this.width - 10 - font.stringWidth(s2), height, 20);
                height += font.getHeight() + 2;
            }
        }
    }
    
    public final void fetch() {
        this.setStatus("Loading...");
        // Only one fetch runs at a time. A second call while one is running only resets the status
        // text.
        if (this.thread == null) {
            (this.thread = new Thread(this)).start();
        }
    }
    
    private void setStatus(final String status) {
        this.status = status;
        ((Canvas)this.screen).repaint();
    }
    
    @Override
    public final void run() {
        String climax = null;
        // The lists are emptied before the download, so a failed fetch leaves an empty table.
        this.names.removeAllElements();
        this.scores.removeAllElements();
        HttpConnection httpConnection = null;
        DataOutputStream dataOutputStream = null;
        InputStream openInputStream = null;
        try {
            final String s = "GAME_ID";
            final String s2 = "http://scores.example/Phone/topscores.asp";
            final String string = "gameid=" + s;
            this.setStatus("Connecting...");
            (httpConnection = (HttpConnection)Connector.open(s2, 3)).setRequestMethod("POST");
            httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            this.setStatus("Sending data...");
            (dataOutputStream = httpConnection.openDataOutputStream()).write(string.getBytes());
            this.setStatus("Downloading data...");
            openInputStream = ((InputConnection)httpConnection).openInputStream();
            Font.getFont(32, 0, 0);
            final InputStreamReader inputStreamReader = new InputStreamReader(openInputStream);
            StringBuffer stringBuffer = new StringBuffer();
            Object o = null;
            this.setStatus("Parsing data...");
            // Reading the response code is what actually sends the request. Until then, the
            // "Sending" status only reflects that the body was buffered.
            if (httpConnection.getResponseCode() == 200) {
                int read;
                // Lines alternate: a name line followed by its score line
                while ((read = inputStreamReader.read()) != -1) {
                    final char c;
                    if ((c = (char)read) == '\n') {
                        if (o == null) {
                            o = stringBuffer.toString().trim();
                        }
                        else {
                            final String trim = stringBuffer.toString().trim();
                            this.names.addElement(o);
                            this.scores.addElement(trim);
                            o = null;
                        }
                        stringBuffer = new StringBuffer();
                    }
                    else {
                        stringBuffer.append(c);
                    }
                }
            }
            else {
                climax = "Downloading high scores failed: " + httpConnection.getResponseMessage();
            }
            this.setStatus(null);
        }
        catch (SecurityException ex2) {
            climax = "Please allow network access to view high scores";
        }
        catch (ClassCastException ex) {
            climax = "Downloading high scores failed";
        }
        catch (IOException ex3) {
            climax = "Downloading high scores failed";
        }
        finally {
            if (httpConnection != null) {
                try {
                    httpConnection.close();
                }
                catch (Exception ex5) {}
            }
            if (openInputStream != null) {
                try {
                    openInputStream.close();
                }
                catch (Exception ex6) {}
            }
            if (dataOutputStream != null) {
                try {
                    dataOutputStream.close();
                }
                catch (Exception ex7) {}
            }
            // Clearing the thread lets the next fetch() start a new one, whether this one
            // succeeded or failed.
            this.thread = null;
        }
        if (climax != null) {
            this.setStatus("Error");
            final Alert alert = new Alert("Error", climax, null, AlertType.ERROR);
            alert.setTimeout(-2);
            final Display display;
            (display = Display.getDisplay(this.midlet)).setCurrent(alert, display.getCurrent());
        }
    }
}
