/*
 * Stores bytes in one fixed array and tracks a logical length inside it, separate from the array's
 * capacity. Writes are bounds-checked against capacity and raise the length to the end of the
 * furthest byte written, while reads are checked against the length, so only written content can
 * be read back. Multi-byte numbers are stored big-endian with shifts and masks. VLQ encoding is
 * handed to VlqUtils, and the number of bytes it reports is used to update the length. The
 * position field is only stored and returned in this class.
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

import net.jcip.annotations.NotThreadSafe;

/**
 * A {@code FixedByteBuffer} is a byte buffer backed by a fixed size byte array. The length of a {@code FixedByteBuffer}
 * is not allowed to exceed it's capacity (and may never be negative). If a read or write operation exceeds those
 * bounds, a {@link BufferUnderflowException} or {@link BufferOverflowException} is thrown, respectively.
 */
@NotThreadSafe
public final class FixedByteBuffer extends AbstractCursorByteBuffer {
    /**
     * The backing array; its size is the capacity and never changes, while the bytes from index 0
     * up to length are the logical content.
     */
    private final byte[] buffer;
    private int position;
    /**
     * Logical end of content, kept between 0 and buffer.length; reads must end at or before it,
     * and writes may move it forward.
     */
    private int length;

    /**
     * Creates an empty {@code FixedByteBuffer} with the specified fixed capacity.
     *
     * @param capacity the fixed size of this {@code FixedByteBuffer}
     */
    public FixedByteBuffer(final int capacity) {
        this(new byte[capacity]);
        // The delegated constructor sets length to the array size, so it is reset to 0 here to
        // make the new buffer empty; the new array is already zero-filled by Java.
        this.length = 0;
    }

    /**
     * Creates a {@code FixedByteBuffer} backed by the specified byte array with the same capacity and length.
     *
     * @param buffer the byte array backing this {@code FixedByteBuffer}
     */
    public FixedByteBuffer(final byte[] buffer) {
        if (buffer == null) {
            throw new IllegalArgumentException("buffer is null");
        }
        this.buffer = buffer;
        // The whole array counts as content, so a 16-byte array gives length 16 and capacity 16,
        // and nothing is copied.
        this.length = buffer.length;
    }

    /**
     * Creates a {@code FixedByteBuffer} with the same capacity and length as the specified buffer, containing a copy of
     * it's contents.
     *
     * @param buffer the source buffer to copy
     */
    public FixedByteBuffer(final ByteBuffer buffer) {
        // Sized to the source's length, so the copy ends up with capacity equal to that length and
        // no room left to grow.
        this(buffer.length());
        put(buffer);
    }

    /**
     * Returns the backing byte array used by this {@code FixedByteBuffer}.
     *
     * @return this {@code FixedByteBuffer}'s backing byte array
     */
    public byte[] getBuffer() {
        // Returns the live array, not a copy; writes made through it are not counted in length.
        return buffer;
    }

    @Override
    public int position() {
        return position;
    }

    @Override
    public int length() {
        return length;
    }

    @Override
    public int capacity() {
        // The capacity is simply the array size, fixed at construction.
        return buffer.length;
    }

    @Override
    public boolean isFixed() {
        return true;
    }

    @Override
    public void position(final int position) {
        this.position = position;
    }

    @Override
    public void length(final int length) throws BufferOverflowException {
        // The new length must lie between 0 and capacity; a value above capacity throws
        // BufferOverflowException, since the array cannot grow.
        if (length < 0) {
            throw new IllegalArgumentException("length is negative: " + length);
        }
        if (length > buffer.length) {
            throw new BufferOverflowException();
        }
        // When shrinking, the dropped tail is zeroed before length is lowered, because zero()
        // checks its range against the current length; going from 10 to 4 calls zero(4, 6), and 4
        // + 6 = 10 passes that check. Growing exposes whatever bytes already lie past the old
        // length.
        if (this.length > length) {
            zero(length, this.length - length);
        }
        this.length = length;
    }

