package com.melritix.lanet.analyticsnode.flowcollector.partition;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalUnit;

/**
 * Utilities for creating time partitions.
 */
public final class TimePartitionUtils {

    private TimePartitionUtils() {
        // private constructor
    }

    /**
     * Creates a partitioner that truncates times to the provided {@link TemporalUnit}.
     *
     * @param unit unit to use for truncation
     * @return new partitioner truncating to unit
     */
    public static TimePartitioner partitionByUnit(TemporalUnit unit) {
        if (unit == null) {
            throw new IllegalArgumentException("unit is null");
        }
        // Truncation runs in UTC, so day boundaries are UTC midnights whatever the host zone. For
        // example, DAYS maps 104,400,000 to 86,400,000.
        return timeMillis -> ZonedDateTime.ofInstant(Instant.ofEpochMilli(timeMillis), ZoneOffset.UTC)
                .truncatedTo(unit)
                .toInstant()
                .toEpochMilli();
    }

    /**
     * 86,400,000 fits in int arithmetic, so the product cannot overflow before widening.
     */
    private static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000;

    /**
     * Creates a partitioner that truncates times to the provided {@link Duration}, such that a day is evenly divided by
     * the duration.  For example, a duration of 7 hours is illegal, since a day is not evenly divisible by 7 hours.
     *
     * @param duration duration to use for truncation
     * @return new partitioner truncating to duration
     */
    public static TimePartitioner partitionByDuration(Duration duration) {
        if (duration == null) {
            throw new IllegalArgumentException("duration is null");
        }
        // A sub-millisecond duration gives 0 here, and the modulo below then throws
        // ArithmeticException.
        long durationMillis = duration.toMillis();
        // Even division keeps every slot inside one day, so each UTC day restarts at slot 0. For
        // example, 5 minutes gives 288 slots.
        if (MILLIS_PER_DAY % durationMillis != 0) {
            throw new IllegalArgumentException("duration must evenly divide a day");
        }
        return timeMillis -> {
            ZonedDateTime dateTime = ZonedDateTime.ofInstant(Instant.ofEpochMilli(timeMillis), ZoneOffset.UTC);

            long milliOfDay = dateTime.get(ChronoField.MILLI_OF_DAY);
            // Integer division floors to the slot start. For example, milliOfDay 47,000 with 5,000
            // ms gives 45,000.
            long partitionOfDay = (milliOfDay / durationMillis) * durationMillis;
            return dateTime.truncatedTo(ChronoUnit.DAYS)
                    .toInstant()
                    .toEpochMilli() + partitionOfDay;
        };
    }

    /**
     * Creates a formatter using the provided {@code dateTimePattern}, which should be an argument suitable for {@link
     * DateTimeFormatter#ofPattern(String)}.
     *
     * @param dateTimePattern valid pattern for {@link DateTimeFormatter#ofPattern(String)}
     * @return new formatter using the pattern
     */
    public static TimePartitionFormatter formatBy(String dateTimePattern) {
        if (dateTimePattern == null) {
            throw new IllegalArgumentException("dateTimePattern is null");
        }
        return formatBy(DateTimeFormatter.ofPattern(dateTimePattern));
    }

    /**
     * Creates a formatter using the provided {@link DateTimeFormatter}.
     *
     * @param formatter formatter to use
     * @return new formatter using the provided formatter
     */
    public static TimePartitionFormatter formatBy(DateTimeFormatter formatter) {
        if (formatter == null) {
            throw new IllegalArgumentException("formatter is null");
        }
        // Formats in UTC to match the partitioners, so a name shows the same boundary that was
        // computed.
        return timeMillis -> ZonedDateTime.ofInstant(Instant.ofEpochMilli(timeMillis), ZoneOffset.UTC).format(formatter);
    }

}
