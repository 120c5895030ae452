/*
 * Decodes a byte array as a long peak packet rate and returns it as a double, or null when the raw
 * value equals Integer.MAX_VALUE or Long.MAX_VALUE. compareTo uses the raw longs, so those markers
 * are ordered by their numeric value like any other rate.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;

public class FFPeakPacketRate extends AbstractFlexFlowFieldValue<Double, Long> implements FlexFlowFieldValue<Double, Long>, Comparable<FFPeakPacketRate> {

    public FFPeakPacketRate(byte[] value) {
        super(value);
    }

    @Override
    public FFPeakPacketRate newInstance(final byte[] value) {
        return new FFPeakPacketRate(value);
    }

    @Override
    public Double getObjectValue() {
        if (isInvalid()) {
            return null;
        }

        return getRawValue().doubleValue();    // doubleValue is required here
    }

    @Override
    public Long getRawValue() {
        return FFDataHelper.byteArrayToLong(getByteValue());
    }

    public boolean isInvalid() {
        return getRawValue() == Integer.MAX_VALUE || getRawValue() == Long.MAX_VALUE;
    }

    @Override
    public int compareTo(final FFPeakPacketRate o) {
        // Raw longs are compared directly, so an invalid value never reaches the null that
        // getObjectValue would return, and no unboxing of null can occur here.
        final Long thisPacketRate = this.getRawValue();
        final Long otherPacketRate = o.getRawValue();

        return thisPacketRate.compareTo(otherPacketRate);
    }
}
