/*
 * Presents a fixed window of a shared ByteBuffer, starting at viewOffset and viewLength bytes
 * long, as a CursorByteBuffer whose positions all count from the window's start. Every operation
 * checks its range against the window, adds viewOffset and forwards to the underlying buffer, so
 * bytes written here land in that buffer. Writes may reach up to the capacity and grow the
 * readable length to cover what they wrote. Reads, views, cursors, comparisons and hashes are
 * limited to that length. Shrinking the length zeroes the bytes it drops, and view and cursor hand
 * out further windows over the same underlying buffer.
 */
package com.melritix.commons.io.buffer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;

import net.jcip.annotations.NotThreadSafe;

/**
 * Implements a {@link CursorByteBuffer} as a fixed-capacity view over a {@link ByteBuffer}.
 */
@NotThreadSafe
public class CursorViewByteBuffer extends AbstractCursorByteBuffer {
    // ------------------------------------------------------------------------
    // Fields

    private final ByteBuffer buffer;

    /**
     * Index in the underlying buffer where this window's position 0 lies; every method adds it to
     * its own position before forwarding.
     */
    private final int viewOffset;

    /**
     * Capacity of the window, fixed at construction; writes and length(int) are bounded by it.
     */
    private final int viewLength;

    /**
     * Cursor position, starting at 0; in this class it is only stored and returned by the two
     * position methods, and no other method here reads it.
     */
    private int position;

    /**
     * Readable extent within the window, from 0 up to viewLength; reads are bounded by it, and
     * writes raise it to the end of what they wrote.
     */
    private int length;

    // ------------------------------------------------------------------------
    // Constructor

    /**
     * Constructor.
     *
     * @param buffer       The underlying byte buffer;
     *                     must not be <code>null</code>. Note that the delivered
     *                     buffer is used by reference.
     * @param initOffset   The initial view offset
     * @param initLength   the initial view length
     */
    public CursorViewByteBuffer(final ByteBuffer buffer,
                                final int initOffset,
                                final int initLength) throws BufferUnderflowException {
        if (buffer == null) {
            throw new IllegalArgumentException("buffer is null");
        }

        if (initOffset < 0) {
            throw new IllegalArgumentException("viewOffset is negative: " + initOffset);
        }

        if (initLength < 0) {
            throw new IllegalArgumentException("viewLength is negative: " + initLength);
        }

        // The sum is checked against the underlying length so the whole window lies inside the
        // buffer. For example, offset 4 and length 8 fit a 16-byte buffer (12 <= 16), while offset
        // 10 and length 8 do not (18 > 16).
        if (initOffset + initLength > buffer.length()) {
            throw newBufferUnderflowException(
                    String.format("view offset/length out of bounds: %s + %s > %s",
                            initOffset, initLength, buffer.length())
            );
        }

        this.buffer = buffer;
        this.viewOffset = initOffset;
        this.viewLength = initLength;

        // The readable length starts at the full window, so every byte the window covers can be
        // read at once without writing first.
        this.length = initLength;
    }

    // ------------------------------------------------------------------------
    // Properties

    @Override
    public int position() {
        return position;
    }

    @Override
    public int length() {
        return length;
    }

    /**
     * Capacity stays at the construction-time window length because viewLength is final, which
     * matches isFixed returning true.
     */
    @Override
    public int capacity() {
        return viewLength;
    }

    @Override
    public boolean isFixed() {
        return true;
    }

    /**
     * Reports true when the window starts past 0, when the current readable length differs from
     * the underlying buffer's length, or when the underlying buffer is itself a subview. A window
     * at offset 0 covering a whole 16-byte buffer is not a subview until length(int) shrinks it,
     * say to 10.
     */
    @Override
    public boolean isSubview() {
        return (viewOffset != 0)
                || (buffer.length() != length)
                || buffer.isSubview();
    }

