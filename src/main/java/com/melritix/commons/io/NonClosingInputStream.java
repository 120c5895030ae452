package com.melritix.commons.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that reads from an underlying stream but leaves it open when closed, for handing
 * a shared stream to code that closes what it is given.
 */
public class NonClosingInputStream extends FilterInputStream {

    public NonClosingInputStream(InputStream in) {
        super(in);
        if (in == null) {
            throw new IllegalArgumentException("in is null");
        }
    }

    /**
     * Does not close the underlying stream. Declared to throw IOException so that subclasses may.
     */
    @Override
    public void close() throws IOException {
    }
}
