/*
 * Receiving-side actor for the LAN resolver service. It keeps a set of listener actors, which join
 * by sending the plain text "AddListener". A listener leaves the set when it becomes unreachable
 * and comes back when it becomes reachable again. Invocation messages for methods declared on
 * NodeLanResolverService go on to the invoker actor given at construction. Anything else is left
 * unhandled.
 */
package com.melritix.lanet.server.core.lan.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.drawbridge.reachwatch.Reachable;
import com.melritix.drawbridge.reachwatch.Unreachable;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.core.lan.NodeLanResolverService;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class AggRxLanResolverServiceActor extends AbstractActor {

    private static final AtomicInteger INSTANCE_NUM = new AtomicInteger(0);

    private final ActorRef invokerActorRef;
    /**
     * Actors that sent "AddListener", kept current by the Reachable and Unreachable branches.
     * Because it is a HashSet, a second add of the same actor changes nothing.
     */
    private final Set<ActorRef> listeners = new HashSet<ActorRef>();

    private final int instanceNum;

    private AggRxLanResolverServiceActor(final ActorRef invokerActorRef) {
        this.instanceNum = 0;
        logDebugMessage("Constructing " + getClass().getSimpleName() + " " + instanceNum);

        ValidationUtils.checkNull(invokerActorRef);

        this.invokerActorRef = invokerActorRef;

        logDebugMessage("Constructed " + getClass().getSimpleName() + " " + instanceNum);
    }

    public static Props props(final ActorRef invokerActorRef) {
        ValidationUtils.checkNull(invokerActorRef);
        return Props.create(AggRxLanResolverServiceActor.class, invokerActorRef);
    }

    private void logDebugMessage(final String text) {
        // Debug logging is disabled
    }

    private void logDebugInvocationMessage(final String text, final InvocationMsg invocationMsg) {
        // Debug logging is disabled
    }

    @Override
    protected boolean handleMsg(final Object msg) throws Exception {
        // The text matches the value of ADD_LISTENER_MSG in the polling manager actor. The sender
        // is watched before it is stored, so the reachability branches below can later remove it
        // and add it back.
        if (msg.equals("AddListener")) {
            final ActorRef listener = getSender();
            watchReachable(listener);
            listeners.add(listener);
            logDebugMessage("Added AggTxLanResolverServiceActor " + listener.toString() + " as a listener");
            return true;
        }
        else if (msg instanceof Reachable) {
            final Reachable reachable = (Reachable)msg;
            final ActorRef listener = reachable.actorRef();
            // Adding an actor that is already present, such as one that was never removed, has no
            // effect.
            listeners.add(listener);
            logDebugMessage("AggTxLanResolverServiceActor " + listener.toString() + " became reachable and was re-added as a listener");
            return true;
        }
        else if (msg instanceof Unreachable) {
            final Unreachable unreachable = (Unreachable)msg;
            final ActorRef listener = unreachable.actorRef();
            listeners.remove(listener);
            logDebugMessage("AggTxLanResolverServiceActor " + listener.toString() + " became unreachable and was removed as a listener");
            return true;
        }
        else if (msg instanceof InvocationMsg) {
            final InvocationMsg invocationMsg = (InvocationMsg)msg;
            // Routing compares the exact declaring class. A method that NodeLanResolverService
            // inherits from a super-interface reports that super-interface, so it falls through to
            // the unhandled branch.
            if (invocationMsg.getMethod().getDeclaringClass().equals(NodeLanResolverService.class)) {
                logDebugInvocationMessage("Forwarding NodeLanResolverService invocation message to invoker actor", invocationMsg);
                forward(invokerActorRef, invocationMsg); // Forward the message to the invoker actor
                return true;
            }
            else {
                logDebugInvocationMessage("Unhandled invocation message", invocationMsg);
                return false;
            }
        }
        return false;
    }

}
