/*
 * Maps the integer codes 1 and 2 to the two EIGRP neighbor states. It also maps them back, and
 * toString returns the display label rather than the constant name.
 */
package com.melritix.lanet.commons.remote.dto.routing;

public enum EIGRPNeighborState {

  DOWN(1, "Down"),
  UP(2, "Up");

  private final int value;
  private final String state;

  private EIGRPNeighborState(final int value, final String state) {
    this.value = value;
    this.state = state;
  }

  public int getValue() {
    return value;
  }

  @Override
  public String toString() {
    return state;
  }

  /**
   * Scans values() in order. An unknown code such as 5 throws IllegalArgumentException with the
   * message "Argument must be one of {1 2 }".
   */
  public static EIGRPNeighborState getEnumForValue(final int value) {
    for (final EIGRPNeighborState state : values()) {
      if (state.getValue() == value) {
        return state;
      }
    }
    final StringBuilder s = new StringBuilder(256);
    s.append("Argument must be one of {");
    for (final EIGRPNeighborState state : values()) {
      s.append(state.getValue() + " ");
    }
    s.append("}");
    throw new IllegalArgumentException(s.toString());
  }

}
