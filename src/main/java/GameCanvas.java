/*
 * Runs a single-player blackjack table on a Canvas. Key events set flags in keyStates under the
 * canvas lock. The loop thread started by init() reads those flags in handleInput() every 50 ms
 * and, depending on the state (betting, playing, game over, menu, scores), calls deal, hit, stand
 * or doubleDown, then asks for a repaint. Bank, bet, stake and both hands are shared between that
 * thread and paint(), which draws either the menu or score screen or the table from them. init()
 * must run first so that cards, menu and bet exist, and onSelect() acts on a chosen menu index.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The blackjack table. A thread started by init() handles the keys of the current state and
 * repaints a few times a second; release() stops it.
 */
final public class GameCanvas extends Canvas implements Runnable
{
   // keyStates indices: OptionMenu reads 4 up, 5 down and 6 fire.
   private static final int KEY_LEFT_STATE = 0;
   private static final int KEY_RIGHT_STATE = 1;
   private static final int KEY_MENU_STATE = 2;
   private static final int KEY_UP_STATE = 4;
   private static final int KEY_DOWN_STATE = 5;
   private static final int KEY_FIRE_STATE = 6;

   /**
    * handleInput() and paint() both branch on these states; MENU and SCORES sit over the table,
    * and resumeState remembers the table state to return to.
    */
   static final int STATE_BETTING = 0;
   static final int STATE_PLAYING = 1;
   static final int STATE_GAME_OVER = 2;
   static final int STATE_MENU = 3;
   static final int STATE_SCORES = 4;

   /**
    * newGame() fills the bank from START_BANK, BoundedValue receives MAX_BET as its last argument,
    * and each left or right press moves the bet by BET_STEP.
    */
   private static final int START_BANK = 1000;
   private static final int MAX_BET = 100;
   private static final int BET_STEP = 10;

   /**
    * keyPressed sets these flags and keyReleased clears them, and every handleInput() pass also
    * clears all of them, so each press is acted on at most once.
    */
   public boolean[] keyStates = new boolean[7];

   private XingBlackjackMIDlet midlet;
   private Display display;
   /**
    * run() loops while this is true; after release() clears it, the thread stops at its next loop
    * test.
    */
   private boolean running;

   private TileSheet cards;
   private OptionMenu menu;
   private ScoreLoader scores;
   /**
    * Table state restored when menu entry 1 is chosen.
    */
   private int resumeState;

   /**
    * Seeded by tests to make hands repeatable.
    */
   Random random = new Random();
   /**
    * deal() refills and shuffles this for every hand; nextCard indexes the next card to hand out.
    */
   private final int[] deck = new int[52];
   private int nextCard;

   // Cards are 0..51: column (id % 13) is A..K, row (id / 13) the suit.
   final int[] playerCards = new int[12];
   int playerCount;
   final int[] dealerCards = new int[12];
   int dealerCount;

   int state = STATE_BETTING;
   int bank;
   BoundedValue bet;
   /**
    * Amount at risk on the hand in play: copied from bet at deal and doubled by doubleDown(), so
    * it can differ from bet.value.
    */
   int stake;
   private String message;

   public GameCanvas (XingBlackjackMIDlet mid, Display disp)
   {
      midlet = mid;
      display = disp;
   }

