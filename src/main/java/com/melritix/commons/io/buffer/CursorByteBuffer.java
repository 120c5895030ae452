/*
 * Declares a byte buffer whose reads and writes work at one shared position instead of
 * caller-supplied indices. ByteBufferInputStream uses only length, position, getByte, get and
 * advance; ByteBufferOutputStream uses only putByte and put with an array range. The typed
 * accessors come in put/get pairs for fixed-width primitives, signed and unsigned VLQ forms, and
 * unsigned reads that return a wider type.
 */
package com.melritix.commons.io.buffer;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;

import net.jcip.annotations.NotThreadSafe;

/**
 * A {@link ByteBuffer} with a shared mutable cursor/position across all {@link CursorByteBuffer} operations.
 */
@NotThreadSafe
public interface CursorByteBuffer extends ByteBuffer {
    /**
     * ByteBufferInputStream subtracts this from length() to count unread bytes.
     */
    int position();

    void position(int newPosition);

    /**
     * ByteBufferInputStream.skip passes a count already capped at the bytes remaining.
     */
    void advance(int count);

    ByteBuffer viewRelative(int length) throws BufferUnderflowException;

    ByteBuffer cursorRelative(int length) throws BufferUnderflowException;

    void put(final byte[] src) throws BufferOverflowException;

    void put(final byte[] src, final int offset, final int length) throws BufferOverflowException;

    void put(final ByteBuffer src) throws BufferOverflowException;

    void put(final ByteBuffer src, final int offset, final int length) throws BufferOverflowException;

    void get(final byte[] dst) throws BufferUnderflowException;

    /**
     * ByteBufferInputStream calls this only with length no greater than length() minus position().
     */
    void get(final byte[] dst, final int offset, final int length) throws BufferUnderflowException;

    void putTo(final ByteBuffer dst, final int offset, final int length) throws BufferUnderflowException, BufferOverflowException;

    void putBoolean(final boolean value) throws BufferOverflowException;

    /**
     * Takes an int, so ByteBufferOutputStream.write can pass its argument through without
     * narrowing.
     */
    void putByte(final int value) throws BufferOverflowException;

    void putShort(final int value) throws BufferOverflowException;

    void putChar(final int value) throws BufferOverflowException;

    void putInt(final int value) throws BufferOverflowException;

    void putLong(final long value) throws BufferOverflowException;

    void putFloat(final float value) throws BufferOverflowException;

    void putDouble(final double value) throws BufferOverflowException;

    /**
     * bytesUsed is an array, so an implementation can store a value in it that the caller reads
     * after the call.
     */
    void putVlqInt(final int value, int[] bytesUsed) throws BufferOverflowException;

    void putVlqLong(final long value, int[] bytesUsed) throws BufferOverflowException;

    void putUnsignedVlqInt(final int value, int[] bytesUsed) throws BufferOverflowException;

    void putUnsignedVlqLong(final long value, int[] bytesUsed) throws BufferOverflowException;

    boolean getBoolean() throws BufferUnderflowException;

    /**
     * ByteBufferInputStream treats the BufferUnderflowException from this method as end of stream,
     * so an exhausted buffer must throw rather than return a value.
     */
    byte getByte() throws BufferUnderflowException;

    short getShort() throws BufferUnderflowException;

    char getChar() throws BufferUnderflowException;

    int getInt() throws BufferUnderflowException;

    long getLong() throws BufferUnderflowException;

    float getFloat() throws BufferUnderflowException;

    double getDouble() throws BufferUnderflowException;

    int getVlqInt(int[] bytesUsed) throws BufferUnderflowException;

    long getVlqLong(int[] bytesUsed) throws BufferUnderflowException;

    int getUnsignedVlqInt(int[] bytesUsed) throws BufferUnderflowException;

    long getUnsignedVlqLong(int[] bytesUsed) throws BufferUnderflowException;

    /**
     * Unsigned reads widen the result so the full range fits: a stored byte 0xFF comes back as
     * 255, and an unsigned int comes back as a long.
     */
    int getUnsignedByte() throws BufferUnderflowException;

    int getUnsignedShort() throws BufferUnderflowException;

    long getUnsignedInt() throws BufferUnderflowException;
}
