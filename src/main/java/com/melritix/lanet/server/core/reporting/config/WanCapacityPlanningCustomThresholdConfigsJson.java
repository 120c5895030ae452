/*
 * Storage-form counterpart of the configs holder, which Jackson fills from the useCustomThreshold
 * and configs properties; the configs list is stored as received and only checked for null, so an
 * empty list is allowed.
 */
package com.melritix.lanet.server.core.reporting.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;

import java.util.List;

public class WanCapacityPlanningCustomThresholdConfigsJson {
  private final boolean useCustomThreshold;
  private final List<WanCapacityPlanningCustomThresholdConfigJson> configs;

  @JsonCreator
  public WanCapacityPlanningCustomThresholdConfigsJson(@JsonProperty("useCustomThreshold") final boolean useCustomThreshold,
                                                       @JsonProperty("configs") final List<WanCapacityPlanningCustomThresholdConfigJson> configs) {
    // Rejects a null configs list, including a JSON document whose configs property is null.
    ValidationUtils.checkNull(configs);

    this.useCustomThreshold = useCustomThreshold;
    this.configs = configs;
  }

  public boolean isUseCustomThreshold() {
    return useCustomThreshold;
  }

  public List<WanCapacityPlanningCustomThresholdConfigJson> getConfigs() {
    return configs;
  }
}