    /**
     * Returns a plain view over the same bytes, whose offset is translated into the underlying
     * buffer. With viewOffset 4, view(2, 3) covers underlying indexes 6 to 8.
     */
    @Override
    public ByteBuffer view(final int offset,
                           final int length) throws BufferUnderflowException {
        if (offset < 0) {
            throw new IllegalArgumentException("offset is negative: " + offset);
        }

        if (length < 0) {
            throw new IllegalArgumentException("length is negative: " + length);
        }

        // The range is bounded by the current readable length, not the capacity, so bytes past the
        // readable data can't be reached through the returned view.
        if (offset + length > this.length) {
            throw newBufferUnderflowException(
                    String.format("view offset/length out of bounds: %s + %s > %s",
                            offset, length, this.length)
            );
        }

        return new ViewByteBuffer(buffer, viewOffset + offset, length);
    }

    /**
     * Returns a new cursor over part of this window, sharing the underlying buffer so writes
     * through either one appear in both. The range must lie within the current readable length,
     * and the new cursor starts with its whole window readable and its position at 0.
     */
    @Override
    public CursorByteBuffer cursor(final int offset,
                                   final int length) throws BufferUnderflowException {
        if (offset < 0) {
            throw new IllegalArgumentException("offset is negative: " + offset);
        }

        if (length < 0) {
            throw new IllegalArgumentException("length is negative: " + length);
        }

        if (offset + length > this.length) {
            throw newBufferUnderflowException(
                    String.format("view offset/length out of bounds: %s + %s > %s",
                            offset, length, this.length)
            );
        }

        // Offsets compose: a window at 4 asked for a cursor at 2 gives a cursor whose viewOffset
        // is 6 in the underlying buffer.
        return new CursorViewByteBuffer(buffer, viewOffset + offset, length);
    }

    @Override
    public ImmutableByteBuffer toImmutableByteBuffer() {
        // When this window coincides with the whole underlying buffer, that buffer is handed over
        // directly; otherwise this window itself is passed.
        final ByteBuffer b = isSubview() ? this : buffer;

        return ByteBufferUtils.toImmutableByteBuffer(b);
    }

    // ------------------------------------------------------------------------
    // Operations

    @Override
    public void position(final int position) {
        this.position = position;
    }

    /**
     * Sets the readable length anywhere from 0 to the capacity. Growing exposes whatever the
     * underlying buffer already holds in the newly covered bytes; shrinking zeroes the bytes that
     * are dropped.
     */
    @Override
    public void length(final int length) throws BufferOverflowException {
        if (length < 0) {
            throw new IllegalArgumentException("length is negative: " + length);
        }

        if (length > viewLength) {
            throw new BufferOverflowException();
        }

        // The zeroing must come before the field is updated, because zero bounds its range by the
        // current length. Shrinking from 10 to 4 zeroes positions 4 to 9, a count of 6; with the
        // new length already stored, zero(4, 6) would fail its own check (10 > 4).
        if (this.length > length) {
            zero(length, this.length - length);
        }

        this.length = length;
    }

