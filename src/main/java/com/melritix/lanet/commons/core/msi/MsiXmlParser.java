package com.melritix.lanet.commons.core.msi;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Parsing helpers for values of the endpoint XML replies. Metric values arrive as text and may be
 * missing or not numeric when the endpoint has no measurement; such values read as 0 instead of
 * failing the whole report.
 */
public class MsiXmlParser {

    private final static Logger LOGGER = LogManager.getLogger();

    private MsiXmlParser() {
    }

    /**
     * Reads an unsigned integer metric. Missing, empty, negative or non-numeric text gives 0; a
     * value above Integer.MAX_VALUE gives Integer.MAX_VALUE.
     */
    public static int parseUnsignedInteger(String value) {
        if (value == null || value.trim().isEmpty()) {
            return 0;
        }
        try {
            final long parsed = Long.parseLong(value.trim());
            if (parsed < 0) {
                LOGGER.debug("negative value '{}' read as 0", value);
                return 0;
            }
            return (int) Math.min(parsed, Integer.MAX_VALUE);
        } catch (NumberFormatException e) {
            LOGGER.debug("non-numeric value '{}' read as 0", value);
            return 0;
        }
    }

    /**
     * Reads a decimal metric. Missing, empty or non-numeric text gives 0.0.
     */
    public static Double parseDouble(String value) {
        if (value == null || value.trim().isEmpty()) {
            return 0.0;
        }
        try {
            return Double.valueOf(value.trim());
        } catch (NumberFormatException e) {
            LOGGER.debug("non-numeric value '{}' read as 0.0", value);
            return 0.0;
        }
    }
}
