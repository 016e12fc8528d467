/**
 * The account the portal keeps in its record stores.
 */
public final class Settings
{
    private Settings() {
    }

    /**
     * Returns {user, subId, hash}, or null while no account is stored.
     */
    public static String[] getLoginInfo() {
        final String user = BrowserCanvas.loadUserId();
        final String subId = BrowserCanvas.loadSubId();
        final String hash = BrowserCanvas.loadHash();
        if (user == null || subId == null || hash == null) {
            return null;
        }
        return new String[] { user, subId, hash };
    }
}
