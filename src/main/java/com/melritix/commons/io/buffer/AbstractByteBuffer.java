/*
 * Implements most of the byte buffer contract on top of length(), capacity(), length(int) and the
 * bulk get and put that concrete subclasses provide. Fixed-width primitives are staged big-endian
 * in a small per-thread byte array (the register) and moved with a single bulk put or get. VLQ
 * values are encoded into that register through VlqUtils, and then only the bytes actually used
 * are copied. Views and cursors wrap this buffer over an offset and length, and equality, hashing
 * and toString all work on the stored content from 0 to length().
 */
package com.melritix.commons.io.buffer;

import com.melritix.commons.io.VlqUtils;
import com.melritix.commons.io.buffer.util.BufferUtils;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ReadOnlyBufferException;

import net.jcip.annotations.NotThreadSafe;

/**
 * Abstract class for byte buffer providing implementation for multiple methods.
 */
@NotThreadSafe
public abstract class AbstractByteBuffer implements ByteBuffer {

  @Override
  public boolean isImmutable() {
    return false;
  }

  @Override
  public boolean isCompact() {
    // Compact means the stored bytes fill the whole capacity and the buffer is not a window onto
    // another one. For example, length 8 with capacity 16 is not compact.
    return length() == capacity() && !isSubview();
  }

  @Override
  public boolean isSubview() {
    return false;
  }

  @Override
  public void clear() {
    try {
      // Truncating to zero only shrinks the content, so the checked overflow is rethrown as
      // unchecked rather than declared.
      length(0);
    } catch (BufferOverflowException boe) {
      // Should never happen.
      throw new RuntimeException("", boe);
    }
  }

  @Override
  public ByteBuffer view(int offset) throws BufferUnderflowException {
    // The view runs from offset to the current end. For example, length 10 with offset 3 gives a
    // 7-byte view.
    return view(offset, length() - offset);
  }

  @Override
  public ByteBuffer view(int offset, int length) throws BufferUnderflowException {
    return new ViewByteBuffer(this, offset, length);
  }

  @Override
  public CursorByteBuffer cursor() {
    // Covers the whole stored content, starting at position 0.
    return cursor(0, length());
  }

  @Override
  public CursorByteBuffer cursor(int offset) throws BufferUnderflowException {
    return cursor(offset, length() - offset);
  }

  @Override
  public CursorByteBuffer cursor(int offset, int length) throws BufferUnderflowException {
    return new CursorViewByteBuffer(this, offset, length);
  }

  @Override
  public ByteBuffer copy() {
    // The copy is sized to length() rather than capacity(), so spare capacity is dropped and the
    // result holds exactly the content.
    int length = length();
    byte[] data = new byte[length];
    get(0, data, 0, length);
    return new FixedByteBuffer(data);
  }

  @Override
  public ByteBuffer compactCopy() {
    // copy() already trims to the content, so the compact copy needs no extra work.
    return copy();
  }

  @Override
  public ImmutableByteBuffer toImmutableByteBuffer() {
    return ByteBufferUtils.toImmutableByteBuffer(this);
  }

  @Override
  public ImmutableByteBuffer toCompactImmutableByteBuffer() {
    return ByteBufferUtils.toCompactImmutableByteBuffer(this);
  }

  @Override
  public byte[] toByteArray() {
    byte[] data = new byte[length()];
    get(0, data);
    return data;
  }

  // --- Putter methods ---------------------------------------------------------------------------

  @Override
  public void put(int position, byte[] source) throws BufferOverflowException {
    // A null source fails on source.length with a NullPointerException before anything is written.
    put(position, source, 0, source.length);
  }

  @Override
  public void put(int position, ByteBuffer source) throws BufferOverflowException {
    // The transfer is driven by the source, whose putTo writes its bytes into this buffer starting
    // at position.
    source.putTo(0, this, position, source.length());
  }

  @Override
  public void put(int position, ByteBuffer source, int sourcePosition, int length)
      throws BufferOverflowException {
    source.putTo(sourcePosition, this, position, length);
  }

  /*
   * Putters for primitive types.
   */

  /**
   * Thread local storage (register) for primitive type reads/writes.
   */
  private static final ThreadLocal<byte[]> registerLocal = new ThreadLocal<byte[]>() {

    @Override
    public byte[] initialValue() {
      // Each thread gets its own 10-byte array, enough for the longest VLQ long and for an 8-byte
      // long. It is shared by every buffer on that thread, so its contents are only valid until
      // the next primitive read or write on that thread.
      return new byte[VlqUtils.VLQ_ENCODED_LONG_MAX_LENGTH];
    }

  };

  @Override
  public void get(int position, byte[] dest) throws BufferUnderflowException {
    get(position, dest, 0, dest.length);
  }

