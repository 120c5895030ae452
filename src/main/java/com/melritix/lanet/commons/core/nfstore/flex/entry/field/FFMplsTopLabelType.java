/*
 * Reads the first byte of the field as a label-type code and maps 0 to 5 onto fixed names, falling
 * back to the decimal byte for any other code. compareTo orders by these strings, so names and
 * numeric fallbacks mix alphabetically; for example "BGP" comes before "LDP" and "10" before "9".
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

public class FFMplsTopLabelType extends AbstractFlexFlowFieldValue<String, Byte>
        implements FlexFlowFieldValue<String, Byte>, Comparable<FFMplsTopLabelType> {

    public FFMplsTopLabelType(byte[] value) {
        super(value);
    }

    public FFMplsTopLabelType(byte value) {
        super(new byte[] {value});
    }

    @Override
    public FFMplsTopLabelType newInstance(byte[] value) {
        return new FFMplsTopLabelType(value);
    }

    @Override
    public String getObjectValue() {
        if (getRawValue() == 0) {
            return "Unknown";
        } else if (getRawValue() == 1) {
            return "TE-MIDPT";
        } else if (getRawValue() == 2) {
            return "Pseudowire";
        } else if (getRawValue() == 3) {
            return "VPN";
        } else if (getRawValue() == 4) {
            return "BGP";
        } else if (getRawValue() == 5) {
            return "LDP";
        }
        // Bytes are signed, so a stored 0xC8 appears as "-56".
        return String.valueOf(getRawValue());
    }

    @Override
    public Byte getRawValue() {
        return this.getByteValue()[0];
    }

    @Override
    public int compareTo(FFMplsTopLabelType o) {
        return this.getObjectValue().compareTo(o.getObjectValue());
    }
}
