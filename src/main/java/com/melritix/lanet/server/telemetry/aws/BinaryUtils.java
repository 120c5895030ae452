package com.melritix.lanet.server.telemetry.aws;

/**
 * Hexadecimal text to and from bytes.
 */
public final class BinaryUtils {

    private BinaryUtils() {
    }

    /**
     * @return the lower-case hexadecimal form of data, two digits per byte
     */
    public static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    /**
     * @param hexData hexadecimal digits, two per byte, in either case
     * @throws IllegalArgumentException if the text has an odd length or a non-hexadecimal digit
     */
    public static byte[] fromHex(String hexData) {
        if (hexData.length() % 2 != 0) {
            throw new IllegalArgumentException("odd number of hex digits: " + hexData);
        }
        byte[] result = new byte[hexData.length() / 2];
        for (int i = 0; i < result.length; i++) {
            int high = Character.digit(hexData.charAt(2 * i), 16);
            int low = Character.digit(hexData.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("invalid hex digit in: " + hexData);
            }
            result[i] = (byte) ((high << 4) | low);
        }
        return result;
    }
}
