/*
 * Holds one VLAN's index, name, type code, state code and interface index, all fixed at
 * construction. Equality and hashing cover every field. Changing the interface index goes through
 * setIfIndex, which returns a new instance and leaves this one as it was.
 */
package com.melritix.lanet.commons.domain.device.layer2.snmp;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class VlanInterfaceInfo implements IfIndexKeyed, Serializable {
  private final int vlanIndex;
  private final String name;
  private final int type;
  private final int ifIndex;
  private final int state;

  /**
   * Takes state before ifIndex, unlike the field order, so callers must pass the two ints in this
   * order.
   */
  public VlanInterfaceInfo(int vlanIndex, String name, int type, int state, int ifIndex) {
    this.vlanIndex = vlanIndex;
    this.name = name;
    this.type = type;
    this.ifIndex = ifIndex;
    this.state = state;
  }

  public int getVlanIndex() {
    return this.vlanIndex;
  }

  public String getName() {
    return this.name;
  }

  public int getType() {
    return this.type;
  }

  @Override
  public int getIfIndex() {
    return this.ifIndex;
  }

  /**
   * Copies every other field into a new object. The Integer argument is unboxed, so passing null
   * throws NullPointerException.
   */
  public VlanInterfaceInfo setIfIndex(Integer ifIndex) {
    return new VlanInterfaceInfo(vlanIndex, name, type, state, ifIndex);
  }

  public int getState() {
    return this.state;
  }

  @Override
  public String toString() {
    return "Vlan [vlanIndex=" + this.vlanIndex + ", name=" + this.name + ", type=" + this.type + ", ifIndex=" + this.ifIndex + ", state=" + this.state + "]";
  }

  /**
   * The name is compared with Objects.equals, so two null names match.
   */
  @Override
  public boolean equals(Object obj) {
    if(this == obj) {
      return true;
    }
    if((obj == null) || (this.getClass() != obj.getClass())) {
      return false;
    }
    final VlanInterfaceInfo other = (VlanInterfaceInfo) obj;
    return this.getVlanIndex() == other.getVlanIndex()
        && Objects.equals(this.getName(), other.getName())
        && this.getType() == other.getType()
        && this.getState() == other.getState()
        && this.getIfIndex() == other.getIfIndex();
  }

  @Override
  public int hashCode() {
    int hash = 7;
    hash = 89 * hash + this.vlanIndex;
    hash = 89 * hash + Objects.hashCode(this.name);
    hash = 89 * hash + this.type;
    hash = 89 * hash + this.ifIndex;
    hash = 89 * hash + this.state;
    return hash;
  }
}
