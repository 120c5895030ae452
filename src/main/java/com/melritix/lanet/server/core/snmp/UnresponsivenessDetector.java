package com.melritix.lanet.server.core.snmp;

import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.lang.LongRange;
import com.melritix.commons.util.ValidationUtils;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Deque;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.Logger;

/**
 * This class is used to detect periods in which this application has not been responsive.
 * The detection technique uses a scheduled task that periodically monitors the delay between
 * when it was scheduled to run and when it actually ran, and keeps a queue of unresponsive time
 * ranges that have exceeded a certain threshold.
 * The detector also provides a function to see if any of the unresponsive time ranges overlap
 * with a time range fetched in a poll.
 */
@ThreadSafe
public class UnresponsivenessDetector {

    /**
     * Ranges hold System.nanoTime values, so callers must pass polling ranges in the same units.
     * Ranges are appended as they are detected, which keeps them ordered by end time with the
     * oldest at the head.
     */
    private final Deque<LongRange> unresponsiveTimeRanges = new ConcurrentLinkedDeque<>();
    private final long testIntervalMillis;
    private final long testIntervalNanos;
    private final long maxDelayThresholdNanos;
    private final long maxAgeNanos;
    private final Logger logger;

    /**
     * Creates a new unresponsiveness detector
     * @param testIntervalMillis the interval (in milliseconds) between 2 tests
     * @param maxDelayThreshold the maximum delay after which an unresponsive time range is recorded
     * @param maxAge the oldest unresponsive ranges that are kept in memory
     * @param logger the logger to be used by this detector
     */
    public UnresponsivenessDetector(long testIntervalMillis, Duration maxDelayThreshold, Duration maxAge, Logger logger) {
        ValidationUtils.checkNull(maxDelayThreshold);
        ValidationUtils.checkNull(maxAge);
        ValidationUtils.checkNull(logger);

        this.testIntervalMillis = testIntervalMillis;
        this.testIntervalNanos = Duration.ofMillis(testIntervalMillis).toNanos();
        this.maxDelayThresholdNanos = maxDelayThreshold.toNanos();
        this.maxAgeNanos = maxAge.toNanos();
        this.logger = logger;

        // Starts a self-rescheduling chain on the shared executor. Nothing in this class ever
        // cancels it.
        performUnresponsiveTest();
    }

    /**
     * Returns true if the given time range overlaps an unresponsive time range collected by this detector
     * @param pollingTimeRange the time range fetched during a poll
     * @return true if this polling time range and a past unresponsive time range overlap
     */
    public boolean isOverlappingUnresponsiveTimeRange(LongRange pollingTimeRange) {
        ValidationUtils.checkNull(pollingTimeRange);

        if (!unresponsiveTimeRanges.isEmpty()) {
            // unresponsiveTimeRanges are ordered so it's most likely that the last ones will overlap
            Iterator<LongRange> iterator = unresponsiveTimeRanges.descendingIterator();
            while (iterator.hasNext()) {
                LongRange unresponsiveTimeRange = iterator.next();
                // We stop as soon as we find an unresponsiveTimeRange with an end before this pollingTimeRange's start
                if (unresponsiveTimeRange.getEnd() < pollingTimeRange.getStart()) {
                    break;
                }
                if (unresponsiveTimeRange.overlaps(pollingTimeRange)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Schedules a function that will detect unresponsiveness and cache the recorded unresponsive time ranges.
     * Once the test is performed, it will run again, and so on. The test will cache new unresponsive time
     * ranges as well as purge old ranges that have exceeded the maximum age.
     */
    private void performUnresponsiveTest() {
        // The start is taken at scheduling time, so the measured duration includes any queueing
        // delay on the shared executor.
        long startTimeNanos = System.nanoTime();
        ThreadManagement.getSharedScheduledExecutorService().schedule(() -> {
            long endTimeNanos = System.nanoTime();
            long durationNanos = endTimeNanos - startTimeNanos;
            // Rescheduling happens before the check, so the next measurement starts immediately
            // and the chain continues even if the bookkeeping below throws.
            performUnresponsiveTest();

            // Math.abs flags early as well as late runs. With a 1000 ms interval and a 200 ms
            // threshold, a run after 1300 ms gives 300 ms > 200 ms and is recorded. The recorded
            // range spans the whole wait, not only the excess.
            if (Math.abs(durationNanos - testIntervalNanos) > maxDelayThresholdNanos) {
                LongRange timeRange = new LongRange(startTimeNanos, endTimeNanos);
                unresponsiveTimeRanges.add(timeRange);
                if (logger.isDebugEnabled()) {
                    long endTimeMillis = System.currentTimeMillis();
                    // nanoTime has no epoch, so the wall-clock start is derived by subtracting the
                    // elapsed duration from the current time, truncated to milliseconds.
                    long startTimeMillis = endTimeMillis - Duration.ofNanos(durationNanos).toMillis();
                    logger.debug("Unresponsive period detected between {} and {}", ZonedDateTime.ofInstant(Instant.ofEpochMilli(startTimeMillis), ZoneId.systemDefault()).toString(),
                        ZonedDateTime.ofInstant(Instant.ofEpochMilli(endTimeMillis), ZoneId.systemDefault()).toString());
                }
                // Purging only happens when a new range is recorded, so stale ranges stay in the
                // deque until the next detection.
                long oldestSupportedTimeNanos = endTimeNanos - maxAgeNanos;
                while (!unresponsiveTimeRanges.isEmpty() && unresponsiveTimeRanges.peek().getEnd() < oldestSupportedTimeNanos) {
                    // If the head of the queue is too old, remove it
                    unresponsiveTimeRanges.removeFirst();
                }
            }
        }, testIntervalMillis, TimeUnit.MILLISECONDS);
    }
}
