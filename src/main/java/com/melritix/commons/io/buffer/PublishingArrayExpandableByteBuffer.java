/*
 * Keeps a growable byte array that one writer fills through positional big-endian, variable-length
 * and bulk methods, and publishes a prefix of it to readers through an AtomicStampedReference that
 * pairs the array with its published length as the stamp. Each put and readFrom method rejects
 * positions below the last published length, grows the array as needed, writes, and then raises
 * length to cover the bytes written. Growth replaces the writer's array with a larger copy, so a
 * published array is either left behind unchanged or written only past its stamp. Readers take
 * getPublishedSnapshot, while the get methods read the writer's full, possibly unpublished,
 * length.
 */
package com.melritix.commons.io.buffer;

import com.melritix.commons.io.VlqUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicStampedReference;

import net.jcip.annotations.ThreadSafe;

/**
 * This implementation of an expandable byte buffer can be inherently shared between its writers and readers.
 * As more data is written, the backing buffer automatically expands to accommodate the new data.
 * This allows the writer to continue using the same buffer instance while refreshing existing readers
 * with the latest data whenever needed.
 *
 * <ul>
 * <li>A reference to the backing buffer must be atomically published to a shared memory area so it becomes accessible to readers.</li>
 * <li>To ensure modifications are made efficiently, the writer is responsible for expanding the backing buffer if needed, whenever data is written to the instance.</li>
 * <li>To ensure lock-less synchronization, the writer must be prevented from making changes directly to the backing buffer once it is published. New data must be appended outside the published region of said buffer.</li>
 * </ul>
 */
@ThreadSafe
public final class PublishingArrayExpandableByteBuffer extends AbstractCursorByteBuffer {

  /**
   * Capacity used by the no-argument constructor; on the first overflow it grows by half, to 48,
   * or straight to the size that write needs if that is larger.
   */
  private static final int DEFAULT_INITIAL_CAPACITY = 32;

  /**
   * Holds the array readers see together with its published length as the stamp, so one get
   * returns a matching pair; it starts as the initial array with stamp 0.
   */
  private final AtomicStampedReference<byte[]> publishedBuffer;

  /**
   * Writer's current backing array; ensureCapacity may swap it for a larger copy, after which
   * publishedBuffer still refers to the old array until the next publish.
   */
  private byte[] buffer;
  /**
   * Writer-side copy of the last published length, checked by every method that writes bytes or
   * shortens length so that no byte below it is rewritten, zeroed or cut off.
   */
  private int publishedLength;
  /**
   * Count of valid bytes; writes past it raise it to their end, and the get methods bound their
   * reads by it rather than by the array size.
   */
  private int length;
  /**
   * Cursor value kept for position(); the positional methods in this class take explicit positions
   * instead of reading it.
   */
  private int position;

  public PublishingArrayExpandableByteBuffer() {
    this(DEFAULT_INITIAL_CAPACITY);
  }

  /**
   * A capacity of zero is accepted; the first write then grows the array straight to the size that
   * write needs, since half of zero is zero. The initial array is published with stamp 0, so a
   * snapshot taken before any publish is empty.
   */
  public PublishingArrayExpandableByteBuffer(int initialCapacity) {
    if (initialCapacity < 0)
      throw new IllegalArgumentException("initialCapacity is negative");

    buffer = new byte[initialCapacity];
    publishedBuffer = new AtomicStampedReference<>(buffer, 0);
  }

  /**
   * Records the current length as the writer's guard and then sets array and stamp in one atomic
   * step, so a reader that sees the new stamp also sees the array it belongs to. Writes after this
   * call must land at or beyond the new publishedLength.
   */
  public void publish() {
    publishedLength = length;
    publishedBuffer.set(buffer, length); // Buffer and its length are published together, the length as stamp
  }

  /**
   * Reads the stamp rather than the field, so it reports what readers can see; both hold the same
   * value once publish returns.
   */
  public int publishedLength() {
    return publishedBuffer.getStamp();
  }

  /**
   * AtomicStampedReference.get returns the stamp through a one-element array, so array and length
   * are read as one consistent pair. The view spans bytes 0 up to the stamp of that array; later
   * writes stay past that bound or go to a replacement array.
   */
  public ImmutableByteBuffer getPublishedSnapshot() {
    final int[] lengthHolder = new int[1];
    final byte[] buffer = publishedBuffer.get(lengthHolder);
    return ByteBufferUtils.asImmutableByteBuffer(buffer, 0, lengthHolder[0]);
  }

