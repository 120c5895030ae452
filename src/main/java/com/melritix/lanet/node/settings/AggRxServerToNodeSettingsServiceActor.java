/*
 * Node-side receiver for server-to-node settings, laid out like AggRxDeviceDiscoveryServiceActor.
 * Senders of the AddListener string are watched and kept as listeners, and Reachable and
 * Unreachable messages add or remove them. Invocation messages declared on
 * ServerToNodeSettingsSetter are forwarded to the invoker actor; any other invocation or message
 * returns false.
 */
package com.melritix.lanet.node.settings;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.drawbridge.reachwatch.Reachable;
import com.melritix.drawbridge.reachwatch.Unreachable;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsSetter;

import java.util.HashSet;
import java.util.Set;

public class AggRxServerToNodeSettingsServiceActor extends AbstractActor {
    /**
     * A HashSet, so a repeated AddListener or a Reachable for a reference already present leaves a
     * single entry, and one Unreachable removes it entirely.
     */
    private final Set<ActorRef> listeners = new HashSet<>();
    /**
     * Receives the forwarded setter invocations; null is rejected at construction.
     */
    private final ActorRef invokerActorRef;

    public AggRxServerToNodeSettingsServiceActor(ActorRef invokerActorRef) {
        logDebugMessage("Constructing " + getClass().getSimpleName());

        ValidationUtils.checkNull(invokerActorRef);
        this.invokerActorRef = invokerActorRef;

        logDebugMessage("Constructed " + getClass().getSimpleName());
    }

    public static Props props(ActorRef invokerActorRef) {
        ValidationUtils.checkNull(invokerActorRef);
        return Props.create(AggRxServerToNodeSettingsServiceActor.class, invokerActorRef);
    }

    private void logDebugMessage(String serverToNodeSettings) {
        logger.debug("***ServerToNodeSettings*** " + serverToNodeSettings);
    }

    private void logDebugInvocationMessage(String serverToNodeSettings, InvocationMsg msg) {
        logger.debug("***ServerToNodeSettings*** " + serverToNodeSettings + ": msgId=" + msg.getMsgId() + ", declaringClass=" + msg.getMethod().getDeclaringClass().getSimpleName() + ", method=" + msg.getMethod().getName() + ", args=" + msg.getArgs());
    }

    @Override
    protected boolean handleMsg(Object msg) throws Exception {
        // The literal has the same value as AggTxDeviceDiscoveryServiceActor.ADD_LISTENER_MSG, and
        // equals compares content, so any actor sending that string is registered here.
        if (msg.equals("AddListener")) {
            ActorRef listener = getSender();
            // The watch starts before the add so the Reachable and Unreachable branches can later
            // keep the set in step with this sender.
            watchReachable(listener);
            listeners.add(listener);

            logDebugMessage("Added AggTxServerToNodeSettingsServiceActor " + listener.toString() + " as a listener");

            return true;
        } else if (msg instanceof Reachable) {
            ActorRef listener = ((Reachable) msg).actorRef();
            listeners.add(listener);

            logDebugMessage("AggTxServerToNodeSettingsServiceActor " + listener.toString() + " became reachable and was re-added as a listener");

            return true;
        } else if (msg instanceof Unreachable) {
            ActorRef listener = ((Unreachable) msg).actorRef();
            listeners.remove(listener);

            logDebugMessage("AggTxServerToNodeSettingsServiceActor " + listener.toString() + " became unreachable and was removed as a listener");

            return true;
        } else if (msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = (InvocationMsg) msg;
            // The declaring-class check limits forwarding to the setter interface; an invocation
            // whose method is declared on another interface is logged and returns false.
            if (invocationMsg.getMethod().getDeclaringClass().equals(ServerToNodeSettingsSetter.class)) {
                logDebugInvocationMessage("Received ServerToNodeSettingsSetter invocation message and forwarding to the node service", invocationMsg);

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
