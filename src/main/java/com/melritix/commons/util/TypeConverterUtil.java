package com.melritix.commons.util;

/**
 * This is a utility class for
 * numeric unsigned type conversions to proper numeric types in java.
 *
 */
public class TypeConverterUtil {

    /**
     * Converts an unsigned byte to an int by converting the data to the next
     * highest primitive type and performing a mask to discard the sign extension.
     *
     * @param unsignedByte Input byte containing an unsigned byte value.
     *
     * @return An int in the range 0..255 representing the unsigned value of the input byte.
     */
    public static int getUnsignedByte(byte unsignedByte) {
        // The byte is sign-extended to int first, so the mask is needed: (byte) -1 gives 255 and
        // (byte) 0x80 gives 128.
        return unsignedByte & 0xff;
    }

    /**
     * Converts an unsigned short to an int by converting the data to the next
     * highest primitive type and performing a mask to discard the sign extension.
     *
     * @param unsignedShort Input short containing an unsigned short value.
     *
     * @return An int in the range 0..65535 representing the unsigned value of the input short.
     */
    public static int getUnsignedShort(short unsignedShort) {
        // For example (short) -1 gives 65535.
        return unsignedShort & 0xffff;
    }

    /**
     * Converts an unsigned int to a long by converting the data to the next
     * highest primitive type and performing a mask to discard the sign extension.
     *
     * @param unsignedInt Input int containing an unsigned int value.
     *
     * @return A long in the range 0..4294967295 representing the unsigned value of the input int.
     */
    public static long getUnsignedInt(int unsignedInt) {
        // The L suffix makes the mask a long. As an int, 0xFFFFFFFF is -1 and would keep the sign
        // extension. For example -1 gives 4294967295.
        return unsignedInt & 0x00000000FFFFFFFFL;
    }
}
