import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

// The MIDlet: starts the one SolitaireCanvas, drives its frames and keeps the trial.
public class cGameMIDlet extends MIDlet implements Runnable {

  static char[] codeChars;
  /**
   * The options of the game last loaded or saved. MenuTest flips its bits, and resume then depends
   * on them.
   */
  static byte[] storedFlags = new byte[1];
  /**
   * Set at the first startApp of the process. Below 0 means the trial is over.
   */
  static int daysLeft;
  static SolitaireCanvas canvas;
  /**
   * Ends the frame loop. Once it is false, destroyApp returns at once.
   */
  static boolean running;
  /**
   * Indexed by key minus KEY_NUM2, so key 2 gives "ABC" and key 9 gives "WXYZ".
   */
  static String[] keyLetters = { "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ" };
  /**
   * What handleNameKey wrote last, used to tell a repeat press of the same key at the same place.
   */
  int lastNameKey;
  int lastNameCursor;
  String lastName;
  long lastTimerCall;
  /**
   * The part of a second of play not yet added to timerValue.
   */
  long playMillis;

  /**
   * Also called on each resume; an existing canvas is only shown again, not rebuilt.
   */
  protected void startApp() {
    if (canvas != null) {
      Display.getDisplay(this).setCurrent(canvas);
      return;
    }
    canvas = new SolitaireCanvas();
    Display.getDisplay(this).setCurrent(canvas);
    canvas.attachMidlet(this);
    daysLeft = trialDaysLeft();
    // When the days are over, nothing loads: only the exit screen shows.
    if (daysLeft < 0) {
      canvas.changeScene((byte) 25);
      // Set after changeScene, which clears it.
      TrialState.expired = true;
    }
    running = true;
    new Thread(this).start();
  }

  protected void pauseApp() {}

  public void destroyApp(boolean unconditional) {
    // Only the first call does the work; a later call returns here.
    if (!running) {
      return;
    }
    running = false;
    // On an expired trial nothing was loaded, so there is nothing to save.
    if (SolitaireCanvas.heldCards != null) {
      saveData((byte) 1);
    }
    SolitaireCanvas.stopTrack();
    notifyDestroyed();
  }

  // Drives the frames: all of the game's logic runs in paint, 15 frames a second.
  public void run() {
    while (running) {
      long start = System.currentTimeMillis();
      // Paused frames are not painted, so the game does not advance.
      if (!SolitaireCanvas.paused) {
        // While days are left, the trial warning takes the splash's place.
        if (SolitaireCanvas.currentScreen == 2 && daysLeft >= 0) {
          canvas.changeScene((byte) 26);
        }
        canvas.repaint();
        // Waits for paint to finish, so the frame's work counts against its 66 ms.
        canvas.serviceRepaints();
      }
      // 66 ms gives about 15 frames a second, so a frame that took 50 ms sleeps 16. An overrun
      // frame still sleeps 1 ms, as sleep refuses a negative time.
      long wait = 66 - (System.currentTimeMillis() - start);
      try {
        Thread.sleep(wait > 0 ? wait : 1);
      } catch (InterruptedException e) {}
    }
  }

  // The trial lasts 30 days from the first start, kept in the record store "Trial". A clock set
  // before the first start counts as over.
  int trialDaysLeft() {
    long now = System.currentTimeMillis();
    long first = now;
    try {
      first = readRecord("Trial").readLong();
    } catch (RecordStoreNotFoundException e) {
      byte[] data = new byte[8];
      for (int i = 0; i < 8; i++) {
        // Big-endian, as readLong reads it back: a shift of 56 - 8i puts the top byte first.
        data[i] = (byte) (now >> 56 - 8 * i);
      }
      writeRecord("Trial", data);
    } catch (Exception e) {
      return -1;
    }
    if (now < first) {
      return -1;
    }
    // On the first start this gives 30. At 29.9 days it is 30 - 29 = 1, at 30 days it is 0 and
    // play goes on, and at 31 days it is -1.
    return 30 - (int) ((now - first) / 86400000L);
  }

  // Record 1 of a store, read whole; throws when the store or the record is missing.
  static DataInputStream readRecord(String name) throws Exception {
    RecordStore rs = RecordStore.openRecordStore(name, false);
    try {
      // getRecord hands over the bytes before the finally closes the store, so the stream stays
      // readable afterwards.
      return new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
    } finally {
      rs.closeRecordStore();
    }
  }

