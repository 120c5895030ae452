/*
 * Function that is also Serializable, so lambdas targeting it serialize.
 */
package com.melritix.commons.function;

import java.io.Serializable;
import java.util.function.Function;

@FunctionalInterface
public interface SerializableFunction<T, R> extends Function<T, R>, Serializable {
}
