/*
 * One node's entry in a cloud monitor request: a node id and its cloud entity count, used as the
 * element type of CloudMonitorNodesRequest.
 */
package com.melritix.lanet.server.rest.requests;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melritix.commons.util.ValidationUtils;

@JsonIgnoreProperties( ignoreUnknown = true )
public class CloudMonitorNodeRequest {

    private String nodeId;
    private int cloudEntityCount;

    public CloudMonitorNodeRequest() { // for Jackson
    }

    /**
     * Only the id is checked; any int, including zero or a negative value, is accepted as the
     * count.
     */
    public CloudMonitorNodeRequest(String nodeId, int cloudEntityCount) {
        ValidationUtils.checkEmptyString(nodeId);
        this.nodeId = nodeId;
        this.cloudEntityCount = cloudEntityCount;
    }

    public String getNodeId() {
        return nodeId;
    }

    public int getCloudEntityCount() {
        return cloudEntityCount;
    }
}
