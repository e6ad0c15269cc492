/*
 * Drives the solitaire MIDlet through pairs of runs on one home directory, checking that options,
 * high scores, a game in progress and the settings record come back after a restart, and that an
 * ended or abandoned deal does not. Each JUnit test passes two method names to restart: the first
 * method acts, and the second, in a new JVM, asserts on SolitaireCanvas statics. Values that
 * cannot be checked against a constant, such as the table layout or the settings snapshot, are
 * written by the first run to files under user.home and read back by the second.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

// Each job runs a first start, then a restart in a fresh JVM on the same record stores.
public class SavedDataTest {

  /**
   * Both runs share the same home, so only what the app stored there, plus files the first method
   * writes, reaches the second method.
   */
  static void restart(String first, String second) throws Exception {
    File home = Phone.home();
    Phone.run(home, "SavedDataTest", first);
    Phone.run(home, "SavedDataTest", second);
  }

  @Test
  public void optionsSurviveARestart() throws Exception {
    restart("chooseDrawThreeAndTimer", "drawThreeAndTimerChosen");
  }

  public static void chooseDrawThreeAndTimer() throws Exception {
    Phone.toMenu();
    Phone.options(11, 12);
  }

  public static void drawThreeAndTimerChosen() throws Exception {
    Phone.toMenuAgain();
    // The expected value is the first-run default 0x12 with bits 1 and 4 also set, 0x17 in all.
    assertEquals(0x12 | 1 | 4, SolitaireCanvas.optionFlags);
    assertEquals(4, SolitaireCanvas.optionLevel);
  }

  @Test
  public void highScoresSurviveARestartEachInItsTable() throws Exception {
    restart("enterStandardAndVegasScores", "scoresInTheirTables");
  }

  // Ends a game with the given score through the pause menu, and keeps the name offered.
  static void endGameWithScore(int score) throws Exception {
    Phone.newGame();
    // Setting the score directly before ending the game decides the value that reaches the high
    // score table.
    SolitaireCanvas.score = score;
    Phone.press(Phone.RIGHT_SOFT, 12);
    Phone.choose(6, 14);
    // One more right-soft press is needed only while bit 8 of optionFlags is set; with it clear
    // the sequence has one press fewer.
    if ((SolitaireCanvas.optionFlags & 8) != 0) {
      Phone.press(Phone.RIGHT_SOFT, 19);
    }
    Phone.press(Phone.RIGHT_SOFT, 18);
    Phone.press(Phone.RIGHT_SOFT, 12);
  }

  public static void enterStandardAndVegasScores() throws Exception {
    Phone.toMenu();
    endGameWithScore(30);
    Phone.press(Phone.LEFT_SOFT, 12);
    // The second game is played after options(10), so its score must be recorded in the other
    // table from the first.
    Phone.options(10);
    endGameWithScore(40);
  }

  public static void scoresInTheirTables() throws Exception {
    Phone.toMenuAgain();
    // Of the 14 slots, the later score 40 sits at slot 0 and the earlier 30 at slot 7, while slots
    // 1 and 8 stay 0, so each table holds only its own single score.
    assertEquals(40, SolitaireCanvas.highScoreValues[0]);
    assertEquals(0, SolitaireCanvas.highScoreValues[1]);
    assertEquals(30, SolitaireCanvas.highScoreValues[7]);
    assertEquals(0, SolitaireCanvas.highScoreValues[8]);
  }

  @Test
  public void gameInProgressResumesAfterExit() throws Exception {
    restart("playThenExit", "resumeSameGame");
  }

  public static void playThenExit() throws Exception {
    Phone.toMenu();
    Phone.options(12);
    Phone.newGame();
    Phone.press('5', 3);
    Phone.press('6', 3);
    // The timer is read only after this wait, and the value written with the table must equal
    // timerValue after the restart.
    Phone.waitForTimer(1);
    SolitaireCanvas.score = 25;
    Phone.press(Phone.RIGHT_SOFT, 12);
    Phone.choose(9, 31);
    // Statics do not survive the new JVM, so the table text and timer are joined with " timer "
    // and written to a file for resumeSameGame to split.
    Files.write(Paths.get(System.getProperty("user.home"), "table"),
        (Phone.table() + " timer " + SolitaireCanvas.timerValue).getBytes());
    Phone.press(Phone.RIGHT_SOFT);
  }

  public static void resumeSameGame() throws Exception {
    String[] saved = new String(Files.readAllBytes(Paths.get(System.getProperty("user.home"), "table")))
        .split(" timer ");
    Phone.toMenuAgain();
    // The restart opens on menu level 1 with selection 5 instead of the main menu, and the timer
    // is already restored there.
    assertEquals(1, SolitaireCanvas.menuLevel);
    assertEquals(5, SolitaireCanvas.menuSelection);
    assertEquals(Integer.parseInt(saved[1]), SolitaireCanvas.timerValue);
    Phone.press(Phone.RIGHT_SOFT, 3);
    assertEquals(saved[0], Phone.table());
    // Two key presses must change the table, showing the resumed game accepts moves rather than
    // only drawing the saved layout.
    Phone.press('1', 3);
    Phone.press('5', 3);
    assertNotEquals(saved[0], Phone.table());
  }

  @Test
  public void endGameLeavesNoGameToResume() throws Exception {
    restart("playThenEndGame", "mainMenu");
  }

  public static void playThenEndGame() throws Exception {
    Phone.toMenu();
    Phone.newGame();
    Phone.press(Phone.RIGHT_SOFT, 12);
    Phone.choose(6, 12);
    // Ending through the pause menu returns to level 0 in this run; mainMenu then checks that no
    // game is started after the restart.
    assertEquals(0, SolitaireCanvas.menuLevel);
  }

  public static void mainMenu() throws Exception {
    Phone.toMenuAgain();
    assertEquals(0, SolitaireCanvas.menuLevel);
    assertFalse(SolitaireCanvas.gameStarted);
  }

  @Test
  public void aDealLeftByACallThenExitIsNotResumed() throws Exception {
    restart("leaveTheDealThenExit", "mainMenu");
  }

  public static void leaveTheDealThenExit() throws Exception {
    Phone.toMenu();
    Phone.newDealUnderWay();
    // The call interrupts the deal while it is still under way; after hanging up the test exits
    // without playing, and the restart must land on the main menu.
    Phone.hangUp(Phone.call());
    Phone.waitFor(12);
    Phone.choose(9, 31);
    Phone.press(Phone.RIGHT_SOFT);
  }

  @Test
  public void settingsRecordReadBackFieldForFieldAndFirstRunDefaults() throws Exception {
    restart("firstRunThenSaveSettings", "settingsReadBack");
  }

  static int[] settings() {
    // The order is fixed and must match in both runs, since the first run's Arrays.toString text
    // is compared whole with the second's.
    return new int[] { SolitaireCanvas.gameMode, SolitaireCanvas.nameChars[0], SolitaireCanvas.nameChars[1],
        SolitaireCanvas.nameChars[2], SolitaireCanvas.stackCount, SolitaireCanvas.heldCount,
        SolitaireCanvas.lastCardTaken, SolitaireCanvas.autoMoveFlag, SolitaireCanvas.cursorColumn,
        SolitaireCanvas.cursorTarget, SolitaireCanvas.highlightX, SolitaireCanvas.highlightVisible,
        SolitaireCanvas.settingByte12, SolitaireCanvas.settingByte13, SolitaireCanvas.flipRow, SolitaireCanvas.cardX,
        SolitaireCanvas.cardY, SolitaireCanvas.offsetX, SolitaireCanvas.offsetY, SolitaireCanvas.startX,
        SolitaireCanvas.startY, SolitaireCanvas.targetX, SolitaireCanvas.targetY, SolitaireCanvas.sourceColumn,
        SolitaireCanvas.stockCount, SolitaireCanvas.onDeck, SolitaireCanvas.liftLevel, SolitaireCanvas.optionLevel };
  }

  public static void firstRunThenSaveSettings() throws Exception {
    Phone.waitFor(26);
    // First-run defaults: flags 0x12 in both the canvas and the stored copy, name ABC, and 14 zero
    // high scores with three-character names.
    assertEquals(0x12, SolitaireCanvas.optionFlags);
    assertEquals(0x12, cGameMIDlet.storedFlags[0]);
    assertFalse(SolitaireCanvas.gameStarted);
    assertEquals("ABC", new String(SolitaireCanvas.nameChars));
    for (int i = 0; i < 14; i++) {
      assertEquals(3, SolitaireCanvas.highScoreNames[i].length());
      assertEquals(0, SolitaireCanvas.highScoreValues[i]);
    }
    Phone.press(Phone.RIGHT_SOFT, 21);
    Phone.press(Phone.RIGHT_SOFT, 12);
    Phone.newGame();
    Phone.press(Phone.RIGHT_SOFT, 12);
    SolitaireCanvas.gameMode = 2;
    SolitaireCanvas.nameChars = "XYZ".toCharArray();
    // Apart from gameMode and the name, values 5 to 28, plus 29 to 42 in heldCards, are all
    // distinct, so a field read back into the wrong slot breaks the comparison.
    SolitaireCanvas.stackCount = 5;
    SolitaireCanvas.heldCount = 6;
    SolitaireCanvas.lastCardTaken = 7;
    SolitaireCanvas.autoMoveFlag = 8;
    SolitaireCanvas.cursorColumn = 9;
    SolitaireCanvas.cursorTarget = 10;
    SolitaireCanvas.highlightX = 11;
    SolitaireCanvas.highlightVisible = 12;
    SolitaireCanvas.settingByte12 = 13;
    SolitaireCanvas.settingByte13 = 14;
    SolitaireCanvas.flipRow = 15;
    SolitaireCanvas.cardX = 16;
    SolitaireCanvas.cardY = 17;
    SolitaireCanvas.offsetX = 18;
    SolitaireCanvas.offsetY = 19;
    SolitaireCanvas.startX = 20;
    SolitaireCanvas.startY = 21;
    SolitaireCanvas.targetX = 22;
    SolitaireCanvas.targetY = 23;
    SolitaireCanvas.sourceColumn = 24;
    SolitaireCanvas.stockCount = 25;
    SolitaireCanvas.onDeck = 26;
    SolitaireCanvas.liftLevel = 27;
    SolitaireCanvas.optionLevel = 28;
    for (int i = 0; i < 14; i++) {
      SolitaireCanvas.heldCards[i] = (byte) (29 + i);
    }
    Files.write(Paths.get(System.getProperty("user.home"), "settings"), Arrays.toString(settings()).getBytes());
    Phone.choose(9, 31);
    Phone.press(Phone.RIGHT_SOFT);
  }

  public static void settingsReadBack() throws Exception {
    Phone.waitFor(26);
    assertEquals(new String(Files.readAllBytes(Paths.get(System.getProperty("user.home"), "settings"))),
        Arrays.toString(settings()));
    // heldCards are checked on their own because settings() leaves them out.
    for (int i = 0; i < 14; i++) {
      assertEquals(29 + i, SolitaireCanvas.heldCards[i]);
    }
  }
}
