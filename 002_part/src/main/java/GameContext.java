import java.util.Vector;

public final class GameContext {

    public GameContext() {
        history = new Vector(0, 32);
    }

    public GameManager game;
    public Screen cachedScreen;
    public Tetris  app;
    public Screen screen;
    public GameState  state;
    public Menu menu;
    public Vector  history;
    public int     startTime;
}
