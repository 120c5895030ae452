/*
 * Source of the current list of WAN capacity-planning threshold configs.
 */
package com.melritix.lanet.server.core.reporting.config;

import java.util.List;

public interface WanCapacityPlanningThresholdManager {
  List<WanCapacityPlanningCustomThresholdConfig> getThresholdConfigs();
}
