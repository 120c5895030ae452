package com.melritix.commons.validator;

import java.util.Objects;

/**
 * A range validator validates that a value is between a lower bound and an
 * upper bound.  Values may be inclusive or exclusive.
 * @param <T> The type of objects to validate.
 */
public class RangeValidator<T extends Comparable<T>> implements Validator<T> {

    /**
     * A null bound means that side is unbounded.
     */
    private final Bound<T> lowerBound;
    private final Bound<T> upperBound;
    private final boolean allowNull;

    /**
     * Constructs an inclusive range validator.
     * @param lowerBound The inclusive lower bound.  Pass null for no lower bound.
     * @param upperBound The inclusive upper bound.  Pass null for no upper bound.
     */
    public RangeValidator(T lowerBound, T upperBound) {
        // Plain values become inclusive bounds; a null value means no bound on that side.
        this(
                lowerBound == null ? null : new Bound<>(lowerBound, false),
                upperBound == null ? null : new Bound<>(upperBound, false),
                false);
    }

    /**
     * Constructs an inclusive range validator.
     * @param lowerBound The inclusive lower bound.  Pass null for no lower bound.
     * @param upperBound The inclusive upper bound.  Pass null for no upper bound.
     * @param allowNull true a null value is allowed; else false
     */
    public RangeValidator(T lowerBound, T upperBound, boolean allowNull) {
        this(
                lowerBound == null ? null : new Bound<>(lowerBound, false),
                upperBound == null ? null : new Bound<>(upperBound, false),
                allowNull);
    }

    /**
     * Constructs a range validator.
     * @param lowerBound The lower bound.  Pass null for no lower bound.
     * @param upperBound The upper bound.  Pass null for no upper bound.
     */
    public RangeValidator(Bound<T> lowerBound, Bound<T> upperBound) {
        this(lowerBound, upperBound, false);
    }

    /**
     * Constructs a range validator.
     * @param lowerBound The lower bound.  Pass null for no lower bound.
     * @param upperBound The upper bound.  Pass null for no upper bound.
     * @param allowNull true a null value is allowed; else false
     */
    public RangeValidator(Bound<T> lowerBound, Bound<T> upperBound, boolean allowNull) {
        // Bounds are not checked against each other. A lower bound above the upper bound rejects
        // every non-null value.
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
        this.allowNull = allowNull;
    }

    @Override
    public boolean validate(T t) {
        if (t == null) {
            // Null never reaches compareTo. The result depends only on allowNull, even when both
            // bounds are null.
            return allowNull;
        }

        if (lowerBound != null) {
            // The bound is the receiver here, so compare < 0 means the value is above the bound.
            // With lower bound 5 and value 5, compare is 0: an exclusive bound rejects it, an
            // inclusive one accepts it.
            int compare = lowerBound.getValue().compareTo(t);

            // Either less than (exclusive) or less than or equal (inclusive)
            boolean conform = (lowerBound.isExclusive() ? compare < 0 : compare <= 0);

            if (!conform) {
                return false;
            }
        }

        if (upperBound != null) {
            // The value is the receiver here, so the same < and <= tests as the lower bound apply.
            // With upper bound 10 and value 10, exclusive rejects and inclusive accepts.
            int compare = t.compareTo(upperBound.getValue());

            // Either less than (exclusive) or less than or equal (inclusive)
            boolean conform = (upperBound.isExclusive() ? compare < 0 : compare <= 0);

            if (!conform) {
                return false;
            }
        }

        return true;
    }

    /**
     * Gets the lower bound.
     * @return The lower bound.
     */
    public Bound<T> getLowerBound() {
        return lowerBound;
    }

    /**
     * Gets the upper bound.
     * @return The upper bound.
     */
    public Bound<T> getUpperBound() {
        return upperBound;
    }

