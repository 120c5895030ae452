/*
 * Holds one row pairing an interface index with its voice VLAN index. Both ints are fixed at
 * construction, and equality and hashing use both.
 */
package com.melritix.lanet.commons.domain.device.layer2.snmp;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

@Immutable
public class VoiceVlanTableEntry implements IfIndexKeyed, Serializable {
  private final int ifIndex;
  private final int voiceVlanIndex;

  public VoiceVlanTableEntry(int ifIndex, int voiceVlanIndex) {
    this.ifIndex = ifIndex;
    this.voiceVlanIndex = voiceVlanIndex;
  }

  @Override
  public int getIfIndex() {
    return this.ifIndex;
  }

  public int getVoiceVlanIndex() {
    return this.voiceVlanIndex;
  }

  @Override
  public String toString() {
    return "VoiceVlan [ifIndex=" + this.ifIndex + ", voiceVlanIndex=" + this.voiceVlanIndex + "]";
  }

  @Override
  public boolean equals(Object obj) {
    if(this == obj) {
      return true;
    }
    if((obj == null) || (this.getClass() != obj.getClass())) {
      return false;
    }
    final VoiceVlanTableEntry other = (VoiceVlanTableEntry) obj;
    return this.getIfIndex() == other.getIfIndex()
        && this.getVoiceVlanIndex() == other.getVoiceVlanIndex();
  }

  /**
   * Starts from 7 and multiplies by 71 for each field, so ifIndex 2 and voice VLAN 100 give 499,
   * then 35529.
   */
  @Override
  public int hashCode() {
    int hash = 7;
    hash = 71 * hash + this.ifIndex;
    hash = 71 * hash + this.voiceVlanIndex;
    return hash;
  }
}
