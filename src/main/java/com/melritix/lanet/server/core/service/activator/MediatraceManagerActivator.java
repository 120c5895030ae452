/*
 * Publishes MediatraceManager as a service backed by an actor obtained from the server actor
 * system through getService with SERVER_MEDIATRACE_MANAGER_AID. The actor is looked up rather than
 * started here. An InvocationSender wraps its reference into a proxy implementing
 * MediatraceManager, and that proxy is what gets registered.
 */
package com.melritix.lanet.server.core.service.activator;

import static com.melritix.lanet.server.core.service.ServerServicesSids.*;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.mediatrace.MediatraceManager;
import com.melritix.lanet.server.akka.util.bridge.InvocationSender;
import com.melritix.lanet.server.node.actor.ServerActorIds;
import com.melritix.lanet.server.node.actor.ServerActorSystem;

public final class MediatraceManagerActivator extends AutoBundleActivator {

    public MediatraceManagerActivator() {
        super(sids(SERVER_ACTOR_SYSTEM_SID), sids(MEDIATRACE_MANAGER_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        final ServerActorSystem serverActorSystem = get(SERVER_ACTOR_SYSTEM_SID);

        final ActorRef request = serverActorSystem.getService(ServerActorIds.SERVER_MEDIATRACE_MANAGER_AID);

        final InvocationSender<MediatraceManager> invocationSender;
        invocationSender = new InvocationSender<>(serverActorSystem.getActorSystem(), request, MediatraceManager.class);
        // Neither the actor reference nor the proxy is kept in a field, and this activator did not
        // start the actor, so doStop has nothing to stop or clear.
        MediatraceManager serviceProxy = invocationSender.getSenderProxy();

        register(serviceProxy, MEDIATRACE_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {

    }
}
