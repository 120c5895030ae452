/*
 * A value key made of a device serial, an interface name and a direction, with equals and hashCode
 * over all three so that it can key maps and sets.
 */
package com.melritix.lanet.commons.domain.device;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Unique ID of an InterfaceDirection, which is a DeviceSerial, interface name, and
 * InterfaceDirection 3-tuple.
 */
@Immutable
public final class InterfaceDirectionId implements Serializable {

  private final DeviceSerial deviceSerial;
  private final String interfaceName;
  private final InterfaceDirection ifDirection;

  /**
   * Each argument goes through ValidationUtils.checkNull. equals depends on that, since it
   * dereferences deviceSerial and interfaceName without null checks of its own.
   */
  public InterfaceDirectionId(DeviceSerial deviceSerial, String interfaceName, InterfaceDirection ifDirection) {

    ValidationUtils.checkNull(deviceSerial);
    ValidationUtils.checkNull(interfaceName);
    ValidationUtils.checkNull(ifDirection);

    this.deviceSerial = deviceSerial;
    this.interfaceName = interfaceName;
    this.ifDirection = ifDirection;
  }

  public DeviceSerial getDeviceSerial() {
    return deviceSerial;
  }

  public String getInterfaceName() {
    return interfaceName;
  }

  public InterfaceDirection getIfDirection() {
    return ifDirection;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    InterfaceDirectionId that = (InterfaceDirectionId) o;

    // The direction is compared with == because enum constants are single instances. The name
    // comparison is case-sensitive, so "Gi1/0" and "gi1/0" give different ids.
    return deviceSerial.equals(that.deviceSerial) && interfaceName.equals(that.interfaceName) && ifDirection == that.ifDirection;
  }

  @Override
  public int hashCode() {
    return Objects.hash(deviceSerial, interfaceName, ifDirection);
  }
}
