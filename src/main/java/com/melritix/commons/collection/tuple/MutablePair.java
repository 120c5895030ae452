package com.melritix.commons.collection.tuple;

import java.util.Objects;

import net.jcip.annotations.NotThreadSafe;

/**
 * Mutable two-element pair; either element may be null. Equality follows {@link Pair}: it matches
 * any pair with equal elements. The hash changes with the setters, so do not mutate an instance
 * while it is a hash key or set member.
 */
@NotThreadSafe
public final class MutablePair<T, U> implements Pair<T, U> {

  private static final long serialVersionUID = 1L;

  private T first;
  private U second;

  public static <T, U> MutablePair<T, U> makePair(final T first, final U second) {
    return new MutablePair<>(first, second);
  }

  /**
   * Both elements start as null.
   */
  public MutablePair() {
  }

  public MutablePair(final T first, final U second) {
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

  public void setFirst(final T first) {
    this.first = first;
  }

  public void setSecond(final U second) {
    this.second = second;
  }

  @Override
  public String toString() {
    return "MutablePair[first=" + this.first + ",second=" + this.second + "]";
  }

  @Override
  public int hashCode() {
    // Same hash as ImmutablePair, so equal pairs of either kind hash alike.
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
    final Pair<?, ?> p = (Pair<?, ?>) o;
    return Objects.equals(this.first, p.getFirst()) && Objects.equals(this.second, p.getSecond());
  }
}
