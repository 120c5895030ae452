/*
 * Wraps a one-byte flow direction field. The first stored byte is the raw value, and
 * NFDataDirection.getEnumFromFlowValue maps it to the enum returned as the object value. Instances
 * sort by that enum's name.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.netflow.collector.NFDataDirection;

public class FFDirection extends AbstractFlexFlowFieldValue<NFDataDirection, Byte> implements FlexFlowFieldValue<NFDataDirection, Byte>, Comparable<FFDirection> {

    public FFDirection(byte[] value) {
        super(value);
    }

    public FFDirection(byte value) {
        // A single byte is wrapped in a one-element array, so getRawValue reads it back as index
        // 0.
        this(new byte[] {value});
    }

    @Override
    public FFDirection newInstance(byte[] value) {
        return new FFDirection(value);
    }

    @Override
    public NFDataDirection getObjectValue() {
        return NFDataDirection.getEnumFromFlowValue(getRawValue());
    }

    @Override
    public Byte getRawValue() {
        return getByteValue()[0];
    }

    @Override
    public int compareTo(FFDirection o) {
        NFDataDirection thisDataDir = this.getObjectValue();
        NFDataDirection otherDataDir = o.getObjectValue();
        // Orders by the text of the constant names, not by enum ordinal or raw byte, so the order
        // follows the alphabet of the names.
        return thisDataDir.name().compareTo(otherDataDir.name());
    }
}
