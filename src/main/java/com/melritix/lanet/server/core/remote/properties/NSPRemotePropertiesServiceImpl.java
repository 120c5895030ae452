/*
 * Answers remote-properties queries locally from this node's settings, without any messaging. The
 * all-nodes query returns a container with a single entry mapping this node's id to its configured
 * netflow port. The single-node query returns that port only when asked about this node's own id.
 */
package com.melritix.lanet.server.core.remote.properties;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.server.core.services.ServerSettings;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NSPRemotePropertiesServiceImpl implements RemotePropertiesService {

	private static final Logger LOGGER = LogManager.getLogger();

	private final String nodeName;
	private final NodeId nodeId;
	private final ServerSettings nodeSettings;

	public NSPRemotePropertiesServiceImpl(String nodeName, NodeId nodeId, ServerSettings nodeSettings) {
		ValidationUtils.checkNull(nodeName, "nodeName cannot be null");
		ValidationUtils.checkNull(nodeId, "nodeId cannot be null");
		ValidationUtils.checkNull(nodeSettings, "nodeSettings cannot be null");
		this.nodeName = nodeName;
		this.nodeId = nodeId;
		this.nodeSettings = nodeSettings;
	}

	@Override
	public NetflowExportPortContainer getNetflowExportPorts() {
		Map<NodeId,Integer> results = new HashMap<NodeId,Integer>();
		results.put(nodeId, nodeSettings.getNetflowPort());
		NetflowExportPortContainer container =  new NetflowExportPortContainer(results);
		return container;
	}

	@Override
	public Integer getNetflowExportPort(NodeId nodeId) {
		if (this.nodeId.equals(nodeId)) {
			return new Integer(this.nodeSettings.getNetflowPort());
		} else { return null; }
	}
}
