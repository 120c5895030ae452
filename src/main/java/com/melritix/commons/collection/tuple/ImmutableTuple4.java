/*
 * Holds four values of independent types in final fields. Each set method returns a new tuple with
 * one position replaced. Each map method applies a function to one position and returns a tuple
 * whose type parameter at that position may change. equals matches any Tuple4 implementation
 * element by element with Objects.equals, and hashCode is Objects.hash over the four elements in
 * order, computed on each call.
 */
package com.melritix.commons.collection.tuple;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.Objects;
import java.util.function.Function;

import net.jcip.annotations.Immutable;

@Immutable
public final class ImmutableTuple4<T, U, V, W> implements Tuple4<T, U, V, W>, Serializable {
  private final T first;
  private final U second;
  private final V third;
  private final W fourth;

  public ImmutableTuple4(T first, U second, V third, W fourth) {
    this.first = first;
    this.second = second;
    this.third = third;
    this.fourth = fourth;
  }

  public T getFirst() {
    return this.first;
  }

  public U getSecond() {
    return this.second;
  }

  public V getThird() {
    return this.third;
  }

  public W getFourth() {
    return this.fourth;
  }

  public ImmutableTuple4<T, U, V, W> setFirst(T first) {
    return new ImmutableTuple4(first, this.second, this.third, this.fourth);
  }

  public ImmutableTuple4<T, U, V, W> setSecond(U second) {
    return new ImmutableTuple4(this.first, second, this.third, this.fourth);
  }

  public ImmutableTuple4<T, U, V, W> setThird(V third) {
    return new ImmutableTuple4(this.first, this.second, third, this.fourth);
  }

  public ImmutableTuple4<T, U, V, W> setFourth(W fourth) {
    return new ImmutableTuple4(this.first, this.second, this.third, fourth);
  }

  /**
   * The function goes through ValidationUtils.checkNull before it is applied, and only the first
   * element is transformed. For example, mapping (2, b, c, d) with x -> x * 10 gives (20, b, c,
   * d).
   */
  public <X> ImmutableTuple4<X, U, V, W> mapFirst(Function<T, X> function) {
    ValidationUtils.checkNull(function);
    return new ImmutableTuple4(function.apply(this.first), this.second, this.third, this.fourth);
  }

  public <X> ImmutableTuple4<T, X, V, W> mapSecond(Function<U, X> function) {
    ValidationUtils.checkNull(function);
    return new ImmutableTuple4(this.first, function.apply(this.second), this.third, this.fourth);
  }

  public <X> ImmutableTuple4<T, U, X, W> mapThird(Function<V, X> function) {
    ValidationUtils.checkNull(function);
    return new ImmutableTuple4(this.first, this.second, function.apply(this.third), this.fourth);
  }

  public <X> ImmutableTuple4<T, U, V, X> mapFourth(Function<W, X> function) {
    ValidationUtils.checkNull(function);
    return new ImmutableTuple4(this.first, this.second, this.third, function.apply(this.fourth));
  }

  public String toString() {
    return "ImmutableTuple4[first=" + this.first + ",second=" + this.second + ",third=" + this.third + ",fourth=" + this.fourth + "]";
  }

  /**
   * Position matters: swapping two unequal elements generally changes the hash, because
   * Objects.hash weights each position by a different power of 31.
   */
  public int hashCode() {
    return Objects.hash(new Object[]{this.first, this.second, this.third, this.fourth});
  }

  /**
   * A null argument fails the instanceof test and yields false.
   */
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    } else if (!(o instanceof Tuple4)) {
      return false;
    } else {
      Tuple4<?, ?, ?, ?> t = (Tuple4) o;
      return Objects.equals(this.first, t.getFirst()) && Objects.equals(this.second, t.getSecond()) && Objects.equals(this.third, t.getThird()) && Objects.equals(this.fourth, t.getFourth());
    }
  }
}
