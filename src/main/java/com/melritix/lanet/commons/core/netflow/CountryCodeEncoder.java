/*
 * Packs a two-character country code into an int, with the first character in the second byte and
 * the second in the low byte, and unpacks it again.
 */
package com.melritix.lanet.commons.core.netflow;

import com.melritix.commons.util.ValidationUtils;

public final class CountryCodeEncoder {

    private CountryCodeEncoder() {
        // utility class
    }

    public static int encode(String countryCode) {
        ValidationUtils.checkNull(countryCode);

        if (countryCode.length() != 2) {
            throw new IllegalArgumentException("country code must be two characters");
        }

        // For example, "US" gives (85 << 8) | 83 = 21843.
        int value = (countryCode.charAt(0) << 8) |
                countryCode.charAt(1);

        return value;
    }

    public static String decode(int value) {
        // Decoding keeps only the low two bytes, so 21843 gives back 'U' and 'S'.
        int char1 = (value >> 8) & 0xFF;
        int char2 = value & 0xFF;

        return "" + ((char) char1) + ((char) char2);
    }
}
