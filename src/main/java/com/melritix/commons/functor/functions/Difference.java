/*
 * Adapts generic subtraction to a BiFunction: the constructor rejects a null class and looks up
 * its GenericMath once, and apply passes left minus right to it.
 */
package com.melritix.commons.functor.functions;

import com.melritix.commons.math.GenericMath;

import java.util.function.BiFunction;

public final class Difference<A extends Number> implements BiFunction<A, A, A> {

  private final GenericMath<A> math;

  public Difference(final Class<A> clazz) {
    if (clazz == null) {
      throw new IllegalArgumentException("clazz is null");
    }
    this.math = GenericMath.getMath(clazz);
  }

  @Override
  public A apply(final A left, final A right) {
    return math.subtract(left, right);
  }

}
