package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.ex.ParseException;

/**
 * Reads the text form PortRange.format writes: a single port ("80") or an inclusive span
 * ("80-89").
 */
public final class PortRangeUtils {

    private static final int MAX_PORT = 65535;

    private PortRangeUtils() {
    }

    /**
     * Surrounding whitespace is ignored.
     *
     * @throws ParseException if the text is not a port or a span of ports from 0 to 65535 whose
     *                        start does not exceed its end
     */
    public static PortRange parsePortRangeStringToValue(String input) throws ParseException {
        final String text = input.trim();
        final int dash = text.indexOf('-');
        final int from = parsePort(dash < 0 ? text : text.substring(0, dash), input);
        final int to = dash < 0 ? from : parsePort(text.substring(dash + 1), input);
        if (from > to) {
            throw new ParseException("port range start is greater than its end: " + input);
        }
        return new PortRange(from, to);
    }

    private static int parsePort(String text, String input) throws ParseException {
        final int port;
        try {
            port = Integer.parseInt(text.trim());
        } catch (NumberFormatException nfe) {
            throw new ParseException("invalid port range: " + input, nfe);
        }
        if (port < 0 || port > MAX_PORT) {
            throw new ParseException("port out of range: " + input);
        }
        return port;
    }
}
