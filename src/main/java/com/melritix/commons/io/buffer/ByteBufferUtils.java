/*
 * Builds read-only byte buffers from arrays, files, streams, random sources and other buffers, and
 * holds the two read-only buffer types those factories return. Array-based factories fill a
 * freshly allocated array and hand it to ImmutableByteBufferImpl, which reads a fixed
 * offset/length window of that array and decodes multi-byte values big-endian; stream factories
 * fill an ImmutableByteBufferBuilder and freeze it. ImmutableByteBufferWrapper instead forwards
 * every read to another ByteBuffer. Both types throw ReadOnlyBufferException from every write
 * method. Zero-filled buffers shorter than 64 bytes come from a shared table built once when the
 * class loads.
 */
package com.melritix.commons.io.buffer;

import com.melritix.commons.io.SeekableByteChannelInputStream;
import com.melritix.commons.io.VlqUtils;
import com.melritix.commons.util.ValidationUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ReadOnlyBufferException;
import java.util.Arrays;
import java.util.Random;

import net.jcip.annotations.Immutable;

/**
 * Utility functions related to {@link ByteBuffer}s.
 *
 * @see ByteBuffer
 * @see ImmutableByteBuffer
 */
public final class ByteBufferUtils {

    /**
     * Size of the shared table: lengths 0 through 63 are served from it, and anything longer gets
     * a fresh instance.
     */
    private static final int FLYWEIGHT_ZEROED_IMMUTABLE_BUFFER_COUNT = 64;

    /**
     * Indexed by length, so slot 5 holds the five-byte zero buffer; filled once in the static
     * block below and never replaced afterwards.
     */
    private static final ImmutableByteBuffer[] FLYWEIGHT_ZEROED_IMMUTABLE_BUFFERS = new ImmutableByteBuffer[FLYWEIGHT_ZEROED_IMMUTABLE_BUFFER_COUNT];

    static {
        // Runs once at class load, before any factory can read the table, so every slot is
        // non-null by the time emptyImmutableBuffer or zeroedImmutableBuffer indexes it.
        for (int i = 0; i < FLYWEIGHT_ZEROED_IMMUTABLE_BUFFER_COUNT; ++i) {
            FLYWEIGHT_ZEROED_IMMUTABLE_BUFFERS[i] = new ZeroedImmutableByteBuffer(i);
        }
    }

    private ByteBufferUtils() {
        // Private constructor to prevent instantiation
    }

    /**
     * Creates an empty immutable {@link ByteBuffer}.
     *
     * @return an empty immutable {@link ByteBuffer}.
     */
    public static ImmutableByteBuffer emptyImmutableBuffer() {
        // Slot 0 is the zero-length entry, so every call returns the same shared instance instead
        // of allocating.
        return FLYWEIGHT_ZEROED_IMMUTABLE_BUFFERS[0];
    }

    /**
     * Creates an immutable {@link ByteBuffer} filled with zero bytes.
     *
     * @param length the length of the {@link ByteBuffer}.
     * @return an immutable {@link ByteBuffer} filled with zero bytes.
     * @throws IllegalArgumentException if {@code length} is negative.
     */
    public static ImmutableByteBuffer zeroedImmutableBuffer(final int length) {
        // Checked first because a negative value would otherwise pass the table-size test below
        // and be used as an array index.
        if (length < 0) {
            throw new IllegalArgumentException("length is negative");
        }

        // Example: length 10 returns cached slot 10, the same object on every call; length 64
        // falls through and allocates a new ZeroedImmutableByteBuffer.
        if (length < FLYWEIGHT_ZEROED_IMMUTABLE_BUFFER_COUNT) {
            return FLYWEIGHT_ZEROED_IMMUTABLE_BUFFERS[length];
        } else {
            return new ZeroedImmutableByteBuffer(length);
        }
    }

    /**
     * Copies the given array into a new immutable {@link ByteBuffer}.
     * <p/>
     * Note: Changes to the given array are not reflected in the returned
     * {@link ByteBuffer}.
     *
     * @param data the array to copy.
     * @return an immutable buffer holding a copy of the given array.
     * @throws IllegalArgumentException if array is {@code null}.
     * @see #toImmutableByteBuffer(byte[], int, int)
     */
    public static ImmutableByteBuffer toImmutableByteBuffer(final byte[] data) {
        if (data == null) {
            throw new IllegalArgumentException("data is null");
        }

        final int length = data.length;
        // The copy spans the whole array, so the buffer below starts at offset 0 with the full
        // length and is not a subview.
        final byte[] buffer = Arrays.copyOf(data, length);
        return asImmutableByteBuffer(buffer, 0, length);
    }

