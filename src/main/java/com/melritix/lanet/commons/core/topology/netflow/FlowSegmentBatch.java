package com.melritix.lanet.commons.core.topology.netflow;

import java.util.List;

/**
 * A batch of flow segments.
 */
public interface FlowSegmentBatch {
    /**
     * @return the set of FlowSegments contained in this batch
     */
    public List<FlowSegment> getSegments();
}
