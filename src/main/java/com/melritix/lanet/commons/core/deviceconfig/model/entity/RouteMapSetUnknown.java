/*
 * Route map set clause that keeps an arbitrary set string under UNKNOWN_SET_TYPE. The string is
 * required, and equality and hashing use it directly.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import java.util.Objects;

public final class RouteMapSetUnknown extends RouteMapSet {
    private final String unknownSet;

    /**
     * A null string raises IllegalArgumentException; an empty string is allowed.
     */
    public RouteMapSetUnknown(String unknownSet) {
      super(RouteMapSet.Type.UNKNOWN_SET_TYPE);

      if (unknownSet == null) {
        throw new IllegalArgumentException("unknownSet is null");
      }

      this.unknownSet = unknownSet;
    }

    public String getUnknownString() {
      return unknownSet;
    }

    /**
     * Objects.equals accepts a null argument, but null then reaches the constructor and throws.
     */
    public RouteMapSetUnknown setUnknownString(String unknownSet) {
        if (Objects.equals(this.unknownSet, unknownSet)) {
            return this;
        } else {
            return new RouteMapSetUnknown(unknownSet);
        }
    }

    @Override
    public String toString() {
        return "RouteMapSetUnknown[Type=" + getType() + ",unknownMatch=" + unknownSet + "]";
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (!(o instanceof RouteMapSetUnknown)) {
        return false;
      }
      RouteMapSetUnknown i = (RouteMapSetUnknown) o;
      return unknownSet.equals(i.unknownSet);
    }

    @Override
    public int hashCode() {
      // The hash is UNKNOWN_SET_TYPE's hash XORed with the string's hash.
      return Objects.hashCode(getType()) ^ Objects.hashCode(unknownSet);
    }
}
