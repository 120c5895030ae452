package com.melritix.commons.io.buffer;

import com.melritix.commons.util.ValidationUtils;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;

/**
 * Represents a view of some bytes in a block of memory. This view can be fixed relative to the
 * block of memory. It allows for retrieving and storing Java primitives and arrays of bytes, as
 * well as various sized integers.
 * <p>
 * A byte buffer has the following properties:
 * <ul>
 * <li>A position that cannot exceed the length.</li>
 * <li>A variable length that cannot exceed the capacity.</li>
 * <li>A fixed capacity that is greater than or equal to zero.</li>
 * </ul>
 * Invariants: 0 <= {@code position} <= {@code length} <= {@code capacity}.
 * <p>
 * The length of the buffer is the index one past the last byte in the buffer that contains data;
 * all bytes up to the length are assumed to contain data. Thus, a buffer with a length of five
 * refers to the first five bytes of the buffer, zero-indexed to four.
 * <p>
 * Many methods (such as {@link #get(int, byte[], int, int)}), specify an index as well as a length
 * of bytes. The index and length cannot exceed the length, even if the index is less than the
 * length.
 * <p>
 * Note that this interface may or may not be an actual memory view over the underlying byte array;
 * it is generally better to assume that all implementations would not be a view over the byte
 * array. This is done to allow for implementations where different input/output implementations are
 * available.
 * <p>
 * This interface provides no protections against simultaneous, unsynchronized multiple reading and
 * writing of the buffer; the presence of such races is likely to yield unpredictable results.
 */
public interface ByteBuffer extends Serializable {

    /**
     * Returns the number of bytes holding data; 0 <= position <= length <= capacity. A length of 5
     * makes indexes 0 to 4 readable.
     */
    int length();

    /**
     * Returns the maximum capacity of the buffer. The returned number is always non-negative and
     * greater than or equal to the length.
     */
    int capacity();

    /**
     * Returns true if the buffer has a fixed capacity. May be false if the buffer automatically
     * increases its capacity to accommodate writing over the length of the buffer, or false if the
     * buffer's storage is immutable.
     *
     * @return true if the buffer has a fixed capacity
     */
    boolean isFixed();

    /**
     * Returns true if this buffer is a view on an immutable byte buffer. If this method returns
     * true, then an attempt to write to this buffer results in a {@link UnsupportedOperationException}.
     *
     * <p>
     * If this buffer is a view of another buffer, then this method will delegate down to view if
     * that is an immutable buffer.
     *
     * @return true if this buffer is a view on an immutable byte buffer
     */
    boolean isImmutable();

    /**
     * Returns true if the buffer is memory compact, ie. the capacity equals the length.
     */
    boolean isCompact();

    /**
     * Returns true if the buffer is a view of another buffer.
     */
    boolean isSubview();

    /**
     * Sets the length, keeping 0 <= length <= capacity. A buffer that is not fixed may add
     * capacity to reach the new length. One that cannot hold it throws BufferOverflowException.
     */
    void length(int length) throws BufferOverflowException;

    /**
     * Clears the buffer, sets the length to zero.
     */
    void clear();

    /**
     * Zeros the buffer from index for length bytes. The indexes must be less than the length of the
     * buffer and both indexes must not be negative. The index plus length is not permitted to exceed
     * the length.
     *
     * @param position
     *        the index to start
     * @param length
     *        the number of bytes to zero, starting from index
     * @throws IllegalArgumentException
     *         if index or length is negative
     * @throws BufferOverflowException
     *         if index or length is greater than the length of the buffer
     */
    void zero(int position, int length) throws BufferOverflowException;

    /**
     * Returns a fixed view of this byte buffer. The view begins at index and the length is the length
     * of the buffer less index bytes. Both index and the length of the buffer must not be negative.
     * If the index is equal to the length of the buffer, then the returned view will have a length
     * of zero. Changes to the view are reflected in this buffer and vice versa. However, the view
     * cannot be resized.
     *
     * <p>
     * If this buffer is immutable, then the result of this method is also an immutable view.
     *
     * @param position
     *        the offset relative to this buffer to begin the view
     * @return a fixed view of this buffer starting at index
     * @throws IllegalArgumentException
     *         if index is negative
     * @throws BufferUnderflowException
     *         if index is greater than the length of this buffer
     */
    ByteBuffer view(int position) throws BufferUnderflowException;

