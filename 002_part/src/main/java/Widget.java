/**
 * Base for drawable elements in the container tree. It keeps owner and sibling links, starts
 * visible, and provides no-op event, collision, update and reset hooks. syncState moves position,
 * size, centred size, full bounds and visibility between the widget and a Behavior. Restoring
 * reads the Behavior and applies it, saving writes the current values, and other ids go to
 * Component.
 */
public abstract class Widget extends Component {

    /**
     * Deactivating the manager's current screen hands focus back to the manager, while activating
     * does nothing.
     */
    public void setActive(boolean active) {
        if (active) {
            return;
        }
        GameManager manager = GameUtil.context.game;
        if (manager.currentScreen == this) {
            GameUtil.setFocus(manager, GameUtil.context.game);
        }
    }

    public void update()
    {
    }

    public boolean onEvent(Widget source, int event, int arg) {
        return false;
    }

    public boolean checkCollision(Widget source, int event, int arg) {
        return false;
    }

    public Widget asWidget() {
        return this;
    }

    public void syncState(int id, boolean restore, Behavior behavior) {
        if (restore) {
            short first = 0;
            short second = 0;
            switch (id) {
                default:
                    break;

                case 1: // '\001'
                case 2: // '\002'
                case 3: // '\003'
                    // Ids 1 to 3 take stats[0] and stats[1], adding stats[4] and stats[5] when
                    // state is nonzero. With stats[0] 10 and stats[4] 3, that gives 13.
                    first = (short) behavior.stats[0];
                    if (behavior.state != 0) {
                        first += behavior.stats[4];
                    }
                    second = (short) behavior.stats[1];
                    if (behavior.state != 0) {
                        second += behavior.stats[5];
                    }
                    break;
            }
            switch (id) {
                case 1: // '\001'
                    GameUtil.moveTo(first, second, this);
                    return;

                case 2: // '\002'
                    GameUtil.setSize(first, second, this);
                    return;

                case 3: // '\003'
                    // Id 3 resizes around the current centre: x 0 and width 100 with a new width
                    // of 40 gives x 0 + 50 - 20 = 30.
                    GameUtil.setBounds((short) (x + (width >> 1) - (first >> 1)), (short) (y + (height >> 1) - (second >> 1)), first, second, this);
                    return;

                case 4: // '\004'
                    // Ids 4 and 5 read their values straight from the Behavior and ignore stats
                    // and state.
                    short ws[] = GameUtil.readShorts(behavior);
                    GameUtil.setBounds(ws[0], ws[1], ws[2], ws[3], this);
                    return;

                case 5: // '\005'
                    GameUtil.setVisible(GameUtil.readBool(behavior), this);
                    return;
            }
        } else {
            switch (id) {
                default:
                    break;

                case 1: // '\001'
                    // Saving fills the same stats[4] and stats[5] slots that restoring adds as
                    // offsets. Ids 2 and 3 both save the size.
                    behavior.stats[4] = x;
                    behavior.stats[5] = y;
                    return;

                case 2: // '\002'
                case 3: // '\003'
                    behavior.stats[4] = width;
                    behavior.stats[5] = height;
                    return;

                case 4: // '\004'
                    GameUtil.writeRect(x, y, width, height, behavior);
                    return;

                case 5: // '\005'
                    GameUtil.writeBool(visible, behavior);
                    return;
            }
        }
        // Reached only for ids outside 1 to 5, when restoring or saving.
        super.syncState(id, restore, behavior);
    }

    public abstract void paint(Component paintContext);

    public void reset() {
    }

    public Container owner;
    public Widget nextSibling;

    /**
     * Only this constructor sets visible; the typed one leaves it to Component.
     */
    public Widget() {
        visible = true;
    }

    public Widget(int type) {
        super(type);
    }

}
