/*
 * Wraps a NodeBusinessHoursManager in an actor. The constructor spawns a child InvocationActor
 * around the manager, and handleMsg passes every InvocationMsg on to that child, so invocations
 * reach the manager only through the child actor. Any other message type is reported as unhandled.
 */
package com.melritix.lanet.node.services.activator;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.core.businesshours.actor.NodeBusinessHoursManager;

public class AggRxBusinessHoursManagerActor extends AbstractActor {

    // ----------------------------------------------------------------------
    // Private attributes
    // ----------------------------------------------------------------------

    private final ActorRef delegate;

    // ----------------------------------------------------------------------
    // Public methods
    // ----------------------------------------------------------------------

    public static Props props(final NodeBusinessHoursManager delegate) {
        // The same null check runs in the constructor. Checking here as well makes the error
        // surface on the caller's thread when Props are built, because Akka creates the actor
        // later, when the Props are used.
        if (delegate == null) {
            throw new IllegalArgumentException("manager is null");
        }
        return Props.create(AggRxBusinessHoursManagerActor.class, delegate);
    }

    @Override
    protected boolean handleMsg(final Object msg) throws Exception {
        if (msg instanceof InvocationMsg) {
            final InvocationMsg invocationMsg = (InvocationMsg) msg;
            // Sent to the child created in the constructor rather than to the manager directly.
            forward(delegate, invocationMsg);
            return true;
        }
        // Returning false tells the AbstractActor base that this message was not handled here.
        return false;
    }

    // ----------------------------------------------------------------------
    // Private methods
    // ----------------------------------------------------------------------

    private AggRxBusinessHoursManagerActor(final NodeBusinessHoursManager delegate) {
        if (delegate == null) {
            throw new IllegalArgumentException("manager is null");
        }
        // Created through context(), so the child is supervised by this actor and lives no longer
        // than it. Each instance of this actor gets its own child.
        this.delegate = context().actorOf(InvocationActor.props(delegate));
    }
}
