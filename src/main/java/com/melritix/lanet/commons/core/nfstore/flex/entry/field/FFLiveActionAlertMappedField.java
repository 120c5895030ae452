/*
 * Resolves a numeric value, stored as bytes and read as a long, into display text through an
 * optional FlexFlowOptionsMapper. With a value processor set, this field is looked up in the
 * mapper's options map and the processor reads the matching entry. With only a mapper, the decimal
 * value is mapped as a string. Otherwise, or when no match is found, the decimal value is
 * returned. toString, the mapped value and the ordering all use that text.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsMapper;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

import java.util.Map;

public class FFLiveActionAlertMappedField extends AbstractFlexFlowFieldValue<String, Long> implements FlexFlowFieldMappedValue<String, String, Long>, Comparable<FFLiveActionAlertMappedField> {

    private FlexFlowOptionsMapper flexFlowOptionsMapper;

    public FFLiveActionAlertMappedField(byte[] value) {
        super(value);
    }

    /**
     * Converts the int to bytes with intToByteArray, while getRawValue reads them back through
     * byteArrayToLong.
     */
    public FFLiveActionAlertMappedField(int value) {
        this(FFDataHelper.intToByteArray(value));
    }

    @Override
    public FFLiveActionAlertMappedField newInstance(byte[] value) {
        return new FFLiveActionAlertMappedField(value);
    }

    @Override
    public void setFlexFlowOptionsMapper(FlexFlowOptionsMapper flexFlowOptionsMapper) {
        this.flexFlowOptionsMapper = flexFlowOptionsMapper;
    }

    @Override
    public String getMappedObjectValue() {
        return getObjectValue();
    }

    @Override
    public String getObjectValue() {
        long mapIndex = getRawValue();
        if (flexFlowOptionsMapper != null && flexFlowOptionsMapper.getFlowOptionsTypeValueProcessor() != null) {
            Map<Object, NetFlowEntry> entryMap = flexFlowOptionsMapper.getOptionsMap();
            // When a processor is set but no entry matches, the string mapping is skipped and the
            // decimal value is returned.
            NetFlowEntry entry = entryMap.get(this);
            if (entry != null) {
                Object returnObject = flexFlowOptionsMapper.getFlowOptionsTypeValueProcessor().getValue(entry);
                return String.valueOf(returnObject);
            }
        } else if (flexFlowOptionsMapper != null) {
            String mappedValue = flexFlowOptionsMapper.getMappedString(String.valueOf(mapIndex));
            // Example: value 7 with a mapping from "7" to "High" gives "High"; with no mapping it
            // gives "7".
            return mappedValue == null ? String.valueOf(mapIndex) : mappedValue;
        }
        return String.valueOf(mapIndex);
    }

    @Override
    public Long getRawValue() {
        return FFDataHelper.byteArrayToLong(getByteValue());
    }

    /**
     * Ordering is lexicographic on the resolved text, so "10" sorts before "9".
     */
    @Override
    public int compareTo(FFLiveActionAlertMappedField o) {
        // Value to compare is interface name
        String thisInterface = getObjectValue();
        String otherInterface = o.getObjectValue();
        return thisInterface.compareTo(otherInterface);
    }

    @Override
    public String toString() {
        return getObjectValue();
    }
}
