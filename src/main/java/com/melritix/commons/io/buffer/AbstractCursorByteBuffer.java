/*
 * Gives a buffer a moving cursor by building every relative operation on an absolute-index
 * counterpart: read the current position, call the absolute overload at that index, then move the
 * position forward by the bytes involved. Fixed-size values advance by their width (1, 2, 4 or 8
 * bytes). Variable-length values advance by the count that the absolute call writes into
 * lengthOut[0]. The position is only moved after the absolute call returns, so an exception thrown
 * from that call leaves the cursor where it was.
 */
package com.melritix.commons.io.buffer;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;

/**
 * Holds no state of its own; it relies on position(), position(int) and the absolute
 * put/get/view/cursor overloads that are provided elsewhere in the hierarchy.
 */
public abstract class AbstractCursorByteBuffer extends AbstractByteBuffer implements CursorByteBuffer
{
    /**
     * Go to the next position by skipping the number of bytes provided.
     *
     * @param offset skip
     */
    @Override
    public void advance(final int offset)
    {
        // The offset is added without a sign check, so a negative value moves the cursor
        // backwards; whether the result is in range is decided by position(int).
        this.position(this.position() + offset);
    }

    @Override
    public ByteBuffer viewRelative(final int length) throws BufferUnderflowException
    {
        // The view is taken at the current position before advancing. For example, at position 10
        // with length 4 the view covers bytes 10 to 13 and the cursor ends at 14; if view throws,
        // the cursor stays at 10.
        final ByteBuffer view = this.view(this.position(), length);
        this.advance(length);
        return view;
    }

    @Override
    public ByteBuffer cursorRelative(final int length) throws BufferUnderflowException
    {
        // Same order as viewRelative, but the returned object is a cursor over the region rather
        // than a plain view.
        final CursorByteBuffer cursor = this.cursor(this.position(), length);
        this.advance(length);
        return cursor;
    }

    @Override
    public void put(final byte[] source) throws BufferOverflowException
    {
        // Writes the whole array, from index 0 through source.length - 1.
        this.put(source, 0, source.length);
    }

    @Override
    public void put(final byte[] source, final int sourcePosition, final int length) throws BufferOverflowException
    {
        // Caches the start index so the advance is computed from where the write began, not
        // re-read after the write.
        final int position = this.position();
        this.put(position, source, sourcePosition, length);
        this.position(position + length);
    }

    @Override
    public void put(final ByteBuffer source) throws BufferOverflowException
    {
        // Copies all of source starting at its index 0, so any position source itself may have is
        // not consulted. The copy is driven by source.putTo into this buffer at the current
        // position.
        final int length = source.length();
        source.putTo(0, this, this.position(), length);
        this.advance(length);
    }

    @Override
    public void put(final ByteBuffer source, final int sourcePosition, final int length) throws BufferOverflowException
    {
        // sourcePosition is an absolute index inside source; only this buffer's cursor moves.
        source.putTo(sourcePosition, this, this.position(), length);
        this.advance(length);
    }

    @Override
    public void get(final byte[] dest) throws BufferUnderflowException
    {
        final int position = this.position();
        // Fills dest completely, so dest.length bytes must be readable from the current position.
        this.get(position, dest, 0, dest.length);
        this.position(position + dest.length);
    }

    @Override
    public void get(final byte[] dest, final int destPosition, final int length) throws BufferUnderflowException
    {
        final int position = this.position();
        this.get(position, dest, destPosition, length);
        this.position(position + length);
    }

    @Override
    public void putTo(final ByteBuffer dest, final int destPosition, final int length) throws BufferUnderflowException, BufferOverflowException
    {
        final int position = this.position();
        // Reads from this buffer at its cursor and writes to dest at the absolute index
        // destPosition; this buffer's cursor advances by length.
        this.putTo(position, dest, destPosition, length);
        this.position(position + length);
    }

    @Override
    public void putBoolean(final boolean b) throws BufferOverflowException
    {
        final int position = this.position();
        this.putBoolean(position, b);
        this.position(position + 1);
    }

    @Override
    public void putByte(final int b) throws BufferOverflowException
    {
        final int position = this.position();
        this.putByte(position, b);
        this.position(position + 1);
    }

    @Override
    public void putShort(final int s) throws BufferOverflowException
    {
        final int position = this.position();
        this.putShort(position, s);
        this.position(position + 2);
    }

    @Override
    public void putChar(final int c) throws BufferOverflowException
    {
        final int position = this.position();
        this.putChar(this.position(), c);
        // A char occupies two bytes, the same as a short.
        this.position(position + 2);
    }

    @Override
    public void putInt(final int i) throws BufferOverflowException
    {
        final int position = this.position();
        this.putInt(position, i);
        this.position(position + 4);
    }

    @Override
    public void putLong(final long l) throws BufferOverflowException
    {
        final int position = this.position();
        this.putLong(position, l);
        this.position(position + 8);
    }

    @Override
    public void putFloat(final float f) throws BufferOverflowException
    {
        final int position = this.position();
        this.putFloat(position, f);
        this.position(position + 4);
    }

    @Override
    public void putDouble(final double d) throws BufferOverflowException
    {
        final int position = this.position();
        this.putDouble(position, d);
        this.position(position + 8);
    }

