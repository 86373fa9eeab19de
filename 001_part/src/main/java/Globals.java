/**
 * Static shared state and helpers. The game component's slots hold the app and lazily created
 * lists, a static block creates the scratch buffer and lock, and the rest offers short-array
 * builders, digit formatting, zero-ended byte copying, CRC-32, byte classification and access to
 * the app property table. findIndex and writeSamples work on the sized-array layout built by
 * Utils.newSizedArray: a 7-short header, then data[0] sorted keys from index 7, then packed sample
 * values.
 */
public final class Globals {
  public static boolean initialized;
  public static Component game;
  public static Component current;
  public static Component paintContext;
  public static Tetris midlet;
  public static boolean seeded = true;
  /**
   * Each entry gives the next value in a chain for isReachable, and -1 ends a chain.
   */
  public static byte[] transitionTable = new byte[] { 33, -1, -1, 62, -1, 42, 76, -1, -1, -1, -1, -1, 22, 5, 22, 23, 74, 22, 21, 62, -1, 22, 28, -1, 57, -1, -1, -1, 74, -1, -1, -1, 76, -1, -1, 39, -1, -1, 67, 28, -1, -1, -1, -1, -1, 74, 74, -1, -1, 71, -1, -1, 16, -1, -1, -1, -1, 39, -1, -1, -1, -1, 76, 76, 71, -1, -1, 22, -1, -1, -1, -1, 76, -1, -1, -1, 14, 76 };
  public static Tetris app;
  public static GameCanvas handler;
  public static Object lock;
  public static int[] scratch;

  static {
    scratch = new int[8];

    lock = new Object();
    initialized = true;
  }

  public static short[] newShort4(short x, short y, short width,
      short height) {
    short[] s = new short[4];
    s[0] = x;
    s[1] = y;
    s[2] = width;
    s[3] = height;
    return s;
  }

  public static short[] copyShort2(short[] pair) {
    short[] s = new short[2];
    s[0] = pair[0];
    s[1] = pair[1];
    return s;
  }

  /**
   * Mode 0 gives 0, mode 1 half the difference by arithmetic shift (10 and 4 give 3, while -3
   * halves to -2), and any other mode the full difference.
   */
  public static short computeDelta(byte param, short currentValue,
      short previousValue) {
    short delta;
    delta = param == 0 ? 0 : (short)(currentValue - previousValue);
    if (param == 1) {
      delta >>= 1;
    }
    return delta;
  }

  /**
   * Walks the table chain from value and is true if goal turns up before -1; a value equal to goal
   * is true without reading the table.
   */
  public static boolean isReachable(byte value, byte goal) {
    byte newValue;
    boolean result = false;
    do {
      if (value == goal) {
        result = true;
      } else if (value == -1) {
        result = false;
      } else {
        newValue = transitionTable[value & 255];
        value = newValue;
        continue;
      }
      break;
    } while (true);
    return result;
  }

  public static short[] newShort2(short first, short second) {
    short[] s = new short[2];
    s[0] = first;
    s[1] = second;
    return s;
  }

  public static ByteString toByteString(String text) {
    ByteString result;
    byte[] bytes;
    // getBytes uses the platform default encoding, and setBytes stops at any zero byte it meets.
    bytes = text.getBytes();
    result = new ByteString();
    result.setBytes(bytes, 0, bytes.length);
    return result;
  }