  @Override
  public int position() {
    return position;
  }

  @Override
  public int length() {
    return length;
  }

  /**
   * Size of the current backing array, which may exceed length; it changes whenever ensureCapacity
   * replaces the array.
   */
  @Override
  public int capacity() {
    return buffer.length;
  }

  /**
   * Not fixed in size, because every put and readFrom path grows the array on demand.
   */
  @Override
  public boolean isFixed() {
    return false;
  }

  @Override
  public void position(int position) {
    this.position = position;
  }

  /**
   * Shrinking below the published length is refused, while shrinking above it zeroes the dropped
   * tail so a later growth over that range exposes zeros rather than old bytes. Growing only makes
   * sure the array is large enough; bytes added by Arrays.copyOf are zero. Example: with length 10
   * and published length 4, length(6) zeroes bytes 6 to 9, while length(3) throws.
   */
  @Override
  public void length(int length) throws BufferOverflowException {
    if (length < 0) {
      throw new IllegalArgumentException("length is negative: " + length);
    }

    if (length < publishedLength) {
      throw new UnsupportedOperationException("can't modify published data");
    }

    if (this.length > length) {
      zero(length, this.length - length);
    } else {
      ensureCapacity(length);
    }

    this.length = length;
  }

  /**
   * Bounds are checked against length before the publish guard, so a range past length reports
   * overflow even if it also starts inside published data. Length itself is not changed; only the
   * bytes are cleared.
   */
  @Override
  public void zero(int position, int length) throws BufferOverflowException {
    if (position < 0) {
      throw new IllegalArgumentException("position is negative: " + position);
    }

    if (length < 0) {
      throw new IllegalArgumentException("length is negative: " + length);
    }

    if (position + length > this.length) {
      throw newBufferOverflowException(String.format("position/length out of bounds; %s + %s > %s", position, length, this.length));
    }

    if (position < publishedLength) {
      throw new UnsupportedOperationException("can't modify published data");
    }

    Arrays.fill(buffer, position, position + length, (byte) 0);
  }

  /**
   * Copies source bytes in at position, growing the array first; position may lie past length, and
   * length then moves to the end of the copy. Example: length 5, a put of 3 bytes at 8 gives
   * length 11. Published bytes are not touched because position must be at or past
   * publishedLength.
   */
  @Override
  public void put(int position, byte[] source, int sourcePosition, int length) throws BufferOverflowException {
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

    if (sourcePosition + length > source.length) {
      throw new IndexOutOfBoundsException(String.format("source position/length out of bounds: %s + %s > %s", sourcePosition, length, source.length));
    }

    if (position < publishedLength) {
      throw new UnsupportedOperationException("can't modify published data");
    }

    ensureCapacity(position + length);

    System.arraycopy(source, sourcePosition, buffer, position, length);

    this.length = Math.max(this.length, position + length);
  }

  /**
   * The bound is length rather than the published stamp, so reads may cover bytes not yet
   * published; this is the writer's own view.
   */
  @Override
  public void get(int position, byte[] dest, int destPosition, int length) throws BufferUnderflowException {
    if (position < 0) {
      throw new IllegalArgumentException("position is negative: " + position);
    }

    if (dest == null) {
      throw new IllegalArgumentException("dest is null");
    }

    if (destPosition < 0) {
      throw new IllegalArgumentException("destPosition is negative: " + destPosition);
    }

    if (length < 0) {
      throw new IllegalArgumentException("length is negative: " + length);
    }

    if (destPosition + length > dest.length) {
      throw new IndexOutOfBoundsException(String.format("dest position/length out of bounds: %s + %s > %s", destPosition, length, dest.length));
    }

    if (position + length > this.length) {
      throw newBufferUnderflowException(String.format("position/length out of bounds: %s + %s > %s", position, length, this.length));
    }

    System.arraycopy(buffer, position, dest, destPosition, length);
  }

