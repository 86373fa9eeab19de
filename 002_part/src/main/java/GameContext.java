/*
 * Holds the game-wide objects in one place: the manager, the current and cached screens, the app,
 * the state, the menu, a history vector and a start time.
 */
import java.util.Vector;

public final class GameContext {

    public GameContext() {
        // The vector starts with no capacity and grows in steps of 32.
        history = new Vector(0, 32);
    }

    public GameManager game;
    public BaseScreen cachedScreen;
    public Tetris  app;
    public BaseScreen screen;
    public GameState  state;
    public Menu menu;
    public Vector  history;
    public int     startTime;
    public BaseScreen[] screens;
}
