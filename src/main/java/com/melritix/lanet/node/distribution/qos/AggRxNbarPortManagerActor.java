/*
 * Logs every incoming message and, for invocation messages, also logs the invoked method and
 * forwards the message to the delegate actor fixed at construction; other messages are only
 * logged.
 */
package com.melritix.lanet.node.distribution.qos;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;

import java.lang.reflect.Method;

public class AggRxNbarPortManagerActor extends AbstractActor {

    private final ActorRef delegate;

    private AggRxNbarPortManagerActor(ActorRef delegate) {
        if (delegate == null) {
            throw new IllegalArgumentException("delegate is null");
        }

        this.delegate = delegate;
    }

    /**
     * The null check is repeated here because Props.create only records the arguments and the
     * constructor runs later when the actor starts, so checking here makes a bad argument fail at
     * the call site.
     */
    public static Props props(ActorRef delegate) {
        if (delegate == null) {
            throw new IllegalArgumentException("delegate is null");
        }

        return Props.create(AggRxNbarPortManagerActor.class, delegate);
    }

    @Override
    protected boolean handleMsg(Object msg) {
        logger.info("*** " + msg);
        if (msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = (InvocationMsg) msg;
            Method m = invocationMsg.getMethod();
            logger.info("**** " + m);
            forward(delegate, invocationMsg);
        }
        return true;
    }


}
