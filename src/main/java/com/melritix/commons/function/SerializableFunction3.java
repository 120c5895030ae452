/*
 * Function3 that is also Serializable, so lambdas targeting it serialize.
 */
package com.melritix.commons.function;

import java.io.Serializable;

@FunctionalInterface
public interface SerializableFunction3<T, U, V, R> extends Function3<T, U, V, R>, Serializable {
}
