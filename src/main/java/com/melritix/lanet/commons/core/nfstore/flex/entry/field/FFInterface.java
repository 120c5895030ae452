/*
 * Turns an interface index stored in the field's bytes into a display string. Two reserved indexes
 * get fixed names. Any other index is resolved through an optional FlexFlowOptionsMapper, in one
 * of two ways: the mapper's value processor reads the options-map entry keyed by this field, or
 * the decimal index string is mapped directly. When nothing resolves, the decimal index itself is
 * returned. The mapped value and the ordering both use this string.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsMapper;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

import java.util.Map;

public class FFInterface extends AbstractFlexFlowFieldValue<String, Integer> implements FlexFlowFieldMappedValue<String, String, Integer>, Comparable<FFInterface> {

    private FlexFlowOptionsMapper flexFlowOptionsMapper;

    public FFInterface(byte[] value) {
        super(value);
    }

    /**
     * Converts the int to bytes with FFDataHelper.intToByteArray, so getRawValue reads it back
     * through the matching byteArrayToInt.
     */
    public FFInterface(int value) {
        this(FFDataHelper.intToByteArray(value));
    }

    @Override
    public FFInterface newInstance(byte[] value) {
        return new FFInterface(value);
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
        int interfaceIndex = getRawValue();
        // Example: index Integer.MAX_VALUE (2147483647) gives "Local", while 0 and -1 both give
        // "Null0". These checks run before any mapper lookup, so a mapper cannot rename these
        // indexes.
        if (interfaceIndex == Integer.MAX_VALUE) {
            return "Local";
        } else if (interfaceIndex == 0 || interfaceIndex == -1) {
            return "Null0";
        } else if (flexFlowOptionsMapper != null && flexFlowOptionsMapper.getFlowOptionsTypeValueProcessor() != null) {
            Map<Object, NetFlowEntry> entryMap = flexFlowOptionsMapper.getOptionsMap();
            // The field object itself is the map key. If a processor is set but no entry matches,
            // the string mapping below is not tried, and the method falls through to the plain
            // index.
            NetFlowEntry entry = entryMap.get(this);
            if (entry != null) {
                Object returnObject = flexFlowOptionsMapper.getFlowOptionsTypeValueProcessor().getValue(entry);
                return String.valueOf(returnObject);
            }
        } else if (flexFlowOptionsMapper != null) {
            String mappedValue = flexFlowOptionsMapper.getMappedString(String.valueOf(interfaceIndex));
            if (mappedValue == null) {
                return String.valueOf(interfaceIndex);
            } else {
                return mappedValue;
            }
        }
        return String.valueOf(interfaceIndex);
    }

    @Override
    public Integer getRawValue() {
        return FFDataHelper.byteArrayToInt(getByteValue());
    }

    /**
     * Comparison is lexicographic on the display string, so with no mapping index 10 sorts before
     * index 9.
     */
    @Override
    public int compareTo(FFInterface o) {
        // Value to compare is interface name
        String thisInterface = getObjectValue();
        String otherInterface = o.getObjectValue();
        return thisInterface.compareTo(otherInterface);
    }
}