    /**
     * Copies a range of the given array into a new immutable {@link ByteBuffer}.
     * <p/>
     * Note: Changes to the given array are not reflected in the returned
     * {@link ByteBuffer}.
     *
     * @param data   the array to copy.
     * @param offset the position within {@code data} from which to start coping.
     * @param length the length to copy.
     * @return an immutable buffer holding a copy of the given range.
     * @throws IllegalArgumentException    if array is {@code null}.
     * @throws IndexOutOfBoundsException   if {@code offset} is negative, or
     *                                     {@code offset + length}, is greater than the length of the {@code data}.
     * @see #toImmutableByteBuffer(byte[])
     */
    public static ImmutableByteBuffer toImmutableByteBuffer(final byte[] data, final int offset,
                                                            final int length) {
        if (data == null) {
            throw new IllegalArgumentException("data is null");
        }

        // Bounds are left to the JDK: a negative length fails here with
        // NegativeArraySizeException, and a negative offset or a range past the end of data makes
        // System.arraycopy throw IndexOutOfBoundsException.
        final byte[] buffer = new byte[length];
        System.arraycopy(data, offset, buffer, 0, length);
        return asImmutableByteBuffer(buffer, 0, length);
    }

    /**
     * Obtains an immutable byte buffer based on another byte buffer. If the buffer
     * supplied is already immutable, it is simply returned. Otherwise, a new
     * immutable buffer is created and the bytes of the mutable buffer are copied
     * into it.
     *
     * @param buffer the buffer to make immutable.
     * @return a byte buffer containing the same content as the mutable byte
     * buffer which cannot be changed.
     * @throws IllegalArgumentException if buffer is {@code null}.
     * @see #toCompactImmutableByteBuffer(ByteBuffer)
     */
    public static ImmutableByteBuffer toImmutableByteBuffer(final ByteBuffer buffer) {
        if (buffer == null) {
            throw new IllegalArgumentException("buffer is null");
        }

        // Already-immutable buffers come back unchanged, even when they are a view over a larger
        // array; toCompactImmutableByteBuffer is the variant that drops the unused bytes.
        if (buffer instanceof ImmutableByteBuffer) {
            return (ImmutableByteBuffer) buffer;
        } else {
            // Any other buffer is copied into a new array of exactly its length.
            return copyToNewImmutableByteBuffer(buffer);
        }
    }

    /**
     * Obtains a compact immutable byte buffer based on another byte buffer. If
     * the buffer supplied is already a compact immutable buffer, it is simply
     * returned. Otherwise, a new compact immutable buffer is created and the
     * content of the mutable buffer is copied into it.
     *
     * @param buffer the buffer to make immutable.
     * @return a compact byte buffer containing the same content as the mutable
     * byte buffer which cannot be changed.
     * @throws IllegalArgumentException if buffer is {@code null}.
     * @see #toImmutableByteBuffer(ByteBuffer)
     */
    public static ImmutableByteBuffer toCompactImmutableByteBuffer(final ByteBuffer buffer) {
        if (buffer == null) {
            throw new IllegalArgumentException("buffer is null");
        }

        if (buffer instanceof ImmutableByteBuffer) {
            // compactCopy returns the same object when it is already compact and otherwise copies
            // just its bytes into a new array.
            return ((ImmutableByteBuffer) buffer).compactCopy();
        } else {
            return copyToNewImmutableByteBuffer(buffer);
        }
    }

    /**
     * Reads the whole file into one immutable buffer sized from File.length(); files longer than
     * Integer.MAX_VALUE bytes are rejected with IOException before the file is opened.
     */
    public static ImmutableByteBuffer toImmutableByteBuffer(final File file) throws IOException {
        if (file == null) {
            throw new IllegalArgumentException("file is null");
        }

        final long length = file.length();
        // The int cast below is only valid after this check; a 3 GB file is refused here instead
        // of wrapping to a negative length.
        if (length > Integer.MAX_VALUE) {
            throw new IOException("file too large for byte buffer: " + length);
        }

        // try-with-resources closes the stream whether the read succeeds or throws.
        try (final InputStream in = new SeekableByteChannelInputStream(file)) {
            // The length measured before opening is the exact number of bytes requested from the
            // stream.
            return toImmutableByteBuffer(in, (int) length);
        }
    }

    /**
     * Reads until end of stream without a known length, so the builder is created without a size
     * hint.
     */
    public static ImmutableByteBuffer toImmutableByteBuffer(final InputStream in) throws IOException {
        if (in == null) {
            throw new IllegalArgumentException("in is null");
        }

        // Chunk size for each read; it bounds how much is copied per iteration, not the total.
        final byte[] buffer = new byte[4096];
        final ImmutableByteBufferBuilder builder = new ImmutableByteBufferBuilder();

        int bytesRead;
        // read may return fewer than 4096 bytes, so only bytesRead bytes are appended, and a read
        // returning 0 appends nothing. The loop ends only at -1, and the stream is left open for
        // the caller to close.
        while ((bytesRead = in.read(buffer)) != -1) {
            builder.put(buffer, 0, bytesRead);
        }

        // freeze turns the accumulated bytes into the returned immutable buffer.
        return builder.freeze();
    }

    /**
     * Reads exactly length bytes into position 0 of a builder presized to that length, then
     * freezes it.
     */
    public static ImmutableByteBuffer toImmutableByteBuffer(final InputStream in, final int length)
            throws IOException, EOFException {
        if (in == null) {
            throw new IllegalArgumentException("in is null");
        }
        if (length < 0) {
            throw new IllegalArgumentException("length is negative");
        }

        // Presized so the builder's capacity matches the number of bytes requested from the
        // stream.
        final ImmutableByteBufferBuilder builder = new ImmutableByteBufferBuilder(length);
        builder.readFrom(0, in, length);
        return builder.freeze();
    }

