/*
 * Passes each DataManagementService call straight to the service given in the constructor, adding
 * no caching, checks or conversion. The calls cover the sample-base configs of the flow, SNMP,
 * alert and dashboard stores, and the node configs.
 */
package com.melritix.lanet.client.core.service;

import com.melritix.lanet.commons.core.configmanager.NodeConfigsMapWrapper;
import com.melritix.lanet.commons.core.configmanager.SampleBaseConfig;
import com.melritix.lanet.commons.core.datamanagement.DataManagementService;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.configmanager.NodeConfig;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CSPDataManagement implements DataManagementService {

    private static final Logger LOGGER = LogManager.getLogger();

    private final DataManagementService service;

    /**
     * The service is stored without a null check, so a null here fails only on the first delegated
     * call.
     */
    public CSPDataManagement(DataManagementService service) {
        this.service = service;
    }

    @Override
    public SampleBaseConfig getFlowStoreSampleBaseConfig() {
        return service.getFlowStoreSampleBaseConfig();
    }

    @Override
    public SampleBaseConfig getSnmpStoreSampleBaseConfig() {
        return service.getSnmpStoreSampleBaseConfig();
    }

    @Override
    public void setFlowStoreSampleBaseConfig(SampleBaseConfig sampleBaseConfig) {
        service.setFlowStoreSampleBaseConfig(sampleBaseConfig);
    }

    @Override
    public void setSnmpStoreSampleBaseConfig(SampleBaseConfig sampleBaseConfig) {
        service.setSnmpStoreSampleBaseConfig(sampleBaseConfig);
    }

    @Override
    public SampleBaseConfig getAlertStoreSampleBaseConfig() {
        return service.getAlertStoreSampleBaseConfig();
    }

    @Override
    public void setAlertStoreSampleBaseConfig(SampleBaseConfig sampleBaseConfig) {
        service.setAlertStoreSampleBaseConfig(sampleBaseConfig);
    }

    @Override
    public SampleBaseConfig getDashboardStoreSampleBaseConfig() {
        return service.getDashboardStoreSampleBaseConfig();
    }

    @Override
    public void setDashboardStoreSampleBaseConfig(SampleBaseConfig sampleBaseConfig) {
        service.setDashboardStoreSampleBaseConfig(sampleBaseConfig);
    }

    /**
     * Fetches the whole node config map in one call, wrapped in NodeConfigsMapWrapper, while
     * getNodeConfig asks for a single node.
     */
    @Override
    public NodeConfigsMapWrapper getNodeConfigs() {
        return service.getNodeConfigs();
    }

    @Override
    public NodeConfig getNodeConfig(NodeId nodeId) {
        return service.getNodeConfig(nodeId);
    }

    @Override
    public void setNodeConfigs(Map<NodeId, NodeConfig> nodeConfigs) {
        // The map is passed to the delegate exactly as received.
        service.setNodeConfigs(nodeConfigs);
    }

}
