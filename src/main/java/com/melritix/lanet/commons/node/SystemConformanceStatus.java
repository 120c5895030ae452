/*
 * Maps three conformance outcomes to and from their display strings. At class load, a static block
 * indexes every constant by its display name in a frozen map. getEnumForName looks names up in
 * that map, and unknownIfNull turns a missing status into UNKNOWN.
 */
package com.melritix.lanet.commons.node;

import com.melritix.commons.collection.ImmutableMapBuilder;

import java.io.Serializable;
import java.util.Map;

/**
 * This is just a listing indicating NoC Server's conformance of a system.
 */
public enum SystemConformanceStatus implements Serializable {
  PASS("Pass"),
  FAIL("Fail"),
  UNKNOWN("Unknown");

  private final String displayName;

  SystemConformanceStatus(String displayName) {
    this.displayName = displayName;
  }

  private static final Map<String, SystemConformanceStatus> STATUS_NAME_TO_ENUM_MAP;

  static {
    ImmutableMapBuilder<String, SystemConformanceStatus> statusNameToEnumMap =
        new ImmutableMapBuilder<>();
    for (SystemConformanceStatus status : SystemConformanceStatus.values()) {
      statusNameToEnumMap.put(status.displayName, status);
    }
    STATUS_NAME_TO_ENUM_MAP = statusNameToEnumMap.freeze();
  }

  /**
   * A null name returns null without touching the map. Other names must match the display string
   * exactly, so "Pass" finds PASS but "pass" does not.
   */
  public static SystemConformanceStatus getEnumForName(String displayName) {
    if (displayName == null) {
      return null;
    } else {
      return STATUS_NAME_TO_ENUM_MAP.get(displayName);
    }
  }

  public static SystemConformanceStatus unknownIfNull(SystemConformanceStatus status) {
    if (status == null) {
      return UNKNOWN;
    } else {
      return status;
    }
  }
}
