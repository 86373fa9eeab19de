/**
 * Scrolls a container's children to the left like a ticker. After an initial delay it moves the
 * owner by one unit per 30 ms. When every child's right edge has passed 0, it shifts them back by
 * the owner's width plus 5 plus GameUtil.extent.
 */
public final class TickTimer extends Component {

    public TickTimer(int delay) {
        grid = null;
        this.delay = delay;
    }

    public final void apply(int time, int delta) {
        elapsed += delta;
        if (!running) {
            // The delay is waited out only once, and elapsed is zeroed so scrolling counts from
            // zero.
            if (elapsed >= delay) {
                elapsed = 0;
                running = true;
            }
            return;
        }
        short step = 0;
        // Whole 30 ms steps become negative x moves and the remainder carries over; 95 ms gives a
        // step of -3 and leaves 5.
        for (; elapsed >= 30; elapsed -= 30) {
            step--;
        }

        GameUtil.scrollBy(owner, step, (short) 0);
        // Starting at -1 means a container with no children always takes the wrap below.
        short rightEdge = -1;
        for (int k = 0; k < GameUtil.count(owner); k++) {
            Widget child = GameUtil.childAt(k, owner);
            Behavior bounds = GameUtil.boundsOf(child);
            short ws[] = GameUtil.readShorts(bounds);
            short right = ws[0];
            short childWidth = ws[2];
            // ws[0] is the child's left x, so adding width - 1 gives its last column.
            right += childWidth - 1;
            if (right > rightEdge) {
                rightEdge = right;
            }
        }

        // Everything has scrolled out on the left: wrap around to the right side
        if (rightEdge < 0) {
            short shift = (short) (owner.width + 5);
            shift += (short) GameUtil.extent(owner);
            GameUtil.scrollBy(owner, shift, (short) 0);
        }
    }

    public Container owner;
    public short[][] grid;
    public int delay;
    public int elapsed;
    public boolean running;
}
