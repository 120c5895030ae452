/*
 * Starts the server time-sync actor in the server actor system. It wires the actor to two existing
 * actors, the time service, the node manager, and a fixed check interval and difference threshold.
 * doStart looks up the helper and advisory forwarder actors by actor id before it starts the new
 * actor under SERVER_TIME_SYNC_AID. No service is registered, so the second SID list is empty.
 */
package com.melritix.lanet.server.core.service.activator;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.commons.remote.service.TimeService;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.core.time.actor.AggTxTimeSyncActor;
import com.melritix.lanet.server.node.actor.ServerActorIds;
import com.melritix.lanet.server.node.actor.ServerActorSystem;

public final class TimeSyncActivator extends AutoBundleActivator {


    /**
     * 5 * 60 * 1000 = 300000 ms, or five minutes; passed to the actor as its check interval.
     */
    private static final long TIME_CHECK_INTERVAL_MILLIS = 5 * 60 * 1000;
    /**
     * 20 * 1000 = 20000 ms, or twenty seconds; passed to the actor as its time difference
     * threshold.
     */
    private static final long TIME_DIFF_THRESHOLD_MILLIS = 20 * 1000;

    public TimeSyncActivator() {
        super(
                sids(
                        ServerServicesSids.SERVER_ACTOR_SYSTEM_SID,
                        ServerServicesSids.TIME_SERVICE_SID,
                        ServerServicesSids.ADVISORY_FORWARDER_SID,
                        ServerServicesSids.NODE_MANAGER_SID
                ),
                sids(
                )
        );

    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        ServerActorSystem serverActorSystem = get(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID);
        TimeService timeService = get(ServerServicesSids.TIME_SERVICE_SID);
        NodeManager nodeManager = get(ServerServicesSids.NODE_MANAGER_SID);

        ActorRef aggTxHelper = serverActorSystem.getService(ServerActorIds.SERVER_AGG_TX_HELPER_AID);
        // Both actor references come from the actor system by actor id rather than from get.
        // ADVISORY_FORWARDER_SID appears in the constructor list but is not read with get here.
        ActorRef aggTxAdvisoryForwarder = serverActorSystem.getService(ServerActorIds.SERVER_ADVISORY_FORWARDER_AID);


        // NODE_TIME_SYNC_AID is handed over as an id value, not as a looked-up ActorRef.
        serverActorSystem.startService(
                ServerActorIds.SERVER_TIME_SYNC_AID,
                AggTxTimeSyncActor.props(
                        aggTxHelper,
                        aggTxAdvisoryForwarder,
                        NodeActorIds.NODE_TIME_SYNC_AID,
                        timeService,
                        nodeManager,
                        TIME_CHECK_INTERVAL_MILLIS,
                        TIME_DIFF_THRESHOLD_MILLIS
                )
        );
    }

    @Override
    public void doStop(BundleContext context) throws Exception {

    }

}
