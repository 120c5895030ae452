/*
 * Accumulates bytes in an array-backed buffer and then, on freeze(), blocks further writes and
 * hands out one cached immutable buffer over the result. Almost every CursorByteBuffer call is
 * forwarded unchanged to the inner buffer. Calls that write straight to the inner buffer first
 * test a frozen flag and throw IllegalStateException once it is set. Views and cursors taken from
 * the builder are wrapped in inner classes that read the same outer flag, so a later freeze() also
 * blocks the guarded writes made through views handed out earlier. Reads, cursor moves and
 * serialisation stay available after freezing.
 */
package com.melritix.commons.io.buffer;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;

import net.jcip.annotations.NotThreadSafe;

/**
 * The frozen flag is a plain field and the cursor lives in the inner buffer, both with no locking,
 * so a builder and every view taken from it should be used by one thread at a time.
 */
@NotThreadSafe
public final class ImmutableByteBufferBuilder implements CursorByteBuffer
{
    /**
     * Holds all the bytes. It is final and set only by the constructors, always to an
     * ArrayExpandableByteBuffer, so every view, cursor and frozen result below is built from this
     * one object.
     */
    private final CursorByteBuffer buffer;
    /**
     * Null until the first freeze(). After that it holds the single object returned by every later
     * freeze(), and by copy() and toImmutableByteBuffer() while frozen.
     */
    private ImmutableByteBuffer immutableBuffer;
    /**
     * One-way switch: only freeze() sets it and nothing resets it. The inner wrapper classes read
     * this outer field directly, so their checks take effect the moment it flips.
     */
    private boolean frozen;

    /**
     * The inner buffer starts at its own default capacity; the builder starts unfrozen with no
     * cached immutable result.
     */
    public ImmutableByteBufferBuilder()
    {
        this.buffer = new ArrayExpandableByteBuffer();
    }

    /**
     * initialCapacity is passed unchanged to ArrayExpandableByteBuffer; no check is made on it
     * here.
     */
    public ImmutableByteBufferBuilder(int initialCapacity)
    {
        this.buffer = new ArrayExpandableByteBuffer(initialCapacity);
    }

    /**
     * Sets frozen first, then builds the immutable result only once. The null test means repeated
     * calls return the same cached object, so a second freeze() does no extra work and callers may
     * compare results by identity. Once this returns, every guarded write on the builder and on
     * any wrapped view or cursor throws IllegalStateException.
     */
    public ImmutableByteBuffer freeze()
    {
        frozen = true;
        if (immutableBuffer == null)
        {
            // Built from the inner buffer itself; no copy is taken in this method.
            immutableBuffer = ByteBufferUtils.asImmutableByteBuffer(buffer);
        }

        return immutableBuffer;
    }

    @Override
    public int length()
    {
        // Length of the inner buffer; the no-offset view and cursor overloads below use it as
        // their end.
        return buffer.length();
    }

    @Override
    public int capacity()
    {
        return buffer.capacity();
    }

    @Override
    public boolean isFixed()
    {
        return buffer.isFixed();
    }

    /**
     * Answers for the inner buffer, not for this builder, so the result does not change when
     * freeze() is called.
     */
    @Override
    public boolean isImmutable()
    {
        return buffer.isImmutable();
    }

    @Override
    public boolean isCompact()
    {
        return buffer.isCompact();
    }

    @Override
    public boolean isSubview()
    {
        return buffer.isSubview();
    }

    /**
     * Setting the length changes the content's extent, so it is refused after freeze() like the
     * other writes.
     */
    @Override
    public void length(int length) throws BufferOverflowException
    {
        if (frozen)
        {
            throw new IllegalStateException("builder state is frozen");
        }
        buffer.length(length);
    }

    /**
     * Guarded too: after freeze() this throws instead of emptying the buffer the cached immutable
     * result was built from.
     */
    @Override
    public void clear()
    {
        if (frozen)
        {
            throw new IllegalStateException("builder state is frozen");
        }
        buffer.clear();
    }

    /**
     * Zero-filling overwrites bytes, so the frozen check runs before anything reaches the inner
     * buffer.
     */
    @Override
    public void zero(int position, int length) throws BufferOverflowException
    {
        if (frozen)
        {
            throw new IllegalStateException("builder state is frozen");
        }
        buffer.zero(position, length);
    }

    /**
     * Covers from offset to the current end: with length 10 and offset 4 the view spans 6 bytes.
     * An offset past the end gives a negative length, which the two-argument overload passes on as
     * it is.
     */
    @Override
    public ByteBuffer view(int offset) throws BufferUnderflowException
    {
        return view(offset, length() - offset);
    }

    /**
     * The inner view is wrapped so that writes made through it still check this builder's frozen
     * flag; the wrapper, not the inner buffer, applies that check.
     */
    @Override
    public ByteBuffer view(int offset, int length) throws BufferUnderflowException
    {
        return new DelegatingByteBuffer(buffer.view(offset, length));
    }

    /**
     * Cursor over the whole content, from 0 to length(); the length is taken at the moment of the
     * call.
     */
    @Override
    public CursorByteBuffer cursor()
    {
        return cursor(0, length());
    }

    /**
     * Same arithmetic as view(int): at length 10 and offset 7 the cursor spans 3 bytes.
     */
    @Override
    public CursorByteBuffer cursor(int offset) throws BufferUnderflowException
    {
        return cursor(offset, length() - offset);
    }

    /**
     * Wrapping in DelegatingCursorByteBuffer gives both absolute and relative writes through the
     * cursor the frozen check.
     */
    @Override
    public CursorByteBuffer cursor(int offset, int length) throws BufferUnderflowException
    {
        return new DelegatingCursorByteBuffer(buffer.cursor(offset, length));
    }

    /**
     * The view is taken before advance(), so it starts at the old position: at position 4 with
     * length 3 it covers bytes 4 to 6 and the position becomes 7. If view() throws, advance() is
     * never reached and the position stays at 4.
     */
    @Override
    public ByteBuffer viewRelative(int length) throws BufferUnderflowException
    {
        ByteBuffer view = view(position(), length);
        advance(length);
        return view;
    }