    /**
     * Reads {@code length} bytes from the given {@link DataInput} and returns
     * them in a read-only {@link ByteBuffer}.
     *
     * @param in     the {@link DataInput} to read.
     * @param length the number of bytes to return.
     * @return a read-only {@link ByteBuffer}.
     * @throws IllegalArgumentException if {@code in} is {@code null}.
     * @throws IllegalArgumentException if {@code length} is negative.
     * @throws IOException if the bytes cannot be read.
     */
    public static ImmutableByteBuffer toImmutableByteBuffer(final DataInput in, final int length)
            throws IOException {
        if (in == null) {
            throw new IllegalArgumentException("in is null");
        }
        if (length < 0) {
            throw new IllegalArgumentException("length is negative");
        }

        // A zero length yields an empty array, and readFully then has nothing to read.
        final byte[] buffer = new byte[length];
        // DataInput.readFully either fills all length bytes or throws EOFException, so the array
        // is never wrapped while partly filled.
        in.readFully(buffer, 0, length);
        return asImmutableByteBuffer(buffer, 0, length);
    }

    /**
     * Returns an immutable buffer filled with <code>bytes</code> bytes of random data from the
     * specified source of random numbers.
     */
    public static ImmutableByteBuffer randomImmutableByteBuffer(final Random random, final int bytes) {
        if(random == null) {
            throw new IllegalArgumentException("random is null");
        }
        // Checked before allocation because new byte[bytes] would otherwise fail with
        // NegativeArraySizeException instead of this message.
        if(bytes < 0) {
            throw new IllegalArgumentException("length is negative: " + bytes);
        }

        final byte[] data = new byte[bytes];
        // nextBytes fills the entire array, so the buffer's length equals bytes; bytes 0 yields an
        // empty buffer.
        random.nextBytes(data);
        return asImmutableByteBuffer(data, 0, bytes);
    }

    /**
     * Joins the specified buffers into a single buffer.
     * <br><br>
     * Be aware that this method copies all the data from the
     * buffers into a new buffer. Therefore, changes made to
     * the original buffers will not be reflected in the new
     * joined buffer.
     *
     * @param buffers an array of buffers.
     * @return ImmutableByteBuffer
     */
    public static ImmutableByteBuffer join(final ByteBuffer... buffers) {
        // First pass sums lengths so the builder can be created at its final size; a null array or
        // a null element throws NullPointerException here. Calling with no arguments gives an
        // empty buffer.
        int totalSize = 0;
        for (ByteBuffer byteBuffer : buffers) {
            totalSize += byteBuffer.length();
        }

        final ImmutableByteBufferBuilder bufferBuilder = new ImmutableByteBufferBuilder(totalSize);
        // Second pass appends in argument order: joining a 3-byte a and a 5-byte b gives an 8-byte
        // buffer with b starting at index 3.
        for (ByteBuffer byteBuffer : buffers) {
            bufferBuilder.put(byteBuffer);
        }

        return bufferBuilder.freeze();
    }

    /**
     * Writes a long value in a given length into a specified {@link CursorByteBuffer}.
     * <br><br>
     * This method's behavior is undetermined when the specified length is too small
     * for storing the long value, or if the byteBuffer does not have enough space.
     *
     * @param value      the long value to write into the bytes buffer.
     * @param length     the value length in bytes.
     * @param byteBuffer the destination bytes buffer.
     * @throws IllegalArgumentException if the length value is not supported.
     */
    public static void putIntegerTypeWithLength(final long value, final int length, final CursorByteBuffer byteBuffer) {
        // Rejects a null destination before the length is examined.
        ValidationUtils.checkNull(byteBuffer);

        // Each case narrows value with a Java cast that keeps only the low-order bytes: value
        // 0x1234 with length 1 writes the byte 0x34, and with length 2 writes the short 0x1234.
        // Any other length, such as 3, reaches the default and throws before anything is written.
        switch (length) {
            case 1:
                byteBuffer.putByte((byte) value);
                break;
            case 2:
                byteBuffer.putShort((short) value);
                break;
            case 4:
                byteBuffer.putInt((int) value);
                break;
            case 8:
                byteBuffer.putLong(value);
                break;
            default:
                throw new IllegalArgumentException("Unsupported length: " + length + ". Only 1, 2, 4, and 8 are supported.");
        }
    }

    /**
     * Returns a new compacted immutable buffer containing a copy of the buffer's data.
     *
     * @param buffer the underlying buffer to copy.
     * @return a new compact immutable buffer.
     * @throws IllegalArgumentException if {@code buffer} is {@code null}.
     */
    private static ImmutableByteBuffer copyToNewImmutableByteBuffer(final ByteBuffer buffer) {
        if (buffer == null) {
            throw new IllegalArgumentException("buffer is null");
        }

        // The new array has exactly the buffer's length, so the result starts at offset 0 with no
        // unused bytes, which is what lets compactCopy return it as compact.
        final int length = buffer.length();
        final byte[] data = new byte[length];
        // Copies from position 0 of the source, that is the start of its readable range, through
        // its last byte.
        buffer.get(0, data, 0, length);
        return asImmutableByteBuffer(data, 0, length);
    }

