/*
 * Creates the node's LAN detailed polling manager from the config, SNMP and connection settings
 * services, and registers it under LAN_DETAILED_POLLING_MANAGER_SID. doStart registers the manager
 * first, then starts an InvocationActor around it, then starts a service actor under
 * NODE_LAN_DETAILED_POLLING_MANAGER_AID that receives that invoker. doStop closes the manager. The
 * private message helpers only build tagged status strings from the runtime class name.
 */
package com.melritix.lanet.node.services.activator;

import static com.melritix.lanet.node.actor.NodeActorIds.*;
import static com.melritix.lanet.node.service.NodeServicesSids.*;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.settings.ConnectionSettingsManager;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.core.lan.NodeLanDetailedPollingManagerImpl;
import com.melritix.lanet.server.core.lan.actor.AggRxLanDetailedPollingManagerActor;
import com.melritix.lanet.server.core.snmp.SnmpManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class NodeLanDetailedPollingManagerActivator extends AutoBundleActivator {

    private static final Logger LOGGER = LogManager.getLogger();

    private NodeLanDetailedPollingManagerImpl lanDetailedPollingManager;

    public NodeLanDetailedPollingManagerActivator() {
        // Declares the four services read in doStart and the single id it registers.
        super(sids(CONFIG_MANAGER_SID, SNMP_MANAGER_SID, CONNECTION_SETTINGS_MANAGER_SID, NODE_ACTOR_SYSTEM_SID),
                sids(LAN_DETAILED_POLLING_MANAGER_SID));
    }

    /**
     * Builds the tagged text, which for this class is "***LanDetailedPolling*** Started
     * NodeLanDetailedPollingManagerActivator".
     */
    private Object startedMessage() {
        return "***LanDetailedPolling*** Started " + getClass().getSimpleName();
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        SdfConfigManager configManager = get(CONFIG_MANAGER_SID);
        SnmpManager snmpManager = get(SNMP_MANAGER_SID);
        ConnectionSettingsManager connectionSettingsManager = get(CONNECTION_SETTINGS_MANAGER_SID);
        lanDetailedPollingManager = new NodeLanDetailedPollingManagerImpl(configManager, snmpManager, connectionSettingsManager);

        // The manager is registered before either actor is started, so it appears in the registry
        // before its actor route exists.
        register(lanDetailedPollingManager, LAN_DETAILED_POLLING_MANAGER_SID);

        NodeActorSystem nodeActorSystem = get(NODE_ACTOR_SYSTEM_SID);
        // The invoker wraps the same manager instance that was just registered, under a fixed
        // actor name.
        ActorRef invoker = nodeActorSystem.startActor(
                InvocationActor.props(lanDetailedPollingManager),
                "InvocationActor.NodeLanDetailedPollingManagerImpl");
        // The service actor receives only the invoker, so it reaches the manager through that
        // actor.
        Props props = AggRxLanDetailedPollingManagerActor.props(invoker);
        nodeActorSystem.startService(NODE_LAN_DETAILED_POLLING_MANAGER_AID, props);
    }

    private Object stoppingMessage() {
        // Same pattern as the started text, with "Stopping" in place of "Started".
        return "***LanDetailedPolling*** Stopping " + getClass().getSimpleName();
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // This assumes doStart has run and set the field. Nulling it afterwards drops the
        // reference to the closed manager.
        lanDetailedPollingManager.close();
        lanDetailedPollingManager = null;
    }

    private Object startingMessage() {
        // Same pattern as the started text, with "Starting" in place of "Started".
        return "***LanDetailedPolling*** Starting " + getClass().getSimpleName();
    }

}
