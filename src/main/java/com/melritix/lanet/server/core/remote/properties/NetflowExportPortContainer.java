/*
 * Serializable holder of port numbers keyed by node. The constructor copies the given map into its
 * own, so later changes to the argument are not seen.
 */
package com.melritix.lanet.server.core.remote.properties;

import com.melritix.lanet.commons.node.NodeId;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class NetflowExportPortContainer implements Serializable {

	private final Map<NodeId,Integer> exportports = new HashMap<NodeId,Integer>();
	
	public NetflowExportPortContainer(Map<NodeId,Integer> ports) {
		exportports.putAll(ports);
	}
	
	public Map<NodeId,Integer> getPorts() {
		return exportports;
	}
}
