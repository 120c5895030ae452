/*
 * Builds the analytics node connection manager and registers it under its SID. It draws on the
 * node id, actor system, node properties, node info service and the remote-services actor. That
 * actor is looked up by id in the actor system rather than started here. Stop only drops the
 * field.
 */
package com.melritix.lanet.analyticsnode.services.activator;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.analyticsnode.flowcollector.AnalyticsNodeProperties;
import com.melritix.lanet.analyticsnode.services.AnalyticsNodeActorIds;
import com.melritix.lanet.analyticsnode.services.AnalyticsNodeActorSystem;
import com.melritix.lanet.analyticsnode.services.AnalyticsNodeServicesSids;
import com.melritix.lanet.analyticsnode.services.node.AnalyticsNodeNodeConnectionManagerImpl;
import com.melritix.lanet.analyticsnode.services.node.AnalyticsNodeNodeInfoService;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.node.NodeId;

public class AnalyticsNodeNodeConnectionManagerActivator extends AutoBundleActivator {

    private AnalyticsNodeNodeConnectionManagerImpl analyticsNodeNodeConnectionManager;

    public AnalyticsNodeNodeConnectionManagerActivator() {
        // First list: services read with get in doStart. Second list: the SID this activator
        // registers.
        super(sids(AnalyticsNodeServicesSids.NODE_ID_SID,
                        AnalyticsNodeServicesSids.ANALYTICS_NODE_ACTOR_SYSTEM_SID,
                        AnalyticsNodeServicesSids.ANALYTICS_NODE_PROPERTIES_SID,
                        AnalyticsNodeServicesSids.ANALYTICS_NODE_NODE_INFO_SERVICE_SID),
                sids(AnalyticsNodeServicesSids.ANALYTICS_NODE_NODE_CONNECTION_MANAGER_SID));
    }

    /* (non-Javadoc)
     * @see com.melritix.lanet.common.service.AutoBundleActivator#doStart(com.melritix.commons.service.registry.BundleContext)
     */
    @Override
    public void doStart(BundleContext context) throws Exception {
        AnalyticsNodeActorSystem analyticsNodeActorSystem = get(AnalyticsNodeServicesSids.ANALYTICS_NODE_ACTOR_SYSTEM_SID);
        AnalyticsNodeProperties analyticsNodeProperties = get(AnalyticsNodeServicesSids.ANALYTICS_NODE_PROPERTIES_SID);
        NodeId nodeId = get(AnalyticsNodeServicesSids.NODE_ID_SID);
        AnalyticsNodeNodeInfoService analyticsNodeNodeInfoService = get(AnalyticsNodeServicesSids.ANALYTICS_NODE_NODE_INFO_SERVICE_SID);

        // Fetched by actor id, not created here, and passed to the manager together with the actor
        // system.
        ActorRef analyticsNodeNodeRemoteServiceActor = analyticsNodeActorSystem.getService(AnalyticsNodeActorIds.ANALYTICS_NODE_NODE_REMOTE_SERVICES_AID);

        analyticsNodeNodeConnectionManager = new AnalyticsNodeNodeConnectionManagerImpl(nodeId, analyticsNodeProperties, analyticsNodeActorSystem, analyticsNodeNodeRemoteServiceActor, analyticsNodeNodeInfoService);
        register(analyticsNodeNodeConnectionManager, AnalyticsNodeServicesSids.ANALYTICS_NODE_NODE_CONNECTION_MANAGER_SID);
    }

    /* (non-Javadoc)
     * @see com.melritix.lanet.common.service.AutoBundleActivator#doStop(com.melritix.commons.service.registry.BundleContext)
     */
    @Override
    public void doStop(BundleContext context) throws Exception {
        // Only clears the reference; no close or shutdown call is made on the manager.
        analyticsNodeNodeConnectionManager = null;
    }

}