  /**
   * Creates the store if needed and keeps a single record, number 1. Any failure is ignored and
   * the caller is not told.
   */
  static void writeRecord(String name, byte[] data) {
    try {
      RecordStore rs = RecordStore.openRecordStore(name, true);
      if (rs.getNumRecords() == 0) {
        rs.addRecord(data, 0, data.length);
      } else {
        rs.setRecord(1, data, 0, data.length);
      }
      rs.closeRecordStore();
    } catch (Exception e) {}
  }

  // The tableau, foundations and stock, as one list of piles of [flags, card] rows.
  static byte[][][] piles() {
    // Holds the same row arrays, not copies, so reading into them fills the table. Rows 0-6 are
    // the tableau, 7-10 the foundations and 11 the stock; saveData and loadData both rely on this
    // order.
    byte[][][] piles = new byte[12][][];
    System.arraycopy(SolitaireCanvas.tableau, 0, piles, 0, 7);
    System.arraycopy(SolitaireCanvas.foundations, 0, piles, 7, 4);
    piles[11] = SolitaireCanvas.stockPile;
    return piles;
  }

  // Rows 0-6 are the Vegas table and 7-13 the standard one.
  void loadHighScores() {
    try {
      DataInputStream in = readRecord("HighScores");
      for (int i = 0; i < 14; i++) {
        SolitaireCanvas.highScoreNames[i] = in.readUTF();
        SolitaireCanvas.highScoreValues[i] = in.readInt();
        SolitaireCanvas.highScoreFlags[i] = in.readByte();
      }
    } catch (Exception e) {
      for (int i = 0; i < 14; i++) {
        SolitaireCanvas.highScoreNames[i] = "ABC";
        SolitaireCanvas.highScoreValues[i] = 0;
        SolitaireCanvas.highScoreFlags[i] = 0;
      }
    }
  }

  // Reads back the game that saveData((byte) 1) wrote.
  void loadData(byte what) {
    try {
      // Fields come in saveData's order. If the record ends early, the defaults below apply, but
      // fields and rows already read keep their values.
      DataInputStream in = readRecord("Game");
      SolitaireCanvas.optionFlags = in.readByte();
      SolitaireCanvas.gameStarted = in.readBoolean();
      SolitaireCanvas.score = in.readInt();
      SolitaireCanvas.timerValue = in.readInt();
      SolitaireCanvas.redealCount = in.readByte();
      byte[][][] piles = piles();
      for (int i = 0; i < piles.length; i++) {
        for (int j = 0; j < piles[i].length; j++) {
          // Each row's own length decides how many bytes it takes, matching what out.write wrote.
          in.readFully(piles[i][j]);
        }
      }
    } catch (Exception e) {
      // A first run: no game in progress, standard scoring with unlimited redeal (0x02), and sound
      // (0x10). The controls help shows before the menu.
      SolitaireCanvas.optionFlags = 0x12;
      SolitaireCanvas.gameStarted = false;
      SolitaireCanvas.firstRunHelp = 1;
    }
    storedFlags[0] = SolitaireCanvas.optionFlags;
  }

