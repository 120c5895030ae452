/*
 * JSON wrapper holding a list of per-node performance threshold responses, built by Jackson from a
 * "thresholds" array.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class MultipleNodePerformanceThresholdsResponse extends MetadataWrappedResponse {

    private final List<NodePerformanceThresholdsResponse> thresholds;

    @JsonCreator
    public MultipleNodePerformanceThresholdsResponse(@JsonProperty("thresholds") final List<NodePerformanceThresholdsResponse> thresholds) {
        // A null array becomes an empty list; otherwise copyOf snapshots the input and rejects
        // null elements with NullPointerException.
        this.thresholds = thresholds == null ? ImmutableList.of() : ImmutableList.copyOf(thresholds);
    }

    public List<NodePerformanceThresholdsResponse> getThresholds() {
        return thresholds;
    }

}
