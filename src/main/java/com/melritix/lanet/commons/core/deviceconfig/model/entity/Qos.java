package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.commons.validator.RangeValidator;

import java.io.Serializable;

/**
 * A QoS group value, 0 to 126, as set by a policer's set-qos-transmit action.
 */
public final class Qos implements Labeled, Comparable<Qos>, Serializable {

    private static final RangeValidator<Integer> VALUE_VALIDATOR = new RangeValidator<>(0, 126);

    private final int value;

    /**
     * @throws IllegalArgumentException if the value is out of range
     */
    public Qos(int value) {
        ValidationUtils.validateParam("value", value, VALUE_VALIDATOR);
        this.value = value;
    }

    /**
     * @throws NumberFormatException if the value is not an integer
     * @throws IllegalArgumentException if the integer is out of range
     */
    public Qos(String value) {
        this(Integer.parseInt(value));
    }

    public int getValue() {
        return value;
    }

    @Override
    public int compareTo(Qos qos) {
        return Integer.compare(this.value, qos.value);
    }

    @Override
    public String getDisplayName() {
        return "" + value;
    }

    @Override
    public String toString() {
        return "Qos[value=" + value + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Qos)) {
            return false;
        }
        return this.value == ((Qos) o).value;
    }

    @Override
    public int hashCode() {
        return value;
    }
}
