package com.melritix.commons.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import net.jcip.annotations.NotThreadSafe;

/**
 * An input stream that reads a {@link RandomAccessFile} from its current file pointer onward. The
 * file pointer moves as the stream is read, so the file must not be used otherwise meanwhile.
 */
@NotThreadSafe
public class RandomAccessFileInputStream extends InputStream {

    private final RandomAccessFile raf;
    /** Whether closing this stream closes the file. */
    private final boolean closeFile;

    /**
     * A stream that leaves the file open when closed.
     */
    public RandomAccessFileInputStream(RandomAccessFile raf) {
        this(raf, false);
    }

    public RandomAccessFileInputStream(RandomAccessFile raf, boolean closeFile) {
        if (raf == null) {
            throw new IllegalArgumentException("raf is null");
        }
        this.raf = raf;
        this.closeFile = closeFile;
    }

    @Override
    public int read() throws IOException {
        return raf.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return raf.read(b, off, len);
    }

    /**
     * Skips by moving the file pointer, but not past the end of the file.
     */
    @Override
    public long skip(long n) throws IOException {
        if (n <= 0) {
            return 0;
        }
        long position = raf.getFilePointer();
        long newPosition = Math.min(raf.length(), position + n);
        if (newPosition <= position) {
            return 0;
        }
        raf.seek(newPosition);
        return newPosition - position;
    }

    @Override
    public int available() throws IOException {
        long remaining = raf.length() - raf.getFilePointer();
        return (int) Math.max(0, Math.min(Integer.MAX_VALUE, remaining));
    }

    @Override
    public void close() throws IOException {
        if (closeFile) {
            raf.close();
        }
    }
}
