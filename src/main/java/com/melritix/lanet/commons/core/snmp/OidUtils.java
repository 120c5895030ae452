package com.melritix.lanet.commons.core.snmp;

import com.melritix.commons.util.ValidationUtils;

/**
 * Utility class for SNMP OIDs.
 */
public class OidUtils {

    private OidUtils() {
    }

    /**
     * Parse OIDs octets only, ASCII values between 32 and 127 are parsed to ASCII
     * characters, the others are skipped.
     *
     * @param oid to parse.
     * @return the parsed OID.
     */
    public static String parseOidOctetsToString(Oid oid) {
        ValidationUtils.checkNull(oid);
        int[] octets = oid.toIntegers();
        StringBuilder sb = new StringBuilder();
        for (int asciiValue : octets) {
            // Keeps values 32 through 127, which includes 127. Negative and larger values are
            // dropped with no placeholder, so the output can be shorter than the OID.
            if (asciiValue >= 32 && asciiValue < 128) {
                sb.append((char) asciiValue);
            }
        }
        return sb.toString();
    }

}
