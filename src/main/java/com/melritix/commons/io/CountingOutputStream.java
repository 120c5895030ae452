package com.melritix.commons.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import net.jcip.annotations.NotThreadSafe;

/**
 * An output stream that counts the bytes written through it to an underlying stream.
 */
@NotThreadSafe
public class CountingOutputStream extends FilterOutputStream {

    private long count;

    public CountingOutputStream(OutputStream out) {
        super(out);
        if (out == null) {
            throw new IllegalArgumentException("out is null");
        }
    }

    /**
     * Returns the number of bytes written so far.
     */
    public long getCount() {
        return count;
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        count++;
    }

    /**
     * Writes the whole block to the underlying stream at once, not byte by byte as
     * {@link FilterOutputStream} would.
     */
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        count += len;
    }
}
