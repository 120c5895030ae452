/*
 * BiFunction that is also Serializable, so lambdas targeting it serialize.
 */
package com.melritix.commons.function;

import java.io.Serializable;
import java.util.function.BiFunction;

@FunctionalInterface
public interface SerializableBiFunction<T, U, R> extends BiFunction<T, U, R>, Serializable {
}
