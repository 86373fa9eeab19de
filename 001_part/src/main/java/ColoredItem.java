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

  public final void syncState(int param1, boolean param2, Behavior param3) {
    switch (param1) {
      case 8:
        if (param2) {
          int[] stats = param3.stats;
          short[] rgb = new short[3];

          if (param3.state != 0) {
            rgb[0] = (short) ((byte) (stats[0] + stats[4]) & 0xff);
            rgb[1] = (short) ((byte) (stats[1] + stats[5]) & 0xff);
            rgb[2] = (short) ((byte) (stats[2] + stats[6]) & 0xff);
          } else {
            rgb[0] = (short) ((byte) (stats[0]) & 0xff);
            rgb[1] = (short) ((byte) (stats[1]) & 0xff);
            rgb[2] = (short) ((byte) (stats[2]) & 0xff);
          }

          setColor2(rgb);
        } else {
          short[] colors = color;
          int[] stats = param3.stats;
          stats[4] = colors[0];
          stats[5] = colors[1];
          stats[6] = colors[2];
        }
        break;
      default:
        super.syncState(param1, param2, param3);
    }
  }

  public final void setColor2(short[] param0) {
    short[] c2 = this.color;
    boolean cEq = c2[0] == param0[0] && c2[1] == param0[1] && c2[2] == param0[2];
    if (!cEq) {
      c2[0] = param0[0];
      c2[1] = param0[1];
      c2[2] = param0[2];
      invalidate();
    }
  }

}