    /**
     * Wraps the given buffer in an {@link ImmutableByteBuffer}.
     */
    static ImmutableByteBuffer asImmutableByteBuffer(final ByteBuffer buffer) {
        if (buffer == null) {
            throw new IllegalArgumentException("buffer is null");
        }

        // For ArrayExpandableByteBuffer, the array returned by getUnderlyingBuffer is wrapped over
        // its first length() bytes, so any spare capacity in that array stays outside the view.
        // Any other buffer type is wrapped by ImmutableByteBufferWrapper, which forwards reads to
        // it.
        if (buffer instanceof ArrayExpandableByteBuffer) {
            final byte[] data = ((ArrayExpandableByteBuffer) buffer).getUnderlyingBuffer();
            return asImmutableByteBuffer(data, 0, buffer.length());
        } else {
            return new ImmutableByteBufferWrapper(buffer);
        }
    }

    /**
     * Wraps the given buffer in an {@link ImmutableByteBuffer}.
     */
    static ImmutableByteBuffer asImmutableByteBuffer(final byte[] buffer, final int offset,
                                                     final int length) {
        if (buffer == null) {
            throw new IllegalArgumentException("buffer is null");
        }

        // Stores the array as given without copying, so later writes to that array would show
        // through; each public factory in this class that reaches this method passes a freshly
        // allocated array.
        return new ImmutableByteBufferImpl(buffer, offset, length);
    }

    /**
     * Read-only window of length bytes starting at offset in a byte array. Each read checks its
     * position against length, then indexes buffer[offset + position]; each write method throws
     * ReadOnlyBufferException.
     */
    private static final class ImmutableByteBufferImpl extends AbstractByteBuffer implements ImmutableByteBuffer {

        /**
         * Start of this window within buffer; never negative, and offset + length never exceeds
         * buffer.length once constructed.
         */
        private final int offset;
        /**
         * Number of readable bytes; positions passed to the read methods are relative to offset
         * and must stay below this.
         */
        private final int length;
        /**
         * Backing array, which views created from this instance share with different offsets.
         */
        private final byte[] buffer;

        /**
         * Zero means not yet computed, so a buffer whose hash really is zero recomputes it on each
         * call. Volatile so a value written by one thread is seen by others; a racing computation
         * just stores the same value again.
         */
        private volatile int cachedHashCode;

        ImmutableByteBufferImpl(final byte[] data, final int offset, final int length) {
            if (data == null) {
                throw new IllegalArgumentException("data is null");
            } else if (offset < 0) {
                throw new IllegalArgumentException("offset is negative: " + offset);
            } else if (length < 0) {
                throw new IllegalArgumentException("length is negative: " + length);
            } else if (offset + length > data.length) {
                // Example: data of length 10 with offset 4 and length 7 fails here because 4 + 7 >
                // 10.
                throw this.newBufferUnderflowException(String.format("offset + length > data.length: %s + %s > %s",
                        offset, length, data.length));
            }

            this.buffer = data;
            this.offset = offset;
            this.length = length;
        }

        @Override
        public int length() {
            return length;
        }

        @Override
        public int capacity() {
            // Capacity equals length because the window can never grow.
            return length;
        }

        @Override
        public boolean isFixed() {
            // Both this and isImmutable report true unconditionally, since no method changes the
            // window or its bytes.
            return true;
        }

        @Override
        public boolean isImmutable() {
            return true;
        }

        @Override
        public ImmutableByteBuffer view(final int offset) throws BufferUnderflowException {
            // Example: on a 10-byte view, view(4) delegates to view(4, 6) and covers the last six
            // bytes.
            return view(offset, length - offset);
        }

        @Override
        public ImmutableByteBuffer view(final int offset, final int length) throws BufferUnderflowException {
            if (offset < 0) {
                throw new IllegalArgumentException("offset is negative: " + offset);
            } else if (offset + length > this.length) {
                throw this.newBufferUnderflowException(String.format("offset/length out of bounds: %s + %s > %s",
                        offset, length, this.length));
            }
            // The new view's offset is relative to this view, so it is added to this.offset. The
            // range is checked against this view above, and the constructor rejects a negative
            // length.
            return asImmutableByteBuffer(buffer, this.offset + offset, length);
        }

        @Override
        public ImmutableByteBuffer copy() {
            // All copies are views
            return this;
        }

        @Override
        public boolean isSubview() {
            // Example: a 5-byte window at offset 2 of a 10-byte array is a subview; offset 0 over
            // a 5-byte array is not.
            return offset != 0 || buffer.length != length;
        }

        @Override
        public ImmutableByteBuffer compactCopy() {
            // A non-compact window is copied into a new array of exactly length bytes, which no
            // longer shares the original array.
            return isCompact() ? this : copyToNewImmutableByteBuffer(this);
        }

        @Override
        public ImmutableByteBuffer toImmutableByteBuffer() {
            return this;
        }

        @Override
        public void length(final int length) throws BufferOverflowException {
            // Like zero, put and both readFrom variants below, this refuses every change with
            // ReadOnlyBufferException.
            throw new ReadOnlyBufferException();
        }

        @Override
        public void zero(int position, int length) throws BufferOverflowException {
            throw new ReadOnlyBufferException();
        }

        @Override
        public void put(final int position, final byte[] source, final int sourcePosition,
                        final int length) throws BufferOverflowException {
            throw new ReadOnlyBufferException();
        }

