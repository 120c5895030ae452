/*
 * Adds one callback, stateFired, to the flow color-mapping change listener. It receives a
 * FlowColorMappingManagerStateDto, so one implementer takes both change events and state DTOs.
 */
package com.melritix.lanet.remote.listener;

import com.melritix.lanet.commons.remote.dto.state.FlowColorMappingManagerStateDto;
import com.melritix.lanet.commons.topology.colormapping.events.NetflowColorMappingChangeListener;

public interface ReplicateFlowColorMappingManagerListener extends NetflowColorMappingChangeListener {
    void stateFired(FlowColorMappingManagerStateDto flowColorMappingManagerStateDto);
}
