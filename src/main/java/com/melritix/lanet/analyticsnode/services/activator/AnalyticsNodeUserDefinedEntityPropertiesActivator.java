/*
 * Creates the user-defined entity properties store, backed by an XML file in the application data
 * directory and by the node config manager, and registers it as USER_DEFINED_ENTITY_SID. It also
 * starts an actor that reaches the same store through a processor. The site and WAN interface
 * resolver activators read this service.
 */
package com.melritix.lanet.analyticsnode.services.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.analyticsnode.services.AnalyticsNodeActorSystem;
import com.melritix.lanet.client.core.service.processor.UserDefinedEntityPropertiesProcessor;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityPropertiesImpl;
import com.melritix.lanet.node.configmanager.NodeSdfConfigManager;
import com.melritix.lanet.server.core.tech.tagging.actor.AnalyticsNodeUserDefinedEntityPropertiesActor;

import java.io.File;

import static com.melritix.lanet.analyticsnode.services.AnalyticsNodeActorIds.*;
import static com.melritix.lanet.analyticsnode.services.AnalyticsNodeServicesSids.*;

public class AnalyticsNodeUserDefinedEntityPropertiesActivator extends AutoBundleActivator {
    /**
     * Joined with getAppDataDir() to form the path of the backing file.
     */
    private static final String XML_FILENAME = "EntityProperties.xml";

    public AnalyticsNodeUserDefinedEntityPropertiesActivator() {
        super(sids(ANALYTICS_NODE_ACTOR_SYSTEM_SID, CONFIG_MANAGER_SID, FILE_LOCATIONS_SID), sids(USER_DEFINED_ENTITY_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        AnalyticsNodeActorSystem actorSystem = get(ANALYTICS_NODE_ACTOR_SYSTEM_SID);
        // The same CONFIG_MANAGER_SID service is read as NodeSdfConfigManager here and as
        // SdfConfigManager in the status engine activator.
        NodeSdfConfigManager sdfConfigManager = get(CONFIG_MANAGER_SID);
        FileLocations fileLocations = get(FILE_LOCATIONS_SID);
        File dataDir = fileLocations.getAppDataDir();
        File file = new File(dataDir, XML_FILENAME);
        UserDefinedEntityProperties userDefinedEntity = new UserDefinedEntityPropertiesImpl(sdfConfigManager, file);
        // The store is registered before the actor starts, the same order the sites manager
        // activator uses.
        register(userDefinedEntity, USER_DEFINED_ENTITY_SID);
        UserDefinedEntityPropertiesProcessor userDefinedEntityProcessor = new UserDefinedEntityPropertiesProcessor(userDefinedEntity);
        actorSystem.startService(ANALYTICS_NODE_USER_DEFINED_ENTITY_PROPERTIES_AID, AnalyticsNodeUserDefinedEntityPropertiesActor.props(userDefinedEntityProcessor));
    }

    /**
     * No fields are kept, and nothing here closes the store or stops the actor.
     */
    @Override
    public void doStop(BundleContext context){
        // empty
    }
}
