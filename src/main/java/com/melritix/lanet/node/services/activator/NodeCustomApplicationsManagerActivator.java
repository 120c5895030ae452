/*
 * Creates the custom-applications manager backed by CustomApplications.xml in the app-data
 * directory, registers it behind an UnmodifiableCustomApplicationsManager wrapper, and starts an
 * actor service that is handed the unwrapped manager. The constructor's first list names the
 * services doStart reads with get, and the second names the one it registers. doStop shuts the
 * manager down, so it needs doStart to have run first.
 */
package com.melritix.lanet.node.services.activator;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.customapp.CustomApplicationsManagerImpl;
import com.melritix.lanet.commons.core.customapp.UnmodifiableCustomApplicationsManager;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.server.core.tech.customapp.actor.AggRxCustomApplicationManagerActor;

import java.io.File;

public class NodeCustomApplicationsManagerActivator extends AutoBundleActivator {

  private static final String FILE_NAME = "CustomApplications.xml";
  private CustomApplicationsManagerImpl customApplicationsManager;

  public NodeCustomApplicationsManagerActivator() {
    super(
        sids(NodeServicesSids.NODE_ACTOR_SYSTEM_SID, NodeServicesSids.FILE_LOCATIONS_SID),
        sids(NodeServicesSids.CUSTOM_APPLICATION_MANAGER_SID)
    );
  }

  @Override
  public void doStart(BundleContext context) throws Exception {
    NodeActorSystem nodeActorSystem = get(NodeServicesSids.NODE_ACTOR_SYSTEM_SID);
    FileLocations fileLocations = get(NodeServicesSids.FILE_LOCATIONS_SID);

    File appDataDir = fileLocations.getAppDataDir();
    // The file sits directly under the app-data directory, so its path follows whatever directory
    // FileLocations reports at start.
    this.customApplicationsManager = new CustomApplicationsManagerImpl(new File(appDataDir, FILE_NAME));

    // Other services only receive the wrapper, while the actor started below is given the
    // underlying instance.
    register(new UnmodifiableCustomApplicationsManager(customApplicationsManager), NodeServicesSids.CUSTOM_APPLICATION_MANAGER_SID);

    // Start the custom application manager service actor
    ActorRef analyticsNodeServicesActor = nodeActorSystem.lookupService(NodeActorIds.NODE_ANALYTICS_NODE_REMOTE_SERVICES_AID);
    nodeActorSystem.startService(
        NodeActorIds.NODE_CUSTOM_APPLICATION_MANAGER_AID,
        AggRxCustomApplicationManagerActor.props(analyticsNodeServicesActor, customApplicationsManager));
  }

  @Override
  public void doStop(BundleContext context) throws Exception {
    try {
      // The finally clears the field even when shutdown throws, so a failed stop leaves no stale
      // manager behind.
      this.customApplicationsManager.shutdown();
    } finally {
      this.customApplicationsManager = null;
    }
  }
}
