/*
 * Derives a total L4 byte count instead of decoding its own bytes. Once a flex data entry is
 * attached, every call reads the inbound and outbound L4 byte-count fields of that entry and sums
 * them. Without an entry the value is null, and the raw value is the same derived sum.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.Objects;

/**
 * Will represent an AnyConnect L4 Bytes (Total) field.
 */
public class FFAnyConnectL4BytesTotal extends AbstractFlexFlowFieldValue<Long, Long> implements FlexFlowFieldDerivedValue<Long, Long>, Comparable<FFAnyConnectL4BytesTotal> {

    /**
     * Null until setFlexDataEntry runs; getObjectValue and compareTo both depend on it.
     */
    private FlexDataEntry entry;

    /**
     * Constructor.
     *
     * @param value the byte array
     */
    public FFAnyConnectL4BytesTotal(byte[] value) {
        super(value);
    }

    @Override
    public FFAnyConnectL4BytesTotal newInstance(byte[] value) {
        return new FFAnyConnectL4BytesTotal(value);
    }

    @Override
    public void setFlexDataEntry(FlexDataEntry entry) {
        this.entry = entry;
    }

    @Override
    public void setInfoElementId(InfoElementId infoElementId) {
        // Do nothing.
    }

    @Override
    public Long getObjectValue() {
        Long result = null;
        // Each field is fetched with an empty FFDefaultLongValue passed as the fallback argument.
        if (entry != null) {
            // Read fields.
            FFDefaultLongValue inL4Bytes = (FFDefaultLongValue) entry.getFieldValue(SnmpInfoElements.NVZFLOW_L4_BYTE_COUNT_IN, new FFDefaultLongValue(new byte[0]));
            FFDefaultLongValue outL4Bytes = (FFDefaultLongValue) entry.getFieldValue(SnmpInfoElements.NVZFLOW_L4_BYTE_COUNT_OUT, new FFDefaultLongValue(new byte[0]));
            // Sum values.
            result = inL4Bytes.getObjectValue() + outL4Bytes.getObjectValue();
        }

        return result;
    }

    @Override
    public Long getRawValue() {
        return getObjectValue();
    }

    @Override
    public int compareTo(FFAnyConnectL4BytesTotal o) {
        Long thisValue = getObjectValue();
        Long otherValue = o.getObjectValue();

        // Equal values give 0; otherwise the result is the sign of the difference, so 500 against
        // 300 gives 1.
        return Objects.equals(thisValue, otherValue) ? 0 : (thisValue - otherValue > 0 ? 1 : -1);
    }
}
