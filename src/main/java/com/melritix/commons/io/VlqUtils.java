package com.melritix.commons.io;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;

/**
 * VlqUtils is a static utility class to encode/decode a value to its VLQ
 * representation and vice-versa.
 * <p/>
 * An integer or a long is represented by a list of bytes. Each byte contains 7
 * bits of data, plus a bit to indicate whether there are more bytes. If a byte
 * has that bit set, then data represents the next byte of the value;
 * otherwise, it's the last byte of the value.
 * <p/>
 * Values are sorted in big endian.
 * <p/>
 * By this encoding, small integers (between -64 and +63) require less space
 * (one byte).
 * <p/>
 * For signed values, the second higher bit of the first byte indicates the
 * sign of the integer (0 = positive / 1 = negative). The real integer value is
 * contained in the 6 lower bits of the first byte + the 7 lower bits of the
 * following bytes.
 * <p/>
 * This implementation deals with <b>positive</b> integers and negative
 * integers.<br/>
 * Positive integers are very simple to encode. Negative integers are encoded as
 * their bitwise complement, with the sign bit set.
 */
public final class VlqUtils {

  /**
   * Maximum number of bytes to represent a integer in the VLQ format.
   */
  public static final int VLQ_ENCODED_INT_MAX_LENGTH = 5;

  /**
   * Maximum number of bytes to represent a long in the VLQ format.
   */
  public static final int VLQ_ENCODED_LONG_MAX_LENGTH = 10;

  private VlqUtils() {
    /* empty */
  }

  /**
   * Encodes a signed int value into its VLQ representation in a byte array,
   * starting at a given position in that array.
   * <p/>
   * The encoded value is maximum 5 bytes long.
   * 
   * @param data
   *          the data to write in.
   * @param position
   *          the position in the data array to start at.
   * @param maxLength
   *          maximum number of bytes allowed to write in and starting from the
   *          given position.
   * @param value
   *          the value to encode in VLQ.
   * @param newPosition
   *          parameter to store the number of bytes written in its first
   *          element. Ignored if null or empty.
   * @throws BufferOverflowException
   *           if the encoded value is longer than maxLength or does not fit in
   *           the data array.
   */
  public static void putVlqInt(byte[] data, int position, int maxLength, int value, int[] newPosition)
      throws BufferOverflowException {
    // The sign bit moves from bit 31 to bit 6 (0x40), where it sits in the first encoded byte. The
    // unsigned shift keeps it from spreading into the higher bits.
    int sign = (value & 0x80000000) >>> (32 - 7);
    if (value < 0) {
      // Complementing maps any negative value to a non-negative one (-1 becomes 0, MIN_VALUE
      // becomes MAX_VALUE). After this, the loop below only shifts in zeros, and the byte count
      // depends on magnitude alone.
      value = value ^ 0xffffffff;
    }
    // Number of significant bits, which is 0 for a value of 0.
    int log2 = 32 - Integer.numberOfLeadingZeros(value);
    // The first byte carries only 6 data bits. So 63 (6 bits) takes 1 byte and 64 (7 bits) takes
    // 2. At most 31 bits remain after complementing, which gives 5 bytes.
    int byteCount = (log2 / 7) + 1;
    // This check runs before any byte is written, so on overflow data is left unchanged.
    if ((byteCount > maxLength) || (position + byteCount > data.length)) {
      throw new BufferOverflowException();
    }

    // Bytes are filled from the last one (the least significant 7 bits) backwards, which gives
    // big-endian order. Example: 100 is written as 0x80 0x64, and -1 as the single byte 0x40.
    for (int j = byteCount - 1; j >= 0; --j) {
      // Every byte except the last carries the continuation bit 0x80.
      int mask = (j != byteCount - 1) ? 0x80 : 0x0;
      mask |= (j == 0) ? sign : 0;
      // The first byte keeps bit 6 for the sign, so only 6 data bits go there.
      int valueMask = (j == 0) ? 0x3F : 0x7F;
      data[position + j] = (byte) (mask | (valueMask & value));
      value >>>= 7;
    }
    if (newPosition != null && newPosition.length > 0) {
      // Receives the number of bytes written, not an absolute index into data.
      newPosition[0] = byteCount;
    }
  }

