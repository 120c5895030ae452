/*
 * Formats analytics report values. A DSCP byte is turned into its display name; when Dscp.forValue
 * rejects the value with IllegalArgumentException, the formatter logs a warning and returns null.
 */
package com.melritix.lanet.server.analytics;

import com.melritix.lanet.commons.core.ip.port.Dscp;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AnalyticsReportFormattingUtils {
    private static final Logger LOGGER = LogManager.getLogger();

    private AnalyticsReportFormattingUtils() {
    }

    public static String formatDscp(byte value) {
        try {
            Dscp dscp = Dscp.forValue(value);
            return dscp.getDisplayName();
        } catch (IllegalArgumentException e) {
            LOGGER.warn("Unable to find dscp value for {}", value, e);
            return null;
        }
    }
}
