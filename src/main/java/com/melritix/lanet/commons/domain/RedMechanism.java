package com.melritix.lanet.commons.domain;

/**
 * Lists five mechanisms, each with a camel-case label, and looks a constant up either by its name
 * or by its label.
 */
public enum RedMechanism {
  PRECEDENCE("precedence"),
  DSCP("dscp"),
  DISCARD_CLASS("discardClass"),
  L2_COS("l2Cos"),
  ATM_CLP("atmClp");

  private String displayName;

  RedMechanism(String displayName) {
    this.displayName = displayName;
  }

  public String getDisplayName() {
    return displayName;
  }

  /**
   * Matches name(), for example "L2_COS"; the label "l2Cos" would throw here.
   */
  public static RedMechanism getEnumForName(String name) {
    for (RedMechanism type : RedMechanism.values()) {
      if(type.name().equals(name)) {
        return type;
      }
    }
    throw new IllegalArgumentException("No RedMechanism with name: " + name);
  }

  /**
   * Matches the camel-case label, so "discardClass" returns DISCARD_CLASS; null or any other text
   * throws IllegalArgumentException.
   */
  public static RedMechanism getEnumForDispalyName(String displayName) {
    for (RedMechanism type : RedMechanism.values()) {
      if(type.getDisplayName().equals(displayName)) {
        return type;
      }
    }
    throw new IllegalArgumentException("No RedMechanism with name: " + displayName);
  }

}
