/*
 * Reports the JVM's maximum heap size in bytes by finding the single -Xmx launch argument and
 * converting it. The argument text is stripped of the -Xmx prefix and any colon, its last
 * character picks a unit, and the number before it is scaled by powers of 1024. A package-visible
 * entry point accepts the argument text directly instead of reading the JVM's arguments.
 */
package com.melritix.lanet.server.util;

import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.util.ValidationUtils;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class RuntimeArgumentsUtils {

    private static final String XMX_ARGUMENT = "-Xmx";
    private static final String XMX_PARSE_EXCEPTION_MESSAGE = "Unable to parse the Xmx value.";
    /**
     * Only these suffixes are stripped before parsing; a trailing digit instead maps to the
     * internal unit 'b', meaning plain bytes.
     */
    private static final ImmutableSet<Character> XMX_UNITS = new ImmutableSetBuilder<>(Arrays.asList('K', 'k', 'G', 'g', 'M', 'm')).freeze();

    private RuntimeArgumentsUtils() {
        //Instance of this class is not intended.
    }

    /**
     * @param xmxArgument String form of the Xmx argument.
     * @return A long representing the number of bytes value of the Xmx argument.
     * @throws ParseException If the xmx argument could not be parsed.
     */
    static long getXmxValueInBytesFromXmxArgument(String xmxArgument) throws ParseException {//NOSONAR
        ValidationUtils.checkNull(xmxArgument);

        // Example: "-Xmx4g" becomes "4g", unit 'g', number 4, giving 4 × 1024³ = 4294967296 bytes.
        String xmxSizeUnit = parseXmxSizeUnit(xmxArgument);
        Character unit = resolveXmxUnit(xmxSizeUnit);

        return deriveXmxValueInBytes(xmxSizeUnit, unit);
    }

    /**
     * @return A long representing the number of bytes value of the Xmx argument.
     * @throws ParseException If the xmx argument could not be parsed.
     */
    public static long getXmxValueInBytes() throws ParseException {//NOSONAR
        return getXmxValueInBytesFromXmxArgument(readXmxArgument());
    }

    private static long deriveXmxValueInBytes(String xmxSizeUnit, Character unit) throws ParseException { //NOSONAR
        ValidationUtils.checkNull(xmxSizeUnit);
        ValidationUtils.checkNull(unit);

        String xmxSize;

        // The 'b' unit is not in the set, so a bare number like "512" is parsed whole and returned
        // as 512 bytes.
        if (XMX_UNITS.contains(unit)) {
            xmxSize = xmxSizeUnit.substring(0, xmxSizeUnit.length()-1);
        } else {
            xmxSize = xmxSizeUnit;
        }

        long xmxLongValue;
        try {
            xmxLongValue = Long.parseLong(xmxSize);
        } catch (NumberFormatException e) {
            // Non-numeric text before the unit, such as "4x2g", surfaces as ParseException rather
            // than NumberFormatException.
            throw new ParseException(e);
        }

        switch (unit) {
            case 'g':
            case 'G':
                return xmxLongValue*1024*1024*1024;

            case 'm':
            case 'M':
                return xmxLongValue*1024*1024;

            case 'k':
            case 'K':
                return xmxLongValue*1024;

            case 'b':
                return xmxLongValue;
            default:
                throw new ParseException(XMX_PARSE_EXCEPTION_MESSAGE);
        }
    }

    private static Character resolveXmxUnit(String xmxSizeUnit) throws ParseException {//NOSONAR
        ValidationUtils.checkNull(xmxSizeUnit);

        // Only the final character is inspected; any other letter, e.g. 't', is rejected here.
        Character possibleUnit = xmxSizeUnit.charAt(xmxSizeUnit.length()-1);

        if (XMX_UNITS.contains(possibleUnit)) {
            return possibleUnit;
        } else if (Character.isDigit(possibleUnit)) {
            return 'b';
        } else {
            throw new ParseException(XMX_PARSE_EXCEPTION_MESSAGE);
        }
    }

    private static String parseXmxSizeUnit(String xmxArgument) {//NOSONAR
        ValidationUtils.checkNull(xmxArgument);

        String xmxSizeUnit = xmxArgument.replaceAll(XMX_ARGUMENT, "");
        // Colons are removed so a form like "-Xmx:2g" reduces to "2g".
        xmxSizeUnit = xmxSizeUnit.replaceAll(":", "");

        return xmxSizeUnit;
    }

    private static String readXmxArgument() throws ParseException { //NOSONAR
        RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
        List<String> arguments = runtimeMXBean.getInputArguments();

        // The contains test ensures at least four characters before substring(0, 4) runs, so only
        // arguments starting with -Xmx are kept.
        List<String> xmxArguments = arguments.stream().filter(
                string -> string.contains(XMX_ARGUMENT) && string.substring(0, 4).equals(XMX_ARGUMENT)
        ).collect(Collectors.toList());

        // Zero or several matches are both errors; the message lists every match found.
        if (xmxArguments.size() != 1) {
            throw new ParseException(String.format("Contains %d Xmx values as arguments. %s",
                    xmxArguments.size(), xmxArguments.stream().collect(Collectors.joining(", "))));
        }

        return xmxArguments.get(0);
    }
}
