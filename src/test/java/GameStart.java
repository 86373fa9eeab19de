// Starts the game the way ALW does once the licence is granted: initApp, then startApp
public class GameStart extends Tetris {
  public void startApp() {
    if (Globals.midlet != this) {
      initApp();
    }
    super.startApp();
  }
}
