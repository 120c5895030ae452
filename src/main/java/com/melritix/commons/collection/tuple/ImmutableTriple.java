/*
 * Holds three values of independent types in final fields, and its setters and map methods build a
 * new triple, leaving this one unchanged. The hash code is computed once in the constructor and
 * returned by hashCode. equals compares the three elements with Objects.equals against any Triple
 * implementation.
 */
package com.melritix.commons.collection.tuple;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.Objects;
import java.util.function.Function;

import net.jcip.annotations.Immutable;

@Immutable
public final class ImmutableTriple<T, U, V> implements Triple<T, U, V>, Serializable {

  private final T first;
  private final U second;
  private final V third;
  /**
   * Cached hash code, fixed at construction, so it reflects the elements' hash codes at that
   * moment.
   */
  private final int hashCode;

  public static <T, U, V> ImmutableTriple<T, U, V> makeTriple(final T first, final U second, final V third) {
    return new ImmutableTriple<>(first, second, third);
  }

  public ImmutableTriple(final T first, final U second, final V third) {
    this.first = first;
    this.second = second;
    this.third = third;
    // Same formula as Objects.hash(first, second, third): start at 1 and fold in each element as
    // result*31+hash. With all three elements null this yields 31*31*31 = 29791.
    this.hashCode = ((31 + Objects.hashCode(this.first)) * 31 + Objects.hashCode(this.second)) * 31 + Objects.hashCode(this.third);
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

  public ImmutableTriple<T, U, V> setFirst(final T first) {
    return makeTriple(first, this.second, this.third);
  }

  public ImmutableTriple<T, U, V> setSecond(final U second) {
    return makeTriple(this.first, second, this.third);
  }

  public ImmutableTriple<T, U, V> setThird(final V third) {
    return makeTriple(this.first, this.second, third);
  }

  /**
   * The function is checked with ValidationUtils.checkNull and applied to the first element alone.
   * The other two are copied by reference into the new triple, which recomputes its own hash code.
   */
  public <W> ImmutableTriple<W, U, V> mapFirst(final Function<T, W> function) {
    ValidationUtils.checkNull(function);
    return new ImmutableTriple<>(function.apply(this.first), this.second, this.third);
  }

  public <W> ImmutableTriple<T, W, V> mapSecond(final Function<U, W> function) {
    ValidationUtils.checkNull(function);
    return new ImmutableTriple<>(this.first, function.apply(this.second), this.third);
  }

  public <W> ImmutableTriple<T, U, W> mapThird(final Function<V, W> function) {
    ValidationUtils.checkNull(function);
    return new ImmutableTriple<>(this.first, this.second, function.apply(this.third));
  }

  @Override
  public String toString() {
    return "ImmutableTriple[first=" + this.first + ",second=" + this.second + ",third=" + this.third + "]";
  }

  @Override
  public int hashCode() {
    return this.hashCode;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Triple)) {
      return false;
    }
    @SuppressWarnings("unchecked")
    final Triple<Object, Object, Object> t = (Triple<Object, Object, Object>) o;
    return Objects.equals(this.first, t.getFirst()) && Objects.equals(this.second, t.getSecond()) && Objects.equals(this.third, t.getThird());
  }
}
