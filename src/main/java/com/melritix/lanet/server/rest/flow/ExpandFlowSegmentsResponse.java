/*
 * Response pairing the request parameters with the list of flow segments produced for them.
 */
package com.melritix.lanet.server.rest.flow;

import com.melritix.lanet.server.rest.responses.topology.application.FlowSegment;

import java.util.List;
import java.util.Objects;

public class ExpandFlowSegmentsResponse {

    private RawFlowSegmentsRequest parameters;
    private List<FlowSegment> flows;

    /**
     * Leaves both fields null, and nothing in this class sets them afterwards.
     */
    public ExpandFlowSegmentsResponse() {
    }

    public ExpandFlowSegmentsResponse(RawFlowSegmentsRequest parameters, List<FlowSegment> flows) {
        this.parameters = parameters;
        this.flows = flows;
    }

    public RawFlowSegmentsRequest getParameters() {
        return parameters;
    }

    public List<FlowSegment> getFlows() {
        return flows;
    }

    /**
     * Equality covers the parameters and the flow list; List.equals compares element by element,
     * so the same segments in another order make two responses unequal.
     */
    @Override
    public int hashCode() {
        int hash = 3;
        hash = 71 * hash + Objects.hashCode(this.parameters);
        hash = 71 * hash + Objects.hashCode(this.flows);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ExpandFlowSegmentsResponse other = (ExpandFlowSegmentsResponse) obj;
        if (!Objects.equals(this.parameters, other.parameters)) {
            return false;
        }
        if (!Objects.equals(this.flows, other.flows)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[parameters=" + getParameters() + ", flows=" + getFlows() + "]";
    }

}
