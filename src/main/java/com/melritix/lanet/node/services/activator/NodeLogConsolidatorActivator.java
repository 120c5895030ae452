/*
 * Sets up the node's log consolidator and makes it reachable both as an actor service and as a
 * registered service. doStart builds LogConsolidatorNodeImpl from the node name and file
 * locations, starts an AggRxLogConsolidatorActor around it under NODE_LOG_CONSOLIDATOR_AID, and
 * only then registers it. doStop drops the reference without calling anything on the instance.
 */
package com.melritix.lanet.node.services.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.server.log.AggRxLogConsolidatorActor;
import com.melritix.lanet.server.log.LogConsolidatorNodeImpl;

public class NodeLogConsolidatorActivator extends AutoBundleActivator {

    /**
     * The same instance backs both the actor and the registry entry.
     */
    private LogConsolidatorNodeImpl logConsolidatorImpl;

    public NodeLogConsolidatorActivator() {
        super(sids(
                NodeServicesSids.NODE_ID_SID,
                NodeServicesSids.NODE_NAME_SID,
                NodeServicesSids.NODE_ACTOR_SYSTEM_SID,
                NodeServicesSids.FILE_LOCATIONS_SID
        ), sids(
                NodeServicesSids.NODE_LOG_CONSOLIDATOR_SID
        ));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        final String name = get(NodeServicesSids.NODE_NAME_SID);
        final FileLocations fileLocations = get(NodeServicesSids.FILE_LOCATIONS_SID);
        final NodeActorSystem nodeActorSystem = get(NodeServicesSids.NODE_ACTOR_SYSTEM_SID);

        logConsolidatorImpl = new LogConsolidatorNodeImpl(name, fileLocations);

        // The actor is started before registration, so the actor service already exists by the
        // time the registered service can be looked up.
        nodeActorSystem.startService(
                NodeActorIds.NODE_LOG_CONSOLIDATOR_AID,
                AggRxLogConsolidatorActor.props(logConsolidatorImpl));

        register(logConsolidatorImpl, NodeServicesSids.NODE_LOG_CONSOLIDATOR_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        logConsolidatorImpl = null;
    }
}
