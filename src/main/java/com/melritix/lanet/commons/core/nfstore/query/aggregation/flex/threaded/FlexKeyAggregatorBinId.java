/*
 * Immutable tag for one batch of a keyed aggregation bin. It carries the bin index, the batch
 * number, a start and end time, and whether this is the last batch. There is no equals or
 * hashCode, so two tags with the same values are still distinct objects.
 */
package com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.threaded;

import net.jcip.annotations.Immutable;

@Immutable
public class FlexKeyAggregatorBinId {

    private final int bin;
    private final long startTime;
    private final long endTime;
    private final boolean lastBatch;
    private final int batchNum;

    /**
     * The argument order is bin, batchNum, startTime, endTime, lastBatch, which is not the field
     * order. Values are stored as given, with no range or start-before-end check.
     */
    public FlexKeyAggregatorBinId(final int bin, final int batchNum, final long startTime, final long endTime, final boolean lastBatch) {
        this.bin = bin;
        this.startTime = startTime;
        this.endTime = endTime;
        this.lastBatch = lastBatch;
        this.batchNum = batchNum;
    }

    public int getBin() {
        return this.bin;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public long getEndTime() {
        return this.endTime;
    }

    public boolean isLastBatch() {
        return this.lastBatch;
    }

    public int getBatchNum() {
        return this.batchNum;
    }
}
