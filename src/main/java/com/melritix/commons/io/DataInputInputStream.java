package com.melritix.commons.io;

import java.io.Closeable;
import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps a {@link DataInput} as an {@link InputStream}. 
 * Despite its name, the "DataInputInputStream" does not have any special knowledge of the {@code DataInput}; it simply reads from it and/or closes it.
 */
public final class DataInputInputStream extends InputStream {

    private final DataInput in;
    
    /**
     * Wrap a {@link DataInput}.
     * @param in The data input stream to adapt.
     */
    public DataInputInputStream(DataInput in) {
        if (in == null) {
            throw new IllegalArgumentException("in is null");
        }
        this.in = in;
    }
    
    @Override
    public int read() throws IOException {
        // DataInput.readByte throws EOFException at end of input, which is reported as -1. The
        // mask maps bytes to 0..255.
        try {
            return in.readByte() & 0xFF;
        } catch (EOFException e) {
            return -1;
        }
    }
    
    @Override
    public void close() throws IOException {
        // A DataInput that is not Closeable is left as is, and close() does nothing.
        if (in instanceof Closeable) {
            ((Closeable) in).close();
        }
    }

}
