/*
 * Builds the server's node-management pair. It first creates a LocalNodeManagerImpl rooted in a
 * nodes folder under the app data directory. It then layers a NodeManagerImpl on top of it,
 * together with the config store, license properties, remoting certificates and actor system. The
 * node manager is subscribed to license-property changes, and both objects are registered under
 * their own ids. doStop unsubscribes the listener, closes both managers and drops the references,
 * so it relies on doStart having assigned all three fields.
 */
package com.melritix.lanet.server.core.service.activator;

import akka.actor.Address;

import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.main.AppVersionManager;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.server.core.license.ServerLicensePropertiesService;
import com.melritix.lanet.server.core.security.remoting.RemotingCertServerManager;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.core.services.ServerSettings;
import com.melritix.lanet.server.node.NodeManagerImpl;
import com.melritix.lanet.server.node.actor.ServerActorSystem;
import com.melritix.lanet.server.node.container.LocalNodeManagerImpl;

import java.io.File;

/**
 * Starts the local node manager and node manager.
 */
public class NodeManagerActivator extends AutoBundleActivator {

  private LocalNodeManagerImpl localNodeManager;
  private NodeManagerImpl nodeManager;
  /**
   * Kept as a field, unlike the other fetched services, because doStop needs the same instance to
   * remove the node manager listener.
   */
  private ServerLicensePropertiesService serverLicensePropertiesService;

  /**
   * The first set names the service ids doStart reads with get; the second names the two ids it
   * registers.
   */
  public NodeManagerActivator() {
    super(
        sids(
            ServerServicesSids.SERVER_ACTOR_SYSTEM_SID,
            ServerServicesSids.FILE_LOCATIONS_SID,
            ServerServicesSids.APP_PROP_NODE_STORE_SID,
            ServerServicesSids.APP_VERSION_MANAGER_SID,
            ServerServicesSids.SERVER_REMOTING_CERT_MGR_SID,
            ServerServicesSids.SERVER_LICENSE_PROPERTIES_SERVICE_SID,
            ServerServicesSids.SERVER_SETTINGS_SID,
            ServerServicesSids.SERVER_REMOTING_CERT_MGR_SID,
            ServerServicesSids.SERVER_DRAWBRIDGE_ADDRESS_SID),
        sids(ServerServicesSids.LOCAL_NODE_MANAGER_SID, ServerServicesSids.NODE_MANAGER_SID));
  }

  @Override
  public void doStart(BundleContext context) throws Exception {
    ServerActorSystem serverActorSystem = get(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID);
    FileLocations fileLocations = get(ServerServicesSids.FILE_LOCATIONS_SID);
    PropNodeStore configStore = get(ServerServicesSids.APP_PROP_NODE_STORE_SID);
    AppVersionManager appVersionManager = get(ServerServicesSids.APP_VERSION_MANAGER_SID);
    serverLicensePropertiesService = get(ServerServicesSids.SERVER_LICENSE_PROPERTIES_SERVICE_SID);
    ServerSettings serverSettings = get(ServerServicesSids.SERVER_SETTINGS_SID);
    RemotingCertServerManager certManager = get(ServerServicesSids.SERVER_REMOTING_CERT_MGR_SID);
    Address serverAddress = get(ServerServicesSids.SERVER_DRAWBRIDGE_ADDRESS_SID);

    // Node data lives in a fixed subfolder, e.g. an app data dir of /var/app gives /var/app/nodes.
    File nodesBaseDir = new File(fileLocations.getAppDataDir(), "nodes");
    localNodeManager =
        new LocalNodeManagerImpl(
            appVersionManager,
            nodesBaseDir,
            serverSettings,
            serverActorSystem.getActorSystem(),
            serverAddress);
    // The node manager receives the local node manager just built, so the local one has to be
    // created first.
    nodeManager =
        new NodeManagerImpl(
            configStore, localNodeManager, serverLicensePropertiesService, certManager, serverActorSystem);
    // The subscription is made before registration, so license changes reach the node manager from
    // the moment other services can look it up.
    serverLicensePropertiesService.addListener(nodeManager);

    register(localNodeManager, ServerServicesSids.LOCAL_NODE_MANAGER_SID);
    register(nodeManager, ServerServicesSids.NODE_MANAGER_SID);
  }

  @Override
  public void doStop(BundleContext context) throws Exception {
    // Unsubscribing first stops license callbacks from arriving at a node manager that is about to
    // be closed.
    serverLicensePropertiesService.removeListener(nodeManager);
    localNodeManager.close();
    nodeManager.close();
    localNodeManager = null;
    nodeManager = null;
  }
}
