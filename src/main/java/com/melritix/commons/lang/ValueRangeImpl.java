package com.melritix.commons.lang;

import com.melritix.commons.util.ValidationUtils;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A value range represents an interval of [start-end] or a single value, in which a set of arithmetic operations can
 * be performed.
 * <p>
 * This class is immutable and thread-safe.</p>
 *
 * @param <V> The type of values in the interval. <strong>Must</strong> implements {@link Comparable}.
 * @see ValueRange
 * @see IntegerRange
 */
@Immutable
public class ValueRangeImpl<V extends Comparable<V>> implements ValueRange<V> {

    /**
     * The start is never null. It is the only value when end is null.
     */
    private final V start;
    /**
     * This is non-null only when start < end, so a non-null end always means a range of at least
     * two values.
     */
    private final V end;
    /**
     * Cached once, since start and end never change after construction.
     */
    private final int hashCode;

    /**
     * A value range representing only one value of interest.
     * 
     * @param value The value of this range.
     * @throws IllegalArgumentException If the value is null.
     */
    public ValueRangeImpl(V value) {
        // check if the value is null
        ValidationUtils.checkNull(value);
        this.start = value;
        this.end = null;
        this.hashCode = this.generateHashCode();
    }

    /**
     * A value range representing an interval within a range of values. If the start value is lesser than the end value,
     * it will produce a value range that is not a value but a range of values.
     * 
     * @param start The start value of the range.
     * @param end The end value of the range.
     * @throws IllegalArgumentException If the start value is greater than the end value, if start and end are not of
     * the same type, or if the start value is null.
     */
    public ValueRangeImpl(V start, V end) {
        // check if start is null
        ValidationUtils.checkNull(start);
        // if end is not null, then create a range
        if (end != null) {
            // check if end is of the same type as start
            if (!start.getClass().equals(end.getClass())) {
                // Exact class match is required, so two different Comparable subclasses are never
                // mixed in one range.
                throw new IllegalArgumentException("start and end are not of the same types");
            }
            // check if the value range is a real range, i.e, start <= end
            int comp = start.compareTo(end);
            if (comp < 0) { // Create a non-degenerate value range
                this.start = start;
                this.end = end;
            } else if (comp == 0) { // Create a degenerate value range holding a single value
                this.start = start;
                this.end = null;
            } else {
                throw new IllegalArgumentException("The specified start value of the range is greater than the end value: " + start + ">" + end);
            }
        } else {
            // create a single-value range
            this.start = start;
            this.end = end;
        }
        // This must come after start and end are assigned, because generateHashCode reads both
        // through getStart and getEnd.
        this.hashCode = this.generateHashCode();
    }

    @Override
    public boolean isRange() {
        return this.end != null;
    }

    @Override
    public V getStart() {
        return this.start;
    }

    @Override
    public V getEnd() {
        // A single value reports itself as its own end, so callers never see a null end.
        if (this.end == null) {
            return this.start;
        } else {
            return this.end;
        }
    }

    @Override
    public V getValue() {
        return this.getStart();
    }

    @Override
    public boolean contains(V value) {
        // A null value gives false here, while isValueInRange rejects null through
        // ValidationUtils.checkNull.
        if (value != null) {
            return this.getStart().compareTo(value) <= 0 && value.compareTo(this.getEnd()) <= 0;
        }
        return false;
    }

    @Override
    public boolean contains(ValueRange<V> other) {
        // check if other range is null
        ValidationUtils.checkNull(other);
        // case 1. this : is a range, other : is a range
        if (this.isRange() == true && other.isRange() == true) {
            // Both ends of other must fall inside [start, end], inclusive. For example, [1,10]
            // contains [3,10] but not [3,11].
            return ((this.getStart().compareTo(other.getStart()) <= 0 && this.getEnd().compareTo(other.getStart()) >= 0)
                    && (this.getStart().compareTo(other.getEnd()) <= 0 && this.getEnd().compareTo(other.getEnd()) >= 0));
        }// case 2. this : is a range, other : not
        else if (this.isRange() == true && other.isRange() == false) {
            return (this.getStart().compareTo(other.getValue()) <= 0 && this.getEnd().compareTo(other.getValue()) >= 0);
        } // case 3. this : is not a range, other : is  
        else if (this.isRange() == false && other.isRange() == true) {
            // A single value can never hold a range, because a range always has at least two
            // distinct values.
            return false;
        } // case 4. this : is not a range, other : is not
        else {
            // For single values, compareTo reduces to comparing the two values.
            return this.compareTo(other) == 0;
        }
    }

    @Override
    public boolean overlaps(ValueRange<V> other) {
        // check if other range is null
        ValidationUtils.checkNull(other);
        // case 1. this : is a range, other : is a range
        if (this.isRange() == true && other.isRange() == true) {
            // The ranges overlap if either end of this lies in other, or either end of other lies
            // in this. Bounds are inclusive, so [1,5] overlaps [5,9].
            return (this.getStart().compareTo(other.getStart()) >= 0 && this.getStart().compareTo(other.getEnd()) <= 0)
                    || (this.getEnd().compareTo(other.getStart()) >= 0 && this.getEnd().compareTo(other.getEnd()) <= 0)
                    || (this.getStart().compareTo(other.getStart()) <= 0 && this.getEnd().compareTo(other.getStart()) >= 0)
                    || (this.getStart().compareTo(other.getEnd()) <= 0 && this.getEnd().compareTo(other.getEnd()) >= 0);
        }// case 2. this : is a range, other : not
        else if (this.isRange() == true && other.isRange() == false) {
            return (this.getStart().compareTo(other.getValue()) <= 0 && this.getEnd().compareTo(other.getValue()) >= 0);
        } // case 3. this : is not a range, other : is  
        else if (this.isRange() == false && other.isRange() == true) {
            return (this.getValue().compareTo(other.getStart()) >= 0 && this.getValue().compareTo(other.getEnd()) <= 0);
        } // case 4. this : is not a range, other : is not
        else {
            return this.compareTo(other) == 0;
        }

    }

    @Override
    public boolean isValueInRange(V value) {
        // check if value is null
        ValidationUtils.checkNull(value);
        return value.compareTo(this.getStart()) >= 0 && value.compareTo(this.getEnd()) <= 0;
    }

    @Override
    public String toString() {
        if (this.isRange()) {
            return getStart().toString() + "-" + getEnd().toString();
        } else {
            return getStart().toString();
        }
    }

    @Override
    public int compareTo(ValueRange<V> other) {
        // A single value sorts before a range with the same start, because its end equals its
        // start. For example, 5 sorts before [5,7].
        int result = this.getStart().compareTo(other.getStart());
        if (result == 0) {
            result = this.getEnd().compareTo(other.getEnd());
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else if (!(obj instanceof ValueRange)) {
            return false;
        } else {
            ValueRange<?> other = (ValueRange<?>) obj;
            // Any ValueRange implementation can be equal, because only getStart and getEnd are
            // compared.
            return this.getStart().equals(other.getStart()) && Objects.equals(this.getEnd(), other.getEnd());
        }
    }

    private int generateHashCode() {
        int hash = 5;
        // getEnd never returns null here, so no null guard is needed. For a single value v the
        // hash is 17 * (85 + h(v)) + h(v).
        hash = 17 * hash + this.getStart().hashCode();
        hash = 17 * hash + this.getEnd().hashCode();
        return hash;
    }

    @Override
    public int hashCode() {
        return this.hashCode;
    }
}
