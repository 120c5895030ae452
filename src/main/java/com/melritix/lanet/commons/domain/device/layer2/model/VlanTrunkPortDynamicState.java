package com.melritix.lanet.commons.domain.device.layer2.model;

import com.melritix.commons.util.Labeled;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Enumeration about the dynamic administrative states of VLAN trunk ports.
 */
public enum VlanTrunkPortDynamicState implements Labeled, Serializable {

  /**
   * Administratively on, and actively trying to convert the port into a trunk port.
   */
  ON(1, "on"),
  /**
   * Port is not trunk, and actively trying to convert the port into a non-trunk port.
   */
  OFF(2, "off"),
  /**
   * Administratively desirable, and actively trying to convert the port into a trunk port.
   */
  DESIRABLE(3, "desirable"),
  /**
   * Port is willing to convert into a trunk port, hence the ``auto state'', but is not actively trying to convert the port to a trunk port.
   */
  AUTO(4, "auto"),
  /**
   * Port will become a trunk port in the absence of a bridge speaking the DTP. This state will not become active when adjacent bridge maintains a trunking state.
   */
  ON_NO_NEGOTIATE(5, "onNoNegotiate");

  private static final Map<Integer, VlanTrunkPortDynamicState> INT_TO_ENUM_MAP;
  private static final Map<String, VlanTrunkPortDynamicState> DISPLAY_NAME_TO_ENUM_MAP;

  private final int intValue;
  private final String displayName;

  //Create precalculated lookup tables to retrieve the enums by int or display name.
  static {
    Map<Integer, VlanTrunkPortDynamicState> intToEnumMap = new HashMap<>();
    Map<String, VlanTrunkPortDynamicState> displayNameToEnumMap = new HashMap<>();

    // Each constant is registered under its code and under its display name. A repeated code or
    // name would replace the earlier constant without error.
    for (VlanTrunkPortDynamicState vlanTrunkPortDynamicState : values()) {
      final int vlanTrunkPortDynamicStateInt = vlanTrunkPortDynamicState.getIntValue();
      intToEnumMap.put(vlanTrunkPortDynamicStateInt, vlanTrunkPortDynamicState);

      final String displayName = vlanTrunkPortDynamicState.getDisplayName();
      displayNameToEnumMap.put(displayName, vlanTrunkPortDynamicState);
    }

    INT_TO_ENUM_MAP = Collections.unmodifiableMap(intToEnumMap);
    DISPLAY_NAME_TO_ENUM_MAP = Collections.unmodifiableMap(displayNameToEnumMap);
  }

  VlanTrunkPortDynamicState(int intValue, String displayName) {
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
   * Returns null for unknown codes, so callers must handle values outside 1 to 5.
   */
  public static VlanTrunkPortDynamicState getEnumFromInt(int intValue) {
    return INT_TO_ENUM_MAP.get(intValue);
  }

  /**
   * Matching is exact and case-sensitive. "onNoNegotiate" resolves, while "ON_NO_NEGOTIATE" and
   * "onnonegotiate" return null.
   */
  public static VlanTrunkPortDynamicState getEnumFromDisplayName(String displayName) {
    return DISPLAY_NAME_TO_ENUM_MAP.get(displayName);
  }
}
