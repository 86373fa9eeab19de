/**
 * Behavior holds a target component and index, twelve stats ints, and state, timer and phase
 * bytes. State 0 means active, setActive clears the timer only when activity really changes, and
 * setTarget clears both timer and phase.
 */
public abstract class Behavior extends Component {
  public byte state;
  public int targetIndex;
  public Component target;
  public byte timer;
  public byte phase;
  public int[] stats;

  public abstract void apply(int first, int second);

  public final void setActive(boolean active) {
    boolean wasActive = state == 0;
    if (active != wasActive) {
      state = (byte)(active ? 0 : 1);
      timer = 0;
    }
  }

  public Behavior() {
    super(74);
    stats = new int[12];
  }

  public void readState(Component input) {
    target = (Component)input.readObject((byte)-1, true, false);
    targetIndex = input.readInt();
    setActive(input.readBoolean());
  }

  public final void setTarget(Component component, int index) {
    target = component;
    targetIndex = index;
    timer = 0;
    phase = 0;
  }
}