    /**
     * Gets the intersection the this range and another.
     * @param other The other range.
     * @return The intersection of this range and another.
     */
    public RangeValidator<T> intersect(RangeValidator<T> other) {
        // The result keeps the tighter bound on each side.
        if (other == null) {
            throw new IllegalArgumentException("other is null");
        }

        // Test lower
        Bound<T> lower;
        Bound<T> lower1 = this.lowerBound;
        Bound<T> lower2 = other.lowerBound;
        if (lower1 == null && lower2 == null) {
            lower = null;
        } else if (lower1 == null && lower2 != null) {
            lower = lower2;
        } else if (lower1 != null && lower2 == null) {
            lower = lower1;
        } else {
            int compare = lower1.getValue().compareTo(lower2.getValue());
            // At equal values the exclusive bound is the tighter one. Inclusive 5 against
            // exclusive 5 keeps exclusive 5.
            if (compare == 0) {
                if (!lower1.isExclusive() && lower2.isExclusive()) {
                    // lower1 <= lower2
                    compare = -1;
                } else if (lower1.isExclusive() && !lower2.isExclusive()) {
                    // lower1 >= lower2
                    compare = 1;
                }
            }
            // The greater lower bound wins. An unbroken tie keeps this range's bound.
            lower = (compare >= 0 ? lower1 : lower2);
        }

        // Test upper
        Bound<T> upper;
        Bound<T> upper1 = this.upperBound;
        Bound<T> upper2 = other.upperBound;
        if (upper1 == null && upper2 == null) {
            upper = null;
        } else if (upper1 == null && upper2 != null) {
            upper = upper2;
        } else if (upper1 != null && upper2 == null) {
            upper = upper1;
        } else {
            int compare = upper1.getValue().compareTo(upper2.getValue());
            if (compare == 0) {
                // At equal values the exclusive bound is tighter. Inclusive 10 against exclusive
                // 10 keeps exclusive 10.
                if (!upper1.isExclusive() && upper2.isExclusive()) {
                    // upper1 > upper2
                    compare = 1;
                } else if (upper1.isExclusive() && !upper2.isExclusive()) {
                    // upper1 < upper2
                    compare = -1;
                }
            }
            // The smaller upper bound wins. An unbroken tie keeps this range's bound.
            upper = (compare <= 0 ? upper1 : upper2);
        }

        // Null passes only if both ranges allow it. A lower bound above the upper bound is kept as
        // is, giving a range that rejects every non-null value.
        return new RangeValidator<>(lower, upper, this.allowNull && other.allowNull);
    }

    @Override
    public String toString() {
        return "RangeValidator[lowerBound=" + lowerBound + ",upperBound=" + upperBound + ",allowNull=" + allowNull + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RangeValidator)) {
            return false;
        }
        RangeValidator rv = (RangeValidator)o;
        return Objects.equals(this.lowerBound, rv.lowerBound)
                && Objects.equals(this.upperBound, rv.upperBound)
                && Objects.equals(this.allowNull, rv.allowNull);
    }

    @Override
    public int hashCode() {
        // XOR of the parts keeps equal validators hashing equally, as equals compares the same
        // three fields.
        return Objects.hashCode(this.lowerBound)
                ^ Objects.hashCode(this.upperBound)
                ^ Objects.hashCode(this.allowNull);
    }

    /**
     * The bound encapsulates a value and its inclusiveness;
     * @param <T> The type of the value.
     */
    public static class Bound<T extends Comparable<T>> {

        private T value;
        boolean exclusive;

        public Bound(T value, boolean exclusive) {
            // Rejecting null here means the compareTo calls in validate and intersect never
            // receive a null bound value.
            if (value == null) {
                throw new IllegalArgumentException("value is null");
            }
            this.value = value;
            this.exclusive = exclusive;
        }

        /**
         * Gets the bound value.
         * @return The bound value.
         */
        public T getValue() {
            return value;
        }

        /**
         * Determines if the bound is exclusive or inclusive.
         * @return true if the bound is exclusive; false if inclusive.
         */
        public boolean isExclusive() {
            return exclusive;
        }

        @Override
        public String toString() {
            return "Bound[value=" + value + ",exclusive=" + exclusive + "]";
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Bound)) {
                return false;
            }
            Bound b = (Bound)o;
            return Objects.equals(value, b.value) && exclusive == b.exclusive;
        }

        @Override
        public int hashCode() {
            // The exclusive flag flips the low bit so inclusive and exclusive bounds at one value
            // usually hash apart.
            return Objects.hashCode(value) ^ (exclusive ? 1 : 0);
        }
    }

}
