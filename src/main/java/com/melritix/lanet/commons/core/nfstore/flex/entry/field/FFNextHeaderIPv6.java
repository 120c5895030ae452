/*
 * Names the IPv6 next-header byte through the StandardIpProtocol lookup and falls back to the
 * number when the lookup returns null. Ordering compares the resulting strings, so display names
 * and numeric fallbacks interleave alphabetically.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;

public class FFNextHeaderIPv6 extends AbstractFlexFlowFieldValue<String, Byte> implements FlexFlowFieldValue<String, Byte>, Comparable<FFNextHeaderIPv6> {

    public FFNextHeaderIPv6(final byte[] value) {
        super(value);
    }

    public FFNextHeaderIPv6(final byte value) {
        super(new byte[] {value});
    }

    @Override
    public FlexFlowFieldValue<String, Byte> newInstance(final byte[] value) {
        return new FFNextHeaderIPv6(value);
    }

    @Override
    public String getObjectValue() {
        // intValue keeps the sign, so byte values from 128 to 255 reach the lookup as negatives;
        // for example, 0xFF arrives as -1.
        final int value = getRawValue().intValue();
        final StandardIpProtocol protocol = StandardIpProtocol.getEnumOrNullForValue(value);
        return (protocol == null) ? Integer.toString(value) : protocol.getDisplayName();
    }

    @Override
    public Byte getRawValue() {
        return this.getByteValue()[0];
    }

    @Override
    public int compareTo(final FFNextHeaderIPv6 o) {
        return this.getObjectValue().compareTo(o.getObjectValue());
    }
}
