/*
 * Publishes the device info cache as a DeviceInfoCache interface backed by an actor. doStart takes
 * the server actor system, looks up the cache actor by its id, and registers a proxy built by
 * InvocationSender under DEVICE_INFO_CACHE_SID. The activator keeps no fields, so doStop has
 * nothing to release.
 */
package com.melritix.lanet.server.core.service.activator;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.model.cache.DeviceInfoCache;
import com.melritix.lanet.server.akka.util.bridge.InvocationSender;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.node.actor.ServerActorIds;
import com.melritix.lanet.server.node.actor.ServerActorSystem;

public final class DeviceInfoCacheActivator extends AutoBundleActivator {

    public DeviceInfoCacheActivator() {
        super(
                sids(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID),
                sids(ServerServicesSids.DEVICE_INFO_CACHE_SID)
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        final ServerActorSystem serverActorSystem = get(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID);
        final ActorRef deviceInfoCacheActor = serverActorSystem.getService(ServerActorIds.SERVER_DEVICE_INFO_CACHE_AID);
        // The proxy is built from the actor system and the actor reference fetched just above.
        // Consumers of DEVICE_INFO_CACHE_SID see only the DeviceInfoCache interface, never the
        // actor reference.
        final DeviceInfoCache requester = new InvocationSender<>(serverActorSystem.getActorSystem(), deviceInfoCacheActor, DeviceInfoCache.class).getSenderProxy();
        register(requester, ServerServicesSids.DEVICE_INFO_CACHE_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
    }
}
