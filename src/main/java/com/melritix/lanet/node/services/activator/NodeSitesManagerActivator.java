/*
 * Loads a replicated sites manager from the file locations, registers it, and starts an
 * AggRxSitesManagerActor under NODE_SITES_MANAGER_AID. That actor receives three things: the
 * manager, a SitesManagerProcessor wrapping the same manager, and the reference of the analytics
 * node remote services actor. The manager runs load before it is registered, so anything that
 * resolves it from the registry gets an already loaded instance. The analytics actor is only
 * looked up here, so this activator relies on it having been started elsewhere in the node.
 */
package com.melritix.lanet.node.services.activator;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.client.core.service.processor.SitesManagerProcessor;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.server.core.services.ReplicateSitesManager;
import com.melritix.lanet.server.core.services.ReplicateSitesManagerImpl;
import com.melritix.lanet.server.core.tech.site.actor.AggRxSitesManagerActor;

public class NodeSitesManagerActivator extends AutoBundleActivator {
    /**
     * Declared as the ReplicateSitesManager interface. It holds a ReplicateSitesManagerImpl once
     * doStart has run.
     */
    private ReplicateSitesManager sitesManager;

    public NodeSitesManagerActivator() {
        super(
                sids(
                        NodeServicesSids.NODE_ACTOR_SYSTEM_SID,
                        NodeServicesSids.FILE_LOCATIONS_SID
                ),
                sids(
                        NodeServicesSids.NODE_SITES_MANAGER_SID
                )
        );
    }

    @Override
    public void doStart(final BundleContext context) throws Exception {
        NodeActorSystem nodeActorSystem = get(NodeServicesSids.NODE_ACTOR_SYSTEM_SID);
        FileLocations fileLocations = get(NodeServicesSids.FILE_LOCATIONS_SID);

        // site manager
        sitesManager = new ReplicateSitesManagerImpl(fileLocations);
        sitesManager.load();
        register(sitesManager, NodeServicesSids.NODE_SITES_MANAGER_SID);
        // The processor and the actor share the one manager instance created above.
        SitesManagerProcessor sitesManagerProcessor = new SitesManagerProcessor(sitesManager);

        // actor
        ActorRef analyticsNodeServicesActor = nodeActorSystem.lookupService(NodeActorIds.NODE_ANALYTICS_NODE_REMOTE_SERVICES_AID);
        nodeActorSystem.startService(NodeActorIds.NODE_SITES_MANAGER_AID, AggRxSitesManagerActor.props(analyticsNodeServicesActor, sitesManager, sitesManagerProcessor));
    }

    @Override
    public void doStop(final BundleContext context) throws Exception {
        // The field is not cleared after close, so it keeps pointing at the closed manager until
        // doStart assigns a new one.
        sitesManager.close();
    }
}
