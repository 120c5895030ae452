package com.melritix.epic.impl.v3;

import com.melritix.commons.collection.tuple.LongRange;
import com.melritix.epic.EpicQueryTracer;

import java.util.List;

/**
 * A time-bounded set of band units. The implementation reads them from one unit index.
 */
interface Unit<N, B, V, M> {
    long getStartTimeMillis();

    long getEndTimeMillis();

    /**
     * UnitImpl builds this from getStartTimeMillis and getEndTimeMillis.
     */
    LongRange getRange();

    @SuppressWarnings("UnusedDeclaration")
    List<BandIdentity<B>> getBandIdentities();

    /**
     * Get the band unit with a given identity.
     *
     * <p>If the band unit does not exist in this unit, this method returns null and not any of the empty band unit.
     *
     * @param bandIdentity  band identity
     * @param queryTracer   query tracer
     * @return band unit; or null if the band unit with the given identity does not exist in this unit
     */
    BandUnit<N, B, V, M> getBandUnit(BandIdentity<B> bandIdentity, EpicQueryTracer queryTracer);

    /**
     * Create unit by extracting sub part of this unit.
     *
     * <p>This unit itself is not changed.
     *
     * @param startSegmentId start segment id
     * @param endSegmentId end segment id
     * @return new sub unit, which might contain no band units
     */
    Unit<N, B, V, M> subUnitBySegmentIdRange(long startSegmentId, long endSegmentId);
}
