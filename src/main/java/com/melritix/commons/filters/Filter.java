/*
 * Single-method predicate that decides whether a value is accepted; it can be given as a lambda.
 */
package com.melritix.commons.filters;

@FunctionalInterface
public interface Filter<T> {

  boolean accept(T data);

}
