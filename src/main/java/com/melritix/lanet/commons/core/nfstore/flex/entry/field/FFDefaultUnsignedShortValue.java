/*
 * Decodes a field's bytes as a short and wraps it in UnsignedShort. The wrapped value is both the
 * object value and the raw value, and the ordering uses UnsignedShort's own compareTo.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.commons.lang.UnsignedShort;
import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;

public class FFDefaultUnsignedShortValue extends AbstractFlexFlowFieldValue<UnsignedShort, UnsignedShort>
        implements FlexFlowFieldValue<UnsignedShort, UnsignedShort>,
        Comparable<FFDefaultUnsignedShortValue> {

    public FFDefaultUnsignedShortValue(byte[] value) {
        super(value);
    }

    @Override
    public FFDefaultUnsignedShortValue newInstance(byte[] value) {
        return new FFDefaultUnsignedShortValue(value);
    }

    @Override
    public UnsignedShort getObjectValue() {
        return getRawValue();
    }

    @Override
    public UnsignedShort getRawValue() {
        // A new wrapper is made on every call, so callers should not rely on getting the same
        // instance twice.
        return new UnsignedShort(FFDataHelper.byteArrayToShort((getByteValue())));
    }

    @Override
    public int compareTo(FFDefaultUnsignedShortValue o) {
        UnsignedShort thisShort = getRawValue();
        UnsignedShort otherShort = o.getRawValue();

        return thisShort.compareTo(otherShort);
    }

}
