package com.melritix.commons.io;

import java.io.IOException;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe // no synchronization of shared mutable state
public class ByteArraySeekableInputStream extends SeekableInputStream {

    private final byte[] buffer;
    /**
     * The readable range is buffer[offset, offset + length). Position and mark are absolute
     * indexes into buffer, not relative to offset.
     */
    private final int offset;
    private final int length;
    
    // Index of the next byte to be read.
    private int position;

    // default starting point and next marked position is the beginning
    private int mark;

    /**
     * Create a new seekable input stream that reads from buffer.
     * @param buffer The byte buffer.
     */
    public ByteArraySeekableInputStream(byte[] buffer) {
        if (buffer == null) {
            throw new IllegalArgumentException("buffer is null");
        }
        this.buffer = buffer;
        this.offset = 0;
        this.length = buffer.length;
        // The mark keeps its default of 0, which equals offset here, so reset() before any mark()
        // returns to the start.
        this.position = 0;
    }

    /**
     * Create a new seekable input stream that reads from a sub-range of buffer.
     * The initial position will be offset.
     * @param buf The byte buffer.
     * @param offset The zero-based start offset to read from.
     * @param length The number of bytes to read.
     */
    public ByteArraySeekableInputStream(byte[] buf, int offset, int length) {
        if (buf == null) {
            throw new IllegalArgumentException("buffer is null");
        }
        if (offset < 0) {
            throw new IllegalArgumentException("offset must positive; was: " + offset);
        }
        if (length < 0) {
            throw new IllegalArgumentException("length must be positive; was: " + length);
        }
        if (offset + length > buf.length) {
            throw new IndexOutOfBoundsException();
        }
        this.buffer = buf;
        this.offset = offset;
        this.length = length;
        this.position = offset;
        this.mark = offset;
    }
    
    @Override
    public void close() throws IOException {
        // nop
    }

    @Override
    public int available() {
        // Position can be moved outside the range by position(long), so the difference can be
        // negative. For example, offset 4, length 10 and position 20 give 0, not -6.
        return Math.max(offset + length - position, 0);
    }
    
    @Override
    public long position() throws IOException {
        // This is the absolute index into buffer. With the sub-range constructor it starts at
        // offset, not 0.
        return position;
    }
    
    @Override
    public void position(long pos) throws IOException {
        if (pos > Integer.MAX_VALUE || pos < Integer.MIN_VALUE) {
            throw new IOException("unsupported position: " + pos);
        }
        // The value is not checked against the range. Reads from outside the range return -1 until
        // the position is moved back.
        position = (int) pos;
    }
    
    @Override
    public int read() {
        // The mask maps the signed byte to 0..255, so -1 can only mean end of stream.
        return ((position >= offset) && (position < offset + length)) ? buffer[position++] & 0xff : -1;
    }
    
    @Override
    public int read(byte[] buf, int off, int len) {
        if (buf == null) {
            throw new NullPointerException();
        } else if (off < 0 || len < 0 || off + len > buf.length) {
            throw new IndexOutOfBoundsException();
        } else if (len <= 0) {
            return 0;
        }

        if (position >= offset && position < offset + length) {
            // Bounded by available(), so the copy never runs past offset + length.
            int bytesRead = Math.min(len, available());
            if (bytesRead > 0) {
                System.arraycopy(buffer, position, buf, off, bytesRead);
                position += bytesRead;
            }
            return bytesRead;
        } 
        
        return -1;
    }
    
    @Override
    public long skip(long n) {
        if (n <= 0) {
            return 0;
        }
        long bytesSkipped = Math.min(n, available());
        position += bytesSkipped;
        return bytesSkipped;
    }
    
    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public void mark(int readLimit) {
        // readLimit is ignored. The whole buffer stays reachable, so a mark never expires.
        mark = position;
    }
    
    @Override
    public void reset() {
        position = mark;
    }

}
