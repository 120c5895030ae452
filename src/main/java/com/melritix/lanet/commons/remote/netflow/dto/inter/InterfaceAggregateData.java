/*
 * Pairs an aggregate's keys with its byte, duration and rate totals; both parts are fixed at
 * construction, and equality, hashing and text all delegate to the two parts.
 */
package com.melritix.lanet.commons.remote.netflow.dto.inter;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.Objects;

/**
 * One entry of an interface top-N: its keys and its totals.
 */
public class InterfaceAggregateData implements Serializable {

    private final AggregationTypeKeys aggregationTypeKeys;
    private final BytesDurationAndRate bytesAndDuration;

    /**
     * Both parts go through ValidationUtils.checkNull before being stored; equals and hashCode
     * below then call the parts directly without null checks of their own.
     */
    public InterfaceAggregateData(AggregationTypeKeys aggregationTypeKeys, BytesDurationAndRate bytesAndDuration) {
        ValidationUtils.checkNull(aggregationTypeKeys);
        ValidationUtils.checkNull(bytesAndDuration);
        this.aggregationTypeKeys = aggregationTypeKeys;
        this.bytesAndDuration = bytesAndDuration;
    }

    /**
     * Returns the stored keys object itself, and AggregationTypeKeys has setters, so changing it
     * through this getter also changes this entry's equality and hash code.
     */
    public AggregationTypeKeys getAggregationTypeKeys() {
        return aggregationTypeKeys;
    }

    public BytesDurationAndRate getBytesAndDuration() {
        return bytesAndDuration;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        InterfaceAggregateData that = (InterfaceAggregateData) o;
        // Equal only when the key, DSCP and port application all match and the byte total,
        // duration and rate all match.
        return aggregationTypeKeys.equals(that.aggregationTypeKeys) && bytesAndDuration.equals(that.bytesAndDuration);
    }

    @Override
    public int hashCode() {
        return Objects.hash(aggregationTypeKeys, bytesAndDuration);
    }

    @Override
    public String toString() {
        return "InterfaceAggregateData[keys=" + aggregationTypeKeys + ", totals=" + bytesAndDuration + "]";
    }
}
