/*
 * Identifies an interface by device serial and numeric index. Its hash is computed once at
 * construction, which works because all fields are final.
 */
package com.melritix.lanet.commons.domain.device;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * A unique ID of an interface, which is the DeviceSerial and the interface's index.
 */
@Immutable
public class InterfaceIndexId implements Serializable {

  private final DeviceSerial deviceSerial;
  private final long interfaceIndex;
  private final int hashCode;

  public InterfaceIndexId(DeviceSerial deviceSerial, long interfaceIndex) {
    ValidationUtils.checkNull(deviceSerial);
    this.deviceSerial = deviceSerial;
    this.interfaceIndex = interfaceIndex;
    // This must run after both fields are set, because generateHashCode reads them.
    this.hashCode = generateHashCode();
  }

  public DeviceSerial getDeviceSerial() {
    return deviceSerial;
  }

  public long getInterfaceIndex() {
    return interfaceIndex;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    // The getClass comparison means a subclass instance never equals an InterfaceIndexId, even
    // with the same serial and index.
    if (obj == null || !getClass().equals(obj.getClass())) {
      return false;
    }

    InterfaceIndexId other = (InterfaceIndexId) obj;
    return getDeviceSerial().equals(other.getDeviceSerial()) && getInterfaceIndex() == other.getInterfaceIndex();
  }

  private int generateHashCode() {
    int hash = 7;
    hash = 37 * hash + (this.deviceSerial != null ? this.deviceSerial.hashCode() : 0);
    // Folds the upper 32 bits of the long into the lower ones. Index 1 gives 1 ^ 0 = 1. Index 1L
    // << 32 gives (1L << 32) ^ 1, which casts to 1, so both indexes add the same value.
    hash = 37 * hash + (int) (this.interfaceIndex ^ (this.interfaceIndex >>> 32));
    return hash;
  }

  @Override
  public int hashCode() {
    return hashCode;
  }

  @Override
  public String toString() {
    return "InterfaceIndexId["
            + "deviceSerial=" + getDeviceSerial().getSerialString()
            + ", interfaceIndex=" + getInterfaceIndex() + "]";
  }
}
