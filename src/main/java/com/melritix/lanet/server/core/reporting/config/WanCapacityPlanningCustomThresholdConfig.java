/*
 * Holds one named custom threshold set: an id, a display name, a search string, a non-empty list
 * of severity thresholds and a sort rank; instances are built once and never change, and equality
 * compares every field, id included.
 */
package com.melritix.lanet.server.core.reporting.config;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.jcip.annotations.Immutable;

@Immutable
public final class WanCapacityPlanningCustomThresholdConfig {
  private final UUID id;
  private final String displayName;
  private final String flexSearch;
  private final List<WanCapacityPlanningThreshold> thresholds;
  /**
   * The manager sorts configs by ascending rank with -1 placed last; the default config uses -1.
   */
  private final int rank;

  public WanCapacityPlanningCustomThresholdConfig(final UUID id,
                                                  final String displayName,
                                                  final String flexSearch,
                                                  final List<WanCapacityPlanningThreshold> thresholds,
                                                  final int rank) {
    ValidationUtils.checkEmptyString(displayName);
    // Display name must be non-empty and thresholds must hold at least one entry, or construction
    // fails.
    ValidationUtils.checkEmptyCollection(thresholds);
    // A null id gets a fresh random UUID, so two configs built from the same null-id input are
    // never equal.
    this.id = id != null ? id : UUID.randomUUID();
    this.displayName = displayName;
    this.flexSearch = flexSearch;
    this.thresholds = CollectionUtils.toImmutableList(thresholds);
    this.rank = rank;
  }

  public UUID getId() {
    return id;
  }

  public String getDisplayName() {
    return displayName;
  }

  public String getFlexSearch() {
    return flexSearch;
  }

  public List<WanCapacityPlanningThreshold> getThresholds() {
    return thresholds;
  }

  public int getRank() {
    return rank;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    WanCapacityPlanningCustomThresholdConfig that = (WanCapacityPlanningCustomThresholdConfig) o;
    // Two configs with the same thresholds but different ids are unequal, since id takes part in
    // both equals and hashCode.
    return Objects.equals(id, that.id) &&
      Objects.equals(displayName, that.displayName) &&
      Objects.equals(flexSearch, that.flexSearch) &&
      Objects.equals(thresholds, that.thresholds) &&
      Objects.equals(rank, that.rank);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, displayName, flexSearch, thresholds, rank);
  }

  @Override
  public String toString() {
    return "WanCapacityPlanningCustomThresholdConfig{" +
      "id=" + id +
      ", displayName='" + displayName + '\'' +
      ", flexSearch='" + flexSearch + '\'' +
      ", thresholds=" + thresholds +
      ", rank=" + rank +
      '}';
  }

}
