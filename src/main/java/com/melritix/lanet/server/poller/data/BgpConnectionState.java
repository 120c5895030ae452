/*
 * Maps BGP peer connection states to and from the integer codes 1 to 6, using a lookup map built
 * once when the enum loads.
 */
package com.melritix.lanet.server.poller.data;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum BgpConnectionState {
  IDLE(1),
  CONNECT(2),
  ACTIVE(3),
  OPEN_SENT(4),
  OPEN_CONFIRM(5),
  ESTABLISHED(6);

  private final int numericRepresentation;
  private static final Map<Integer, BgpConnectionState> numericStateToEnumMap;

  static {
    Map<Integer, BgpConnectionState> stateToEnumMap = new HashMap<>();
    for (BgpConnectionState state : BgpConnectionState.values()) {
      stateToEnumMap.put(state.numericRepresentation, state);
    }
    // Made unmodifiable so the shared static lookup cannot change after class loading.
    numericStateToEnumMap = Collections.unmodifiableMap(stateToEnumMap);
  }

  BgpConnectionState(int numericRepresentation) {
    this.numericRepresentation = numericRepresentation;
  }

  /**
   * Codes with no constant, such as 0 or 7, throw IllegalArgumentException instead of returning
   * null, so callers never get a null state.
   */
  public static BgpConnectionState getEnumForNumericState(int stateInt) {
    BgpConnectionState state = numericStateToEnumMap.get(stateInt);
    if (state == null) {
      throw new IllegalArgumentException("Invalid value for state. Should be between 1-6 inclusive");
    }
    return state;
  }

  public int getNumericRepresentation() {
    return numericRepresentation;
  }
}