    /**
     * Returns a fixed view of this byte buffer that begins at the index and is length bytes long;
     * both index and length must be non-negative. The index plus length must not exceed the
     * {@linkplain #length() length} of the buffer. If both index and length equal zero or the length
     * of the buffer, then a view of the buffer is returned.
     *
     * <p>
     * Changes to the view are reflected in this buffer and vice versa. However, the view cannot be
     * resized.
     *
     * <p>
     * If this buffer is immutable, then the result of this method is also an immutable view.
     *
     * @param position
     *        the offset relative to this buffer to begin the view
     * @param length
     *        the length of the byte view
     * @return a fixed view of this buffer starting at index
     * @throws IllegalArgumentException
     *         if either index or length are negative
     * @throws BufferUnderflowException
     *         if index plus length is greater than the length of this buffer
     */
    ByteBuffer view(int position, int length) throws BufferUnderflowException;

    /**
     * Returns a fixed-length, cursor-backed view of the entire buffer. The view is mutable unless
     * this buffer is {@linkplain #isImmutable() immutable} in which case the view is immutable as
     * well.
     */
    CursorByteBuffer cursor();

    /**
     * Returns a fixed-length, cursor-backed view of this buffer that begins at position and is
     * {@code length() - position} bytes long; must be non-negative. The view is mutable unless this
     * buffer is {@linkplain #isImmutable() immutable} in which case the view is immutable as well.
     *
     * @see #view(int)
     */
    CursorByteBuffer cursor(int position) throws BufferUnderflowException;

    /**
     * Returns a fixed-length, cursor-backed view of this buffer that begins at position and is
     * length bytes long; must be non-negative. The view is mutable unless this buffer is
     * {@linkplain #isImmutable() immutable} in which case the view is immutable as well.
     *
     * @see #view(int,int)
     */
    CursorByteBuffer cursor(int position, int length) throws BufferUnderflowException;

    /**
     * Returns a mutable copy of this byte buffer. The length of the new buffer will be equal to this
     * buffer's length. The implementing class is not required to specify an implementation, the
     * returned copy might not be compact memory. Conceptually, this method is similar to creating a
     * new {@link java.nio.ByteBuffer} of this buffer's {@link #length() length}, and then copying
     * this buffer into the new buffer; however, implementations are not required to literally
     * implement the buffer in such a manner.
     *
     * @return a mutable copy of this byte buffer
     */
    ByteBuffer copy();

    /**
     * Returns a mutable compact copy of this byte buffer. The length of the resulting buffer is
     * equal to this buffer's length, and the capacity is also equal to this buffer's length; in
     * other words, it is memory compact.
     *
     * @return a compact, mutable copy of this buffer
     */
    ByteBuffer compactCopy();

    /**
     * Returns a {@link ImmutableByteBuffer} instance where attempts to modify this buffer are either
     * not permitted or not reflected in the result. The specific return type may also be an
     * implementation detail, the return type is not strictly guaranteed to be immutable in its
     * contracts.
     *
     * @return an immutable copy of this buffer
     */
    ImmutableByteBuffer toImmutableByteBuffer();

    /**
     * Returns a compact immutable copy of the buffer. Implementations are able to return an
     * immutable view to the buffer. The return type is not strictly defined or guaranteed to be
     * immutable.
     *
     * @return a compact immutable copy of this buffer
     */
    ImmutableByteBuffer toCompactImmutableByteBuffer();

    /**
     * Returns the bytes contained in this buffer as a newly allocated array. This buffer has an
     * index of zero and the array's length is the length of the buffer.
     *
     * <p>
     * Note that the resulting array is newly-allocated, each time this method is invoked, therefore
     * this method is intensive, time- and memory-wise.
     *
     * @return an array containing the elements in this buffer
     */
    byte[] toByteArray();

    /**
     * Sets the elements in this buffer to the byte array. The expansion or contraction of the length
     * of the buffer is permitted as necessary, depending on the implementation and the size of the
     * source array.
     *
     * @param source
     *        the array of bytes
     */
    void put(int position, byte[] source) throws BufferOverflowException;

