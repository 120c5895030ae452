/*
 * Builds the node's configuration manager from the node id, configuration property store and SNMP
 * credentials store, and registers it as the config manager service. The same instance is then
 * handed to an actor service started next to the analytics node remote services actor. A second
 * actor service is started for connection settings, and a ConnectionSettingsManager is built over
 * its actor reference. That remote side and the local config manager are combined in
 * NodeConnectionSettingsManagerProxy, which is registered as the connection settings manager. In
 * the proxy, reads are answered locally, SNMP settings spec updates go to both sides, and the
 * other setters throw UnsupportedOperationException.
 */
package com.melritix.lanet.node.services.activator;

import akka.actor.ActorRef;

import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.cli.CliConnectionInfo;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;
import com.melritix.lanet.commons.core.connectioninfo.ConnectionInfo;
import com.melritix.lanet.commons.core.settings.ConnectionSettingsManager;
import com.melritix.lanet.commons.core.snmp.ConfiguredSnmpConnectionSettings;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionInfo;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettings;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.node.configmanager.AggRxConnectionSettingsManagerActor;
import com.melritix.lanet.node.configmanager.AggRxNodeConfigManagerActor;
import com.melritix.lanet.node.configmanager.NodeConfigManagerImpl;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.server.akka.util.bridge.AsyncInvocationSender;
import com.melritix.lanet.server.core.devicediscovery.SnmpCredentialsStore;

import java.util.Map;
import java.util.Set;

/**
 * BundleActivator - configure the node config manager and the ConnectionSettingsManager
 */
public final class NodeConfigManagerActivator extends AutoBundleActivator {

    /**
     * Set in doStart and shared by the registered service, the config manager actor and the
     * proxy's local side; doStop closes it and clears it.
     */
    private NodeConfigManagerImpl configManager;

    public NodeConfigManagerActivator() {
        // The first list names the services this activator reads with get in doStart; the second
        // names the two services it registers there.
        super(sids(NodeServicesSids.NODE_ACTOR_SYSTEM_SID, NodeServicesSids.NODE_ID_SID, NodeServicesSids.NODE_CONF_PROP_NODE_STORE_SID,
               NodeServicesSids.NODE_DYNAMIC_VENDOR_MAP_SID, NodeServicesSids.NODE_SNMP_CREDENTIALS_STORE_SID),
              sids(NodeServicesSids.CONFIG_MANAGER_SID, NodeServicesSids.CONNECTION_SETTINGS_MANAGER_SID));
    }

    @Override public void doStart(BundleContext context) throws Exception {
        NodeActorSystem nodeActorSystem = get(NodeServicesSids.NODE_ACTOR_SYSTEM_SID);
        NodeId nodeId = get(NodeServicesSids.NODE_ID_SID);
        PropNodeStore configStore = get(NodeServicesSids.NODE_CONF_PROP_NODE_STORE_SID);
        SnmpCredentialsStore snmpCredentialsStore = get(NodeServicesSids.NODE_SNMP_CREDENTIALS_STORE_SID);

        // configure the node config manager with the SnmpCredentialsStore
        configManager = new NodeConfigManagerImpl(nodeId, configStore, snmpCredentialsStore);
        // Registered first, then given to the actor, so the registered service and the actor share
        // one NodeConfigManagerImpl.
        super.register(configManager, NodeServicesSids.CONFIG_MANAGER_SID);

        // start the config manager actor, backed by the analytics node remote services actor
        ActorRef analyticsNodeServicesActor = nodeActorSystem.getService(NodeActorIds.NODE_ANALYTICS_NODE_REMOTE_SERVICES_AID);
        // The actor props need both the analytics node remote services actor, looked up just
        // above, and the config manager built in this method.
        nodeActorSystem.startService(NodeActorIds.NODE_SDF_CONFIG_MANAGER_SERVICE_AID,
                                     AggRxNodeConfigManagerActor.props(analyticsNodeServicesActor, configManager));

        // start ConnectionSettingsManager service (using the local config manager and a remote ConnectionSettingsManager)
        ActorRef aggRxHelperActor = nodeActorSystem.getService(NodeActorIds.NODE_AGG_RX_HELPER_AID);
        // startService returns the new actor's reference, which is kept because the remote
        // ConnectionSettingsManager below is built from it.
        ActorRef nodeConnectionSettingsManagerActor = nodeActorSystem.startService(NodeActorIds.NODE_CONNECTION_SETTINGS_MANAGER_AID,
                                                                                   AggRxConnectionSettingsManagerActor.props(aggRxHelperActor));
        // The builder takes the actor reference and the ConnectionSettingsManager interface,
        // producing an object of that interface aimed at the actor just started.
        ConnectionSettingsManager remoteManager = AsyncInvocationSender
                .builder(nodeConnectionSettingsManagerActor, ConnectionSettingsManager.class)
                .build();
        // Passing configManager as the local side relies on NodeConfigManagerImpl also
        // implementing ConnectionSettingsManager.
        ConnectionSettingsManager connectionSettingsManagerProxy =
                new NodeConnectionSettingsManagerProxy(configManager, remoteManager);
        super.register(connectionSettingsManagerProxy, NodeServicesSids.CONNECTION_SETTINGS_MANAGER_SID);
    }

    /**
     * Expects doStart to have set configManager; clearing the field after close drops the
     * reference to the closed instance.
     */
    @Override public void doStop(BundleContext context) throws Exception {
        configManager.close();
        configManager = null;
    }

