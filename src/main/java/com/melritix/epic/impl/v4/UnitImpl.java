/*
 * Exposes a unit index as a Unit whose band units and band segments read sample data. The inner
 * BandUnitImpl and BandSegmentImpl are non-static, so each segment reaches the enclosing instance
 * name, data manager and unit index. A band unit maps each segment index it lists into a segment,
 * and a segment's query hands that index's offsets, segment id and handler id to
 * EpicStoreFileOps.readSamples. subUnitBySegmentIdRange builds a new UnitImpl over a SubUnitIndex
 * that shares the same data manager and directory.
 */
package com.melritix.epic.impl.v4;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ResourceIterator;
import com.melritix.epic.BandSegment;
import com.melritix.epic.EpicQueryTracer;
import com.melritix.epic.Sample;
import com.melritix.epic.TimeFilter;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.epic.impl.datahandler.DataManager;

import java.io.File;
import java.util.List;

final class UnitImpl<N, B, V, M> implements Unit<N, B, V, M> {

    private final String instanceName;
    /**
     * Handed to every sample read made by the segments of this unit.
     */
    private final DataManager<N, B, V, M> dataManager;
    /**
     * Source of all times, identity lists and band indexes, and of the data file, compression type
     * and unit options used when reading samples; replacing it with a SubUnitIndex is how
     * sub-units are made.
     */
    private final UnitIndex<N, B, M> unitIndex;
    private final File dataDir;

    /**
     * Constructor.
     *
     * @param instanceName    db instance name
     * @param dataManager     the data manager (used by samples iterator)
     * @param unitIndex       the unit index
     * @param dataDir         the db's data directory
     */
    public UnitImpl(String instanceName, DataManager<N, B, V, M> dataManager, UnitIndex<N, B, M> unitIndex, File dataDir) {
        if (instanceName == null) {
            throw new IllegalArgumentException("instanceName is null");
        }
        if (dataManager == null) {
            throw new IllegalArgumentException("dataManager is null");
        }
        if (unitIndex == null) {
            throw new IllegalArgumentException("unitIndex is null");
        }
        if (dataDir == null) {
            throw new IllegalArgumentException("dataDir is null");
        }

        this.instanceName = instanceName;
        this.dataManager = dataManager;
        this.unitIndex = unitIndex;
        this.dataDir = dataDir;
    }

    @Override
    public long getStartTimeMillis() {
        return this.unitIndex.getStartTimeMillis();
    }

    @Override
    public long getEndTimeMillis() {
        return this.unitIndex.getEndTimeMillis();
    }

    @Override
    public Long getStartTimeMillis(NodeIdentity<N> nodeIdentity, boolean recurseNodes) {
        return this.unitIndex.getStartTimeMillis(nodeIdentity, recurseNodes);
    }

    @Override
    public Long getEndTimeMillis(NodeIdentity<N> nodeIdentity, boolean recurseNodes) {
        return this.unitIndex.getEndTimeMillis(nodeIdentity, recurseNodes);
    }

    @Override
    public Long getStartTimeMillis(BandIdentity<N, B> bandIdentity) {
        return this.unitIndex.getStartTimeMillis(bandIdentity);
    }

    @Override
    public Long getEndTimeMillis(BandIdentity<N, B> bandIdentity) {
        return this.unitIndex.getEndTimeMillis(bandIdentity);
    }

    @Override
    public BandUnit<N, B, V, M> getBandUnit(BandIdentity<N, B> bandIdentity, EpicQueryTracer queryTracer) {
        // Unlike the other lookups, a null band identity is rejected here before it reaches the
        // index.
        if (bandIdentity == null) {
            throw new IllegalArgumentException("bandIdentity is null");
        }

        BandUnitIndex<N, B, M> bandUnitIndex = this.unitIndex.getBandUnitIndex(bandIdentity, queryTracer);
        // A null band unit index means the band has no segments in this unit, and null is returned
        // instead of an empty band unit.
        return bandUnitIndex != null ? new BandUnitImpl(bandUnitIndex) : null;
    }

    @Override
    public List<NodeIdentity<N>> getNodeIdentities(NodeIdentity<N> parentNodeIdentity) {
        return this.unitIndex.getNodeIdentities(parentNodeIdentity);
    }

    @Override
    public List<BandIdentity<N, B>> getBandIdentities(NodeIdentity<N> parentNodeIdentity) {
        return this.unitIndex.getBandIdentities(parentNodeIdentity);
    }

    @Override
    public Unit<N, B, V, M> subUnitBySegmentIdRange(long startSegmentId, long endSegmentId) {
        // Ranges nest: calling this with 0 and 10, then on the result with 5 and 20, wraps the
        // index twice, so only segment ids 5 to 9 survive both filters. Time bounds reported by
        // the sub-unit stay those of the full unit.
        return new UnitImpl<>(this.instanceName, this.dataManager, new SubUnitIndex<>(this.unitIndex, startSegmentId, endSegmentId), this.dataDir);
    }

