/*
 * Keeps a table of data management service actors, one per node, and routes invocations through
 * it. The constructor subscribes to a helper actor, and the table is then filled by
 * ServiceAddedMsg and emptied by ServiceRemovedMsg. A call whose only argument is a NodeId goes to
 * that node's service, or gets a failed ResultMsg when no service is known for it. Any other call
 * is forwarded to every known service. Terminated is accepted and ignored.
 */
package com.melritix.lanet.server.core.datamanagement.actor;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.Terminated;

import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeUnavailableException;
import com.melritix.lanet.commons.util.Result;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.ActorId;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.msg.ResultMsg;
import com.melritix.lanet.server.node.actor.AggTxHelperActor;

import java.util.HashMap;
import java.util.Map;

public class AggTxDataManagementServiceActor extends AbstractActor {

    /**
     * Keyed by NodeId, so a second ServiceAddedMsg for the same node replaces the earlier ref. The
     * map is only read or changed inside handleMsg.
     */
    private final Map<NodeId, ActorRef> servicesMap = new HashMap<>();

    private AggTxDataManagementServiceActor(ActorRef aggTxHelperActor, ActorId actorId) {
        if (aggTxHelperActor == null)
            throw new IllegalArgumentException("aggTxHelperActor is null");

        if (actorId == null)
            throw new IllegalArgumentException("actorId is null");

        // The subscription is sent once, from the constructor, so the map stays empty until the
        // helper reports services. A broadcast handled while the map is empty forwards to nothing
        // and sends no reply.
        tell(aggTxHelperActor, new AggTxHelperActor.WatchServiceMsg(nextMsgId(), actorId));
    }

    public static Props props(ActorRef aggTxHelperActor, ActorId actorId) {
        return Props.create(AggTxDataManagementServiceActor.class, aggTxHelperActor, actorId);
    }

    @Override
    protected boolean handleMsg(Object msg) throws Exception {
        if (msg instanceof Terminated) {
            return true;
        }
        if (msg instanceof AggTxHelperActor.ServiceAddedMsg) {
            AggTxHelperActor.ServiceAddedMsg addedMsg = (AggTxHelperActor.ServiceAddedMsg) msg;
            servicesMap.put(addedMsg.getNodeId(), addedMsg.getService());
            return true;
        }
        if (msg instanceof AggTxHelperActor.ServiceRemovedMsg) {
            AggTxHelperActor.ServiceRemovedMsg removedMsg = (AggTxHelperActor.ServiceRemovedMsg) msg;
            servicesMap.remove(removedMsg.getNodeId());
            return true;
        }
        if (msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = (InvocationMsg) msg;
            // For example, args [nodeA] targets only nodeA's service, while args [nodeA, x] or an
            // empty args array falls through to the broadcast below.
            if (invocationMsg.getArgs().length == 1 && invocationMsg.getArgs()[0] instanceof NodeId) {
                NodeId id = (NodeId) invocationMsg.getArgs()[0];
                ActorRef service = servicesMap.get(id);
                if (service != null) {
                    forward(service, invocationMsg);
                } else {
                    // The failure goes back to the sender and carries the invocation's msg id, so
                    // the caller can match it to its request.
                    tell(getSender(), new ResultMsg(nextMsgId(), invocationMsg.getMsgId(),
                            Result.failure(new NodeUnavailableException("data management service not found for node " + id))));
                }
                return true;
            }

            for (ActorRef service : servicesMap.values()) {
                forward(service, invocationMsg);
            }

            return true;
        }

        return false;
    }
}
