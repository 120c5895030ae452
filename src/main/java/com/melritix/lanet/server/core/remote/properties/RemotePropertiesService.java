/*
 * Queries for netflow export ports, either for every node or for one node.
 */
package com.melritix.lanet.server.core.remote.properties;

import com.melritix.lanet.commons.node.NodeId;

public interface RemotePropertiesService {
	
	public NetflowExportPortContainer getNetflowExportPorts();
	
	public Integer getNetflowExportPort(NodeId nodeId);
	
}
