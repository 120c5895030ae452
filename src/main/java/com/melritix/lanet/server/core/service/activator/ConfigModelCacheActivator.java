/*
 * Registers, under the config model cache SID, a ConfigModelCache proxy rather than a local cache
 * object. The proxy sends each call to the server config model cache actor in the server actor
 * system through InvocationSender. Stopping does nothing to the proxy or the actor.
 */
package com.melritix.lanet.server.core.service.activator;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.server.akka.util.bridge.InvocationSender;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.node.actor.ServerActorIds;
import com.melritix.lanet.server.node.actor.ServerActorSystem;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public final class ConfigModelCacheActivator extends AutoBundleActivator {

    public ConfigModelCacheActivator() {
        super(
                sids(
                        ServerServicesSids.SERVER_ACTOR_SYSTEM_SID
                ),
                sids(
                        ServerServicesSids.CONFIG_MODEL_CACHE_SID
                )
        );
    };

    @Override
    public void doStart(BundleContext context) throws Exception {
        ServerActorSystem actorSystem = get(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID);

        ActorRef configModelCacheActor = actorSystem.getService(ServerActorIds.SERVER_CONFIG_MODEL_CACHE_AID);
        // The actor reference is looked up once, before the proxy is built, and is fixed for the
        // lifetime of this proxy. Typing the InvocationSender with ConfigModelCache.class makes
        // getSenderProxy return an object usable wherever a ConfigModelCache is expected.
        ConfigModelCache requester = new InvocationSender<>(actorSystem.getActorSystem(), configModelCacheActor, ConfigModelCache.class).getSenderProxy();
        register(requester, ServerServicesSids.CONFIG_MODEL_CACHE_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
    }
}