    /**
     * Same order as viewRelative(): the cursor is cut at the old position, then the builder's
     * position moves past it. The object is a wrapped cursor but the declared return type is
     * ByteBuffer.
     */
    @Override
    public ByteBuffer cursorRelative(int length) throws BufferUnderflowException
    {
        CursorByteBuffer cursor = cursor(position(), length);
        advance(length);
        return cursor;
    }

    /**
     * While frozen this returns the cached immutable result itself rather than a fresh copy, so
     * repeated calls give the same object. Before freeze() each call goes to buffer.copy().
     */
    @Override
    public ByteBuffer copy()
    {
        return frozen ? immutableBuffer : buffer.copy();
    }

    /**
     * Unlike copy(), ignores the frozen state and always delegates.
     */
    @Override
    public ByteBuffer compactCopy()
    {
        return buffer.compactCopy();
    }

    /**
     * A frozen builder returns the object cached by freeze(); an unfrozen one asks the inner
     * buffer on each call.
     */
    @Override
    public ImmutableByteBuffer toImmutableByteBuffer()
    {
        return frozen ? immutableBuffer : buffer.toImmutableByteBuffer();
    }

    /**
     * When frozen, compacts the cached result. The conditional expression has type
     * ImmutableByteBuffer, so it compiles only because ImmutableByteBuffer.compactCopy() returns
     * an ImmutableByteBuffer. It relies on freeze() having assigned immutableBuffer.
     */
    @Override
    public ImmutableByteBuffer toCompactImmutableByteBuffer()
    {
        return frozen ? immutableBuffer.compactCopy() : buffer.toCompactImmutableByteBuffer();
    }

    /**
     * Only reads, so there is no frozen check and it works the same before and after freeze().
     */
    @Override
    public byte[] toByteArray()
    {
        return buffer.toByteArray();
    }

    /**
     * Write at an explicit index. The frozen check comes first, so once frozen nothing reaches the
     * inner buffer.
     */
    @Override
    public void put(int position, byte[] source) throws BufferOverflowException
    {
        if (frozen)
        {
            throw new IllegalStateException("builder state is frozen");
        }
        buffer.put(position, source);
    }

    @Override
    public void put(int position, byte[] source, int sourcePosition, int length) throws BufferOverflowException
    {
        if (frozen)
        {
            throw new IllegalStateException("builder state is frozen");
        }
        buffer.put(position, source, sourcePosition, length);
    }

    /**
     * No frozen check here. The copy is driven by source.putTo with this builder, not the inner
     * buffer, as destination, so the bytes can only arrive through this object's own methods. The
     * whole source, from 0 to its length, is copied.
     */
    @Override
    public void put(int position, ByteBuffer source) throws BufferOverflowException
    {
        source.putTo(0, this, position, source.length());

    }

    /**
     * Same routing as the overload above, but only length bytes starting at sourcePosition in
     * source are copied, landing at position here.
     */
    @Override
    public void put(int position, ByteBuffer source, int sourcePosition, int length) throws BufferOverflowException
    {
        source.putTo(sourcePosition, this, position, length);

    }

    /**
     * Relative form: takes the source length and current position, copies to that position, then
     * advances by the number of bytes. At position 5 with a 3-byte source the bytes land at 5 to 7
     * and the position becomes 8. If putTo throws, advance() is skipped and the position stays at
     * 5.
     */
    @Override
    public void put(ByteBuffer source) throws BufferOverflowException
    {
        int length = source.length();
        source.putTo(0, this, position(), length);
        advance(length);
    }

    /**
     * As above with a sub-range: sourcePosition 2 and length 4 copy source bytes 2 to 5 to the
     * current position, then advance by 4.
     */
    @Override
    public void put(ByteBuffer source, int sourcePosition, int length) throws BufferOverflowException
    {
        source.putTo(sourcePosition, this, position(), length);
        advance(length);
    }

    /**
     * Reads into dest stay allowed after freeze().
     */
    @Override
    public void get(int position, byte[] dest) throws BufferUnderflowException
    {
        buffer.get(position, dest);
    }

    @Override
    public void get(int position, byte[] dest, int destPosition, int length) throws BufferUnderflowException
    {
        buffer.get(position, dest, destPosition, length);
    }

    /**
     * This builder is the source of the copy and is only read here, so it has no frozen check of
     * its own; dest is written through its own methods.
     */
    @Override
    public void putTo(int position, ByteBuffer dest, int destPosition, int length) throws BufferUnderflowException, BufferOverflowException
    {
        buffer.putTo(position, dest, destPosition, length);
    }

    /**
     * From here through putUnsignedVlqLong the typed writes at an explicit position share one
     * shape: test frozen, throw IllegalStateException if set, otherwise forward the same arguments
     * to the inner buffer.
     */
    @Override
    public void putBoolean(int position, boolean b) throws BufferOverflowException
    {
        if (frozen)
        {
            throw new IllegalStateException("builder state is frozen");
        }
        buffer.putBoolean(position, b);
    }

    @Override
    public void putByte(int position, int b) throws BufferOverflowException
    {
        if (frozen)
        {
            throw new IllegalStateException("builder state is frozen");
        }
        buffer.putByte(position, b);
    }

    @Override
    public void putShort(int position, int s) throws BufferOverflowException
    {
        if (frozen)
        {
            throw new IllegalStateException("builder state is frozen");
        }
        buffer.putShort(position, s);
    }

    @Override
    public void putChar(int position, int c) throws BufferOverflowException
    {
        if (frozen)
        {
            throw new IllegalStateException("builder state is frozen");
        }
        buffer.putChar(position, c);
    }

    @Override
    public void putInt(int position, int i) throws BufferOverflowException
    {
        if (frozen)
        {
            throw new IllegalStateException("builder state is frozen");
        }
        buffer.putInt(position, i);
    }

    @Override
    public void putLong(int position, long l) throws BufferOverflowException
    {
        if (frozen)
        {
            throw new IllegalStateException("builder state is frozen");
        }
        buffer.putLong(position, l);
    }

    @Override
    public void putFloat(int position, float f) throws BufferOverflowException
    {
        if (frozen)
        {
            throw new IllegalStateException("builder state is frozen");
        }
        buffer.putFloat(position, f);
    }

    @Override
    public void putDouble(int position, double d) throws BufferOverflowException
    {
        if (frozen)
        {
            throw new IllegalStateException("builder state is frozen");
        }
        buffer.putDouble(position, d);
    }

