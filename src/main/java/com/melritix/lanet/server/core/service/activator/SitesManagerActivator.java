/*
 * Creates the sites manager from the file locations, loads it, publishes it as a service and
 * starts an actor around it. Registry users and the actor therefore reach the same manager
 * instance.
 */
package com.melritix.lanet.server.core.service.activator;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.server.core.services.ReplicateSitesManager;
import com.melritix.lanet.server.core.services.ReplicateSitesManagerImpl;
import com.melritix.lanet.server.core.tech.site.actor.AggTxSitesManagerActor;
import com.melritix.lanet.server.node.actor.ServerActorIds;
import com.melritix.lanet.server.node.actor.ServerActorSystem;

import static com.melritix.lanet.server.core.service.ServerServicesSids.*;

public class SitesManagerActivator extends AutoBundleActivator {

    private ReplicateSitesManager siteManager;

    public SitesManagerActivator() {
        super(
                sids(
                        SERVER_ACTOR_SYSTEM_SID,
                        FILE_LOCATIONS_SID
                ),
                sids(
                        SITE_MANAGER_SID
                )
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        ServerActorSystem serverActorSystem = get(SERVER_ACTOR_SYSTEM_SID);
        FileLocations fileLocations = get(FILE_LOCATIONS_SID);

        this.siteManager = new ReplicateSitesManagerImpl(fileLocations);
        // load runs before register, so callers that look up the manager find it already loaded.
        this.siteManager.load();
        register(this.siteManager, SITE_MANAGER_SID);

        ActorRef aggTxHelper = serverActorSystem.getService(ServerActorIds.SERVER_AGG_TX_HELPER_AID);
        // The actor gets the helper found under SERVER_AGG_TX_HELPER_AID together with the same
        // siteManager registered above.
        serverActorSystem.startService(ServerActorIds.SERVER_SITE_MANAGER_AID, AggTxSitesManagerActor.props(aggTxHelper, this.siteManager));
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // This requires doStart to have set the field; the field is cleared only after close
        // returns.
        this.siteManager.close();
        this.siteManager = null;
    }

}
