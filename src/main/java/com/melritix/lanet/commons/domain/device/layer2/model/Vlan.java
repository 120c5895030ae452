/*
 * Combines one VLAN's SNMP record with two interface sets: its layer 2 members and the interfaces
 * associated with it. The scalar getters forward to the wrapped VlanInterfaceInfo. Both sets pass
 * through CollectionUtils.toImmutableSet in the constructor, and the set getters return those
 * stored sets.
 */
package com.melritix.lanet.commons.domain.device.layer2.model;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.lanet.commons.domain.device.InterfaceInfoV3;
import com.melritix.lanet.commons.domain.device.layer2.snmp.VlanInterfaceInfo;

import java.io.Serializable;
import java.util.Objects;
import java.util.Set;

public class Vlan implements Serializable {

  private final VlanInterfaceInfo vlan;
  private final Set<InterfaceInfoV3> l2Members;
  private final Set<InterfaceInfoV3> associations;

  public Vlan(VlanInterfaceInfo vlan, Set<InterfaceInfoV3> l2Members, Set<InterfaceInfoV3> associations) {
    // vlan is not checked, so if it is null every delegating getter throws NullPointerException.
    this.vlan = vlan;
    this.l2Members = CollectionUtils.toImmutableSet(l2Members);
    this.associations = CollectionUtils.toImmutableSet(associations);
  }

  public int getVlanIndex() {
    return this.vlan.getVlanIndex();
  }

  public String getName() {
    return this.vlan.getName();
  }

  public int getType() {
    return this.vlan.getType();
  }

  public int getState() {
    return this.vlan.getState();
  }

  public int getIfIndex() {
    return this.vlan.getIfIndex();
  }

  public Set<InterfaceInfoV3> getMembership() {
    return this.l2Members;
  }

  public Set<InterfaceInfoV3> getAssociations() {
    return this.associations;
  }

  /**
   * True as soon as one associated interface exists; layer 2 membership alone does not count.
   */
  public boolean isAssociated() {
    return !this.associations.isEmpty();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // The instanceof test also accepts subclasses of Vlan.
    if (!(o instanceof Vlan)) return false;
    Vlan vlan1 = (Vlan) o;
    return Objects.equals(this.vlan, vlan1.vlan)
        && Objects.equals(this.l2Members, vlan1.l2Members)
        && Objects.equals(this.associations, vlan1.associations);
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields that equals compares, so equal instances get equal hashes.
    return Objects.hash(this.vlan, this.l2Members, this.associations);
  }
}
