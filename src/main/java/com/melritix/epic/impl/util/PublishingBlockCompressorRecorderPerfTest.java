/*
 * Standalone timing program that compares the recorder with array storage against block storage
 * for the compressed bytes, using the LZ4 compressor. main alternates the two factories four
 * times, ten iterations each. writeTest builds the same fixed-seed data on every call, writes it
 * repeatedly in 1,024-byte chunks, publishes every 32 writes and once at the end, and logs the
 * byte count and elapsed milliseconds of each iteration.
 */
package com.melritix.epic.impl.util;

import com.melritix.commons.util.Log4jPattern;
import com.melritix.commons.util.Log4jUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.epic.impl.compressor.BlockCompressor;
import com.melritix.epic.impl.compressor.Lz4BlockCompressor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;
import java.util.function.Supplier;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PublishingBlockCompressorRecorderPerfTest {
    private static final Logger LOGGER = LogManager.getLogger();

    public static void main(String... args) {
        // Console logging is set up before any test logs output.
        Log4jUtils.configureConsoleAppender(Level.INFO, Log4jPattern.PLAIN);

        // A single compressor instance is shared by every recorder created in this run.
        BlockCompressor compressor = new Lz4BlockCompressor();

        writeTest("array", () -> PublishingBlockCompressorRecorder.newInstanceWithArrayExpandableStorage(compressor), 10);
        writeTest("block", () -> PublishingBlockCompressorRecorder.newInstanceWithBlockExpandableStorage(compressor), 10);

        writeTest("array", () -> PublishingBlockCompressorRecorder.newInstanceWithArrayExpandableStorage(compressor), 10);
        writeTest("block", () -> PublishingBlockCompressorRecorder.newInstanceWithBlockExpandableStorage(compressor), 10);

        writeTest("array", () -> PublishingBlockCompressorRecorder.newInstanceWithArrayExpandableStorage(compressor), 10);
        writeTest("block", () -> PublishingBlockCompressorRecorder.newInstanceWithBlockExpandableStorage(compressor), 10);

        writeTest("array", () -> PublishingBlockCompressorRecorder.newInstanceWithArrayExpandableStorage(compressor), 10);
        writeTest("block", () -> PublishingBlockCompressorRecorder.newInstanceWithBlockExpandableStorage(compressor), 10);
    }

    private static void writeTest(String name, Supplier<PublishingBlockCompressorRecorder> recorderFactory, int iters) {
        ValidationUtils.checkNull(recorderFactory);

        try {
            int testDataSize = 1_000_000;
            int writeTestDataIters = 200;
            int writeBlockSize = 1024;
            // Number of writes between publish() calls; the counter runs across all passes over
            // the data.
            int publishBlockInterval = 32;

            byte[] testBytes = new byte[testDataSize];
            // The fixed seed gives every writeTest call, and so every variant, the same bytes.
            new Random(12341234L).nextBytes(testBytes);
            for (int i = 0; i < testDataSize; i++) {
                // Keeps the low six bits, so every byte ends up between 0 and 63.
                testBytes[i] &= 0x3f;
            }

            LOGGER.info("testing \"{}\"", name);

            for (int iter = 0; iter < iters; iter++) {
                long startNanos = System.nanoTime();

                // A new recorder is built on every iteration, so the timing includes its
                // construction.
                PublishingBlockCompressorRecorder recorder = recorderFactory.get();
                OutputStream out = recorder.getOutputStream();

                int writeCount = 0;
                for (int writeTestDataIter = 0; writeTestDataIter < writeTestDataIters; writeTestDataIter++) {
                    // Each pass makes 977 writes: 976 of 1,024 bytes and a last one of 576 bytes
                    // (1,000,000 − 976 × 1,024).
                    for (int position = 0; position < testDataSize; position += writeBlockSize) {
                        int writeSize = Math.min(writeBlockSize, testDataSize - position);
                        out.write(testBytes, position, writeSize);

                        writeCount++;
                        // Over 200 passes that is 195,400 writes, which gives 6,106 publishes
                        // inside the loop.
                        if (writeCount % publishBlockInterval == 0) {
                            recorder.publish();
                        }
                    }
                }

                // Covers the 8 writes left after the last multiple of 32 (195,400 mod 32).
                recorder.publish();

                long elapsedNanos = System.nanoTime() - startNanos;

                // length() is the uncompressed count, 200 × 1,000,000 = 200,000,000 bytes for
                // every iteration.
                LOGGER.info(String.format("wrote %,d bytes in %,.1f ms", recorder.length(), elapsedNanos / 1_000_000d));
            }
        } catch (IOException ioe) {
            // Turns the checked IOException into an unchecked one, so main needs no throws clause.
            throw new RuntimeException("", ioe);
        }
    }
}