    /**
     * lengthOut is handed to the inner buffer untouched; the builder neither allocates nor reads
     * it.
     */
    @Override
    public void putVlqInt(int position, int i, int[] lengthOut) throws BufferOverflowException
    {
        if (frozen)
        {
            throw new IllegalStateException("builder state is frozen");
        }
        buffer.putVlqInt(position, i, lengthOut);
    }

    @Override
    public void putVlqLong(int position, long l, int[] lengthOut) throws BufferOverflowException
    {
        if (frozen)
        {
            throw new IllegalStateException("builder state is frozen");
        }
        buffer.putVlqLong(position, l, lengthOut);
    }

    @Override
    public void putUnsignedVlqInt(int position, int i, int[] lengthOut) throws BufferOverflowException
    {
        if (frozen)
        {
            throw new IllegalStateException("builder state is frozen");
        }
        buffer.putUnsignedVlqInt(position, i, lengthOut);
    }

    @Override
    public void putUnsignedVlqLong(int position, long l, int[] lengthOut) throws BufferOverflowException
    {
        if (frozen)
        {
            throw new IllegalStateException("builder state is frozen");
        }
        buffer.putUnsignedVlqLong(position, l, lengthOut);
    }

    /**
     * The maxLength overloads forward maxLength unchanged together with the value and lengthOut,
     * after the same frozen check.
     */
    @Override
    public void putVlqInt(int position, int maxLength, int i, int[] lengthOut) throws BufferOverflowException
    {
        if (frozen)
        {
            throw new IllegalStateException("builder state is frozen");
        }
        buffer.putVlqInt(position, maxLength, i, lengthOut);
    }

    @Override
    public void putVlqLong(int position, int maxLength, long l, int[] lengthOut) throws BufferOverflowException
    {
        if (frozen)
        {
            throw new IllegalStateException("builder state is frozen");
        }
        buffer.putVlqLong(position, maxLength, l, lengthOut);
    }

    @Override
    public void putUnsignedVlqInt(int position, int maxLength, int i, int[] lengthOut) throws BufferOverflowException
    {
        if (frozen)
        {
            throw new IllegalStateException("builder state is frozen");
        }
        buffer.putUnsignedVlqInt(position, maxLength, i, lengthOut);
    }

    @Override
    public void putUnsignedVlqLong(int position, int maxLength, long l, int[] lengthOut) throws BufferOverflowException
    {
        if (frozen)
        {
            throw new IllegalStateException("builder state is frozen");
        }
        buffer.putUnsignedVlqLong(position, maxLength, l, lengthOut);
    }

    /**
     * From here through getUnsignedInt the reads at an explicit position forward directly with no
     * frozen check, so they behave the same before and after freeze().
     */
    @Override
    public boolean getBoolean(int position) throws BufferUnderflowException
    {
        return buffer.getBoolean(position);
    }

    @Override
    public byte getByte(int position) throws BufferUnderflowException
    {
        return buffer.getByte(position);
    }

    @Override
    public short getShort(int position) throws BufferUnderflowException
    {
        return buffer.getShort(position);
    }

    @Override
    public char getChar(int position) throws BufferUnderflowException
    {
        return buffer.getChar(position);
    }

    @Override
    public int getInt(int position) throws BufferUnderflowException
    {
        return buffer.getInt(position);
    }

    @Override
    public long getLong(int position) throws BufferUnderflowException
    {
        return buffer.getLong(position);
    }

    @Override
    public float getFloat(int position) throws BufferUnderflowException
    {
        return buffer.getFloat(position);
    }

    @Override
    public double getDouble(int position) throws BufferUnderflowException
    {
        return buffer.getDouble(position);
    }

    @Override
    public int getVlqInt(int position, int[] lengthOut) throws BufferUnderflowException
    {
        return buffer.getVlqInt(position, lengthOut);
    }

    @Override
    public long getVlqLong(int position, int[] lengthOut) throws BufferUnderflowException
    {
        return buffer.getVlqLong(position, lengthOut);
    }

    @Override
    public int getUnsignedVlqInt(int position, int[] lengthOut) throws BufferUnderflowException
    {
        return buffer.getUnsignedVlqInt(position, lengthOut);
    }

    @Override
    public long getUnsignedVlqLong(int position, int[] lengthOut) throws BufferUnderflowException
    {
        return buffer.getUnsignedVlqLong(position, lengthOut);
    }

    /**
     * Each return type is wider than the value read: unsigned byte and short come back as int and
     * unsigned int as long, so for example a stored byte 255 can be returned as 255 rather than
     * wrapping negative.
     */
    @Override
    public int getUnsignedByte(int position) throws BufferUnderflowException
    {
        return buffer.getUnsignedByte(position);
    }

    @Override
    public int getUnsignedShort(int position) throws BufferUnderflowException
    {
        return buffer.getUnsignedShort(position);
    }

    @Override
    public long getUnsignedInt(int position) throws BufferUnderflowException
    {
        return buffer.getUnsignedInt(position);
    }

    /**
     * Filling from a stream is a write. The check runs before source is touched, so a frozen
     * builder throws without consuming any bytes from the stream.
     */
    @Override
    public void readFrom(int position, InputStream source, int length) throws IOException
    {
        if (frozen)
        {
            throw new IllegalStateException("builder state is frozen");
        }
        buffer.readFrom(position, source, length);
    }

    /**
     * Same guard for a DataInput source.
     */
    @Override
    public void readFrom(int position, DataInput source, int length) throws IOException
    {
        if (frozen)
        {
            throw new IllegalStateException("builder state is frozen");
        }
        buffer.readFrom(position, source, length);
    }

    /**
     * A DataInputStream matches all three readFrom overloads; Java picks this one as the most
     * specific, and it applies the same guard.
     */
    @Override
    public void readFrom(int position, DataInputStream source, int length) throws IOException
    {
        if (frozen)
        {
            throw new IllegalStateException("builder state is frozen");
        }
        buffer.readFrom(position, source, length);
    }

    @Override
    public void writeTo(DataOutput dest) throws IOException
    {
        // Serialising only reads, so it stays usable after freeze().
        buffer.writeTo(dest);
    }

