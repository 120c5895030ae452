package com.melritix.lanet.server.rest.reports.cachestore;

import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.qos.comparison.TimeRange;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportSubTimeRangesConfig {
    
    // Map of durations to bin sizes 
    private final Map<Duration, Long> binSizeConfig = new HashMap<>();

    /**
     * Default duration-to-bin-count table. Only these exact durations can be broken into
     * sub-ranges unless another map is supplied.
     */
    public static final Map<Duration, Integer> DEFAULT_DURATION_TO_BIN_COUNT_MAP;
    static {
        ImmutableMapBuilder<Duration, Integer> defaultDurationToBinCountMapBuilder = new ImmutableMapBuilder<>();
        defaultDurationToBinCountMapBuilder.put(Duration.ofMinutes(5), 1);
        defaultDurationToBinCountMapBuilder.put(Duration.ofMinutes(15), 3);
        defaultDurationToBinCountMapBuilder.put(Duration.ofHours(1), 12);
        defaultDurationToBinCountMapBuilder.put(Duration.ofHours(6), 24);
        defaultDurationToBinCountMapBuilder.put(Duration.ofDays(1), 24);
        defaultDurationToBinCountMapBuilder.put(Duration.ofDays(7), 21);
        DEFAULT_DURATION_TO_BIN_COUNT_MAP = defaultDurationToBinCountMapBuilder.freeze();
    }

    /**
     * Converts each bin count to a bin size in milliseconds. Example: 7 days = 604,800,000 ms / 21
     * = 28,800,000 ms (8 hours). A count of zero throws ArithmeticException, and a count that does
     * not divide evenly truncates the size.
     */
    public ReportSubTimeRangesConfig(Map<Duration, Integer> binSizeConfig) {
        ValidationUtils.checkNull(binSizeConfig);
        for (Map.Entry<Duration, Integer> config : binSizeConfig.entrySet()) {
            ValidationUtils.checkNull(config.getValue());

            // bin size is the total duration divided by the bin count
            this.binSizeConfig.put(config.getKey(), config.getKey().toMillis() / config.getValue());
        }
    }

    public boolean isTimeRangeSupported(long startTime, long endTime) {
        // Only an exact duration match counts. For example, 61 minutes is not supported even
        // though 1 hour is.
        return binSizeConfig.keySet().contains(Duration.ofMillis(endTime - startTime));
    }

    /**
     * Current default is below 
     * 5 mins is one bin, 
     * 15 mins have 3 bins (5 mins for each bin), 
     * 1 hour has 12 bins(5 mins for each bin), 
     * 6 hours has 24 bins (15 mins for each bin), 
     * 24 hours has 24 bins(one hour for each bin), 
     * 7 days have 21 bins(8 hours for each bin)
     */
    public List<TimeRange> breakIntoSubTimeRanges(long startTime, long endTime) {
        ValidationUtils.checkAllNull(startTime, endTime);
        Pair<Duration, Long> durationToBinSizePair = getDurationBinSizePair(startTime, endTime);
        Long binSize = durationToBinSizePair.getSecond();
        // Recovers the count from the size. It equals the configured count when the duration
        // divides evenly.
        long binCount = durationToBinSizePair.getFirst().toMillis() / binSize;
        long newStartTime = startTime;
        List<TimeRange> timeRanges = new ArrayList<>();
        // Ranges are contiguous and of equal size. The last one ends at startTime + binCount ×
        // binSize, which is endTime only when the division was exact.
        for (int i = 1; i <= binCount; i++) {
            timeRanges.add(new TimeRange(newStartTime, newStartTime + binSize));
            newStartTime += binSize;
        }
        return timeRanges;
    }

    /**
     * Return a pair of Duration and it's corresponding bin size
     */
    public Pair<Duration, Long> getDurationBinSizePair(long startTime, long endTime) {
        ValidationUtils.checkAllNull(startTime, endTime);
        long durationInMill = endTime - startTime;
        Duration duration = Duration.ofMillis(durationInMill);
        Long binSize = binSizeConfig.get(duration);
        // An unsupported duration is rejected here rather than producing an empty list.
        if (binSize == null) {
            throw new IllegalArgumentException("Cannot determine bin size for start time: " + startTime + ", end time: " + endTime);
        }
        return new ImmutablePair<>(duration, binSize);
    }

}
