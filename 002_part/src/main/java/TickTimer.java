public final class TickTimer extends Component {

    public TickTimer(int i) {
        grid = null;
        delay = i;
    }

    public final void apply(int i, int j) {
        elapsed += j;
        if (!running) {
            if (elapsed >= delay) {
                elapsed = 0;
                running = true;
            }
            return;
        }
        short word0 = 0;
        for (; elapsed >= 30; elapsed -= 30) {
            word0--;
        }

        GameUtil.scrollBy(owner, word0, (short) 0);
        short rightEdge = -1;
        for (int k = 0; k < GameUtil.count(owner); k++) {
            Widget lad = GameUtil.childAt(k, owner);
            Behavior bounds = GameUtil.boundsOf(lad);
            short ws[] = GameUtil.readShorts(bounds);
            short word1 = ws[0];
            short word2 = ws[2];
            word1 += word2 - 1;
            if (word1 > rightEdge) {
                rightEdge = word1;
            }
        }

        // Everything has scrolled out on the left: wrap around to the right side
        if (rightEdge < 0) {
            short word3 = (short) (owner.width + 5);
            word3 += (short) GameUtil.extent(owner);
            GameUtil.scrollBy(owner, word3, (short) 0);
        }
    }

    public Container owner;
    public short[][] grid;
    public int delay;
    public int elapsed;
    public boolean running;
}
