public abstract class Widget extends Component {

    public void setActive(boolean flag) {
        if (flag) {
            return;
        }
        GameManager lammanager = GameUtil.playfield.game;
        if (lammanager.currentScreen == this) {
            GameUtil.setFocus((Widget) lammanager, GameUtil.playfield.game);
        }
    }

    public void update()
    {
    }

    public boolean checkOverlap(Widget lad, int i, int j) {
        return false;
    }

    public boolean checkCollision(Widget lad, int i, int j) {
        return false;
    }

    public Widget asWidget() {
        return this;
    }

    public void dispatchCommand(int i, boolean flag, CommandArgs h) {
        if (flag) {
            short word0 = 0;
            short word1 = 0;
            switch (i) {
                default:
                    break;

                case 1: // '\001'
                case 2: // '\002'
                case 3: // '\003'
                    word0 = (short) h.values[0];
                    if (h.flags != 0) {
                        word0 += h.values[4];
                    }
                    word1 = (short) h.values[1];
                    if (h.flags != 0) {
                        word1 += h.values[5];
                    }
                    break;
            }
            switch (i) {
                case 1: // '\001'
                    GameUtil.moveTo(word0, word1, this);
                    return;

                case 2: // '\002'
                    GameUtil.setSize(word0, word1, this);
                    return;

                case 3: // '\003'
                    GameUtil.setBounds((short) (x + (width >> 1) - (word0 >> 1)), (short) (y + (height >> 1) - (word1 >> 1)), word0, word1, this);
                    return;

                case 4: // '\004'
                    short ws[] = GameUtil.readShorts(h);
                    GameUtil.setBounds(ws[0], ws[1], ws[2], ws[3], this);
                    return;

                case 5: // '\005'
                    GameUtil.show(GameUtil.readBool(h), this);
                    return;
            }
        } else {
            switch (i) {
                default:
                    break;

                case 1: // '\001'
                    h.values[4] = x;
                    h.values[5] = y;
                    return;

                case 2: // '\002'
                case 3: // '\003'
                    h.values[4] = width;
                    h.values[5] = height;
                    return;

                case 4: // '\004'
                    GameUtil.writeRect(x, y, width, height, h);
                    return;

                case 5: // '\005'
                    GameUtil.writeBool(visible, h);
                    return;
            }
        }
        super.dispatchCommand(i, flag, h);
    }

    public abstract void paint(PaintContext paintContext);

    public void reset() {
    }

    public Container owner;
    public Widget parentWidget;
    public short x;
    public short y;
    public short width;
    public short height;
    public boolean visible;

    public Widget() {
        visible = true;
    }

}
