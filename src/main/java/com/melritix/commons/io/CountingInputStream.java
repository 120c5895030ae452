package com.melritix.commons.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import net.jcip.annotations.NotThreadSafe;

/**
 * An input stream that counts the bytes read or skipped through it from an underlying stream.
 * Marking is not supported, so the count always equals the distance moved.
 */
@NotThreadSafe
public class CountingInputStream extends FilterInputStream {

    private long count;

    public CountingInputStream(InputStream in) {
        super(in);
        if (in == null) {
            throw new IllegalArgumentException("in is null");
        }
    }

    /**
     * Returns the number of bytes read or skipped so far.
     */
    public long getCount() {
        return count;
    }

    @Override
    public int read() throws IOException {
        int result = in.read();
        if (result >= 0) {
            count++;
        }
        return result;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int result = in.read(b, off, len);
        if (result > 0) {
            count += result;
        }
        return result;
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = in.skip(n);
        if (skipped > 0) {
            count += skipped;
        }
        return skipped;
    }

    @Override
    public boolean markSupported() {
        return false;
    }
}
