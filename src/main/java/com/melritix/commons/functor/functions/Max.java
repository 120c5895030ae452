package com.melritix.commons.functor.functions;

import java.util.function.BiFunction;

/**
 * Returns the greater of two comparable values. A null value is ignored, so a running aggregate that
 * starts as null takes the first element; two nulls give null. The supertype is raw so that one
 * shared instance can serve aggregators of any element type.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class Max<E extends Comparable<E>> implements BiFunction {

  @Override
  public Object apply(final Object left, final Object right) {
    if (left == null) {
      return right;
    }
    if (right == null) {
      return left;
    }
    // On a tie the left value, the running aggregate, is kept.
    return ((E) left).compareTo((E) right) >= 0 ? left : right;
  }

}
