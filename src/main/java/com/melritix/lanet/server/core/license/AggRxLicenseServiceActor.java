/*
 * Node-side actor that receives license updates from AggTxLicenseServiceActor and passes them to
 * the local invoker. A sender of AddListener is watched for reachability and recorded as a
 * listener. Reachable and Unreachable notices re-add or drop that listener. Invocations whose
 * method is declared on LicensePropertiesServiceSetter are forwarded unchanged to the invoker
 * actor, and other messages are reported as unhandled.
 */
package com.melritix.lanet.server.core.license;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.drawbridge.reachwatch.Reachable;
import com.melritix.drawbridge.reachwatch.Unreachable;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;

import java.util.HashSet;
import java.util.Set;

public class AggRxLicenseServiceActor extends AbstractActor {

    /**
     * A HashSet, so repeated AddListener or Reachable messages from the same actor leave a single
     * entry.
     */
    private final Set<ActorRef> listeners = new HashSet<>();

    /**
     * Receives the forwarded setter invocations.
     */
    private final ActorRef invokerActorRef;

    public static Props props(ActorRef invokerActorRef) {
        ValidationUtils.checkNull(invokerActorRef);
        return Props.create(AggRxLicenseServiceActor.class, invokerActorRef);
    }

    public AggRxLicenseServiceActor(final ActorRef invokerActorRef) {
        logDebugMessage("Constructing " + getClass().getSimpleName());
        ValidationUtils.checkNull(invokerActorRef);

        this.invokerActorRef = invokerActorRef;

        logDebugMessage("Constructed " + getClass().getSimpleName());
    }

    private void logDebugMessage(final String message) {
    }

    private void logDebugInvocationMessage(final String message, final InvocationMsg invocationMsg) {
    }

    @Override
    protected boolean handleMsg(final Object msg) throws Exception {

        // The string constant is defined on the Tx actor, which sends it when it learns about this
        // service.
        if (msg.equals(AggTxLicenseServiceActor.ADD_LISTENER_MSG)) {
            ActorRef listener = getSender();

            // Watching first means later Reachable and Unreachable messages for this listener
            // arrive at the branches below.
            watchReachable(listener);

            listeners.add(listener);

            logDebugMessage("Added AggTxLicenseServiceActor " + listener.toString() + " as a listener");

            return true;
        } else if (msg instanceof Reachable) {
            ActorRef listener = ((Reachable)msg).actorRef();

            listeners.add(listener);

            logDebugMessage("AggTxLicenseServiceActor " + listener.toString() + " became reachable and was re-added as a listener");

            return true;
        } else if (msg instanceof Unreachable) {
            ActorRef listener = ((Unreachable) msg).actorRef();

            listeners.remove(listener);

            logDebugMessage("AggTxLicenseServiceActor " + listener.toString() + " became unreachable and was removed as a listener");

            return true;
        } else if (msg instanceof InvocationMsg) {

            InvocationMsg invocationMsg = (InvocationMsg)msg;

            // Forward license property setter invocations to the invoker actor
            if (invocationMsg.getMethod().getDeclaringClass().equals(LicensePropertiesServiceSetter.class)) {
                logDebugInvocationMessage("Received LicensePropertiesServiceSetter invocation message and forwarding to the node service", invocationMsg);

                // forward is used instead of tell, presumably keeping the original sender for any
                // reply.
                forward(invokerActorRef, invocationMsg);

                return true;
            } else {
                logDebugInvocationMessage("Unhandled invocation message", invocationMsg);

                // Returns false, as does the final else branch, to leave unsupported invocations
                // to the caller of handleMsg.
                return false;
            }
        } else {
            return false;
        }
    }
}
