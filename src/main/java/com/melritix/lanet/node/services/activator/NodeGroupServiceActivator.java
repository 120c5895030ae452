package com.melritix.lanet.node.services.activator;

import static com.melritix.lanet.node.service.NodeServicesSids.NODE_ACTOR_SYSTEM_SID;
import static com.melritix.lanet.node.service.NodeServicesSids.NODE_CONF_PROP_NODE_STORE_SID;
import static com.melritix.lanet.node.service.NodeServicesSids.NODE_GROUP_SERVICE_SID;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.node.services.NodeGroupServiceImpl;
import com.melritix.lanet.node.services.actor.AggRxGroupServiceActor;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;

import akka.actor.ActorRef;

/**
 * Keeps the node's copy of the groups. The server's AggTxGroupServiceActor replicates group
 * configuration and statuses into it through the actor under NODE_GROUP_SERVICE_AID.
 */
public final class NodeGroupServiceActivator extends AutoBundleActivator {

    private NodeGroupServiceImpl nodeGroupService;

    public NodeGroupServiceActivator() {
        super(sids(NODE_CONF_PROP_NODE_STORE_SID, NODE_ACTOR_SYSTEM_SID), sids(NODE_GROUP_SERVICE_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        // Restores the persisted groups before anyone can see the service.
        nodeGroupService = new NodeGroupServiceImpl(get(NODE_CONF_PROP_NODE_STORE_SID));
        register(nodeGroupService, NODE_GROUP_SERVICE_SID);

        final NodeActorSystem nodeActorSystem = get(NODE_ACTOR_SYSTEM_SID);
        final ActorRef invoker = nodeActorSystem.startActor(InvocationActor.props(nodeGroupService),
                "InvocationActor.NodeGroupServiceImpl");
        nodeActorSystem.startService(NodeActorIds.NODE_GROUP_SERVICE_AID, AggRxGroupServiceActor.props(invoker));
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // Waits for a pending write of the group configuration.
        nodeGroupService.close();
        nodeGroupService = null;
    }
}
