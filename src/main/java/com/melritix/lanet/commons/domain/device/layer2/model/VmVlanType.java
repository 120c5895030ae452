package com.melritix.lanet.commons.domain.device.layer2.model;

import com.melritix.commons.util.Labeled;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Ways a VLAN is assigned to a port, with int codes 1 to 3 and display names, resolvable in both
 * directions.
 */
public enum VmVlanType implements Labeled, Serializable {

  /**
   * the vlan is statically configured.
   */
  STATIC(1, "static"),
  /**
   * the vlan is assigned via protocol such as the VLAN Membership Protocol.
   */
  DYNAMIC(2, "dynamic"),
  /**
   * the vlan is statically assigned to this port based on the source MAC address of the packets (e.g. phones and PCs).
   */
  MULTI_VLAN(3, "multiVlan");

  private static final Map<Integer, VmVlanType> INT_TO_ENUM_MAP;
  private static final Map<String, VmVlanType> DISPLAY_NAME_TO_ENUM_MAP;

  private final int intValue;
  private final String displayName;

  //Create precalculated lookup tables to retrieve the enums by int or display name.
  static {
    Map<Integer, VmVlanType> intToEnumMap = new HashMap<>();
    Map<String, VmVlanType> displayNameToEnumMap = new HashMap<>();

    // Codes and display names must stay unique, since a duplicate would replace the earlier
    // constant in the map.
    for (VmVlanType vmVlanType : values()) {
      final int vmVlanTypeInt = vmVlanType.getIntValue();
      intToEnumMap.put(vmVlanTypeInt, vmVlanType);

      final String displayName = vmVlanType.getDisplayName();
      displayNameToEnumMap.put(displayName, vmVlanType);
    }

    INT_TO_ENUM_MAP = Collections.unmodifiableMap(intToEnumMap);
    DISPLAY_NAME_TO_ENUM_MAP = Collections.unmodifiableMap(displayNameToEnumMap);
  }

  VmVlanType(int intValue, String displayName) {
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

  public static VmVlanType getEnumFromInt(int intValue) {
    return INT_TO_ENUM_MAP.get(intValue);
  }

  /**
   * Matching is exact and case-sensitive. "multiVlan" resolves, while "MULTI_VLAN" returns null.
   */
  public static VmVlanType getEnumFromDisplayName(String displayName) {
    return DISPLAY_NAME_TO_ENUM_MAP.get(displayName);
  }
}
