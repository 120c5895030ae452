/*
 * Puts a NodeAlertingRegistrationManager behind an actor. Each InvocationMsg is forwarded to a
 * child InvocationActor wrapping the manager, and any other message makes handleMsg return false.
 */
package com.melritix.lanet.server.core.alerts2.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.core.alerts2.NodeAlertingRegistrationManager;

public class AggRxAlertingRegistrationManagerActor extends AbstractActor {

    private final ActorRef delegate;

    private AggRxAlertingRegistrationManagerActor(NodeAlertingRegistrationManager manager) {
        if (manager == null) {
            throw new IllegalArgumentException("delegate is null");
        }

        // The child is created through context().actorOf, so it lives and stops with this actor,
        // and every forwarded call runs inside it.
        this.delegate = context().actorOf(InvocationActor.props(manager));
    }

    public static Props props(NodeAlertingRegistrationManager manager) {
        if (manager == null) {
            throw new IllegalArgumentException("manager is null");
        }

        return Props.create(AggRxAlertingRegistrationManagerActor.class, manager);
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
