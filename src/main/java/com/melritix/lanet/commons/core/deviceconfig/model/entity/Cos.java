package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.commons.validator.RangeValidator;

import java.io.Serializable;

/**
 * An 802.1p class of service value, 0 to 7. The display name is the bare number, so a Cos can be
 * rebuilt from the text a combo box shows.
 */
public final class Cos implements Labeled, Comparable<Cos>, Serializable {

    private static final int MAX_VALUE = 7;

    private static final RangeValidator<Integer> VALUE_VALIDATOR = new RangeValidator<>(0, MAX_VALUE);

    /**
     * @return the display names of all valid values in ascending order, "0" to "7"
     */
    public static String[] getDisplayNamesAsArray() {
        final String[] names = new String[MAX_VALUE + 1];
        for (int i = 0; i <= MAX_VALUE; i++) {
            names[i] = "" + i;
        }
        return names;
    }

    private final int value;

    /**
     * @throws IllegalArgumentException if the value is out of range
     */
    public Cos(int value) {
        ValidationUtils.validateParam("value", value, VALUE_VALIDATOR);
        this.value = value;
    }

    /**
     * @throws NumberFormatException if the value is not an integer
     * @throws IllegalArgumentException if the integer is out of range
     */
    public Cos(String value) {
        this(Integer.parseInt(value));
    }

    public int getValue() {
        return value;
    }

    @Override
    public int compareTo(Cos cos) {
        return Integer.compare(this.value, cos.value);
    }

    @Override
    public String getDisplayName() {
        return "" + value;
    }

    @Override
    public String toString() {
        return "Cos[value=" + value + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Cos)) {
            return false;
        }
        return this.value == ((Cos) o).value;
    }

    @Override
    public int hashCode() {
        return value;
    }
}
