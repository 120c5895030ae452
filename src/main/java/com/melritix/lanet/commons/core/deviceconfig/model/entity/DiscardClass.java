package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.commons.validator.RangeValidator;

import java.io.Serializable;
import java.util.List;

public final class DiscardClass implements Labeled, Comparable<DiscardClass>, Serializable {

    /**
     * Valid discard classes are 0 to 63. VALUES below must list the same range, so change the two
     * together.
     */
    private static final RangeValidator<Integer> VALUE_VALIDATOR = new RangeValidator<>(0, 63);

    private static final ImmutableList<Integer> VALUES;

    static {
        // Builds 0 to 63 in ascending order, 64 entries, frozen once at class load. values()
        // returns this same shared list on every call.
        final ImmutableListBuilder<Integer> values = new ImmutableListBuilder<>(64);

        for (int i = 0 ; i < 64 ; i++) {
            values.add(i);
        }

        VALUES = values.freeze();
    }

    public static List<Integer> values() {
        return VALUES;
    }

    /**
     * @return The value validator for this class
     */
    public static RangeValidator<Integer> getValueValidator() {
        return VALUE_VALIDATOR;
    }

    private final int value;

    /**
     * Constructs a DiscardClass with the specified integer
     *
     * @param value an integer for this DiscardClass
     * @throws IllegalArgumentException if the integer is out of range
     */

    public DiscardClass(int value) {
        ValidationUtils.validateParam("value", value, VALUE_VALIDATOR);
        this.value = value;
    }

    /**
     * Constructs a DiscardClass with the specified String
     *
     * @param value a string representation of an integer
     * @throws NumberFormatException if the value cannot be converted to an integer
     * @throws IllegalArgumentException if the integer is out of range
     */
    public DiscardClass(String value) {
        // Integer.parseInt throws NumberFormatException for null, blank or non-numeric text. "+5"
        // and "05" are accepted and both become 5.
        final int v = Integer.parseInt(value);
        ValidationUtils.validateParam("value", v, VALUE_VALIDATOR);
        this.value = v;
    }

    /**
     *
     * @return the value of this DiscardClass as an integer
     */
    public int getValue() {
        return value;
    }

    /**
     * Compares this object with the specified object.
     * Returns a negative integer, zero, or a positive integer as this object
     * is numerically less than, equal to, or greater than the specified object.
     *
     * @param discardClass the DiscardClass to be compared.
     */
    @Override
    public int compareTo(DiscardClass discardClass) {
        // A null argument throws NullPointerException when its value is read.
        return Integer.compare(this.value, discardClass.value);
    }

    @Override
    public String getDisplayName() {
        // Bare number, e.g. "12", whereas toString gives "DiscardClass[value=12]".
        return "" + value;
    }

    @Override
    public String toString() {
        return "DiscardClass[value=" + value + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DiscardClass)) {
            return false;
        }

        return this.value == ((DiscardClass)o).value;
    }

    @Override
    public int hashCode() {
        // Within 0 to 63 the value is already unique, so it serves directly as the hash,
        // consistent with equals.
        return value;
    }
}
