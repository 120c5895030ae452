/*
 * Takes each invocation in two steps: it first asks the helper actor to look up the target node's
 * log consolidator service, then acts on the lookup reply by either sending the invocation on or
 * failing it. The caller and the invocation ride with the lookup inside an Envelope, so the actor
 * keeps no state between the two steps. Only the helper reference is kept; it is passed in, not
 * created here.
 */
package com.melritix.lanet.server.log;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeUnavailableException;
import com.melritix.lanet.commons.util.Result;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.Envelope;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.msg.ResultMsg;
import com.melritix.lanet.server.node.actor.AggTxHelperActor;

/**
 * The server's {@link LogConsolidator} actor. Each LogConsolidator invocation carries the id of the
 * node it is for as its first argument; the invocation is passed to that node's log consolidator
 * service, which answers the caller. If the node or its service is not found the caller gets a
 * failure result.
 */
public final class AggTxLogConsolidatorActor extends AbstractActor {

    /**
     * Resolves a node's service actor for a lookup and carries out the later invoke request on the
     * caller's behalf.
     */
    private final ActorRef aggTxHelperActor;

    private AggTxLogConsolidatorActor(ActorRef aggTxHelperActor) {
        if (aggTxHelperActor == null) {
            throw new IllegalArgumentException("aggTxHelperActor is null");
        }
        this.aggTxHelperActor = aggTxHelperActor;
    }

    public static Props props(ActorRef aggTxHelperActor) {
        if (aggTxHelperActor == null) {
            throw new IllegalArgumentException("aggTxHelperActor is null");
        }
        return Props.create(AggTxLogConsolidatorActor.class, aggTxHelperActor);
    }

    @Override
    protected boolean handleMsg(Object msg) {
        if (msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = (InvocationMsg) msg;
            Object[] args = invocationMsg.getArgs();
            // A null or empty argument list, or a first argument that is not a NodeId (a null
            // nodeId included, since instanceof is false for null), is rejected here before any
            // lookup is made.
            if (args == null || args.length == 0 || !(args[0] instanceof NodeId)) {
                // The reply carries the invocation's message id as its correlation id, so the
                // caller can match the failure to its request.
                tell(getSender(), new ResultMsg(nextMsgId(), invocationMsg.getMsgId(),
                        Result.failure(new IllegalArgumentException("no node id given for " + invocationMsg.getMethod().getName()))));
                return true;
            }

            // The Envelope carries the caller and the invocation through the lookup.
            tell(aggTxHelperActor, new AggTxHelperActor.LookupNodeServiceMsg(nextMsgId(), (NodeId) args[0],
                    NodeActorIds.NODE_LOG_CONSOLIDATOR_AID, new Envelope<>(getSender(), invocationMsg)));
            return true;
        } else if (msg instanceof AggTxHelperActor.LookupNodeServiceResultMsg) {
            AggTxHelperActor.LookupNodeServiceResultMsg resultMsg = (AggTxHelperActor.LookupNodeServiceResultMsg) msg;
            // The cast only holds because every lookup this actor sends carries an Envelope of an
            // InvocationMsg as its data.
            @SuppressWarnings("unchecked")
            Envelope<InvocationMsg> env = (Envelope<InvocationMsg>) resultMsg.getData();
            ActorRef service = resultMsg.getService();

            if (service != null) {
                // The original message id and the original sender are passed along, so the answer
                // is matched to, and reaches, the first caller rather than this actor.
                tell(aggTxHelperActor, new AggTxHelperActor.InvokeServiceMsg(env.getMsg().getMsgId(), env.getSender(), service,
                        env.getMsg().getInvocation()));
            } else {
                // A lookup that found no service turns into a NodeUnavailableException naming both
                // the service id and the node.
                Result<?> result = Result.failure(new NodeUnavailableException(
                        String.format("service %s not found for node %s", resultMsg.getActorId(), resultMsg.getNodeId())));
                tell(env.getSender(), new ResultMsg(nextMsgId(), env.getMsg().getMsgId(), result));
            }
            return true;
        }
        // Anything else is left unhandled for the base class.
        return false;
    }
}
