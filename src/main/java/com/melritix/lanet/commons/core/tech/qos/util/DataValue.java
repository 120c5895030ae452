/*
 * Pairs a long time with a numeric value in final fields and is serializable. Instances come only
 * from the static make factory, because the constructor is private. Equality and hashing both use
 * the time and the value together, so two instances with the same time but different values are
 * distinct.
 */
package com.melritix.lanet.commons.core.tech.qos.util;

import java.io.Serializable;
import java.util.Objects;

public class DataValue<E extends Number> implements Serializable {

    private final long time;

    private final E value;

    public static <E extends Number> DataValue<E> make(long time, E value) {
        return new DataValue<E>(time, value);
    }

    private DataValue(long time, E value) {
        this.time = time;
        this.value = value;
    }

    public E getValue() {
        return this.value;
    }

    public long getTime() {
        return this.time;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null)
            return false;
        if (o == this)
            return true;
        if (!(o instanceof DataValue<?>))
            return false;

        DataValue<?> k = (DataValue<?>) o;

        // Objects.equals boxes the long time for comparison, and a null value matches only another
        // null value.
        return Objects.equals(this.time, k.time) &&
                Objects.equals(this.value, k.value);
    }

    @Override
    public int hashCode() {
        // Objects.hashCode boxes time to a Long, and a null value contributes 0 to the XOR.
        return Objects.hashCode(this.time) ^ Objects.hashCode(this.value);
    }

    @Override
    public String toString() {
        return "DataValue[time=" + this.time +
                ", value=" + this.value + "]";
    }
}
