/*
 * Stores a seconds value as bytes and reads it back as an int through FFDataHelper. The same
 * number serves as both the raw and the object value.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;

public class FFSecondValue extends AbstractFlexFlowFieldValue<Integer, Integer> implements FlexFlowFieldValue<Integer, Integer>, Comparable<FFSecondValue> {

    public FFSecondValue(byte[] value) {
        super(value);
    }

    public FFSecondValue(int value) {
        super(FFDataHelper.intToByteArray(value));
    }

    @Override
    public FFSecondValue newInstance(byte[] value) {
        return new FFSecondValue(value);
    }

    @Override
    public Integer getObjectValue() {
        return getRawValue();
    }

    @Override
    public Integer getRawValue() {
        return FFDataHelper.byteArrayToInt(getByteValue());
    }

    /**
     * Numeric comparison of the decoded ints, so 9 sorts before 10, unlike a string comparison.
     */
    @Override
    public int compareTo(FFSecondValue o) {
        Integer thisInteger = getObjectValue();
        Integer otherInteger = o.getObjectValue();
        return thisInteger.compareTo(otherInteger);
    }
}
