/*
 * Actor that hands every message to a single delegate fixed at creation, logging each one at debug
 * level; handleMsg returns true for all messages.
 */
package com.melritix.lanet.node.console.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.akka.AbstractActor;

public class NodeConsoleMsgForwarderActor extends AbstractActor {
    public static final String ACTOR_NAME = "node-console-service-forwarder";

    private final ActorRef delegate;

    private NodeConsoleMsgForwarderActor(ActorRef delegate) {
        this.delegate = delegate;
    }

    public static Props props(ActorRef delegate) {
        // The null check lives here because the private constructor is reached only through
        // Props.create.
        ValidationUtils.checkNull(delegate, "delegate is null");
        return Props.create(NodeConsoleMsgForwarderActor.class, delegate);
    }

    @Override
    protected boolean handleMsg(Object msg) {
        logger.debug("*** " + getSelf() + msg);
        forward(delegate, msg);
        return true;
    }

}
