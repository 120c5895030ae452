/*
 * Maps the numeric VLAN type codes 1 to 6 and their display names to constants, with static
 * lookups in both directions.
 */
package com.melritix.lanet.commons.domain.device.layer2.model;

import com.melritix.commons.util.Labeled;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum VlanType implements Labeled, Serializable {

  /**
   * Ethernet Vlan.
   */
  ETHERNET(1, "ethernet"),
  /**
   * FDDI Vlan.
   */
  FDDI(2, "fddi"),
  /**
   * Token Ring Vlan.
   */
  TOKEN_RING(3, "tokenRing"),
  /**
   * FDDI net VLAN.
   */
  FDDI_NET(4, "fddiNet"),
  /**
   * Token Ring network VLAN.
   */
  TR_NET(5, "trNet"),
  /**
   * Deprecated VlanType.
   */
  DEPRECATED(6, "deprecated");

  /**
   * Both maps are filled once in the static block below and then wrapped unmodifiable, so lookups
   * never change after class load.
   */
  private static final Map<Integer, VlanType> INT_TO_ENUM_MAP;
  private static final Map<String, VlanType> DISPLAY_NAME_TO_ENUM_MAP;

  private final int intValue;
  private final String displayName;

  //Create precalculated lookup tables to retrieve the enums by int or display name.
  static {
    Map<Integer, VlanType> intToEnumMap = new HashMap<>();
    Map<String, VlanType> displayNameToEnumMap = new HashMap<>();

    // values() is usable here because enum constants are created before the static block runs. If
    // two constants shared an int or a name, the later one would overwrite the earlier in its map.
    for (VlanType vlanType : values()) {
      final int vlanTypeInt = vlanType.getIntValue();
      intToEnumMap.put(vlanTypeInt, vlanType);

      final String displayName = vlanType.getDisplayName();
      displayNameToEnumMap.put(displayName, vlanType);
    }

    INT_TO_ENUM_MAP = Collections.unmodifiableMap(intToEnumMap);
    DISPLAY_NAME_TO_ENUM_MAP = Collections.unmodifiableMap(displayNameToEnumMap);
  }

  VlanType(int intValue, String displayName) {
    this.intValue = intValue;
    this.displayName = displayName;
  }

  public int getIntValue() {
    return this.intValue;
  }

  @Override
  public String getDisplayName() {
    return this.displayName;
  }

  /**
   * Returns null for a code with no constant, such as 0 or 7; for 3 it returns TOKEN_RING.
   */
  public static VlanType getEnumFromInt(int intValue) {
    return INT_TO_ENUM_MAP.get(intValue);
  }

  /**
   * The match is exact and case-sensitive: "trNet" gives TR_NET, while "TRNET" or null gives null.
   */
  public static VlanType getEnumFromDisplayName(String displayName) {
    return DISPLAY_NAME_TO_ENUM_MAP.get(displayName);
  }
}
