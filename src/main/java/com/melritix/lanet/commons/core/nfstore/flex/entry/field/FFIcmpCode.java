/*
 * Derived field for an ICMP code whose description depends on the ICMP type stored in the same
 * flow entry. The entry must be attached with setFlexDataEntry before getObjectValue can return
 * text. Without an entry, or without a usable type, the object value is null, and sorting puts
 * null descriptions last.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.netflow.util.IcmpUtil;
import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

public class FFIcmpCode extends AbstractFlexFlowFieldValue<String, Integer> implements FlexFlowFieldDerivedValue<String, Integer>,
        Comparable<FFIcmpCode> {
    private FlexDataEntry entry;

    public FFIcmpCode(byte[] value) {
        super(value);
    }

    @Override
    public FFIcmpCode newInstance(byte[] value) {
        return new FFIcmpCode(value);
    }

    @Override
    public void setFlexDataEntry(FlexDataEntry entry) {
        this.entry = entry;
    }

    /**
     * Ignored; the type element read from the entry is fixed in getObjectValue.
     */
    @Override
    public void setInfoElementId(InfoElementId infoElementId) {
    }

    @Override
    public String getObjectValue() {
        if (entry != null) {
            // The default is a one-byte FFIcmpType holding -1, and a type whose raw value is -1 is
            // treated as absent.
            FFIcmpType icmpType = (FFIcmpType) entry.getFieldValue(SnmpInfoElements.ICMP_IPV4_TYPE, new FFIcmpType(new byte[]{-1}));
            if (icmpType != null && icmpType.getRawValue() != -1) {
                Integer icmpNumber = icmpType.getRawValue();
                // The code is described per type, since under ICMP the same code number means
                // different things for different types.
                return IcmpUtil.getIcmpCodeDescription(icmpNumber, this.getRawValue());
            }
        }
        return null;
    }

    @Override
    public Integer getRawValue() {
        return FFDataHelper.byteArrayToInt(getByteValue());
    }

    @Override
    public int compareTo(FFIcmpCode o) {
        String thisIcmpCodeName = this.getObjectValue();
        String otherIcmpCodeName = o.getObjectValue();

        // Reference equality catches two nulls or the same string; equal but distinct strings
        // reach the final compareTo and still give 0.
        if (thisIcmpCodeName == otherIcmpCodeName) {
            return 0;
        } else if (thisIcmpCodeName == null && otherIcmpCodeName != null) {
            // A null description sorts after any text.
            return 1;
        } else if (thisIcmpCodeName != null && otherIcmpCodeName == null) {
            return -1;
        } else {
            return thisIcmpCodeName.compareTo(otherIcmpCodeName);
        }
    }
}
