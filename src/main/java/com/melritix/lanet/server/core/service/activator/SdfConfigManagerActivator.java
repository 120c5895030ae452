/*
 * Builds the replicated SDF config manager and starts two actors that use it. doStart creates a
 * LoggingReplicateSdfConfigManagerImpl over the app property store, subscribes it to license
 * property changes, and registers that one object under two ids. It then starts a node config
 * manager actor and a connection settings manager actor, and both hold the same object. doStop
 * unsubscribes it from the license service and closes it. The license service, actor system and
 * config manager fields carry state from start to stop.
 */
package com.melritix.lanet.server.core.service.activator;

import akka.actor.ActorRef;

import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.node.configmanager.AggTxConnectionSettingsManagerActor;
import com.melritix.lanet.node.configmanager.AggTxNodeConfigManagerActor;
import com.melritix.lanet.server.core.devicediscovery.SnmpCredentialsStoreManager;
import com.melritix.lanet.server.core.license.ServerLicensePropertiesService;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.core.services.LoggingReplicateSdfConfigManagerImpl;
import com.melritix.lanet.server.core.services.ReplicateSdfConfigManagerImpl;
import com.melritix.lanet.server.node.actor.ServerActorIds;
import com.melritix.lanet.server.node.actor.ServerActorSystem;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class SdfConfigManagerActivator extends AutoBundleActivator {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Declared with the base implementation type, but holds the logging subclass created in
     * doStart. This one object is registered, subscribed to license events and handed to both
     * actors.
     */
    private ReplicateSdfConfigManagerImpl configManager;
    private ServerActorSystem serverActorSystem;
    /**
     * Kept so that doStop removes the listener from the same license service.
     */
    private ServerLicensePropertiesService serverLicensePropertiesService;

    public SdfConfigManagerActivator() {
        super(
            sids(
                ServerServicesSids.SERVER_LICENSE_PROPERTIES_SERVICE_SID,
                ServerServicesSids.APP_PROP_NODE_STORE_SID,
                ServerServicesSids.NODE_MANAGER_SID,
                ServerServicesSids.SERVER_ACTOR_SYSTEM_SID,
                ServerServicesSids.SERVER_DYNAMIC_VENDOR_MAP_SID,
                ServerServicesSids.SNMP_CREDENTIALS_STORE_MANAGER_SID
            ),
            sids(
                ServerServicesSids.CONFIG_MANAGER_SID,
                ServerServicesSids.CONNECTION_SETTINGS_MANAGER_SID
            )
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {

        serverLicensePropertiesService = (ServerLicensePropertiesService) get(ServerServicesSids.SERVER_LICENSE_PROPERTIES_SERVICE_SID);
        PropNodeStore configStore = get(ServerServicesSids.APP_PROP_NODE_STORE_SID);
        NodeManager nodeManager = (NodeManager) get(ServerServicesSids.NODE_MANAGER_SID);
        serverActorSystem = get(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID);
        SnmpCredentialsStoreManager snmpCredentialsStoreManager = get(ServerServicesSids.SNMP_CREDENTIALS_STORE_MANAGER_SID);

        // Built once, before any registration, so both service ids and both actors share this
        // single instance.
        configManager = new LoggingReplicateSdfConfigManagerImpl(configStore, serverLicensePropertiesService, nodeManager, snmpCredentialsStoreManager);

        // From here on the config manager receives license property events. doStop removes it
        // before closing it.
        serverLicensePropertiesService.addListener(configManager);

        // Registering the same object twice makes CONFIG_MANAGER_SID and
        // CONNECTION_SETTINGS_MANAGER_SID resolve to one instance with one shared state.
        register(configManager, ServerServicesSids.CONFIG_MANAGER_SID);
        register(configManager, ServerServicesSids.CONNECTION_SETTINGS_MANAGER_SID);

        // start the Agg Tx config manager actors
        final ActorRef aggTxHelper = serverActorSystem.getService(ServerActorIds.SERVER_AGG_TX_HELPER_AID);
        // This actor gets several inputs: the helper actor looked up just above, the config
        // manager, the node manager, and the default SNMP and CLI connection settings. Those
        // defaults are read once, when the props are built.
        serverActorSystem.startService(ServerActorIds.SERVER_NODE_SDF_CONFIG_MANAGER_AID,
            AggTxNodeConfigManagerActor.props(aggTxHelper, configManager, nodeManager, configManager.getDefaultSnmpConnectionSettings(), configManager.getDefaultCliConnectionSettings()));

        // The connection settings actor gets only the config manager.
        serverActorSystem.startService(ServerActorIds.SERVER_CONNECTION_SETTINGS_MANAGER_AID,
            AggTxConnectionSettingsManagerActor.props(configManager));
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // Unsubscribing comes before close so that no license event reaches a config manager that
        // has been closed.
        serverLicensePropertiesService.removeListener(configManager);
        // Only the reference is dropped here. The actor system itself is terminated in
        // ServerActorSystemActivator.doStop.
        serverActorSystem = null;
        configManager.close();
        configManager = null;
    }
}
