package com.melritix.commons.io;

import java.io.File;

/**
 * Trace methods for recording timing of file I/O. Tracer instances can be passed to wrapping streams such as
 * {@link FileTracerInputStream} or {@link FileTracerSeekableInputStream}, which report reads, skips, seeks and closes.
 * {@link #fileOpen(File, long)} is not called by these wrappers; it is left to the code that opens the file.
 */
public interface FileTracer {

    /**
     * Record the time required to open the file. This method should be called by the {@code File} supplier.
     *
     * @param file the file to open
     * @param elapsedNanos the number of nanoseconds spent opening the file (i.e. creating the InputStream)
     */
    void fileOpen(File file, long elapsedNanos);

    /**
     * Records the time required to close the file. This method should be called by the {@code File} consumer.
     *
     * @param file the file to close
     * @param elapsedNanos the number of nanoseconds spent closing the file
     */
    void fileClose(File file, long elapsedNanos);

    /**
     * Record the time required to seek in the file. This method should be called by the {@code File} consumer.
     *
     * @param file the file to seek
     * @param position the absolute position in the file to seek to
     * @param elapsedNanos the number of nanoseconds spent seeking
     */
    void fileSeek(File file, long position, long elapsedNanos);

    /**
     * Record the time required to skip ahead related to a file operation. This method should be called by the {@code File} consumer.
     *
     * @param file the file to skip
     * @param requestedBytesSkipped the number of bytes requested to skip
     * @param actualBytesSkipped the number of bytes actually skipped (could be 0)
     * @param elapsedNanos the number of nanoseconds spent skipping
     */
    void fileSkip(File file, long requestedBytesSkipped, long actualBytesSkipped, long elapsedNanos);

    /**
     * Record the time required to read a file. This method should be called by the {@code File} consumer.
     *
     * @param file the file to read
     * @param requestedBytesRead the number of bytes requested to read
     * @param actualBytesRead the number of bytes actually read (could be 0)
     * @param elapsedNanos the number of nanoseconds spent reading
     */
    void fileRead(File file, int requestedBytesRead, int actualBytesRead, long elapsedNanos);

    /**
     * @return a tracer that forwards every call to each of the given tracers, in order
     */
    static FileTracer compoundTracer(FileTracer... tracers){
        // Each call is forwarded to the tracers in array order with the arguments unchanged. An
        // exception from one tracer propagates and skips the tracers after it. With no tracers
        // every call does nothing. The array is kept as passed, so changes to it after creation
        // change where calls go.
        return new FileTracer() {
            @Override
            public void fileOpen(File file, long elapsedNanos) {
                for( FileTracer tracer : tracers ){
                    tracer.fileOpen(file, elapsedNanos);
                }
            }

            @Override
            public void fileClose(File file, long elapsedNanos) {
                for( FileTracer tracer : tracers ){
                    tracer.fileClose(file, elapsedNanos);
                }
            }

            @Override
            public void fileSeek(File file, long position, long elapsedNanos) {
                for( FileTracer tracer : tracers ){
                    tracer.fileSeek(file, position, elapsedNanos);
                }
            }

            @Override
            public void fileSkip(File file, long requestedBytesSkipped, long actualBytesSkipped, long elapsedNanos) {
                for( FileTracer tracer : tracers ){
                    tracer.fileSkip(file, requestedBytesSkipped, actualBytesSkipped, elapsedNanos);
                }
            }

            @Override
            public void fileRead(File file, int requestedBytesRead, int actualBytesRead, long elapsedNanos) {
                for( FileTracer tracer : tracers ){
                    tracer.fileRead(file, requestedBytesRead, actualBytesRead, elapsedNanos);
                }
            }
        };
    }
}
