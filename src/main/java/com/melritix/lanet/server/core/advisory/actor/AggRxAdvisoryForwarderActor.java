package com.melritix.lanet.server.core.advisory.actor;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.Terminated;

import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.util.Result;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.ActorId;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.msg.ResultMsg;
import com.melritix.lanet.server.akka.util.bridge.Invocation;
import com.melritix.lanet.server.core.advisory.AdvisoryParams;
import com.melritix.lanet.server.node.actor.AggRxHelperActor;

import java.util.LinkedList;
import java.util.Queue;

/**
 * This actor is a child of a node. It receives advisories from the aggregation tx from a parent
 * node, and redirects it to the local aggregation rx.
 */
public class AggRxAdvisoryForwarderActor extends AbstractActor {

    private NodeId nodeId;
    private String nodeName;
    private final Queue<InvocationMsg> queuedMsgs;
    private ActorRef txReference;
    private boolean isServerActive = false;

    private AggRxAdvisoryForwarderActor(ActorRef aggRxHelperActor, ActorId helperActorId, NodeId nodeId) {
        if(aggRxHelperActor == null){
            throw new IllegalArgumentException("aggRxHelper is null");
        }
        this.queuedMsgs = new LinkedList<>();
        this.nodeId = nodeId;
        // Registers for ServiceAddedMsg and ServiceRemovedMsg about the rx service.
        tell(aggRxHelperActor, new AggRxHelperActor.WatchServiceMsg(nextMsgId(), helperActorId));
    }

    public static Props props(ActorRef aggRxHelperActor, ActorId helperActorId, NodeId nodeId) {
        return Props.create(AggRxAdvisoryForwarderActor.class, aggRxHelperActor, helperActorId, nodeId);
    }

    @Override
    protected boolean handleMsg(Object msg) {
        /*
         * As long as we get an InvocationMsg from a parent node, it means we have to forward it to
         * our local aggregation rx whatever the parameters (might be a request to update localhost
         * info).
         */
        if(msg instanceof Terminated){
            // Terminated is consumed without any action.
            return true;
        }
        else if (msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = (InvocationMsg) msg;
            // Until a ServiceAddedMsg has supplied the rx reference, invocations are queued
            // instead of dropped.
            if(!isServerActive || txReference == null){
                queuedMsgs.add(invocationMsg);
            }
            else{
                fireAdvisory(invocationMsg);
            }

            // Success is acknowledged at once, even for a queued invocation, so the sender never
            // learns whether delivery happened.
            respond(new ResultMsg<>(nextMsgId(), invocationMsg.getMsgId(), Result.success(null)));
            return true;
        }
        else if(msg instanceof AggRxHelperActor.ServiceAddedMsg){
            isServerActive = true;
            txReference = ((AggRxHelperActor.ServiceAddedMsg)msg).getService();
            // Queued invocations are flushed in arrival order before clearing, so none are lost or
            // sent twice.
            for(InvocationMsg invMsg : queuedMsgs){
                fireAdvisory(invMsg);
            }
            queuedMsgs.clear();
            return true;
        }
        else if(msg instanceof AggRxHelperActor.ServiceRemovedMsg){
            // After removal, new invocations queue again until the next ServiceAddedMsg.
            isServerActive = false;
            txReference = null;
            return true;
        }
        else if (msg instanceof ResultMsg) {
            tell(getSender(), msg);
            return true;
        }

        return false;
    }

    private void fireAdvisory(InvocationMsg invocationMsg){
        Object[] oldArgs = invocationMsg.getArgs();
        // Expects the first argument to be AdvisoryParams; any other type fails with
        // ClassCastException.
        AdvisoryParams oldparams = (AdvisoryParams) oldArgs[0];
        // The advisory is rebuilt with every field kept except the node id, which becomes this
        // forwarder's nodeId.
        AdvisoryParams params = new AdvisoryParams(oldparams.getDeliveryMode(), oldparams.getExpirationAgeMillis(), oldparams.getSeverity(),
                oldparams.getTitle(), oldparams.getMessage(), oldparams.getPayload(), nodeId);
        //Replace first parameter by the new one with the right node id.
        oldArgs[0] = params;
        // The original msg id is kept so a reply can be matched to the first request.
        InvocationMsg newInvMsg = new InvocationMsg(invocationMsg.getMsgId(), new Invocation(invocationMsg.getInvocation().getMethod(), oldArgs));
        tell(txReference, newInvMsg);
    }
}
