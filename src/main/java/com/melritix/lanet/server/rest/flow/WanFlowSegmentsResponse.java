package com.melritix.lanet.server.rest.flow;

import com.melritix.lanet.server.rest.responses.topology.application.FlowSegment;

import java.util.List;

/**
 * Response pairing the WAN flow request parameters with the flow segments produced for them.
 */
public class WanFlowSegmentsResponse {

    private WanFlowSegmentsRequest parameters;
    private List<FlowSegment> flows;

    public WanFlowSegmentsResponse() {
    }

    public WanFlowSegmentsResponse(WanFlowSegmentsRequest parameters, List<FlowSegment> flows) {
        this.parameters = parameters;
        this.flows = flows;
    }

    public WanFlowSegmentsRequest getParameters() {
        return parameters;
    }

    public List<FlowSegment> getFlows() {
        return flows;
    }
}
