package com.melritix.epic.impl.v4;

import com.melritix.epic.EpicQueryTracer;

import java.io.File;
import java.util.List;

/**
 * The parsed index of one unit's data file. File-level values (data file, compression type,
 * options) apply to every segment of the unit. Node and band time getters return null when
 * unavailable, and getBandUnitIndex returns null when the band has no segments. UnitImpl reads
 * each segment's data handler id from its band segment index rather than from getDataHandlerId.
 * SubUnitIndex wraps implementations and narrows only getBandUnitIndex.
 */
interface UnitIndex<N, B, M> {

    /**
     * Gets the associated data file.
     *
     * @return the data file
     */
    File getDataFile();

    /**
     * Gets the id of the data handler used for encoding samples in the associated data file.
     *
     * @return the data handler id
     */
    int getDataHandlerId();

    /**
     * Gets the id of the compression type used for the unit's data.
     *
     * @return the compression type id
     */
    int getCompressionTypeId();

    /**
     * Gets the options associated with the unit.
     *
     * @return the unit options
     */
    UnitOptions getUnitOptions();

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
     * Gets the start time of a node in the unit in epoch millis.
     *
     * @param nodeIdentity     the node identity
     * @param recurseNodes     if true, gets the earliest start time of all child nodes
     * @return a time in epoch milliseconds, or null if unavailable
     */
    Long getStartTimeMillis(NodeIdentity<N> nodeIdentity, boolean recurseNodes);

    /**
     * Gets the end time of a node's sample data in the unit in epoch millis.
     *
     * @param nodeIdentity     the node identity
     * @param recurseNodes     if true, gets the latest end time of all child nodes
     * @return a time in epoch milliseconds, or null if unavailable
     */
    Long getEndTimeMillis(NodeIdentity<N> nodeIdentity, boolean recurseNodes);

    /**
     * Gets the start time of a band in the unit in epoch millis.
     *
     * @param bandIdentity    the full band identity
     * @return a time in epoch milliseconds, or null if unavailable
     */
    Long getStartTimeMillis(BandIdentity<N, B> bandIdentity);

    /**
     * Gets the end time sample data of a band in the unit in epoch millis.
     *
     * @param bandIdentity    the full band identity
     * @return a time in epoch milliseconds, or null if unavailable
     */
    Long getEndTimeMillis(BandIdentity<N, B> bandIdentity);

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
     * Gets a band unit index for parsing information related to a band in the unit.
     *
     * @param bandIdentity    the full band identity
     * @return a band unit index, or null if there are no segments in the db corresponding to the band identity
     */
    BandUnitIndex<N, B, M> getBandUnitIndex(BandIdentity<N, B> bandIdentity, EpicQueryTracer queryTracer);

}
