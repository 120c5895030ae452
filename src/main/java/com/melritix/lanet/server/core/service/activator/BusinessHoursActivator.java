/*
 * Wires the business-hours manager into the actor system and the registry. doStart builds the
 * manager from file locations, sites and user-defined entity properties, starts an AggTx actor
 * around it, and creates an asynchronous listener proxy that forwards configuration-change
 * callbacks to that actor. The manager is then loaded, given the listener and registered. doStop
 * reverses this: it saves, removes the listener, closes the manager, then clears both fields.
 */
package com.melritix.lanet.server.core.service.activator;

import akka.actor.ActorRef;

import com.melritix.commons.service.Sid;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.server.akka.util.bridge.AsyncInvocationSender;
import com.melritix.lanet.server.core.businesshours.ServerBusinessHoursManager;
import com.melritix.lanet.server.core.businesshours.ServerBusinessHoursManagerImpl;
import com.melritix.lanet.server.core.businesshours.actor.AggTxBusinessHoursManagerActor;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.node.actor.ServerActorIds;
import com.melritix.lanet.server.node.actor.ServerActorSystem;

public class BusinessHoursActivator extends AutoBundleActivator {

    private ServerBusinessHoursManager manager;
    /**
     * Proxy to the business-hours actor, kept so that doStop can remove the same instance it
     * added.
     */
    private ServerBusinessHoursManager.BusinessHoursConfigurationListener listener;

    public BusinessHoursActivator() {
        super(sids(new Sid[]{ServerServicesSids.SERVER_ACTOR_SYSTEM_SID,
                ServerServicesSids.FILE_LOCATIONS_SID,
                ServerServicesSids.SITE_MANAGER_SID,
                ServerServicesSids.USER_DEFINED_ENTITY_PROPERTIES_SID}),
                sids(new Sid[]{ServerServicesSids.SERVER_BUSINESS_HOURS_MANAGER_SID}));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        ServerActorSystem serverActorSystem = get(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID);
        FileLocations fileLocations = get(ServerServicesSids.FILE_LOCATIONS_SID);
        UserDefinedEntityProperties userDefinedEntityProperties = get(ServerServicesSids.USER_DEFINED_ENTITY_PROPERTIES_SID);
        SitesManager sitesManager = get(ServerServicesSids.SITE_MANAGER_SID);

        this.manager = new ServerBusinessHoursManagerImpl(fileLocations, sitesManager, userDefinedEntityProperties);

        ActorRef aggTxHelper = serverActorSystem.getService(ServerActorIds.SERVER_AGG_TX_HELPER_AID);
        ActorRef businessHoursManagerActor = serverActorSystem.startService(ServerActorIds.SERVER_BUSINESS_HOURS_MANAGER_AID,
                AggTxBusinessHoursManagerActor.props(aggTxHelper, NodeActorIds.NODE_BUSINESS_HOURS_MANAGER_AID, manager));

        // Calls on this listener are sent asynchronously to the actor started just above, which is
        // why the proxy is built only after startService returns that actor.
        this.listener = AsyncInvocationSender.builder(businessHoursManagerActor, ServerBusinessHoursManager.BusinessHoursConfigurationListener.class).build();

        // Registration comes after load, so other services only get the manager once its data has
        // been loaded.
        manager.load();

        // The listener is added only after load() has finished
        manager.addListener(listener);
        register(manager, ServerServicesSids.SERVER_BUSINESS_HOURS_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // Saving comes first, while the manager is still open and the listener still attached.
        manager.save();
        manager.removeListener(listener);
        manager.close();
        manager = null;
        listener = null;
    }
}
