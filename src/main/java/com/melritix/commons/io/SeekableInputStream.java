package com.melritix.commons.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream with a tracked absolute position that can be read and set, forward or backward.
 */
public abstract class SeekableInputStream extends InputStream {
    /**
     * Returns the tracked stream position.
     *
     * @return The current stream position.
     * @throws IOException if an I/O error occurs.
     */
    public abstract long position() throws IOException;

    /**
     * Sets the position to the specified value.
     *
     * @param pos The new position, must be non-negative.
     * @throws IOException if an I/O error occurs.
     */
    public abstract void position(long pos) throws IOException;
}
