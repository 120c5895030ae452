package com.melritix.lanet.server.poller.poller.custom;

import com.melritix.lanet.commons.core.snmp.SnmpType;
import com.melritix.lanet.commons.poller.util.DataUtil;

import java.util.EnumSet;
import java.util.function.UnaryOperator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A library of utility methods used to process the results from custom OID polls.
 */
public class CustomOidPollResultProcessingUtils {
    private static final Logger LOGGER = LogManager.getLogger();

    // Types for which counter wrapping logic is applied
    private static final EnumSet<SnmpType> WRAPPING_SYNTAX_TYPES = EnumSet.of(SnmpType.COUNTER, SnmpType.COUNTER64);

    private CustomOidPollResultProcessingUtils() {
    }

    /**
     * Returns just the current SNMP value, without any post-processing (i.e., no delta-ing, no rate conversions, no use of prior polls).
     */
    public static Number noProcessing(OidPollResult previousResult, OidPollResult currentResult) {
        if (currentResult == null) {
            return null;
        }
        return extractLong(currentResult);
    }

    /**
     * Returns the numeric difference between the SNMP value from the most recent poll and the previous SNMP poll. This mechanic really only makes sense for Counter64 or Counter types.
     */
    public static Number processDelta(OidPollResult previousResult, OidPollResult currentResult) {
        if (currentResult == null) {
            // no current poll data, we can't calculate anything
            return null;
        }

        if (previousResult != null) {
            Long currentValue = extractLong(currentResult);
            Long previousValue = extractLong(previousResult);

            if (previousValue != null && currentValue != null) {
                // A lower uptime than at the previous poll is taken as a reboot, so the counter
                // restarted and the whole current value is the delta. Equal uptimes do not count
                // as a reboot.
                if (currentResult.getSystemUpTime() < previousResult.getSystemUpTime()) {

                    // The appliance rebooted at some point since the previous poll so we
                    // need to reset the current delta value based on the has-been-reset-to-zero current value.
                    return currentValue;
                }

                return safeCalculateDelta(currentValue, previousValue, currentResult.getSyntax());
            }
        }

        // Either the previous value didn't exist, or one of the two values was null so we return null.
        return null;
    }

    /**
     * Returns a rate based on the difference between the current timestamp and the previous timestamp, and the difference between the SNMP value from the most recent and previous polls. This
     * mechanic really only makes sense for Counter64 or Counter types.
     */
    public static Number processRate(OidPollResult previousResult, OidPollResult currentResult) {
        if (currentResult == null) {
            // no current poll data, we can't calculate anything
            return null;
        }

        if (previousResult != null) {
            Long currentValue = extractLong(currentResult);
            Long previousValue = extractLong(previousResult);
            if (previousValue != null && currentValue != null) {
                // After a reboot the rate is the current value over the current uptime. This is
                // double division, so an uptime of 0 gives Infinity or NaN rather than an
                // exception.
                if (currentResult.getSystemUpTime() < previousResult.getSystemUpTime()) {

                    // The appliance rebooted at some point since the previous poll so we
                    // need to reset the current rate based on the has-been-reset-to-zero current value.
                    return ((double) currentValue) / currentResult.getSystemUpTime();
                }

                // The uptime difference goes through the same 32-bit wrap helper that COUNTER
                // values use.
                long timeDelta = DataUtil.getDelta32WithWrap(
                        currentResult.getSystemUpTime(),
                        previousResult.getSystemUpTime());
                long valueDelta = safeCalculateDelta(currentValue, previousValue, currentResult.getSyntax());

                // The rate is value units per uptime unit. A timeDelta of 0 gives Infinity or NaN
                // rather than throwing.
                return ((double) valueDelta) / timeDelta;
            }
        }

        // Either the previous value didn't exist, or one of the two values was null so we return null.
        return null;
    }

    /**
     * A negative difference is treated as a wrap only for COUNTER and COUNTER64; for other
     * syntaxes it is returned as is, so their values may go down. For COUNTER64 the wrap is
     * measured from Long.MAX_VALUE: previous = Long.MAX_VALUE - 5 and current = 10 give 15.
     */
    private static long safeCalculateDelta(long currentValue, long previousValue, SnmpType syntax) {
        long valueDelta = currentValue - previousValue;

        if (valueDelta < 0 && WRAPPING_SYNTAX_TYPES.contains(syntax)) {
            if (SnmpType.COUNTER64.equals(syntax)) {
                return Long.MAX_VALUE - previousValue + currentValue;
            } else {
                return DataUtil.getDelta32WithWrap(currentValue, previousValue);
            }
        }
        return valueDelta;
    }

    /**
     * Creates a converter method that converts one unit to another.
     *
     * @param configuration the configuration to create the converter for.
     *
     * @return the unit converter.
     */
    public static UnaryOperator<Number> createConverter(SingleOidConfiguration configuration) {
        // Without a configuration, numbers pass through unchanged.
        if (configuration == null) {
            return UnaryOperator.identity();
        }

        OidProperties.ConversionProperties conversionProperties = configuration.getConversionProperties();
        // Both conversions return a Double; for example, MULTIPLY by 8 turns 100 into 800.0. Any
        // other type is logged and values are left unconverted.
        switch (conversionProperties.getType()) {
            case MULTIPLY:
                return number -> number.doubleValue() * conversionProperties.getValue();
            case DIVIDE:
                return number -> number.doubleValue() / conversionProperties.getValue();
            default:
                LOGGER.error("Unable to create converter for " + conversionProperties);
                return UnaryOperator.identity();
        }
    }

    /**
     * Convert the result of an {@link OidPollResult} to its {@link Long} representation.
     *
     * @param result The object to convert
     * @return A long if the result has a value, null otherwise
     */
    private static Long extractLong(OidPollResult result) {
        if (result != null) {
            return result.getValue() != null ? result.getValue().longValue() : null;
        }
        return null;
    }
}
