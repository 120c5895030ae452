/*
 * Holds the device name, interface name and color of one WAN interface as three final strings.
 */
package com.melritix.lanet.server.viptela.dto;

import com.melritix.commons.util.ValidationUtils;

import net.jcip.annotations.Immutable;

@Immutable
public final class ViptelaWanInterfaceModel {
  private final String color;
  private final String interfaceName;
  private final String deviceName;

  /**
   * The argument order is deviceName, interfaceName, color, which is the reverse of the field
   * order. All three values pass through checkAllNull before assignment.
   */
  public ViptelaWanInterfaceModel(String deviceName, String interfaceName, String color) {
    ValidationUtils.checkAllNull(deviceName, interfaceName, color);
    this.deviceName = deviceName;
    this.interfaceName = interfaceName;
    this.color = color;
  }

  public String getColor() {
    return color;
  }

  public String getInterfaceName() {
    return interfaceName;
  }

  public String getDeviceName() {
    return deviceName;
  }


}
