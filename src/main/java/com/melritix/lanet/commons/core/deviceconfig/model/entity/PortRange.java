/*
 * Immutable inclusive range of integers from from to to, checked so that from never exceeds to.
 * The bounds are kept as plain ints for equality, formatting and size, while ValueRange calls are
 * forwarded to a ValueRangeImpl built from the same bounds, as a single value when both are equal.
 * Methods that take a range or a value return false on null, or 1 for compareTo, instead of
 * forwarding it.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.google.common.collect.Range;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.lang.ValueRange;
import com.melritix.commons.lang.ValueRangeImpl;
import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class PortRange implements ValueRange<Integer>, Serializable {

    private final int from;
    private final int to;
    /**
     * Derived from from and to in the constructor and left out of equals and hashCode, since the
     * bounds already determine it.
     */
    private final ValueRangeImpl<Integer> valueRange;

    public PortRange(int from, int to) {
        // Equal bounds are allowed and form a one-port range; e.g. (80, 80) passes, while (90, 80)
        // throws.
        if (from > to) {
            throw new IllegalArgumentException("from is greater than to");
        }
        this.from = from;
        this.to = to;
        if (from == to) {
            this.valueRange = new ValueRangeImpl<Integer>(from);
        } else {
            this.valueRange = new ValueRangeImpl<Integer>(from, to);
        }
    }

    public int getFrom() {
        return from;
    }

    public int getTo() {
        return to;
    }

    public Range<Integer> getValueRange() {
        Integer from = this.from;
        Integer to = this.to;
        // Guava closed range, so both bounds are included: (1000, 1010) contains both 1000 and
        // 1010.
        return Range.closed(from, to);
    }

    public int getSize() {
        // Counts both ends: (1000, 1010) gives 11 and (80, 80) gives 1; the int arithmetic wraps
        // for spans wider than Integer.MAX_VALUE.
        return to - from + 1;
    }

    /**
     * e.g. (80, 80) formats as "80" and (1000, 2000) as "1000-2000".
     */
    public String format() {
        if (from == to) {
            return Integer.toString(from);
        } else {
            return Integer.toString(from) + "-" + Integer.toString(to);
        }
    }

    @Override
    public String toString() {
        return format();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof PortRange)) {
            return false;
        } else {
            PortRange pr = (PortRange) o;
            return Objects.equals(from, pr.from) && Objects.equals(to, pr.to);
        }
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(from) ^ Objects.hashCode(to);
    }

    public static PortRange parse(String input) throws ParseException {
        // Empty input is rejected by ValidationUtils.checkEmptyString before the text is handed to
        // PortRangeUtils for parsing.
        ValidationUtils.checkEmptyString(input);
        return PortRangeUtils.parsePortRangeStringToValue(input);
    }

    @Override
    public boolean isRange() {
        return valueRange.isRange();
    }

    @Override
    public Integer getStart() {
        return valueRange.getStart();
    }

    @Override
    public Integer getEnd() {
        return valueRange.getEnd();
    }

    @Override
    public Integer getValue() {
        return valueRange.getValue();
    }

    public boolean contains(ValueRange<Integer> otherRange) {
        if (otherRange != null) {
            return valueRange.contains(otherRange);
        }
        return false;
    }

    @Override
    public boolean contains(Integer value) {
        return isValueInRange(value);
    }

    public boolean overlaps(ValueRange<Integer> otherRange) {
        if (otherRange != null) {
            return valueRange.overlaps(otherRange);
        }
        return false;
    }

    @Override
    public boolean isValueInRange(Integer value) {
        if (value != null) {
            return valueRange.isValueInRange(value);
        }
        return false;
    }

    @Override
    public int compareTo(ValueRange<Integer> otherRange) {
        if (otherRange != null) {
            return valueRange.compareTo(otherRange);
        }
        // A null range ranks below this one.
        return 1;
    }
}