  /**
   * Encodes a signed long value into its VLQ representation in a byte array,
   * starting at a given position in that array.
   * <p/>
   * The encoded value is maximum 10 bytes long.
   * 
   * @param data
   *          the data to write in.
   * @param position
   *          the position in the data array to start at.
   * @param maxLength
   *          maximum number of bytes allowed to write in and starting from the
   *          given position.
   * @param value
   *          the value to encode in VLQ.
   * @param newPosition
   *          parameter to store the number of bytes written in its first
   *          element. Ignored if null or empty.
   * @throws BufferOverflowException
   *           if the encoded value is longer than maxLength or does not fit in
   *           the data array.
   */
  public static void putVlqLong(byte[] data, int position, int maxLength, long value, int[] newPosition)
      throws BufferOverflowException {
    // As in the int case, bit 63 lands on bit 6, giving 0 or 0x40.
    int sign = (int) ((value & 0x8000000000000000l) >>> (long) (64 - 7));
    if (value < 0) {
      value = value ^ 0xffffffffffffffffl;
    }
    int log2 = 64 - Long.numberOfLeadingZeros(value);
    // At most 63 significant bits remain after complementing. 6 + 9 * 7 = 69 bits covers them, so
    // the encoding is 10 bytes at most.
    int valLen = (log2 / 7) + 1;
    if ((valLen > maxLength) || (position + valLen > data.length)) {
      throw new BufferOverflowException();
    }

    for (int j = valLen - 1; j >= 0; --j) {
      int mask = (j != valLen - 1) ? 0x80 : 0x0;
      mask |= (j == 0) ? sign : 0;
      int valueMask = (j == 0) ? 0x3F : 0x7F;
      data[position + j] = (byte) (mask | (valueMask & value));
      value >>>= 7;
    }
    if (newPosition != null && newPosition.length > 0) {
      newPosition[0] = valLen;
    }
  }

  /**
   * Encodes an unsigned int value into its VLQ representation in a byte array,
   * starting at a given position in that array.
   * 
   * @param data
   *          the data to write in.
   * @param position
   *          the position in the data array to start at.
   * @param maxLength
   *          maximum number of bytes allowed to write in and starting from the
   *          given position.
   * @param value
   *          the value to encode in VLQ.
   * @param newPosition
   *          parameter to store the number of bytes written in its first
   *          element. Ignored if null or empty.
   * @throws BufferOverflowException
   *           if the encoded value is longer than maxLength or does not fit in
   *           the data array.
   */
  public static void putUnsignedVlqInt(byte[] data, int position, int maxLength, int value, int[] newPosition)
      throws BufferOverflowException {
    // Here all 7 low bits of every byte hold data, and a negative int is taken as its 32-bit
    // unsigned value.
    int log2 = 32 - Integer.numberOfLeadingZeros(value);
    // Rounds log2 / 7 up, with at least one byte for 0. Example: 127 needs 1 byte, 128 needs 2,
    // and any negative int needs 5.
    int byteCount = Math.max(1, (log2 + 6) / 7);
    if ((byteCount > maxLength) || (position + byteCount > data.length)) {
      throw new BufferOverflowException();
    }

    // Example: 300 is written as 0x82 0x2C.
    for (int j = byteCount - 1; j >= 0; --j) {
      int mask = (j != byteCount - 1) ? 0x80 : 0x0;
      data[position + j] = (byte) (mask | (0x7F & value));
      // The unsigned shift lets a negative input drain to 0 instead of staying negative.
      value >>>= 7;
    }
    if (newPosition != null && newPosition.length > 0) {
      newPosition[0] = byteCount;
    }
  }

  /**
   * Encodes an unsigned long value into its VLQ representation in a byte array,
   * starting at a given position in that array.
   * 
   * @param data
   *          the data to write in.
   * @param position
   *          the position in the data array to start at.
   * @param maxLength
   *          maximum number of bytes allowed to write in and starting from the
   *          given position.
   * @param value
   *          the value to encode in VLQ.
   * @param newPosition
   *          parameter to store the number of bytes written in its first
   *          element. Ignored if null or empty.
   * @throws BufferOverflowException
   *           if the encoded value is longer than maxLength or does not fit in
   *           the data array.
   */
  public static void putUnsignedVlqLong(byte[] data, int position, int maxLength, long value, int[] newPosition)
      throws BufferOverflowException {
    // A negative long counts as 64 bits, so it takes (64 + 6) / 7 = 10 bytes.
    int log2 = 64 - Long.numberOfLeadingZeros(value);
    int valLen = Math.max(1, (log2 + 6) / 7);
    if ((valLen > maxLength) || (position + valLen > data.length)) {
      throw new BufferOverflowException();
    }

    for (int j = valLen - 1; j >= 0; --j) {
      int mask = (j != valLen - 1) ? 0x80 : 0x0;
      // Truncating to int keeps the low 7 bits that the mask selects.
      data[position + j] = (byte) (mask | (0x7F & (int) value));
      value >>>= 7;
    }
    if (newPosition != null && newPosition.length > 0) {
      newPosition[0] = valLen;
    }
  }

