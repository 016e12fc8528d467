import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

/**
 * Utility class that shows an alert.
 */
final public class AlertHelper
{
	/**
	 * Descriptive string of the alert shown.
	 */
	private static String message = UiStrings.getString (34);


	/**
	 * Prevents the creation of this class.
	 */
	private AlertHelper()
	{
	}

	/**
	 * Displays an alert that stays until dismissed.
	 * @param disp the current display object (used to set the current displayable).
	 */
	public static void showAlert (Display disp)
	{
		// The message text is fetched once when the class loads, while the title is fetched on
		// every call.
		Alert alert = new Alert (UiStrings.getString (4));
	
		// set display timeout
		alert.setTimeout (Alert.FOREVER);
		alert.setString (message);
		disp.setCurrent (alert);
	}

}
