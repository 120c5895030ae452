package com.melritix.lanet.commons.domain.device;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * Represents a "connection" between two InterfaceIndexId's.
 */
@Immutable
public class InterDeviceInterfaceIndexIdConnection implements Serializable {

  private final InterfaceIndexId interfaceIndexId1;
  private final InterfaceIndexId interfaceIndexId2;

  /**
   * Both ids must be non-null and carry different device serials. The stored order only matters to
   * the getters and getReverseConnectionInstance.
   */
  public InterDeviceInterfaceIndexIdConnection(InterfaceIndexId interfaceIndexId1, InterfaceIndexId interfaceIndexId2) {
    ValidationUtils.checkNull(interfaceIndexId1);
    ValidationUtils.checkNull(interfaceIndexId2);
    if (interfaceIndexId1.getDeviceSerial().equals(interfaceIndexId2.getDeviceSerial())) {
      throw new IllegalArgumentException("interfaceIndexId1 and interfaceIndexId2 must be from different devices");
    }
    this.interfaceIndexId1 = interfaceIndexId1;
    this.interfaceIndexId2 = interfaceIndexId2;
  }

  public InterfaceIndexId getInterfaceIndexId1() {
    return interfaceIndexId1;
  }

  public InterfaceIndexId getInterfaceIndexId2() {
    return interfaceIndexId2;
  }

  /**
   * Returns a new instance with interfaceIndexId1 being interfaceIndexId2 and vice versa, i.e. the
   * reverse connection.
   *
   * @return a new instance with interfaceIndexId1 being interfaceIndexId2 and vice versa.
   */
  public InterDeviceInterfaceIndexIdConnection getReverseConnectionInstance() {
    // The swapped arguments pass the same constructor checks. The result equals this instance,
    // because equals ignores order, but its getters return the ids swapped.
    return new InterDeviceInterfaceIndexIdConnection(getInterfaceIndexId2(), getInterfaceIndexId1());
  }

  /**
   * @return true if the given object is a InterDeviceInterfaceIndexIdConnection and the
   * interfaceIndexId's with its 1 and 2 counterparts equal, or if 1 and 2 equal the other's 2 and 1.
   * Does not consider ordering.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    // Compared by exact class, so subclass instances never equal this one.
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    InterDeviceInterfaceIndexIdConnection other = (InterDeviceInterfaceIndexIdConnection) obj;
    return (getInterfaceIndexId1().equals(other.getInterfaceIndexId1()) && getInterfaceIndexId2().equals(other.getInterfaceIndexId2()))
            || (getInterfaceIndexId1().equals(other.getInterfaceIndexId2()) && getInterfaceIndexId2().equals(other.getInterfaceIndexId1()));
  }

  @Override
  public int hashCode() {
    // Because the constructor rejects nulls, both ids always contribute their own hashCode here.
    int hash = 3;
    // order-independent, since equals ignores the order of the two interfaces
    hash = 23 * hash + (this.interfaceIndexId1 != null ? this.interfaceIndexId1.hashCode() : 0)
            + (this.interfaceIndexId2 != null ? this.interfaceIndexId2.hashCode() : 0);
    return hash;
  }

  @Override
  public String toString() {
    return "InterDeviceConnection["
            + "interfaceIndexId1=" + getInterfaceIndexId1()
            + ", interfaceIndexId2=" + getInterfaceIndexId2() + "]";
  }

}
