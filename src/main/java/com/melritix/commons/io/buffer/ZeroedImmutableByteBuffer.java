/*
 * A read-only buffer of a fixed number of bytes that are all zero, where the length is the only
 * stored state. Every read first checks its arguments and bounds, then returns zero or writes
 * zeros. The mutators shown throw ReadOnlyBufferException, and the copy and conversion methods
 * return this same instance. Bulk output and comparisons against other buffers work in chunks
 * through one shared 4096-byte zero array. Equality and hashing depend only on the length and on
 * the other side being all zero.
 */
package com.melritix.commons.io.buffer;

import com.google.common.math.IntMath;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ReadOnlyBufferException;
import java.util.Arrays;

final class ZeroedImmutableByteBuffer extends AbstractByteBuffer implements ImmutableByteBuffer {

    /**
     * Shared array of 4096 zeros that this class only reads from. writeTo uses it as the data
     * source, and rangeEquals and equals use it as the value to compare against, so work is done
     * in chunks of at most 4096 bytes whatever the buffer length.
     */
    private static final byte[] ZERO_BUFFER = new byte[4096];

    /**
     * The whole content is implied by this value, so an instance never changes and can be shared
     * freely.
     */
    private final int length;

    /**
     * A length of zero is allowed and gives an empty buffer. Only negative lengths are rejected.
     */
    ZeroedImmutableByteBuffer(int length) {
        if (length < 0) {
            throw new IllegalArgumentException("length is negative");
        }
        this.length = length;
    }

    @Override
    public int length() {
        return length;
    }

    /**
     * Capacity equals length because there is no backing storage that could grow.
     */
    @Override
    public int capacity() {
        return length;
    }

    @Override
    public boolean isFixed() {
        return true;
    }

    @Override
    public boolean isImmutable() {
        return true;
    }

    /**
     * Takes the rest of the buffer from offset. An offset past the end gives a negative length, so
     * the two-argument view reports "length is negative" rather than underflow: with length 10 and
     * offset 12, length becomes -2.
     */
    @Override
    public ImmutableByteBuffer view(int offset) throws BufferUnderflowException {
        return view(offset, length - offset);
    }

    @Override
    public ImmutableByteBuffer view(int offset, int length) throws BufferUnderflowException {
        if (offset < 0) {
            throw new IllegalArgumentException("offset is negative: " + offset);
        }
        if (length < 0) {
            throw new IllegalArgumentException("length is negative: " + length);
        }
        if (offset + length > this.length) {
            throw newBufferUnderflowException(String.format("%s + %s > %s", offset, length, this.length));
        }
        // Every byte is zero, so a view only needs its length and the offset plays no further
        // part. A full-length view returns this without allocating; for example, on a length-10
        // buffer view(0, 10) is this, while view(3, 7) is a new buffer of length 7.
        return length == this.length ? this : new ZeroedImmutableByteBuffer(length);
    }

    /**
     * Returning this is enough for all four copy and conversion methods, because the instance is
     * immutable and its content is fixed by its length.
     */
    @Override
    public ImmutableByteBuffer copy() {
        return this;
    }

    @Override
    public ImmutableByteBuffer compactCopy() {
        return this;
    }

    @Override
    public ImmutableByteBuffer toImmutableByteBuffer() {
        return this;
    }

    @Override
    public ImmutableByteBuffer toCompactImmutableByteBuffer() {
        return this;
    }

    @Override
    public byte[] toByteArray() {
        // Java zero-fills new arrays, so a fresh array of the right length already holds the
        // content. Each call returns a separate array that the caller may change.
        return new byte[length];
    }

    /**
     * The mutating methods throw ReadOnlyBufferException at once, without checking their
     * arguments.
     */
    @Override
    public void length(int length) throws BufferOverflowException {
        throw new ReadOnlyBufferException();
    }

    @Override
    public void zero(int position, int length) throws BufferOverflowException {
        throw new ReadOnlyBufferException();
    }

    @Override
    public void put(int position, byte[] source, int sourcePosition, int length) throws BufferOverflowException {
        throw new ReadOnlyBufferException();
    }

    @Override
    public void get(int position, byte[] dest, int destPosition, int length) throws BufferUnderflowException {
        // Checks run in a fixed order: argument errors raise IllegalArgumentException, a range
        // past the end of dest raises IndexOutOfBoundsException, and a range past this buffer
        // raises BufferUnderflowException.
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
        // Only dest[destPosition, destPosition + length) is set to zero and the rest of dest is
        // left as it was. A length of 0 changes nothing.
        Arrays.fill(dest, destPosition, destPosition + length, (byte) 0);
    }

