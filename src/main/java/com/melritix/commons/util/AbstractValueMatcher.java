/*
 * Builds composite value matchers: and, or and not each return an anonymous subclass whose
 * matches() delegates to this matcher and, for and/or, to the other one, so combinations can be
 * nested to any depth.
 */
package com.melritix.commons.util;

import net.jcip.annotations.Immutable;

/**
 * Base class for value matchers, all that is needed is to override the <code>matches()</code> method.
 */
@Immutable
public abstract class AbstractValueMatcher<V> implements ValueMatcher<V> {

    @Override
    public ValueMatcher<V> and(final ValueMatcher<V> other) {
        if (other == null) {
            throw new IllegalArgumentException("other is null");
        }
        // For a matcher with itself, A && A and A || A reduce to A, so the receiver is returned
        // without wrapping.
        if (other == this) {
            return this;
        }

        return new AbstractValueMatcher<V>() {
            @Override
            public boolean matches(V valueObject) {
                // Short-circuits: other is consulted only when this matcher accepts the value.
                return AbstractValueMatcher.this.matches(valueObject) && other.matches(valueObject);
            }
        };
    }

    @Override
    public ValueMatcher<V> or(final ValueMatcher<V> other) {
        if (other == null) {
            throw new IllegalArgumentException("other is null");
        }
        if (other == this) {
            return this;
        }

        return new AbstractValueMatcher<V>() {
            @Override
            public boolean matches(V valueObject) {
                // Short-circuits: other is consulted only when this matcher rejects the value.
                return AbstractValueMatcher.this.matches(valueObject) || other.matches(valueObject);
            }
        };
    }

    @Override
    public ValueMatcher<V> not() {
        return new AbstractValueMatcher<V>() {
            @Override
            public boolean matches(V valueObject) {
                return !AbstractValueMatcher.this.matches(valueObject);
            }
        };
    }
}
