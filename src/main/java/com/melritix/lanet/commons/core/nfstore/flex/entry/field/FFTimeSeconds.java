/*
 * Wraps a count of seconds held in four bytes, exposing it as a Date and ordering by the signed
 * int value.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;

import java.util.Date;

/**
 * Time of day in seconds, held in a 4-byte integer.
 */
public class FFTimeSeconds extends AbstractFlexFlowFieldValue<Date, Integer> implements FlexFlowFieldValue<Date, Integer>,
        Comparable<FFTimeSeconds> {

    private Integer time;

    public FFTimeSeconds(byte[] value) {
        super(value);
    }

    public FFTimeSeconds(int value) {
        super(FFDataHelper.intToByteArray(value));
    }

    @Override
    public FFTimeSeconds newInstance(final byte[] value) {
        return new FFTimeSeconds(value);
    }

    @Override
    public Date getObjectValue() {
        if (time == null) {
            time = getRawValue();
        }
        // Multiplying by 1000L widens to long first, so 2,000,000,000 seconds gives
        // 2,000,000,000,000 ms instead of an overflowing int; a new Date is returned on each call.
        return new Date(time.intValue() * 1000L);
    }

    @Override
    public Integer getRawValue() {
        return FFDataHelper.byteArrayToInt(getByteValue());
    }

    @Override
    public int compareTo(final FFTimeSeconds o) {
        // Compares signed ints, so values with the high bit set sort before zero.
        final Integer thisTime = getRawValue();
        final Integer otherTime = o.getRawValue();
        return thisTime.compareTo(otherTime);
    }

}
