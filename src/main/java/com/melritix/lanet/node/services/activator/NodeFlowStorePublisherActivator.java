/*
 * Wraps the initialized flow store in a flow store manager backed by the node configuration
 * property node store. It then publishes both the manager and the same store instance under their
 * public ids, so the store becomes available under the flow store id only through this activator.
 * doStop closes the manager and clears its reference.
 */
package com.melritix.lanet.node.services.activator;

import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreManager;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreManagerImpl;

@SuppressWarnings({"WeakerAccess", "unused"})
public class NodeFlowStorePublisherActivator extends AutoBundleActivator {

  private FlowStoreManager flowStoreManager;

  // Needs the configuration store and the initialized flow store, and publishes the manager plus
  // the plain flow store id.
  public NodeFlowStorePublisherActivator() {
    super(
      sids(
        NodeServicesSids.NODE_CONF_PROP_NODE_STORE_SID,
        NodeServicesSids.INITIALIZED_FLOW_STORE_SID),
      sids(
        NodeServicesSids.FLOW_STORE_SID,
        NodeServicesSids.FLOW_STORE_MANAGER_SID
      )
    );
  }

  @Override
  public void doStart(BundleContext context) throws Exception {
    final PropNodeStore configStore = get(NodeServicesSids.NODE_CONF_PROP_NODE_STORE_SID);
    final FlowStore flowStore = get(NodeServicesSids.INITIALIZED_FLOW_STORE_SID);

    // The fixed name "flowstore" is passed alongside the configuration store and the flow store.
    flowStoreManager = new FlowStoreManagerImpl(configStore, flowStore, "flowstore");

    register(flowStoreManager, NodeServicesSids.FLOW_STORE_MANAGER_SID);
    register(flowStore, NodeServicesSids.FLOW_STORE_SID);
  }

  @Override
  public void doStop(BundleContext context) throws Exception {
    // Only the manager is closed here; the flow store itself is not stopped in this method.
    flowStoreManager.close();
    flowStoreManager = null;
  }
}
