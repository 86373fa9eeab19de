/**
 * Static helpers around game state and sized arrays: the lazily created selection list in game
 * slot 2, one-character strings, reading packed sample values, unlinking pool children, rectangle
 * copy and emptiness, fixed file names and ASCII upper-casing.
 */
public final class Loader {
  
  public static Component getSelectionList() {
    Component game = Globals.game;
    Component list = (Component)game.slots[2];
    if (list == null) {
      list = new Component(37);
      game.slots[2] = list;
    }
    return list;
  }

  public static ByteString newFileString(byte c) {
    byte[] bytes = new byte[2];
    bytes[0] = c;
    bytes[1] = 0;
    ByteString result = new ByteString(bytes);
    return result;
  }

  /**
   * Reads the data[1] channel values of one entry, after clamping or wrapping startIndex, into
   * outputBuffer from outputOfset. Layout mirrors Globals.writeSamples.
   */
  public static void readSamples(int startIndex, int[] outputBuffer, int outputOfset, short[] data) {
    short numSamples, bytesPerSample, channelsPerSample;
    int samplesOfset, samplesBaseIndex;
    numSamples = data[0];
    bytesPerSample = data[2];
    channelsPerSample = data[1];
    samplesOfset = 7 + numSamples;
    samplesBaseIndex = Utils.clampIndex(startIndex, data) * (bytesPerSample * channelsPerSample);
    if (bytesPerSample > 1) {
      samplesBaseIndex = (samplesBaseIndex >> 1) + samplesOfset;
    }
    for (int i = 0; i < channelsPerSample; i++, samplesBaseIndex++) {
      int sampleValue;
      if (bytesPerSample == 4) {
        // The low short is masked so its sign does not spill into the high half.
        sampleValue = (data[samplesBaseIndex++] << 16 | (data[samplesBaseIndex] & 65535));
      } else if (bytesPerSample == 2) {
        sampleValue = data[samplesBaseIndex];
      } else {
        int shiftAmount = ((~samplesBaseIndex) & 1) << 3;
        sampleValue = data[samplesOfset + (samplesBaseIndex >> 1)] >> shiftAmount;
        // The byte cast sign-extends: 0x1280 at an even offset gives 0x12, at an odd offset 0x80
        // becomes -128.
        sampleValue = (byte) sampleValue;
      }
      outputBuffer[i + outputOfset] = sampleValue;
    }
  }

  /**
   * If the head list held in pool slot 5 has a child in its slot 4, that child is relinked with
   * mode 1; otherwise the pool is detached and the list cleared.
   */
  public static void removeFirstChild(int indexMode) {
    Component pool = Utils.getPoolHead();
    Component poolChild = (Component) pool.slots[5];
    Component firstChild = (Component) poolChild.slots[4];
    if (firstChild != null) {
      Utils.relinkNode((byte) 1, firstChild, indexMode);
      return;
    }

    Utils.getPoolHead().detach(pool);
    pool.slots[5] = null;
    poolChild.setNext(null);
  }

  public static short[] copyOf(short[] rect) {
    short[] result = new short[4];
    result[0] = rect[0];
    result[1] = rect[1];
    result[2] = rect[2];
    result[3] = rect[3];
    return result;
  }

  /**
   * Codes 0, 1 and 2 pick a file name; any other code returns an empty string.
   */
  public static ByteString loadBinFile(byte file) {
    ByteString result = new ByteString(new ByteString());

    switch (file) {
      case 0:
        result.append(Globals.toByteString("app.bin").bytes);
        break;
      case 1:
        result.append(Globals.toByteString("n.bin").bytes);
        break;
      case 2:
        result.append(Globals.toByteString("t.bin").bytes);
        break;
    }
    return result;
  }

  /**
   * Empty unless both width data[2] and height data[3] are positive.
   */
  public static boolean isEmpty(short[] data) {
    boolean flag = true;
    if (data[2] > 0 && data[3] > 0) {
      flag = false;
    }
    return flag;
  }

  public static void toUpperCase(ByteString string) {
    int length = Utils.nullTermLength(string.bytes);
    for (int i = 0; i < length; i++) {
      byte c = string.bytes[i];
      if (c >= 97 && c <= 122) {
        string.bytes[i] = (byte) (c - 32);
      }
    }
  }

  /**
   * Writes each char as two bytes, high first, from amount and returns the next free index; "A" at
   * 0 writes 0 and 65 and returns 2.
   */
  public static int writeString(String data, byte[] buffer, int amount) {
    int length = data.length();

    for (int i = 0; i < length; i++) {
      char c = data.charAt(i);
      buffer[amount++] = (byte) (c >>> 8);
      buffer[amount++] = (byte) (c & 0xff);
    }

    return amount;
  }
}
