/**
 * Holds text as a byte array ended by a zero byte, and every length is found by scanning to that
 * zero. setBytes builds an exact-size copy, append grows the array in 16-byte steps before copying
 * the tail, and the number constructors let Globals.formatInt lay out digits in a 16-byte buffer.
 * Equality, hashing and toInt read only bytes before the terminator.
 */
public final class ByteString {
  static final int BYTE_CHARS_LENGTH = 16;
  public byte[] bytes;

  public ByteString() {
    byte[] bytes = new byte[1];
    bytes[0] = 0;
    this.setBytes(bytes, 0, 0);
  }

  public final ByteString append(byte[] tail) {
    ByteString result;
    int thisLen, len2;
    if (this.bytes != tail) {
      thisLen = Utils.nullTermLength(this.bytes);
      len2 = Utils.nullTermLength(tail);
      this.ensureCapacity(thisLen + len2);
      // Copying len2 + 1 bytes carries the tail's terminator across, so the result stays
      // zero-ended.
      Globals.copyBytesUntilZero(this.bytes, tail, thisLen, 0, len2 + 1);
    }
    result = this;
    return result;
  }

  public final ByteString concat(byte[] tail) {
    ByteString thisClone, result;
    // Appends to a copy, so this string keeps its content.
    thisClone = new ByteString(this.bytes);
    result = thisClone.append(tail);
    return result;
  }

  public final boolean contentEquals(ByteString other) {
    boolean result;
    int i, length1;
    byte[] bytes2;
    length1 = Utils.nullTermLength(this.bytes);
    result = false;
    // Strings of different lengths give false without any byte comparison.
    if (Utils.nullTermLength(other.bytes) == length1) {
      bytes2 = other.bytes;
      for (i = 0; i < length1; i++) {
        if (bytes[i] != bytes2[i]) {
          return result;
        }
      }
      result = true;
    }
    return result;
  }

  public final boolean equals(Object other) {
    boolean result;
    result = other instanceof ByteString && this.contentEquals((ByteString) other);
    return result;
  }

  public final int hashCode() {
    int result, i, length;
    length = Utils.nullTermLength(this.bytes);
    result = 0;
    for (i = 0; i < length; i++) {
      result = 31 * result + this.bytes[i];
    }
    return result;
  }

  /**
   * Makes divider 10 to the power of the length, then divides it by 10 per byte and adds digit
   * times divider. For "-42", divider starts at 1000; '-' drops it to 100 and sets neg, '4' adds
   * 40, '2' adds 2, giving -42.
   */
  public final int toInt() {
    int value, i, divider, length, byteIndex;
    byte b;
    boolean neg;

    length = Utils.nullTermLength(this.bytes);
    if (length == 0) {
      value = 0;
    } else {
      divider = 1;
      while (true) {
        i = length - 1;
        if (length == 0) {
          break;
        }
        divider *= 10;
        length = i;
      }
      byteIndex = 0;
      value = 0;
      neg = false;
      do {
        b = this.bytes[byteIndex++];
        divider /= 10;
        if (b == 45) {
          neg = true;
          continue;
        }
        value += divider * (b - 48);
      } while (divider != 1);
      if (neg) {
        value = -value;
      }
    }
    return value;
  }

  public ByteString(ByteString byteString) {
    this.setBytes(byteString.bytes, 0, Utils.nullTermLength(byteString.bytes));
  }

  public ByteString(ByteString byteString, int offset, int count) {
    this.setBytes(byteString.bytes, offset, count);
  }

  public ByteString(byte bytes) {
    byte[] b = new byte[BYTE_CHARS_LENGTH];
    // For 42, formatInt puts the zero at index 15 and digits at 14 and 13, returning 13, so 3
    // bytes including the terminator are copied.
    int offset = Globals.formatInt(b, bytes);
    this.setBytes(b, offset, BYTE_CHARS_LENGTH - offset);
  }

  public ByteString(short bytes) {
    byte[] b = new byte[BYTE_CHARS_LENGTH];
    int offset = Globals.formatInt(b, bytes);
    this.setBytes(b, offset, BYTE_CHARS_LENGTH - offset);
  }

  public ByteString(int bytes) {
    byte[] b = new byte[BYTE_CHARS_LENGTH];
    int offset = Globals.formatInt(b, bytes);
    this.setBytes(b, offset, BYTE_CHARS_LENGTH - offset);
  }

  public ByteString(byte[] bytes) {
    this.setBytes(bytes, 0, Utils.nullTermLength(bytes));
  }

  /**
   * Grows to the next multiple of 16 above requiredLength + 1 (needing 21 gives 32) and copies the
   * old text through its zero byte.
   */
  private void ensureCapacity(int requiredLength) {
    if (requiredLength + 1 > this.bytes.length) {
      byte[] old = this.bytes;
      this.bytes = new byte[(((requiredLength + 1) >> 4) + 1) << 4];
      byte[] newOne = this.bytes;
      int i = 0;
      do {
        byte b = old[i];
        newOne[i] = b;
        if (b == 0) {
          break;
        }
        i++;
      } while (true);
    }
  }

  /**
   * Replaces the content with a copy of source's text rather than adding to it.
   */
  public final ByteString appendFrom(ByteString source) {
    setBytes(source.bytes, 0, Utils.nullTermLength(source.bytes));
    return this;
  }

  /**
   * Removes indexShift bytes at index by pulling later bytes left until the terminator is copied;
   * "abcde" with (1, 2) gives "ade".
   */
  public final void shiftDown(int index, int indexShift) {
    do {
      bytes[index] = bytes[index + indexShift];
    } while (bytes[index++] != 0);
  }

  public final void insertByte(int i, byte b) {
    int length = Utils.nullTermLength(bytes);
    if (i <= length) {
      ensureCapacity(length + 1);
      // Starting at length + 1 moves the terminator too; an index past the end changes nothing.
      for (int j = length + 1; j > i; j--) {
        bytes[j] = bytes[j - 1];
      }
      bytes[i] = b;
    }
  }

  public final void setBytes(byte[] bytes, int offset, int length) {
    if (this.bytes == bytes) {
      return;
    }
    this.bytes = null;
    this.bytes = new byte[length + 1];
    Globals.copyBytesUntilZero(this.bytes, bytes, 0, offset, length);
    // The copy stops early at a zero in the source, and this slot is forced to zero, so the array
    // always ends terminated.
    this.bytes[this.bytes.length - 1] = 0;
  }
}
