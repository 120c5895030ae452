/*
 * Maps the integer codes 1 to 4 to IS-IS neighbor states. toString returns the label, such as
 * "Init", and getEnumForValue performs the reverse lookup.
 */
package com.melritix.lanet.commons.remote.dto.routing;

public enum ISISNeighborState {

  DOWN(1, "Down"),
  INIT(2, "Init"),
  UP(3, "Up"),
  FAILED(4, "Failed");

  private final int value;
  private final String state;

  private ISISNeighborState(final int value, final String state) {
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
   * Any code outside 1 to 4 throws IllegalArgumentException. For code 0 the message is "Argument
   * must be one of {1 2 3 4 }".
   */
  public static ISISNeighborState getEnumForValue(final int value) {
    for (final ISISNeighborState state : values()) {
      if (state.getValue() == value) {
        return state;
      }
    }
    final StringBuilder s = new StringBuilder(256);
    s.append("Argument must be one of {");
    for (final ISISNeighborState state : values()) {
      s.append(state.getValue() + " ");
    }
    s.append("}");
    throw new IllegalArgumentException(s.toString());
  }

}