  /**
   * Only this buffer's range is checked here; the destination's bounds and any growth are left to
   * dest.put, which receives the backing array directly.
   */
  @Override
  public void putTo(int position, ByteBuffer dest, int destPosition, int length) throws BufferUnderflowException, BufferOverflowException {
    if (position < 0) {
      throw new IllegalArgumentException("position is negative: " + position);
    }

    if (dest == null) {
      throw new IllegalArgumentException("dest is null");
    }

    if (destPosition < 0) {
      throw new IllegalArgumentException("destPosition is negative: " + destPosition);
    }

    if (length < 0) {
      throw new IllegalArgumentException("length is negative: " + length);
    }

    if (position + length > this.length) {
      throw newBufferUnderflowException(String.format("position/length out of bounds: %s + %s > %s", position, length, this.length));
    }

    dest.put(destPosition, buffer, position, length);
  }

  /**
   * Grows first so the helper can read straight into the array; length is raised only after the
   * helper returns, so if it throws, length keeps its old value.
   */
  @Override
  public void readFrom(int position, InputStream source, int length) throws IOException {
    if (position < 0) {
      throw new IllegalArgumentException("position is negative: " + position);
    }

    if (source == null) {
      throw new IllegalArgumentException("source is null");
    }

    if (length < 0) {
      throw new IllegalArgumentException("length is negative: " + length);
    }

    if (position < publishedLength) {
      throw new UnsupportedOperationException("can't modify published data");
    }

    ensureCapacity(position + length);

    ByteBufferImplUtils.read(source, buffer, position, length);

    this.length = Math.max(this.length, position + length);
  }

  /**
   * DataInput.readFully blocks until all length bytes arrive or throws EOFException; length moves
   * only after the read has completed.
   */
  @Override
  public void readFrom(int position, DataInput source, int length) throws IOException {
    if (position < 0) {
      throw new IllegalArgumentException("position is negative: " + position);
    }

    if (source == null) {
      throw new IllegalArgumentException("source is null");
    }

    if (length < 0) {
      throw new IllegalArgumentException("length is negative: " + length);
    }

    if (position < publishedLength) {
      throw new UnsupportedOperationException("can't modify published data");
    }

    ensureCapacity(position + length);

    source.readFully(buffer, position, length);

    this.length = Math.max(this.length, position + length);
  }

  /**
   * Writes from the current array bounded by length, so unpublished bytes are included.
   */
  @Override
  public void writeTo(int position, DataOutput dest, int length) throws IOException {
    if (position < 0) {
      throw new IllegalArgumentException("position is negative: " + position);
    }

    if (dest == null) {
      throw new IllegalArgumentException("dest is null");
    }

    if (length < 0) {
      throw new IllegalArgumentException("length is negative: " + length);
    }

    if (position + length > this.length) {
      throw newBufferUnderflowException(String.format("position/length out of bounds: %s + %s > %s", position, length, this.length));
    }

    dest.write(buffer, position, length);
  }

  /**
   * Grows by half of the current size, or straight to the requested size when half is not enough,
   * copying existing bytes and zero-filling the rest. Example: from 32, a need of 40 gives 48, a
   * need of 100 gives 100, and a need within 32 leaves the array as is. The old array is not
   * modified, so a reader holding it keeps a stable view.
   */
  private void ensureCapacity(final int capacity) {
    final int oldCapacity = buffer.length;
    if (capacity > oldCapacity) {

      int newCapacity = oldCapacity + (oldCapacity >> 1);
      if (newCapacity < capacity) {
        newCapacity = capacity;
      }

      buffer = Arrays.copyOf(buffer, newCapacity);
    }
  }

  /**
   * Stores true as 1 and false as 0; getBoolean treats any non-zero byte as true.
   */
  @Override
  public void putBoolean(final int position, final boolean b) throws BufferOverflowException {
    if (position < 0) {
      throw new IllegalArgumentException("position is negative: " + position);
    }

    if (position < publishedLength) {
      throw new UnsupportedOperationException("can't modify published data");
    }

    ensureCapacity(position + 1);

    buffer[position] = b ? (byte) 1 : 0;
    length = Math.max(length, position + 1);
  }

  @Override
  public void putByte(final int position, final int b) throws BufferOverflowException {
    if (position < 0) {
      throw new IllegalArgumentException("position is negative: " + position);
    }

    if (position < publishedLength) {
      throw new UnsupportedOperationException("can't modify published data");
    }

    ensureCapacity(position + 1);

    buffer[position] = (byte) b;
    length = Math.max(length, position + 1);
  }

