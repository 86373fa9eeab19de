/*
 * Serves three roles with one type: a session (kind 0) holding settings, bests and players; a
 * player's rules state (kinds 1 and 2, built by configure); and static helpers for the rules,
 * widgets, timelines, resources and the saved record. A tick enters through tick or tickFast;
 * runRules advances each active player's clock, then stepPlayer drives the status machine:
 * spawnPiece, fallPiece, lockPiece into status 3, settlePiece, finishLock, then the next spawn or
 * the rival's turn. The rules report what happened by raising flags in GameConfig.keys for the
 * in-game screen to read and clear. The static context links the manager, the current screen and
 * the menus.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// The game's session (one a player, one more for the settings) and the helpers that act on the game's objects
public final class GameUtil {

    /**
     * Created once by registerGame; the timeline, screen and resource helpers all reach the
     * manager through context.game, so registerGame must have run with a mode-0 manager before any
     * of them.
     */
    public static GameContext context;
    public static BaseScreen exitScreen;
    /**
     * Written first in every saved record.
     */
    public static int saveVersion = 1;

    // keys[]: a player's events of a tick, raised by the rules, cleared by Shop: 0 the board changed, 1 a new piece,
    // 2 the CPU's new piece (mode 4), 3 the piece locked, 4 the held piece changed, 5 and 6 the stack warning on and
    // off, 7 garbage on its way, 8 garbage rose, 9 the first move, 10 topped out (on players[0], also time up),
    // 11 level up, 12 another second, 13 hard drop, 14 a drop key (Shop's), 15 the lock is over, 17 the game ended.
    // status: 0 inactive, 1 ready, 2 falling, 3 locking, 4 on the ground, 5 the CPU's piece, 6 waiting, 7 game over.
    // result: 0 playing, 1 goal reached, 2 time up, 3 the rival topped out, 4 lost, 5 the stage is played again.

    // Settings (restored by GameManager) and session
    public int type;
    public int gameMode;
    public boolean soundEnabled;
    public boolean vibrationEnabled;
    public int speed;
    public boolean ghostEnabled;
    public int startLevel;
    public int skin;
    public short[] bestLines;
    public int[] bestScores;
    public boolean[] unlocked;
    public GameConfig[] players;
    public int resumeState;
    public int paceMode;
    public ByteString theme;
    public int pieces;

    // Session and player
    public int elapsed;
    public int slot;
    public int limit;
    public int lineCount;

    // Player
    public GameUtil session;
    public GameConfig config;
    public Object stats;
    public Board board;
    public Tetromino current;
    public Tetromino held;
    public Tetromino queue;
    public Tetromino ghost;
    public Tetromino rivalPiece;
    public boolean canHold;
    public int holdDelay;
    public boolean silent;
    public int status;
    public int pausedStatus;    // the status that setActive(true) gives back, 0 for none
    public int result;
    public int score;
    public int totalLines;
    public int level;
    public int goal;            // lines still to clear (modes 2 and 5), 0 for none
    public boolean softDrop;
    public int fallTimer;
    public int lockTimer;
    public int lockResets;
    public int waitTimer;
    public int pendingLines;    // full rows found at the lock, removed when waitTimer runs out
    public boolean lastRotate;  // the last move was a turn (T-spin)
    public int combo;
    public int garbage;         // garbage rows waiting to rise (mode 3)
    public boolean warning;
    public int bag;             // shapes already dealt from the current bag of seven
    public int targetColumn;    // CPU plan
    public int targetRotation;
    public int thinkTimer;

    /**
     * Only a session (kind 0) gets default settings and its tables: 11 best line counts, 20 best
     * scores and 6 unlock flags, of which modes 0 to 2 start open.
     */
    public GameUtil(int kind) {
        type = kind;
        canHold = true;
        level = 1;
        if (kind == 0) {
            soundEnabled = true;
            vibrationEnabled = true;
            speed = 1;
            ghostEnabled = true;
            startLevel = 1;
            bestLines = new short[11];
            bestScores = new int[20];
            unlocked = new boolean[6];
            for (int i = 0; i < 3; i++) {
                unlocked[i] = true;
            }
        }
    }

    /**
     * All ten column bits set (2^10 - 1); a row whose mask equals this is full.
     */
    static final int FULL_ROW = 1023;
    /**
     * The timers below are milliseconds, since each tick subtracts the measured delta from them.
     */
    static final int LOCK_DELAY = 500;
    /**
     * Caps resetLock: after 15 resets of one piece the lock timer runs down no matter how the
     * piece is moved.
     */
    static final int MAX_RESETS = 15;
    /**
     * Milliseconds a row while soft dropping; setSoftDrop also uses it as a head start for
     * fallTimer.
     */
    static final int SOFT_DROP = 40;
    static final int CLEAR_DELAY = 350;
    static final int ENTRY_DELAY = 100;
    static final int QUEUE_LENGTH = 4;
    static final int WARN_ON = 26;
    static final int WARN_OFF = 28;
    /**
     * Milliseconds a row, indexed by level minus one; gravityFor holds levels above 20 at the last
     * entry.
     */
    static final int[] GRAVITY = {1000, 800, 650, 520, 420, 340, 270, 210, 160, 120,
                                  100, 83, 67, 55, 45, 37, 30, 25, 20, 16};
    static final int[] LINE_SCORE = {0, 100, 300, 500, 800};
    /**
     * Both score tables are indexed by lines cleared at once, capped at 4, and scaled by the level
     * in finishLock.
     */
    static final int[] TSPIN_SCORE = {400, 800, 1200, 1600, 1600};
    static final int[] GARBAGE_SENT = {0, 0, 1, 2, 4};
    /**
     * Kick offsets tried in order: in place, one left, one right, one row up; the last two (two
     * columns) are tried only for shape 4.
     */
    static final int[] KICK_X = {0, -1, 1, 0, -2, 2};
    static final int[] KICK_Y = {0, 0, 0, -1, 0, 0};

    // ---- set-up ----

    // Start a game of the given mode on the session s (settings are read from s itself)
    public static void newGame(int mode, GameUtil s) {
        // Session counters start from zero for every new game, so a replay does not inherit the
        // last game's clock, stage or piece count.
        s.gameMode = mode;
        s.elapsed = 0;
        s.slot = 0;
        s.pieces = 0;
        // Time budget for the timed modes 1 and 3, 120000 ms (two minutes); runRules checks
        // players[0]'s clock against it.
        s.limit = mode == 1 || mode == 3 ? 120000 : 0;
        // In mode 5 the session's lineCount is the number of stages: setActive restarts a finished
        // stage only while slot is below it.
        s.lineCount = mode == 5 ? 7 : 0;
        if (mode == 4 && s.theme == null) {
            s.theme = new ByteString();
        }
        // Modes 3 and 4 have two players; the others one.
        int n = mode == 3 || mode == 4 ? 2 : 1;
        s.players = new GameConfig[n];
        for (int i = 0; i < n; i++) {
            s.players[i] = new GameConfig(s, (byte) i, 0);
        }
        // Mode 4 gives the CPU player the first player's Board object, so both take turns on one
        // stack; the CPU waits (status 6) until finishLock hands it the turn.
        if (mode == 4) {
            GameUtil second = s.players[1].game;
            second.board = s.players[0].game.board;
            second.status = 6;
        }
        // restart lays the stage's garbage and leaves status 0; status 1 makes the first tick
        // spawn a piece.
        if (mode == 5) {
            restart(0, s.players[0].game);
            s.players[0].game.status = 1;
        }
        // The queues are filled last because each new Tetromino keeps the board it was made with;
        // filling after the mode-4 board swap makes the CPU's pieces collide with the shared
        // stack.
        for (int i = 0; i < n; i++) {
            fillQueue(s.players[i].game);
        }
    }

    // Called first by both GameConfig constructors: the player's state and event flags
    public static void configure(GameUtil s, byte index, Board board, GameConfig cfg) {
        cfg.options = s;
        cfg.source = s;
        // Nineteen event flags; flags names the same array, so a write through either is seen by
        // both.
        cfg.keys = new boolean[19];
        cfg.flags = cfg.keys;
        // Player 0 is the human (mode 1, player kind 1); any other player is the CPU (mode 0, kind
        // 2).
        cfg.mode = index == 0 ? 1 : 0;
        cfg.loaded = false;
        cfg.ticks = 0;
        GameUtil p = new GameUtil(cfg.mode == 1 ? 1 : 2);
        p.session = s;
        p.config = cfg;
        p.stats = cfg;
        p.slot = index;
        // A board passed in is used as it is; otherwise the player gets a fresh empty one.
        p.board = board != null ? board : new Board();
        p.status = 1;
        // With no lines yet this is the start level, at least 1.
        p.level = levelFor(p, 0);
        // Forty lines to clear in mode 2, counted down by finishLock; 0 elsewhere, and restart
        // sets the stage goal in mode 5.
        p.goal = s.gameMode == 2 ? 40 : 0;
        cfg.game = p;
        cfg.controller = p;
    }

    // Called by every Tetromino constructor before it sets the offsets: the turn-0 cells of a T
    public static void attach(Board board, Tetromino t) {
        t.owner = board;
        // On entry rotation holds the requested shape; anything outside 0 to 6 falls back to 3,
        // and rotation then starts at turn 0.
        t.shape = t.rotation >= 0 && t.rotation <= 6 ? t.rotation : 3;
        t.rotation = 0;
        t.offsetX = new int[4];
        t.offsetY = new int[4];
        // Cell 0 stays at the centre; cells 2 and 3 go left and right of it, cell 1 above.
        t.offsetX[2] = -1;
        t.offsetX[3] = 1;
        t.offsetY[1] = -1;
        // Spawn place: column 4, row 19, the lowest hidden row.
        t.column = 4;
        t.row = 19;
    }

    // Mode 5: the player's board for stage session.slot, waiting for setActive(true)
    public static void restart(int time, GameUtil p) {
        Board b = p.board;
        for (int r = 0; r < 40; r++) {
            // Only the masks are cleared; old colours stay in cells, but refreshBoard reads a cell
            // only where its mask bit is set.
            b.rows[r].mask = 0;
        }
        b.top = 40;
        b.bonusRow = -1;
        b.bonusColumn = -1;
        b.comboIndex = -1;
        p.elapsed = time;
        p.current = null;
        p.held = null;
        p.rivalPiece = null;
        p.canHold = true;
        p.holdDelay = 0;
        p.result = 0;
        // The player's limit later holds the place that finishGame gives (1 won, 2 lost), so it
        // starts at 0.
        p.limit = 0;
        p.lineCount = 0;
        p.pendingLines = 0;
        p.garbage = 0;
        p.combo = 0;
        p.softDrop = false;
        p.goal = 0;
        if (p.session.gameMode == 5) {
            int stage = p.session.slot;
            // Garbage height grows by two rows a stage, capped at 14: stage 0 gets 2 rows, stage 6
            // and later 14.
            int rows = 2 + 2 * stage;
            if (rows > 14) {
                rows = 14;
            }
            for (int r = 40 - rows; r < 40; r++) {
                // Each stage row gets its own random hole, unlike receiveGarbage, where all rows
                // share one.
                fillGarbageRow(b.rows[r], Utils.nextRandom((short) 0, (short) 9));
            }
            updateTop(b);
            // Lines to clear grow by two a stage: stage 0 needs 4, stage 3 needs 10.
            p.goal = 4 + 2 * stage;
        }
        // The warning is switched off, with its off event, so checkWarning below judges the new
        // stack from a clean state.
        if (p.warning) {
            p.warning = false;
            p.config.keys[6] = true;
        }
        checkWarning(p);
        // Status 0 keeps the player idle until setActive(true), which then finds no current piece
        // and sets status 1.
        p.status = 0;
        p.config.keys[0] = true;
    }

    public static void setActive(boolean on, GameUtil p) {
        // Activating a player whose stage ended in mode 5 replays that stage while stages remain;
        // passing p.elapsed keeps the time played so far.
        if (on && p.status == 7 && p.session.gameMode == 5 && p.session.slot < p.session.lineCount) {
            restart(p.elapsed, p);
        }
        if (on) {
            // Only an idle player is resumed: the status saved by the last pause wins; otherwise a
            // piece still in play goes on falling (human) or being steered (CPU); otherwise the
            // player waits to spawn.
            if (p.status == 0) {
                if (p.pausedStatus != 0) {
                    p.status = p.pausedStatus;
                } else if (p.current != null && !p.current.locked) {
                    p.status = p.config.mode == 1 ? 2 : 5;
                } else {
                    p.status = 1;
                }
                p.pausedStatus = 0;
                p.config.keys[0] = true;
            }
        } else if (p.status >= 1 && p.status <= 6) {
            p.pausedStatus = p.status;
            p.status = 0;
        }
    }

    // ---- questions about the session ----

    public static boolean isTimed(GameUtil s) {
        return s.gameMode == 1 || s.gameMode == 3;
    }

    public static boolean showsTimer(GameUtil s) {
        return s.gameMode != 1;
    }

    public static boolean isTwoPlayer(GameUtil s) {
        return s.gameMode >= 3;
    }

    public static int playerCount(GameUtil s) {
        // Never more than the players array holds.
        int n = s.gameMode == 3 || s.gameMode == 4 ? 2 : 1;
        if (s.players != null && s.players.length < n) {
            n = s.players.length;
        }
        return n;
    }

    public static boolean hasBoard(GameUtil s) {
        // Checks each link in turn so it can be asked before a game exists.
        return s.players != null && s.players.length > 0 && s.players[0] != null
                && s.players[0].game != null && s.players[0].game.board != null;
    }

    public static boolean isWarning(byte index, GameUtil s) {
        // The index is checked against the array before any player is read.
        return s.players != null && index < s.players.length && s.players[index].game.warning;
    }

    // Mode 4: where the view pans to when a game in progress is shown again (0 player, 1650 CPU)
    public static int scrollStart(GameUtil s) {
        return s.slot == 0 ? 0 : 1650;
    }

    // ---- pieces ----

    public static int cellColumn(int i, Tetromino t) {
        // Both read the cell at the piece's current turn.
        return offsetColumn(i, t.rotation, t);
    }

    public static int cellRow(int i, Tetromino t) {
        return offsetRow(i, t.rotation, t);
    }

    /**
     * Turns the turn-0 offset clockwise by quarter turns, with rows growing downward: turn 1 maps
     * (x, y) to (-y, x), turn 2 to (-x, -y), turn 3 to (y, -x); the T's cell above, (0, -1), lands
     * right of centre at turn 1. Shape 5 ignores the turn.
     */
    static int offsetColumn(int i, int rotation, Tetromino t) {
        if (t.shape == 5) {
            return t.offsetX[i];
        }
        switch (rotation & 3) {
            case 1:
                return -t.offsetY[i];
            case 2:
                return -t.offsetX[i];
            case 3:
                return t.offsetY[i];
            default:
                return t.offsetX[i];
        }
    }

    /**
     * The row half of the same mapping, so the pair for a cell at any turn comes from these two
     * methods.
     */
    static int offsetRow(int i, int rotation, Tetromino t) {
        if (t.shape == 5) {
            return t.offsetY[i];
        }
        switch (rotation & 3) {
            case 1:
                return t.offsetX[i];
            case 2:
                return -t.offsetY[i];
            case 3:
                return -t.offsetX[i];
            default:
                return t.offsetY[i];
        }
    }

    // Cells of the same piece next to cell i at that turn: 1 above, 2 left, 4 right, 8 below
    // (BlockSprite.edges; Shop puts landing sparks under the cells without bit 8)
    public static int cellFlags(int i, byte rotation, Tetromino t) {
        // Compares every cell with cell i; cell i itself gives dx = dy = 0 and sets no bit. For
        // the T at turn 0 the centre gets 1 + 2 + 4 = 7.
        int x = offsetColumn(i, rotation, t);
        int y = offsetRow(i, rotation, t);
        int flags = 0;
        for (int j = 0; j < 4; j++) {
            int dx = offsetColumn(j, rotation, t) - x;
            int dy = offsetRow(j, rotation, t) - y;
            if (dx == 0 && dy == -1) {
                flags |= 1;
            } else if (dx == -1 && dy == 0) {
                flags |= 2;
            } else if (dx == 1 && dy == 0) {
                flags |= 4;
            } else if (dx == 0 && dy == 1) {
                flags |= 8;
            }
        }
        return flags;
    }

    public static byte pieceColor(Tetromino t) {
        return (byte) t.shape;
    }

    // Where the piece stands on its board: 0 free, 1 out of the field, 2 on blocks
    public static int check(Tetromino t) {
        // Tests the piece where it stands now.
        return collide(t.column, t.row, t.rotation, t);
    }

    /**
     * The first failing cell decides the answer; rows above 0 count as open, so a piece may stick
     * out over the top of the board.
     */
    static int collide(int column, int row, int rotation, Tetromino t) {
        Board b = t.owner;
        for (int i = 0; i < 4; i++) {
            int c = column + offsetColumn(i, rotation, t);
            int r = row + offsetRow(i, rotation, t);
            if (c < 0 || c >= 10 || r >= 40) {
                return 1;
            }
            if (r >= 0 && (b.rows[r].mask & 1 << c) != 0) {
                return 2;
            }
        }
        return 0;
    }

    static boolean fits(int column, int row, int rotation, Tetromino t) {
        return collide(column, row, rotation, t) == 0;
    }

    /**
     * Steps down one row at a time until the next row fails; the current place is assumed to fit.
     */
    static int dropRow(Tetromino t) {
        int r = t.row;
        while (fits(t.column, r + 1, t.rotation, t)) {
            r++;
        }
        return r;
    }

    // The next piece from the queue, at the spawn place; the queue is topped up again
    public static Tetromino nextPiece(GameUtil p) {
        // Filling before taking lets an empty queue work; filling again keeps four pieces waiting
        // for the views. The taken piece is reset to the spawn place and turn with clear drop and
        // lock flags.
        fillQueue(p);
        Tetromino t = p.queue;
        p.queue = t.next;
        t.next = null;
        fillQueue(p);
        t.column = 4;
        t.row = 19;
        t.rotation = 0;
        t.dropped = false;
        t.locked = false;
        return t;
    }

    /**
     * Walks to the end of the chain, then appends new pieces on p.board until QUEUE_LENGTH are
     * waiting.
     */
    static void fillQueue(GameUtil p) {
        int n = 0;
        Tetromino last = null;
        for (Tetromino t = p.queue; t != null; t = t.next) {
            n++;
            last = t;
        }
        while (n < QUEUE_LENGTH) {
            Tetromino t = new Tetromino(p.board, randomShape(p));
            if (last == null) {
                p.queue = t;
            } else {
                last.next = t;
            }
            last = t;
            n++;
        }
    }

    // Seven-piece bag
    static int randomShape(GameUtil p) {
        // bag 127 means all seven shape bits are set, so a new bag starts; draws that hit a set
        // bit are redrawn, so each bag deals every shape once.
        if (p.bag == 127) {
            p.bag = 0;
        }
        int shape;
        do {
            shape = Utils.nextRandom((short) 0, (short) 6);
        } while ((p.bag & 1 << shape) != 0);
        p.bag |= 1 << shape;
        return shape;
    }

    // The ghost: the current piece where a hard drop would put it (one object per player)
    public static Tetromino ghostPiece(GameConfig cfg) {
        GameUtil p = cfg.game;
        // No ghost while no piece is in play or the piece has locked.
        if (p.current == null || p.current.locked) {
            return null;
        }
        updateGhost(p);
        return p.ghost;
    }

    static void updateGhost(GameUtil p) {
        Tetromino t = p.current;
        if (t == null) {
            return;
        }
        // One ghost object per player is reused, taking the piece's cells, column and turn, with
        // its row set to where a hard drop would end.
        Tetromino g = p.ghost;
        if (g == null) {
            g = new Tetromino(t.owner, t.shape);
            p.ghost = g;
        }
        g.owner = t.owner;
        g.shape = t.shape;
        System.arraycopy(t.offsetX, 0, g.offsetX, 0, 4);
        System.arraycopy(t.offsetY, 0, g.offsetY, 0, 4);
        g.column = t.column;
        g.rotation = t.rotation;
        g.row = dropRow(t);
        g.dropped = false;
        g.locked = false;
    }

    // ---- keys ----

    // Mirrored controls: the keypad and the d-pad swapped left for right
    public static int mirrorKey(int key) {
        // Swaps left for right in the pairs 3/4, 11/13, 8/10, 14/16 and 17/18; any other key is
        // returned unchanged.
        switch (key) {
            case 3:
                return 4;
            case 4:
                return 3;
            case 11:
                return 13;
            case 13:
                return 11;
            case 8:
                return 10;
            case 10:
                return 8;
            case 14:
                return 16;
            case 16:
                return 14;
            case 17:
                return 18;
            case 18:
                return 17;
            default:
                return key;
        }
    }

    // 0 left, 1 right, 2 hard drop (locks at the next tick), 3 drop to the bottom without locking
    public static void movePiece(int dir, GameUtil p) {
        Tetromino t = p.current;
        // Moves act only on a falling or grounded piece; a hard-dropped piece waits for its lock.
        if (t == null || t.locked || t.dropped || p.status != 2 && p.status != 4) {
            return;
        }
        if (dir == 0 || dir == 1) {
            int d = dir == 0 ? -1 : 1;
            // A blocked sideways move changes nothing, not even the T-spin flag.
            if (!fits(t.column + d, t.row, t.rotation, t)) {
                return;
            }
            t.column += d;
            p.lastRotate = false;
            // The move may leave a ledge or land on one, so the falling or grounded status is
            // rechecked.
            groundCheck(p);
        } else if (dir == 2) {
            dropPiece(true, p);
        } else if (dir == 3) {
            dropPiece(false, p);
        }
        updateGhost(p);
    }

    /**
     * A hard drop scores 2 a row, 1 for the soft drop to the bottom: from row 20 to 38, 18 rows, a
     * hard drop gives 36 points. Hard drop then moves to status 3 with waitTimer 1, so the lock
     * comes a tick later.
     */
    static void dropPiece(boolean hard, GameUtil p) {
        Tetromino t = p.current;
        int r = dropRow(t);
        int rows = r - t.row;
        t.row = r;
        if (rows > 0) {
            p.lastRotate = false;
        }
        if (hard) {
            p.score += 2 * rows;
            t.dropped = true;
            p.status = 3;
            p.waitTimer = 1;
            p.config.keys[13] = true;
        } else {
            p.score += rows;
            groundCheck(p);
        }
    }

    // Falling or on the ground after the piece moved
    static void groundCheck(GameUtil p) {
        Tetromino t = p.current;
        // The CPU's piece (status 5) keeps its own status; thinkMove drives it.
        if (p.status == 5) {
            return;
        }
        // A piece that can fall again goes back to falling with a fresh fall timer; a piece that
        // has just landed gets the full lock delay. One already grounded keeps its timer, which
        // only resetLock restores.
        if (fits(t.column, t.row + 1, t.rotation, t)) {
            if (p.status == 4) {
                p.status = 2;
                p.fallTimer = 0;
            }
        } else if (p.status != 4) {
            p.status = 4;
            p.lockTimer = LOCK_DELAY;
        }
    }

    static void resetLock(GameUtil p) {
        // Only a grounded piece with resets left gets its full delay back.
        if (p.status == 4 && p.lockResets < MAX_RESETS) {
            p.lockResets++;
            p.lockTimer = LOCK_DELAY;
        }
    }

    // After a sideways move (first or repeated): the lock delay starts again (15 times a piece)
    public static void startRepeat(GameConfig cfg) {
        resetLock(cfg.game);
    }

    // After a drop key: a held soft drop ends, so it does not carry over to the next piece
    public static void startDrop(GameConfig cfg) {
        // Clearing fallTimer as well keeps the soft drop's head start from carrying over.
        GameUtil p = cfg.game;
        p.softDrop = false;
        p.fallTimer = 0;
    }

    // Clockwise, with small kicks (two columns for the I); the O does not turn
    public static void rotatePiece(GameUtil p) {
        Tetromino t = p.current;
        if (t == null || t.locked || t.dropped || p.status != 2 && p.status != 4) {
            return;
        }
        // A turn that fits nowhere changes nothing.
        if (!turnPiece(t)) {
            return;
        }
        // Marks a T-spin candidate for lockPiece; a later fall, shift or drop clears it.
        p.lastRotate = true;
        groundCheck(p);
        resetLock(p);
        updateGhost(p);
    }

    static boolean turnPiece(Tetromino t) {
        if (t.shape == 5) {
            return false;
        }
        // Addition binds tighter than &, so this is (rotation + 1) mod 4: turn 3 wraps to 0.
        int rot = t.rotation + 1 & 3;
        for (int k = 0; k < KICK_X.length; k++) {
            // Shapes other than 4 try only the first four kicks.
            if (k >= 4 && t.shape != 4) {
                break;
            }
            if (fits(t.column + KICK_X[k], t.row + KICK_Y[k], rot, t)) {
                t.column += KICK_X[k];
                t.row += KICK_Y[k];
                t.rotation = (byte) rot;
                return true;
            }
        }
        return false;
    }

    public static void setSoftDrop(boolean on, GameUtil p) {
        // Starting a soft drop gives fallTimer a head start of SOFT_DROP, so the next tick moves
        // the piece a row at once instead of waiting 40 ms.
        if (on && !p.softDrop && p.fallTimer < SOFT_DROP) {
            p.fallTimer = SOFT_DROP;
        }
        p.softDrop = on;
    }

    // Events of a player (stats is its GameConfig): 2 another piece became current (hold),
    // 6 the held piece changed
    public static void recordEvent(int event, int time, Object stats) {
        // Only a player's GameConfig is handled. Event 2 runs enterPiece on the piece that became
        // current, with its block-out check and fresh timers.
        if (!(stats instanceof GameConfig)) {
            return;
        }
        GameConfig cfg = (GameConfig) stats;
        if (event == 2) {
            if (cfg.game.current != null) {
                enterPiece(cfg.game);
            }
        } else if (event == 6) {
            cfg.keys[4] = true;
        }
    }

    // ---- time ----

    public static void tick(int delta, GameUtil s) {
        // Normal pace: gravity and the CPU run at clock speed.
        runRules(delta, 1, s);
    }

    // paceMode != 0: gravity and the CPU run 1 + paceMode times as fast; the clocks do not
    public static void tickFast(int delta, GameUtil s) {
        runRules(delta, 1 + s.paceMode, s);
    }

    static void runRules(int delta, int pace, GameUtil s) {
        GameConfig[] ps = s.players;
        if (ps == null) {
            return;
        }
        boolean running = false;
        // Only active players (status 1 to 6) run their clocks; keys[12] goes up when a clock
        // passes a whole second: 980 + 40 = 1020 crosses from second 0 to 1.
        for (int i = 0; i < ps.length; i++) {
            GameUtil p = ps[i].game;
            if (p.status >= 1 && p.status <= 6) {
                running = true;
                int second = p.elapsed / 1000;
                p.elapsed += delta;
                if (p.elapsed / 1000 != second) {
                    ps[i].keys[12] = true;
                }
            }
        }
        // With no active player nothing runs, not even the session clock.
        if (!running) {
            return;
        }
        s.elapsed += delta;
        // Every player is stepped; an idle or finished one returns at once in stepPlayer.
        for (int i = 0; i < ps.length; i++) {
            stepPlayer(delta, pace, ps[i].game);
        }
        // Only the first player's clock is checked against the limit, and only while that player
        // is still playing.
        if (isTimed(s)) {
            GameUtil first = ps[0].game;
            if (first.status != 7 && first.elapsed >= s.limit) {
                timeUp(s);
            }
        }
    }

    static void stepPlayer(int delta, int pace, GameUtil p) {
        // Statuses 0, 6 and 7 do nothing.
        switch (p.status) {
            case 1:
                spawnPiece(p);
                break;
            case 2:
            case 4:
                fallPiece(delta, pace, p);
                break;
            case 3:
                settlePiece(delta, p);
                break;
            case 5:
                thinkMove(delta, pace, p);
                break;
            default:
                return;
        }
        // The piece may have moved, so the ghost follows it whenever one is in play (statuses 2 to
        // 5).
        if (p.status >= 2 && p.status <= 5) {
            updateGhost(p);
        }
    }

    static void fallPiece(int delta, int pace, GameUtil p) {
        // With no piece the player goes back to spawning.
        Tetromino t = p.current;
        if (t == null) {
            p.status = 1;
            return;
        }
        // After a hold, gravity waits until holdDelay runs out.
        if (p.holdDelay > 0) {
            p.holdDelay -= delta;
            return;
        }
        // A piece resting on blocks becomes grounded with a full lock delay, then the delay counts
        // down; at 0 it locks.
        if (!fits(t.column, t.row + 1, t.rotation, t)) {
            if (p.status != 4) {
                p.status = 4;
                p.lockTimer = LOCK_DELAY;
            }
            p.lockTimer -= delta;
            if (p.lockTimer <= 0) {
                lockPiece(p);
            }
            return;
        }
        p.status = 2;
        // The interval comes from level and speed, cut to SOFT_DROP while soft dropping; time
        // builds up at delta times pace, so one tick may drop several rows. Interval 270 with 40
        // ms ticks at pace 2 adds 80 a tick: a row about every fourth tick.
        int interval = gravityFor(p);
        if (p.softDrop && interval > SOFT_DROP) {
            interval = SOFT_DROP;
        }
        p.fallTimer += delta * pace;
        while (p.fallTimer >= interval) {
            p.fallTimer -= interval;
            if (!fits(t.column, t.row + 1, t.rotation, t)) {
                // Landing mid-loop drops the time left over, so it does not count against the lock
                // delay.
                p.fallTimer = 0;
                p.status = 4;
                p.lockTimer = LOCK_DELAY;
                break;
            }
            t.row++;
            p.lastRotate = false;
            if (p.softDrop) {
                p.score++;
            }
        }
    }

    /**
     * Status 3 has two phases: a hard-dropped piece not yet locked waits one tick (waitTimer 1)
     * and locks on the next; after the lock, waitTimer holds the clear or entry delay, and
     * finishLock runs when it has run out.
     */
    static void settlePiece(int delta, GameUtil p) {
        Tetromino t = p.current;
        if (t != null && !t.locked) {
            if (p.waitTimer > 0) {
                p.waitTimer = 0;    // one tick for Shop to show the drop (keys[13])
            } else {
                lockPiece(p);
            }
            return;
        }
        p.waitTimer -= delta;
        if (p.waitTimer <= 0) {
            finishLock(p);
        }
    }

    static int levelFor(GameUtil p, int lines) {
        // Start level (at least 1) plus one level per 10 lines: start 3 with 25 lines gives level
        // 5.
        int first = p.session.startLevel < 1 ? 1 : p.session.startLevel;
        return first + lines / 10;
    }

    // Milliseconds a row, by level and the speed setting (1 normal, 0 slower, 2-4 faster)
    static int gravityFor(GameUtil p) {
        // Level and speed are clamped to the table and to 0 to 4 before use.
        int l = p.level;
        if (l < 1) {
            l = 1;
        }
        if (l > GRAVITY.length) {
            l = GRAVITY.length;
        }
        int sp = p.session.speed;
        if (sp < 0) {
            sp = 0;
        }
        if (sp > 4) {
            sp = 4;
        }
        // Scales the level's time by 3 / (2 + speed): speed 1 keeps it, speed 0 makes it 1.5 times
        // as long, speed 4 half as long; level 1 at speed 0 is 1500 ms a row.
        return GRAVITY[l - 1] * 3 / (2 + sp);
    }

    // ---- lock, lines, spawn ----

    static void lockPiece(GameUtil p) {
        Tetromino t = p.current;
        Board b = p.board;
        GameUtil s = p.session;
        GameConfig cfg = p.config;
        // Cleared at each lock, so a T-spin from an earlier lock cannot score again.
        b.bonusRow = -1;
        b.bonusColumn = -1;
        // A T-spin needs the T (shape 3) and a turn as its last move.
        if (t.shape == 3 && p.lastRotate) {
            int corners = 0;
            for (int k = 0; k < 4; k++) {
                // k's bit 0 picks left or right and bit 1 above or below, so k 0 to 3 visit the
                // four diagonal corners of the centre; walls and floor count as filled.
                if (isFilled(t.column + ((k & 1) == 0 ? -1 : 1), t.row + ((k & 2) == 0 ? -1 : 1), b)) {
                    corners++;
                }
            }
            if (corners >= 3) {
                b.bonusRow = t.row;
                b.bonusColumn = t.column;
            }
        }
        // Stays true only if every cell of the piece locks above row 20; such a lock ends the game
        // below.
        boolean hidden = true;
        byte color = pieceColor(t);
        for (int i = 0; i < 4; i++) {
            int r = t.row + cellRow(i, t);
            int c = t.column + cellColumn(i, t);
            if (r >= 20) {
                hidden = false;
            }
            // Cells outside the board are dropped, so any part above row 0 is lost.
            if (r >= 0 && r < 40 && c >= 0 && c < 10) {
                b.rows[r].mask |= 1 << c;
                b.rows[r].cells[c] = color;
            }
        }
        t.locked = true;
        // Records whether the lock came from a hard drop.
        p.silent = t.dropped;
        p.lastRotate = false;
        p.pieces++;
        s.pieces++;
        // top is refreshed first; rows above it are empty, so the scan for full rows starts there.
        updateTop(b);
        int full = 0;
        for (int r = b.top; r < 40; r++) {
            if (b.rows[r].mask == FULL_ROW) {
                full++;
            }
        }
        // Full rows stay in place until finishLock, so they are still on the board during
        // CLEAR_DELAY.
        p.pendingLines = full;
        if (full > 0) {
            // combo counts clearing locks in a row; comboIndex starts at 0 from the second, so
            // combo 3 gives index 1.
            p.combo++;
            // A level-up is flagged now, while finishLock raises the level itself: start level 1
            // with 8 lines, clearing 2 gives level 2.
            if (levelFor(p, p.totalLines + full) > p.level) {
                cfg.keys[11] = true;
            }
            if (s.gameMode == 3) {
                // In mode 3 garbage is sent at once, at the lock.
                sendGarbage(GARBAGE_SENT[full > 4 ? 4 : full], p);
            }
        } else {
            p.combo = 0;
        }
        b.comboIndex = p.combo >= 2 ? p.combo - 2 : -1;
        cfg.keys[3] = true;
        // In mode 4 the CPU's lock also flags the first player's board event, since both share the
        // board that players[0]'s view shows.
        if (s.gameMode == 4 && p.slot != 0) {
            s.players[0].keys[0] = true;
        }
        checkWarning(p);
        if (hidden) {
            topOut(p);
            return;
        }
        p.status = 3;
        // The wait is 350 ms after a clear and 100 ms otherwise.
        p.waitTimer = full > 0 ? CLEAR_DELAY : ENTRY_DELAY;
    }

    // End of the clear / entry delay: rows out, score, goals, garbage, then the next piece or turn
    static void finishLock(GameUtil p) {
        GameUtil s = p.session;
        Board b = p.board;
        int n = p.pendingLines;
        p.pendingLines = 0;
        // The player's lineCount holds the lines of this lock only.
        p.lineCount = n;
        boolean reached = false;
        if (n > 0) {
            clearFullRows(b);
            // A T-spin scores from its own table, else from the line table; a combo adds 50 times
            // (comboIndex + 1); all of it is times the level. A T-spin double at level 2 with
            // comboIndex 0 gives (1200 + 50) * 2 = 2500.
            int points = b.bonusRow != -1 ? TSPIN_SCORE[n > 4 ? 4 : n] : LINE_SCORE[n > 4 ? 4 : n];
            if (b.comboIndex >= 0) {
                points += 50 * (b.comboIndex + 1);
            }
            p.score += points * p.level;
            p.totalLines += n;
            // The level rises only after scoring, so this lock still scores at the old level.
            p.level = levelFor(p, p.totalLines);
            // Only modes 2 and 5 have a goal; reaching it ends the game with the goal met.
            if (p.goal > 0) {
                p.goal -= n;
                if (p.goal <= 0) {
                    p.goal = 0;
                    reached = true;
                }
            }
            checkWarning(p);
            if (s.gameMode == 4 && p.slot != 0) {
                s.players[0].keys[0] = true;
            }
        }
        // Raised even when no line was cleared, so the screen knows the wait ended.
        p.config.keys[15] = true;
        p.config.keys[0] = true;
        if (reached) {
            // Mode 5 moves the session on to the next stage before finishing.
            if (s.gameMode == 5) {
                s.slot++;
            }
            finishGame(s, p, 1, null, 0);
            return;
        }
        // Garbage rises only after the clear, and stops the turn when it tops the player out.
        if (p.garbage > 0 && !receiveGarbage(p)) {
            return;
        }
        // Mode 4 takes turns: this player waits (6), the view's slot follows the other player, and
        // the other spawns on its next step.
        if (s.gameMode == 4 && s.players.length > 1) {
            GameUtil other = s.players[1 - p.slot].game;
            p.status = 6;
            s.slot = other.slot;
            other.status = 1;
            s.players[0].keys[0] = true;
            return;
        }
        spawnPiece(p);
    }

    static void spawnPiece(GameUtil p) {
        p.current = nextPiece(p);
        // A fresh piece may be held again.
        p.canHold = true;
        p.holdDelay = 0;
        enterPiece(p);
    }

    // A piece comes into play (spawn, or swapped in by hold): block-out check, one row down
    static void enterPiece(GameUtil p) {
        Tetromino t = p.current;
        GameConfig cfg = p.config;
        // Flags and timers start fresh, whether the piece was just dealt or swapped in by hold.
        t.locked = false;
        t.dropped = false;
        p.fallTimer = 0;
        p.lockTimer = LOCK_DELAY;
        p.lockResets = 0;
        p.lastRotate = false;
        p.rivalPiece = t;
        // pieces counts locks, so keys[9] marks the player's first piece.
        if (p.pieces == 0) {
            cfg.keys[9] = true;
        }
        cfg.keys[1] = true;
        // A spawn place already blocked ends the game.
        if (!fits(t.column, t.row, t.rotation, t)) {
            topOut(p);
            return;
        }
        // The piece drops one row at once when it can, so it enters on row 20, the top visible
        // row.
        if (fits(t.column, t.row + 1, t.rotation, t)) {
            t.row++;
        }
        // The human's piece starts falling; the CPU's is planned, and in mode 4 announced with
        // keys[2].
        if (cfg.mode == 1) {
            p.status = 2;
        } else {
            p.status = 5;
            planMove(p);
            if (p.session.gameMode == 4) {
                cfg.keys[2] = true;
            }
        }
        updateGhost(p);
    }

    static boolean isFilled(int c, int r, Board b) {
        // Walls and the floor count as filled; rows above 0 count as empty.
        if (c < 0 || c >= 10 || r >= 40) {
            return true;
        }
        return r >= 0 && (b.rows[r].mask & 1 << c) != 0;
    }

    static void updateTop(Board b) {
        int r = 0;
        // top becomes 40 when the board is empty.
        while (r < 40 && b.rows[r].mask == 0) {
            r++;
        }
        b.top = r;
    }

    static void clearFullRows(Board b) {
        // The non-full rows are copied from the bottom up in their order, then the full rows'
        // objects, emptied, are put back on top, so the same 40 BoardRow objects are only
        // reordered. Row 38 full and 39 not: 39 stays, 37 moves to 38, and row 0 gets the old row
        // 38.
        BoardRow[] rows = b.rows;
        BoardRow[] old = new BoardRow[40];
        System.arraycopy(rows, 0, old, 0, 40);
        int w = 39;
        for (int r = 39; r >= 0; r--) {
            if (old[r].mask != FULL_ROW) {
                rows[w--] = old[r];
            }
        }
        for (int r = 0; r < 40; r++) {
            if (old[r].mask == FULL_ROW) {
                old[r].mask = 0;
                rows[w--] = old[r];
            }
        }
        updateTop(b);
    }

    static void fillGarbageRow(BoardRow row, int hole) {
        // Every column except the hole is set; all cells take colour 7, the hole's colour being
        // hidden by its clear mask bit.
        row.mask = FULL_ROW & ~(1 << hole);
        for (int c = 0; c < 10; c++) {
            row.cells[c] = 7;
        }
    }

    static void sendGarbage(int n, GameUtil p) {
        GameUtil s = p.session;
        // Nothing goes out without a rival, and a rival that has finished takes none.
        if (n <= 0 || s.players.length < 2) {
            return;
        }
        GameUtil other = s.players[1 - p.slot].game;
        if (other.status == 7) {
            return;
        }
        // The rows build up and rise only after the rival's next lock (finishLock).
        other.garbage += n;
        other.config.keys[7] = true;
    }

    // Pending garbage rises from the bottom (one hole); false when it pushed blocks out (top out)
    static boolean receiveGarbage(GameUtil p) {
        int n = p.garbage;
        p.garbage = 0;
        // At most 20 rows rise at once.
        if (n > 20) {
            n = 20;
        }
        BoardRow[] rows = p.board.rows;
        boolean over = false;
        // Any block in the top n rows would be pushed off the board, which ends the game.
        for (int r = 0; r < n; r++) {
            if (rows[r].mask != 0) {
                over = true;
            }
        }
        // Rows shift up by n and the top n row objects, refilled as garbage with one shared hole,
        // go to the bottom. With n 2: rows[0] = old[2] ... rows[37] = old[39], then old[0] and
        // old[1] become rows 38 and 39.
        BoardRow[] old = new BoardRow[40];
        System.arraycopy(rows, 0, old, 0, 40);
        for (int r = 0; r < 40 - n; r++) {
            rows[r] = old[r + n];
        }
        int hole = Utils.nextRandom((short) 0, (short) 9);
        for (int k = 0; k < n; k++) {
            fillGarbageRow(old[k], hole);
            rows[40 - n + k] = old[k];
        }
        updateTop(p.board);
        p.config.keys[8] = true;
        p.config.keys[0] = true;
        checkWarning(p);
        if (over) {
            topOut(p);
            return false;
        }
        return true;
    }

    static void checkWarning(GameUtil p) {
        // Hysteresis: the warning comes on when top drops below 26 (a stack of 15 rows or more)
        // and goes off only at top 28 or more (12 rows or fewer); in between it keeps its state.
        int top = p.board.top;
        if (!p.warning && top < WARN_ON) {
            p.warning = true;
            p.config.keys[5] = true;
        } else if (p.warning && top >= WARN_OFF) {
            p.warning = false;
            p.config.keys[6] = true;
        }
    }

    // ---- end of a game ----

    static void topOut(GameUtil p) {
        GameUtil s = p.session;
        // A failed stage in mode 5 gives result 5 (played again), with no top-out event.
        if (s.gameMode == 5) {
            finishGame(s, null, 0, p, 5);
            return;
        }
        p.config.keys[10] = true;
        // With two players the other wins with result 3 and this one loses with 4.
        if (s.players.length > 1) {
            finishGame(s, s.players[1 - p.slot].game, 3, p, 4);
        } else {
            finishGame(s, null, 0, p, 4);
        }
    }

    static void timeUp(GameUtil s) {
        GameConfig[] ps = s.players;
        // Clocks past the limit are clamped to it, so the time left shows 0:00 rather than a
        // negative time.
        for (int i = 0; i < ps.length; i++) {
            if (ps[i].game.elapsed > s.limit) {
                ps[i].game.elapsed = s.limit;
            }
        }
        ps[0].keys[10] = true;
        // With two players the higher score wins, a tie going to player 0; alone, the player
        // finishes with result 2.
        if (ps.length > 1) {
            GameUtil a = ps[0].game;
            GameUtil b = ps[1].game;
            if (a.score >= b.score) {
                finishGame(s, a, 2, b, 4);
            } else {
                finishGame(s, b, 2, a, 4);
            }
        } else {
            finishGame(s, ps[0].game, 2, null, 0);
        }
    }

    // Everyone stops; results and places (limit 1 won, 2 lost); keys[17] on players[0]
    static void finishGame(GameUtil s, GameUtil winner, int winResult, GameUtil loser, int loseResult) {
        GameConfig[] ps = s.players;
        // Every player stops, not just the one the game ended for, and soft drop is released.
        for (int i = 0; i < ps.length; i++) {
            ps[i].game.status = 7;
            ps[i].game.softDrop = false;
        }
        if (winner != null) {
            winner.result = winResult;
            winner.limit = 1;
        }
        if (loser != null) {
            loser.result = loseResult;
            loser.limit = 2;
        }
        ps[0].keys[17] = true;
    }

    // ---- CPU player (status 5) ----

    // Best turn and column for the current piece by a simple board score
    static void planMove(GameUtil p) {
        // Tries each turn (one for shape 5) and columns -2 to 11 from the current row, drops each
        // straight down and scores a copy of the board with the piece added; ties keep the first
        // found. Moves that slide or turn under an overhang are never tried.
        Tetromino t = p.current;
        BoardRow[] rows = p.board.rows;
        int[] masks = new int[40];
        int best = Integer.MIN_VALUE;
        p.targetColumn = t.column;
        p.targetRotation = t.rotation;
        int turns = t.shape == 5 ? 1 : 4;
        for (int rot = 0; rot < turns; rot++) {
            for (int col = -2; col < 12; col++) {
                // A place that does not fit at the current row is skipped, so the chosen target
                // can be reached from above.
                if (!fits(col, t.row, rot, t)) {
                    continue;
                }
                int r = t.row;
                while (fits(col, r + 1, rot, t)) {
                    r++;
                }
                for (int k = 0; k < 40; k++) {
                    masks[k] = rows[k].mask;
                }
                for (int i = 0; i < 4; i++) {
                    int rr = r + offsetRow(i, rot, t);
                    // Cells above row 0 are left out of the copy.
                    if (rr >= 0) {
                        masks[rr] |= 1 << col + offsetColumn(i, rot, t);
                    }
                }
                int value = evaluateMasks(masks);
                if (value > best) {
                    best = value;
                    p.targetColumn = col;
                    p.targetRotation = rot;
                }
            }
        }
        // The first action waits one CPU delay.
        p.thinkTimer = cpuDelay(p);
    }

    static int evaluateMasks(int[] masks) {
        int lines = 0;
        // below[r] counts the non-full rows from r to the bottom, so a column's height ignores
        // rows this drop would clear.
        int[] below = new int[41];
        for (int r = 39; r >= 0; r--) {
            below[r] = below[r + 1];
            if (masks[r] == FULL_ROW) {
                lines++;
            } else {
                below[r]++;
            }
        }
        int height = 0;
        int holes = 0;
        int bump = 0;
        int previous = -1;
        for (int c = 0; c < 10; c++) {
            int bit = 1 << c;
            int h = 0;
            for (int r = 0; r < 40; r++) {
                if (masks[r] == FULL_ROW) {
                    continue;
                }
                if ((masks[r] & bit) != 0) {
                    // A column's height is below[] at its highest block; each empty cell beneath
                    // it in a non-full row is a hole.
                    if (h == 0) {
                        h = below[r];
                    }
                } else if (h != 0) {
                    holes++;
                }
            }
            height += h;
            if (previous >= 0) {
                bump += h > previous ? h - previous : previous - h;
            }
            previous = h;
        }
        // Score: 76 a line, minus 51 a unit of total height, 36 a hole and 18 a unit of height
        // step between neighbouring columns. One column two rows taller than flat neighbours costs
        // 2 + 2 = 4 step units, -72.
        return lines * 76 - height * 51 - holes * 36 - bump * 18;
    }

    static int cpuDelay(GameUtil p) {
        // Faster with each level and never under 80 ms: level 1 waits 390, level 12 and up 80.
        int d = 420 - 30 * p.level;
        return d < 80 ? 80 : d;
    }

    // One action every cpuDelay ms: turn, then shift, then hard drop
    static void thinkMove(int delta, int pace, GameUtil p) {
        Tetromino t = p.current;
        if (t == null) {
            p.status = 1;
            return;
        }
        // Pace speeds up the CPU's clock the same way as gravity.
        p.thinkTimer -= delta * pace;
        if (p.thinkTimer > 0) {
            return;
        }
        p.thinkTimer = cpuDelay(p);
        // Turns first, then shifts, then drops; a blocked turn or shift makes the plan take the
        // current turn or column, so a blocked plan still ends in a hard drop.
        if (t.rotation != p.targetRotation) {
            if (!turnPiece(t)) {
                p.targetRotation = t.rotation;
            }
        } else if (t.column != p.targetColumn) {
            int d = t.column < p.targetColumn ? 1 : -1;
            if (fits(t.column + d, t.row, t.rotation, t)) {
                t.column += d;
            } else {
                p.targetColumn = t.column;
            }
        } else {
            dropPiece(true, p);
        }
    }

    // Widgets

    public static void moveTo(short x, short y, Widget w) {
        // Both the old and the new place are marked, so both get repainted.
        if (w.x != x || w.y != y) {
            w.invalidate();
            w.x = x;
            w.y = y;
            w.invalidate();
        }
    }

    public static void setSize(short width, short height, Widget w) {
        w.resize(width, height);
    }

    public static void setBounds(short x, short y, short width, short height, Widget w) {
        moveTo(x, y, w);
        w.resize(width, height);
    }

    public static void setVisible(boolean visible, Widget w) {
        // visible is set before setActive, so Component's own setActive finds nothing to change;
        // onShow and invalidate run once here instead.
        if (w.visible != visible) {
            w.visible = visible;
            w.setActive(visible);
            w.onShow();
            w.invalidate();
        }
    }

    public static void setParent(Container c, Widget w) {
        // The widget first leaves its old container's chain, then joins the end of the new one; a
        // null container only detaches it.
        Container old = w.owner;
        if (old != null) {
            setFocus(w, old);
        }
        w.owner = c;
        w.nextSibling = null;
        if (c != null) {
            if (c.lastChild == null) {
                c.firstChild = w;
            } else {
                c.lastChild.nextSibling = w;
            }
            c.lastChild = w;
            if (c.autoLayout) {
                // autoLayout grows the container to cover the child, never shrinks it.
                setSize((short) Math.max(c.width, w.x + w.width), (short) Math.max(c.height, w.y + w.height), c);
            }
            w.invalidate();
        }
    }

    // Takes a widget out of a container's chain
    public static void setFocus(Widget w, Container c) {
        // The area is marked before unlinking so the old place repaints; lastChild moves back when
        // the tail leaves; a widget not in the chain is left as is.
        Widget previous = null;
        for (Widget child = c == null ? null : c.firstChild; child != null; child = child.nextSibling) {
            if (child == w) {
                w.invalidate();
                if (previous == null) {
                    c.firstChild = w.nextSibling;
                } else {
                    previous.nextSibling = w.nextSibling;
                }
                if (c.lastChild == w) {
                    c.lastChild = previous;
                }
                w.nextSibling = null;
                return;
            }
            previous = child;
        }
    }

    public static Widget childAt(int index, Container c) {
        // null when the index runs past the end.
        Widget child = c.firstChild;
        for (int i = 0; i < index && child != null; i++) {
            child = child.nextSibling;
        }
        return child;
    }

    public static int count(Container c) {
        int n = 0;
        for (Widget child = c.firstChild; child != null; child = child.nextSibling) {
            n++;
        }
        return n;
    }

    // How far the children have scrolled out on the left
    public static int extent(Container c) {
        // left starts at 0, so the result is never negative: children at x -30 and 10 give 30.
        int left = 0;
        for (Widget child = c.firstChild; child != null; child = child.nextSibling) {
            if (child.x < left) {
                left = child.x;
            }
        }
        return -left;
    }

    public static void scrollBy(Container c, short dx, short dy) {
        // Each child moves by the same step, marking its old and new place.
        for (Widget child = c.firstChild; child != null; child = child.nextSibling) {
            moveTo((short) (child.x + dx), (short) (child.y + dy), child);
        }
    }

    // Puts the second widget where the first stands: same place in the same container
    public static void copyPlacement(Widget from, Widget to) {
        // The second widget takes the first's place and its neighbours in the chain, and the first
        // is left unlinked; the walk from firstChild assumes the first widget is in that chain.
        Container c = from.owner;
        moveTo(from.x, from.y, to);
        if (c != null) {
            if (to.owner != null) {
                setFocus(to, to.owner);
            }
            to.owner = c;
            to.nextSibling = from.nextSibling;
            Widget previous = null;
            for (Widget child = c.firstChild; child != from; child = child.nextSibling) {
                previous = child;
            }
            if (previous == null) {
                c.firstChild = to;
            } else {
                previous.nextSibling = to;
            }
            if (c.lastChild == from) {
                c.lastChild = to;
            }
            from.owner = null;
            from.nextSibling = null;
        }
    }

    public static void takePlace(Playfield p, Widget w) {
        // The widget goes to the playfield's origin and joins the end of its chain.
        moveTo((short) 0, (short) 0, w);
        setParent(p, w);
    }

    // Tracks: a Behavior keeps a value in stats[0..3], and the base it adds when relative in stats[4..7]

    public static Behavior boundsOf(Widget w) {
        // A fresh inactive Oscillator that w.syncState(4, false, ...) fills with the widget's
        // bounds.
        Behavior b = new Oscillator();
        b.setActive(false);
        w.syncState(4, false, b);
        return b;
    }

    public static int readInt(Behavior h) {
        // The base is added only while state is non-zero.
        return h.stats[0] + (h.state != 0 ? h.stats[4] : 0);
    }

    public static boolean readBool(Behavior h) {
        return readInt(h) != 0;
    }

    public static short[] readShorts(Behavior h) {
        short[] values = new short[4];
        for (int i = 0; i < 4; i++) {
            // Each of the four values gets its own base from stats[4..7] under the same state
            // check.
            values[i] = (short) (h.stats[i] + (h.state != 0 ? h.stats[4 + i] : 0));
        }
        return values;
    }

    public static void writeRect(short x, short y, short width, short height, Behavior h) {
        // Only the base half is written; stats[0..3] stay as they are.
        h.stats[4] = x;
        h.stats[5] = y;
        h.stats[6] = width;
        h.stats[7] = height;
    }

    public static void writeBool(boolean value, Behavior h) {
        h.stats[4] = value ? 1 : 0;
    }

    public static void addCommand(Playfield p, int id, Behavior command) {
        command.setTarget(p, id);
    }

    // Timelines

    public static boolean isStopped(Gauge g) {
        // A timeline counts as running only while it is among the root gauge's children.
        return !context.game.rootGauge.hasChild(g);
    }

    public static void startCounter(Gauge g) {
        // Adding only a stopped gauge keeps the root from ticking it twice.
        if (isStopped(g)) {
            ((Vector) context.game.rootGauge.slots[0]).addElement(g);
        }
    }

    public static void detach(Gauge g, Gauge root) {
        root.removeChild(g);
    }

    public static void seek(Gauge g, int value) {
        // The children are moved to the new value with a zero delta.
        g.value = value;
        g.distribute(value, 0);
    }

    public static int getSpeed(Gauge g) {
        return g.speed;
    }

    public static void setSpeed(int speed, Gauge g) {
        g.speed = speed;
    }

    public static void addAnimation(Animation a, Gauge g) {
        ((Vector) g.slots[0]).addElement(a);
    }

    // Registers a component for the ticks
    public static void add(Component c) {
        ((Vector) context.game.rootGauge.slots[0]).addElement(c);
    }

    // Text

    public static int measure(ByteString text, Component font) {
        // Measures up to the NUL terminator, trimming the last letter.
        return font.measureText(text, 0, Utils.nullTermLength(text.bytes), true);
    }

    public static void setDelay(short delay, Animation a) {
        // A negative elapsed makes the animation wait that many milliseconds before it reaches 0.
        a.elapsed = -delay;
    }

    // Scrambles one letter of the text being revealed
    public static void scrambleLetter(Animation a) {
        // Picks a random position from 0 to length - 1 and puts a random capital letter (ASCII 65
        // to 90) there, then hands the text to the block.
        int length = Utils.nullTermLength(a.visibleText.bytes);
        if (length > 0) {
            a.visibleText.bytes[Utils.nextRandom((short) 0, (short) (length - 1))] = (byte) Utils.nextRandom((short) 65, (short) 90);
            a.block.setText(a.visibleText);
        }
    }

    // The font that an Animation shows its scrambled letters in
    public static Component getScrambleFont() {
        // Both read the HUD slot 36 through pick: value 6 is the font and values from 7 on the
        // texts.
        return (Component) select(6, pick((byte) 36, false, context.game));
    }

    public static ByteString getText(byte id) {
        return (ByteString) select(7 + id, pick((byte) 36, false, context.game));
    }

    public static short getY(TextLayout b) {
        return b.y;
    }

    // Blocks

    public static Effect createEffect(ResourceNode model, byte color) {
        // The palette holds three shorts a colour, packed as red, green and blue into 0xRRGGBB;
        // colour 2 reads palette[6..8].
        short[] palette = (short[]) model.values[1];
        Effect e = new Effect();
        e.color = palette[color * 3] << 16 | palette[color * 3 + 1] << 8 | palette[color * 3 + 2];
        return e;
    }

    // The paint context's clip in the coordinates of the node being painted
    public static short clipX(Component g) {
        // Subtracting the offsets turns the clip into the node's own coordinates.
        return (short) (g.x - g.offsetX);
    }

    public static short clipY(Component g) {
        return (short) (g.y - g.offsetY);
    }

    // Part 0 is the block's face, 1-4 its bottom, right, left and top edges (lit from the top left), 5 and 6 the
    // corners where an open side meets a closed one
    public static void drawBlock(int part, Component g, short x, short y, short width, short height, boolean flipX,
            boolean flipY, Effect e) {
        // Coordinates move by the paint context's offsets; the face takes the effect's colour,
        // parts 1 and 2 black and parts 3 and up white.
        Graphics gfx = (Graphics) g.slots[7];
        int left = x + g.offsetX;
        int top = y + g.offsetY;
        int right = left + width - 1;
        int bottom = top + height - 1;
        gfx.setColor(part == 0 ? e.color : part >= 3 ? 0xFFFFFF : 0x000000);
        switch (part) {
            case 0:
                gfx.fillRect(left, top, width, height);
                break;
            case 1:
                gfx.drawLine(left, bottom, right, bottom);
                break;
            case 2:
                gfx.drawLine(right, top, right, bottom);
                break;
            case 3:
                gfx.drawLine(left, top, left, bottom);
                break;
            case 4:
                gfx.drawLine(left, top, right, top);
                break;
            case 5:
                // Corners are 2 by 2 squares: flipX moves the top one to the right edge, flipY
                // moves the bottom one to the left.
                gfx.fillRect(flipX ? right - 1 : left, top, 2, 2);
                break;
            case 6:
                gfx.fillRect(flipY ? left : right - 1, bottom - 1, 2, 2);
                break;
        }
    }

    // Resources: the file named by the root node holds the slots, each "slot N" then a line an object

    public static void register(ResourceNode node) {
        // The file path is the node's storage text up to its NUL, with a leading slash.
        String name = "/" + Globals.bytesToString(node.storage, 0, Utils.nullTermLength(node.storage.bytes));
        Vector lines = new Vector();
        try {
            InputStream in = node.getClass().getResourceAsStream(name);
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            // Read a byte at a time and split on newlines; a last line without a newline is kept.
            for (int c = in.read(); c != -1; c = in.read()) {
                if (c == '\n') {
                    lines.addElement(new String(text.toByteArray()));
                    text.reset();
                } else {
                    text.write(c);
                }
            }
            if (text.size() > 0) {
                lines.addElement(new String(text.toByteArray()));
            }
            in.close();
        } catch (Exception e) {
            throw new IllegalStateException(name);
        }
        // Room for 37 slots; each "slot N" line starts one, and the non-blank lines after it that
        // do not start with # are added to its extra array in order.
        node.children = new ResourceNode[37];
        ResourceNode slot = null;
        for (int i = 0; i < lines.size(); i++) {
            String line = ((String) lines.elementAt(i)).trim();
            if (line.startsWith("slot ")) {
                slot = new ResourceNode();
                slot.parent = node;
                slot.index = Integer.parseInt(line.substring(5).trim());
                slot.extra = new Object[0];
                node.children[slot.index] = slot;
            } else if (line.length() > 0 && !line.startsWith("#")) {
                Object[] more = new Object[slot.extra.length + 1];
                System.arraycopy(slot.extra, 0, more, 0, slot.extra.length);
                more[slot.extra.length] = line;
                slot.extra = more;
            }
        }
    }

    // Loads a slot afresh when asked to, else hands on the one loaded
    public static ResourceNode pick(byte id, boolean load, GameManager m) {
        // The slot's lines are parsed in order into a fresh node of 256 values, so an @N token can
        // only reach an object from an earlier line of the same slot. Loading again replaces the
        // cached node, building every object anew.
        if (load || m.resources[id] == null) {
            ResourceNode slot = m.rootNode.children[id];
            ResourceNode node = new ResourceNode();
            node.parent = slot;
            node.index = id;
            node.values = new Object[256];
            for (int i = 0; i < slot.extra.length; i++) {
                parse((String) slot.extra[i], node);
            }
            m.resources[id] = node;
            // slotFlags marks the slot as loaded.
            m.slotFlags[id] = 1;
        }
        return m.resources[id];
    }

    public static boolean isReady(byte id, GameManager m) {
        return m.resources[id] != null;
    }

    public static Object select(int index, ResourceNode node) {
        return node.values[index];
    }

    public static Object find(int id, Object sheet) {
        return ((ResourceNode) sheet).values[id];
    }

    public static Gauge findGauge(Object sheet, int id) {
        return (Gauge) find(id, sheet);
    }

    // "index Kind tokens": Str "text", Int n, Shorts n.., Font face style size rgb, TickTimer @strip delay, or a
    // component read by its load
    // from the tokens: n an int, bN a byte, sN a short, t/f a boolean, @N an object of the slot
    private static void parse(String line, ResourceNode node) {
        // Splits on spaces; a quoted token keeps its quotes and may hold spaces.
        Vector tokens = new Vector();
        int at = 0;
        while (at < line.length()) {
            if (line.charAt(at) == ' ') {
                at++;
            } else if (line.charAt(at) == '"') {
                int end = line.indexOf('"', at + 1);
                tokens.addElement(line.substring(at, end + 1));
                at = end + 1;
            } else {
                int end = line.indexOf(' ', at);
                end = end == -1 ? line.length() : end;
                tokens.addElement(line.substring(at, end));
                at = end;
            }
        }
        // Token 0 is the value's index in the node and token 1 its kind.
        int index = Integer.parseInt((String) tokens.elementAt(0));
        String kind = (String) tokens.elementAt(1);
        Object value;
        if (kind.equals("Str")) {
            String text = (String) tokens.elementAt(2);
            // The quotes are stripped before the text is stored.
            value = Globals.toByteString(text.substring(1, text.length() - 1));
        } else if (kind.equals("Int")) {
            value = new Integer(Integer.parseInt((String) tokens.elementAt(2)));
        } else if (kind.equals("Shorts")) {
            short[] shorts = new short[tokens.size() - 2];
            for (int i = 0; i < shorts.length; i++) {
                shorts[i] = (short) Integer.parseInt((String) tokens.elementAt(2 + i));
            }
            value = shorts;
        } else if (kind.equals("Font")) {
            Component font = new Component(36);
            // Face, style and size go to Font.getFont; token 5 is the colour as hexadecimal RGB.
            font.slots[6] = Font.getFont(number(tokens, 2), number(tokens, 3), number(tokens, 4));
            font.params[0] = Integer.parseInt((String) tokens.elementAt(5), 16);
            value = font;
        } else if (kind.equals("Spread")) {
            value = new Spread();
        } else if (kind.equals("TickTimer")) {
            // Token 2 names the owner container as @N, an earlier value of the slot; token 3 is
            // the delay; the timer joins the ticks at once.
            TickTimer ticker = new TickTimer(number(tokens, 3));
            ticker.owner = (Container) node.values[Integer.parseInt(((String) tokens.elementAt(2)).substring(1))];
            add(ticker);
            value = ticker;
        } else {
            // The remaining tokens are packed into the big-endian stream that Component's readers
            // expect: a plain number as 4 bytes, s and @ as 2, b, t and f as 1. "s300" gives 0x01
            // 0x2C, and "@5" gives 0x00 0x05, which readObject turns into value 5 of this node.
            Component c = create(kind);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = 2; i < tokens.size(); i++) {
                String t = (String) tokens.elementAt(i);
                char first = t.charAt(0);
                int v = first == 't' ? 1 : first == 'f' ? 0 : Integer.parseInt(first == 'b' || first == 's' || first == '@' ? t.substring(1) : t);
                if (first == 's' || first == '@') {
                    out.write(v >> 8);
                } else if (first != 'b' && first != 't' && first != 'f') {
                    out.write(v >> 24);
                    out.write(v >> 16);
                    out.write(v >> 8);
                }
                out.write(v);
            }
            Component stream = new Component(-1);
            stream.data = out.toByteArray();
            stream.slots[6] = node.values;
            c.load(stream);
            value = c;
        }
        node.values[index] = value;
        // count stays one past the highest index set.
        node.count = node.count > index ? node.count : index + 1;
    }

    private static int number(Vector tokens, int i) {
        return Integer.parseInt((String) tokens.elementAt(i));
    }

    private static Component create(String kind) {
        if (kind.equals("Container")) {
            return new Container(22);
        } else if (kind.equals("Gauge")) {
            return new Gauge();
        } else if (kind.equals("TextLayout")) {
            return new TextLayout();
        } else if (kind.equals("ColoredItem")) {
            return new ColoredItem();
        } else if (kind.equals("Oscillator")) {
            return new Oscillator();
        } else if (kind.equals("Menu")) {
            return new Menu();
        } else if (kind.equals("Announcer")) {
            return new Announcer();
        }
        // An unknown kind stops the load with an IllegalArgumentException.
        throw new IllegalArgumentException(kind);
    }

    // Playfields: the board (mode 1) is twenty rows (mode 3) of ten blocks; a piece view (mode 2) is four blocks

    public static void buildBoard(Board board, ResourceNode node, boolean main, Playfield p) {
        p.board = board;
        p.unit = ((Integer) select(0, node)).intValue();
        // Twenty row playfields (mode 3) stacked one unit apart, for the visible rows 20 to 39;
        // the board is 10 by 20 units.
        p.rows = new Playfield[20];
        for (int k = 0; k < 20; k++) {
            p.rows[k] = new Playfield(new Renderer(), node, 3);
            setParent(p, p.rows[k]);
            moveTo((short) 0, (short) (k * p.unit), p.rows[k]);
        }
        setSize((short) (p.unit * 10), (short) (p.unit * 20), p);
        p.ready = main;
        p.history = new Behavior[2];
        // Only the main board gets the two landing timelines, locked until a landing starts them.
        if (main) {
            // the landing's timelines, released by dispose: the effect, then the fall
            p.effectGauge = new Gauge();
            p.fallGauge = new Gauge();
            p.effectGauge.locked = true;
            p.fallGauge.locked = true;
            add(p.effectGauge);
            add(p.fallGauge);
        }
        p.landing = new Landing();
        p.styles = new ByteString[8];
        p.sparks = new TextLayout[4];
        p.glows = new Widget[4];
        // Style names come from values 3 to 10 of the node.
        for (int k = 0; k < 8; k++) {
            p.styles[k] = (ByteString) select(3 + k, node);
        }
        // Four sparks and four glows, one for each cell of a piece, start hidden; the glows are
        // white.
        for (int k = 0; k < 4; k++) {
            TextLayout spark = new TextLayout();
            spark.setChild((Component) select(2, node));
            setSize((short) p.unit, (short) p.unit, spark);
            setParent(p, spark);
            setVisible(false, spark);
            p.sparks[k] = spark;
            ColoredItem glow = new ColoredItem();
            glow.color[0] = glow.color[1] = glow.color[2] = 255;
            setSize((short) p.unit, (short) p.unit, glow);
            setParent(p, glow);
            setVisible(false, glow);
            p.glows[k] = glow;
        }
    }

    public static void buildPieceView(ResourceNode node, int variant, Gauge gauge, Playfield p) {
        // counter holds the variant, which centerPiece reads: 4 or more places the view on the
        // board.
        p.counter = variant;
        p.frame = p;
        p.gauge = gauge;
        // The view joins the ticks only when it has a gauge.
        if (gauge != null) {
            add(p);
        }
        p.style = -1;
        p.unit = ((Integer) select(0, node)).intValue();
        p.pieceSprites = new BlockSprite[4];
        // Four hidden block sprites on a view 4 by 4 units.
        for (int k = 0; k < 4; k++) {
            p.pieceSprites[k] = new BlockSprite(node);
            setParent(p, p.pieceSprites[k]);
            setVisible(false, p.pieceSprites[k]);
        }
        setSize((short) (p.unit * 4), (short) (p.unit * 4), p);
    }

    // Where the line effect shows: one place a block of the row
    public static short[][] newPatterns(int unit) {
        // Column j's place is j units across, at y 0.
        short[][] patterns = new short[10][2];
        for (int j = 0; j < 10; j++) {
            patterns[j][0] = (short) (j * unit);
        }
        return patterns;
    }

    public static void setOrigin(short x, short y, Playfield p) {
        // Every child goes to the same point, the negated origin.
        for (Widget child = p.firstChild; child != null; child = child.nextSibling) {
            moveTo((short) -x, (short) -y, child);
        }
    }

    public static void resetBounds(Playfield p) {
        // The plate's current bounds become its base.
        p.baseX = p.x;
        p.baseY = p.y;
        p.baseWidth = p.width;
        p.baseHeight = p.height;
    }

    public static void setCell(int column, byte color, Playfield row) {
        // The column's sprite takes the colour from its row's model and is shown.
        BlockSprite block = row.pieceSprites[column];
        block.sprite = createEffect(block.model, color);
        block.invalidate();
        setVisible(true, block);
    }

    public static void setFrame(int frame, TextLayout b) {
        b.setIndex(frame, true);
    }

    public static void clearAll(Playfield p) {
        // Hides all 200 cells of the twenty rows.
        for (int k = 0; k < p.rows.length; k++) {
            for (int c = 0; c < 10; c++) {
                setVisible(false, p.rows[k].pieceSprites[c]);
            }
        }
    }

    // A board gives back its rows, any other playfield leaves the ticks
    public static void dispose(Playfield p) {
        // A board (one with rows) releases through its own dispose; any other playfield leaves the
        // root timeline.
        if (p.rows != null) {
            p.dispose();
        } else {
            context.game.rootGauge.removeChild(p);
        }
    }

    public static void free(Playfield p) {
        p.firstChild = null;
        p.lastChild = null;
        p.pieceSprites = null;
    }

    // The board's rows 20 to 39 show, each block in the colour it holds
    public static void refreshBoard(Playfield p) {
        Board board = p.board;
        // View row k shows board row 20 + k; the hidden rows 0 to 19 never show.
        for (int k = 0; k < 20; k++) {
            Playfield row = p.rows[k];
            for (int c = 0; c < 10; c++) {
                if ((board.rows[20 + k].mask & 1 << c) != 0) {
                    setCell(c, board.rows[20 + k].cells[c], row);
                } else {
                    setVisible(false, row.pieceSprites[c]);
                }
            }
        }
    }

    // The board's fill and glow start again
    public static void resetBoard(Playfield p) {
        // Both are only reset here.
        p.filledCount = 0;
        p.highlight = false;
    }

    // A landing under way ends, its sparks and glows go
    public static void clearBoard(Playfield p) {
        // Only the landing flag is reset; the fall timeline is left as it is.
        p.landing.active = false;
        for (int k = 0; k < 4; k++) {
            setVisible(false, p.sparks[k]);
            setVisible(false, p.glows[k]);
        }
    }

    // A hard-dropped piece lands while the board's fall timeline runs up to 400; then its sparks go
    public static boolean isBusy(Playfield p) {
        // Ends the landing once the fall timeline has reached 400, locking it and hiding the
        // sparks.
        if (p.landing.active && p.fallGauge.value >= 400) {
            p.landing.active = false;
            p.fallGauge.locked = true;
            for (int k = 0; k < 4; k++) {
                setVisible(false, p.sparks[k]);
            }
        }
        return p.landing.active;
    }

    public static void showPiece(Tetromino t, boolean ghost, Playfield p) {
        p.piece = t;
        for (int k = 0; k < 4; k++) {
            BlockSprite block = p.pieceSprites[k];
            // A ghost is drawn in colour 7, the garbage grey; with no piece the sprites keep their
            // colours and are just hidden.
            if (t != null) {
                block.sprite = createEffect(block.model, ghost ? 7 : pieceColor(t));
                block.invalidate();
            }
            setVisible(t != null, block);
        }
        // The view itself is shown with a piece but not hidden without one.
        if (t != null) {
            centerPiece(p);
            setVisible(true, p);
        }
    }

    // A piece view holds its piece one block in from its corner, turned as the piece is; on the board the view
    // stands where the piece is, anywhere else the piece shows in the middle of the view
    public static void centerPiece(Playfield p) {
        Tetromino t = p.piece;
        if (t == null) {
            return;
        }
        // On the board the view stands one block left of and above the piece's centre, and the
        // unit offset puts it back: at column 4, row 22 the view sits at (3u, 1u) and the centre
        // cell at (4u, 2u), board row 22 being the third visible row.
        int dx = p.unit, dy = p.unit;
        if (p.counter >= 4) {
            moveTo((short) ((t.column - 1) * p.unit), (short) ((t.row - 21) * p.unit), p);
        } else {
            int left = 4, right = -4, top = 4, bottom = -4;
            for (int k = 0; k < 4; k++) {
                left = Math.min(left, cellColumn(k, t));
                right = Math.max(right, cellColumn(k, t));
                top = Math.min(top, cellRow(k, t));
                bottom = Math.max(bottom, cellRow(k, t));
            }
            // Otherwise the cells' bounding box is centred: a T at turn 0 spans columns -1 to 1
            // and rows -1 to 0; in a 4-unit view with unit 8, dx = (32 - 24) / 2 + 8 = 12, so the
            // cells start at x 4.
            dx = (p.width - (right - left + 1) * p.unit) / 2 - left * p.unit;
            dy = (p.height - (bottom - top + 1) * p.unit) / 2 - top * p.unit;
        }
        for (int k = 0; k < 4; k++) {
            moveTo((short) (cellColumn(k, t) * p.unit + dx), (short) (cellRow(k, t) * p.unit + dy), p.pieceSprites[k]);
            // The sprites take the neighbour flags so their edges match the piece's shape.
            p.pieceSprites[k].edges = (byte) cellFlags(k, t.rotation, t);
        }
    }

    public static void flashField(Playfield p) {
        // Marks the whole field for repainting.
        p.invalidate();
    }

    public static void placePiece(boolean landed, Tetromino t, Playfield p) {
        // Only records the landing and the piece; nothing is drawn here.
        p.animating = landed;
        p.piece = t;
    }

    // The plate's bounds, where its track plays from
    public static void updateFrame(Playfield p) {
        resetBounds(p);
    }

    public static void applyStyle(Tetromino t, boolean ghost, int style, Playfield p) {
        // The style is stored before the piece is shown.
        p.style = style;
        showPiece(t, ghost, p);
    }

    public static void recycle(Tetromino t, Gauge root) {
        // The piece leaves the given timeline's children.
        root.removeChild(t);
    }


    // The in-game screen's views

    // The timeline that plays each of the in-game screen's effects
    private static Gauge effectGauge(byte effect, Shop s) {
        // Some effects share a timeline: 6 and 8, 7 and 9, 12 and 13, 22 and 23; an unlisted
        // effect has none.
        switch (effect) {
            case 1: return s.tipGauge;
            case 2: return s.introGauge;
            case 3: return s.levelUpGauge;
            case 4: return s.dials[0];
            case 5: return s.dials[1];
            case 6: case 8: return s.lanes[0];
            case 7: case 9: return s.lanes[1];
            case 10: return s.bars[0];
            case 11: return s.bars[1];
            case 12: case 13: return s.scrollGauge;
            case 14: return s.luckGauge;
            case 15: return s.limitGauge;
            case 17: return s.markerShape;
            case 22: case 23: return s.goal;
            case 24: return s.blinkGauge;
            case 31: return s.fuelGauge;
            case 32: return s.exitGauge;
            case 33: return s.returnGauge;
            case 34: return s.coinGauge;
            case 35: return s.timerBar;
        }
        return null;
    }

    // An effect that runs already goes on; 13 and a failed stage's return play backwards
    public static void startEffect(byte effect, Shop s) {
        Gauge g = effectGauge(effect, s);
        // The transition and alert are recorded even when the effect's timeline is already
        // running.
        if (effect == 2 || effect == 12 || effect == 13 || effect == 32 || effect == 33) {
            s.transition = effect;
        }
        if (effect >= 6 && effect <= 9) {
            s.alertState = effect;
        }
        // A running timeline is left as it is; a stopped one plays forward at speed 65536, or
        // backward for 13 and for 33 after a failed stage (result 5).
        if (g != null && isStopped(g)) {
            g.locked = false;
            g.speed = effect == 13 || effect == 33 && s.game.players[0].game.result == 5 ? -65536 : 65536;
            // The scroll effects 12 and 13 go on from where the view stands; the others start from
            // 0.
            if (effect != 12 && effect != 13) {
                g.value = 0;
            }
            // The start value is pushed to the children before the timeline rejoins the root.
            g.distribute(g.value, 0);
            startCounter(g);
        }
    }

    // The intro's end makes the screen ready, the stage card's end lets the stage play
    public static void stopEffect(byte effect, Shop s) {
        Gauge g = effectGauge(effect, s);
        // The alert is cleared only when it belongs to the effect being stopped.
        if (s.alertState == effect) {
            s.alertState = 0;
        }
        if (effect == 2) {
            s.ready = true;
        }
        if (effect == 32) {
            s.state = 3;
        }
        // The timeline is locked and leaves the root, so isStopped reports it stopped.
        if (g != null) {
            g.locked = true;
            detach(g, context.game.rootGauge);
        }
    }

    public static int fieldRows(Shop s) {
        // Mode 4 has two rows of fields.
        return s.game.gameMode == 4 ? 2 : 1;
    }

    // The pieces to come of a player, in the row of boxes of its slot
    public static boolean updateSlot(byte slot, Shop s) {
        Tetromino t = s.game.players[slot].game.queue;
        boolean changed = false;
        // Walks the four boxes along the queue chain; past its end t stays null, so the box is
        // hidden. Only boxes whose piece changed are redrawn, and the result says whether any was.
        for (int c = 0; c < 4; c++, t = t == null ? null : t.next) {
            Playfield box = s.grid[slot][c];
            if (box.piece != t) {
                showPiece(t, false, box);
                changed = true;
            }
        }
        return changed;
    }

    public static TextLayout createBlock(int index, int label, Shop s) {
        // The holder at sheet value 55 + index: its first child takes a copy of the label text,
        // and its second child, the value block, is returned.
        Container holder = (Container) find(55 + index, s.sheet);
        ((TextLayout) childAt(0, holder)).setText(new ByteString((ByteString) find(label, s.sheet)));
        return (TextLayout) childAt(1, holder);
    }

    private static void setNumber(int value, TextLayout b) {
        // A missing block is skipped.
        if (b != null) {
            b.setText(new ByteString(value));
        }
    }

    private static void setTime(int millis, TextLayout b) {
        if (b != null) {
            // Minutes and seconds, negative time as 0:00: 75400 ms is 75 s, "1:15"; 65000 ms gives
            // "1:05" through the ":0" separator.
            int seconds = millis < 0 ? 0 : millis / 1000;
            ByteString text = new ByteString(seconds / 60);
            text.append(Globals.toByteString(seconds % 60 < 10 ? ":0" : ":").bytes);
            text.append(new ByteString(seconds % 60).bytes);
            b.setText(text);
        }
    }

    // Mode 4, where Shop shows no player, takes the level with the score
    public static void updateScore(Shop s) {
        // The score always goes to scoreBlock.
        setNumber(s.game.players[0].game.score, s.scoreBlock);
        if (s.game.gameMode == 4) {
            updateStats(s);
        }
    }

    // Level; lines (in the 40 lines and the stages, those still to clear); in the marathon its next score goal
    // (500, 1000, then every 5000)
    public static void updateStats(Shop s) {
        GameUtil player = s.game.players[0].game;
        setNumber(player.level, s.levelBlock);
        if (s.game.gameMode == 0 || s.game.gameMode == 2) {
            // Mode 2 shows the lines still to clear, mode 0 the lines cleared.
            setNumber(s.game.gameMode == 2 ? player.goal : player.totalLines, s.countBlock);
        }
        if (s.game.gameMode == 0) {
            // Steps the goal past the score: up to 1000, then 5000, then 5000 more each time; a
            // score of 1200 with goal 1000 moves it to 5000.
            while (player.score >= s.scoreGoal) {
                s.scoreGoal = s.scoreGoal < 1000 ? 1000 : s.scoreGoal < 5000 ? 5000 : s.scoreGoal + 5000;
            }
            setNumber(s.scoreGoal, s.goalBlock);
        }
        if (s.game.gameMode == 5) {
            setNumber(player.goal, s.sideBlock);
        }
    }

    // The players' times (mode 4: the rival's in the second box)
    public static void updateHud(Shop s) {
        setTime(s.game.players[0].game.elapsed, s.timeBlock);
        if (s.game.gameMode == 4) {
            setTime(s.game.players[1].game.elapsed, s.rivalTimeBlock);
        }
    }

    // The time left; each time it falls under the next budget (90, 60, 30, then 11 seconds) the board warns
    public static void updateTime(Shop s) {
        // Time left in the session's budget for players[0].
        int left = s.game.limit - s.game.players[0].game.elapsed;
        setTime(left, s.timeLeftBlock);
        // Each time the time left falls under the budget the budget steps down (above 30999 by
        // 30000, then to 10999, then to 0, which ends the warnings) and the blink effect 24
        // starts: with budget 60999, 60990 ms left gives 30999.
        if (left < s.tickBudget && s.tickBudget > 0) {
            s.tickBudget = s.tickBudget > 30999 ? s.tickBudget - 30000 : s.tickBudget > 10999 ? 10999 : 0;
            startEffect((byte) 24, s);
        }
    }

    public static void updateStage(Shop s) {
        if (s.game.gameMode == 5) {
            // The stage is shown from 1.
            setNumber(s.game.slot + 1, s.countBlock);
            updateStats(s);
        }
    }

    public static void showPlayer(byte player, Shop s) {
        // Player 0 updates score and stats; the rival's score shows only while the side block is
        // visible.
        if (player == 0) {
            updateScore(s);
            updateStats(s);
        } else if (s.sideBlock != null && s.sideBlock.visible) {
            setNumber(s.game.players[1].game.score, s.sideBlock);
        }
    }

    // A rival's own board shows what its rules changed on it
    public static void updatePlayer(byte player, int delta, boolean running, Shop s) {
        Playfield board = s.boards[player];
        // Only a rival's own board is redrawn, when its board event is up; a board shared with
        // player 0 is skipped.
        if (player != 0 && board != null && board != s.boards[0] && s.game.players[player].keys[0]) {
            refreshBoard(board);
        }
    }

    public static void showMessage(int slot, ByteString text, int kind, Shop s) {
        // No text hides the bonus block.
        if (text == null) {
            setVisible(false, s.bonusBlock);
        } else {
            s.bonusBlock.setText(text);
            setVisible(true, s.bonusBlock);
        }
    }

    public static void announce(byte message, Announcer a) {
        // A message id out of range or without text is ignored; a shown one stays 1500 ms.
        if (message < a.messages.length && a.messages[message] != null) {
            a.label.setText(a.messages[message]);
            setVisible(true, a.label);
            a.remaining = 1500;
        }
    }

    public static void setPhase(int phase, Shop s) {
        // Each phase is 100 units along the backdrop's timeline.
        seek(s.backdropGauge, phase * 100);
    }

    // The board glows while its stack stands high
    public static boolean isHighlighted(Shop s) {
        // top below 24 means a stack of 17 rows or more.
        return s.game.players[0].game.board.top < 24;
    }

    public static void setWarning(boolean on, Shop s) {
        setVisible(on, s.alarm);
    }

    public static void setReady(byte player, boolean ready, Shop s) {
        s.flags[player] = ready;
        setVisible(ready, s.badges[player]);
    }

    public static void setResumed(boolean resumed, Shop s) {
        // 0 when resumed, 2 otherwise.
        s.game.resumeState = resumed ? 0 : 2;
    }

    // Slot the view stands on in the two-slot mode; now: at once, else it scrolls there
    public static void setFocus(byte slot, boolean now, Shop s) {
        s.game.slot = slot;
        // flipped is true on slot 0; with now the scroll jumps straight to 0 or 1650, the places
        // scrollStart gives.
        s.flipped = slot == 0;
        if (now) {
            seek(s.scrollGauge, slot == 0 ? 0 : 1650);
        }
    }

    public static boolean isFocused(byte slot, Shop s) {
        // Focused only once the scroll has stopped.
        return s.game.slot == slot && isStopped(s.scrollGauge);
    }

    public static void resetInput(Shop s) {
        // The pending key is dropped and the repeat waits 300 ms; a held soft drop is released.
        s.pendingKey = 0;
        s.repeatTimer = 300;
        setSoftDrop(false, s.game.players[0].game);
    }

    public static void setMenu(byte id, GameManager m) {
        // The menu comes from the screens registry by id.
        context.menu = (Menu) registry().screens[id];
    }

    // The manager and its screens

    public static void registerGame(GameManager m) {
        // The context is created once, on the first call; only a mode-0 manager becomes
        // context.game and gets its root timeline, 32 key states and 37 resource slots.
        if (context == null) {
            context = new GameContext();
            context.app = Globals.midlet;
        }
        if (m.mode == 0) {
            context.game = m;
            m.rootGauge = new Gauge();
            m.keyFlags = new byte[32];
            m.resources = new ResourceNode[37];
            m.slotFlags = new byte[37];
        }
    }

    // The state of a key: 1 while down
    public static void setFlag(int code, int state, GameManager m) {
        // Indexed by the mapped key code.
        m.keyFlags[code] = (byte) state;
    }

    // Input goes to the screens once enabled
    public static void enable(boolean on, GameManager m) {
        // handleEvent passes keys on only while started is true.
        m.started = on;
    }


    public static void send(EventTarget target, int event, int arg, EventTarget source) {
        // The target is linked in front of the source's chain, keeping the event and its argument.
        target.attachTo(source, event, arg);
    }

    // The screens that the resources hold
    public static GameContext registry() {
        // Built once from resource slot 2: the array reaches up to the last BaseScreen among its
        // values and copies every value before it, screens or not.
        if (context.screens == null) {
            ResourceNode node = pick((byte) 2, false, context.game);
            int n = 0;
            for (int i = 0; i < node.count; i++) {
                n = node.values[i] instanceof BaseScreen ? i + 1 : n;
            }
            context.screens = new BaseScreen[n];
            System.arraycopy(node.values, 0, context.screens, 0, n);
        }
        return context;
    }

    public static void init(ScreenSet set) {
        // Copies as many screens as both arrays hold; screen 1 becomes the exit screen.
        BaseScreen[] screens = registry().screens;
        System.arraycopy(screens, 0, set.screens, 0, Math.min(screens.length, set.screens.length));
        exitScreen = set.screens[1];
    }

    public static BaseScreen currentScreen() {
        // The manager's screen set names the current screen.
        return context.game.screenSet.currentScreen;
    }

    // A menu's view comes to the front of the manager while the menu shows; a game screen places its own view
    public static void showScreen(BaseScreen s) {
        GameManager m = context.game;
        BaseScreen old = context.screen;
        // The old screen leaves the ticks, and a menu's view also leaves the manager's chain.
        if (old != null) {
            m.rootGauge.removeChild(old);
            if (old instanceof Menu) {
                setParent(null, old.view);
            }
        }
        // The old screen is kept so states 4, 30 and 31 can return to it.
        context.cachedScreen = old;
        context.screen = s;
        if (s instanceof Menu) {
            // The view joins the chain and is unlinked again, then put at its front, which
            // Container paints last, on top.
            setParent(m, s.view);
            setFocus(s.view, m);
            s.view.nextSibling = m.firstChild;
            m.firstChild = s.view;
            if (m.lastChild == null) {
                m.lastChild = s.view;
            }
            m.currentScreen = s.view;
            setVisible(true, s.view);
            ((Menu) s).choose(0);
        }
        // Every screen shown, menu or not, joins the ticks.
        s.shown = true;
        add(s);
    }

    // What the menus lead to: 1 the exit event, 4 the first screen, 10 a game of the chosen mode, 20 the settings,
    // 41-47 the next value of a setting, 24 the pause menu, 30 back to the game, 31 out of it, 109 out of the program
    public static void setState(int state, GameManager m) {
        // The state is recorded before acting on it.
        m.stage = (byte) state;
        GameUtil o = m.options;
        switch (state) {
            case 1:
                // The exit event goes to the manager as -109.
                m.onEvent(m, -109, 0);
                break;
            case 4:
                // The first time, the HUD slot 36 gives the announcer and the title timeline,
                // which join the ticks.
                if (m.announcer == null) {
                    ResourceNode hud = pick((byte) 36, false, m);
                    m.announcer = (Announcer) select(3, hud);
                    m.titleText = (Gauge) select(4, hud);
                    add(m.announcer);
                    startCounter(m.titleText);
                }
                // no to the exit question goes back to the game it was asked in
                BaseScreen back = m.exiting && context.cachedScreen instanceof GameObject ? context.cachedScreen : currentScreen();
                m.exiting = false;
                showScreen(back);
                break;
            case 10:
                // A new game of the selected mode on the options session, which also becomes the
                // manager's game.
                newGame(o.gameMode, o);
                m.game = o;
                showScreen(new Shop((byte) 3, o));
                break;
            case 20:
                showSettings(o);
                showScreen(registry().screens[2]);
                break;
            case 41:
                o.soundEnabled = !o.soundEnabled;
                break;
            case 42:
                o.vibrationEnabled = !o.vibrationEnabled;
                break;
            case 43:
                // The settings cycle: speed 0 to 4, start level 1 to 10 and back to 1, skin 0 to
                // 2; the mode skips locked modes.
                o.speed = (o.speed + 1) % 5;
                break;
            case 44:
                o.ghostEnabled = !o.ghostEnabled;
                break;
            case 45:
                do {
                    o.gameMode = (o.gameMode + 1) % 6;
                } while (!o.unlocked[o.gameMode]);
                break;
            case 46:
                o.startLevel = o.startLevel % 10 + 1;
                break;
            case 47:
                o.skin = (o.skin + 1) % 3;
                break;
            case 24:
                m.dialogState = 1;
                showScreen(context.menu);
                break;
            case 30:
                m.dialogState = 0;
                showScreen(context.cachedScreen);
                break;
            case 31:
                m.dialogState = 0;
                showScreen(context.cachedScreen);
                // Back in the game screen, which is then handed action 40.
                context.screen.handleAction(40);
                break;
            case 109:
                // destroyApp(true) stops the tick loop before the MIDlet tells the platform it is
                // done.
                Globals.midlet.destroyApp(true);
                Globals.midlet.notifyDestroyed();
                break;
        }
        // Any settings change is shown at once and saved.
        if (state > 40 && state < 48) {
            showSettings(o);
            save(m);
        }
    }

    // The settings screen's items: each its name, then its value
    private static void showSettings(GameUtil o) {
        // Names come from values 60 to 66; the on/off settings read their value text at 70 +
        // value, the mode at 72 + mode, and the others show as numbers.
        ResourceNode node = pick((byte) 2, false, context.game);
        int[] values = { o.soundEnabled ? 1 : 0, o.vibrationEnabled ? 1 : 0, o.speed, o.ghostEnabled ? 1 : 0,
                o.gameMode, o.startLevel, o.skin };
        Menu menu = (Menu) registry().screens[2];
        for (int k = 0; k < values.length; k++) {
            ByteString text = new ByteString((ByteString) select(60 + k, node));
            ByteString value = k == 0 || k == 1 || k == 3 ? (ByteString) select(70 + values[k], node)
                    : k == 4 ? (ByteString) select(72 + values[k], node) : new ByteString(values[k]);
            text.append(value.bytes);
            ((TextLayout) menu.items[k]).setText(text);
        }
    }

    // The saved record

    // The settings, scores and unlocks as at the first start: the first three modes open
    public static void reset(GameManager m) {
        // Fresh defaults replace the options and are saved at once.
        m.options = new GameUtil(0);
        save(m);
    }

    // The record that GameManager reads: version, name, settings, best lines, best scores, unlocks
    public static void save(GameManager m) {
        // DataOutputStream writes big-endian: an int version, a short name length and the name
        // bytes, 7 setting ints, 11 best-line shorts, 20 score ints and 6 unlock ints, 160 bytes
        // plus the name, into record Tetris-0.
        GameUtil o = m.options;
        ByteString name = currentName();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(saveVersion);
            out.writeShort(Utils.nullTermLength(name.bytes));
            out.write(name.bytes, 0, Utils.nullTermLength(name.bytes));
            int[] settings = { o.soundEnabled ? 1 : 0, o.vibrationEnabled ? 1 : 0, o.speed, o.ghostEnabled ? 1 : 0,
                    o.gameMode, o.startLevel, o.skin };
            for (int i = 0; i < settings.length; i++) {
                out.writeInt(settings[i]);
            }
            for (int i = 0; i < 11; i++) {
                out.writeShort(o.bestLines[i]);
            }
            for (int i = 0; i < 20; i++) {
                out.writeInt(o.bestScores[i]);
            }
            for (int i = 0; i < 6; i++) {
                out.writeInt(o.unlocked[i] ? 1 : 0);
            }
        } catch (java.io.IOException e) {
        }
        Utils.readWriteRecord(slot((byte) 0), bytes.toByteArray(), -1, true);
    }

    // After a game: its mode's best score and lines; a goal reached or a rival beaten opens the next mode
    public static void recordResult(GameUtil session, GameManager m) {
        // The mode's best score and lines rise when beaten.
        GameUtil o = m.options;
        GameUtil player = session.players[0].game;
        int mode = session.gameMode;
        if (player.score > o.bestScores[mode]) {
            o.bestScores[mode] = player.score;
        }
        if (player.totalLines > o.bestLines[mode]) {
            o.bestLines[mode] = (short) player.totalLines;
        }
        // Results 1 to 3 (goal reached, time up as winner, rival topped out) open the next mode;
        // mode 5 has none after it.
        if (player.result >= 1 && player.result <= 3 && mode < 5) {
            o.unlocked[mode + 1] = true;
        }
        save(m);
    }

    public static ByteString slot(byte k) {
        // Record names are "Tetris-" followed by the number.
        return Globals.toByteString("Tetris-" + k);
    }

    public static ByteString currentName() {
        // The name saved with the record is the MIDlet-Name property.
        return Globals.getAppProperty(Globals.toByteString("MIDlet-Name"));
    }

    public static int nextInt(Buffer b) {
        // Both read big-endian from the record's position.
        return b.readInt();
    }

    public static short nextShort(Buffer b) {
        return b.getLength();
    }

    public static void close(Buffer b) {
        // The data is dropped and the buffer marked invalid.
        b.data = null;
        b.valid = false;
    }

    // The phone vibrates for that long, while the settings let it
    public static void vibrate(int millis) {
        // Vibration happens only while the setting is on.
        if (context.game.options.vibrationEnabled) {
            Display.getDisplay(Globals.midlet).vibrate(millis);
        }
    }
}
