/*
 * Decodes a field's bytes as an int and returns it as both the object value and the raw value. It
 * can also flag sentinel values as invalid and widen the int to an unsigned long.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;

public class FFDefaultIntegerValue extends AbstractFlexFlowFieldValue<Integer, Integer> implements
        InvalidFlexFlowFieldValue<Integer, Integer>, FlexFlowFieldValue<Integer, Integer>,
        Comparable<FFDefaultIntegerValue> {

    public FFDefaultIntegerValue(byte[] value) {
        super(value);
    }

    public FFDefaultIntegerValue(int value) {
        super(FFDataHelper.intToByteArray(value));
    }

    @Override
    public FFDefaultIntegerValue newInstance(byte[] value) {
        return new FFDefaultIntegerValue(value);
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
    public int compareTo(FFDefaultIntegerValue o) {
        // Signed comparison, so values that would be large if read as unsigned, such as -1, sort
        // below 0.
        Integer thisInteger = getObjectValue();
        Integer otherInteger = o.getObjectValue();
        return thisInteger.compareTo(otherInteger);
    }

    @Override
    public boolean isInvalid() {
        // Checks the raw value against each listed sentinel; any match makes the value invalid.
        return getRawValue() == 0xffff || getRawValue() == 0xffffffffL || getRawValue() == -1;
    }

    /**
     * Reads the 32 bits as unsigned: -1 becomes 4294967295.
     */
    public long getUnsignedValue() {
        Integer intValue = getObjectValue();
        // A null object value gives 0.
        long unsignedValue = intValue != null ? 0xffffffffL & intValue.intValue() : 0;
        return unsignedValue;
    }
}
