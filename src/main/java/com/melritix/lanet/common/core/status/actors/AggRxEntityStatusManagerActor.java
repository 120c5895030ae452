/*
 * Receives invocation messages and passes them to a child invocation actor built around an
 * EntityStatusManager. Both the props factory and the constructor reject a null manager, so the
 * props factory catches it on the caller's side before the actor is created.
 */
package com.melritix.lanet.common.core.status.actors;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.lanet.common.core.status.EntityStatusManager;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;

/**
 * Forwards invocations to a delegate invocation actor wrapping the local manager.
 */
public class AggRxEntityStatusManagerActor extends AbstractActor {

    private final ActorRef delegate;

    private AggRxEntityStatusManagerActor(EntityStatusManager manager) {
        if (manager == null) {
            throw new IllegalArgumentException("manager is null");
        }

        // Creating the child in the constructor means it exists before the first message is
        // handled, and it lives as this actor's child.
        this.delegate = context().actorOf(InvocationActor.props(manager));
    }

    public static Props props(EntityStatusManager manager) {
        if (manager == null) {
            throw new IllegalArgumentException("manager is null");
        }
        return Props.create(AggRxEntityStatusManagerActor.class, manager);
    }

    @Override
    protected boolean handleMsg(Object msg) throws Exception {
        // Any other message type gets false, which marks it as not handled here.
        if (msg instanceof InvocationMsg) {
            forward(delegate, msg);
            return true;
        }
        return false;
    }

}
