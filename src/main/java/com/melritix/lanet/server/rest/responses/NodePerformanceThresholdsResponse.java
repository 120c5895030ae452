/*
 * Pairs a node id with its core NodePerformanceThresholds object for JSON output; the constructor
 * checks both inputs before storing them, and the thresholds object appears as its own nested
 * structure. Instances are the elements listed by MultipleNodePerformanceThresholdsResponse.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.node.NodePerformanceThresholds;

public class NodePerformanceThresholdsResponse extends MetadataWrappedResponse {

    private final String nodeId;
    private final NodePerformanceThresholds nodePerformanceThresholds;

    @JsonCreator
    public NodePerformanceThresholdsResponse(@JsonProperty("nodeId") final String nodeId,
                                             @JsonProperty("nodePerformanceThresholds") final NodePerformanceThresholds nodePerformanceThresholds) {
        // The id goes through checkEmptyString and the thresholds through checkNull, both before
        // either field is assigned.
        ValidationUtils.checkEmptyString(nodeId);
        ValidationUtils.checkNull(nodePerformanceThresholds);
        this.nodeId = nodeId;
        this.nodePerformanceThresholds = nodePerformanceThresholds;
    }

    public String getNodeId() {
        return nodeId;
    }

    public NodePerformanceThresholds getNodePerformanceThresholds() {
        return nodePerformanceThresholds;
    }

}
