/*
 * Presents a window of a backing ByteBuffer as a buffer of its own. The window starts at a fixed
 * offset and is limited to a fixed capacity, and its current length can shrink and grow within
 * that capacity. Each accessor checks its arguments in view coordinates, adds the view offset, and
 * hands the actual read or write to the backing buffer, so every byte lives in the backing buffer
 * and is shared with it. Reads and fixed-width writes are bounded by the current length, while
 * bulk writes and stream reads are bounded by capacity and may extend the length.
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
 * A <em>fixed-length</em>, <em>not-thread-safe</em> subview of a {@link ByteBuffer} instance.
 */
@NotThreadSafe
public class ViewByteBuffer extends AbstractByteBuffer {
	/**
	 * Backing storage that every operation delegates to; writes through this view change its bytes
	 * and are seen by anything else reading the same region.
	 */
	private final ByteBuffer buffer;
	/**
	 * Start of the view inside the backing buffer, added to each position before delegating, e.g.
	 * offset 16 maps view position 3 to backing position 19.
	 */
	private final int viewOffset;
	/**
	 * Upper limit for the length, fixed at construction; bulk writes and length changes may never
	 * pass it.
	 */
	private final int capacity;

	/**
	 * Current logical size, always between 0 and capacity; reads, zeroing, nested views and
	 * fixed-width writes are checked against it.
	 */
	private int length;

	/**
	 * The requested range must fit inside the backing buffer's current length, not its capacity;
	 * the view starts out with its length equal to its capacity.
	 */
	public ViewByteBuffer(ByteBuffer buffer, int viewOffset, int viewLength) throws BufferUnderflowException {
		if (buffer == null) {
			throw new IllegalArgumentException("buffer is null");
		}
		if (viewOffset < 0) {
			throw new IllegalArgumentException("viewOffset is negative: " + viewOffset);
		}
		if (viewLength < 0) {
			throw new IllegalArgumentException("viewLength is negative: " + viewLength);
		}
		// Rejects a range that runs past the backing data, e.g. offset 6 and length 5 over a
		// 10-byte buffer gives 11 > 10.
		if (viewOffset + viewLength > buffer.length()) {
			throw newBufferUnderflowException(String.format(
					"view offset/length out of bounds: %s + %s > %s",
					viewOffset, viewLength, buffer.length()
			));
		}

		this.buffer = buffer;
		this.viewOffset = viewOffset;

		this.capacity = viewLength;
		this.length = viewLength;
	}

	@Override
	public int length() {
		return length;
	}

	@Override
	public int capacity() {
		return capacity;
	}

	@Override
	public boolean isFixed() {
		return true;
	}

	@Override
	public boolean isSubview() {
		return (viewOffset != 0) || (buffer.length() != length) || buffer.isSubview();
	}

	@Override
	public ByteBuffer view(int offset, int length) throws BufferUnderflowException {
		if (offset < 0) {
			throw new IllegalArgumentException("offset is negative: " + offset);
		}
		if (length < 0) {
			throw new IllegalArgumentException("length is negative: " + length);
		}
		if (offset + length > this.length) {
			throw newBufferUnderflowException(String.format(
					"view offset/length out of bounds: %s + %s > %s",
					offset, length, this.length
			));
		}

		// The new view wraps the same backing buffer with the offsets added together instead of
		// wrapping this view, so nested views never stack, e.g. offset 4 then offset 3 gives
		// backing offset 7.
		return new ViewByteBuffer(buffer, viewOffset + offset, length);
	}

	@Override
	public CursorByteBuffer cursor(int offset, int length) throws BufferUnderflowException {
		if (offset < 0) {
			throw new IllegalArgumentException("offset is negative: " + offset);
		}
		if (length < 0) {
			throw new IllegalArgumentException("length is negative: " + length);
		}
		if (offset + length > this.length) {
			throw newBufferUnderflowException(String.format(
					"view offset/length out of bounds: %s + %s > %s",
					offset, length, this.length
			));
		}

		return new CursorViewByteBuffer(buffer, viewOffset + offset, length);
	}

	@Override
	public ImmutableByteBuffer toImmutableByteBuffer() {
		// When the view exactly matches a non-subview backing buffer, the backing buffer itself is
		// converted; otherwise the view is, so only the visible bytes go into the result.
		ByteBuffer b = isSubview() ? this : buffer;
		return ByteBufferUtils.toImmutableByteBuffer(b);
	}

