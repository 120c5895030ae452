package com.melritix.lanet.node.services.activator;

import static com.melritix.lanet.node.service.NodeServicesSids.NODE_ACTOR_SYSTEM_SID;
import static com.melritix.lanet.node.service.NodeServicesSids.NODE_ID_SID;
import static com.melritix.lanet.node.service.NodeServicesSids.NODE_NAME_SID;
import static com.melritix.lanet.node.service.NodeServicesSids.TIME_SERVICE_SID;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.server.core.time.actor.AggRxTimeSyncActor;

import akka.actor.ActorRef;

/**
 * Starts the node side of the server/node clock check: the AggRxTimeSyncActor answers the
 * server's AggTxTimeSyncActor with this node's current time. It registers no service.
 */
public final class NodeTimeSyncActivator extends AutoBundleActivator {

    private ActorRef timeSyncActor;

    public NodeTimeSyncActivator() {
        super(
                sids(
                        NODE_ACTOR_SYSTEM_SID,
                        NODE_ID_SID,
                        NODE_NAME_SID,
                        TIME_SERVICE_SID
                ),
                sids()
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        NodeActorSystem nodeActorSystem = get(NODE_ACTOR_SYSTEM_SID);

        // The server watches NODE_TIME_SYNC_AID on every node, so the actor runs under that id.
        timeSyncActor = nodeActorSystem.startService(
                NodeActorIds.NODE_TIME_SYNC_AID,
                AggRxTimeSyncActor.props(get(NODE_ID_SID), get(NODE_NAME_SID), get(TIME_SERVICE_SID))
        );
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // The actor lives in the node actor system and stops with it.
        timeSyncActor = null;
    }
}
