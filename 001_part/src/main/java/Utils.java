/*
 * Helpers built on Globals.game: the pool head in slot 1, a spare list in slot 4, a linear
 * congruential random generator whose seed sits in game.params[0], record store saving and
 * loading, node relinking and focus moves, sized-array creation and index clamping, and rectangle
 * overlap.
 */
import javax.microedition.rms.RecordStore;

public final class Utils {

  public static Component getPoolHead() {
    return (Component) Globals.game.slots[1];
  }

  /**
   * The array must hold a zero byte, or the scan runs past its end.
   */
  public static int nullTermLength(byte[] bytes) {
    int i = 0;
    while (bytes[i] != 0) {
      i++;
    }
    return i;
  }

  /**
   * Equal bounds return min without advancing the seed. Otherwise bits 16 to 30 of the new seed, 0
   * to 32767, are reduced modulo the inclusive range, so 1 to 6 takes modulo 6.
   */
  public static short nextRandom(short min, short max) {
    Component game;
    short result;
    game = Globals.game;
    result = min;
    if (max != min) {
      int seed = (game.params[0] * 214013) + 2531011;
      game.params[0] = seed;
      result = (short) (min + ((seed >> 16) & 32767) % (max - min + 1));
    }
    return result;
  }

  public static void relinkNode(byte mode, Component node, int targetIndex) {
    Component pool;
    pool = Utils.getPoolHead();
    // Index -2 first pushes node onto the list headed in pool slot 5, chaining through node slot
    // 4.
    if (targetIndex == -2) {
      node.slots[4] = (Component) pool.slots[5];
      pool.slots[5] = node;
    }
    pool.codes[4] = mode;
    Utils.getPoolHead().detach(pool);
    node.attachTo((Component) pool.slots[5], -117, targetIndex);
  }

  public static byte[] readWriteRecord(
      ByteString name, byte[] data, int length, boolean write) {
    String recordName;
    RecordStore recordStore;
    recordName = Globals.bytesToString(name, 0, Utils.nullTermLength(name.bytes));
    recordStore = null;
    if (write) {
      try {
        // Deleting the store first leaves just the one new record.
        RecordStore.deleteRecordStore(recordName);
      } catch (Exception e) {
        // swallow exception
      }
    }
    try {
      recordStore = RecordStore.openRecordStore(recordName, write);
      if (write) {
        // A length of -1 means the whole array.
        if (length == -1) {
          length = data.length;
        }
        recordStore.addRecord(data, 0, length);
      } else {
        // Reads the record whose id is one below the next id to be assigned.
        data = recordStore.getRecord(recordStore.getNextRecordID() - 1);
      }
    } catch (Exception e) {
      if (write) {
        // A failed write returns null, while a failed read returns data as passed in.
        data = null;
      }
    }
    try {
      if (recordStore != null) {
        recordStore.closeRecordStore();
      }
    } catch (Exception ex) {
    }
    return data;
  }

  public static Component getSpareList() {
    Component result;
    result = (Component) Globals.game.slots[4];
    if (result == null) {
      result = new Component(2);
      Globals.game.slots[4] = result;
    }
    return result;
  }

  /**
   * Recursion ends when node and target meet. Each call advances node, unfocusing it, when
   * direction is at most 0, and advances target when direction is at least 0, moving direction one
   * step toward zero; saved targets are refocused as the calls unwind.
   */
  public static void moveNode(Component node, Component target, int direction) {
    if (node == target) {
      return;
    }
    int nextDirection = direction;
    if (direction <= 0) {
      node.setFocused(false);
      node = node.getNext();
      nextDirection = direction + 1;
      if (node == target) {
        target.setFocused(true);
      }
    }
    Component saved = null;
    if (direction >= 0) {
      saved = target;
      target = target.getNext();
      nextDirection--;
    }
    moveNode(node, target, nextDirection);
    if (saved != null) {
      saved.setFocused(true);
    }
  }

  public static void setNodeValue(Component node, int index, int value) {
    ((int[]) node.slots[0])[index * 3 + 1] = value;
  }

  /**
   * Header: capacity, channels, bytes per value, shift used by writeSamples, 1, the data[5] wrap
   * flag and key, and -1 for no cached index. Capacity 4 with 1-byte single-channel values gives 7
   * + 4 + 2 = 13 shorts.
   */
  public static short[] newSizedArray(short capacity, byte bytesPerValue, byte flags, byte numChannels) {
    short[] data;

    data = new short[7 + capacity +
        ((capacity * bytesPerValue * numChannels + 1) >> 1)];

    data[0] = capacity;
    data[1] = numChannels;
    data[2] = bytesPerValue;
    data[3] = flags;
    data[4] = 1;
    data[5] = 0;
    data[6] = -1;

    return data;
  }

  /**
   * With data[5] nonzero an index one step out wraps to the other end, and with capacity 4, 9
   * still becomes 0; otherwise it clamps to 0 or capacity - 1.
   */
  public static int clampIndex(int index, short[] data) {
    int capacity = data[0];
    if (index < 0) {
      index = data[5] != 0 ? capacity - 1 : 0;
    } else if (index >= capacity) {
      index = data[5] != 0 ? 0 : capacity - 1;
    }
    return index;
  }

  public static boolean rectsOverlap(short ax, short ay, short aw, short ah, short bx, short by, short bw, short bh) {
    // Touching edges do not count, so a rectangle ending at x 10 and one starting at x 10 do not
    // overlap.
    if (bx + bw <= ax || by + bh <= ay || ax + aw <= bx || ay + ah <= by) {
      return false;
    }
    return true;
  }
}
