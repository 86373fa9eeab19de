import javax.microedition.lcdui.Graphics;

// Widget holding a chain of child widgets: firstChild, each linked to the next by nextSibling, up to lastChild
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
        // A count byte and then that many object references. A count byte of 128 or more reads as
        // negative and loads no children.
        for (int n = source.readByte(); n > 0; n--) {
            GameUtil.setParent(this, (Widget) source.readObject((byte) 28, true, false));
        }
    }

    // The children show within the container; the first stands in front, so the chain is painted from its end
    public void paint(Component g) {
        Graphics gfx = (Graphics) g.slots[7];
        // The outer clip is saved and put back, so widgets painted after this one are not cut to
        // this container.
        int clipX = gfx.getClipX(), clipY = gfx.getClipY(), clipWidth = gfx.getClipWidth(), clipHeight = gfx.getClipHeight();
        // Children are placed relative to the container, so its position is added for their paint
        // and taken off again afterwards.
        g.offsetX += x;
        g.offsetY += y;
        gfx.clipRect(g.offsetX, g.offsetY, width, height);
        paintFrom(firstChild, g);
        g.offsetX -= x;
        g.offsetY -= y;
        gfx.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private void paintFrom(Widget child, Component g) {
        if (child != null) {
            // The rest of the chain is painted before this child, so the first child ends up on
            // top. The recursion is as deep as the chain is long.
            paintFrom(child.nextSibling, g);
            if (child.visible) {
                child.paint(g);
            }
        }
    }
}
