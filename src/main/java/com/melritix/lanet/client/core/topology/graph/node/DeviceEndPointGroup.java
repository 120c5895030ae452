/*
 * Wraps a DeviceSerial as a value object whose equality, hash and text form come only from that
 * serial, so groups built from equal serials act as the same key in hash-based collections.
 */
package com.melritix.lanet.client.core.topology.graph.node;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;

public final class DeviceEndPointGroup {

  private final DeviceSerial deviceSerial;

  public DeviceEndPointGroup(DeviceSerial deviceSerial) {
    ValidationUtils.checkNull(deviceSerial);
    this.deviceSerial = deviceSerial;
  }

  public DeviceSerial getDeviceSerial() {

    return deviceSerial;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof DeviceEndPointGroup)) {
      return false;
    }
    final DeviceEndPointGroup other = (DeviceEndPointGroup) o;
    // Equality uses only the serial, matching hashCode, so equal groups always hash alike.
    return deviceSerial.equals(other.deviceSerial);
  }

  @Override
  public int hashCode() {
    return deviceSerial.hashCode();
  }

  @Override
  public String toString() {
    return "DeviceEndpointGroup[deviceSerial=" + deviceSerial + "]";
  }

}
