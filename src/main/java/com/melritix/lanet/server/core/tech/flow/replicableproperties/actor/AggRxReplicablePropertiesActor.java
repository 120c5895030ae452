package com.melritix.lanet.server.core.tech.flow.replicableproperties.actor;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.Terminated;

import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;

/**
 * Propagate messages to replicable property that lives on the rx part of an
 * agg
 *
 */
public class AggRxReplicablePropertiesActor extends AbstractActor {

    private final ActorRef delegateReplicablePropertiesProcessing;

    /**
     * Both this constructor and props reject a null delegate, so a bad Props fails where it is
     * built rather than later inside the actor.
     */
    private AggRxReplicablePropertiesActor(ActorRef delegate) {
        if (delegate == null) {
            throw new IllegalArgumentException("delegate is null");
        }
        this.delegateReplicablePropertiesProcessing = delegate;
    }

    public static Props props(ActorRef delegate) {
        if (delegate == null) {
            throw new IllegalArgumentException("delegate is null");
        }
        return Props.create(AggRxReplicablePropertiesActor.class, delegate);
    }

    @Override
    protected boolean handleMsg(Object msg) throws Exception {

        // should you get a terminated message just ignore it
        if (msg instanceof Terminated) {
            return true;
        }
        // should you get an invocation message forward it on
        if (msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = (InvocationMsg) msg;
            forward(delegateReplicablePropertiesProcessing, invocationMsg);
            return true;
        }
        return false;
    }
}
