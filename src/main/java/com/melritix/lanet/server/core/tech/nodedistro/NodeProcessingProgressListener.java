package com.melritix.lanet.server.core.tech.nodedistro;

import com.melritix.lanet.commons.node.NodeId;

import java.io.Serializable;

/**
 * A listener for receiving progress updates during a call to
 * {@link ServerNodeDistributionService#process(UUID, NodeRequest, NodeProcessingProgressListener)}.
 *
 */
public interface NodeProcessingProgressListener extends Serializable {
	/**
	 * Method called to update the current progress.
	 *
	 * @param current        the current progress value
	 * @param total          the total progress value
	 * @param reporterNodeId the ID of the node that reported the progress
	 */
	void updateProgress(long current, long total, NodeId reporterNodeId);
}
