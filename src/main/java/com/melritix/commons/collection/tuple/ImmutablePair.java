/*
 * Holds two values of independent types in final fields and never changes them. The set and map
 * methods return a new pair built through the constructor or makePair, and the receiver stays as
 * it was. equals and hashCode compare the two elements with Objects.equals and Objects.hash, and
 * equals accepts any Pair implementation, not only this class.
 */
package com.melritix.commons.collection.tuple;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.Objects;
import java.util.function.Function;

import net.jcip.annotations.Immutable;

@Immutable
public final class ImmutablePair<T, U> implements Pair<T, U>, Serializable {

  private final T first;
  private final U second;

  public static <T, U> ImmutablePair<T, U> makePair(final T first, final U second) {
    return new ImmutablePair<>(first, second);
  }

  public ImmutablePair(final T first, final U second) {
    this.first = first;
    this.second = second;
  }

  @Override
  public T getFirst() {
    return this.first;
  }

  @Override
  public U getSecond() {
    return this.second;
  }

  public ImmutablePair<T, U> setFirst(final T first) {
    return new ImmutablePair<>(first, this.second);
  }

  public ImmutablePair<T, U> setSecond(final U second) {
    return new ImmutablePair<>(this.first, second);
  }

  /**
   * The function is first passed to ValidationUtils.checkNull and then applied to the first
   * element only, while the second is carried over. The result type may differ: mapping ("7", x)
   * with Integer::parseInt gives (7, x).
   */
  public <V> ImmutablePair<V, U> mapFirst(final Function<T, V> function) {
    ValidationUtils.checkNull(function);
    return ImmutablePair.makePair(function.apply(this.first), this.second);
  }

  public <V> ImmutablePair<T, V> mapSecond(final Function<U, V> function) {
    ValidationUtils.checkNull(function);
    return ImmutablePair.makePair(this.first, function.apply(this.second));
  }

  /**
   * Each call returns a new function object that reads getFirst from its argument, for passing to
   * APIs such as stream map.
   */
  public static <T> Function<ImmutablePair<T, ?>, T> getFirstFunc() {
    return new Function<ImmutablePair<T, ?>, T>() {

      @Override
      public T apply(final ImmutablePair<T, ?> pair) {
        return pair.getFirst();
      }
    };
  }

  public static <U> Function<ImmutablePair<?, U>, U> getSecondFunc() {
    return new Function<ImmutablePair<?, U>, U>() {

      @Override
      public U apply(final ImmutablePair<?, U> pair) {
        return pair.getSecond();
      }
    };
  }

  @Override
  public String toString() {
    return "ImmutablePair[first=" + this.first + ",second=" + this.second + "]";
  }

  @Override
  public int hashCode() {
    return Objects.hash(this.first, this.second);
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Pair)) {
      return false;
    }
    @SuppressWarnings("unchecked")
    final Pair<Object, Object> p = (Pair<Object, Object>) o;
    return Objects.equals(this.first, p.getFirst()) && Objects.equals(this.second, p.getSecond());
  }
}
