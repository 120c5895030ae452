/*
 * Creates the dashboard distribution service from the alert store, the alerts manager and the
 * historical device info service, and registers it under the id named in the constructor's second
 * list. The same service is then wrapped in an InvocationActor started under a fixed name. The
 * invoker reference, with the label DashboardDistributionService, is passed to the basic
 * distribution service actor started as the dashboard service. doStop does nothing, so the service
 * and both actors are left as they are when the activator stops.
 */
package com.melritix.lanet.node.services.activator;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.devicestore.NodeReplicateHistoricalDeviceInfoService;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.node.distribution.AggRxNodeBasicDistributionServiceActor;
import com.melritix.lanet.node.distribution.dashboard.NodeDashboardDistributionService;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.core.tech.alert.store.AlertStoreManager;

public final class NodeDashboardDistributionServiceActivator extends AutoBundleActivator {

  /**
   * Assigned in doStart and never cleared, since doStop is empty.
   */
  private NodeDashboardDistributionService dashboardDistributionService;

  public NodeDashboardDistributionServiceActivator() {
    super(sids(
            NodeServicesSids.ALERT_STORE_MANAGER_SID,
            NodeServicesSids.ALERTS_MANAGER_SID,
            NodeServicesSids.HISTORICAL_DEVICE_INFO_SERVICE_SID,
            NodeServicesSids.NODE_ACTOR_SYSTEM_SID
        ),
        sids(
            NodeServicesSids.NODE_DASHBOARD_DISTRIBUTION_SERVICE_SID
        )
    );
  }

  @Override
  public void doStart(BundleContext context) throws Exception {
    NodeActorSystem nodeActorSystem = get(NodeServicesSids.NODE_ACTOR_SYSTEM_SID);
    AlertStoreManager alertStore = get(NodeServicesSids.ALERT_STORE_MANAGER_SID);
    AlertsManager alertsManager = get(NodeServicesSids.ALERTS_MANAGER_SID);
    NodeReplicateHistoricalDeviceInfoService historicalDeviceInfo = get(NodeServicesSids.HISTORICAL_DEVICE_INFO_SERVICE_SID);

    dashboardDistributionService = new NodeDashboardDistributionService(
        alertStore,
        alertsManager,
        historicalDeviceInfo
    );

    // The registered object and the one wrapped by the invocation actor below are the same
    // instance.
    register(dashboardDistributionService, NodeServicesSids.NODE_DASHBOARD_DISTRIBUTION_SERVICE_SID);

    // Create an invocation actor for the invocable member functions of NodeDashboardDistributionService
    ActorRef invoker = nodeActorSystem.startActor(
        InvocationActor.props(dashboardDistributionService),
        "InvocationActor.NodeDashboardDistributionService");

    // Start the Dashboard service actor
    nodeActorSystem.startService(
        NodeActorIds.NODE_DASHBOARD_DISTRIBUTION_SERVICE_AID,
        AggRxNodeBasicDistributionServiceActor.props(invoker, "DashboardDistributionService")
    );
  }

  /**
   * Nothing is released here: no actor is stopped and the field keeps its reference.
   */
  @Override
  public void doStop(BundleContext context) throws Exception {
  }
}
