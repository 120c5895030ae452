/*
 * Contract for a one-element holder that is ordered against other singletons of the same type.
 */
package com.melritix.commons.collection.tuple;

public interface Singleton<T> extends Comparable<Singleton<T>> {
  T get();

  boolean equals(Object o);

  int hashCode();
}
