/*
 * Publishes the device data actor as a DataStreamQueryService of DeviceCpuMemDataEvent under
 * DATASERVICE_DEVICE_SID. The actor is taken from getService rather than started with
 * startService, so this activator relies on SERVER_DATASERVICE_DEVICE_AID being available in the
 * server actor system. An InvocationSender built over that actor supplies the proxy that is
 * registered.
 */
package com.melritix.lanet.server.core.node.services;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.remote.dto.DeviceCpuMemDataEvent;
import com.melritix.lanet.commons.remote.service.DataStreamQueryService;
import com.melritix.lanet.server.akka.util.bridge.InvocationSender;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.node.actor.ServerActorIds;
import com.melritix.lanet.server.node.actor.ServerActorSystem;

public class DeviceDataServiceActivator extends AutoBundleActivator {

    public DeviceDataServiceActivator() {
        super(
                sids(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID),
                sids(ServerServicesSids.DATASERVICE_DEVICE_SID)
        );
    }

    @Override
    public void doStart(final BundleContext context) throws Exception {
        final ServerActorSystem serverActorSystem = this.get(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID);
        final ActorRef deviceDataServiceActor = serverActorSystem.getService(ServerActorIds.SERVER_DATASERVICE_DEVICE_AID);
        // DataStreamQueryService.class is a raw class literal, so the DeviceCpuMemDataEvent type
        // argument is checked only at compile time, not at run time.
        final DataStreamQueryService<DeviceCpuMemDataEvent> requestor = new InvocationSender<>(serverActorSystem.getActorSystem(), deviceDataServiceActor, DataStreamQueryService.class)
                .getSenderProxy();
        register(requestor, ServerServicesSids.DATASERVICE_DEVICE_SID);
    }

    @Override
    public void doStop(final BundleContext context) throws Exception {
    }

}
