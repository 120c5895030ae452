/*
 * Wraps one value, possibly null, in a final field. Equality and hash code follow that value, and
 * equals matches any Singleton implementation that holds an equal element.
 */
package com.melritix.commons.collection.tuple;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class ImmutableSingleton<T> implements Singleton<T>, Serializable {
  private final T element;

  public static <T> ImmutableSingleton<T> makeSingleton(T element) {
    return new ImmutableSingleton<>(element);
  }

  public ImmutableSingleton(T element) {
    this.element = element;
  }

  @Override
  public T get() {
    return this.element;
  }

  @Override
  public String toString() {
    return "ImmutableSingleton[element=" + this.element + "]";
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

  @Override
  public int hashCode() {
    return Objects.hashCode(this.element);
  }

  /**
   * Nulls sort first: null against null gives 0, and null against non-null gives -1. Two non-null
   * elements are ordered by the element's own compareTo when it is Comparable; otherwise they
   * compare as 0, so two distinct plain Objects rank as equal.
   */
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
