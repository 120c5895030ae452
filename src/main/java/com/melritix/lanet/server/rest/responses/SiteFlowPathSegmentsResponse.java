/*
 * Pairs the request parameters of a site flow path query with the topology entities and flow
 * segments of its result, adding value equality and a one-line toString.
 */
package com.melritix.lanet.server.rest.responses;

import com.melritix.lanet.server.core.topologymanager.TopologyEntityModel;
import com.melritix.lanet.server.rest.flow.FlowPathSegmentsResult;
import com.melritix.lanet.server.rest.flow.StringsMap;
import com.melritix.lanet.server.rest.responses.topology.application.FlowSegment;

import java.util.List;
import java.util.Objects;

public class SiteFlowPathSegmentsResponse extends MetadataWrappedResponse {

    private StringsMap parameters;
    private List<TopologyEntityModel> entities;
    private List<FlowSegment> flows;

    /**
     * Reads two lists out of result, so result must not be null; request is stored as given, null
     * allowed.
     */
    public SiteFlowPathSegmentsResponse(StringsMap request, FlowPathSegmentsResult result) {
        parameters = request;
        entities = result.getEntities();
        flows = result.getFlowSegments();
    }

    public StringsMap getParameters() {
        return parameters;
    }

    public List<TopologyEntityModel> getEntities() { return entities; }

    public List<FlowSegment> getFlows() { return flows; }

    /**
     * Starts at 7 and folds in each field with multiplier 73, a null counting as 0: with all
     * fields null the steps give 511, 37303, then 2723119.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 73 * hash + Objects.hashCode(this.parameters);
        hash = 73 * hash + Objects.hashCode(this.entities);
        hash = 73 * hash + Objects.hashCode(this.flows);
        return hash;
    }

    /**
     * Needs exactly this class, then equal parameters, entities and flows, nulls matching nulls;
     * these are the same three fields hashCode uses.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final SiteFlowPathSegmentsResponse other = (SiteFlowPathSegmentsResponse) obj;
        if (!Objects.equals(this.parameters, other.parameters)) {
            return false;
        }
        if (!Objects.equals(this.entities, other.entities)) {
            return false;
        }
        if (!Objects.equals(this.flows, other.flows)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[parameters=" + getParameters()
                + ", entities=" + getEntities() + ", flows=" + getFlows() + "]";
    }

}
