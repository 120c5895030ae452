/*
 * Receive-side actor for flow distribution calls that relays progress from a delegate back to
 * callers. Most NodeNodeDistributionService invocations are forwarded to the delegate unchanged.
 * The progress-listener form of process is handled differently. The caller is added to listeners,
 * the delegate receives a copy whose listener argument is a proxy built on this actor, and the
 * delegate's final reply goes back to the caller. Progress invocations arriving from that proxy
 * are re-sent to every registered listener. A listener is dropped when its request completes or
 * the delegate is unreachable, and all are dropped on ServerRemovedMsg.
 */
package com.melritix.lanet.node.distribution.flow;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.Terminated;

import com.melritix.drawbridge.reachwatch.Unreachable;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeRequest;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.util.Result;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.MsgProcessor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.msg.ResultMsg;
import com.melritix.lanet.server.akka.util.bridge.AsyncInvocationSender;
import com.melritix.lanet.server.core.tech.nodedistro.NodeNodeDistributionService;
import com.melritix.lanet.server.core.tech.nodedistro.NodeProcessingProgressListener;
import com.melritix.lanet.server.node.actor.AggRxHelperActor;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class AggRxNodeFlowDistributionServiceActor extends AbstractActor {

    private final ActorRef delegate;
    /**
     * Senders of progress-tracked process calls still in flight. Because this is a set, one sender
     * with two concurrent calls is held once and is removed when the first of them completes.
     */
    private final Set<ActorRef> listeners = new HashSet<>();

    private AggRxNodeFlowDistributionServiceActor(ActorRef delegate) {
        if (delegate == null) {
            throw new IllegalArgumentException("delegate is null");
        }
        this.delegate = delegate;
    }

    public static Props props(ActorRef delegate) {
        if (delegate == null) {
            throw new IllegalArgumentException("delegate is null");
        }
        return Props.create(AggRxNodeFlowDistributionServiceActor.class, delegate);
    }

    @Override
    protected boolean handleMsg(Object msg) throws Exception {

        if (msg instanceof Terminated) {
            return true;
        }

        if (msg instanceof AggRxHelperActor.ServerRemovedMsg) {
            // Emptying the set stops progress relays to all current callers at once.
            listeners.clear();
            return true;
        }

        if (msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = (InvocationMsg) msg;
            Method method = invocationMsg.getMethod();
            // progress notifications are broadcast to all registered listeners
            if (method.getDeclaringClass().equals(NodeProcessingProgressListener.class)) {
                for (ActorRef listener : listeners) {
                    tell(listener, invocationMsg);
                }
                respond(new ResultMsg<>(nextMsgId(), invocationMsg.getMsgId(), Result.success(null)));
            } else {
                // All other invocations go through a handler bound to this sender and message.
                ServerNodeDistributionServiceInvocationHandlers handler =
                        new ServerNodeDistributionServiceInvocationHandlers(getSender(), invocationMsg);
                invocationMsg.getInvocation().invoke(handler);
            }
            return true;
        }
        return false;
    }

    private class ServerNodeDistributionServiceInvocationHandlers extends AbstractInvocationHandlers
            implements NodeNodeDistributionService {
        public ServerNodeDistributionServiceInvocationHandlers(ActorRef sender, InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        @Override
        public Collection<NodeResult> process(UUID requestId, NodeRequest nodeRequest) {
            forward(delegate, invocationMsg);
            return null;
        }

        @Override
        public Collection<NodeResult> process(UUID requestId, NodeRequest nodeRequest, NodeProcessingProgressListener nodeProcessingProgressListener) {
            // A new message id is used so the delegate's reply can be matched to this forwarded
            // copy, not to the caller's original id.
            final int msgId = nextMsgId();
            listeners.add(sender);
            Object sourceId = invocationMsg.getSourceId();
            // The proxy is built on getSelf() with the caller's source id, so the delegate's
            // progress calls come back into handleMsg for broadcasting.
            NodeProcessingProgressListener listener = AsyncInvocationSender.create(getSelf(), NodeProcessingProgressListener.class, sourceId);
            Object[] args = invocationMsg.getArgs();
            // args[0] and args[1] are passed through as received; only the third argument, the
            // caller's listener, is replaced by the proxy.
            tell(delegate, new InvocationMsg(msgId, invocationMsg.getMethod(), new Object[]{args[0], args[1], listener}, invocationMsg.getSourceId()));
            onResponseOrUnreachable(msgId, delegate, new MsgProcessor() {
                @Override
                public void process(Object msg) throws Exception {
                    if (msg instanceof Unreachable) {
                        // If the delegate is unreachable, the caller is dropped from listeners and
                        // no reply is sent to it.
                        listeners.remove(sender);
                    } else if (msg instanceof ResultMsg) {
                        ResultMsg<?> resultMsg = (ResultMsg<?>) msg;
                        // The caller's reply is built from the delegate's Result, so success or
                        // failure passes through unchanged.
                        ResultMsg<?> txResultMsg = createResultMsg(resultMsg.getResult());
                        tell(sender, txResultMsg);
                        listeners.remove(sender);
                    }
                }
            });
            // The real reply is sent later from the callback; this null is not delivered to the
            // caller.
            return null;
        }

        @Override
        public void cancelRequest(UUID requestId, NodeRequest nodeRequest) {
            forward(delegate, invocationMsg);
        }

        @Override
        public UUID generateRequestId() {
            // Returns null and sends no reply.
            return null;
        }

        @Override
        public void handleServerAdded() {
            forward(delegate, invocationMsg);
        }

        @Override
        public void handleServerRemoved() {
            forward(delegate, invocationMsg);
        }
    }
}
