package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.ip.port.Dscp;

/**
 * Type of service byte; the object value is the DSCP in its upper six bits. For example, TOS 0xB8
 * (184) is DSCP 46 (EF).
 */
public class FFTos extends AbstractFlexFlowFieldValue<Dscp, Byte> implements FlexFlowFieldValue<Dscp, Byte>, Comparable<FFTos> {

    public FFTos(byte[] value) {
        super(value);
    }

    public FFTos(byte value) {
        super(new byte[]{value});
    }

    @Override
    public FFTos newInstance(byte[] value) {
        return new FFTos(value);
    }

    @Override
    public Dscp getObjectValue() {
        return Dscp.forValue((getRawValue() & 0xFF) >> 2);
    }

    @Override
    public Byte getRawValue() {
        // Only the first byte counts; an empty array throws here.
        return getByteValue()[0];
    }

    @Override
    public int compareTo(FFTos o) {
        // Unsigned comparison of the TOS bytes.
        return Integer.compare(getRawValue() & 0xFF, o.getRawValue() & 0xFF);
    }
}
