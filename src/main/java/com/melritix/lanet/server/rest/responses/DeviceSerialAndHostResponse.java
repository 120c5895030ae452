/*
 * Pairs a device serial string with a hostname and gives equality over both fields, so instances
 * can be compared, deduplicated in sets or used as map keys.
 */
package com.melritix.lanet.server.rest.responses;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.util.Objects;

public class DeviceSerialAndHostResponse {
  private final String serial;
  private final String hostname;

  public DeviceSerialAndHostResponse(DeviceSerial serial, String hostname) {
    // Both arguments go to ValidationUtils.checkNull before serial is dereferenced. The String
    // constructor below does no checks, so either field may be null there, which equals and
    // hashCode accept through Objects.
    ValidationUtils.checkNull(serial, hostname);
    this.serial = serial.getSerialString();
    this.hostname = hostname;
  }

  public DeviceSerialAndHostResponse(String serialString, String hostname) {
    this.serial = serialString;
    this.hostname = hostname;
  }

  public String getSerial() {
    return serial;
  }

  public String getHostname() {
    return hostname;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    DeviceSerialAndHostResponse that = (DeviceSerialAndHostResponse) o;
    return Objects.equals(serial, that.serial) &&
      Objects.equals(hostname, that.hostname);
  }

  @Override
  public int hashCode() {
    return Objects.hash(serial, hostname);
  }
}
