/**
 * Runs a timed text effect on a TextLayout. The constructor saves the label's font, x position,
 * width and text, switches the label to a second font and sets a random start delay of 0 to 32.
 * Each apply call counts the duration down and calls GameUtil.scrambleLetter once per 50 ms. When
 * the duration runs out, the saved font, x position and text are put back.
 */
public final class Animation extends Component {

    public Animation(TextLayout label, Component scrambleFont, int duration) {
        remaining = duration;
        text = new ByteString(label.text);
        visibleText = new ByteString(text);
        block = label;
        font = block.child;
        startX = label.x;
        startWidth = label.width;
        // maxWidth is the measured text width plus 27, capped at the label width minus 9. For
        // example, text 100 wide in a 120-wide label gives min(127, 111) = 111.
        int limit = startWidth - 9;
        int j = GameUtil.measure(text, font);
        j += 27;
        if (j > limit) {
            j = limit;
        }
        maxWidth = (short) j;
        block.setChild(scrambleFont);
        GameUtil.setDelay(Utils.nextRandom((short) 0, (short) 32), this);
    }

    public final void apply(int time, int delta) {
        if (done) {
            return;
        }
        remaining -= delta;
        if (remaining <= 0) {
            block.setChild(font);
            GameUtil.moveTo(startX, block.y, block);
            block.setText(text);
            short textWidth = (short) GameUtil.measure(block.text, block.child);
            // The width only ever grows, so restored text that measures wider than the saved width
            // still fits.
            if (startWidth < textWidth) {
                startWidth = textWidth;
            }
            GameUtil.setSize(startWidth, block.height, block);
            done = true;
            visibleText = null;
            return;
        }
        elapsed += delta;
        if (elapsed >= 50) {
            GameUtil.scrambleLetter(this);
            // Subtracting instead of zeroing keeps the leftover for the next tick, and each call
            // scrambles at most once.
            elapsed -= 50;
        }
    }

    public Component   font;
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
