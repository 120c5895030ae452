package com.melritix.epic.impl.v4;

import com.melritix.commons.collection.tuple.LongRange;
import com.melritix.epic.EpicQueryTracer;

import java.util.List;

/**
 * Unit operations.
 *
 * @param <N>    the type of the epic's node ID type
 * @param <B>    the epic's band ID type
 * @param <V>    the epic's sample value type
 * @param <M>    the epic's sample metadata type
 */
interface Unit<N, B, V, M> {

    /**
     * Gets the initial start time of the unit.
     *
     * @return a time in epoch milliseconds
     */
    long getStartTimeMillis();

    /**
     * Gets the final end time of the unit.
     *
     * @return a time in epoch milliseconds
     */
    long getEndTimeMillis();

    /**
     * Gets the initial and final range of the unit.
     *
     * @return a (start time (epoch millis), end time (epoch millis)) range
     */
    default LongRange getRange() {
        // All three range methods pass the same false/true flag pair, so unit, node and band
        // ranges share one bound convention and can be compared directly.
        return new LongRange(this.getStartTimeMillis(), this.getEndTimeMillis(), false, true);
    }

    /**
     * Gets the start time of a node in the unit.
     *
     * @param nodeIdentity     the node identity
     * @param recurseNodes     if true, return a value that represents the earliest start time of all child nodes
     * @return a time in epoch milliseconds, or null if unavailable
     */
    Long getStartTimeMillis(NodeIdentity<N> nodeIdentity, boolean recurseNodes);

    /**
     * Gets the end time of a node in the unit.
     *
     * @param nodeIdentity     the node identity
     * @param recurseNodes     if true, return a value that represents the latest end time of all child nodes
     * @return a time in epoch milliseconds, or null if unavailable
     */
    Long getEndTimeMillis(NodeIdentity<N> nodeIdentity, boolean recurseNodes);

    /**
     * Gets the initial and final range of a node's sample data in the unit.
     *
     * @param nodeIdentity     the node identity
     * @param recurseNodes     if true, return a range that represents the earliest start time and latest end time of all child nodes
     * @return a (start time (epoch millis), end time (epoch millis)) range
     */
    default LongRange getRange(NodeIdentity<N> nodeIdentity, boolean recurseNodes) {
        // Start and end come from two separate lookups with the same recurseNodes flag. With
        // recursion, the range runs from the earliest child start to the latest child end, and
        // these need not belong to the same child.
        return new LongRange(this.getStartTimeMillis(nodeIdentity, recurseNodes), this.getEndTimeMillis(nodeIdentity, recurseNodes), false, true);
    }

    /**
     * Gets the start time of a band in the unit.
     *
     * @param bandIdentity    the full band identity
     * @return a time in epoch milliseconds, or null if unavailable
     */
    Long getStartTimeMillis(BandIdentity<N, B> bandIdentity);

    /**
     * Gets the end time of a band in the unit.
     *
     * @param bandIdentity    the full band identity
     * @return a time in epoch milliseconds, or null if unavailable
     */
    Long getEndTimeMillis(BandIdentity<N, B> bandIdentity);

    /**
     * Gets the initial and final range of a band's sample data in the unit.
     *
     * @param bandIdentity    the full band identity
     * @return a (start time (epoch millis), end time (epoch millis)) range
     */
    default LongRange getRange(BandIdentity<N, B> bandIdentity) {
        // Built the same way as the node range. Each bound follows its getter's contract and may
        // be null when unavailable.
        return new LongRange(this.getStartTimeMillis(bandIdentity), this.getEndTimeMillis(bandIdentity), false, true);
    }

    /**
     * Gets the node identities immediately under the parent node in the unit.
     *
     * @param parentNodeIdentity    the parent node identity
     * @return a list of node identities
     */
    List<NodeIdentity<N>> getNodeIdentities(NodeIdentity<N> parentNodeIdentity);

    /**
     * Gets the band identities immediately under the parent node in the unit.
     *
     * @param parentNodeIdentity    the parent node identity
     * @return a list of band identities
     */
    List<BandIdentity<N, B>> getBandIdentities(NodeIdentity<N> parentNodeIdentity);

    /**
     * Gets a band unit for a band in the unit.
     *
     * @param bandIdentity    the full band identity
     * @return a band unit, or null if there are no segments in the db corresponding to the band identity
     */
    BandUnit<N, B, V, M> getBandUnit(BandIdentity<N, B> bandIdentity, EpicQueryTracer queryTracer);

    /**
     * Gets a sub-unit spanning a range of segment ids within the unit.
     *
     * @param startSegmentId    the start segment id
     * @param endSegmentId      the end segment id
     * @return a sub-unit spanning the range of segment ids within the unit
     */
    Unit<N, B, V, M> subUnitBySegmentIdRange(long startSegmentId, long endSegmentId);

}
