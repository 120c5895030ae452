/*
 * Maps a one-byte engine type code to a label. Codes 0, 1 and 2 get names, any other byte is shown
 * as its signed decimal value, and instances sort alphabetically by that text.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

public class FFEngineType extends AbstractFlexFlowFieldValue<String, Byte> implements FlexFlowFieldValue<String, Byte>, Comparable<FFEngineType> {

    public FFEngineType(byte[] value) {
        super(value);
    }

    public FFEngineType(byte value) {
        super(new byte[] {value});
    }

    @Override
    public FFEngineType newInstance(byte[] value) {
        return new FFEngineType(value);
    }

    @Override
    public String getObjectValue() {
        if (getRawValue() == 0x00) {
            return "RP";
        } else if (getRawValue() == 0x01) {
            return "VIP/Linecard";
        } else if (getRawValue() == 0x02) {
            return "PFC/DFC";
        }
        // Bytes are signed, so 0xFF prints as "-1"; numeric text sorts before the labels in
        // compareTo.
        return String.valueOf(getRawValue());
    }

    @Override
    public Byte getRawValue() {
        return getByteValue()[0];
    }

    @Override
    public int compareTo(FFEngineType o) {
        return this.getObjectValue().compareTo(o.getObjectValue());
    }

}
