/*
 * Runs a seven-column solitaire game on a 130x130 canvas. keyPressed turns keys into cursor moves,
 * pick-ups, drops and menu actions, and most of these call changeScene, which sets currentScreen
 * and an animStep countdown. Each paint call then runs one frame of the current scene and, when
 * animStep runs out, moves on to the next scene. All game state is static: tableau, foundations
 * and stockPile hold {flags, card} pairs, and heldCards holds the cards carried by the hand
 * cursor. Frames are built in frameBuffer. redrawTable starts each frame from tableBuffer, a copy
 * of the table without the hand, so moving sprites never leave trails.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

// Cursor positions: 0-6 are the tableau columns, 7 is the stock/waste,
// (pile << 4) + 8 are the foundation piles.
public class SolitaireCanvas extends Canvas {

  static String[] songFiles = { "/0.mid", "/1.mid", "/2.mid", "/3.mid",
      "/4.mid", "/5.mid", "/6.mid", "/7.mid", "/8.mid", "/9.mid",
      "/10.mid", "/11.mid" };
  static boolean paused = true;
  /**
   * Scene and animStep that hideNotify saves when play is interrupted. The value 3 means nothing
   * is pending; resumeOrDeal restores the pair and sets savedScene back to 3.
   */
  public static byte savedScene = 3;
  public static int savedProgress;
  /**
   * Holds 4 while the timer is chosen and 0 otherwise. This lets the timer bit 4 of optionFlags
   * come back after leaving the bit-8 scoring mode, which forces the timer off. It is byte 27 of
   * the settings record.
   */
  public static int optionLevel;
  public String appVersion;
  /**
   * Set when an interrupted scene is resumed. The next redrawTable repaints every column, the
   * stock and all foundations over the plain background, then clears this flag.
   */
  private boolean needsFullRedraw;
  private byte pendingRefresh;

  static Image logoImage;
  static Image splashImage;
  static Image winBackground;
  static Image loseBackground;
  static Image washBackground;
  static Image jackWinImage;
  static Image coobaBackground;
  static Image helpImage;
  static Image[] spriteSheets;
  static Image background;
  static Image[] cardSets;
  static Image menuBackground;
  static Image optionsSheet1;
  static Image optionsSheet2;
  static Image highScoreBackground;
  static Image highScoreLeftStrip;
  static Image highScoreRightStrip;
  static Image highScoreBottomStrip;
  static Image promptImage;
  static Image handAnimImage;
  /**
   * Both buffers are 130x130. frameBuffer is the finished frame that paint copies to the screen.
   * tableBuffer keeps the table without the hand or flying cards, so every frame can start from
   * it.
   */
  static Image frameBuffer;
  static Image tableBuffer;
  static Graphics frameGraphics;
  static Graphics tableGraphics;

  /**
   * Each row is one sparkle for animateSparkles: {x, y, frame 0-2, ms into frame, ms per frame, ms
   * waited, ms to wait before sparkling}. So the first spot waits 5000 ms between bursts.
   */
  static int[][] blinkSpots = {
      {20, 20, 0, 0, 100, 0, 5000}, {20, 60, 0, 0, 100, 0, 4000},
      {111, 55, 0, 0, 100, 0, 3000}, {60, 60, 0, 0, 100, 0, 2000},
      {80, 20, 0, 0, 100, 0, 1500} };
  static byte[] rowOffsets = { 0, 6, 10, 16, 22, 29, 35, 41, 47, 53, 59, 65 };
  /**
   * Indexed by menuSelection. Each row is {source x in optionsSheet1, width, source y}, and
   * drawMenu clips each item's label out of the sheet with it.
   */
  static int[][] menuLayout = {
      { 0, 55, 0 }, { 55, 42, 0 }, { 97, 23, 0 },
      { 120, 69, 0 }, { 189, 22, 0 }, { 211, 44, 0 },
      { 0, 53, 11 }, { 97, 23, 0 }, { 120, 69, 0 },
      { 189, 22, 0 }, { 53, 49, 11 }, { 102, 34, 11 },
      { 136, 38, 11 }, { 174, 0, 11 }, { 137, 42, 22 },
      { 174, 48, 11 }, { 222, 30, 11 }, { 0, 66, 22 },
      { 66, 69, 22 }, { 0, 66, 22 }, { 66, 69, 22 } };
  /**
   * The same {source x, width, source y} layout for the value images in optionsSheet2.
   * getSubItemIndex chooses the row from the current option bits.
   */
  static int[][] submenuLayout = {
      { 0, 20, 0 }, { 0, 17, 11 }, { 0, 7, 22 }, { 0, 4, 33 },
      { 0, 20, 44 }, { 0, 13, 55 } };
  static int cursorFrame;
  /**
   * One array per menu level 0-4. Only the label count is used: it sets menuY so each list is
   * centred near y 90. The visible text comes from images.
   */
  static String[][] menuLabels = {
      { "New Game", "Options", "Help", "High Scores", "Exit" },
      { "Resume", "End Game", "Help", "High Scores", "Exit" },
      { "Scoring:", "Draw:", "Timer:" },
      { "Contact", "Controls", "Rules", "Scoring Standard",
          "Scoring Vegas" },
      { "High Scores Standard", "High Scores Vegas" } };
  /**
   * First and last menuSelection of each menu level 0-4. Up and down wrap inside this range; for
   * example, level 3 runs from 14 to 18.
   */
  static byte[][] menuRanges = { { 0, 4 }, {5, 9}, {10, 12}, {14, 18}, {19, 20} };
  /**
   * The 52 card codes. The low four bits are the rank 1-13. Bits 4-5 are the suit 0-3, which picks
   * the foundation pile. Bit 0x10 picks which card image set draws the card and is the colour that
   * tableau moves must alternate. For example, 35 (0x23) is rank 3 of suit 2.
   */
  static byte[] cardCodes = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29,
      33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61 };
  /**
   * Read with (frameCounter >> 2) & 7, so the resting hand moves up one pixel for three of every
   * eight 4-frame periods.
   */
  static byte[][] jitterOffsets = { { 0, 0 }, { 0, 0 }, { 0, -1 }, { 0, -1 }, { 0, -1 }, { 0, 0 }, { 0, 0 }, { 0, 0 } };

  static byte currentScreen;
  static cGameMIDlet midlet;
  static byte menuSelection;
  /**
   * Marks which cardCodes indices are still undealt; drawRandomCard clears an entry when it hands
   * that card out.
   */
  static boolean[] cardAvailable;
  /**
   * 24 stock slots of {flags, card}. Flag bit 1 means occupied and bit 2 means face up. Face-down
   * cards fill the low indices and the face-up waste follows them. The lowest-index face-up card
   * is the waste top, which pick-ups take and returns go back to.
   */
  static byte[][] stockPile;
  /**
   * 7 columns by 21 rows of {flags, card}, with row 0 at the back. Cards fill from row 0 with no
   * gaps, so the top card is the highest occupied row and an empty row 0 means an empty column.
   */
  static byte[][][] tableau;
  /**
   * Four piles of 13 rows, one pile per suit. A card in row 12 means the pile is complete; paint
   * checks all four piles for this after each placement.
   */
  static byte[][][] foundations;
  /**
   * Cards carried by the hand. Index 0 is the deepest card of the carried run, because each newly
   * lifted card is shifted in at 0. That card must fit the target, and it is put down first.
   */
  static byte[] heldCards;
  static Random random;
  static byte cardsLeftInDeck;
  static int frameCounter;
  /**
   * Start value of the current scene's countdown. Scenes whose frames depend on how far they have
   * run compare animStep against it.
   */
  static int animTarget;
  /**
   * Countdown for the current scene. Most paint cases draw one frame, decrement it, and leave the
   * scene once it is negative.
   */
  static int animStep;
  static int handTimer;
  static byte cardSetIndex;
  /**
   * Cards still to turn in the current stock deal. Each turn animation decrements it, and paint
   * restarts scene 5 while it stays above zero.
   */
  static byte dealCount;
  /**
   * Set to 1 when the card just turned was at index 0, the last face-down one, so drawStock draws
   * the empty slot instead of a face-down pile.
   */
  static byte stockEmptied;
  /**
   * While 1, drawStock draws only an empty slot; animateSlide sets it during the recycle
   * animation.
   */
  static byte stockRecycling;
  /**
   * Set by key 0. When the cursor flight to the stock ends, changeScene(3) sees it and deals from
   * the stock straight away.
   */
  static byte quickMoveFlag;
  /**
   * Area that redrawTable repaints besides the side panel, score and timer: -1 none, 0-6 that
   * column, 7 the stock, above 7 all four foundations.
   */
  static byte redrawTarget;
  static byte backgroundDirty;
  static byte scoreChanged;
  static byte timerDirty;
  static byte drawHeldFlag;
  static byte hudDirty;
  /**
   * 2 is the neutral panel. 0 and 1 show for 20 frames after gains and after penalties or rejected
   * moves. 3 and 4 alternate while the hand is idle.
   */
  static byte sidePanelMode;
  static byte sidePanelTimer;
  /**
   * Number of cards the hand carries; 0 means the hand is empty.
   */
  static byte heldCount;
  /**
   * Set when the card just lifted was the last face-up card of its column, which stops further
   * automatic lifting.
   */
  static byte lastCardTaken;
  /**
   * When 1, changeScene(3) starts the next pick-up or drop on its own, so a whole run moves with
   * one key press.
   */
  static byte autoMoveFlag;
  /**
   * Cursor position using the encoding in the class comment, plus -1. cursorTarget is where the
   * current flight ends; animateFlight copies it into cursorColumn on the last step.
   */
  static byte cursorColumn;
  static byte cursorTarget;
  static int highlightX;
  static int highlightVisible;
  static int settingByte12;
  static int settingByte13;
  static byte flipRow;
  static int cardX;
  static int cardY;
  static int offsetX;
  static int offsetY;
  static int startX;
  static int startY;
  static int targetX;
  static int targetY;
  /**
   * Position the held cards were taken from, or -1. Dropping on it returns the cards without
   * scoring.
   */
  static byte sourceColumn;
  /**
   * Number of waste cards drawn face up. drawStock copies stackCount into it, and moveCursor uses
   * it to place the hand on the waste.
   */
  static byte stockCount;
  /**
   * 1 while the cursor points at the face-down stock, 0 while it points at the waste.
   */
  static byte onDeck;
  static int score;
  static int displayedScore;
  static byte scoreDigitWidth;
  /**
   * -1 means the timer has not started. The first game action after a deal sets it to 0.
   */
  static int timerValue;
  /**
   * Recycles made in the bit-8 scoring mode; dealFromStock allows another one only while it is
   * below 2.
   */
  static byte redealCount;
  static byte menuDirty;
  static byte menuRedraw;
  /**
   * Bit 1 turns three cards per deal, bit 2 allows unlimited recycling, bit 4 shows the timer, bit
   * 8 is the scoring mode where a deal costs 52, and bit 0x10 enables sounds.
   */
  static byte optionFlags;
  /**
   * Values 0-4 are the menu pages covered by menuRanges, 5-9 the help and contact pages, and 10
   * and 11 the two high score tables.
   */
  static byte menuLevel;
  static byte helpScroll;
  static byte resumeFlag = 1;
  /**
   * 14 entries each. Slots 0-6 form the table for bit-8 scoring and slots 7-13 the other table,
   * each sorted from best to worst.
   */
  static String[] highScoreNames;
  static int[] highScoreValues;
  static byte[] highScoreFlags;
  /**
   * Row 0-6 of the entry whose initials are being edited, or -1 when no entry is being edited.
   */
  static byte selectedHighScore;
  static byte nameCursor;
  static byte firstRunHelp = 0;
  static byte autoFlag = 0;
  /**
   * Counts how many cards are lifted. From the second card on, each lift moves the hand up 8
   * pixels and each return moves it back.
   */
  static int liftLevel = 0;
  static boolean pausedByCentreKey;
  /**
   * 0 or 1 when set from the menu. It picks the animation variant for dealing and for lifting and
   * returning cards, and how fast the cursor flies.
   */
  static int gameMode = 1;
  /**
   * Initials used for new high score entries. The name confirmed on the entry screen is copied
   * back here, so the next entry starts with it.
   */
  static char[] nameChars = new char[3];
  static int scoringMode;
  /**
   * Set when help or high scores are opened from the pause menu, so the back key returns to the
   * pause menu instead of the main menu.
   */
  private static boolean confirmExit;
  static boolean gameStarted;
  static int cursorAnimY;
  static int cursorAnimWidth;
  static int cursorTargetY;
  static int cursorTargetWidth;
  static int menuY;
  static int stackCount;
  static boolean wasteLifted;
  /**
   * Phase 0-3 of the scrolling border strips on the high score screen.
   */
  static int scrollPhase;
  static int lastColumn;
  /**
   * Direction of the small bouncing arrow that paint case 2 and animatePulse move between -2 and
   * 2.
   */
  static boolean pulseUp;
  /**
   * Falling-card particles for the score screen: 40 rows laid out as described at resetParticle.
   */
  static int[][] particles;
  int textBlinkCounter = 0;
  int lastKey;
  public int tickCount = 0;
  public boolean suspended = false;
  /**
   * Per-frame y offsets that animatePlace adds over its six frames, so the hand rises 4 and falls
   * 2.
   */
  int[] liftOffsets = { -1, -1, -1, -1, 1, 1 };
  /**
   * Per-frame y offsets that animateReturn adds over its three frames, 12 pixels in total.
   */
  int[] dropOffsets = { 3, 3, 6 };
  /**
   * Used to load large images one frame after a loading notice is drawn. It is true when the next
   * missing image should show the notice first.
   */
  static boolean transitionToggle = true;
  public boolean overlayDirty = false;
  int shakeOffset;
  int stockDepth;
  int blinkCounter;
  static long lastFrameTime;
  byte savedTarget;
  int flightStartX;
  int flightStartY;
  int flightX;
  int flightY;
  int flightTargetX;
  int flightTargetY;
  int flightStepX;
  int flightStepY;
  int handFrame;
  boolean atColumnTop;
  static int hintColumn;
  /**
   * One player slot per sound number 0-8. Only the slot of currentTrack is open at a time.
   */
  static Player[] midiPlayers = new Player[9];
  static int currentTrack = -1;
  static int soundCount = 0;

  /**
   * Called each time a card lands on the waste. In three-card mode it shows up to three waste
   * cards, unless the last waste card was just lifted, in which case it shows one.
   */
  void growStackCount() {
    if ((optionFlags & 1) == 1 && !wasteLifted) {
      if (++stackCount > 3) {
        stackCount = 3;
      }
    } else {
      stackCount = 1;
    }
  }

  /**
   * Called after a waste card is lifted. If the count drops below 1 but face-up cards remain, one
   * card is shown again; with no face-up cards left, the count stays at 0.
   */
  void shrinkStackCount() {
    if (--stackCount < 1) {
      int i = 24;
      do {
        if (--i < 0) {
          return;
        }
      } while ((stockPile[i][0] & 2) != 2);
      stackCount = 1;
    }
  }

  /**
   * Must run before any painting: it stores the MIDlet, loads the two images shown before the
   * loading bar, and starts the logo scene.
   */
  public void attachMidlet(cGameMIDlet owner) {
    midlet = owner;
    setFullScreenMode(true);
    paused = false;
    appVersion = midlet.getAppProperty("MIDlet-Version");
    try {
      logoImage = Image.createImage("/gameloft.png");
      splashImage = Image.createImage("/splash.png");
    } catch (Exception e) {}
    initStatics();
    changeScene((byte) 1);
  }

  /**
   * Paint case 24 calls this once per loading frame while animStep counts down from animTarget (7)
   * to 0. Each frame loads one slice, so the progress bar advances between slices.
   */
  public void loadStageResources() {
    if (animStep == animTarget) {
      // The first slice must create frameBuffer and sprite sheet 0, because paint case 24 draws
      // the loading screen with them right after this call.
      frameBuffer = Image.createImage(130, 130);
      frameGraphics = frameBuffer.getGraphics();
      cardSets = new Image[2];
      spriteSheets = new Image[2];
      try {
        menuBackground = Image.createImage("/MenuBkg.png");
        spriteSheets[0] = Image.createImage("/sprite-bnk0.png");
      } catch (Exception e) {}
    }
    else if (animStep == animTarget - 1) {
      foundations = new byte[4][13][2];
      try {
        background = Image.createImage("/Background.png");
      } catch (Exception e) {}
    }
    else if (animStep == animTarget - 2) {
      tableau = new byte[7][21][2];
      try {
        cardSets[0] = Image.createImage("/redcardset.png");
      } catch (Exception e) {}
    }
    else if (animStep == animTarget - 3) {
      stockPile = new byte[24][2];
      try {
        cardSets[1] = Image.createImage("/blackcardset.png");
      } catch (Exception e) {}
    }
    else if (animStep == animTarget - 4) {
      cardAvailable = new boolean[52];
      highScoreNames = new String[14];
      try {
        optionsSheet1 = Image.createImage("/MenuOptions1.png");
      } catch (Exception e) {}
    }
    else if (animStep == animTarget - 5) {
      highScoreValues = new int[14];
      highScoreFlags = new byte[14];
      cGameMIDlet.codeChars = new char[3];
      heldCards = new byte[14];
      // loadHighScores comes after this slice's allocations, since the name, value and flag arrays
      // it fills are created here and in the previous slice.
      midlet.loadHighScores();
      try {
        handAnimImage = Image.createImage("/HandAnim.png");
        spriteSheets[1] = Image.createImage("/sprite-bnk1.png");
      } catch (Exception e) {}
    }
    else if (animStep == animTarget - 6) {
      frameCounter = 0;
      tableBuffer = Image.createImage(130, 130);
      tableGraphics = tableBuffer.getGraphics();
      try {
        optionsSheet2 = Image.createImage("/MenuOptions2.png");
      } catch (Exception e) {}
    }
    else if (animStep == animTarget - 7) {
      // The last slice reads the 42-byte Settings record. Byte 0 is gameMode, 1-3 the initials,
      // 4-27 the saved cursor and hand state, and 28-41 heldCards.
      midlet.loadData((byte) 3);
      byte[] settings = new byte[42];
      try {
        RecordStore rs = RecordStore.openRecordStore("Settings", true);
        // A new, empty store gets defaults: gameMode 1 and the initials "ABC" (ASCII 65-67). All
        // other bytes stay 0.
        if (rs.getNumRecords() == 0) {
          settings[0] = 1;
          settings[1] = 65;
          settings[2] = 66;
          settings[3] = 67;
        } else {
          rs.getRecord(1, settings, 0);
        }
        rs.closeRecordStore();
      } catch (Exception e) {}
      int i = 0;
      gameMode = settings[i++];
      nameChars[0] = (char) settings[i++];
      nameChars[1] = (char) settings[i++];
      nameChars[2] = (char) settings[i++];
      stackCount = settings[i++];
      heldCount = settings[i++];
      lastCardTaken = settings[i++];
      autoMoveFlag = settings[i++];
      cursorColumn = settings[i++];
      cursorTarget = settings[i++];
      highlightX = settings[i++];
      highlightVisible = settings[i++];
      settingByte12 = settings[i++];
      settingByte13 = settings[i++];
      flipRow = settings[i++];
      cardX = settings[i++];
      cardY = settings[i++];
      offsetX = settings[i++];
      offsetY = settings[i++];
      startX = settings[i++];
      startY = settings[i++];
      targetX = settings[i++];
      targetY = settings[i++];
      sourceColumn = settings[i++];
      stockCount = settings[i++];
      onDeck = settings[i++];
      liftLevel = settings[i++];
      optionLevel = settings[i++];
      // The 14 bytes after the 28 single fields fill heldCards exactly, which is why the record is
      // 42 bytes.
      System.arraycopy(settings, i, heldCards, 0, heldCards.length);
      // Without a game in progress, the saved cursor state is replaced so the hand starts on the
      // face-down stock at (5, 7).
      if (!gameStarted) {
        cursorColumn = 7;
        cursorTarget = -1;
        onDeck = 1;
        cardX = 5;
        cardY = 7;
      }
      selectedHighScore = -1;
      resumeFlag = 1;
      settings = null;
      System.gc();
    }
  }

  /**
   * Handles one key for the current scene. Moves during play start animations through changeScene
   * instead of changing the piles directly; paint finishes them later.
   */
  protected void keyPressed(int key) {
    lastKey = key;
    // While TrialState.expired is set, key '1' (code 49) is ignored everywhere except during play.
    // changeScene clears the flag again on every scene change.
    if (TrialState.expired && currentScreen != 3 && key == 49) {
      return;
    }
    screens:
    switch (currentScreen) {
      // Any key leaves the splash or warning screen for the menu. lastFrameTime is reset so menu
      // timing starts from this moment.
      case 2:
      case 26:
        changeScene((byte) 12);
        lastFrameTime = System.currentTimeMillis();
        break;
      // handTimer goes back to 0 and the panel returns to neutral, which stops the idle hand
      // animation on any key.
      case 3:
        handTimer = 0;
        if (sidePanelMode != 2) {
          setSidePanelMode((byte) 2);
        }
        switch (key) {
          case -62:
          case KEY_NUM6:
            moveCursor((short) 2);
            break screens;
          case -61:
          case KEY_NUM4:
            moveCursor((short) 1);
            break screens;
          case -60:
          case KEY_NUM8:
            moveCursor((short) 3);
            break screens;
          case -59:
          case KEY_NUM2:
            // With an empty hand, up goes to the stock. With cards in hand, it goes to the
            // foundation row, where moveCursor picks the held card's own pile.
            if (heldCount == 0) {
              moveCursor((short) 8);
              break screens;
            }
            moveCursor((short) 7);
            break screens;
          case -26:
            // Codes -26 and -4 end the inner switch without leaving the outer one, so they fall
            // through to the pause menu code below.
            pausedByCentreKey = true;
            break;
          case -4:
            break;
          case -1:
            changeScene((byte) 28);
            break screens;
          case KEY_POUND:
            // Key '#' first tries to send the top card under the cursor straight to its
            // foundation. Otherwise it returns a held card to its source column or drops it on
            // another column.
            if (tryLiftCard()) {
              return;
            }
            if (heldCount != 0) {
              if (cursorColumn >= 0 && cursorColumn <= 6 && cursorColumn == sourceColumn) {
                handleAction(false);
              } else if (cursorColumn >= 0 && cursorColumn <= 6 && cursorColumn != sourceColumn) {
                pickUpCard();
              }
              return;
            }
            // autoFlag is toggled by '*' only while TrialState.expired is set. It makes '#' add
            // 100 points and jump to the score screen, and makes dropHeldCard accept any move.
            if (autoFlag != 0) {
              score += 100;
              changeScene((byte) 15);
            }
            break screens;
          case KEY_STAR:
            if (TrialState.expired && cursorColumn == 7) {
              autoFlag = (byte) (1 - autoFlag);
              break screens;
            }
            // On the source column, '*' lifts one more card. On another column with an empty hand,
            // it starts lifting.
            if (cursorColumn >= 0 && cursorColumn <= 6) {
              if (cursorColumn == sourceColumn) {
                handleAction(true);
                if ((optionFlags & 4) != 0 && timerValue < 0) {
                  timerValue = 0;
                }
              } else if (heldCount == 0) {
                pickUpCard();
                // Scene 8 means pickUpCard found a face-up card. Setting autoMoveFlag then keeps
                // lifting the rest of the face-up run once each lift animation ends.
                autoMoveFlag = (byte) (currentScreen == 8 ? 1 : 0);
                if ((optionFlags & 4) != 0 && timerValue < 0) {
                  timerValue = 0;
                }
              }
            }
            break screens;
          // Key 0 flies the hand to the stock; quickMoveFlag then deals as soon as the flight
          // ends.
          case KEY_NUM0:
            if (heldCount == 0) {
              if ((optionFlags & 4) != 0 && timerValue < 0) {
                timerValue = 0;
              }
              quickMoveFlag = 1;
              moveCursor((short) 6);
            }
            break screens;
          case KEY_NUM1:
            moveCursor((short) 8);
            break screens;
          case KEY_NUM3:
            moveCursor((short) 7);
            break screens;
          case KEY_NUM5:
            // Key 5 deals when the cursor is on the face-down stock and otherwise picks up or
            // drops at the cursor. Each branch starts the timer on the first action.
            if (cursorColumn == 7 && onDeck == 1) {
              if ((optionFlags & 4) != 0 && timerValue < 0) {
                timerValue = 0;
              }
              dealFromStock();
              break screens;
            }
            if (cursorColumn == 7 && onDeck == 0) {
              if ((optionFlags & 4) != 0 && timerValue < 0) {
                timerValue = 0;
              }
              pickUpCard();
              break screens;
            }
            if (cursorColumn != -1) {
              if ((optionFlags & 4) != 0 && timerValue < 0) {
                timerValue = 0;
              }
              pickUpCard();
            }
            break screens;
          case KEY_NUM7:
            moveCursor((short) 4);
            break screens;
          case KEY_NUM9:
            moveCursor((short) 5);
            break screens;
          default:
            break screens;
        }
        // Soft keys open the pause menu
        resumeFlag = 1;
        // The pause menu opens on "Resume" (selection 5). Level 1 has five labels, so menuY is 90
        // - 2*13 = 64 and the cursor sits at y 61.
        pendingRefresh = 1;
        changeScene((byte) 12);
        menuSelection = 5;
        menuLevel = 1;
        if (menuLevel < 5) {
          menuY = 90 - menuLabels[menuLevel].length / 2 * 13;
          cursorTargetY = -3 + menuY + (menuSelection - menuRanges[menuLevel][0]) * 13;
          cursorTargetWidth = menuLayout[menuSelection][1];
        }
        // An empty clip rectangle makes any drawing before the next setClip invisible.
        frameGraphics.setClip(0, 0, 0, 0);
        break;
      case 12:
        switch (key) {
          case -60:
          case KEY_NUM8:
            // Down moves to the next item and wraps from the last item of the level back to its
            // first, using menuRanges.
            if (menuSelection == menuRanges[menuLevel][1]) {
              menuSelection = menuRanges[menuLevel][0];
            } else {
              menuSelection++;
            }
            // The cursor target is 13 pixels per item below menuY minus 3. For example, item 2 of
            // the main menu: 90 - 26 = 64, then 61 + 26 = 87.
            menuY = 90 - menuLabels[menuLevel].length / 2 * 13;
            cursorTargetY = -3 + menuY + (menuSelection - menuRanges[menuLevel][0]) * 13;
            cursorTargetWidth = menuLayout[menuSelection][1];
            menuRedraw = 1;
            break;
          case -59:
          case KEY_NUM2:
            if (menuSelection == menuRanges[menuLevel][0]) {
              menuSelection = menuRanges[menuLevel][1];
            } else {
              menuSelection--;
            }
            menuY = 90 - menuLabels[menuLevel].length / 2 * 13;
            cursorTargetY = -3 + menuY + (menuSelection - menuRanges[menuLevel][0]) * 13;
            cursorTargetWidth = menuLayout[menuSelection][1];
            menuRedraw = 1;
            break;
          case -26:
            // Key -26 resumes only if the pause was opened with it. As with "Resume", play
            // continues only when the draw, timer and scoring bits (mask 0xd) still match
            // cGameMIDlet.storedFlags[0].
            if (pausedByCentreKey && menuLevel == 1) {
              pausedByCentreKey = false;
              if ((optionFlags & 0xd) == (cGameMIDlet.storedFlags[0] & 0xd)) {
                resumeOrDeal();
              }
            }
            break;
          case -4:
            // Key -4 activates menuSelection. Items that open another page set menuLevel and its
            // first selection, and the shared code below moves the cursor there.
            switch (menuSelection) {
              case 0:
                resumeFlag = 0;
                resetGame(true);
                gameStarted = true;
                break;
              case 1:
                menuSelection = 10;
                menuLevel = 2;
                menuDirty = 1;
                break;
              case 2:
                menuSelection = 14;
                menuLevel = 3;
                menuDirty = 1;
                break;
              case 3:
                menuLevel = 4;
                menuSelection = 19;
                menuRedraw = 1;
                break;
              case 4:
                changeScene((byte) 31);
                break;
              case 5:
                // If the options were changed while paused, the game stays in the menu instead of
                // resuming with different rules.
                if ((optionFlags & 0xd) == (cGameMIDlet.storedFlags[0] & 0xd)) {
                  resumeOrDeal();
                }
                break;
              // Ending a game saves data first. In the bit-8 scoring mode, a positive score goes
              // to scene 14 and a negative score to scene 20. Otherwise the score is offered to
              // the high score table, and if it does not qualify the main menu opens.
              case 6:
                gameStarted = false;
                midlet.saveData((byte) 1);
                savedScene = 3;
                displayedScore = 0;
                if ((optionFlags & 8) != 0 && score > 0) {
                  changeScene((byte) 14);
                  break;
                }
                if ((optionFlags & 8) != 0 && score < 0) {
                  changeScene((byte) 20);
                  break;
                }
                insertHighScore();
                if (selectedHighScore >= 0) {
                  changeScene((byte) 14);
                  break;
                }
                menuSelection = 0;
                menuLevel = 0;
                menuDirty = 1;
                break;
              case 7:
                menuSelection = 14;
                menuLevel = 3;
                confirmExit = true;
                menuDirty = 1;
                break;
              case 8:
                menuLevel = 4;
                menuSelection = 19;
                menuRedraw = 1;
                confirmExit = true;
                break;
              case 9:
                changeScene((byte) 31);
                break;
              case 10:
                // Switching the bit-8 scoring off turns on unlimited recycling (bit 2) and
                // restores the timer from optionLevel. Switching it on clears both, since that
                // mode runs without them.
                if ((optionFlags & 8) != 0) {
                  optionFlags &= ~8;
                  optionFlags |= 2;
                  if (optionLevel == 4) {
                    optionFlags |= 4;
                  } else {
                    optionFlags &= ~4;
                  }
                } else {
                  optionFlags |= 8;
                  optionFlags &= ~2;
                  optionFlags &= ~4;
                }
                menuRedraw = 1;
                break;
              case 11:
                if ((optionFlags & 1) != 0) {
                  optionFlags &= ~1;
                } else {
                  optionFlags |= 1;
                }
                menuRedraw = 1;
                break;
              case 12:
                // The timer can only be toggled outside the bit-8 scoring mode. optionLevel keeps
                // the choice so it survives a trip through that mode.
                if ((optionFlags & 8) == 0) {
                  if (optionLevel == 4) {
                    optionLevel = 0;
                    optionFlags &= ~4;
                  } else {
                    optionLevel = 4;
                    optionFlags |= 4;
                  }
                  menuRedraw = 1;
                }
                break;
              case 13:
                // Cycles gameMode through 0 and 1.
                if (++gameMode >= 2) {
                  gameMode = 0;
                }
                menuDirty = 1;
                break;
              case 14:
                menuLevel = 5;
                changeScene((byte) 55);
                break;
              case 15:
                menuLevel = 6;
                changeScene((byte) 21);
                break;
              case 16:
                menuLevel = 7;
                changeScene((byte) 22);
                break;
              case 17:
                menuLevel = 8;
                scoringMode = 1;
                changeScene((byte) 23);
                break;
              case 18:
                menuLevel = 9;
                scoringMode = 0;
                changeScene((byte) 23);
                break;
              case 19:
                menuLevel = 10;
                scoringMode = 1;
                changeScene((byte) 17);
                break;
              case 20:
                menuLevel = 11;
                scoringMode = 0;
                changeScene((byte) 17);
                break;
              default:
                break;
            }
            if (menuLevel < 5) {
              menuY = 90 - menuLabels[menuLevel].length / 2 * 13;
              cursorTargetY = -3 + menuY + (menuSelection - menuRanges[menuLevel][0]) * 13;
              cursorTargetWidth = menuLayout[menuSelection][1];
            }
            break;
          case -1:
            // Back from help or high scores that were opened from the pause menu returns to
            // "Resume". From any other page except the pause menu it goes to the main menu, saving
            // the options when leaving the options page.
            if (confirmExit) {
              confirmExit = false;
              menuSelection = 5;
              menuLevel = 1;
              menuDirty = 1;
              menuY = 90 - menuLabels[menuLevel].length / 2 * 13;
              cursorTargetY = -3 + menuY + (menuSelection - menuRanges[menuLevel][0]) * 13;
              cursorTargetWidth = menuLayout[menuSelection][1];
              return;
            }
            if (menuLevel != 1) {
              if (menuLevel == 2) {
                midlet.saveData((byte) 1);
              }
              menuSelection = 0;
              menuLevel = 0;
              menuDirty = 1;
              menuY = 90 - menuLabels[menuLevel].length / 2 * 13;
              cursorTargetY = -3 + menuY + (menuSelection - menuRanges[menuLevel][0]) * 13;
              cursorTargetWidth = menuLayout[menuSelection][1];
            }
            break;
          default:
            break;
        }
        // On the options page, the cursor is widened to cover the label, a 3-pixel gap and the
        // current value image.
        if (menuLevel >= 0 && menuLevel <= 4) {
          int idx = getSubItemIndex(menuSelection - menuRanges[menuLevel][0]);
          if (idx >= 0) {
            cursorTargetWidth = menuLayout[menuSelection][1] + submenuLayout[idx][1] + 3;
          }
        }
        break;
      case 14:
      case 15:
      case 20:
        // Any key except '1' sets animStep to -1, which makes the next paint leave the win, score
        // or lose screen. Any key also saves data and marks the game as over.
        if (key != KEY_NUM1) {
          animStep = -1;
        }
        gameStarted = false;
        midlet.saveData((byte) 1);
        break;
      case 17:
      case 21:
      case 22:
      case 23:
      case 55:
        changeScene((byte) 12);
        break;
      case 18:
        switch (key) {
          case -62:
            // Left and right move between the three initials and wrap at both ends.
            nameCursor++;
            if (nameCursor > 2) {
              nameCursor = 0;
            }
            break;
          case -61:
            nameCursor--;
            if (nameCursor < 0) {
              nameCursor = 2;
            }
            break;
          case -60:
            {
              char[] temp = new char[3];
              int offset;
              if ((optionFlags & 8) != 0) {
                offset = 0;
              } else {
                offset = 7;
              }
              highScoreNames[selectedHighScore + offset].getChars(0, 3, temp, 0);
              // Down steps the letter back and wraps from 'A' (65) to 'Z' (90); up below does the
              // reverse. The table is chosen like insertHighScore chooses it: slots 0-6 for bit-8
              // scoring, else 7-13.
              int c = temp[nameCursor] - 1;
              if (c < 65) {
                c = 90;
              }
              temp[nameCursor] = (char) c;
              highScoreNames[selectedHighScore + offset] = new String(temp);
              break;
            }
          case -59:
            {
              char[] temp = new char[3];
              int offset;
              if ((optionFlags & 8) != 0) {
                offset = 0;
              } else {
                offset = 7;
              }
              highScoreNames[selectedHighScore + offset].getChars(0, 3, temp, 0);
              int c = temp[nameCursor] + 1;
              if (c > 90) {
                c = 65;
              }
              temp[nameCursor] = (char) c;
              highScoreNames[selectedHighScore + offset] = new String(temp);
              break;
            }
          case -4:
            {
              int offset;
              if ((optionFlags & 8) != 0) {
                offset = 0;
              } else {
                offset = 7;
              }
              // Confirming copies the initials into nameChars for the next entry, saves the
              // tables, and returns to the menu. The high score background is released to free
              // memory.
              highScoreNames[selectedHighScore + offset].getChars(0, 3, nameChars, 0);
              selectedHighScore = -1;
              midlet.saveData((byte) 2);
              menuLevel = 1;
              menuSelection = 0;
              changeScene((byte) 12);
              if (menuLevel < 5) {
                cursorTargetY = -3 + menuY + (menuSelection - menuRanges[menuLevel][0]) * 13;
                cursorTargetWidth = menuLayout[menuSelection][1];
              }
              highScoreBackground = null;
              System.gc();
              break;
            }
          case KEY_NUM2:
          case KEY_NUM3:
          case KEY_NUM4:
          case KEY_NUM5:
          case KEY_NUM6:
          case KEY_NUM7:
          case KEY_NUM8:
          case KEY_NUM9:
            midlet.handleNameKey(key);
            break;
          default:
            break;
        }
        break;
      case 19:
        switch (key) {
          // Key -4 offers the score to the high score table: a qualifying score goes to name
          // entry, otherwise to the high score table. Key -1 starts a new deal with the score
          // carried over.
          case -4:
            gameStarted = false;
            insertHighScore();
            if (selectedHighScore >= 0) {
              changeScene((byte) 18);
              break;
            }
            menuLevel = 11;
            menuSelection = 20;
            changeScene((byte) 17);
            break;
          case -1:
            resetGame(false);
            break;
          default:
            return;
        }
        coobaBackground = null;
        System.gc();
        break;
      case 25:
        // Shows the plain exit screen, then asks the MIDlet to shut down.
        changeScene((byte) 13);
        midlet.destroyApp(true);
        return;
      case 28:
        switch (key) {
          // Confirming the prompt ends the game with the same score routing as "End Game" in the
          // pause menu. Back returns to play.
          case -4:
            promptImage = null;
            System.gc();
            if ((optionFlags & 8) != 0 && score > 0) {
              changeScene((byte) 14);
            } else if ((optionFlags & 8) != 0 && score < 0) {
              changeScene((byte) 20);
            } else if ((optionFlags & 8) == 0) {
              insertHighScore();
              if (selectedHighScore >= 0) {
                changeScene((byte) 14);
              } else {
                resetGame(false);
              }
            } else {
              resetGame(false);
            }
            break;
          case -1:
            promptImage = null;
            System.gc();
            changeScene((byte) 3);
            break;
          default:
            break;
        }
        break;
      case 29:
        return;
      case 31:
        switch (key) {
          case -4:
            midlet.destroyApp(false);
            break;
          case -1:
            promptImage = null;
            System.gc();
            changeScene((byte) 12);
            break;
          default:
            break;
        }
        break;
      default:
        break;
    }
    System.gc();
  }

  /**
   * Sets up a new deal and starts scene 4. newGame true sets the bit-8 score to -52. With false,
   * 52 more is taken from the running score, so consecutive deals accumulate.
   */
  private void resetGame(boolean newGame) {
    frameCounter = 0;
    animStep = -1;
    cursorColumn = 7;
    cursorTarget = 7;
    sourceColumn = -1;
    cardX = 9;
    cardY = 7;
    heldCount = 0;
    lastCardTaken = 0;
    backgroundDirty = 1;
    onDeck = 1;
    quickMoveFlag = 0;
    stockRecycling = 0;
    stackCount = 0;
    liftLevel = 0;
    setSidePanelMode((byte) 2);
    hudDirty = 1;
    if ((optionFlags & 8) == 0) {
      score = 0;
    } else {
      if (newGame) {
        score = -52;
      } else {
        score -= 52;
      }
      redealCount = 0;
    }
    scoreChanged = 1;
    // The timer stays at -1, not running, until the first action; drawTimer shows an empty timer
    // until then.
    timerValue = -1;
    if ((optionFlags & 4) != 0) {
      timerDirty = 1;
    } else {
      timerDirty = 0;
    }
    changeScene((byte) 4);
  }

  /**
   * Continues play from the menu. A saved interrupted scene resumes at its saved step with a full
   * repaint. Otherwise the whole table is rebuilt area by area into tableBuffer.
   */
  private void resumeOrDeal() {
    changeScene((byte) 3);
    if (savedScene != 3) {
      currentScreen = savedScene;
      animStep = savedProgress;
      savedScene = 3;
      needsFullRedraw = true;
    } else {
      frameCounter = 0;
      animStep = -1;
      backgroundDirty = 1;
      scoreChanged = 1;
      setSidePanelMode((byte) 2);
      hudDirty = 1;
      if ((optionFlags & 4) != 0) {
        timerDirty = 1;
      } else {
        timerDirty = 0;
      }
      redrawTable();
      // redrawTable repaints only redrawTarget, so each column, each foundation and the stock is
      // set in turn to rebuild the complete table.
      for (int col = 0; col < 7; col++) {
        redrawTarget = (byte) col;
        redrawTable();
      }
      for (int pile = 0; pile < 4; pile++) {
        redrawTarget = (byte) ((pile << 4) + 8);
        redrawTable();
      }
      redrawTarget = 7;
      redrawTable();
      redrawTarget = -1;
      drawHeldFlag = 1;
    }
  }

  /**
   * Switching to mode 0 or 1 starts a 20-frame display; paint case 3 counts it down and then
   * returns to mode 2. Asking for the current mode again does not restart the count.
   */
  private void setSidePanelMode(byte requestedMode) {
    if (requestedMode != sidePanelMode) {
      if (requestedMode == 1) {
        sidePanelTimer = 20;
      } else if (requestedMode == 0) {
        sidePanelTimer = 20;
      } else {
        sidePanelTimer = -1;
      }
      sidePanelMode = requestedMode;
      hudDirty = 1;
    }
  }

  /**
   * Finds the first slot of the active table whose value is below score, so ties rank below older
   * entries. It shifts the lower entries down, dropping the last one. For example, with
   * 500,400,300,200,100,50,0 a score of 400 goes to slot 2 and the 0 is lost. selectedHighScore is
   * left at that slot, or -1 if the score ranks below all seven.
   */
  private void insertHighScore() {
    int offset;
    if ((optionFlags & 8) != 0) {
      offset = 0;
    } else {
      offset = 7;
    }
    selectedHighScore = 0;
    while (selectedHighScore < 7 && score <= highScoreValues[selectedHighScore + offset]) {
      selectedHighScore++;
    }
    if (selectedHighScore != 7) {
      int i = 7;
      while (--i > selectedHighScore) {
        highScoreValues[i + offset] = highScoreValues[i - 1 + offset];
        highScoreNames[i + offset] = highScoreNames[i - 1 + offset];
        highScoreFlags[i + offset] = highScoreFlags[i - 1 + offset];
      }
      highScoreValues[selectedHighScore + offset] = score;
      highScoreNames[selectedHighScore + offset] = new String(nameChars);
      highScoreFlags[selectedHighScore + offset] = optionFlags;
      nameCursor = 0;
      return;
    }
    selectedHighScore = -1;
  }

  /**
   * Chooses cursorTarget for a direction: 1 left, 2 right, 3 middle column, 4 first column, 5 last
   * column, 6 and 8 stock, 7 foundation. It then computes the pixel target and starts a scene 7
   * flight from the hand's current position.
   */
  private void moveCursor(short direction) {
    byte original = cursorColumn;
    cursorTarget = cursorColumn;
    switch (direction) {
      case 0:
        if (cursorColumn == -1) {
          break;
        }
        if (cursorColumn < 7) {
          if (heldCount > 0) {
            cursorTarget = 8;
            break;
          }
          cursorTarget = 7;
        }
        break;
      case 1:
        if (cursorColumn == -1) {
          cursorTarget = 7;
          break;
        }
        // With an empty hand, left skips empty columns and wraps to the rightmost non-empty
        // column. With cards in hand, every column is a possible drop, so it simply steps left and
        // wraps 0 to 6.
        if (cursorColumn < 7) {
          if (heldCount == 0) {
            int col;
            for (col = cursorColumn - 1; col >= 0 && (tableau[col][0][0] & 1) == 0; col--) {}
            if (col > -1) {
              cursorTarget = (byte) col;
              break;
            }
            int wrap = 7;
            while (--wrap >= 0 && (tableau[wrap][0][0] & 1) == 0) {}
            if (wrap > -1) {
              cursorTarget = (byte) wrap;
            }
            break;
          }
          cursorTarget = (byte) (cursorColumn - 1);
          if (cursorTarget < 0) {
            cursorTarget = 6;
          }
          break;
        }
        if (cursorColumn == 7) {
          if (heldCount == 0) {
            onDeck = 1;
          }
          break;
        }
        // On a foundation with an empty hand, left moves to the next non-empty pile to the left.
        // If there is none, it goes to the waste (onDeck 0).
        if (heldCount == 0) {
          int pile;
          for (pile = (cursorColumn >> 4) - 1; pile >= 0 && (foundations[pile][0][0] & 1) == 0; pile--) {}
          if (pile == -1) {
            onDeck = 0;
            cursorTarget = 7;
            break;
          }
          cursorTarget = (byte) ((pile << 4) + 8);
          break;
        }
        onDeck = 0;
        cursorTarget = 7;
        break;
      case 2:
        if (cursorColumn == -1) {
          if (heldCount == 0) {
            int pile;
            for (pile = 0; pile <= 3 && (foundations[pile][0][0] & 1) == 0; pile++) {}
            if (pile < 4) {
              cursorTarget = (byte) ((pile << 4) + 8);
            }
          }
          break;
        }
        if (cursorColumn < 7) {
          if (heldCount == 0) {
            int col;
            for (col = cursorColumn + 1; col <= 6 && (tableau[col][0][0] & 1) == 0; col++) {}
            if (col < 7) {
              cursorTarget = (byte) col;
              break;
            }
            int wrap;
            for (wrap = 0; wrap < 7 && (tableau[wrap][0][0] & 1) == 0; wrap++) {}
            if (wrap > -1) {
              cursorTarget = (byte) wrap;
            }
            break;
          }
          cursorTarget = (byte) (cursorColumn + 1);
          if (cursorTarget > 6) {
            cursorTarget = 0;
          }
          break;
        }
        // Right from the face-down stock goes to the waste if it has cards shown. Otherwise, and
        // from the waste, it goes to the rightmost non-empty foundation.
        if (cursorColumn == 7) {
          if (onDeck == 1) {
            if (stockCount > 0) {
              onDeck = 0;
              break;
            }
            int pile;
            for (pile = 3; pile >= 0 && (foundations[pile][0][0] & 1) == 0; pile--) {}
            if (pile > -1) {
              cursorTarget = (byte) ((pile << 4) + 8);
            }
            break;
          }
          int pile;
          for (pile = 3; pile >= 0 && (foundations[pile][0][0] & 1) == 0; pile--) {}
          if (pile > -1) {
            cursorTarget = (byte) ((pile << 4) + 8);
            break;
          }
          if (heldCount == 1) {
            cursorTarget = 8;
          }
          break;
        }
        if (heldCount == 0) {
          int pile;
          for (pile = (cursorColumn >> 4) + 1; pile <= 3 && (foundations[pile][0][0] & 1) == 0; pile++) {}
          if (pile < 4) {
            cursorTarget = (byte) ((pile << 4) + 8);
          }
        }
        break;
      // Key 8 aims at column 3. With an empty hand it looks rightwards for a non-empty column
      // first, then leftwards.
      case 3:
        if (heldCount == 0) {
          int col;
          for (col = 3; col <= 6 && (tableau[col][0][0] & 1) == 0; col++) {}
          if (col < 7) {
            cursorTarget = (byte) col;
            break;
          }
          int back;
          for (back = 3; back >= 0 && (tableau[back][0][0] & 1) == 0; back--) {}
          if (back > -1) {
            cursorTarget = (byte) back;
          }
          break;
        }
        cursorTarget = 3;
        break;
      case 4:
        if (heldCount == 0) {
          int col;
          for (col = 0; col <= 6 && (tableau[col][0][0] & 1) == 0; col++) {}
          if (col < 7) {
            cursorTarget = (byte) col;
          }
          break;
        }
        cursorTarget = 0;
        break;
      case 5:
        if (heldCount == 0) {
          int col;
          for (col = 6; col >= 0 && (tableau[col][0][0] & 1) == 0; col--) {}
          if (col > -1) {
            cursorTarget = (byte) col;
          }
          break;
        }
        cursorTarget = 6;
        break;
      case 6:
        if (heldCount == 0) {
          onDeck = 1;
          cursorTarget = 7;
          break;
        }
        if (heldCount == 1 && cursorColumn == 7) {
          onDeck = 1;
          cursorTarget = 7;
        }
        break;
      case 7:
        {
          if (heldCount > 0) {
            cursorTarget = 8;
            break;
          }
          int pile;
          for (pile = 3; pile >= 0 && (foundations[pile][0][0] & 1) == 0; pile--) {}
          if (pile > -1) {
            cursorTarget = (byte) ((pile << 4) + 8);
          }
          break;
        }
      case 8:
        if (heldCount == 0) {
          if (stockCount != 0) {
            onDeck = 0;
          } else {
            onDeck = 1;
          }
          cursorTarget = 7;
          break;
        }
        if (heldCount == 1 && cursorTarget == cursorColumn) {
          cursorTarget = 7;
        }
        break;
      default:
        break;
    }
    // The cursor never rests on an empty waste with an empty hand; it is placed on the face-down
    // stock instead.
    if (cursorTarget == 7 && stockCount == 0 && heldCount == 0) {
      onDeck = 1;
    }
    if (cursorTarget == -1) {
      targetX = 5;
      targetY = 7;
    } else if (cursorTarget < 7) {
      targetX = 7 + cursorTarget * 17 + 4;
      targetY = 31;
      if ((tableau[cursorTarget][0][0] & 1) != 0) {
        int faceUp = 0;
        int row;
        for (row = 0; row < 21 && (tableau[cursorTarget][row][0] & 1) != 0; row++) {
          if ((tableau[cursorTarget][row][0] & 2) == 0) {
            targetY += 2;
          } else {
            targetY += 8;
            faceUp++;
          }
        }
        if (faceUp >= 1 && heldCount == 0) {
          targetY -= 8;
        }
        if (heldCount != 0) {
          targetX += 4;
        }
        if ((tableau[cursorTarget][row + 1][0] & 2) != 0
            || (tableau[cursorTarget][row][0] & 2) != 0 && heldCount > 0) {
          targetY += 21;
        }
      } else {
        targetX += 4;
      }
    } else if (cursorTarget == 7) {
      // Held cards may only go back to the waste they came from; any other move to the stock
      // cancels and keeps the old position.
      if (heldCount != 0 && sourceColumn != 7) {
        cursorTarget = original;
        return;
      }
      targetX = 9;
      targetY = 7;
      if (onDeck == 0) {
        // In three-card mode the hand points at the rightmost shown waste card, 7 pixels per extra
        // card. With 3 shown that is 9+17+14 = 40.
        if ((optionFlags & 1) != 0) {
          if (stockCount - 1 < 0) {
            targetX += 17;
          } else {
            targetX += 17 + (stockCount - 1) * 7;
          }
          if (heldCount == 1 && stockCount > 0 && !wasteLifted) {
            targetX += 7;
          }
        } else {
          targetX += 17;
        }
      }
      if (heldCount > 0 && stockCount == 1 && wasteLifted) {
        targetX += 2;
      }
    } else {
      if (heldCount > 0) {
        // Carried cards can only go to their own suit's pile, so the target is forced to it.
        cursorTarget = (byte) (((heldCards[0] & 0x30) >> 4 << 4) + 8);
      }
      // Foundation piles are 17 pixels apart from x 53. Pile 2 with an empty hand gives 53+34+8-4
      // = 91.
      targetX = 53 + (cursorTarget >> 4) * 17 + 4 + 4;
      targetY = 7;
      if (heldCount == 0) {
        targetX -= 4;
      }
    }
    if (heldCount > 0) {
      targetX += 4;
      targetY += 2;
    }
    startX = cardX;
    startY = cardY;
    switch (gameMode) {
      case 0:
        // The flight takes one frame per 8 pixels of the longer axis in gameMode 0 and per 16
        // otherwise. For example, a 34-pixel move in gameMode 1 lasts 34 >> 4 = 2 steps.
        animTarget = Math.max(Math.abs(targetX - startX), Math.abs(targetY - startY)) >> 3;
        break;
      case 1:
        animTarget = Math.max(Math.abs(targetX - startX), Math.abs(targetY - startY)) >> 4;
        break;
      case 2:
        animTarget = Math.max(Math.abs(targetX - startX), Math.abs(targetY - startY)) >> 4;
        break;
      default:
        break;
    }
    changeScene((byte) 7);
  }

  /**
   * Picks up or drops at cursorColumn. With an empty hand, an empty column gives the rejection
   * blink (scene 16), a face-down top card is flipped (scene 27), and anything else is lifted
   * (scene 8). With cards in hand, dropHeldCard decides whether the drop is allowed.
   */
  private void pickUpCard() {
    if (heldCount == 0) {
      if (cursorColumn >= 0 && cursorColumn <= 6) {
        int row;
        for (row = 20; row >= 0 && (tableau[cursorColumn][row][0] & 1) == 0; row--) {}
        if (row < 0) {
          changeScene((byte) 16);
          return;
        }
        if ((tableau[cursorColumn][row][0] & 2) == 0) {
          changeScene((byte) 27);
        } else {
          changeScene((byte) 8);
        }
      } else {
        changeScene((byte) 8);
      }
    } else if (dropHeldCard() > 0) {
      // One card is placed in a single animation (scene 9). A run is put down one card at a time
      // with scene 11, and autoMoveFlag repeats this for the rest when dropping back on the source
      // or when key 5 was used.
      if (heldCount == 1) {
        autoMoveFlag = 0;
        changeScene((byte) 9);
      } else {
        int row;
        for (row = 20; row > -1 && (tableau[cursorColumn][row][0] & 2) == 0; row--) {}
        if (row < 0) {
          lastCardTaken = 1;
        }
        if (cursorTarget == sourceColumn || lastKey == KEY_NUM5) {
          autoMoveFlag = 1;
        }
        changeScene((byte) 11);
      }
    } else {
      changeScene((byte) 16);
    }
  }

  /**
   * lift true lifts one more card from the cursor column onto the held run. false returns the most
   * recently lifted card. Both keep the automatic sequence going only as long as the column
   * allows.
   */
  private void handleAction(boolean lift) {
    if (lift) {
      if (heldCount < 1) {
        pickUpCard();
      } else {
        int row;
        // Finds the highest face-up row. If the card under it is face-down, or there is none, it
        // is the last card of the run, so the automatic lifting stops after it.
        for (row = 20; row > -1 && (tableau[cursorColumn][row][0] & 2) == 0; row--) {}
        if (row >= 0) {
          if (row == 0 || (tableau[cursorColumn][row - 1][0] & 2) == 0) {
            lastCardTaken = 1;
            autoMoveFlag = 0;
          }
          changeScene((byte) 10);
        } else {
          autoMoveFlag = 0;
          changeScene((byte) 3);
        }
      }
    } else if (heldCount > 1) {
      int row;
      for (row = 20; row > -1 && (tableau[cursorColumn][row][0] & 2) == 0; row--) {}
      if (row < 0) {
        lastCardTaken = 1;
      }
      autoMoveFlag = 0;
      changeScene((byte) 11);
    } else {
      pickUpCard();
    }
  }

  /**
   * Starts turning stock cards onto the waste, or recycles the waste once the face-down cards are
   * used up. dealCount is 1 or 3 but never more than the face-down cards left. For example, in
   * three-card mode with face-down cards only at indices 0 and 1, it is 2.
   */
  private void dealFromStock() {
    dealCount = 0;
    int top;
    for (top = 23; top > -1 && (stockPile[top][0] & 1) == 0; top--) {}
    if (top > -1) {
      if ((stockPile[top][0] & 2) == 0) {
        for (int k = 0; k < 1 + (optionFlags & 1) * 2; k++) {
          dealCount++;
          if (top - k == 0) {
            break;
          }
        }
        changeScene((byte) 5);
      } else {
        // Skips the face-up waste cards above the face-down part to find the last face-down card.
        while ((stockPile[top][0] & 2) != 0 && --top >= 0) {}
        if (top >= 0) {
          for (int k = 0; k < 1 + (optionFlags & 1) * 2; k++) {
            dealCount++;
            if (top - k == 0) {
              break;
            }
          }
          changeScene((byte) 5);
        } else if ((optionFlags & 2) != 0 || (optionFlags & 8) != 0 && (optionFlags & 1) != 0 && redealCount < 2) {
          changeScene((byte) 6);
          if ((optionFlags & 8) == 0) {
            score -= 20;
            if (score < 0) {
              score = 0;
            }
            scoreChanged = 1;
            setSidePanelMode((byte) 1);
          } else {
            redealCount++;
          }
        }
      }
    }
    stockEmptied = 0;
  }

  // Returns the number of held cards the target accepts, 0 if the move is not allowed
  private byte dropHeldCard() {
    // Dropping back on the source is always allowed and scores nothing. A tableau drop needs a
    // rank 13 card on an empty column, or one rank lower and a different 0x10 bit than the top
    // card. A foundation drop takes only a single card: a rank 1 card on an empty pile, or exactly
    // the next code of the same suit. Accepted moves change score at once, before any animation
    // runs.
    if (cursorTarget == sourceColumn) {
      return heldCount;
    }
    byte accepted;
    if (cursorTarget < 7) {
      int row;
      for (row = 19; row > -1 && (tableau[cursorTarget][row][0] & 1) == 0; row--) {}
      if (row < 0) {
        if ((heldCards[0] & 0xf) == 13) {
          accepted = heldCount;
        } else {
          accepted = 0;
        }
      } else if ((heldCards[0] & 0xf) == (tableau[cursorTarget][row][1] & 0xf) - 1
          && (heldCards[0] & 0x10) != (tableau[cursorTarget][row][1] & 0x10)) {
        accepted = heldCount;
      } else {
        accepted = 0;
      }
      if (autoFlag == 1) {
        accepted = heldCount;
      }
      if (accepted > 0) {
        // Waste to tableau scores 5 in standard scoring. Foundation to tableau costs 15, never
        // below zero, or 5 in bit-8 scoring, where the score may go negative.
        if (sourceColumn == 7) {
          if ((optionFlags & 8) == 0) {
            score += 5;
            setSidePanelMode((byte) 0);
          }
        } else if (sourceColumn > 7) {
          if ((optionFlags & 8) == 0) {
            score -= 15;
            setSidePanelMode((byte) 1);
            if (score < 0) {
              score = 0;
            }
          } else {
            score -= 5;
            setSidePanelMode((byte) 1);
          }
        }
        scoreChanged = 1;
      }
    } else {
      if (cursorTarget == 7) {
        return 0;
      }
      if (heldCount > 1) {
        return 0;
      }
      int pile = cursorTarget >> 4;
      int row;
      for (row = 11; row > -1 && (foundations[pile][row][0] & 1) == 0; row--) {}
      if (row < 0) {
        if ((heldCards[0] & 0xf) == 1) {
          accepted = heldCount;
        } else {
          accepted = 0;
        }
      } else if (heldCards[0] == foundations[pile][row][1] + 1) {
        accepted = heldCount;
      } else {
        accepted = 0;
      }
      if (autoFlag == 1) {
        accepted = heldCount;
      }
      if (accepted > 0) {
        if ((optionFlags & 8) == 0) {
          score += 10;
        } else {
          score += 5;
        }
        setSidePanelMode((byte) 0);
        scoreChanged = 1;
      }
    }
    return accepted;
  }

  /**
   * Moves the hand in a straight line from (startX, startY) to the target. For example, from x 9
   * to 45 in 2 steps the hand is at 9, then 27, then exactly 45. Division only happens while
   * animStep is positive, and animStep starts at animTarget, so animTarget is at least 1 there.
   */
  private void animateFlight() {
    if (animStep > 0) {
      cardX = startX + (animTarget - animStep) * (targetX - startX) / animTarget;
      cardY = startY + (animTarget - animStep) * (targetY - startY) / animTarget;
    } else {
      cardX = targetX;
      cardY = targetY;
      cursorColumn = cursorTarget;
    }
    animStep--;
    redrawTable();
  }

  /**
   * Lift animation, played from animStep 5 down to 0. Frames 5 and 4 draw the hand over the card.
   * Frame 3 takes the card out of its pile into heldCards[0]. Frames 2-0 nudge the hand down and
   * right.
   */
  private void animatePickup() {
    switch (animStep) {
      case 0:
        cardX++;
        cardY++;
        redrawTable();
        break;
      case 1:
        cardX++;
        cardY++;
        redrawTable();
        break;
      case 2:
        cardY++;
        redrawTable();
        break;
      case 3:
        // A column gives its highest occupied card. A foundation gives its top face-up card. The
        // waste gives its first face-up card, and the cards after it are shifted down one slot to
        // keep the stock packed.
        if (cursorColumn < 7) {
          int row;
          for (row = 20; row >= 0 && (tableau[cursorColumn][row][0] & 1) == 0; row--) {}
          heldCards[0] = tableau[cursorColumn][row][1];
          tableau[cursorColumn][row][0] = 0;
          tableau[cursorColumn][row][1] = 0;
        } else if (cursorColumn > 7) {
          int pile = (cursorColumn & 0x30) >> 4;
          for (int row = 12; row >= 0; row--) {
            if ((foundations[pile][row][0] & 2) != 0) {
              heldCards[0] = foundations[pile][row][1];
              foundations[pile][row][0] = 0;
              foundations[pile][row][1] = 0;
              break;
            }
          }
        } else {
          int i;
          for (i = 0; i < 24 && (stockPile[i][0] & 2) == 0; i++) {}
          heldCards[0] = stockPile[i][1];
          for (; i < 23; i++) {
            stockPile[i][1] = stockPile[i + 1][1];
            stockPile[i][0] = stockPile[i + 1][0];
          }
          stockPile[23][1] = 0;
          stockPile[23][0] = 0;
          // wasteLifted records that the last shown waste card was taken, so growStackCount shows
          // one card again when something is returned.
          if (stockCount == 1) {
            wasteLifted = true;
          } else {
            wasteLifted = false;
          }
          shrinkStackCount();
        }
        sourceColumn = cursorColumn;
        redrawTarget = cursorColumn;
        cardY++;
        drawHeldFlag = 1;
        heldCount = 1;
        redrawTable();
        redrawTarget = -1;
        if ((optionFlags & 0x10) != 0) {
          playTrack(4);
        }
        break;
      case 4:
        redrawTable();
        cardX += 3;
        cardY--;
        frameGraphics.setClip(cardX, cardY, 11, 15);
        frameGraphics.drawImage(cardSets[1], cardX - 130, cardY - 30, 20);
        break;
      case 5:
        drawHeldFlag = 0;
        redrawTable();
        cardX += 3;
        cardY--;
        frameGraphics.setClip(cardX, cardY, 11, 15);
        frameGraphics.drawImage(cardSets[1], cardX - 130, cardY - 15, 20);
        break;
      default:
        break;
    }
    animStep--;
  }

  /**
   * Place animation from animStep 5 down to 0. Frame 2 writes the held cards into the target pile
   * as occupied and face up, and frame 0 clears sourceColumn so the move is final.
   */
  private void animatePlace() {
    cardY += liftOffsets[5 - animStep];
    switch (animStep) {
      case 0:
        lastColumn = sourceColumn;
        sourceColumn = -1;
        cardX -= 3;
        redrawTable();
        redrawTarget = -1;
        break;
      case 1:
        drawHeldFlag = 1;
        cardX -= 3;
        redrawTable();
        break;
      case 2:
        if (cursorTarget < 7) {
          // Held cards are appended above the column's top row in heldCards order, starting from
          // index 0.
          int row;
          for (row = 19; row > -1 && (tableau[cursorTarget][row][0] & 1) == 0; row--) {}
          for (int i = 0; i < heldCount; i++) {
            tableau[cursorTarget][row + 1 + i][0] = 3;
            tableau[cursorTarget][row + 1 + i][1] = heldCards[i];
            heldCards[i] = 0;
          }
        } else if (cursorTarget == 7) {
          // A card returned to the waste is inserted as its first face-up card, with the other
          // face-up cards shifted up one slot.
          int i;
          for (i = 23; i > 0; i--) {
            if ((stockPile[i - 1][0] & 1) != 0) {
              if ((stockPile[i - 1][0] & 2) == 0) {
                break;
              }
              stockPile[i][1] = stockPile[i - 1][1];
              stockPile[i][0] = stockPile[i - 1][0];
            }
          }
          growStackCount();
          stockPile[i][1] = heldCards[0];
          stockPile[i][0] = 3;
        } else {
          int pile = (heldCards[0] & 0x30) >> 4;
          int row;
          for (row = 11; row > -1 && (foundations[pile][row][0] & 1) == 0; row--) {}
          foundations[pile][row + 1][0] = 3;
          foundations[pile][row + 1][1] = heldCards[0];
          scoreChanged = 1;
        }
        redrawTarget = cursorTarget;
        heldCount = 0;
        drawHeldFlag = 0;
        redrawTable();
        redrawTarget = -1;
        frameGraphics.setClip(cardX, cardY, 11, 15);
        frameGraphics.drawImage(cardSets[1], cardX - 130, cardY - 15, 20);
        break;
      case 3:
        // A card moved onto a foundation from the table or stock plays sound 2; every other
        // placement plays sound 0.
        if (cursorTarget > 7 && sourceColumn <= 7) {
          if ((optionFlags & 0x10) != 0) {
            playTrack(2);
          }
        } else if ((optionFlags & 0x10) != 0) {
          playTrack(0);
        }
        redrawTable();
        break;
      case 4:
        cardX--;
        redrawTable();
        break;
      case 5:
        cardX--;
        redrawTable();
        break;
      default:
        break;
    }
    animStep--;
  }

  /**
   * Lifts the next card of a run onto the hand in one to three frames. Frame 0 shifts the held
   * cards up one index and puts the column's top card at index 0, so heldCards[0] is always the
   * last card lifted.
   */
  private void animateTransfer() {
    redrawTarget = cursorColumn;
    switch (animStep) {
      case 0:
        {
          for (int i = heldCount; i > 0; i--) {
            heldCards[i] = heldCards[i - 1];
          }
          int row;
          for (row = 20; row >= 0 && (tableau[cursorColumn][row][0] & 1) == 0; row--) {}
          heldCards[0] = tableau[cursorColumn][row][1];
          tableau[cursorColumn][row][0] = 0;
          tableau[cursorColumn][row][1] = 0;
          heldCount++;
          drawHeldFlag = 1;
          redrawTarget = cursorColumn;
          cardX -= 5;
          cardX++;
          cardX -= 5;
          cardY += 2;
          cardX++;
          cardY += 2;
          redrawTable();
          if (lastCardTaken == 1) {
            lastCardTaken = 0;
          }
          break;
        }
      case 1:
        cardX -= 5;
        redrawTable();
        frameGraphics.setClip(cardX - 10 + 7, cardY - 4, 4, 21);
        // The card image is drawn 10 pixels left and 4 above the hand, at the sheet cell given by
        // the card code minus 1, clipped to a narrow strip so only part of the card shows.
        frameGraphics.drawImage(cardSets[(heldCards[0] - 1 & 0x10) >> 4], cardX - 10 - (heldCards[0] - 1 & 7) * 16,
            cardY - 4 - (((heldCards[0] - 1 & 0x20) >> 4) + ((heldCards[0] - 1 & 0xf) >> 3)) * 21, 20);
        frameGraphics.setClip(cardX, cardY, 11, 15);
        frameGraphics.drawImage(cardSets[1], cardX - 130, cardY - 30, 20);
        if ((optionFlags & 0x10) != 0) {
          playTrack(4);
        }
        break;
      case 2:
        cardX += 5;
        cardY--;
        cardX += 4;
        cardY--;
        cardX += 4;
        cardY--;
        cardY--;
        redrawTable();
        frameGraphics.setClip(cardX - 10 + 3, cardY - 4, 8, 21);
        frameGraphics.drawImage(cardSets[(heldCards[0] - 1 & 0x10) >> 4], cardX - 10 - (heldCards[0] - 1 & 7) * 16,
            cardY - 4 - (((heldCards[0] - 1 & 0x20) >> 4) + ((heldCards[0] - 1 & 0xf) >> 3)) * 21, 20);
        frameGraphics.setClip(cardX, cardY, 11, 15);
        frameGraphics.drawImage(cardSets[1], cardX - 130, cardY - 30, 20);
        break;
      default:
        break;
    }
    animStep--;
  }

  /**
   * Returns heldCards[0] to the cursor column. Frame 2 writes it above the column's top card and
   * shifts the rest of the run down one index; frames 1 and 0 move the hand back.
   */
  private void animateReturn() {
    cardY += dropOffsets[2 - animStep];
    switch (animStep--) {
      case 0:
        cardX -= 5;
        cardX -= 4;
        cardX -= 4;
        cardY += 4;
        drawHeldFlag = 1;
        redrawTable();
        break;
      case 1:
        cardX += 7;
        redrawTable();
        frameGraphics.setClip(cardX - 10, cardY - 6, 16, 21);
        frameGraphics.drawImage(cardSets[(heldCards[0] - 1 & 0x10) >> 4], cardX - 10 - (heldCards[0] - 1 & 7) * 16,
            cardY - 6 - (((heldCards[0] - 1 & 0x20) >> 4) + ((heldCards[0] - 1 & 0xf) >> 3)) * 21, 20);
        frameGraphics.setClip(cardX, cardY, 11, 15);
        frameGraphics.drawImage(cardSets[1], cardX - 130, cardY - 30, 20);
        break;
      case 2:
        {
          cardX--;
          cardX--;
          drawHeldFlag = 1;
          int row;
          for (row = 20; row >= 0 && (tableau[cursorColumn][row][0] & 1) == 0; row--) {}
          tableau[cursorColumn][row + 1][1] = heldCards[0];
          tableau[cursorColumn][row + 1][0] = 3;
          for (int i = 0; i < heldCount; i++) {
            heldCards[i] = heldCards[i + 1];
          }
          heldCount--;
          drawHeldFlag = 0;
          redrawTarget = cursorColumn;
          redrawTable();
          redrawTarget = -1;
          cardX += 8;
          frameGraphics.setClip(cardX - 10 + 8, cardY - 6, 9, 21);
          frameGraphics.drawImage(cardSets[(heldCards[0] - 1 & 0x10) >> 4], cardX - 10 - (heldCards[0] - 1 & 7) * 16,
              cardY - 6 - (((heldCards[0] - 1 & 0x20) >> 4) + ((heldCards[0] - 1 & 0xf) >> 3)) * 21, 20);
          frameGraphics.setClip(cardX, cardY, 11, 15);
          frameGraphics.drawImage(cardSets[1], cardX - 130, cardY - 30, 20);
          if (cursorTarget > 7 && sourceColumn <= 7) {
            if ((optionFlags & 0x10) != 0) {
              playTrack(2);
            }
            break;
          }
          if ((optionFlags & 0x10) != 0) {
            playTrack(0);
          }
          break;
        }
      default:
        break;
    }
  }

  /**
   * For animStep 8 down to 0, (animStep >> 1) & 1 hides the hand on steps 7, 6, 3 and 2, giving
   * two short blinks.
   */
  private void animateBlink() {
    drawHeldFlag = (byte) (1 - (animStep >> 1 & 1));
    redrawTable();
    animStep--;
  }

  /**
   * Deals over 41 frames, with animTarget fixed at 40. Frame 40 clears all piles and reseeds the
   * deck. Frames 40-13 deal rows 0-6 of the tableau, one card per column and starting one column
   * further right each row. Frame 12 fills the 24 stock slots. Frames 11-5 turn each column's last
   * card face up. The final frames repaint the stock and foundations.
   */
  private void animateDeal() {
    switch (animStep) {
      case 0:
      case 1:
      case 2:
      case 3:
        redrawTarget = (byte) ((animTarget - animStep - 37 << 4) + 8);
        break;
      case 4:
        redrawTarget = 7;
        break;
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
        // At animStep 11 the index is 40-11-29 = 0 and at 5 it is 6, so column c flips row c, its
        // last dealt card.
        tableau[animTarget - animStep - 29][animTarget - animStep - 29][0] |= 2;
        redrawTarget = (byte) (animTarget - animStep - 29);
        break;
      case 12:
        for (int i = 0; i < 24; i++) {
          stockPile[i][1] = cardCodes[drawRandomCard()];
          stockPile[i][0] = 1;
        }
        // The deck is fully dealt at this point, so the random generator is released.
        random = null;
        System.gc();
        redrawTarget = 8;
        break;
      case 13:
        tableau[6][6][0] = 1;
        tableau[6][6][1] = cardCodes[drawRandomCard()];
        redrawTarget = 6;
        break;
      case 14:
      case 15:
        tableau[animTarget - animStep - 20][5][0] = 1;
        tableau[animTarget - animStep - 20][5][1] = cardCodes[drawRandomCard()];
        redrawTarget = (byte) (animTarget - animStep - 20);
        break;
      case 16:
      case 17:
      case 18:
        tableau[animTarget - animStep - 18][4][0] = 1;
        tableau[animTarget - animStep - 18][4][1] = cardCodes[drawRandomCard()];
        redrawTarget = (byte) (animTarget - animStep - 18);
        break;
      case 19:
      case 20:
      case 21:
      case 22:
        tableau[animTarget - animStep - 15][3][0] = 1;
        tableau[animTarget - animStep - 15][3][1] = cardCodes[drawRandomCard()];
        redrawTarget = (byte) (animTarget - animStep - 15);
        break;
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
        tableau[animTarget - animStep - 11][2][0] = 1;
        tableau[animTarget - animStep - 11][2][1] = cardCodes[drawRandomCard()];
        redrawTarget = (byte) (animTarget - animStep - 11);
        break;
      case 28:
      case 29:
      case 30:
      case 31:
      case 32:
      case 33:
        tableau[animTarget - animStep - 6][1][0] = 1;
        tableau[animTarget - animStep - 6][1][1] = cardCodes[drawRandomCard()];
        redrawTarget = (byte) (animTarget - animStep - 6);
        break;
      case 34:
      case 35:
      case 36:
      case 37:
      case 38:
      case 39:
        // Row 0: animStep 39 down to 34 deals columns 1 to 6; column 0 was dealt on frame 40.
        tableau[animTarget - animStep][0][0] = 1;
        tableau[animTarget - animStep][0][1] = cardCodes[drawRandomCard()];
        redrawTarget = (byte) (animTarget - animStep);
        break;
      case 40:
        for (int i = 0; i < 52; i++) {
          cardAvailable[i] = true;
        }
        random = new Random(System.currentTimeMillis());
        cardsLeftInDeck = 52;
        for (int col = 0; col < 7; col++) {
          for (int row = 0; row < 21; row++) {
            tableau[col][row][1] = 0;
            tableau[col][row][0] = 0;
          }
        }
        for (int pile = 0; pile < 4; pile++) {
          for (int row = 0; row < 13; row++) {
            foundations[pile][row][1] = 0;
            foundations[pile][row][0] = 0;
          }
        }
        // Clears every tableau, foundation and stock slot before dealing; cardsLeftInDeck resets
        // to 52 so drawRandomCard picks among all cards again.
        for (int i = 0; i < 24; i++) {
          stockPile[i][1] = 0;
          stockPile[i][0] = 0;
        }
        tableau[0][0][0] = 1;
        tableau[0][0][1] = cardCodes[drawRandomCard()];
        redrawTarget = 0;
        drawHeldFlag = 0;
        break;
      default:
        break;
    }
    redrawTable();
    animStep--;
  }

  /**
   * Picks uniformly among the cards still in the deck: it takes a number below cardsLeftInDeck and
   * walks cardAvailable to that available card. The return value indexes cardCodes.
   */
  private int drawRandomCard() {
    int pickCard = Math.abs(random.nextInt()) % cardsLeftInDeck;
    for (int index = 0; index < 52; index++) {
      if (cardAvailable[index] && --pickCard < 0) {
        cardAvailable[index] = false;
        cardsLeftInDeck--;
        return index;
      }
    }
    return -1;
  }

  /**
   * Draws one frame of the current scene into frameBuffer, then copies the buffer to the screen.
   * The logo and exit screens draw straight to g and return before the copy.
   */
  public void paint(Graphics g) {
    switch (currentScreen) {
      case 1:
        g.setColor(0);
        g.fillRect(0, 0, 130, 130);
        g.drawImage(logoImage, 65, 65, Graphics.VCENTER | Graphics.HCENTER);
        // The logo stays for the 30 steps set by changeScene(1), then loading starts.
        if (--animStep < 0) {
          changeScene((byte) 24);
        }
        return;
      case 2:
        frameGraphics.setClip(0, 0, 130, 130);
        frameGraphics.drawImage(splashImage, 0, 0, 20);
        frameGraphics.setClip(97, 124, 20, 5);
        frameGraphics.drawImage(spriteSheets[0], 97, 46, 20);
        // animStep moves one step per frame and reverses once it passes -1 or 1, so the small
        // sprite bobs between -2 and 2.
        if (pulseUp) {
          animStep++;
        } else {
          animStep--;
        }
        if (animStep < -1 || animStep > 1) {
          pulseUp = !pulseUp;
        }
        frameGraphics.setClip(122, 124 + animStep, 7, 20);
        frameGraphics.drawImage(spriteSheets[0], 102, 124 + animStep - 78, 20);
        break;
      case 3:
        // The menu background is released during play to free memory; drawMenu loads it again when
        // needed.
        if (menuBackground != null) {
          menuBackground = null;
          System.gc();
        }
        if ((optionFlags & 4) != 0) {
          midlet.updateTimer();
        }
        redrawTable();
        if (sidePanelMode != 1 && sidePanelMode != 0) {
          break;
        }
        if (sidePanelTimer < 0) {
          setSidePanelMode((byte) 2);
          break;
        }
        sidePanelTimer--;
        break;
      case 4:
        // Scene 4 deals until animStep runs out, then marks the game as started and shows the
        // hand.
        if (animStep >= 0) {
          animateDeal();
          break;
        }
        gameStarted = true;
        redrawTarget = -1;
        drawHeldFlag = 1;
        changeScene((byte) 3);
        break;
      case 5:
        if (animStep >= 0) {
          switch (gameMode) {
            case 0:
              animateStockTurn();
              break;
            case 1:
              animateDrop();
              break;
            default:
              break;
          }
          break;
        }
        // In three-card mode, scene 5 restarts while dealCount is above 0, so each card gets its
        // own turn animation.
        if (dealCount > 0) {
          changeScene((byte) 5);
          break;
        }
        changeScene((byte) 3);
        break;
      case 6:
        // After the recycle animation, dealFromStock runs again so the first card of the new pass
        // is turned at once.
        if (animStep >= 0) {
          animateSlide();
          break;
        }
        dealFromStock();
        break;
      case 7:
        if (animStep >= 0) {
          animateFlight();
          break;
        }
        changeScene((byte) 3);
        break;
      case 8:
        if (animStep >= 0) {
          animatePickup();
          break;
        }
        changeScene((byte) 3);
        break;
      case 9:
        if (animStep >= 0) {
          animatePlace();
          break;
        }
        // A win needs a card in row 12, the 13th card, of all four foundations.
        if ((foundations[0][12][0] & 1) != 0 && (foundations[1][12][0] & 1) != 0 && (foundations[2][12][0] & 1) != 0
            && (foundations[3][12][0] & 1) != 0) {
          changeScene((byte) 15);
          break;
        }
        changeScene((byte) 3);
        break;
      case 10:
        if (animStep >= 0) {
          switch (gameMode) {
            case 1:
              animateTransfer();
              break;
            case 2:
              animateTransfer();
              break;
            default:
              break;
          }
          break;
        }
        changeScene((byte) 3);
        break;
      case 11:
        if (animStep >= 0) {
          switch (gameMode) {
            case 1:
              animateReturn();
              break;
            case 2:
              animateReturn();
              break;
            default:
              break;
          }
          break;
        }
        changeScene((byte) 3);
        break;
      case 12:
      case 17:
      case 18:
      case 21:
      case 22:
      case 23:
      case 55:
        {
          // Ease the menu cursor towards its target position and width
          int diffY = cursorTargetY - cursorAnimY;
          // The menu cursor eases towards its target in steps that shrink as the gap closes. A
          // 26-pixel gap moves 20, then 4, then 2, so it arrives in three frames.
          if (diffY == 0) {
            cursorAnimY = cursorTargetY;
          } else if (Math.abs(diffY) > 44) {
            cursorAnimY += (diffY < 0 ? -1 : 1) * 40;
          } else if (Math.abs(diffY) > 33) {
            cursorAnimY += (diffY < 0 ? -1 : 1) * 30;
          } else if (Math.abs(diffY) > 22) {
            cursorAnimY += (diffY < 0 ? -1 : 1) * 20;
          } else if (Math.abs(diffY) > 11) {
            cursorAnimY += (diffY < 0 ? -1 : 1) * 11;
          } else if (Math.abs(diffY) > 6) {
            cursorAnimY += (diffY < 0 ? -1 : 1) * 6;
          } else if (Math.abs(diffY) > 4) {
            cursorAnimY += (diffY < 0 ? -1 : 1) * 4;
          } else if (Math.abs(diffY) >= 2) {
            cursorAnimY += (diffY < 0 ? -1 : 1) * 2;
          } else {
            cursorAnimY += diffY < 0 ? -1 : 1;
          }
          int diffW = cursorTargetWidth - cursorAnimWidth;
          if (diffW == 0) {
            cursorAnimWidth = cursorTargetWidth;
          } else if (Math.abs(diffW) > 40) {
            cursorAnimWidth += (diffW < 0 ? -1 : 1) * 20;
          } else if (Math.abs(diffW) > 30) {
            cursorAnimWidth += (diffW < 0 ? -1 : 1) * 15;
          } else if (Math.abs(diffW) > 20) {
            cursorAnimWidth += (diffW < 0 ? -1 : 1) * 10;
          } else if (Math.abs(diffW) > 10) {
            cursorAnimWidth += (diffW < 0 ? -1 : 1) * 7;
          } else if (Math.abs(diffW) > 6) {
            cursorAnimWidth += (diffW < 0 ? -1 : 1) * 4;
          } else if (Math.abs(diffW) > 2) {
            cursorAnimWidth += (diffW < 0 ? -1 : 1) * 2;
          } else {
            cursorAnimWidth += diffW < 0 ? -1 : 1;
          }
          // cursorFrame cycles 0-3 to animate the arrows beside the selected item.
          if (++cursorFrame >= 4) {
            cursorFrame = 0;
          }
          // The menu is fully redrawn every frame, so the easing cursor never leaves traces.
          menuRedraw = 1;
          menuDirty = 1;
          drawMenu();
          break;
        }
      case 14:
        // Ends the win screen once animStep is no longer positive. Bit-8 scoring then goes to
        // scene 19, and other scoring to name entry.
        if (animStep > 0) {
          drawWinScreen();
          break;
        }
        winBackground = null;
        jackWinImage = null;
        System.gc();
        if ((optionFlags & 8) != 0) {
          changeScene((byte) 19);
          break;
        }
        changeScene((byte) 18);
        break;
      case 15:
        if (animStep >= 0) {
          drawScoreScreen();
          break;
        }
        washBackground = null;
        System.gc();
        // After the score screen, standard scoring enters the high score table if the score
        // qualifies and otherwise opens the menu. Bit-8 scoring always goes on to scene 14.
        resumeFlag = 1;
        if ((optionFlags & 8) == 0) {
          insertHighScore();
          if (selectedHighScore >= 0) {
            changeScene((byte) 14);
          } else {
            changeScene((byte) 12);
          }
        } else {
          changeScene((byte) 14);
        }
        break;
      case 16:
        if (animStep >= 0) {
          animateBlink();
          break;
        }
        changeScene((byte) 3);
        break;
      case 19:
        drawTitleScreen();
        break;
      case 20:
        if (animStep >= 0) {
          drawLoseScreen();
          break;
        }
        loseBackground = null;
        System.gc();
        changeScene((byte) 12);
        break;
      case 24:
        if (animStep >= 0) {
          loadStageResources();
          frameGraphics.setClip(0, 0, 130, 130);
          frameGraphics.drawImage(splashImage, 0, 0, 20);
          frameGraphics.setClip(58, 48, 46, 16);
          frameGraphics.drawImage(spriteSheets[0], -62, -14, 20);
          frameGraphics.setClip(0, 0, 130, 130);
          frameGraphics.setColor(0);
          // The progress bar grows 5 pixels per finished slice, up to 35 pixels after all seven.
          frameGraphics.fillRect(61, 58, 5 * (animTarget - animStep), 3);
          animStep--;
          break;
        }
        changeScene((byte) 2);
        break;
      case 25:
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 130, 130);
        g.setColor(0);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString("Exit", 130, 130, Graphics.BOTTOM | Graphics.RIGHT);
        return;
      case 26:
        if (cGameMIDlet.daysLeft >= 0) {
          frameGraphics.setClip(0, 0, 130, 130);
          frameGraphics.setColor(0xFFFFFF);
          frameGraphics.fillRect(0, 0, 130, 130);
          frameGraphics.setColor(0);
          frameGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
          frameGraphics.drawString("Warning!", 65, 0, Graphics.TOP | Graphics.HCENTER);
          frameGraphics.drawString("This is a time", 65, 12, Graphics.TOP | Graphics.HCENTER);
          frameGraphics.drawString("limited version.", 65, 24, Graphics.TOP | Graphics.HCENTER);
          frameGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
          frameGraphics.drawString("Days Left:" + cGameMIDlet.daysLeft, 65, 40, Graphics.TOP | Graphics.HCENTER);
          frameGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
          frameGraphics.drawString("Continue", 130, 130, Graphics.BOTTOM | Graphics.RIGHT);
          // daysLeft is set to -1 after the warning is drawn once, so later frames keep the same
          // frameBuffer content without redrawing it.
          cGameMIDlet.daysLeft = -1;
        }
        break;
      case 27:
        if (animStep >= 0) {
          animateFlipCard();
          break;
        }
        changeScene((byte) 3);
        break;
      case 28:
        if (promptImage == null) {
          try {
            promptImage = Image.createImage("/dealagain.png");
          } catch (Exception e) {}
        }
        frameGraphics.setClip(0, 0, 130, 130);
        // displayedScore is reset so the next score count-up starts from zero.
        frameGraphics.drawImage(promptImage, 65, 65, Graphics.VCENTER | Graphics.HCENTER);
        displayedScore = 0;
        break;
      case 29:
        if (animStep >= 0) {
          animateToFoundation();
          break;
        }
        if ((foundations[0][12][0] & 1) != 0 && (foundations[1][12][0] & 1) != 0 && (foundations[2][12][0] & 1) != 0
            && (foundations[3][12][0] & 1) != 0) {
          changeScene((byte) 15);
          break;
        }
        // After an automatic move to a foundation, the timer starts if it was still waiting.
        if ((optionFlags & 4) != 0 && timerValue < 0) {
          timerValue = 0;
        }
        changeScene((byte) 3);
        break;
      case 30:
        if (animStep >= 0) {
          animateHintFlip();
          break;
        }
        changeScene((byte) 3);
        break;
      case 31:
        if (promptImage == null) {
          try {
            promptImage = Image.createImage("/exit.png");
          } catch (Exception e) {}
        }
        frameGraphics.setClip(0, 0, 130, 130);
        frameGraphics.drawImage(promptImage, 65, 65, Graphics.VCENTER | Graphics.HCENTER);
        break;
      default:
        break;
    }
    frameCounter++;
    try {
      // The copy is skipped when the system passed our own buffer graphics, which would copy the
      // image onto itself.
      if (g != frameGraphics) {
        g.drawImage(frameBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
      }
    } catch (Exception e) {}
  }

  /**
   * Draws the menu pages, help pages and high score tables into frameBuffer. menuDirty requests a
   * new background and menuRedraw requests the items and cursor. Help and high score pages go by
   * menuLevel, and levels 0-4 draw items from the image sheets.
   */
  private void drawMenu() {
    if (menuDirty == 1 && menuLevel != 11 && menuLevel != 10) {
      if (menuBackground == null) {
        // Images are loaded one frame after a loading notice is shown
        if (transitionToggle) {
          frameGraphics.setClip(0, 120, 51, 10);
          frameGraphics.drawImage(spriteSheets[0], -109, 37, 20);
          transitionToggle = false;
          return;
        }
        transitionToggle = true;
        // The high score images are released before the menu background is loaded, so both never
        // need memory at the same time.
        highScoreBackground = null;
        highScoreLeftStrip = null;
        highScoreRightStrip = null;
        highScoreBottomStrip = null;
        System.gc();
        try {
          menuBackground = Image.createImage("/MenuBkg.png");
        } catch (Exception e) {}
        lastFrameTime = System.currentTimeMillis();
      }
      frameGraphics.drawImage(menuBackground, 0, 0, 20);
      menuDirty = 0;
      menuRedraw = 1;
    }
    if (menuRedraw == 1) {
      frameGraphics.setColor(0);
      frameGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
      frameGraphics.setClip(0, 0, 130, 130);
    }
    if (menuLevel > 3 && menuLevel != 4) {
      if (menuLevel != 11 && menuLevel != 10) {
        if (menuLevel == 6) {
          if (menuRedraw == 1) {
            frameGraphics.setClip(0, 0, 130, 130);
            frameGraphics.drawImage(helpImage, 0, 0, 20);
            overlayDirty = false;
            animatePulse();
          }
        } else if (menuLevel == 5 || menuLevel == 7 || menuLevel == 8 || menuLevel == 9) {
          if (menuRedraw == 1) {
            frameGraphics.setClip(0, 0, 130, 130);
            frameGraphics.setColor(0, 113, 0);
            frameGraphics.fillRect(0, 0, 130, 130);
            frameGraphics.setClip(0, 120, 120, 10);
            frameGraphics.drawImage(spriteSheets[0], 0, 58, 20);
            frameGraphics.setClip(120, 120, 120, 10);
            frameGraphics.drawImage(spriteSheets[0], 120, 58, 20);
            frameGraphics.setClip(-5, 75, 46, 55);
            frameGraphics.drawImage(spriteSheets[1], -5, 75, 20);
            frameGraphics.setClip(0, 1, 130, 129);
            frameGraphics.drawImage(helpImage, 65, 1, Graphics.TOP | Graphics.HCENTER);
            menuRedraw = 0;
          }
          if (menuLevel == 5) {
            frameGraphics.setColor(0xFFFFFF);
            frameGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            frameGraphics.drawString("Version " + appVersion, 65, 18, Graphics.TOP | Graphics.HCENTER);
          }
          overlayDirty = false;
          animatePulse();
        }
      } else {
        // On the first frame after its notice, the high score screen loads its background. It
        // builds three small mutable strips cut from sprite sheet 0, draws the title and all seven
        // rows once, and later frames only redraw the edited row and the border.
        if (highScoreBackground == null) {
          try {
            if (transitionToggle) {
              frameGraphics.setClip(0, 120, 51, 10);
              frameGraphics.drawImage(spriteSheets[0], -109, 37, 20);
              transitionToggle = false;
              return;
            }
            transitionToggle = true;
            menuBackground = null;
            washBackground = null;
            jackWinImage = null;
            winBackground = null;
            System.gc();
            System.gc();
            highScoreBackground = Image.createImage("/Highscore.png");
            highScoreLeftStrip = Image.createImage(6, 45);
            highScoreRightStrip = Image.createImage(6, 45);
            highScoreBottomStrip = Image.createImage(28, 9);
          } catch (Exception e) {}
          Graphics leftStripGraphics = highScoreLeftStrip.getGraphics();
          Graphics rightStripGraphics = highScoreRightStrip.getGraphics();
          Graphics bottomStripGraphics = highScoreBottomStrip.getGraphics();
          leftStripGraphics.drawImage(spriteSheets[0], -170, 0, 20);
          rightStripGraphics.drawImage(spriteSheets[0], -176, 0, 20);
          bottomStripGraphics.drawImage(spriteSheets[0], -136, 0, 20);
          frameGraphics.setClip(0, 0, 130, 130);
          frameGraphics.drawImage(highScoreBackground, 0, 0, 20);
          if (menuLevel != 11) {
            frameGraphics.setClip(35, 28, 59, 9);
            frameGraphics.drawImage(spriteSheets[0], -47, -2, 20);
          } else {
            frameGraphics.setClip(35, 28, 49, 9);
            frameGraphics.drawImage(spriteSheets[0], -80, 19, 20);
          }
          for (int i = 0; i < 7; i++) {
            drawScoreRow(i);
          }
        }
        // Only the row being edited is redrawn each frame, so its blinking initial cursor updates
        // without repainting the table.
        if (selectedHighScore >= 0 && selectedHighScore < 7) {
          drawScoreRow(selectedHighScore);
        } else if (selectedHighScore >= 7 && selectedHighScore < 14) {
          drawScoreRow(selectedHighScore - 7);
        }
        if (menuRedraw == 1) {
          menuRedraw = 0;
        }
        frameGraphics.setClip(1, 3, 6, 120);
        // The side strips repeat every 45 pixels and shift 11 pixels per phase, with the left one
        // moving up and the right one down. The bottom strip repeats every 33 pixels and shifts 7.
        // This makes the border appear to run around the table.
        for (int i = 3 - scrollPhase * 11; i < 154; i += 45) {
          frameGraphics.drawImage(highScoreLeftStrip, 1, i, 20);
        }
        frameGraphics.setClip(130 - highScoreRightStrip.getWidth(), 3, 6, 120);
        for (int i = -42 + scrollPhase * 11; i < 154; i += 45) {
          frameGraphics.drawImage(highScoreRightStrip, 130 - highScoreRightStrip.getWidth(), i, 20);
        }
        frameGraphics.setClip(8, 120, 105, 7);
        for (int i = 8 - scrollPhase * 7; i < 154; i += 33) {
          frameGraphics.drawImage(highScoreBottomStrip, i, 120, 20);
        }
        if (++scrollPhase > 3) {
          scrollPhase = 0;
        }
        overlayDirty = true;
        animatePulse();
      }
    } else if (menuRedraw == 1) {
      frameGraphics.setClip(0, 0, 130, 130);
      // Menus at levels 0-4 are drawn over the frozen table in tableBuffer, so the game stays
      // visible behind them.
      frameGraphics.drawImage(tableBuffer, 0, 0, 20);
      frameGraphics.drawImage(menuBackground, 0, 0, 20);
      if (menuLevel == 2 || ((menuLevel == 11 || menuLevel == 10) && currentScreen == 17)) {
        frameGraphics.setClip(0, 122, 19, 8);
        frameGraphics.drawImage(spriteSheets[0], -142, 87, 20);
      }
      else if (menuLevel == 3) {
        frameGraphics.setClip(0, 122, 19, 8);
        frameGraphics.drawImage(spriteSheets[0], -142, 87, 20);
      }
      else if (menuLevel == 4) {
        frameGraphics.setClip(0, 122, 19, 8);
        frameGraphics.drawImage(spriteSheets[0], -142, 87, 20);
      }
      if (currentScreen == 18) {
        frameGraphics.setClip(56, 124, 18, 6);
        frameGraphics.drawImage(spriteSheets[0], -16, 66, 20);
      }
      // The right soft key image is drawn on the options page except on the timer item while in
      // bit-8 scoring, where the timer cannot be changed.
      if (menuLevel == 2 && (menuSelection != 12 || (optionFlags & 8) == 0)) {
        frameGraphics.setClip(104, 122, 26, 8);
        frameGraphics.drawImage(spriteSheets[0], -38, 79, 20);
      }
      else if (menuLevel == 0 || menuLevel == 1 || menuLevel == 3 || menuLevel == 4) {
        frameGraphics.setClip(105, 122, 25, 8);
        frameGraphics.drawImage(spriteSheets[0], -37, 95, 20);
        if (menuLevel == 0) {
          animateSparkles();
        }
      }
      else {
        if (currentScreen == 18) {
          frameGraphics.setClip(104, 124, 26, 6);
          frameGraphics.drawImage(spriteSheets[0], 58, 66, 20);
        }
      }
      for (int i = 0; i < menuLabels[menuLevel].length; i++) {
        int index = menuRanges[menuLevel][0] + i;
        int offset = getSubItemIndex(i);
        int itemWidth;
        if (offset >= 0) {
          itemWidth = menuLayout[index][1] + submenuLayout[offset][1] + 3;
        } else {
          itemWidth = menuLayout[index][1];
        }
        // Each item is centred on x 65 using its full width including any value image, and clipped
        // from optionsSheet1 with its menuLayout row. For example, item 11 with three-card deals
        // on is 34+7+3 = 44 wide and starts at x 43.
        frameGraphics.setClip(65 - itemWidth / 2, menuY + i * 13, menuLayout[index][1], 11);
        frameGraphics.drawImage(optionsSheet1, 65 - itemWidth / 2 - menuLayout[index][0], menuY + i * 13 - menuLayout[index][2], 20);
        if (offset >= 0) {
          frameGraphics.setClip(68 - itemWidth / 2 + menuLayout[index][1], menuY + i * 13, submenuLayout[offset][1] + 1, 11);
          frameGraphics.drawImage(optionsSheet2, 68 - itemWidth / 2 + menuLayout[index][1], menuY + i * 13 - submenuLayout[offset][2], 20);
        }
        if (index == menuSelection) {
          // Animated arrows 9 pixels wide are placed 6 pixels outside both ends of the selected
          // item; cursorFrame moves the source 9 pixels per frame.
          frameGraphics.setClip(65 - itemWidth / 2 - 4 - 9 - 2, cursorTargetY + 2, 9, 9);
          frameGraphics.drawImage(optionsSheet1, 65 - itemWidth / 2 - 4 - 9 - 2 - 212 - cursorFrame * 9, cursorTargetY - 24 + 2, 20);
          frameGraphics.setClip(65 + itemWidth / 2 + 4 + 2, cursorTargetY + 2, 9, 9);
          frameGraphics.drawImage(optionsSheet1, 65 + itemWidth / 2 + 4 + 2 - 212 - cursorFrame * 9, cursorTargetY - 24 + 2, 20);
        }
      }
      int left = 65 - cursorAnimWidth / 2;
      frameGraphics.setClip(left - 4, cursorAnimY, 4, 15);
      frameGraphics.drawImage(optionsSheet1, left - 248 - 4, cursorAnimY - 22, 20);
      frameGraphics.setClip(left + cursorAnimWidth, cursorAnimY, 4, 15);
      frameGraphics.drawImage(optionsSheet1, left + cursorAnimWidth - 252, cursorAnimY - 22, 20);
      frameGraphics.setClip(0, 0, 130, 130);
      frameGraphics.setColor(245, 246, 206);
      frameGraphics.drawLine(left, cursorAnimY, left + cursorAnimWidth, cursorAnimY);
      frameGraphics.drawLine(left, cursorAnimY + 15 - 1, left + cursorAnimWidth, cursorAnimY + 15 - 1);
      menuRedraw = 0;
    }
  }

  /**
   * Rebuilds the frame in a fixed order: base image, side panel, the area named by redrawTarget,
   * score, timer. It stores that state in tableBuffer and only then draws the hand, so the hand
   * never ends up in tableBuffer. Callers set redrawTarget before calling and usually reset it to
   * -1 afterwards.
   */
  private void redrawTable() {
    // tableBuffer is the normal base; the plain background is used when it is stale after a new
    // deal or a resume.
    if (backgroundDirty != 1 && !needsFullRedraw) {
      frameGraphics.setClip(0, 0, 130, 130);
      frameGraphics.drawImage(tableBuffer, 0, 0, 20);
    } else {
      frameGraphics.setClip(0, 0, 130, 130);
      frameGraphics.drawImage(background, 0, 0, 20);
      backgroundDirty = 0;
    }
    drawSidePanel();
    if (needsFullRedraw) {
      for (int col = 0; col < 7; col++) {
        drawColumn(col);
      }
      if ((stockPile[0][0] & 1) != 0) {
        drawStock();
      }
      for (int pile = 0; pile < 4; pile++) {
        drawFoundation(pile);
      }
      needsFullRedraw = false;
    } else if (redrawTarget != -1) {
      if (redrawTarget < 7) {
        for (int col = 0; col < 7; col++) {
          if (col == (redrawTarget & 7)) {
            drawColumn(col);
            break;
          }
        }
      } else if (redrawTarget > 7) {
        for (int pile = 0; pile < 4; pile++) {
          drawFoundation(pile);
        }
      } else if (redrawTarget == 7) {
        drawStock();
      }
    }
    drawScore();
    drawTimer();
    tableGraphics.drawImage(frameBuffer, 0, 0, 20);
    drawHeldCard();
  }

  private void drawColumn(int column) {
    int height = 130;
    // The column strip is cleared from the background image before the cards are drawn again.
    frameGraphics.setClip(7 + column * 17, 25, 16, height);
    frameGraphics.drawImage(background, 0, 0, 20);
    // Columns 0-2 reach into the side panel area, so the panel image is drawn again after they are
    // cleared.
    if (column < 3) {
      frameGraphics.setClip(0, 75, 46, 55);
      frameGraphics.drawImage(spriteSheets[1], 0, 75, 20);
    }
    if ((tableau[column][0][0] & 1) == 0) {
      drawCard((byte) 14, 7 + column * 17, 25);
      return;
    }
    int cardTop = 25;
    int faceUpOffset = 0;
    // Face-down cards are drawn 2 pixels apart and face-up cards 8 pixels apart above them. With 3
    // face-down and 2 face-up cards, the backs are at y 25, 27 and 29 and the faces at 31 and 39.
    for (int row = 0; row < 21 && (tableau[column][row][0] & 1) != 0; row++) {
      if ((tableau[column][row][0] & 2) == 0) {
        drawCard((byte) 13, 7 + column * 17, 25 + row * 2);
        cardTop += 2;
      } else {
        drawCard((byte) (tableau[column][row][1] - 1), 7 + column * 17, cardTop + faceUpOffset);
        faceUpOffset += 8;
      }
    }
  }

  private void drawFoundation(int pile) {
    frameGraphics.setClip(53 + pile * 17, 1, 16, 21);
    frameGraphics.drawImage(background, 0, 0, 20);
    int row;
    // Only the top card of a pile is drawn; an empty pile shows the empty slot image.
    for (row = 12; row > -1; row--) {
      if ((foundations[pile][row][0] & 1) != 0) {
        drawCard((byte) (foundations[pile][row][1] - 1), 53 + pile * 17, 1);
        break;
      }
    }
    if (row == -1) {
      drawCard((byte) 14, 53 + pile * 17, 1);
    }
    if (cursorColumn == (pile << 4) + 8) {
      highlightX = 53 + pile * 17;
      highlightVisible = 1;
    }
  }

  /**
   * Draws the face-down pile at (1,1) and, from x 18, up to stockCount face-up waste cards 8
   * pixels apart. The lowest-index face-up card, the one a pick-up takes, is drawn last and
   * rightmost.
   */
  private void drawStock() {
    frameGraphics.setClip(1, 1, 50, 23);
    frameGraphics.drawImage(background, 0, 0, 20);
    if (stockRecycling == 1) {
      drawCard((byte) 14, 1, 1);
      return;
    }
    stockCount = (byte) stackCount;
    int end = 0;
    int shown = 0;
    // Counts face-up cards from the first one until stockCount are found. For example, with backs
    // at 0-9, faces at 10-14 and stockCount 3, end is 13, so indices 12, 11 and 10 are drawn at x
    // 18, 26 and 34.
    for (int k = 0; k < 24 && (shown <= 0 || (stockPile[k][0] & 2) != 0); k++) {
      if ((stockPile[k][0] & 2) == 2) {
        shown++;
      }
      if (shown >= stockCount) {
        end = k + 1;
        break;
      }
    }
    int slot = 0;
    int k = end;
    while (--k >= end - shown) {
      drawCard((byte) (stockPile[k][1] - 1), 18 + slot++ * 8, 1);
    }
    int firstFaceUp;
    for (firstFaceUp = 0; firstFaceUp < 24 && (stockPile[firstFaceUp][0] & 2) == 0; firstFaceUp++) {}
    if (firstFaceUp != 0 && (stockPile[0][0] & 1) != 0 && stockEmptied != 1) {
      int faceDown = countFaceDownCards();
      drawCard((byte) 13, 1, 1);
      // The pile looks thicker with more cards: a second back from 8 face-down cards and a third
      // from 16.
      if (faceDown >= 8) {
        drawCard((byte) 13, 2, 2);
      }
      if (faceDown >= 16) {
        drawCard((byte) 13, 3, 3);
      }
    } else {
      drawCard((byte) 14, 1, 1);
      // The cross uses the negation of dealFromStock's recycle condition, so it appears exactly
      // when pressing the stock would do nothing.
      if ((optionFlags & 2) == 0 && ((optionFlags & 8) == 0 || (optionFlags & 1) == 0 || redealCount >= 2)) {
        // No redeal left: cross out the stock
        frameGraphics.setColor(0);
        frameGraphics.drawLine(3, 3, 14, 19);
        frameGraphics.drawLine(14, 3, 3, 19);
      }
    }
  }

  /**
   * cardCode is the card code minus 1, or a special cell such as 13 for a card back and 14 for an
   * empty slot. Bit 0x10 picks the image set. The cells are 16 pixels wide, eight per row, 21
   * pixels high, with two rows per suit. For example, code 12 comes from x offset 64 and row 1.
   */
  private void drawCard(byte cardCode, int x, int y) {
    frameGraphics.setClip(x, y, 16, 21);
    frameGraphics.drawImage(cardSets[(cardCode & 0x10) >> 4], x - (cardCode & 7) * 16, y - (((cardCode & 0x20) >> 4) + ((cardCode & 0xf) >> 3)) * 21, 20);
  }

  /**
   * gameMode 0 animation that turns one stock card onto the waste, from animStep 6 down to 0.
   * Frame 2 turns the last face-down card face up; frame 0 decrements dealCount, and paint uses
   * that to decide whether another card follows.
   */
  private void animateStockTurn() {
    int remaining = countFaceDownCards();
    switch (animStep) {
      case 0:
        cardX -= 4;
        cardY--;
        // The hand's path is shifted by one pixel per 8 face-down cards, matching the offset of
        // the thicker pile drawn by drawStock.
        cardX -= remaining / 8;
        cardY -= remaining / 8;
        shakeOffset = 0;
        redrawTable();
        dealCount--;
        stockEmptied = 0;
        break;
      case 1:
        cardX -= 4;
        cardY--;
        redrawTable();
        break;
      case 2:
        {
          int i;
          // The loop stops at the first slot that is not an occupied face-down card, so slot i-1
          // is the last face-down card and becomes the new waste top.
          for (i = 0; i < 24 && (stockPile[i][0] & 3) == 1; i++) {}
          stockPile[i - 1][0] |= 2;
          growStackCount();
          cardX -= 4;
          cardY += 2;
          drawHeldFlag = 1;
          redrawTarget = 7;
          redrawTable();
          redrawTarget = -1;
          break;
        }
      case 3:
        redrawTable();
        cardX += 7;
        frameGraphics.setClip(12 + shakeOffset, 1 + shakeOffset, 16, 21);
        frameGraphics.drawImage(cardSets[cardSetIndex], -100 + shakeOffset, -62 + shakeOffset, 20);
        frameGraphics.setClip(cardX, cardY, 11, 15);
        frameGraphics.drawImage(cardSets[1], cardX - 130, cardY - 15, 20);
        break;
      case 4:
        redrawTable();
        cardX += 6;
        frameGraphics.setClip(7 + shakeOffset, 1 + shakeOffset, 16, 21);
        frameGraphics.drawImage(cardSets[cardSetIndex], -89 + shakeOffset, -62 + shakeOffset, 20);
        frameGraphics.setClip(cardX, cardY, 11, 15);
        frameGraphics.drawImage(cardSets[1], cardX - 130, cardY - 15, 20);
        break;
      case 5:
        redrawTarget = 7;
        redrawTable();
        redrawTarget = -1;
        cardX += 2;
        frameGraphics.setClip(2 + shakeOffset, 1 + shakeOffset, 16, 21);
        frameGraphics.drawImage(cardSets[cardSetIndex], -78 + shakeOffset, -62 + shakeOffset, 20);
        frameGraphics.setClip(cardX, cardY, 11, 15);
        frameGraphics.drawImage(cardSets[1], cardX - 130, cardY - 15, 20);
        break;
      case 6:
        {
          if ((optionFlags & 0x10) != 0) {
            playTrack(6);
          }
          cardX += remaining / 8;
          cardY += remaining / 8;
          shakeOffset += remaining / 8;
          drawHeldFlag = 0;
          redrawTable();
          int i;
          for (i = 0; i < 24 && (stockPile[i][0] & 2) == 0; i++) {}
          cardSetIndex = (byte) ((stockPile[i - 1][1] & 0x10) >> 4);
          // i is the first face-up slot; a value of 1 means only slot 0 was face down and has just
          // been turned.
          if (i == 1) {
            stockEmptied = 1;
          }
          frameGraphics.setClip(1 + shakeOffset, 1 + shakeOffset, 16, 21);
          frameGraphics.drawImage(cardSets[cardSetIndex], -111 + shakeOffset, -20 + shakeOffset, 20);
          cardX -= 3;
          frameGraphics.setClip(cardX, cardY, 11, 15);
          frameGraphics.drawImage(cardSets[1], cardX - 130, cardY - 15, 20);
          break;
        }
      default:
        break;
    }
    animStep--;
  }

  /**
   * Recycle animation from animStep 8 down to 0. Frame 1 clears the face-up bit of every stock
   * card, which turns the whole waste back into the face-down pile. Frame 5 shows an empty slot
   * while the cards move back.
   */
  private void animateSlide() {
    switch (animStep) {
      case 0:
        cardX += 2;
        redrawTable();
        break;
      case 1:
        for (int i = 0; i < 24 && (stockPile[i][0] & 1) != 0; i++) {
          stockPile[i][0] &= ~2;
        }
        redrawTarget = 7;
        stockRecycling = 0;
        drawHeldFlag = 1;
        cardX++;
        redrawTable();
        break;
      case 2:
        redrawTable();
        frameGraphics.setClip(1, 1, 16, 21);
        frameGraphics.drawImage(cardSets[cardSetIndex], -111, -20, 20);
        cardX -= 2;
        frameGraphics.setClip(cardX, cardY, 11, 15);
        frameGraphics.drawImage(cardSets[1], cardX - 130, cardY - 15, 20);
        break;
      case 3:
        redrawTable();
        frameGraphics.setClip(2, 1, 16, 21);
        frameGraphics.drawImage(cardSets[cardSetIndex], -78, -62, 20);
        cardX -= 6;
        frameGraphics.setClip(cardX, cardY, 11, 15);
        frameGraphics.drawImage(cardSets[1], cardX - 130, cardY - 15, 20);
        break;
      case 4:
        redrawTable();
        frameGraphics.setClip(7, 1, 16, 21);
        frameGraphics.drawImage(cardSets[cardSetIndex], -89, -62, 20);
        cardX -= 7;
        frameGraphics.setClip(cardX, cardY, 11, 15);
        frameGraphics.drawImage(cardSets[1], cardX - 130, cardY - 15, 20);
        break;
      case 5:
        stockRecycling = 1;
        redrawTarget = 7;
        redrawTable();
        redrawTarget = -1;
        frameGraphics.setClip(12, 1, 16, 21);
        frameGraphics.drawImage(cardSets[cardSetIndex], -100, -62, 20);
        cardX -= 4;
        frameGraphics.setClip(cardX, cardY, 11, 15);
        frameGraphics.drawImage(cardSets[1], cardX - 130, cardY - 15, 20);
        break;
      case 6:
        drawHeldFlag = 0;
        redrawTable();
        cardX += 5;
        frameGraphics.setClip(cardX, cardY, 11, 15);
        frameGraphics.drawImage(cardSets[1], cardX - 130, cardY - 15, 20);
        break;
      case 7:
        cardX += 6;
        redrawTable();
        break;
      case 8:
        if ((optionFlags & 0x10) != 0) {
          playTrack(6);
        }
        // No waste cards are shown after a recycle until the first new card is turned.
        stackCount = 0;
        cardSetIndex = (byte) ((stockPile[0][1] & 0x10) >> 4);
        cardX += 5;
        redrawTable();
        break;
      default:
        break;
    }
    animStep--;
  }

  /**
   * gameMode 1 animation that turns one stock card, from animStep 4 down to 0. Frame 0 turns the
   * card and grows the shown waste. The hand moves 7 pixels per shown waste card, so it ends on
   * the new top card.
   */
  private void animateDrop() {
    int remaining = countFaceDownCards();
    wasteLifted = false;
    switch (animStep) {
      case 0:
        {
          int i;
          for (i = 0; i < 24 && (stockPile[i][0] & 3) == 1; i++) {}
          stockPile[i - 1][0] |= 2;
          // The hand is first moved back by the old spread of the waste; growStackCount then
          // changes stackCount for the next card.
          cardX -= 7 * (stackCount - 1);
          growStackCount();
          cardX -= 4;
          cardY += 2;
          cardX -= 4;
          cardY--;
          cardX -= 4;
          cardY--;
          dealCount--;
          stockEmptied = 0;
          drawHeldFlag = 1;
          redrawTarget = 7;
          redrawTable();
          redrawTarget = -1;
          break;
        }
      case 1:
        redrawTable();
        frameGraphics.setClip(12, 1, 16, 21);
        frameGraphics.drawImage(cardSets[cardSetIndex], -100, -62, Graphics.TOP | Graphics.LEFT);
        cardX += 7 * stackCount;
        frameGraphics.setClip(cardX, cardY, 11, 15);
        frameGraphics.drawImage(cardSets[1], cardX - 130, cardY - 15, Graphics.TOP | Graphics.LEFT);
        break;
      case 2:
        redrawTable();
        frameGraphics.setClip(7, 1, 16, 21);
        frameGraphics.drawImage(cardSets[cardSetIndex], -89, -62, Graphics.TOP | Graphics.LEFT);
        cardX += 6;
        frameGraphics.setClip(cardX, cardY, 11, 15);
        frameGraphics.drawImage(cardSets[1], cardX - 130, cardY - 15, Graphics.TOP | Graphics.LEFT);
        break;
      case 3:
        redrawTarget = 7;
        redrawTable();
        redrawTarget = -1;
        frameGraphics.setClip(2, 1, 16, 21);
        frameGraphics.drawImage(cardSets[cardSetIndex], -78, -62, Graphics.TOP | Graphics.LEFT);
        cardX += 2;
        frameGraphics.setClip(cardX, cardY, 11, 15);
        frameGraphics.drawImage(cardSets[1], cardX - 130, cardY - 15, Graphics.TOP | Graphics.LEFT);
        break;
      case 4:
        {
          if ((optionFlags & 0x10) != 0) {
            playTrack(6);
          }
          drawHeldFlag = 0;
          stockDepth = remaining;
          redrawTable();
          int i;
          for (i = 0; i < 24 && (stockPile[i][0] & 2) == 0; i++) {}
          cardSetIndex = (byte) ((stockPile[i - 1][1] & 0x10) >> 4);
          if (i == 1) {
            stockEmptied = 1;
          }
          int faceDown = countFaceDownCards();
          int pileOffset = 0;
          if (faceDown >= 8) {
            pileOffset = 1;
          }
          if (faceDown >= 16) {
            pileOffset = 2;
          }
          frameGraphics.setClip(1 + pileOffset, 1 + pileOffset, 16, 21);
          frameGraphics.drawImage(cardSets[cardSetIndex], pileOffset + 1 - 112, pileOffset + 1 - 21, Graphics.TOP | Graphics.LEFT);
          cardX -= 3;
          frameGraphics.setClip(cardX, cardY, 11, 15);
          frameGraphics.drawImage(cardSets[1], cardX - 130, cardY - 15, Graphics.TOP | Graphics.LEFT);
          break;
        }
      default:
        break;
    }
    animStep--;
  }

  /**
   * Flips the face-down top card of the cursor column, from animStep 6 down to 0. Frame 6 finds
   * the card and its image set. Frame 5 clears its flags so the column redraws without it while
   * the flip frames are drawn over it. Frame 2 stores it as occupied and face up. Frame 0 adds 5
   * points in standard scoring.
   */
  private void animateFlipCard() {
    switch (animStep) {
      case 0:
        cardX -= 2;
        cardY += 3;
        drawHeldFlag = 1;
        if ((optionFlags & 8) == 0) {
          score += 5;
          setSidePanelMode((byte) 0);
          scoreChanged = 1;
        }
        redrawTable();
        break;
      case 1:
        frameGraphics.setClip(cardX, cardY, 11, 15);
        frameGraphics.drawImage(cardSets[1], cardX - 130, cardY - 15, 20);
        break;
      case 2:
        tableau[cursorColumn][flipRow][0] = 3;
        redrawTarget = cursorColumn;
        redrawTable();
        redrawTarget = -1;
        cardX += 3;
        cardY--;
        frameGraphics.setClip(cardX, cardY, 11, 15);
        frameGraphics.drawImage(cardSets[1], cardX - 130, cardY - 30, 20);
        break;
      case 3:
        frameGraphics.setClip(7 + cursorColumn * 17, 25 + flipRow * 2, 16, 21);
        frameGraphics.drawImage(cardSets[cardSetIndex], 7 + cursorColumn * 17 - 112, 25 + flipRow * 2 - 63, 20);
        cardX--;
        cardY--;
        frameGraphics.setClip(cardX, cardY, 11, 15);
        frameGraphics.drawImage(cardSets[1], cardX - 130, cardY - 30, 20);
        if ((optionFlags & 0x10) != 0) {
          playTrack(6);
        }
        break;
      case 4:
        frameGraphics.setClip(7 + cursorColumn * 17, 25 + flipRow * 2, 16, 21);
        frameGraphics.drawImage(cardSets[cardSetIndex], 7 + cursorColumn * 17 - 96, 25 + flipRow * 2 - 63, 20);
        cardX++;
        frameGraphics.setClip(cardX, cardY, 11, 15);
        frameGraphics.drawImage(cardSets[1], cardX - 130, cardY - 15, 20);
        break;
      case 5:
        tableau[cursorColumn][flipRow][0] = 0;
        redrawTarget = cursorColumn;
        redrawTable();
        redrawTarget = -1;
        frameGraphics.setClip(7 + cursorColumn * 17, 25 + flipRow * 2, 16, 21);
        frameGraphics.drawImage(cardSets[cardSetIndex], 7 + cursorColumn * 17 - 80, 25 + flipRow * 2 - 63, 20);
        cardX += 2;
        frameGraphics.setClip(cardX, cardY, 11, 15);
        frameGraphics.drawImage(cardSets[1], cardX - 130, cardY - 15, 20);
        break;
      case 6:
        drawHeldFlag = 0;
        flipRow = 20;
        while (flipRow >= 0 && (tableau[cursorColumn][flipRow][0] & 1) == 0) {
          flipRow--;
        }
        cardSetIndex = (byte) ((tableau[cursorColumn][flipRow][1] & 0x10) >> 4);
        frameGraphics.setClip(7 + cursorColumn * 17, 25 + flipRow * 2, 16, 21);
        frameGraphics.drawImage(cardSets[cardSetIndex], 7 + cursorColumn * 17 - 112, 25 + flipRow * 2 - 21, 20);
        cardX -= 3;
        cardY--;
        frameGraphics.setClip(cardX, cardY, 11, 15);
        frameGraphics.drawImage(cardSets[1], cardX - 130, cardY - 15, 20);
        break;
      default:
        break;
    }
    animStep--;
  }

  /**
   * Win screen with animTarget 1000, in phases by animStep. Steps above 989 show the background
   * with a blinking image and may spend one frame on a loading notice. Step 989 sizes the score.
   * Step 988 counts displayedScore up by one per frame, with animStep++ cancelling the decrement
   * below. Lower positive steps show the final figure until a key sets animStep to -1.
   */
  private void drawWinScreen() {
    if (animStep > animTarget - 11) {
      frameGraphics.setClip(0, 0, 130, 130);
      if (winBackground == null) {
        if (transitionToggle) {
          frameGraphics.setClip(0, 120, 51, 10);
          frameGraphics.drawImage(spriteSheets[0], -109, 37, 20);
          transitionToggle = false;
          return;
        }
        transitionToggle = true;
        try {
          winBackground = Image.createImage("/win-bkg.png");
          if (jackWinImage == null) {
            jackWinImage = Image.createImage("/jackwin.png");
          }
        } catch (Exception e) {}
      }
      frameGraphics.setClip(0, 0, 130, 130);
      frameGraphics.drawImage(winBackground, 0, 0, 20);
      // blinkCounter >> 3 & 1 shows the image for 8 frames and hides it for 8.
      if ((++blinkCounter >> 3 & 1) == 1) {
        frameGraphics.setClip(62, 1, 56, 32);
        frameGraphics.drawImage(jackWinImage, 57, 1, 20);
      }
    }
    else if (animStep == animTarget - 11) {
      frameGraphics.setClip(0, 0, 130, 130);
      int rest = Math.abs(score);
      scoreDigitWidth = 0;
      // The score takes 13 pixels per decimal digit, at most four; (rest - rest % 10) / 10 drops
      // the last digit.
      for (int i = 0; i < 4; i++) {
        scoreDigitWidth += 13;
        rest = (rest - rest % 10) / 10;
        if (rest == 0) {
          break;
        }
      }
      displayedScore = 0;
    }
    else if (animStep == animTarget - 12) {
      System.out.println("5765------->mBlinkCounter= " + blinkCounter);
      if (displayedScore < score) {
        if ((++blinkCounter >> 3 & 1) == 1) {
          frameGraphics.setClip(57, 1, 59, 32);
          frameGraphics.drawImage(jackWinImage, 57, 1, 20);
        }
        // Digits are drawn right to left, 13 pixels apart, from x 96. A score of 47 puts the 7 at
        // x 96 and the 4 at x 83, each cut from a 12-pixel cell at 12 times the digit.
        int digitX = 39;
        int rest = Math.abs(displayedScore);
        for (int i = 0; i < 4; i++) {
          digitX -= 13;
          frameGraphics.setClip(69 + digitX + 1, 36, 12, 15);
          frameGraphics.drawImage(spriteSheets[0], 69 + digitX + 1 - (0 + 12 * (rest % 10)), 21, 20);
          rest = (rest - rest % 10) / 10;
          if (rest == 0) {
            break;
          }
        }
        displayedScore++;
        animStep++;
      } else {
        frameGraphics.setClip(0, 0, 130, 130);
        tableGraphics.drawImage(frameBuffer, 0, 0, 20);
      }
    }
    else if (animStep > 0) {
      System.out.println("5807------->mBlinkCounter= " + blinkCounter);
      frameGraphics.setClip(0, 0, 130, 130);
      frameGraphics.drawImage(winBackground, 0, 0, 20);
      if ((++blinkCounter >> 3 & 1) == 1) {
        frameGraphics.setClip(57, 1, 59, 32);
        frameGraphics.drawImage(jackWinImage, 57, 1, 20);
      }
      int digitX = 39;
      int rest = Math.abs(displayedScore);
      for (int i = 0; i < 4; i++) {
        digitX -= 13;
        frameGraphics.setClip(69 + digitX + 1, 36, 12, 15);
        frameGraphics.drawImage(spriteSheets[0], 69 + digitX + 1 - (0 + 12 * (rest % 10)), 21, 20);
        rest = (rest - rest % 10) / 10;
        if (rest == 0) {
          break;
        }
      }
      animStep++;
    }
    else {
      frameGraphics.setClip(0, 0, 130, 130);
      tableGraphics.drawImage(frameBuffer, 0, 0, 20);
    }
    animStep--;
    overlayDirty = false;
    animatePulse();
  }

  /**
   * Lose screen. It does its work only on the first step, when animStep equals animTarget: it
   * shows a loading notice if needed, draws the background and the absolute score with the same
   * right-to-left digit layout as the win screen, and stores the result in tableBuffer.
   */
  private void drawLoseScreen() {
    if (animStep == animTarget) {
      frameGraphics.setClip(0, 0, 130, 130);
      if (loseBackground == null) {
        if (transitionToggle) {
          frameGraphics.setClip(0, 120, 51, 10);
          frameGraphics.drawImage(spriteSheets[0], -109, 37, 20);
          transitionToggle = false;
          return;
        }
        transitionToggle = true;
        try {
          loseBackground = Image.createImage("/lose-bkg.png");
        } catch (Exception e) {}
      }
      frameGraphics.drawImage(loseBackground, 0, 0, 20);
      int digitX = 39;
      int rest = Math.abs(score);
      for (int i = 0; i < 4; i++) {
        digitX -= 13;
        frameGraphics.setClip(62 + digitX + 1, 51, 12, 15);
        frameGraphics.drawImage(spriteSheets[0], 62 + digitX + 1 - (0 + 12 * (rest % 10)), 36, 20);
        rest = (rest - rest % 10) / 10;
        if (rest == 0) {
          break;
        }
      }
      tableGraphics.drawImage(frameBuffer, 0, 0, 20);
      animStep--;
      overlayDirty = false;
      animatePulse();
    }
  }

  /**
   * Screen shown after a bit-8 game. It needs one frame for a loading notice before its background
   * loads. Every 16 frames it switches between two corner prompts.
   */
  private void drawTitleScreen() {
    displayedScore = 0;
    if (coobaBackground == null) {
      if (transitionToggle) {
        frameGraphics.setClip(0, 120, 51, 10);
        frameGraphics.drawImage(spriteSheets[0], -109, 37, 20);
        transitionToggle = false;
        return;
      }
      transitionToggle = true;
      try {
        coobaBackground = Image.createImage("/cooba-bkg.png");
      } catch (Exception e) {}
    }
    frameGraphics.setClip(0, 0, 130, 130);
    frameGraphics.drawImage(coobaBackground, 0, 0, 20);
    if ((frameCounter >> 4 & 1) == 0) {
      frameGraphics.setClip(0, 116, 11, 14);
      frameGraphics.drawImage(cardSets[1], -130, 71, 20);
      frameGraphics.setClip(2, 2, 46, 23);
      frameGraphics.drawImage(spriteSheets[0], -38, -28, 20);
    } else {
      frameGraphics.setClip(119, 116, 11, 14);
      frameGraphics.drawImage(cardSets[1], -11, 71, 20);
      frameGraphics.setClip(87, 2, 40, 23);
      frameGraphics.drawImage(spriteSheets[0], 87, -28, 20);
    }
  }

  /**
   * Score screen. The first frame loads the images and creates 40 particles with a new random
   * generator, after releasing the old ones first. Every later frame runs animateFallingCards.
   */
  private void drawScoreScreen() {
    if (animStep == animTarget) {
      if (washBackground == null) {
        if (transitionToggle) {
          frameGraphics.setClip(0, 120, 51, 10);
          frameGraphics.drawImage(spriteSheets[0], -109, 37, 20);
          transitionToggle = false;
          return;
        }
        transitionToggle = true;
        random = null;
        particles = null;
        System.gc();
        try {
          washBackground = Image.createImage("/was-bkg.png");
          if (jackWinImage == null) {
            jackWinImage = Image.createImage("/jackwin.png");
          }
        } catch (Exception e) {}
        random = new Random(System.currentTimeMillis());
        particles = new int[40][9];
        int i = 40;
        while (--i >= 0) {
          resetParticle(i);
        }
      }
      frameGraphics.setClip(0, 0, 130, 130);
      frameGraphics.drawImage(washBackground, 0, 0, 20);
      animStep--;
      // Starting the time base here keeps the first particle step from including the loading time.
      lastFrameTime = System.currentTimeMillis();
    } else {
      animateFallingCards();
    }
  }

  /**
   * Every scene change drops the win image, resets tickCount, autoFlag and TrialState.expired, and
   * collects garbage. It then sets up the start values of the new scene. Some cases redirect to
   * another action or scene and return before currentScreen is set.
   */
  public void changeScene(byte scene) {
    jackWinImage = null;
    tickCount = 0;
    autoFlag = 0;
    TrialState.expired = false;
    System.gc();
    switch (scene) {
      case 1:
        animStep = 30;
        break;
      case 2:
        if ((optionFlags & 0x10) != 0) {
          playTrack(5);
        }
        break;
      case 3:
        resumeFlag = 0;
        // Returning to play may chain straight into the next step of an automatic run: dropping
        // the next held card after a return, lifting the next card after a lift, or dealing after
        // a quick flight to the stock.
        if (currentScreen == 11 && autoMoveFlag == 1) {
          pickUpCard();
          return;
        }
        if ((currentScreen == 8 || currentScreen == 10) && autoMoveFlag == 1) {
          handleAction(true);
          return;
        }
        if (currentScreen == 7 && quickMoveFlag == 1) {
          quickMoveFlag = 0;
          dealFromStock();
          return;
        }
        break;
      case 4:
        animTarget = 40;
        animStep = 40;
        break;
      case 5:
        switch (gameMode) {
          case 0:
            // Turn animation lengths: 6 steps for gameMode 0, 4 for gameMode 1, 1 otherwise.
            animStep = 6;
            // Scene 5 returns early, so none of the later defaults run. The deal animation length
            // depends on gameMode.
            currentScreen = scene;
            return;
          case 1:
            animStep = 4;
            currentScreen = scene;
            return;
          case 2:
            animStep = 1;
            currentScreen = scene;
            return;
          default:
            currentScreen = scene;
            return;
        }
      case 6:
        animStep = 8;
        break;
      case 7:
        animStep = animTarget;
        break;
      case 8:
        animStep = 5;
        // From the second lifted card on, the hand sits 8 pixels higher, matching the 8-pixel
        // spacing of face-up cards.
        liftLevel++;
        if (liftLevel > 1) {
          cardY -= 8;
        }
        break;
      case 9:
        if (cursorTarget > 7) {
          setSidePanelMode((byte) 0);
        }
        animStep = 5;
        liftLevel--;
        if (liftLevel > 0) {
          cardY += 8;
        }
        break;
      case 10:
        switch (gameMode) {
          case 0:
            animStep = 7;
            break;
          case 1:
            animStep = 2;
            break;
          case 2:
            animStep = 1;
            break;
          default:
            break;
        }
        liftLevel++;
        if (liftLevel > 1) {
          cardY -= 8;
        }
        break;
      case 11:
        switch (gameMode) {
          case 0:
            animStep = 6;
            break;
          case 1:
            animStep = 2;
            break;
          case 2:
            animStep = 1;
            break;
          default:
            break;
        }
        liftLevel--;
        cardY -= 8;
        break;
      case 12:
        splashImage = null;
        logoImage = null;
        System.gc();
        // resumeFlag 0 means play was running without a pause-menu resume, for example when a lose
        // screen ends. The menu is then skipped and a new deal starts.
        if (resumeFlag == 0) {
          displayedScore = 0;
          resetGame(true);
          return;
        }
        // The first time after the splash, while firstRunHelp is 1, the controls help page is
        // shown before the main menu. Leaving any help page while firstRunHelp is 1 goes to the
        // main menu and clears it.
        if ((currentScreen != 2 && currentScreen != 26) || firstRunHelp != 1) {
          // Leaving a high score table reopens the high score page, and leaving a help page
          // reopens the help page. Other sources open the pause menu if a game is running, or the
          // main menu if not.
          if (currentScreen == 17) {
            menuLevel = 4;
          } else if (currentScreen != 55 && currentScreen != 21 && currentScreen != 22 && currentScreen != 23) {
            if (gameStarted) {
              menuLevel = 1;
              menuSelection = 5;
            } else {
              menuLevel = 0;
              menuSelection = 0;
            }
            if (menuLevel < 5) {
              menuY = 90 - menuLabels[menuLevel].length / 2 * 13;
              cursorTargetY = -3 + menuY + (menuSelection - menuRanges[menuLevel][0]) * 13;
              cursorTargetWidth = menuLayout[menuSelection][1];
            }
          } else {
            helpImage = null;
            System.gc();
            if (firstRunHelp == 1) {
              menuLevel = 0;
              menuSelection = 0;
              if (menuLevel < 5) {
                menuY = 90 - menuLabels[menuLevel].length / 2 * 13;
                cursorTargetY = -3 + menuY + (menuSelection - menuRanges[menuLevel][0]) * 13;
                cursorTargetWidth = menuLayout[menuSelection][1];
              }
              firstRunHelp = 0;
            } else {
              menuLevel = 3;
            }
          }
          menuDirty = 1;
          break;
        }
        menuLevel = 6;
        changeScene((byte) 21);
        return;
      case 14:
        // The win, score and lose screens all start at 1000 so their phases can be measured
        // against animTarget.
        animTarget = 1000;
        animStep = 1000;
        if ((optionFlags & 0x10) != 0) {
          playTrack(8);
        }
        break;
      case 15:
        if ((optionFlags & 8) == 0) {
          gameStarted = false;
        }
        animTarget = 1000;
        animStep = 1000;
        if ((optionFlags & 0x10) != 0) {
          playTrack(8);
        }
        break;
      case 16:
        setSidePanelMode((byte) 1);
        if ((optionFlags & 0x10) != 0) {
          playTrack(1);
        }
        animStep = 8;
        break;
      case 17:
        menuDirty = 1;
        break;
      case 18:
        // Name entry shows the table that insertHighScore used: level 11 for bit-8 scoring, 10
        // otherwise.
        if ((optionFlags & 8) != 0) {
          menuLevel = 11;
        } else {
          menuLevel = 10;
        }
        menuDirty = 1;
        break;
      case 20:
        animTarget = 1000;
        animStep = 1000;
        if ((optionFlags & 0x10) != 0) {
          playTrack(7);
        }
        break;
      case 21:
        try {
          helpImage = Image.createImage("/play-hlp.png");
        } catch (Exception e) {}
        menuDirty = 1;
        break;
      case 22:
        try {
          helpImage = Image.createImage("/rule-hlp.png");
        } catch (Exception e) {}
        helpScroll = 0;
        menuDirty = 1;
        break;
      case 23:
        try {
          if (scoringMode == 0) {
            helpImage = Image.createImage("/scoringvegas.png");
          } else if (scoringMode == 1) {
            helpImage = Image.createImage("/scoringstandard.png");
          }
        } catch (Exception e) {}
        helpScroll = 0;
        menuDirty = 1;
        break;
      case 24:
        animTarget = 7;
        animStep = 7;
        break;
      case 27:
        animStep = 6;
        break;
      case 29:
        handFrame = 0;
        animStep = 10;
        animTarget = 10;
        break;
      case 30:
        animStep = 4;
        break;
      case 55:
        try {
          helpImage = Image.createImage("/contact-hlp.png");
        } catch (Exception e) {}
        helpScroll = 0;
        menuDirty = 1;
        break;
      default:
        break;
    }
    currentScreen = scene;
  }

  /**
   * Counts stock slots that are occupied and face down: the cards still to be turned.
   */
  int countFaceDownCards() {
    int count = 0;
    int i = 24;
    while (--i >= 0) {
      if ((stockPile[i][0] & 2) == 0 && (stockPile[i][0] & 1) != 0) {
        count++;
      }
    }
    return count;
  }

  /**
   * Draws the hand on top of the frame after redrawTable. With an empty hand, it shows a pointer
   * that turns into an animated idle hand after 30 frames. With cards in hand, it shows the
   * carried cards with the hand over them. A blinking marker is added only when no animation is
   * running.
   */
  void drawHeldCard() {
    if (drawHeldFlag == 1) {
      // The hand only bobs while no animation is running.
      if (animStep > 0) {
        offsetX = 0;
        offsetY = 0;
      } else {
        offsetX = jitterOffsets[frameCounter >> 2 & 7][0];
        offsetY = jitterOffsets[frameCounter >> 2 & 7][1];
      }
      if (heldCount == 0) {
        if (handTimer < 30) {
          frameGraphics.setClip(cardX + offsetX, cardY + offsetY, 11, 15);
          frameGraphics.drawImage(cardSets[1], cardX + offsetX - 130, cardY + offsetY, 20);
        } else {
          // Idle hand animation
          if (handTimer > 150) {
            // After 150 idle frames the side panel alternates sidePanelMode 3 and 4 every 32 frames.
            if ((handTimer - 10 >> 5 & 1) == 0) {
              setSidePanelMode((byte) 3);
            } else {
              setSidePanelMode((byte) 4);
            }
          }
          frameGraphics.setClip(cardX, cardY, 11, 15);
          // The idle hand cycles six 11-pixel frames of sprite sheet 0, two frames each.
          frameGraphics.drawImage(spriteSheets[0], cardX - 11 * ((handTimer >> 1) % 6), cardY, 20);
        }
        handTimer++;
      } else {
        if (animStep < 0) {
          if ((frameCounter >> 2 & 1) == 0) {
            // Codes 14 and 30 alternate every 4 frames as the marker behind the carried cards.
            drawCard((byte) 14, cardX - 4 - 4 - 4, cardY - 6 - 2);
          } else {
            drawCard((byte) 30, cardX - 4 - 4 - 4, cardY - 6 - 2);
          }
        }
        // A second carried card is drawn 2 pixels below the first. More cards are not drawn, since
        // the run is shown by its two front cards.
        if (heldCount > 1) {
          drawCard((byte) (heldCards[1] - 1), cardX + offsetX - 10, cardY + offsetY - 4 + 2);
        }
        drawCard((byte) (heldCards[0] - 1), cardX + offsetX - 10, cardY + offsetY - 4);
        frameGraphics.setClip(cardX + offsetX, cardY + offsetY, 11, 15);
        frameGraphics.drawImage(cardSets[1], cardX + offsetX - 130, cardY + offsetY - 30, 20);
      }
    }
  }

  /**
   * Redraws the side panel, then for any mode except 2 a 14x13 cell chosen 13 pixels per mode, and
   * for modes 3 and 4 a 19x18 idle figure.
   */
  void drawSidePanel() {
    frameGraphics.setClip(0, 75, 46, 55);
    frameGraphics.drawImage(spriteSheets[1], 0, 75, 20);
    if (sidePanelMode < 2 || sidePanelMode > 2) {
      frameGraphics.setClip(16, 84, 14, 13);
      frameGraphics.drawImage(spriteSheets[1], -31, 84 - 13 * sidePanelMode, 20);
    }
    if (sidePanelMode > 2) {
      frameGraphics.setClip(9, 113, 19, 18);
      frameGraphics.drawImage(spriteSheets[1], 8 - 19 * (sidePanelMode - 3), 58, 20);
    }
    hudDirty = 0;
  }

  void drawScore() {
    frameGraphics.setClip(0, 0, 130, 130);
    // Bit-8 scoring uses a wider box with its own label and right-aligns the number at x 109
    // instead of 114, so negative scores fit.
    if ((optionFlags & 8) != 0) {
      frameGraphics.setClip(82, 117, 38, 13);
      frameGraphics.drawImage(spriteSheets[0], 27, 45, 20);
      drawText(frameGraphics, String.valueOf(score), 109, 123, Graphics.RIGHT | Graphics.TOP, 1);
    } else {
      frameGraphics.setClip(92, 117, 28, 13);
      frameGraphics.drawImage(spriteSheets[0], -22, 77, 20);
      drawText(frameGraphics, String.valueOf(score), 114, 123, Graphics.RIGHT | Graphics.TOP, 1);
    }
    scoreChanged = 0;
    frameGraphics.setClip(123, 126, 7, 20);
    frameGraphics.drawImage(spriteSheets[0], 96, 48, 20);
  }

  void drawTimer() {
    if ((optionFlags & 4) != 0) {
      frameGraphics.setClip(51, 117, 28, 13);
      frameGraphics.drawImage(spriteSheets[0], -63, 77, 20);
      // While the timer waits at -1, only the label is drawn.
      if (timerValue >= 0) {
        drawText(frameGraphics, Integer.toString(timerValue), 73, 123, Graphics.RIGHT | Graphics.TOP, 1);
      }
      if (timerDirty == 1) {
        timerDirty = 0;
      }
    }
  }

  // Hand carries the top card of a column to its foundation
  void animateToFoundation() {
    // Moves the top card of the cursor column to its foundation, from animStep 10 down to 0. Frame
    // 10 splits the flight into 7 steps. Frames 9-7 move the hand onto the card. Frame 6 removes
    // the card from the column. Frames 6-1 fly it. Frame 0 stores it in its pile and restores the
    // cursor target saved by tryLiftCard.
    switch (animStep) {
      case 0:
        {
          cardX--;
          cardY -= 2;
          // When the lifted card was not the last face-up one, the hand takes an extra pixel
          // upward on this and later frames.
          if (!atColumnTop) {
            cardY--;
          }
          int pile = (heldCards[0] & 0x30) >> 4;
          int row;
          for (row = 11; row > -1 && (foundations[pile][row][0] & 1) == 0; row--) {}
          foundations[pile][row + 1][0] = 3;
          foundations[pile][row + 1][1] = heldCards[0];
          heldCards[0] = 0;
          redrawTarget = cursorTarget;
          redrawTable();
          heldCount = 0;
          flightY -= 8;
          cursorTarget = savedTarget;
          setSidePanelMode((byte) 0);
          break;
        }
      case 1:
        cardX--;
        cardY -= 2;
        if (!atColumnTop) {
          cardY -= 2;
        }
        redrawTable();
        flightX += flightStepX;
        flightY += flightStepY;
        drawCard((byte) (heldCards[0] - 1), flightX, flightY);
        break;
      case 2:
        cardX--;
        cardY--;
        if (!atColumnTop) {
          cardY--;
        }
        redrawTable();
        flightX += flightStepX;
        flightY += flightStepY;
        drawCard((byte) (heldCards[0] - 1), flightX, flightY);
        break;
      case 3:
        cardX--;
        cardY--;
        if (!atColumnTop) {
          cardY--;
        }
        redrawTable();
        flightX += flightStepX;
        flightY += flightStepY;
        drawCard((byte) (heldCards[0] - 1), flightX, flightY);
        break;
      case 4:
        cardX--;
        cardY--;
        if (!atColumnTop) {
          cardY--;
        }
        redrawTable();
        flightX += flightStepX;
        flightY += flightStepY;
        drawCard((byte) (heldCards[0] - 1), flightX, flightY);
        break;
      case 5:
        drawHeldFlag = 1;
        cardX--;
        cardY -= 2;
        flightX += flightStepX;
        flightY += flightStepY;
        redrawTable();
        flightX += flightStepX;
        flightY += flightStepY;
        drawCard((byte) (heldCards[0] - 1), flightX, flightY);
        break;
      case 6:
        {
          redrawTable();
          cardX--;
          frameGraphics.setClip(cardX, cardY, 11, 15);
          frameGraphics.drawImage(handAnimImage, cardX - --handFrame * 11, cardY, 20);
          int row;
          for (row = 20; row >= 0 && (tableau[cursorColumn][row][0] & 1) == 0; row--) {}
          tableau[cursorColumn][row][0] = 0;
          tableau[cursorColumn][row][1] = 0;
          // atColumnTop is true when no face-up card is left under the removed one, either because
          // the card below is face down or because it was at row 0.
          if (row > 0) {
            if ((tableau[cursorColumn][row - 1][0] & 2) == 0) {
              atColumnTop = true;
            } else {
              atColumnTop = false;
            }
          } else {
            atColumnTop = true;
          }
          flightX += flightStepX;
          flightY += flightStepY;
          drawCard(heldCards[0], flightX, flightY);
          frameGraphics.setClip(cardX, cardY, 11, 15);
          frameGraphics.drawImage(handAnimImage, cardX - handFrame * 11, cardY, 20);
          break;
        }
      case 7:
        redrawTable();
        cardX += 4;
        cardY -= 3;
        frameGraphics.setClip(cardX, cardY, 11, 15);
        frameGraphics.drawImage(handAnimImage, cardX - handFrame++ * 11, cardY, 20);
        if ((optionFlags & 0x10) != 0) {
          playTrack(2);
        }
        break;
      case 8:
        redrawTable();
        cardX += 2;
        cardY += 6;
        frameGraphics.setClip(cardX, cardY, 11, 15);
        frameGraphics.drawImage(handAnimImage, cardX - handFrame++ * 11, cardY, 20);
        break;
      case 9:
        redrawTable();
        cardX++;
        cardY += 4;
        frameGraphics.setClip(cardX, cardY, 11, 15);
        frameGraphics.drawImage(handAnimImage, cardX - handFrame++ * 11, cardY, 20);
        break;
      case 10:
        {
          heldCount = 0;
          redrawTarget = cursorColumn;
          drawHeldFlag = 0;
          redrawTable();
          flightStartX = flightX = cardX - 5;
          flightStartY = flightY = cardY - 7;
          // Splits the flight into 7 equal steps from the lift point to the foundation.
          flightStepX = (flightTargetX - flightStartX) / 7;
          flightStepY = (flightTargetY - flightStartY) / 7;
          frameGraphics.setClip(cardX, cardY, 11, 15);
          frameGraphics.drawImage(handAnimImage, cardX - handFrame++ * 11, cardY, 20);
          break;
        }
      default:
        break;
    }
    animStep--;
  }

  /**
   * Tries a one-key move of the cursor column's face-up top card to its own foundation. It
   * temporarily treats the card as held and aimed at that pile, so dropHeldCard can both check the
   * move and score it. A rejected move restores the hand and shows the penalty panel.
   */
  boolean tryLiftCard() {
    if (heldCount != 0) {
      return false;
    }
    if (cursorColumn == 7) {
      return false;
    }
    if (cursorColumn >= 0 && cursorColumn < 7) {
      int row;
      for (row = 20; row >= 0 && (tableau[cursorColumn][row][0] & 1) == 0; row--) {}
      if (row >= 0 && (tableau[cursorColumn][row][0] & 2) != 0) {
        heldCount = 1;
        heldCards[0] = tableau[cursorColumn][row][1];
        int pile = (heldCards[0] & 0x30) >> 4;
        savedTarget = cursorTarget;
        cursorTarget = (byte) ((pile << 4) + 8);
        if (dropHeldCard() > 0) {
          // The flight target is set after the scene change; paint reads it only from frame 10 on.
          changeScene((byte) 29);
          flightTargetX = 53 + pile * 17;
          flightTargetY = 1;
          return true;
        }
        heldCards[0] = 0;
        cursorTarget = savedTarget;
        heldCount = 0;
        setSidePanelMode((byte) 1);
        return false;
      }
      return false;
    }
    return false;
  }

  // Draws text with the bitmap font in the sprite sheet (font 0 large, otherwise small)
  public final void drawText(Graphics graphics, String text, int x, int y, int anchor, int font) {
    // Draws text from the bitmap fonts in sprite sheet 0: A-Z and 0-9 from their rows and '-' from
    // the cell after '9'. A space advances 2 pixels less than one cell, and other characters leave
    // a blank cell. Right alignment moves x back by the full width; for example, "-52" in the
    // 5-pixel font right-aligned at 114 starts at 99.
    char[] chars = text.toCharArray();
    int length = chars.length;
    int letterOffsetX;
    int letterOffsetY;
    int digitOffsetX;
    int digitOffsetY;
    int charWidth;
    int charHeight;
    if (font == 0) {
      letterOffsetX = 0;
      letterOffsetY = 53;
      digitOffsetX = 66;
      digitOffsetY = 0;
      charWidth = 7;
      charHeight = 9;
    } else {
      letterOffsetX = 0;
      letterOffsetY = 0;
      digitOffsetX = 0;
      digitOffsetY = 72;
      charWidth = 5;
      charHeight = 6;
    }
    if ((anchor & Graphics.RIGHT) != 0) {
      x -= length * charWidth;
    }
    if ((anchor & Graphics.BOTTOM) != 0) {
      y -= length * charHeight;
    }
    if ((anchor & Graphics.VCENTER) != 0) {
      y -= length * (charHeight >> 1);
    }
    if ((anchor & Graphics.HCENTER) != 0) {
      x -= length * (charWidth >> 1);
    }
    for (int i = 0; i < length; i++) {
      byte c = (byte) chars[i];
      graphics.setClip(x, y, charWidth, charHeight);
      if (c >= 65 && c <= 90) {
        graphics.drawImage(spriteSheets[0], x - letterOffsetX - (c - 65) * charWidth, y - letterOffsetY, 20);
      } else if (c >= 48 && c <= 57) {
        graphics.drawImage(spriteSheets[0], x - digitOffsetX - (c - 48) * charWidth, y - digitOffsetY, 20);
      } else if (c == 32) {
        x -= 2;
      } else if (c == 45) {
        graphics.drawImage(spriteSheets[0], x - digitOffsetX - 10 * charWidth, y - digitOffsetY, 20);
      }
      x += charWidth;
    }
  }

  /**
   * Draws one row of the table chosen by menuLevel, 11 pixels per row from y 41, so row 3 is at y
   * 74. The edited row is highlighted, and on every second call a block covers its current initial
   * so the cursor blinks.
   */
  void drawScoreRow(int row) {
    displayedScore = 0;
    int offset;
    if (menuLevel == 11) {
      offset = 0;
    } else {
      offset = 7;
    }
    int y = 41 + row * 11;
    if (selectedHighScore == row) {
      frameGraphics.setClip(12, y - 1, 96, 11);
      frameGraphics.setColor(47, 96, 0);
      frameGraphics.fillRect(12, y - 1, 96, 11);
    }
    drawText(frameGraphics, Integer.toString(row + 1), 24, y, Graphics.RIGHT | Graphics.TOP, 0);
    drawText(frameGraphics, highScoreNames[row + offset], 25, y, Graphics.LEFT | Graphics.TOP, 0);
    textBlinkCounter++;
    if (selectedHighScore == row && textBlinkCounter % 2 == 0) {
      frameGraphics.setClip(25 + nameCursor * 7, y, 7, 9);
      frameGraphics.setColor(47, 96, 0);
      frameGraphics.fillRect(25 + nameCursor * 7, y, 7, 9);
    }
    drawText(frameGraphics, Integer.toString(highScoreValues[row + offset]), 70, y, Graphics.RIGHT | Graphics.TOP, 0);
    drawText(frameGraphics, "$", 74, y, Graphics.RIGHT | Graphics.TOP, 0);
    // Small icons show the draw setting (bit 1) and timer setting (bit 4) saved with the entry.
    // Entries without the timer get no timer icon in the level 11 table.
    if ((highScoreFlags[row + offset] & 1) == 1) {
      frameGraphics.setClip(82, y, 10, 9);
      frameGraphics.drawImage(spriteSheets[0], -38, y - 18, 20);
    } else {
      frameGraphics.setClip(82, y, 10, 9);
      frameGraphics.drawImage(spriteSheets[0], -48, y - 18, 20);
    }
    if ((highScoreFlags[row + offset] & 4) == 4) {
      frameGraphics.setClip(97, y, 10, 9);
      frameGraphics.drawImage(spriteSheets[0], -43, y - 18, 20);
    } else if (menuLevel != 11) {
      frameGraphics.setClip(97, y, 10, 9);
      frameGraphics.drawImage(spriteSheets[0], -53, y - 18, 20);
    }
  }

  /**
   * Flips the face-down top card of hintColumn in 4 frames, from animStep 4 down to 0, like
   * animateFlipCard but without the hand. It adds 5 points in standard scoring.
   */
  void animateHintFlip() {
    switch (animStep) {
      case 0:
        if ((optionFlags & 8) == 0) {
          score += 5;
          setSidePanelMode((byte) 0);
        }
        redrawTable();
        break;
      case 1:
        tableau[hintColumn][flipRow][0] = 3;
        redrawTarget = (byte) hintColumn;
        redrawTable();
        redrawTarget = -1;
        break;
      case 2:
        redrawTable();
        frameGraphics.setClip(7 + hintColumn * 17, 25 + flipRow * 2, 16, 21);
        frameGraphics.drawImage(cardSets[cardSetIndex], 7 + hintColumn * 17 - 96, 25 + flipRow * 2 - 63, 20);
        break;
      case 3:
        tableau[hintColumn][flipRow][0] = 0;
        redrawTarget = (byte) hintColumn;
        redrawTable();
        redrawTarget = -1;
        frameGraphics.setClip(7 + hintColumn * 17, 25 + flipRow * 2, 16, 21);
        frameGraphics.drawImage(cardSets[cardSetIndex], 7 + hintColumn * 17 - 80, 25 + flipRow * 2 - 63, 20);
        break;
      case 4:
        flipRow = 20;
        while (flipRow >= 0 && (tableau[hintColumn][flipRow][0] & 1) == 0) {
          flipRow--;
        }
        cardSetIndex = (byte) ((tableau[hintColumn][flipRow][1] & 0x10) >> 4);
        frameGraphics.setClip(7 + hintColumn * 17, 25 + flipRow * 2, 16, 21);
        frameGraphics.drawImage(cardSets[cardSetIndex], 7 + hintColumn * 17 - 112, 25 + flipRow * 2 - 21, 20);
        break;
      default:
        break;
    }
    animStep--;
  }

  // Particle positions and speeds are fixed point with 12 fraction bits
  void animateFallingCards() {
    // Moves each particle by its speed times the elapsed time. For example, 50 ms gives a step of
    // (50 << 12) / 1000 = 204, which is 0.05 s in the same fixed point. Frames advance every
    // particles[i][6] ms.
    long now = System.currentTimeMillis();
    int step = ((int) (now - lastFrameTime) << 12) / 1000;
    frameGraphics.setClip(0, 0, 120, 160);
    frameGraphics.drawImage(washBackground, 0, 0, 20);
    if ((++blinkCounter >> 3 & 1) == 1) {
      frameGraphics.setClip(57, 48, 63, 39);
      frameGraphics.drawImage(jackWinImage, 57, 16, 20);
    }
    int i = 40;
    while (--i >= 0) {
      particles[i][0] += particles[i][2] * step >> 12;
      particles[i][1] += particles[i][3] * step >> 12;
      particles[i][5] += now - lastFrameTime;
      if (particles[i][5] >= particles[i][6]) {
        if (++particles[i][4] >= 5) {
          particles[i][4] = 0;
        }
        particles[i][5] -= particles[i][6];
      }
      // Only particles inside 0-110 by 0-130 pixels (450560 and 532480 are those sizes shifted by
      // 12) are drawn. Those still above the top edge keep falling, and any other particle outside
      // is respawned.
      if (particles[i][1] > 0 && particles[i][1] < 532480 && particles[i][0] > 0 && particles[i][0] < 450560) {
        int px = particles[i][0] >> 12;
        int py = particles[i][1] >> 12;
        if (particles[i][8] == 0) {
          frameGraphics.setClip(px, py, 4, 4);
          frameGraphics.drawImage(spriteSheets[0], px - 93 - particles[i][7] * 20 - particles[i][4] * 4, py - 78, 20);
          continue;
        }
        if (particles[i][8] == 1) {
          frameGraphics.setClip(px, py, 7, 7);
          frameGraphics.drawImage(spriteSheets[0], px - 0 - particles[i][7] * 35 - particles[i][4] * 7, py - 85, 20);
        }
        continue;
      }
      if (particles[i][1] < 0) {
        continue;
      }
      resetParticle(i);
    }
    lastFrameTime = now;
  }

  /**
   * Particle layout: 0 x, 1 y, 2 x speed, 3 y speed (pixels per second, shifted by 12), 4 frame
   * 0-4, 5 ms in frame, 6 ms per frame, 7 image variant 0-2, 8 kind. New particles start up to 24
   * pixels above the top, fall at 18-42 pixels per second and drift sideways up to 16. Kind 1,
   * about 60 percent, is the larger image and moves 1.5 times as fast.
   */
  void resetParticle(int i) {
    particles[i][0] = random.nextInt() % 130 << 12;
    particles[i][1] = -(Math.abs(random.nextInt()) % 25) << 12;
    particles[i][2] = random.nextInt() % 5 * 4 << 12;
    particles[i][3] = (Math.abs(random.nextInt()) % 5 + 3) * 6 << 12;
    if (particles[i][3] < 0) {
      particles[i][3] = -particles[i][3];
    }
    particles[i][4] = Math.abs(random.nextInt()) % 5;
    particles[i][5] = 0;
    particles[i][6] = 200;
    particles[i][7] = Math.abs(random.nextInt()) % 3;
    if (Math.abs(random.nextInt()) % 100 < 40) {
      particles[i][8] = 0;
    } else {
      particles[i][8] = 1;
      particles[i][2] = particles[i][2] * 3 / 2;
      particles[i][3] = particles[i][3] * 3 / 2;
    }
  }

  /**
   * Advances the main menu sparkles by real elapsed time, capped at 200 ms so a pause does not
   * jump them ahead. A spot is drawn only after its wait has passed. After its third frame, the
   * wait starts again.
   */
  void animateSparkles() {
    long now = System.currentTimeMillis();
    int dt = (int) (now - lastFrameTime);
    if (dt > 200) {
      dt = 200;
    }
    int i = blinkSpots.length;
    while (--i >= 0) {
      int[] spot = blinkSpots[i];
      spot[5] += dt;
      if (spot[5] > spot[6]) {
        spot[3] += dt;
        if (spot[3] > spot[4]) {
          spot[3] = 0;
          if (++spot[2] > 2) {
            spot[2] = 0;
            spot[5] = 0;
          }
        }
        frameGraphics.setClip(spot[0], spot[1], 9, 9);
        frameGraphics.drawImage(spriteSheets[0], spot[0] - 86 - spot[2] * 9, spot[1] - 39, 20);
      }
    }
    lastFrameTime = now;
  }

  protected void showNotify() {
    paused = false;
  }

  /**
   * If the game is in play (resumeFlag 0) when the canvas is hidden, the scene and its step are
   * saved and the pause menu opens; "Resume" later restores them through resumeOrDeal.
   */
  protected void hideNotify() {
    if (resumeFlag == 0) {
      savedScene = currentScreen;
      savedProgress = animStep;
      resumeFlag = 1;
      changeScene((byte) 12);
    }
    paused = true;
  }

  /**
   * Returns the submenuLayout row for an options item, given its index relative to the page's
   * first item, or -1 on other pages and items. Scoring gives 0 or 1, draw gives 2 or 3, and timer
   * gives 5 only when on outside bit-8 scoring, else 4.
   */
  int getSubItemIndex(int menuIndex) {
    if (menuLevel == 2) {
      if (menuIndex == 10 - menuRanges[menuLevel][0]) {
        if ((optionFlags & 8) != 0) {
          return 0;
        }
        return 1;
      }
      if (menuIndex == 11 - menuRanges[menuLevel][0]) {
        if ((optionFlags & 1) != 0) {
          return 2;
        }
        return 3;
      }
      if (menuIndex == 12 - menuRanges[menuLevel][0]) {
        if ((optionFlags & 8) != 0) {
          return 4;
        }
        if (optionLevel == 4) {
          return 5;
        }
        return 4;
      }
    }
    return -1;
  }

  /**
   * Moves the bouncing arrow in the bottom right corner, using animStep as its position between -2
   * and 2. When overlayDirty is set, the screen below is not redrawn each frame, so the corner is
   * filled with the background colour first to erase the old arrow.
   */
  void animatePulse() {
    if (pulseUp) {
      animStep++;
    } else {
      animStep--;
    }
    if (animStep < -1 || animStep > 1) {
      pulseUp = !pulseUp;
    }
    if (overlayDirty) {
      frameGraphics.setClip(0, 0, 130, 130);
      frameGraphics.setColor(47, 96, 0);
      frameGraphics.fillRect(115, 120, 20, 10);
      frameGraphics.setClip(122, 124 + animStep, 7, 4);
      frameGraphics.drawImage(spriteSheets[0], 95, 45 + animStep, 20);
    } else {
      frameGraphics.setClip(122, 124 + animStep, 7, 4);
      frameGraphics.drawImage(spriteSheets[0], 95, 124 + animStep - 78, 20);
    }
  }

  public static void initStatics() {}

  /**
   * Plays sound file "/num.mid" at volume 60. Asking again for the current sound rewinds and
   * restarts it. A new sound closes the previous player first, so at most one is open. Failures
   * are ignored and leave currentTrack unchanged.
   */
  static void playTrack(int num) {
    // These tracks share the first sound file
    if (num == 1 || num == 2 || num == 4 || num == 6) {
      num = 0;
    }
    try {
      if (num == currentTrack) {
        try {
          midiPlayers[num].setMediaTime(0L);
        } catch (Exception e) {
          System.out.println("Exceptie sunet: " + e);
        }
      } else {
        stopTrack();
        String fileName = "/" + num + ".mid";
        InputStream is = "a".getClass().getResourceAsStream(fileName);
        midiPlayers[num] = Manager.createPlayer(is, "audio/midi");
        midiPlayers[num].realize();
        midiPlayers[num].prefetch();
        ((VolumeControl) midiPlayers[num].getControl("VolumeControl")).setLevel(60);
      }
      midiPlayers[num].start();
      currentTrack = num;
    } catch (Exception e) {}
  }

  /**
   * Closes the player of the current sound, if any, and marks that nothing is playing.
   */
  public static void stopTrack() {
    if (currentTrack < 0) {
      return;
    }
    try {
      if (midiPlayers[currentTrack] != null) {
        midiPlayers[currentTrack].close();
        midiPlayers[currentTrack] = null;
      }
    } catch (Exception e) {}
    currentTrack = -1;
  }
}
