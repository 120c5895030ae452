/*
 * Creates one flow store notification manager at start and publishes it under the flow store
 * notifier id. It needs no other services, and doStop leaves the instance untouched.
 */
package com.melritix.lanet.node.services.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreNotificationManager;

@SuppressWarnings("FieldCanBeLocal")
public final class NodeFlowStoreNotificationManagerActivator extends AutoBundleActivator {

  private FlowStoreNotificationManager notificationManager;

  public NodeFlowStoreNotificationManagerActivator() {
    // The first list is empty, so this activator depends on no other service.
    super(sids(), sids(NodeServicesSids.FLOW_STORE_NOTIFIER_SID));
  }

  @Override
  public void doStart(BundleContext context) throws Exception {
    notificationManager = new FlowStoreNotificationManager();
    register(notificationManager, NodeServicesSids.FLOW_STORE_NOTIFIER_SID);
  }

  @Override
  public void doStop(BundleContext context) throws Exception {
  }
}
