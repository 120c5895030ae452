/*
 * Mirrors a custom threshold config in the JSON storage form, with Jackson building it through the
 * annotated constructor from the id, displayName, flexSearch, thresholds and rank properties.
 */
package com.melritix.lanet.server.core.reporting.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;

import java.util.List;
import java.util.UUID;

public class WanCapacityPlanningCustomThresholdConfigJson {
  private final UUID id;
  private final String displayName;
  private final String flexSearch;
  private final List<WanCapacityPlanningThresholdJson> thresholds;
  private final int rank;
  
  @JsonCreator
  public WanCapacityPlanningCustomThresholdConfigJson(@JsonProperty("id") final UUID id,
                                                      @JsonProperty("displayName") final String displayName,
                                                      @JsonProperty("flexSearch") final String flexSearch,
                                                      @JsonProperty("thresholds") final List<WanCapacityPlanningThresholdJson> thresholds,
                                                      @JsonProperty("rank") final int rank) {
    // Here the id must already be present, unlike the domain config, which fills a null id with a
    // random UUID.
    ValidationUtils.checkNull(id);
    ValidationUtils.checkEmptyString(displayName);
    // Only null is rejected for thresholds; an empty list passes here, while the domain config
    // refuses an empty list.
    ValidationUtils.checkNull(thresholds);

    this.id = id;
    this.displayName = displayName;
    this.flexSearch = flexSearch;
    this.thresholds = thresholds;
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

  public List<WanCapacityPlanningThresholdJson> getThresholds() {
    return thresholds;
  }

  public int getRank() {
    return rank;
  }

}
