/*
 * Carries a single useDeviceName preference in a MetadataWrappedResponse, built by Jackson from
 * the JSON property of the same name.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class DevicePreferencesResponse extends MetadataWrappedResponse {

  private final boolean useDeviceName;

  @JsonCreator
  public DevicePreferencesResponse(@JsonProperty("useDeviceName") boolean useDeviceName) {
    this.useDeviceName = useDeviceName;
  }

  public boolean isUseDeviceName() {
    return useDeviceName;
  }
}
