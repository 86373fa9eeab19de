import java.util.Vector;

public final class RangeMux
		extends Component {

	public final void removeChild(Component child) {
		Vector children = (Vector) this.slots[0];
		Component current;
		for (int i = 0; i < children.size(); ++i) {
			current = (Component) children.elementAt(i);
			if (current == child) {
				children.setElementAt(null, i);
			}
		}
	}


	public final void onChildRemoved(Component child) {
	}


	public RangeMux() {
		super(16);
	}


	public RangeMux(int capacity) {
		super(16);
		this.ranges = new short[capacity * 2];
		((Vector) this.slots[0]).setSize(capacity);
	}


	public final void reset() {
	}


	public final void distribute(int position, int length) {
		// With no ranges loaded, the window goes unchanged to the superclass.
		if (this.ranges.length == 0) {
			super.distribute(position, length);
		} else {
			for (int slot = 0; slot < ((Vector) this.slots[0]).size(); ++slot) {
				Component child = (Component)((Vector) this.slots[0]).elementAt(slot);
				if (child != null) {
					short start = this.ranges[slot * 2];
					short span = this.ranges[slot * 2 + 1];
					// a span of Short.MAX_VALUE marks an open-ended range
					short end = (short)(span == Short.MAX_VALUE ? 32767 : start + span);
					int from = position - length;
					int to = position;
					// Passes only when the window [position - length, position] overlaps [start,
					// end]. Example: start 10, span 20 gives end 30, and position 40 with length
					// 20 gives from 20, which overlaps.
					if (position >= start && (from <= end || end == Short.MAX_VALUE) || from >= start && (position <= end || end == Short.MAX_VALUE)) {
						if (start > from) {
							from = start;
						}

						if (end != Short.MAX_VALUE && end < position) {
							to = end;
						}

						// The first argument is the clipped window end relative to start, and the
						// second is the clipped length. In the example above, to is clipped to 30,
						// so the call is apply(20, 10).
						child.apply(to - start, to - from);
					}
				}
			}
		}
	}


	public final void addChild(Component child, int start, int span) {
		Vector children = (Vector) this.slots[0];

		int slot;
		// Stops at the first empty slot, so a free slot must exist.
		for (slot = 0; slot < children.size() && (Component) children.elementAt(slot) != null; ++slot) {
		}

		children.setElementAt(child, slot);
		this.ranges[slot * 2] = (short) start;
		this.ranges[slot * 2 + 1] = (short) span;
	}


	public final void load(Component source) {
		super.load(source);
		short count = source.getLength();
		this.ranges = source.readShortArray(count);
		((Vector) this.slots[0]).setSize(count / 2);
	}


	public short[] ranges = null;
}
