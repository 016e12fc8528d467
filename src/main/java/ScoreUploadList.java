/*
 * Yes or No list asking whether to upload the current score. Choosing Yes starts this object as a
 * thread, and every choice switches the display back to the parent canvas. The thread reads a name
 * from record 2 of a store and POSTs it, a game id and the score as a form body. An "ok" reply
 * means success. A SecurityException or other failure produces an error alert, while a non-200
 * status is only printed.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

final class ScoreUploadList extends List implements Runnable,
    CommandListener {
    private Canvas parentCanvas;
    private MIDlet midlet;
    private int score;

    ScoreUploadList(MIDlet midlet, int score, Canvas parentCanvas) {
        // An IMPLICIT list fires commandAction directly on a selection.
        super("Upload Current Score?", List.IMPLICIT);
        this.midlet = midlet;
        this.score = score;
        this.parentCanvas = parentCanvas;
        setCommandListener(this);
        append("Yes", null);
        append("No", null);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if(displayable == this) {
            // Index 0 is "Yes", which runs the upload on its own thread so the network wait
            // happens off the command callback. "No" just falls through.
            switch (((List) displayable).getSelectedIndex()) {
                case 0:
                    new Thread(this).start();
                    break;
            }
            // Runs for both choices and does not wait for the upload, so the game screen comes
            // back at once.
            Display.getDisplay(this.midlet).setCurrent(this.parentCanvas);
            this.parentCanvas.repaint();
        }
    }

    public final void run() {
        String errorMessage = null;
        HttpConnection connection = null;
        OutputStream outputStream = null;
        InputStream inputStream = null;
        RecordStore recordStore = null;
        String username = null;
        try {
            // false means the store is never created here; if it is missing, the exception is
            // swallowed and username stays null.
            recordStore = RecordStore.openRecordStore("AdCacheTOC", false);

            // Record 2 holds the name sent as subid, decoded with the platform default encoding.
            username = new String(recordStore.getRecord(2));
        } catch (Exception e) {
        } finally {
            try {
                // If opening failed, recordStore is null, and the resulting exception is swallowed
                // by the empty catch.
                recordStore.closeRecordStore();
            } catch (Exception e) {
            }
        }
        final String id = "YOUR_GAME_ID";
        final String URL = "http://scores.example/Phone/submitscore.asp";
        // Built from plain concatenation with no URL encoding. For example, name "amy" and score
        // 120 give subid=amy&gameID=...&score=120.
        String data = "subid=" + username + "&gameID=" + id + "&score="
            + this.score;
        try {
            connection = (HttpConnection) Connector.open(URL,
                Connector.READ_WRITE);
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type",
                "application/x-www-form-urlencoded");
            (outputStream = connection.openOutputStream())
                .write(data.getBytes());
            // Reading getResponseCode is what finishes sending the request, and only a 200 status
            // has its body read and checked.
            if(connection.getResponseCode() == HttpConnection.HTTP_OK) {
                inputStream = connection.openInputStream();
                ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();
                byte inputData[] = new byte[256];
                int bytesRead;
                // Collects the whole body in 256-byte chunks until the server closes the stream.
                while((bytesRead = inputStream.read(inputData)) != -1) {
                    responseBuffer.write(inputData, 0, bytesRead);
                }
                data = new String(responseBuffer.toByteArray());

                System.out.println(data);

                // A reply like " OK\n" passes after trimming and lowercasing, and any other body
                // becomes the exception message shown in the alert.
                if(!data.trim().toLowerCase().equals("ok")) {
                    throw new Exception(data);
                }
            } else {
                // A non-200 status is only logged and sets no error message, so no alert appears
                // for it.
                System.out.println(connection.getResponseCode() + ":"
                    + connection.getResponseMessage());
            }
        } catch (SecurityException ex1) {
            // Thrown when network access is denied, which gets its own message.
            errorMessage = "Please allow network access to view scores.";
        } catch (Exception ex) {
            errorMessage = "Error downloading scores: " + ex.getMessage();
        } finally {
            // Each close sits in its own try block, so a failure closing one resource does not
            // stop the others from closing.
            if(connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {
                }
            }
            if(outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                }
            }
            if(inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
            // The alert is shown from the finally block, so it appears for both error paths after
            // the resources are closed.
            if(errorMessage != null) {
                Alert alert = new Alert("Error", errorMessage, null,
                    AlertType.ERROR);
                // The alert stays until dismissed, then the previous screen returns.
                alert.setTimeout(Alert.FOREVER);
                Display display = Display.getDisplay(this.midlet);
                Displayable currentDisplay = display.getCurrent();
                // Passing the current screen as the next displayable returns the user to whatever
                // was showing when the error occurred.
                display.setCurrent(alert, currentDisplay);
            }
        }
    }
}