   /**
    * Sets up cards and menu and calls newGame() before starting the loop thread, so the first pass
    * and paint find cards, menu and bet in place.
    */
   public final void init()
   {
      cards = new TileSheet();
      cards.screen = this;
      cards.image = XingBlackjackMIDlet.loadImage ("cards");
      if (cards.image != null)
      {
         // A 13 by 4 sheet gives one tile per card, matching the column and row the card ids
         // encode.
         cards.setColumns (13);
         cards.setRows (4);
      }
      else
      {
         // without the art, cards are drawn as plain boxes of this size
         cards.cellWidth = 20;
         cards.cellHeight = 28;
      }

      // The position of each entry is the index onSelect() switches on: 1 resumes, 2 restarts, 3
      // shows scores, 4 shows an alert, 5 opens score upload, 6 exits; entry 0 has no case.
      String[] items = new String[] {
         UiStrings.getString (22), UiStrings.getString (0), UiStrings.getString (1),
         UiStrings.getString (2), UiStrings.getString (4), UiStrings.getString (35),
         UiStrings.getString (6) };
      Font font = Font.getFont (Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      menu = new OptionMenu (items, items.length, new Rect (0, 0, getWidth(), getHeight()), font);
      newGame();

      // Set before the thread starts so its first loop test passes.
      running = true;
      new Thread (this).start();
   }

   public final void release()
   {
      running = false;
   }

   public final void run()
   {
      while (running)
      {
         // Uses the same lock as keyPressed and keyReleased, so flags cannot change partway
         // through a pass; repaint and sleep run outside the lock.
         synchronized (this)
         {
            handleInput();
         }
         repaint();
         try
         {
            // 50 ms gives about twenty input passes a second.
            Thread.sleep (50);
         }
         catch (InterruptedException ie)
         {
         }
      }
   }

   private void newGame()
   {
      bank = START_BANK;
      // bet.value starts at 0, so deal() refuses to deal until the bet is raised.
      bet = new BoundedValue (0, 0, 0, 0, 0, 0, 0, 0, 0, 0, MAX_BET);
      playerCount = 0;
      dealerCount = 0;
      message = UiStrings.getString (13);
      state = STATE_BETTING;
   }

   /**
    * Each flag is handled at most once; what the current state does not use is dropped.
    */
   private void handleInput()
   {
      // The menu key works from any table state and remembers that state; while the menu or scores
      // are shown, those screens handle input instead.
      if (keyStates[KEY_MENU_STATE] && state != STATE_MENU && state != STATE_SCORES)
      {
         resumeState = state;
         menu.resetSelection();
         state = STATE_MENU;
      }
      else if (state == STATE_MENU)
      {
         menu.handleInput (this);
      }
      else if (state == STATE_SCORES)
      {
         // Any flagged key at all leaves the score screen for the menu.
         for (int i = 0; i < keyStates.length; i++)
            if (keyStates[i])
               state = STATE_MENU;
      }
      else if (state == STATE_GAME_OVER)
      {
         // Fire after game over restarts with a full bank.
         if (keyStates[KEY_FIRE_STATE])
            newGame();
      }
      else if (state == STATE_BETTING)
      {
         // Left, right and fire are all read in the same pass, so a bet change is applied before
         // fire deals with it.
         if (keyStates[KEY_LEFT_STATE])
            bet.setValue (bet.value - BET_STEP);
         if (keyStates[KEY_RIGHT_STATE])
            bet.setValue (bet.value + BET_STEP);
         if (keyStates[KEY_FIRE_STATE])
            deal();
      }
      else if (state == STATE_PLAYING)
      {
         // Only one action is taken per pass: fire (hit) wins over down (stand), which wins over
         // up (double).
         if (keyStates[KEY_FIRE_STATE])
            hit();
         else if (keyStates[KEY_DOWN_STATE])
            stand();
         else if (keyStates[KEY_UP_STATE])
            doubleDown();
      }
      // Flags pressed during this pass but unused by the current state are dropped here too.
      for (int i = 0; i < keyStates.length; i++)
         keyStates[i] = false;
   }

   /**
    * Index 0 and unknown indexes do nothing. Scores builds a new ScoreLoader each time and
    * switches to STATE_SCORES, which paint() draws through it.
    */
   public final void onSelect (int index)
   {
      switch (index)
      {
         case 1:
            state = resumeState;
            break;
         case 2:
            newGame();
            break;
         case 3:
            scores = new ScoreLoader (getWidth() - 20, getHeight() - 20, midlet, this);
            scores.start();
            state = STATE_SCORES;
            break;
         case 4:
            AlertHelper.showAlert (display);
            break;
         case 5:
            display.setCurrent (new ScoreUploadMenu (midlet, bank, this));
            break;
         case 6:
            midlet.exitGame();
            break;
      }
   }

   private void deal()
   {
      // On a zero bet, or a bet above the bank, only a message is set and the state stays at
      // betting.
      if (bet.value == 0)
      {
         message = "Place a bet first";
         return;
      }
      if (bet.value > bank)
      {
         message = "Bet is above your " + UiStrings.getString (33);
         return;
      }
      // a fresh Fisher-Yates shuffle for every hand
      for (int i = 0; i < deck.length; i++)
         deck[i] = i;
      for (int i = deck.length - 1; i > 0; i--)
      {
         // nextInt(i + 1) picks from 0 to i inclusive, so a card may stay in place; at i = 51 any
         // of the 52 positions can be chosen.
         int j = random.nextInt (i + 1);
         int card = deck[i];
         deck[i] = deck[j];
         deck[j] = card;
      }
      nextCard = 0;
      playerCount = 0;
      dealerCount = 0;
      // Cards go to player, dealer, player, dealer from the top, which leaves nextCard at 4.
      playerCards[playerCount++] = deck[nextCard++];
      dealerCards[dealerCount++] = deck[nextCard++];
      playerCards[playerCount++] = deck[nextCard++];
      dealerCards[dealerCount++] = deck[nextCard++];
      // Fixing the stake here keeps later changes to bet from touching the hand in play.
      stake = bet.value;
      message = null;
      state = STATE_PLAYING;
   }

   private void hit()
   {
      // Going over 21 settles the hand at once as a loss; 21 or under keeps it in play.
      playerCards[playerCount++] = deck[nextCard++];
      if (total (playerCards, playerCount) > 21)
         finish (-1, "Bust");
   }

   /**
    * Allowed on the first two cards only: the stake doubles and exactly one card is taken.
    */
   private void doubleDown()
   {
      // After any hit the player has more than two cards, so a double is refused.
      if (playerCount != 2)
         return;
      // The stake doubles before the card is drawn, so a bust loses the doubled amount; without a
      // bust, stand() settles the hand.
      stake *= 2;
      hit();
      if (state == STATE_PLAYING)
         stand();
   }

   private void stand()
   {
      // The dealer draws until the total reaches 17, counting an ace as 11 where it fits: ace plus
      // six is 17 and stands.
      while (total (dealerCards, dealerCount) < 17)
         dealerCards[dealerCount++] = deck[nextCard++];
      int player = total (playerCards, playerCount);
      int dealer = total (dealerCards, dealerCount);
      // A dealer bust is a player win whatever the player's total; a player bust never gets here
      // because hit() has already settled it.
      if (dealer > 21 || player > dealer)
         finish (1, UiStrings.getString (11));
      else if (player < dealer)
         finish (-1, "Dealer wins");
      else
         finish (0, "Push");
   }

   private void finish (int result, String text)
   {
      // result is 1, 0 or -1, so the bank moves by the whole stake or not at all: a lost stake of
      // 40 takes 1000 to 960 and shows -40. The game ends once the bank reaches 0 or less.
      bank += result * stake;
      message = text + "  " + UiStrings.getString (32) + ": " + (result * stake);
      state = bank <= 0 ? STATE_GAME_OVER : STATE_BETTING;
   }

   /**
    * 10, J, Q and K count 10; an ace counts 11, or 1 where 11 would go over 21.
    */
   static int total (int[] hand, int count)
   {
      int sum = 0;
      int aces = 0;
      for (int i = 0; i < count; i++)
      {
         // Rank 0 is an ace, 1 to 8 count 2 to 9, and 9 to 12 count 10.
         int rank = hand[i] % 13;
         if (rank == 0)
         {
            aces++;
            sum += 11;
         }
         else
            sum += rank >= 9 ? 10 : rank + 1;
      }
      // Every ace starts at 11 and drops to 1 only while the sum is over 21: ace, ace, nine is 31
      // and becomes 21 after one drop.
      while (sum > 21 && aces > 0)
      {
         sum -= 10;
         aces--;
      }
      return sum;
   }

   protected final synchronized void keyPressed (int keyCode)
   {
      // Star is checked before game actions, so it always opens the menu, whatever action the
      // device gives it.
      if (keyCode == KEY_STAR)
      {
         keyStates[KEY_MENU_STATE] = true;
         return;
      }
      int index = keyIndex (keyCode);
      if (index >= 0)
         keyStates[index] = true;
   }

   protected final synchronized void keyReleased (int keyCode)
   {
      int index = keyCode == KEY_STAR ? KEY_MENU_STATE : keyIndex (keyCode);
      if (index >= 0)
         keyStates[index] = false;
   }

   private int keyIndex (int keyCode)
   {
      // Keys with no game action, or with one not listed, give -1 and are ignored by both key
      // handlers.
      switch (getGameAction (keyCode))
      {
         case LEFT:
            return KEY_LEFT_STATE;
         case RIGHT:
            return KEY_RIGHT_STATE;
         case UP:
            return KEY_UP_STATE;
         case DOWN:
            return KEY_DOWN_STATE;
         case FIRE:
            return KEY_FIRE_STATE;
      }
      return -1;
   }

   protected final void paint (Graphics g)
   {
      int width = getWidth();
      int height = getHeight();
      g.setClip (0, 0, width, height);
      if (state == STATE_MENU || state == STATE_SCORES)
      {
         g.setColor (0x000000);
         g.fillRect (0, 0, width, height);
         if (state == STATE_MENU)
            menu.paint (g);
         else
            scores.draw (g);
         return;
      }

      g.setColor (0x006000);
      g.fillRect (0, 0, width, height);
      Font font = Font.getFont (Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      g.setFont (font);
      int line = font.getHeight() + 2;
      int cardHeight = cards.cellHeight;
      // During play the dealer's total shows as ? and the second card is face down; in every other
      // state both are shown.
      boolean reveal = state != STATE_PLAYING;

      g.setColor (0xffffff);
      g.drawString ("Dealer: " + (reveal ? "" + total (dealerCards, dealerCount) : "?"),
                    5, 5, Graphics.TOP | Graphics.LEFT);
      drawHand (g, dealerCards, dealerCount, 5 + line, !reveal);

      // Rows step down by the text line plus the card height: with a line of 14 and cards 28 high,
      // dealer cards sit at 19, the player label at 61, player cards at 75 and the bet at 117.
      int playerY = 5 + 2 * line + cardHeight;
      g.setColor (0xffffff);
      g.drawString ("Player: " + total (playerCards, playerCount), 5, playerY,
                    Graphics.TOP | Graphics.LEFT);
      drawHand (g, playerCards, playerCount, playerY + line, false);

      int y = playerY + 2 * line + cardHeight;
      g.setColor (0xffffff);
      // During play the stake, which may be doubled, is shown; otherwise the bet being chosen.
      g.drawString ("Bet: " + (state == STATE_PLAYING ? stake : bet.value), 5, y,
                    Graphics.TOP | Graphics.LEFT);
      g.drawString (UiStrings.getString (33) + ": " + bank, 5, y + line, Graphics.TOP | Graphics.LEFT);
      // After game over the fixed text replaces any hand message.
      String text = state == STATE_GAME_OVER ? UiStrings.getString (10) : message;
      if (text != null)
         g.drawString (text, 5, y + 2 * line, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * The dealer's second card stays face down while the hand is played.
    */
   private void drawHand (Graphics g, int[] hand, int count, int y, boolean hideSecond)
   {
      int cardWidth = cards.cellWidth;
      int cardHeight = cards.cellHeight;
      for (int i = 0; i < count; i++)
      {
         // Each card steps right by its width plus 2 pixels, so with 20-pixel boxes the fourth
         // card starts at x = 71.
         int x = 5 + i * (cardWidth + 2);
         boolean faceDown = hideSecond && i == 1;
         // Without the sheet, every face-up card is a plain white box with no rank shown.
         if (faceDown || cards.image == null)
         {
            g.setColor (faceDown ? 0x000080 : 0xffffff);
            g.fillRect (x, y, cardWidth, cardHeight);
            g.setColor (0x000000);
            g.drawRect (x, y, cardWidth - 1, cardHeight - 1);
         }
         else
         {
            cards.setPosition (x, y);
            // The column is the rank and the row is the suit, taken from the card id.
            cards.setColumn (hand[i] % 13);
            cards.setRow (hand[i] / 13);
            cards.drawTile (g);
         }
      }
   }
}
