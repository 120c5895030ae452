/*
 * A growable in-memory byte buffer backed by a plain Java array, addressed by absolute positions.
 * Every write method first calls ensureCapacity so the array can hold the bytes, then raises the
 * logical length to cover the highest byte written. Every read method checks against that logical
 * length, not the array's capacity. Multi-byte numbers are stored big-endian, variable-length
 * quantities are encoded by VlqUtils, and equality and hashing consider only the bytes from 0 up
 * to the logical length.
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
 *
 * ArrayExpandableByteBuffer is a versatile implementation of a byte buffer, since the source can be copied
 * from and to all types of buffers directly
 *
 */
@NotThreadSafe
@SuppressWarnings("ConstantConditions")
public class ArrayExpandableByteBuffer extends AbstractCursorByteBuffer {

    /**
     * Default initial capacity.
     */
    private static final int DEFAULT_INITIAL_CAPACITY = 32;

    /**
     * Backing array, whose size is the capacity. It is replaced by a larger copy whenever a write
     * needs more room, so any outside reference to it goes stale after growth.
     */
    private byte[] buffer;
    /**
     * Logical size, always at most buffer.length, because every path that raises it calls
     * ensureCapacity first. Reads and comparisons stop here, not at the capacity.
     */
    private int length;
    /**
     * Cursor stored for the cursor-based API. None of the absolute-position methods in this class
     * read or change it.
     */
    private int position;

    /**
     * Starts with a 32-byte array and a logical length of zero.
     */
    public ArrayExpandableByteBuffer() {
        this(DEFAULT_INITIAL_CAPACITY);
    }

    /**
     * A capacity of zero is allowed. The first write then grows the array to exactly the requested
     * size, since half of zero adds nothing.
     */
    public ArrayExpandableByteBuffer(int initialCapacity) {
        if (initialCapacity < 0) {
            throw new IllegalArgumentException("initialCapacity is negative: " + initialCapacity);
        }
        this.buffer = new byte[initialCapacity];
    }

    /**
     * The array is sized to the source's length, so a copy of that many bytes fits without any
     * regrowth.
     */
    public ArrayExpandableByteBuffer(ByteBuffer buffer) {
        this(buffer.length());
        put(buffer);
    }

    /**
     * Returns the live backing array, not a copy, for package-internal use. Only the first
     * length() bytes are content, and the reference changes after any growth.
     */
    byte[] getUnderlyingBuffer() {
        return this.buffer;
    }

    @Override
    public int position() {
        return this.position;
    }

    @Override
    public int length() {
        return this.length;
    }

    @Override
    public int capacity() {
        return this.buffer.length;
    }

    @Override
    public boolean isFixed() {
        return false;
    }

    @Override
    public void position(int position) {
        this.position = position;
    }

    @Override
    public void length(int length) {
        if (length < 0) {
            throw new IllegalArgumentException("length is negative: " + length);
        }

        // Shrinking from 10 to 4 clears bytes 4..9 before length drops. A later growth then
        // exposes zeros instead of old content. This call must come before the assignment, because
        // zero() bounds-checks against the old length.
        if (this.length > length) {
            // shrinking the buffer: target the area to clear so that previous usage are not spotted
            zero(length, this.length - length);
        } else {
            // expanding the buffer: make sure the internal buffer can accommodate the request length
            ensureCapacity(length);
        }

        this.length = length;
    }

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

