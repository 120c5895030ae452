/*
 * Node-side receiver for device discovery settings. It keeps the actors that sent the AddListener
 * string as listeners and forwards invocation messages declared on DeviceDiscoverySettingsSetter
 * to the invoker actor given at construction. Listener membership follows reachability:
 * registration starts a watch on the sender, and Reachable and Unreachable messages add or drop
 * that reference. Other invocations and unknown messages return false.
 */
package com.melritix.lanet.node.settings;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.drawbridge.reachwatch.Reachable;
import com.melritix.drawbridge.reachwatch.Unreachable;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.core.settings.DeviceDiscoverySettingsSetter;

import java.util.ArrayList;
import java.util.List;

public class AggRxDeviceDiscoveryServiceActor extends AbstractActor {
    /**
     * ArrayList keeps duplicates, so a sender that registers and is later reported reachable
     * appears twice; remove in the Unreachable branch drops only the first occurrence.
     */
    private final List<ActorRef> listeners = new ArrayList<>();
    /**
     * Target for forwarded setter invocations; null is rejected in both props and the constructor.
     */
    private final ActorRef invokerActorRef;

    public AggRxDeviceDiscoveryServiceActor(ActorRef invokerActorRef) {
        logDebugMessage("Constructing " + getClass().getSimpleName());

        ValidationUtils.checkNull(invokerActorRef);
        this.invokerActorRef = invokerActorRef;

        logDebugMessage("Constructed " + getClass().getSimpleName());
    }

    public static Props props(ActorRef invokerActorRef) {
        ValidationUtils.checkNull(invokerActorRef);
        return Props.create(AggRxDeviceDiscoveryServiceActor.class, invokerActorRef);
    }

    private void logDebugMessage(String message) {
        logger.debug("***NetFerretDeviceDiscoverySettings*** " + message);
    }

    private void logDebugInvocationMessage(String message, InvocationMsg msg) {
        logger.debug("***NetFerretDeviceDiscoverySettings*** " + message + ": msgId=" + msg.getMsgId() + ", declaringClass=" + msg.getMethod().getDeclaringClass().getSimpleName() + ", method=" + msg.getMethod().getName() + ", args=" + msg.getArgs());
    }

    @Override
    protected boolean handleMsg(Object msg) throws Exception {
        // Compares against the constant owned by AggTxDeviceDiscoveryServiceActor, which sends it
        // when it learns of this actor; the sender of that message becomes the listener.
        if (msg.equals(AggTxDeviceDiscoveryServiceActor.ADD_LISTENER_MSG)) {
            ActorRef listener = getSender();
            // The watch starts before the add, so later loss or return of this listener arrives as
            // the Reachable and Unreachable messages handled below.
            watchReachable(listener);
            listeners.add(listener);

            logDebugMessage("Added AggTxDeviceDiscoveryServiceActor " + listener.toString() + " as a listener");

            return true;
        } else if (msg instanceof Reachable) {
            ActorRef listener = ((Reachable) msg).actorRef();
            listeners.add(listener);

            logDebugMessage("AggTxDeviceDiscoveryServiceActor " + listener.toString() + " became reachable and was re-added as a listener");

            return true;
        } else if (msg instanceof Unreachable) {
            ActorRef listener = ((Unreachable) msg).actorRef();
            listeners.remove(listener);

            logDebugMessage("AggTxDeviceDiscoveryServiceActor " + listener.toString() + " became unreachable and was removed as a listener");

            return true;
        } else if (msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = (InvocationMsg) msg;
            // Only the setter interface is forwarded; a method declared on any other interface
            // takes the else branch and returns false.
            if (invocationMsg.getMethod().getDeclaringClass().equals(DeviceDiscoverySettingsSetter.class)) {
                logDebugInvocationMessage("Received DeviceDiscoverySettingsSetter invocation message and forwarding to the node service", invocationMsg);

                forward(invokerActorRef, invocationMsg);

                return true;
            } else {
                logDebugInvocationMessage("Unhandled invocation message", invocationMsg);

                return false;
            }
        }

        return false;
    }
}