  /**
   * Big-endian, high byte first: 0x1234 stores 0x12 then 0x34. Only the low 16 bits of s are kept.
   */
  @Override
  public void putShort(final int position, final int s) throws BufferOverflowException {
    if (position < 0) {
      throw new IllegalArgumentException("position is negative: " + position);
    }

    if (position < publishedLength) {
      throw new UnsupportedOperationException("can't modify published data");
    }

    ensureCapacity(position + 2);

    buffer[position] = (byte) (s >>> 8);
    buffer[position + 1] = (byte) s;
    length = Math.max(length, position + 2);
  }

  /**
   * Same byte layout as putShort; whether the value comes back signed or unsigned depends only on
   * reading it with getShort or getChar.
   */
  @Override
  public void putChar(final int position, final int c) throws BufferOverflowException {
    if (position < 0) {
      throw new IllegalArgumentException("position is negative: " + position);
    }

    if (position < publishedLength) {
      throw new UnsupportedOperationException("can't modify published data");
    }

    ensureCapacity(position + 2);

    buffer[position] = (byte) (c >>> 8);
    buffer[position + 1] = (byte) c;
    length = Math.max(length, position + 2);
  }

  /**
   * Big-endian, most significant byte first: 0x01020304 is stored as 01 02 03 04 and length grows
   * to at least position + 4.
   */
  @Override
  public void putInt(final int position, final int i) throws BufferOverflowException {
    if (position < 0) {
      throw new IllegalArgumentException("position is negative: " + position);
    }

    if (position < publishedLength) {
      throw new UnsupportedOperationException("can't modify published data");
    }

    ensureCapacity(position + 4);

    buffer[position] = (byte) (i >>> 24);
    buffer[position + 1] = (byte) (i >>> 16);
    buffer[position + 2] = (byte) (i >>> 8);
    buffer[position + 3] = (byte) (i);
    length = Math.max(length, position + 4);
  }

  /**
   * Same big-endian layout over eight bytes, shifting by 56 down to 0.
   */
  @Override
  public void putLong(final int position, final long l) throws BufferOverflowException {
    if (position < 0) {
      throw new IllegalArgumentException("position is negative: " + position);
    }

    if (position < publishedLength) {
      throw new UnsupportedOperationException("can't modify published data");
    }

    ensureCapacity(position + 8);

    buffer[position] = (byte) (l >>> 56);
    buffer[position + 1] = (byte) (l >>> 48);
    buffer[position + 2] = (byte) (l >>> 40);
    buffer[position + 3] = (byte) (l >>> 32);
    buffer[position + 4] = (byte) (l >>> 24);
    buffer[position + 5] = (byte) (l >>> 16);
    buffer[position + 6] = (byte) (l >>> 8);
    buffer[position + 7] = (byte) (l);
    length = Math.max(length, position + 8);
  }

  /**
   * Checking position >= length is the one-byte form of position + 1 > length used by the wider
   * reads.
   */
  @Override
  public boolean getBoolean(final int position) throws BufferUnderflowException {
    if (position < 0) {
      throw new IllegalArgumentException("position is negative: " + position);
    }

    if (position >= this.length) {
      throw newBufferUnderflowException(String.format("position out of bounds: %s >= %s", position, length));
    }

    return buffer[position] != 0;
  }

  @Override
  public byte getByte(final int position) throws BufferUnderflowException {
    if (position < 0) {
      throw new IllegalArgumentException("position is negative: " + position);
    }

    if (position >= this.length) {
      throw newBufferUnderflowException(String.format("position out of bounds: %s >= %s", position, length));
    }

    return buffer[position];
  }

  /**
   * Each byte is masked with 0xFF before shifting to stop sign extension, and the final cast
   * restores the sign: bytes FF FE give -2.
   */
  @Override
  public short getShort(final int position) throws BufferUnderflowException {
    if (position < 0) {
      throw new IllegalArgumentException("position is negative: " + position);
    }

    if (position + 2 > this.length) {
      throw newBufferUnderflowException(String.format("position/length out of bounds: %s + %s > %s", position, 2, length));
    }

    return (short) ((buffer[position] & 0xFF) << 8 | (buffer[position + 1] & 0xFF));
  }