    /**
     * Sets position to length elements of the input array source starting at sourcePosition. The
     * position and length must not exceed the length of this buffer. The input array and the indexes
     * must not be negative.
     *
     * @param position
     *        the position in this buffer to begin writing to
     * @param source
     *        the array of bytes to read from
     * @param sourcePosition
     *        the index into the source array to begin reading
     * @param length
     *        the number of bytes read from the source array
     * @throws IllegalArgumentException
     *         if {@code source} is null or values are negative
     * @throws IndexOutOfBoundsException
     *         if {@code sourcePosition} or length cannot be fulfilled
     * @throws BufferOverflowException
     *         if the buffer length is not fixed and could not be increased to hold the new bytes
     *         starting at index
     */
    void put(int position, byte[] source, int sourcePosition, int length)
            throws BufferOverflowException;

    /**
     *
     * This is an equivalent of {@code this.put(position, source, 0, source.length())}.
     *
     * @param position
     *        the index where this byte buffer is written to
     * @param source
     *        the source to write to this byte buffer
     * @throws IllegalArgumentException
     *         if {@code position} is negative or {@code source} is {@code null}
     * @throws BufferOverflowException
     *         if {@code position} is larger than the length of the buffer
     */
    void put(int position, ByteBuffer source) throws BufferOverflowException;

    /**
     *
     * @param position
     *        the index where this byte buffer is written to
     * @param source
     *        the source to write to this byte buffer
     * @param sourcePosition
     *        the position to begin reading in the source array
     * @param length
     *        the number of bytes read from the source array
     * @throws IllegalArgumentException
     *         if {@code position}, {@code sourcePosition} or {@code length} is negative or
     *         {@code source} is {@code null}
     * @throws IndexOutOfBoundsException
     *         if {@code sourcePosition} or {@code length} cannot be fulfilled
     * @throws BufferOverflowException
     *         if the {@code length} of this byte buffer is not fixed and could not be increased to
     *         hold the bytes being put
     */
    void put(int position, ByteBuffer source, int sourcePosition, int length)
            throws BufferOverflowException;

    /**
     * Puts the bytes in the byte array into the elements of dest starting with the index of zero for
     * dest's length of elements. The length of the buffer must be at least dest's length.
     *
     * <p>
     * The lengths of dest, position, and the index must not be negative. The position plus the index
     * must not exceed the length of the buffer.
     *
     * <p>
     * This is equivalent to invoking {@code get(position, dest, 0, dest.length)}.
     *
     * @param position
     *        the position to begin writing to the destination array
     * @param dest
     *        the destination buffer of bytes
     */
    void get(int position, byte[] dest) throws BufferUnderflowException;

    /**
     * Puts the bytes from the byte buffer starting at index into the byte array, starting at
     * destPosition for length elements. The length of the buffer must be at least destIndex +
     * length.
     *
     * <p>
     * The index, destIndex, and length must not be negative. The index plus length must not exceed
     * the length of the buffer.
     *
     * @param position
     *        the position to begin reading in this byte buffer
     * @param dest
     *        the destination array of bytes
     * @param destPosition
     *        the index into the destination array to begin writing to
     * @param length
     *        the number of bytes to read from this byte buffer
     *
     * @throws IllegalArgumentException
     *         if {@code dest} is {@code null}, values are negative or {@code position} is too large
     * @throws IndexOutOfBoundsException
     *         if {@code destPosition} or {@code length} cannot be fulfilled
     * @throws BufferUnderflowException
     *         if index plus length is greater than the length of the buffer
     */
    void get(int position, byte[] dest, int destPosition, int length)
            throws BufferUnderflowException;

    /**
     * Transfers the bytes in this buffer into the byte buffer dest at the specified position,
     * reading length bytes from this buffer's index position. The length of this byte buffer plus
     * index must not exceed the length of this buffer.
     *
     * <p>
     * If the dest buffer has a variable length, then it will be expanded if necessary to accommodate
     * length bytes from position. If the length is not variable, then an exception may be thrown if
     * the dest buffer does not have enough room to hold the bytes.
     *
     * @param position
     *        the position to begin reading in this byte buffer
     * @param dest
     *        the destination byte buffer
     * @param destPosition
     *        the position in the byte buffer to write to
     * @param length
     *        the number of bytes to read from this byte buffer
     * @throws IllegalArgumentException
     *         if {@code dest} is {@code null} or values are negative.
     * @throws BufferOverflowException
     *         if dest is fixed and has a capacity that is less than position
     * @throws BufferUnderflowException
     *         if length plus index is greater than the length of this byte buffer
     */
    void putTo(int position, ByteBuffer dest, int destPosition, int length)
            throws BufferUnderflowException, BufferOverflowException;

