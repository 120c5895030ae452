package com.melritix.commons.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * A sequence of input streams that are concatenated and read in order.
 */
public class ConcatInputStream extends InputStream {

    /**
     * Iterator over the input streams.
     */
    private final Iterator<InputStream> iter;
    
    /**
     * The current input stream.
     */
    private InputStream current;
    
    /**
     * {@code true} iff the stream is closed.
     */
    private boolean closed;
    
    /**
     * Create a new concatenated input stream from a list of input streams.
     * Do not retain references to the individual members of the list.
     * @param in The array of input streams source.
     */
    public ConcatInputStream(InputStream... in) {
        this(Arrays.asList(in));
    }
    
    /**
     * Create a new concatenated input stream from a list of input streams.
     * Do not retain references to the individual members of the list.
     * @param in The list of input streams source.
     */
    public ConcatInputStream(List<InputStream> in) {
        if (in == null) {
            throw new IllegalArgumentException("in is null");
        }
        this.iter = in.iterator();
    }
    
    /**
     * Create a new concatenated input stream from an iterator of input streams.
     * @param iter The iterator over streams source.
     */
    public ConcatInputStream(Iterator<InputStream> iter) {
        if (iter == null) {
            throw new IllegalArgumentException("iter is null");
        }
        this.iter = iter;
    }
    
    @Override
    public int read() throws IOException {
        if (closed) {
            throw new IOException("input stream is closed");
        }
        
        // Exhausted members are skipped in this loop. -1 is returned only when the iterator has no
        // more streams.
        while (true) {
            if (current == null) {
                if (iter.hasNext()) {
                    current = iter.next();
                } else {
                    return -1;
                }
            }
            
            // Each call reads from at most one member stream with data. The stream moves to the
            // next member only after the current one reports -1.
            int b = current.read();
            if (b != -1) {
                return b;
            } else {
                // close the empty stream immediately to reclaim its resources
                IoUtils.tryClose(current);
                // Clearing current makes the next pass take the next stream. A member that
                // returned -1 is never read again.
                current = null;
            }
        }
    }
    
    @Override
    public int read(byte[] b, int offset, int length) throws IOException {
        if (b == null) {
            throw new IllegalArgumentException("b is null");
        }
        if (offset < 0) {
            throw new IllegalArgumentException("offset is negative: " + offset);
        }
        if (length < 0) {
            throw new IllegalArgumentException("length is negative: " + length);
        }
        // The arguments are checked before the closed flag, so bad arguments throw even after
        // close().
        if (offset + length > b.length) {
            throw new IndexOutOfBoundsException(
                    String.format("%,d + %,d > %,d", offset, length, b.length));
        }
        if (closed) {
            throw new IOException("input stream is closed");
        }
        
        while (true) {
            if (current == null) {
                if (iter.hasNext()) {
                    current = iter.next();
                } else {
                    return -1;
                }
            }
            
            // A short count, or 0 when length is 0, is passed through as is. It does not pull
            // bytes from the next member, so callers that want length bytes must loop.
            int count = current.read(b, offset, length);
            if (count != -1) {
                return count;
            } else {
                // close the empty stream immediately to reclaim its resources
                IoUtils.tryClose(current);
                current = null;
            }
        }
    }
    
    @Override
    public void close() {
        // After this, every read throws IOException. A second close() finds nothing left to close.
        closed = true;
        
        // close the stream being read, if any
        if (current != null) {
            IoUtils.tryClose(current);
            current = null;
        }
        
        // close any streams that still remain
        while (iter.hasNext()) {
            // Members never reached by reading are still taken from the iterator, only to be
            // closed.
            IoUtils.tryClose(iter.next());
        }
    }
    
}