    @Override
    public void putVlqInt(final int i, int[] lengthOut) throws BufferOverflowException
    {
        if (lengthOut == null)
        {
            // A null lengthOut is replaced by a scratch array so the encoded size is still known
            // for the advance; a caller-supplied array receives that size.
            lengthOut = new int[1];
        }
        final int position = this.position();
        // The absolute encoder must store the number of bytes it wrote in lengthOut[0]; if it
        // writes 3 bytes, the cursor moves from p to p + 3.
        this.putVlqInt(position, i, lengthOut);
        this.position(position + lengthOut[0]);
    }

    @Override
    public void putVlqLong(final long l, int[] lengthOut) throws BufferOverflowException
    {
        if (lengthOut == null)
        {
            // Same scratch-array rule as putVlqInt.
            lengthOut = new int[1];
        }
        final int position = this.position();
        this.putVlqLong(position, l, lengthOut);
        this.position(position + lengthOut[0]);
    }

    @Override
    public void putUnsignedVlqInt(final int i, int[] lengthOut) throws BufferOverflowException
    {
        if (lengthOut == null)
        {
            lengthOut = new int[1];
        }
        final int position = this.position();
        // The advance depends entirely on the size reported in lengthOut[0], because the encoded
        // length varies with the value.
        this.putUnsignedVlqInt(position, i, lengthOut);
        this.position(position + lengthOut[0]);
    }

    @Override
    public void putUnsignedVlqLong(final long l, int[] lengthOut) throws BufferOverflowException
    {
        if (lengthOut == null)
        {
            lengthOut = new int[1];
        }
        final int position = this.position();
        this.putUnsignedVlqLong(position, l, lengthOut);
        this.position(position + lengthOut[0]);
    }

    @Override
    public boolean getBoolean() throws BufferUnderflowException
    {
        final int position = this.position();
        // The value is read before the cursor moves, so a failed read leaves the position
        // unchanged.
        final boolean b = this.getBoolean(position);
        this.position(position + 1);
        return b;
    }

    @Override
    public byte getByte() throws BufferUnderflowException
    {
        final int position = this.position();
        final byte b = this.getByte(position);
        this.position(position + 1);
        return b;
    }

    @Override
    public short getShort() throws BufferUnderflowException
    {
        final int position = this.position();
        final short s = this.getShort(position);
        this.position(position + 2);
        return s;
    }

    @Override
    public char getChar() throws BufferUnderflowException
    {
        final int position = this.position();
        final char c = this.getChar(position);
        // Advances by two bytes, matching the width of a char.
        this.position(position + 2);
        return c;
    }

    @Override
    public int getInt() throws BufferUnderflowException
    {
        final int position = this.position();
        final int i = this.getInt(position);
        this.position(position + 4);
        return i;
    }

    @Override
    public long getLong() throws BufferUnderflowException
    {
        final int position = this.position();
        final long l = this.getLong(position);
        this.position(position + 8);
        return l;
    }

    @Override
    public float getFloat() throws BufferUnderflowException
    {
        final int position = this.position();
        final float f = this.getFloat(position);
        this.position(position + 4);
        return f;
    }

    @Override
    public double getDouble() throws BufferUnderflowException
    {
        final int position = this.position();
        final double d = this.getDouble(position);
        this.position(position + 8);
        return d;
    }

    @Override
    public int getVlqInt(int[] lengthOut) throws BufferUnderflowException
    {
        if (lengthOut == null)
        {
            // The decoder reports how many bytes it consumed through lengthOut[0], and that count
            // drives the advance; null gets a scratch array.
            lengthOut = new int[1];
        }
        final int position = this.position();
        final int i = this.getVlqInt(position, lengthOut);
        this.position(position + lengthOut[0]);
        return i;
    }

    @Override
    public long getVlqLong(int[] lengthOut) throws BufferUnderflowException
    {
        if (lengthOut == null)
        {
            lengthOut = new int[1];
        }
        final int position = this.position();
        final long l = this.getVlqLong(position, lengthOut);
        // The cursor lands just past the last byte of the decoded value.
        this.position(position + lengthOut[0]);
        return l;
    }

    @Override
    public int getUnsignedVlqInt(int[] lengthOut) throws BufferUnderflowException
    {
        if (lengthOut == null)
        {
            lengthOut = new int[1];
        }
        final int position = this.position();
        final int i = this.getUnsignedVlqInt(position, lengthOut);
        this.position(position + lengthOut[0]);
        return i;
    }

    @Override
    public long getUnsignedVlqLong(int[] lengthOut) throws BufferUnderflowException
    {
        if (lengthOut == null)
        {
            lengthOut = new int[1];
        }
        final int position = this.position();
        final long l = this.getUnsignedVlqLong(position, lengthOut);
        // Same consume-then-advance order as the other variable-length readers.
        this.position(position + lengthOut[0]);
        return l;
    }

    @Override
    public int getUnsignedByte() throws BufferUnderflowException
    {
        // Masks off sign extension: the byte 0xFF reads as -1 but is returned as 255.
        return this.getByte() & 0x000000FF;
    }

    @Override
    public int getUnsignedShort() throws BufferUnderflowException
    {
        // The short -1 (0xFFFF) is returned as 65535.
        return this.getShort() & 0x0000FFFF;
    }

    @Override
    public long getUnsignedInt() throws BufferUnderflowException
    {
        // The long literal makes the int widen to long before masking, so -1 is returned as
        // 4294967295 instead of staying -1.
        return this.getInt() & 0x00000000FFFFFFFFL;
    }
}
