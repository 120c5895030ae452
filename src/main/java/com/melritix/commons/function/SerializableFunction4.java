/*
 * Function4 that is also Serializable, so lambdas targeting it serialize.
 */
package com.melritix.commons.function;

import java.io.Serializable;

@FunctionalInterface
public interface SerializableFunction4<T, U, V, W, R> extends Function4<T, U, V, W, R>, Serializable {
}
