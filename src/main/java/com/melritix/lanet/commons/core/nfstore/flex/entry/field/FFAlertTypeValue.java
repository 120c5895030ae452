/*
 * Wraps a four-byte field value as an alert type. The bytes are read as a long, and the low 15
 * bits become the number of an info element id created with the fixed first argument 0x8c22.
 * Instances order by that id's value, so two values that differ only above bit 14 compare equal.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.flexfields.IpfixInfoElementId;

public class FFAlertTypeValue extends AbstractFlexFlowFieldValue<InfoElementId, Long> implements FlexFlowFieldValue<InfoElementId, Long>, Comparable<FFAlertTypeValue> {
    public FFAlertTypeValue(byte[] value) {
        super(value);
    }

    public FFAlertTypeValue(int value) {
        super(FFDataHelper.intToByteArray(value));
    }

    @Override
    public FFAlertTypeValue newInstance(byte[] value) {
        return new FFAlertTypeValue(value);
    }

    /**
     * The alert type is held in the bottom 15 bits of the 4 byte value.
     *
     * @return InfoElementId
     */
    @Override
    public InfoElementId getObjectValue() {
        long longValue = getRawValue();
        // For example, a raw value of 0x18005 masks to 0x0005, which gives element number 5.
        return IpfixInfoElementId.create(0x8c22, 0x7fff & (int)longValue);
    }

    @Override
    public Long getRawValue() {
        return FFDataHelper.byteArrayToLong(getByteValue());
    }

    @Override
    public int compareTo(FFAlertTypeValue o) {
        InfoElementId thisString = getObjectValue();
        InfoElementId otherString = o.getObjectValue();
        return Long.compare(thisString.getValue(), otherString.getValue());
    }
}
