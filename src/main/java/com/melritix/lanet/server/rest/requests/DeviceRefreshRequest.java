/*
 * Auto-refresh settings: an on/off flag and an interval in days. Both are primitives, set once by
 * Jackson through the annotated constructor.
 */
package com.melritix.lanet.server.rest.requests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class DeviceRefreshRequest {

  private final boolean enableAutoRefresh;
  private final int autoRefreshIntervalInDays;

  @JsonCreator
  public DeviceRefreshRequest(@JsonProperty("enableAutoRefresh") boolean enableAutoRefresh,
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
