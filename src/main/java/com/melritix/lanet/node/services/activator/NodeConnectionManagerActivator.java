/*
 * Builds a ConnectionManagerImpl from five services, namely the config manager, connection
 * settings manager, user connection settings resolver, server settings and SNMP manager, and
 * registers it as the connection manager service. The instance is kept so that doStop can close
 * it.
 */
package com.melritix.lanet.node.services.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.settings.ConnectionSettingsManager;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.server.core.connection.ConnectionManagerImpl;
import com.melritix.lanet.server.core.services.ServerSettings;
import com.melritix.lanet.server.core.snmp.SnmpManager;
import com.melritix.lanet.server.core.user.UserConnectionSettingsResolver;

import net.jcip.annotations.ThreadSafe;

/**
 * BundleActivator - configure ConnectionManagerImpl
 */
@ThreadSafe
public final class NodeConnectionManagerActivator extends AutoBundleActivator {
    /**
     * Set in doStart, closed and set to null in doStop.
     */
    private ConnectionManagerImpl connectionManager;

    public NodeConnectionManagerActivator() {
        // The first list matches the five services fetched in doStart, and the second lists the
        // single service registered there.
        super(sids(NodeServicesSids.CONFIG_MANAGER_SID, NodeServicesSids.CONNECTION_SETTINGS_MANAGER_SID,
                NodeServicesSids.USER_CONNECTION_SETTINGS_RESOLVER_SID, NodeServicesSids.SERVER_SETTINGS_SID,
                NodeServicesSids.SNMP_MANAGER_SID),
                sids(NodeServicesSids.CONNECTION_MANAGER_SID));
    }

    @Override public void doStart(BundleContext context) throws Exception {
        SdfConfigManager configManager = get(NodeServicesSids.CONFIG_MANAGER_SID);
        ConnectionSettingsManager connectionSettingsManager = get(NodeServicesSids.CONNECTION_SETTINGS_MANAGER_SID);
        UserConnectionSettingsResolver userConnectionSettingsResolver = get(NodeServicesSids.USER_CONNECTION_SETTINGS_RESOLVER_SID);
        ServerSettings serverSettings = get(NodeServicesSids.SERVER_SETTINGS_SID);
        SnmpManager snmpManager = get(NodeServicesSids.SNMP_MANAGER_SID);

        // The connection settings manager used here is whatever is registered under its id, which
        // for this node is the proxy registered by the config manager activator.
        connectionManager = new ConnectionManagerImpl(configManager, connectionSettingsManager, userConnectionSettingsResolver, serverSettings,
                snmpManager);
        super.register(connectionManager, NodeServicesSids.CONNECTION_MANAGER_SID);
    }

    /**
     * Assumes doStart has run and set connectionManager before stop is requested.
     */
    @Override public void doStop(BundleContext context) throws Exception {
        connectionManager.close();
        connectionManager = null;
    }
}
