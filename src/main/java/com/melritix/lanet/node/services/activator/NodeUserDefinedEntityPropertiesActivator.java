/*
 * Builds the replicating properties store over the config manager, the node group service, the
 * sites manager and an XML file in the app data directory, then registers it. The store is also
 * wrapped in a UserDefinedEntityPropertiesProcessor. One AggRxUserDefinedEntityPropertiesActor,
 * started under NODE_USER_DEFINED_ENTITY_MANAGER_AID, receives the store, the processor and the
 * analytics node services actor looked up from the node actor system. On stop the store is shut
 * down.
 */
package com.melritix.lanet.node.services.activator;

import static com.melritix.lanet.node.service.NodeServicesSids.CONFIG_MANAGER_SID;
import static com.melritix.lanet.node.service.NodeServicesSids.FILE_LOCATIONS_SID;
import static com.melritix.lanet.node.service.NodeServicesSids.NODE_ACTOR_SYSTEM_SID;
import static com.melritix.lanet.node.service.NodeServicesSids.NODE_GROUP_SERVICE_SID;
import static com.melritix.lanet.node.service.NodeServicesSids.NODE_SITES_MANAGER_SID;
import static com.melritix.lanet.node.service.NodeServicesSids.USER_DEFINED_ENTITY_PROPERTIES_SID;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.client.core.service.processor.UserDefinedEntityPropertiesProcessor;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.server.core.services.ReplicateUserDefinedEntityProperties;
import com.melritix.lanet.server.core.services.ReplicateUserDefinedEntityPropertiesImpl;
import com.melritix.lanet.server.core.tech.tagging.actor.AggRxUserDefinedEntityPropertiesActor;

import java.io.File;

import akka.actor.ActorRef;

/**
 * Keeps the node's copy of the user defined entity properties. Changes sent by the server's
 * AggTxUserDefinedEntityPropertiesActor are applied through the processor, and every local change is
 * passed on to a connected analytics node.
 */
public final class NodeUserDefinedEntityPropertiesActivator extends AutoBundleActivator {

    /**
     * Resolved against the app data directory, like the server's copy.
     */
    private static final String XML_FILENAME = "EntityProperties.xml";

    /**
     * The field is typed as the interface, so only ReplicateUserDefinedEntityProperties methods,
     * including shutdown, are used through it.
     */
    private ReplicateUserDefinedEntityProperties userDefinedEntityProperties;

    public NodeUserDefinedEntityPropertiesActivator() {
        // NodePollManagerActivator requires USER_DEFINED_ENTITY_PROPERTIES_SID, which is
        // registered here.
        super(
                sids(
                        CONFIG_MANAGER_SID,
                        NODE_ACTOR_SYSTEM_SID,
                        FILE_LOCATIONS_SID,
                        NODE_GROUP_SERVICE_SID,
                        NODE_SITES_MANAGER_SID
                ),
                sids(USER_DEFINED_ENTITY_PROPERTIES_SID)
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        final FileLocations fileLocations = get(FILE_LOCATIONS_SID);

        // The file is a child of the app data directory. For example, if getAppDataDir returns
        // /data/app, the store uses /data/app/EntityProperties.xml.
        userDefinedEntityProperties = new ReplicateUserDefinedEntityPropertiesImpl(
                get(CONFIG_MANAGER_SID),
                get(NODE_GROUP_SERVICE_SID),
                get(NODE_SITES_MANAGER_SID),
                new File(fileLocations.getAppDataDir(), XML_FILENAME));
        register(userDefinedEntityProperties, USER_DEFINED_ENTITY_PROPERTIES_SID);

        // The processor wraps the same instance that was just registered, so server-driven changes
        // and registry users share one object.
        final UserDefinedEntityPropertiesProcessor processor = new UserDefinedEntityPropertiesProcessor(userDefinedEntityProperties);

        final NodeActorSystem nodeActorSystem = get(NODE_ACTOR_SYSTEM_SID);
        // This actor is looked up, not started, unlike the entity manager actor below. Its ref is
        // only passed into the props.
        final ActorRef analyticsNodeServicesActor = nodeActorSystem.lookupService(NodeActorIds.NODE_ANALYTICS_NODE_REMOTE_SERVICES_AID);
        // Invocations from the server reach the processor through this actor; local changes go on
        // to the analytics node.
        nodeActorSystem.startService(NodeActorIds.NODE_USER_DEFINED_ENTITY_MANAGER_AID,
                AggRxUserDefinedEntityPropertiesActor.props(analyticsNodeServicesActor, userDefinedEntityProperties, processor));
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // shutdown runs before the field is cleared. The actor started in doStart is not stopped
        // by this method.
        userDefinedEntityProperties.shutdown();
        userDefinedEntityProperties = null;
    }
}
