/*
 * A SuspendedException that records where a suspended iterator will resume: a segment id and a
 * position within band segment data. QueryFuserImpl reads both values to order iterators, once
 * when an iterator is added and again after each later suspension while fused. Both values are
 * fixed at construction.
 */
package com.melritix.epic.impl.common;

import com.melritix.epic.impl.util.SuspendedException;

@SuppressWarnings("serial")
public class QueryFuserIteratorSuspendedException extends SuspendedException {

    /**
     * The primary sort key for fusing. nextBandSegmentDataPosition only breaks ties between equal
     * segment ids.
     */
    private final long nextSegmentId;
    private final long nextBandSegmentDataPosition;

    // =================================================================================================================
    // Constructors
    // =================================================================================================================

    public QueryFuserIteratorSuspendedException(long nextSegmentId, long nextBandSegmentDataPosition) {
        this.nextSegmentId = nextSegmentId;
        this.nextBandSegmentDataPosition = nextBandSegmentDataPosition;
    }

    // =================================================================================================================
    // Accessors
    // =================================================================================================================

    public long getNextSegmentId() {
        return nextSegmentId;
    }

    public long getNextBandSegmentDataPosition() {
        return nextBandSegmentDataPosition;
    }

}
