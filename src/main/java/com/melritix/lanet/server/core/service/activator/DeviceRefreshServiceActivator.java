/*
 * Creates the server device refresh service over the application prop node store and registers it.
 * It then starts an actor that serves the same instance through the AggTx helper actor. Unlike
 * DeviceNodeMapActivator, it keeps no actor system field; doStop fetches the system again with get
 * before stopping the actor.
 */
package com.melritix.lanet.server.core.service.activator;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.node.settings.AggTxDeviceRefreshServiceActor;
import com.melritix.lanet.server.core.devicerefresh.ServerDeviceRefreshServiceImpl;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.node.actor.ServerActorIds;
import com.melritix.lanet.server.node.actor.ServerActorSystem;

public class DeviceRefreshServiceActivator extends AutoBundleActivator {
    private ActorRef deviceRefreshActor;

    public DeviceRefreshServiceActivator() {
        super(
                sids(
                        ServerServicesSids.APP_PROP_NODE_STORE_SID,
                        ServerServicesSids.SERVER_ACTOR_SYSTEM_SID
                ),
                sids(
                        ServerServicesSids.SERVER_DEVICE_REFRESH_SID
                )
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        final PropNodeStore propNodeStore = get(ServerServicesSids.APP_PROP_NODE_STORE_SID);
        final ServerDeviceRefreshServiceImpl service = new ServerDeviceRefreshServiceImpl(propNodeStore);
        // The service is registered before the actor is started, so it is already published if the
        // actor's startup throws.
        register(service, ServerServicesSids.SERVER_DEVICE_REFRESH_SID);

        final ServerActorSystem serverActorSystem = get(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID);
        final ActorRef aggTxHelper = serverActorSystem.getService(ServerActorIds.SERVER_AGG_TX_HELPER_AID);

        // The props carry the helper reference, the node-side refresh actor id and the registered
        // service. Registry callers and the actor therefore work on one service instance.
        final Props props = AggTxDeviceRefreshServiceActor.props(aggTxHelper, NodeActorIds.NODE_DEVICE_REFRESH_AID, service);
        deviceRefreshActor = serverActorSystem.startService(ServerActorIds.DEVICE_REFRESH_AID, props);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        final ServerActorSystem serverActorSystem = get(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID);
        serverActorSystem.stop(deviceRefreshActor);
        deviceRefreshActor = null;
    }
}
