/*
 * Holds an ICMP type number read from the stored bytes as an int, shows it as the name IcmpUtil
 * gives for that number, and sorts by that name with missing names last.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.netflow.util.IcmpUtil;
import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;

public class FFIcmpType extends AbstractFlexFlowFieldValue<String, Integer>
        implements Comparable<FFIcmpType> {

    public FFIcmpType(byte[] value) {
        super(value);
    }

    @Override
    public FFIcmpType newInstance(byte[] value) {
        return new FFIcmpType(value);
    }

    public FFIcmpType(byte value) {
        super(new byte[] {value});
    }

    @Override
    public String getObjectValue() {
        Integer rawValue = this.getRawValue();

        // compareTo also accepts a null name and orders it after any text.
        return IcmpUtil.getIcmpTypeName(rawValue);
    }

    @Override
    public Integer getRawValue() {
        return FFDataHelper.byteArrayToInt(getByteValue());
    }

    @Override
    public int compareTo(FFIcmpType o) {
        String thisIcmpTypeName = this.getObjectValue();
        String otherIcmpTypeName = o.getObjectValue();

        // The same reference, including two nulls, counts as equal; equal but distinct strings
        // still reach the final compareTo and give 0.
        if (thisIcmpTypeName == otherIcmpTypeName) {
            return 0;
        } else if (thisIcmpTypeName == null && otherIcmpTypeName != null) {
            return 1;
        } else if (thisIcmpTypeName != null && otherIcmpTypeName == null) {
            return -1;
        } else {
            return thisIcmpTypeName.compareTo(otherIcmpTypeName);
        }
    }
}
