/*
 * Actor that relays FlowLongTermReportConfigService calls to a remote service actor found through
 * the helper actor. The constructor asks the helper to watch the given actor id. ServiceAddedMsg
 * then supplies the reference that later invocations are sent to. Until a reference has arrived,
 * every invocation is answered at once with a null success. getOperationalInfo waits for the
 * service's answer. setLastEndTimeProcessed is sent on and acknowledged immediately.
 */
package com.melritix.lanet.node.distribution.flow;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.drawbridge.reachwatch.Unreachable;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.util.Result;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.ActorId;
import com.melritix.lanet.server.akka.MsgProcessor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.msg.ResultMsg;
import com.melritix.lanet.server.core.tech.netflow.task.dashboard.NodeFlowLongTermReportConfigOperationalInfo;
import com.melritix.lanet.server.core.tech.nodedistro.flow.FlowLongTermReportConfigService;
import com.melritix.lanet.server.node.actor.AggRxHelperActor;

public class AggRxNodeFlowLongTermReportConfigServiceActor extends AbstractActor {

    private boolean isServerActive = false;
    /**
     * The service reference from the most recent ServiceAddedMsg. ServiceRemovedMsg leaves it set,
     * so invocations keep going to the last added service.
     */
    private ActorRef txReference;

    private AggRxNodeFlowLongTermReportConfigServiceActor(ActorRef aggRxHelperActor, ActorId actorId) {
        if (aggRxHelperActor == null) {
            throw new IllegalArgumentException("aggRxHelperActor is null");
        }
        if (actorId == null) {
            throw new IllegalArgumentException("actorId is null");
        }
        // Sent during construction, so add and remove notifications for this actor id can reach
        // this actor from the start.
        tell(aggRxHelperActor, new AggRxHelperActor.WatchServiceMsg(nextMsgId(), actorId));
    }

    public static Props props(ActorRef aggRxHelperActor, ActorId actorId) {
        return Props.create(AggRxNodeFlowLongTermReportConfigServiceActor.class, aggRxHelperActor, actorId);
    }

    @Override
    protected boolean handleMsg(Object msg) throws Exception {

        if (msg instanceof  Unreachable) {
            // Unreachable messages reaching handleMsg are accepted and ignored.
            return true;
        }

        if (msg instanceof AggRxHelperActor.ServiceAddedMsg) {
            isServerActive = true;
            txReference = ((AggRxHelperActor.ServiceAddedMsg) msg).getService();
            return true;
        }

        if (msg instanceof AggRxHelperActor.ServiceRemovedMsg) {
            isServerActive = false;
            return true;
        }

        if (msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = (InvocationMsg) msg;
            if (txReference != null) {
                NodeFlowLongTermReportConfigServiceInvocationHandlers handler =
                        new NodeFlowLongTermReportConfigServiceInvocationHandlers(getSender(), invocationMsg);
                invocationMsg.getInvocation().invoke(handler);
            } else {
                // With no service known yet, the caller still gets a reply: a success carrying
                // null.
                respond(new ResultMsg<>(nextMsgId(), invocationMsg.getMsgId(), Result.success(null)));
            }
            return true;
        }

        if (msg instanceof ResultMsg) {
            // ResultMsg messages reaching handleMsg are accepted and ignored.
            return true;
        }
        return false;
    }

    private class NodeFlowLongTermReportConfigServiceInvocationHandlers extends AbstractInvocationHandlers
            implements FlowLongTermReportConfigService {

        public NodeFlowLongTermReportConfigServiceInvocationHandlers(ActorRef sender, InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        @Override
        public NodeFlowLongTermReportConfigOperationalInfo getNewOperationalInfo() {
            // Returns null and sends no reply.
            return null;
        }

        @Override
        public NodeFlowLongTermReportConfigOperationalInfo getOperationalInfo() {
            tell(txReference, invocationMsg);
            // The unchanged invocation is sent, so the service's reply is awaited under the
            // caller's own message id.
            onResponseOrUnreachable(invocationMsg.getMsgId(), txReference, new MsgProcessor() {
                @Override
                public void process(Object msg) throws Exception {
                    if (msg instanceof Unreachable) {
                        // An unreachable service is reported to the caller as a success with a
                        // null result, not as a failure.
                        tell(sender, new ResultMsg(nextMsgId(), invocationMsg.getMsgId(), Result.success(null)));
                    } else if (msg instanceof ResultMsg) {
                        ResultMsg result = (ResultMsg)msg;
                        Result r = result.getResult();
                        // The service's Result is rewrapped under a new message id that answers
                        // the caller's original message id.
                        ResultMsg resultMsg = new ResultMsg(nextMsgId(), invocationMsg.getMsgId(), r);
                        tell(sender, resultMsg);
                    }
                }
            });
            return null;
        }

        @Override
        public void setLastEndTimeProcessed(NodeId nodeId, long lastEndTimeProcessed) {
            tell(txReference, invocationMsg);
            // The caller is acknowledged right away; the service's own outcome is not awaited.
            respondWithSuccessResult(null);
        }
    }
}
