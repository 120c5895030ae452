/*
 * Maps the integer codes 1 to 8 to OSPF neighbor states in ascending order from Down to Full.
 * toString returns short labels such as "2-Way" and "Exstart" instead of the constant names.
 */
package com.melritix.lanet.commons.remote.dto.routing;

public enum OSPFNeighborState {

  DOWN(1, "Down"),
  ATTEMPT(2, "Attempt"),
  INIT(3, "Init"),
  TWO_WAY(4, "2-Way"),
  EXCHANGE_START(5, "Exstart"),
  EXCHANGE(6, "Exchange"),
  LOADING(7, "Loading"),
  FULL(8, "Full");

  private final int value;
  private final String state;

  private OSPFNeighborState(final int value, final String state) {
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
   * Scans all eight members. A code such as 0 or 9 throws IllegalArgumentException whose message
   * lists 1 through 8.
   */
  public static OSPFNeighborState getEnumForValue(final int value) {
    for (final OSPFNeighborState state : values()) {
      if (state.getValue() == value) {
        return state;
      }
    }
    final StringBuilder s = new StringBuilder(256);
    s.append("Argument must be one of {");
    for (final OSPFNeighborState state : values()) {
      s.append(state.getValue() + " ");
    }
    s.append("}");
    throw new IllegalArgumentException(s.toString());
  }

}
