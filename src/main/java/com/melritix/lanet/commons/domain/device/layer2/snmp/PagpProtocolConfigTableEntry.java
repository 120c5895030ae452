/*
 * Holds one row describing the partner seen on an interface: the partner's interface index, its
 * group interface index, and its device name and id strings. Every value is fixed at construction,
 * and the two strings may be null. Equality and hashing cover all five fields.
 */
package com.melritix.lanet.commons.domain.device.layer2.snmp;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class PagpProtocolConfigTableEntry implements IfIndexKeyed, Serializable {
  private final int ifIndex;
  private final int partnerIfIndex;
  private final int partnerGroupIfIndex;
  private final String partnerDeviceName;
  private final String partnerDeviceId;

  public PagpProtocolConfigTableEntry(
      int ifIndex,
      int partnerIfIndex,
      int partnerGroupIfIndex,
      String partnerDeviceName,
      String partnerDeviceId
      ) {
    this.ifIndex = ifIndex;
    this.partnerIfIndex = partnerIfIndex;
    this.partnerGroupIfIndex = partnerGroupIfIndex;
    this.partnerDeviceName = partnerDeviceName;
    this.partnerDeviceId = partnerDeviceId;
  }

  @Override
  public int getIfIndex() {
    return this.ifIndex;
  }

  public int getPartnerIfIndex() {
    return this.partnerIfIndex;
  }

  public int getPartnerGroupIfIndex() {
    return this.partnerGroupIfIndex;
  }

  public String getPartnerDeviceName() {
    return this.partnerDeviceName;
  }

  public String getPartnerDeviceId() {
    return this.partnerDeviceId;
  }

  @Override
  public String toString() {
    // Prints partnerGroupIfIndex under the label groupIfIndex, so log text shows that shorter
    // name.
    return "PagpProtocolConfig [ifIndex=" + this.ifIndex
        + ", partnerIfIndex=" + this.partnerIfIndex
        + ", groupIfIndex=" + this.partnerGroupIfIndex
        + ", partnerDeviceName=" + this.partnerDeviceName
        + ", partnerDeviceId=" + this.partnerDeviceId + "]";
  }

  /**
   * Equal only for the same class with all three ints matching and both strings equal, or both
   * null.
   */
  @Override
  public boolean equals(Object obj) {
    if(this == obj) {
      return true;
    }
    if((obj == null) || (this.getClass() != obj.getClass())) {
      return false;
    }
    final PagpProtocolConfigTableEntry other = (PagpProtocolConfigTableEntry) obj;
    return this.getIfIndex() == other.getIfIndex()
        && this.getPartnerIfIndex() == other.getPartnerIfIndex()
        && this.getPartnerGroupIfIndex() == other.getPartnerGroupIfIndex()
        && Objects.equals(this.getPartnerDeviceName(), other.getPartnerDeviceName())
        && Objects.equals(this.getPartnerDeviceId(), other.getPartnerDeviceId());
  }

  /**
   * Folds each field in with multiplier 97, starting from 3; a null name or id adds 0 through
   * Objects.hashCode. Large values simply wrap in int arithmetic, so the result can be negative.
   */
  @Override
  public int hashCode() {
    int hash = 3;
    hash = 97 * hash + this.ifIndex;
    hash = 97 * hash + this.partnerIfIndex;
    hash = 97 * hash + this.partnerGroupIfIndex;
    hash = 97 * hash + Objects.hashCode(this.partnerDeviceName);
    hash = 97 * hash + Objects.hashCode(this.partnerDeviceId);
    return hash;
  }
}
