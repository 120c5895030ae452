/*
 * Adapts generic negation to a Function: the constructor rejects a null class and looks up its
 * GenericMath once, and apply hands each input to it.
 */
package com.melritix.commons.functor.functions;

import com.melritix.commons.math.GenericMath;

import java.util.function.Function;

public final class Negate<A extends Number> implements Function<A, A> {

  private GenericMath<A> math;

  public Negate(final Class<A> clazz) {
    if (clazz == null) {
      throw new IllegalArgumentException("clazz is null");
    }
    this.math = GenericMath.getMath(clazz);
  }

  @Override
  public A apply(final A input) {
    return math.negate(input);
  }

}