    @Override
    public void writeTo(int position, DataOutput dest, int length) throws IOException
    {
        // Writes length bytes starting at position to dest; unguarded like the other reads.
        buffer.writeTo(position, dest, length);
    }

    @Override
    public boolean rangeEquals(int position, ByteBuffer source, int sourcePosition, int length) throws BufferUnderflowException
    {
        // Comparison only; delegated with no frozen check.
        return buffer.rangeEquals(position, source, sourcePosition, length);
    }

    @Override
    public boolean rangeEquals(int position, byte[] source, int sourcePosition, int length) throws BufferUnderflowException
    {
        return buffer.rangeEquals(position, source, sourcePosition, length);
    }

    @Override
    public int position()
    {
        // The builder keeps no position of its own: viewRelative(), cursorRelative() and the
        // relative puts all use and move the inner buffer's cursor.
        return buffer.position();
    }

    @Override
    public void position(int position)
    {
        // No frozen check, so the cursor can still be moved after freeze() to read from a
        // different place.
        buffer.position(position);
    }

    @Override
    public void advance(int offset)
    {
        // Called by the relative ByteBuffer puts and by viewRelative()/cursorRelative() after
        // their work succeeds; unguarded like position(int).
        buffer.advance(offset);
    }

    /**
     * Write at the current cursor of the inner buffer. Unlike put(ByteBuffer), this form checks
     * frozen itself because it writes straight to the inner buffer.
     */
    @Override
    public void put(byte[] source) throws BufferOverflowException
    {
        if (frozen)
        {
            throw new IllegalStateException("builder state is frozen");
        }
        buffer.put(source);
    }

    /**
     * Relative write of length bytes from source starting at sourcePosition, after the frozen
     * check.
     */
    @Override
    public void put(byte[] source, int sourcePosition, int length) throws BufferOverflowException
    {
        if (frozen)
        {
            throw new IllegalStateException("builder state is frozen");
        }
        buffer.put(source, sourcePosition, length);
    }

    @Override
    public void get(byte[] dest) throws BufferUnderflowException
    {
        // Relative read at the inner cursor; no frozen check.
        buffer.get(dest);
    }

    @Override
    public void get(byte[] dest, int destPosition, int length) throws BufferUnderflowException
    {
        buffer.get(dest, destPosition, length);
    }

    @Override
    public void putTo(ByteBuffer dest, int destPosition, int length) throws BufferUnderflowException, BufferOverflowException
    {
        // Copies from this builder's current cursor into dest at destPosition; only reads here.
        buffer.putTo(dest, destPosition, length);
    }

    /**
     * From here through putUnsignedVlqLong the typed writes at the current cursor repeat the guard
     * pattern of the explicit-position forms.
     */
    @Override
    public void putBoolean(boolean b) throws BufferOverflowException
    {
        if (frozen)
        {
            throw new IllegalStateException("builder state is frozen");
        }
        buffer.putBoolean(b);
    }

    @Override
    public void putByte(int b) throws BufferOverflowException
    {
        if (frozen)
        {
            throw new IllegalStateException("builder state is frozen");
        }
        buffer.putByte(b);
    }

    @Override
    public void putShort(int s) throws BufferOverflowException
    {
        if (frozen)
        {
            throw new IllegalStateException("builder state is frozen");
        }
        buffer.putShort(s);
    }

    @Override
    public void putChar(int c) throws BufferOverflowException
    {
        if (frozen)
        {
            throw new IllegalStateException("builder state is frozen");
        }
        buffer.putChar(c);
    }

    @Override
    public void putInt(int i) throws BufferOverflowException
    {
        if (frozen)
        {
            throw new IllegalStateException("builder state is frozen");
        }
        buffer.putInt(i);
    }

    @Override
    public void putLong(long l) throws BufferOverflowException
    {
        if (frozen)
        {
            throw new IllegalStateException("builder state is frozen");
        }
        buffer.putLong(l);
    }

    @Override
    public void putFloat(float f) throws BufferOverflowException
    {
        if (frozen)
        {
            throw new IllegalStateException("builder state is frozen");
        }
        buffer.putFloat(f);
    }

    @Override
    public void putDouble(double d) throws BufferOverflowException
    {
        if (frozen)
        {
            throw new IllegalStateException("builder state is frozen");
        }
        buffer.putDouble(d);
    }

    /**
     * lengthOut is passed through untouched, as in the explicit-position form.
     */
    @Override
    public void putVlqInt(int i, int[] lengthOut) throws BufferOverflowException
    {
        if (frozen)
        {
            throw new IllegalStateException("builder state is frozen");
        }
        buffer.putVlqInt(i, lengthOut);
    }

    @Override
    public void putVlqLong(long l, int[] lengthOut) throws BufferOverflowException
    {
        if (frozen)
        {
            throw new IllegalStateException("builder state is frozen");
        }
        buffer.putVlqLong(l, lengthOut);
    }

    @Override
    public void putUnsignedVlqInt(int i, int[] lengthOut) throws BufferOverflowException
    {
        if (frozen)
        {
            throw new IllegalStateException("builder state is frozen");
        }
        buffer.putUnsignedVlqInt(i, lengthOut);
    }

    @Override
    public void putUnsignedVlqLong(long l, int[] lengthOut) throws BufferOverflowException
    {
        if (frozen)
        {
            throw new IllegalStateException("builder state is frozen");
        }
        buffer.putUnsignedVlqLong(l, lengthOut);
    }

    /**
     * From here through getUnsignedInt the reads at the current cursor forward directly, with no
     * frozen check.
     */
    @Override
    public boolean getBoolean() throws BufferUnderflowException
    {
        return buffer.getBoolean();
    }

    @Override
    public byte getByte() throws BufferUnderflowException
    {
        return buffer.getByte();
    }

    @Override
    public short getShort() throws BufferUnderflowException
    {
        return buffer.getShort();
    }

    @Override
    public char getChar() throws BufferUnderflowException
    {
        return buffer.getChar();
    }

    @Override
    public int getInt() throws BufferUnderflowException
    {
        return buffer.getInt();
    }

    @Override
    public long getLong() throws BufferUnderflowException
    {
        return buffer.getLong();
    }

    @Override
    public float getFloat() throws BufferUnderflowException
    {
        return buffer.getFloat();
    }

