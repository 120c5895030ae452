package com.melritix.lanet.server.core.services;

import com.melritix.lanet.commons.topology.colormapping.FlowColorMappingManager;

/**
 * Replicate flow color mapping manager.
 */
public interface ReplicateFlowColorMappingManager extends FlowColorMappingManager {

	/**
	 * Fire state.
	 */
	void fireState();

}
