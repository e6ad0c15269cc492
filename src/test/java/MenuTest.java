/*
 * Walks the menus through Phone, each test in a fresh JVM whose empty record stores make a first
 * run with optionFlags 0x12. Each public static method gets to the main menu, presses keys and
 * checks menuLevel, menuSelection, the scene and the statics they change. The @Test methods only
 * pass that method to Phone.run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

  /**
   * Left soft goes up one menu, to scene 12 at the level given.
   */
  static void back(int level) throws Exception {
    Phone.press(Phone.LEFT_SOFT, 12);
    assertEquals(level, SolitaireCanvas.menuLevel);
  }

  @Test
  public void mainMenuRowsOpenWhatTheyName() throws Exception {
    Phone.run(Phone.home(), "MenuTest", "mainMenu");
  }

  public static void mainMenu() throws Exception {
    Phone.toMenu();
    // Rows 1 to 3 open levels 2, 3 and 4, row 4 opens scene 31, and row 0 deals.
    Phone.choose(1, 12);
    assertEquals(2, SolitaireCanvas.menuLevel);
    back(0);
    Phone.choose(2, 12);
    assertEquals(3, SolitaireCanvas.menuLevel);
    back(0);
    Phone.choose(3, 12);
    assertEquals(4, SolitaireCanvas.menuLevel);
    back(0);
    Phone.choose(4, 31);
    back(0);
    Phone.choose(0, 3);
    assertEquals(true, SolitaireCanvas.gameStarted);
  }

  @Test
  public void menuWrapsAroundAtBothEnds() throws Exception {
    Phone.run(Phone.home(), "MenuTest", "wrapAround");
  }

  public static void wrapAround() throws Exception {
    Phone.toMenu();
    // Up from row 0 wraps to row 4, and down wraps back.
    Phone.press(Phone.UP);
    assertEquals(4, SolitaireCanvas.menuSelection);
    Phone.press(Phone.DOWN);
    assertEquals(0, SolitaireCanvas.menuSelection);
    Phone.choose(1, 12);
    // In Options, rows 10 to 12, the 2 and 8 keys act as up and down and wrap too.
    Phone.press('2');
    assertEquals(12, SolitaireCanvas.menuSelection);
    Phone.press('8');
    assertEquals(10, SolitaireCanvas.menuSelection);
  }

  @Test
  public void optionsToggleAndVegasTurnsTheTimerOff() throws Exception {
    Phone.run(Phone.home(), "MenuTest", "options");
  }

  public static void options() throws Exception {
    Phone.toMenu();
    Phone.choose(1, 12);
    // Draw (11) flips bit 0x01 and Timer (12) flips 0x04.
    Phone.choose(11, 12);
    assertEquals(0x13, SolitaireCanvas.optionFlags);
    Phone.choose(11, 12);
    assertEquals(0x12, SolitaireCanvas.optionFlags);
    Phone.choose(12, 12);
    assertEquals(0x16, SolitaireCanvas.optionFlags);
    // Vegas (10) turns 0x16 into 0x18, clearing 0x02 and the timer's 0x04, which Timer then cannot
    // set.
    Phone.choose(10, 12);
    assertEquals(0x18, SolitaireCanvas.optionFlags);
    Phone.choose(12, 12);
    assertEquals(0x18, SolitaireCanvas.optionFlags);
    // Leaving Vegas sets 0x02 again and puts the timer back as it was: on here, and off after the
    // next three choices (0x12).
    Phone.choose(10, 12);
    assertEquals(0x16, SolitaireCanvas.optionFlags);
    Phone.choose(12, 12);
    Phone.choose(10, 12);
    Phone.choose(10, 12);
    assertEquals(0x12, SolitaireCanvas.optionFlags);
    back(0);
    assertEquals(0x12, SolitaireCanvas.optionFlags);
  }

  @Test
  public void helpScreensOpenAndAnyKeyReturns() throws Exception {
    Phone.run(Phone.home(), "MenuTest", "help");
  }

  public static void help() throws Exception {
    Phone.toMenu();
    Phone.choose(2, 12);
    // Row 14 opens scene 55, and appVersion is read from the canvas on display.
    Phone.choose(14, 55);
    SolitaireCanvas canvas = (SolitaireCanvas) MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    assertEquals("1.0.0", canvas.appVersion);
    // Each row pairs a help row with the scene it opens; the 5 at the start of each pass closes
    // the previous screen and goes back to level 3.
    int[][] rows = { { 15, 21, 1 }, { 16, 22, 1 }, { 17, 23, 1 }, { 18, 23, 0 } };
    for (int i = 0; i < rows.length; i++) {
      Phone.press('5', 12);
      assertEquals(3, SolitaireCanvas.menuLevel);
      Phone.choose(rows[i][0], rows[i][1]);
    }
    assertEquals(0, SolitaireCanvas.scoringMode);
    Phone.press(Phone.RIGHT_SOFT, 12);
    assertEquals(3, SolitaireCanvas.menuLevel);
  }

  @Test
  public void highScoreTablesOpenAndAnyKeyReturns() throws Exception {
    Phone.run(Phone.home(), "MenuTest", "highScores");
  }

  public static void highScores() throws Exception {
    Phone.toMenu();
    Phone.choose(3, 12);
    // Rows 19 and 20 open scene 17 at levels 10 and 11.
    Phone.choose(19, 17);
    assertEquals(10, SolitaireCanvas.menuLevel);
    Phone.press('5', 12);
    assertEquals(4, SolitaireCanvas.menuLevel);
    Phone.choose(20, 17);
    assertEquals(11, SolitaireCanvas.menuLevel);
    Phone.press(Phone.LEFT_SOFT, 12);
    assertEquals(4, SolitaireCanvas.menuLevel);
  }

  @Test
  public void pauseMenuResumesAndComesBackFromHelpAndHighScores() throws Exception {
    Phone.run(Phone.home(), "MenuTest", "pauseMenu");
  }

  public static void pauseMenu() throws Exception {
    Phone.toMenu();
    Phone.newGame();
    String table = Phone.table();
    // Centre in play opens the pause menu on row 5, the row that resumes the same table.
    Phone.press(Phone.CENTRE, 12);
    assertEquals(1, SolitaireCanvas.menuLevel);
    assertEquals(5, SolitaireCanvas.menuSelection);
    // Help and High Scores opened from here return to level 1.
    Phone.choose(7, 12);
    assertEquals(3, SolitaireCanvas.menuLevel);
    back(1);
    Phone.choose(8, 12);
    Phone.choose(19, 17);
    Phone.press('5', 12);
    back(1);
    Phone.press(Phone.CENTRE, 3);
    Phone.press(Phone.RIGHT_SOFT, 12);
    Phone.choose(5, 3);
    assertEquals(table, Phone.table());
    Phone.press(Phone.CENTRE, 12);
    // Row 6 ends the game, so centre on the main menu has nothing to resume.
    Phone.choose(6, 12);
    assertEquals(0, SolitaireCanvas.menuLevel);
    Phone.press(Phone.CENTRE, 12);
    assertEquals(0, SolitaireCanvas.menuLevel);
  }

  @Test
  public void resumeNeedsTheSavedGamesOptions() throws Exception {
    Phone.run(Phone.home(), "MenuTest", "resumeNeedsSameOptions");
  }

  public static void resumeNeedsSameOptions() throws Exception {
    Phone.toMenu();
    Phone.newGame();
    Phone.press(Phone.RIGHT_SOFT, 12);
    // Resume compares optionFlags with storedFlags[0]: a differing 0x04 keeps right soft in the
    // menu, but a differing 0x20 alone still resumes.
    cGameMIDlet.storedFlags[0] ^= 4;
    Phone.press(Phone.RIGHT_SOFT, 12);
    cGameMIDlet.storedFlags[0] ^= 4 | 0x20;
    Phone.press(Phone.RIGHT_SOFT, 3);
  }

  @Test
  public void vegasEndGameShowsTheLoseScreenForALoss() throws Exception {
    Phone.run(Phone.home(), "MenuTest", "vegasLoss");
  }

  public static void vegasLoss() throws Exception {
    Phone.toMenu();
    Phone.options(10);
    Phone.newGame();
    Phone.press(Phone.RIGHT_SOFT, 12);
    // A Vegas deal starts at -52, and ending it with nothing won shows scene 20.
    Phone.choose(6, 20);
    assertEquals(-52, SolitaireCanvas.score);
    Phone.press(Phone.RIGHT_SOFT, 12);
    assertEquals(0, SolitaireCanvas.menuLevel);
  }

  @Test
  public void dealAgainReturnsOrDealsAnew() throws Exception {
    Phone.run(Phone.home(), "MenuTest", "dealAgain");
  }

  public static void dealAgain() throws Exception {
    Phone.toMenu();
    Phone.newGame();
    String table = Phone.table();
    // Scene 28 asks whether to deal again: left soft keeps the table and right soft deals a new
    // one.
    Phone.press(Phone.LEFT_SOFT, 28);
    Phone.press(Phone.LEFT_SOFT, 3);
    assertEquals(table, Phone.table());
    Phone.press(Phone.LEFT_SOFT, 28);
    Phone.press(Phone.RIGHT_SOFT, 3);
    assertNotEquals(table, Phone.table());
    // A placing 30 passes scenes 14 and 18 and lands in row 7, the top standard row, and the new
    // deal then restarts the score at 0.
    SolitaireCanvas.score = 30;
    Phone.press(Phone.LEFT_SOFT, 28);
    Phone.press(Phone.RIGHT_SOFT, 14);
    Phone.press(Phone.RIGHT_SOFT, 18);
    Phone.press(Phone.RIGHT_SOFT, 3);
    assertEquals(30, SolitaireCanvas.highScoreValues[7]);
    assertEquals(0, SolitaireCanvas.score);
  }

  @Test
  public void exitPromptReturnsOrEndsTheMidlet() throws Exception {
    Phone.run(Phone.home(), "MenuTest", "exit");
  }

  public static void exit() throws Exception {
    Phone.toMenu();
    Phone.newGame();
    Phone.press(Phone.RIGHT_SOFT, 12);
    // At row 9's scene 31, left soft returns and right soft ends the MIDlet, so the host's current
    // MIDlet is no longer the game.
    Phone.choose(9, 31);
    back(1);
    Object game = MIDletBridge.getCurrentMIDlet();
    Phone.choose(9, 31);
    Phone.press(Phone.RIGHT_SOFT);
    assertNotSame(game, MIDletBridge.getCurrentMIDlet());
  }

  @Test
  public void leavingTheScreenKeepsTheStepAndResumeGoesOn() throws Exception {
    Phone.run(Phone.home(), "MenuTest", "leaveScreen");
  }

  public static void leaveScreen() throws Exception {
    Phone.toMenu();
    Phone.newDealUnderWay();
    // Hidden mid-deal, the canvas shows menu scene 12 with savedScene 4 and the deal's step in
    // savedProgress.
    Displayable game = Phone.call();
    Phone.waitFor(12);
    int step = SolitaireCanvas.savedProgress;
    assertEquals(4, SolitaireCanvas.savedScene);
    Phone.hangUp(game);
    Phone.waitFor(12);
    assertEquals(1, SolitaireCanvas.menuLevel);
    Phone.press(Phone.RIGHT_SOFT);
    // The deal goes on from its step; a new one would start again at 40.
    assertEquals(4, SolitaireCanvas.currentScreen);
    assertTrue("step " + SolitaireCanvas.animStep + " left at " + step, SolitaireCanvas.animStep <= step
        && step <= 30);
    Phone.waitFor(3);
    // Column 6's seventh card ends face up (3), as a finished deal lays it.
    assertEquals(3, SolitaireCanvas.tableau[6][6][0]);
  }
}
