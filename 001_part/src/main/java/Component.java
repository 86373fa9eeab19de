import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Engine node: the element of the tree, the timeline, the paint context, the font and the load stream
public class Component {
  public byte type;
  public Object[] slots;
  public int[] params;
  public int[] counts;
  public byte[] codes;
  public short x, y, width, height;
  public short offsetX, offsetY;
  public short extent;
  public short clip;
  public boolean visible;
  public int startOverride, endOverride;
  public short startValue, endValue;
  public short minBound, maxBound;
  public byte[] data;
  public int position;

  public Component() {
    this(-1);
  }

  public Component(int type) {
    this.type = (byte) type;
    slots = new Object[8];
    params = new int[2];
    counts = new int[3];
    codes = new byte[8];
    visible = true;
    // Only types for which Globals.isReachable(type, 16) holds get a child Vector in slots[0].
    // Others leave it null: distribute copes with that, but hasChild and removeChild need the
    // Vector.
    if (Globals.isReachable(this.type, (byte) 16)) {
      slots[0] = new Vector();
    }
  }

  // Growing int buffer: initial capacity, then its limit
  public Component(int capacity, int limit, int type) {
    this(type);
    setCapacity(capacity);
    params[1] = limit;
  }

  /**
   * Keeps the first min(old length, capacity) ints, so shrinking from 8 to 4 drops the last four.
   * slots[0] must be null or an int[] here.
   */
  public final void setCapacity(int capacity) {
    int[] old = (int[]) slots[0];
    int[] data = new int[capacity];
    if (old != null) {
      System.arraycopy(old, 0, data, 0, old.length < capacity ? old.length : capacity);
    }
    slots[0] = data;
  }

  // Node

  public void paint(Component g) {
  }

  // Renders this node into the paint context, clipped to its current region
  public final void render(Component g) {
    // Reapplies the context's current region to its Graphics before painting, so a clip set by an
    // earlier paint does not carry into this one.
    g.clip(g.x, g.y, g.width, g.height);
    if (visible) {
      paint(g);
    }
  }

  public void load(Component source) {
    readState(source);
  }

  public void readState(Component input) {
    x = (short) input.readInt();
    y = (short) input.readInt();
    width = (short) input.readInt();
    height = (short) input.readInt();
    visible = input.readBoolean();
  }

  public void syncState(int id, boolean restore, Behavior behavior) {
  }

  public boolean isVisible() {
    return visible;
  }

  public void setActive(boolean active) {
    if (visible != active) {
      visible = active;
      onShow();
      invalidate();
    }
  }

  public void onShow() {
  }

  // A held node is passed over by its timeline
  public final void setFlag(boolean held) {
    codes[1] = (byte) (held ? 1 : 0);
  }

  // Marks the node's place on the screen for the next paint
  public void invalidate() {
    // Nothing is queued without a paint context, or for the paint context itself, which would
    // otherwise add its own full area.
    if (Globals.paintContext != null && Globals.paintContext != this) {
      short left = x, top = y;
      // Positions are relative to the owner, so owner offsets are summed up to the root: a widget
      // at (5, 5) in an owner at (10, 20) marks (15, 25).
      for (Widget o = this instanceof Widget ? ((Widget) this).owner : null; o != null; o = o.owner) {
        left += o.x;
        top += o.y;
      }
      Globals.paintContext.addRegion(left, top, width, height);
    }
  }

  public final void resize(short width, short height) {
    // The old area and the new one are both marked, so the part the node no longer covers is
    // repainted too.
    if (this.width != width || this.height != height) {
      invalidate();
      this.width = width;
      this.height = height;
      invalidate();
    }
  }

