/*
 * Holds the five final fields that pick out one tunnel direction and SLA class: local device
 * serial and interface, remote device serial and interface, and SLA class name. Equality and
 * hashing cover all five fields, so instances can serve as map or set keys.
 */
package com.melritix.lanet.server.viptela.dto;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.util.Objects;

public class TunnelSlaClassKey2 {
  private final DeviceSerial localDeviceSerial;
  private final String localInterfaceName;
  private final DeviceSerial remoteDeviceSerial;
  private final String remoteInterfaceName;
  private final String slaClass;

  public TunnelSlaClassKey2(DeviceSerial localDeviceSerial, String localInterfaceName, DeviceSerial remoteDeviceSerial, String remoteInterfaceName, String slaClass) {
    // Every argument goes through ValidationUtils.checkAllNull before any field is set, so a
    // failed check leaves no partly built key.
    ValidationUtils.checkAllNull(localDeviceSerial, localInterfaceName, remoteDeviceSerial, remoteInterfaceName, slaClass);
    this.localDeviceSerial = localDeviceSerial;
    this.localInterfaceName = localInterfaceName;
    this.remoteDeviceSerial = remoteDeviceSerial;
    this.remoteInterfaceName = remoteInterfaceName;
    this.slaClass = slaClass;
  }

  public DeviceSerial getLocalDeviceSerial() {
    return localDeviceSerial;
  }

  public String getLocalInterfaceName() {
    return localInterfaceName;
  }

  public DeviceSerial getRemoteDeviceSerial() {
    return remoteDeviceSerial;
  }

  public String getRemoteInterfaceName() {
    return remoteInterfaceName;
  }

  public String getSlaClass() {
    return slaClass;
  }

  /**
   * Compares all five fields pairwise, so order matters: a key with local A and remote B does not
   * equal one with local B and remote A. The getClass test means an instance of a subclass never
   * equals an instance of this class.
   */
  @Override
  public boolean equals(Object o) {
    if ( this == o ) return true;
    if ( o == null || getClass() != o.getClass() ) return false;
    TunnelSlaClassKey2 that = (TunnelSlaClassKey2) o;
    return Objects.equals( localDeviceSerial, that.localDeviceSerial ) &&
           Objects.equals( localInterfaceName, that.localInterfaceName ) &&
           Objects.equals( remoteDeviceSerial, that.remoteDeviceSerial ) &&
           Objects.equals( remoteInterfaceName, that.remoteInterfaceName ) &&
           Objects.equals( slaClass, that.slaClass );
  }

  /**
   * Hashes the same five fields that equals compares, so equal keys always share a hash code; a
   * field added to one method must be added to the other.
   */
  @Override
  public int hashCode() {
    return Objects.hash( localDeviceSerial, localInterfaceName, remoteDeviceSerial, remoteInterfaceName, slaClass );
  }
}
