/*
 * Static helpers that turn request strings into an interface index, a Long or an Ipv4Address. Bad
 * input is reported as IllegalArgumentException carrying a message the caller supplies. The two
 * OrNull helpers treat null or empty input as absent and return null, while the index helper
 * rejects it.
 */
package com.melritix.lanet.server.rest.requests;

import com.melritix.commons.ex.ParseException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;

import org.apache.parquet.Strings;

public class RequestValidationUtils {

    private RequestValidationUtils() {
    }

    public static int getInterfaceIndexFromString(String ifIndexString,
                                           String nullErrorString,
                                           String emptyStringErrorString,
                                           String numberFormatExceptionErrorString,
                                           String negativeValueErrorString) throws IllegalArgumentException {
        // The caller's four messages are themselves checked before the input is examined.
        ValidationUtils.checkEmptyString(nullErrorString);
        ValidationUtils.checkEmptyString(emptyStringErrorString);
        ValidationUtils.checkEmptyString(numberFormatExceptionErrorString);
        ValidationUtils.checkEmptyString(negativeValueErrorString);
        ValidationUtils.checkNull(ifIndexString, nullErrorString);
        ValidationUtils.checkEmptyString(ifIndexString, emptyStringErrorString);
        int ifIndex;
        try {
            // "12" returns 12. "-3" parses and then raises the negative-value message, which the
            // catch does not intercept because it only catches NumberFormatException. "abc", or
            // "3000000000" (which overflows int), raises the number-format message.
            ifIndex = Integer.parseInt(ifIndexString);
            if (ifIndex < 0) {
                throw new IllegalArgumentException(negativeValueErrorString);
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(numberFormatExceptionErrorString);
        }
        return ifIndex;
    }

    public static Long getLongFromStringOrNull(String longString,
                                               String numberFormatExceptionErrorString) {
        // Null or empty gives null. Any other text must parse as a long, so " 5", with its space,
        // raises the caller's message; this helper does not check that message first.
        if (Strings.isNullOrEmpty(longString)) {
            return null;
        }
        try {
            return Long.valueOf(longString);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(numberFormatExceptionErrorString);
        }
    }

    public static Ipv4Address getIpv4AddressFromStringOrNull(String ipAddressString,
                                                             String parseErrorString) {
        // The message is checked before the input. A ParseException from Ipv4Address.parse is
        // rethrown as IllegalArgumentException without its cause.
        ValidationUtils.checkEmptyString(parseErrorString);
        if (Strings.isNullOrEmpty(ipAddressString)) {
            return null;
        }
        try {
            return Ipv4Address.parse(ipAddressString);
        } catch (ParseException e) {
            throw new IllegalArgumentException(parseErrorString);
        }
    }
}
