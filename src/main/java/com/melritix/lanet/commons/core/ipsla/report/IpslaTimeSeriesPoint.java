/*
 * Immutable point pairing a timestamp with either a float reading or an error flag. Points order
 * by date alone.
 */
package com.melritix.lanet.commons.core.ipsla.report;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.Date;

/**
 * Object containing a time-stamp and a value. Used in IPSLA timeseries tables
 */
public class IpslaTimeSeriesPoint implements Serializable, Comparable<IpslaTimeSeriesPoint> {

    private final Date date;
    private final float value;
    private final boolean isError;


    /**
     * IPSLA error point at the given timestamp, without a value
     */
    public IpslaTimeSeriesPoint(Date date) {
        // Error points carry value 0, so callers must check isError before treating the value as a
        // reading.
        this(date, 0, true);
    }

    public IpslaTimeSeriesPoint(Date date, float value) {
        this(date, value, false);
    }

    public IpslaTimeSeriesPoint(Date date, float value, boolean isError) {
        ValidationUtils.checkNull(date);
        ValidationUtils.checkNull(value);
        this.date = date;
        this.value = value;
        this.isError = isError;
    }

    public Date getDate() {
        return date;
    }

    public float getValue() {
        return value;
    }

    public boolean isError() {
        return isError;
    }

    @Override
    public String toString() {
        return "Date=" + date + ", Value=" + value + ", isError=" + isError;
    }

    @Override
    public int compareTo(IpslaTimeSeriesPoint o) {
        // Ordering ignores value and error flag, so two points with equal dates compare as 0; a
        // 10:00 point against a 10:05 point gives a negative result.
        return date.compareTo(o.date);
    }
}
