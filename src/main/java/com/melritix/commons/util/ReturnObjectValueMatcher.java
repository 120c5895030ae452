package com.melritix.commons.util;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

@Immutable
/**
 * Matches a value (the value object) and returns another value (the one being matched)
 * if the match is successful, or null if not. Implementations this interface must be
 * recursively immutable.
 */
public interface ReturnObjectValueMatcher<V, U> extends Serializable {
    /**
     * Returns the return value when valueObject matches, otherwise null.
     */
    U matches(V valueObject);
    /**
     * The inverse test: returns the return value when valueObject does not match, otherwise null.
     */
    U matchesNot(V valueObject);
}
