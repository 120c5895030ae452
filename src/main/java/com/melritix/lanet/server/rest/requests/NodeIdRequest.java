/*
 * Wraps a node id read from the JSON property id, not nodeId, and stores it without a check, so an
 * absent property leaves it null.
 */
package com.melritix.lanet.server.rest.requests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.lanet.server.rest.responses.MetadataWrappedResponse;

public class NodeIdRequest extends MetadataWrappedResponse {

    private final String nodeId;

    @JsonCreator
    public NodeIdRequest(@JsonProperty("id") String nodeId) {
        this.nodeId = nodeId;
    }

    public String getNodeId() {
        return nodeId;
    }

}
