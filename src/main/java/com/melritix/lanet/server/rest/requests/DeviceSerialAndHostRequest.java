/*
 * Carries a device serial and an optional hostname from JSON. The constructor checks neither
 * value, so hostname is null when absent and serial may be null too.
 */
package com.melritix.lanet.server.rest.requests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class DeviceSerialAndHostRequest {

  private final String serial;
  private final String hostname;

  @JsonCreator
  public DeviceSerialAndHostRequest(@JsonProperty("serial") String serial,
                                    @JsonProperty(value = "hostname", required = false) String hostname) {
    this.serial = serial;
    this.hostname = hostname;
  }

  public String getSerial() {
    return serial;
  }

  public String getHostname() {
    return hostname;
  }
}