    /**
     * Read calls are forwarded only to localManager, so results come from the node's own config
     * manager without a remote round trip. setSnmpConnectionSettingsSpec is the only write it
     * carries out, applying it to both managers. The other setters, including the bulk SNMP one,
     * throw UnsupportedOperationException.
     */
    public static class NodeConnectionSettingsManagerProxy implements ConnectionSettingsManager {
        private final ConnectionSettingsManager localManager;
        private final ConnectionSettingsManager remoteManager;

        /**
         * Both delegates go through ValidationUtils.checkNull before being stored in final fields,
         * so later methods use them without null tests.
         */
        public NodeConnectionSettingsManagerProxy(ConnectionSettingsManager localManager, ConnectionSettingsManager remoteManager) {
            ValidationUtils.checkNull(localManager);
            ValidationUtils.checkNull(remoteManager);

            this.localManager = localManager;
            this.remoteManager = remoteManager;
        }

        @Override public CliConnectionSettings getDefaultCliConnectionSettings() {
            return localManager.getDefaultCliConnectionSettings();
        }

        @Override public boolean hasDefaultCliConnectionSettings() {
            return localManager.hasDefaultCliConnectionSettings();
        }

        /**
         * Default CLI settings cannot be changed through this proxy; any call throws
         * UnsupportedOperationException instead of reaching either manager.
         */
        @Override public void setDefaultCliConnectionSettings(CliConnectionSettings connectionSettings) {
            throw new UnsupportedOperationException("Not implemented");
        }

        @Override public boolean isUsingDefaultCliConnectionSettings(DeviceSerial serial) {
            return localManager.isUsingDefaultCliConnectionSettings(serial);
        }

        @Override public boolean isUsingDefaultSnmpConnectionSettings(DeviceSerial serial) {
            return localManager.isUsingDefaultSnmpConnectionSettings(serial);
        }

        @Override public CliConnectionSettings getExplicitCliConnectionSettings(DeviceSerial serial) {
            return localManager.getExplicitCliConnectionSettings(serial);
        }

        /**
         * Per-device CLI settings are read-only here as well, for single and bulk updates alike.
         */
        @Override public void setExplicitCliConnectionSettings(DeviceSerial serial, CliConnectionSettings connectionSettings) {
            throw new UnsupportedOperationException("Not implemented");
        }

        @Override public void setExplicitCliConnectionSettingsBulk(Map<DeviceSerial, CliConnectionSettings> connectionSettingsMap) {
            throw new UnsupportedOperationException("Not implemented");
        }

        @Override public CliConnectionSettings getEffectiveCliConnectionSettings(DeviceSerial serial) {
            return localManager.getEffectiveCliConnectionSettings(serial);
        }

        @Override public ConfiguredSnmpConnectionSettings getDefaultConfiguredSnmpConnectionSettings() {
            return localManager.getDefaultConfiguredSnmpConnectionSettings();
        }

        @Override public SnmpConnectionSettings getDefaultSnmpConnectionSettings() {
            return localManager.getDefaultSnmpConnectionSettings();
        }

        @Override public boolean hasDefaultSnmpConnectionSettings() {
            return localManager.hasDefaultSnmpConnectionSettings();
        }

        /**
         * Only per-device SNMP specs can be written; the default SNMP settings are refused like
         * the CLI setters.
         */
        @Override public void setDefaultSnmpConnectionSettings(ConfiguredSnmpConnectionSettings connectionSettings) {
            throw new UnsupportedOperationException("Not implemented");
        }

        @Override public SnmpConnectionSettingsSpec getSnmpConnectionSettingsSpec(DeviceSerial serial) {
            return localManager.getSnmpConnectionSettingsSpec(serial);
        }

        @Override public void setSnmpConnectionSettingsSpec(DeviceSerial serial,
                                                            SnmpConnectionSettingsSpec connectionSettingsSpec)
                throws IllegalArgumentException, IllegalStateException {
            // The local manager is updated first; if it throws IllegalArgumentException or
            // IllegalStateException the remote call is skipped, but if the remote call throws, the
            // local change has already been made.
            localManager.setSnmpConnectionSettingsSpec(serial, connectionSettingsSpec);
            remoteManager.setSnmpConnectionSettingsSpec(serial, connectionSettingsSpec);
        }

        @Override
        public Set<DeviceSerial> setSnmpConnectionSettingsSpecBulk(Map<DeviceSerial, SnmpConnectionSettingsSpec> connectionSettingsSpecMap) {
            // Bulk SNMP updates are refused, so a caller with several devices has to call
            // setSnmpConnectionSettingsSpec once per serial.
            throw new UnsupportedOperationException("Not implemented");
        }

        @Override public SnmpConnectionSettings getEffectiveSnmpConnectionSettings(DeviceSerial serial) {
            return localManager.getEffectiveSnmpConnectionSettings(serial);
        }

        /**
         * This overload resolves effective settings from a spec the caller passes in rather than
         * from a stored device entry, and it is still answered locally.
         */
        @Override public SnmpConnectionSettings getEffectiveSnmpConnectionSettings(SnmpConnectionSettingsSpec snmpConnectionSettingsSpec) {
            return localManager.getEffectiveSnmpConnectionSettings(snmpConnectionSettingsSpec);
        }

        @Override public ConnectionInfo getConnectionInfo(DeviceSerial serial) {
            return localManager.getConnectionInfo(serial);
        }

        @Override public CliConnectionInfo getCliConnectionInfo(DeviceSerial serial) {
            return localManager.getCliConnectionInfo(serial);
        }

        @Override public SnmpConnectionInfo getSnmpConnectionInfo(DeviceSerial serial) {
            return localManager.getSnmpConnectionInfo(serial);
        }

    }
}
