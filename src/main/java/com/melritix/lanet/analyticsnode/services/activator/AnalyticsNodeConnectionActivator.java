/*
 * Starts the actor that links this analytics node to the node side, passing it the identity and
 * wiring it needs. It gathers the node id, the node address, the application version string, and
 * two actor references taken from the analytics node actor system. It hands them all to
 * AnalyticsNodeToNodeConnectionActor. The activator registers no services and keeps no state, so
 * stopping it does nothing.
 */
package com.melritix.lanet.analyticsnode.services.activator;

import akka.actor.ActorRef;
import akka.actor.Address;

import com.melritix.commons.service.Sid;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.analyticsnode.remote.AnalyticsNodeToNodeConnectionActor;
import com.melritix.lanet.analyticsnode.services.AnalyticsNodeActorIds;
import com.melritix.lanet.analyticsnode.services.AnalyticsNodeActorSystem;
import com.melritix.lanet.analyticsnode.services.AnalyticsNodeServicesSids;
import com.melritix.lanet.common.main.AppVersionManager;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.node.NodeId;

public class AnalyticsNodeConnectionActivator extends AutoBundleActivator {

    public AnalyticsNodeConnectionActivator() {
        // The empty second array means this activator consumes four services but publishes none.
        super(sids(new Sid[]{AnalyticsNodeServicesSids.NODE_ID_SID,
                AnalyticsNodeServicesSids.ANALYTICS_NODE_ACTOR_SYSTEM_SID,
                AnalyticsNodeServicesSids.ANALYTICS_NODE_NODE_ADDRESS_SID,
                AnalyticsNodeServicesSids.APP_VERSION_MANAGER_SID}),
                sids(new Sid[0]));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        NodeId nodeId = get(AnalyticsNodeServicesSids.NODE_ID_SID);
        Address nodeAddress = get(AnalyticsNodeServicesSids.ANALYTICS_NODE_NODE_ADDRESS_SID);
        AppVersionManager appVersionManager = get(AnalyticsNodeServicesSids.APP_VERSION_MANAGER_SID);
        // The version is read once at start and passed as a plain string, so the actor keeps the
        // value from startup.
        String appVersion = appVersionManager.getVersionString();

        AnalyticsNodeActorSystem analyticsNodeActorSystem = get(AnalyticsNodeServicesSids.ANALYTICS_NODE_ACTOR_SYSTEM_SID);
        // Two references are handed over: the local analytics node registry actor, and the node
        // registry reference found by its fixed actor id.
        ActorRef analyticsNodeRegistry = analyticsNodeActorSystem.getAnalyticsNodeRegistryActor();
        ActorRef nodeRegistryReference = analyticsNodeActorSystem.getService(AnalyticsNodeActorIds.ANALYTICS_NODE_NODE_REGISTRY_REFERENCE_AID);

        // startActor is used rather than startService with an id, and its result is discarded, so
        // no reference to the connection actor is kept here.
        analyticsNodeActorSystem.startActor(AnalyticsNodeToNodeConnectionActor.props(nodeId, appVersion, nodeAddress,
                analyticsNodeRegistry, nodeRegistryReference));
    }

    /**
     * Nothing is held in fields, so there is nothing to release.
     */
    @Override
    public void doStop(BundleContext context) throws Exception {
    }
}