  /**
   * Returns the index of the last key not above value, checking the cached index in data[6] and
   * its successor before a binary search, and stores the answer as the new cache. Keys 0, 10, 20
   * and value 15: the search probes index 1, moves right to 2, then settles on 1.
   */
  public static int findIndex(int value, short[] data) {
    int cachedIndex = data[6];
    int cachedValue;
    // try the cached index and its successor before the binary search
    if (cachedIndex != -1) {
      cachedValue = data[7 + cachedIndex];
      // Past the last key the successor wraps to 0, which is read as having no upper bound.
      int nextIndex = cachedIndex < data[0] - 1 ? cachedIndex + 1 : 0;
      if (cachedValue <= value && (nextIndex == 0 || data[7 + nextIndex] > value)) {
        return cachedIndex;
      }
      // Trying the successor makes a lookup that moves one entry forward hit without searching.
      cachedValue = nextIndex;
      nextIndex = cachedValue < data[0] - 1 ? cachedValue + 1 : 0;
      if (data[7 + cachedValue] <= value && (nextIndex == 0 || data[7 + nextIndex] > value)) {
        data[6] = (short) cachedValue;
        return cachedValue;
      }
    }
    int startIndex = data[0] >> 1;
    int low = 0;
    int high = data[0] - 1;
    while (high != low) {
      cachedValue = data[startIndex + 7];
      if (cachedValue < value) {
        low = startIndex;
        int range = high - startIndex >> 1;
        // Stepping at least 1 keeps the loop moving when high and low are adjacent.
        startIndex += range > 0 ? range : 1;
      } else if (cachedValue > value) {
        high = startIndex - 1;
        startIndex = high - (high - low >> 1);
      } else {
        data[6] = (short) startIndex;
        return startIndex;
      }
    }
    if (low == 0 && data[7] > value) {
      data[6] = -1;
      // A value below the first key clears the cache and retries once with data[5] as the key; the
      // inequality test stops it from retrying on the same key.
      return data[5] != 0 && data[5] != value ? findIndex(data[5], data) : -1;
    }
    data[6] = (short) low;
    return low;
  }

  /**
   * Stores value as key index, then writes data[1] channel values into that entry's sample slots,
   * packed two per short for 1-byte values. outputBuffer is shifted in place first, so the
   * caller's values change.
   */
  public static void writeSamples(int index, short value, int[] outputBuffer, short[] data) {
    short bytesPerSample, channelsPerSample;
    int samplesOfset, samplesBaseIndex;

    data[7 + index] = value;
    int shiftNegVal = -data[3];
    for (bytesPerSample = 0; bytesPerSample < data[1]; bytesPerSample++) {
      outputBuffer[bytesPerSample] = outputBuffer[bytesPerSample] >> shiftNegVal;
    }
    samplesOfset = 7 + data[0];
    bytesPerSample = data[2];
    // The offset is in bytes; for 2- and 4-byte values it is halved into a short index and moved
    // past header and keys.
    samplesBaseIndex = index * (bytesPerSample * data[1]);
    if (bytesPerSample > 1) {
      samplesBaseIndex = (samplesBaseIndex >> 1) + samplesOfset;
    }
    for (int i = 0; i < data[1]; i++, samplesBaseIndex++) {
      int sampleValue = outputBuffer[i];
      if (bytesPerSample == 4) {
        // A 4-byte value takes two shorts, high half first.
        data[samplesBaseIndex++] = (short) (sampleValue >> 16);
        data[samplesBaseIndex] = (short) sampleValue;
      } else if (bytesPerSample == 2) {
        data[samplesBaseIndex] = (short) sampleValue;
      } else {
        int i2 = samplesOfset + (samplesBaseIndex >> 1);
        int shiftAmount = (samplesBaseIndex & 1) << 3;

        int sampleMask = 255 << shiftAmount;
        // The mask keeps the neighbouring byte: an even offset keeps the low byte and writes the
        // high one, an odd offset the reverse, matching Loader.readSamples.
        data[i2] = (short) (data[i2] & sampleMask | (sampleValue & 255) << ((~samplesBaseIndex & 1) << 3));
      }
    }
  }

  /**
   * Each byte is stored unsigned, 0 to 255.
   */
  public static void readShorts3(Component input, short[] out) {
    out[0] = (short) (input.readByte() & 255);
    out[1] = (short) (input.readByte() & 255);
    out[2] = (short) (input.readByte() & 255);
  }

  /**
   * Zero and the bytes 32, 29, -83 and 9 give 14; 13 and 10 give 30; 31 gives 32; '0' to '9' give
   * 1156; ASCII letters and bytes 192 to 255 give 644; everything else keeps 2180.
   */
  public static int charType(byte c) {
    int result, unsignedByte;
    unsignedByte = c & 255;
    result = 2180;
    if (c == 0) {
      result = 14;
    } else {
      if (c != 32 && c != 29 && c != -83 && c != 9) {
        if (c != 13 && c != 10 && c != 13) {
          if (c == 31) {
            result = 32;
          } else if (c == 13) {
            result = 30;
          } else if (unsignedByte <= 47) {
          } else if (unsignedByte <= 57) {
            result = 1156;
          } else if (unsignedByte <= 64) {
          } else if (unsignedByte <= 90) {
            result = 644;
          } else if (unsignedByte <= 96) {
          } else if (unsignedByte <= 122) {
            result = 644;
          } else if (unsignedByte <= 191) {
          } else if (unsignedByte <= 255) {
            result = 644;
          }
        } else {
          result = 30;
        }
        return result;
      }
      result = 14;
    }
    return result;
  }

