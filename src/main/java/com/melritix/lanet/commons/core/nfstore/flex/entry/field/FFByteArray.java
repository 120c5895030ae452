/*
 * Wraps bytes as a field value without decoding: the object value and the raw value are both
 * whatever getByteValue returns.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.commons.util.ValidationUtils;

public class FFByteArray extends AbstractFlexFlowFieldValue<Object, Object> {

    public FFByteArray(byte[] value) {
        super(value);
        // A null array is rejected, though only after the superclass constructor has run.
        ValidationUtils.checkNull(value);
    }

    @Override
    public FlexFlowFieldValue<Object, Object> newInstance(byte[] value) {
        return new FFByteArray(value);
    }

    @Override
    public Object getObjectValue() {
        return getRawValue();
    }

    @Override
    public Object getRawValue() {
        return getByteValue();
    }
}
