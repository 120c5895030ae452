/*
 * Creates the port manager from the config, alerts and connection managers and registers it under
 * NBAR_PORT_MANAGER_SID. It serves the manager to the node actor system through an InvocationActor
 * and an AggRxNbarPortManagerActor under NODE_NBAR_PORT_MANAGER_AID. Stopping only drops the
 * reference.
 */
package com.melritix.lanet.node.services.activator;

import static com.melritix.lanet.node.service.NodeServicesSids.ALERTS_MANAGER_SID;
import static com.melritix.lanet.node.service.NodeServicesSids.CONFIG_MANAGER_SID;
import static com.melritix.lanet.node.service.NodeServicesSids.CONNECTION_MANAGER_SID;
import static com.melritix.lanet.node.service.NodeServicesSids.NBAR_PORT_MANAGER_SID;
import static com.melritix.lanet.node.service.NodeServicesSids.NODE_ACTOR_SYSTEM_SID;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.node.distribution.qos.AggRxNbarPortManagerActor;
import com.melritix.lanet.node.distribution.qos.NodeNbarPortManagerImpl;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;

import akka.actor.ActorRef;

/**
 * Manages the NBAR port mappings and unclassified-port debugging of this node's devices for the
 * server's AggTxNbarPortManagerActor.
 */
public final class NodeNbarPortManagerActivator extends AutoBundleActivator {

    private NodeNbarPortManagerImpl nbarPortManager;

    public NodeNbarPortManagerActivator() {
        // All four required ids are read in doStart. The actor system is used only to start the
        // two actors.
        super(
                sids(
                        CONFIG_MANAGER_SID,
                        ALERTS_MANAGER_SID,
                        CONNECTION_MANAGER_SID,
                        NODE_ACTOR_SYSTEM_SID
                ),
                sids(NBAR_PORT_MANAGER_SID)
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        nbarPortManager = new NodeNbarPortManagerImpl(
                get(CONFIG_MANAGER_SID),
                get(ALERTS_MANAGER_SID),
                get(CONNECTION_MANAGER_SID));
        // Registration precedes the actors, so a failure while starting them leaves the manager
        // registered.
        register(nbarPortManager, NBAR_PORT_MANAGER_SID);

        final NodeActorSystem nodeActorSystem = get(NODE_ACTOR_SYSTEM_SID);
        // The invocation actor is named after the implementation class. Its ref is the only thing
        // the AggRx actor receives.
        final ActorRef invoker = nodeActorSystem.startActor(InvocationActor.props(nbarPortManager),
                "InvocationActor.NodeNbarPortManagerImpl");
        // The started actor's ref is not kept, so doStop has no handle to it.
        nodeActorSystem.startService(NodeActorIds.NODE_NBAR_PORT_MANAGER_AID, AggRxNbarPortManagerActor.props(invoker));
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // The manager holds no threads; the debug state it keeps lives in memory only.
        nbarPortManager = null;
    }
}
