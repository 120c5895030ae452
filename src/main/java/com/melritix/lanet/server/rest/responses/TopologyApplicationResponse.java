/*
 * Carries TopologyFlowAttribute entries as a list in the metadata-wrapped response shape. The
 * collection constructor copies any Collection into a fresh ArrayList.
 */
package com.melritix.lanet.server.rest.responses;

import com.melritix.lanet.server.rest.responses.topology.application.TopologyFlowAttribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TopologyApplicationResponse extends MetadataWrappedResponse {

    private List<TopologyFlowAttribute> applications = new ArrayList<>();

    public TopologyApplicationResponse() {

    }

    public TopologyApplicationResponse(final Collection<TopologyFlowAttribute> applications) {
        // A null collection throws NullPointerException from addAll here, and an empty collection
        // leaves the list empty.
        this.applications.addAll(applications);
    }

    public List<TopologyFlowAttribute> getApplications() {
        return applications;
    }

    public void setApplications(final List<TopologyFlowAttribute> applications) {
        this.applications = applications;
    }
}
