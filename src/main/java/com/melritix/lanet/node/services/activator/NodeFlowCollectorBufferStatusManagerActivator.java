/*
 * Runs the flow collector buffer status manager for this node. It builds the manager from the node
 * id and registers it, then wraps the same instance in an InvocationActor. It then starts an AggRx
 * service actor that receives the invoker, the node's AggRx helper actor, the node id and the
 * server-side buffer status manager actor id. Stop shuts the manager down and releases it.
 */
package com.melritix.lanet.node.services.activator;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.core.tech.flow.actor.AggRxFlowCollectorBufferStatusManagerServiceActor;
import com.melritix.lanet.server.core.tech.netflow.FlowCollectorBufferStatusManagerImpl;
import com.melritix.lanet.server.node.actor.ServerActorIds;

public class NodeFlowCollectorBufferStatusManagerActivator extends AutoBundleActivator {
    private FlowCollectorBufferStatusManagerImpl flowCollectorBufferStatusManagerImpl;

    public NodeFlowCollectorBufferStatusManagerActivator() {
        super(sids(NodeServicesSids.NODE_ACTOR_SYSTEM_SID, NodeServicesSids.NODE_ID_SID),
            sids(NodeServicesSids.FLOW_COLLECTOR_BUFFER_STATUS_MANAGER_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        // The node id is used twice: to build the manager and as an argument to the service actor.
        NodeId nodeId = get(NodeServicesSids.NODE_ID_SID);

        flowCollectorBufferStatusManagerImpl = new FlowCollectorBufferStatusManagerImpl(nodeId);
        register(flowCollectorBufferStatusManagerImpl, NodeServicesSids.FLOW_COLLECTOR_BUFFER_STATUS_MANAGER_SID);

        NodeActorSystem nodeActorSystem = get(NodeServicesSids.NODE_ACTOR_SYSTEM_SID);

        ActorRef invoker = nodeActorSystem.startActor(
            InvocationActor.props(flowCollectorBufferStatusManagerImpl),
            "InvocationActor.FlowCollectorBufferStatusManagerImpl"
        );

        // The helper actor is fetched from the actor system, not started here, and is passed on to
        // the service actor.
        ActorRef aggRxHelper = nodeActorSystem.getService(NodeActorIds.NODE_AGG_RX_HELPER_AID);
        // The server-side actor id is passed as a plain value. No actor is started under it in
        // this activator.
        nodeActorSystem.startService(
            NodeActorIds.NODE_FLOW_COLLECTOR_BUFFER_STATUS_MANAGER_AID,
            AggRxFlowCollectorBufferStatusManagerServiceActor.props(invoker, aggRxHelper, nodeId, ServerActorIds.SERVER_FLOW_COLLECTOR_BUFFER_STATUS_MANAGER_AID)
        );
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        flowCollectorBufferStatusManagerImpl.shutdown();
        flowCollectorBufferStatusManagerImpl = null;
    }
}
