package com.melritix.lanet.commons.domain.device.layer2.model;

import com.melritix.commons.util.Labeled;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * VLAN states, each with an int code and a display name, and lookups in both directions.
 */
public enum VlanState implements Labeled, Serializable {

  /**
   * Valid, operational, activated and usable VLAN.
   */
  OPERATIONAL(1, "operational"),
  /**
   * Valid ISL VLAN but the spanning tree for this VLAN has been shut down.
   */
  SUSPENDED(2, "suspended"),
  /**
   * VLAN is mtuTooBigForDevice.
   */
  MTU_TOO_BIG_FOR_DEVICE(3, "mtuTooBigForDevice"),
  /**
   * VLAN is mtuTooBigForTrunk.
   */
  MTU_TOO_BIG_FOR_TRUNK(4, "mtuTooBigForTrunk");

  private static final Map<Integer, VlanState> INT_TO_ENUM_MAP;
  private static final Map<String, VlanState> DISPLAY_NAME_TO_ENUM_MAP;

  private final int intValue;
  private final String displayName;

  //Create precalculated lookup tables to retrieve the enums by int or display name.
  static {
    Map<Integer, VlanState> intToEnumMap = new HashMap<>();
    Map<String, VlanState> displayNameToEnumMap = new HashMap<>();

    // The constants already exist when this block runs, so values() is complete. Codes and display
    // names must stay unique, because a duplicate would silently replace the earlier constant in
    // the map.
    for (VlanState vlanState : values()) {
      final int vlanStateInt = vlanState.getIntValue();
      intToEnumMap.put(vlanStateInt, vlanState);

      final String displayName = vlanState.getDisplayName();
      displayNameToEnumMap.put(displayName, vlanState);
    }

    INT_TO_ENUM_MAP = Collections.unmodifiableMap(intToEnumMap);
    DISPLAY_NAME_TO_ENUM_MAP = Collections.unmodifiableMap(displayNameToEnumMap);
  }

  VlanState(int intValue, String displayName) {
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
   * Returns null for any code without a constant, which here means anything outside 1 to 4.
   */
  public static VlanState getEnumFromInt(int intValue) {
    return INT_TO_ENUM_MAP.get(intValue);
  }

  public static VlanState getEnumFromDisplayName(String displayName) {
    return DISPLAY_NAME_TO_ENUM_MAP.get(displayName);
  }
}
