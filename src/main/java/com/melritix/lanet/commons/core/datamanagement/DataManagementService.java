/*
 * Declares a get/set pair for the sample base config of each of four stores (alert, flow, SNMP and
 * dashboard), plus access to per-node configs: read all together, read by node id, or replaced as
 * a whole map.
 */
package com.melritix.lanet.commons.core.datamanagement;

import com.melritix.lanet.commons.core.configmanager.NodeConfigsMapWrapper;
import com.melritix.lanet.commons.core.configmanager.SampleBaseConfig;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.configmanager.NodeConfig;

import java.util.Map;

/**
 * Interface to deal with the data management configuration of the nodes.
 * 
 */
public interface DataManagementService {
	public SampleBaseConfig getAlertStoreSampleBaseConfig();

	public SampleBaseConfig getFlowStoreSampleBaseConfig();

	public SampleBaseConfig getSnmpStoreSampleBaseConfig();

	public SampleBaseConfig getDashboardStoreSampleBaseConfig();

	public void setAlertStoreSampleBaseConfig(SampleBaseConfig sampleBaseConfig);

	public void setFlowStoreSampleBaseConfig(SampleBaseConfig sampleBaseConfig);

	public void setSnmpStoreSampleBaseConfig(SampleBaseConfig sampleBaseConfig);

	public void setDashboardStoreSampleBaseConfig(SampleBaseConfig sampleBaseConfig);

	/**
	 * Reads return the configs wrapped in NodeConfigsMapWrapper, while setNodeConfigs takes a
	 * plain map keyed by node id.
	 */
	public NodeConfigsMapWrapper getNodeConfigs();

	public NodeConfig getNodeConfig(NodeId nodeId);

	public void setNodeConfigs(Map<NodeId, NodeConfig> nodeConfigs);
}
