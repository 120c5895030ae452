/*
 * Presents a CursorByteBuffer as a java.io OutputStream, writing each byte or range at the
 * buffer's shared cursor. BufferOverflowException from the buffer is rethrown as IOException with
 * the original as cause. close only sets a flag that makes later writes throw; it leaves the
 * buffer alone.
 */
package com.melritix.commons.io.buffer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.BufferOverflowException;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
public final class ByteBufferOutputStream extends OutputStream {
    private final CursorByteBuffer buffer;
    private boolean closed;

    public ByteBufferOutputStream(CursorByteBuffer buffer) {
        if (buffer == null) {
            throw new IllegalArgumentException("buffer is null");
        }
        this.buffer = buffer;
    }

    @Override
    public void write(int b) throws IOException {
        if (closed) {
            throw new IOException("stream is closed");
        }

        try {
            buffer.putByte(b);
        } catch (BufferOverflowException boe) {
            // Turns a full buffer into the IOException that OutputStream callers handle, keeping
            // the overflow as cause.
            throw new IOException("", boe);
        }
    }

    @Override
    public void write(byte[] b, int offset, int length) throws IOException {
        if (b == null) {
            throw new IllegalArgumentException("b is null");
        }

        if (offset < 0) {
            throw new IndexOutOfBoundsException("offset is negative: " + offset);
        }

        if (length < 0) {
            throw new IndexOutOfBoundsException("length is negative: " + length);
        }

        if ((offset + length) > b.length) {
            throw new IndexOutOfBoundsException(String.format("offset/length out of bounds: %s + %s > %s", offset, length, b.length));
        }

        // Argument checks run first, so bad arguments throw their own exceptions even on a closed
        // stream.
        if (closed) {
            throw new IOException("stream is closed");
        }

        try {
            // The whole range goes to put in one call; unlike the input stream's read, nothing is
            // trimmed to the space left.
            buffer.put(b, offset, length);
        } catch (BufferOverflowException boe) {
            throw new IOException("", boe);
        }
    }

    @Override
    public void close() throws IOException {
        closed = true;
    }
}
