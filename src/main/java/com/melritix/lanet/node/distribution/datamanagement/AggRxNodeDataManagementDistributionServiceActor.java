/*
 * Actor that receives NodeNodeDistributionService calls as InvocationMsg messages and passes them
 * on to a delegate actor. For each message a fresh inner handler, bound to the sender and the
 * message, has the invocation call its matching method. The two-argument process, cancelRequest,
 * handleServerAdded and handleServerRemoved forward the unchanged message to the delegate. The
 * progress-listener process and generateRequestId return null and send nothing.
 */
package com.melritix.lanet.node.distribution.datamanagement;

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

public class AggRxNodeDataManagementDistributionServiceActor extends AbstractActor {

    private final ActorRef delegate;

    /**
     * Private; instances come from props(). A null delegate fails in props() at the call site, and
     * the check here fails again if the actor is created directly.
     */
    private AggRxNodeDataManagementDistributionServiceActor(ActorRef delegate) {
        if (delegate == null) {
            throw new IllegalArgumentException("delegate is null");
        }
        this.delegate = delegate;
    }

    public static Props props(ActorRef delegate) {
        if (delegate == null) {
            throw new IllegalArgumentException("delegate is null");
        }
        return Props.create(AggRxNodeDataManagementDistributionServiceActor.class, delegate);
    }

    @Override
    protected boolean handleMsg(Object msg) throws Exception {
        if (msg instanceof Terminated) {
            // Terminated notifications are accepted and ignored.
            return true;
        }

        if (msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = (InvocationMsg) msg;
            // The handler captures the sender and the message, so each forwarding method can pass
            // on the exact incoming message.
            ServerNodeDistributionServiceInvocationHandlers handler = new ServerNodeDistributionServiceInvocationHandlers(getSender(), invocationMsg);
            invocationMsg.getInvocation().invoke(handler);
            return true;
        }
        // Returning false marks any other message as not handled by this actor.
        return false;
    }

    private class ServerNodeDistributionServiceInvocationHandlers extends AbstractActor.AbstractInvocationHandlers implements NodeNodeDistributionService {
        public ServerNodeDistributionServiceInvocationHandlers(ActorRef sender, InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        @Override
        public Collection<NodeResult> process(UUID requestId, NodeRequest nodeRequest) {
            // The null return is only the interface's value; no reply is sent from this actor.
            forward(delegate, invocationMsg);
            return null;
        }

        @Override
        public Collection<NodeResult> process(UUID requestId, NodeRequest nodeRequest, NodeProcessingProgressListener nodeProcessingProgressListener) {

            // Neither forwarded nor answered, so a caller using the progress-listener form gets no
            // reply from here.
            return null;

        }

        @Override
        public void cancelRequest(UUID requestId, NodeRequest nodeRequest)
        {
            forward(delegate, invocationMsg);
        }

        @Override
        public UUID generateRequestId()
        {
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