  /**
   * Same assembly as getShort, but the char cast keeps it unsigned: bytes FF FE give 65534.
   */
  @Override
  public char getChar(final int position) throws BufferUnderflowException {
    if (position < 0) {
      throw new IllegalArgumentException("position is negative: " + position);
    }

    if (position + 2 > this.length) {
      throw newBufferUnderflowException(String.format("position/length out of bounds: %s + %s > %s", position, 2, length));
    }

    return (char) ((buffer[position] & 0xFF) << 8 | (buffer[position + 1] & 0xFF));
  }

  /**
   * Masks each byte and ORs the four shifted parts; bytes 01 02 03 04 give 0x01020304.
   */
  @Override
  public int getInt(final int position) throws BufferUnderflowException {
    if (position < 0) {
      throw new IllegalArgumentException("position is negative: " + position);
    }

    if (position + 4 > this.length) {
      throw newBufferUnderflowException(String.format("position/length out of bounds: %s + %s > %s", position, 4, length));
    }

    return (buffer[position] & 0xFF) << 24 |
            (buffer[position + 1] & 0xFF) << 16 |
            (buffer[position + 2] & 0xFF) << 8 |
            (buffer[position + 3] & 0xFF);
  }

  /**
   * The first byte needs no mask because shifting its sign-extended long left by 56 drops every
   * extension bit: byte 0x80 becomes 0x8000000000000000. The other bytes are masked with 0xFFL so
   * they enter without sign extension.
   */
  @Override
  public long getLong(final int position) throws BufferUnderflowException {
    if (position < 0) {
      throw new IllegalArgumentException("position is negative: " + position);
    }

    if (position + 8 > this.length) {
      throw newBufferUnderflowException(String.format("position/length out of bounds: %s + %s > %s", position, 8, length));
    }

    return ((long) buffer[position]) << 56 |
            (buffer[position + 1] & 0xFFL) << 48 |
            (buffer[position + 2] & 0xFFL) << 40 |
            (buffer[position + 3] & 0xFFL) << 32 |
            (buffer[position + 4] & 0xFFL) << 24 |
            (buffer[position + 5] & 0xFFL) << 16 |
            (buffer[position + 6] & 0xFFL) << 8 |
            (buffer[position + 7] & 0xFFL);
  }

  /**
   * Reserves maxLength bytes as the worst case but raises length only by the count VlqUtils
   * reports in lengthOut, which is why a local array stands in when the caller passes null.
   * Example: with maxLength 5 and a 2-byte encoding at position 10, capacity reaches at least 15
   * but length becomes at least 12.
   */
  @Override
  public void putVlqInt(final int position, final int maxLength, final int value, int[] lengthOut) throws BufferOverflowException {
    if (position < publishedLength) {
      throw new UnsupportedOperationException("can't modify published data");
    }

    if (lengthOut == null) {
      lengthOut = new int[1];
    }

    ensureCapacity(position + maxLength);

    VlqUtils.putVlqInt(buffer, position, maxLength, value, lengthOut);
    this.length = Math.max(this.length, position + lengthOut[0]);
  }

  /**
   * Same steps as putVlqInt for a long value: guard, reserve maxLength, encode, then extend length
   * by the reported count.
   */
  @Override
  public void putVlqLong(final int position, final int maxLength, final long value, int[] lengthOut) throws BufferOverflowException {
    if (position < publishedLength) {
      throw new UnsupportedOperationException("can't modify published data");
    }

    if (lengthOut == null) {
      lengthOut = new int[1];
    }

    ensureCapacity(position + maxLength);

    VlqUtils.putVlqLong(buffer, position, maxLength, value, lengthOut);
    length = Math.max(length, position + lengthOut[0]);
  }

  /**
   * Same steps as putVlqInt, encoded through the unsigned VlqUtils variant.
   */
  @Override
  public void putUnsignedVlqInt(final int position, final int maxLength, final int value, int[] lengthOut) throws BufferOverflowException {
    if (position < publishedLength) {
      throw new UnsupportedOperationException("can't modify published data");
    }

    if (lengthOut == null) {
      lengthOut = new int[1];
    }

    ensureCapacity(position + maxLength);

    VlqUtils.putUnsignedVlqInt(buffer, position, maxLength, value, lengthOut);
    length = Math.max(length, position + lengthOut[0]);
  }

