/*
 * Presents a unit index limited to a half-open range of segment ids. Every method passes through
 * to the wrapped index except getBandUnitIndex, whose result is wrapped in SubBandUnitIndex so
 * that only segments with ids in the range are listed. Times, node and band identity lists and
 * file settings are therefore those of the whole wrapped index.
 */
package com.melritix.epic.impl.v4;

import com.melritix.epic.EpicQueryTracer;

import java.io.File;
import java.util.List;

class SubUnitIndex<N, B, M> implements UnitIndex<N, B, M> {

    /**
     * The wrapped index; it may itself be a SubUnitIndex, in which case both ranges filter the
     * segments in turn.
     */
    private final UnitIndex<N, B, M> index;
    private final long startSegmentId;
    private final long endSegmentId;

    /**
     * Constructor.
     *
     * @param unitIndex        the existing unit index
     * @param startSegmentId   the minimum valid segment id
     * @param endSegmentId     the maximum (exclusive) valid segment id
     */
    public SubUnitIndex(UnitIndex<N, B, M> unitIndex, long startSegmentId, long endSegmentId) {
        if (unitIndex == null) {
            throw new IllegalArgumentException("unitIndex is null");
        }
        // Start equal to end is allowed and yields a view with no segments.
        if (startSegmentId > endSegmentId) {
            throw new IllegalArgumentException(String.format("startSegmentId > endSegmentId: %s > %s", startSegmentId, endSegmentId));
        }
        this.index = unitIndex;
        this.startSegmentId = startSegmentId;
        this.endSegmentId = endSegmentId;
    }

    @Override
    public File getDataFile() {
        return this.index.getDataFile();
    }

    @Override
    public int getDataHandlerId() {
        return this.index.getDataHandlerId();
    }

    @Override
    public int getCompressionTypeId() {
        return this.index.getCompressionTypeId();
    }

    @Override
    public UnitOptions getUnitOptions() {
        return this.index.getUnitOptions();
    }

    @Override
    public long getStartTimeMillis() {
        return this.index.getStartTimeMillis();
    }

    @Override
    public long getEndTimeMillis() {
        return this.index.getEndTimeMillis();
    }

    /**
     * A node whose segments all lie outside the range still reports the wrapped index's value
     * here, not null.
     */
    @Override
    public Long getStartTimeMillis(NodeIdentity<N> nodeIdentity, boolean recurseNodes) {
        return this.index.getStartTimeMillis(nodeIdentity, recurseNodes);
    }

    @Override
    public Long getEndTimeMillis(NodeIdentity<N> nodeIdentity, boolean recurseNodes) {
        return this.index.getEndTimeMillis(nodeIdentity, recurseNodes);
    }

    @Override
    public Long getStartTimeMillis(BandIdentity<N, B> bandIdentity) {
        return this.index.getStartTimeMillis(bandIdentity);
    }

    @Override
    public Long getEndTimeMillis(BandIdentity<N, B> bandIdentity) {
        return this.index.getEndTimeMillis(bandIdentity);
    }

    @Override
    public BandUnitIndex<N, B, M> getBandUnitIndex(BandIdentity<N, B> bandIdentity, EpicQueryTracer queryTracer) {
        BandUnitIndex<N, B, M> bandUnitIndex = this.index.getBandUnitIndex(bandIdentity, queryTracer);
        // A missing band is passed back as null rather than wrapped, keeping the rule that null
        // means no segments for the band; a band whose segments all fall outside the range still
        // gets a non-null, empty view.
        if (bandUnitIndex == null) {
            return null;
        }
        return new SubBandUnitIndex<>(bandUnitIndex, this.startSegmentId, this.endSegmentId);
    }

    @Override
    public List<NodeIdentity<N>> getNodeIdentities(NodeIdentity<N> parentNodeIdentity) {
        return this.index.getNodeIdentities(parentNodeIdentity);
    }

    @Override
    public List<BandIdentity<N, B>> getBandIdentities(NodeIdentity<N> parentNodeIdentity) {
        return this.index.getBandIdentities(parentNodeIdentity);
    }

}
