package com.melritix.lanet.server.akka.util;

/**
 * ActorDebugLogging holds the settings for actor debug logging.
 */
public class ActorDebugLogging {


    // Prefix marking actor debug log messages
    public static final String ACTOR_DEBUG_LOGGING_ID = "***ActorDebugging*** ";

    // Debug logging interval for overall actor health
    public static final long HUNG_CHECK_PERIOD_MILLIS      = 60 * 1000;
    /**
     * Messages older than one check period, 60,000 ms, are the ones to warn about.
     */
    public static final long WARN_AGE_THRESHOLD_MILLIS     = HUNG_CHECK_PERIOD_MILLIS;

    public static final boolean SHOW_INBOX_WAITING_WARNINGS = false;

    /**
     * Holds only constants, so no instances are made.
     */
    private ActorDebugLogging() {
        // hide constructor w'in non-constructable class
    }

}