	@Override
	public void length(int length) throws BufferOverflowException {
		if (length < 0) {
			throw new IllegalArgumentException("length is negative: " + length);
		}
		if (length > capacity) {
			throw new BufferOverflowException();
		}

		// Zeroing must run before the field is updated, because zero checks against the current
		// length; e.g. going from 8 to 5 calls zero(5, 3), and 5 + 3 fits in 8 but would not fit
		// in 5.
		if (this.length > length) {
			zero(length, this.length - length);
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
			throw newBufferOverflowException(String.format(
					"position/length out of bounds: %s + %s > %s",
					position, length, this.length
			));
		}

		buffer.zero(viewOffset + position, length);
	}

	@Override
	public void put(int position, byte[] source, int sourcePosition, int length)
			throws BufferOverflowException {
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
		if (sourcePosition + length > source.length) {
			throw new IndexOutOfBoundsException(String.format(
					"source position/length out of bounds: %s + %s > %s",
					sourcePosition, length, source.length
			));
		}
		if (position + length > capacity) {
			throw newBufferOverflowException(String.format(
					"position/length out of bounds: %s + %s > %s",
					position, length, capacity
			));
		}

		buffer.put(viewOffset + position, source, sourcePosition, length);
		// A write that passes the old end moves the length to the write's end, e.g. length 4,
		// capacity 10, writing 5 bytes at position 3 gives length 8; a write inside the length
		// leaves it unchanged.
		this.length = Math.max(this.length, position + length);
	}

	@Override
	public void get(int position, byte[] dest, int destPosition, int length)
			throws BufferUnderflowException {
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
			throw new IndexOutOfBoundsException(String.format(
					"dest position/length out of bounds: %s + %s > %s",
					destPosition, length, dest.length
			));
		}
		if (position + length > this.length) {
			throw newBufferUnderflowException(String.format(
					"position/length out of bounds: %s + %s > %s",
					position, length, this.length
			));
		}

