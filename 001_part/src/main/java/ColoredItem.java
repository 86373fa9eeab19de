/*
 * A widget that fills its rectangle with a stored RGB colour read as three unsigned bytes. Under
 * id 8, syncState saves the colour into a Behavior's stats 4 to 6, or restores it from stats 0 to
 * 2, adding 4 to 6 when the behavior is inactive.
 */
import javax.microedition.lcdui.Graphics;

public final class ColoredItem extends Widget {
  public short[] color;

  public ColoredItem() {
    super(28);
    color = new short[3];
  }

  public final void readState(Component input) {
    super.readState(input);
    Globals.readShorts3(input, color);
  }

  public final void paint(Component g) {
    short x;
    short y;
    short width;
    short height;
    x = this.x;
    y = this.y;
    width = this.width;
    height = this.height;
    ((Graphics) g.slots[7]).setColor(color[0], color[1], color[2]);
    ((Graphics) g.slots[7]).fillRect(x + g.offsetX, y + g.offsetY, width, height);
  }

  public final void syncState(int id, boolean restore, Behavior behavior) {
    switch (id) {
      case 8:
        if (restore) {
          int[] stats = behavior.stats;
          short[] rgb = new short[3];

          // Nonzero state means inactive; the byte cast and mask wrap each sum into 0 to 255, so
          // 200 + 100 gives 44.
          if (behavior.state != 0) {
            rgb[0] = (short) ((byte) (stats[0] + stats[4]) & 0xff);
            rgb[1] = (short) ((byte) (stats[1] + stats[5]) & 0xff);
            rgb[2] = (short) ((byte) (stats[2] + stats[6]) & 0xff);
          } else {
            rgb[0] = (short) ((byte) (stats[0]) & 0xff);
            rgb[1] = (short) ((byte) (stats[1]) & 0xff);
            rgb[2] = (short) ((byte) (stats[2]) & 0xff);
          }

          setColor(rgb);
        } else {
          // Save direction: the current colour becomes the offset in stats 4 to 6.
          short[] colors = color;
          int[] stats = behavior.stats;
          stats[4] = colors[0];
          stats[5] = colors[1];
          stats[6] = colors[2];
        }
        break;
      default:
        super.syncState(id, restore, behavior);
    }
  }

  public final void setColor(short[] rgb) {
    short[] current = this.color;
    boolean same = current[0] == rgb[0] && current[1] == rgb[1] && current[2] == rgb[2];
    // invalidate runs only when some channel differs, so an equal colour causes no repaint.
    if (!same) {
      current[0] = rgb[0];
      current[1] = rgb[1];
      current[2] = rgb[2];
      invalidate();
    }
  }

}
