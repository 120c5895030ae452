/*
 * Static helpers for raw integer values: one flags three sentinel values and the other turns a
 * packed int into a readable path label, choosing the format by which 16-bit half of the value is
 * non-zero.
 */
package com.melritix.lanet.commons.core.nfstore.query.aggregation.type.pfr;

public class Pfrv3Utils {

    /**
     * Masks for the upper 16 bits and the lower 16 bits of the raw value.
     */
    private static final int BRANCH_TO_DC = 0xFFFF0000;
    private static final int DC_TO_BRANCH = 0x0000FFFF;

    /**
     * True for exactly three values: 65535, 4294967295 and -1. The int literal -1 widens to long
     * -1, which is a different value from 0xFFFFFFFFL.
     */
    public static boolean isInvalidValue(final long value) {
        return value == 0xFFFF
                || value == 0xFFFFFFFFL
                || value == -1;
    }

    /**
     * A null input gives "unknown-null". If any upper 16 bit is set, only the top two bytes are
     * printed: 0x01020304 gives "Branch to DC 1:2". Otherwise the low two bytes are printed:
     * 0x0304 gives "DC to Branch 3:4". The final branch runs only for 0 and gives "Path 0:0:0:0".
     */
    public static String createPathLabel(final Integer rawValueObject) {
        if (rawValueObject == null) {
            return "unknown-null";
        }
        final int rawValue = rawValueObject.intValue();
        if ((rawValue & BRANCH_TO_DC) != 0) {
            // The unsigned shift keeps the top byte in 0..255 even when the sign bit is set.
            final int upper8bits = (rawValue >>> 24);
            final int lower8bits = ((0xFF0000 & rawValue) >> 16);
            return String.format("Branch to DC %d:%d", upper8bits, lower8bits);
        } else if ((rawValue & DC_TO_BRANCH) != 0) {
            // The upper 16 bits are known to be zero here, so this shift leaves only bits 8 to 15.
            final int upper8bits = (rawValue >>> 8);
            final int lower8bits = (0x000000FF & rawValue);
            return String.format("DC to Branch %d:%d", upper8bits, lower8bits);
        } else {
            final int upperUpper8Bits = (rawValue >>> 24);
            final int upperLower8Bits = ((0xFF0000 & rawValue) >> 16);
            final int lowerUpper8Bits = ((0x0000FF00 & rawValue) >> 8);
            final int lowerLower8Bits = (0x000000FF & rawValue);
            return String.format("Path %d:%d:%d:%d", upperUpper8Bits, upperLower8Bits, lowerUpper8Bits, lowerLower8Bits);
        }
    }
}
