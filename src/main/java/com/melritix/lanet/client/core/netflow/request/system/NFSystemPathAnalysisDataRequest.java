/*
 * Asks for path-analysis flow data for one FlowDescriptor at a query timestamp and polling
 * interval type. It keeps the source as a String and does not wrap an NFSystemRequestImpl. getType
 * returns a constant, so the constructor takes no command type.
 */
package com.melritix.lanet.client.core.netflow.request.system;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.NFPollIntervals;
import com.melritix.lanet.commons.core.netflow.command.NFSystemCommands;
import com.melritix.lanet.commons.core.topology.netflow.FlowDescriptor;
import com.melritix.lanet.remote.netflow.request.system.NFSystemRequest;

public class NFSystemPathAnalysisDataRequest implements NFSystemRequest {

    private final String source;
    private final long queryTimestamp;
    private final NFPollIntervals pollingIntervalType;
    private final FlowDescriptor flowDescriptor;

    public NFSystemPathAnalysisDataRequest(String source, long queryTimestamp, NFPollIntervals pollingIntervalType, FlowDescriptor flowDescriptor) {
        // The source goes through checkEmptyString rather than checkNull. The other three inputs
        // go through checkNull.
        ValidationUtils.checkEmptyString(source);
        ValidationUtils.checkNull(queryTimestamp);
        ValidationUtils.checkNull(pollingIntervalType);
        ValidationUtils.checkNull(flowDescriptor);

        this.source = source;
        this.queryTimestamp = queryTimestamp;
        this.pollingIntervalType = pollingIntervalType;
        this.flowDescriptor = flowDescriptor;
    }

    @Override public NFSystemCommands getType() {
        // The command type is fixed, so every instance reports PATH_ANALYSIS_FLOW_DATA whoever
        // builds it.
        return NFSystemCommands.PATH_ANALYSIS_FLOW_DATA;
    }

    @Override public Object getSource() {
        return this.source;
    }

    public long getQueryTimestamp() {
        return queryTimestamp;
    }

    public NFPollIntervals getPollingIntervalType() {
        return pollingIntervalType;
    }

    public FlowDescriptor getFlowDescriptor() {
        return flowDescriptor;
    }

    /**
     * Produces text such as NFSystemPathAnalysisDataRequest[source=..., queryTimestamp=...,
     * pollingIntervalType=..., medianetFlowId=...]. The flow descriptor appears under the label
     * medianetFlowId, not flowDescriptor.
     */
    @Override public String toString() {
        return this.getClass().getSimpleName() + "[" +
                "source=" + getSource() +
                ", queryTimestamp=" + getQueryTimestamp() +
                ", pollingIntervalType=" + getPollingIntervalType() +
                ", medianetFlowId=" + getFlowDescriptor() +
                "]";
    }
}
