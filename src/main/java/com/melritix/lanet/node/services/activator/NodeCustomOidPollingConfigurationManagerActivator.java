/*
 * Builds the node's custom OID polling configuration manager by wrapping a file-based
 * CustomOidPollingConfigurationManagerImpl rooted at the app-data directory together with the node
 * config manager. It then exposes that one object two ways: through an actor service and as a
 * registered service. Both paths reach the same instance, which doStop shuts down before clearing
 * the field.
 */
package com.melritix.lanet.node.services.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.node.configmanager.NodeSdfConfigManager;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.server.poller.poller.custom.CustomOidPollingConfigurationManagerImpl;
import com.melritix.lanet.server.poller.poller.custom.NodeCustomOidPollingConfigurationManager;
import com.melritix.lanet.server.poller.poller.custom.NodeCustomOidPollingConfigurationManagerImpl;
import com.melritix.lanet.server.poller.poller.custom.actor.AggRxCustomOidPollingConfigurationManagerActor;

/**
 * Activates the {@link NodeCustomOidPollingConfigurationManager}
 */
public class NodeCustomOidPollingConfigurationManagerActivator extends AutoBundleActivator {
  /**
   * Set in doStart and cleared in doStop, so it is null whenever the activator is not started.
   */
  private NodeCustomOidPollingConfigurationManager manager;

  public NodeCustomOidPollingConfigurationManagerActivator() {
    super(
        sids(
            NodeServicesSids.NODE_ACTOR_SYSTEM_SID,
            NodeServicesSids.FILE_LOCATIONS_SID,
            NodeServicesSids.CONFIG_MANAGER_SID),
        sids(
            NodeServicesSids.NODE_CUSTOM_OID_POLLING_CONFIGURATION_MANAGER_SID));
  }

  @Override
  public void doStart(BundleContext context) throws Exception {
    NodeActorSystem nodeActorSystem = get(NodeServicesSids.NODE_ACTOR_SYSTEM_SID);
    FileLocations fileLocations = get(NodeServicesSids.FILE_LOCATIONS_SID);
    NodeSdfConfigManager nodeSdfConfigManager = get(NodeServicesSids.CONFIG_MANAGER_SID);

    // The inner manager is given the app-data directory itself, not a file inside it, and the node
    // config manager is passed alongside it to the outer wrapper.
    manager = new NodeCustomOidPollingConfigurationManagerImpl(
        new CustomOidPollingConfigurationManagerImpl(fileLocations.getAppDataDir()),
        nodeSdfConfigManager
    );

    nodeActorSystem.startService(
        NodeActorIds.NODE_CUSTOM_OID_POLLING_CONFIGURATION_MANAGER_AID,
        AggRxCustomOidPollingConfigurationManagerActor.props(manager)
    );

    register(manager, NodeServicesSids.NODE_CUSTOM_OID_POLLING_CONFIGURATION_MANAGER_SID);
  }

  @Override
  public void doStop(BundleContext context) throws Exception {
    manager.shutdown();
    manager = null;
  }
}
