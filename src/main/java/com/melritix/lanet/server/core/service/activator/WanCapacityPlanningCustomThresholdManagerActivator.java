/*
 * Publishes a WAN capacity planning custom threshold manager backed by a JSON file in the
 * application data directory. doStart creates and registers it, and doStop shuts it down and
 * clears the field, so stopping assumes a completed start.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.server.core.reporting.config.WanCapacityPlanningCustomThresholdManager;
import com.melritix.lanet.server.core.reporting.config.WanCapacityPlanningCustomThresholdManagerImpl;
import com.melritix.lanet.server.core.service.ServerServicesSids;

import java.io.File;

public class WanCapacityPlanningCustomThresholdManagerActivator extends AutoBundleActivator {

  private WanCapacityPlanningCustomThresholdManager wanCapacityPlanningCustomThresholdManager;

  public WanCapacityPlanningCustomThresholdManagerActivator() {
    // Needs only the file locations service and registers one service.
    super(
        sids(ServerServicesSids.FILE_LOCATIONS_SID),
        sids(ServerServicesSids.WAN_CAPACITY_PLANNING_CUSTOM_THRESHOLD_MANAGER_SID));
  }

  @Override
  public void doStart(BundleContext context) throws Exception {
    FileLocations fileLocations = get(ServerServicesSids.FILE_LOCATIONS_SID);
    File appDataDir = fileLocations.getAppDataDir();
    // wanCapacityThresholds.json sits directly in the application data directory, and the
    // implementation receives only this File, not the directory.
    File configFile = new File(appDataDir, "wanCapacityThresholds.json");
    wanCapacityPlanningCustomThresholdManager =
        new WanCapacityPlanningCustomThresholdManagerImpl(configFile);
    register(
        wanCapacityPlanningCustomThresholdManager,
        ServerServicesSids.WAN_CAPACITY_PLANNING_CUSTOM_THRESHOLD_MANAGER_SID);
  }

  @Override
  public void doStop(BundleContext context) throws Exception {
    // Shutdown comes before the field is cleared, since clearing it first would lose the only
    // handle this activator holds on the instance.
    wanCapacityPlanningCustomThresholdManager.shutdown();
    wanCapacityPlanningCustomThresholdManager = null;
  }
}
