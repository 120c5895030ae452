/*
 * Records the history of node status changes. On start it builds a tracking manager from the node
 * manager and the Mongo collection manager for historical node status. It adds the tracker as a
 * node manager listener and registers it as a service. On stop it removes the listener so status
 * changes stop reaching the tracker, then drops it.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.database.MongoManager;
import com.melritix.lanet.server.node.HistoricalNodeStatusTrackingManager;

public class HistoricalNodeStatusTrackingManagerActivator extends AutoBundleActivator {

  /** Bundle services */
  private NodeManager nodeManager;
  /**
   * Set in doStart and cleared in doStop, and the listener removed on stop must be this same
   * instance, which is why the node manager is also kept in a field.
   */
  private HistoricalNodeStatusTrackingManager historicalNodeStatusTrackingManager;

  public HistoricalNodeStatusTrackingManagerActivator() {
    super(
        sids(ServerServicesSids.NODE_MANAGER_SID, ServerServicesSids.MONGO_MANAGER_SID),
        sids(ServerServicesSids.NODE_HISTORICAL_STATUS_TRACKING_MANAGER_SID));
  }

  @Override
  public void doStart(BundleContext context) throws Exception {

    // Get services
    this.nodeManager = get(ServerServicesSids.NODE_MANAGER_SID);
    // Only the historical node status collection manager is passed on, and the Mongo manager
    // itself is not kept after start.
    MongoManager mongoManager = get(ServerServicesSids.MONGO_MANAGER_SID);

    // Create history tracker
    historicalNodeStatusTrackingManager = new HistoricalNodeStatusTrackingManager(nodeManager, mongoManager.getNodeHistoricalStatusCollectionManager());

    // Add history tracker as a listener so status changes can be tracked
    nodeManager.addNodeManagerListener(historicalNodeStatusTrackingManager);

    // Register manager
    register(historicalNodeStatusTrackingManager, ServerServicesSids.NODE_HISTORICAL_STATUS_TRACKING_MANAGER_SID);
  }

  @Override
  public void doStop(BundleContext context) throws Exception {
    // Stop tracking node status changes
    nodeManager.removeNodeManagerListener(historicalNodeStatusTrackingManager);
    // After this the tracker gets no more status changes, and a later start creates a new one.
    historicalNodeStatusTrackingManager = null;
  }
}
