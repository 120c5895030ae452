/*
 * Holds a group tag whose bytes decode to an integer and shows it as a string. When an options
 * mapper with a value processor is set, the object looks itself up as a key in the mapper's
 * options map. The processor then turns the matching NetFlowEntry into the display value. With no
 * mapper or no match, the decimal form of the raw integer is used. The first result is cached, so
 * the mapper must be set before getObjectValue is first called.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsMapper;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

import java.util.Map;

public class FFCtsGroupTag extends AbstractFlexFlowFieldValue<String, Integer> implements
        FlexFlowFieldMappedValue<String, String, Integer>, Comparable<FFCtsGroupTag> {

    private FlexFlowOptionsMapper flexFlowOptionsMapper;
    /**
     * Cache filled by the first call to getObjectValue; it is never reset.
     */
    private String objectValue;

    public FFCtsGroupTag(byte[] value) {
        super(value);
    }

    public FFCtsGroupTag(byte value) {
        super(new byte[] { value });
    }

    @Override
    public FFCtsGroupTag newInstance(byte[] value) {
        return new FFCtsGroupTag(value);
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
        // Once cached, the value no longer follows later changes to the mapper or its map.
        if (objectValue != null) {
            return objectValue;
        } else if (this.flexFlowOptionsMapper != null
                && this.flexFlowOptionsMapper.getFlowOptionsTypeValueProcessor() != null) {
            Map<Object, NetFlowEntry> entryMap = this.flexFlowOptionsMapper.getOptionsMap();
            // Uses this object itself as the map key, so a match depends on how the key type
            // defines equality.
            NetFlowEntry entry = entryMap.get(this);
            if (entry != null) {
                Object returnObject = this.flexFlowOptionsMapper.getFlowOptionsTypeValueProcessor().getValue(entry);
                objectValue = String.valueOf(returnObject);
                return objectValue;
            }
        }
        // Fallback when there is no mapper, no processor or no map entry; for example, the bytes
        // of 42 give "42".
        objectValue = getRawValue().toString();
        return objectValue;
    }

    @Override
    public Integer getRawValue() {
        return FFDataHelper.byteArrayToInt(getByteValue());
    }

    @Override
    public int compareTo(FFCtsGroupTag o) {
        // Compares the display strings as text, so "10" sorts before "9".
        return getObjectValue().compareTo(o.getObjectValue());
    }

}
