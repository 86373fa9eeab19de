// A screen of the game: shows its view in the manager and takes the ticks and keys while current
public abstract class BaseScreen extends Component {

    public boolean shown;
    public Widget view;

    /**
     * Every tick goes to handleEvent, so subclasses override that instead of apply.
     */
    public void apply(int time, int delta) {
        handleEvent(time, delta);
    }

    public void handleEvent(int now, int delta) {
    }

    public boolean handleKey(int key, boolean released) {
        return false;
    }

    public boolean handleAction(int action) {
        return false;
    }

    // The screen shows again after the display was hidden
    public void relayout() {
    }
}