  /**
   * Decodes a signed int value from its VLQ representation in a byte array,
   * starting at a given position in that array.
   * <p/>
   * The encoded value is maximum 5 bytes long.
   * 
   * @param buf
   *          the buffer to read from.
   * @param position
   *          the position in the buf array where the VLQ value starts.
   * @param newPosition
   *          parameter to store the number of bytes read in its first element.
   *          Ignored if null or empty.
   * @return the decoded int value.
   * @throws BufferUnderflowException
   *           if the value to decode is out of the buffer boundaries.
   */
  public static int getVlqInt(byte[] buf, int position, int[] newPosition) throws BufferUnderflowException {
    // Reading is bounded only by the array length.
    return getVlqInt(buf, position, buf.length, newPosition);
  }

  /**
   * Decodes a signed int value from its VLQ representation in a byte array,
   * starting at a given position in that array.
   * <p/>
   * The encoded value is maximum 5 bytes long.
   * 
   * @param buf
   *          the buffer to read from.
   * @param position
   *          the position in the buf array where the VLQ value starts.
   * @param maxLength
   *          the position in the buf array at which reading must stop.
   * @param newPosition
   *          parameter to store the number of bytes read in its first element.
   *          Ignored if null or empty.
   * @return the decoded int value.
   * @throws BufferUnderflowException
   *           if the value to decode goes beyond maxLength.
   */
  public static int getVlqInt(byte[] buf, int position, int maxLength, int[] newPosition)
      throws BufferUnderflowException {
    boolean contFlag;
    int sum = 0;

    int idx = position;
    boolean negative = false;

    // The number of bytes read is set only by the continuation bits. Reading stops at the first
    // byte without 0x80, or fails on reaching maxLength.
    do {
      // maxLength is an absolute index into buf, not a count from position.
      if (idx >= maxLength) {
        throw new BufferUnderflowException();
      }
      // The byte is sign-extended to int. Only bits 0x3F, 0x40, 0x7F and 0x80 are tested, so the
      // extension does not change the result.
      int b = buf[idx];
      if (idx == position) {
        // Only the first byte carries the sign, in bit 6, mirroring putVlqInt.
        negative = (b & 0x40) != 0;
        sum <<= 6;
        sum |= (b & 0x3F);
      } else {
        sum <<= 7;
        sum |= (b & 0x7F);
      }
      contFlag = (b & 0x80) != 0;
      ++idx;
    } while (contFlag);
    // Undoes the complement applied when encoding. A stored 0 with the sign bit set decodes to -1.
    if (negative) {
      sum ^= 0xffffffff;
    }

    if (newPosition != null && newPosition.length > 0) {
      // The number of bytes consumed, not the index after the value.
      newPosition[0] = idx - position;
    }

    return sum;
  }

  /**
   * Decodes a signed long value from its VLQ representation in a byte array,
   * starting at a given position in that array.
   * <p/>
   * The encoded value is maximum 10 bytes long.
   * 
   * @param buf
   *          the buffer to read from.
   * @param position
   *          the position in the buf array where the VLQ value starts.
   * @param newPosition
   *          parameter to store the number of bytes read in its first element.
   *          Ignored if null or empty.
   * @throws BufferUnderflowException
   *           if the value to decode is out of the buffer boundaries.
   * @return the decoded long value.
   */
  public static long getVlqLong(byte[] buf, int position, int[] newPosition) throws BufferUnderflowException {
    return getVlqLong(buf, position, buf.length, newPosition);
  }

  /**
   * Decodes a signed long value from its VLQ representation in a byte array,
   * starting at a given position in that array.
   * <p/>
   * The encoded value is maximum 10 bytes long.
   * 
   * @param buf
   *          the buffer to read from.
   * @param position
   *          the position in the buf array where the VLQ value starts.
   * @param maxLength
   *          the position in the buf array at which reading must stop.
   * @param newPosition
   *          parameter to store the number of bytes read in its first element.
   *          Ignored if null or empty.
   * @throws BufferUnderflowException
   *           if the value to decode goes beyond maxLength.
   * @return the decoded long value.
   */
  public static long getVlqLong(byte[] buf, int position, int maxLength, int[] newPosition)
      throws BufferUnderflowException {
    boolean contFlag;
    long sum = 0;
    int idx = position;

    boolean negative = false;
    do {
      if (idx >= maxLength) {
        throw new BufferUnderflowException();
      }
      int b = buf[idx];
      if (idx == position) {
        // Same layout as the int decoder: sign in bit 6 of the first byte only.
        negative = (b & 0x40) != 0;
        sum <<= 6;
        sum |= (b & 0x3F);
      } else {
        sum <<= 7;
        sum |= (b & 0x7F);
      }
      contFlag = (b & 0x80) != 0;
      ++idx;
    } while (contFlag);

    if (negative) {
      // Undoes the complement applied by putVlqLong.
      sum ^= 0xffffffffffffffffl;
    }

    if (newPosition != null && newPosition.length > 0) {
      newPosition[0] = idx - position;
    }

    return sum;
  }

