/*
 * Builds a summary of all cloud-monitor nodes: a total entity count plus one
 * CloudMonitorNodeResponse per node configuration. Each node is converted through
 * CloudMonitorNodeResponse.fromCloudMonitorNodeConfig, and the results are gathered into the
 * project's immutable list type.
 */
package com.melritix.lanet.server.rest.responses;

import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.license.CloudMonitorNodeConfigsManager;

/**
 * Simple remote bean that wraps a {@link CloudMonitorNodeConfigsManager.CloudMonitorNodesConfig}.
 */
public class CloudMonitorNodesResponse extends MetadataWrappedResponse {


	/**
	 * Copied directly from the config, not summed from the node entries below.
	 */
	private final int totalCloudEntityCount;
	private final ImmutableList<CloudMonitorNodeResponse> nodes;


	public CloudMonitorNodesResponse(CloudMonitorNodeConfigsManager.CloudMonitorNodesConfig cloudMonitorNodesConfig) {
		ValidationUtils.checkNull(cloudMonitorNodesConfig);
		this.totalCloudEntityCount = cloudMonitorNodesConfig.getTotalCloudEntityCount();
		// The list keeps the iteration order of getNodeConfigs. An empty config list gives an
		// empty list.
		this.nodes = cloudMonitorNodesConfig.getNodeConfigs().stream()
		                                    .map(CloudMonitorNodeResponse::fromCloudMonitorNodeConfig)
		                                    .collect(ImmutableCollectors.toImmutableList());
	}

	public int getTotalCloudEntityCount() {
		return this.totalCloudEntityCount;
	}

	public ImmutableList<CloudMonitorNodeResponse> getNodes() {
		return this.nodes;
	}
}