    /**
     * Puts the boolean value into the element at the specified index. This method writes 1 byte for
     * the boolean, the byte is zero for false, and one for {@code true}.
     *
     * @param position
     *        the index in the buffer to put to
     * @param b
     *        the boolean value to store in the buffer
     * @throws IllegalArgumentException
     *         if {@code position} is negative
     * @throws BufferOverflowException
     *         if data cannot be filled starting from index
     */
    void putBoolean(int position, boolean b) throws BufferOverflowException;

    /**
     * Puts the specified byte value into the the given index. Only 1 byte is put into this buffer at
     * index. If the buffer has a fixed length and cannot accommodate an additional byte to exist in
     * the length, then an {@link BufferOverflowException} will be thrown. The length is increased if
     * it is mutable.
     *
     * @param position
     *        the index of where to place the byte into the buffer
     * @param b
     *        the byte value to set
     * @throws IllegalArgumentException
     *         if {@code position} is negative
     * @throws BufferOverflowException
     *         if data cannot be filled starting from index
     */
    void putByte(int position, int b) throws BufferOverflowException;

    /**
     * Puts the specified short into the bytes of the buffer at index. Only two bytes are put into
     * this buffer the given index. If the buffer has a fixed length and cannot accommodate two more
     * bytes to exist in the length, then a {@link BufferOverflowException} will be thrown.
     *
     * @param position
     *        the index of where to place the short into the buffer
     * @param value
     *        the short to set
     * @throws IllegalArgumentException
     *         if {@code position} is negative
     * @throws BufferOverflowException
     *         if data cannot be filled starting from index
     */
    void putShort(int position, int value) throws BufferOverflowException;

    /**
     * Puts the specified character into the buffer at the given index. The length of this buffer
     * must have sufficient room at position for two numeric one-byte values.
     *
     * When using default character sets, getting a character from two bytes does not necessarily
     * yield the same string underlying each byte.
     *
     * @param position
     *        the position in the buffer to place the character
     * @param value
     *        the character to place into this buffer
     * @throws IllegalArgumentException
     *         if {@code position} is negative
     * @throws BufferOverflowException
     *         if data cannot be filled starting from index
     */
    void putChar(int position, int value) throws BufferOverflowException;

    /**
     * Puts the specified integer into the buffer in big-endian order. The length of this buffer must
     * have sufficient room at position for four numeric one-byte values.
     *
     * @param position
     *        the position in the buffer to place the integer
     * @param value
     *        the integer to place into this buffer
     * @throws IllegalArgumentException
     *         if {@code position} is negative
     * @throws BufferOverflowException
     *         if data cannot be filled starting from index
     */
    void putInt(int position, int value) throws BufferOverflowException;

    /**
     * Puts the specified long value into this buffer at the index in big-endian order. The length of
     * this buffer must have sufficient room at position for eight numeric one-byte values.
     *
     * @param position
     *        the position in the buffer to place the long
     * @param value
     *        the long value to place into this buffer
     * @throws IllegalArgumentException
     *         if {@code position} is negative
     * @throws BufferOverflowException
     *         if data cannot be filled starting from index
     */
    void putLong(int position, long value) throws BufferOverflowException;

    /**
     * Puts the specified float into this buffer at the index in big-endian order. The length of this
     * buffer must have sufficient room at position for four numeric one-byte values.
     *
     * @param position
     *        the position in the buffer to place the float
     * @param value
     *        the float to place into this buffer
     * @throws IllegalArgumentException
     *         if {@code position} is negative
     * @throws BufferOverflowException
     *         if data cannot be filled starting from index
     */
    void putFloat(int position, float value) throws BufferOverflowException;

    /**
     * Puts the specified double value in the buffer at the given index in big-endian order. The
     * length of this buffer must have sufficient room at position for eight numeric one-byte values.
     *
     * @param position
     *        the position in the buffer to place the double value
     * @param value
     *        the double value to place into this buffer
     * @throws IllegalArgumentException
     *         if {@code position} is negative
     * @throws BufferOverflowException
     *         if data cannot be filled starting from index
     */
    void putDouble(int position, double value) throws BufferOverflowException;

