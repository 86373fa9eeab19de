// Widget holding a chain of child widgets: firstChild, each linked to the next by parentWidget, up to lastChild
public class Container extends Widget {

    public static boolean settings;

    public Widget firstChild;
    public Widget lastChild;
    public boolean autoLayout;

    public Container(int type) {
        super(type);
    }

    public void load(Component source) {
        super.load(source);
        for (int n = source.readByte(); n > 0; n--) {
            GameUtil.setParent(this, (Widget) source.readObject((byte) 28, true, false));
        }
    }

    public void paint(Component g) {
        g.offsetX += x;
        g.offsetY += y;
        for (Widget child = firstChild; child != null; child = child.parentWidget) {
            if (child.visible) {
                child.paint(g);
            }
        }
        g.offsetX -= x;
        g.offsetY -= y;
    }

    public void apply(int time, int delta) {
        for (Widget child = firstChild; child != null; child = child.parentWidget) {
            child.apply(time, delta);
        }
    }
}