  public final void setBounds(short x, short y, short width, short height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  public final short[] getBounds() {
    return Globals.newShort4(x, y, width, height);
  }

  public final void setRange(short start, short end) {
    if (minBound != start || maxBound != end) {
      minBound = start;
      maxBound = end;
      invalidate();
    }
  }

  // Table of entries, eight shorts each: x, y, width, height, then two spare, then the range
  public final void propagateRange(int index, Component target, short min, short max, short start, short end,
      boolean startSet, boolean endSet) {
    short[] table = (short[]) slots[1];
    // Each entry is eight shorts, so entry 2 starts at short 16.
    int at = index << 3;
    target.setBounds(table[at], table[at + 1], table[at + 2], table[at + 3]);
    // A side that is not set falls back to the given min or max.
    target.setRange(startSet ? start : min, endSet ? end : max);
  }

  public final void setIndex(int index, boolean notify) {
    counts[1] = index;
    if (notify) {
      invalidate();
    }
  }

  // Chains: slots[4] links a node to the next one, slots[5] heads a chain, codes[0] marks focus

  public final Component getNext() {
    return (Component) slots[4];
  }

  public final void setNext(Object next) {
    slots[4] = next;
  }

  public final void setFocused(boolean focused) {
    codes[0] = (byte) (focused ? 1 : 0);
    invalidate();
  }

  public final void detach(Component node) {
    Component previous = null;
    // Only the first match is unlinked. A node not in the chain leaves the chain unchanged.
    for (Component c = (Component) slots[5]; c != null; c = c.getNext()) {
      if (c == node) {
        if (previous == null) {
          slots[5] = c.getNext();
        } else {
          previous.setNext(c.getNext());
        }
        return;
      }
      previous = c;
    }
  }

  // Links this node in front of a chain, keeping the event that moved it and its place (-2: front)
  public final void attachTo(Component chain, int event, int place) {
    // Linking a node to itself would make getNext loop forever, so the link is skipped then, but
    // event and place are still kept.
    if (chain != this) {
      setNext(chain);
    }
    params[0] = event;
    params[1] = place;
  }

  // Pools: slots[6] holds the items of a pool, or the pools of the pool head

  public final Component getPool(byte id) {
    return (Component) ((Object[]) slots[6])[id];
  }

  public final Object getItem(int index) {
    return ((Object[]) slots[6])[index];
  }

  // Timeline

  public void apply(int time, int delta) {
    distribute(time, delta);
  }

  public void distribute(int time, int delta) {
    Vector children = (Vector) slots[0];
    for (int i = 0; children != null && i < children.size(); i++) {
      Component child = (Component) children.elementAt(i);
      if (child != null && child.codes[1] == 0) {
        child.apply(time, delta);
      }
    }
  }

  public final boolean hasChild(Component child) {
    return ((Vector) slots[0]).indexOf(child) != -1;
  }

  public void removeChild(Component child) {
    ((Vector) slots[0]).removeElement(child);
  }

  public void onChildRemoved(Component child) {
    removeChild(child);
  }

  // Paint context: slots[7] holds the Graphics, slots[0] the areas and slots[2..5] the regions to repaint

  public final int[] getSize() {
    return new int[] { width, height };
  }

  public final void addRegion(short x, short y, short width, short height) {
    // First use allocates the five 16-entry arrays. In a paint context slots[0] becomes the int[]
    // of areas, replacing anything stored there.
    if (slots[2] == null) {
      slots[0] = new int[16];
      for (int i = 2; i <= 5; i++) {
        slots[i] = new short[16];
      }
    }
    int n = counts[2];
    // At 16 queued regions no more are kept; extent 0 then stands for the overflow, and the run
    // loop repaints whenever extent is 0.
    if (n == 16) {
      extent = 0;
      return;
    }
    ((short[]) slots[3])[n] = x;
    ((short[]) slots[4])[n] = y;
    ((short[]) slots[5])[n] = width;
    ((short[]) slots[2])[n] = height;
    ((int[]) slots[0])[n] = width * height;
    counts[2] = n + 1;
    extent = 1;
  }

  public final void clip(short x, short y, short width, short height) {
    setBounds(x, y, width, height);
    Graphics g = (Graphics) slots[7];
    if (g != null) {
      g.setClip(x, y, width, height);
    }
  }

  // Font: slots[6] holds the Font, params[0] its colour

  public int getChildWidth() {
    // The Font's line height.
    return ((Font) slots[6]).getHeight();
  }

  public byte getChildHeight() {
    return 0;
  }

  public int charWidth(byte c, boolean first, boolean last) {
    // Masking with 255 maps bytes 128-255 to chars 128-255 rather than to negative values.
    return ((Font) slots[6]).charWidth((char) (c & 255));
  }

  public final int measureText(ByteString text, int start, int length, boolean trim) {
    int total = 0;
    for (int i = start; i < start + length; i++) {
      // The last-character flag is passed only when trim is asked for.
      total += charWidth(text.bytes[i], i == start, trim && i == start + length - 1);
    }
    return total;
  }

  public final void drawLine(Component g, ByteString text, short x, short y, int start, int length) {
    Graphics gfx = (Graphics) g.slots[7];
    gfx.setFont((Font) slots[6]);
    gfx.setColor(params[0]);
    // The text is shifted by the context's offsets, which Container.paint accumulates for nested
    // widgets.
    gfx.drawString(Globals.bytesToString(text, start, length), x + g.offsetX, y + g.offsetY,
        Graphics.LEFT | Graphics.TOP);
  }

  // Load stream: data from position, slots[6] the objects read so far

  public final byte readByte() {
    return data[position++];
  }

  public final boolean readBoolean() {
    return readByte() != 0;
  }

  public final void readPad() {
    position++;
  }

  public final short getLength() {
    // Two unsigned bytes, big-endian: 0x01, 0x02 gives 258. Values from 0x8000 up come out
    // negative.
    return (short) ((readByte() & 255) << 8 | readByte() & 255);
  }

  public final int readInt() {
    // The low half is masked so its sign does not spread into the high half: 0x0001, 0xFFFF gives
    // 131071.
    return getLength() << 16 | getLength() & 65535;
  }

  public final short[] readShortArray(short count) {
    short[] values = new short[count];
    for (int i = 0; i < count; i++) {
      values[i] = getLength();
    }
    return values;
  }

  // A reference to an object of the given type: its index in the objects, -1 for none
  public final Object readObject(byte type, boolean required, boolean create) {
    // Only the index is used, not type, required or create. Any negative index gives null, and
    // other values index the object array in slots[6].
    short index = getLength();
    return index < 0 ? null : ((Object[]) slots[6])[index];
  }
}
