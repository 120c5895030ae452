package com.melritix.commons.io;

import java.io.OutputStream;

/**
 * An output stream that discards everything written to it.
 */
public final class NullOutputStream extends OutputStream {

    @Override
    public void write(int b) {
    }

    @Override
    public void write(byte[] b, int off, int len) {
        // Bounds are still checked, as for any OutputStream.
        if (off < 0 || len < 0 || off + len > b.length) {
            throw new IndexOutOfBoundsException();
        }
    }
}