        @Override
        public void get(final int position, final byte[] dest, final int destPosition,
                        final int length) throws BufferUnderflowException {
            // Arguments are validated in this order: negative values and a null dest, then room in
            // dest, then this buffer's range. Overrunning dest throws IndexOutOfBoundsException,
            // while reading past this buffer's end throws BufferUnderflowException.
            if (position < 0) {
                throw new IllegalArgumentException("position is negative: " + position);
            } else if (dest == null) {
                throw new IllegalArgumentException("dest is null");
            } else if (destPosition < 0) {
                throw new IllegalArgumentException("destPosition is negative: " + destPosition);
            } else if (length < 0) {
                throw new IllegalArgumentException("length is negative: " + length);
            } else if (destPosition + length > dest.length) {
                throw new IndexOutOfBoundsException(String.format("dest position/length out of bounds: %s + %s > %s",
                        destPosition, length, dest.length));
            } else if (position + length > this.length) {
                throw this.newBufferUnderflowException(String.format("position/length out of bounds: %s + %s > %s",
                        position, length, this.length));
            }

            // Positions are translated by offset into the backing array.
            System.arraycopy(buffer, offset + position, dest, destPosition, length);
        }

        @Override
        public void readFrom(int position, InputStream source, int length) throws IOException {
            throw new ReadOnlyBufferException();
        }

        @Override
        public void readFrom(int position, DataInput source, int length) throws IOException {
            throw new ReadOnlyBufferException();
        }

        @Override
        public void putTo(final int position, final ByteBuffer dest, final int destPosition,
                          final int length) throws BufferUnderflowException, BufferOverflowException {
            if (position < 0) {
                throw new IllegalArgumentException("position is negative: " + position);
            } else if (dest == null) {
                throw new IllegalArgumentException("dest is null");
            } else if (destPosition < 0) {
                throw new IllegalArgumentException("destPosition is negative: " + destPosition);
            } else if (length < 0) {
                throw new IllegalArgumentException("length is negative: " + length);
            } else if (position + length > this.length) {
                throw this.newBufferUnderflowException(String.format("position/length out of bounds: %s + %s > %s",
                        position, length, this.length));
            }

            // Hands the backing array slice straight to dest.put, so nothing is staged in between;
            // the range inside dest is checked only by dest.put, not by this method.
            dest.put(destPosition, buffer, offset + position, length);
        }

        @Override
        public void writeTo(final int position, final DataOutput dest,
                            final int length) throws IOException {
            if (position < 0) {
                throw new IllegalArgumentException("position is negative: " + position);
            } else if (dest == null) {
                throw new IllegalArgumentException("dest is null");
            } else if (length < 0) {
                throw new IllegalArgumentException("length is negative: " + length);
            } else if (position + length > this.length) {
                throw this.newBufferUnderflowException(String.format("position/length out of bounds: %s + %s > %s",
                        position, length, this.length));
            }

            // DataOutput.write(byte[], int, int) writes the whole slice; IO failures propagate to
            // the caller.
            dest.write(buffer, offset + position, length);
        }

        @Override
        public boolean getBoolean(final int position) throws BufferUnderflowException {
            if (position < 0) {
                throw new IllegalArgumentException("position is negative: " + position);
            } else if (position >= length) {
                throw this.newBufferUnderflowException(String.format("position out of bounds: %s >= %s",
                        position, length));
            }

            // Any nonzero byte reads as true, not only 1.
            return buffer[offset + position] != 0;
        }

        @Override
        public byte getByte(final int position) throws BufferUnderflowException {
            if (position < 0) {
                throw new IllegalArgumentException("position is negative: " + position);
            } else if (position >= length) {
                throw this.newBufferUnderflowException(String.format("position out of bounds: %s >= %s",
                        position, length));
            }

            return buffer[offset + position];
        }

        @Override
        public short getShort(final int position) throws BufferUnderflowException {
            if (position < 0) {
                throw new IllegalArgumentException("position is negative: " + position);
            } else if (position + 2 > length) {
                throw this.newBufferUnderflowException(String.format("position/length out of bounds: %s + %s > %s",
                        position, 2, length));
            }

            final int base = offset + position;
            // Big-endian: the byte at position is the high byte. Masking with 0xFF stops sign
            // extension, so bytes 0x12, 0xFF give 0x12FF rather than a negative int, and the final
            // cast keeps 16 bits.
            return (short) (((buffer[base] & 0xFF) << 8) | (buffer[base + 1] & 0xFF));
        }

        @Override
        public char getChar(final int position) throws BufferUnderflowException {
            if (position < 0) {
                throw new IllegalArgumentException("position is negative: " + position);
            } else if (position + 2 > length) {
                throw this.newBufferUnderflowException(String.format("position/length out of bounds: %s + %s > %s",
                        position, 2, length));
            }

            final int base = offset + position;
            // Same byte order as getShort but returned as an unsigned char: bytes 0xFF, 0xFE give
            // 0xFFFE, which is 65534.
            return (char) (((buffer[base] & 0xFF) << 8) | (buffer[base + 1] & 0xFF));
        }

