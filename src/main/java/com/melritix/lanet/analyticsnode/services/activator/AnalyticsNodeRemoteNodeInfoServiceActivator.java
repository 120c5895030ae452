/*
 * Creates a replicated remote node info service over the prop node store and starts an actor in
 * the analytics node actor system that wraps it. It then registers the service, with the actor
 * started before registration. doStop closes the service and clears the field.
 */
package com.melritix.lanet.analyticsnode.services.activator;

import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.analyticsnode.services.AnalyticsNodeActorIds;
import com.melritix.lanet.analyticsnode.services.AnalyticsNodeActorSystem;
import com.melritix.lanet.analyticsnode.services.AnalyticsNodeServicesSids;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.node.nodeinfo.AnalyticsNodeRemoteNodeInfoActor;
import com.melritix.lanet.node.nodeinfo.ReplicatedRemoteNodeInfoServiceImpl;

public class AnalyticsNodeRemoteNodeInfoServiceActivator extends AutoBundleActivator {

    private ReplicatedRemoteNodeInfoServiceImpl remoteNodeInfoService;

    public AnalyticsNodeRemoteNodeInfoServiceActivator() {
        // Reads the actor system and the prop node store, and provides the remote node info
        // service SID.
        super(sids(AnalyticsNodeServicesSids.ANALYTICS_NODE_ACTOR_SYSTEM_SID,
                        AnalyticsNodeServicesSids.PROP_NODE_STORE_SID),
                sids(AnalyticsNodeServicesSids.ANALYTICS_NODE_REMOTE_NODE_INFO_SERVICE_SID));
    }

    /* (non-Javadoc)
     * @see com.melritix.lanet.common.service.AutoBundleActivator#doStart(com.melritix.commons.service.registry.BundleContext)
     */
    @Override
    public void doStart(BundleContext context) throws Exception {
        AnalyticsNodeActorSystem nodeActorSystem = get(AnalyticsNodeServicesSids.ANALYTICS_NODE_ACTOR_SYSTEM_SID);
        PropNodeStore store = get(AnalyticsNodeServicesSids.PROP_NODE_STORE_SID);

        // Create the service
        remoteNodeInfoService = new ReplicatedRemoteNodeInfoServiceImpl(store);

        // Create the actor
        nodeActorSystem.startService(AnalyticsNodeActorIds.ANALYTICS_NODE_REMOTE_NODE_INFO_SERVICE_AID, AnalyticsNodeRemoteNodeInfoActor.props(remoteNodeInfoService));

        // Register the service
        register(remoteNodeInfoService, AnalyticsNodeServicesSids.ANALYTICS_NODE_REMOTE_NODE_INFO_SERVICE_SID);
    }

    /* (non-Javadoc)
     * @see com.melritix.lanet.common.service.AutoBundleActivator#doStop(com.melritix.commons.service.registry.BundleContext)
     */
    @Override
    public void doStop(BundleContext context) throws Exception {
        // The null check lets doStop run after a start that never created the service. Clearing
        // the field in finally keeps it null even when close throws, so a second doStop does not
        // close it again.
        if (remoteNodeInfoService != null) {
            try {
                remoteNodeInfoService.close();
            } finally {
                remoteNodeInfoService = null;
            }
        }
    }

}
