/*
 * Receives replicated IP address property listener calls as invocation messages and passes each
 * one, unchanged, to a delegate actor. For each message it builds a handler that implements the
 * listener interface and lets the recorded invocation call the matching method on it. Both
 * listener methods forward the original invocation message rather than the event or state alone.
 */
package com.melritix.lanet.server.core.tech.ip.actor;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.Terminated;

import com.melritix.lanet.commons.core.ip.properties.IpAddressPropertiesChangeEvent;
import com.melritix.lanet.commons.remote.dto.state.IpAddressPropertiesStateDto;
import com.melritix.lanet.remote.listener.ReplicateIpAddressPropertiesListener;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;

public class AggRxIpAddressPropertiesActor extends AbstractActor {
    private final ActorRef delegateIpAddressPropertiesProcessing;

    /**
     * Private, so instances come only from props, which checks for a null delegate before the
     * actor is created.
     */
    private AggRxIpAddressPropertiesActor(ActorRef delegate) {
        if (delegate == null) {
            throw new IllegalArgumentException("delegate is null");
        }

        delegateIpAddressPropertiesProcessing = delegate;
    }

    public static Props props(ActorRef delegate) {
        if (delegate == null) {
            throw new IllegalArgumentException("delegate is null");
        }

        return Props.create(AggRxIpAddressPropertiesActor.class, delegate);
    }

    @Override
    protected boolean handleMsg(Object msg) throws Exception {
        // Terminated messages are accepted and ignored.
        if (msg instanceof Terminated) {
            return true;
        } else if (msg instanceof InvocationMsg) {

            InvocationMsg invocationMsg = (InvocationMsg) msg;
            // A new handler is built for each message because it carries that message's sender and
            // invocation.
            ReplicateIpAddressPropertiesListenerInvocationHandlers handler = new ReplicateIpAddressPropertiesListenerInvocationHandlers(getSender(), invocationMsg);

            // Calls whichever listener method the invocation recorded on the handler. That method
            // then forwards the message.
            invocationMsg.getInvocation().invoke(handler);
            return true;
        }

        // Any other message type is reported as not handled.
        return false;
    }

    private class ReplicateIpAddressPropertiesListenerInvocationHandlers extends AbstractInvocationHandlers implements ReplicateIpAddressPropertiesListener {

        public ReplicateIpAddressPropertiesListenerInvocationHandlers(ActorRef sender, InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        @Override
        public void addressPropertiesChanged(IpAddressPropertiesChangeEvent event) {
            // The event argument itself is not used. The whole invocation message goes to the
            // delegate, so it can replay the same listener call.
            AggRxIpAddressPropertiesActor.this.forward(delegateIpAddressPropertiesProcessing, invocationMsg);
        }

        @Override
        public void stateFired(IpAddressPropertiesStateDto state) {
            AggRxIpAddressPropertiesActor.this.forward(delegateIpAddressPropertiesProcessing, invocationMsg);
        }
    }
}