    @Override
    public void readFrom(int position, InputStream source, int length) throws IOException {
        throw new ReadOnlyBufferException();
    }

    @Override
    public void readFrom(int position, DataInput source, int length) throws IOException {
        throw new ReadOnlyBufferException();
    }

    /**
     * The position argument is only checked against bounds, because every source byte is zero.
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
        // A length of 0 leaves dest untouched, even when destPosition lies beyond the end of dest.
        if (length > 0) {
            int destLength = dest.length();
            // The part of the target range that overlaps dest's current content is zeroed in
            // place, and the part beyond is covered by growing dest. For example, with dest length
            // 5, destPosition 3 and length 4, this calls zero(3, 2) and then length(7). With
            // destPosition 8 and length 2 there is no zeroing, only length(10).
            if (destPosition < destLength) {
                dest.zero(destPosition, Math.min(destLength - destPosition, length));
            }
            if (destPosition + length > destLength) {
                dest.length(destPosition + length);
            }
        }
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
        // Writes zeros in chunks of at most ZERO_BUFFER.length, so 10000 bytes go out as writes of
        // 4096, 4096 and 1808. A length of 0 writes nothing.
        while (length > 0) {
            int writeLength = Math.min(length, ZERO_BUFFER.length);
            dest.write(ZERO_BUFFER, 0, writeLength);
            length -= writeLength;
        }
    }

    /**
     * Only the bounds check matters here, so for any position in range the answer is false.
     */
    @Override
    public boolean getBoolean(int position) throws BufferUnderflowException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }
        if (position >= length) {
            throw newBufferUnderflowException(String.format("position out of bounds: %s >= %s", position, length));
        }
        return false;
    }

    @Override
    public byte getByte(int position) throws BufferUnderflowException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }
        if (position >= length) {
            throw newBufferUnderflowException(String.format("position out of bounds: %s >= %s", position, length));
        }
        return 0;
    }

    @Override
    public short getShort(int position) throws BufferUnderflowException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }
        // Two bytes are needed from position. With a buffer of length 3, position 1 succeeds and
        // position 2 fails because 2 + 2 > 3.
        if (position + 2 > length) {
            throw newBufferUnderflowException(String.format("position/length out of bounds: %s + %s > %s", position, 2, length));
        }
        return 0;
    }

    @Override
    public char getChar(int position) throws BufferUnderflowException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }
        if (position + 2 > length) {
            throw newBufferUnderflowException(String.format("position/length out of bounds: %s + %s > %s", position, 2, length));
        }
        return 0;
    }

    @Override
    public int getInt(int position) throws BufferUnderflowException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }
        // Four bytes are needed, so the last valid position is length - 4. A buffer shorter than 4
        // rejects every position.
        if (position + 4 > length) {
            throw newBufferUnderflowException(String.format("position/length out of bounds: %s + %s > %s", position, 4, length));
        }
        return 0;
    }

    @Override
    public long getLong(int position) throws BufferUnderflowException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }
        // Eight bytes are needed, so with a buffer of length 8 only position 0 is accepted.
        if (position + 8 > length) {
            throw newBufferUnderflowException(String.format("position/length out of bounds: %s + %s > %s", position, 8, length));
        }
        return 0;
    }

    @Override
    public float getFloat(int position) throws BufferUnderflowException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }
        if (position + 4 > length) {
            throw newBufferUnderflowException(String.format("position/length out of bounds: %s + %s > %s", position, 4, length));
        }
        return 0;
    }

    @Override
    public double getDouble(int position) throws BufferUnderflowException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }
        if (position + 8 > length) {
            throw newBufferUnderflowException(String.format("position/length out of bounds: %s + %s > %s", position, 8, length));
        }
        return 0;
    }

    /**
     * The unsigned readers follow the same bounds rules as their signed versions and also return
     * zero.
     */
    @Override
    public int getUnsignedByte(int position) throws BufferUnderflowException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }
        if (position >= length) {
            throw newBufferUnderflowException(String.format("position out of bounds: %s >= %s", position, length));
        }
        return 0;
    }

    @Override
    public int getUnsignedShort(int position) throws BufferUnderflowException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }
        if (position + 2 > length) {
            throw newBufferUnderflowException(String.format("position/length out of bounds: %s + %s > %s", position, 2, length));
        }
        return 0;
    }

    @Override
    public long getUnsignedInt(int position) throws BufferUnderflowException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }
        if (position + 4 > length) {
            throw newBufferUnderflowException(String.format("position/length out of bounds: %s + %s > %s", position, 4, length));
        }
        return 0;
    }

    @Override
    public int getVlqInt(int position, int[] lengthOut) throws BufferUnderflowException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }
        if (position >= length) {
            // Unlike the fixed-width readers, the VLQ readers throw a BufferUnderflowException
            // with no message.
            throw new BufferUnderflowException();
        }
        // A single zero byte has no continuation bit, so decoding ends after one byte with value
        // zero. lengthOut must be non-null with at least one element.
        lengthOut[0] = 1;
        return 0;
    }

    @Override
    public long getVlqLong(int position, int[] lengthOut) throws BufferUnderflowException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }
        if (position >= length) {
            throw new BufferUnderflowException();
        }
        lengthOut[0] = 1;
        return 0;
    }

    @Override
    public int getUnsignedVlqInt(int position, int[] lengthOut) throws BufferUnderflowException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }
        if (position >= length) {
            throw new BufferUnderflowException();
        }
        lengthOut[0] = 1;
        return 0;
    }

    @Override
    public long getUnsignedVlqLong(int position, int[] lengthOut) throws BufferUnderflowException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }
        if (position >= length) {
            throw new BufferUnderflowException();
        }
        lengthOut[0] = 1;
        return 0;
    }

    /**
     * The position argument is only checked against bounds, because this side is all zero.
     */
    @Override
    public boolean rangeEquals(int position, ByteBuffer source, int sourcePosition, int length) throws BufferUnderflowException {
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
        // Once both ranges are known to be in bounds, another zero buffer always matches.
        if (source instanceof ZeroedImmutableByteBuffer) {
            return true;
        } else {
            // Asks the source to compare its own range against ZERO_BUFFER one chunk at a time,
            // and returns false at the first chunk that holds a nonzero byte.
            for (int offset = 0; offset < length; offset += ZERO_BUFFER.length) {
                int compareLength = Math.min(length - offset, ZERO_BUFFER.length);
                if (!source.rangeEquals(sourcePosition + offset, ZERO_BUFFER, 0, compareLength)) {
                    return false;
                }
            }
            return true;
        }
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
        // Scans the requested slice of source for a nonzero byte. A length of 0 returns true.
        for (int i = 0; i < length; ++i) {
            if (source[sourcePosition + i] != 0) {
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
        // This buffer equals any ByteBuffer of the same length whose bytes are all zero. For
        // example, a length-3 instance equals any length-3 ByteBuffer holding 0, 0, 0, while any
        // length mismatch returns false before any bytes are compared.
        if (!(o instanceof ByteBuffer)) {
            return false;
        }
        ByteBuffer bb = (ByteBuffer) o;
        if (length != bb.length()) {
            return false;
        }
        if (bb instanceof ZeroedImmutableByteBuffer) {
            return true;
        } else {
            // Compares the other buffer against the shared zero array in chunks, in the same way
            // as rangeEquals.
            for (int position = 0; position < length; position += ZERO_BUFFER.length) {
                int compareLength = Math.min(length - position, ZERO_BUFFER.length);
                if (!bb.rangeEquals(position, ZERO_BUFFER, 0, compareLength)) {
                    return false;
                }
            }
            return true;
        }
    }

    @Override
    public int rangeHashCode(int position, int length) {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }
        if (length < 0) {
            throw new IllegalArgumentException("length is negative: " + length);
        }
        // Out-of-range arguments raise IllegalArgumentException here, not BufferUnderflowException
        // as in the readers.
        if (position + length > this.length) {
            throw new IllegalArgumentException(String.format("position/length out of bounds: %s + %s > %s", position, length, this.length));
        }
        // Gives 31 to the power of length, which is the same value Arrays.hashCode returns for an
        // all-zero array of that length, since each step computes 31 * h + 0 starting from 1. For
        // example, length 3 gives 29791. The position does not affect the result, and large powers
        // wrap around as int arithmetic does.
        return IntMath.pow(31, length);
    }

    /**
     * Same value as rangeHashCode(0, length), so zero buffers of equal length, which are equal,
     * also have equal hashes.
     */
    @Override
    public int hashCode() {
        return IntMath.pow(31, length);
    }

}
