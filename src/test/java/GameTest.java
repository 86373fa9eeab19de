import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

// The game behind the licence, started in MicroEmulator as ALW starts it
public class GameTest {
  static Tetris game;

  @BeforeClass
  public static void start() throws Exception {
    new Thread(new Runnable() {
      public void run() {
        org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "GameStart" });
      }
    }).start();
    for (int i = 0; i < 100 && game == null; i++) {
      Thread.sleep(100);
      MIDlet midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
      if (midlet instanceof GameStart && Display.getDisplay(midlet).getCurrent() != null) {
        game = (Tetris) midlet;
      }
    }
    assertNotNull("the game did not start", game);
  }

  // Waits until the given screen shows, the first screen when null
  static void waitFor(BaseScreen screen) throws Exception {
    for (int i = 0; i < 100 && (screen == null ? GameUtil.context.screen == null : GameUtil.context.screen != screen); i++) {
      Thread.sleep(50);
    }
  }

  static int pixel(Image image, int x, int y) {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xFFFFFF;
  }

  @Test
  public void j6StartLoadsTheResourceAndShowsTheFirstScreen() throws Exception {
    GameManager manager = GameUtil.context.game;
    waitFor(null);
    assertSame(GameUtil.registry().screens[0], GameUtil.context.screen);
    assertEquals(4, manager.stage);
    assertTrue(manager.options.ghostEnabled);
    Image image = Image.createImage(Globals.cursor.width, Globals.cursor.height);
    synchronized (Globals.lock) {
      Globals.cursor.extent = 0;
    }
    Globals.handler.paint(image.getGraphics());
    assertEquals(0x000040, pixel(image, 2, 2));
    assertEquals(0x4040A0, pixel(image, 50, 112));
  }
}
