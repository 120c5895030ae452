/*
 * Node-side relay for user-defined sample ratio calls. Unlike the other receivers, it is given the
 * service itself, creates its own InvocationActor child around it, and forwards every
 * InvocationMsg to that child. Any other message returns false.
 */
package com.melritix.lanet.node.settings;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.core.userdefinedsampleratio.UserDefinedSampleRatioService;

public class AggRxUserDefinedSampleRatioServiceActor extends AbstractActor {
    private final ActorRef invokerActorRef;

    public AggRxUserDefinedSampleRatioServiceActor(UserDefinedSampleRatioService userDefinedSampleRatioService) {
        logDebugMessage("Constructing " + getClass().getSimpleName());

        ValidationUtils.checkNull(userDefinedSampleRatioService);
        // The child is created through context(), so it belongs to this actor and stops with it;
        // it is the only target of forwarded invocations.
        invokerActorRef = context().actorOf(InvocationActor.props(userDefinedSampleRatioService));

        logDebugMessage("Constructed " + getClass().getSimpleName());
    }

    public static Props props(UserDefinedSampleRatioService userDefinedSampleRatioService) {
        ValidationUtils.checkNull(userDefinedSampleRatioService);
        return Props.create(AggRxUserDefinedSampleRatioServiceActor.class, userDefinedSampleRatioService);
    }

    /**
     * Empty body: logging in this class is a no-op, and the suppression covers the unused
     * parameter.
     */
    @SuppressWarnings("squid:S1172")
    private void logDebugMessage(String userDefinedSampleRatio) {
    }

    @SuppressWarnings("squid:S1172")
    private void logDebugInvocationMessage(String userDefinedSampleRatio, InvocationMsg msg) {
    }

    @Override
    protected boolean handleMsg(Object msg) throws Exception {
        if (msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = (InvocationMsg) msg;
            logDebugInvocationMessage("Received UserDefinedSampleRatioSetter invocation message and forwarding to the node service", invocationMsg);

            // There is no declaring-class check, so an invocation of any interface method reaches
            // the child.
            forward(invokerActorRef, invocationMsg);

            return true;
        }

        return false;
    }
}
