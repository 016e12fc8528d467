/**
 * Used to embed various "show"/"hide" hooks into the application.
 */
public interface Lifecycle
{

	/**
	 * Method called when the displayable has been made visible.
	 */
	public void onShow();

	/**
	 * Method called when the displayable is about to hide.
	 */
	public void onHide();

}
