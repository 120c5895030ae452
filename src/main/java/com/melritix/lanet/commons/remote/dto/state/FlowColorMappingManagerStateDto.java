/*
 * Wraps the flow color mappings as one serializable value and keeps the caller's reference without
 * checking it.
 */
package com.melritix.lanet.commons.remote.dto.state;

import com.melritix.lanet.commons.topology.colormapping.NetflowColorMappings;

import java.io.Serializable;

public class FlowColorMappingManagerStateDto implements Serializable {
    private final NetflowColorMappings flowColorMappings;

    public FlowColorMappingManagerStateDto(NetflowColorMappings flowColorMappings) {
        this.flowColorMappings = flowColorMappings;
    }

    public NetflowColorMappings getFlowColorMappings() {
        return flowColorMappings;
    }
}
