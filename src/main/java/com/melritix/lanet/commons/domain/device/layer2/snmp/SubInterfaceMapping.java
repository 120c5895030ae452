/*
 * Indexes associations two ways: by their layer-2 index and by each layer-3 index they hold, with
 * both maps pointing at the same association object. put registers an association under all of its
 * keys, and the getters and contains methods read either map. copy and the copy constructor
 * rebuild both maps around fresh association objects.
 */
package com.melritix.lanet.commons.domain.device.layer2.snmp;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Map.Entry;

public class SubInterfaceMapping implements Serializable {
  private final Map<Integer, SubInterfaceAssociation> layer3ToLayer2 = new HashMap<>();
  private final Map<Integer, SubInterfaceAssociation> layer2ToLayer3 = new HashMap<>();

  public SubInterfaceMapping() {
  }

  public SubInterfaceMapping(SubInterfaceMapping subInterfaceMapping) {
    ValidationUtils.checkNull(subInterfaceMapping);
    // Keyed by object identity, mapping each source association to the single copy made for it.
    Map<SubInterfaceAssociation, SubInterfaceAssociation> copies = new IdentityHashMap<>();
    for(Entry<Integer, SubInterfaceAssociation> entry : subInterfaceMapping.layer3ToLayer2.entrySet()) {
      Integer ifIndex = entry.getKey();
      // Each association is copied once, so an association reached from both maps stays one
      // shared object in the copy.
      SubInterfaceAssociation subInterfaceAssociationCopy = copies.computeIfAbsent(entry.getValue(), a -> a.copy());
      this.layer3ToLayer2.put(ifIndex, subInterfaceAssociationCopy);
    }
    for(Entry<Integer, SubInterfaceAssociation> entry : subInterfaceMapping.layer2ToLayer3.entrySet()) {
      Integer ifIndex = entry.getKey();
      SubInterfaceAssociation subInterfaceAssociationCopy = copies.computeIfAbsent(entry.getValue(), a -> a.copy());
      this.layer2ToLayer3.put(ifIndex, subInterfaceAssociationCopy);
    }
  }

  public SubInterfaceMapping copy() {
    return new SubInterfaceMapping(this);
  }

  /**
   * Layer-3 keys are taken from the set as it is at this call; indexes added to the association
   * later are not reachable through getLayer3 until put is called again. A second put with the
   * same layer-2 index replaces the earlier entry in that map. Layer-3 keys left over from the
   * earlier association stay unless they are overwritten.
   */
  public void put(SubInterfaceAssociation subInterfaceAssociation) {
    this.layer2ToLayer3.put(subInterfaceAssociation.getLayer2Index(), subInterfaceAssociation);
    for(Integer childIndex : subInterfaceAssociation.getLayer3Associations()) {
      this.layer3ToLayer2.put(childIndex, subInterfaceAssociation);
    }
  }

  /**
   * Returns null when no association lists this layer-3 index.
   */
  public SubInterfaceAssociation getLayer3(int layer3IfIndex) {
    return this.layer3ToLayer2.get(layer3IfIndex);
  }

  public SubInterfaceAssociation getLayer2(int layer2IfIndex) {
    return this.layer2ToLayer3.get(layer2IfIndex);
  }

  public boolean containsLayer3(int layer3IfIndex) {
    return this.layer3ToLayer2.containsKey(layer3IfIndex);
  }

  public boolean containsLayer2(int layer2IfIndex) {
    return this.layer2ToLayer3.containsKey(layer2IfIndex);
  }

  @Override
  public String toString() {
    return "SubInterfaceMapping [layer3ToLayer2=" + this.layer3ToLayer2 + ", layer2ToLayer3=" + this.layer2ToLayer3 + "]";
  }
}