    @Override
    public void zero(final int position, final int length) throws BufferOverflowException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }
        if (length < 0) {
            throw new IllegalArgumentException("length is negative: " + length);
        }
        // The bound is the logical length, not capacity, so only content can be cleared; length
        // itself stays unchanged.
        if (position + length > this.length) {
            throw newBufferOverflowException(String.format("position/length out of bounds; %s + %s > %s", position, length, this.length));
        }
        Arrays.fill(buffer, position, position + length, (byte) 0);
    }

    @Override
    public void put(final int position, final byte[] source, final int sourcePosition,
                    final int length) throws BufferOverflowException {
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
        // A bad range in the caller's array gives IndexOutOfBoundsException, while a bad range in
        // this buffer gives BufferOverflowException.
        if (sourcePosition + length > source.length) {
            throw new IndexOutOfBoundsException(
                    String.format("source position/length out of bounds: %s + %s > %s", sourcePosition, length, source.length));
        }
        // Checked against capacity rather than length, so a write may run past the current end and
        // extend the content.
        if (position + length > buffer.length) {
            throw newBufferOverflowException(String.format("position/length out of bounds: %s + %s > %s", position, length, buffer.length));
        }
        System.arraycopy(source, sourcePosition, buffer, position, length);
        // Length only grows: with length 10, writing 3 bytes at 4 keeps 10, and writing 3 bytes at
        // 12 makes it 15, leaving bytes 10 and 11 as they were.
        this.length = Math.max(this.length, position + length);
    }

    @Override
    public void get(final int position, final byte[] dest, final int destPosition,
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
            throw new IndexOutOfBoundsException(String.format("dest position/length out of bounds: %s + %s > %s", destPosition, length, dest.length));
        }
        // Reads are limited to the logical length even when capacity would allow more, so reading
        // unwritten space throws BufferUnderflowException.
        if (position + length > this.length) {
            throw newBufferUnderflowException(String.format("position/length out of bounds: %s + %s > %s", position, length, this.length));
        }
        System.arraycopy(buffer, position, dest, destPosition, length);
    }

    @Override
    public void readFrom(final int position, final InputStream source, final int length) throws IOException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }
        if (source == null) {
            throw new IllegalArgumentException("source is null");
        }
        if (length < 0) {
            throw new IllegalArgumentException("length is negative: " + length);
        }
        // The same capacity check as put, so bytes read from the stream may extend the content.
        if (position + length > buffer.length) {
            throw newBufferOverflowException(String.format("position/length out of bounds: %s + %s > %s", position, length, buffer.length));
        }
        ByteBufferImplUtils.read(source, buffer, position, length);
        // Length is updated only after the read returns; if the read throws, the exception
        // propagates and length stays as it was.
        this.length = Math.max(this.length, position + length);
    }

    @Override
    public void readFrom(final int position, final DataInput source, final int length) throws IOException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }
        if (source == null) {
            throw new IllegalArgumentException("source is null");
        }
        if (length < 0) {
            throw new IllegalArgumentException("length is negative: " + length);
        }
        if (position + length > buffer.length) {
            throw newBufferOverflowException(String.format("position/length out of bounds: %s + %s > %s", position, length, buffer.length));
        }
        // readFully blocks until all length bytes have arrived, or throws EOFException if the
        // input ends first; in that case length is left unchanged.
        source.readFully(buffer, position, length);
        this.length = Math.max(this.length, position + length);
    }

    @Override
    public void putTo(final int position, final ByteBuffer dest, final int destPosition,
                      final int length) throws BufferUnderflowException, BufferOverflowException {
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
        // Only this buffer's range is checked here; the destination's bounds are left to dest.put.
        if (position + length > this.length) {
            throw newBufferUnderflowException(String.format("position/length out of bounds: %s + %s > %s", position, length, this.length));
        }
        dest.put(destPosition, buffer, position, length);
    }

    @Override
    public void writeTo(final int position, final DataOutput dest, final int length) throws IOException {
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
        // Writes length bytes from the backing array, starting at position, to the output.
        dest.write(buffer, position, length);
    }

    @Override
    public void putBoolean(final int position, final boolean b) throws BufferOverflowException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }
        if (position >= buffer.length) {
            throw newBufferOverflowException(String.format("position out of bounds: %s >= %s", position, buffer.length));
        }
        // Stored as 1 or 0; getBoolean treats any nonzero byte as true.
        buffer[position] = b ? (byte) 1 : 0;
        this.length = Math.max(this.length, position + 1);
    }

    @Override
    public void putByte(final int position, final int b) throws BufferOverflowException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }
        if (position >= buffer.length) {
            throw newBufferOverflowException(String.format("position out of bounds: %s >= %s", position, buffer.length));
        }
        buffer[position] = (byte) b;
        this.length = Math.max(this.length, position + 1);
    }

    @Override
    public void putShort(final int position, final int s) throws BufferOverflowException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }
        if (position + 2 > buffer.length) {
            throw newBufferOverflowException(String.format("position/length out of bounds: %s + %s > %s", position, 2, buffer.length));
        }
        // Big-endian: s = 0x1234 stores 0x12 at position and 0x34 at position + 1; any bits above
        // the low 16 are dropped by the byte casts.
        buffer[position] = (byte) (s >>> 8);
        buffer[position + 1] = (byte) (s);
        this.length = Math.max(this.length, position + 2);
    }

    @Override
    public void putChar(final int position, final int c) throws BufferOverflowException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }
        if (position + 2 > buffer.length) {
            throw newBufferOverflowException(String.format("position/length out of bounds: %s + %s > %s", position, 2, buffer.length));
        }
        // Same byte layout as putShort, so a char and a short with equal low 16 bits encode
        // identically.
        buffer[position] = (byte) (c >>> 8);
        buffer[position + 1] = (byte) (c);
        this.length = Math.max(this.length, position + 2);
    }

    @Override
    public void putInt(final int position, final int i) throws BufferOverflowException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }
        if (position + 4 > buffer.length) {
            throw newBufferOverflowException(String.format("position/length out of bounds: %s + %s > %s", position, 4, buffer.length));
        }
        // High byte first: i = 0x01020304 is stored as 01 02 03 04.
        buffer[position] = (byte) (i >>> 24);
        buffer[position + 1] = (byte) (i >>> 16);
        buffer[position + 2] = (byte) (i >>> 8);
        buffer[position + 3] = (byte) (i);
        this.length = Math.max(this.length, position + 4);
    }

    @Override
    public void putLong(final int position, final long l) throws BufferOverflowException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }
        if (position + 8 > buffer.length) {
            throw newBufferOverflowException(String.format("position/length out of bounds: %s + %s > %s", position, 8, buffer.length));
        }
        // Eight bytes, most significant first, using the same pattern as putInt.
        buffer[position] = (byte) (l >>> 56);
        buffer[position + 1] = (byte) (l >>> 48);
        buffer[position + 2] = (byte) (l >>> 40);
        buffer[position + 3] = (byte) (l >>> 32);
        buffer[position + 4] = (byte) (l >>> 24);
        buffer[position + 5] = (byte) (l >>> 16);
        buffer[position + 6] = (byte) (l >>> 8);
        buffer[position + 7] = (byte) (l);
        this.length = Math.max(this.length, position + 8);
    }

    @Override
    public boolean getBoolean(final int position) throws BufferUnderflowException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }
        // A single byte is readable only below the logical length; position == length is already
        // out of range.
        if (position >= length) {
            throw newBufferUnderflowException(String.format("position out of bounds: %s >= %s", position, length));
        }
        return buffer[position] != 0;
    }

    @Override
    public byte getByte(final int position) throws BufferUnderflowException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }
        if (position >= length) {
            throw newBufferUnderflowException(String.format("position out of bounds: %s >= %s", position, length));
        }
        return buffer[position];
    }

    @Override
    public short getShort(final int position) throws BufferUnderflowException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }
        if (position + 2 > length) {
            throw newBufferUnderflowException(String.format("position/length out of bounds: %s + %s > %s", position, 2, length));
        }
        // Each byte is masked with 0xFF so the sign of a byte does not spread into the other bits;
        // the bytes FF 80 give 0xFF80, which the short cast turns into -128.
        return (short) (((buffer[position] & 0xFF) << 8) | ((buffer[position + 1] & 0xFF)));
    }

    @Override
    public char getChar(final int position) throws BufferUnderflowException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }
        if (position + 2 > length) {
            throw newBufferUnderflowException(String.format("position/length out of bounds: %s + %s > %s", position, 2, length));
        }
        // Same assembly as getShort, but char is unsigned, so the bytes FF 80 give 65408 rather
        // than -128.
        return (char) (((buffer[position] & 0xFF) << 8) | ((buffer[position + 1] & 0xFF)));
    }

    @Override
    public int getInt(final int position) throws BufferUnderflowException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }
        if (position + 4 > length) {
            throw newBufferUnderflowException(String.format("position/length out of bounds: %s + %s > %s", position, 4, length));
        }
        // No final cast is needed: the first byte shifted by 24 fills the int's top bits, which
        // carry the sign.
        return ((buffer[position] & 0xFF) << 24) |
                ((buffer[position + 1] & 0xFF) << 16) |
                ((buffer[position + 2] & 0xFF) << 8) |
                ((buffer[position + 3] & 0xFF));
    }

    @Override
    public long getLong(final int position) throws BufferUnderflowException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }
        if (position + 8 > length) {
            throw newBufferUnderflowException(String.format("position/length out of bounds: %s + %s > %s", position, 8, length));
        }
        // The first byte needs no mask, since shifting left by 56 pushes its sign-extended upper
        // bits out of the long. The other bytes are masked with 0xFFL so the work is done in long
        // arithmetic; with an int mask, shifts of 32 or more would wrap around.
        return (((long) buffer[position]) << 56) |
                ((buffer[position + 1] & 0xFFL) << 48) |
                ((buffer[position + 2] & 0xFFL) << 40) |
                ((buffer[position + 3] & 0xFFL) << 32) |
                ((buffer[position + 4] & 0xFFL) << 24) |
                ((buffer[position + 5] & 0xFFL) << 16) |
                ((buffer[position + 6] & 0xFFL) << 8) |
                ((buffer[position + 7] & 0xFFL));
    }

    @Override
    public void putVlqInt(final int position, final int maxLength, final int value,
                          final int[] lengthOut) throws BufferOverflowException {
        // The encoded byte count is needed to update length, so a one-element scratch array stands
        // in when the caller passes no lengthOut.
        final int[] va = lengthOut == null ? new int[1] : lengthOut;
        // Gets the whole backing array, with no range check here, so encoding is bounded by
        // capacity rather than by length.
        VlqUtils.putVlqInt(buffer, position, maxLength, value, va);
        // va[0] holds the encoded byte count; writing 3 bytes at position 8 raises length to at
        // least 11.
        this.length = Math.max(this.length, position + va[0]);
    }

    @Override
    public void putVlqLong(final int position, final int maxLength, final long value,
                           final int[] lengthOut) throws BufferOverflowException {
        // Same scratch-array pattern as putVlqInt, for the long form.
        final int[] va = lengthOut == null ? new int[1] : lengthOut;
        VlqUtils.putVlqLong(buffer, position, maxLength, value, va);
        this.length = Math.max(this.length, position + va[0]);
    }

    @Override
    public void putUnsignedVlqInt(final int position, final int maxLength, final int value,
                                  final int[] lengthOut) throws BufferOverflowException {
        // Same scratch-array pattern as putVlqInt, for the unsigned int form.
        final int[] va = lengthOut == null ? new int[1] : lengthOut;
        VlqUtils.putUnsignedVlqInt(buffer, position, maxLength, value, va);
        this.length = Math.max(this.length, position + va[0]);
    }

    @Override
    public void putUnsignedVlqLong(final int position, final int maxLength, final long value,
                                   final int[] lengthOut) throws BufferOverflowException {
        // Same scratch-array pattern as putVlqInt, for the unsigned long form.
        final int[] va = lengthOut == null ? new int[1] : lengthOut;
        VlqUtils.putUnsignedVlqLong(buffer, position, maxLength, value, va);
        this.length = Math.max(this.length, position + va[0]);
    }

    @Override
    public int getVlqInt(final int position, final int[] lengthOut) throws BufferUnderflowException {
        // Decoding stops at length, so it cannot run past the logical end.
        return VlqUtils.getVlqInt(buffer, position, length, lengthOut);
    }

    @Override
    public long getVlqLong(final int position, final int[] lengthOut) throws BufferUnderflowException {
        // Like getVlqInt, passes length as the decode limit, so bytes past the content are never
        // read.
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

    @Override
    public boolean rangeEquals(final int position, final ByteBuffer source,
                               final int sourcePosition, final int length) throws BufferUnderflowException {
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
        // Here an out-of-range source gives BufferUnderflowException, not the
        // IndexOutOfBoundsException that put and get use for caller arrays.
        if (sourcePosition + length > source.length()) {
            throw newBufferUnderflowException(String.format("source position/length out of bounds: %s + %s > %s", sourcePosition, length, source.length()));
        }
        if (position + length > this.length) {
            throw newBufferUnderflowException(String.format("position/length out of bounds: %s + %s > %s", position, length, this.length));
        }
        // Both ranges are checked first, then the comparison is handed to the source, which
        // compares its bytes against this backing array.
        return source.rangeEquals(sourcePosition, buffer, position, length);
    }

    @Override
    public boolean rangeEquals(final int position, final byte[] source, final int sourcePosition,
                               final int length) throws BufferUnderflowException {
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
        // Compares byte by byte and returns false at the first difference; a length of 0 returns
        // true.
        for (int i = 0; i < length; i++) {
            if (buffer[position + i] != source[sourcePosition + i]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Any ByteBuffer can be equal, whatever its concrete type; capacity and position are not
        // compared.
        if (!(o instanceof ByteBuffer)) {
            return false;
        }
        final ByteBuffer bb = (ByteBuffer) o;
        // The other buffer compares its own first length bytes against this array; the length
        // check runs first, so that range is never too long.
        return this.length == bb.length() && bb.rangeEquals(0, buffer, 0, length);
    }

    @Override
    public int rangeHashCode(final int position, final int length) {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }
        if (length < 0) {
            throw new IllegalArgumentException("length is negative: " + length);
        }
        // Unlike the read methods, an out-of-range request here throws IllegalArgumentException
        // rather than BufferUnderflowException.
        if (position + length > this.length) {
            throw new IllegalArgumentException(String.format("position/length out of bounds: %s + %s > %s", position, length, this.length));
        }
        // Starts at 1 and computes 31 * h + byte over the range, using signed byte values; the
        // bytes {1, 2} give 31 * 32 + 2 = 994.
        int hashCode = 1;
        for (int i = 0; i < length; i++) {
            hashCode = 31 * hashCode + buffer[position + i];
        }
        return hashCode;
    }

    @Override
    public int hashCode() {
        // The same formula over bytes 0 to length, so it equals rangeHashCode(0, length); bytes
        // past length do not count, matching equals.
        int hashCode = 1;
        for (int i = 0; i < length; i++) {
            hashCode = 31 * hashCode + buffer[i];
        }
        return hashCode;
    }
}