        // Clears the range in place without changing length. A zero length is a no-op.
        Arrays.fill(buffer, position, position + length, (byte) 0);
    }

    /**
     * The write may start past the current length. For example, with length 4, writing 3 bytes at
     * 10 grows the array and sets length to 13, leaving bytes 4..9 readable as part of the
     * content.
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
        // A bad source range is reported as IndexOutOfBoundsException, while ranges inside this
        // buffer use the buffer exceptions.
        if (sourcePosition + length > source.length) {
            throw new IndexOutOfBoundsException(String.format("source position/length out of bounds: %s + %s > %s", sourcePosition, length, source.length));
        }

        // Room must exist before System.arraycopy, which would otherwise fail on a too-short
        // array.
        ensureCapacity(position + length);
        System.arraycopy(source, sourcePosition, this.buffer, position, length);

        // update length
        this.length = Math.max(this.length, position + length);
    }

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

        System.arraycopy(this.buffer, position, dest, destPosition, length);
    }

    /**
     * If the stream read throws, the length is left unchanged. The array may already have grown
     * and been partly overwritten, though.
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

        // Space for the whole request is reserved before reading, so the helper can fill the array
        // directly.
        ensureCapacity(position + length);
        ByteBufferImplUtils.read(source, this.buffer, position, length);

        // update length
        this.length = Math.max(this.length, position + length);
    }

    /**
     * DataInput.readFully either fills all the requested bytes or throws, typically an
     * EOFException. The length is raised only after it returns.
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

        ensureCapacity(position + length);
        source.readFully(this.buffer, position, length);

        // update length
        this.length = Math.max(this.length, position + length);
    }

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

        dest.put(destPosition, this.buffer, position, length);
    }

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

        dest.write(this.buffer, position, length);
    }

    /**
     * Grows by half the old capacity, or straight to the requested size if that is larger. For
     * example, old capacity 32 and request 33 give 48, while request 100 gives 100. Old capacity 0
     * or 1 always jumps to the request. Arrays.copyOf keeps the old bytes and zero-fills the new
     * tail.
     */
    private void ensureCapacity(int capacity) {
        int oldCapacity = this.buffer.length;
        if (capacity > oldCapacity) {
            // ensure new capacity is at least equal to the requested capacity and also minimizes array growth
            int newCapacity = oldCapacity + (oldCapacity >> 1);
            if (newCapacity < capacity) {
                newCapacity = capacity;
            }

            this.buffer = Arrays.copyOf(this.buffer, newCapacity);
        }
    }

    @Override
    public void putBoolean(int position, boolean b) throws BufferOverflowException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }

        ensureCapacity(position + 1);
        this.buffer[position] = b ? (byte) 1 : (byte) 0;
        this.length = Math.max(this.length, position + 1);
    }

    @Override
    public void putByte(int position, int b) throws BufferOverflowException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }

        ensureCapacity(position + 1);
        this.buffer[position] = (byte) b;
        this.length = Math.max(this.length, position + 1);
    }

    @Override
    public void putShort(int position, int s) throws BufferOverflowException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }

        ensureCapacity(position + Short.BYTES);
        this.buffer[position] = (byte) (s >>> 8);
        this.buffer[position + 1] = (byte) (s);
        this.length = Math.max(this.length, position + Short.BYTES);
    }

    @Override
    public void putChar(int position, int c) throws BufferOverflowException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }

        ensureCapacity(position + Character.BYTES);
        this.buffer[position] = (byte) (c >>> 8);
        this.buffer[position + 1] = (byte) (c);
        this.length = Math.max(this.length, position + Character.BYTES);
    }

    @Override
    public void putInt(int position, int i) throws BufferOverflowException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }

        ensureCapacity(position + Integer.BYTES);
        this.buffer[position] = (byte) (i >>> 24);
        this.buffer[position + 1] = (byte) (i >>> 16);
        this.buffer[position + 2] = (byte) (i >>> 8);
        this.buffer[position + 3] = (byte) i;
        this.length = Math.max(this.length, position + Integer.BYTES);
    }

    @Override
    public void putLong(int position, long l) throws BufferOverflowException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }

        ensureCapacity(position + Long.BYTES);
        this.buffer[position] = (byte) (l >>> 56);
        this.buffer[position + 1] = (byte) (l >>> 48);
        this.buffer[position + 2] = (byte) (l >>> 40);
        this.buffer[position + 3] = (byte) (l >>> 32);
        this.buffer[position + 4] = (byte) (l >>> 24);
        this.buffer[position + 5] = (byte) (l >>> 16);
        this.buffer[position + 6] = (byte) (l >>> 8);
        this.buffer[position + 7] = (byte) (l);
        this.length = Math.max(this.length, position + Long.BYTES);
    }

    @Override
    public boolean getBoolean(int position) throws BufferUnderflowException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }
        if (position >= this.length) {
            throw newBufferUnderflowException(String.format("position out of bounds: %s >= %s", position, this.length));
        }

        return this.buffer[position] != 0;
    }

    @Override
    public byte getByte(int position) throws BufferUnderflowException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }
        if (position >= this.length) {
            throw newBufferUnderflowException(String.format("position out of bounds: %s >= %s", position, this.length));
        }

        return this.buffer[position];
    }

    @Override
    public short getShort(int position) throws BufferUnderflowException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }
        if (position + Short.BYTES > this.length) {
            throw newBufferUnderflowException(String.format("position/length out of bounds: %s + %s > %s", position, Short.BYTES, this.length));
        }

        return (short) (((this.buffer[position] & 0xFF) << 8) | (this.buffer[position + 1] & 0xFF));
    }

    @Override
    public char getChar(int position) throws BufferUnderflowException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }
        if (position + Character.BYTES > this.length) {
            throw newBufferUnderflowException(String.format("position/length out of bounds: %s + %s > %s", position, Character.BYTES, this.length));
        }

        return (char) (((this.buffer[position] & 0xFF) << 8) | (this.buffer[position + 1] & 0xFF));
    }

    @Override
    public int getInt(int position) throws BufferUnderflowException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }
        if (position + Integer.BYTES > this.length) {
            throw newBufferUnderflowException(String.format("position/length out of bounds: %s + %s > %s", position, Integer.BYTES, this.length));
        }

        return ((this.buffer[position] & 0xFF) << 24)
                | ((this.buffer[position + 1] & 0xFF) << 16)
                | ((this.buffer[position + 2] & 0xFF) << 8)
                | (this.buffer[position + 3] & 0xFF);
    }

    @Override
    public long getLong(int position) throws BufferUnderflowException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }
        if (position + Long.BYTES > this.length) {
            throw newBufferUnderflowException(String.format("position/length out of bounds: %s + %s > %s", position, Long.BYTES, this.length));
        }

        return (((long) this.buffer[position]) << 56)
                | ((this.buffer[position + 1] & 0xFFL) << 48)
                | ((this.buffer[position + 2] & 0xFFL) << 40)
                | ((this.buffer[position + 3] & 0xFFL) << 32)
                | ((this.buffer[position + 4] & 0xFFL) << 24)
                | ((this.buffer[position + 5] & 0xFFL) << 16)
                | ((this.buffer[position + 6] & 0xFFL) << 8)
                | ((this.buffer[position + 7] & 0xFFL));
    }

    @Override
    public void putVlqInt(int position, int maxLength, int value, int[] lengthOut) throws BufferOverflowException {
        if (lengthOut == null) {
            lengthOut = new int[1];
        }
        ensureCapacity(position + maxLength);
        VlqUtils.putVlqInt(this.buffer, position, maxLength, value, lengthOut);
        // update length
        this.length = Math.max(this.length, position + lengthOut[0]);
    }

    @Override
    public void putVlqLong(int position, int maxLength, long value, int[] lengthOut) throws BufferOverflowException {
        if (lengthOut == null) {
            lengthOut = new int[1];
        }
        ensureCapacity(position + maxLength);
        VlqUtils.putVlqLong(this.buffer, position, maxLength, value, lengthOut);
        // update length
        this.length = Math.max(this.length, position + lengthOut[0]);
    }

    @Override
    public void putUnsignedVlqInt(int position, int maxLength, int value, int[] lengthOut) throws BufferOverflowException {
        if (lengthOut == null) {
            lengthOut = new int[1];
        }
        ensureCapacity(position + maxLength);
        VlqUtils.putUnsignedVlqInt(this.buffer, position, maxLength, value, lengthOut);
        // update length
        this.length = Math.max(this.length, position + lengthOut[0]);
    }

    @Override
    public void putUnsignedVlqLong(int position, int maxLength, long value, int[] lengthOut) throws BufferOverflowException {
        if (lengthOut == null) {
            lengthOut = new int[1];
        }
        ensureCapacity(position + maxLength);
        VlqUtils.putUnsignedVlqLong(this.buffer, position, maxLength, value, lengthOut);
        // update length
        this.length = Math.max(this.length, position + lengthOut[0]);
    }

    @Override
    public int getVlqInt(int position, int[] lengthOut) throws BufferUnderflowException {
        return VlqUtils.getVlqInt(this.buffer, position, this.length, lengthOut);
    }

    @Override
    public long getVlqLong(int position, int[] lengthOut) throws BufferUnderflowException {
        return VlqUtils.getVlqLong(this.buffer, position, this.length, lengthOut);
    }

    @Override
    public int getUnsignedVlqInt(int position, int[] lengthOut) throws BufferUnderflowException {
        return VlqUtils.getUnsignedVlqInt(this.buffer, position, this.length, lengthOut);
    }

    @Override
    public long getUnsignedVlqLong(int position, int[] lengthOut) throws BufferUnderflowException {
        return VlqUtils.getUnsignedVlqLong(this.buffer, position, this.length, lengthOut);
    }

    @Override
    public boolean rangeEquals(int position, ByteBuffer source, int sourcePosition, int length)
            throws BufferUnderflowException {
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

        return source.rangeEquals(sourcePosition, this.buffer, position, length);
    }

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

        // Returns at the first differing byte. A zero length skips the loop and compares equal.
        for (int i = 0; i < length; ++i) {
            if (this.buffer[position + i] != source[sourcePosition + i]) {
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
        if (!(o instanceof ByteBuffer)) {
            return false;
        }

        ByteBuffer bb = (ByteBuffer) o;

        return (this.length == bb.length()) && bb.rangeEquals(0, this.buffer, 0, this.length);
    }

    @Override
    public int rangeHashCode(int position, int length) {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }
        if (length < 0) {
            throw new IllegalArgumentException("length is negative: " + length);
        }
        if (position + length > this.length) {
            throw new IllegalArgumentException(String.format("offset/length out of bounds: %s + %s > %s", position, length, this.length));
        }

        int hashCode = 1;
        for (int i = 0; i < length; ++i) {
            hashCode = 31 * hashCode + this.buffer[position + i];
        }

        return hashCode;
    }

    @Override
    public int hashCode() {
        int hashCode = 1;
        for (int i = 0; i < this.length; ++i) {
            hashCode = 31 * hashCode + this.buffer[i];
        }

        return hashCode;
    }
}
