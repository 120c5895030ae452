/*
 * Presents a CursorByteBuffer as a java.io InputStream that consumes bytes at the buffer's shared
 * cursor, so other users of the same buffer see the reads and skips. available, the array read and
 * skip all count remaining bytes as length minus position. Closing only sets a flag: every method
 * except close then throws IOException, and the buffer itself is left untouched.
 */
package com.melritix.commons.io.buffer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;

import net.jcip.annotations.NotThreadSafe;

/**
 * {@link java.io.InputStream} implementation backed by a {@link CursorByteBuffer}.
 */
@NotThreadSafe
public final class ByteBufferInputStream extends InputStream {
    private final CursorByteBuffer buffer;
    private boolean closed;

    public ByteBufferInputStream(CursorByteBuffer buffer) {
        if (buffer == null) {
            throw new IllegalArgumentException("buffer is null");
        }
        this.buffer = buffer;
    }

    /**
     * Clamped at zero so a position beyond length, say length 10 and position 12, reports 0 rather
     * than -2.
     */
    private int availableImpl() {
        return Math.max(0, buffer.length() - buffer.position());
    }

    @Override
    public int available() throws IOException {
        if (closed) {
            throw new IOException("stream is closed");
        }
        return availableImpl();
    }

    @Override
    public int read() throws IOException {
        if (closed) {
            throw new IOException("stream is closed");
        }

        try {
            // getByte is signed; masking with 0xFF turns -1 into 255, keeping results in 0..255 so
            // no data byte can look like the -1 end marker.
            return ((int) buffer.getByte()) &  0xFF;
        } catch (BufferUnderflowException bue) {
            // Underflow from the buffer is how this method detects end of data.
            return -1;
        }
    }

    @Override
    public int read(byte[] b, int offset, int length) throws IOException {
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

        if (closed) {
            throw new IOException("stream is closed");
        }

        // Checked before availability, so a zero-length request returns 0 even when nothing
        // remains.
        if (length == 0) {
            return 0;
        }

        int available = availableImpl();
        if (available == 0) {
            return -1;
        }

        // Short read: with 10 bytes left and length 64, only 10 are copied and 10 is returned.
        length = Math.min(length, available);
        buffer.get(b, offset, length);
        return length;
    }

    @Override
    public long skip(long n) throws IOException {
        if (closed) {
            throw new IOException("stream is closed");
        }

        if (n < 0) {
            // A negative count skips nothing rather than throwing.
            return 0;
        }

        int available = availableImpl();
        // Capping at available before the cast keeps the long within int range; n = 5000000000
        // with 100 left skips 100.
        final int skip = n > available ? available : (int) n;
        buffer.advance(skip);
        return skip;
    }

    @Override
    public void close() throws IOException {
        closed = true;
    }
}
