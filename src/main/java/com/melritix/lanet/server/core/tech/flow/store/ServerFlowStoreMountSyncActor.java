/*
 * Akka actor that asks the aggregate transaction helper to watch a service. When told that the
 * service was added on the local node, it makes the flow store mount push its configuration. An
 * added message naming another node, and any other message, is left unhandled by returning false.
 */
package com.melritix.lanet.server.core.tech.flow.store;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.server.akka.ActorId;
import com.melritix.lanet.server.node.actor.AbstractAggTxActor;
import com.melritix.lanet.server.node.actor.AggTxHelperActor;

public class ServerFlowStoreMountSyncActor extends AbstractAggTxActor {
    private final NodeId localNodeId;
    private final FlowStoreMount mount;

    private ServerFlowStoreMountSyncActor(ActorRef aggTxHelper, ActorId serviceId, NodeId localNodeId,
                                          FlowStoreMount mount) {
        super(aggTxHelper, serviceId);
        this.localNodeId = localNodeId;
        this.mount = mount;

        // The watch request is sent from the constructor with a fresh message id, so watching
        // starts as soon as the actor is created.
        tell(aggTxHelper, new AggTxHelperActor.WatchServiceMsg(nextMsgId(),
                                                               serviceId));
    }

    public static Props props(ActorRef aggTxHelperActor, ActorId serviceId, NodeId localNodeId,
                              FlowStoreMount mount) {
        // Props.create passes these arguments to the private constructor by reflection, which lets
        // the constructor stay private.
        return Props.create(ServerFlowStoreMountSyncActor.class, aggTxHelperActor, serviceId, localNodeId, mount);
    }

    @Override
    protected boolean handleMsg(Object msg) {
        if (msg instanceof AggTxHelperActor.ServiceAddedMsg) {
            AggTxHelperActor.ServiceAddedMsg addedMsg = (AggTxHelperActor.ServiceAddedMsg) msg;
            if (addedMsg.getNodeId().equals(localNodeId)) {
                this.mount.pushMountConfig();
                return true;
            }
        }
        return false;
    }
}
