/*
 * Wraps another band unit index and narrows its segment indexes to a range of segment ids, leaving
 * band identity, time range, ordering and time filtering to the wrapped index.
 */
package com.melritix.epic.impl.v3;

import com.melritix.commons.collection.FilteredIterable;
import com.melritix.epic.TimeFilter;

class SubBandUnitIndex<N, B, M> implements BandUnitIndex<N, B, M> {

    private final BandUnitIndex<N, B, M> bandUnitIndex;
    private final long startSegmentId;
    private final long endSegmentId;

    public SubBandUnitIndex(BandUnitIndex<N, B, M> bandUnitIndex, long startSegmentId, long endSegmentId) {
        if (bandUnitIndex == null) {
            throw new IllegalArgumentException("bandUnitIndex is null");
        }
        // Equal bounds are allowed and give an empty view, since the range excludes its end.
        if (startSegmentId > endSegmentId) {
            throw new IllegalArgumentException(String.format("startSegmentId > endSegmentId: %s > %s", startSegmentId, endSegmentId));
        }

        this.bandUnitIndex = bandUnitIndex;
        this.startSegmentId = startSegmentId;
        this.endSegmentId = endSegmentId;
    }

    @Override
    public BandIdentity<B> getBandIdentity() {
        return bandUnitIndex.getBandIdentity();
    }

    @Override
    public Iterable<BandSegmentIndex<N, B, M>> getBandSegmentIndexes(
            long startMillis,
            long endMillis,
            boolean reverse,
            TimeFilter timeFilter) {

        return new FilteredIterable<>(
                bandUnitIndex.getBandSegmentIndexes(startMillis, endMillis, reverse, timeFilter),
                bsi -> {
                    long segmentId = bsi.getSegmentId();
                    // Half-open range: with start 10 and end 12, segments 10 and 11 pass and
                    // segment 12 is dropped.
                    return segmentId >= startSegmentId && segmentId < endSegmentId;
                });
    }
}
