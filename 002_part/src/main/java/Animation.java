public final class Animation extends Component {

    public Animation(Block lam, Clock ll, int i) {
        remaining = i;
        text = new Config(lam.text);
        visibleText = new Config(text);
        block = lam;
        clock = block.clock;
        startX = lam.x;
        startWidth = lam.width;
        int limit = startWidth - 9;
        int j = GameUtil.measure(text, clock);
        j += 27;
        if (j > limit) {
            j = limit;
        }
        maxWidth = (short) j;
        GameUtil.applyClock(ll, block);
        GameUtil.setDelay((short) (0 + GameUtil.random(true) % 33), this);
    }

    public final void onTick(int i, int j) {
        if (done) {
            return;
        }
        remaining -= j;
        if (remaining <= 0) {
            GameUtil.applyClock(clock, block);
            GameUtil.moveTo(startX, block.y, block);
            GameUtil.applyText(text, block);
            short word0 = (short) GameUtil.measure(block.text, block.clock);
            if (startWidth < word0) {
                startWidth = word0;
            }
            GameUtil.setSize(startWidth, block.height, block);
            done = true;
            visibleText = null;
            return;
        }
        elapsed += j;
        if (elapsed >= 50) {
            GameUtil.advance(j, this);
            elapsed -= 50;
        }
    }

    public Clock   clock;
    public Block   block;
    public Config  text;
    public Config  visibleText;
    public int     remaining;
    public int     elapsed;
    public boolean done;
    public short   startX;
    public short   startWidth;
    public short   maxWidth;
}
