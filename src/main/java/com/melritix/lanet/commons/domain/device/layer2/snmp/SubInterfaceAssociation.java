/*
 * Groups one layer-2 interface index with the set of layer-3 indexes tied to it. The set grows
 * through addLayer3Index, and duplicate indexes are ignored.
 */
package com.melritix.lanet.commons.domain.device.layer2.snmp;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class SubInterfaceAssociation implements Serializable {
  private final int layer2Index;
  private final Set<Integer> layer3Indexes = new HashSet<>();

  public SubInterfaceAssociation(int layer2Index) {
    this.layer2Index = layer2Index;
  }

  /**
   * Builds a new object with the same layer-2 index but its own set, so later additions to either
   * one do not show in the other.
   */
  public SubInterfaceAssociation copy() {
    final SubInterfaceAssociation copy = new SubInterfaceAssociation(this.getLayer2Index());
    for(Integer layer3Index : this.getLayer3Associations()) {
      copy.addLayer3Index(layer3Index);
    }
    return copy;
  }

  public int getLayer2Index() {
    return this.layer2Index;
  }

  /**
   * Returns the live set itself, so a caller that adds to it changes this association.
   */
  public Set<Integer> getLayer3Associations() {
    return this.layer3Indexes;
  }

  public void addLayer3Index(Integer layer3IfIndex) {
    this.layer3Indexes.add(layer3IfIndex);
  }

  @Override
  public String toString() {
    return "SubInterfaceAssociation [layer2Index=" + this.layer2Index + ", layer3Indexes=" + this.layer3Indexes + "]";
  }
}
