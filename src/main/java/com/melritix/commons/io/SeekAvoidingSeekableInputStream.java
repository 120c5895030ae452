package com.melritix.commons.io;

import java.io.IOException;

import net.jcip.annotations.NotThreadSafe;

/**
 * A filter {@link SeekableInputStream} implementation that avoids seeking if
 * possible.
 * <p>
 * When {@link #position(long)} is called the current position is checked
 * against the requested position. If the requested position is not
 * <em>before</em> the current position and the difference between the two does
 * not exceed a given threshold the difference is synthesized by skipping or
 * reading until the requested position is reached.
 * <p>
 * Reading uses an internal buffer. This means that an instance can only be
 * used concurrently if there is external synchronization.
 */
@NotThreadSafe
public class SeekAvoidingSeekableInputStream extends FilterSeekableInputStream {
    /** The default maximum size before seeks are not avoided. */
    private static final int DEFAULT_MAX_SKIP_SIZE = 64 * 1024;

    /** The default skip buffer size. */
    private static final int SKIP_BUFFER_SIZE = 4096;

    /** The maximum position difference for which seeks are avoided. */
    private final long maxSkipSize;

    /** If true, skips are simulated by reading ahead instead of calling skip. */
    private final boolean simulateSkip;

    /** Buffer used during a simulated skip, if any. */
    private byte[] skipBuffer;

    /**
     * Constructs an instance with the given underlying {@code in} and default
     * {@code maxSkipSize}.
     *
     * @param in underlying {@code in}, may not be {@code null}
     */
    public SeekAvoidingSeekableInputStream(SeekableInputStream in) {
        this(in, DEFAULT_MAX_SKIP_SIZE, false);
    }

    /**
     * Constructs an instance with the given underlying {@code in} and {@code maxSkipSize}.
     *
     * @param in         underlying {@code in}, may not be {@code null}
     * @param maxSkipSize maximum skip size threshold
     */
    public SeekAvoidingSeekableInputStream(SeekableInputStream in, long maxSkipSize) {
        this(in, maxSkipSize, false);
    }

    /**
     * Constructs an instance with the given underlying {@code in}, {@code maxSkipSize} and simulated skip flag.
     *
     * @param in           underlying {@code in}, may not be {@code null}
     * @param maxSkipSize  maximum skip size threshold
     * @param simulateSkip if {@code true} simulate skipping by reading ahead; if {@code false} use {@link #skip(long)}
     */
    public SeekAvoidingSeekableInputStream(SeekableInputStream in, long maxSkipSize, boolean simulateSkip) {
        super(in);

        // Zero is accepted; then only a request for the current position avoids the underlying
        // seek.
        if (maxSkipSize < 0) {
            throw new IllegalArgumentException("maxSkipSize must be positive");
        }

        this.maxSkipSize = maxSkipSize;
        this.simulateSkip = simulateSkip;
    }

    @Override
    public void position(long pos) throws IOException {
        if (pos < 0) {
            throw new IOException("position must be non-negative; was: " + pos);
        }

        // A negative delta is a backward move and always goes to the underlying seek; a delta of
        // zero reaches seekAhead, which does nothing.
        long delta = pos - position();
        // With the default threshold of 65536, moving from position 1000 to 5000 skips 4000 bytes,
        // while moving to 70000 (delta 69000) seeks.
        if ((delta >= 0) && (delta <= maxSkipSize)) {
            seekAhead(delta);
        } else {
            super.position(pos);
        }
    }

    /**
     * Seek ahead for the given number of {@code bytes}.
     *
     * @param bytes number of bytes to seek ahead, must not be negative
     * @throws IOException if an I/O error occurs
     */
    private void seekAhead(long bytes) throws IOException {
        if (bytes < 0) {
            throw new IllegalArgumentException("bytes must be positive");
        }

        // A local copy, so falling back to simulated skipping after a skip that made no progress
        // lasts only for this call and the field keeps its configured value.
        boolean simulateSkip = this.simulateSkip;

        while (bytes > 0) {
            if (simulateSkip) {
                if (skipBuffer == null) {
                    skipBuffer = new byte[SKIP_BUFFER_SIZE];
                }

                // The cast cannot overflow because the count is capped at the 4096-byte buffer
                // length.
                long skipped = read(skipBuffer, 0, (int) Math.min(skipBuffer.length, bytes));
                if (skipped == -1) {
                    // End of stream came before the target, so the remaining distance is set with
                    // a real position change and the requested position is still reached.
                    super.position(position() + bytes);
                    bytes = 0;
                } else {
                    bytes -= skipped;
                }
            } else {
                long skipped = skip(bytes);
                bytes -= skipped;

                if (skipped <= 0) {
                    // didn't skip any bytes, so can't rely on skip, switch to simulate skipping
                    simulateSkip = true;
                }
            }
        }
    }
}
