/**
 * Holds the state of one player's game: score, lines, level, timing, current piece, board and
 * input flags. Both constructors store variant and pass the object to GameUtil.configure with the
 * session and index. The longer constructor also passes the player's board, marks the config
 * active, picks a sprite from resource 25 by game mode and then sets board to a new Board.
 */
public final class GameConfig {

    public GameConfig(GameUtil session, byte index, byte kind, Board playerBoard, int variant)
    {
        this.variant = (byte) variant;
        GameUtil.configure(session, index, playerBoard, this);
        this.kind = kind;
        active = true;
        ResourceNode lam = GameUtil.pick((byte)25, false, GameUtil.context.game);
        // options must be non-null by this point, which leaves setting it to configure. Game mode
        // 4 selects entry 1, and every other mode selects entry 0.
        sprite = (Spread)GameUtil.select(options.gameMode != 4 ? 0 : 1, lam);
        board = new Board();
    }

    public GameConfig(GameUtil session, byte index, int variant)
    {
        this.variant = (byte) variant;
        // Variant 1 and every other value take the same configure call, so variant only changes
        // the stored field.
        if(variant != 1)
        {
            GameUtil.configure(session, index, null, this);
            return;
        } else
        {
            GameUtil.configure(session, index, null, this);
            return;
        }
    }

    public short offset;
    public boolean active;
    public int score;
    public int lines;
    public byte kind;
    public int level;
    public int timer;
    public short column;
    public int speed;
    public short row;
    public int delay;
    public byte variant;
    public Spread sprite;
    public GameUtil source;
    public boolean flags[];
    public byte state;
    public int counter;
    public GameUtil options;
    public Tetromino piece;
    public int bonus;
    public Board board;
    // mode 1 the keypad player, 0 the CPU; ticks 2 mirrored keys, 3 no hold; keys the events of a tick
    public int mode;
    public boolean loaded;
    public GameUtil game;
    public int ticks;
    public GameUtil controller;
    public boolean keys[];
}
