/*
 * Combines the custom threshold manager with the alerting registration manager into a
 * WanCapacityPlanningThresholdManagerImpl and registers it under
 * WAN_CAPACITY_PLANNING_THRESHOLD_MANAGER_SID. Its custom-threshold input is the service that the
 * custom threshold manager activator registers, so this activator reads a service published by
 * another one.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.core.alerts2.AlertingRegistrationManager;
import com.melritix.lanet.server.core.reporting.config.WanCapacityPlanningCustomThresholdManager;
import com.melritix.lanet.server.core.reporting.config.WanCapacityPlanningThresholdManager;
import com.melritix.lanet.server.core.reporting.config.WanCapacityPlanningThresholdManagerImpl;
import com.melritix.lanet.server.core.service.ServerServicesSids;

public class WanCapacityPlanningThresholdManagerActivator extends AutoBundleActivator {

  private WanCapacityPlanningThresholdManager thresholdManager;

  public WanCapacityPlanningThresholdManagerActivator() {
    // The dependencies listed here are exactly the two services fetched in doStart.
    super(
        sids(
            ServerServicesSids.WAN_CAPACITY_PLANNING_CUSTOM_THRESHOLD_MANAGER_SID,
            ServerServicesSids.ALERTING_REGISTRATION_MANAGER_SID),
        sids(ServerServicesSids.WAN_CAPACITY_PLANNING_THRESHOLD_MANAGER_SID));
  }

  @Override
  public void doStart(BundleContext context) throws Exception {
    WanCapacityPlanningCustomThresholdManager customThresholdManager =
        get(ServerServicesSids.WAN_CAPACITY_PLANNING_CUSTOM_THRESHOLD_MANAGER_SID);
    AlertingRegistrationManager alertingConfigurationManger =
        get(ServerServicesSids.ALERTING_REGISTRATION_MANAGER_SID);
    // The instance is kept in a field only so doStop can clear it, and nothing else in this class
    // reads it.
    thresholdManager =
        new WanCapacityPlanningThresholdManagerImpl(
            customThresholdManager, alertingConfigurationManger);
    register(
        this.thresholdManager, ServerServicesSids.WAN_CAPACITY_PLANNING_THRESHOLD_MANAGER_SID);
  }

  @Override
  public void doStop(BundleContext context) throws Exception {
    // Only the field is cleared, and no method is called on the manager.
    thresholdManager = null;
  }
}
