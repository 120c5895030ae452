/*
 * Holds a list of recommended specifications, one per deployment level, together with a Parameters
 * object naming the levels, and Jackson builds both through their annotated constructors.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;
import com.melritix.commons.util.ValidationUtils;

import java.util.ArrayList;
import java.util.List;

public class RecommendedSpecificationsListResponse {
  private final Parameters parameters;
  private final List<RecommendedSpecificationsResponse> recommendedDeploymentLevelSpecifications;

  @JsonCreator
  public RecommendedSpecificationsListResponse(@JsonProperty("parameters") Parameters parameters,
                                               @JsonProperty("recommendedDeploymentLevelSpecifications")
                                               List<RecommendedSpecificationsResponse>
                                                 recommendedDeploymentLevelSpecifications) {
    this.parameters = parameters;
    // A null list becomes an empty ImmutableList, and any other list is copied by Guava, which
    // also rejects null elements, so the getter always returns a non-null list that cannot be
    // modified.
    this.recommendedDeploymentLevelSpecifications = recommendedDeploymentLevelSpecifications == null
      ? ImmutableList.of()
      : ImmutableList.copyOf(recommendedDeploymentLevelSpecifications);
  }

  public Parameters getParameters() {
    return parameters;
  }

  public List<RecommendedSpecificationsResponse> getRecommendedDeploymentLevelSpecifications() {
    return recommendedDeploymentLevelSpecifications;
  }

  public static class Parameters {
    private final List<String> recommendedDeploymentLevels;

    @JsonCreator
    public Parameters(@JsonProperty("recommendedDeploymentLevels") List<String> recommendedDeploymentLevels) {
      // The input list is checked with ValidationUtils.checkEmptyCollection and then copied into a
      // new ArrayList, so the stored list is separate from the caller's but, unlike the outer
      // list, can still be modified through the getter.
      ValidationUtils.checkEmptyCollection(recommendedDeploymentLevels);
      this.recommendedDeploymentLevels = new ArrayList<>();
      this.recommendedDeploymentLevels.addAll(recommendedDeploymentLevels);
    }

      public List<String> getRecommendedDeploymentLevels() {
      return recommendedDeploymentLevels;
    }
  }
}
