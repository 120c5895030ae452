/*
 * Jackson-mapped form of one threshold that stores severity and match as plain strings.
 * WanCapacityPlanningCustomThresholdManagerUtil converts it to and from the enum-based
 * WanCapacityPlanningThreshold.
 */
package com.melritix.lanet.server.core.reporting.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;

public class WanCapacityPlanningThresholdJson  {
  private final String severity;
  private final int value;
  private final String match;

  /**
   * Jackson builds instances through this constructor from the named properties, so a JSON object
   * without severity or match reaches the null checks.
   */
  @JsonCreator
  public WanCapacityPlanningThresholdJson(@JsonProperty("severity") String severity,
                                          @JsonProperty("value") int value,
                                          @JsonProperty("match") String match) {
    ValidationUtils.checkNull(severity);
    ValidationUtils.checkNull(match);
    this.severity = severity;
    this.value = value;
    this.match = match;
  }

  public String getSeverity() {
    return severity;
  }

  public int getValue() {
    return value;
  }

  public String getMatch() {
    return match;
  }

}
