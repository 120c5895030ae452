/*
 * Maps the integer codes 1 to 3 to IS-IS level usage labels, with code 3 standing for Level 1 & 2.
 */
package com.melritix.lanet.commons.remote.dto.routing;

public enum ISISNeighborTypeUsage {

  LEVEL1(1, "Level 1"),
  LEVEL2(2, "Level 2"),
  LEVEL1_2(3, "Level 1 & 2");

  private final int value;
  private final String state;

  private ISISNeighborTypeUsage(final int value, final String state) {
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
   * This enum has no Unknown member, so code 4 throws IllegalArgumentException with the message
   * "Argument must be one of {1 2 3 }".
   */
  public static ISISNeighborTypeUsage getEnumForValue(final int value) {
    for (final ISISNeighborTypeUsage state : values()) {
      if (state.getValue() == value) {
        return state;
      }
    }
    final StringBuilder s = new StringBuilder(256);
    s.append("Argument must be one of {");
    for (final ISISNeighborTypeUsage state : values()) {
      s.append(state.getValue() + " ");
    }
    s.append("}");
    throw new IllegalArgumentException(s.toString());
  }

}
