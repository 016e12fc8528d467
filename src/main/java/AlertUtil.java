/*
 * Shows a modal alert whose title and body come from the Strings2 table; the body text is looked
 * up once, when the class loads, and reused on every call.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

public final class AlertUtil
{
    private static String alertMessage = Strings2.getString(34);
    
    private AlertUtil() {
    }
    
    public static void showAlert(final Display display) {
        final Alert alert = new Alert(Strings2.getString(4));
        // The alert stays up until the user dismisses it.
        alert.setTimeout(Alert.FOREVER);
        alert.setString(AlertUtil.alertMessage);
        display.setCurrent(alert);
    }
}
