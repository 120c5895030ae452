/*
 * Stores a float as the 32-bit IEEE 754 bits given by Float.floatToIntBits, written into bytes
 * through FFDataHelper. It decodes the bits back with Float.intBitsToFloat for both the object
 * value and the raw value.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;

public class FFDefaultFloatValue extends AbstractFlexFlowFieldValue<Float, Float> implements
        FlexFlowFieldValue<Float, Float>, Comparable<FFDefaultFloatValue> {

    public FFDefaultFloatValue(byte[] value) {
        super(value);
    }

    public FFDefaultFloatValue(float value) {
        // Stores the float's exact bit pattern, so getRawValue returns the same float.
        super(FFDataHelper.intToByteArray(Float.floatToIntBits(value)));
    }

    @Override
    public FFDefaultFloatValue newInstance(byte[] value) {
        return new FFDefaultFloatValue(value);
    }

    @Override
    public Float getObjectValue() {
        return getRawValue();
    }

    @Override
    public Float getRawValue() {
        return Float.intBitsToFloat(FFDataHelper.byteArrayToInt(getByteValue()));
    }

    @Override
    public int compareTo(FFDefaultFloatValue o) {
        // Float.compareTo puts NaN above all other values and -0.0 before 0.0.
        Float thisLong = getRawValue();
        Float otherLong = o.getRawValue();

        return thisLong.compareTo(otherLong);
    }

}
