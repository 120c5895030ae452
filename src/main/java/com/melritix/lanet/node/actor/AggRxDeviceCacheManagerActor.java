/*
 * Routes messages for a device cache manager role by keeping a set of listener actors and passing
 * service calls on to an invoker actor. A listener joins when it sends the plain string
 * "AddListener", and the sender of that message is then watched for reachability. Later Reachable
 * and Unreachable notices add that actor back to the set or take it out. An InvocationMsg is
 * forwarded unchanged to the invoker only when its method is declared on DeviceCacheManager. Every
 * other message is reported as unhandled.
 */
package com.melritix.lanet.node.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.drawbridge.reachwatch.Reachable;
import com.melritix.drawbridge.reachwatch.Unreachable;
import com.melritix.lanet.commons.remote.service.DeviceCacheManager;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;

import java.util.HashSet;
import java.util.Set;

public class AggRxDeviceCacheManagerActor extends AbstractActor {

    /**
     * A HashSet, so an actor added by "AddListener" and added again by a Reachable notice is held
     * once.
     */
    private final Set<ActorRef> listeners = new HashSet<>();
    /**
     * The target for forwarded DeviceCacheManager invocations. It is set once in the constructor
     * and checked for null before it is stored.
     */
    private final ActorRef invokerActorRef;

    public AggRxDeviceCacheManagerActor(ActorRef invokerActorRef) {
        logDebugMessage("Constructing " + getClass().getSimpleName());

        ValidationUtils.checkNull(invokerActorRef);
        this.invokerActorRef = invokerActorRef;

        logDebugMessage("Constructed " + getClass().getSimpleName());
    }

    /**
     * Checks for null here as well, so a null invoker is caught by the caller building the Props
     * and not only later when the actor is constructed. Props.create passes the reference to the
     * one-argument constructor.
     */
    public static Props props(ActorRef invokerActorRef) {
        ValidationUtils.checkNull(invokerActorRef);
        return Props.create(AggRxDeviceCacheManagerActor.class, invokerActorRef);
    }

    private void logDebugMessage(String message) {
    }

    private void logDebugInvocationMessage(String message, InvocationMsg invocationMsg) {
    }

    // ========================================================================
    // AbstractActor
    // ========================================================================

    @Override
    protected boolean handleMsg(Object msg) throws Exception {
        // Compares with equals on the message, so the message must be non-null. The sender of this
        // string becomes the listener.
        if (msg.equals("AddListener")) {
            ActorRef listener = getSender();
            // Registers a reachability watch on the sender. The Reachable and Unreachable branches
            // below handle the notices for that sender.
            watchReachable(listener);
            listeners.add(listener);
            logDebugMessage("Added AggTxDeviceCacheManagerActor " + listener.toString() + " as a listener");
            return true;
        } else if (msg instanceof Reachable) {
            ActorRef listener = ((Reachable)msg).actorRef();
            // Adding an actor that is already present leaves the set unchanged.
            listeners.add(listener);
            logDebugMessage("AggTxDeviceCacheManagerActor " + listener.toString() + " became reachable and was re-added as a listener");
            return true;
        } else if (msg instanceof Unreachable) {
            ActorRef listener = ((Unreachable)msg).actorRef();
            // Removing an actor that is not in the set does nothing, so a repeated Unreachable
            // notice is harmless.
            listeners.remove(listener);
            logDebugMessage("AggTxDeviceCacheManagerActor " + listener.toString() + " became unreachable and was removed as a listener");
            return true;
        } else if (msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = (InvocationMsg)msg;
            // The match uses the declaring class exactly. A method that DeviceCacheManager
            // inherits from another interface has a different declaring class, so it falls into
            // the unhandled branch.
            if (invocationMsg.getMethod().getDeclaringClass().equals(DeviceCacheManager.class)) {
                logDebugInvocationMessage("Received DeviceCacheManager invocation message and forwarding to the node service", invocationMsg);
                forward(invokerActorRef, invocationMsg);
                return true;
            } else {
                logDebugInvocationMessage("Unhandled invocation message", invocationMsg);
                // Returning false tells the base class that this message was not consumed.
                return false;
            }
        } else {
            return false;
        }
    }

}
