package com.melritix.lanet.server.rest.qos.comparison;

import com.melritix.lanet.commons.core.qos.comparison.TimeRange;

import java.time.ZoneId;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Represents two time ranges to be compared in a report. Use the
 * {@link #getTimeRangeByIndex(int)} method to retrieve the start and end date of
 * a comparison range that is to be implicitly determined at execution time. For
 * example, if two monthly comparisons held where the the start month was
 * {@code 2016-02} while the end month was {@code 2016-03}, calling index {@code 0}
 * would result in {@code [2016-02-01,2016-02-29]} while calling index {@code 1}
 * would result in {@code [2016-03-01,2016-03-31]}.
 */
@Immutable
public interface ComparisonTimeRanges {

    /**
     * Implementations may return the same instance when the zone changes nothing, as fixed ranges
     * do.
     */
    ComparisonTimeRanges applyZoneId(ZoneId zoneId);

    ComparisonTimeRangeType getType();

    TimeRange getTimeRangeByIndex(int index);

    /**
     * Callers wanting only the final range use this instead of computing the last index.
     */
    TimeRange getLastTimeRange();

    List<TimeRange> getTimeRanges();

}