  /**
   * Entries take three ints each, and capacity never shrinks: 30 ints with slotIndex 8 needs 24,
   * so 30 stays and is recorded in params[1].
   */
  public static void resizeIntBuffer(Component node, int slotIndex) {
    int[] slotData = (int[]) node.slots[0];
    int currentSlotSize = slotData == null ? 0 : slotData.length;
    int newSlotsNeeded = slotIndex * 3;
    slotIndex = currentSlotSize > newSlotsNeeded ? currentSlotSize : newSlotsNeeded;
    node.setCapacity(slotIndex);
    node.params[1] = slotIndex;
  }

  /**
   * Reflected CRC-32 with polynomial 0xEDB88320, rebuilding the 256-entry table on each call;
   * "123456789" gives 0xCBF43926.
   */
  public static long crc32(byte[] data, int ofset, int len) {
    long[] crcTable = new long[256];
    long crc = 4294967295L;

    for (int i = 0; i < 256; i++) {
      long c = i;
      for (int j = 0; j < 8; j++) {
        if ((c & 1) != 0) {
          c = 0xEDB88320L ^ (c >> 1);
        } else {
          c >>= 1;
        }
      }
      crcTable[i] = c;
    }
    for (int i = ofset; i < len + ofset; i++) {
      // Only the low 8 bits are kept, so sign extension of a negative byte has no effect.
      int i1 = (int) (crc ^ data[i]) & 0xFF;
      crc = (crcTable[i1] ^ (crc >> 8));
    }
    return crc ^ 0xFFFFFFFFL;
  }

  public static Component getSpareFive() {
    Component comp;
    comp = (Component) game.slots[5];
    if (comp == null) {
      comp = new Component(40);
      game.slots[5] = comp;
    }
    return comp;
  }

  public static ByteString getAppProperty(ByteString property) {
    ByteString result;
    String key, value;
    key = Globals.bytesToString(property, 0, Utils.nullTermLength(property.bytes));
    value = "NULL";
    try {
      // A missing property or an absent app in slot 0 both yield the text "NULL".
      value = ((Tetris) game.slots[0]).getAppProperty(key);
    } catch (NullPointerException npe) {
    }
    if (value == null) {
      value = "NULL";
    }
    result = Globals.toByteString(value);
    return result;
  }

  /**
   * Field 0 of entry index sits at index * 3; Utils.setNodeValue writes field 1.
   */
  public static void setField0(Component node, int index, int value) {
    ((int[]) node.slots[0])[index * 3 + 0] = value;
  }

  public static int getField0(Component node, int index) {
    return ((int[]) node.slots[0])[index * 3 + 0];
  }

  public static String bytesToString(ByteString bs, int startIndex, int len) {
    char[] c = new char[len];
    for (int i = 0; i < len; i++) {
      // Each byte maps to the char 0 to 255 with the same value.
      c[i] = (char) (bs.bytes[startIndex++] & 0xff);
    }
    return new String(c);
  }

  /**
   * Fills buffer from the end: a zero at 15, digits backwards, then '-' if negative, and returns
   * where the text starts.
   */
  public static int formatInt(byte[] buffer, int value) {
    int paramOfset = 0;
    if (value < 0) {
      paramOfset = 1;
      value = -value;
    }
    int digitStart = 15;
    buffer[digitStart] = 0;
    while (true) {
      digitStart--;
      buffer[digitStart] = (byte) (48 + value % 10);
      value /= 10;
      if (value == 0) {
        break;
      }
    }
    if (paramOfset != 0) {
      digitStart--;
      buffer[digitStart] = 45; // -
    }
    return digitStart;
  }

  /**
   * Copies at most length bytes and stops right after copying a zero.
   */
  public static void copyBytesUntilZero(byte[] dst, byte[] src, int dstIndex, int srcIndex, int length) {
    int i = 0;
    while (i < length) {
      dst[dstIndex + i] = src[srcIndex + i];
      if (src[srcIndex + i] == 0) {
        return;
      }
      i += 1;
    }
  }
}
