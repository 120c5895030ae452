/*
 * Maps the integer codes 1 to 4 to IS-IS neighbor system types. Code 3 stands for both levels, and
 * code 4 is an explicit Unknown member.
 */
package com.melritix.lanet.commons.remote.dto.routing;

public enum ISISNeighborSystemType {

  LEVEL1(1, "Level 1 Intermediate System"),
  LEVEL2(2, "Level 2 Intermediate System"),
  LEVEL1_2(3, "Level 1 & 2 Intermediate System"),
  UNKNOWN(4, "Unknown");

  private final int value;
  private final String state;

  private ISISNeighborSystemType(final int value, final String state) {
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
   * Because UNKNOWN is an ordinary member, code 4 resolves to it instead of failing. Only codes
   * outside 1 to 4 throw IllegalArgumentException with the list of valid codes.
   */
  public static ISISNeighborSystemType getEnumForValue(final int value) {
    for (final ISISNeighborSystemType state : values()) {
      if (state.getValue() == value) {
        return state;
      }
    }
    final StringBuilder s = new StringBuilder(256);
    s.append("Argument must be one of {");
    for (final ISISNeighborSystemType state : values()) {
      s.append(state.getValue() + " ");
    }
    s.append("}");
    throw new IllegalArgumentException(s.toString());
  }

}
