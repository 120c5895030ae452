package com.melritix.commons.io;

import com.melritix.commons.text.MetricSystemFormat;
import com.melritix.commons.text.StringUtils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Wrapper for a stream that gathers statistics on writing. The statistic measures the write time, and the interval between
 * successive writes, in ns. Gathers the data in histogram buckets with exponential bucket sizes in the base-2 logarithm.
 * <p>
 * Input validation is the responsibility of the wrapped output stream. The underlying output stream is initially assumed to
 * be in a valid state and does not need initialization.
 */
public final class DebugWriteIntervalOutputStream extends FilterOutputStream {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The name of this output stream, or {@code null} if no name is specified.
     */
    private final String name;

    /**
     * Number of writes per write-time histogram bucket.
     */
    private final int[] writeTimeCounts = new int[64];

    /**
     * Number of intervals between successive writes per histogram bucket.
     */
    private final int[] interWriteIntervalCounts = new int[64];

    /**
     * The clock time of the end of the last write, in ns.
     */
    private long lastWriteEndNanos;

    /**
     * {@code true} iff this stream is closed.
     */
    private boolean closed;

    /**
     * Wraps an output stream.
     * Initially assume that the stream is in a valid state and does not need initialization.
     *
     * @param out The wrapped output stream.
     */
    public DebugWriteIntervalOutputStream(OutputStream out) {
        this(out, null);
    }

    /**
     * Wraps an output stream.
     * Initially assume that the stream is in a valid state and does not need initialization.
     * Metrics will be reported using log messages. 
     * If a stream name is specified, that name will appear in the corresponding log messages.
     * @param out The wrapped output stream.
     * @param name The stream name, or {@code null} if no name is specified.
     */
    public DebugWriteIntervalOutputStream(OutputStream out, String name) {
        super(out);
        // The first inter-write interval is measured from construction.
        this.lastWriteEndNanos = System.nanoTime();
        this.name = name;
    }

    @Override
    public void write(int b) throws IOException {
        long writeStartNanos = System.nanoTime();
        out.write(b);
        // If the write throws, nothing is recorded and the previous end time is kept.
        recordStats(writeStartNanos);
    }

    @Override
    public void write(byte[] b) throws IOException {
        long writeStartNanos = System.nanoTime();
        out.write(b);
        recordStats(writeStartNanos);
    }

    @Override
    public void write(byte[] b, int offset, int length) throws IOException {
        long writeStartNanos = System.nanoTime();
        // This calls out directly instead of going through super.write, which would write and time
        // one byte at a time.
        out.write(b, offset, length);
        recordStats(writeStartNanos);
    }

    /**
     * Update the statistics with a recorded write.
     *
     * @param writeStartNanos The time just before the write was started, in ns.
     */
    private void recordStats(long writeStartNanos) {
        long now = System.nanoTime();

        // Record the metric for how long the write time was.
        long writeTime = now - writeStartNanos;
        // Negative differences are dropped, so the bucket index is never computed from them.
        if (writeTime >= 0) {
            int index = 0;
            // For t >= 2 the index is floor(log2 t), and 0 and 1 both land in bucket 0. For
            // example, 1000 ns goes to bucket 9. A long reaches at most bucket 62, which fits 64
            // buckets.
            while (writeTime > 1) {
                writeTime >>= 1;   // pow2 buckets
                ++index;
            }
            ++writeTimeCounts[index];
        }

        // Record the metric for how long the previous interval was, ie since the last write.
        long interWriteInterval = writeStartNanos - lastWriteEndNanos;
        if (interWriteInterval >= 0) {
            int index = 0;
            while (interWriteInterval > 1) {
                interWriteInterval >>= 1;   // pow2 buckets
                ++index;
            }
            ++interWriteIntervalCounts[index];
        }

        // now was read before the bucketing, so this bookkeeping time counts toward the next
        // interval.
        lastWriteEndNanos = now;
    }

    /**
     * Log the histograms of write times and of intervals between successive writes.
     */
    public void logStats() {
        // The counts are never reset, so each call logs totals since construction.
        logHistogram("histogram of write times", name, writeTimeCounts);
        logHistogram("histogram of time intervals between successive writes", name, interWriteIntervalCounts);
    }

    /**
     * Attempt to log the supplied histogram.
     * @param histogramName The description of the histogram.
     * @param streamName The name of the stream, or {@code null} if no name is specified.
     * @param histoCounts The histogram counts array.
     */
    private static void logHistogram(String histogramName, String streamName, int[] histoCounts) {
        if (histogramName == null) {
            throw new IllegalArgumentException("histogramName is null");
        }
        if (histoCounts == null) {
            throw new IllegalArgumentException("histoCounts is null");
        }

        // Find the lowest and highest non-empty buckets and the largest count.
        int lowest = 0;
        int highest = 0;
        int max = 0;
        for (int i = 0; i < histoCounts.length; ++i) {
            int count = histoCounts[i];
            if (count > 0) {
                // max stays 0 until the first non-empty bucket, so lowest is set only once.
                if (max == 0) {
                    lowest = i;
                }
                highest = i;
                max = Math.max(max, count);
            }
        }

        String label = (streamName != null) ? String.format("%s for stream \"%s\"", histogramName, streamName) : histogramName;
        LOGGER.info(label);

        if (max > 0) {
            // A crude histogram in a text log with a fixed upper limit
            int upperLimit = 80;

            // Bars are scaled so the largest count spans at most 80 characters. Counts up to 80
            // are drawn one character each. With max 400, the factor is 0.2, so a count of 50
            // draws 10 characters.
            int upperborder = Math.min(max, upperLimit);
            double factor = (double) upperborder / max;
            MetricSystemFormat format = new MetricSystemFormat("s", false);
            format.setMaximumFractionDigits(0);
            // Bucket i is labelled with 2^i ns, formatted with unit "s" after a 1e-9 scale factor.
            format.setScaleFactor(1e-09);
            for (int i = lowest; i <= highest; ++i) {
                String intervalBound = format.format(Math.pow(2.0, i));
                int count = histoCounts[i];
                int barSize = (int) (count * factor);
                // Padding every bar to the same width keeps the log lines aligned.
                String bar = StringUtils.repeat("#", barSize)
                        + StringUtils.repeat(" ", upperborder - barSize);
                LOGGER.info(String.format("<= %7s: %,8d %s", intervalBound, count, bar));
            }
        }
        else {
            LOGGER.info("empty histogram!");
        }
    }

    /**
     * Close the stream and log the histograms.
     * The underlying {@code out} stream is closed.
     * The histograms are logged only on the first {@link #close} invocation.
     * @exception IOException if an I/O error occurs.
     * @see #logStats() 
     */
    @Override
    public void close() throws IOException {
        // The wrapped stream is closed first. If that throws, the histograms are not logged.
        super.close();

        // Later close() calls still reach the wrapped stream, but the histograms are logged only
        // once.
        if (!closed) {
            closed = true;
            logStats();
        }
    }

}
