/*
 * Decodes an MPLS label stack entry held as bytes into "label:exp:bottomOfStack" text. It reads
 * the bytes as an int and pulls out each part with shifts, and ordering uses that text.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;

public class FFMPLSStringValue extends AbstractFlexFlowFieldValue<String, Integer> implements FlexFlowFieldValue<String, Integer>, Comparable<FFMPLSStringValue> {

    public FFMPLSStringValue(byte[] value) {
        super(value);
    }

    @Override
    public int compareTo(FFMPLSStringValue o) {
        return getObjectValue().compareTo(o.getObjectValue());
    }

    @Override
    public FlexFlowFieldValue<String, Integer> newInstance(byte[] value) {
        return new FFMPLSStringValue(value);
    }

    @Override
    public String getObjectValue() {
        // Example: the int 0x123 gives label 0x12 (18) from the right shift by 4, exp 1 from bits
        // 1 to 3, and bottom-of-stack 1 from bit 0, so the result is "18:1:1".
        String label = new String() + Integer.toString(FFDataHelper.byteArrayToInt(getByteValue()) >>> 4);
        String exp = new String() + Integer.toString((FFDataHelper.byteArrayToInt(getByteValue()) >>> 1) << 29 >>> 29);
        String bottomOfStack = new String() + Integer.toString(FFDataHelper.byteArrayToInt(getByteValue()) << 31 >>> 31);
        return label + ":" + exp + ":" + bottomOfStack;
    }

    @Override
    public Integer getRawValue() {
        return FFDataHelper.byteArrayToInt(getByteValue());
    }
}
