/*
 * Wraps another RemotePropertiesService so that its callers never receive an exception from a
 * lookup. Any Exception thrown by the delegate is logged, and a neutral value is returned instead.
 */
package com.melritix.lanet.server.core.remote.properties;

import com.melritix.lanet.commons.node.NodeId;

import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SSPRemotePropertiesService implements RemotePropertiesService {
	
	private static final Logger LOGGER = LogManager.getLogger();
	private final RemotePropertiesService delegate;
	
	public SSPRemotePropertiesService(RemotePropertiesService delegate) {
		this.delegate = delegate;
	}

	@Override
	public NetflowExportPortContainer getNetflowExportPorts() {
		try {
			return delegate.getNetflowExportPorts();
		} catch (Exception error) {
			LOGGER.error("", error);
			// On failure the caller gets an empty container.
			return new NetflowExportPortContainer(new HashMap<NodeId,Integer>());
		}
	}

	@Override
	public Integer getNetflowExportPort(NodeId nodeId) {
		try {
			return delegate.getNetflowExportPort(nodeId);
		} catch (Exception error) {
			LOGGER.error("", error);
			// On failure the caller gets null, the same as for a node with no port.
			return null;
		}
	}
}
