/*
 * Decodes a byte array as a signed int and returns it unchanged as the object value, with a plain
 * numeric ordering.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;

public class FFMicrosecondValue extends AbstractFlexFlowFieldValue<Integer, Integer> implements FlexFlowFieldValue<Integer, Integer>, Comparable<FFMicrosecondValue> {

    public FFMicrosecondValue(byte[] value) {
        super(value);
    }

    public FFMicrosecondValue(int value) {
        super(FFDataHelper.intToByteArray(value));
    }

    /**
     * The int is widened to long for each comparison; compareTo does not consult this method, so
     * marker values are ordered by their numeric value like any other.
     */
    public boolean isInvalid() {
        return getRawValue() == 65535L || getRawValue() == 4294967295L || getRawValue() == -1L;
    }

    @Override
    public FFMicrosecondValue newInstance(byte[] value) {
        return new FFMicrosecondValue(value);
    }

    @Override
    public Integer getObjectValue() {
        return getRawValue();
    }

    @Override
    public Integer getRawValue() {
        return FFDataHelper.byteArrayToInt(getByteValue());
    }

    @Override
    public int compareTo(FFMicrosecondValue o) {
        // The comparison is signed, so -1 sorts before 0.
        Integer thisInteger = this.getObjectValue();
        Integer otherInteger = o.getObjectValue();
        return thisInteger.compareTo(otherInteger);
    }
}
