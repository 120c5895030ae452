package com.melritix.lanet.server.core.discoverymanager.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.core.devicediscovery.ServerAutoDiscoveryManager;

/**
 * Aggregation Transmitter Actor for a {@link ServerAutoDiscoveryManager}.
 */
public class AggTxAutoDiscoveryManagerActor extends AbstractActor {

    private final ActorRef delegate;

    /**
     * Server-side end of auto discovery aggregation. It accepts invocations from the node
     * publisher and hands them to the server auto discovery manager.
     */
    private AggTxAutoDiscoveryManagerActor(ServerAutoDiscoveryManager autoDiscoveryManager) {
        ValidationUtils.checkNull(autoDiscoveryManager);

        // Child actor that performs the invocations on the manager.
        delegate = context().actorOf(InvocationActor.props(autoDiscoveryManager));
    }

    /**
     * Create props for an actor of this type.
     *
     * @param autoDiscoveryManager the server auto discovery manager to forward invocations to
     * @return a props for creating this actor
     */
    public static Props props(final ServerAutoDiscoveryManager autoDiscoveryManager) {
        return Props.create(AggTxAutoDiscoveryManagerActor.class, autoDiscoveryManager);
    }

    @Override
    protected boolean handleMsg(Object msg) throws Exception {
        if (msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = (InvocationMsg) msg;

            // forward keeps the original sender, so any reply from the delegate goes back to the
            // publishing actor rather than here.
            forward(delegate, invocationMsg);
            return true;
        }

        return false;
    }
}
