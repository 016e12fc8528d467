import java.io.DataInputStream;
import java.io.InputStream;

/**
 * These are UI strings with English defaults. If the resource exists, they are all replaced in the
 * fixed order read below.
 */
public class l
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
        l.connecting = "Connecting...";
        l.sending = "Sending...";
        l.responsePrefix = "Response: ";
        l.downloading = "Downloading";
        l.redirecting = "Redirecting";
        l.click = "Click";
        l.gotoGame = "Goto Game";
        l.exit = "Exit";
        l.continueLabel = "Continue";
        l.loading = "Loading";
        l.loadingGame = "Loading Game";
        l.error = "Error";
        l.start = "Start";
        l.login = "Login";
        l.community = "Community";
        l.help = "Help";
        l.info = "Info";
        l.gameMenu = "Game Menu";
        l.startupError = "Application cannot start because an exception was thrown.  ";
        l.syncing = "Syncing with server.  Please wait.";
        l.loginSaveFailed = "Failed to save login information.";
        l.pressGotoGame = "Please press Goto Game to continue.";
        l.networkAccess = "Please allow network access.";
        InputStream resourceAsStream = null;
        try {
            // Localized strings override the defaults when the resource is present
            if ((resourceAsStream = Class.forName("l").getResourceAsStream("/hovr/hovr.dat")) != null) {
                final DataInputStream dataInputStream;
                l.connecting = (dataInputStream = new DataInputStream(resourceAsStream)).readUTF();
                l.sending = dataInputStream.readUTF();
                l.responsePrefix = dataInputStream.readUTF();
                l.downloading = dataInputStream.readUTF();
                l.redirecting = dataInputStream.readUTF();
                l.click = dataInputStream.readUTF();
                l.gotoGame = dataInputStream.readUTF();
                l.exit = dataInputStream.readUTF();
                l.continueLabel = dataInputStream.readUTF();
                l.loading = dataInputStream.readUTF();
                l.loadingGame = dataInputStream.readUTF();
                l.error = dataInputStream.readUTF();
                l.start = dataInputStream.readUTF();
                l.login = dataInputStream.readUTF();
                l.community = dataInputStream.readUTF();
                l.help = dataInputStream.readUTF();
                l.info = dataInputStream.readUTF();
                l.gameMenu = dataInputStream.readUTF();
                l.startupError = dataInputStream.readUTF();
                l.syncing = dataInputStream.readUTF();
                // This entry in the resource is read and skipped. Entries are positional, so it
                // has to be consumed to keep the rest aligned.
                dataInputStream.readUTF();
                l.loginSaveFailed = dataInputStream.readUTF();
                l.pressGotoGame = dataInputStream.readUTF();
                l.networkAccess = dataInputStream.readUTF();
            }
        }
        catch (Exception ex) {
            // If the resource is truncated, the strings read so far keep their new values and the
            // rest keep their defaults.
            System.out.println(ex);
        }
        finally {
            Browser.closeQuietly(resourceAsStream);
        }
    }
}
