/*
 * Pairs two interface ids that must sit on different devices, and treats the pair as unordered.
 * equals accepts the same two ids in either order, and hashCode adds the two hashes so that it
 * agrees with that. Both fields are final and set only in the constructor.
 */
package com.melritix.lanet.commons.domain.device;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;

import java.util.Objects;

/**
 * Represents a "connection" between two InterfaceId's.
 */
public class InterDeviceInterfaceIdConnection {

  private final InterfaceId interface1;
  private final InterfaceId interface2;

  public InterDeviceInterfaceIdConnection(InterfaceId interface1, InterfaceId interface2) {

    ValidationUtils.checkNull(interface1);
    ValidationUtils.checkNull(interface2);

    DeviceSerial deviceSerial1 = interface1.getDeviceSerial();
    DeviceSerial deviceSerial2 = interface2.getDeviceSerial();

    // Rejects a pair whose ids share a device serial, even when their interface names differ. The
    // null checks above must run first, because getDeviceSerial is called on both arguments.
    if (deviceSerial1.equals(deviceSerial2)) {
      throw new IllegalArgumentException("Unable to create interface pair: " + interface1 + " and "
              + interface2 + " cannot be from the same device");
    }

    this.interface1 = interface1;
    this.interface2 = interface2;
  }

  public InterfaceId getInterface1() {
    return interface1;
  }

  public InterfaceId getInterface2() {
    return interface2;
  }

  /**
   * @return true if the InterfaceId (deviceSerial/interface name) 2-tuples are the same, in either
   * order, false otherwise
   */
  @Override
  public boolean equals(Object obj) {

    if (this == obj) {
      return true;
    }

    if (obj != null && getClass() == obj.getClass()) {
      InterDeviceInterfaceIdConnection other = (InterDeviceInterfaceIdConnection) obj;
      // The second clause makes the comparison order-free, so a pair built as (A, B) equals one
      // built as (B, A).
      return (getInterface1().equals(other.getInterface1()) && getInterface2().equals(other.getInterface2()))
              || (getInterface1().equals(other.getInterface2()) && getInterface2().equals(other.getInterface1()));
    }

    return false;
  }

  @Override
  public int hashCode() {
    // With h1 and h2 as the two interface hashes, the result is 43 * 3 + h1 + h2 = 129 + h1 + h2.
    // Because it is a sum, swapping h1 and h2 leaves it unchanged.
    int hash = 3;
    // order-independent, since equals ignores the order of the two interfaces
    hash = 43 * hash + Objects.hashCode(this.interface1) + Objects.hashCode(this.interface2);
    return hash;
  }

  @Override
  public String toString() {
    return "InterDeviceInterfacePair["
            + "interface1=" + getInterface1()
            + ", interface2=" + getInterface2() + "]";
  }

}