    /**
     * Puts the specified signed integer as a variable-length quantity into this buffer. Note this
     * function will set the sign bit (bit31) if {@code value} is negative.
     */
    void putVlqInt(int position, int value, int[] size) throws BufferOverflowException;

    /**
     * Puts the specified signed long as a variable-length quantity into this buffer. Note this
     * function will set the sign bit (bit63) if {@code value} is negative.
     */
    void putVlqLong(int position, long value, int[] size) throws BufferOverflowException;

    /**
     * Puts the specified non-negative integer as an unsigned variable-length quantity into this
     * buffer. Throws {@link IllegalArgumentException} if {@code value} is negative.
     */
    void putUnsignedVlqInt(int position, int value, int[] size) throws BufferOverflowException;

    /**
     * Puts the specified non-negative long as an unsigned variable-length quantity into this buffer.
     * Throws {@link IllegalArgumentException} if {@code value} is negative.
     */
    void putUnsignedVlqLong(int position, long value, int[] size) throws BufferOverflowException;

    /**
     * Same as {@link #putVlqInt(int, int, int[])} but writes part of {@code length} big-endian
     * VLQ-encoded bytes from {@code position}.
     */
    void putVlqInt(int position, int length, int value, int[] size) throws BufferOverflowException;

    /**
     * Like {@link #putVlqLong(int, long, int[])} except writes {@code length} big-endian VLQ-encoded
     * bytes from {@code position}.
     */
    void putVlqLong(int position, int length, long value, int[] size) throws BufferOverflowException;

    /**
     * Like {@link #putUnsignedVlqInt(int, int, int[])} except writes {@code length} big-endian
     * VLQ-encoded bytes from {@code position}.
     */
    void putUnsignedVlqInt(int position, int length, int value, int[] size) throws BufferOverflowException;

    /**
     * Like {@link #putUnsignedVlqLong(int, long, int[])} except writes {@code length} big-endian
     * VLQ-encoded bytes from {@code position}.
     */
    void putUnsignedVlqLong(int position, int length, long value, int[] size) throws BufferOverflowException;

    /**
     * Retrieves a boolean value starting from this buffer at the index. 1 byte is read for the
     * boolean value (exists at index), the byte is zero for false, and one for {@code true}. Note the
     * length of this buffer must be at least index + 1.
     *
     * @param position
     *        the index in the buffer to retrieve from
     * @return the boolean value retrieved from the buffer at index
     * @throws IllegalArgumentException
     *         if {@code position} is negative
     * @throws BufferUnderflowException
     *         if byte value cannot be found at the index
     */
    boolean getBoolean(int position) throws BufferUnderflowException;

    /**
     * Retrieves the signed byte value starting at the specified index.
     *
     * @param position
     *        the index of where to retrieve a byte from this buffer
     * @return the signed byte starting from the index
     * @throws IllegalArgumentException
     *         if {@code position} is negative
     * @throws BufferUnderflowException
     *         if a byte is not available at the index
     */
    byte getByte(int position) throws BufferUnderflowException;

    /**
     * Retrieves the signed short value using two bytes starting from the index.
     *
     * @param position
     *        the index to retrieve from this buffer
     * @return the signed short consisting of two bytes from index
     * @throws IllegalArgumentException
     *         if {@code position} is negative
     * @throws BufferUnderflowException
     *         if two bytes are not available starting from the index
     */
    short getShort(int position) throws BufferUnderflowException;

    /**
     * Gets the character using two bytes from the buffer at the specified index. The buffer must
     * have a length of at least index + 2 bytes.
     *
     * @param position
     *        the index in the buffer to start getting the character from
     * @return the character retrieved from the buffer
     * @throws IllegalArgumentException
     *         if {@code position} is negative
     * @throws BufferUnderflowException
     *         if the index + 2 exceeds the length of this buffer
     */
    char getChar(int position) throws BufferUnderflowException;

    /**
     * Gets the signed integer stored in the four bytes in this buffer at the index. The buffer must
     * have a length of at least index + 4 bytes.
     *
     * @param position
     *        the index in the buffer to start getting the int from
     * @return an integer retrieved from the buffer
     * @throws IllegalArgumentException
     *         if {@code position} is negative
     * @throws BufferUnderflowException
     *         if index + 4 exceeds the length of this buffer
     */
    int getInt(int position) throws BufferUnderflowException;

