/*
 * Narrows a band unit index to a half-open range of segment ids. The band identity passes straight
 * through, and segment listings from the wrapped index are kept only when their segment id falls
 * inside the range.
 */
package com.melritix.epic.impl.v4;

import com.melritix.commons.collection.FilteredIterable;
import com.melritix.epic.TimeFilter;

class SubBandUnitIndex<N, B, M> implements BandUnitIndex<N, B, M> {

    private final BandUnitIndex<N, B, M> bandUnitIndex;
    private final long startSegmentId;
    private final long endSegmentId;

    /**
     * Constructor.
     *
     * @param bandUnitIndex    the band unit index
     * @param startSegmentId   the start segment id
     * @param endSegmentId     the end segment id
     */
    public SubBandUnitIndex(BandUnitIndex<N, B, M> bandUnitIndex, long startSegmentId, long endSegmentId) {
        if (bandUnitIndex == null) {
            throw new IllegalArgumentException("bandUnitIndex is null");
        }
        // Equal start and end ids are accepted and give an empty range, so every segment is
        // filtered out.
        if (startSegmentId > endSegmentId) {
            throw new IllegalArgumentException(String.format("startSegmentId > endSegmentId: %s > %s", startSegmentId, endSegmentId));
        }

        this.bandUnitIndex = bandUnitIndex;
        this.startSegmentId = startSegmentId;
        this.endSegmentId = endSegmentId;
    }

    @Override
    public BandIdentity<N, B> getBandIdentity() {
        return this.bandUnitIndex.getBandIdentity();
    }

    @Override
    public Iterable<BandSegmentIndex<N, B, M>> getBandSegmentIndexes(long startMillis, long endMillis, boolean reverse, TimeFilter timeFilter) {
        // Time bounds, direction and time filter go to the wrapped index unchanged; the predicate
        // then keeps start <= id < end, so with start 5 and end 8 segments 5, 6 and 7 pass and 8
        // does not.
        return new FilteredIterable<>(this.bandUnitIndex.getBandSegmentIndexes(startMillis, endMillis, reverse, timeFilter), bsi -> {
            long segmentId = bsi.getSegmentId();
            return segmentId >= startSegmentId && segmentId < endSegmentId;
        });
    }

}
