/*
 * Builds ReturnObjectValueMatcher instances in which matches yields a configured value on success
 * and null on failure, while matchesNot yields a value when the input fails. validatorMatcher and
 * matchAll make leaf matchers; and, andNot, or, orNot and not wrap them into anonymous matchers
 * that consult their operands at each test, short-circuiting on the first one. The combinators
 * accept null operands: a single null operand is dropped, and two nulls yield null. The anonymous
 * classes are inner classes, so a serialized matcher carries this factory instance with it.
 */
package com.melritix.commons.util;

import com.melritix.commons.validator.Validator;

import java.io.Serializable;

public class ReturnObjectValueMatchers<V, U> implements Serializable {

    public ReturnObjectValueMatcher<V, U> matchAll(U returnValue) {
        // Both methods return returnValue for every input, including null, so wrapping this
        // matcher in not changes nothing.
        return new ReturnObjectValueMatcher<>() {
            @Override
            public U matches(V valueObject) {
                return returnValue;
            }

            @Override
            public U matchesNot(V valueObject) {
                return returnValue;
            }
        };
    }

    public ReturnObjectValueMatcher<V, U> validatorMatcher(
            final Validator<V> validator, final U returnValue) {
        if (validator == null) {
            throw new IllegalArgumentException("validator is null");
        }
        return new ReturnObjectValueMatcher<>() {
            @Override
            public U matches(V valueObject) {
                // A null value fails both methods, so it is neither a match nor a non-match. With
                // an even-number validator and returnValue "even": matches(4) gives "even",
                // matches(3) gives null, matchesNot(3) gives "even", and matchesNot(null) gives
                // null.
                if (valueObject == null || !validator.validate(valueObject)) {
                    return null;
                }
                return returnValue;
            }

            @Override
            public U matchesNot(V valueObject) {
                if (valueObject == null || validator.validate(valueObject)) {
                    return null;
                }
                return returnValue;
            }
        };
    }

    public ReturnObjectValueMatcher<V, U> and(
            final ReturnObjectValueMatcher<V, U> matcher1, final ReturnObjectValueMatcher<V, U> matcher2) {
        if ((matcher1 != null) && (matcher2 != null)) {
            return new ReturnObjectValueMatcher<>() {
                @Override
                public U matches(V valueObject) {
                    // Both operands must match, and matcher2's value is returned: with matcher1
                    // yielding "a" and matcher2 yielding "b", a full match gives "b".
                    U matcher1Result = matcher1.matches(valueObject);
                    if (matcher1Result == null) {
                        return null;
                    }
                    return matcher2.matches(valueObject);
                }

                @Override
                public U matchesNot(V valueObject) {
                    // Negation follows De Morgan: a non-match of either side is enough, and
                    // matcher1's value wins when both fail.
                    U matcher1Result = matcher1.matchesNot(valueObject);
                    if (matcher1Result != null) {
                        return matcher1Result;
                    }
                    return matcher2.matchesNot(valueObject);
                }
            };
        } else if ((matcher1 == null) && (matcher2 != null)) {
            return matcher2;
        } else if ((matcher1 != null) && (matcher2 == null)) {
            return matcher1;
        } else {
            // in this case both matchers are null
            // return either one
            return matcher1;
        }
    }

    public ReturnObjectValueMatcher<V, U> andNot(
            final ReturnObjectValueMatcher<V, U> matcher1, final ReturnObjectValueMatcher<V, U> matcher2) {
        if ((matcher1 != null) && (matcher2 != null)) {
            return new ReturnObjectValueMatcher<>() {
                @Override
                public U matches(V valueObject) {
                    // matcher1 must match and matcher2 must fail; the returned value then comes
                    // from matcher2.matchesNot.
                    U matcher1Result = matcher1.matches(valueObject);
                    if (matcher1Result == null) {
                        return null;
                    }
                    return matcher2.matchesNot(valueObject);
                }

                @Override
                public U matchesNot(V valueObject) {
                    U matcher1Result = matcher1.matchesNot(valueObject);
                    if (matcher1Result != null) {
                        return matcher1Result;
                    }
                    return matcher2.matches(valueObject);
                }
            };
        } else if ((matcher1 == null) && (matcher2 != null)) {
            // With no first operand, only the negated second operand remains.
            return not(matcher2);
        } else if ((matcher1 != null) && (matcher2 == null)) {
            return matcher1;
        } else {
            // in this case both matchers are null
            // return either one
            return matcher1;
        }
    }

    public ReturnObjectValueMatcher<V, U> or(
            final ReturnObjectValueMatcher<V, U> matcher1, final ReturnObjectValueMatcher<V, U> matcher2) {
        if ((matcher1 != null) && (matcher2 != null)) {
            return new ReturnObjectValueMatcher<>() {
                @Override
                public U matches(V valueObject) {
                    // matcher1's value is checked first, so it takes precedence when both operands
                    // match.
                    U matcher1Result = matcher1.matches(valueObject);
                    if (matcher1Result != null) {
                        return matcher1Result;
                    }
                    return matcher2.matches(valueObject);
                }

                @Override
                public U matchesNot(V valueObject) {
                    // Neither operand may match; the value comes from matcher2.matchesNot, and the
                    // result is null as soon as matcher1 matches.
                    U matcher1Result = matcher1.matchesNot(valueObject);
                    if (matcher1Result == null) {
                        return null;
                    }
                    return matcher2.matchesNot(valueObject);
                }
            };
        } else if ((matcher1 == null) && (matcher2 != null)) {
            return matcher2;
        } else if ((matcher1 != null) && (matcher2 == null)) {
            return matcher1;
        } else {
            // in this case both matchers are null
            // return either one
            return matcher1;
        }
    }

    public ReturnObjectValueMatcher<V, U> orNot(
            final ReturnObjectValueMatcher<V, U> matcher1, final ReturnObjectValueMatcher<V, U> matcher2) {
        if ((matcher1 != null) && (matcher2 != null)) {
            return new ReturnObjectValueMatcher<>() {
                @Override
                public U matches(V valueObject) {
                    // Passes when matcher1 matches or matcher2 fails, with matcher1's value taking
                    // precedence.
                    U matcher1Result = matcher1.matches(valueObject);
                    if (matcher1Result != null) {
                        return matcher1Result;
                    }
                    return matcher2.matchesNot(valueObject);
                }

                @Override
                public U matchesNot(V valueObject) {
                    // Fails only when matcher1 fails and matcher2 matches; the value then comes
                    // from matcher2.matches.
                    U matcher1Result = matcher1.matchesNot(valueObject);
                    if (matcher1Result == null) {
                        return null;
                    }
                    return matcher2.matches(valueObject);
                }
            };
        } else if ((matcher1 == null) && (matcher2 != null)) {
            return not(matcher2);
        } else if ((matcher1 != null) && (matcher2 == null)) {
            return matcher1;
        } else {
            // in this case both matchers are null
            // return either one
            return matcher1;
        }
    }

    public ReturnObjectValueMatcher<V, U> not(final ReturnObjectValueMatcher<V, U> matcher) {
        if (matcher != null) {
            return new ReturnObjectValueMatcher<>() {
                @Override
                public U matches(V valueObject) {
                    // Swapping the two methods inverts the matcher, so not(not(m)) behaves like m.
                    // A null matcher is returned as null.
                    return matcher.matchesNot(valueObject);
                }

                @Override
                public U matchesNot(V valueObject) {
                    return matcher.matches(valueObject);
                }
            };
        } else {
            return matcher;
        }
    }

}
