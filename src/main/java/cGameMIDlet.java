import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// The MIDlet: starts the one SolitaireCanvas, drives its frames and keeps the trial.
public class cGameMIDlet extends MIDlet implements Runnable {

  static char[] codeChars;
  static byte[] storedFlags = new byte[1];
  static int daysLeft;
  static SolitaireCanvas canvas;
  static boolean running;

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
      TrialState.expired = true;
    }
    running = true;
    new Thread(this).start();
  }

  protected void pauseApp() {}

  public void destroyApp(boolean unconditional) {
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
      if (!SolitaireCanvas.paused) {
        // While days are left, the trial warning takes the splash's place.
        if (SolitaireCanvas.currentScreen == 2 && daysLeft >= 0) {
          canvas.changeScene((byte) 26);
        }
        canvas.repaint();
        canvas.serviceRepaints();
      }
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
      RecordStore rs = RecordStore.openRecordStore("Trial", true);
      if (rs.getNumRecords() == 0) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeLong(now);
        rs.addRecord(bytes.toByteArray(), 0, 8);
      } else {
        first = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))).readLong();
      }
      rs.closeRecordStore();
    } catch (Exception e) {
      return -1;
    }
    if (now < first) {
      return -1;
    }
    return 30 - (int) ((now - first) / 86400000L);
  }

  void loadHighScores() {
    for (int i = 0; i < 14; i++) {
      SolitaireCanvas.highScoreNames[i] = "ABC";
      SolitaireCanvas.highScoreValues[i] = 0;
    }
  }

  void loadData(byte what) {}

  void saveData(byte what) {}

  void handleNameKey(int key) {}

  void updateTimer() {}
}
