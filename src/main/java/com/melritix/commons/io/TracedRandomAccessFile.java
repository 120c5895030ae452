/*
 * Wraps a RandomAccessFile so that opening, reads, seeks, skips and closing are each timed with
 * System.nanoTime and reported to a FileTracer along with the file. Instances come only from
 * create, which times the constructor and reports the open only after it returns, so a failed open
 * is never reported.
 */
package com.melritix.commons.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class TracedRandomAccessFile extends RandomAccessFile {
    private final File file;
    private final FileTracer tracer;

    private boolean closed;

    private TracedRandomAccessFile(File file, String mode, FileTracer tracer) throws FileNotFoundException {
        super(file, mode);

        // The tracer must be non-null, since every traced method reports to it.
        if (tracer == null) {
            throw new IllegalArgumentException("tracer is null");
        }

        this.file = file;
        this.tracer = tracer;
    }

    public static TracedRandomAccessFile create(File file, String mode, FileTracer tracer) throws FileNotFoundException {
        long startNanos = System.nanoTime();
        TracedRandomAccessFile traf = new TracedRandomAccessFile(file, mode, tracer);
        long elapsedNanos = System.nanoTime() - startNanos;

        tracer.fileOpen(file, elapsedNanos);

        return traf;
    }

    @Override
    public int read() throws IOException {
        long startNanos = System.nanoTime();
        int result = super.read();
        // A single-byte read reports 1 byte requested, and 1 byte read or 0 when super returns -1
        // at end of file.
        int bytesRead = (result >= 0) ? 1 : 0;
        long elapsedNanos = System.nanoTime() - startNanos;

        tracer.fileRead(file, 1, bytesRead, elapsedNanos);

        return result;
    }

    @Override
    public int read(byte[] b, int offset, int length) throws IOException {
        long startNanos = System.nanoTime();
        int result = super.read(b, offset, length);
        // At end of file super returns -1, which is reported as 0 bytes read while the full
        // requested length is still reported.
        int bytesRead = (result >= 0) ? result : 0;
        long elapsedNanos = System.nanoTime() - startNanos;

        tracer.fileRead(file, length, bytesRead, elapsedNanos);

        return result;
    }

    @Override
    public int read(byte[] b) throws IOException {
        // Routes through the traced three-argument read, so this overload is reported once, with
        // length b.length.
        return read(b, 0, b.length);
    }

    @Override
    public void seek(long pos) throws IOException {
        long startNanos = System.nanoTime();
        super.seek(pos);
        long elapsedNanos = System.nanoTime() - startNanos;

        tracer.fileSeek(file, pos, elapsedNanos);
    }

    @Override
    public int skipBytes(int bytes) throws IOException {
        long startNanos = System.nanoTime();
        int bytesSkipped = super.skipBytes(bytes);
        long elapsedNanos = System.nanoTime() - startNanos;

        tracer.fileSkip(file, bytes, bytesSkipped, elapsedNanos);

        return bytesSkipped;
    }

    @Override
    public void close() throws IOException {
        // The closed flag limits fileClose to the first call, and the finally block reports it
        // even if super.close throws.
        if (!closed) {
            closed = true;

            long startNanos = System.nanoTime();
            try {
                super.close();
            } finally {
                long elapsedNanos = System.nanoTime() - startNanos;

                tracer.fileClose(file, elapsedNanos);
            }
        }
    }
}
