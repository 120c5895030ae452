/*
 * Client-side RemotePropertiesService that forwards NetFlow export port lookups to a delegate and
 * logs each request and its result. getNetflowExportPorts builds a new container from a copy of
 * the delegate's port map. getNetflowExportPort returns the delegate's value unchanged.
 */
package com.melritix.lanet.client.core.service;

import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamReceiver;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.server.core.remote.properties.NetflowExportPortContainer;
import com.melritix.lanet.server.core.remote.properties.RemotePropertiesService;

import java.util.HashMap;
import java.util.Map;

import org.apache.camel.CamelContext;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CSPRemotePropertiesService implements RemotePropertiesService {

  private static final Logger LOGGER = LogManager.getLogger();

  private final RemotePropertiesService delegate;

  public CSPRemotePropertiesService(RemotePropertiesService remotePropertiesService, ClientStreamReceiver receiver, CamelContext context) {
    this.delegate = remotePropertiesService;
  }

  @Override
  public NetflowExportPortContainer getNetflowExportPorts() {
    LOGGER.debug("getting netflow export ports from nodes");
    Map<NodeId, Integer> exportPortMap = new HashMap<NodeId, Integer>();
    NetflowExportPortContainer netflowExportPorts = delegate.getNetflowExportPorts();
    // The ports are copied into a new HashMap, so the returned container does not hold the
    // delegate's map. A null map from getPorts would throw NullPointerException here.
    exportPortMap.putAll(netflowExportPorts.getPorts());
    LOGGER.debug("receivd netflow export ports from nodes: {}", exportPortMap);
    return new NetflowExportPortContainer(exportPortMap);
  }

  @Override
  public Integer getNetflowExportPort(NodeId nodeId) {
    LOGGER.debug("getting netflow export port from node: {}", nodeId);
    Integer port = delegate.getNetflowExportPort(nodeId);
    LOGGER.debug("receivd netflow export ports from node: {}, {}", port, nodeId);
    return port;
  }
}
