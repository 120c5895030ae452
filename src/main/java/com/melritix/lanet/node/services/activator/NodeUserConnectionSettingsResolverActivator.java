package com.melritix.lanet.node.services.activator;

import static com.melritix.lanet.node.service.NodeServicesSids.NODE_ACTOR_SYSTEM_SID;
import static com.melritix.lanet.node.service.NodeServicesSids.USER_CONNECTION_SETTINGS_RESOLVER_SID;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.server.akka.util.bridge.InvocationSender;
import com.melritix.lanet.server.core.user.UserConnectionSettingsResolver;

import akka.actor.ActorRef;

/**
 * Publishes the user connection settings resolver as a proxy: the resolver itself is the
 * AggRxUserConnectionSettingsResolver actor that NodeActorSystem starts, fed by the server.
 */
public final class NodeUserConnectionSettingsResolverActivator extends AutoBundleActivator {

    private UserConnectionSettingsResolver resolver;

    public NodeUserConnectionSettingsResolverActivator() {
        super(sids(NODE_ACTOR_SYSTEM_SID), sids(USER_CONNECTION_SETTINGS_RESOLVER_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        final NodeActorSystem nodeActorSystem = get(NODE_ACTOR_SYSTEM_SID);
        // Looked up, not started: the actor is one of the node actor system's internal services.
        final ActorRef resolverActor = nodeActorSystem.lookupService(NodeActorIds.NODE_USER_CONNECTION_SETTINGS_RESOLVER_AID);

        resolver = new InvocationSender<>(nodeActorSystem.getActorSystem(), resolverActor, UserConnectionSettingsResolver.class)
                .getSenderProxy();
        register(resolver, USER_CONNECTION_SETTINGS_RESOLVER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        resolver = null;
    }
}
