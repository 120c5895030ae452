/*
 * Contract for a three-element tuple read through getFirst, getSecond and getThird.
 */
package com.melritix.commons.collection.tuple;

public interface Triple<T, U, V> {
    T getFirst();

    U getSecond();

    V getThird();

    boolean equals(Object o);

    int hashCode();
}