    @Override
    public double getDouble() throws BufferUnderflowException
    {
        return buffer.getDouble();
    }

    @Override
    public int getVlqInt(int[] lengthOut) throws BufferUnderflowException
    {
        return buffer.getVlqInt(lengthOut);
    }

    @Override
    public long getVlqLong(int[] lengthOut) throws BufferUnderflowException
    {
        return buffer.getVlqLong(lengthOut);
    }

    @Override
    public int getUnsignedVlqInt(int[] lengthOut) throws BufferUnderflowException
    {
        return buffer.getUnsignedVlqInt(lengthOut);
    }

    @Override
    public long getUnsignedVlqLong(int[] lengthOut) throws BufferUnderflowException
    {
        return buffer.getUnsignedVlqLong(lengthOut);
    }

    @Override
    public int getUnsignedByte() throws BufferUnderflowException
    {
        return buffer.getUnsignedByte();
    }

    @Override
    public int getUnsignedShort() throws BufferUnderflowException
    {
        return buffer.getUnsignedShort();
    }

    @Override
    public long getUnsignedInt() throws BufferUnderflowException
    {
        return buffer.getUnsignedInt();
    }

    @Override
    public boolean equals(Object o)
    {
        // Equality is entirely the inner buffer's, applied to o as given.
        return buffer.equals(o);
    }

    @Override
    public int rangeHashCode(int position, int length)
    {
        // Hash of a byte range, computed by the inner buffer.
        return buffer.rangeHashCode(position, length);
    }

    @Override
    public int hashCode()
    {
        // Delegated like equals(), so both come from the same object's rules.
        return buffer.hashCode();
    }

    @Override
    public String toString()
    {
        // Text comes from the inner buffer and does not show whether the builder is frozen.
        return buffer.toString();
    }

    /**
     * Non-static inner class: each instance is tied to the builder that made it and reads that
     * builder's frozen field. Views of views are wrapped again, so one freeze() covers every view
     * chain derived from the builder, however deeply nested. Reads go straight to delegate; the
     * guarded writes test frozen first.
     */
    private class DelegatingByteBuffer implements ByteBuffer
    {
        /**
         * Set once in the constructor and never reassigned in this class.
         */
        private ByteBuffer delegate;

        /**
         * Rejects null with IllegalArgumentException before storing it, so the methods below can
         * call delegate without a null test.
         */
        public DelegatingByteBuffer(ByteBuffer delegate)
        {
            if (delegate == null)
            {
                throw new IllegalArgumentException("delegate is null");
            }

            this.delegate = delegate;
        }

        @Override
        public int length()
        {
            return delegate.length();
        }

        @Override
        public int capacity()
        {
            return delegate.capacity();
        }

        @Override
        public boolean isFixed()
        {
            return delegate.isFixed();
        }

        @Override
        public boolean isImmutable()
        {
            return delegate.isImmutable();
        }

        @Override
        public boolean isCompact()
        {
            return delegate.isCompact();
        }

        @Override
        public boolean isSubview()
        {
            return delegate.isSubview();
        }

        /**
         * Guarded by the outer builder's flag, not by any state of this wrapper.
         */
        @Override
        public void length(int length) throws BufferOverflowException
        {
            if (frozen)
            {
                throw new IllegalStateException("builder state is frozen");
            }
            delegate.length(length);
        }

        /**
         * Same guard as length(int): clearing through a view throws once the builder is frozen.
         */
        @Override
        public void clear()
        {
            if (frozen)
            {
                throw new IllegalStateException("builder state is frozen");
            }
            delegate.clear();
        }

        @Override
        public void zero(int position, int length) throws BufferOverflowException
        {
            if (frozen)
            {
                throw new IllegalStateException("builder state is frozen");
            }
            delegate.zero(position, length);
        }

        /**
         * Measured against this view's own length(), not the builder's: a 6-byte view with offset
         * 2 yields a 4-byte subview.
         */
        @Override
        public ByteBuffer view(int offset) throws BufferUnderflowException
        {
            return view(offset, length() - offset);
        }

        /**
         * The subview is wrapped again, which is what keeps the frozen check on nested views.
         */
        @Override
        public ByteBuffer view(int offset, int length) throws BufferUnderflowException
        {
            return new DelegatingByteBuffer(delegate.view(offset, length));
        }

        @Override
        public CursorByteBuffer cursor()
        {
            return cursor(0, length());
        }

        @Override
        public CursorByteBuffer cursor(int offset) throws BufferUnderflowException
        {
            return cursor(offset, length() - offset);
        }

        /**
         * Cursors cut from a view get the cursor wrapper, so their relative writes check frozen
         * too.
         */
        @Override
        public CursorByteBuffer cursor(int offset, int length) throws BufferUnderflowException
        {
            return new DelegatingCursorByteBuffer(delegate.cursor(offset, length));
        }

        /**
         * Copies and immutable conversions go straight to delegate and are returned unwrapped, so
         * the frozen check does not apply to the objects returned here.
         */
        @Override
        public ByteBuffer copy()
        {
            return delegate.copy();
        }

        @Override
        public ByteBuffer compactCopy()
        {
            return delegate.compactCopy();
        }

        @Override
        public ImmutableByteBuffer toImmutableByteBuffer()
        {
            return delegate.toImmutableByteBuffer();
        }

        @Override
        public ImmutableByteBuffer toCompactImmutableByteBuffer()
        {
            return delegate.toCompactImmutableByteBuffer();
        }

        @Override
        public byte[] toByteArray()
        {
            return delegate.toByteArray();
        }

        /**
         * Write at an explicit index of the view, refused once the builder is frozen.
         */
        @Override
        public void put(int position, byte[] source) throws BufferOverflowException
        {
            if (frozen)
            {
                throw new IllegalStateException("builder state is frozen");
            }
            delegate.put(position, source);
        }

        @Override
        public void put(int position, byte[] source, int sourcePosition, int length) throws BufferOverflowException
        {
            if (frozen)
            {
                throw new IllegalStateException("builder state is frozen");
            }
            delegate.put(position, source, sourcePosition, length);
        }