    /**
     * Clears bytes inside the readable length only, so bytes between the length and the capacity
     * can't be zeroed through this method.
     */
    @Override
    public void zero(final int position,
                     final int length) throws BufferOverflowException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }

        if (length < 0) {
            throw new IllegalArgumentException("length is negative: " + length);
        }

        if (position + length > this.length) {
            throw newBufferOverflowException(
                    String.format("position/length out of bounds: %s + %s > %s",
                            position, length, this.length)
            );
        }

        buffer.zero(viewOffset + position, length);
    }

    // ------------------------------------------------------------------------
    // Operations - Bytes

    @Override
    public void put(final int position,
                    final byte[] source,
                    final int sourcePosition,
                    final int length) throws BufferOverflowException {
        // Copies length bytes from the array into the window. The bound is the capacity, not the
        // current length, so a write may extend the readable data: with length 3, writing 4 bytes
        // at position 6 leaves length 10, and positions 3 to 5 keep whatever the underlying buffer
        // held.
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
            throw new IllegalArgumentException("length is negative");
        }

        // Array bounds raise IndexOutOfBoundsException, while running past the window raises
        // BufferOverflowException.
        if (sourcePosition + length > source.length) {
            throw new IndexOutOfBoundsException(
                    String.format("source position/length out of bounds: %s + %s > %s",
                            sourcePosition, length, source.length)
            );
        }

        if (position + length > viewLength) {
            throw newBufferOverflowException(
                    String.format("position/length out of bounds: %s + %s > %s",
                            position, length, viewLength)
            );
        }

        buffer.put(viewOffset + position, source, sourcePosition, length);
        // The length only grows after the copy returns, so a copy that throws leaves it unchanged;
        // a write wholly inside the current length leaves it as it is.
        this.length = Math.max(this.length, position + length);
    }

    /**
     * Reads are bounded by the readable length, so bytes between length and capacity can't be read
     * until a write or length(int) covers them; running past it raises BufferUnderflowException.
     */
    @Override
    public void get(final int position,
                    final byte[] dest,
                    final int destPosition,
                    final int length) throws BufferUnderflowException {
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
            throw new IndexOutOfBoundsException(
                    String.format("dest position/length out of bounds: %s + %s > %s",
                            destPosition, length, dest.length)
            );
        }

        if (position + length > this.length) {
            throw newBufferUnderflowException(
                    String.format("position/length out of bounds: %s + %s > %s",
                            position, length, this.length)
            );
        }

        buffer.get(viewOffset + position, dest, destPosition, length);
    }

    /**
     * Fills bytes from the stream starting at position, bounded by the capacity like put. If the
     * underlying read throws, the exception propagates before the length update, so the readable
     * length stays as it was.
     */
    @Override
    public void readFrom(final int position,
                         final InputStream source,
                         final int length) throws IOException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }

        if (source == null) {
            throw new IllegalArgumentException("source is null");
        }

        if (length < 0) {
            throw new IllegalArgumentException("length is negative");
        }

        if (position + length > viewLength) {
            throw newBufferOverflowException(
                    String.format("position/length out of bounds: %s + %s > %s",
                            position, length, viewLength)
            );
        }

        buffer.readFrom(viewOffset + position, source, length);
        this.length = Math.max(this.length, position + length);
    }


    /**
     * Follows the same rules as the InputStream variant, reading from a DataInput instead.
     */
    @Override
    public void readFrom(final int position,
                         final DataInput source,
                         final int length) throws IOException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }

        if (source == null) {
            throw new IllegalArgumentException("source is null");
        }

        if (length < 0) {
            throw new IllegalArgumentException("length is negative");
        }

        if (position + length > viewLength) {
            throw newBufferOverflowException(
                    String.format("position/length out of bounds: %s + %s > %s",
                            position, length, viewLength)
            );
        }

        buffer.readFrom(viewOffset + position, source, length);
        this.length = Math.max(this.length, position + length);
    }

    /**
     * Copies readable bytes of this window into dest. Only this window's side is bounded here;
     * destPosition and the room left in dest are passed to the underlying buffer's putTo as given.
     */
    @Override
    public void putTo(final int position,
                      final ByteBuffer dest,
                      final int destPosition,
                      final int length) throws BufferUnderflowException,
            BufferOverflowException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }

        if (dest == null) {
            throw new IllegalArgumentException("dest is null");
        }

        // Check arguments

        if (destPosition < 0) {
            throw new IllegalArgumentException("destPosition is negative: " + destPosition);
        }

        if (length < 0) {
            throw new IllegalArgumentException("length is negative: " + length);
        }

        if (position + length > this.length) {
            throw newBufferUnderflowException(
                    String.format("position/length out of bounds: %s + %s > %s",
                            position, length, this.length)
            );
        }

        buffer.putTo(viewOffset + position, dest, destPosition, length);
    }

    /**
     * Writes readable bytes to the DataOutput; like get, the range must end at or before the
     * current length.
     */
    @Override
    public void writeTo(final int position,
                        final DataOutput dest,
                        final int length) throws IOException {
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
            throw newBufferUnderflowException(
                    String.format("position/length out of bounds: %s + %s > %s",
                            position, length, this.length)
            );
        }

        buffer.writeTo(viewOffset + position, dest, length);
    }

    // ------------------------------------------------------------------------
    // Operations - Primitives

    @Override
    public void putBoolean(final int position,
                           final boolean b) throws BufferOverflowException {
        // A single-byte write needs position < capacity, and afterwards the length is at least
        // position + 1.
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }

        if (position >= viewLength) {
            throw newBufferOverflowException(
                    String.format("position out of bounds: %s >= %s",
                            position, viewLength)
            );
        }

        buffer.putBoolean(viewOffset + position, b);
        length = Math.max(length, position + 1);
    }

    @Override
    public void putByte(final int position, final int b) throws BufferOverflowException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }

        if (position >= viewLength) {
            throw newBufferOverflowException(
                    String.format("position out of bounds: %s >= %s",
                            position, viewLength)
            );
        }

        buffer.putByte(viewOffset + position, b);
        length = Math.max(length, position + 1);
    }

    /**
     * Two-byte values need position + 2 <= capacity; with capacity 8, position 6 is the last that
     * fits. The length then covers up to position + 2.
     */
    @Override
    public void putShort(final int position, final int s) throws BufferOverflowException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }

        if (position + 2 > viewLength) {
            throw newBufferOverflowException(
                    String.format("position/length out of bounds: %s + %s > %s",
                            position, 2, viewLength)
            );
        }

        buffer.putShort(viewOffset + position, s);
        length = Math.max(length, position + 2);
    }

    @Override
    public void putChar(final int position, final int c) throws BufferOverflowException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }

        if (position + 2 > viewLength) {
            throw newBufferOverflowException(
                    String.format("position/length out of bounds: %s + %s > %s",
                            position, 2, viewLength)
            );
        }

        buffer.putChar(viewOffset + position, c);
        length = Math.max(length, position + 2);
    }

    /**
     * Same scheme with a width of 4: capacity 8 allows positions 0 to 4, and writing at 4 raises
     * the length to 8.
     */
    @Override
    public void putInt(final int position, final int i) throws BufferOverflowException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }

        if (position + 4 > viewLength) {
            throw newBufferOverflowException(
                    String.format("position/length out of bounds: %s + %s > %s",
                            position, 4, viewLength)
            );
        }

        buffer.putInt(viewOffset + position, i);
        length = Math.max(length, position + 4);
    }

    /**
     * Width 8, so in a capacity-8 window only position 0 fits.
     */
    @Override
    public void putLong(final int position, final long l) throws BufferOverflowException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }

        if (position + 8 > viewLength) {
            throw newBufferOverflowException(
                    String.format("position/length out of bounds: %s + %s > %s",
                            position, 8, viewLength)
            );
        }

        buffer.putLong(viewOffset + position, l);
        length = Math.max(length, position + 8);
    }

    /**
     * Single-byte reads require position < length, not < capacity, so a byte past the readable
     * length is refused even when the window covers it.
     */
    @Override
    public boolean getBoolean(final int position) throws BufferUnderflowException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }

        if (position >= length) {
            throw newBufferUnderflowException(
                    String.format("position out of bounds: %s >= %s",
                            position, length)
            );
        }

        return buffer.getBoolean(viewOffset + position);
    }

    @Override
    public byte getByte(final int position) throws BufferUnderflowException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }

        if (position >= length) {
            throw newBufferUnderflowException(
                    String.format("position out of bounds: %s >= %s",
                            position, length)
            );
        }

        return buffer.getByte(viewOffset + position);
    }

    /**
     * Multi-byte reads require the whole value within the length: with length 5, getShort at 3
     * succeeds (5 <= 5), while getInt at 2 fails (6 > 5).
     */
    @Override
    public short getShort(final int position) throws BufferUnderflowException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }

        if (position + 2 > length) {
            throw newBufferUnderflowException(
                    String.format("position/length out of bounds: %s + %s > %s",
                            position, 2, length)
            );
        }

        return buffer.getShort(viewOffset + position);
    }

    @Override
    public char getChar(final int position) throws BufferUnderflowException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }

        if (position + 2 > length) {
            throw newBufferUnderflowException(
                    String.format("position/length out of bounds: %s + %s > %s",
                            position, 2, length)
            );
        }

        return buffer.getChar(viewOffset + position);
    }

    @Override
    public int getInt(final int position) throws BufferUnderflowException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }

        if (position + 4 > length) {
            throw newBufferUnderflowException(
                    String.format("position/length out of bounds: %s + %s > %s",
                            position, 4, length)
            );
        }

        return buffer.getInt(viewOffset + position);
    }

    @Override
    public long getLong(final int position) throws BufferUnderflowException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }

        if (position + 8 > length) {
            throw newBufferUnderflowException(
                    String.format("position/length out of bounds: %s + %s > %s",
                            position, 8, length)
            );
        }

        return buffer.getLong(viewOffset + position);
    }

    /**
     * The encoded size is only known after encoding, so the capacity is enforced by the limit
     * passed down rather than by a check up front, and the length grows by the count reported back
     * in lengthOut. A null lengthOut is replaced by a local array, so callers that don't need the
     * count may pass null.
     */
    @Override
    public void putVlqInt(final int position,
                          final int maxLength,
                          final int value,
                          int[] lengthOut) throws BufferOverflowException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }

        // The limit passed down is the smaller of maxLength and the bytes left between position
        // and the capacity. For example, maxLength 5, capacity 12 and position 10 give a limit
        // of 2. The length grows to cover the bytes written.
        if (lengthOut == null) {
            lengthOut = new int[1];
        }

        buffer.putVlqInt(viewOffset + position, Math.min(maxLength, viewLength - position), value, lengthOut);
        length = Math.max(length, position + lengthOut[0]);
    }

    /**
     * Same scheme as putVlqInt, for a long value.
     */
    @Override
    public void putVlqLong(final int position,
                           final int maxLength,
                           final long value,
                           int[] lengthOut) throws BufferOverflowException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }

        if (lengthOut == null) {
            lengthOut = new int[1];
        }

        buffer.putVlqLong(viewOffset + position, Math.min(maxLength, viewLength - position), value, lengthOut);
        length = Math.max(length, position + lengthOut[0]);
    }

    /**
     * Unsigned int form of the same limit-and-grow scheme.
     */
    @Override
    public void putUnsignedVlqInt(final int position,
                                  final int maxLength,
                                  final int value,
                                  int[] lengthOut) throws BufferOverflowException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }

        if (lengthOut == null) {
            lengthOut = new int[1];
        }

        buffer.putUnsignedVlqInt(viewOffset + position, Math.min(maxLength, viewLength - position), value, lengthOut);
        length = Math.max(length, position + lengthOut[0]);
    }

    /**
     * Unsigned long form of the same limit-and-grow scheme.
     */
    @Override
    public void putUnsignedVlqLong(final int position,
                                   final int maxLength,
                                   final long value,
                                   int[] lengthOut) throws BufferOverflowException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }

        if (lengthOut == null) {
            lengthOut = new int[1];
        }

        buffer.putUnsignedVlqLong(viewOffset + position, Math.min(maxLength, viewLength - position), value, lengthOut);
        length = Math.max(length, position + lengthOut[0]);
    }

    /**
     * The encoded size is only known once the value is decoded, so the read runs first and the
     * bound check uses the count it reports. A value whose encoding ends past the readable length
     * is decoded and then rejected with BufferUnderflowException instead of being returned; at
     * position 8 with length 10, a 3-byte encoding ends at 11 and is refused.
     */
    @Override
    public int getVlqInt(final int position, int[] lengthOut)
            throws BufferUnderflowException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }

        if (lengthOut == null) {
            lengthOut = new int[1];
        }

        final int result = buffer.getVlqInt(viewOffset + position, lengthOut);

        if (position + lengthOut[0] > length) {
            throw newBufferUnderflowException(
                    String.format("position/length out of bounds: %s + %s > %s",
                            position, lengthOut[0], length)
            );
        }

        return result;
    }

    /**
     * Same read-then-check order as getVlqInt, for a long value.
     */
    @Override
    public long getVlqLong(final int position, int[] lengthOut)
            throws BufferUnderflowException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }

        if (lengthOut == null) {
            lengthOut = new int[1];
        }

        final long result = buffer.getVlqLong(viewOffset + position, lengthOut);

        if (position + lengthOut[0] > length) {
            throw newBufferUnderflowException(
                    String.format("position/length out of bounds: %s + %s > %s",
                            position, lengthOut[0], length)
            );
        }

        return result;
    }

    /**
     * Same read-then-check order, for an unsigned int.
     */
    @Override
    public int getUnsignedVlqInt(final int position, int[] lengthOut)
            throws BufferUnderflowException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }

        if (lengthOut == null) {
            lengthOut = new int[1];
        }

        final int result = buffer.getUnsignedVlqInt(viewOffset + position, lengthOut);

        if (position + lengthOut[0] > length) {
            throw newBufferUnderflowException(
                    String.format("position/length out of bounds: %s + %s > %s",
                            position, lengthOut[0], length)
            );
        }

        return result;
    }

    /**
     * Same read-then-check order, for an unsigned long.
     */
    @Override
    public long getUnsignedVlqLong(final int position, int[] lengthOut)
            throws BufferUnderflowException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }

        if (lengthOut == null) {
            lengthOut = new int[1];
        }

        final long result = buffer.getUnsignedVlqLong(viewOffset + position, lengthOut);

        if (position + lengthOut[0] > length) {
            throw newBufferUnderflowException(
                    String.format("position/length out of bounds: %s + %s > %s",
                            position, lengthOut[0], length)
            );
        }

        return result;
    }

    // ------------------------------------------------------------------------
    // Operations - Ranges

    @Override
    public boolean rangeEquals(final int position,
                               final ByteBuffer source,
                               final int sourcePosition,
                               final int length) throws BufferUnderflowException {
        // Compares length bytes of this window at position with source at sourcePosition. Both
        // ranges are checked first, the source against its own length and this window against its
        // readable length, and either one running over raises BufferUnderflowException.
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }

        if (source == null) {
            throw new IllegalArgumentException("source is null");
        }

        // Check arguments

        if (sourcePosition < 0) {
            throw new IllegalArgumentException("sourcePosition is negative: " + sourcePosition);
        }

        if (length < 0) {
            throw new IllegalArgumentException("length is negative: " + length);
        }

        if (sourcePosition + length > source.length()) {
            throw newBufferUnderflowException(
                    String.format("source position/length out of bounds: %s + %s > %s",
                            sourcePosition, length, source.length())
            );
        }

        if (position + length > this.length) {
            throw newBufferUnderflowException(
                    String.format("position/length out of bounds: %s + %s > %s",
                            position, length, this.length)
            );
        }

        return buffer.rangeEquals(viewOffset + position, source, sourcePosition, length);
    }

    /**
     * Array form of the same comparison; here a short source array raises
     * BufferUnderflowException, not the IndexOutOfBoundsException that put uses for array bounds.
     */
    @Override
    public boolean rangeEquals(final int position,
                               final byte[] source,
                               final int sourcePosition,
                               final int length) throws BufferUnderflowException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }

        if (source == null) {
            throw new IllegalArgumentException("source is null");
        }

        // Check arguments

        if (sourcePosition < 0) {
            throw new IllegalArgumentException("sourcePosition is negative: " + sourcePosition);
        }

        if (length < 0) {
            throw new IllegalArgumentException("length is negative: " + length);
        }

        if (sourcePosition + length > source.length) {
            throw newBufferUnderflowException(
                    String.format("source position/length out of bounds: %s + %s > %s",
                            sourcePosition, length, source.length)
            );
        }

        if (position + length > this.length) {
            throw newBufferUnderflowException(
                    String.format("position/length out of bounds: %s + %s > %s",
                            position, length, this.length)
            );
        }

        return buffer.rangeEquals(viewOffset + position, source, sourcePosition, length);
    }

    /**
     * Hashes a range within the readable length by forwarding to the underlying buffer's
     * rangeHashCode; a range ending past the length raises IllegalArgumentException here.
     */
    @Override
    public int rangeHashCode(final int position,
                             final int length) {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }
        if (length < 0) {
            throw new IllegalArgumentException("length is negative: " + length);
        }
        if (position + length > this.length) {
            throw new IllegalArgumentException(
                    String.format("position/length out of bounds: %s + %s > %s",
                            position, length, this.length)
            );
        }

        return buffer.rangeHashCode(viewOffset + position, length);
    }

    /**
     * The hash covers only the readable bytes, from the window's start up to length, so it changes
     * when the length or those bytes change, while bytes between length and capacity have no
     * effect on it.
     */
    @Override
    public int hashCode() {
        return buffer.rangeHashCode(viewOffset, this.length);
    }
}
