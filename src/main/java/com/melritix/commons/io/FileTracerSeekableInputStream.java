/*
 * Adds the same timing and tracing as FileTracerInputStream to a SeekableInputStream, through
 * FilterSeekableInputStream, and also reports seeks. Each read, skip, seek and close is timed with
 * System.nanoTime around the delegated call and then passed to the tracer along with the file. A
 * read, skip or seek that throws is not reported. A close is always reported, from a finally
 * block.
 */
package com.melritix.commons.io;

import java.io.File;
import java.io.IOException;

public class FileTracerSeekableInputStream extends FilterSeekableInputStream {

    private final FileTracer tracer;
    private final File file;
    /**
     * Guards close() so that only the first call reaches the delegate and the tracer.
     */
    private boolean closed;

    public FileTracerSeekableInputStream(SeekableInputStream in, FileTracer tracer, File file){
        super(in);
        if( tracer == null ){
            throw new IllegalArgumentException("tracer is null");
        }
        if( file == null ){
            throw new IllegalArgumentException("file is null");
        }
        this.tracer = tracer;
        this.file = file;
    }

    @Override
    public void position(long pos) throws IOException {
        long startNanos = System.nanoTime();
        super.position(pos);
        long elapsedNanos = System.nanoTime() - startNanos;
        tracer.fileSeek(file, pos, elapsedNanos);
    }

    @Override
    public int read() throws IOException {
        long startNanos = System.nanoTime();

        int result = super.read();
        // At end of stream the single-byte read reports 1 requested and 0 actually read.
        int bytesRead = result >= 0 ? 1 : 0;

        long elapsedNanos = System.nanoTime() - startNanos;
        tracer.fileRead(file, 1, bytesRead, elapsedNanos);
        return result;
    }

    @Override
    public int read(byte[] b, int offset, int length) throws IOException {
        long startNanos = System.nanoTime();

        int result = super.read(b, offset, length);
        // A -1 result is reported as 0 bytes, so the tracer never receives a negative count. For
        // example, read(b, 0, 256) at end of stream reports 256 requested and 0 read.
        int bytesRead = result >= 0 ? result : 0;

        long elapsedNanos = System.nanoTime() - startNanos;
        tracer.fileRead(file, length, bytesRead, elapsedNanos);
        return result;
    }

    @Override
    public long skip(long n) throws IOException {
        long startNanos = System.nanoTime();
        long bytesSkipped = super.skip(n);
        long elapsedNanos = System.nanoTime() - startNanos;
        // The requested n and the count actually skipped are both passed on. The skipped count may
        // be smaller than n, or 0.
        tracer.fileSkip(file, n, bytesSkipped, elapsedNanos);
        return bytesSkipped;
    }

    @Override
    public void close() throws IOException {
        if( !closed ) {
            // The flag is set before closing the delegate, so even if super.close() throws,
            // repeated close() calls are neither forwarded nor traced again.
            closed = true;
            // only trace once (some I/O consumers call close() repeatedly, which is okay but messes with tracing)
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
