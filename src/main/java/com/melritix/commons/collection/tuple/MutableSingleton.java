/*
 * Holds one replaceable value, which is null until set when built with the no-argument
 * constructor. It compares, hashes and orders by whatever value it holds at the time of the call.
 * Marked not thread-safe: set and get use no synchronization.
 */
package com.melritix.commons.collection.tuple;

import java.util.Objects;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
public final class MutableSingleton<T> implements Singleton<T> {
  private T element;

  public MutableSingleton() {
  }

  public MutableSingleton(T element) {
    this.element = element;
  }

  @Override
  public T get() {
    return this.element;
  }

  public void set(T element) {
    this.element = element;
  }

  @Override
  public String toString() {
    return "MutableSingleton[element=" + this.element + "]";
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    } else if (!(o instanceof Singleton)) {
      return false;
    } else {
      Singleton<?> s = (Singleton) o;
      return Objects.equals(this.element, s.get());
    }
  }

  /**
   * Follows the current element, so a call to set can change the hash code. equals likewise
   * matches any Singleton with an equal element.
   */
  @Override
  public int hashCode() {
    return Objects.hashCode(this.element);
  }

  public int compareTo(Singleton<T> other) {
    T otherElement = other.get();
    if (this.element == null) {
      return otherElement == null ? 0 : -1;
    } else if (otherElement == null) {
      return 1;
    } else {
      if (this.element instanceof Comparable) {
        Comparable<T> comparable = (Comparable) this.element;
        return comparable.compareTo(otherElement);
      } else {
        return 0;
      }
    }
  }
}
