/*
 * Each constant pairs a partitioner, which truncates an epoch-millisecond time to the start of a
 * UTC interval, with a formatter whose pattern is only as fine as that interval. getPartition and
 * format simply delegate to that pair, so a time is first reduced to its partition start and then
 * rendered as a name. For example, PARTITION_BY_5_MINUTES maps 10:17:42 UTC to 10:15:00 and
 * formats it as yyyy_MM_dd_10_15. main is a console demo that polls the clock and logs each new
 * partition as it begins.
 */
package com.melritix.lanet.analyticsnode.flowcollector.partition;

import static com.melritix.lanet.analyticsnode.flowcollector.partition.TimePartitionUtils.formatBy;
import static com.melritix.lanet.analyticsnode.flowcollector.partition.TimePartitionUtils.partitionByDuration;
import static com.melritix.lanet.analyticsnode.flowcollector.partition.TimePartitionUtils.partitionByUnit;

import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.util.Log4jUtils;

import java.time.Duration;
import java.time.temporal.ChronoUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implementations for {@link TimePartitioner} and {@link TimePartitionFormatter} combining partitioning/formatting
 * schemes.
 */
public enum TimePartitionScheme implements TimePartitioner, TimePartitionFormatter {

    /** Truncates the time to the second boundary. */
    PARTITION_BY_SECOND(partitionByUnit(ChronoUnit.SECONDS), formatBy("yyyy_MM_dd_HH_mm_ss")),

    /** Truncates the time to the five-second boundary. */
    PARTITION_BY_5_SECONDS(partitionByDuration(Duration.ofSeconds(5)), formatBy("yyyy_MM_dd_HH_mm_ss")),

    /** Truncates the time to the minute boundary. */
    PARTITION_BY_MINUTE(partitionByUnit(ChronoUnit.MINUTES), formatBy("yyyy_MM_dd_HH_mm")),

    /** Truncates the time to the five-minute boundary. */
    PARTITION_BY_5_MINUTES(partitionByDuration(Duration.ofMinutes(5)), formatBy("yyyy_MM_dd_HH_mm")),

    /** Truncates the time to the hour boundary. */
    PARTITION_BY_HOUR(partitionByUnit(ChronoUnit.HOURS), formatBy("yyyy_MM_dd_HH")),

    /** Truncates the time to the day boundary. */
    PARTITION_BY_DAY(partitionByUnit(ChronoUnit.DAYS), formatBy("yyyy_MM_dd"));

    private final TimePartitioner partitioner;
    private final TimePartitionFormatter formatter;

    /**
     * Enum constants are built during class initialization, so a null here would make the whole
     * enum fail to load rather than fail later on first use.
     */
    TimePartitionScheme(TimePartitioner partitioner, TimePartitionFormatter formatter) {
        if (partitioner == null) {
            throw new IllegalArgumentException("partitioner is null");
        }
        if (formatter == null) {
            throw new IllegalArgumentException("formatter is null");
        }
        this.partitioner = partitioner;
        this.formatter = formatter;
    }

    /**
     * The result is the start of the interval holding timeMillis and is never later than it. For
     * PARTITION_BY_5_SECONDS, 12:00:07.300 gives 12:00:05.000.
     */
    @Override
    public long getPartition(long timeMillis) {
        return partitioner.getPartition(timeMillis);
    }

    /**
     * The coarser patterns drop finer fields, so with PARTITION_BY_MINUTE any two times in the
     * same minute format to the same string.
     */
    @Override
    public String format(long partition) {
        return formatter.format(partition);
    }


    private final static Logger LOGGER = LogManager.getLogger();

    public static void main(String... args) {
        Log4jUtils.configureConsoleAppender();

        TimePartitionScheme partitionScheme = PARTITION_BY_SECOND;

        // Starting at 0 makes the first polled partition differ, so it is logged right away.
        long currentPartition = 0;
        while (true) {
            // Polling every 500 ms, half the one-second partition, means each change is noticed
            // within half a second of when it happens.
            ThreadUtils.sleepUninterruptibly(500);
            long partition = partitionScheme.getPartition(System.currentTimeMillis());
            if (currentPartition != partition) {
                currentPartition = partition;
                LOGGER.info("new partition: " + partitionScheme.format(currentPartition));
            }
        }
    }

}
