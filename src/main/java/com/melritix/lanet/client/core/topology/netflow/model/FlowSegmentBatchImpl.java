/*
 * Serializable, mutable holder for a list of flow segments. Both factories create a batch with its
 * own ArrayList. The list form copies the given elements, so later changes to the caller's list
 * are not seen. getSegments returns the internal list itself, so adding or removing through it
 * changes the batch.
 */
package com.melritix.lanet.client.core.topology.netflow.model;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.topology.netflow.FlowSegment;
import com.melritix.lanet.commons.core.topology.netflow.FlowSegmentBatch;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FlowSegmentBatchImpl implements FlowSegmentBatch, Serializable {

    private final List<FlowSegment> flowSegments = new ArrayList<FlowSegment>();


    private FlowSegmentBatchImpl() {
    }


    private FlowSegmentBatchImpl(final List<FlowSegment> flowSegments) {
        ValidationUtils.checkNull(flowSegments);
        this.flowSegments.addAll(flowSegments);
    }


    public static FlowSegmentBatchImpl newInstance() {
        return new FlowSegmentBatchImpl();
    }


    public static FlowSegmentBatchImpl newInstance(final List<FlowSegment> flowSegments) {
        return new FlowSegmentBatchImpl(flowSegments);
    }


    @Override
    public List<FlowSegment> getSegments() {
        return flowSegments;
    }

}
