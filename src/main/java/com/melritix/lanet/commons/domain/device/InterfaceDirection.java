/*
 * Defines the two traffic directions of an interface, each with a display label and a numeric id.
 * Three lookups map an id, a constant name or a label back to a constant.
 */
package com.melritix.lanet.commons.domain.device;

import com.melritix.commons.util.Labeled;

import java.io.Serializable;

public enum InterfaceDirection implements Labeled, Serializable {

  INPUT("Input", 0),
  OUTPUT("Output", 1);

  private final String displayName;
  private int uniqueId;

  InterfaceDirection(String displayName, int uniqueId) {
    this.displayName = displayName;
    this.uniqueId = uniqueId;
  }

  @Override
  public String getDisplayName() {
    return displayName;
  }

  public int getUniqueId() {
    return uniqueId;
  }

  /**
   * Returns null for any id other than 0 or 1 instead of throwing, unlike the two name lookups
   * below.
   */
  public static InterfaceDirection getEnumFromId(int uniqueId) {
    for (InterfaceDirection type : values()) {
      if (type.getUniqueId() == uniqueId) {
        return type;
      }
    }

    return null;
  }

  /**
   * Matching ignores case, so "input" gives INPUT. A null or unknown name matches nothing and
   * throws IllegalArgumentException.
   */
  public static InterfaceDirection getEnumForName(String s) {
    for (InterfaceDirection type : values()) {
      if (type.name().equalsIgnoreCase(s)) {
        return type;
      }
    }

    throw new IllegalArgumentException("No InterfaceDirection with name: " + s);
  }

  public static InterfaceDirection getEnumForDisplayName(String displayName) {
    for (InterfaceDirection type : values()) {
      if (type.getDisplayName().equalsIgnoreCase(displayName)) {
        return type;
      }
    }

    throw new IllegalArgumentException("No InterfaceDirection with display name: " + displayName);
  }
}
