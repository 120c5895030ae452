/*
 * Builds byte buffers of several implementations, each filled with one repeated byte value, and
 * times indexed reads or writes on them through time. Each timing task sweeps every valid offset
 * of the buffer INNER_ITERS times and returns the number of operations it made, which time divides
 * into the elapsed nanoseconds to log throughput and per-operation cost. Read tasks store their
 * running sum in the shared static field result once the loop ends. main sets up console logging,
 * then passes one array-expandable buffer to test, which currently times getLong only.
 */
package com.melritix.commons.io.buffer.util;

import com.melritix.commons.io.buffer.ArrayExpandableByteBuffer;
import com.melritix.commons.io.buffer.BlockExpandableByteBuffer;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.ByteBufferUtils;
import com.melritix.commons.io.buffer.CursorByteBuffer;
import com.melritix.commons.io.buffer.FixedByteBuffer;
import com.melritix.commons.io.buffer.ImmutableByteBufferBuilder;
import com.melritix.commons.io.buffer.PublishingArrayExpandableByteBuffer;
import com.melritix.commons.io.buffer.PublishingBlockExpandableByteBuffer;
import com.melritix.commons.util.Log4jUtils;
import com.melritix.commons.util.ValidationUtils;

import java.util.Random;
import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ByteBufferPerf
{
    /* -------------------- fields -------------------- */

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Each read task assigns its final sum here, so the value computed inside the timed loop is
     * kept after the task returns; write tasks leave it untouched.
     */
    @SuppressWarnings("unused")
    private static Object result;

    /* -------------------- public methods -------------------- */

    public static void main(String ... args) throws Exception
    {
        // Logging is configured before any task runs so that the progress and result lines logged
        // by time reach the console.
        Log4jUtils.configureConsoleAppender();

        // A 10000-byte buffer of zeros gives the getLong task 10000 - 7 = 9993 offsets per pass,
        // so 9993 × 100,000 = 999,300,000 operations in one run.
        test(arrayExpandable(10000, (byte) 0),      "arrayExpandable");
    }

    /**
     * Number of full passes over the buffer per task; every task's returned operation count is
     * this value times the number of offsets it visits.
     */
    private static final long INNER_ITERS = 100 * 1000L;

    /**
     * Applies the chosen timing methods to one prepared buffer; the name is used as the prefix of
     * each task name in the log.
     */
    private static void test(ByteBuffer buffer, String name) throws Exception
    {
        timeGetLong(buffer, name);
    }

    /**
     * Returns the writing buffer itself, so reads are timed against the publishing buffer rather
     * than against a snapshot of it.
     */
    private static ByteBuffer publishingArray(int length, byte fillValue)
    {
        CursorByteBuffer buf = new PublishingArrayExpandableByteBuffer(length);
        for (int i = 0; i < length; i++) {
            buf.putByte(fillValue);
        }
        return buf;
    }

    /**
     * publish is called only after all length bytes are written, and the snapshot is fetched after
     * publish, so the returned object is the published snapshot, not the writer.
     */
    private static ByteBuffer publishedArray(int length, byte fillValue)
    {
        PublishingArrayExpandableByteBuffer buf = new PublishingArrayExpandableByteBuffer(length);
        for (int i = 0; i < length; i++) {
            buf.putByte(fillValue);
        }
        buf.publish();
        return buf.getPublishedSnapshot();
    }

    /**
     * Block size is fixed at 4096 whatever length is, so for lengths above 4096 the buffer holds
     * more than one block as it grows byte by byte through the cursor puts.
     */
    private static ByteBuffer publishingBlock(int length, byte fillValue)
    {
        final int blockSize = 4096;

        CursorByteBuffer buf = new PublishingBlockExpandableByteBuffer(blockSize);
        for (int i = 0; i < length; i++) {
            buf.putByte(fillValue);
        }
        return buf;
    }

    private static ByteBuffer publishedBlock(int length, byte fillValue)
    {
        final int blockSize = 4096;

        PublishingBlockExpandableByteBuffer buf = new PublishingBlockExpandableByteBuffer(blockSize);
        for (int i = 0; i < length; i++) {
            buf.putByte(fillValue);
        }
        buf.publish();
        return buf.getPublishedSnapshot();
    }

    /**
     * Initial capacity equals length, so the fill loop writes exactly as many bytes as were
     * reserved.
     */
    private static ByteBuffer arrayExpandable(int length, byte fillValue)
    {
        CursorByteBuffer buf = new ArrayExpandableByteBuffer(length);
        for (int i = 0; i < length; i++) {
            buf.putByte(fillValue);
        }
        return buf;
    }

    private static ByteBuffer blockExpandable(int length, byte fillValue)
    {
        final int blockSize = 4096;

        CursorByteBuffer buf = new BlockExpandableByteBuffer(blockSize);
        for (int i = 0; i < length; i++) {
            buf.putByte(fillValue);
        }
        return buf;
    }

    /**
     * The fixed buffer is created with capacity length, and the loop writes exactly that many
     * bytes through its cursor.
     */
    private static ByteBuffer fixed(int length, byte fillValue)
    {
        CursorByteBuffer buf = new FixedByteBuffer(length);
        for (int i = 0; i < length; i++) {
            buf.putByte(fillValue);
        }
        return buf;
    }

    /**
     * Bytes go into the builder first, and freeze produces the buffer that is returned for timing.
     */
    private static ByteBuffer immutableBuilder(int length, byte fillValue)
    {
        ImmutableByteBufferBuilder builder = new ImmutableByteBufferBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.putByte(fillValue);
        }
        return builder.freeze();
    }

    /**
     * Fills a plain array by hand and converts it, so this variant never uses a cursor buffer for
     * the fill.
     */
    private static ByteBuffer toImmutable(int length, byte fillValue)
    {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            data[i] = fillValue;
        }
        return ByteBufferUtils.toImmutableByteBuffer(data);
    }

    /**
     * Fisher-Yates shuffle: for i from count down to 2, slot i - 1 is swapped with a random slot
     * in [0, i). For length 3, slot 2 swaps with one of 0..2, then slot 1 with 0 or 1; arrays of
     * length 0 or 1 are left unchanged.
     */
    private static void shuffle(Random random, int[] array)
    {
        final int count = array.length;
        for (int i = count; i > 1; i--) {
            swap(array, i - 1, random.nextInt(i));
        }
    }

    private static void swap(int[] array, int i, int j)
    {
        final int temp = array[i];
        array[i] = array[j];
        array[j] = temp;
    }

    /**
     * Builds the identity order 0..length-1 and shuffles it in place; random is checked for null
     * before use, and a negative length fails at array creation.
     */
    private static int[] getShuffledIndexes(Random random, final int length)
    {
        ValidationUtils.checkNull(random);

        final int[] indexes = new int[length];
        for (int i = 0; i < length; i++) {
            indexes[i] = i;
        }

        shuffle(random, indexes);

        return indexes;
    }

    /* -------------------- getByte -------------------- */
    private static void timeGetByte(ByteBuffer buffer, String bufferName) throws Exception
    {
        // Length is read once outside the task here, while the other tasks read it inside call, so
        // here the buffer length is fixed before timing starts.
        final int length = buffer.length();
        time(String.format("%s.getByte", bufferName), "op", new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                int sum = 0;
                for (long i = 0L; i < INNER_ITERS; i++) {
                    for (int j = 0; j < length; j++) {
                        sum += buffer.getByte(j);
                    }
                }
                result = sum;
                return INNER_ITERS * length;   // unit = op
            }
        });
    }

    private static void timeGetInt(ByteBuffer buffer, String bufferName) throws Exception
    {
        time(String.format("%s.getInt", bufferName), "op", new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                // Subtracting 3 keeps the 4-byte read at the last offset j = length - 4 inside the
                // buffer; for length 10 that is offsets 0..6, and Math.max yields 0 offsets for
                // buffers shorter than 4 bytes.
                final int length = Math.max(0, buffer.length() - 3);
                int sum = 0;
                for (long i = 0L; i < INNER_ITERS; i++) {
                    for (int j = 0; j < length; j++) {
                        sum += buffer.getInt(j);
                    }
                }
                result = sum;
                return INNER_ITERS * length;   // unit = op
            }
        });
    }

    private static void timeGetLong(ByteBuffer buffer, String bufferName) throws Exception
    {
        time(String.format("%s.getLong", bufferName), "op", new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                // An 8-byte read needs 7 bytes after its start, so the last offset is length - 8;
                // buffers shorter than 8 bytes give 0 offsets and the task reports 0 operations.
                final int length = Math.max(0, buffer.length() - 7);
                long sum = 0;
                for (long i = 0L; i < INNER_ITERS; i++) {
                    for (int j = 0; j < length; j++) {
                        sum += buffer.getLong(j);
                    }
                }
                result = sum;
                return INNER_ITERS * length;   // unit = op
            }
        });
    }

    /* -------------------- getFloat -------------------- */
    private static void timeGetFloat(ByteBuffer buffer, String bufferName) throws Exception
    {
        time(String.format("%s.getFloat", bufferName), "op", new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                final int length = Math.max(0, buffer.length() - 3);
                // The float sum adds a value read at every 4-byte-capable offset, the same offsets
                // as the getInt task.
                float sum = 0.0f;
                for (long i = 0L; i < INNER_ITERS; i++) {
                    for (int j = 0; j < length; j++) {
                        sum += buffer.getFloat(j);
                    }
                }
                result = sum;
                return INNER_ITERS * length;   // unit = op
            }
        });
    }

    private static void timeGetDouble(ByteBuffer buffer, String bufferName) throws Exception
    {
        time(String.format("%s.getDouble", bufferName), "op", new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                final int length = Math.max(0, buffer.length() - 7);
                double sum = 0.0;
                for (long i = 0L; i < INNER_ITERS; i++) {
                    for (int j = 0; j < length; j++) {
                        sum += buffer.getDouble(j);
                    }
                }
                result = sum;
                return INNER_ITERS * length;   // unit = op
            }
        });
    }

    private static void timeGetVlqInt(ByteBuffer buffer, String bufferName) throws Exception
    {
        time(String.format("%s.getVlqInt", bufferName), "op", new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                // Every byte offset is used as a start position, and the one-element lengthOut
                // array is allocated once and passed to each getVlqInt call.
                final int length = buffer.length();
                int sum = 0;
                int[] lengthOut =  new int[1];
                for (long i = 0L; i < INNER_ITERS; i++) {
                    for (int j = 0; j < length; j++) {
                        sum += buffer.getVlqInt(j, lengthOut);
                    }
                }
                result = sum;
                return INNER_ITERS * length;   // unit = op
            }
        });
    }

    /* -------------------- putByte -------------------- */
    private static void timePutByte(ByteBuffer buffer, String bufferName) throws Exception
    {
        time(String.format("%s.putByte", bufferName), "op", new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                // Writes go to absolute offset j on each pass, so each task rewrites the same
                // positions INNER_ITERS times without moving past the buffer's current length.
                final int length = buffer.length();
                for (long i = 0L; i < INNER_ITERS; i++) {
                    for (int j = 0; j < length; j++) {
                        buffer.putByte(j, (byte) 0);
                    }
                }
                return INNER_ITERS * length;   // unit = op
            }
        });
    }

    private static void timePutShort(ByteBuffer buffer, String bufferName) throws Exception
    {
        time(String.format("%s.putShort", bufferName), "op", new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                // A 2-byte write needs one byte after its start, so offsets run from 0 to length -
                // 2.
                final int length = Math.max(0, buffer.length() - 1);
                for (long i = 0L; i < INNER_ITERS; i++) {
                    for (int j = 0; j < length; j++) {
                        buffer.putShort(j, (short) 0);
                    }
                }
                return INNER_ITERS * length;   // unit = op
            }
        });
    }

    private static void timePutInt(ByteBuffer buffer, String bufferName) throws Exception
    {
        time(String.format("%s.putInt", bufferName), "op", new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                final int length = Math.max(0, buffer.length() - 3);
                for (long i = 0L; i < INNER_ITERS; i++) {
                    for (int j = 0; j < length; j++) {
                        buffer.putInt(j, 0);
                    }
                }
                return INNER_ITERS * length;   // unit = op
            }
        });
    }

    private static void timePutLong(ByteBuffer buffer, String bufferName) throws Exception
    {
        time(String.format("%s.putLong", bufferName), "op", new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                final int length = Math.max(0, buffer.length() - 7);
                for (long i = 0L; i < INNER_ITERS; i++) {
                    for (int j = 0; j < length; j++) {
                        buffer.putLong(j, 0L);
                    }
                }
                return INNER_ITERS * length;   // unit = op
            }
        });
    }

    /* -------------------- putFloat -------------------- */
    private static void timePutFloat(ByteBuffer buffer, String bufferName) throws Exception
    {
        time(String.format("%s.putFloat", bufferName), "op", new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                final int length = Math.max(0, buffer.length() - 3);
                for (long i = 0L; i < INNER_ITERS; i++) {
                    for (int j = 0; j < length; j++) {
                        buffer.putFloat(j, 0.0f);
                    }
                }
                return INNER_ITERS * length;   // unit = op
            }
        });
    }

    private static void timePutDouble(ByteBuffer buffer, String bufferName) throws Exception
    {
        time(String.format("%s.putDouble", bufferName), "op", new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                final int length = Math.max(0, buffer.length() - 7);
                for (long i = 0L; i < INNER_ITERS; i++) {
                    for (int j = 0; j < length; j++) {
                        buffer.putDouble(j, 0.0);
                    }
                }
                return INNER_ITERS * length;   // unit = op
            }
        });
    }

    private static void timePutVlqInt(ByteBuffer buffer, String bufferName) throws Exception
    {
        time(String.format("%s.putVlqInt", bufferName), "op", new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                // Like the getVlqInt task, every byte offset is a start position and one lengthOut
                // array is reused for all calls.
                final int length = buffer.length();
                int[] lengthOut =  new int[1];
                for (long i = 0L; i < INNER_ITERS; i++) {
                    for (int j = 0; j < length; j++) {
                        buffer.putVlqInt(j, 0, lengthOut);
                    }
                }
                return INNER_ITERS * length;   // unit = op
            }
        });
    }

    /**
     * name and task must not be null, while unit is not checked and is only printed in the log.
     */
    public static void time(String name, String unit, Callable<Long> task) throws Exception
    {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        } else if (task == null) {
            throw new IllegalArgumentException("task is null");
        }

        LOGGER.info(String.format("performing task \"%s\"...", name));

        // Only task.call lies between the two nanoTime readings, so the logging before and after
        // is excluded from the measured time.
        final long startNanos = System.nanoTime();
        final long units = task.call();
        final long endNanos = System.nanoTime();
        final long elapsedNanos = endNanos - startNanos;

        final double elapsedSeconds = elapsedNanos / (1.0E9);
        // elapsedNanos is converted to double before dividing so the per-operation time keeps its
        // fraction; a task reporting 0 units gives Infinity here rather than an exception.
        final double unitNanos = (double) elapsedNanos / units;

        LOGGER.info(String.format("completed task \"%s\".", name));
        // For 999,300,000 operations in 2.0 s, this logs a throughput of 499,650,000 op/s and
        // about 2.001 ns per operation, with the rate truncated to a long.
        LOGGER.info(String.format("running time: %.3fs; %,d %s; %,d %s/s; %s time: %,.3fs ns",
                elapsedSeconds, units, unit, (long) (units / elapsedSeconds), unit, unit, unitNanos));
    }
}
