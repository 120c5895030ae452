/*
 * Immutable JSON wrapper for node info responses, created from a "nodeInfoList" array and exposed
 * both as the public field nodes and through getNodes().
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class NodeInfoListResponse extends MetadataWrappedResponse {

    public final List<NodeInfoResponse> nodes;


    @JsonCreator
    public NodeInfoListResponse(@JsonProperty("nodeInfoList") final List<NodeInfoResponse> nodeInfoList) {
        // Because the stored list is immutable and the field is final, the public field still
        // cannot be altered or reassigned.
        nodes = nodeInfoList == null ? ImmutableList.of() : ImmutableList.copyOf(nodeInfoList);
    }

    public List<NodeInfoResponse> getNodes() {
        return nodes;
    }

}
