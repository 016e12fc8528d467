/*
 * Plays blackjack hands through GameCanvas key presses and checks the bank, the hand and the state
 * after each. openGame brings up the portal with a stored account, starts the game and keeps its
 * canvas. deal then replaces the game's Random with a seeded one, so each seed replays the same
 * cards. points and expectedPayout recompute the rules from the dealt card arrays, and the tests
 * compare the game's bank with that result.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** Plays the game that XingBlackjackMIDlet shows past the portal, by its keys. */
public class GameCanvasTest {
    private GameCanvas game;

    @Before
    public void openGame() throws Exception {
        Phone.start("XingBlackjackMIDlet", "sub_id: 1000", "hash: h", "username: bob", "AdCaching: true");
        Phone.startPage();
        Phone.fire("Start Game");
        game = Phone.screen(GameCanvas.class);
    }

    private void key(int gameAction) {
        // Phone.key blocks until the game thread has cleared every key state, so the assertions
        // that follow see the key already handled.
        Phone.key(game, game.getKeyCode(gameAction));
    }

    private void deal(long seed) {
        game.random = new Random(seed);
        key(Canvas.FIRE);
        assertEquals(GameCanvas.STATE_PLAYING, game.state);
    }

    /** The rules' own count: every ace 1, one ace 11 where that stays within 21. */
    private static int points(int[] cards, int count) {
        int sum = 0;
        boolean ace = false;
        for (int i = 0; i < count; i++) {
            // Cards are 0-based and ranks above 10 count 10. Example: cards 0 and 12 are an ace
            // and a king, summing 11, and counting the one ace as 11 makes 21.
            int rank = cards[i] % 13 + 1;
            sum += Math.min(rank, 10);
            ace |= rank == 1;
        }
        return ace && sum + 10 <= 21 ? sum + 10 : sum;
    }

    /**
     * A player bust loses even if the dealer also busts; equal totals give 0.
     */
    private int expectedPayout(int stake) {
        int player = points(game.playerCards, game.playerCount);
        int dealer = points(game.dealerCards, game.dealerCount);
        if (player > 21) {
            return -stake;
        }
        if (dealer > 21 || player > dealer) {
            return stake;
        }
        return player < dealer ? -stake : 0;
    }

    @Test
    public void standingSettlesWinsLossesAndPushesWithTheDealerStoppingAt17() {
        boolean won = false, lost = false, pushed = false;
        // Tries seeds from 0 upward until a win, a loss and a push have each happened at least
        // once.
        for (long seed = 0; !(won && lost && pushed); seed++) {
            int bank = game.bank;
            deal(seed);
            // DOWN stands, which lets the dealer draw and settles the hand at the default stake of
            // 100.
            key(Canvas.DOWN);
            int payout = expectedPayout(100);
            assertEquals("seed " + seed, bank + payout, game.bank);
            int dealer = points(game.dealerCards, game.dealerCount);
            assertTrue(dealer >= 17);
            // The dealer must have been below 17 before its last card, so it never drew while
            // already at 17 or more.
            if (game.dealerCount > 2) {
                assertTrue(points(game.dealerCards, game.dealerCount - 1) < 17);
            }
            won |= payout > 0;
            lost |= payout < 0;
            pushed |= payout == 0;
        }
    }

    @Test
    public void aBustEndsTheHandAtOnce() {
        deal(1);
        while (game.state == GameCanvas.STATE_PLAYING) {
            key(Canvas.FIRE);
        }
        assertTrue(points(game.playerCards, game.playerCount) > 21);
        // Two dealer cards show the dealer did not draw after the player busted; 900 is the
        // starting 1000 less the 100 stake.
        assertEquals(2, game.dealerCount);
        assertEquals(900, game.bank);
    }

    @Test
    public void doubleTakesOneCardForTwiceTheStakeAndIsRefusedAfterAHit() {
        deal(3);
        // UP doubles: exactly one more card, the hand settles at a stake of 200, and the state
        // returns to betting.
        key(Canvas.UP);
        assertEquals(3, game.playerCount);
        assertEquals(GameCanvas.STATE_BETTING, game.state);
        assertEquals(1000 + expectedPayout(200), game.bank);

        for (long seed = 4; ; seed++) {
            deal(seed);
            // Hits once; seeds whose first hit busts are skipped, and on the first hand still in
            // play, UP must change nothing.
            key(Canvas.FIRE);
            if (game.state == GameCanvas.STATE_PLAYING) {
                key(Canvas.UP);
                assertEquals(3, game.playerCount);
                assertEquals(GameCanvas.STATE_PLAYING, game.state);
                return;
            }
        }
    }

    private void loseHand() {
        deal(7);
        while (game.state == GameCanvas.STATE_PLAYING) {
            key(Canvas.FIRE);
        }
    }

    @Test
    public void betsOfZeroOrAboveTheBankAreNotDealtAndBankruptcyEndsTheGame() {
        // Ten LEFT presses take the bet from 100 to 0, and a zero bet is not dealt.
        for (int i = 0; i < 10; i++) {
            key(Canvas.LEFT);
        }
        assertEquals(0, game.bet.value);
        key(Canvas.FIRE);
        assertEquals(GameCanvas.STATE_BETTING, game.state);

        for (int i = 0; i < 10; i++) {
            key(Canvas.RIGHT);
        }
        // Nine lost hands at 100 leave 1000 - 900 = 100; five LEFT presses then make the bet 50,
        // so the next loss leaves 50.
        for (int i = 0; i < 9; i++) {
            loseHand();
        }
        for (int i = 0; i < 5; i++) {
            key(Canvas.LEFT);
        }
        loseHand();
        assertEquals(50, game.bank);
        for (int i = 0; i < 5; i++) {
            key(Canvas.RIGHT);
        }
        // A bet of 100 against a bank of 50 is refused, leaving the state and the bank as they
        // were.
        key(Canvas.FIRE);
        assertEquals(GameCanvas.STATE_BETTING, game.state);
        assertEquals(50, game.bank);

        for (int i = 0; i < 5; i++) {
            key(Canvas.LEFT);
        }
        loseHand();
        assertEquals(0, game.bank);
        assertEquals(GameCanvas.STATE_GAME_OVER, game.state);
        // FIRE on the game-over screen restarts with a bank of 1000 and a bet of 100.
        key(Canvas.FIRE);
        assertEquals(GameCanvas.STATE_BETTING, game.state);
        assertEquals(1000, game.bank);
        assertEquals(100, game.bet.value);
    }

    @Test
    public void starOpensTheMenuWhoseResumeAndHowToPlayWork() {
        deal(5);
        int cards = game.playerCount;
        int first = game.playerCards[0];
        // KEY_STAR is sent as a raw key code, not a game action; FIRE on the menu's first entry
        // then resumes the same hand.
        Phone.key(game, Canvas.KEY_STAR);
        assertEquals(GameCanvas.STATE_MENU, game.state);
        key(Canvas.FIRE);
        assertEquals(GameCanvas.STATE_PLAYING, game.state);
        assertEquals(cards, game.playerCount);
        assertEquals(first, game.playerCards[0]);

        Phone.menu(game, 3);
        assertEquals("How to play", Phone.screen(Alert.class).getTitle());
    }
}
