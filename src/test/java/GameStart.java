import javax.microedition.lcdui.Image;

// Starts the game the way ALW does once the licence is granted: initApp, then startApp
public class GameStart extends Tetris {
  public void startApp() {
    // startApp runs again on every resume; initApp runs only before this instance has become
    // Globals.midlet.
    if (Globals.midlet != this) {
      initApp();
    }
    super.startApp();
  }

  // Runs it in MicroEmulator and waits until its first screen shows
  static Tetris launch() throws Exception {
    new Thread(new Runnable() {
      public void run() {
        // The system class loader makes the game's classes the ones the tests load, so both share
        // the same statics.
        org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320", "GameStart" });
      }
    }).start();
    // Up to 300 tries of 100 ms, 30 s in all; null when no screen has shown by then.
    for (int i = 0; i < 300; i++) {
      Thread.sleep(100);
      if (Globals.midlet instanceof GameStart && GameUtil.context != null && GameUtil.context.screen != null) {
        return Globals.midlet;
      }
    }
    return null;
  }

  // The colour of an image's pixel
  static int pixel(Image image, int x, int y) {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    // The mask drops the alpha byte.
    return rgb[0] & 0xFFFFFF;
  }
}
