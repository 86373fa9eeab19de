// A screen of choices read from the resources: its view, its items, the marker on the chosen one,
// and the state that each item leads to
public final class Menu extends BaseScreen {

    public Widget marker;
    public Widget[] items;
    public int[] actions;
    public int back;
    public int choice;

    public void load(Component source) {
        super.load(source);
        view = (Widget) source.readObject((byte) 22, true, false);
        marker = (Widget) source.readObject((byte) 28, false, false);
        back = source.readInt();
        items = new Widget[source.readByte()];
        actions = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            items[i] = (Widget) source.readObject((byte) 28, true, false);
            actions[i] = source.readInt();
        }
        choose(0);
    }

    public void choose(int index) {
        if (items.length > 0) {
            choice = (index + items.length) % items.length;
            if (marker != null) {
                GameUtil.moveTo(marker.x, items[choice].y, marker);
            }
        }
    }

    public boolean handleKey(int key, boolean released) {
        if (released) {
            return false;
        }
        switch (key) {
            case 1:
            case 9:
                choose(choice - 1);
                return true;
            case 2:
            case 15:
                choose(choice + 1);
                return true;
            case 12:
            case 20:
            case 26:
                return items.length > 0 && handleAction(actions[choice]);
            case 27:
                return handleAction(back);
        }
        return false;
    }

    public boolean handleAction(int action) {
        GameUtil.setState(action, GameUtil.context.game);
        return true;
    }
}
