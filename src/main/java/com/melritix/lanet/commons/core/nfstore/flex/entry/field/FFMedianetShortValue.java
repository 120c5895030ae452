/*
 * Keeps a two-byte field whose object value is the byte array itself, while the decoded short is
 * used only for the invalid check and ordering. A short whose 16 bits are all ones marks a missing
 * value, and compareTo places such values after every valid one.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;

public class FFMedianetShortValue extends AbstractFlexFlowFieldValue<byte[], Short>
        implements InvalidFlexFlowFieldValue<byte[], Short>, Comparable<FFMedianetShortValue> {

    public FFMedianetShortValue(byte[] value) {
        super(value);
    }

    public FFMedianetShortValue(short value) {
        super(FFDataHelper.shortToByteArray(value));
    }

    @Override
    public FFMedianetShortValue newInstance(byte[] value) {
        return new FFMedianetShortValue(value);
    }

    /**
     * Unboxing extends the sign, so a short of -1 becomes int -1; masking keeps the low 16 bits
     * and yields 65535.
     */
    @Override
    public boolean isInvalid() {
        // 65535 == Short, read as unsigned
        return (getRawValue() & 0xFFFF) == 65535L;
    }

    @Override
    public byte[] getObjectValue() {
        // Hands back what getByteValue returns rather than a decoded number, so callers see the
        // encoded bytes.
        return this.getByteValue();
    }

    @Override
    public Short getRawValue() {
        return FFDataHelper.byteArrayToShort(getByteValue());
    }

    @Override
    public int compareTo(FFMedianetShortValue o) {
        if ((this.isInvalid()) && (o.isInvalid())) {
            return 0;
        } else if (this.isInvalid()) {
            return 1;
        } else if (o.isInvalid()) {
            return -1;
        } else {
            // Valid values compare as signed shorts, so a negative short such as -2 sorts before
            // 1.
            Short thisShortValue = this.getRawValue();
            Short otherShortValue = o.getRawValue();
            return thisShortValue.compareTo(otherShortValue);
        }
    }
}
