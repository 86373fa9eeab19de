// Shows the game's messages, each for a while, on its label
public final class Announcer extends Component {

    /**
     * Hidden once remaining counts down past zero in apply.
     */
    public TextLayout label;
    public ByteString[] messages;
    public int remaining;

    public Announcer() {
        super(74);
    }

    public void load(Component source) {
        super.load(source);
        // The label is read first, then a one-byte count sizes the messages array, so the source
        // must supply them in this order.
        label = (TextLayout) source.readObject((byte) 28, true, false);
        messages = new ByteString[source.readByte()];
        for (int i = 0; i < messages.length; i++) {
            messages[i] = (ByteString) source.readObject((byte) 35, false, false);
        }
    }

    public void apply(int time, int delta) {
        // Zero or negative remaining does nothing; remaining 100 with delta 40 goes 60, 20, -20,
        // hiding the label on the third tick.
        if (remaining > 0) {
            remaining -= delta;
            if (remaining <= 0) {
                GameUtil.setVisible(false, label);
            }
        }
    }
}
