/*
 * Wraps a one-byte field. Both the object value and the raw value are the first byte of the array,
 * and ordering uses the byte's signed value.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

public class FFDefaultByteValue extends AbstractFlexFlowFieldValue<Byte, Byte> implements
        FlexFlowFieldValue<Byte, Byte>, Comparable<FFDefaultByteValue> {

    public FFDefaultByteValue(byte[] value) {
        super(value);
    }

    public FFDefaultByteValue(byte value) {
        super(new byte[] { value });
    }

    @Override
    public FFDefaultByteValue newInstance(byte[] value) {
        return new FFDefaultByteValue(value);
    }

    @Override
    public Byte getObjectValue() {
        return getRawValue();
    }

    @Override
    public Byte getRawValue() {
        // Only index 0 is read, and any further bytes are ignored; an empty array throws
        // ArrayIndexOutOfBoundsException.
        return getByteValue()[0];
    }

    @Override
    public int compareTo(FFDefaultByteValue o) {
        // Signed comparison: 0x80 reads as -128, so it sorts before 0x01.
        Byte thisByteValue = getRawValue();
        Byte otherByteValue = o.getRawValue();

        return thisByteValue.compareTo(otherByteValue);
    }

}
