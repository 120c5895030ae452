/*
 * Holds one row tying an interface index to a VLAN index, with type and status codes, all ints
 * fixed at construction. Equality needs the same class and all four values to match. Hashing mixes
 * the four values in that same order with multiplier 31, starting from seed 5.
 */
package com.melritix.lanet.commons.domain.device.layer2.snmp;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

@Immutable
public class VlanMembershipTableEntry implements IfIndexKeyed, Serializable {
  private final int ifIndex;
  private final int vlanindex;
  private final int type;
  private final int status;

  public VlanMembershipTableEntry(int ifIndex, int vlanindex, int type, int status) {
    this.ifIndex = ifIndex;
    this.vlanindex = vlanindex;
    this.type = type;
    this.status = status;
  }

  @Override
  public int getIfIndex() {
    return this.ifIndex;
  }

  public int getVlanindex() {
    return this.vlanindex;
  }

  public int getType() {
    return this.type;
  }

  public int getStatus() {
    return this.status;
  }

  @Override
  public String toString() {
    return "VlanMembership [ifIndex=" + this.ifIndex + ", vlanindex=" + this.vlanindex + ", type=" + this.type + ", status=" + this.status + "]";
  }

  @Override
  public boolean equals(Object obj) {
    if(this == obj) {
      return true;
    }
    if((obj == null) || (this.getClass() != obj.getClass())) {
      return false;
    }
    final VlanMembershipTableEntry other = (VlanMembershipTableEntry) obj;
    return this.getIfIndex() == other.getIfIndex()
        && this.getVlanindex() == other.getVlanindex()
        && this.getType() == other.getType()
        && this.getStatus() == other.getStatus();
  }

  /**
   * Worked example: ifIndex 1, vlanindex 10, type 0 and status 0 give 156, then 4846, then 150226,
   * then 4657006.
   */
  @Override
  public int hashCode() {
    int hash = 5;
    hash = 31 * hash + this.ifIndex;
    hash = 31 * hash + this.vlanindex;
    hash = 31 * hash + this.type;
    hash = 31 * hash + this.status;
    return hash;
  }
}
