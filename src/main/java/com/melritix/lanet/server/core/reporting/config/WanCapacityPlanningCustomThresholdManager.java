/*
 * Declares how callers read and change the custom threshold flag and config list, reset the list,
 * and stop the manager.
 */
package com.melritix.lanet.server.core.reporting.config;

import java.util.List;

public interface WanCapacityPlanningCustomThresholdManager {

  void setUseCustomThreshold(final boolean useCustomThreshold);

  boolean getUseCustomThreshold();

  List<WanCapacityPlanningCustomThresholdConfig> getWanCapacityPlanningCustomThresholdConfigs();

  void setWanCapacityPlanningCustomThresholdConfigs(final List<WanCapacityPlanningCustomThresholdConfig> warningThresholdList);

  void resetConfigs();

  void shutdown();
}
