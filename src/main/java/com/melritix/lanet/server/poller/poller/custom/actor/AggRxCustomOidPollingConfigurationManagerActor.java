/*
 * Actor that exposes a NodeCustomOidPollingConfigurationManager to invocation messages. The
 * constructor wraps the manager in an InvocationActor child. handleMsg forwards every
 * InvocationMsg to that child and reports any other message as unhandled by returning false. props
 * rejects a null manager before Props.create, so that error surfaces at the call site rather than
 * when the actor is instantiated.
 */
package com.melritix.lanet.server.poller.poller.custom.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.poller.poller.custom.NodeCustomOidPollingConfigurationManager;

public class AggRxCustomOidPollingConfigurationManagerActor extends AbstractActor {
    private final ActorRef delegate;

    private AggRxCustomOidPollingConfigurationManagerActor(NodeCustomOidPollingConfigurationManager manager) {
        if (manager == null) {
            throw new IllegalArgumentException("delegate is null");
        }

        delegate = context().actorOf(InvocationActor.props(manager));
    }

    public static Props props(NodeCustomOidPollingConfigurationManager manager) {
        if (manager == null) {
            throw new IllegalArgumentException("manager is null");
        }
        return Props.create(AggRxCustomOidPollingConfigurationManagerActor.class, manager);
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
