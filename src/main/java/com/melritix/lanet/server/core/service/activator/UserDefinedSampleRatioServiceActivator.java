/*
 * Creates the user-defined sample ratio service from the application property store and the
 * replicating config manager, registers it, and starts an actor that is given the agg-tx helper
 * and this service. doStart has the only logic; doStop does nothing.
 */
package com.melritix.lanet.server.core.service.activator;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.node.settings.AggTxUserDefinedSampleRatioServiceActor;
import com.melritix.lanet.node.settings.UserDefinedSampleRatioServiceImpl;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.core.services.ReplicateSdfConfigManagerImpl;
import com.melritix.lanet.server.node.actor.ServerActorIds;
import com.melritix.lanet.server.node.actor.ServerActorSystem;

/**
 * Activator for the {@link UserDefinedSampleRatioServiceImpl}.
 * The service is updated by the {@link AggTxUserDefinedSampleRatioServiceActor}.
 */
public class UserDefinedSampleRatioServiceActivator extends AutoBundleActivator {

    /**
     * Needs the property store, the actor system and the config manager; provides
     * USER_DEFINED_SAMPLE_RATIO_SID.
     */
    public UserDefinedSampleRatioServiceActivator() {
        super(
                sids(
                        ServerServicesSids.APP_PROP_NODE_STORE_SID,
                        ServerServicesSids.SERVER_ACTOR_SYSTEM_SID,
                        ServerServicesSids.CONFIG_MANAGER_SID
                ),
                sids(
                        ServerServicesSids.USER_DEFINED_SAMPLE_RATIO_SID
                )
        );
    }

    @Override
    public void doStart(final BundleContext bundleContext) throws Exception {
        final PropNodeStore configStore = get(ServerServicesSids.APP_PROP_NODE_STORE_SID);
        // The assignment fails with ClassCastException if another SdfConfigManager is
        // registered under this id.
        final ReplicateSdfConfigManagerImpl configManager = get(ServerServicesSids.CONFIG_MANAGER_SID);

        // The service is built before any actor exists, so the actor receives a ready instance
        // through its props.
        final UserDefinedSampleRatioServiceImpl service = new UserDefinedSampleRatioServiceImpl(configStore, configManager);
        // Registered before the actor is started, so other services can find it whether or not the
        // actor is up yet.
        register(service, ServerServicesSids.USER_DEFINED_SAMPLE_RATIO_SID);

        final ServerActorSystem serverActorSystem = get(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID);
        // The helper actor is looked up by its id and must already be started by another
        // activator.
        final ActorRef aggTxHelper = serverActorSystem.getService(ServerActorIds.SERVER_AGG_TX_HELPER_AID);
        // The props carry both the helper reference and the service instance, so the actor works
        // on the same object that was registered.
        final Props props = AggTxUserDefinedSampleRatioServiceActor.props(aggTxHelper, service);
        serverActorSystem.startService(ServerActorIds.USER_DEFINED_SAMPLE_RATIO_AID, props);
    }

    @Override
    public void doStop(final BundleContext bundleContext) throws Exception {
    }
}
