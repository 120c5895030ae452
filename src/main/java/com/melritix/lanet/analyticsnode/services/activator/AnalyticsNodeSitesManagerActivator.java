/*
 * Loads the replicated sites manager from the application file locations and publishes it as a
 * service. It then starts an actor that reaches the same manager through a SitesManagerProcessor,
 * so the registry entry and the actor share one instance.
 */
package com.melritix.lanet.analyticsnode.services.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.analyticsnode.services.AnalyticsNodeActorSystem;
import com.melritix.lanet.client.core.service.processor.SitesManagerProcessor;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.server.core.services.ReplicateSitesManager;
import com.melritix.lanet.server.core.services.ReplicateSitesManagerImpl;
import com.melritix.lanet.server.core.tech.site.actor.AnalyticsNodeSitesManagerActor;

import static com.melritix.lanet.analyticsnode.services.AnalyticsNodeActorIds.*;
import static com.melritix.lanet.analyticsnode.services.AnalyticsNodeServicesSids.*;

public class AnalyticsNodeSitesManagerActivator extends AutoBundleActivator {
    private ReplicateSitesManager sitesManager;

    public AnalyticsNodeSitesManagerActivator() {
        super(sids(ANALYTICS_NODE_ACTOR_SYSTEM_SID, FILE_LOCATIONS_SID),
                sids(ANALYTICS_NODE_SITES_MANAGER_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        AnalyticsNodeActorSystem actorSystem = get(ANALYTICS_NODE_ACTOR_SYSTEM_SID);
        FileLocations fileLocations = get(FILE_LOCATIONS_SID);
        sitesManager = new ReplicateSitesManagerImpl(fileLocations);
        // load runs before register, so no consumer sees the manager before its stored data is
        // read.
        sitesManager.load();
        register(sitesManager, ANALYTICS_NODE_SITES_MANAGER_SID);
        SitesManagerProcessor sitesManagerProcessor = new SitesManagerProcessor(sitesManager);
        // The actor reaches the manager only through the processor wrapper.
        actorSystem.startService(ANALYTICS_NODE_SITES_MANAGER_AID, AnalyticsNodeSitesManagerActor.props(sitesManagerProcessor));
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // Only the manager is closed here; the field keeps its reference after stop.
        sitesManager.close();
    }
}
