/*
 * Creates the node's auto-discovery manager from the node id, the discovery manager and the
 * connection settings manager, registers it as a service, and then starts an actor that exposes it
 * to the aggRx side. The aggRx helper actor is looked up by id in the node actor system and passed
 * to the new actor together with the same manager instance. doStop closes that manager and clears
 * the field.
 */
package com.melritix.lanet.node.services.activator;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.settings.ConnectionSettingsManager;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.server.core.devicediscovery.NodeDiscoveryManager;
import com.melritix.lanet.server.core.discoverymanager.AutoDiscoveryManagerImpl;
import com.melritix.lanet.server.core.discoverymanager.actor.AggRxAutoDiscoveryManagerActor;

import static com.melritix.lanet.node.actor.NodeActorIds.*;
import static com.melritix.lanet.node.service.NodeServicesSids.*;

public class NodeAutoDiscoveryManagerActivator extends AutoBundleActivator {

    private AutoDiscoveryManagerImpl autoDiscoveryManager;

    public NodeAutoDiscoveryManagerActivator() {
        super(sids(NODE_ID_SID,
                   NODE_ACTOR_SYSTEM_SID,
                   DISCOVERY_MANAGER_SID,
                   CONNECTION_SETTINGS_MANAGER_SID
              ),
              sids(AUTO_DISCOVERY_MANAGER_SID)
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        final NodeId nodeId = get(NODE_ID_SID);
        final ConnectionSettingsManager connectionSettingsManager = get(CONNECTION_SETTINGS_MANAGER_SID);
        final NodeActorSystem nodeActorSystem = get(NODE_ACTOR_SYSTEM_SID);
        final NodeDiscoveryManager discoveryManager = get(DISCOVERY_MANAGER_SID);

        // Registration happens before the actor starts, so the registry and the actor share this
        // one instance.
        autoDiscoveryManager = new AutoDiscoveryManagerImpl(nodeId, discoveryManager, connectionSettingsManager);

        register(autoDiscoveryManager, AUTO_DISCOVERY_MANAGER_SID);

        // *** ACTORS

        // to access aggRx
        final ActorRef aggRxHelper = nodeActorSystem.lookupService(NODE_AGG_RX_HELPER_AID);

        // actors
        nodeActorSystem.startService(
            NODE_AUTO_DISCOVERY_MANAGER_AID,
            AggRxAutoDiscoveryManagerActor.props(aggRxHelper, autoDiscoveryManager)
        );
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // doStop expects a prior doStart to have set the field; close runs on the same instance
        // the actor was given, and only then is the field cleared.
        autoDiscoveryManager.close();
        autoDiscoveryManager = null;
    }
}
