/*
 * Carries a DeviceCapabilities value that performChange hands to the model's
 * setDeviceCapabilities, returning the model that call yields. It extends no feature base, so no
 * Mapping is involved.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DeviceCapabilities;

import java.util.Objects;

public final class ChangeDeviceCapabilitiesOp implements ChangeOp {

  private final DeviceCapabilities deviceCapabilities;

  public ChangeDeviceCapabilitiesOp(DeviceCapabilities deviceCapabilities) {
    // No null check is made: null is stored as given, and Objects.equals and Objects.hashCode make
    // such ops equal to each other with hash 0.
    this.deviceCapabilities = deviceCapabilities;
  }

  public DeviceCapabilities getDeviceCapabilities() {
    return deviceCapabilities;
  }

  @Override
  public ConfigModel performChange(ConfigModel model) {
    return model.setDeviceCapabilities(deviceCapabilities);
  }

  @Override
  public String toString() {
    return "ChangeDeviceCapabilitiesOp[deviceCapabilities=" + deviceCapabilities + "]";
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    // The class is final, so instanceof accepts no subclass and equality stays symmetric.
    if (!(obj instanceof ChangeDeviceCapabilitiesOp)) {
      return false;
    }
    ChangeDeviceCapabilitiesOp other = (ChangeDeviceCapabilitiesOp) obj;
    return Objects.equals(deviceCapabilities, other.deviceCapabilities);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(deviceCapabilities);
  }
}
