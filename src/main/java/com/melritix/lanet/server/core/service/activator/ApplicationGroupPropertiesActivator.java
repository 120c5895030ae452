/*
 * Loads the replicable application-group properties from XML files in the app data directory,
 * registers them as a service, and exposes them through the actor system. doStart passes the
 * newest existing older-format file and the v4 file to the properties constructor. It then wraps
 * the properties in an InvocationActor and starts an AggTx replicable-properties service actor
 * that forwards through it, linked to the aggregation helper and the node-side properties actor
 * id. doStop only shuts down the properties object.
 */
package com.melritix.lanet.server.core.service.activator;

import akka.actor.ActorRef;

import com.melritix.commons.service.Sid;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.ReplicableApplicationGroupProperties;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.actor.AggTxReplicablePropertiesActor;
import com.melritix.lanet.server.node.actor.ServerActorIds;
import com.melritix.lanet.server.node.actor.ServerActorSystem;

import java.io.File;

public class ApplicationGroupPropertiesActivator extends AutoBundleActivator {

    private ReplicableApplicationGroupProperties applicationGroupProperties;

    public ApplicationGroupPropertiesActivator() {
        super(sids(new Sid[]{ServerServicesSids.SERVER_ACTOR_SYSTEM_SID,
                ServerServicesSids.FILE_LOCATIONS_SID}),
              sids(new Sid[]{ServerServicesSids.APPLICATION_GROUP_PROPERTIES_SID}));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        // Get file location
        FileLocations fileLocations = get(ServerServicesSids.FILE_LOCATIONS_SID);
        File dataDir = fileLocations.getAppDataDir();
        File applicationGroupPropertiesXmlv1 = new File(dataDir, "applicationgroupmappings.xml");
        File applicationGroupPropertiesXmlv2 = new File(dataDir, "applicationgroupmappingsv2.xml");
        File applicationGroupPropertiesXmlv3 = new File(dataDir, "applicationgroupmappingsv3.xml");
        File applicationGroupPropertiesXmlv4 = new File(dataDir, "applicationgroupmappingsv4.xml");
        // Picks v3 if it exists, else v2 if it exists, else v1, and v1 is chosen even when it does
        // not exist. For example, with only v1 and v2 on disk, v2 is chosen.
        File previousVersion = applicationGroupPropertiesXmlv3.exists() ? applicationGroupPropertiesXmlv3 : (applicationGroupPropertiesXmlv2.exists() ? applicationGroupPropertiesXmlv2 : applicationGroupPropertiesXmlv1);
        // The v4 file is used as the current file whether or not it exists yet.
        File currentVersion = applicationGroupPropertiesXmlv4;
        this.applicationGroupProperties = new ReplicableApplicationGroupProperties(previousVersion, currentVersion);
        register(this.applicationGroupProperties, ServerServicesSids.APPLICATION_GROUP_PROPERTIES_SID);

        ServerActorSystem serverActorSystem = get(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID);

        ActorRef aggTxHelper = serverActorSystem.getService(ServerActorIds.SERVER_AGG_TX_HELPER_AID);
        // The properties object is registered before any actor starts, and the invocation actor
        // wraps that same instance, so calls arriving through the actor reach the registered
        // service.
        ActorRef delegateApplicationGroupProperties = serverActorSystem.startActor(
                InvocationActor.props(this.applicationGroupProperties), "InvocationActor.ReplicateApplicationGroupPropertiesImpl");

        serverActorSystem.startService(ServerActorIds.APPLICATION_GROUP_PROPERTIES_AID,
                AggTxReplicablePropertiesActor.props(aggTxHelper, NodeActorIds.NODE_APPLICATION_GROUP_PROPERTIES_AID, delegateApplicationGroupProperties));
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        this.applicationGroupProperties.shutdown();
        this.applicationGroupProperties = null;
    }
}
