/*
 * Actor that fans every incoming invocation out to the service actors of all currently known
 * nodes. The constructor asks the helper actor to watch the given actor id. The helper's add and
 * remove messages then keep activeServices in step, keyed by node. Each InvocationMsg is sent to
 * every service and answered at once with a null success. Replies coming back from the services
 * are ignored.
 */
package com.melritix.lanet.node.distribution.flow;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.Terminated;

import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.util.Result;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.ActorId;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.msg.ResultMsg;
import com.melritix.lanet.server.node.actor.AggTxHelperActor;

import java.util.HashMap;

public class AggTxFlowDashboardExecuteQueryActor extends AbstractActor  {

    /**
     * Service actor per node. A second ServiceAddedMsg for the same node replaces the earlier
     * reference, and removal drops it.
     */
    private HashMap<NodeId, ActorRef> activeServices;
    public AggTxFlowDashboardExecuteQueryActor(ActorRef aggTxHelperActor, ActorId nodeActorId) {

        if (aggTxHelperActor == null) {
            throw new IllegalArgumentException("aggTxHelperActor is null");
        }
        if (nodeActorId == null) {
            throw new IllegalArgumentException("nodeActorId is null");
        }
        activeServices = new HashMap<>();
        // Sent during construction so service add and remove notifications start arriving.
        tell(aggTxHelperActor, new AggTxHelperActor.WatchServiceMsg(nextMsgId(), nodeActorId));
    }

    public static Props props(ActorRef aggTxHelperActor, ActorId nodeActorId) {
        return Props.create(AggTxFlowDashboardExecuteQueryActor.class, aggTxHelperActor, nodeActorId);
    }

    @Override
    protected boolean handleMsg(Object msg) {

        if (msg instanceof Terminated) {
            return true;
        }

        if (msg instanceof AggTxHelperActor.ServiceAddedMsg) {
            AggTxHelperActor.ServiceAddedMsg serviceAddMsg = (AggTxHelperActor.ServiceAddedMsg) msg;
            activeServices.put(serviceAddMsg.getNodeId(), serviceAddMsg.getService() );
            return true;
        }

        if (msg instanceof AggTxHelperActor.ServiceRemovedMsg) {
            AggTxHelperActor.ServiceRemovedMsg serviceRemovedMsg = (AggTxHelperActor.ServiceRemovedMsg) msg;
            activeServices.remove(serviceRemovedMsg.getNodeId());
            return true;
        }

        if (msg instanceof InvocationMsg ) {
            InvocationMsg invocationMsg = (InvocationMsg) msg;
            // With no known services nothing is sent, but the caller is still acknowledged below.
            for (ActorRef listener : activeServices.values()) {
                tell(listener, invocationMsg);
            }
            // The acknowledgement does not wait for any service and carries no data from them.
            respond(new ResultMsg<>(nextMsgId(), invocationMsg.getMsgId(), Result.success(null)));
            return true;
        }

        // Service replies are ignored, since the caller has already been answered.
        if (msg instanceof ResultMsg)
            return true;

        return false;
    }
}