        /**
         * As in the builder, the copy goes through source.putTo with this wrapper as destination,
         * so the bytes can only arrive through this wrapper's own methods. The full source length
         * is copied.
         */
        @Override
        public void put(int position, ByteBuffer source) throws BufferOverflowException
        {
            source.putTo(0, this, position, source.length());

        }

        /**
         * Copies length bytes from sourcePosition in source to position in this view, routed the
         * same way.
         */
        @Override
        public void put(int position, ByteBuffer source, int sourcePosition, int length) throws BufferOverflowException
        {
            source.putTo(sourcePosition, this, position, length);
        }

        /**
         * Reads through a view have no frozen check.
         */
        @Override
        public void get(int position, byte[] dest) throws BufferUnderflowException
        {
            delegate.get(position, dest);
        }

        @Override
        public void get(int position, byte[] dest, int destPosition, int length) throws BufferUnderflowException
        {
            delegate.get(position, dest, destPosition, length);
        }

        /**
         * This view is the source and is only read; dest is written through its own methods.
         */
        @Override
        public void putTo(int position, ByteBuffer dest, int destPosition, int length) throws BufferUnderflowException, BufferOverflowException
        {
            delegate.putTo(position, dest, destPosition, length);
        }

        /**
         * From here through the maxLength VLQ forms each typed write checks the outer frozen flag
         * and then forwards unchanged to delegate.
         */
        @Override
        public void putBoolean(int position, boolean b) throws BufferOverflowException
        {
            if (frozen)
            {
                throw new IllegalStateException("builder state is frozen");
            }
            delegate.putBoolean(position, b);
        }

        @Override
        public void putByte(int position, int b) throws BufferOverflowException
        {
            if (frozen)
            {
                throw new IllegalStateException("builder state is frozen");
            }
            delegate.putByte(position, b);
        }

        @Override
        public void putShort(int position, int s) throws BufferOverflowException
        {
            if (frozen)
            {
                throw new IllegalStateException("builder state is frozen");
            }
            delegate.putShort(position, s);
        }

        @Override
        public void putChar(int position, int c) throws BufferOverflowException
        {
            if (frozen)
            {
                throw new IllegalStateException("builder state is frozen");
            }
            delegate.putChar(position, c);
        }

        @Override
        public void putInt(int position, int i) throws BufferOverflowException
        {
            if (frozen)
            {
                throw new IllegalStateException("builder state is frozen");
            }
            delegate.putInt(position, i);
        }

        @Override
        public void putLong(int position, long l) throws BufferOverflowException
        {
            if (frozen)
            {
                throw new IllegalStateException("builder state is frozen");
            }
            delegate.putLong(position, l);
        }

        @Override
        public void putFloat(int position, float f) throws BufferOverflowException
        {
            if (frozen)
            {
                throw new IllegalStateException("builder state is frozen");
            }
            delegate.putFloat(position, f);
        }

        @Override
        public void putDouble(int position, double d) throws BufferOverflowException
        {
            if (frozen)
            {
                throw new IllegalStateException("builder state is frozen");
            }
            delegate.putDouble(position, d);
        }

        /**
         * lengthOut is passed to delegate untouched; this wrapper neither allocates nor reads it.
         */
        @Override
        public void putVlqInt(int position, int i, int[] lengthOut) throws BufferOverflowException
        {
            if (frozen)
            {
                throw new IllegalStateException("builder state is frozen");
            }
            delegate.putVlqInt(position, i, lengthOut);
        }

        @Override
        public void putVlqLong(int position, long l, int[] lengthOut) throws BufferOverflowException
        {
            if (frozen)
            {
                throw new IllegalStateException("builder state is frozen");
            }
            delegate.putVlqLong(position, l, lengthOut);
        }

        @Override
        public void putUnsignedVlqInt(int position, int i, int[] lengthOut) throws BufferOverflowException
        {
            if (frozen)
            {
                throw new IllegalStateException("builder state is frozen");
            }
            delegate.putUnsignedVlqInt(position, i, lengthOut);
        }

        @Override
        public void putUnsignedVlqLong(int position, long l, int[] lengthOut) throws BufferOverflowException
        {
            if (frozen)
            {
                throw new IllegalStateException("builder state is frozen");
            }
            delegate.putUnsignedVlqLong(position, l, lengthOut);
        }

        /**
         * maxLength is forwarded unchanged alongside the value.
         */
        @Override
        public void putVlqInt(int position, int maxLength, int i, int[] lengthOut) throws BufferOverflowException
        {
            if (frozen)
            {
                throw new IllegalStateException("builder state is frozen");
            }
            delegate.putVlqInt(position, maxLength, i, lengthOut);
        }

        @Override
        public void putVlqLong(int position, int maxLength, long l, int[] lengthOut) throws BufferOverflowException
        {
            if (frozen)
            {
                throw new IllegalStateException("builder state is frozen");
            }
            delegate.putVlqLong(position, maxLength, l, lengthOut);
        }

        @Override
        public void putUnsignedVlqInt(int position, int maxLength, int i, int[] lengthOut) throws BufferOverflowException
        {
            if (frozen)
            {
                throw new IllegalStateException("builder state is frozen");
            }
            delegate.putUnsignedVlqInt(position, maxLength, i, lengthOut);
        }

        @Override
        public void putUnsignedVlqLong(int position, int maxLength, long l, int[] lengthOut) throws BufferOverflowException
        {
            if (frozen)
            {
                throw new IllegalStateException("builder state is frozen");
            }
            delegate.putUnsignedVlqLong(position, maxLength, l, lengthOut);
        }

        /**
         * From here through getUnsignedInt the reads forward with no check, before or after
         * freeze().
         */
        @Override
        public boolean getBoolean(int position) throws BufferUnderflowException
        {
            return delegate.getBoolean(position);
        }

        @Override
        public byte getByte(int position) throws BufferUnderflowException
        {
            return delegate.getByte(position);
        }

        @Override
        public short getShort(int position) throws BufferUnderflowException
        {
            return delegate.getShort(position);
        }

        @Override
        public char getChar(int position) throws BufferUnderflowException
        {
            return delegate.getChar(position);
        }

        @Override
        public int getInt(int position) throws BufferUnderflowException
        {
            return delegate.getInt(position);
        }

        @Override
        public long getLong(int position) throws BufferUnderflowException
        {
            return delegate.getLong(position);
        }

