/*
 * Restricts an existing unit index to a range of segment ids without copying anything. File,
 * handler, compression, option, time and band list queries are passed straight to the wrapped
 * index. Only band unit index lookups differ: each band found is wrapped in a SubBandUnitIndex
 * bounded by the stored start and end segment ids.
 */
package com.melritix.epic.impl.v3;

import com.melritix.epic.EpicQueryTracer;

import java.io.File;
import java.util.List;

class SubUnitIndex<N, B, M> implements UnitIndex<N, B, M> {
    private final UnitIndex<N, B, M> index;
    private final long startSegmentId;
    private final long endSegmentId;

    /**
     * @param unitIndex       index object
     * @param startSegmentId  start segment id
     * @param endSegmentId    end segment id
     */
    public SubUnitIndex(UnitIndex<N, B, M> unitIndex, long startSegmentId, long endSegmentId) {
        if (unitIndex == null) {
            throw new IllegalArgumentException("unitIndex is null");
        }
        // Equal ids are accepted; a reversed range such as start 5 and end 3 fails at
        // construction.
        if (startSegmentId > endSegmentId) {
            throw new IllegalArgumentException(String.format("startSegmentId > endSegmentId: %s > %s", startSegmentId, endSegmentId));
        }
        index = unitIndex;
        this.startSegmentId = startSegmentId;
        this.endSegmentId = endSegmentId;
    }

    @Override
    public File getDataFile() {
        return index.getDataFile();
    }

    @Override
    public int getDataHandlerId() {
        return index.getDataHandlerId();
    }

    @Override
    public int getCompressionTypeId() {
        return index.getCompressionTypeId();
    }

    @Override
    public UnitOptions getUnitOptions() {
        return index.getUnitOptions();
    }

    @Override
    public long getStartTimeMillis() {
        return index.getStartTimeMillis();
    }

    /**
     * Times are not narrowed to the segment range, so a sub index reports the same time span as
     * the index it wraps.
     */
    @Override
    public long getEndTimeMillis() {
        return index.getEndTimeMillis();
    }

    @Override
    public BandUnitIndex<N, B, M> getBandUnitIndex(BandIdentity<B> bandIdentity, EpicQueryTracer queryTracer) {
        BandUnitIndex<N, B, M> bandUnitIndex = index.getBandUnitIndex(bandIdentity, queryTracer);
        // A band missing from the wrapped index stays null instead of becoming an empty sub view,
        // which keeps the null contract of UnitIndex.
        if (bandUnitIndex == null) {
            return null;
        }
        return new SubBandUnitIndex<>(bandUnitIndex, startSegmentId, endSegmentId);
    }

    @Override
    public List<BandIdentity<B>> getBandIdentities() {
        return index.getBandIdentities();
    }
}
