/*
 * Checks, through Phone in fresh first-run JVMs, how a placing standard score takes its name from
 * the keypad and how the play timer counts. The name steps follow cGameMIDlet.handleNameKey, and
 * the timer steps follow updateTimer, which counts only gaps under a second between frames of
 * play. Each @Test only passes its method to Phone.run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NameAndTimerTest {

  @Test
  public void keypadWritesTheNameOfAPlacingScore() throws Exception {
    Phone.run(Phone.home(), "NameAndTimerTest", "nameFromKeypad");
  }

  public static void nameFromKeypad() throws Exception {
    Phone.toMenu();
    Phone.newGame();
    SolitaireCanvas.score = 30;
    Phone.press(Phone.RIGHT_SOFT, 12);
    Phone.choose(6, 14);
    Phone.press(Phone.RIGHT_SOFT, 18);
    // The first 2 gives A, since the last key differs, and the repeat gives B; after RIGHT, 8
    // gives T.
    Phone.press('2');
    assertEquals("ABC", SolitaireCanvas.highScoreNames[7]);
    Phone.press('2');
    Phone.press(Phone.RIGHT);
    Phone.press('8');
    assertEquals("BTC", SolitaireCanvas.highScoreNames[7]);
    // The three 8s go T, U, V and then wrap back to T.
    Phone.press('8');
    Phone.press('8');
    Phone.press('8');
    assertEquals("BTC", SolitaireCanvas.highScoreNames[7]);
    // UP changes the letter, so the next 8 starts over at T.
    Phone.press(Phone.UP);
    Phone.press('8');
    assertEquals("BTC", SolitaireCanvas.highScoreNames[7]);
    Phone.press(Phone.LEFT);
    // DOWN steps back through B, A, Z, Y, while UP steps forward, wrapping Z to A.
    Phone.press(Phone.DOWN);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.UP);
    assertEquals("ZTC", SolitaireCanvas.highScoreNames[7]);
    Phone.press(Phone.UP);
    assertEquals("ATC", SolitaireCanvas.highScoreNames[7]);
    // After the 8s, the first 2 writes A and the repeat writes B.
    Phone.press('2');
    Phone.press('2');
    Phone.press(Phone.RIGHT_SOFT, 12);
    Phone.choose(3, 12);
    Phone.choose(19, 17);
    assertEquals("BTC", SolitaireCanvas.highScoreNames[7]);
    assertEquals(30, SolitaireCanvas.highScoreValues[7]);
    assertEquals("BTC", new String(SolitaireCanvas.nameChars));
  }

  @Test
  public void timerCountsSecondsOfPlayFromTheFirstMove() throws Exception {
    Phone.run(Phone.home(), "NameAndTimerTest", "timer");
  }

  public static void timer() throws Exception {
    Phone.toMenu();
    // Row 12 turns the timer on, and it holds -1 until the first move.
    Phone.options(12);
    Phone.newGame();
    Thread.sleep(1500);
    assertEquals(-1, SolitaireCanvas.timerValue);
    long start = System.currentTimeMillis();
    Phone.press('5', 3);
    Phone.waitForTimer(2);
    // Time spent in the menu is not counted, and resuming adds only the time since.
    Phone.press(Phone.RIGHT_SOFT, 12);
    int played = SolitaireCanvas.timerValue;
    assertTrue("timer " + played, played <= (System.currentTimeMillis() - start) / 1000 + 1);
    Thread.sleep(3000);
    assertEquals(played, SolitaireCanvas.timerValue);
    long back = System.currentTimeMillis();
    Phone.press(Phone.RIGHT_SOFT, 3);
    assertTrue(SolitaireCanvas.timerValue <= played + (System.currentTimeMillis() - back) / 1000 + 1);
    Phone.waitForTimer(played + 1);
  }
}
