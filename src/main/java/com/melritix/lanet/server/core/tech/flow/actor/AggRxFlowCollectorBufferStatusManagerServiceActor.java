/*
 * Relays flow collector buffer status traffic between one node's delegate service actor and its
 * aggregating counterpart. Service calls that arrive as invocation messages are forwarded to the
 * delegate. Status events that the delegate sends back through a listener proxy are re-sent to the
 * counterpart with this node's id as their source. The counterpart's actor reference is learned
 * from the helper's service added and removed messages after the constructor asks the helper to
 * watch it. Events arriving before that reference is known, or after it is cleared, are dropped.
 */
package com.melritix.lanet.server.core.tech.flow.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.remote.netflow.listener.FlowCollectorBufferStatusListener;
import com.melritix.lanet.remote.service.FlowCollectorBufferStatusManagerService;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.ActorId;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.util.bridge.AsyncInvocationSender;
import com.melritix.lanet.server.node.actor.AggRxHelperActor;

/**
 * AggRx side of the flow collector buffer status manager: forwards service invocations to the delegate and
 * propagates buffer status changes from the delegate, tagged with this node's id, to the
 * {@link AggTxFlowCollectorBufferStatusManagerServiceActor} AggTx counterpart.
 */
public class AggRxFlowCollectorBufferStatusManagerServiceActor extends AbstractActor {

    private final NodeId nodeId;
    private final ActorRef delegate;
    private final ActorRef aggRxHelperActor;
    /**
     * Null until a matching ServiceAddedMsg arrives, and reset to null when that service is
     * removed; it is the only destination for status events.
     */
    private ActorRef aggTxFlowCollectorActor;
    private final ActorId aggTxFlowCollectorId;
    /**
     * Proxy whose listener calls come back to this actor as invocation messages, where handleMsg
     * tags them with nodeId and relays them.
     */
    private final FlowCollectorBufferStatusListener implListener;
    /**
     * Proxy that turns addListener and removeListener calls into messages to the delegate.
     */
    private final FlowCollectorBufferStatusManagerService delegateAsyncSender;

    private AggRxFlowCollectorBufferStatusManagerServiceActor(ActorRef delegate,
                                                              ActorRef aggRxHelper,
                                                              NodeId nodeId,
                                                              ActorId aggTxFlowCollectorId) {
        // nodeId is not checked here, so it may be null; it is only used as the source id on
        // relayed events.
        ValidationUtils.checkNull(delegate, "delegate is null");
        ValidationUtils.checkNull(aggRxHelper, "aggRxHelper is null");
        ValidationUtils.checkNull(aggTxFlowCollectorId, "aggTxFlowCollectorId is null");
        this.delegate = delegate;
        this.aggRxHelperActor = aggRxHelper;
        this.aggTxFlowCollectorId = aggTxFlowCollectorId;
        this.nodeId = nodeId;
        this.implListener = AsyncInvocationSender.create(getSelf(), FlowCollectorBufferStatusListener.class);
        this.delegateAsyncSender = AsyncInvocationSender.builder(delegate, FlowCollectorBufferStatusManagerService.class).build();
        // Asks the helper to watch the counterpart id, so that ServiceAddedMsg and
        // ServiceRemovedMsg for it are later delivered to this actor.
        final AggRxHelperActor.WatchServiceMsg watchServiceMsg =
                new AggRxHelperActor.WatchServiceMsg(nextMsgId(), this.aggTxFlowCollectorId);
        tell(this.aggRxHelperActor, watchServiceMsg);
    }

    public static Props props(ActorRef delegate,
                              ActorRef aggRxHelper,
                              NodeId nodeId,
                              ActorId aggTxFlowCollectorId) {
        // Only the delegate is checked here; the other arguments are checked by the constructor
        // when the actor is created.
        if (delegate == null) {
            throw new IllegalArgumentException("delegate is null");
        }
        return Props.create(AggRxFlowCollectorBufferStatusManagerServiceActor.class,
                delegate, aggRxHelper, nodeId, aggTxFlowCollectorId);
    }

    @Override
    protected boolean handleMsg(Object msg) throws Exception {
        // The counterpart sends these strings when its listener count goes from zero to some, or
        // from some to zero; registering implListener makes the delegate start sending events back
        // here.
        if (msg.equals(AggTxFlowCollectorBufferStatusManagerServiceActor.ADD_LISTENER_MSG)) {
            delegateAsyncSender.addListener(implListener);
            return true;
        }
        if (msg.equals(AggTxFlowCollectorBufferStatusManagerServiceActor.REMOVE_LISTENER_MSG)) {
            delegateAsyncSender.removeListener(implListener);
            return true;
        }
        if (msg instanceof AggRxHelperActor.ServiceAddedMsg) {

            AggRxHelperActor.ServiceAddedMsg serviceAddedMsg = (AggRxHelperActor.ServiceAddedMsg) msg;
            ActorRef service = serviceAddedMsg.getService();
            // A message for another service id, or one with no reference, is still consumed but
            // leaves the stored reference unchanged.
            if (service != null && aggTxFlowCollectorId.equals(serviceAddedMsg.getServiceId())) {
                this.aggTxFlowCollectorActor = service;
            }
            return true;

        } else if (msg instanceof AggRxHelperActor.ServiceRemovedMsg) {

            final AggRxHelperActor.ServiceRemovedMsg serviceRemovedMsg = (AggRxHelperActor.ServiceRemovedMsg) msg;
            ActorId serviceId = serviceRemovedMsg.getServiceId();
            if (aggTxFlowCollectorId.equals(serviceId)) {
                this.aggTxFlowCollectorActor = null;
                // Unregistering stops the delegate from producing events that could no longer be
                // delivered.
                delegateAsyncSender.removeListener(implListener);
            }
            return true;
        }  else if (msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = (InvocationMsg) msg;
            // A listener-declared method means an event produced by the delegate through
            // implListener; any other method is a service call from outside and goes to the
            // delegate.
            if (invocationMsg.getMethod().getDeclaringClass().equals(FlowCollectorBufferStatusListener.class)) {
                // This event is for one of the nodes, so the node id is added as the source before sending to the aggTxServiceActor:
                invocationMsg = new InvocationMsg(invocationMsg.getMsgId(), invocationMsg.getInvocation(), nodeId);
                if (aggTxFlowCollectorActor != null) {
                    tell(aggTxFlowCollectorActor, invocationMsg);
                } // Otherwise... nothing to do!
            } else {
                forward(delegate, invocationMsg);
            }
            return true;
        }
        // Anything not matched above is reported as unhandled.
        return false;
    }


}
