/*
 * Puts an AlertUserStatusManager behind an actor. Each InvocationMsg is forwarded to a child
 * InvocationActor wrapping the manager, and any other message makes handleMsg return false.
 */
package com.melritix.lanet.server.core.alerts2.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.core.alerts2.AlertUserStatusManager;

public class AggRxAlertUserStatusManagerActor extends AbstractActor {

    private final ActorRef delegate;

    private AggRxAlertUserStatusManagerActor(AlertUserStatusManager manager) {
        if (manager == null) {
            throw new IllegalArgumentException("manager is null");
        }

        // Unlike the retrieval and registration actors, which use the one-argument
        // InvocationActor.props, this one passes true as a second argument.
        this.delegate = context().actorOf(InvocationActor.props(manager, true));
    }

    public static Props props(AlertUserStatusManager manager) {
        if (manager == null) {
            throw new IllegalArgumentException("manager is null");
        }

        return Props.create(AggRxAlertUserStatusManagerActor.class, manager);
    }

    @Override
    protected boolean handleMsg(Object msg) throws Exception {
        if (msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = (InvocationMsg) msg;

            forward(delegate, invocationMsg);
            return true;
        }

        return false;
    }
}