    /**
     * Gets the signed long stored in the eight bytes within this buffer starting from index. The
     * length of this buffer must be at least index + 8.
     *
     * @param position
     *        the starting index of this buffer to get the long from
     * @return the long value in this buffer
     * @throws IllegalArgumentException
     *         if {@code position} is negative
     * @throws BufferUnderflowException
     *         if index + 8 exceeds the length of this buffer
     */
    long getLong(int position) throws BufferUnderflowException;

    /**
     * Gets the signed floating point number stored in the four bytes from this buffer starting at the
     * index. The length of this buffer must be at least index + 4.
     *
     * @param position
     *        the index in this buffer from which to retrieve the float value
     * @return the float value from this buffer
     * @throws IllegalArgumentException
     *         if {@code position} is negative
     * @throws BufferUnderflowException
     *         if index + 4 exceeds the length of this buffer
     */
    float getFloat(int position) throws BufferUnderflowException;

    /**
     * Gets the signed floating point number stored in the eight bytes from this buffer starting at
     * the index. The length of this buffer must be at least index + 8.
     *
     * @param position
     *        the index in this buffer from which to retrieve the double value
     * @return the double value from this buffer
     * @throws IllegalArgumentException
     *         if {@code position} is negative
     * @throws BufferUnderflowException
     *         if index + 8 exceeds the length of this buffer
     */
    double getDouble(int position) throws BufferUnderflowException;

    /**
     * Reads the signed variable-length quantity at position, in the form putVlqInt writes. Throws
     * BufferUnderflowException when the encoding would run past the length.
     */
    int getVlqInt(int position, int[] size) throws BufferUnderflowException;

    /**
     * Reads the signed variable-length quantity at position as a long, in the form putVlqLong
     * writes. Throws BufferUnderflowException when the encoding would run past the length.
     */
    long getVlqLong(int position, int[] size) throws BufferUnderflowException;

    /**
     * Reads the unsigned variable-length quantity at position, in the form putUnsignedVlqInt
     * writes. Throws BufferUnderflowException when the encoding would run past the length.
     */
    int getUnsignedVlqInt(int position, int[] size) throws BufferUnderflowException;

    /**
     * Reads the unsigned variable-length quantity at position as a long, in the form
     * putUnsignedVlqLong writes. Throws BufferUnderflowException when the encoding would run past
     * the length.
     */
    long getUnsignedVlqLong(int position, int[] size) throws BufferUnderflowException;

    /**
     * Returns an int so the byte's value 0 to 255 keeps no sign. Byte 0xFF reads as 255 here,
     * while getByte gives -1.
     */
    int getUnsignedByte(int position) throws BufferUnderflowException;

    /**
     * Returns an int so two bytes read as 0 to 65535. 0xFFFF reads as 65535 here, while getShort
     * gives -1.
     */
    int getUnsignedShort(int position) throws BufferUnderflowException;

    /**
     * Returns a long because an unsigned 32-bit value up to 4294967295 does not fit in an int.
     * 0xFFFFFFFF reads as 4294967295, while getInt gives -1.
     */
    long getUnsignedInt(int position) throws BufferUnderflowException;

    /**
     * Reads all bytes from the input stream into this buffer at index, writing length bytes. The
     * length of the buffer must be at least length bytes filled from position.
     *
     * <p>
     * Note: in order avoid reading and copying large amounts of bytes, it is recommended that a
     * {@link java.io.BufferedInputStream} is used as the actual implementation.
     *
     * @param position
     *        the index into this buffer to start reading into
     * @param source
     *        the input stream to read from
     * @throws IllegalArgumentException
     *         if the values are negative or {@code source} is {@code null}
     * @throws IOException
     *         if an I/O error occurs during read
     */
    void readFrom(int position, InputStream source, int length) throws IOException;

    /**
     * Reads exactly length bytes from the DataInput into this buffer at position. As with the
     * InputStream form, values must not be negative and source must not be null.
     */
    void readFrom(int position, DataInput source, int length) throws IOException;

    /**
     * A DataInputStream is both an InputStream and a DataInput. Without this overload, a call
     * passing one would be ambiguous between the two overloads above and would not compile.
     */
    void readFrom(int position, DataInputStream source, int length) throws IOException;

    /**
     * Writes all of the content in this buffer to the data output stream.
     *
     * @param dest
     *        the data output stream to send the data to
     * @throws IllegalArgumentException
     *         if {@code dest} is null
     * @throws IOException
     *         if an I/O exception occurs when writing to the output stream
     */
    void writeTo(DataOutput dest) throws IOException;

