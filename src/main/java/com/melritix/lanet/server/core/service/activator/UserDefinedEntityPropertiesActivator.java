/*
 * Creates the replicated user-defined entity properties service, backed by an XML file in the
 * application data directory, and registers it. It then starts an actor under the server actor
 * system, giving it the agg-tx helper actor and the new service. doStop shuts the service down
 * through the field kept from doStart.
 */
package com.melritix.lanet.server.core.service.activator;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.topology.groups.GroupService;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.core.services.ReplicateUserDefinedEntityProperties;
import com.melritix.lanet.server.core.services.ReplicateUserDefinedEntityPropertiesImpl;
import com.melritix.lanet.server.core.tech.tagging.actor.AggTxUserDefinedEntityPropertiesActor;
import com.melritix.lanet.server.node.actor.ServerActorIds;
import com.melritix.lanet.server.node.actor.ServerActorSystem;

import java.io.File;

/**
 * Provides USER_DEFINED_ENTITY_PROPERTIES_SID after the config, actor system, file location, group
 * and site services are available.
 */
public final class UserDefinedEntityPropertiesActivator extends AutoBundleActivator {

    /**
     * File name resolved against the application data directory, giving the path passed to the
     * service.
     */
    private static final String XML_FILENAME = "EntityProperties.xml";

    /**
     * Set in doStart and shut down and cleared in doStop.
     */
    private ReplicateUserDefinedEntityProperties userDefinedEntityProperties;

    public UserDefinedEntityPropertiesActivator() {
        super(
                sids(
                        ServerServicesSids.CONFIG_MANAGER_SID,
                        ServerServicesSids.SERVER_ACTOR_SYSTEM_SID,
                        ServerServicesSids.FILE_LOCATIONS_SID,
                        ServerServicesSids.GROUP_SERVICE_SID,
                        ServerServicesSids.SITE_MANAGER_SID
                ),
                sids(
                        ServerServicesSids.USER_DEFINED_ENTITY_PROPERTIES_SID
                )
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        final SdfConfigManager sdfConfigManager = (SdfConfigManager)get(ServerServicesSids.CONFIG_MANAGER_SID);
        final ServerActorSystem serverActorSystem = get(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID);
        final FileLocations fileLocations = get(ServerServicesSids.FILE_LOCATIONS_SID);
        final GroupService groupService = (GroupService)get(ServerServicesSids.GROUP_SERVICE_SID);
        final SitesManager sitesManager = (SitesManager)get(ServerServicesSids.SITE_MANAGER_SID);

        final File dataDir = fileLocations.getAppDataDir();

        // The service gets the config manager, group service and sites manager, plus the file
        // dataDir/EntityProperties.xml.
        userDefinedEntityProperties = new ReplicateUserDefinedEntityPropertiesImpl(sdfConfigManager, groupService, sitesManager, new File(dataDir, XML_FILENAME));
        // Registration happens before the actor starts, so the service is already in the registry
        // once the actor can use it.
        register(userDefinedEntityProperties, ServerServicesSids.USER_DEFINED_ENTITY_PROPERTIES_SID);

        // The helper actor must already be running in the actor system, because its reference is
        // passed into the new actor's props.
        final ActorRef aggTxHelper = serverActorSystem.getService(ServerActorIds.SERVER_AGG_TX_HELPER_AID);
        serverActorSystem.startService(
                ServerActorIds.SERVER_USER_DEFINED_ENTITY_PROPERTIES_AID,
                AggTxUserDefinedEntityPropertiesActor.props(aggTxHelper, userDefinedEntityProperties)
        );
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // Shutdown is called before the field is cleared; a doStop without a preceding doStart
        // would hit a null field.
        userDefinedEntityProperties.shutdown();
        userDefinedEntityProperties = null;
    }
}
