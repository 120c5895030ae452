/*
 * Akka actor that receives InvocationMsg calls on the NodeNodeDistributionService interface and
 * hands chosen ones on to a delegate actor. For each invocation it builds an inner handler bound
 * to the current sender and message, then lets the invocation call the matching method on that
 * handler. The single-listener-free process call, cancelRequest and the two server-change
 * notifications forward the unchanged invocation message to the delegate. Terminated messages are
 * accepted and dropped.
 */
package com.melritix.lanet.node.distribution.ipsla;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.Terminated;

import com.melritix.lanet.commons.core.tech.nodedistro.NodeRequest;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.core.tech.nodedistro.NodeNodeDistributionService;
import com.melritix.lanet.server.core.tech.nodedistro.NodeProcessingProgressListener;

import java.util.Collection;
import java.util.UUID;

public class AggRxNodeIpslaDistributionServiceActor extends AbstractActor {

    /**
     * Target actor for forwarded invocations; it is fixed at construction and is never null.
     */
    private final ActorRef delegate;

    /**
     * Private so instances come from props, which Akka uses to create the actor reflectively.
     */
    private AggRxNodeIpslaDistributionServiceActor(ActorRef delegate) {
        if (delegate == null) {
            throw new IllegalArgumentException("delegate is null");
        }
        this.delegate = delegate;
    }

    /**
     * Checks the delegate here as well, so a null fails when Props is built rather than later when
     * the actor starts.
     */
    public static Props props(ActorRef delegate) {
        if (delegate == null) {
            throw new IllegalArgumentException("delegate is null");
        }

        return Props.create(AggRxNodeIpslaDistributionServiceActor.class, delegate);
    }

    @Override
    protected boolean handleMsg(Object msg) throws Exception {
        // Terminated is reported as handled so it is simply ignored.
        if (msg instanceof Terminated) {
            return true;
        }
        if (msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = (InvocationMsg) msg;
            // The handler captures getSender() now, because the sender belongs to the message
            // currently being handled.
            ServerNodeDistributionServiceInvocationHandlers handler = new ServerNodeDistributionServiceInvocationHandlers(getSender(), invocationMsg);
            invocationMsg.getInvocation().invoke(handler);
            return true;
        }
        // Any other message is reported to AbstractActor as not handled.
        return false;
    }

    /**
     * Non-static inner class, so its methods reach the enclosing actor's delegate and forward.
     */
    private class ServerNodeDistributionServiceInvocationHandlers extends AbstractActor.AbstractInvocationHandlers implements NodeNodeDistributionService {

        public ServerNodeDistributionServiceInvocationHandlers(ActorRef sender, InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        @Override
        public Collection<NodeResult> process(UUID requestId, NodeRequest nodeRequest) {
            // The whole invocation message is forwarded rather than the arguments, so the delegate
            // receives the same call; the null return is not used for the result.
            AggRxNodeIpslaDistributionServiceActor.this.forward(delegate, invocationMsg);
            return null;
        }

        @Override
        public Collection<NodeResult> process(UUID requestId, NodeRequest nodeRequest, NodeProcessingProgressListener nodeProcessingProgressListener) {
            return null;
        }

        @Override
        public void cancelRequest(UUID requestId, NodeRequest nodeRequest) {
            AggRxNodeIpslaDistributionServiceActor.this.forward(delegate, invocationMsg);
        }

        @Override
        public UUID generateRequestId() {
            return null;
        }

        @Override
        public void handleServerAdded() {
            AggRxNodeIpslaDistributionServiceActor.this.forward(delegate, invocationMsg);
        }

        @Override
        public void handleServerRemoved() {
            AggRxNodeIpslaDistributionServiceActor.this.forward(delegate, invocationMsg);
        }
    }
}