    /**
     * Writes at most {@code length} bytes starting from {@code index} to the data output stream.
     *
     * @param position
     *        the index to start the write from
     * @param dest
     *        the data output stream to send the data to
     * @param length
     *        the number of bytes to attempt to write
     * @throws IllegalArgumentException
     *         if {@code position} or {@code length} is negative or {@code dest} is null
     * @throws IOException
     *         if an I/O exception occurs when writing to the output stream
     */
    void writeTo(int position, DataOutput dest, int length) throws IOException;

    /**
     * Determines if the {@code prefix} exists at the start of this buffer; the arguments cannot be
     * null and the length of this buffer must be at least the length of {@code prefix}.
     *
     * @param prefix
     *        a prefix to check if exists at the start of this buffer
     * @throws IllegalArgumentException
     *         if {@code prefix} is {@code null}
     */
    default boolean startsWith(ByteBuffer prefix) {
        // prefix is checked for null before prefix.length() is called.
        ValidationUtils.checkNull(prefix);
        // The length test runs first, so rangeEquals never sees a prefix longer than this buffer.
        // Such a prefix yields false rather than BufferUnderflowException.
        return length() >= prefix.length() && rangeEquals(0, prefix, 0, prefix.length());
    }

    /**
     * Determines if the {@code length} bytes at the {@code position} in this buffer are equal to the
     * {@code length} bytes from the {@code sourcePosition} in the source buffer. The indexes are
     * non-negative, and both index and length must not exceed 2^31-1.
     *
     * <p>
     * The implementation of this method is not required to stop after the first mismatch, it could
     * traverse the entire length specified.
     *
     * @param position
     *        the index in this buffer being compared
     * @param source
     *        the source buffer of bytes being compared
     * @param sourcePosition
     *        the index in the source buffer being compared
     * @param length
     *        the number of bytes to compare
     * @throws IllegalArgumentException
     *         if {@code source} is {@code null} or any of the values are negative
     * @throws BufferUnderflowException
     *         if a position plus length exceeds the length of its buffer
     */
    boolean rangeEquals(int position, ByteBuffer source, int sourcePosition, int length)
            throws BufferUnderflowException;

    /**
     * Determines if the {@code length} bytes at the {@code position} in this buffer are equal to the
     * {@code length} bytes from the {@code sourcePosition} in the byte array. The indexes are
     * non-negative, and both index and length must not exceed 2^31-1.
     *
     * <p>
     * The implementation of this method is not required to stop after the first mismatch, it could
     * traverse the entire length specified.
     *
     * @param position
     *        the index in this buffer being compared
     * @param source
     *        the source buffer of bytes being compared
     * @param sourcePosition
     *        the index in the source buffer being compared
     * @param length
     *        the number of bytes to compare
     * @throws IllegalArgumentException
     *         if {@code source} is {@code null} or any of the values are negative
     * @throws BufferUnderflowException
     *         if a position plus length exceeds the length of its buffer or array
     */
    boolean rangeEquals(int position, byte[] source, int sourcePosition, int length)
            throws BufferUnderflowException;

    /**
     * Determines if this buffer is equal to {@code obj}. This is determined by checking that the
     * length is the same, and a recursive check with
     * {@link #rangeEquals(int, ByteBuffer, int, int) this.rangeEquals(0, obj, 0, length)}.
     *
     * @param obj
     *        the object to compare for equality; if it is not a ByteBuffer, then this invocation
     *        must return false
     */
    @Override
    boolean equals(Object obj);

    /**
     * Calculates the hash code of this buffer from the index until length bytes. If
     * {@link #rangeEquals(int, ByteBuffer, int, int) this.rangeEquals(index, buffer, 0, length)}
     * returns {@code true} for a buffer of that length, then {@code rangeHashCode(index, length)}
     * must return the same number as {@code buffer.hashCode()}.
     *
     * @param position
     *        the index of this buffer to start computing the hash code
     * @param length
     *        the number of bytes to compute the hash code
     * @return the hash code
     */
    int rangeHashCode(int position, int length);

    /**
     * Calculates the hash code of this buffer. This is the same as invoking {@code rangeHashCode(0,
     * length)}.
     *
     * @see #rangeHashCode(int, int)
     */
    @Override
    int hashCode();

}
