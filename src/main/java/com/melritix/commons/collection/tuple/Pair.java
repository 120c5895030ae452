/*
 * Contract for a serializable two-element tuple read through getFirst and getSecond.
 */
package com.melritix.commons.collection.tuple;

import java.io.Serializable;

public interface Pair<T, U> extends Serializable {
    T getFirst();

    U getSecond();

    boolean equals(Object o);

    int hashCode();
}
