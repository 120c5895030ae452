/*
 * Carries a list of TopologyApplicationFlows in the metadata-wrapped response shape. The
 * collection constructor copies any Collection into its own ArrayList in the order the source
 * iterates.
 */
package com.melritix.lanet.server.rest.responses;

import com.melritix.lanet.server.rest.responses.topology.application.TopologyApplicationFlows;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TopologyApplicationFlowResponse extends MetadataWrappedResponse {

    private List<TopologyApplicationFlows> applications = new ArrayList<>();

    public TopologyApplicationFlowResponse() {

    }

    public TopologyApplicationFlowResponse(final Collection<TopologyApplicationFlows> applications) {
        this.applications.addAll(applications);
    }

    public List<TopologyApplicationFlows> getApplications() {
        return applications;
    }

    /**
     * Swaps in the caller's list instead of copying it, so the getter returns that same list
     * afterwards.
     */
    public void setApplications(final List<TopologyApplicationFlows> applications) {
        this.applications = applications;
    }
}
