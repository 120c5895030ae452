/*
 * Builds the node's SNMP manager and publishes it under SNMP_MANAGER_SID. doStart reads the node
 * id, config manager, server-to-node settings and local engine id provider, and adjusts the
 * server's general SNMP polling settings. It then builds a NodeSnmpPollSettingsManager from them,
 * and an SnmpManagerImpl from that poll settings manager, the engine id provider and the
 * configured local port. The two objects depend on each other, so the manager is registered first
 * and then handed back to the poll settings manager. doStop releases nothing, since the activator
 * keeps no instance state.
 */
package com.melritix.lanet.node.services.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.main.SDFLoggerUtil;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.server.core.settings.GeneralSnmpPollingSettings;
import com.melritix.lanet.server.core.settings.GeneralSnmpPollingSettingsUtils;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;
import com.melritix.lanet.server.core.snmp.LocalEngineIdProvider;
import com.melritix.lanet.server.core.snmp.NodeSnmpPollSettingsManager;
import com.melritix.lanet.server.core.snmp.SnmpManagerImpl;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.Logger;

/**
 * The first sids list names every service doStart reads with get, and the second names the one
 * service it registers.
 */
@ThreadSafe
public final class NodeSnmpManagerActivator extends AutoBundleActivator {

    private static final Logger POLLING_LOGGER = SDFLoggerUtil.getPollingLogger();

    private static final String SNMP_LOCAL_PORT_PROPERTY = "snmp.localPort";
    /**
     * Read once, when the class initialises, from the application property snmp.localPort, with 0
     * as the fallback. It is public static, so any change to the property after class load is not
     * seen here.
     */
    public static final int SNMP_LOCAL_PORT = ApplicationProperties.getIntProperty(SNMP_LOCAL_PORT_PROPERTY, 0);

    public NodeSnmpManagerActivator() {
        super(sids(NodeServicesSids.LOCAL_ENGINE_ID_PROVIDER_SID,
                        NodeServicesSids.NODE_ID_SID,
                        NodeServicesSids.CONFIG_MANAGER_SID,
                        NodeServicesSids.SERVER_TO_NODE_SETTINGS_SID),
                sids(NodeServicesSids.SNMP_MANAGER_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        NodeId nodeId = get(NodeServicesSids.NODE_ID_SID);
        SdfConfigManager configManager = get(NodeServicesSids.CONFIG_MANAGER_SID);
        ServerToNodeSettingsService serverToNodeSettingsService = get(NodeServicesSids.SERVER_TO_NODE_SETTINGS_SID);
        // The server-supplied general polling settings are passed through
        // getApplicationPropertyOrDefault. Only the result is logged and handed to the poll
        // settings manager, never the raw server value.
        GeneralSnmpPollingSettings adjustedSnmpPollingSettings
                = GeneralSnmpPollingSettingsUtils.getApplicationPropertyOrDefault(
                        serverToNodeSettingsService.getSettings().getGeneralSnmpPollingSettings());
        // Both values are joined into one string argument, so the log line reads, for instance,
        // "[maxRepetitionsMode=2, increaseMaxRepetitionsTestIntervalMillis=60000]".
        POLLING_LOGGER.info("Using SNMP polling settings: {}",
                "[maxRepetitionsMode=" + adjustedSnmpPollingSettings.getMaxRepetitionsMode().getModeInt() +
                        ", increaseMaxRepetitionsTestIntervalMillis=" +
                        adjustedSnmpPollingSettings.getIncreaseMaxRepetitionsTestIntervalMillis() + "]");
        NodeSnmpPollSettingsManager snmpPollSettingsManager =
                new NodeSnmpPollSettingsManager(nodeId, configManager, serverToNodeSettingsService, adjustedSnmpPollingSettings);
        LocalEngineIdProvider localEngineIdProvider = get(NodeServicesSids.LOCAL_ENGINE_ID_PROVIDER_SID);
        // The poll settings manager must exist before this constructor runs, because
        // SnmpManagerImpl takes it as an argument.
        SnmpManagerImpl snmpManager = new SnmpManagerImpl(localEngineIdProvider, snmpPollSettingsManager, SNMP_LOCAL_PORT);
        register(snmpManager, NodeServicesSids.SNMP_MANAGER_SID);
        // This closes the circular link: the poll settings manager receives the SNMP manager only
        // after that manager is built and registered, which the constructor order above forces.
        snmpPollSettingsManager.setServices(snmpManager);
    }

    @Override
    public void doStop(BundleContext context) {
    }
}