        @Override
        public int getInt(final int position) throws BufferUnderflowException {
            if (position < 0) {
                throw new IllegalArgumentException("position is negative: " + position);
            } else if (position + 4 > length) {
                throw this.newBufferUnderflowException(String.format("position/length out of bounds: %s + %s > %s",
                        position, 4, length));
            }

            final int base = offset + position;
            // Four bytes big-endian, each masked before shifting so a negative byte cannot set
            // higher bits; bytes 0x00, 0x00, 0x01, 0x00 give 256.
            return (buffer[base] & 0xFF) << 24 |
                    (buffer[base + 1] & 0xFF) << 16 |
                    (buffer[base + 2] & 0xFF) << 8 |
                    buffer[base + 3] & 0xFF;
        }

        @Override
        public long getLong(final int position) throws BufferUnderflowException {
            if (position < 0) {
                throw new IllegalArgumentException("position is negative: " + position);
            } else if (position + 8 > length) {
                throw this.newBufferUnderflowException(String.format("position/length out of bounds: %s + %s > %s",
                        position, 8, length));
            }

            final int base = offset + position;
            // The first byte is not masked: the long cast sign-extends it, but shifting left by 56
            // pushes the extension bits out and leaves the byte in the top eight bits. The rest
            // use 0xFFL so masking happens in long arithmetic; seven zero bytes then 0x01 give 1.
            return ((long) buffer[base] << 56) |
                    (buffer[base + 1] & 0xFFL) << 48 |
                    (buffer[base + 2] & 0xFFL) << 40 |
                    (buffer[base + 3] & 0xFFL) << 32 |
                    (buffer[base + 4] & 0xFFL) << 24 |
                    (buffer[base + 5] & 0xFFL) << 16 |
                    (buffer[base + 6] & 0xFFL) << 8 |
                    buffer[base + 7] & 0xFFL;
        }

        @Override
        public int getVlqInt(final int position, final int[] lengthOut) throws BufferUnderflowException {
            if (position < 0) {
                throw new IllegalArgumentException("position is negative: " + position);
            }

            // Callers may pass null when they do not need the byte count; a one-element scratch
            // array then receives it instead.
            final int[] reqLengthOut = (lengthOut == null) ? new int[1] : lengthOut;
            // The decoder starts at the translated array index and reports the number of bytes it
            // used in element 0; the check below uses that count, so an encoding that runs past
            // this window throws even when the backing array holds more bytes.
            final int result = VlqUtils.getVlqInt(buffer, offset + position, reqLengthOut);
            if (position + reqLengthOut[0] > this.length) {
                throw this.newBufferUnderflowException(String.format("position/length out of bounds: %s + %s > %s",
                        position, reqLengthOut[0], length));
            }

            return result;
        }

        @Override
        public long getVlqLong(final int position, final int[] lengthOut) throws BufferUnderflowException {
            if (position < 0) {
                throw new IllegalArgumentException("position is negative: " + position);
            }

            final int[] reqLengthOut = (lengthOut == null) ? new int[1] : lengthOut;
            // Same decode-then-check order as getVlqInt, using the long decoder.
            final long result = VlqUtils.getVlqLong(buffer, offset + position, reqLengthOut);
            if (position + reqLengthOut[0] > this.length) {
                throw this.newBufferUnderflowException(String.format("position/length out of bounds: %s + %s > %s",
                        position, reqLengthOut[0], length));
            }

            return result;
        }

        @Override
        public int getUnsignedVlqInt(final int position, final int[] lengthOut) throws BufferUnderflowException {
            if (position < 0) {
                throw new IllegalArgumentException("position is negative: " + position);
            }

            final int[] reqLengthOut = (lengthOut == null) ? new int[1] : lengthOut;
            // Same decode-then-check order as getVlqInt, using the unsigned int decoder.
            final int result = VlqUtils.getUnsignedVlqInt(buffer, offset + position, reqLengthOut);
            if (position + reqLengthOut[0] > this.length) {
                throw this.newBufferUnderflowException(String.format("position/length out of bounds: %s + %s > %s",
                        position, reqLengthOut[0], length));
            }

            return result;
        }

        @Override
        public long getUnsignedVlqLong(final int position, final int[] lengthOut) throws BufferUnderflowException {
            if (position < 0) {
                throw new IllegalArgumentException("position is negative: " + position);
            }

            final int[] reqLengthOut = (lengthOut == null) ? new int[1] : lengthOut;
            // Same decode-then-check order as getVlqInt, using the unsigned long decoder.
            final long result = VlqUtils.getUnsignedVlqLong(buffer, offset + position, reqLengthOut);
            if (position + reqLengthOut[0] > this.length) {
                throw this.newBufferUnderflowException(String.format("position/length out of bounds: %s + %s > %s",
                        position, reqLengthOut[0], length));
            }

            return result;
        }

