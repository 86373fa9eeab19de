/**
 * A falling piece. The constructor stores its shape number in rotation, attaches the piece to a
 * board, and then writes the four block offsets around a pivot at 0,0. attach must allocate
 * offsetX and offsetY, since they are written right after it. apply waits until resource 26 is
 * ready, then on every tick recycles the piece and picks its sprite from that resource.
 */
public final class Tetromino extends Component {

    public Tetromino(Board lj, int i) {
        rotation = (byte) i;
        // Cell offsets of the four blocks for each piece shape
        switch (i) {
            // Any number outside 0 to 6 gets 0,0 0,-1 -1,0 1,0: a row of three at y 0 with a
            // fourth block at y -1 over the middle.
            default:
                GameUtil.attach(lj, this);
                offsetX[0] = 0;
                offsetY[0] = 0;
                offsetX[1] = 0;
                offsetY[1] = -1;
                offsetX[2] = -1;
                offsetY[2] = 0;
                offsetX[3] = 1;
                offsetY[3] = 0;
                return;
            // Shape 0 is a row of three at y 0 with the fourth block at -1,-1, beside the left
            // end.
            case 0: // '\0'
                GameUtil.attach(lj, this);
                offsetX[0] = 0;
                offsetY[0] = 0;
                offsetX[1] = -1;
                offsetY[1] = 0;
                offsetX[2] = 1;
                offsetY[2] = 0;
                offsetX[3] = -1;
                offsetY[3] = -1;
                return;
            // Shape 1 has two blocks at y 0, from 0 to 1, and two at y -1, from -1 to 0.
            case 1: // '\001'
                GameUtil.attach(lj, this);
                offsetX[0] = 0;
                offsetY[0] = 0;
                offsetX[1] = 0;
                offsetY[1] = -1;
                offsetX[2] = 1;
                offsetY[2] = 0;
                offsetX[3] = -1;
                offsetY[3] = -1;
                return;
            // Shape 2 is a row of three at y 0 with the fourth block at 1,-1, beside the right
            // end.
            case 2: // '\002'
                GameUtil.attach(lj, this);
                offsetX[0] = 0;
                offsetY[0] = 0;
                offsetX[1] = 1;
                offsetY[1] = 0;
                offsetX[2] = -1;
                offsetY[2] = 0;
                offsetX[3] = 1;
                offsetY[3] = -1;
                return;
            // Shape 3 writes no offsets, so its blocks are whatever attach left in the arrays.
            case 3: // '\003'
                GameUtil.attach(lj, this);
                return;
            // Shape 4 is four blocks in one row, from x -1 to 2.
            case 4: // '\004'
                GameUtil.attach(lj, this);
                offsetX[0] = 0;
                offsetY[0] = 0;
                offsetX[1] = 1;
                offsetY[1] = 0;
                offsetX[2] = 2;
                offsetY[2] = 0;
                offsetX[3] = -1;
                offsetY[3] = 0;
                return;
            // Shape 5 is a 2 by 2 square covering x 0 to 1 and y -1 to 0.
            case 5: // '\005'
                GameUtil.attach(lj, this);
                offsetX[0] = 0;
                offsetY[0] = 0;
                offsetX[1] = 1;
                offsetY[1] = 0;
                offsetX[2] = 0;
                offsetY[2] = -1;
                offsetX[3] = 1;
                offsetY[3] = -1;
                return;
            // Shape 6 has two blocks at y 0, from -1 to 0, and two at y -1, from 0 to 1.
            case 6: // '\006'
                GameUtil.attach(lj, this);
                offsetX[0] = 0;
                offsetY[0] = 0;
                offsetX[1] = 0;
                offsetY[1] = -1;
                offsetX[2] = -1;
                offsetY[2] = 0;
                offsetX[3] = 1;
                offsetY[3] = -1;
                break;
        }
        return;
    }

    public final void apply(int i, int j) {
        if (GameUtil.isReady((byte) 26, GameUtil.context.game)) {
            GameUtil.recycle(this, GameUtil.context.game.rootGauge);
            // A check result of 0 selects sprite entry 1, and any other result selects entry 0.
            boolean flag = GameUtil.check(this) == 0;
            sprite = (Spread) GameUtil.select(flag ? 1 : 0, GameUtil.pick((byte) 26, false, GameUtil.context.game));
        }
    }

    public Spread      sprite;
    public int         offsetX[];
    public int         offsetY[];
    public boolean     visible;
    public Tetromino   next;
    /**
     * The shape number passed to the constructor.
     */
    public byte        rotation;
    public short       width;
    public Board       owner;
    public short       height;
    public byte[]      data;
    public int         frame;
    public boolean     locked;
    // Position on the board (column 0-9, row 0-39, rows 20-39 visible), hard-dropped and
    // waiting to lock, and the shape (0 J, 1 Z, 2 L, 3 T, 4 I, 5 O, 6 S) that attach takes from rotation
    public int         column;
    public int         row;
    public boolean     dropped;
    public int         shape;
}
