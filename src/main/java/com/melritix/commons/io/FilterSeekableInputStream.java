package com.melritix.commons.io;

import java.io.IOException;

/**
 * A {@link SeekableInputStream} that passes every call on to an underlying seekable stream.
 * Subclasses override the calls they want to change, as with {@link java.io.FilterInputStream}.
 */
public class FilterSeekableInputStream extends SeekableInputStream {

    /** The underlying stream. */
    protected final SeekableInputStream in;

    /**
     * @param in underlying stream, may not be {@code null}
     */
    public FilterSeekableInputStream(SeekableInputStream in) {
        if (in == null) {
            throw new IllegalArgumentException("in is null");
        }
        this.in = in;
    }

    @Override
    public long position() throws IOException {
        return in.position();
    }

    @Override
    public void position(long pos) throws IOException {
        in.position(pos);
    }

    @Override
    public int read() throws IOException {
        return in.read();
    }

    @Override
    public int read(byte[] b, int offset, int length) throws IOException {
        return in.read(b, offset, length);
    }

    @Override
    public long skip(long n) throws IOException {
        return in.skip(n);
    }

    @Override
    public int available() throws IOException {
        return in.available();
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
