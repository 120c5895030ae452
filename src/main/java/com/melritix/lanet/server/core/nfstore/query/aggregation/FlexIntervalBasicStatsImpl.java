/*
 * Single-threaded implementation of the interval statistics contract using plain long fields,
 * which start at zero when built with the no-argument constructor. Callers that share an instance
 * across threads must synchronize externally, and copy yields a separate instance holding the same
 * three values.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation;

import com.melritix.commons.util.ValidationUtils;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
public class FlexIntervalBasicStatsImpl implements FlexIntervalBasicStats {

    private long intervalStartTime;
    private long intervalEndTime;
    private long entryCount;

    public FlexIntervalBasicStatsImpl() {
    }

    /**
     * Copies the three primitive values, so the new instance shares no state with the source.
     */
    public FlexIntervalBasicStatsImpl(FlexIntervalBasicStatsImpl flexIntervalBasicStats) {
        ValidationUtils.checkNull(flexIntervalBasicStats);
        intervalStartTime = flexIntervalBasicStats.getIntervalStartTime();
        intervalEndTime = flexIntervalBasicStats.getIntervalEndTime();
        entryCount = flexIntervalBasicStats.getEntryCount();
    }

    @Override
    public long getIntervalStartTime() {
        return intervalStartTime;
    }

    @Override
    public void setIntervalStartTime(long intervalStartTime) {
        this.intervalStartTime = intervalStartTime;
    }

    @Override
    public long getIntervalEndTime() {
        return intervalEndTime;
    }

    @Override
    public void setIntervalEndTime(long intervalEndTime) {
        this.intervalEndTime = intervalEndTime;
    }

    @Override
    public long getEntryCount() {
        return entryCount;
    }

    @Override
    public void addEntryCount(long entryCount) {
        // Accumulates rather than replaces: a count of 10 becomes 15 after addEntryCount(5), and
        // the sum wraps on long overflow.
        this.entryCount += entryCount;
    }

    @Override
    public FlexIntervalBasicStats copy() {
        return new FlexIntervalBasicStatsImpl(this);
    }
}
