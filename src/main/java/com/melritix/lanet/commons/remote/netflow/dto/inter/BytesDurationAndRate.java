/*
 * Holds the three totals in final fields set once by the constructor, with value equality over all
 * three so results with the same totals compare and hash alike.
 */
package com.melritix.lanet.commons.remote.netflow.dto.inter;

import java.io.Serializable;
import java.util.Objects;

/**
 * Byte total, duration (ms) and bit rate of one interface aggregate.
 */
public class BytesDurationAndRate implements Serializable {

    private final long bytes;
    private final long duration;
    private final float rate;

    /**
     * No range checks are made: zero or negative bytes, durations and rates are stored as given.
     */
    public BytesDurationAndRate(long bytes, long duration, float rate) {
        this.bytes = bytes;
        this.duration = duration;
        this.rate = rate;
    }

    public long getBytes() {
        return bytes;
    }

    public long getDuration() {
        return duration;
    }

    public float getRate() {
        return rate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BytesDurationAndRate that = (BytesDurationAndRate) o;
        // Float.compare makes two NaN rates equal and keeps 0.0 and -0.0 apart, which matches the
        // boxed Float hashed below, so equal objects get equal hash codes.
        return bytes == that.bytes && duration == that.duration && Float.compare(rate, that.rate) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(bytes, duration, rate);
    }

    @Override
    public String toString() {
        return "BytesDurationAndRate[bytes=" + bytes + ", duration=" + duration + ", rate=" + rate + "]";
    }
}