        @Override
        public boolean rangeEquals(final int position, final ByteBuffer source, final int sourcePosition,
                                   final int length) throws BufferUnderflowException {
            if (position < 0) {
                throw new IllegalArgumentException("position is negative: " + position);
            } else if (source == null) {
                throw new IllegalArgumentException("source is null");
            } else if (sourcePosition < 0) {
                throw new IllegalArgumentException("sourcePosition is negative: " + sourcePosition);
            } else if (length < 0) {
                throw new IllegalArgumentException("length is negative: " + length);
            } else if (sourcePosition + length > source.length()) {
                // A range past the end of source is also reported as BufferUnderflowException, not
                // IndexOutOfBoundsException.
                throw this.newBufferUnderflowException(String.format("source position/length out of bounds: %s + %s > %s",
                        sourcePosition, length, source.length()));
            } else if (position + length > this.length) {
                throw this.newBufferUnderflowException(String.format("position/length out of bounds: %s + %s > %s",
                        position, length, this.length));
            }

            // The call is reversed so source compares its own range directly against this backing
            // array slice, without copying either side.
            return source.rangeEquals(sourcePosition, buffer, offset + position, length);
        }

        @Override
        public boolean rangeEquals(final int position, final byte[] source, final int sourcePosition,
                                   final int length) throws BufferUnderflowException {
            if (position < 0) {
                throw new IllegalArgumentException("position is negative: " + position);
            } else if (source == null) {
                throw new IllegalArgumentException("source is null");
            } else if (sourcePosition < 0) {
                throw new IllegalArgumentException("sourcePosition is negative: " + sourcePosition);
            } else if (length < 0) {
                throw new IllegalArgumentException("length is negative: " + length);
            } else if (sourcePosition + length > source.length) {
                throw this.newBufferUnderflowException(String.format("source position/length out of bounds: %s + %s > %s",
                        sourcePosition, length, source.length));
            } else if (position + length > this.length) {
                throw this.newBufferUnderflowException(String.format("position/length out of bounds: %s + %s > %s",
                        position, length, this.length));
            }

            // Byte-by-byte comparison that stops at the first mismatch; length 0 returns true.
            final int base = offset + position;
            for (int i = 0; i < length; ++i) {
                if (buffer[base + i] != source[sourcePosition + i]) {
                    return false;
                }
            }

            return true;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            } else if (!(o instanceof ByteBuffer)) {
                return false;
            }

            final ByteBuffer bb = (ByteBuffer) o;
            // Equal to any ByteBuffer, of whatever type, with the same length and bytes; the other
            // buffer does the comparison against this backing array. Example: a 3-byte window at
            // offset 1 over {9, 1, 2, 3} equals a buffer holding {1, 2, 3}.
            return this.length == bb.length() && bb.rangeEquals(0, buffer, offset, length);
        }

        @Override
        public int rangeHashCode(final int position, final int length) {
            // Out-of-range arguments throw IllegalArgumentException here, unlike the read methods,
            // which report overruns as BufferUnderflowException.
            if (position < 0) {
                throw new IllegalArgumentException("position is negative: " + position);
            } else if (length < 0) {
                throw new IllegalArgumentException("length is negative: " + length);
            } else if (position + length > this.length) {
                throw new IllegalArgumentException(String.format("position/length out of bounds: %s + %s > %s",
                        position, length, this.length));
            }

            // Implementation courtesy of the JDK's Arrays.hashCode(byte[]).
            int hashCode = 1;
            final int base = offset + position;
            for (int i = 0; i < length; ++i) {
                // Bytes are signed, so 0xFF contributes -1. Example: bytes {1, 2} give 31 * (31 *
                // 1 + 1) + 2 = 994, and the same formula in calcHashCode makes rangeHashCode(0,
                // length()) equal hashCode().
                hashCode = 31 * hashCode + buffer[base + i];
            }
            return hashCode;
        }

        @Override
        public int hashCode() {
            // Reads the volatile field once into a local so the test and the return use the same
            // value.
            int hashCode = cachedHashCode;
            if (hashCode == 0) {
                hashCode = calcHashCode();
                cachedHashCode = hashCode;
            }
            return hashCode;
        }

