package com.melritix.lanet.server.core.snmp;

import java.time.Duration;

/**
 * Constants used by the SNMP polling class hierarchy.
 *
 */
public class SnmpPollingConstants {
    /**
     * This class holds only constants and is not meant to be instantiated.
     */
    private SnmpPollingConstants() {
    }

    /**
     * Application property keys read when building polling settings.
     */
    public static final String APPLICATION_PROPERTY_MAX_REPETITIONS_OVERRIDE = "snmp.max.repetitions";
    public static final String APPLICATION_PROPERTY_MAX_REPETITIONS_MODE = "snmp.max-repetitions.mode";
    public static final String APPLICATION_PROPERTY_INCREASE_MAX_REPETITIONS_TEST_INTERVAL_MINUTES =
            "snmp.max-repetitions.test-interval-minutes";
    public static final int DEFAULT_TIMEOUT_SECONDS = 10; // Default snmp poll timeout
    public static final int HIERARCHY_TIMEOUT_SECONDS = 20; // Hierarchy snmp poll timeout
    public static final int DEFAULT_RETRIES = 1; // Default number of retries for a snmp poll request
    public static final int NO_RETRIES = 0; // Disabled retries for a snmp poll request
    public static final int TWO_RETRIES = 2; // 2 retries for a snmp poll request
    public static final int THREE_RETRIES = 3; // 3 retries for a snmp poll request
    public static final int FIVE_RETRIES = 5; // 5 retries for a snmp poll request
    public static final int DEFAULT_MAX_REPETITIONS = 50; // Default max number of repetitions in a request
    /**
     * Zero disables the max repetitions value in a request.
     */
    public static final int NO_MAX_REPETITIONS = 0; // Disabled max number of repetitions in a request
    public static final int DEFAULT_NON_REPEATERS = 1; // Default non repeaters value for a snmp poll request
    public static final MaxRepetitionsMode DEFAULT_MAX_REPETITIONS_MODE = MaxRepetitionsMode.NON_ADJUSTING;
    /**
     * One hour gives 3,600,000 milliseconds.
     */
    public static final long DEFAULT_INCREASE_MAX_REPETITIONS_TEST_INTERVAL_MILLIS =
            Duration.ofHours(1).toMillis(); // Default 1 hour increase max repetitions test interval
    /**
     * The step size for each adjustment. For example, one step down from the default of 50 gives
     * 40.
     */
    public static final int MAX_REPETITIONS_ADJUSTMENT = 10; // Amount to adjust max repetitions
    public static final int DEFAULT_LOW_MAX_REPETITIONS_SETTING = 10; // Default low max repetitions value
}
