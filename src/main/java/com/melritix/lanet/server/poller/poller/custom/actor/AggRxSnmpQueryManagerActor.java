/*
 * Actor that forwards each InvocationMsg to an InvocationActor child wrapping a SnmpQueryManager;
 * any other message is reported unhandled by returning false. The child is created with an extra
 * true flag passed to InvocationActor.props. Both props and the constructor reject a null manager
 * or a null helper actor.
 */
package com.melritix.lanet.server.poller.poller.custom.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.poller.poller.custom.SnmpQueryManager;

public class AggRxSnmpQueryManagerActor extends AbstractActor {
    private final ActorRef delegate;

    private AggRxSnmpQueryManagerActor(SnmpQueryManager manager, ActorRef aggRxHelperActor) {
        if (manager == null) {
            throw new IllegalArgumentException("manager is null");
        }
        if (aggRxHelperActor == null) {
            throw new IllegalArgumentException("aggRxHelperActor is null");
        }

        // The child is created once per actor instance, so every forwarded invocation reaches the
        // same manager through it.
        delegate = context().actorOf(InvocationActor.props(manager, true));
    }

    public static Props props(SnmpQueryManager manager, ActorRef aggRxHelperActor) {
        if (manager == null) {
            throw new IllegalArgumentException("manager is null");
        }
        if (aggRxHelperActor == null) {
            throw new IllegalArgumentException("aggRxHelperActor is null");
        }

        return Props.create(AggRxSnmpQueryManagerActor.class, manager, aggRxHelperActor);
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
