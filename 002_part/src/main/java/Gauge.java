// Timeline: plays its tracks at its own time, value (ms), which runs at speed (16.16) unless locked
public class Gauge extends Component {

    public int value;
    public boolean locked;
    public int speed = 65536;

    public Gauge() {
        super(16);
    }

    public void load(Component source) {
        super.load(source);
        locked = source.readBoolean();
        for (int n = source.readByte(); n > 0; n--) {
            ((java.util.Vector) slots[0]).addElement(source.readObject((byte) 74, true, false));
        }
    }

    public void apply(int time, int delta) {
        if (!locked) {
            value += (int) ((long) delta * speed >> 16);
            distribute(value, delta);
        }
    }
}
