/*
 * Decodes a field's bytes as a long and returns it as both the object value and the raw value. It
 * can also flag sentinel values as invalid and report the value through getUnsignedValue.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;

public class FFDefaultLongValue extends AbstractFlexFlowFieldValue<Long, Long> implements
        InvalidFlexFlowFieldValue<Long, Long>, FlexFlowFieldValue<Long, Long>,
        Comparable<FFDefaultLongValue> {

    public FFDefaultLongValue(byte[] value) {
        super(value);
    }

    public FFDefaultLongValue(long value) {
        super(FFDataHelper.longToByteArray(value));
    }

    @Override
    public FFDefaultLongValue newInstance(byte[] value) {
        return new FFDefaultLongValue(value);
    }

    @Override
    public Long getObjectValue() {
        return getRawValue();
    }

    @Override
    public Long getRawValue() {
        return FFDataHelper.byteArrayToLong(getByteValue());
    }

    @Override
    public int compareTo(FFDefaultLongValue o) {
        // Signed comparison, so a long with its top bit set sorts below 0.
        Long thisLong = getRawValue();
        Long otherLong = o.getRawValue();

        return thisLong.compareTo(otherLong);
    }

    @Override
    public boolean isInvalid() {
        // Checks the raw value against each listed sentinel; any match makes the value invalid.
        return getRawValue() == 0xffff || getRawValue() == 0xffffffffL || getRawValue() == -1;
    }

    public long getUnsignedValue() {
        Long longValue = getObjectValue();
        // A null object value gives 0; otherwise the mask keeps all 64 bits.
        long unsignedValue = longValue != null ? 0xffffffffffffffffL & longValue.longValue() : 0;
        return unsignedValue;
    }
}
