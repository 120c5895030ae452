/*
 * Decodes a byte array as a long peak rate and exposes it multiplied by 8, returning null when the
 * raw value equals Integer.MAX_VALUE or Long.MAX_VALUE. toString formats that product through
 * NFResources and returns null for those markers.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;

public class FFPeakBitRate extends AbstractFlexFlowFieldValue<Double, Long> implements FlexFlowFieldValue<Double, Long>, Comparable<FFPeakBitRate> {

    public FFPeakBitRate(byte[] value) {
        super(value);
    }

    @Override
    public FFPeakBitRate newInstance(byte[] value) {
        return new FFPeakBitRate(value);
    }

    @Override
    public Double getObjectValue() {
        if (isInvalid()) {
            return null;
        }

        // Example: raw 1250 gives 10000.0.
        return getRawValue() * 8D;
    }

    @Override
    public Long getRawValue() {
        return FFDataHelper.byteArrayToLong(getByteValue());
    }

    public boolean isInvalid() {
        return getRawValue() == Integer.MAX_VALUE || getRawValue() == Long.MAX_VALUE;
    }

    @Override
    public int compareTo(FFPeakBitRate o) {
        // Ordering uses the raw longs, so marker values sort as very large numbers rather than
        // being set apart the way getObjectValue sets them apart.
        Long thisBitRate = this.getRawValue();
        Long otherBitRate = o.getRawValue();

        return thisBitRate.compareTo(otherBitRate);
    }

    @Override
    public String toString() {
        Double objectValue = getObjectValue();
        if (objectValue != null) {
            return NFResources.formatBPSChart(objectValue.floatValue());
        }
        return null;
    }
}
