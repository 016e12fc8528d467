/*
 * Holds the user-visible strings as public static fields, which other classes read directly; for
 * example, Browser.handleError uses error and networkAccess. When the class is first initialized,
 * each field gets an English default, and then, if the resource /hovr/hovr.dat exists, the fields
 * are overwritten from it in a fixed order. After that the values change only if some code
 * reassigns the public fields.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public class BrowserStrings
{
    public static String connecting;
    public static String sending;
    public static String responsePrefix;
    public static String downloading;
    public static String redirecting;
    public static String click;
    public static String gotoGame;
    public static String exit;
    public static String continueLabel;
    public static String loading;
    public static String loadingGame;
    public static String error;
    public static String start;
    public static String login;
    public static String community;
    public static String help;
    public static String info;
    public static String gameMenu;
    public static String startupError;
    public static String syncing;
    public static String loginSaveFailed;
    public static String pressGotoGame;
    public static String networkAccess;
    
    static {
        connecting = "Connecting...";
        sending = "Sending...";
        responsePrefix = "Response: ";
        downloading = "Downloading";
        redirecting = "Redirecting";
        click = "Click";
        gotoGame = "Goto Game";
        exit = "Exit";
        continueLabel = "Continue";
        loading = "Loading";
        loadingGame = "Loading Game";
        error = "Error";
        start = "Start";
        login = "Login";
        community = "Community";
        help = "Help";
        info = "Info";
        gameMenu = "Game Menu";
        startupError = "Application cannot start because an exception was thrown.  ";
        syncing = "Syncing with server.  Please wait.";
        loginSaveFailed = "Failed to save login information.";
        pressGotoGame = "Please press Goto Game to continue.";
        networkAccess = "Please allow network access.";
        // Declared outside the try so the finally block can close it; it stays null when the
        // resource is missing, and closeQuietly does nothing for null.
        InputStream resourceAsStream = null;
        try {
            // Localized strings override the defaults when the resource is present
            if ((resourceAsStream = Class.forName("BrowserStrings").getResourceAsStream("/hovr/hovr.dat")) != null) {
                // The resource must be a series of strings in DataInputStream.readUTF format, each
                // with a two-byte length prefix, stored in exactly the order of these reads;
                // moving any read would shift every later string into the wrong field.
                final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
                connecting = dataInputStream.readUTF();
                sending = dataInputStream.readUTF();
                responsePrefix = dataInputStream.readUTF();
                downloading = dataInputStream.readUTF();
                redirecting = dataInputStream.readUTF();
                click = dataInputStream.readUTF();
                gotoGame = dataInputStream.readUTF();
                exit = dataInputStream.readUTF();
                continueLabel = dataInputStream.readUTF();
                loading = dataInputStream.readUTF();
                loadingGame = dataInputStream.readUTF();
                error = dataInputStream.readUTF();
                start = dataInputStream.readUTF();
                login = dataInputStream.readUTF();
                community = dataInputStream.readUTF();
                help = dataInputStream.readUTF();
                info = dataInputStream.readUTF();
                gameMenu = dataInputStream.readUTF();
                startupError = dataInputStream.readUTF();
                syncing = dataInputStream.readUTF();
                // This entry is read and discarded, so the resource holds 24 strings for the 23
                // fields; removing this read would move each string from loginSaveFailed onward
                // into the field before its own.
                dataInputStream.readUTF();
                loginSaveFailed = dataInputStream.readUTF();
                pressGotoGame = dataInputStream.readUTF();
                networkAccess = dataInputStream.readUTF();
            }
        }
        catch (Exception ex) {
            // A short or malformed resource throws partway through, for example EOFException;
            // fields read before the failure keep their loaded values, the rest keep their
            // defaults, and the error is only printed.
            System.out.println(ex);
        }
        finally {
            // Runs on success and on failure; closing the underlying resource stream is enough,
            // and any exception from close is swallowed.
            Browser.closeQuietly(resourceAsStream);
        }
    }
}
