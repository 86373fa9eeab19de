/*
 * Plays the whole game end to end in MicroEmulator by feeding phone key codes to the MIDlet's
 * handleEvent, then checks screens, scores, results, vibration and saved settings. The steps run
 * in name order and share the one launched game; most of them end back on the first screen, where
 * the next step begins, and the last step exits the MIDlet. Setup wraps the emulated device in a
 * proxy that records the last vibrate duration. Helpers poll the current screen or Shop.state with
 * short sleeps, and code that changes game state directly holds Globals.lock.
 */
import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

// The game behind the licence, started in MicroEmulator as ALW starts it, played with the keys of the phone
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
  /**
   * The launched MIDlet, shared by every step.
   */
  static Tetris game;
  /**
   * Duration passed to the most recent vibrate call. Steps set it to 0 before the action they
   * check.
   */
  static int vibrated;

  @BeforeClass
  public static void start() throws Exception {
    game = GameStart.launch();
    assertNotNull("the game did not start", game);
    // a phone that keeps the vibration asked of it
    final Device phone = DeviceFactory.getDevice();
    // Every Device call is forwarded to the real device. Only vibrate is also recorded, with its
    // first argument read as an Integer duration.
    DeviceFactory.setDevice((Device) Proxy.newProxyInstance(phone.getClass().getClassLoader(), new Class[] { Device.class },
        new InvocationHandler() {
          public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getName().equals("vibrate")) {
              vibrated = ((Integer) args[0]).intValue();
            }
            return method.invoke(phone, args);
          }
        }));
  }

  // Waits until the given screen shows, the first screen when null
  static void waitFor(BaseScreen screen) throws Exception {
    // Polls every 50 ms for up to 200 tries, about 10 seconds, and then returns without failing;
    // callers assert the screen themselves.
    for (int i = 0; i < 200 && (screen == null ? GameUtil.context.screen == null : GameUtil.context.screen != screen); i++) {
      Thread.sleep(50);
    }
  }

  // A key as the phone's canvas hands it on: pressed, then released
  static void key(int keyCode) throws Exception {
    // The code is split into its high and low 16 bits. For -5 (0xFFFFFFFB), >>> 16 gives 0xFFFF,
    // which the short cast makes -1, and the low half becomes -5.
    game.handleEvent((short) 1, (short) (keyCode >>> 16), (short) (keyCode & 0xFFFF), (short) 0);
    game.handleEvent((short) 2, (short) (keyCode >>> 16), (short) (keyCode & 0xFFFF), (short) 0);
    // Gives the game thread time to react before the next key or assertion.
    Thread.sleep(30);
  }

  static Shop playing() throws Exception {
    for (int i = 0; i < 200; i++) {
      BaseScreen screen = GameUtil.context.screen;
      // A game counts as running once the Shop is in state 3 and the first player's status is 2,
      // the same status RulesTest sets for a piece in play.
      if (screen instanceof Shop && ((Shop) screen).state == 3 && ((Shop) screen).game.players[0].game.status == 2) {
        return (Shop) screen;
      }
      Thread.sleep(50);
    }
    fail("no game runs");
    return null;
  }

  // A game of the given mode, started from the main menu
  static Shop start(int mode) throws Exception {
    // Unlocking and choosing the mode in the options skips the mode menu. A -5 on the first screen
    // then starts the game, as step02 shows.
    GameUtil.context.game.options.unlocked[mode] = true;
    GameUtil.context.game.options.gameMode = mode;
    key(-5);
    return playing();
  }

  // Fills the bottom row but where the current piece would land, so that a hard drop clears it
  static void rowUnderTheDrop(Shop shop) {
    synchronized (Globals.lock) {
      GameUtil player = shop.game.players[0].game;
      Tetromino ghost = GameUtil.ghostPiece(shop.game.players[0]);
      // 1023 sets all ten column bits. Each ghost cell that lands in row 39 clears its column: an
      // upright piece in column 4 would leave 1023 & ~16 = 1007.
      int mask = 1023;
      for (int k = 0; k < 4; k++) {
        if (ghost.row + GameUtil.cellRow(k, ghost) == 39) {
          mask &= ~(1 << ghost.column + GameUtil.cellColumn(k, ghost));
        }
      }
      player.board.rows[39].mask = mask;
      // With goal 1, the single cleared row is all that mode 2 or a mode 5 stage still needs.
      player.goal = 1;
    }
  }

  // Leaves the game through the pause menu's Quit, back to the first screen
  static void quit() throws Exception {
    // -6 opens the pause menu (screens[4] in step02), and one move down followed by -5 picks Quit.
    key(-6);
    key(-2);
    key(-5);
    waitFor(GameUtil.registry().screens[0]);
  }

  // The widget stands wholly on the 240x320 screen
  static void onScreen(Widget w) {
    int x = w.x, y = w.y;
    // Adds each owner's offset in turn, so the check uses the widget's position on the whole
    // screen.
    for (Container c = w.owner; c != null; c = c.owner) {
      x += c.x;
      y += c.y;
    }
    assertTrue(x >= 0 && y >= 0 && x + w.width <= 240 && y + w.height <= 320);
  }

  static String text(TextLayout block) {
    return Globals.bytesToString(block.text, 0, Utils.nullTermLength(block.text.bytes));
  }

  static void runFor(Shop shop, int millis) {
    synchronized (Globals.lock) {
      // Advances the Shop's clock by millis in one call, so a two-minute game can be run out
      // without real waiting.
      shop.handleEvent(0, millis);
    }
  }

  static void ended(Shop shop) throws Exception {
    // State 6 is the ended state seen in step03. The shop must then hand back to the first screen.
    for (int i = 0; i < 200 && shop.state != 6; i++) {
      Thread.sleep(20);
    }
    assertEquals(6, shop.state);
    waitFor(GameUtil.registry().screens[0]);
  }

  @Test
  public void step01StartLoadsTheResourceAndShowsTheFirstScreen() throws Exception {
    GameManager manager = GameUtil.context.game;
    // With null, this only waits for any screen to appear.
    waitFor(null);
    assertEquals(240, Globals.paintContext.width);
    assertEquals(320, Globals.paintContext.height);
    assertSame(GameUtil.registry().screens[0], GameUtil.context.screen);
    assertEquals(4, manager.stage);
    assertTrue(manager.options.ghostEnabled);
    Image image = Image.createImage(Globals.paintContext.width, Globals.paintContext.height);
    synchronized (Globals.lock) {
      // Extent is reset under the lock before the full-screen paint, and the probes below then
      // read the first screen's corner and middle-left colours.
      Globals.paintContext.extent = 0;
    }
    Globals.handler.paint(image.getGraphics());
    assertEquals(0x000040, GameStart.pixel(image, 2, 2));
    assertEquals(0x4040A0, GameStart.pixel(image, 70, 155));
  }

  @Test
  public void step02MenuChoosesTheModeAndStartsAndLeavesAGame() throws Exception {
    BaseScreen[] screens = GameUtil.registry().screens;
    // Down and select open screens[2]. Four moves down and select set mode 1, and three more down
    // and select return to the first screen.
    key(-2);
    key(-5);
    assertSame(screens[2], GameUtil.context.screen);
    for (int i = 0; i < 4; i++) {
      key(-2);
    }
    key(-5);
    assertEquals(1, GameUtil.context.game.options.gameMode);
    for (int i = 0; i < 3; i++) {
      key(-2);
    }
    key(-5);
    assertSame(screens[0], GameUtil.context.screen);
    key(-5);
    Shop shop = playing();
    assertEquals(1, shop.game.gameMode);
    key(-6);
    assertSame(screens[4], GameUtil.context.screen);
    key(-2);
    key(-5);
    waitFor(screens[0]);
    assertSame(screens[0], GameUtil.context.screen);
    GameUtil.context.game.options.gameMode = 0;
  }

  @Test
  public void step03PlayMovesTurnsHoldsOnceDropsAndTopsOut() throws Exception {
    key(-5);
    Shop shop = playing();
    GameUtil player = shop.game.players[0].game;
    int column = player.current.column;
    // -3 moves the piece one column left, and -1 turns it. Shape 5 passes the turn check even if
    // its rotation is unchanged.
    key(-3);
    assertEquals(column - 1, player.current.column);
    int turn = player.current.rotation;
    key(-1);
    assertTrue(player.current.shape == 5 || player.current.rotation != turn);
    key('0');
    Tetromino held = player.held;
    assertNotNull(held);
    // A second hold must not swap the piece back, so player.held stays the same object.
    key('0');
    assertSame(held, player.held);
    // Drops every piece in play with -5 until the stack tops out. Result 4 is the same top-out
    // result that RulesTest asserts.
    for (int i = 0; i < 200 && shop.state != 6; i++) {
      if (player.status == 2) {
        key(-5);
      }
      Thread.sleep(20);
    }
    assertEquals(6, shop.state);
    assertTrue(player.score > 0);
    assertEquals(4, player.result);
    assertTrue(shop.resultBlock.visible);
    assertEquals(String.valueOf(player.score), text(shop.scoreBlock));
    waitFor(GameUtil.registry().screens[0]);
    assertSame(GameUtil.registry().screens[0], GameUtil.context.screen);
  }

  @Test
  public void step04ThreeGamesInARowLeaveTheTimelinesAsTheyFoundThem() throws Exception {
    Vector timelines = (Vector) GameUtil.context.game.rootGauge.slots[0];
    int before = timelines.size();
    int[] modes = { 0, 3, 4 };
    for (int i = 0; i < modes.length; i++) {
      start(modes[i]);
      quit();
    }
    // An equal size means the three start-and-quit cycles, in modes 0, 3 and 4, removed every
    // timeline they added.
    assertEquals(before, timelines.size());
    GameUtil.context.game.options.gameMode = 0;
  }

  @Test
  public void step05Mode1EndsWhenItsTwoMinutesAreUpAndShowsTheFinalScore() throws Exception {
    Shop shop = start(1);
    vibrated = 0;
    GameUtil player = shop.game.players[0].game;
    // After the first minute of game time the result is still 0.
    runFor(shop, 60000);
    assertEquals(0, player.result);
    for (int i = 0; i < 100 && player.current.row > 21; i++) {
      Thread.sleep(20);
    }
    // The drop and the second minute happen under one lock, so the game thread cannot run between
    // them, and the drop's points count before time runs out.
    synchronized (Globals.lock) {
      key(-5);
      runFor(shop, 60000);
    }
    assertEquals(2, player.result);
    assertTrue(player.score > 0);
    assertEquals(String.valueOf(player.score), text(shop.scoreBlock));
    // The end of the game asked the device for a 750 ms vibration.
    assertEquals(750, vibrated);
    ended(shop);
  }

  @Test
  public void step06Mode2StartsAtFortyLinesAndEndsAtTheLast() throws Exception {
    Shop shop = start(2);
    assertEquals(40, shop.game.players[0].game.goal);
    rowUnderTheDrop(shop);
    // With vibration turned off, the end of the game must leave vibrated at 0. Result 1 follows
    // the clear that meets the goal.
    shop.game.vibrationEnabled = false;
    vibrated = 0;
    key(-5);
    ended(shop);
    assertEquals(1, shop.game.players[0].game.result);
    assertEquals(0, vibrated);
    shop.game.vibrationEnabled = true;
  }

  @Test
  public void step07Mode3EndsAtTheLimitWithItsWinner() throws Exception {
    Shop shop = start(3);
    GameUtil player = shop.game.players[0].game;
    GameUtil rival = shop.game.players[1].game;
    onScreen(shop.timeLeftBlock);
    onScreen(shop.boards[1]);
    runFor(shop, 60000);
    runFor(shop, 60000);
    // limit holds the players' places: 1 for the higher score and 2 for the other, with a tie
    // going to the first player.
    assertEquals(player.score >= rival.score ? 1 : 2, player.limit);
    assertEquals(player.score >= rival.score ? 2 : 1, rival.limit);
    ended(shop);
  }

  @Test
  public void step08Mode4EndsWhenTheRivalCannotPlay() throws Exception {
    Shop shop = start(4);
    onScreen(shop.timeBlock);
    onScreen(shop.rivalTimeBlock);
    GameUtil player = shop.game.players[0].game;
    synchronized (Globals.lock) {
      for (int r = 0; r < 21; r++) {
        // Rows 0 to 20 are filled except for one hole that moves a column per row (r % 10).
        // updateTop then recomputes the stack, and the current piece is set at row 24.
        player.board.rows[r].mask = 1023 & ~(1 << r % 10);
      }
      GameUtil.updateTop(player.board);
      player.current.row = 24;
    }
    key(-5);
    ended(shop);
    assertEquals(3, player.result);
    assertEquals(4, shop.game.players[1].game.result);
  }

  @Test
  public void step09Mode4ShowsTheLevelAsItRises() throws Exception {
    Shop shop = start(4);
    GameUtil player = shop.game.players[0].game;
    rowUnderTheDrop(shop);
    synchronized (Globals.lock) {
      // With 9 lines already counted, the one clear makes 10 and lifts the level to 2, as in
      // RulesTest.
      player.goal = 0;
      player.totalLines = 9;
    }
    key(-5);
    for (int i = 0; i < 100 && !text(shop.levelBlock).equals("2"); i++) {
      Thread.sleep(20);
    }
    assertEquals(2, player.level);
    assertEquals("2", text(shop.levelBlock));
    quit();
  }

  @Test
  public void step10Mode5MovesOnToTheNextStage() throws Exception {
    Shop shop = start(5);
    rowUnderTheDrop(shop);
    key(-5);
    // State 7 marks the change of stage. The slot moves to 1, and the result block announces the
    // next stage.
    for (int i = 0; i < 200 && shop.state != 7; i++) {
      Thread.sleep(20);
    }
    assertEquals(1, shop.game.slot);
    assertEquals("Stage 2: go!", text(shop.resultBlock));
    key(-5);
    // Passes only if the new stage is running while slot is still 1.
    assertEquals(1, playing().game.players[0].game.status == 2 ? shop.game.slot : -1);
    quit();
  }

  @Test
  public void step11SettingsAndScoresAreSavedAndReadAtTheNextStart() throws Exception {
    GameUtil options = GameUtil.context.game.options;
    boolean ghost = options.ghostEnabled;
    // After setState(44), the restored options must show the ghost setting flipped, the same best
    // score and mode 3 unlocked.
    GameUtil.setState(44, GameUtil.context.game);
    int best = options.bestScores[0];
    assertTrue(best > 0);
    synchronized (Globals.lock) {
      // Putting a new GameManager into slot 1, sized to the screen, restarts the game in place,
      // and it loads its settings anew.
      GameManager restarted = new GameManager(0);
      Globals.game.slots[1] = restarted;
      restarted.setBounds((short) 0, (short) 0, Globals.paintContext.width, Globals.paintContext.height);
    }
    waitFor(null);
    for (int i = 0; i < 100 && GameUtil.context.game.stage != 4; i++) {
      Thread.sleep(50);
    }
    GameUtil restored = GameUtil.context.game.options;
    assertNotSame(options, restored);
    assertEquals(!ghost, restored.ghostEnabled);
    assertEquals(best, restored.bestScores[0]);
    assertTrue(restored.unlocked[3]);
  }

  @Test
  public void step12InAGameTheRightSoftKeyAsksBeforeLeaving() throws Exception {
    key(-5);
    Shop shop = playing();
    // -7 shows the exit screen. Down then select returns to the same Shop, still running in state
    // 3.
    key(-7);
    assertSame(GameUtil.exitScreen, GameUtil.context.screen);
    key(-2);
    key(-5);
    assertSame(shop, GameUtil.context.screen);
    assertEquals(3, shop.state);
    quit();
  }

  @Test
  public void step13PauseResumeAndTheExitEvent() throws Exception {
    BaseScreen[] screens = GameUtil.registry().screens;
    key(-5);
    Shop shop = playing();
    GameUtil player = shop.game.players[0].game;
    // While hidden, game time stands still, so elapsed is unchanged after 300 ms. Showing again
    // brings up the pause screen with dialogState 1, and select resumes.
    Globals.handler.hideNotify();
    int elapsed = player.elapsed;
    Thread.sleep(300);
    assertEquals(elapsed, player.elapsed);
    Globals.handler.showNotify();
    waitFor(screens[4]);
    assertEquals(1, GameUtil.context.game.dialogState);
    key(-5);
    waitFor(shop);
    Thread.sleep(300);
    assertTrue(player.elapsed > elapsed);
    quit();
    // Confirming exit from the first screen ends the MIDlet, after which the emulator holds no
    // context for it.
    key(-7);
    assertSame(GameUtil.exitScreen, GameUtil.context.screen);
    key(-5);
    assertNull(org.microemu.MIDletBridge.getMIDletContext(game));
  }
}
