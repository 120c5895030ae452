package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import java.util.Arrays;

/**
 * Base of the flex flow field values: keeps the field's raw bytes, which subclasses decode into
 * the object value (T) and the raw value (E). Two values are equal when they are of the same class
 * and hold the same bytes.
 */
public abstract class AbstractFlexFlowFieldValue<T, E> implements FlexFlowFieldValue<T, E> {

    private final byte[] value;

    protected AbstractFlexFlowFieldValue(byte[] value) {
        this.value = value != null ? value : new byte[0];
    }

    @Override
    public byte[] getByteValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        return Arrays.equals(value, ((AbstractFlexFlowFieldValue<?, ?>) o).value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        return String.valueOf(getObjectValue());
    }
}