  /**
   * Same steps as putVlqLong, encoded through the unsigned VlqUtils variant.
   */
  @Override
  public void putUnsignedVlqLong(final int position, final int maxLength, final long value, int[] lengthOut) throws BufferOverflowException {
    if (position < publishedLength) {
      throw new UnsupportedOperationException("can't modify published data");
    }

    if (lengthOut == null) {
      lengthOut = new int[1];
    }

    ensureCapacity(position + maxLength);

    VlqUtils.putUnsignedVlqLong(buffer, position, maxLength, value, lengthOut);
    length = Math.max(length, position + lengthOut[0]);
  }

  /**
   * Decoding is left to VlqUtils, which is given length rather than capacity as its limit;
   * lengthOut receives the count of bytes consumed.
   */
  @Override
  public int getVlqInt(final int position, final int[] lengthOut) throws BufferUnderflowException {
    return VlqUtils.getVlqInt(buffer, position, length, lengthOut);
  }

  @Override
  public long getVlqLong(final int position, final int[] lengthOut) throws BufferUnderflowException {
    return VlqUtils.getVlqLong(buffer, position, length, lengthOut);
  }

  @Override
  public int getUnsignedVlqInt(final int position, final int[] lengthOut) throws BufferUnderflowException {
    return VlqUtils.getUnsignedVlqInt(buffer, position, length, lengthOut);
  }

  @Override
  public long getUnsignedVlqLong(final int position, final int[] lengthOut) throws BufferUnderflowException {
    return VlqUtils.getUnsignedVlqLong(buffer, position, length, lengthOut);
  }

  /**
   * Checks both ranges and then hands this buffer's array to the source's byte-array overload, so
   * the byte comparison runs in the source implementation.
   */
  @Override
  public boolean rangeEquals(final int position, final ByteBuffer source, final int sourcePosition, final int length) throws BufferUnderflowException {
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

    if (sourcePosition + length > source.length()) {
      throw newBufferUnderflowException(String.format("source position/length out of bounds: %s + %s > %s", sourcePosition, length, source.length()));
    }

    if (position + length > this.length) {
      throw newBufferUnderflowException(String.format("position/length out of bounds: %s + %s > %s", position, length, this.length));
    }

    return source.rangeEquals(sourcePosition, buffer, position, length);
  }

  /**
   * Compares byte by byte and returns false at the first mismatch; a zero length compares equal.
   */
  @Override
  public boolean rangeEquals(int position, byte[] source, int sourcePosition, int length) throws BufferUnderflowException {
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

    if (sourcePosition + length > source.length) {
      throw newBufferUnderflowException(String.format("source position/length out of bounds: %s + %s > %s", sourcePosition, length, source.length));
    }

    if (position + length > this.length) {
      throw newBufferUnderflowException(String.format("position/length out of bounds: %s + %s > %s", position, length, this.length));
    }

    for (int i = 0; i < length; i++) {
      if (buffer[position + i] != source[sourcePosition + i]) {
        return false;
      }
    }

    return true;
  }

  /**
   * Any ByteBuffer with the same length and bytes is equal; the comparison goes through
   * bb.rangeEquals with this buffer's array over 0 to length, so capacity and position play no
   * part.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (!(o instanceof ByteBuffer))
      return false;

    final ByteBuffer bb = (ByteBuffer) o;
    return length == bb.length() && bb.rangeEquals(0, buffer, 0, length);
  }

  /**
   * Uses the 31-based formula of Arrays.hashCode on signed bytes, starting from 1: bytes 1, 2 give
   * 31 * 32 + 2 = 994. An empty range gives 1.
   */
  @Override
  public int rangeHashCode(int position, int length) {
    if (position < 0) {
      throw new IllegalArgumentException("offset is negative: " + position);
    }

    if (length < 0) {
      throw new IllegalArgumentException("length is negative: " + length);
    }

    if (position + length > this.length) {
      throw new IllegalArgumentException(String.format("position/length out of bounds: %s + %s > %s", position, length, this.length));
    }

    int hashCode = 1;
    for (int i = 0; i < length; i++) {
      hashCode = 31 * hashCode + buffer[position + i];
    }

    return hashCode;
  }

  /**
   * Same result as rangeHashCode(0, length); bytes past length and the spare capacity don't affect
   * it, matching what equals compares.
   */
  @Override
  public int hashCode() {
    int hashCode = 1;
    for (int i = 0; i < length; i++) {
      hashCode = 31 * hashCode + buffer[i];
    }

    return hashCode;
  }

}
