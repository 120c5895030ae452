/*
 * Builds the advisory forwarder around the advisory manager, registers it as a service, and then
 * exposes the same object inside the server actor system. An InvocationActor wraps the forwarder,
 * and its reference goes into the props of the AggTxAdvisoryForwarderActor, which is started as a
 * named service. Actor messages and registry callers therefore end up at one forwarder instance.
 * Stopping does nothing here.
 */
package com.melritix.lanet.server.core.service.activator;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.core.advisory.AdvisoryForwarder;
import com.melritix.lanet.server.core.advisory.AdvisoryForwarderImpl;
import com.melritix.lanet.server.core.advisory.AdvisoryManager;
import com.melritix.lanet.server.core.advisory.actor.AggTxAdvisoryForwarderActor;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.node.actor.ServerActorIds;
import com.melritix.lanet.server.node.actor.ServerActorSystem;

public final class AdvisoryForwarderActivator extends AutoBundleActivator {

    public AdvisoryForwarderActivator() {
        // The first list includes each id doStart reads with get, and the second holds the single
        // id it registers.
        super(
                sids(
                        ServerServicesSids.ADVISORY_MANAGER_SID,
                        ServerServicesSids.SERVER_ACTOR_SYSTEM_SID
                ),
                sids(
                        ServerServicesSids.ADVISORY_FORWARDER_SID
                )
        );
    }


    @Override
    public void doStart(final BundleContext context) throws Exception {
        final ServerActorSystem serverActorSystem = get(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID);
        final AdvisoryManager advisoryManager = get(ServerServicesSids.ADVISORY_MANAGER_SID);

        final AdvisoryForwarder advisoryForwarder = new AdvisoryForwarderImpl(advisoryManager);
        // Registration comes before any actor is started, so the forwarder is already published if
        // a later startActor call throws.
        register(advisoryForwarder, ServerServicesSids.ADVISORY_FORWARDER_SID);
        // The actor name is built from the implementation's simple class name, which gives
        // InvocationActor.AdvisoryForwarderImpl here.
        final ActorRef invoker = serverActorSystem.startActor(
                InvocationActor.props(advisoryForwarder), "InvocationActor." + advisoryForwarder.getClass().getSimpleName());

        // The invoker reference must exist before this service actor is created, because the
        // actor's props carry it.
        serverActorSystem.startService(ServerActorIds.SERVER_ADVISORY_FORWARDER_AID,
                AggTxAdvisoryForwarderActor.props(invoker));
    }

    @Override
    public void doStop(final BundleContext context) throws Exception {
    }
}
