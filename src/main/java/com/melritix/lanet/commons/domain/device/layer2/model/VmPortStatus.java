/*
 * Maps the port status codes 1 to 3 and their display names to INACTIVE, ACTIVE and SHUTDOWN, with
 * static lookups in both directions built once when the class loads.
 */
package com.melritix.lanet.commons.domain.device.layer2.model;

import com.melritix.commons.util.Labeled;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum VmPortStatus implements Labeled, Serializable {

  /**
   * Port not forwarding frames.
   */
  INACTIVE(1, "inactive"),

  /**
   * Port forwarding frames.
   */
  ACTIVE(2, "active"),

  /**
   * Port has been shutdown by administrator.
   */
  SHUTDOWN(3, "shutdown");

  /**
   * One map is keyed by int code and one by display name; both are read-only once the static block
   * ends.
   */
  private static final Map<Integer, VmPortStatus> INT_TO_ENUM_MAP;
  private static final Map<String, VmPortStatus> DISPLAY_NAME_TO_ENUM_MAP;

  private final int intValue;
  private final String displayName;

  //Create precalculated lookup tables to retrieve the enums by int or display name.
  static {
    Map<Integer, VmPortStatus> intToEnumMap = new HashMap<>();
    Map<String, VmPortStatus> displayNameToEnumMap = new HashMap<>();

    // Each constant goes into both maps, so with three constants each map ends up with three
    // entries.
    for (VmPortStatus vmPortStatus : values()) {
      final int vmPortStatusInt = vmPortStatus.getIntValue();
      intToEnumMap.put(vmPortStatusInt, vmPortStatus);

      final String displayName = vmPortStatus.getDisplayName();
      displayNameToEnumMap.put(displayName, vmPortStatus);
    }

    INT_TO_ENUM_MAP = Collections.unmodifiableMap(intToEnumMap);
    DISPLAY_NAME_TO_ENUM_MAP = Collections.unmodifiableMap(displayNameToEnumMap);
  }

  VmPortStatus(int intValue, String displayName) {
    this.intValue = intValue;
    this.displayName = displayName;
  }

  /**
   * The code the constant was declared with, for example 3 for SHUTDOWN; getEnumFromInt reverses
   * it.
   */
  public int getIntValue() {
    return this.intValue;
  }

  @Override
  public String getDisplayName() {
    return this.displayName;
  }

  /**
   * Unknown codes such as 0 or 4 give null rather than an exception, so callers must check the
   * result; 2 gives ACTIVE.
   */
  public static VmPortStatus getEnumFromInt(int intValue) {
    return INT_TO_ENUM_MAP.get(intValue);
  }

  /**
   * The string must match exactly: "shutdown" gives SHUTDOWN, while "SHUTDOWN" gives null.
   */
  public static VmPortStatus getEnumFromDisplayName(String displayName) {
    return DISPLAY_NAME_TO_ENUM_MAP.get(displayName);
  }
}
