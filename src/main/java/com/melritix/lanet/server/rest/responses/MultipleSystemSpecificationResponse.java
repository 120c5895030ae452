/*
 * Immutable JSON wrapper that returns node specification state DTOs from the remote commons
 * package directly, with no separate response type per node; Jackson reads them from a
 * "nodeSpecifications" array.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;
import com.melritix.lanet.commons.remote.dto.state.SystemSpecificationsInfoStateDto;

import java.util.List;

public class MultipleSystemSpecificationResponse extends MetadataWrappedResponse {

    private final List<SystemSpecificationsInfoStateDto> nodeSpecifications;

    @JsonCreator
    public MultipleSystemSpecificationResponse(@JsonProperty("nodeSpecifications") final List<SystemSpecificationsInfoStateDto> nodeSpecifications) {
        // A null array becomes an empty list; otherwise the DTOs are snapshotted into an immutable
        // list.
        this.nodeSpecifications = nodeSpecifications == null ? ImmutableList.of() : ImmutableList.copyOf(nodeSpecifications);
    }

    public List<SystemSpecificationsInfoStateDto> getNodeSpecifications() {
        return nodeSpecifications;
    }

}
