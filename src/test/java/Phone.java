import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

// Test helper: runs the real MIDlet in MicroEmulator's headless host, each start in a JVM of its
// own whose user.home holds the record stores, and presses keys through the host.
public class Phone {

  /**
   * Key codes as the host sends them; digit keys are sent as their chars.
   */
  static final int LEFT_SOFT = -1, RIGHT_SOFT = -4, CENTRE = -26, UP = -59, DOWN = -60;
  static final int LEFT = -61, RIGHT = -62, STAR = 42, POUND = 35;

  // Runs the public static method Class.method in a fresh JVM with the given home; fails with its
  // output unless it passes.
  static void run(File home, String testClass, String method) throws Exception {
    File log = new File(home, method + ".log");
    // Each test gets its own JVM, since the MIDlet's statics and the host exist once per JVM.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home,
        "-cp", System.getProperty("java.class.path"), "Phone", testClass, method)
        .redirectErrorStream(true).redirectOutput(log).start();
    // Output goes to a log in home and is shown only on failure.
    if (p.waitFor() != 0) {
      fail(testClass + "." + method + " failed:\n" + new String(Files.readAllBytes(log.toPath())));
    }
  }

  static File home() throws Exception {
    return Files.createTempDirectory(Paths.get("target"), "phone").toFile();
  }

  public static void main(String[] args) {
    try {
      org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "file",
          "--propertiesjad", "target/solitaire.jad", "cGameMIDlet"});
      Class.forName(args[0]).getMethod(args[1]).invoke(null);
      // Exits explicitly, because the frame thread keeps running.
      System.exit(0);
    } catch (Throwable e) {
      (e.getCause() != null ? e.getCause() : e).printStackTrace();
      System.exit(1);
    }
  }

  // Waits until the canvas has stayed in the scene for a few frames.
  static void waitFor(int scene) throws Exception {
    int seen = 0;
    // Up to 300 × 70 ms, about 21 s. It needs three matches in a row, so a scene only passed
    // through does not count.
    for (int i = 0; i < 300 && seen < 3; i++) {
      Thread.sleep(70);
      seen = SolitaireCanvas.currentScreen == scene ? seen + 1 : 0;
    }
    assertEquals("scene", scene, SolitaireCanvas.currentScreen);
  }

  static void press(int key) throws Exception {
    DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    display.keyPressed(key);
    display.keyReleased(key);
    // 150 ms covers more than two 66 ms frames, so the game sees the key.
    Thread.sleep(150);
  }

  static void press(int key, int scene) throws Exception {
    press(key);
    waitFor(scene);
  }

  // The cards on the table, and the score.
  static String table() {
    return Arrays.deepToString(SolitaireCanvas.tableau) + Arrays.deepToString(SolitaireCanvas.foundations)
        + Arrays.deepToString(SolitaireCanvas.stockPile) + " score " + SolitaireCanvas.score;
  }

  // From a first start through the trial warning and the controls help to the menu.
  static void toMenu() throws Exception {
    waitFor(26);
    press(RIGHT_SOFT, 21);
    press(RIGHT_SOFT, 12);
  }

  // From a later start, on the record stores of an earlier one, through the trial warning to the menu.
  static void toMenuAgain() throws Exception {
    waitFor(26);
    press(RIGHT_SOFT, 12);
  }

  // Waits, for about 20 s at the most, until the condition holds; tells whether it does.
  static boolean waitUntil(BooleanSupplier condition) throws Exception {
    // 2000 × 10 ms is about 20 s.
    for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
      Thread.sleep(10);
    }
    return condition.getAsBoolean();
  }

  // Waits until the timer shows at least the given seconds of play.
  static void waitForTimer(int seconds) throws Exception {
    assertTrue("timer " + SolitaireCanvas.timerValue, waitUntil(() -> SolitaireCanvas.timerValue >= seconds));
  }

  // From the main menu, a new deal; waits until it has dealt a quarter of its 40 steps.
  static void newDealUnderWay() throws Exception {
    press(RIGHT_SOFT);
    // Returns even if the deal never gets that far; callers check the scene themselves.
    waitUntil(() -> SolitaireCanvas.currentScreen == 4 && SolitaireCanvas.animStep <= 30);
  }

  // Another screen takes the display, as an incoming call does; returns the game's screen. The host
  // hides and shows screens on its own thread: each waits until the game has been told, and the
  // call until the game's first showing has made it the current screen.
  static Displayable call() throws Exception {
    Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
    assertTrue("current", waitUntil(() -> display.getCurrent() != null));
    Displayable game = display.getCurrent();
    display.setCurrent(new Form("Call"));
    assertTrue("hidden", waitUntil(() -> SolitaireCanvas.paused));
    return game;
  }

  static void hangUp(Displayable game) throws Exception {
    Display.getDisplay(MIDletBridge.getCurrentMIDlet()).setCurrent(game);
    assertTrue("shown", waitUntil(() -> !SolitaireCanvas.paused));
  }

  // Chooses a menu row by its index in SolitaireCanvas.menuLayout, then waits for the scene.
  static void choose(int row, int scene) throws Exception {
    // Moves down only, so a row missing from the current menu loops without end.
    while (SolitaireCanvas.menuSelection != row) {
      press(DOWN);
    }
    press(RIGHT_SOFT, scene);
  }

  // From the main menu, toggles the Options rows given (10 Scoring, 11 Draw, 12 Timer) and goes back.
  static void options(int... rows) throws Exception {
    choose(1, 12);
    for (int row : rows) {
      choose(row, 12);
    }
    press(LEFT_SOFT, 12);
  }

  // From the main menu, a new deal; waits until play starts.
  static void newGame() throws Exception {
    choose(0, 3);
  }
}
