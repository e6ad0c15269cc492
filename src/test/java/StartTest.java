/*
 * Checks the MIDlet's start-up sequence and its trial limit, reading SolitaireCanvas and
 * cGameMIDlet statics as Phone presses keys. One test runs once from a fresh home; the other runs
 * twice on the same home, backdating the stored first-start time so the second run sees an expired
 * trial.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {

  @Test
  public void logoLoadingTrialWarningThenMenu() throws Exception {
    Phone.run(Phone.home(), "StartTest", "start");
  }

  // A call during the logo holds the loading until it ends; the first start then shows the
  // controls help before the menu.
  public static void start() throws Exception {
    Phone.waitUntil(() -> SolitaireCanvas.currentScreen == 1);
    Displayable game = Phone.call();
    // The screen may already have moved to 24 by the time the call takes over, so either value is
    // accepted.
    assertTrue("scene " + SolitaireCanvas.currentScreen, SolitaireCanvas.currentScreen == 1
        || SolitaireCanvas.currentScreen == 24);
    Phone.hangUp(game);
    Phone.waitFor(26);
    assertEquals(-1, cGameMIDlet.daysLeft);
    Phone.press(Phone.RIGHT_SOFT, 21);
    assertEquals(6, SolitaireCanvas.menuLevel);
    Phone.press(Phone.RIGHT_SOFT, 12);
    assertEquals(0, SolitaireCanvas.menuLevel);
    assertEquals(0, SolitaireCanvas.menuSelection);
  }

  @Test
  public void expiredTrialShowsOnlyExitAndAKeyEnds() throws Exception {
    File home = Phone.home();
    Phone.run(home, "StartTest", "firstStartedLongAgo");
    Phone.run(home, "StartTest", "expired");
  }

  public static void firstStartedLongAgo() throws Exception {
    Phone.toMenu();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // The record holds the first-start time as an 8-byte long; now minus 31 × 86400000 ms puts it
    // 31 days back.
    new DataOutputStream(bytes).writeLong(System.currentTimeMillis() - 31 * 86400000L);
    RecordStore rs = RecordStore.openRecordStore("Trial", false);
    rs.setRecord(1, bytes.toByteArray(), 0, 8);
    rs.closeRecordStore();
  }

  public static void expired() throws Exception {
    Phone.waitFor(25);
    // After a second the screen is still 25 and no tableau exists, so nothing was dealt.
    Thread.sleep(1000);
    assertEquals(25, SolitaireCanvas.currentScreen);
    assertSame(null, SolitaireCanvas.tableau);
    Object game = MIDletBridge.getCurrentMIDlet();
    Phone.press(Phone.RIGHT_SOFT);
    // A different current MIDlet after the key shows the press ended the app.
    assertNotSame(game, MIDletBridge.getCurrentMIDlet());
  }
}
