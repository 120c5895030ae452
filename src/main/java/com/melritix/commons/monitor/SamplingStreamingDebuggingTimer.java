package com.melritix.commons.monitor;

import com.melritix.commons.math.StreamingStatistics;
import com.melritix.commons.util.ValidationUtils;

import net.jcip.annotations.NotThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A timer class that records statistics over time: a streaming exponential moving average and exponential moving
 * standard deviation of segment durations. The calculations assume a fixed number of samples and are not weighted on
 * time. The statistics are gathered by sampling the startSegment and endSegment times at a specified interval (every
 * sampleRate segments). As such the total elapsed time is not tracked.
 *
 * All output is reported via info logging. The interval between two statistics log statements is at least
 * logStatsDurationNanos, checked whenever a sampled segment ends. It is up to the caller to set up reasonable
 * intervals.
 *
 * Once built cannot be reused. Create a new instance of this on a per segment (i.e. name in prefix should match that of
 * the segment) basis.
 */
@NotThreadSafe
public class SamplingStreamingDebuggingTimer {

    private static final Logger LOGGER  = LogManager.getLogger();

    /**
     * Counts endSegment calls, sampled or not. This is the CountTotal in the log.
     */
    private long count = 0;
    /**
     * The count at which the next startSegment is sampled. It starts at 0, so the first segment is
     * always sampled.
     */
    private long countGoal = 0;
    private final long sampleRate;
    private boolean inSample = false;
    private long startTime = 0;
    private final long logStatsDurationNanos;
    /**
     * Set at construction, so the first log comes no earlier than logStatsDurationNanos after
     * building.
     */
    private long lastStatsLog = System.nanoTime();
    private final StreamingStatistics streamingStatistics;
    private final String prefixString;

    /**
     * Only the Builder calls this. Only the builder checks that windowSizeForStatistics is greater
     * than 1.
     */
    private SamplingStreamingDebuggingTimer(final int sampleRate, final long logStatsDurationNanos,
        final int windowSizeForStatistics, final String prefixString){
        ValidationUtils.checkNull(prefixString);
        if (sampleRate <= 0) {
            throw new IllegalArgumentException("Cannot sample at a rate less than 1");
        }
        if (logStatsDurationNanos <= 0) {
            throw new IllegalArgumentException("logStatsDurationNanos must be positive");
        }
        this.sampleRate = sampleRate;
        this.logStatsDurationNanos = logStatsDurationNanos;
        this.streamingStatistics = new StreamingStatistics(windowSizeForStatistics);
        this.prefixString = prefixString;
    }

    /**
     * Start a segment that will be sampled for statistics tracking. If such sample is taken this method will record the
     * current time (as given by System.nanoTime()).
     */
    public void startSegment(){
        // The test is equality, not >=. So startSegment must be called at every count: once count
        // passes countGoal without a start, no later segment is sampled. With sampleRate 110, the
        // segments started at count 0, 110 and 220 are sampled.
        if(count == countGoal) {
            inSample = true;
            // The goal advances here, not in endSegment. So a second startSegment before
            // endSegment is not sampled and does not reset startTime.
            countGoal += sampleRate;
            startTime = System.nanoTime();
        }
    }

    /**
     * Ends a segment. If the segment is sampled this method adds the time elapsed since the last startSegment() call
     * (as given by System.nanoTime()) to the statistics, and if logStatsDurationNanos has elapsed since the last
     * statistics log, it logs the prefix, the total count, the exponential moving average and the exponential moving
     * standard deviation at info level.
     */
    public void endSegment(){
        if(inSample) {
            final long now = System.nanoTime();
            // Cleared before recording, so an endSegment without a new sampled start adds nothing.
            inSample = false;
            final long timeTaken = now - startTime;
            streamingStatistics.add(timeTaken);
            // This is checked only when a sampled segment ends. With sparse sampling, logs can
            // come well after the interval.
            if(((now - lastStatsLog) >= logStatsDurationNanos) ) {
                lastStatsLog = now;
                logInfo();
            }
        }
        // count advances on every call, including unsampled ones and calls with no matching start.
        count++;
    }

    /**
     * Reads count and the statistics without synchronization. Call it from the thread that drives
     * the segments.
     */
    public void logInfo(){
        LOGGER.info("{} - CountTotal: {},AverageNanos: {},StdDevNanos: {}", prefixString, count,
            streamingStatistics.getExpMovingAverage(), streamingStatistics.getExpMovingStandardDeviation());
    }

    /**
     * Returns the streaming statistics object used by this timer
     *
     * @return streaming statistics calculator
     */
    public StreamingStatistics getStreamingStatistics(){
        return streamingStatistics;
    }

    public long getLastStatsLog(){
        return lastStatsLog;
    }

    public static final class Builder{
        private int sampleRate;
        private long logStatsDurationNanos;
        private int windowSizeForStatistics;
        private String prefixString;

        private Builder(){}

        /**
         * Retrieve a new builder with decently chosen default values
         * @param prefixString the prefix of every statistics log statement
         * @param logStatsDurationNanos the minimum interval between two statistics log statements, in nanoseconds
         * @return a new builder
         */
        public static Builder newDefaultBuilder(final String prefixString, final long logStatsDurationNanos){
            ValidationUtils.checkNull(prefixString);
            if (logStatsDurationNanos <= 0) {
                throw new IllegalArgumentException("logStatsDurationNanos must be positive");
            }
            final Builder builder = new Builder();
            // By default one segment in 110 is sampled, with a 100-sample statistics window.
            builder.sampleRate = 110;
            builder.logStatsDurationNanos = logStatsDurationNanos;
            builder.windowSizeForStatistics = 100;
            builder.prefixString = prefixString;
            return builder;
        }

        public Builder withSampleRate(final int sampleRate) {
            if (sampleRate <= 0) {
                throw new IllegalArgumentException("Cannot sample at a rate less than 1");
            }
            this.sampleRate = sampleRate;
            return this;
        }

        public Builder withWindowSizeForStatistics(final int windowSizeForStatistics) {
            if(windowSizeForStatistics <= 1){
                throw new IllegalArgumentException("Window size must be greater than 1");
            }
            this.windowSizeForStatistics = windowSizeForStatistics;
            return this;
        }

        public SamplingStreamingDebuggingTimer build(){
            return new SamplingStreamingDebuggingTimer(
                sampleRate, logStatsDurationNanos, windowSizeForStatistics, prefixString);
        }
    }

}
