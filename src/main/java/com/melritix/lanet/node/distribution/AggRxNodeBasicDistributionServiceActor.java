/*
 * Acts as a pass-through actor in front of one delegate actor. Each incoming InvocationMsg is
 * dispatched onto a per-message handler implementing NodeNodeDistributionService, and the handler
 * methods for process without a listener, cancelRequest, handleServerAdded and handleServerRemoved
 * hand the original message on to the delegate. Terminated messages are accepted silently, and any
 * other message is reported as not handled.
 */
package com.melritix.lanet.node.distribution;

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

public class AggRxNodeBasicDistributionServiceActor extends AbstractActor {
    private final String description;
    private final ActorRef delegate;

    private AggRxNodeBasicDistributionServiceActor(ActorRef delegate, String description) {
        super();
        if (delegate == null) {
            throw new IllegalArgumentException("delegate is null");
        }
        this.delegate = delegate;
        this.description = description;
    }

    /**
     * Rejects a null delegate here as well, so the error surfaces when the Props are built rather
     * than later, when Akka creates the actor.
     */
    public static Props props(ActorRef delegate, String description) {
        if (delegate == null) {
            throw new IllegalArgumentException("delegate is null");
        }
        return Props.create(AggRxNodeBasicDistributionServiceActor.class, delegate, description);
    }

    @Override
    protected boolean handleMsg(Object msg) throws Exception {
        // Not interested, don't log anything
        if (msg instanceof Terminated) {
            return true;
        }

        if (msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = (InvocationMsg) msg;

            // The handler is built per message because it captures getSender() and this message,
            // and getSender() refers only to the message currently being processed.
            ServerNodeDistributionServiceInvocationHandlers handler = new ServerNodeDistributionServiceInvocationHandlers(getSender(), invocationMsg);

            // Running the carried call on the handler executes whichever interface method the
            // message names, and that method decides whether the message is forwarded.
            invocationMsg.getInvocation().invoke(handler);

            return true;
        }
        return false;
    }

    private class ServerNodeDistributionServiceInvocationHandlers extends AbstractInvocationHandlers implements NodeNodeDistributionService {

        public ServerNodeDistributionServiceInvocationHandlers(ActorRef sender, InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        @Override
        public Collection<NodeResult> process(UUID requestId, NodeRequest nodeRequest) {
            // Passes the unchanged InvocationMsg on, so the delegate receives the same method and
            // arguments the caller sent.
            AggRxNodeBasicDistributionServiceActor.this.forward(delegate, invocationMsg);
            return null;
        }

        @Override
        public Collection<NodeResult> process(UUID requestId, NodeRequest nodeRequest, NodeProcessingProgressListener nodeProcessingProgressListener) {
            return null;
        }

        @Override
        public void cancelRequest(UUID requestId, NodeRequest nodeRequest) {
            AggRxNodeBasicDistributionServiceActor.this.forward(delegate, invocationMsg);
        }

        @Override
        public UUID generateRequestId() {
            return null;
        }

        @Override
        public void handleServerAdded() {
            AggRxNodeBasicDistributionServiceActor.this.forward(delegate, invocationMsg);
        }

        @Override
        public void handleServerRemoved() {
            AggRxNodeBasicDistributionServiceActor.this.forward(delegate, invocationMsg);
        }
    }
}
