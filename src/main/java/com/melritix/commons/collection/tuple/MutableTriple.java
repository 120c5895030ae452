package com.melritix.commons.collection.tuple;

import java.util.Objects;

import net.jcip.annotations.NotThreadSafe;

/**
 * Mutable three-element tuple; any element may be null. Equality follows {@link Triple}: it matches
 * any triple with equal elements. The hash changes with the setters, so do not mutate an instance
 * while it is a hash key or set member.
 */
@NotThreadSafe
public final class MutableTriple<T, U, V> implements Triple<T, U, V> {

  private T first;
  private U second;
  private V third;

  public static <T, U, V> MutableTriple<T, U, V> makeTriple(final T first, final U second, final V third) {
    return new MutableTriple<>(first, second, third);
  }

  public MutableTriple(final T first, final U second, final V third) {
    this.first = first;
    this.second = second;
    this.third = third;
  }

  @Override
  public T getFirst() {
    return this.first;
  }

  @Override
  public U getSecond() {
    return this.second;
  }

  @Override
  public V getThird() {
    return this.third;
  }

  public void setFirst(final T first) {
    this.first = first;
  }

  public void setSecond(final U second) {
    this.second = second;
  }

  public void setThird(final V third) {
    this.third = third;
  }

  @Override
  public String toString() {
    return "MutableTriple[first=" + this.first + ",second=" + this.second + ",third=" + this.third + "]";
  }

  @Override
  public int hashCode() {
    // Same hash as ImmutableTriple, so equal triples of either kind hash alike.
    return Objects.hash(this.first, this.second, this.third);
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Triple)) {
      return false;
    }
    final Triple<?, ?, ?> t = (Triple<?, ?, ?>) o;
    return Objects.equals(this.first, t.getFirst()) && Objects.equals(this.second, t.getSecond())
        && Objects.equals(this.third, t.getThird());
  }
}
