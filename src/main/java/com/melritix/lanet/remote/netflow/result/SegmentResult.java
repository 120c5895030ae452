/*
 * Pairs an InterfaceInfoMap with a FlowSegmentBatch as one command result. Both go through
 * ValidationUtils.checkNull before being stored, and the getters return the stored references
 * unchanged.
 */
package com.melritix.lanet.remote.netflow.result;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.topology.netflow.FlowSegmentBatch;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;

public class SegmentResult implements CommandResult
{
    /**
     * Final and set only in the constructor, like the batch below; neither object is copied.
     */
    private final InterfaceInfoMap interfaceInfoMap;
    private final FlowSegmentBatch flowSegmentBatch;

    public SegmentResult(InterfaceInfoMap interfaceInfoMap, FlowSegmentBatch flowSegmentBatch)
    {
        ValidationUtils.checkNull(interfaceInfoMap);
        ValidationUtils.checkNull(flowSegmentBatch);

        this.interfaceInfoMap = interfaceInfoMap;
        this.flowSegmentBatch = flowSegmentBatch;
    }

    public FlowSegmentBatch getFlowSegmentBatch()
    {
        return flowSegmentBatch;
    }

    public InterfaceInfoMap getInterfaceInfoMap()
    {
        return interfaceInfoMap;
    }
}
