/*
 * Resolves an integer code held as bytes into display text through an optional
 * FlexFlowOptionsMapper. With a value processor set, this field is the key into the mapper's
 * options map, and the processor reads the matched entry. With only a mapper, the decimal code is
 * mapped as a string. In every other case the decimal code is returned. For one specific info
 * element, a 2-byte code gets a second lookup in padded form.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsMapper;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

import java.util.Map;

public class FFLiveActionMappedField extends AbstractFlexFlowFieldValue<String, Integer> implements FlexFlowFieldMappedValue<String, String, Integer>, Comparable<FFLiveActionMappedField> {

    private FlexFlowOptionsMapper flexFlowOptionsMapper;

    public FFLiveActionMappedField(byte[] value) {
        super(value);
    }

    /**
     * Converts the int with intToByteArray, so getRawValue reads it back with byteArrayToInt.
     */
    public FFLiveActionMappedField(int value) {
        this(FFDataHelper.intToByteArray(value));
    }

    @Override
    public FFLiveActionMappedField newInstance(byte[] value) {
        return new FFLiveActionMappedField(value);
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
        int mapIndex = getRawValue();
        if (flexFlowOptionsMapper != null && flexFlowOptionsMapper.getFlowOptionsTypeValueProcessor() != null) {
            Map<Object, NetFlowEntry> entryMap = flexFlowOptionsMapper.getOptionsMap();
            // The lookup is keyed on this field object. A miss here goes to the padded retry and
            // then to the decimal code, never to the string mapping.
            NetFlowEntry entry = entryMap.get(this);
            if (entry != null) {
                Object returnObject = flexFlowOptionsMapper.getFlowOptionsTypeValueProcessor().getValue(entry);
                return String.valueOf(returnObject);
            }
            // the options map may hold this event id as a 32-bit value while the field is 16 bits long,
            // so check again with the 2 bytes zero-padded to 4 bytes
            if (SnmpInfoElements.FW_HSL_EXT_EVENT.getId().equals(flexFlowOptionsMapper.getInfoElementId())) {
                byte[] array = getByteValue();
                if(array.length == 2) {
                    // Example: bytes {0x01, 0x02} are retried as a new instance built over {0x00,
                    // 0x00, 0x01, 0x02}. Fields of any other length skip the retry.
                    entry = entryMap.get(newInstance(new byte[] { 0, 0, array[0], array[1] }));
                    if (entry != null) {
                        Object returnObject = flexFlowOptionsMapper.getFlowOptionsTypeValueProcessor().getValue(entry);
                        return String.valueOf(returnObject);
                    }
                }
            }

        } else if (flexFlowOptionsMapper != null) {
            String mappedValue = flexFlowOptionsMapper.getMappedString(String.valueOf(mapIndex));
            // A missing string mapping falls back to the decimal code; for example, code 12 with
            // no mapping gives "12".
            return mappedValue == null ? String.valueOf(mapIndex) : mappedValue;
        }
        return String.valueOf(mapIndex);
    }

    @Override
    public Integer getRawValue() {
        return FFDataHelper.byteArrayToInt(getByteValue());
    }

    /**
     * Ordering is lexicographic on the resolved text, not numeric on the code.
     */
    @Override
    public int compareTo(FFLiveActionMappedField o) {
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
