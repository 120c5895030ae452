/*
 * Holds the whole persisted state of the custom threshold feature, a flag saying whether custom
 * thresholds are in use plus the ordered list of configs, as one unchangeable value. Changes go
 * through the with-methods, each returning a new instance that reuses the other field, so a holder
 * such as an atomic reference can swap whole snapshots.
 */
package com.melritix.lanet.server.core.reporting.config;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;

import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class WanCapacityPlanningCustomThresholdConfigs {
  private final boolean useCustomThreshold;
  private final List<WanCapacityPlanningCustomThresholdConfig> configs;

  public WanCapacityPlanningCustomThresholdConfigs(final boolean useCustomThreshold,
                                                   final List<WanCapacityPlanningCustomThresholdConfig> configs) {
    // A null list is rejected; an empty list is accepted.
    ValidationUtils.checkNull(configs);

    this.useCustomThreshold = useCustomThreshold;
    this.configs = CollectionUtils.toImmutableList(configs);
  }

  public boolean isUseCustomThreshold() {
    return useCustomThreshold;
  }

  public List<WanCapacityPlanningCustomThresholdConfig> getConfigs() {
    return configs;
  }

  /**
   * Passing this.configs back through the constructor runs the null check and list conversion
   * again on the same list.
   */
  public WanCapacityPlanningCustomThresholdConfigs withUseCustomThreshold(boolean useCustomThreshold) {
    return new WanCapacityPlanningCustomThresholdConfigs(useCustomThreshold, this.configs);
  }

  public WanCapacityPlanningCustomThresholdConfigs withConfigs(final List<WanCapacityPlanningCustomThresholdConfig> configs) {
    return new WanCapacityPlanningCustomThresholdConfigs(this.useCustomThreshold, configs);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    WanCapacityPlanningCustomThresholdConfigs configs1 = (WanCapacityPlanningCustomThresholdConfigs) o;
    // Equal when the flag and the list match, with the lists compared element by element through
    // the configs' own equals.
    return useCustomThreshold == configs1.useCustomThreshold &&
      Objects.equals(configs, configs1.configs);
  }

  @Override
  public int hashCode() {
    return Objects.hash(useCustomThreshold, configs);
  }

  @Override
  public String toString() {
    return "WanCapacityPlanningCustomThresholdConfigs{" +
      "useCustomThreshold=" + useCustomThreshold +
      ", configs=" + configs +
      '}';
  }

}