  // 1 saves the game, 2 the high scores; both save the Settings record that loadStageResources
  // reads back.
  void saveData(byte what) {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      if (what == 1) {
        out.writeByte(SolitaireCanvas.optionFlags);
        // A deal that has not ended (scene 4, or parked in savedScene) is not a game to resume.
        out.writeBoolean(SolitaireCanvas.gameStarted && SolitaireCanvas.currentScreen != 4
            && SolitaireCanvas.savedScene != 4);
        out.writeInt(SolitaireCanvas.score);
        out.writeInt(SolitaireCanvas.timerValue);
        out.writeByte(SolitaireCanvas.redealCount);
        byte[][][] piles = piles();
        for (int i = 0; i < piles.length; i++) {
          for (int j = 0; j < piles[i].length; j++) {
            out.write(piles[i][j]);
          }
        }
        writeRecord("Game", bytes.toByteArray());
        // Only a game save updates storedFlags.
        storedFlags[0] = SolitaireCanvas.optionFlags;
      } else {
        for (int i = 0; i < 14; i++) {
          out.writeUTF(SolitaireCanvas.highScoreNames[i]);
          out.writeInt(SolitaireCanvas.highScoreValues[i]);
          out.writeByte(SolitaireCanvas.highScoreFlags[i]);
        }
        writeRecord("HighScores", bytes.toByteArray());
      }
    } catch (Exception e) {}
    // The Settings record, in the order loadStageResources reads it: 28 fields, then the 14
    // heldCards, 42 bytes in all.
    int[] fields = { SolitaireCanvas.gameMode, SolitaireCanvas.nameChars[0], SolitaireCanvas.nameChars[1],
        SolitaireCanvas.nameChars[2], SolitaireCanvas.stackCount, SolitaireCanvas.heldCount,
        SolitaireCanvas.lastCardTaken, SolitaireCanvas.autoMoveFlag, SolitaireCanvas.cursorColumn,
        SolitaireCanvas.cursorTarget, SolitaireCanvas.highlightX, SolitaireCanvas.highlightVisible,
        SolitaireCanvas.settingByte12, SolitaireCanvas.settingByte13, SolitaireCanvas.flipRow, SolitaireCanvas.cardX,
        SolitaireCanvas.cardY, SolitaireCanvas.offsetX, SolitaireCanvas.offsetY, SolitaireCanvas.startX,
        SolitaireCanvas.startY, SolitaireCanvas.targetX, SolitaireCanvas.targetY, SolitaireCanvas.sourceColumn,
        SolitaireCanvas.stockCount, SolitaireCanvas.onDeck, SolitaireCanvas.liftLevel, SolitaireCanvas.optionLevel };
    ByteArrayOutputStream settings = new ByteArrayOutputStream();
    for (int i = 0; i < fields.length; i++) {
      // write(int) keeps only the low 8 bits, so each field must fit in a byte: 300 would be
      // stored as 44, and -1 as 255.
      settings.write(fields[i]);
    }
    // Exactly 14 bytes, so heldCards must hold at least 14.
    settings.write(SolitaireCanvas.heldCards, 0, 14);
    writeRecord("Settings", settings.toByteArray());
  }

  // Keys 2-9 write the keypad's letters into the name being entered. The same key again at the
  // same place gives its next letter, and after the last, the first again.
  void handleNameKey(int key) {
    int offset;
    // Bit 8 is Vegas, whose table is rows 0-6; otherwise rows 7-13. For example, first place in
    // standard is row 7.
    if ((SolitaireCanvas.optionFlags & 8) != 0) {
      offset = 0;
    } else {
      offset = 7;
    }
    int row = SolitaireCanvas.selectedHighScore + offset;
    char[] temp = SolitaireCanvas.highScoreNames[row].toCharArray();
    // Keys outside 2-9 index past keyLetters and throw.
    String letters = keyLetters[key - Canvas.KEY_NUM2];
    int next = 0;
    // A name that has changed since (another entry, or the up and down keys) starts again.
    if (key == lastNameKey && SolitaireCanvas.nameCursor == lastNameCursor
        && SolitaireCanvas.highScoreNames[row] == lastName) {
      // On "TUV", 'T' is at index 0 and gives 'U', and 'V' gives (2 + 1) % 3 = 0, so 'T'. A letter
      // not in the group gives -1, so the first letter.
      next = (letters.indexOf(temp[SolitaireCanvas.nameCursor]) + 1) % letters.length();
    }
    temp[SolitaireCanvas.nameCursor] = letters.charAt(next);
    SolitaireCanvas.highScoreNames[row] = lastName = new String(temp);
    lastNameKey = key;
    lastNameCursor = SolitaireCanvas.nameCursor;
  }

  // Counts whole seconds of play while the timer runs (timerValue 0 or more). It is called every
  // frame of play: a longer gap was spent in the menus and does not count.
  void updateTimer() {
    long now = System.currentTimeMillis();
    // While timerValue is negative nothing counts, and the part-second is dropped.
    if (SolitaireCanvas.timerValue < 0) {
      playMillis = 0;
    } else if (now - lastTimerCall < 1000) {
      playMillis += now - lastTimerCall;
      // For example, 16 calls 66 ms apart add up to 1056 ms: one second is added and 56 ms kept.
      SolitaireCanvas.timerValue += playMillis / 1000;
      playMillis %= 1000;
    }
    // Set on every call, so counting after a long gap starts from this call.
    lastTimerCall = now;
  }
}
