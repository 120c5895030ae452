/*
 * Contract for a four-element tuple read through its four getters in order.
 */
package com.melritix.commons.collection.tuple;

public interface Tuple4<T, U, V, W> {
  T getFirst();

  U getSecond();

  V getThird();

  W getFourth();

  boolean equals(Object o);

  int hashCode();
}
