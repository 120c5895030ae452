/*
 * Holds one trunk-port row: an interface index, dynamic status and state codes, and four strings,
 * one for each block of 1024 VLAN numbers, read as hex digits with optional colons. isTrunking
 * decides from the two codes whether the port trunks at all. isTrunkingVlan picks the string for a
 * VLAN's block and reads that VLAN's bit from it. The constructor passes each string to
 * ValidationUtils.checkNull before storing it.
 */
package com.melritix.lanet.commons.domain.device.layer2.snmp;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.device.layer2.model.VlanTrunkPortDynamicState;
import com.melritix.lanet.commons.domain.device.layer2.model.VlanTrunkPortDynamicStatus;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Immutable
public class VlanTrunkPortTableEntry implements IfIndexKeyed, Serializable {
  private static final Logger LOGGER = LogManager.getLogger();

  private final int ifIndex;
  private final int dynamicStatus;
  private final int dynamicState;

  /**
   * Hex bitmaps for VLANs 0 to 1023, 1024 to 2047, 2048 to 3071 and 3072 to 4095, in that order.
   */
  private final String vlansEnabled1k;
  private final String vlansEnabled2k;
  private final String vlansEnabled3k;
  private final String vlansEnabled4k;

  public VlanTrunkPortTableEntry(int ifIndex, int dynamicStatus, int dynamicState, String vlansEnabled1k, String vlansEnabled2k, String vlansEnabled3k, String vlansEnabled4k) {
    ValidationUtils.checkNull(vlansEnabled1k);
    ValidationUtils.checkNull(vlansEnabled2k);
    ValidationUtils.checkNull(vlansEnabled3k);
    ValidationUtils.checkNull(vlansEnabled4k);

    this.ifIndex = ifIndex;
    this.dynamicStatus = dynamicStatus;
    this.dynamicState = dynamicState;

    this.vlansEnabled1k = vlansEnabled1k;
    this.vlansEnabled2k = vlansEnabled2k;
    this.vlansEnabled3k = vlansEnabled3k;
    this.vlansEnabled4k = vlansEnabled4k;
  }

  @Override
  public int getIfIndex() {
    return this.ifIndex;
  }

  public int getDynamicStatus() {
    return this.dynamicStatus;
  }

  public int getDynamicState() {
    return this.dynamicState;
  }

  /**
   * A dynamic state equal to ON counts as trunking whatever the status says; otherwise the status
   * must equal TRUNKING.
   */
  public boolean isTrunking() {
    if(this.dynamicState == VlanTrunkPortDynamicState.ON.getIntValue()) {
      return true;
    }
    else {
      return this.dynamicStatus == VlanTrunkPortDynamicStatus.TRUNKING.getIntValue();
    }
  }

  public String getVlansEnabled1k() {
    return this.vlansEnabled1k;
  }

  public String getVlansEnabled2k() {
    return this.vlansEnabled2k;
  }

  public String getVlansEnabled3k() {
    return this.vlansEnabled3k;
  }

  public String getVlansEnabled4k() {
    return this.vlansEnabled4k;
  }

  /**
   * A VLAN number of 4096 or more matches no block and leaves the string empty, so the result is
   * false. An empty string stored for the block also gives false.
   */
  public boolean isTrunkingVlan(int vlanIndex) {
    String vlansEnabledHex = "";
    if(vlanIndex < 1024) {
      vlansEnabledHex = this.vlansEnabled1k;
    }
    else if(vlanIndex < 2048) {
      vlansEnabledHex = this.vlansEnabled2k;
    }
    else if(vlanIndex < 3072) {
      vlansEnabledHex = this.vlansEnabled3k;
    }
    else if(vlanIndex < 4096) {
      vlansEnabledHex = this.vlansEnabled4k;
    }

    if(vlansEnabledHex.isEmpty()) {
      return false;
    }

    // Each hex character holds four VLANs, the highest bit being the first one
    vlansEnabledHex = vlansEnabledHex.replaceAll(":", "");
    // Worked example: VLAN 1030 reads the 2k string and normalizes to 6, so characterIndex is 1,
    // index is 2 and positionIndex is 2. If that second hex digit is A (binary 1010), A & 2 is 2
    // and the VLAN is trunking.
    int characterIndex = VlanTrunkPortTableEntry.normalizeCharacterIndex(vlanIndex) / 4;
    // Taking vlanIndex rather than the normalized value gives the same remainder, because 1024 is
    // a multiple of 4.
    int index = vlanIndex % 4;
    int positionIndex = (int) Math.pow(2, (3 - index));

    // A string too short to reach this VLAN's digit counts as not trunking instead of throwing.
    if(characterIndex >= vlansEnabledHex.length()) {
      return false;
    }

    String characterAt = String.valueOf(vlansEnabledHex.charAt(characterIndex));
    Long valueAtCharacter = null;
    // A non-hex digit is logged together with the whole string, and the VLAN is treated as not
    // trunking.
    try {
      valueAtCharacter = Long.parseLong(characterAt, 16);
    } catch (NumberFormatException e) {
      LOGGER.error("invalid number in vlansEnabled " + vlansEnabledHex);
      return false;
    }
    final boolean isTrunking = (valueAtCharacter & positionIndex) == positionIndex;

    return isTrunking;
  }

  /**
   * Turns a VLAN number into its offset within its 1024-wide block; for example, 2050 becomes 2.
   */
  static int normalizeCharacterIndex(int characterIndex) {
    return characterIndex % 1024;
  }

  /**
   * Shows the derived isTrunking result, but not the raw dynamicState.
   */
  @Override
  public String toString() {
    return "VlanTrunkPortEntry["
        + "ifIndex=" + this.ifIndex
        + ", dynamicStatus=" + this.dynamicStatus
        + ", isTrunking=" + this.isTrunking()

        + ", vlansEnabled1k=" + this.vlansEnabled1k
        + ", vlansEnabled2k=" + this.vlansEnabled2k
        + ", vlansEnabled3k=" + this.vlansEnabled3k
        + ", vlansEnabled4k=" + this.vlansEnabled4k
        + "]";
  }

  @Override
  public boolean equals(Object obj) {
    if(this == obj) {
      return true;
    }
    if((obj == null) || (this.getClass() != obj.getClass())) {
      return false;
    }
    final VlanTrunkPortTableEntry other = (VlanTrunkPortTableEntry) obj;
    return  this.getIfIndex() == other.getIfIndex()
        && this.getDynamicStatus() == other.getDynamicStatus()
        && this.getDynamicState() == other.getDynamicState()

        && Objects.equals(this.getVlansEnabled1k(), other.getVlansEnabled1k())
        && Objects.equals(this.getVlansEnabled2k(), other.getVlansEnabled2k())
        && Objects.equals(this.getVlansEnabled3k(), other.getVlansEnabled3k())
        && Objects.equals(this.getVlansEnabled4k(), other.getVlansEnabled4k());
  }

  @Override
  public int hashCode() {
    int hash = 7;
    hash = 89 * hash + this.ifIndex;
    hash = 89 * hash + this.dynamicStatus;
    hash = 89 * hash + this.dynamicState;

    hash = 89 * hash + Objects.hashCode(this.vlansEnabled1k);
    hash = 89 * hash + Objects.hashCode(this.vlansEnabled2k);
    hash = 89 * hash + Objects.hashCode(this.vlansEnabled3k);
    hash = 89 * hash + Objects.hashCode(this.vlansEnabled4k);
    return hash;
  }
}