  /**
   * Decodes an unsigned int value from its VLQ representation in a byte array,
   * starting at a given position in that array.
   * 
   * @param buf
   *          the buffer to read from.
   * @param position
   *          the position in the buf array where the VLQ value starts.
   * @param newPosition
   *          parameter to store the number of bytes read in its first element.
   *          Ignored if null or empty.
   * @throws BufferUnderflowException
   *           if the value to decode is out of the buffer boundaries.
   * @return the decoded int value.
   */
  public static int getUnsignedVlqInt(byte[] buf, int position, int[] newPosition) throws BufferUnderflowException {
    return getUnsignedVlqInt(buf, position, buf.length, newPosition);
  }

  /**
   * Decodes an unsigned int value from its VLQ representation in a byte array,
   * starting at a given position in that array.
   * 
   * @param buf
   *          the buffer to read from.
   * @param position
   *          the position in the buf array where the VLQ value starts.
   * @param maxLength
   *          the position in the buf array at which reading must stop.
   * @param newPosition
   *          parameter to store the number of bytes read in its first element.
   *          Ignored if null or empty.
   * @throws BufferUnderflowException
   *           if the value to decode goes beyond maxLength.
   * @return the decoded int value.
   */
  public static int getUnsignedVlqInt(byte[] buf, int position, int maxLength, int[] newPosition)
      throws BufferUnderflowException {
    boolean contFlag;
    int sum = 0;

    int idx = position;

    do {
      if (idx >= maxLength) {
        throw new BufferUnderflowException();
      }
      int b = buf[idx];
      // Every byte contributes 7 bits, with the first byte holding the most significant ones.
      // Example: 0x82 0x2C decodes to 300.
      sum <<= 7;
      sum |= (b & 0x7F);
      contFlag = (b & 0x80) != 0;
      ++idx;
    } while (contFlag);

    if (newPosition != null && newPosition.length > 0) {
      newPosition[0] = idx - position;
    }

    return sum;
  }

  /**
   * Decodes an unsigned long value from its VLQ representation in a byte array,
   * starting at a given position in that array.
   * 
   * @param buf
   *          the buffer to read from.
   * @param position
   *          the position in the buf array where the VLQ value starts.
   * @param newPosition
   *          parameter to store the number of bytes read in its first element.
   *          Ignored if null or empty.
   * @throws BufferUnderflowException
   *           if the value to decode is out of the buffer boundaries.
   * @return the decoded long value.
   */
  public static long getUnsignedVlqLong(byte[] buf, int position, int[] newPosition) throws BufferUnderflowException {
    return getUnsignedVlqLong(buf, position, buf.length, newPosition);
  }

  /**
   * Decodes an unsigned long value from its VLQ representation in a byte array,
   * starting at a given position in that array.
   * 
   * @param buf
   *          the buffer to read from.
   * @param position
   *          the position in the buf array where the VLQ value starts.
   * @param maxLength
   *          the position in the buf array at which reading must stop.
   * @param newPosition
   *          parameter to store the number of bytes read in its first element.
   *          Ignored if null or empty.
   * @throws BufferUnderflowException
   *           if the value to decode goes beyond maxLength.
   * @return the decoded long value.
   */
  public static long getUnsignedVlqLong(byte[] buf, int position, int maxLength, int[] newPosition)
      throws BufferUnderflowException {
    boolean contFlag;
    long sum = 0;

    int idx = position;

    do {
      if (idx >= maxLength) {
        throw new BufferUnderflowException();
      }
      int b = buf[idx];
      sum <<= 7;
      sum |= (b & 0x7F);
      contFlag = (b & 0x80) != 0;
      ++idx;
    } while (contFlag);

    if (newPosition != null && newPosition.length > 0) {
      newPosition[0] = idx - position;
    }

    return sum;
  }

}
