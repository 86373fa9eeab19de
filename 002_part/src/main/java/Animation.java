public final class Animation extends Component {

    public Animation(TextLayout lam, Component ll, int i) {
        remaining = i;
        text = new ByteString(lam.text);
        visibleText = new ByteString(text);
        block = lam;
        clock = block.child;
        startX = lam.x;
        startWidth = lam.width;
        int limit = startWidth - 9;
        int j = GameUtil.measure(text, clock);
        j += 27;
        if (j > limit) {
            j = limit;
        }
        maxWidth = (short) j;
        block.setChild(ll);
        GameUtil.setDelay(Utils.nextRandom((short) 0, (short) 32), this);
    }

    public final void apply(int i, int j) {
        if (done) {
            return;
        }
        remaining -= j;
        if (remaining <= 0) {
            block.setChild(clock);
            GameUtil.moveTo(startX, block.y, block);
            block.setText(text);
            short word0 = (short) GameUtil.measure(block.text, block.child);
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

    public Component   clock;
    public TextLayout   block;
    public ByteString  text;
    public ByteString  visibleText;
    public int     remaining;
    public int     elapsed;
    public boolean done;
    public short   startX;
    public short   startWidth;
    public short   maxWidth;
}
