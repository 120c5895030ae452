package com.melritix.lanet.commons.domain.device.layer2.model;

import com.melritix.commons.util.Labeled;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Enumeration about VLAN trunk ports dynamic status. The value 'trunking' (trunk port) means that the port is operating in a mode that
 * is compatible with the Inter Switch Link encapsulation protocol. The value 'notTrunking' means it is not.
 */
public enum VlanTrunkPortDynamicStatus implements Labeled, Serializable {

  /**
   * Only codes 1 and 2 resolve through getEnumFromInt. Any other code returns null.
   */
  TRUNKING(1, "trunking"),
  NOT_TRUNKING(2, "notTrunking");

  private static final Map<Integer, VlanTrunkPortDynamicStatus> INT_TO_ENUM_MAP;
  private static final Map<String, VlanTrunkPortDynamicStatus> DISPLAY_NAME_TO_ENUM_MAP;

  private final int intValue;
  private final String displayName;

  //Create precalculated lookup tables to retrieve the enums by int or display name.
  static {
    Map<Integer, VlanTrunkPortDynamicStatus> intToEnumMap = new HashMap<>();
    Map<String, VlanTrunkPortDynamicStatus> displayNameToEnumMap = new HashMap<>();

    // Each constant is stored under its code and its display name. A duplicate would overwrite the
    // earlier entry without error.
    for (VlanTrunkPortDynamicStatus vlanTrunkPortDynamicStatus : values()) {
      final int vlanTrunkPortDynamicStatusInt = vlanTrunkPortDynamicStatus.getIntValue();
      intToEnumMap.put(vlanTrunkPortDynamicStatusInt, vlanTrunkPortDynamicStatus);

      final String displayName = vlanTrunkPortDynamicStatus.getDisplayName();
      displayNameToEnumMap.put(displayName, vlanTrunkPortDynamicStatus);
    }

    INT_TO_ENUM_MAP = Collections.unmodifiableMap(intToEnumMap);
    DISPLAY_NAME_TO_ENUM_MAP = Collections.unmodifiableMap(displayNameToEnumMap);
  }

  VlanTrunkPortDynamicStatus(int intValue, String displayName) {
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

  public static VlanTrunkPortDynamicStatus getEnumFromInt(int intValue) {
    return INT_TO_ENUM_MAP.get(intValue);
  }

  /**
   * Expects the display name, such as "notTrunking", not the constant name NOT_TRUNKING. Unknown
   * names and null return null.
   */
  public static VlanTrunkPortDynamicStatus getEnumFromDisplayName(String displayName) {
    return DISPLAY_NAME_TO_ENUM_MAP.get(displayName);
  }
}
