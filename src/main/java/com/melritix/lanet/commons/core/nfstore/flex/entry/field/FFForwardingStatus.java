/*
 * Decodes a forwarding status field into text. The stored bytes are read as a short. The bits
 * above the sixth select a category (unknown, forwarded, dropped or consumed), and the low four
 * bits select a reason within it. Values outside those categories fall back to the first stored
 * byte in decimal, and instances sort alphabetically by the text.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;

public class FFForwardingStatus extends AbstractFlexFlowFieldValue<String, Byte> implements FlexFlowFieldValue<String, Byte>, Comparable<FFForwardingStatus> {

    public FFForwardingStatus(byte[] value) {
        super(value);
    }

    public FFForwardingStatus(byte value) {
        super(new byte[] {value});
    }

    @Override
    public FFForwardingStatus newInstance(byte[] value) {
        return new FFForwardingStatus(value);
    }

    @Override
    public String getObjectValue() {
        // Example: 0x0083 is 131; 131 >> 6 is 2 (dropped) and 131 & 0x0F is 3, giving "Dropped:
        // Unroutable". 0x0042 gives category 1 and code 2, "Forwarded: not Fragmented".
        short rawValue = FFDataHelper.byteArrayToShort(getByteValue());

        short firstBits = (short) (rawValue >> 6);
        // Only the low four bits form the code, so bits 4 and 5 of the value never change the
        // text.
        byte code = (byte) (rawValue & 0x0F);

        if (firstBits == 0x00) {
            return "Unknown";

        } else if (firstBits == 0x01) {
            if (code == 0x00) {
                return "Forwarded";
            } else if (code == 0x01) {
                return "Forwarded: Fragmented";
            } else if (code == 0x02) {
                return "Forwarded: not Fragmented";
            } else {
                // Forwarded codes 3 to 15 have no specific name and share the plain label.
                return "Forwarded";
            }

        } else if (firstBits == 0x02) {
            if (code == 0x00) {
                return "Dropped";
            } else if (code == 0x01) {
                return "Dropped: ACL Deny";
            } else if (code == 0x02) {
                return "Dropped: ACL Drop";
            } else if (code == 0x03) {
                return "Dropped: Unroutable";
            } else if (code == 0x04) {
                return "Dropped: Adjcency";
            } else if (code == 0x05) {
                return "Dropped: Fragmentation & DF Set";
            } else if (code == 0x06) {
                return "Dropped: Bad Header Checksum";
            } else if (code == 0x07) {
                return "Dropped: Bad Total Length";
            } else if (code == 0x08) {
                return "Dropped: Bad Header Length";
            } else if (code == 0x09) {
                return "Dropped: Bad TTL";
            } else if (code == 0x0A) {
                return "Dropped: Policer";
            } else if (code == 0x0B) {
                return "Dropped: WRED";
            } else if (code == 0x0C) {
                return "Dropped: RPF";
            } else if (code == 0x0D) {
                return "Dropped: For us";
            } else if (code == 0x0E) {
                return "Dropped: Bad Output Interface";
            } else if (code == 0x0F) {
                return "Dropped: Hardware";
            } else {
                return "Dropped";
            }

        } else if (firstBits == 0x03) {
            if (code == 0x00) {
                return "Consumed: (Unknown)";
            } else if (code == 0x01) {
                return "Consumed: Terminate Punt Adjacency";
            } else if (code == 0x02) {
                return "Consumed: Terminate Incomplete Adjacency";
            } else if (code == 0x03) {
                return "Consumed: Terminate For Us";
            } else {
                // Consumed codes 4 to 15 share the plain label.
                return "Consumed";
            }
        }

        // Reached when the shifted value is not 0 to 3, meaning the short is negative or at least
        // 256; the text then comes from the first byte alone, not from the whole short.
        return String.valueOf(getRawValue());
    }

    @Override
    public Byte getRawValue() {
        // Returns only the first byte, even when the field holds two bytes.
        return getByteValue()[0];
    }

    @Override
    public int compareTo(FFForwardingStatus o) {
        return this.getObjectValue().compareTo(o.getObjectValue());
    }

}
