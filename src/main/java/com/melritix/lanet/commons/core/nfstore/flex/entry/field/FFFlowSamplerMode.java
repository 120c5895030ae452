/*
 * Maps a one-byte flow sampler mode to a label, with one label each for codes 0 to 5, and sorts
 * instances alphabetically by that label.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

public class FFFlowSamplerMode extends AbstractFlexFlowFieldValue<String, Byte> implements FlexFlowFieldValue<String, Byte>, Comparable<FFFlowSamplerMode> {

    public FFFlowSamplerMode(byte[] value) {
        super(value);
    }

    public FFFlowSamplerMode(byte value) {
        super(new byte[] {value});
    }

    @Override
    public FFFlowSamplerMode newInstance(byte[] value) {
        return new FFFlowSamplerMode(value);
    }

    @Override
    public String getObjectValue() {
        if (getRawValue() == 0x00) {
            return "Deterministic";
        } else if (getRawValue() == 0x01) {
            return "Unknown";
        } else if (getRawValue() == 0x02) {
            return "Random";
        } else if (getRawValue() == 0x03) {
            return "VPN";
        } else if (getRawValue() == 0x04) {
            return "BGP";
        } else if (getRawValue() == 0x05) {
            return "LDP";
        }
        // Other codes print as signed decimal, including negative bytes such as 0xFF, which shows
        // as "-1". Because they begin with a digit or '-', they sort ahead of every label in
        // compareTo.
        return String.valueOf(getRawValue());
    }

    @Override
    public Byte getRawValue() {
        return getByteValue()[0];
    }

    @Override
    public int compareTo(FFFlowSamplerMode o) {
        return this.getObjectValue().compareTo(o.getObjectValue());
    }
}
