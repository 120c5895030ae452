/*
 * Thread-safe implementation of the interval statistics contract that keeps each value in its own
 * AtomicLong, so single gets, sets and additions from several threads lose no update. The three
 * fields are independent, so a reader may see a start time, end time and count from different
 * moments, and copy builds a fresh instance from three separate reads.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation;

import com.melritix.commons.util.ValidationUtils;

import java.util.concurrent.atomic.AtomicLong;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public class FlexIntervalBasicStatsConcurrentImpl implements FlexIntervalBasicStats {

    private final AtomicLong intervalStartTime;
    private final AtomicLong intervalEndTime;
    private final AtomicLong entryCount;

    public FlexIntervalBasicStatsConcurrentImpl() {
        super();
        intervalStartTime = new AtomicLong();
        intervalEndTime = new AtomicLong();
        entryCount = new AtomicLong();
    }

    /**
     * Reads the source through its getters into new atomics, so later changes to either instance
     * do not affect the other.
     */
    public FlexIntervalBasicStatsConcurrentImpl(FlexIntervalBasicStatsConcurrentImpl flexIntervalBasicStats) {
        ValidationUtils.checkNull(flexIntervalBasicStats);
        intervalStartTime = new AtomicLong(flexIntervalBasicStats.getIntervalStartTime());
        intervalEndTime = new AtomicLong(flexIntervalBasicStats.getIntervalEndTime());
        entryCount = new AtomicLong(flexIntervalBasicStats.getEntryCount());
    }

    @Override
    public long getIntervalStartTime() {
        return intervalStartTime.get();
    }

    @Override
    public void setIntervalStartTime(long intervalStartTime) {
        this.intervalStartTime.set(intervalStartTime);
    }

    @Override
    public long getIntervalEndTime() {
        return intervalEndTime.get();
    }

    @Override
    public void setIntervalEndTime(long intervalEndTime) {
        this.intervalEndTime.set(intervalEndTime);
    }

    @Override
    public long getEntryCount() {
        return entryCount.get();
    }

    @Override
    public void addEntryCount(long entryCount) {
        // Adds atomically, so two threads adding 3 and 4 to a count of 10 leave 17; a negative
        // argument lowers the count.
        this.entryCount.getAndAdd(entryCount);
    }

    @Override
    public FlexIntervalBasicStats copy() {
        return new FlexIntervalBasicStatsConcurrentImpl(this);
    }
}