  private byte[] getRegister() {
    return registerLocal.get();
  }

  @Override
  public void putBoolean(int position, boolean b) throws BufferOverflowException {
    byte[] register = getRegister();
    // Booleans take one byte, 1 or 0. getBoolean reads any nonzero byte back as true.
    register[0] = b ? (byte) 1 : (byte) 0;
    put(position, register, 0, 1);
  }

  @Override
  public void putByte(int position, int b) throws BufferOverflowException {
    byte[] register = getRegister();
    register[0] = (byte) b;
    put(position, register, 0, 1);
  }

  @Override
  public void putShort(int position, int s) throws BufferOverflowException {
    byte[] register = getRegister();
    // The high byte goes first. For example, s = 0x1234 is stored as 0x12, 0x34, and any bits
    // above 16 are dropped by the casts.
    register[0] = (byte) (s >>> 8);
    register[1] = (byte) s;
    put(position, register, 0, 2);
  }

  @Override
  public void putChar(int position, int c) throws BufferOverflowException {
    byte[] register = getRegister();
    register[0] = (byte) (c >>> 8);
    register[1] = (byte) c;
    put(position, register, 0, 2);
  }

  @Override
  public void putInt(int position, int i) throws BufferOverflowException {
    byte[] register = getRegister();
    // Big-endian order, so i = 0x01020304 is stored as 01 02 03 04.
    register[0] = (byte) (i >>> 24);
    register[1] = (byte) (i >>> 16);
    register[2] = (byte) (i >>> 8);
    register[3] = (byte) i;
    put(position, register, 0, 4);
  }

  @Override
  public void putLong(int position, long l) throws BufferOverflowException {
    byte[] register = getRegister();
    // Same big-endian layout over 8 bytes, with the most significant byte at position.
    register[0] = (byte) (l >>> 56);
    register[1] = (byte) (l >>> 48);
    register[2] = (byte) (l >>> 40);
    register[3] = (byte) (l >>> 32);
    register[4] = (byte) (l >>> 24);
    register[5] = (byte) (l >>> 16);
    register[6] = (byte) (l >>> 8);
    register[7] = (byte) l;
    put(position, register, 0, 8);
  }

  @Override
  public void putFloat(int position, float f) throws BufferOverflowException {
    // Stored as the IEEE bit pattern, so getFloat restores the same value. Float.floatToIntBits
    // folds every NaN into one canonical pattern.
    putInt(position, Float.floatToIntBits(f));
  }

  @Override
  public void putDouble(int position, double d) throws BufferOverflowException {
    putLong(position, Double.doubleToLongBits(d));
  }

  /*
   * Putters and getters for primitive types with variable length.
   */

  @Override
  public void putVlqInt(int position, int value, int[] newPosition) throws BufferOverflowException {
    // Caps the signed int encoding at its 5-byte maximum. The long overloads below use the 10-byte
    // cap.
    putVlqInt(position, VlqUtils.VLQ_ENCODED_INT_MAX_LENGTH, value, newPosition);
  }

  @Override
  public void putVlqLong(int position, long value, int[] newPosition)
      throws BufferOverflowException {
    putVlqLong(position, VlqUtils.VLQ_ENCODED_LONG_MAX_LENGTH, value, newPosition);
  }

  @Override
  public void putUnsignedVlqInt(int position, int value, int[] newPosition)
      throws BufferOverflowException {
    putUnsignedVlqInt(position, VlqUtils.VLQ_ENCODED_INT_MAX_LENGTH, value, newPosition);
  }

  @Override
  public void putUnsignedVlqLong(int position, long value, int[] newPosition)
      throws BufferOverflowException {
    putUnsignedVlqLong(position, VlqUtils.VLQ_ENCODED_LONG_MAX_LENGTH, value, newPosition);
  }

  @Override
  public void putVlqInt(int position, int maxLength, int value, int[] newPosition)
      throws BufferOverflowException {
    byte[] register = getRegister();
    // The byte count written by VlqUtils decides how many register bytes to copy, so a scratch
    // array stands in when the caller passes none. A caller's array receives the count.
    if (newPosition == null) {
      newPosition = new int[1];
    }
    // Encoding into the register first means an overflow against maxLength is raised before this
    // buffer is touched. The following put then checks this buffer's own bounds. For example,
    // value 100 has 7 significant bits, and (7 / 7) + 1 gives 2 bytes, since only 6 bits fit
    // beside the sign in the first byte.
    VlqUtils.putVlqInt(register, 0, maxLength, value, newPosition);
    put(position, register, 0, newPosition[0]);
  }

