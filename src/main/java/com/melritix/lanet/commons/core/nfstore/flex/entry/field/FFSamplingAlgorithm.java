/*
 * Turns a single-byte sampling-mode field into a text description of the mode.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

public class FFSamplingAlgorithm extends AbstractFlexFlowFieldValue<String, Byte> implements FlexFlowFieldValue<String, Byte>, Comparable<FFSamplingAlgorithm> {

    public FFSamplingAlgorithm(byte[] value) {
        super(value);
    }

    public FFSamplingAlgorithm(byte value) {
        super(new byte[]{value});
    }

    @Override
    public FFSamplingAlgorithm newInstance(byte[] value) {
        return new FFSamplingAlgorithm(value);
    }

    /**
     * Codes 0, 1 and 2 map to fixed descriptions. Any other byte becomes its signed decimal text,
     * so 5 gives "5" and 0xFF gives "-1".
     */
    @Override
    public String getObjectValue() {
        if (getRawValue() == 0) {
            return "No sampling mode configured";
        } else if (getRawValue() == 1) {
            return "Packet Interval sampling mode configured";
        } else if (getRawValue() == 2) {
            return "Random sampling mode configured";
        }
        return String.valueOf(getRawValue());
    }

    /**
     * Only the first byte is read, so the value must hold at least one byte.
     */
    @Override
    public Byte getRawValue() {
        return getByteValue()[0];
    }

    /**
     * Compares the description strings, not the codes. Digit strings such as "5" sort before "No
     * sampling...", which sorts before "Packet..." and then "Random...".
     */
    @Override
    public int compareTo(FFSamplingAlgorithm o) {
        return getObjectValue().compareTo(o.getObjectValue());
    }

}
