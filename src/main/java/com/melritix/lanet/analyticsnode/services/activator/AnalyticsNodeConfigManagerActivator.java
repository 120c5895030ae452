/*
 * Builds the node configuration manager from the node id and the persisted PropNodeStore, then
 * exposes it in two ways. It is registered as a service, and it also backs an actor service
 * started in the analytics node actor system. Both paths share one NodeConfigManagerImpl instance,
 * so changes made through one are seen by the other. Stop closes that instance.
 */
package com.melritix.lanet.analyticsnode.services.activator;

import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.service.Sid;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.analyticsnode.services.AnalyticsNodeActorIds;
import com.melritix.lanet.analyticsnode.services.AnalyticsNodeActorSystem;
import com.melritix.lanet.analyticsnode.services.AnalyticsNodeServicesSids;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.node.configmanager.AnalyticsNodeConfigManagerActor;
import com.melritix.lanet.node.configmanager.NodeConfigManagerImpl;

public class AnalyticsNodeConfigManagerActivator extends AutoBundleActivator {

    private NodeConfigManagerImpl configManager;

    public AnalyticsNodeConfigManagerActivator() {
        // Requires the actor system, the node id and the PropNodeStore registered by the
        // configuration activator. It provides only the config manager service.
        super(sids(new Sid[]{AnalyticsNodeServicesSids.ANALYTICS_NODE_ACTOR_SYSTEM_SID, AnalyticsNodeServicesSids.NODE_ID_SID, AnalyticsNodeServicesSids.PROP_NODE_STORE_SID}),
                sids(new Sid[]{AnalyticsNodeServicesSids.CONFIG_MANAGER_SID}));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        AnalyticsNodeActorSystem nodeActorSystem = get(AnalyticsNodeServicesSids.ANALYTICS_NODE_ACTOR_SYSTEM_SID);
        NodeId nodeId = get(AnalyticsNodeServicesSids.NODE_ID_SID);
        PropNodeStore configStore = get(AnalyticsNodeServicesSids.PROP_NODE_STORE_SID);

        // The store passed in is the shared registered instance, so the manager reads and writes
        // the same settings that other users of the store see.
        this.configManager = new NodeConfigManagerImpl(nodeId, configStore);
        register(this.configManager, AnalyticsNodeServicesSids.CONFIG_MANAGER_SID);

        // The actor is created from the same configManager that was just registered, rather than
        // from a copy, and is started under a fixed actor id.
        nodeActorSystem.startService(AnalyticsNodeActorIds.ANALYTICS_NODE_NODE_CONFIG_MANAGER_AID, AnalyticsNodeConfigManagerActor.props(configManager));
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // Only the manager is closed here; this method does nothing with the actor service started
        // in doStart.
        this.configManager.close();
        this.configManager = null;
    }
}
