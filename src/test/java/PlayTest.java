/*
 * Checks the rules of play by laying cards straight into SolitaireCanvas's static piles, moving
 * them with keys and reading back the piles, heldCount and score. The tests read a pile row's
 * flags as 0 empty, 1 face down and 3 face up. The keys used are 7 for the first column, 6 for one
 * column right, 1 for the stock, 3 for the foundations, 5 to take or drop, * to lift a face-up
 * run, # to send a card up and 0 to turn the stock over.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class PlayTest {

  // A card's code: suit 0-3 in bits 0x30 (bit 0x10 is the colour), rank 1-13 below.
  static byte card(int rank, int suit) {
    // card(1, 0) is 1 and card(13, 3) is 61; suits 0 and 2 share a colour, as do suits 1 and 3.
    return (byte) (suit * 16 + rank);
  }

  // Lays a column: face-down cards first, then face-up ones.
  static void column(int col, int faceDown, byte... faceUp) {
    byte[][] rows = SolitaireCanvas.tableau[col];
    for (int row = 0; row < 21; row++) {
      // column(1, 1, card(2, 0)) gives rows [1, 61] and [3, 2], then [0, 0] up to row 20, clearing
      // whatever the deal left there.
      rows[row][0] = (byte) (row < faceDown ? 1 : row < faceDown + faceUp.length ? 3 : 0);
      rows[row][1] = row < faceDown ? card(13, 3) : row < faceDown + faceUp.length ? faceUp[row - faceDown] : 0;
    }
  }

  static byte top(int col) {
    int row = 20;
    while (row > 0 && SolitaireCanvas.tableau[col][row][0] == 0) {
      row--;
    }
    return SolitaireCanvas.tableau[col][row][1];
  }

  // Moves the cursor to a column, through the 7 (first column) and 6 (right) keys.
  static void to(int col) throws Exception {
    Phone.press('7', 3);
    while (SolitaireCanvas.cursorColumn != col) {
      Phone.press('6', 3);
    }
  }

  // Takes (5) the top card of one column and puts it (5) on another.
  static void move(int from, int to) throws Exception {
    to(from);
    Phone.press('5', 3);
    to(to);
    Phone.press('5', 3);
  }

  @Test
  public void dealLaysSevenColumnsAndTheStock() throws Exception {
    Phone.run(Phone.home(), "PlayTest", "deal");
  }

  public static void deal() throws Exception {
    Phone.toMenu();
    Phone.newGame();
    Set<Byte> cards = new HashSet<Byte>();
    for (int col = 0; col < 7; col++) {
      for (int row = 0; row < 21; row++) {
        byte flags = SolitaireCanvas.tableau[col][row][0];
        // Column c holds c face-down cards under one face-up card, and together with the 24
        // face-down stock cards every one of the 52 codes appears.
        assertEquals(row < col ? 1 : row == col ? 3 : 0, flags);
        if (flags != 0) {
          cards.add(SolitaireCanvas.tableau[col][row][1]);
        }
      }
    }
    for (int i = 0; i < 24; i++) {
      assertEquals(1, SolitaireCanvas.stockPile[i][0]);
      cards.add(SolitaireCanvas.stockPile[i][1]);
    }
    for (int i = 0; i < 52; i++) {
      assertTrue(cards.contains(SolitaireCanvas.cardCodes[i]));
    }
    assertEquals(0, SolitaireCanvas.score);
    // Standard deals start at 0; after ending this one and choosing Vegas, the next deal starts at
    // -52.
    Phone.press(Phone.RIGHT_SOFT, 12);
    Phone.choose(6, 12);
    Phone.options(10);
    Phone.newGame();
    assertEquals(-52, SolitaireCanvas.score);
  }

  static int faceUpInStock() {
    int n = 0;
    for (int i = 0; i < 24; i++) {
      n += SolitaireCanvas.stockPile[i][0] == 3 ? 1 : 0;
    }
    return n;
  }

  @Test
  public void stockTurnsOneOrThreeAndTheWasteTopIsTaken() throws Exception {
    Phone.run(Phone.home(), "PlayTest", "stock");
  }

  // A * that lifts nothing, on an empty column or a face-down card, leaves no lift to follow.
  public static void stock() throws Exception {
    Phone.toMenu();
    Phone.newGame();
    column(0, 0, card(1, 0));
    column(1, 1, card(2, 0));
    column(2, 0, card(9, 1), card(8, 2));
    // # sends the ace up, so * finds column 0 empty, and the next 5 on column 2 takes one card,
    // not a run.
    to(0);
    Phone.press(Phone.POUND, 3);
    Phone.press(Phone.STAR, 3);
    to(2);
    Phone.press('5', 3);
    assertEquals(1, SolitaireCanvas.heldCount);
    Phone.press('5', 3);
    to(1);
    // # sends the 2 up, and * then meets the uncovered face-down card, which ends face up.
    Phone.press(Phone.POUND, 3);
    Phone.press(Phone.STAR, 3);
    assertEquals(3, SolitaireCanvas.tableau[1][0][0]);
    // 1 and 5 turn one card, the one at index 23, which 6 and 5 then take from the waste.
    Phone.press('1', 3);
    Phone.press('5', 3);
    assertEquals(1, faceUpInStock());
    byte turned = SolitaireCanvas.stockPile[23][1];
    Phone.press('6', 3);
    Phone.press('5', 3);
    assertEquals(1, SolitaireCanvas.heldCount);
    assertEquals(turned, SolitaireCanvas.heldCards[0]);
    assertEquals(0, faceUpInStock());
    // The two foundation cards scored 20, which places through scenes 14 and 18; with Draw
    // toggled, 5 right after the next deal turns three cards.
    Phone.press(Phone.RIGHT_SOFT, 12);
    Phone.choose(6, 14);
    Phone.press(Phone.RIGHT_SOFT, 18);
    Phone.press(Phone.RIGHT_SOFT, 12);
    Phone.options(11);
    Phone.newGame();
    Phone.press('5', 3);
    assertEquals(3, faceUpInStock());
  }

  @Test
  public void cardsMoveByTheRulesOfAColumn() throws Exception {
    Phone.run(Phone.home(), "PlayTest", "moves");
  }

  public static void moves() throws Exception {
    Phone.toMenu();
    Phone.newGame();
    column(0, 1, card(7, 1));
    column(1, 0, card(6, 0));
    column(2, 0);
    column(3, 0, card(13, 2));
    column(4, 0, card(5, 2));
    column(5, 0, card(8, 0));
    column(6, 0, card(10, 2));
    // The 6 of suit 0 goes on the 7 of suit 1 because it is one lower and of the other colour.
    move(1, 0);
    assertEquals(card(6, 0), top(0));
    // The 5 of suit 2 on the 6 of suit 0 is the same colour, so it stays held until 5 returns it
    // to column 4.
    move(4, 0);
    assertEquals(1, SolitaireCanvas.heldCount);
    assertEquals(card(6, 0), top(0));
    to(4);
    Phone.press('5', 3);
    assertEquals(card(5, 2), top(4));
    move(3, 1);
    assertEquals(card(13, 2), top(1));
    to(0);
    // * lifts the 7 and 6 together, and they drop as a run on the 8 of suit 0 with the 7 at row 1.
    Phone.press(Phone.STAR, 3);
    assertEquals(2, SolitaireCanvas.heldCount);
    to(5);
    Phone.press('5', 3);
    assertEquals(card(6, 0), top(5));
    assertEquals(card(7, 1), SolitaireCanvas.tableau[5][1][1]);
    to(0);
    // 5 on the face-down card left behind turns it over, which scores 5 in standard.
    Phone.press('5', 3);
    assertEquals(3, SolitaireCanvas.tableau[0][0][0]);
    assertEquals(5, SolitaireCanvas.score);
    Phone.press('1', 3);
    Phone.press('5', 3);
    // The turned card becomes the 9 of suit 1; moved from the waste (6, then 5) onto column 6's 10
    // of suit 2 (9, then 5), it adds 5 more.
    SolitaireCanvas.stockPile[23][1] = card(9, 1);
    Phone.press('6', 3);
    Phone.press('5', 3);
    Phone.press('9', 3);
    Phone.press('5', 3);
    assertEquals(card(9, 1), top(6));
    assertEquals(10, SolitaireCanvas.score);
  }

  @Test
  public void foundationsTakeAnAceThenTheSameSuitOneHigher() throws Exception {
    Phone.run(Phone.home(), "PlayTest", "foundations");
  }

  public static void foundations() throws Exception {
    Phone.toMenu();
    Phone.newGame();
    column(0, 0, card(1, 0));
    column(1, 0, card(2, 0));
    column(2, 0, card(3, 1));
    to(0);
    // An ace taken with 5 and dropped on the foundations with 3 and then 5 scores 10.
    Phone.press('5', 3);
    Phone.press('3', 3);
    Phone.press('5', 3);
    assertEquals(card(1, 0), SolitaireCanvas.foundations[0][0][1]);
    assertEquals(10, SolitaireCanvas.score);
    to(1);
    // # puts the 2 of suit 0 on the ace, emptying column 1, which brings the score to 20.
    Phone.press(Phone.POUND, 3);
    assertEquals(card(2, 0), SolitaireCanvas.foundations[0][1][1]);
    assertEquals(0, SolitaireCanvas.tableau[1][0][0]);
    assertEquals(20, SolitaireCanvas.score);
    to(2);
    // No foundation takes the 3 of suit 1: sidePanelMode turns to 1 until play returns, and both
    // the card and the score stay as they were.
    Phone.press(Phone.POUND);
    assertEquals(1, SolitaireCanvas.sidePanelMode);
    Phone.waitFor(3);
    assertEquals(card(3, 1), top(2));
    assertEquals(20, SolitaireCanvas.score);
    // Taking the 2 back from its foundation and laying it on the 3 of suit 1 brings the score from
    // 20 down to 5.
    Phone.press('3', 3);
    Phone.press('5', 3);
    to(2);
    Phone.press('5', 3);
    assertEquals(card(2, 0), top(2));
    assertEquals(5, SolitaireCanvas.score);
  }

  // Lays out all but the King of suit 3 on the foundations, and that King on the first column.
  static void oneCardToWin() {
    // Pile p holds rank row + 1 of suit p, so pile 3 lacks only its King.
    for (int pile = 0; pile < 4; pile++) {
      for (int row = 0; row < 13; row++) {
        SolitaireCanvas.foundations[pile][row][0] = (byte) (pile == 3 && row == 12 ? 0 : 3);
        SolitaireCanvas.foundations[pile][row][1] = (byte) (pile == 3 && row == 12 ? 0 : card(row + 1, pile));
      }
    }
    for (int col = 0; col < 7; col++) {
      column(col, 0);
    }
    column(0, 0, card(13, 3));
    for (int i = 0; i < 24; i++) {
      SolitaireCanvas.stockPile[i][0] = 0;
    }
  }

  @Test
  public void theLastCardWinsThenTheNameEntryInStandard() throws Exception {
    Phone.run(Phone.home(), "PlayTest", "winStandard");
  }

  public static void winStandard() throws Exception {
    Phone.toMenu();
    Phone.newGame();
    oneCardToWin();
    to(0);
    // # wins with the King (scene 15), and its 10 places through scenes 14 and 18 as
    // selectedHighScore 0, which is standard row 7.
    Phone.press(Phone.POUND, 15);
    Phone.press(Phone.RIGHT_SOFT, 14);
    Phone.press(Phone.RIGHT_SOFT, 18);
    assertEquals(0, SolitaireCanvas.selectedHighScore);
    assertEquals(10, SolitaireCanvas.highScoreValues[7]);
    // A win that does not place goes to the menu and leaves both tables as they were.
    Phone.press(Phone.RIGHT_SOFT, 12);
    Arrays.fill(SolitaireCanvas.highScoreValues, 7, 14, 9999);
    String tables = Arrays.toString(SolitaireCanvas.highScoreNames) + Arrays.toString(SolitaireCanvas.highScoreValues);
    Phone.newGame();
    oneCardToWin();
    to(0);
    Phone.press(Phone.POUND, 15);
    Phone.press(Phone.RIGHT_SOFT, 12);
    assertEquals(0, SolitaireCanvas.menuLevel);
    assertEquals(tables, Arrays.toString(SolitaireCanvas.highScoreNames)
        + Arrays.toString(SolitaireCanvas.highScoreValues));
  }

  @Test
  public void aVegasWinContinuesWithANewDealThatKeepsTheTotal() throws Exception {
    Phone.run(Phone.home(), "PlayTest", "winVegas");
  }

  public static void winVegas() throws Exception {
    Phone.toMenu();
    Phone.options(10);
    Phone.newGame();
    oneCardToWin();
    // The King's move brings the score to 105; after scenes 14 and 19, left soft deals anew and
    // charges 52 against that total.
    SolitaireCanvas.score = 100;
    to(0);
    Phone.press('5', 3);
    Phone.press('3', 3);
    Phone.press('5', 15);
    Phone.press(Phone.RIGHT_SOFT, 14);
    Phone.press(Phone.RIGHT_SOFT, 19);
    Phone.press(Phone.LEFT_SOFT, 3);
    assertEquals(105 - 52, SolitaireCanvas.score);
    assertEquals(0, faceUpInStock());
    assertEquals(0, SolitaireCanvas.foundations[0][0][0]);
  }

  // Each drop that breaks a rule flashes and leaves the card with the player.
  static void refused(int from, int to) throws Exception {
    move(from, to);
    assertEquals(1, SolitaireCanvas.heldCount);
    to(from);
    Phone.press('5', 3);
  }

  @Test
  public void columnsAndFoundationsRefuseWhatBreaksTheRules() throws Exception {
    Phone.run(Phone.home(), "PlayTest", "refusals");
  }

  public static void refusals() throws Exception {
    Phone.toMenu();
    Phone.newGame();
    column(0, 0, card(8, 0));
    column(1, 0, card(7, 2));
    column(2, 0, card(6, 1));
    column(3, 0, card(2, 1));
    column(4, 0, card(9, 1), card(8, 2));
    column(5, 0);
    column(6, 0, card(12, 1));
    // These drops are refused: the 7 of suit 2 on the 8 of suit 0 (same colour), the 6 of suit 1
    // on it (two lower), and a Queen on the empty column 5.
    refused(1, 0);
    refused(2, 0);
    refused(6, 5);
    to(3);
    // With no ace there, the 2 of suit 1 cannot start foundation 1.
    Phone.press('5', 3);
    Phone.press('3', 3);
    Phone.press('5', 3);
    assertEquals(1, SolitaireCanvas.heldCount);
    assertEquals(0, SolitaireCanvas.foundations[1][0][0]);
    to(3);
    Phone.press('5', 3);
    to(4);
    // The foundations also refuse a lifted run of two, and both cards stay held.
    Phone.press(Phone.STAR, 3);
    Phone.press('3', 3);
    Phone.press('5', 3);
    assertEquals(2, SolitaireCanvas.heldCount);
    assertEquals(0, SolitaireCanvas.foundations[1][0][0]);
  }

  @Test
  public void vegasScoresEachMoveItsOwnWay() throws Exception {
    Phone.run(Phone.home(), "PlayTest", "vegasScoring");
  }

  public static void vegasScoring() throws Exception {
    Phone.toMenu();
    Phone.options(10);
    Phone.newGame();
    column(0, 1, card(1, 0));
    column(1, 0, card(2, 1));
    column(2, 0, card(10, 0));
    // 5 right after the deal turns the stock; that card, set to the 9 of suit 1, goes on the 10 of
    // suit 0 and earns nothing in Vegas.
    Phone.press('5', 3);
    SolitaireCanvas.stockPile[23][1] = card(9, 1);
    Phone.press('6', 3);
    Phone.press('5', 3);
    to(2);
    Phone.press('5', 3);
    assertEquals(-52, SolitaireCanvas.score);
    to(0);
    // The ace on its foundation earns 5, but turning the card beneath it earns nothing.
    Phone.press(Phone.POUND, 3);
    assertEquals(-47, SolitaireCanvas.score);
    Phone.press('5', 3);
    assertEquals(3, SolitaireCanvas.tableau[0][0][0]);
    assertEquals(-47, SolitaireCanvas.score);
    // Moving the ace back down onto the 2 of suit 1 takes the 5 away again.
    Phone.press('3', 3);
    Phone.press('5', 3);
    to(1);
    Phone.press('5', 3);
    assertEquals(card(1, 0), top(1));
    assertEquals(-52, SolitaireCanvas.score);
  }

  static void emptyStockTurnedOver() throws Exception {
    for (int i = 0; i < 24; i++) {
      SolitaireCanvas.stockPile[i][0] = 3;
    }
    Phone.press('0', 3);
  }

  @Test
  public void anEmptyStockTurnsOverWithinTheRedealLimits() throws Exception {
    Phone.run(Phone.home(), "PlayTest", "redeals");
  }

  public static void redeals() throws Exception {
    Phone.toMenu();
    Phone.newGame();
    // In standard the stock turns over and one new card is turned, while the score falls from 10
    // to 0.
    SolitaireCanvas.score = 10;
    emptyStockTurnedOver();
    assertEquals(1, faceUpInStock());
    assertEquals(0, SolitaireCanvas.score);
    Phone.press(Phone.RIGHT_SOFT, 12);
    Phone.choose(6, 12);
    Phone.options(10);
    Phone.newGame();
    // Vegas with draw one does not turn over, so all 24 stay face up, and ending the game shows
    // scene 20.
    emptyStockTurnedOver();
    assertEquals(24, faceUpInStock());
    Phone.press(Phone.RIGHT_SOFT, 12);
    Phone.choose(6, 20);
    Phone.press(Phone.RIGHT_SOFT, 12);
    // The option toggles add up, so this is Vegas with draw three: two turn-overs each turn three
    // cards, and a third is refused.
    Phone.options(11);
    Phone.newGame();
    emptyStockTurnedOver();
    assertEquals(3, faceUpInStock());
    emptyStockTurnedOver();
    assertEquals(3, faceUpInStock());
    emptyStockTurnedOver();
    assertEquals(24, faceUpInStock());
  }
}
