public abstract class Widget extends Component {

    public void setActive(boolean flag) {
        if (flag) {
            return;
        }
        GameManager lammanager = GameUtil.context.game;
        if (lammanager.currentScreen == this) {
            GameUtil.setFocus((Widget) lammanager, GameUtil.context.game);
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

    public void syncState(int i, boolean flag, Behavior h) {
        if (flag) {
            short word0 = 0;
            short word1 = 0;
            switch (i) {
                default:
                    break;

                case 1: // '\001'
                case 2: // '\002'
                case 3: // '\003'
                    word0 = (short) h.stats[0];
                    if (h.state != 0) {
                        word0 += h.stats[4];
                    }
                    word1 = (short) h.stats[1];
                    if (h.state != 0) {
                        word1 += h.stats[5];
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
                    GameUtil.setVisible(GameUtil.readBool(h), this);
                    return;
            }
        } else {
            switch (i) {
                default:
                    break;

                case 1: // '\001'
                    h.stats[4] = x;
                    h.stats[5] = y;
                    return;

                case 2: // '\002'
                case 3: // '\003'
                    h.stats[4] = width;
                    h.stats[5] = height;
                    return;

                case 4: // '\004'
                    GameUtil.writeRect(x, y, width, height, h);
                    return;

                case 5: // '\005'
                    GameUtil.writeBool(visible, h);
                    return;
            }
        }
        super.syncState(i, flag, h);
    }

    public abstract void paint(Component paintContext);

    public void reset() {
    }

    public Container owner;
    public Widget parentWidget;

    public Widget() {
        visible = true;
    }

    public Widget(int type) {
        super(type);
    }

}