        @Override
        public float getFloat(int position) throws BufferUnderflowException
        {
            return delegate.getFloat(position);
        }

        @Override
        public double getDouble(int position) throws BufferUnderflowException
        {
            return delegate.getDouble(position);
        }

        @Override
        public int getVlqInt(int position, int[] lengthOut) throws BufferUnderflowException
        {
            return delegate.getVlqInt(position, lengthOut);
        }

        @Override
        public long getVlqLong(int position, int[] lengthOut) throws BufferUnderflowException
        {
            return delegate.getVlqLong(position, lengthOut);
        }

        @Override
        public int getUnsignedVlqInt(int position, int[] lengthOut) throws BufferUnderflowException
        {
            return delegate.getUnsignedVlqInt(position, lengthOut);
        }

        @Override
        public long getUnsignedVlqLong(int position, int[] lengthOut) throws BufferUnderflowException
        {
            return delegate.getUnsignedVlqLong(position, lengthOut);
        }

        @Override
        public int getUnsignedByte(int position) throws BufferUnderflowException
        {
            return delegate.getUnsignedByte(position);
        }

        @Override
        public int getUnsignedShort(int position) throws BufferUnderflowException
        {
            return delegate.getUnsignedShort(position);
        }

        @Override
        public long getUnsignedInt(int position) throws BufferUnderflowException
        {
            return delegate.getUnsignedInt(position);
        }

        /**
         * Guarded before source is read, so a frozen builder leaves the stream unconsumed.
         */
        @Override
        public void readFrom(int position, InputStream source, int length) throws IOException
        {
            if (frozen)
            {
                throw new IllegalStateException("builder state is frozen");
            }
            delegate.readFrom(position, source, length);
        }

        /**
         * Same guard for a DataInput source.
         */
        @Override
        public void readFrom(int position, DataInput source, int length) throws IOException
        {
            if (frozen)
            {
                throw new IllegalStateException("builder state is frozen");
            }
            delegate.readFrom(position, source, length);
        }

        /**
         * Chosen by Java over the other two for a DataInputStream argument as the most specific
         * overload; same guard.
         */
        @Override
        public void readFrom(int position, DataInputStream source, int length) throws IOException
        {
            if (frozen)
            {
                throw new IllegalStateException("builder state is frozen");
            }
            delegate.readFrom(position, source, length);
        }

        /**
         * Serialisation reads only and stays available after freeze().
         */
        @Override
        public void writeTo(DataOutput dest) throws IOException
        {
            delegate.writeTo(dest);
        }

        @Override
        public void writeTo(int position, DataOutput dest, int length) throws IOException
        {
            delegate.writeTo(position, dest, length);
        }

        /**
         * Comparison only; no frozen check.
         */
        @Override
        public boolean rangeEquals(int position, ByteBuffer source, int sourcePosition, int length) throws BufferUnderflowException
        {
            return delegate.rangeEquals(position, source, sourcePosition, length);
        }

        @Override
        public boolean rangeEquals(int position, byte[] source, int sourcePosition, int length) throws BufferUnderflowException
        {
            return delegate.rangeEquals(position, source, sourcePosition, length);
        }

        /**
         * Equality follows delegate, so a wrapper and the buffer it wraps answer by the same
         * rules.
         */
        @Override
        public boolean equals(Object o)
        {
            return delegate.equals(o);
        }

        /**
         * Range hash computed by delegate.
         */
        @Override
        public int rangeHashCode(int position, int length)
        {
            return delegate.rangeHashCode(position, length);
        }

        @Override
        public int hashCode()
        {
            return delegate.hashCode();
        }

        @Override
        public String toString()
        {
            return delegate.toString();
        }
    }

    /**
     * Adds cursor operations to the view wrapper. It holds the same object twice, once in the
     * superclass's ByteBuffer field and once here typed as CursorByteBuffer, so the cursor-only
     * calls need no cast. Position changes are forwarded without a check; relative writes test the
     * outer frozen flag like the absolute ones.
     */
    private class DelegatingCursorByteBuffer extends DelegatingByteBuffer implements CursorByteBuffer
    {
        /**
         * Hides the superclass field of the same name; both refer to the constructor argument.
         */
        private CursorByteBuffer delegate;

        /**
         * super(delegate) runs the null check first, so a null cursor fails there before this
         * field is assigned.
         */
        public DelegatingCursorByteBuffer(CursorByteBuffer delegate)
        {
            super(delegate);
            this.delegate = delegate;
        }

        @Override
        public int position()
        {
            // Position of the wrapped cursor; this wrapper keeps no position of its own.
            return delegate.position();
        }

        @Override
        public void position(int position)
        {
            // Not guarded, so the cursor can still be moved after freeze().
            delegate.position(position);
        }

        @Override
        public void advance(int offset)
        {
            // Used by the relative ByteBuffer puts below once their copy succeeds; no frozen
            // check.
            delegate.advance(offset);
        }

        /**
         * Slicing is done by delegate.viewRelative, not by view() plus advance() as in the
         * builder. The result is wrapped so that writes through it still check frozen.
         */
        @Override
        public ByteBuffer viewRelative(int length) throws BufferUnderflowException
        {
            return new DelegatingByteBuffer(delegate.viewRelative(length));
        }

        /**
         * The result is wrapped in DelegatingByteBuffer rather than DelegatingCursorByteBuffer, so
         * the returned object offers only ByteBuffer methods.
         */
        @Override
        public ByteBuffer cursorRelative(int length) throws BufferUnderflowException
        {
            return new DelegatingByteBuffer(delegate.cursorRelative(length));
        }

        /**
         * Relative write at the wrapped cursor, refused once the builder is frozen.
         */
        @Override
        public void put(byte[] source) throws BufferOverflowException
        {
            if (frozen)
            {
                throw new IllegalStateException("builder state is frozen");
            }
            delegate.put(source);
        }

        /**
         * Relative write of length bytes from source starting at sourcePosition; same guard.
         */
        @Override
        public void put(byte[] source, int sourcePosition, int length) throws BufferOverflowException
        {
            if (frozen)
            {
                throw new IllegalStateException("builder state is frozen");
            }

            delegate.put(source, sourcePosition, length);
        }

