/**
 * Holds one fixed table of English game texts: menu entries, status and prompt messages, control
 * names and a long help text for a card game. getString returns the entry at the given position in
 * that single row, so ids must run from 0 to the last entry; any other value throws
 * ArrayIndexOutOfBoundsException.
 */
public final class UiStrings {
	private static final String[][] strings = {
		{
			"Resume", "New game", "High scores", "Game controls",
			"How to play", "Credits", "Quit", "Loading, please wait...",
			"Presents", "Level", "Game Over", "You Win", "Level Completed",
			"Press Fire to Start", "Controls", "Keys", "Actions", "Move up",
			"Move down", "Move left", "Move right", "Select or Fire", "Menu",
			"Pause", "Paused", "Enter your name", "OK", "Actions", "Score", "Sound On",
			"Sound Off", "Highscore", "Payout", "Bank",
			"Try to get your cards to add up to 21 without going over.  If you go over, you lose." +
			"  10, J, Q, and K are worth 10, Aces are worth either 1 or 11." +
			"  Dealer will try to do the same, at the end, the person with the highest hand without going over wins.\n\n" +
			"You can \"double\" your bet at the beginning, if you choose to do so, you have to take one card, and no more.\n\n" + 
			"You can upload you current score anytime by pressing * to go to the menu.  ",
			"Upload Score", "Pocket Arcade"
		}
	};
	
	public static String getString(final int id) {
		return strings[0][id];
	}
}
