/**
 * Picks one eight-short entry from the owner's short table in slots[1] and sets this component's
 * range from that entry's last two shorts, unless start or end overrides replace them. The table's
 * entry count wraps the index: a 24-short table holds 3 entries, so entry 5 selects entry 2 and
 * reads shorts 22 and 23. load reads the owner and the index, then reselects. syncState id 7
 * restores the index from stats[0], plus stats[4] when state is nonzero, or saves it to stats[4].
 */
public final class IndexedSelector
		extends Component {

	public IndexedSelector() {
		super(39);
	}


	public final void selectEntry(int entry) {
		Component current = this.owner;
		if (current != null) {
			this.index = entry %= ((short[]) current.slots[1]).length >> 3;
			short start = ((short[]) current.slots[1])[this.index << 3 | 6];
			short end = ((short[]) current.slots[1])[this.index << 3 | 7];
			if (this.startOverride != 0) {
				start = this.startValue;
			}

			if (this.endOverride != 0) {
				end = this.endValue;
			}

			this.setRange(start, end);
		}
	}


	public final void load(Component source) {
		// Reuses null slots in the child Vector in slots[0], keeping each child paired with its
		// (start, span) entry in ranges. A load or the sized constructor must size both first.
		// distribute clips a position window to each child's range.
		this.slots[2] = null;
		super.load(source);
		this.owner = (Component) source.readObject((byte) 37, true, false);
		this.index = source.readInt();
		this.selectEntry(this.index);
	}


	public final void propagate(Component target) {
		if (this.owner != null) {
			this.owner.propagateRange(this.index, target, this.minBound, this.maxBound, this.startValue, this.endValue, this.startOverride != 0, this.endOverride != 0);
		}
	}


	public final void syncState(int id, boolean restore, Behavior behavior) {
		if (id == 7) {
			int[] buffer;
			int i;
			if (restore) {
				buffer = this.values;

				for (i = 0; i < 1; ++i) {
					buffer[i] = behavior.stats[i];
					if (behavior.state != 0) {
						buffer[i] += behavior.stats[4 + i];
					}
				}

				this.selectEntry(buffer[0]);
			} else {
				buffer = new int[1];
				buffer[0] = this.index;

				for (i = 0; i < 1; ++i) {
					behavior.stats[4 + i] = buffer[i];
				}
			}
		} else {
			super.syncState(id, restore, behavior);
		}

	}


	public Component owner;
	public int[] values = new int[1];
	public int index;
}
