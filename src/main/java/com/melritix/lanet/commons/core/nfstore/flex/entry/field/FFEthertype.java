/*
 * Two-byte EtherType field shown as lowercase hexadecimal text, with ordering by the signed short
 * value.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;

public class FFEthertype extends AbstractFlexFlowFieldValue<String, Short> implements FlexFlowFieldValue<String, Short>, Comparable<FFEthertype> {

    public FFEthertype(byte[] value) {
        super(value);
    }

    public FFEthertype(short value) {
        super(FFDataHelper.shortToByteArray(value));
    }

    @Override
    public FFEthertype newInstance(byte[] value) {
        return new FFEthertype(value);
    }

    @Override
    public String getObjectValue() {
        // Masking with 0xFFFF undoes sign extension: 0x86DD is the short -31011, becomes 34525 and
        // prints "0x86dd". There is no zero padding, so 0x0800 prints "0x800".
        return "0x" + Integer.toHexString(this.getRawValue() & 0xFFFF);
    }

    @Override
    public Short getRawValue() {
        return FFDataHelper.byteArrayToShort(getByteValue());
    }

    @Override
    public int compareTo(FFEthertype o) {
        Short thisShort = this.getRawValue();
        Short otherShort = o.getRawValue();
        // The short comparison is signed, so values from 0x8000 upward, such as 0x86DD, sort
        // before 0x0800.
        return thisShort.compareTo(otherShort);
    }
}