        /**
         * Walks the whole window from offset; an empty buffer hashes to 1.
         */
        private int calcHashCode() {
            // Implementation courtesy of the JDK's Arrays.hashCode(byte[]).
            int hashCode = 1;
            for (int i = 0; i < length; ++i) {
                hashCode = 31 * hashCode + buffer[offset + i];
            }
            return hashCode;
        }
    }

    /**
     * Wrapper for an arbitrary (and possibly mutable) read-only {@link ByteBuffer}.
     *
     * Forwards all reads to the wrapped buffer. All writes are rejected.
     */
    @Immutable
    private static final class ImmutableByteBufferWrapper extends AbstractByteBuffer
            implements ImmutableByteBuffer {

        /**
         * The buffer that receives every read; its length and content are asked for on each call
         * rather than captured here.
         */
        private final ByteBuffer buffer;
        /**
         * Holds the wrapped buffer's hash after the first nonzero result, with the same
         * zero-means-unset rule as ImmutableByteBufferImpl.
         */
        private volatile int cachedHashCode;

        public ImmutableByteBufferWrapper(final ByteBuffer buffer) {
            if (buffer == null) {
                throw new IllegalArgumentException("buffer is null");
            }
            // Stored by reference; nothing is copied.
            this.buffer = buffer;
        }

        @Override
        public int length() {
            // Read from the wrapped buffer at each call, so this wrapper reports whatever length
            // it currently has.
            return buffer.length();
        }

        @Override
        public int capacity() {
            return buffer.length();
        }

        @Override
        public boolean isFixed() {
            return true;
        }

        @Override
        public boolean isImmutable() {
            return true;
        }

        @Override
        public boolean isSubview() {
            // Reports whatever the wrapped buffer reports.
            return buffer.isSubview();
        }

        @Override
        public void length(final int length) throws BufferOverflowException {
            // Refused even if the wrapped buffer would accept it; zero, put and both readFrom
            // variants behave the same way.
            throw new ReadOnlyBufferException();
        }

        @Override
        public void zero(int position, int length) throws BufferOverflowException {
            throw new ReadOnlyBufferException();
        }

        /**
         * Example: on a 10-byte wrapper, view(3) requests view(3, 7).
         */
        @Override
        public ImmutableByteBuffer view(final int offset) throws BufferUnderflowException {
            // All views are immutable
            return view(offset, length() - offset);
        }

        @Override
        public ImmutableByteBuffer view(final int offset,
                                        final int length) throws BufferUnderflowException {
            // Bounds are checked by the wrapped buffer's view; the result then passes through
            // asImmutableByteBuffer, so it is either an ImmutableByteBufferImpl over an
            // ArrayExpandableByteBuffer's array or another wrapper.
            return asImmutableByteBuffer(buffer.view(offset, length));
        }

        @Override
        public ImmutableByteBuffer copy() {
            // All copies are views
            return this;
        }

        @Override
        public ImmutableByteBuffer compactCopy() {
            // A non-compact wrapper is copied into a fresh array-backed buffer of exactly length()
            // bytes, which no longer reads through the wrapped buffer.
            return isCompact() ? this : copyToNewImmutableByteBuffer(this);
        }

        @Override
        public ImmutableByteBuffer toImmutableByteBuffer() {
            return this;
        }

        @Override
        public void put(int position, byte[] source, int sourcePosition,
                        int length) throws BufferOverflowException {
            throw new ReadOnlyBufferException();
        }

        @Override
        public void get(final int position, final byte[] dest, final int destPosition,
                        final int length) throws BufferUnderflowException {
            // Reads and their bounds checks are done entirely by the wrapped buffer; this class
            // adds no checks of its own, here or in the getters below.
            buffer.get(position, dest, destPosition, length);
        }

        @Override
        public void putTo(final int position, final ByteBuffer dest, final int destPosition,
                          final int length) throws BufferUnderflowException, BufferOverflowException {
            buffer.putTo(position, dest, destPosition, length);
        }

        @Override
        public void readFrom(int position, InputStream source, int length)
                throws IOException {
            throw new ReadOnlyBufferException();
        }

        @Override
        public void readFrom(int position, DataInput source, int length)
                throws IOException {
            throw new ReadOnlyBufferException();
        }

        @Override
        public void writeTo(final int position, final DataOutput dest,
                            final int length) throws IOException {
            buffer.writeTo(position, dest, length);
        }

        @Override
        public boolean getBoolean(final int position) throws BufferUnderflowException {
            return buffer.getBoolean(position);
        }

        @Override
        public byte getByte(final int position) throws BufferUnderflowException {
            return buffer.getByte(position);
        }

        @Override
        public short getShort(final int position) throws BufferUnderflowException {
            return buffer.getShort(position);
        }

        @Override
        public char getChar(final int position) throws BufferUnderflowException {
            return buffer.getChar(position);
        }

        @Override
        public int getInt(final int position) throws BufferUnderflowException {
            return buffer.getInt(position);
        }

        @Override
        public long getLong(final int position) throws BufferUnderflowException {
            return buffer.getLong(position);
        }

        @Override
        public int getVlqInt(final int position, final int[] lengthOut) throws BufferUnderflowException {
            return buffer.getVlqInt(position, lengthOut);
        }

        @Override
        public long getVlqLong(final int position, final int[] lengthOut) throws BufferUnderflowException {
            return buffer.getVlqLong(position, lengthOut);
        }

        @Override
        public int getUnsignedVlqInt(final int position,
                                     final int[] lengthOut) throws BufferUnderflowException {
            return buffer.getUnsignedVlqInt(position, lengthOut);
        }

        @Override
        public long getUnsignedVlqLong(final int position,
                                       final int[] lengthOut) throws BufferUnderflowException {
            return buffer.getUnsignedVlqLong(position, lengthOut);
        }

        @Override
        public boolean rangeEquals(final int position, final ByteBuffer source, final int sourcePosition,
                                   final int length) throws BufferUnderflowException {
            return buffer.rangeEquals(position, source, sourcePosition, length);
        }

        @Override
        public boolean rangeEquals(final int position, final byte[] source, final int sourcePosition,
                                   final int length) throws BufferUnderflowException {
            return buffer.rangeEquals(position, source, sourcePosition, length);
        }

        @Override
        public boolean equals(final Object o) {
            // Equality is decided by the wrapped buffer's equals method.
            return buffer.equals(o);
        }

        @Override
        public int rangeHashCode(final int position, final int length) {
            return buffer.rangeHashCode(position, length);
        }

        @Override
        public int hashCode() {
            int hashCode = cachedHashCode;
            if (hashCode == 0) {
                // Taken from the wrapped buffer's hashCode on first use and reused afterwards.
                hashCode = buffer.hashCode();
                this.cachedHashCode = hashCode;
            }
            return hashCode;
        }
    }
}
