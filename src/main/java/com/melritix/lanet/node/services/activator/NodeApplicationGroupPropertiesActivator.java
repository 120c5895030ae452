/*
 * Picks the application group mapping files in the app data directory and builds
 * ApplicationGroupPropertiesImpl from the newest older-version file and the current v4 file. It
 * registers that properties object. It then runs a ReplicablePropertiesChangeProcessor over the
 * same object behind an InvocationActor, which an AggRxReplicablePropertiesActor service fronts.
 * doStop does nothing.
 */
package com.melritix.lanet.node.services.activator;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.ReplicablePropertiesChangeProcessor;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.actor.AggRxReplicablePropertiesActor;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupPropertiesImpl;

import java.io.File;

public class NodeApplicationGroupPropertiesActivator extends AutoBundleActivator {

	/**
	 * Set in doStart and registered under the application group properties SID.
	 */
	private ApplicationGroupPropertiesImpl applicationGroupProperties;

	public NodeApplicationGroupPropertiesActivator() {
		super(sids(
				NodeServicesSids.NODE_ACTOR_SYSTEM_SID,
				NodeServicesSids.FILE_LOCATIONS_SID),
				sids(NodeServicesSids.APPLICATION_GROUP_PROPERTIES_SID));
	}

	@Override
	public void doStart(BundleContext context) throws Exception {
		final NodeActorSystem nodeActorSystem = this.get(NodeServicesSids.NODE_ACTOR_SYSTEM_SID);

		final FileLocations fileLocations = this.get(NodeServicesSids.FILE_LOCATIONS_SID);

		File dataDir = fileLocations.getAppDataDir();
		File applicationGroupPropertiesXmlv1 = new File(dataDir, "applicationgroupmappings.xml");
		File applicationGroupPropertiesXmlv2 = new File(dataDir, "applicationgroupmappingsv2.xml");
		File applicationGroupPropertiesXmlv3 = new File(dataDir, "applicationgroupmappingsv3.xml");
		File currentVersion = new File(dataDir, "applicationgroupmappingsv4.xml");

		// Picks the newest older file that exists: v3 if present, otherwise v2, otherwise v1, even
		// when v1 is missing too. For example, with only v1 and v2 on disk, v2 is chosen. The v4
		// file is always passed as the current version.
		File previousVersion = applicationGroupPropertiesXmlv3.exists() ? applicationGroupPropertiesXmlv3 : (
				applicationGroupPropertiesXmlv2.exists() ? applicationGroupPropertiesXmlv2 : applicationGroupPropertiesXmlv1);

		this.applicationGroupProperties = new ApplicationGroupPropertiesImpl(previousVersion, currentVersion);
		register(this.applicationGroupProperties, NodeServicesSids.APPLICATION_GROUP_PROPERTIES_SID);

		// The processor wraps the same instance that was just registered, so other bundles and the
		// actor path share one properties object.
		ReplicablePropertiesChangeProcessor replicablePropertiesProcessor = new ReplicablePropertiesChangeProcessor(this.applicationGroupProperties);
		ActorRef invoker = nodeActorSystem.startActor(InvocationActor.props(replicablePropertiesProcessor), "InvocationActor.ApplicationGroupPropertiesProcessor");
		// The service actor reaches the processor only through the invoker started just above.
		nodeActorSystem.startService(NodeActorIds.NODE_APPLICATION_GROUP_PROPERTIES_AID, AggRxReplicablePropertiesActor.props(invoker));
	}

	@Override
	public void doStop(BundleContext context) throws Exception {
	}
}
