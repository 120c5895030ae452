/*
 * Maps an extended firewall event, read from the stored bytes as a short, to a label. Code 0 and
 * codes 1001 to 1004 have their own text, any value above 2000 is reported as a deletion, and the
 * rest print as numbers. Instances sort alphabetically by that text.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;

public class FFFwExtEvent extends AbstractFlexFlowFieldValue<String, Short> implements FlexFlowFieldValue<String, Short>, Comparable<FFFwExtEvent> {

    public FFFwExtEvent(byte[] value) {
        super(value);
    }

    public FFFwExtEvent(byte value) {
        super(new byte[] {value});
    }

    @Override
    public FFFwExtEvent newInstance(byte[] value) {
        return new FFFwExtEvent(value);
    }

    @Override
    public String getObjectValue() {
        if (getRawValue() == 0) {
            return "Default (ignore)";
        } else if (getRawValue() == 1001) {
            return "Flow denied by an ingress ACL";
        } else if (getRawValue() == 1002) {
            return "Flow denied by an egress ACL";
        } else if (getRawValue() == 1003) {
            return "Flow denied by security appliance";
        } else if (getRawValue() == 1004) {
            return "Flow denied (TCP flow beginning with not TCP SYN)";
        } else if (getRawValue() > 2000) {
            return "Flow deleted";
        }
        // Values 1 to 1000, 1005 to 2000, and negative values print in decimal.
        return String.valueOf(getRawValue());
    }

    @Override
    public Short getRawValue() {
        return FFDataHelper.byteArrayToShort(getByteValue());
    }

    @Override
    public int compareTo(FFFwExtEvent o) {
        return this.getObjectValue().compareTo(o.getObjectValue());
    }

}
