/*
 * Adds up counts, byte totals and elapsed nanoseconds from file tracing callbacks, one group of
 * fields per operation. toString prints them in milliseconds. Only the elapsed times and byte
 * counts are kept; the file argument and the seek position are ignored.
 */
package com.melritix.epic.impl.util;

import com.melritix.commons.io.FileTracer;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RecordingFileTracer implements FileTracer {
    private static final Logger LOGGER = LogManager.getLogger();

    private int fileOpenCount;
    private long fileOpenElapsedNanos;
    private int fileCloseCount;
    private long fileCloseElapsedNanos;
    private int fileSeekCount;
    private long fileSeekElapsedNanos;
    private int fileSkipCount;
    private long fileSkipBytes;
    private long fileSkipElapsedNanos;
    private int fileReadCount;
    private long fileReadBytes;
    private long fileReadElapsedNanos;

    @Override
    public void fileOpen(File file, long elapsedNanos) {
        fileOpenCount++;
        fileOpenElapsedNanos += elapsedNanos;
    }

    public void fileClose(File file, long elapsedNanos) {
        fileCloseCount++;
        fileCloseElapsedNanos += elapsedNanos;
    }

    @Override
    public void fileSeek(File file, long position, long elapsedNanos) {
        fileSeekCount++;
        fileSeekElapsedNanos += elapsedNanos;
    }

    @Override
    public void fileSkip(File file, long requestedBytesSkipped, long actualBytesSkipped, long elapsedNanos) {
        fileSkipCount++;
        // Adds the bytes actually skipped, not the number requested.
        fileSkipBytes += actualBytesSkipped;
        fileSkipElapsedNanos += elapsedNanos;
    }

    public void fileRead(File file, int actualBytesSkipped, int actualBytesRead, long elapsedNanos) {
        fileReadCount++;
        // Only the bytes read are summed; the other int argument is not used.
        fileReadBytes += actualBytesRead;
        fileReadElapsedNanos += elapsedNanos;
    }

    @Override
    public String toString() {
        // Nanoseconds are divided by 1,000,000 to give milliseconds, so 2,500,000 ns prints as
        // "2.5 ms".
        return String.format("file open %,d times in %,.1f ms; ", fileOpenCount, fileOpenElapsedNanos / 1_000_000d) +
                String.format("file close %,d times in %,.1f ms; ", fileCloseCount, fileCloseElapsedNanos / 1_000_000d) +
                String.format("file seek %,d times in %,.1f ms; ", fileSeekCount, fileSeekElapsedNanos / 1_000_000d) +
                String.format("file skip %,d times (%,d bytes) in %,.1f ms; ", fileSkipCount, fileSkipBytes, fileSkipElapsedNanos / 1_000_000d) +
                String.format("file read %,d times (%,d bytes) in %,.1f ms; ", fileReadCount, fileReadBytes, fileReadElapsedNanos / 1_000_000d);
    }
}
