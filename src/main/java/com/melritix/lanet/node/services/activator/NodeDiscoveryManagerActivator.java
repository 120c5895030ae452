/*
 * Creates the node's DiscoveryManagerImpl from twelve registered dependencies, publishes it under
 * DISCOVERY_MANAGER_SID and starts the discovery manager actor around the same instance. The
 * registry and the actor share that one object, and the field keeps it so doStop can close it.
 * doStop relies on doStart having set the field first.
 */
package com.melritix.lanet.node.services.activator;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.settings.ConnectionSettingsManager;
import com.melritix.lanet.commons.remote.service.LicensePropertiesService;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.node.settings.NodeDeviceDiscoverySettingsService;
import com.melritix.lanet.server.core.advisory.AdvisoryForwarder;
import com.melritix.lanet.server.core.discoverymanager.DiscoveryManagerImpl;
import com.melritix.lanet.server.core.discoverymanager.actor.AggRxDiscoveryManagerActor;
import com.melritix.lanet.server.core.services.ServerSettings;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;
import com.melritix.lanet.server.core.snmp.SnmpManager;
import com.melritix.lanet.server.device.vendor.product.ProductModelManager;

import static com.melritix.lanet.node.actor.NodeActorIds.*;
import static com.melritix.lanet.node.service.NodeServicesSids.*;

public class NodeDiscoveryManagerActivator extends AutoBundleActivator {

    /**
     * Set in doStart and cleared in doStop; between the two it is the instance that was both
     * registered and handed to the actor.
     */
    private DiscoveryManagerImpl discoveryManager;


    public NodeDiscoveryManagerActivator() {
        // Every service fetched in doStart appears in the first list; the second list names the
        // one service this activator registers.
        super(
                sids(SERVER_SETTINGS_SID, CONFIG_MANAGER_SID, CONNECTION_SETTINGS_MANAGER_SID, ALERTS_MANAGER_SID, PRODUCT_MODEL_MANAGER_SID, NODE_LICENSE_SERVICE_SID, SNMP_MANAGER_SID, NODE_ACTOR_SYSTEM_SID, FILE_LOCATIONS_SID, ADVISORY_FORWARDER_SID, NODE_DEVICE_DISCOVERY_SETTINGS_SERVICE_SID, SERVER_TO_NODE_SETTINGS_SID),
                sids(DISCOVERY_MANAGER_SID)
        );
    }


    @Override
    public void doStart(BundleContext context) throws Exception {
        ServerSettings serverSettings = get(SERVER_SETTINGS_SID);
        SdfConfigManager configManager = get(CONFIG_MANAGER_SID);
        ConnectionSettingsManager connectionSettingsManager = get(CONNECTION_SETTINGS_MANAGER_SID);
        AlertsManager alertsManager = get(ALERTS_MANAGER_SID);
        ProductModelManager productManager = get(PRODUCT_MODEL_MANAGER_SID);
        LicensePropertiesService licensePropertiesService = get(NODE_LICENSE_SERVICE_SID);
        SnmpManager snmpManager = get(SNMP_MANAGER_SID);
        NodeActorSystem nodeActorSystem = get(NODE_ACTOR_SYSTEM_SID);
        FileLocations fileLocations = get(FILE_LOCATIONS_SID);
        AdvisoryForwarder forwarder = get(ADVISORY_FORWARDER_SID);

        NodeDeviceDiscoverySettingsService deviceDiscoverySettingsService = get(NODE_DEVICE_DISCOVERY_SETTINGS_SERVICE_SID);
        ServerToNodeSettingsService serverToNodeSettingsService = get(SERVER_TO_NODE_SETTINGS_SID);

        // The actor system fetched above is not passed to the manager; it is used only to start
        // the actor below.
        discoveryManager = new DiscoveryManagerImpl(fileLocations, configManager, connectionSettingsManager, alertsManager, productManager, licensePropertiesService, serverSettings, snmpManager, forwarder, deviceDiscoverySettingsService, serverToNodeSettingsService);

        // Registration happens before the actor is started, so the instance is already published
        // when the actor receives it.
        register(discoveryManager, DISCOVERY_MANAGER_SID);

        // The helper is looked up, not created, so an actor must already be registered under
        // NODE_AGG_RX_HELPER_AID when this runs.
        ActorRef aggRxHelper = nodeActorSystem.lookupService(NODE_AGG_RX_HELPER_AID);
        nodeActorSystem.startService(NODE_DISCOVERY_MANAGER_AID, AggRxDiscoveryManagerActor.props(aggRxHelper, discoveryManager));
    }


    @Override
    public void doStop(BundleContext context) throws Exception {

        // close is called on the same instance the actor was given; the actor itself is not
        // stopped in this method.
        discoveryManager.close();
        discoveryManager = null;

    }

}
