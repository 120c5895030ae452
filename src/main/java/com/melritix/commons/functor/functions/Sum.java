package com.melritix.commons.functor.functions;

import com.melritix.commons.math.GenericMath;

import java.util.function.BiFunction;

/**
 * Adds with the GenericMath picked once, at construction, for the given number class. A null value
 * is ignored, so a running sum that starts as null takes the first element; two nulls give null.
 */
public final class Sum<A extends Number> implements BiFunction<A, A, A> {

  private final GenericMath<A> math;

  public Sum(final Class<A> clazz) {
    if (clazz == null) {
      throw new IllegalArgumentException("clazz is null");
    }
    this.math = GenericMath.getMath(clazz);
  }

  @Override
  public A apply(final A left, final A right) {
    if (left == null) {
      return right;
    }
    if (right == null) {
      return left;
    }
    return math.add(left, right);
  }

}
