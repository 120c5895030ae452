/*
 * Decodes a field's bytes as a signed short through FFDataHelper. The same short is the object
 * value and the raw value, and it is also what the ordering uses.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;

public class FFDefaultShortValue extends AbstractFlexFlowFieldValue<Short, Short> implements
        FlexFlowFieldValue<Short, Short>, Comparable<FFDefaultShortValue> {

    public FFDefaultShortValue(byte[] value) {
        super(value);
    }

    public FFDefaultShortValue(short value) {
        // Encoded with FFDataHelper, so that byteArrayToShort in getRawValue reads the value back.
        super(FFDataHelper.shortToByteArray(value));
    }

    @Override
    public FFDefaultShortValue newInstance(byte[] value) {
        return new FFDefaultShortValue(value);
    }

    @Override
    public Short getObjectValue() {
        return getRawValue();
    }

    @Override
    public Short getRawValue() {
        return FFDataHelper.byteArrayToShort(getByteValue());
    }

    @Override
    public int compareTo(FFDefaultShortValue o) {
        // Signed comparison: a short with its top bit set, such as -32768, sorts before 0.
        Short thisShort = getRawValue();
        Short otherShort = o.getRawValue();

        return thisShort.compareTo(otherShort);
    }

}
