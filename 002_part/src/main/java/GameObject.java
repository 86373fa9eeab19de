// A screen run by code: loads its sheet, sets itself up, lays itself out, runs, then is released
public abstract class GameObject extends BaseScreen {

    public byte id;
    /**
     * Phases 0 to 2 each run on one handleEvent call and lead to 3; phase 6 releases and moves to
     * 7, and phases 3 and 7 do nothing further.
     */
    public int loadPhase;
    public Object sheet;
    public boolean closing;
    public Gauge ticker;
    public int fadeTime;

    public GameObject(byte id, int capacity) {
        this.id = id;
        // The cast needs the ticker's first slot to hold a Vector, and capacity only pre-sizes it.
        ticker = new Gauge();
        ((java.util.Vector) ticker.slots[0]).ensureCapacity(capacity);
    }

    public void handleEvent(int now, int delta) {
        switch (loadPhase) {
            case 0:
                sheet = GameUtil.pick(id, true, GameUtil.context.game);
                // The view comes from the sheet just picked, so setup and layout in later phases
                // rely on this step.
                view = (Widget) GameUtil.select(0, (ResourceNode) sheet);
                loadPhase = 1;
                break;
            case 1:
                setup();
                loadPhase = 2;
                break;
            case 2:
                buildLayout();
                loadPhase = 3;
                break;
            case 6:
                release();
                loadPhase = 7;
                GameUtil.showScreen(GameUtil.currentScreen());
                break;
        }
    }

    /**
     * Only presses are handled, and keys 12 and 20 lead to the same action.
     */
    public boolean handleKey(int key, boolean released) {
        if (released) {
            return false;
        }
        switch (key) {
            case 26:
                return handleAction(24);
            case 27:
                GameUtil.setState(1, GameUtil.context.game);
                return true;
            case 12:
            case 20:
                return handleAction(2);
        }
        return false;
    }

    public boolean handleAction(int action) {
        // Action 40 starts release from any earlier phase, so phase 2 jumps straight to 6 and
        // skips layout, while a repeat at 6 or 7 is refused.
        if (action == 40 && loadPhase < 6) {
            loadPhase = 6;
            return true;
        }
        // Action 24 is accepted only once layout has finished at phase 3.
        if (action == 24 && loadPhase == 3) {
            GameUtil.setState(24, GameUtil.context.game);
            return true;
        }
        return false;
    }

    public void setup() {
        GameUtil.setParent(GameUtil.context.game, view);
        GameUtil.startCounter(ticker);
    }

    public void buildLayout() {
        view.invalidate();
    }

    public void release() {
        // Records the result, then undoes setup by detaching the ticker and unparenting the view.
        GameUtil.recordResult(GameUtil.context.game.game, GameUtil.context.game);
        GameUtil.detach(ticker, GameUtil.context.game.rootGauge);
        GameUtil.setParent(null, view);
    }
}