		buffer.get(viewOffset + position, dest, destPosition, length);
	}

	@Override
	public void readFrom(int position, InputStream source, int length) throws IOException {
		if (position < 0) {
			throw new IllegalArgumentException("position is negative: " + position);
		}
		if (source == null) {
			throw new IllegalArgumentException("source is null");
		}
		if (length < 0) {
			throw new IllegalArgumentException("length is negative");
		}
		if (position + length > capacity) {
			throw newBufferOverflowException(String.format(
					"position/length out of bounds: %s + %s > %s",
					position, length, capacity
			));
		}

		buffer.readFrom(viewOffset + position, source, length);
		this.length = Math.max(this.length, position + length);
	}

	@Override
	public void readFrom(int position, DataInput source, int length) throws IOException {
		if (position < 0) {
			throw new IllegalArgumentException("position is negative: " + position);
		}
		if (source == null) {
			throw new IllegalArgumentException("source is null");
		}
		if (length < 0) {
			throw new IllegalArgumentException("length is negative");
		}
		if (position + length > capacity) {
			throw newBufferOverflowException(String.format(
					"position/length out of bounds: %s + %s > %s",
					position, length, capacity
			));
		}

		buffer.readFrom(viewOffset + position, source, length);
		this.length = Math.max(this.length, position + length);
	}

	@Override
	public void putTo(int position, ByteBuffer dest, int destPosition, int length)
			throws BufferUnderflowException, BufferOverflowException {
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
			throw newBufferUnderflowException(String.format(
					"position/length out of bounds: %s + %s > %s",
					position, length, this.length
			));
		}

		buffer.putTo(viewOffset + position, dest, destPosition, length);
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
			throw newBufferUnderflowException(String.format(
					"position/length out of bounds: %s + %s > %s",
					position, length, this.length
			));
		}

		buffer.writeTo(viewOffset + position, dest, length);
	}

	@Override
	public void putBoolean(int position, boolean b) throws BufferOverflowException {
		if (position < 0) {
			throw new IllegalArgumentException("position is negative: " + position);
		}
		if (position >= length) {
			throw newBufferOverflowException(String.format(
					"position out of bounds: %s >= %s",
					position, length
			));
		}

		buffer.putBoolean(viewOffset + position, b);
		length = Math.max(length, position + 1);
	}

	@Override
	public void putByte(int position, int b) throws BufferOverflowException {
		if (position < 0) {
			throw new IllegalArgumentException("position is negative: " + position);
		}
		if (position >= length) {
			throw newBufferOverflowException(String.format(
					"position out of bounds: %s >= %s",
					position, length
			));
		}

		buffer.putByte(viewOffset + position, b);
		length = Math.max(length, position + 1);
	}

	@Override
	public void putShort(int position, int s) throws BufferOverflowException {
		if (position < 0) {
			throw new IllegalArgumentException("position is negative: " + position);
		}
		if (position + 2 > length) {
			throw newBufferOverflowException(String.format(
					"position/length out of bounds: %s + %s > %s",
					position, 2, length
			));
		}

		buffer.putShort(viewOffset + position, s);
		length = Math.max(length, position + 2);
	}

	@Override
	public void putChar(int position, int c) throws BufferOverflowException {
		if (position < 0) {
			throw new IllegalArgumentException("position is negative: " + position);
		}
		if (position + 2 > length) {
			throw newBufferOverflowException(String.format(
					"position/length out of bounds: %s + %s > %s",
					position, 2, length
			));
		}

		buffer.putChar(viewOffset + position, c);
		length = Math.max(length, position + 2);
	}

	@Override
	public void putInt(int position, int i) throws BufferOverflowException {
		if (position < 0) {
			throw new IllegalArgumentException("position is negative: " + position);
		}
		if (position + 4 > length) {
			throw newBufferOverflowException(String.format(
					"position/length out of bounds: %s + %s > %s",
					position, 4, length
			));
		}

		buffer.putInt(viewOffset + position, i);
		length = Math.max(length, position + 4);
	}

	@Override
	public void putLong(int position, long l) throws BufferOverflowException {
		if (position < 0) {
			throw new IllegalArgumentException("position is negative: " + position);
		}
		if (position + 8 > length) {
			throw newBufferOverflowException(String.format(
					"position/length out of bounds: %s + %s > %s",
					position, 8, length
			));
		}

		buffer.putLong(viewOffset + position, l);
		length = Math.max(length, position + 8);
	}

	@Override
	public boolean getBoolean(int position) throws BufferUnderflowException {
		if (position < 0) {
			throw new IllegalArgumentException("position is negative: " + position);
		}
		if (position >= length) {
			throw newBufferUnderflowException(String.format(
					"position out of bounds: %s >= %s",
					position, length
			));
		}

		return buffer.getBoolean(viewOffset + position);
	}

	@Override
	public byte getByte(int position) throws BufferUnderflowException {
		if (position < 0) {
			throw new IllegalArgumentException("position is negative: " + position);
		}
		if (position >= length) {
			throw newBufferUnderflowException(String.format(
					"position out of bounds: %s >= %s",
					position, length
			));
		}

		return buffer.getByte(viewOffset + position);
	}

	@Override
	public short getShort(int position) throws BufferUnderflowException {
		if (position < 0) {
			throw new IllegalArgumentException("position is negative: " + position);
		}
		if (position + 2 > length) {
			throw newBufferUnderflowException(String.format(
					"position/length out of bounds: %s + %s > %s",
					position, 2, length
			));
		}

		return buffer.getShort(viewOffset + position);
	}

	@Override
	public char getChar(int position) throws BufferUnderflowException {
		if (position < 0) {
			throw new IllegalArgumentException("position is negative: " + position);
		}
		if (position + 2 > length) {
			throw newBufferUnderflowException(String.format(
					"position/length out of bounds: %s + %s > %s",
					position, 2, length
			));
		}

		return buffer.getChar(viewOffset + position);
	}

	@Override
	public int getInt(int position) throws BufferUnderflowException {
		if (position < 0) {
			throw new IllegalArgumentException("position is negative: " + position);
		}
		if (position + 4 > length) {
			throw newBufferUnderflowException(String.format(
					"position/length out of bounds: %s + %s > %s",
					position, 4, length
			));
		}

		return buffer.getInt(viewOffset + position);
	}

	@Override
	public long getLong(int position) throws BufferUnderflowException {
		if (position < 0) {
			throw new IllegalArgumentException("position is negative: " + position);
		}
		if (position + 8 > length) {
			throw newBufferUnderflowException(String.format(
					"position/length out of bounds: %s + %s > %s",
					position, 8, length
			));
		}

		return buffer.getLong(viewOffset + position);
	}

	@Override
	public void putVlqInt(int position, int maxLength, int value, int[] lengthOut)
			throws BufferOverflowException {
		if (position < 0) {
			throw new IllegalArgumentException("position is negative: " + position);
		}

		// The limit passed down is the smaller of the caller's maxLength and the bytes left in the
		// view, e.g. length 10, position 7 and maxLength 5 give 3. The length is not updated by
		// this write.
		buffer.putVlqInt(viewOffset + position, Math.min(maxLength, length - position), value, lengthOut);
	}

	@Override
	public void putVlqLong(int position, int maxLength, long value, int[] lengthOut)
			throws BufferOverflowException {
		if (position < 0) {
			throw new IllegalArgumentException("position is negative: " + position);
		}

		buffer.putVlqLong(viewOffset + position, Math.min(maxLength, length - position), value, lengthOut);
	}

	@Override
	public void putUnsignedVlqInt(int position, int maxLength, int value, int[] lengthOut)
			throws BufferOverflowException {
		if (position < 0) {
			throw new IllegalArgumentException("position is negative: " + position);
		}

		buffer.putUnsignedVlqInt(viewOffset + position, Math.min(maxLength, length - position), value, lengthOut);
	}

	@Override
	public void putUnsignedVlqLong(int position, int maxLength, long value, int[] lengthOut)
			throws BufferOverflowException {
		if (position < 0) {
			throw new IllegalArgumentException("position is negative: " + position);
		}

		buffer.putUnsignedVlqLong(viewOffset + position, Math.min(maxLength, length - position), value, lengthOut);
	}

	@Override
	public int getVlqInt(int position, int[] lengthOut) throws BufferUnderflowException {
		if (position < 0) {
			throw new IllegalArgumentException("position is negative: " + position);
		}
		// A local array is supplied when the caller passes none, because the bytes-used count is
		// needed for the bounds check below.
		if (lengthOut == null) {
			lengthOut = new int[1];
		}

		int result = buffer.getVlqInt(viewOffset + position, lengthOut);
		// Decoding can read past the view's end, since the backing buffer may hold more data, so
		// the result is discarded when it does, e.g. length 10, position 8 and a 3-byte encoding
		// give 11 > 10.
		if (position + lengthOut[0] > length) {
			throw newBufferUnderflowException(String.format(
					"position/length out of bounds: %s + %s > %s",
					position, lengthOut[0], length
			));
		}

		return result;
	}

	@Override
	public long getVlqLong(int position, int[] lengthOut) throws BufferUnderflowException {
		if (position < 0) {
			throw new IllegalArgumentException("position is negative: " + position);
		}
		if (lengthOut == null) {
			lengthOut = new int[1];
		}

		long result = buffer.getVlqLong(viewOffset + position, lengthOut);
		if (position + lengthOut[0] > length) {
			throw newBufferUnderflowException(String.format(
					"position/length out of bounds: %s + %s > %s",
					position, lengthOut[0], length
			));
		}

		return result;
	}

	@Override
	public int getUnsignedVlqInt(int position, int[] lengthOut) throws BufferUnderflowException {
		if (position < 0) {
			throw new IllegalArgumentException("position is negative: " + position);
		}
		if (lengthOut == null) {
			lengthOut = new int[1];
		}

		int result = buffer.getUnsignedVlqInt(viewOffset + position, lengthOut);
		if (position + lengthOut[0] > length) {
			throw newBufferUnderflowException(String.format(
					"position/length out of bounds: %s + %s > %s",
					position, lengthOut[0], length
			));
		}

		return result;
	}

	@Override
	public long getUnsignedVlqLong(int position, int[] lengthOut) throws BufferUnderflowException {
		if (position < 0) {
			throw new IllegalArgumentException("position is negative: " + position);
		}
		if (lengthOut == null) {
			lengthOut = new int[1];
		}

		long result = buffer.getUnsignedVlqLong(viewOffset + position, lengthOut);
		if (position + lengthOut[0] > length) {
			throw newBufferUnderflowException(String.format(
					"position/length out of bounds: %s + %s > %s",
					position, lengthOut[0], length
			));
		}

		return result;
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
			throw newBufferUnderflowException(String.format(
					"source position/length out of bounds: %s + %s > %s",
					sourcePosition, length, source.length()
			));
		}
		if (position + length > this.length) {
			throw newBufferUnderflowException(String.format(
					"position/length out of bounds: %s + %s > %s",
					position, length, this.length
			));
		}

		return buffer.rangeEquals(viewOffset + position, source, sourcePosition, length);
	}

	@Override
	public boolean rangeEquals(int position, byte[] source, int sourcePosition, int length)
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
		if (sourcePosition + length > source.length) {
			throw newBufferUnderflowException(String.format(
					"source position/length out of bounds: %s + %s > %s",
					sourcePosition, length, source.length
			));
		}
		if (position + length > this.length) {
			throw newBufferUnderflowException(String.format(
					"position/length out of bounds: %s + %s > %s",
					position, length, this.length
			));
		}

		return buffer.rangeEquals(viewOffset + position, source, sourcePosition, length);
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
			throw new IllegalArgumentException(String.format(
					"position/length out of bounds: %s + %s > %s",
					position, length, this.length
			));
		}

		return buffer.rangeHashCode(viewOffset + position, length);
	}

	@Override
	public int hashCode() {
		return buffer.rangeHashCode(viewOffset, length);
	}
}
