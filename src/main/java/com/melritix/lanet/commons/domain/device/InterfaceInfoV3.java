/*
 * Extends the basic interface record (name, abbreviation, address and mask) with an index, a type,
 * a speed, a description, and operational and administrative flags. equals first checks the
 * subclass type, then defers to the parent for the four inherited fields, then compares the new
 * ones. hashCode likewise XORs the parent's hash with the hashes of the new fields.
 */
package com.melritix.lanet.commons.domain.device;

import com.melritix.lanet.commons.core.ip.port.IpAddress;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class InterfaceInfoV3 extends InterfaceInfo {

  private final int ifIndex;
  private final boolean isOperational;
  private final boolean isAdministrative;
  private final InterfaceType interfaceType;
  private final long speed;
  private final String description;

  public InterfaceInfoV3(int ifIndex, String interfaceName, String interfaceAbbreviation,
                         InterfaceType interfaceType, IpAddress ipAddress, IpAddress subnetMask,
                         boolean isOperational, boolean isAdministrative, long speed, String description) {
    // The parent constructor passes interfaceName to ValidationUtils.checkEmptyString before any
    // field here is set.
    super(interfaceName, interfaceAbbreviation, ipAddress, subnetMask);
    this.ifIndex = ifIndex;
    this.interfaceType = interfaceType;
    this.isOperational = isOperational;
    this.isAdministrative = isAdministrative;
    this.speed = speed;
    this.description = description;
  }

  public int getIfIndex() {
    return ifIndex;
  }

  public boolean isOperational() {
    return isOperational;
  }

  public boolean isAdministrative() {
    return isAdministrative;
  }

  public InterfaceType getInterfaceType() {
    return interfaceType;
  }

  public long getSpeed() {
    return speed;
  }

  public String getDescription() {
    return description;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // call instanceof as the parent class also uses instanceof for its equals method
    if (!(o instanceof InterfaceInfoV3)) {
      return false;
    }

    // The parent comparison covers the name, abbreviation, IP address and subnet mask, so only the
    // six fields added here are checked below.
    if (!super.equals(o)) {
      return false;
    }

    InterfaceInfoV3 info = (InterfaceInfoV3) o;

    return ifIndex == info.ifIndex
            && isOperational == info.isOperational
            && isAdministrative == info.isAdministrative
            && Objects.equals(interfaceType, info.interfaceType)
            && speed == info.speed
            && Objects.equals(description, info.description);
  }

  @Override
  public int hashCode() {
    // The two flags use different bits so that they stay distinct: operational alone contributes
    // 1, administrative alone 2, and both 3. ifIndex and speed are boxed, so they contribute the
    // Integer and Long hashes of their values.
    return super.hashCode()
            ^ Objects.hashCode(ifIndex)
            ^ (isOperational ? 1 : 0)
            ^ (isAdministrative ? 2 : 0)
            ^ Objects.hashCode(interfaceType)
            ^ Objects.hashCode(speed)
            ^ Objects.hashCode(description);
  }
}
