/*
 * Presents a unit index as a Unit whose band units and band segments can read samples. The inner
 * BandUnitImpl and BandSegmentImpl are non-static, so each segment reads through the enclosing
 * unit's data manager and unit index. The data file, compression type and recovered flag come from
 * the unit index, while the offsets, segment id and data handler id come from the segment's own
 * index entry. Narrowing to a segment range only swaps the index for a SubUnitIndex, so the same
 * chain works unchanged on sub units.
 */
package com.melritix.epic.impl.v3;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.collection.tuple.LongRange;
import com.melritix.epic.BandSegment;
import com.melritix.epic.EpicQueryTracer;
import com.melritix.epic.Sample;
import com.melritix.epic.TimeFilter;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.epic.impl.datahandler.DataManager;

import java.io.File;
import java.util.List;

final class UnitImpl<N, B, V, M> implements Unit<N, B, V, M> {
    private final DataManager<N, B, V, M> dataManager;
    private final UnitIndex<N, B, M> unitIndex;
    /**
     * Kept only to be handed on to sub units; no other method here reads it.
     */
    private final File dataDir;

    /**
     * @param dataManager  data manager
     * @param unitIndex    index object
     * @param dataDir      data directory
     */
    public UnitImpl(DataManager<N, B, V, M> dataManager, UnitIndex<N, B, M> unitIndex, File dataDir) {
        if (dataManager == null) {
            throw new IllegalArgumentException("dataManager is null");
        }
        if (unitIndex == null) {
            throw new IllegalArgumentException("unitIndex is null");
        }
        if (dataDir == null) {
            throw new IllegalArgumentException("dataDir is null");
        }
        this.dataManager = dataManager;
        this.unitIndex = unitIndex;
        this.dataDir = dataDir;
    }

    @Override
    public long getStartTimeMillis() {
        return unitIndex.getStartTimeMillis();
    }

    @Override
    public long getEndTimeMillis() {
        return unitIndex.getEndTimeMillis();
    }

    @Override
    public LongRange getRange() {
        // Built from the index's times, so a sub unit reports its parent's full range, because
        // SubUnitIndex passes times through unchanged.
        return new LongRange(getStartTimeMillis(), getEndTimeMillis(), false, true);
    }

    @Override
    public BandUnit<N, B, V, M> getBandUnit(BandIdentity<B> bandIdentity, EpicQueryTracer queryTracer) {
        if (bandIdentity == null) {
            throw new IllegalArgumentException("bandIdentity is null");
        }
        BandUnitIndex<N, B, M> bandUnitIndex = unitIndex.getBandUnitIndex(bandIdentity, queryTracer);
        // Returns null, not an empty band unit, when the index has no entry for the band, as the
        // Unit contract requires.
        return bandUnitIndex != null ? new BandUnitImpl(bandUnitIndex) : null;
    }

    @Override
    public List<BandIdentity<B>> getBandIdentities() {
        return unitIndex.getBandIdentities();
    }

    @Override
    public Unit<N, B, V, M> subUnitBySegmentIdRange(long startSegmentId, long endSegmentId) {
        // The original unit is untouched. The new unit shares the data manager and directory and
        // differs only in its wrapped index, so band lookups on it are limited to the given
        // segment ids.
        return new UnitImpl<>(dataManager, new SubUnitIndex<>(unitIndex, startSegmentId, endSegmentId), dataDir);
    }

    private class BandUnitImpl implements BandUnit<N, B, V, M> {
        private final BandUnitIndex<N, B, M> bandUnitIndex;

        public BandUnitImpl(BandUnitIndex<N, B, M> bandUnitIndex) {
            if (bandUnitIndex == null) {
                throw new IllegalArgumentException("bandUnitIndex is null");
            }
            this.bandUnitIndex = bandUnitIndex;
        }

        @Override
        public BandIdentity<B> getBandIdentity() {
            return bandUnitIndex.getBandIdentity();
        }

        @Override
        public Iterable<BandSegment<N, B, V, M>> getBandSegments(long startMillis, long endMillis, boolean reverse, TimeFilter timeFilter) {
            // Each segment index that the band index yields for the time window, direction and
            // filter is wrapped as a BandSegmentImpl, which can later read its samples.
            return CollectionUtils.convert(bandUnitIndex.getBandSegmentIndexes(startMillis, endMillis, reverse, timeFilter),
                    bsi -> new BandSegmentImpl(bsi));
        }
    }

    private class BandSegmentImpl implements BandSegment<N, B, V, M> {
        private final BandSegmentIndex<N, B, M> bsi;

        public BandSegmentImpl(BandSegmentIndex<N, B, M> bsi) {
            if (bsi == null) {
                throw new IllegalArgumentException("bsi is null");
            }
            this.bsi = bsi;
        }

        @Override
        public BandPath<N, B> getBandPath() {
            // The band path is taken from the segment index's band identity, and it is also passed
            // to every sample read below.
            return bsi.getBandIdentity().getBandPath();
        }

        @Override
        public long getStartTime() {
            return bsi.getStartMillis();
        }

        @Override
        public long getEndTime() {
            return bsi.getEndMillis();
        }

        @Override
        public int getSampleCount() {
            return bsi.getSampleCount();
        }

        @Override
        public M getMetadata() {
            return bsi.getMetadata();
        }

        @Override
        public ResourceIterator<Sample<N, B, V>> querySamples(EpicQueryTracer queryTracer) {
            // Reads the whole segment: the time bounds span every long value, the order is forward
            // and no time filter is applied. The bytes between the segment's start and end offsets
            // in the unit's data file are decoded with the segment's handler and the unit's
            // compression type.
            return EpicStoreFileOps.readSamples(getBandPath(), bsi.getSegmentId(), unitIndex.getDataFile(), bsi.getStartOffset(), bsi.getEndOffset(), bsi.getDataHandlerId(), unitIndex.getCompressionTypeId(), Long.MIN_VALUE, Long.MAX_VALUE, dataManager, unitIndex.getUnitOptions().isRecovered(), false, null, queryTracer);
        }

        @Override
        public ResourceIterator<Sample<N, B, V>> querySamples(long startTime, long endTime, TimeFilter timeFilter, EpicQueryTracer queryTracer) {
            // The same read, limited to the given time bounds and filter, always in forward order.
            return EpicStoreFileOps.readSamples(getBandPath(), bsi.getSegmentId(), unitIndex.getDataFile(), bsi.getStartOffset(), bsi.getEndOffset(), bsi.getDataHandlerId(), unitIndex.getCompressionTypeId(), startTime, endTime, dataManager, unitIndex.getUnitOptions().isRecovered(), false, timeFilter, queryTracer);
        }

        @Deprecated
        @Override
        public ResourceIterator<Sample<N, B, V>> querySamples(long startTime, long endTime, boolean reverse, TimeFilter timeFilter, EpicQueryTracer queryTracer) {
            // The only variant that passes the caller's reverse flag through to the reader.
            return EpicStoreFileOps.readSamples(getBandPath(), bsi.getSegmentId(), unitIndex.getDataFile(), bsi.getStartOffset(), bsi.getEndOffset(), bsi.getDataHandlerId(), unitIndex.getCompressionTypeId(), startTime, endTime, dataManager, unitIndex.getUnitOptions().isRecovered(), reverse, timeFilter, queryTracer);
        }

        @Override
        public int getApproximateSampleCount(long startMillis, long endMillis) {
            return bsi.getApproximateSampleCount(startMillis, endMillis);
        }
    }
}
