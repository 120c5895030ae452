/*
 * Carries the auto-refresh setting and its interval in days, built by Jackson from the matching
 * JSON properties and fixed after construction.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class DeviceRefreshResponse extends MetadataWrappedResponse {

  private final boolean enableAutoRefresh;
  /**
   * The interval is stored as given. Nothing ties it to enableAutoRefresh, and zero or negative
   * values pass through unchanged.
   */
  private final int autoRefreshIntervalInDays;

  @JsonCreator
  public DeviceRefreshResponse(@JsonProperty("enableAutoRefresh") boolean enableAutoRefresh,
                               @JsonProperty("autoRefreshIntervalInDays") int autoRefreshIntervalInDays) {
    this.enableAutoRefresh = enableAutoRefresh;
    this.autoRefreshIntervalInDays = autoRefreshIntervalInDays;
  }

  public boolean isEnableAutoRefresh() {
    return enableAutoRefresh;
  }

  public int getAutoRefreshIntervalInDays() {
    return autoRefreshIntervalInDays;
  }
}
