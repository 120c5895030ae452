/*
 * Relays each InvocationMsg to one fixed delegate actor through forward and returns true for it.
 * Terminated messages are accepted and dropped, and any other message makes handleMsg return
 * false, marking it unhandled.
 */
package com.melritix.lanet.server.core.datamanagement.actor;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.Terminated;

import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;

public class AggRxDataManagementServiceActor extends AbstractActor {

    private final ActorRef delegate;

    private AggRxDataManagementServiceActor(ActorRef delegate) {
        if (delegate == null)
            throw new IllegalArgumentException("delegate is null");

        this.delegate = delegate;
    }

    /**
     * Rejects a null delegate here as well as in the constructor, so the error is raised where
     * props is called and not later, when the actor is created.
     */
    public static Props props(ActorRef delegate) {
        if (delegate == null)
            throw new IllegalArgumentException("delegate is null");

        return Props.create(AggRxDataManagementServiceActor.class, delegate);
    }

    @Override
    protected boolean handleMsg(Object msg) throws Exception {
        if (msg instanceof Terminated) {
            return true;
        }
        if (msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = (InvocationMsg) msg;
            forward(delegate, invocationMsg);
            return true;
        }
        return false;
    }
}
