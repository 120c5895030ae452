package com.melritix.lanet.server.core.advisory.actor;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.Terminated;

import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.BasicRequestMsg;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.msg.ResultMsg;
import com.melritix.lanet.server.akka.util.bridge.AsyncInvocationSender;
import com.melritix.lanet.server.core.advisory.AdvisoryForwarder;
import com.melritix.lanet.server.core.advisory.AdvisoryParams;

/**
 * This actor is a child of a node. It receives advisories from the local aggregation tx and
 * redirects them to the aggregation rx of its parent. When receiving an advisory from the
 * aggregation tx, we do not need to care about the actual params, this is what the actor does.
 */
public class AggTxAdvisoryForwarderActor extends AbstractActor {

    private final ActorRef delegate;
    /**
     * This is built in a field initializer, so getSelf() is evaluated while the actor is being
     * constructed. This actor is both the target and the sender.
     */
    private final AdvisoryForwarder forwarder = AsyncInvocationSender
            .builder(getSelf(), AdvisoryForwarder.class)
            .setSender(getSelf())
            .build();

    public AggTxAdvisoryForwarderActor(ActorRef delegate) {
        this.delegate = delegate;
    }

    public static Props props(ActorRef delegate) {
        return Props.create(AggTxAdvisoryForwarderActor.class, delegate);
    }

    @Override
    protected boolean handleMsg(Object msg) {
        /*
         * If we receive ANY invocation msg from the local aggregation tx node, we just forward it
         * to the remote parent aggregation rx.
         */
        if(msg instanceof Terminated){
            return true;
        }
        else if (msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = (InvocationMsg) msg;
            // Every InvocationMsg goes to the delegate unchanged, whatever its method or
            // arguments.
            forward(delegate, invocationMsg);
            return true;
        }
        else if (msg instanceof ResultMsg) {
            // A ResultMsg is sent back to whoever sent it, unchanged.
            tell(getSender(), msg);
            return true;
        }
        else if (msg instanceof ForwardAdvisoryMsg) {
            ForwardAdvisoryMsg forwardMsg = (ForwardAdvisoryMsg) msg;
            // The request becomes a forwardAdvisory call on the proxy. No reply is sent to the
            // requester here.
            forwarder.forwardAdvisory(
                    forwardMsg.getParams(),
                    forwardMsg.getType(),
                    forwardMsg.getNodeId(),
                    forwardMsg.getRoles());
            return true;
        }

        // Returning false leaves unrecognised messages to the base class.
        return false;
    }

    /**
     * Carries the arguments of AdvisoryForwarder.forwardAdvisory. Roles are varargs, so the array
     * may be empty, and it is stored as given.
     */
    public static class ForwardAdvisoryMsg extends BasicRequestMsg {

        private final AdvisoryParams params;
        private final AdvisoryForwarder.Type type;
        private final Role[] roles;
        private final NodeId nodeId;

        public ForwardAdvisoryMsg(int msgId, AdvisoryParams params, AdvisoryForwarder.Type type, NodeId nodeId, Role... roles) {
            super(msgId);
            this.params = params;
            this.type = type;
            this.nodeId = nodeId;
            this.roles = roles;
        }

        public AdvisoryParams getParams() {
            return params;
        }

        public AdvisoryForwarder.Type getType() {
            return type;
        }

        public Role[] getRoles() {
            return roles;
        }

        public NodeId getNodeId() {
            return nodeId;
        }

    }

}
