package com.melritix.commons.util;

import net.jcip.annotations.Immutable;

/**
 * A matcher matches (or not) values.  Matchers are composable.
 * @param <V> The value type.
 */
@Immutable
public interface ValueMatcher<V> {

    /**
     * Determines if the matcher matches a value.
     * @param value The value.
     * @return true if the value matches this matcher; otherwise, false.
     */
    public boolean matches(V value);

    /**
     * Gets a composite matcher equivalent to AND this matcher and aother.
     * @param other The other matcher.
     * @return The new composite matcher.
     */
    public ValueMatcher<V> and(ValueMatcher<V> other);

    /**
     * Gets a composite equivalent to OR this matcher and an other.
     * @param other The other matcher.
     * @return The new composite matcher.
     */
    public ValueMatcher<V> or(ValueMatcher<V> other);

    /**
     * Gets a composite equivalent to invert this matcher.
     * @return The new inverted matcher.
     */
    public ValueMatcher<V> not();
}