  @Override
  public void putVlqLong(int position, int maxLength, long value, int[] newPosition)
      throws BufferOverflowException {
    byte[] register = getRegister();
    if (newPosition == null) {
      newPosition = new int[1];
    }
    VlqUtils.putVlqLong(register, 0, maxLength, value, newPosition);
    put(position, register, 0, newPosition[0]);
  }

  @Override
  public void putUnsignedVlqInt(int position, int maxLength, int value, int[] newPosition)
      throws BufferOverflowException {
    byte[] register = getRegister();
    if (newPosition == null) {
      newPosition = new int[1];
    }
    // Unsigned values have no sign bit. For example, 300 has 9 significant bits, so (9 + 6) / 7
    // gives 2 bytes: 0x82 (continuation flag plus 300 >>> 7 = 2), then 0x2C (the low 7 bits).
    VlqUtils.putUnsignedVlqInt(register, 0, maxLength, value, newPosition);
    put(position, register, 0, newPosition[0]);
  }

  @Override
  public void putUnsignedVlqLong(int position, int maxLength, long value, int[] newPosition)
      throws BufferOverflowException {
    byte[] register = getRegister();
    if (newPosition == null) {
      newPosition = new int[1];
    }
    VlqUtils.putUnsignedVlqLong(register, 0, maxLength, value, newPosition);
    put(position, register, 0, newPosition[0]);
  }

  @Override
  public boolean getBoolean(int position) throws BufferUnderflowException {
    byte[] register = getRegister();
    get(position, register, 0, 1);
    return register[0] != 0;
  }

  @Override
  public byte getByte(int position) throws BufferUnderflowException {
    byte[] register = getRegister();
    get(position, register, 0, 1);
    return register[0];
  }

  @Override
  public short getShort(int position) throws BufferUnderflowException {
    byte[] register = getRegister();
    get(position, register, 0, 2);
    // Each byte is masked with 0xff to strip its sign extension before the two are combined.
    return (short) (((register[0] & 0xff) << 8) | (register[1] & 0xff));
  }

  @Override
  public char getChar(int position) throws BufferUnderflowException {
    byte[] register = getRegister();
    get(position, register, 0, 2);
    return (char) (((register[0] & 0xff) << 8) | (register[1] & 0xff));
  }

  @Override
  public int getInt(int position) throws BufferUnderflowException {
    byte[] register = getRegister();
    get(position, register, 0, 4);
    return ((register[0] & 0xff) << 24) | ((register[1] & 0xff) << 16) | ((register[2] & 0xff) << 8)
        | (register[3] & 0xff);
  }

  @Override
  public long getLong(int position) throws BufferUnderflowException {
    byte[] register = getRegister();
    get(position, register, 0, 8);
    // The first byte needs no mask, because every sign-extended bit is shifted past bit 63.
    return ((long) register[0] << 56) | ((register[1] & 0xFFL) << 48)
        | ((register[2] & 0xFFL) << 40) | ((register[3] & 0xFFL) << 32)
        | ((register[4] & 0xFFL) << 24) | ((register[5] & 0xFFL) << 16)
        | ((register[6] & 0xFFL) << 8) | (register[7] & 0xFFL);
  }

  @Override
  public float getFloat(int position) throws BufferUnderflowException {
    return Float.intBitsToFloat(getInt(position));
  }

  @Override
  public double getDouble(int position) throws BufferUnderflowException {
    return Double.longBitsToDouble(getLong(position));
  }

  @Override
  public int getVlqInt(int position, int[] newPosition) throws BufferUnderflowException {
    byte[] register = getRegister();
    // Copies at most 5 bytes, and fewer near the end so that get stays within length(). For
    // example, position 8 in a 10-byte buffer copies 2. The decoder then reports in newPosition
    // how many bytes it consumed, so the next value starts at position + newPosition[0].
    int availableBytes = Math.min(VlqUtils.VLQ_ENCODED_INT_MAX_LENGTH, length() - position);
    get(position, register, 0, availableBytes);
    return VlqUtils.getVlqInt(register, 0, newPosition);
  }

  @Override
  public long getVlqLong(int position, int[] newPosition) throws BufferUnderflowException {
    byte[] register = getRegister();
    int availableBytes = Math.min(VlqUtils.VLQ_ENCODED_LONG_MAX_LENGTH, length() - position);
    get(position, register, 0, availableBytes);
    return VlqUtils.getVlqLong(register, 0, newPosition);
  }

  @Override
  public int getUnsignedVlqInt(int position, int[] newPosition) throws BufferUnderflowException {
    byte[] register = getRegister();
    int availableBytes = Math.min(VlqUtils.VLQ_ENCODED_INT_MAX_LENGTH, length() - position);
    get(position, register, 0, availableBytes);
    return VlqUtils.getUnsignedVlqInt(register, 0, newPosition);
  }