        /**
         * Reads position() before the copy and advances only after it: at position 2 with a 4-byte
         * source the bytes land at 2 to 5 and the position becomes 6. If putTo throws, the
         * position stays at 2. No direct frozen check; putTo writes through this wrapper.
         */
        @Override
        public void put(ByteBuffer source) throws BufferOverflowException
        {
            int length = source.length();
            source.putTo(0, this, position(), length);
            advance(length);
        }

        /**
         * Same order with a sub-range: the copy goes to the current position, then
         * advance(length).
         */
        @Override
        public void put(ByteBuffer source, int sourcePosition, int length) throws BufferOverflowException
        {
            source.putTo(sourcePosition, this, position(), length);
            advance(length);
        }

        @Override
        public void get(byte[] dest) throws BufferUnderflowException
        {
            // Relative read at the wrapped cursor; no frozen check.
            delegate.get(dest);
        }

        @Override
        public void get(byte[] dest, int destPosition, int length) throws BufferUnderflowException
        {
            delegate.get(dest, destPosition, length);
        }

        /**
         * Copies from this cursor into dest at destPosition; this side is only read.
         */
        @Override
        public void putTo(ByteBuffer dest, int destPosition, int length) throws BufferUnderflowException, BufferOverflowException
        {
            delegate.putTo(dest, destPosition, length);
        }

        /**
         * From here through putUnsignedVlqLong the relative typed writes check the outer frozen
         * flag before forwarding to delegate.
         */
        @Override
        public void putBoolean(boolean b) throws BufferOverflowException
        {
            if (frozen)
            {
                throw new IllegalStateException("builder state is frozen");
            }
            delegate.putBoolean(b);
        }

        @Override
        public void putByte(int b) throws BufferOverflowException
        {
            if (frozen)
            {
                throw new IllegalStateException("builder state is frozen");
            }
            delegate.putByte(b);
        }

        @Override
        public void putShort(int s) throws BufferOverflowException
        {
            if (frozen)
            {
                throw new IllegalStateException("builder state is frozen");
            }
            delegate.putShort(s);
        }

        @Override
        public void putChar(int c) throws BufferOverflowException
        {
            if (frozen)
            {
                throw new IllegalStateException("builder state is frozen");
            }
            delegate.putChar(c);
        }

        @Override
        public void putInt(int i) throws BufferOverflowException
        {
            if (frozen)
            {
                throw new IllegalStateException("builder state is frozen");
            }
            delegate.putInt(i);
        }

        @Override
        public void putLong(long l) throws BufferOverflowException
        {
            if (frozen)
            {
                throw new IllegalStateException("builder state is frozen");
            }
            delegate.putLong(l);
        }

        @Override
        public void putFloat(float f) throws BufferOverflowException
        {
            if (frozen)
            {
                throw new IllegalStateException("builder state is frozen");
            }
            delegate.putFloat(f);
        }

        @Override
        public void putDouble(double d) throws BufferOverflowException
        {
            if (frozen)
            {
                throw new IllegalStateException("builder state is frozen");
            }
            delegate.putDouble(d);
        }

        /**
         * lengthOut is passed through untouched, as in the explicit-position forms.
         */
        @Override
        public void putVlqInt(int i, int[] lengthOut) throws BufferOverflowException
        {
            if (frozen)
            {
                throw new IllegalStateException("builder state is frozen");
            }
            delegate.putVlqInt(i, lengthOut);
        }

        @Override
        public void putVlqLong(long l, int[] lengthOut) throws BufferOverflowException
        {
            if (frozen)
            {
                throw new IllegalStateException("builder state is frozen");
            }
            delegate.putVlqLong(l, lengthOut);
        }

        @Override
        public void putUnsignedVlqInt(int i, int[] lengthOut) throws BufferOverflowException
        {
            if (frozen)
            {
                throw new IllegalStateException("builder state is frozen");
            }
            delegate.putUnsignedVlqInt(i, lengthOut);
        }

        @Override
        public void putUnsignedVlqLong(long l, int[] lengthOut) throws BufferOverflowException
        {
            if (frozen)
            {
                throw new IllegalStateException("builder state is frozen");
            }
            delegate.putUnsignedVlqLong(l, lengthOut);
        }

        /**
         * From here to the end the relative typed reads forward directly with no frozen check.
         */
        @Override
        public boolean getBoolean() throws BufferUnderflowException
        {
            return delegate.getBoolean();
        }

        @Override
        public byte getByte() throws BufferUnderflowException
        {
            return delegate.getByte();
        }

        @Override
        public short getShort() throws BufferUnderflowException
        {
            return delegate.getShort();
        }

        @Override
        public char getChar() throws BufferUnderflowException
        {
            return delegate.getChar();
        }

        @Override
        public int getInt() throws BufferUnderflowException
        {
            return delegate.getInt();
        }

        @Override
        public long getLong() throws BufferUnderflowException
        {
            return delegate.getLong();
        }

        @Override
        public float getFloat() throws BufferUnderflowException
        {
            return delegate.getFloat();
        }

        @Override
        public double getDouble() throws BufferUnderflowException
        {
            return delegate.getDouble();
        }

        @Override
        public int getVlqInt(int[] lengthOut) throws BufferUnderflowException
        {
            return delegate.getVlqInt(lengthOut);
        }

        @Override
        public long getVlqLong(int[] lengthOut) throws BufferUnderflowException
        {
            return delegate.getVlqLong(lengthOut);
        }

        @Override
        public int getUnsignedVlqInt(int[] lengthOut) throws BufferUnderflowException
        {
            return delegate.getUnsignedVlqInt(lengthOut);
        }

        @Override
        public long getUnsignedVlqLong(int[] lengthOut) throws BufferUnderflowException
        {
            return delegate.getUnsignedVlqLong(lengthOut);
        }

        @Override
        public int getUnsignedByte() throws BufferUnderflowException
        {
            return delegate.getUnsignedByte();
        }

        @Override
        public int getUnsignedShort() throws BufferUnderflowException
        {
            return delegate.getUnsignedShort();
        }

        /**
         * As in the builder, an unsigned int is returned as long so its full range fits.
         */
        @Override
        public long getUnsignedInt() throws BufferUnderflowException
        {
            return delegate.getUnsignedInt();
        }
    }
}
