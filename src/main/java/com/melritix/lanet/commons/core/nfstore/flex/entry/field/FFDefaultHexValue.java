/*
 * Shows a field's bytes as lowercase hexadecimal text, which is built once in the constructor. The
 * raw value is the byte array as returned by getByteValue.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

public class FFDefaultHexValue extends AbstractFlexFlowFieldValue<String, byte[]> {

    private final String objectHexValue;

    public FFDefaultHexValue(byte[] value) {
        super(value);

        // Two digits per byte, with no separator: {0x0A, (byte) 0xFF} becomes "0aff", and an empty
        // array gives "".
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < value.length; i++) {
            buffer.append(String.format("%02x", value[i]));
        }
        objectHexValue = buffer.toString();
    }

    @Override
    public FlexFlowFieldValue<String, byte[]> newInstance(byte[] value) {
        return new FFDefaultHexValue(value);
    }

    @Override
    public String getObjectValue() {
        return objectHexValue;
    }

    @Override
    public byte[] getRawValue() {
        return getByteValue();
    }

}
