/*
 * Builds the server group service from the config manager, the hierarchy monitor model and the
 * application property node store. It registers that service under the group service id, then
 * starts a group service actor. The actor is given the aggregation helper actor, the node-side
 * group service actor id and the same service instance. doStop has no body.
 */
package com.melritix.lanet.server.core.service.activator;

import akka.actor.ActorRef;

import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.service.Sid;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.replication.ReplicableListener;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.topology.groups.GroupState;
import com.melritix.lanet.commons.core.topology.groups.GroupStateUpdate;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.core.topology.ServerGroupService;
import com.melritix.lanet.server.core.topology.ServerGroupServiceImpl;
import com.melritix.lanet.server.core.topology.actor.AggTxGroupServiceActor;
import com.melritix.lanet.server.node.actor.ServerActorIds;
import com.melritix.lanet.server.node.actor.ServerActorSystem;

public class ServerGroupServiceActivator extends AutoBundleActivator {

    private ServerGroupService serverGroupService;
    private ReplicableListener<GroupState, GroupStateUpdate> txListener;

    public ServerGroupServiceActivator() {
        super(sids(new Sid<?>[]{
                        ServerServicesSids.CONFIG_MANAGER_SID,
                        ServerServicesSids.HIERARCHY_MONITOR_MODEL_SID,
                        ServerServicesSids.SERVER_ACTOR_SYSTEM_SID,
                        ServerServicesSids.APP_PROP_NODE_STORE_SID,
                }),
                sids(new Sid<?>[]{
                        ServerServicesSids.GROUP_SERVICE_SID,
                }));
    }

    @Override
    public void doStart(final BundleContext context) throws Exception {
        final SdfConfigManager configManager = get(ServerServicesSids.CONFIG_MANAGER_SID);
        final HierarchyMonitorModel monitorModel = get(ServerServicesSids.HIERARCHY_MONITOR_MODEL_SID);
        final PropNodeStore propNodeStore = get(ServerServicesSids.APP_PROP_NODE_STORE_SID);
        // The service is built and registered before the actor starts, so the actor gets the very
        // instance registered under GROUP_SERVICE_SID.
        serverGroupService = new ServerGroupServiceImpl(propNodeStore, configManager, monitorModel);

        register(serverGroupService, ServerServicesSids.GROUP_SERVICE_SID);

        ServerActorSystem serverActorSystem = get(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID);
        // getService looks up the aggregation helper actor by id; this activator does not start
        // it.
        ActorRef aggTxHelper = serverActorSystem.getService(ServerActorIds.SERVER_AGG_TX_HELPER_AID);
        // The actor reference returned by startService is not kept, and doStop has no body.
        serverActorSystem.startService(ServerActorIds.SERVER_GROUP_SERVICE_AID,
                AggTxGroupServiceActor.props(
                        aggTxHelper,
                        NodeActorIds.NODE_GROUP_SERVICE_AID,
                        serverGroupService));
    }

    @Override
    public void doStop(final BundleContext context) throws Exception {

    }
}
