/*
 * Publishes a ProfilerManagerImpl under PROFILER_MANAGER_SID, backed by a newly started profiler
 * supervisor actor. doStart reads the actor system, node manager and file locations. It then
 * starts the supervisor actor with props built from the SERVER_AGG_TX_HELPER_AID actor and the
 * node manager, and wraps that actor in an InvocationSender proxy typed as ProfilerSupervisor. The
 * proxy and a data directory go to the manager, which is registered. doStop shuts the manager down
 * and drops the field.
 */
package com.melritix.lanet.server.core.service.activator;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.profiler.AggTxProfilerSupervisorActor;
import com.melritix.lanet.profiler.ProfilerManagerImpl;
import com.melritix.lanet.profiler.ProfilerSupervisor;
import com.melritix.lanet.server.akka.util.bridge.InvocationSender;
import com.melritix.lanet.server.node.actor.ServerActorSystem;

import java.io.File;

import net.jcip.annotations.ThreadSafe;

import static com.melritix.lanet.server.core.service.ServerServicesSids.FILE_LOCATIONS_SID;
import static com.melritix.lanet.server.core.service.ServerServicesSids.NODE_MANAGER_SID;
import static com.melritix.lanet.server.core.service.ServerServicesSids.PROFILER_MANAGER_SID;
import static com.melritix.lanet.server.core.service.ServerServicesSids.SERVER_ACTOR_SYSTEM_SID;
import static com.melritix.lanet.server.node.actor.ServerActorIds.SERVER_AGG_TX_HELPER_AID;
import static com.melritix.lanet.server.node.actor.ServerActorIds.SERVER_PROFILER_SUPERVISOR_AID;

@ThreadSafe
public final class ProfilerManagerActivator extends AutoBundleActivator {
    private static final String DATA_DIR_NAME = "profiler";
    private ProfilerManagerImpl manager;

    public ProfilerManagerActivator() {
        // The first list names the services read with get in doStart; the second names the one
        // service that doStart registers.
        super(sids(SERVER_ACTOR_SYSTEM_SID, NODE_MANAGER_SID, FILE_LOCATIONS_SID),
                sids(PROFILER_MANAGER_SID)
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        ServerActorSystem serverActorSystem = get(SERVER_ACTOR_SYSTEM_SID);
        NodeManager nodeManager = get(NODE_MANAGER_SID);
        FileLocations fileLocations = get(FILE_LOCATIONS_SID);
        // The helper actor is looked up with getService, not started here, so it must already
        // exist in the actor system; the supervisor's props capture this ref.
        ActorRef aggTxHelper = serverActorSystem.getService(SERVER_AGG_TX_HELPER_AID);
        ActorRef profilerSupervisorActor = serverActorSystem.startService(SERVER_PROFILER_SUPERVISOR_AID,
                AggTxProfilerSupervisorActor.props(aggTxHelper, nodeManager));
        // The manager gets an object typed as ProfilerSupervisor, built over the supervisor
        // ActorRef, rather than the ActorRef itself.
        ProfilerSupervisor supervisor = new InvocationSender<>(serverActorSystem.getActorSystem(), profilerSupervisorActor,
                ProfilerSupervisor.class).getSenderProxy();
        // The path is a "profiler" child of the app data dir: an app data dir of /var/app gives
        // /var/app/profiler.
        File profilerDataDir = new File(fileLocations.getAppDataDir(), DATA_DIR_NAME);
        manager = new ProfilerManagerImpl(supervisor, profilerDataDir);
        register(manager, PROFILER_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // Assumes doStart completed, since manager is used without a null check; the finally
        // clears the field even when shutdown throws.
        try {
            manager.shutdown();
        } finally {
            manager = null;
        }
    }
}
