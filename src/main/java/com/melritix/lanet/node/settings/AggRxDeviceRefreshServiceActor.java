/*
 * Node-side relay for device refresh settings: every InvocationMsg is forwarded unchanged to the
 * invoker actor passed at construction, with no check of the method's declaring interface, and any
 * other message returns false.
 */
package com.melritix.lanet.node.settings;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;

public class AggRxDeviceRefreshServiceActor extends AbstractActor {
    private final ActorRef invokerActorRef;

    public AggRxDeviceRefreshServiceActor(ActorRef invokerActorRef) {
        logDebugMessage("Constructing " + getClass().getSimpleName());

        ValidationUtils.checkNull(invokerActorRef);
        this.invokerActorRef = invokerActorRef;

        logDebugMessage("Constructed " + getClass().getSimpleName());
    }

    public static Props props(ActorRef invokerActorRef) {
        ValidationUtils.checkNull(invokerActorRef);
        return Props.create(AggRxDeviceRefreshServiceActor.class, invokerActorRef);
    }

    /**
     * Empty body, so every debug call in this class produces no output; the suppression silences
     * the unused-parameter warning.
     */
    @SuppressWarnings("squid:S1172")
    private void logDebugMessage(String deviceRefresh) {
    }

    @SuppressWarnings("squid:S1172")
    private void logDebugInvocationMessage(String deviceRefresh, InvocationMsg msg) {
    }

    @Override
    protected boolean handleMsg(Object msg) throws Exception {
        if (msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = (InvocationMsg) msg;
            logDebugInvocationMessage("Received DeviceRefreshSetter invocation message and forwarding to the node service", invocationMsg);

            // Forwarding does not depend on the interface, unlike the discovery and server-to-node
            // receivers, which check the declaring class first.
            forward(invokerActorRef, invocationMsg);

            return true;
        }

        return false;
    }
}
