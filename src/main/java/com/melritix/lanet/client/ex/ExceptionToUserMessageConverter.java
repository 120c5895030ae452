/*
 * Turns an exception into a short message to show the user by handing it and a fixed list of XPath
 * rules to ExceptionUtils.selectString. Each rule pairs a path over the exception's description
 * with an expression that gives the text, and the last rule yields the exception's own message.
 * The plain methods log the exception and fall back to a generic sentence when nothing is
 * selected. The OrNull variants return the selection as it is, which may be null. The dialog
 * methods check their argument and then delegate to the two load-config methods.
 */
package com.melritix.lanet.client.ex;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.ex.ExceptionUtils;

import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ExceptionToUserMessageConverter {

    private final static Logger LOGGER = LogManager.getLogger();

    private static final String DEFAULT_MESSAGE = "An unidentified error occurred.";

    private static final List<ImmutablePair<String, String>> LOAD_CONFIG_MODEL_EXPRESSIONS = Arrays.asList(
        ImmutablePair.makePair("//exception[types//AuthenticationException]", "\"Failed to authenticate with the device.\""),
        ImmutablePair.makePair("//exception[types//SnmpException]", "\"An SNMP error occurred.\""),
        ImmutablePair.makePair("//exception[types//ParseException]", "\"The configuration could not be parsed.\""),
        ImmutablePair.makePair("//exception[contains(@message,'Connection refused')]", "\"Connection refused.\""),
        ImmutablePair.makePair("//exception[contains(@message,'show privilege command failed')]", "\"'show privilege' command failed.\""),
        ImmutablePair.makePair("//exception[types//IOException]", "\"An error occurred while communicating with the device.\""),
        ImmutablePair.makePair("//exception[types//InvalidChangeException]", "\"The configuration on the device is unsupported.\""),
        ImmutablePair.makePair("//exception[types//IncompatibleConfigException]", "\"The configuration on the device is unsupported.\""),
        ImmutablePair.makePair("//exception[types//CliException]", "\"Received an unexpected response from the device.\""),
        ImmutablePair.makePair("//exception[types//ConnectionUnavailableException]", "\"Unable to connect to the device.\""),
        ImmutablePair.makePair("//exception[contains(@message, 'AsyncCacheLoadException: node service unavailable')]", "\"The node containing this device is currently unavailable.\""),
        /*
         * this final item does a couple of special things to handle LoadConfigExceptions.
         * 1. If an exception was thrown called ConfigException or ConfigureException,
         *    nothing is selected by this expression.
         * 2. For all other exception types, the message of an exception
         *    with a message is used.
         */
        ImmutablePair.makePair("//exception[not(types//ConfigException)][not(types//ConfigureException)][@message]",
                "@message")
    );

    /**
     * Private because the class only offers static methods.
     */
    private ExceptionToUserMessageConverter() {
    }

    public static String forLoadConfigModel(Exception e) {
        if (e == null) {
            throw new IllegalArgumentException("e is null");
        }

        // Logged at error level before selection, so the full stack trace is kept even when the
        // user only sees a short sentence.
        LOGGER.error("Error forLoadConfigModel", e);
        String message = ExceptionUtils.selectString(e, LOAD_CONFIG_MODEL_EXPRESSIONS);

        // A null selection, meaning no rule produced text, becomes DEFAULT_MESSAGE, so this method
        // never returns null.
        return (message != null) ? message : DEFAULT_MESSAGE;
    }

    public static String forLoadConfigModelOrNull(Exception e) {
        if (e == null) {
            throw new IllegalArgumentException("e is null");
        }

        // Unlike forLoadConfigModel, nothing is logged and a null selection is returned to the
        // caller, so it can tell an unrecognised error from a known one.
        return ExceptionUtils.selectString(e, LOAD_CONFIG_MODEL_EXPRESSIONS);
    }

    public static String forShowConfigureDialog(Exception e) {
        if (e == null) {
            throw new IllegalArgumentException("e is null");
        }

        // Same text as forLoadConfigModel, including its logging and default message, so the
        // result is never null.
        return forLoadConfigModel(e);
    }

    public static String forShowConfigureDialogOrNull(Exception e) {
        if (e == null) {
            throw new IllegalArgumentException("e is null");
        }

        // Same result as forLoadConfigModelOrNull, so null is returned when no rule matches.
        return forLoadConfigModelOrNull(e);
    }

    public static String forShowPbrConfigureDialog(Exception e) {
        if (e == null) {
            throw new IllegalArgumentException("e is null");
        }

        // Same text as forLoadConfigModel, with its logging and its default message.
        return forLoadConfigModel(e);
    }

    public static String forShowPbrConfigureDialogOrNull(Exception e) {
        if (e == null) {
            throw new IllegalArgumentException("e is null");
        }

        // Same result as forLoadConfigModelOrNull, with no logging and no default.
        return forLoadConfigModelOrNull(e);
    }
}