    /**
     * Band view that turns each segment index listed by its band unit index into a readable
     * segment; being an inner class lets it construct BandSegmentImpl bound to the same UnitImpl.
     */
    private class BandUnitImpl implements BandUnit<N, B, V, M> {

        private final BandUnitIndex<N, B, M> bandUnitIndex;

        public BandUnitImpl(BandUnitIndex<N, B, M> bandUnitIndex) {
            if (bandUnitIndex == null) {
                throw new IllegalArgumentException("bandUnitIndex is null");
            }
            this.bandUnitIndex = bandUnitIndex;
        }

        @Override
        public BandIdentity<N, B> getBandIdentity() {
            return this.bandUnitIndex.getBandIdentity();
        }

        @Override
        public Iterable<BandSegment<N, B, V, M>> getBandSegments(long startMillis, long endMillis, boolean reverse, TimeFilter timeFilter) {
            // Arguments pass straight to the band unit index, so range, direction and time
            // filtering happen there; each listed index becomes a new BandSegmentImpl.
            return CollectionUtils.convert(this.bandUnitIndex.getBandSegmentIndexes(startMillis, endMillis, reverse, timeFilter), bandSegmentIndex -> new BandSegmentImpl(bandSegmentIndex));
        }

    }

    /**
     * One band segment; its identity, times, count and metadata come from the segment index, while
     * reads also use the unit-wide data file, compression type and recovered flag.
     */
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
            return this.bsi.getBandIdentity().getBandPath();
        }

        @Override
        public long getStartTime() {
            return this.bsi.getStartMillis();
        }

        @Override
        public long getEndTime() {
            return this.bsi.getEndMillis();
        }

        @Override
        public int getSampleCount() {
            return this.bsi.getSampleCount();
        }

        @Override
        public M getMetadata() {
            return this.bsi.getMetadata();
        }

        @Override
        public ResourceIterator<Sample<N, B, V>> querySamples(EpicQueryTracer queryStats) {
            // Reads the whole segment: the time bounds span all long values, no time filter is
            // given and the order is forward. The data handler id is taken per segment from the
            // segment index, while the compression type is the unit's.
            return EpicStoreFileOps.readSamples(
                    UnitImpl.this.instanceName,
                    this.getBandPath(),
                    this.bsi.getSegmentId(),
                    UnitImpl.this.unitIndex.getDataFile(),
                    this.bsi.getStartOffset(),
                    this.bsi.getEndOffset(),
                    this.bsi.getDataHandlerId(),
                    UnitImpl.this.unitIndex.getCompressionTypeId(),
                    Long.MIN_VALUE,
                    Long.MAX_VALUE,
                    UnitImpl.this.dataManager,
                    UnitImpl.this.unitIndex.getUnitOptions().isRecovered(),
                    false,
                    null,
                    queryStats
            );
        }

        @Override
        public ResourceIterator<Sample<N, B, V>> querySamples(long startTime, long endTime, TimeFilter timeFilter, EpicQueryTracer queryStats) {
            // Same read, limited to the given time bounds and filter and always in forward order.
            return EpicStoreFileOps.readSamples(
                    UnitImpl.this.instanceName,
                    this.getBandPath(),
                    this.bsi.getSegmentId(),
                    UnitImpl.this.unitIndex.getDataFile(),
                    this.bsi.getStartOffset(),
                    this.bsi.getEndOffset(),
                    this.bsi.getDataHandlerId(),
                    UnitImpl.this.unitIndex.getCompressionTypeId(),
                    startTime,
                    endTime,
                    UnitImpl.this.dataManager,
                    UnitImpl.this.unitIndex.getUnitOptions().isRecovered(),
                    false,
                    timeFilter,
                    queryStats
            );
        }

        @Override
        @Deprecated
        public ResourceIterator<Sample<N, B, V>> querySamples(long startTime, long endTime, boolean reverse, TimeFilter timeFilter, EpicQueryTracer queryStats) {
            // The only variant that passes the caller's reverse flag through; the other two fix it
            // to false.
            return EpicStoreFileOps.readSamples(
                    UnitImpl.this.instanceName,
                    this.getBandPath(),
                    this.bsi.getSegmentId(),
                    UnitImpl.this.unitIndex.getDataFile(),
                    this.bsi.getStartOffset(),
                    this.bsi.getEndOffset(),
                    this.bsi.getDataHandlerId(),
                    UnitImpl.this.unitIndex.getCompressionTypeId(),
                    startTime,
                    endTime,
                    UnitImpl.this.dataManager,
                    UnitImpl.this.unitIndex.getUnitOptions().isRecovered(),
                    reverse,
                    timeFilter,
                    queryStats
            );
        }

        @Override
        public int getApproximateSampleCount(long startMillis, long endMillis) {
            // Worked out by the segment index alone; unlike querySamples, this method does not
            // call into EpicStoreFileOps.
            return this.bsi.getApproximateSampleCount(startMillis, endMillis);
        }

    }

}
