/*
 * Times how long BlockExpandableByteBuffer and ArrayExpandableByteBuffer instances take to fill
 * through putByte calls, and logs the elapsed milliseconds for both side by side. For each block
 * size it splits a fixed total of calls between many short-lived buffers or a few long-lived ones,
 * and runs the same split for each buffer type.
 */
package com.melritix.commons.io.buffer;

import com.melritix.commons.text.MetricSystemFormat;
import com.melritix.commons.util.Log4jUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExpandableByteBufferPerf {
    // ------------------------------------------------------------------------
    // Constants

    private static final Logger LOGGER = LogManager.getLogger();

    // ------------------------------------------------------------------------
    // Static methods

    /**
     * Main method.
     *
     * @param args The command line arguments (unused)
     */
    public static void main(final String... args) {
        // Console logging is set up before the run so that each result line is printed.
        Log4jUtils.configureConsoleAppender();

        testExpandableByteBuffers();
    }

    private static void testExpandableByteBuffers() {
        final MetricSystemFormat format = new MetricSystemFormat("b", true);

        final int totalIters = 100000000;
        final int blockSizeFrom = 32;
        final int blockSizeTo = 256 * 1024;

        // Block sizes run 32, 64, … 262144, which is fourteen sizes, each logged in metric form
        // before its rows.
        for (int blockSize = blockSizeFrom; blockSize <= blockSizeTo; blockSize *= 2) {
            LOGGER.info("block size: " + format.format(blockSize));

            // Outer counts run 1, 10, … 100000 with inner = totalIters / outer, so every row makes
            // 100,000,000 putByte calls in all; outer 10 gives 10 buffers of 10,000,000 calls
            // each.
            for (int outer = 1; outer <= totalIters / 1000; outer *= 10) {
                final int inner = totalIters / outer;

                final long blockStartNanos = System.nanoTime();

                for (int i = 0; i < outer; ++i) {
                    final CursorByteBuffer buffer = new BlockExpandableByteBuffer(blockSize);

                    for (int j = 0; j < inner; ++j) {
                        buffer.putByte((i | j));
                    }
                }

                final long blockElapsedNanos = System.nanoTime() - blockStartNanos;

                final long arrayStartNanos = System.nanoTime();

                for (int i = 0; i < outer; ++i) {
                    final CursorByteBuffer buffer = new ArrayExpandableByteBuffer(blockSize);

                    for (int j = 0; j < inner; ++j) {
                        buffer.putByte((i | j));
                    }
                }

                final long arrayElapsedNanos = System.nanoTime() - arrayStartNanos;

                // Nanosecond differences are divided by 1,000,000 to give milliseconds.
                LOGGER.info(String.format("[%s : %s] block: %.1f ms ; array: %.1f ms", outer, inner, (blockElapsedNanos / 1000000.0), (arrayElapsedNanos / 1000000.0)));
            }
        }
    }
}