  @Override
  public long getUnsignedVlqLong(int position, int[] newPosition) throws BufferUnderflowException {
    byte[] register = getRegister();
    int availableBytes = Math.min(VlqUtils.VLQ_ENCODED_LONG_MAX_LENGTH, length() - position);
    get(position, register, 0, availableBytes);
    return VlqUtils.getUnsignedVlqLong(register, 0, newPosition);
  }

  @Override
  public int getUnsignedByte(int position) throws BufferUnderflowException {
    // Masking widens to the range 0 to 255, so a stored byte of -1 reads back as 255.
    return getByte(position) & 0xFF;
  }

  @Override
  public int getUnsignedShort(int position) throws BufferUnderflowException {
    return getShort(position) & 0xFFFF;
  }

  @Override
  public long getUnsignedInt(int position) throws BufferUnderflowException {
    // Widening to long keeps the full unsigned range, so -1 reads back as 4294967295.
    return getInt(position) & 0xFFFFFFFFL;
  }

  @Override
  public void writeTo(DataOutput dest) throws IOException {
    writeTo(0, dest, length());
  }

  @Override
  public void readFrom(int position, DataInputStream source, int length) throws IOException {
    // The cast selects the InputStream overload rather than calling this same method again.
    readFrom(position, (InputStream) source, length);
  }

  @Override
  public boolean rangeEquals(int position, byte[] source, int sourcePosition, int length)
      throws BufferUnderflowException {
    // Bad arguments throw IllegalArgumentException. Range problems below throw
    // BufferUnderflowException, with the detail carried in the cause.
    if (position < 0) {
      throw new IllegalArgumentException("position is negative: " + position);
    }
    if (source == null) {
      throw new IllegalArgumentException("source is null");
    }
    if (sourcePosition < 0) {
      throw new IllegalArgumentException("sourcePosition is negative: " + sourcePosition);
    }
    if (length < 0) {
      throw new IllegalArgumentException("length is negative: " + length);
    }

    // For example, a 4-byte source with sourcePosition 2 and length 3 gives 2 + 3 > 4, which
    // throws.
    if (sourcePosition + length > source.length) {
      throw newBufferUnderflowException(String.format(
          "source position/length out of bounds: %s + %s > %s",
          sourcePosition,
          length,
          source.length));
    }
    if (position + length > length()) {
      throw newBufferUnderflowException(String.format(
          "position/length out of bounds: %s + %s > %s",
          position,
          length,
          length()));
    }

    // Compares byte by byte through getByte, so each step does a one-byte get, and it returns on
    // the first mismatch.
    for (int i = 0; i < length; i++) {
      if (getByte(position + i) != source[sourcePosition + i]) {
        return false;
      }
    }
    return true;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    // Equality depends only on content, so a view and a fixed buffer holding the same bytes are
    // equal whatever their capacity or class.
    if (!(o instanceof ByteBuffer)) {
      return false;
    }
    ByteBuffer bb = (ByteBuffer) o;

    int length = length();
    int bbLength = bb.length();
    // The length check comes first, so rangeEquals is only reached when both lengths match.
    return (length == bbLength) && rangeEquals(0, bb, 0, length);
  }

  @Override
  public int hashCode() {
    // Hashes the same 0 to length() range that equals compares.
    return rangeHashCode(0, length());
  }

  @Override
  public String toString() {
    // At most the first 20 bytes are hex-dumped, and longer content is marked with a trailing
    // "...".
    return "ByteBuffer["
        + (length() <= 20 ? BufferUtils.hexDump(this) : BufferUtils.hexDump(view(0, 20)) + "...")
        + "]";
  }

  // ----------------------------------------------------------------------------------------------

  /*
   * Helpers to create and initialize exceptions easily.
   */

  protected static BufferOverflowException newBufferOverflowException(String message) {
    // The java.nio buffer exceptions have no message constructor, so the text travels in an
    // attached cause.
    BufferOverflowException boe = new BufferOverflowException();
    boe.initCause(new Exception(message));
    return boe;
  }

  protected static BufferUnderflowException newBufferUnderflowException(String message) {
    BufferUnderflowException boe = new BufferUnderflowException();
    boe.initCause(new Exception(message));
    return boe;
  }

  protected static ReadOnlyBufferException newReadOnlyBufferException(String message) {
    ReadOnlyBufferException robe = new ReadOnlyBufferException();
    robe.initCause(new Exception(message));
    return robe;
  }

  protected static EOFException newEOFException(String message, Throwable e) {
    // EOFException takes the message directly, and the given throwable becomes its cause.
    EOFException eofe = new EOFException(message);
    eofe.initCause(e);
    return eofe;
  }

}
