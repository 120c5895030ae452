/*
 * Wraps a list of CloudMonitorNodeRequest entries. Jackson fills it through the empty constructor
 * and ignores unknown properties, while the list constructor checks for null first.
 */
package com.melritix.lanet.server.rest.requests;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;

import java.util.List;

@JsonIgnoreProperties( ignoreUnknown = true )
public class CloudMonitorNodesRequest {

    private List<CloudMonitorNodeRequest> nodes;

    /**
     * Leaves nodes null until Jackson sets it.
     */
    public CloudMonitorNodesRequest() { // for Jackson
    }

    public CloudMonitorNodesRequest(List<CloudMonitorNodeRequest> nodes) {
        ValidationUtils.checkNull(nodes);
        this.nodes = CollectionUtils.toImmutableList(nodes);
    }

    public List<CloudMonitorNodeRequest> getNodes() {
        return nodes;
    }
}
