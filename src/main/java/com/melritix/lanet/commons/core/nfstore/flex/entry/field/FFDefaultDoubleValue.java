/*
 * Stores a double as the 64-bit IEEE 754 bits given by Double.doubleToLongBits, written into bytes
 * through FFDataHelper. It decodes the same bits back for both the object value and the raw value.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;

public class FFDefaultDoubleValue extends AbstractFlexFlowFieldValue<Double, Double> implements
        FlexFlowFieldValue<Double, Double>, Comparable<FFDefaultDoubleValue> {

    public FFDefaultDoubleValue(byte[] value) {
        super(value);
    }

    public FFDefaultDoubleValue(double value) {
        // The double is not rounded, because its exact bit pattern is stored and getRawValue
        // reverses the conversion.
        super(FFDataHelper.longToByteArray(Double.doubleToLongBits(value)));
    }

    @Override
    public FFDefaultDoubleValue newInstance(byte[] value) {
        return new FFDefaultDoubleValue(value);
    }

    @Override
    public Double getObjectValue() {
        return getRawValue();
    }

    @Override
    public Double getRawValue() {
        return Double.longBitsToDouble(FFDataHelper.byteArrayToLong(getByteValue()));
    }

    @Override
    public int compareTo(FFDefaultDoubleValue o) {
        // Double.compareTo treats NaN as larger than every other value and puts -0.0 before 0.0,
        // so the ordering is total.
        Double thisLong = getRawValue();
        Double otherLong = o.getRawValue();

        return thisLong.compareTo(otherLong);
    }

}
